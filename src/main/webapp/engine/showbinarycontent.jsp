<%@ page pageEncoding="UTF-8" %><%--
二进制（文件）字段的内容：fieldalias（表别名.字段）、querystring（记录条件，多表用 @@ 分隔）；
或 t（存储目录号）、f（文件名，Base64，'+' 写作 '|'）。图片内联显示，其他文件下载。
--%><%
	out.clear();
	net.gartania.engine.TemplateEngine.getInstance().showBinaryContent(application, request, response);
%>
