<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- The import of templates from an XML file exported by ExportTemplate.jsp: a multipart post to ImportTemplate.jsp
     (ExportImport.importTemplateFromXmlFile), whose result (message.jsp) links back here. --%>
<%
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>导入模板</title>
</head>
<body>
<h3>导入模板</h3>
<p><a href="<%= base %>TemplateManage.pfm">模板管理</a>　<a href="<%= base %>ShowImportObjects.pfm">导入</a></p>
<form method="post" action="<%= base %>ImportTemplate.jsp" enctype="multipart/form-data">
<p>模板文件(XML)：<input type="file" name="file"></p>
<p><input type="submit" value="导入"></p>
</form>
</body>
</html>
