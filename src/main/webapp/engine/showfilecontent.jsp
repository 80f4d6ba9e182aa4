<%@ page pageEncoding="UTF-8" %><%--
配图内容：fn（应用目录 temp/_<fn> 中的临时图片，显示后删除）。
--%><%
	out.clear();
	net.gartania.engine.TemplateEngine.getInstance().showFileContent(application, request, response);
%>
