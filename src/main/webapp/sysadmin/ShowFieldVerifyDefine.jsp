<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- ShowFieldVerifyDefine.view (AssistantManagerAction, ShowFieldVerifyDefine.pfm?type=field type, -1 every type): the
     field check rules that apply to a field type, to pick one. Attributes: f1 (script: "var fN = new
     FieldVery(id,"name",applyFieldType,"parameters","grammar")", "fN.isSystemRule = true", "fa1[id-1] = fN"),
     sys and user (<option>s of the system and the user rules). The chosen rule's id and grammar, "id,grammar",
     are handed to setValue of the window that opened the dialog (top.DIALOG_WIN._caller) or of window.opener.
     The user rules are kept at ListFieldVerifyDefine.pfm. --%>
<%
	String f1 = (String) request.getAttribute("f1");
	String sys = (String) request.getAttribute("sys");
	String user = (String) request.getAttribute("user");
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>字段校验规则</title>
<script type="text/javascript">
function FieldVery(id, ruleName, applyFieldType, parameterNames, grammar) {
	this.id = id;
	this.ruleName = ruleName;
	this.applyFieldType = applyFieldType;
	this.parameterNames = parameterNames;
	this.grammar = grammar;
	this.isSystemRule = false;
}
<%= f1 == null ? "var fa1 = new Array();" : f1 %>
</script>
</head>
<body>
<h3>字段校验规则</h3>
<p><a href="<%= base %>SystemMain.view">返回首页</a> | <a href="<%= base %>ListFieldVerifyDefine.pfm">维护自定义校验规则</a></p>
<p>系统规则：<select id="sys" size="8" style="width:220px" onchange="show(this)"><%= sys == null ? "" : sys %></select>
自定义规则：<select id="user" size="8" style="width:220px" onchange="show(this)"><%= user == null ? "" : user %></select></p>
<p>规则：<span id="ruleName"></span>　参数：<span id="parameterNames"></span>　语法：<span id="grammar"></span></p>
<p><input type="button" value="确定" onclick="done()"></p>
<script type="text/javascript">
var current = null;
function text(id, value) {
	var box = document.getElementById(id);
	box.innerHTML = "";
	box.appendChild(document.createTextNode(value));
}
function show(sel) {
	current = fa1[parseInt(sel.options[sel.selectedIndex].value, 10) - 1];
	text("ruleName", current.ruleName);
	text("parameterNames", current.parameterNames);
	text("grammar", current.grammar);
}
function done() {
	if (current == null)
		return;
	var caller = top.DIALOG_WIN && top.DIALOG_WIN._caller ? top.DIALOG_WIN._caller : window.opener;
	if (caller && caller.setValue)
		caller.setValue(current.id + "," + current.grammar);
}
</script>
</body>
</html>
