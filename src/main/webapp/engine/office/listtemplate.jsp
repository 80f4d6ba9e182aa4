<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="net.sylaria.util.StringTools" %><%--
Office 模板文件列表（参数 userTemplatePath 所指目录），每个文件链接到 loadtemplate.jsp?f=文件名。
--%><%
	out.clear();
	String[] files = new net.gartania.db.OfficeManager().listTemplateFiles(request);
%><html>
<head><meta charset="UTF-8"><title>模板文件</title></head>
<body>
<ul id="files">
<% for (int i = 0; files != null && i < files.length; i++) { %>
<li><a href="loadtemplate.jsp?f=<%= java.net.URLEncoder.encode(files[i], "UTF-8") %>"><%= StringTools.toHtmlString(files[i]) %></a></li>
<% } %>
</ul>
</body>
</html>
