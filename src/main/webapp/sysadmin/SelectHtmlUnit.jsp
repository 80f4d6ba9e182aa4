<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.sylaria.util.StringTools" %>
<%-- SelectHtmlUnit.view (AssistantManagerAction, SelectHtmlUnit.pfm[?type=], a picker): the HTML-unit class
     tree (orgTree: rows [id,"parentId","name","type"], "" when there are no classes). A class shows its units
     (ListHtmlUnitItem.pfm: classId, type) in the frame, which calls chooseUnit(id, name) here; the choice,
     "id,name", is handed to setValue of the window that opened the dialog (top.DIALOG_WIN._caller) or of
     window.opener. --%>
<%
	String orgTree = (String) request.getAttribute("orgTree");
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>选择HTML单元</title>
<script type="text/javascript" src="<%= base %>js/tree.js"></script>
</head>
<body>
<h3>选择HTML单元</h3>
<p>选中：<span id="chosen"></span> <input type="button" value="确定" onclick="done()"></p>
<table>
<tr>
<td valign="top" width="240"><div id="tree"></div></td>
<td valign="top"><iframe name="unitFrame" id="unitFrame" width="520" height="420" frameborder="0"></iframe></td>
</tr>
</table>
<script type="text/javascript">
var orgTree = <%= orgTree == null || "".equals(orgTree) ? "[]" : orgTree %>;
var value = "";
function openClass(id, name, row) {
	document.getElementById("unitFrame").src = "<%= base %>ListHtmlUnitItem.pfm?classId=" + encodeURIComponent(id)
		+ "&type=" + encodeURIComponent(row[3]) + "&pageNumber=1";
}
function chooseUnit(id, name) {
	value = id + "," + name;
	document.getElementById("chosen").innerHTML = "";
	document.getElementById("chosen").appendChild(document.createTextNode(value));
}
function done() {
	var caller = top.DIALOG_WIN && top.DIALOG_WIN._caller ? top.DIALOG_WIN._caller : window.opener;
	if (caller && caller.setValue)
		caller.setValue(value);
}
drawTree("tree", orgTree, openClass);
</script>
</body>
</html>
