<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- ListComponentSQLMain.view (CompileTemplateAction, CompileComponentSQL.pfm of a component whose query list joins
     tables): tableName, tableArr, relationHtml, isOuterJoin (JoinEditor.jspf), viewTable (Boolean), listId. The joins
     are posted to GetComponentRelationSQL.pfm (listId, theRelations, queryField, isIncludeCode, isOuterJoin), whose
     result calls parent.setSql(sql) / parent.setError(message) of the window that holds this page. --%>
<%
	String listId = (String) request.getAttribute("listId");
	String base = request.getContextPath() + "/sysadmin/templatedefine/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>部件查询关联</title>
</head>
<body>
<%@ include file="JoinEditor.jspf" %>
<form method="post" action="<%= base %>GetComponentRelationSQL.pfm">
<input type="hidden" name="listId" value="<%= listId %>">
<input type="hidden" name="queryField" value="<%= net.sylaria.util.StringTools.toHtmlElementValue(net.sylaria.util.StringTools.ifNull(request.getParameter("queryField"))) %>">
<input type="hidden" name="isIncludeCode" value="<%= net.sylaria.util.StringTools.toHtmlElementValue(net.sylaria.util.StringTools.ifNull(request.getParameter("isIncludeCode"))) %>">
<p>关联条件：<input type="text" name="theRelations" size="80"></p>
<p><label><input type="checkbox" name="isOuterJoin" value="true"<%= Boolean.TRUE.equals(request.getAttribute("isOuterJoin")) ? " checked" : "" %>>外连接</label>
<input type="submit" value="生成SQL"></p>
</form>
</body>
</html>
