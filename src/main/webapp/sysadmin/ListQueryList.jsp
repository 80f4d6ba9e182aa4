<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.QueryList,net.sylaria.util.StringTools" %>
<%-- ListQueryList.view (QueryListManagerAction, ListQueryList.pfm?classId=): the query lists of a class.
     Attributes: qls (QueryList[], null when there are none), classId. Adding and changing run in the dialog
     (top.DIALOG_WIN, js/dialog.js), whose results call refresh() here; deleting (DelQueryList.pfm),
     copying (XCopyQueryList.pfm) and the list items (ListListItem.pfm) open in this frame. Importing starts
     at ShowImpQueryListClass.pfm (fileName: a database configuration file under WEB-INF); toClassId
     carries this class along as the import's target. --%>
<%
	QueryList[] qls = (QueryList[]) request.getAttribute("qls");
	String classId = String.valueOf(request.getAttribute("classId"));
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>查询列表</title>
<script type="text/javascript" src="<%= base %>js/dialog.js"></script>
</head>
<body>
<h3>查询列表</h3>
<p><a href="#" onclick="openDialog('新增查询列表', 'GetAddQueryList.pfm?classId=<%= classId %>'); return false;">新增查询列表</a></p>
<table border="1" cellspacing="0">
<tr><th>ID</th><th>列表名称</th><th>每页行数</th><th>说明</th><th></th></tr>
<% for (int i = 0; qls != null && i < qls.length; i++) { QueryList ql = qls[i]; %>
<tr><td><%= ql.getId() %></td><td><%= StringTools.htmlText(ql.getListName()) %></td><td><%= ql.getPageSize() %></td>
<td><%= StringTools.htmlText(ql.getMemo()) %></td>
<td><a href="<%= base %>ListListItem.pfm?listId=<%= ql.getId() %>&amp;classId=<%= classId %>">列表项</a>
<a href="#" onclick="openDialog('修改查询列表', 'GetModifyQueryList.pfm?classId=<%= classId %>&amp;id=<%= ql.getId() %>'); return false;">修改</a>
<a href="<%= base %>XCopyQueryList.pfm?classId=<%= classId %>&amp;id=<%= ql.getId() %>" onclick="return confirm('确定复制该查询列表吗？')">复制</a>
<a href="<%= base %>DelQueryList.pfm?classId=<%= classId %>&amp;id=<%= ql.getId() %>" onclick="return confirm('确定删除该查询列表吗？')">删除</a>
<a href="<%= base %>RefreshQueryList.pfm?listId=<%= ql.getId() %>" target="refreshFrame">刷新缓存</a></td></tr>
<% } %>
</table>
<iframe name="refreshFrame" width="0" height="0" frameborder="0"></iframe>
<form method="post" action="<%= base %>ShowImpQueryListClass.pfm">
<input type="hidden" name="toClassId" value="<%= classId %>">
从其他数据库导入：配置文件（WEB-INF下）<input type="text" name="fileName" size="30"> <input type="submit" value="选择">
</form>
<script type="text/javascript">
function openDialog(title, url) {
	top.DIALOG_WIN.open(title, window, "<%= base %>" + url, { width: 700, height: 480 });
}
function refresh() {
	location.reload();
}
</script>
</body>
</html>
