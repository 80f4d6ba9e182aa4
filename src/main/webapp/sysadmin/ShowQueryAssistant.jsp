<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.QueryAssisBean,net.sylaria.util.StringTools" %>
<%-- ShowQueryAssistant.view (AssistantManagerAction, ShowQueryAssistant.pfm?id=): a query assistant's form,
     posted to ModifyQueryAssistant.pfm (id, assisName, description). Attribute: qab (QueryAssisBean). --%>
<%
	QueryAssisBean qab = (QueryAssisBean) request.getAttribute("qab");
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>修改查询助手</title>
</head>
<body>
<h4>修改查询助手</h4>
<form method="post" action="<%= base %>ModifyQueryAssistant.pfm">
<input type="hidden" name="id" value="<%= qab.getId() %>">
<p>助手名称：<input type="text" name="assisName" size="30" value="<%= StringTools.toHtmlElementValue(qab.getAssisName()) %>"></p>
<p>说明：<input type="text" name="description" size="50" value="<%= StringTools.toHtmlElementValue(qab.getDescription()) %>"></p>
<p><input type="submit" value="保存"></p>
</form>
</body>
</html>
