<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- ShowForAddInterface.view (CompileTemplateAction, ShowForAddInterface.pfm?temp_Id=): the joins of the tables of
     an edit template when a record is added (for AddDataRetrRule; isMixed: a mixed edit template): tableName, tableArr, relationHtml, isOuterJoin (JoinEditor.jspf).
     The parent page (CompileEditTemplate / CompileEdit_MixedTemplate) reads the input theAddRelations. --%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>新增关联</title>
</head>
<body>
<%@ include file="JoinEditor.jspf" %>
<p>关联条件：<input type="text" name="theAddRelations" id="theAddRelations" size="80"></p>
<p><label><input type="checkbox" id="isOuterJoin"<%= Boolean.TRUE.equals(request.getAttribute("isOuterJoin")) ? " checked" : "" %>>外连接</label></p>
</body>
</html>
