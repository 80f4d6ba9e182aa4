<%@ page contentType="text/xml; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" import="net.zalrovia.impexp.ExportImport" %>
<%-- The download of the export of ExportTemplate.jsp (temp_Ids, tcList, db, list, cList, unit, cUnit, codes):
     ExportImport.downloadTemplate writes the file (导出模板_<ids>.xml), which declares the encoding gbk. --%>
<%
	response.setCharacterEncoding("GBK");
	ExportImport.downloadTemplate(request, response);
%>
