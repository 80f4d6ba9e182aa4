<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- SetQueryList.view (QueryListManagerAction, SetQueryList.pfm?temp_Id=, opened from the template
     designer): picks the query list of template temp_Id. Attributes: orgTree (the classes, rows
     [id,"parentId","name"]), check, classId and id (the template's present class and list, if any). A class
     shows its lists (GetQueryListForSelect.pfm?classId=) in the frame; the choice is posted to
     SetTemplateQueryList.pfm (temp_Id, list_Id), whose success closes this window. --%>
<%
	String orgTree = (String) request.getAttribute("orgTree");
	Object classId = request.getAttribute("classId");
	Object listId = request.getAttribute("id");
	String tempId = request.getParameter("temp_Id");
	if (tempId == null || !tempId.matches("-?\\d+"))
		tempId = "";
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>设置模板的查询列表</title>
<script type="text/javascript" src="<%= base %>js/tree.js"></script>
</head>
<body>
<h3>设置模板的查询列表</h3>
<form method="post" action="<%= base %>SetTemplateQueryList.pfm">
<input type="hidden" name="temp_Id" value="<%= tempId %>">
<input type="hidden" name="list_Id" id="list_Id" value="<%= listId == null ? "" : listId %>">
<p>当前查询列表：<span id="listName"><%= listId == null ? "（未设置）" : "ID " + listId %></span> <input type="submit" value="确定"></p>
</form>
<table>
<tr>
<td valign="top" width="260"><div id="tree"></div></td>
<td valign="top"><iframe name="listFrame" id="listFrame" width="420" height="360" frameborder="0"></iframe></td>
</tr>
</table>
<script type="text/javascript">
var orgTree = <%= orgTree == null ? "[]" : orgTree %>;
function openClass(id) {
	document.getElementById("listFrame").src = "<%= base %>GetQueryListForSelect.pfm?classId=" + encodeURIComponent(id)
		+ "&id=" + encodeURIComponent(document.getElementById("list_Id").value);
}
function chooseList(id, name) {
	document.getElementById("list_Id").value = id;
	document.getElementById("listName").innerHTML = "";
	document.getElementById("listName").appendChild(document.createTextNode(id + " " + name));
}
drawTree("tree", orgTree, function(id) { if (id != "0") openClass(id); }, { selected: "<%= classId == null ? "" : classId %>" });
<% if (classId != null) { %>openClass("<%= classId %>");
<% } %>
</script>
</body>
</html>
