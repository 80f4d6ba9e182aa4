<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- The result page that ExportImport forwards to (/sysadmin/message.jsp): the same as Message.jsp (message,
     back_url, javascript). --%>
<jsp:forward page="Message.jsp"/>
