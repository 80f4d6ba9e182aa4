<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.FieldVerifyBean,net.sylaria.util.StringTools" %>
<%-- ModifyFieldVerify.view (AssistantManagerAction, ShowFieldVerify.pfm?id=): a field check rule's form,
     posted to ModifyFieldVerify.pfm (id, ruleName, expressionType, alertMessage, applyFieldType, expression,
     parameterNames). Attribute: fvb (FieldVerifyBean). --%>
<%
	FieldVerifyBean f = (FieldVerifyBean) request.getAttribute("fvb");
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>修改字段校验规则</title>
</head>
<body>
<h3>修改字段校验规则</h3>
<p><a href="<%= base %>ListFieldVerifyDefine.pfm">返回规则列表</a></p>
<% if (f == null) { %><p>该校验规则不存在</p><% } else { %>
<form method="post" action="<%= base %>ModifyFieldVerify.pfm">
<input type="hidden" name="id" value="<%= f.getId() %>">
<p>规则名称：<input type="text" name="ruleName" size="30" value="<%= StringTools.toHtmlElementValue(f.getRuleName()) %>"></p>
<p>规则类型：<select name="expressionType"><option value="1">函数</option><option value="2"<%= f.getRuleType() == 2 ? " selected" : "" %>>正则表达式</option></select>
适用字段类型：<input type="text" name="applyFieldType" size="4" value="<%= f.getApplyFieldType() %>">（-1为全部）</p>
<p>出错提示：<input type="text" name="alertMessage" size="40" value="<%= StringTools.toHtmlElementValue(f.getErrorAlertMsg()) %>"></p>
<p>参数说明：<input type="text" name="parameterNames" size="40" value="<%= StringTools.toHtmlElementValue(f.getParameterNames()) %>"></p>
<p>表达式*：<br><textarea name="expression" rows="8" cols="70"><%= StringTools.htmlText(f.getExpression()) %></textarea></p>
<p>语法：<%= StringTools.htmlText(f.getGrammar()) %></p>
<p><input type="submit" value="保存"></p>
</form>
<% } %>
</body>
</html>
