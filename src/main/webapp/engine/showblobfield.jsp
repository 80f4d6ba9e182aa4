<%@ page pageEncoding="UTF-8" %><%--
附件部件中存于数据表的附件内容：id（数据主键）、tid（数据表ID）、seq（附件序号）、tab（存储表名，Base64，缺省 Attachment_User）。
--%><%
	out.clear();
	net.gartania.engine.TemplateEngine.getInstance().showBlobContent(application, request, response);
%>
