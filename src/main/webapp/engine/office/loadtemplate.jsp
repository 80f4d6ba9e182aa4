<%@ page pageEncoding="UTF-8" %><%--
Office 模板文件内容：f（模板文件名，.doc、.docx、.xls、.xlsx；其他取新建 Word 模板）。
--%><%
	out.clear();
	new net.gartania.db.OfficeManager().loadTemplateFile(request, response);
%>
