<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.sylaria.common.PageObjectBean,net.bradevo.eo.ToolkitDefineBean,net.sylaria.util.StringTools" %>
<%-- ShowToolkitList.view (PublishManagerAction, ShowToolKitList.pfm?siteId=&pageNumber=): one page of a site's
     toolkits (toolKitPage, PageObjectBean of ToolkitDefineBean[]). Each opens QueryToolKit.pfm?Id=; the checked ones
     go to DeleteToolKit.pfm (Id "id,id", siteId). --%>
<%
	PageObjectBean pob = (PageObjectBean) request.getAttribute("toolKitPage");
	ToolkitDefineBean[] kits = pob == null ? null : (ToolkitDefineBean[]) pob.getListObject();
	String siteId = StringTools.ifNull(request.getParameter("siteId"));
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>工具箱列表</title>
</head>
<body>
<p><a href="<%= base %>AddWebToolKit.pfm">新增工具箱</a></p>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th></th><th>编号</th><th>名称</th><th>查询地址</th><th>条件</th></tr>
<% if (kits != null) for (int i = 0; i < kits.length; i++) { %>
<tr><td><input type="checkbox" name="Id" value="<%= kits[i].getId() %>"></td><td><%= kits[i].getId() %></td>
<td><a href="<%= base %>QueryToolKit.pfm?Id=<%= kits[i].getId() %>"><%= StringTools.htmlText(kits[i].getToolKitName()) %></a></td>
<td><%= StringTools.htmlText(kits[i].getQueryURL()) %></td><td><%= StringTools.htmlText(kits[i].getCondition()) %></td></tr>
<% } %>
</table>
<% if (pob != null) { %><p>共<%= pob.getTotalRecordCount() %>条　第<%= pob.getCurrentPage() %>/<%= pob.getTotalPage() %>页
<%= pob.getPreviousPageHtml("上一页", "goPage(#ID)") %> <%= pob.getNextPageHtml("下一页", "goPage(#ID)") %></p><% } %>
<p><input type="button" value="删除" onclick="del()"></p>
<script type="text/javascript">
function goPage(n) {
	location = "<%= base %>ShowToolKitList.pfm?siteId=<%= StringTools.toHtmlElementValue(siteId) %>&pageNumber=" + n;
}
function del() {
	var ids = [], boxes = document.getElementsByName("Id");
	for (var i = 0; i < boxes.length; i++)
		if (boxes[i].checked) ids.push(boxes[i].value);
	if (ids.length > 0 && confirm("确定删除选中的工具箱吗？"))
		location = "<%= base %>DeleteToolKit.pfm?siteId=<%= StringTools.toHtmlElementValue(siteId) %>&Id=" + ids.join(",");
}
</script>
</body>
</html>
