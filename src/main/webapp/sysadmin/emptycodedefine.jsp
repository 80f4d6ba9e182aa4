<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- The import of codes (数据字典) from an XML file exported by ExportCodeByXml: a multipart post to ImportCode.jsp
     (ExportImport.importCodeFromXmlFile), whose result (message.jsp) links back here. --%>
<%
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>导入数据字典</title>
</head>
<body>
<h3>导入数据字典</h3>
<p><a href="<%= base %>CodeManage.pfm">数据字典</a>　<a href="<%= base %>ShowImportObjects.pfm">导入</a></p>
<form method="post" action="<%= base %>ImportCode.jsp" enctype="multipart/form-data">
<p>数据字典文件(XML)：<input type="file" name="file"></p>
<p><input type="submit" value="导入"></p>
</form>
</body>
</html>
