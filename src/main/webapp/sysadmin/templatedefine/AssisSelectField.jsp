<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- AssisSelectField.view (AssisCustomAction, AssisSelectField.pfm): the tables and their fields, kept in the session:
     tableMap (the tables as <option value="alias">name(alias)</option>) and tableArray (the script
     "var tables = new Array(n); tables["name(alias)"] = ["cnName(((field)))[*+],id,[*],codeItem,type", …];"). The choice
     "alias.field" goes to setValue of the caller, with the field's entry as the text. --%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>选择数据表字段</title>
<script type="text/javascript" src="<%= request.getContextPath() %>/sysadmin/js/tree.js"></script>
<script type="text/javascript" src="<%= request.getContextPath() %>/sysadmin/templatedefine/js/assis.js"></script>
</head>
<body>
<h3>选择数据表字段</h3>
<script type="text/javascript">
<%= session.getAttribute("tableArray") == null ? "var tables = {};" : session.getAttribute("tableArray") %>
</script>
<p>数据表 <select id="table" onchange="showFields()"><%= session.getAttribute("tableMap") == null ? "" : session.getAttribute("tableMap") %></select></p>
<p>字段<br><select id="fields" size="12" style="width:280px"></select></p>
<p><input type="button" value="确定" onclick="choose()"></p>
<script type="text/javascript">
function showFields() {
	var s = document.getElementById("table"), f = document.getElementById("fields");
	f.options.length = 0;
	if (s.selectedIndex < 0) return;
	var list = tables[s.options[s.selectedIndex].text] || [];
	for (var i = 0; i < list.length; i++) // "cnName(((field)))[*+],id,[*],codeItem,type"
		f.options[f.options.length] = new Option(list[i].replace(/\(\(\((.*)\)\)\).*/, "($1)"), list[i]);
}
function choose() {
	var s = document.getElementById("table"), f = document.getElementById("fields");
	if (s.selectedIndex < 0 || f.selectedIndex < 0) return;
	returnValue(s.value + "." + f.value.replace(/^.*\(\(\((.*)\)\)\).*$/, "$1"), f.value);
}
showFields();
</script>
</body>
</html>
