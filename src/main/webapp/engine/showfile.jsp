<%@ page pageEncoding="UTF-8" %><%--
表单数据对应的文件（存在磁盘上）：t（存储目录号）、f（文件名，Base64，'+' 写作 '|'）。
--%><%
	out.clear();
	net.gartania.engine.TemplateEngine.getInstance().showBinaryContent(application, request, response);
%>
