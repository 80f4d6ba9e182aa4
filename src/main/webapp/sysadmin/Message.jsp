<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- Message.view: the result of an action. Attributes: message (HTML), back_url (a .pfm or .view link,
     relative to the action's directory), javascript (a script to run), refresh ("yes": reload the window
     that opened this one), autoclosedialog (milliseconds after which the window closes). --%>
<%
	Object message = request.getAttribute("message");
	Object backUrl = request.getAttribute("back_url");
	Object script = request.getAttribute("javascript");
	Object refresh = request.getAttribute("refresh");
	Object autoClose = request.getAttribute("autoclosedialog");
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>系统提示</title>
</head>
<body>
<p id="message"><%= message == null ? "" : message %></p>
<% if (backUrl != null && !"".equals(backUrl)) { %><p><a id="back_url" href="<%= backUrl %>">返回</a></p><% } else if (script == null) { %><p><a href="javascript:history.back()">返回</a></p><% } %>
<script type="text/javascript">
<% if (script != null) { %><%= script %>
<% } %><% if ("yes".equals(refresh)) { %>if (window.opener) window.opener.location.reload(); else if (window.parent != window) window.parent.location.reload();
<% } %><% if (autoClose != null) { %>setTimeout(function() { window.close(); }, <%= Integer.parseInt(autoClose.toString().trim()) %>);
<% } %>
</script>
</body>
</html>
