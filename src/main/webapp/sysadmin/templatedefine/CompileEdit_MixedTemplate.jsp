<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- CompileEdit_MixedTemplate.view (CompileTemplateAction, GenerateSystem.pfm?temp_Id= of a mixed edit template):
     temp_Id (Integer), addTable (Boolean), strTableInfo ([["business name","table","0|1"],…]: the tables to
     update), actionScript (the script that fills the inputs t_<table> with each table's action). The joins of
     ShowForAddInterface.pfm?isMixed=1 and ShowForEditInterface.pfm and the actions (tableActionValue:
     lines "table,action"; the input t_<table> holds its table's line) are posted to CompileEdit_MixedTemplate.pfm (temp_Id, theRelations,
     theAddRelations, tableActionValue, isOuterJoin). --%>
<%
	Object temp_Id = request.getAttribute("temp_Id");
	boolean addTable = Boolean.TRUE.equals(request.getAttribute("addTable"));
	boolean viewTable = true;
	Object strTableInfo = request.getAttribute("strTableInfo");
	Object actionScript = request.getAttribute("actionScript");
	String base = request.getContextPath() + "/sysadmin/templatedefine/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>编译混合编辑模板</title>
</head>
<body>
<h3>编译混合编辑模板（编号<%= temp_Id %>）</h3>
<% if (addTable) { %><h4>新增时的关联</h4><iframe name="addFrame" id="addFrame" src="<%= base %>ShowForAddInterface.pfm?isMixed=1&temp_Id=<%= temp_Id %>" width="800" height="220"></iframe><% } %>
<% if (viewTable) { %><h4>浏览(编辑)时的关联</h4><iframe name="viewFrame" id="viewFrame" src="<%= base %>ShowForEditInterface.pfm?temp_Id=<%= temp_Id %>" width="800" height="220"></iframe><% } %>
<form name="frm" method="post" action="<%= base %>CompileEdit_MixedTemplate.pfm" onsubmit="return collect()">
<input type="hidden" name="temp_Id" value="<%= temp_Id %>">
<input type="hidden" name="theRelations" value="">
<input type="hidden" name="theAddRelations" value="">
<input type="hidden" name="isOuterJoin" value="false">
<input type="hidden" name="tableActionValue" value="">
<div id="tables"></div>
<p><input type="submit" value="编译"></p>
</form>
<script type="text/javascript">
function value(frame, id) {
	var f = window.frames[frame];
	var e = f && f.document.getElementById(id);
	return e ? (e.type == "checkbox" ? e.checked : e.value) : null;
}
var tableInfo = <%= strTableInfo == null || "".equals(strTableInfo) ? "[]" : strTableInfo %>;
for (var i = 0; i < tableInfo.length; i++)
	document.getElementById("tables").innerHTML += tableInfo[i][0] + "(" + tableInfo[i][1] + ") 动作<input type=\"text\" id=\"t_" + tableInfo[i][1] + "\" size=\"30\"><br>";
var obj = window;
try {
<%= actionScript == null ? "" : actionScript %>
} catch (e) {}
function collect() {
	var acts = [];
	for (var i = 0; i < tableInfo.length; i++) {
		var e = document.getElementById("t_" + tableInfo[i][1]);
		if (e && e.value != "") acts.push(e.value);
	}
	document.frm.tableActionValue.value = acts.join("\r\n");
	var v = value("viewFrame", "theRelations"), a = value("addFrame", "theAddRelations");
	var frm = document.frm;
	if (v == null) frm.theRelations.disabled = true; else frm.theRelations.value = v;
	if (a == null) frm.theAddRelations.disabled = true; else frm.theAddRelations.value = a;
	frm.isOuterJoin.value = (value("viewFrame", "isOuterJoin") || value("addFrame", "isOuterJoin")) ? "true" : "false";
	return true;
}
</script>
</body>
</html>
