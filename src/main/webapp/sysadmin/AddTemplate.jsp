<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- AddTemplate.view (TemplateManageAction, ShowAddTemplate.pfm?classId=): the form of a new template in the class
     classId, posted to AddTemplate.pfm (classId, templateName, accessMethod, variableDefine, inputParameter,
     cacheTime, submitTarget, roleId, appName; the checkboxes isNeedLogin, dataBinding, mobileTemplate). --%>
<%
	String classId = (String) request.getAttribute("classId");
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>新增模板</title>
</head>
<body>
<h3>新增模板</h3>
<form method="post" action="<%= base %>AddTemplate.pfm">
<input type="hidden" name="classId" value="<%= classId %>">
<%@ include file="TemplateFields.jspf" %>
<p><input type="submit" value="保存"> <a href="<%= base %>ListTemplate.pfm?classId=<%= classId %>">返回</a></p>
</form>
</body>
</html>
