<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- SelectTableFields.view (TableManagerAction, SelectTableFields.pfm: pick several fields): the tables and their fields kept in the session:
     tableMap (the tables as <option value="alias">name(alias)</option>) and tableArray (the script
     "var tables = new Array(n); tables["name(alias)"] = ["cnName(((field))),id,,codeItem,type", ...];"). The choice, "alias.field" items
     separated by ",", is handed to setValue of the window that opened the dialog (top.DIALOG_WIN._caller)
     or of window.opener, when there is one, and is shown here. --%>
<%
	Object tableMap = session.getAttribute("tableMap");
	Object tableArray = session.getAttribute("tableArray");
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>选择业务表字段</title>
<script type="text/javascript">
<%= tableArray == null ? "var tables = new Array();" : tableArray %>
</script>
</head>
<body>
<h4>选择业务表字段</h4>
<select name="table" id="table" onchange="showFields()"><option value=""></option><%= tableMap == null ? "" : tableMap %></select>
<div id="fields"></div>
<input type="button" value="确定" onclick="done()"> 选中：<span id="chosen"></span>
<script type="text/javascript">
var multi = true;
function showFields() {
	var sel = document.getElementById("table");
	var box = document.getElementById("fields");
	box.innerHTML = "";
	if (sel.selectedIndex <= 0)
		return;
	var alias = sel.options[sel.selectedIndex].value;
	var list = tables[sel.options[sel.selectedIndex].text] || [];
	for (var i = 0; i < list.length; i++) {
		var label = document.createElement("label");
		var input = document.createElement("input");
		input.type = multi ? "checkbox" : "radio";
		input.name = "field";
		// an entry is "cnName(((fieldName)))[*|+],id,[*],codeItem,type"
		var entry = String(list[i]), k = entry.indexOf("(((");
		input.value = alias + "." + (k >= 0 ? entry.substring(k + 3, entry.indexOf(")))")) : entry.split(",")[0]);
		label.appendChild(input);
		label.appendChild(document.createTextNode(entry.split(",")[0]));
		box.appendChild(label);
		box.appendChild(document.createElement("br"));
	}
}
function done() {
	var inputs = document.getElementsByName("field"), chosen = [];
	for (var i = 0; i < inputs.length; i++)
		if (inputs[i].checked)
			chosen.push(inputs[i].value);
	var value = chosen.join(",");
	document.getElementById("chosen").innerHTML = "";
	document.getElementById("chosen").appendChild(document.createTextNode(value));
	var caller = top.DIALOG_WIN && top.DIALOG_WIN._caller ? top.DIALOG_WIN._caller : window.opener;
	if (caller && caller.setValue)
		caller.setValue(value);
}
</script>
</body>
</html>
