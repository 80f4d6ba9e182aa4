<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- CompileViewTemplate.view (CompileTemplateAction, GenerateSystem.pfm?temp_Id= of a view template with joined
     tables): temp_Id (Integer) and the join editor's tableName, tableArr, relationHtml, isOuterJoin
     (JoinEditor.jspf); the joins are posted to CompileViewTemplate.pfm (temp_Id, theRelations, isOuterJoin). --%>
<%
	Object temp_Id = request.getAttribute("temp_Id");
	String base = request.getContextPath() + "/sysadmin/templatedefine/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>编译浏览模板</title>
</head>
<body>
<h3>编译浏览模板（编号<%= temp_Id %>）</h3>
<%@ include file="JoinEditor.jspf" %>
<form name="frm" method="post" action="<%= base %>CompileViewTemplate.pfm">
<input type="hidden" name="temp_Id" value="<%= temp_Id %>">
<p>关联条件：<input type="text" name="theRelations" size="80"></p>
<p><label><input type="checkbox" name="isOuterJoin" value="true"<%= Boolean.TRUE.equals(request.getAttribute("isOuterJoin")) ? " checked" : "" %>>外连接</label></p>
<p><input type="submit" value="编译"></p>
</form>
</body>
</html>
