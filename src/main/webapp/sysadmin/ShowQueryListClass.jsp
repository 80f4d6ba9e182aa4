<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.sylaria.util.StringTools" %>
<%-- ShowQueryListClass.view (QueryListManagerAction, ShowImpQueryListClass.pfm?fileName=[&toClassId=]): the
     query-list classes of another database (the configuration file fileName under WEB-INF), to import lists
     from. Attributes: orgTree (rows [id,"parentId","name"]), check, fileName. A class shows its lists
     (ListImpQueryListItem.pfm: fileName, classId) in the frame; toClassId (the local class to import into)
     is passed along. --%>
<%
	String orgTree = (String) request.getAttribute("orgTree");
	String fileName = String.valueOf(request.getAttribute("fileName"));
	String toClassId = request.getParameter("toClassId");
	if (toClassId == null || !toClassId.matches("\\d+"))
		toClassId = "";
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>导入查询列表</title>
<script type="text/javascript" src="<%= base %>js/tree.js"></script>
</head>
<body>
<h3>导入查询列表：<%= StringTools.htmlText(fileName) %></h3>
<table>
<tr>
<td valign="top" width="260"><div id="tree"></div></td>
<td valign="top"><iframe name="impFrame" id="impFrame" width="560" height="420" frameborder="0"></iframe></td>
</tr>
</table>
<script type="text/javascript">
var orgTree = <%= orgTree == null ? "[]" : orgTree %>;
function openClass(id) {
	document.getElementById("impFrame").src = "<%= base %>ListImpQueryListItem.pfm?fileName="
		+ encodeURIComponent("<%= StringTools.toJavaScript(fileName) %>") + "&classId=" + encodeURIComponent(id)
		+ "&toClassId=<%= toClassId %>";
}
drawTree("tree", orgTree, function(id) { if (id != "0") openClass(id); });
</script>
</body>
</html>
