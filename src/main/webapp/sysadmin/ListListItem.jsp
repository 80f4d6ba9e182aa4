<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.Map,net.zalrovia.eo.ListItem,net.sylaria.util.StringTools" %>
<%-- ListListItem.view (ListItemManagerAction, ListListItem.pfm?listId=&classId=): the items (columns) of a
     query list. Attributes: lis (ListItem[]; errMessage marks a lost field or a repeated title), maps
     (Integer listFieldId -> output expression), listId, classId. Adding (GetAddListItem.pfm), sorting
     (GetSortListItem.pfm) and the column widths (ShowSetListFieldColumnWidth.pfm) open in the frame below,
     whose results call doRefresh('s') here; changing (GetModifyListItem.pfm) opens a dialog window; deleting
     (DelListItem.pfm) and the links of an item (ListListLinkItem.pfm) open in this window. Items made from
     table fields: CreateListItemByField.pfm (listId, classId, fieldIds: field ids joined by ","). --%>
<%
	ListItem[] lis = (ListItem[]) request.getAttribute("lis");
	Map maps = (Map) request.getAttribute("maps");
	String listId = String.valueOf(request.getAttribute("listId"));
	String classId = String.valueOf(request.getAttribute("classId"));
	String keys = "listId=" + listId + "&amp;classId=" + classId;
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>查询列表项</title>
</head>
<body>
<h3>查询列表项（列表ID：<%= listId %>）</h3>
<p><a href="<%= base %>ListQueryList.pfm?classId=<%= classId %>">返回查询列表</a>
| <a href="#" onclick="openFrame('GetAddListItem.pfm?<%= keys %>'); return false;">新增列表项</a>
| <a href="#" onclick="openFrame('GetSortListItem.pfm?<%= keys %>'); return false;">排序</a>
| <a href="#" onclick="openFrame('ShowSetListFieldColumnWidth.pfm?listId=<%= listId %>'); return false;">设置列宽</a>
| <a href="#" onclick="doRefresh('s'); return false;">刷新</a></p>
<table border="1" cellspacing="0">
<tr><th>项ID</th><th>标题</th><th>字段</th><th>字段ID</th><th>列宽</th><th>链接</th><th>条件输出</th><th>顺序</th><th>提示</th><th></th></tr>
<% for (int i = 0; lis != null && i < lis.length; i++) { ListItem li = lis[i];
	String itemKeys = keys + "&amp;listFieldId=" + li.getListFieldId(); %>
<tr><td><%= li.getListFieldId() %></td><td><%= li.getListItemName() %></td><td><%= StringTools.htmlText(li.getFieldAlias()) %></td>
<td><%= li.getFieldId() %></td><td><%= StringTools.htmlText(li.getColumnWidth()) %></td><td><%= StringTools.htmlText(li.getUrl()) %></td>
<td><%= maps != null && maps.containsKey(new Integer(li.getListFieldId())) ? "有" : "" %></td><td><%= li.getDisplayOrder() %></td>
<td><font color="red"><%= StringTools.htmlText(li.getErrMessage()) %></font></td>
<td><a href="#" onclick="window.open('<%= base %>GetModifyListItem.pfm?<%= itemKeys %>', 'modifyListItem', 'width=760,height=600,scrollbars=yes'); return false;">修改</a>
<a href="<%= base %>ListListLinkItem.pfm?<%= itemKeys %>">链接参数</a>
<a href="<%= base %>DelListItem.pfm?<%= itemKeys %>" onclick="return confirm('确定删除该列表项吗？')">删除</a></td></tr>
<% } %>
</table>
<form method="post" action="<%= base %>CreateListItemByField.pfm" target="itemFrame">
<input type="hidden" name="listId" value="<%= listId %>">
<input type="hidden" name="classId" value="<%= classId %>">
按数据表字段生成列表项：字段ID（多个用,分隔）<input type="text" name="fieldIds" size="30"> <input type="submit" value="生成">
</form>
<iframe name="itemFrame" id="itemFrame" width="720" height="420" frameborder="0"></iframe>
<script type="text/javascript">
function openFrame(url) {
	document.getElementById("itemFrame").src = "<%= base %>" + url;
}
function doRefresh(how) {
	location = "<%= base %>ListListItem.pfm?listId=<%= listId %>&classId=<%= classId %>";
}
</script>
</body>
</html>
