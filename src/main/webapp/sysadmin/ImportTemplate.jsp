<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.impexp.ExportImport" %>
<%-- The upload of emptytemplatedefine.jsp: ExportImport.importTemplateFromXmlFile imports the file and forwards
     to message.jsp. --%>
<% ExportImport.importTemplateFromXmlFile(request, response); %>
