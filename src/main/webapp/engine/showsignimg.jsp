<%@ page pageEncoding="UTF-8" %><%--
手写签名图片：id（用户ID，Base64，'+' 写作 '|'），内容取自 PictureSign_sys。
--%><%
	out.clear();
	net.gartania.engine.TemplateEngine.showPictureSign(request, response);
%>
