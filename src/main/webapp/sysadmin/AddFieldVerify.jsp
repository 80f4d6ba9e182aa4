<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- AddFieldVerify.view (AssistantManagerAction; the form of a new field check rule, no attributes), posted
     to AddFieldVerify.pfm (ruleName, expressionType: 1 function / 2 regular expression, alertMessage,
     applyFieldType: -1 every type, expression: a "function name(p $type, ...)" definition or the regular
     expression, parameterNames). An expression that does not parse fails the save. --%>
<%
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>新增字段校验规则</title>
</head>
<body>
<h3>新增字段校验规则</h3>
<p><a href="<%= base %>ListFieldVerifyDefine.pfm">返回规则列表</a></p>
<form method="post" action="<%= base %>AddFieldVerify.pfm">
<p>规则名称：<input type="text" name="ruleName" size="30"></p>
<p>规则类型：<select name="expressionType"><option value="1">函数</option><option value="2">正则表达式</option></select>
适用字段类型：<input type="text" name="applyFieldType" size="4" value="-1">（-1为全部）</p>
<p>出错提示：<input type="text" name="alertMessage" size="40"></p>
<p>参数说明：<input type="text" name="parameterNames" size="40"></p>
<p>表达式*：<br><textarea name="expression" rows="8" cols="70"></textarea></p>
<p><input type="submit" value="保存"></p>
</form>
</body>
</html>
