<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.impexp.ExportImport" %>
<%-- The upload of emptycodedefine.jsp: ExportImport.importCodeFromXmlFile imports the file and forwards to
     message.jsp. --%>
<% ExportImport.importCodeFromXmlFile(request, response); %>
