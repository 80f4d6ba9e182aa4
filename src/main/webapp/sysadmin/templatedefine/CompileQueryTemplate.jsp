<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- CompileQueryTemplate.view (CompileTemplateAction, GenerateSystem.pfm?temp_Id= of a query template whose list or
     query fields join tables): temp_Id (Integer), addTable / viewTable (Boolean: the query fields / the list have
     several tables). The join editor ShowForQueryInterface.pfm is loaded in a frame; its joins are posted to
     CompileQueryTemplate.pfm (temp_Id, theRelations, isOuterJoin). --%>
<%
	Object temp_Id = request.getAttribute("temp_Id");
	String base = request.getContextPath() + "/sysadmin/templatedefine/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>编译查询模板</title>
</head>
<body>
<h3>编译查询模板（编号<%= temp_Id %>）</h3>
<h4>查询关联</h4><iframe name="viewFrame" id="viewFrame" src="<%= base %>ShowForQueryInterface.pfm?temp_Id=<%= temp_Id %>" width="800" height="260"></iframe>
<form name="frm" method="post" action="<%= base %>CompileQueryTemplate.pfm" onsubmit="return collect()">
<input type="hidden" name="temp_Id" value="<%= temp_Id %>">
<input type="hidden" name="theRelations" value="">
<input type="hidden" name="theAddRelations" value="">
<input type="hidden" name="isOuterJoin" value="false">
<p><input type="submit" value="编译"></p>
</form>
<script type="text/javascript">
function value(frame, id) {
	var f = window.frames[frame];
	var e = f && f.document.getElementById(id);
	return e ? (e.type == "checkbox" ? e.checked : e.value) : null;
}
function collect() {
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
