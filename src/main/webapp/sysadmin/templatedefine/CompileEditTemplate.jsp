<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- CompileEditTemplate.view (CompileTemplateAction, GenerateSystem.pfm?temp_Id= of an edit template with joined
     tables): temp_Id (Integer), addTable / viewTable (Boolean: the add / view side has several tables). The join
     editors ShowForAddInterface.pfm and ShowForEditInterface.pfm are loaded in frames; their joins are posted to
     CompileEditTemplate.pfm (temp_Id, theRelations, theAddRelations, isOuterJoin). --%>
<%
	Object temp_Id = request.getAttribute("temp_Id");
	boolean addTable = Boolean.TRUE.equals(request.getAttribute("addTable"));
	boolean viewTable = Boolean.TRUE.equals(request.getAttribute("viewTable"));
	String base = request.getContextPath() + "/sysadmin/templatedefine/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>编译编辑模板</title>
</head>
<body>
<h3>编译编辑模板（编号<%= temp_Id %>）</h3>
<% if (addTable) { %><h4>新增时的关联</h4><iframe name="addFrame" id="addFrame" src="<%= base %>ShowForAddInterface.pfm?temp_Id=<%= temp_Id %>" width="800" height="220"></iframe><% } %>
<% if (viewTable) { %><h4>浏览(编辑)时的关联</h4><iframe name="viewFrame" id="viewFrame" src="<%= base %>ShowForEditInterface.pfm?temp_Id=<%= temp_Id %>" width="800" height="220"></iframe><% } %>
<form name="frm" method="post" action="<%= base %>CompileEditTemplate.pfm" onsubmit="return collect()">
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
