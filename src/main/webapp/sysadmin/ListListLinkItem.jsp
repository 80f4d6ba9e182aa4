<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.ListLinkItem,net.sylaria.util.StringTools" %>
<%-- ListListLinkItem.view (ListLinkItemManagerAction, ListListLinkItem.pfm?listId=&listFieldId=&classId=):
     the link parameters of a list item. Attributes: lis (ListLinkItem[], null when there are none), listId,
     listFieldId, classId. Adding (GetAddListLinkItem.pfm) and changing (GetModifyListLinkItem.pfm) open in
     the frame below, whose results call refresh() here; deleting (DelListLinkItem.pfm) opens in this
     window. --%>
<%
	ListLinkItem[] lis = (ListLinkItem[]) request.getAttribute("lis");
	String listId = String.valueOf(request.getAttribute("listId"));
	String listFieldId = String.valueOf(request.getAttribute("listFieldId"));
	String classId = String.valueOf(request.getAttribute("classId"));
	String keys = "listId=" + listId + "&amp;listFieldId=" + listFieldId + "&amp;classId=" + classId;
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>列表项链接参数</title>
</head>
<body>
<h3>列表项链接参数（列表ID：<%= listId %>，项ID：<%= listFieldId %>）</h3>
<p><a href="<%= base %>ListListItem.pfm?listId=<%= listId %>&amp;classId=<%= classId %>">返回列表项</a>
| <a href="#" onclick="openFrame('GetAddListLinkItem.pfm?<%= keys %>'); return false;">新增链接参数</a>
| <a href="<%= base %>ListParameterField.pfm?listid=<%= listId %>&amp;listfieldid=<%= listFieldId %>" target="linkFrame">参数字段一览</a></p>
<table border="1" cellspacing="0">
<tr><th>参数ID</th><th>参数名</th><th>字段别名</th><th>字段ID</th><th>参数类型</th><th></th></tr>
<% for (int i = 0; lis != null && i < lis.length; i++) { ListLinkItem l = lis[i]; %>
<tr><td><%= l.getLinkId() %></td><td><%= StringTools.htmlText(l.getListParamName()) %></td><td><%= StringTools.htmlText(l.getFieldAlias()) %></td>
<td><%= l.getFieldId() %></td><td><%= l.getParaType() %></td>
<td><a href="#" onclick="openFrame('GetModifyListLinkItem.pfm?<%= keys %>&amp;linkId=<%= l.getLinkId() %>'); return false;">修改</a>
<a href="<%= base %>DelListLinkItem.pfm?<%= keys %>&amp;linkId=<%= l.getLinkId() %>" onclick="return confirm('确定删除该链接参数吗？')">删除</a></td></tr>
<% } %>
</table>
<iframe name="linkFrame" id="linkFrame" width="640" height="320" frameborder="0"></iframe>
<script type="text/javascript">
function openFrame(url) {
	document.getElementById("linkFrame").src = "<%= base %>" + url;
}
function refresh() {
	location = "<%= base %>ListListLinkItem.pfm?listId=<%= listId %>&listFieldId=<%= listFieldId %>&classId=<%= classId %>";
}
</script>
</body>
</html>
