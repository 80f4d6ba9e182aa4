<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.templatedefine.eo.ResourceFile,net.sylaria.util.StringTools" %>
<%-- ListResourceFile.view (ResFileMannageAction, ListResourceFile.pfm / RefreshFileList.pfm?selectedDir=): the files of a
     directory (files, ResourceFile[] or null; subDir). A file is renamed by RenameResFile.pfm (selectedDir,
     selectedFile, newFileName) or deleted by DeleteResourceFile.pfm (selectedDir, selectedFile); a new one is
     uploaded (multipart, with subDir) to AddResourceFile.pfm. --%>
<%
	ResourceFile[] files = (ResourceFile[]) request.getAttribute("files");
	String subDir = StringTools.ifNull((String) request.getAttribute("subDir"));
	String base = request.getContextPath() + "/sysadmin/templatedefine/";
	String dir = StringTools.toHtmlElementValue(subDir);
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>资源文件</title>
</head>
<body>
<p>目录：/<%= StringTools.htmlText(subDir) %></p>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>文件名</th><th>修改时间</th><th>操作</th></tr>
<% if (files != null) for (int i = 0; i < files.length; i++) { String name = StringTools.toHtmlElementValue(files[i].getName()); %>
<tr><td><%= StringTools.htmlText(files[i].getName()) %></td><td><%= files[i].getDateTime() %></td>
<td><form method="post" action="<%= base %>RenameResFile.pfm" style="display:inline">
<input type="hidden" name="selectedDir" value="<%= dir %>"><input type="hidden" name="selectedFile" value="<%= name %>">
<input type="text" name="newFileName" size="12"><input type="submit" value="重命名"></form>
<form method="post" action="<%= base %>DeleteResourceFile.pfm" style="display:inline" onsubmit="return confirm('确定删除该文件吗？')">
<input type="hidden" name="selectedDir" value="<%= dir %>"><input type="hidden" name="selectedFile" value="<%= name %>">
<input type="submit" value="删除"></form></td></tr>
<% } %>
</table>
<form method="post" action="<%= base %>AddResourceFile.pfm" enctype="multipart/form-data">
<input type="hidden" name="subDir" value="<%= dir %>">
<p>上传文件<input type="file" name="file"> <input type="submit" value="上传"></p>
</form>
</body>
</html>
