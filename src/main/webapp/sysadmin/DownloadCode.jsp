<%@ page contentType="text/xml; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" import="net.zalrovia.impexp.ExportImport" %>
<%-- The download of the export of ExportCodeByXml (codes, dcList): ExportImport.downloadCode writes the file,
     which declares the encoding gbk. --%>
<%
	response.setCharacterEncoding("GBK");
	ExportImport.downloadCode(request, response);
%>
