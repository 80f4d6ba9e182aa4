<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- QueryListManage.view (QueryListManagerAction, QueryListManage.pfm[?temp_Id=]): the query-list class
     tree beside a frame that shows ListQueryList.pfm?classId= of the chosen class. Attributes: orgTree (rows
     [id,"parentId","name"], root [0,-1,"查询列表分类列表"]), check (the parent ids, unused here), classId and
     id (the class and list of the template temp_Id, when it has one). The add and modify dialogs
     (top.DIALOG_WIN) live in this window. A list id typed in the search box goes to SearchQueryListById.pfm
     (number), whose answer calls getValue("classId,id") here. --%>
<%
	String orgTree = (String) request.getAttribute("orgTree");
	Object classId = request.getAttribute("classId");
	Object listId = request.getAttribute("id");
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>查询列表管理</title>
<script type="text/javascript" src="<%= base %>js/tree.js"></script>
<script type="text/javascript" src="<%= base %>js/dialog.js"></script>
</head>
<body>
<h2>查询列表管理</h2>
<p><a href="<%= base %>SystemMain.view">返回首页</a> | <a href="<%= base %>QueryListClassManage.pfm">查询列表分类</a></p>
<form method="post" action="<%= base %>SearchQueryListById.pfm" target="searchFrame">
查询列表ID：<input type="text" name="number" size="8"> <input type="submit" value="定位">
</form>
<iframe name="searchFrame" width="0" height="0" frameborder="0"></iframe>
<table>
<tr>
<td valign="top" width="280"><div id="tree"></div></td>
<td valign="top"><iframe name="listFrame" id="listFrame" width="760" height="520" frameborder="0"></iframe></td>
</tr>
</table>
<script type="text/javascript">
var orgTree = <%= orgTree == null ? "[]" : orgTree %>;
function openClass(id) {
	document.getElementById("listFrame").src = "<%= base %>ListQueryList.pfm?classId=" + encodeURIComponent(id);
}
// the answer of SearchQueryListById.pfm: "classId,listId" (classId -1: no such list)
function getValue(value) {
	var v = value.split(",");
	if (v[0] == "-1")
		alert("没有找到该查询列表");
	else
		openClass(v[0]);
}
drawTree("tree", orgTree, function(id) { if (id != "0") openClass(id); }, { selected: "<%= classId == null ? "" : classId %>" });
<% if (classId != null) { %>openClass("<%= classId %>");
<% } %>
</script>
</body>
</html>
