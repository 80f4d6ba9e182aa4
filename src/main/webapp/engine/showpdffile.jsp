<%@ page contentType="application/pdf" pageEncoding="UTF-8" %><%--
把记录的数据填入模板的 PDF 表单（template/模板ID.pdf）后下载：temp_Id、querystring。
--%><%
	out.clear();
	net.gartania.engine.TemplateEngine.getInstance().showPdfFile(application, request, response);
%>
