<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- SelectQueryList.view (QueryListManagerAction, SelectQueryList.pfm[?temp_Id=], a picker): picks a query
     list. Attributes: orgTree (the classes, rows [id,"parentId","name"]), check, classId and id (the list of
     template temp_Id, if any). A class shows its lists (GetQueryListForSelect.pfm?classId=) in the frame; the
     choice, "id,name", is handed to setValue of the window that opened the dialog (top.DIALOG_WIN._caller)
     or of window.opener. --%>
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
<title>选择查询列表</title>
<script type="text/javascript" src="<%= base %>js/tree.js"></script>
</head>
<body>
<h3>选择查询列表</h3>
<p>选中：<span id="chosen"></span> <input type="button" value="确定" onclick="done()"></p>
<table>
<tr>
<td valign="top" width="260"><div id="tree"></div></td>
<td valign="top"><iframe name="listFrame" id="listFrame" width="420" height="360" frameborder="0"></iframe></td>
</tr>
</table>
<script type="text/javascript">
var orgTree = <%= orgTree == null ? "[]" : orgTree %>;
var value = "";
function openClass(id) {
	document.getElementById("listFrame").src = "<%= base %>GetQueryListForSelect.pfm?classId=" + encodeURIComponent(id)
		+ "&id=<%= listId == null ? "" : listId %>";
}
function chooseList(id, name) {
	value = id + "," + name;
	document.getElementById("chosen").innerHTML = "";
	document.getElementById("chosen").appendChild(document.createTextNode(value));
}
function done() {
	var caller = top.DIALOG_WIN && top.DIALOG_WIN._caller ? top.DIALOG_WIN._caller : window.opener;
	if (caller && caller.setValue)
		caller.setValue(value);
}
drawTree("tree", orgTree, function(id) { if (id != "0") openClass(id); }, { selected: "<%= classId == null ? "" : classId %>" });
<% if (classId != null) { %>openClass("<%= classId %>");
<% } %>
</script>
</body>
</html>
