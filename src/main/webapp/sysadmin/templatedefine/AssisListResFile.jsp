<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.templatedefine.eo.ResourceFile,net.sylaria.util.StringTools" %>
<%-- AssisListResFile.view (AssisCustomAction, AssisListResFile.pfm?selectedDir=): the files of a resource directory
     (files, ResourceFile[] or null; subDir); a file's address "/<subDir>/<name>" goes to setValue of the caller. --%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>选择资源文件</title>
<script type="text/javascript" src="<%= request.getContextPath() %>/sysadmin/js/tree.js"></script>
<script type="text/javascript" src="<%= request.getContextPath() %>/sysadmin/templatedefine/js/assis.js"></script>
</head>
<body>
<h3>选择资源文件</h3>
<%
	ResourceFile[] files = (ResourceFile[]) request.getAttribute("files");
	String subDir = StringTools.ifNull((String) request.getAttribute("subDir"));
%>
<p>目录：/<%= StringTools.htmlText(subDir) %></p>
<table border="1" cellspacing="0" cellpadding="3">
<% if (files != null) for (int i = 0; i < files.length; i++) { String url = "/" + ("".equals(subDir) ? "" : subDir + "/") + files[i].getName(); %>
<tr><td><a href="#" onclick="returnValue(this.getAttribute('data-url'), this.innerText); return false;" data-url="<%= StringTools.toHtmlElementValue(url) %>"><%= StringTools.htmlText(files[i].getName()) %></a></td><td><%= files[i].getDateTime() %></td></tr>
<% } %>
</table>
</body>
</html>
