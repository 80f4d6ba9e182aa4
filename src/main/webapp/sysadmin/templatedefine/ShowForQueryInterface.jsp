<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- ShowForQueryInterface.view (CompileTemplateAction, ShowForQueryInterface.pfm?temp_Id=): the joins of the tables of
     a query template (its query list and query fields): tableName, tableArr, relationHtml, isOuterJoin (JoinEditor.jspf).
     The parent page (CompileQueryTemplate) reads the input theRelations. --%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>查询关联</title>
</head>
<body>
<%@ include file="JoinEditor.jspf" %>
<p>关联条件：<input type="text" name="theRelations" id="theRelations" size="80"></p>
<p><label><input type="checkbox" id="isOuterJoin"<%= Boolean.TRUE.equals(request.getAttribute("isOuterJoin")) ? " checked" : "" %>>外连接</label></p>
</body>
</html>
