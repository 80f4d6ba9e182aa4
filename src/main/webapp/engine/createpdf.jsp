<%@ page contentType="application/pdf" pageEncoding="UTF-8" %><%--
把显示模板（v）按记录输出的页面转为 PDF 下载：temp_Id、querystring；字体取模板变量 pdfFonts。
--%><%
	out.clear();
	net.gartania.engine.TemplateEngine.getInstance().createPdfByTemplate(request, response);
%>
