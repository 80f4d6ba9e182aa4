<%@ page pageEncoding="UTF-8" %><%--
二进制（文件）字段的内容，参数同 showbinarycontent.jsp，不读 <字段>_ext 中的内容类型与文件名，按 application/octet-stream 输出。
--%><%
	out.clear();
	net.gartania.engine.TemplateEngine.getInstance().showBinaryContent(application, request, response,
			false, net.gartania.engine.TemplateEngine.BINARY_DEFAULT);
%>
