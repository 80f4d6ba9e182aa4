<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.sylaria.util.StringTools" %>
<%-- RefreshUpLoad.view (ResFileMannageAction, AddResourceFile.pfm): the result of an upload (message, subDir), with the
     upload form again (multipart to AddResourceFile.pfm with subDir) and the directory's file list. --%>
<%
	Object message = request.getAttribute("message");
	String subDir = StringTools.ifNull((String) request.getAttribute("subDir"));
	String base = request.getContextPath() + "/sysadmin/templatedefine/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>上传资源文件</title>
</head>
<body>
<p id="message"><%= message == null ? "上传成功" : message %></p>
<p><a href="<%= base %>ListResourceFile.pfm?selectedDir=<%= java.net.URLEncoder.encode(subDir, "UTF-8") %>">返回文件列表</a></p>
<form method="post" action="<%= base %>AddResourceFile.pfm" enctype="multipart/form-data">
<input type="hidden" name="subDir" value="<%= StringTools.toHtmlElementValue(subDir) %>">
<p>上传文件<input type="file" name="file"> <input type="submit" value="上传"></p>
</form>
</body>
</html>
