<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- DialogMessage.view: the result of an action shown in a dialog window. Attributes: message (HTML),
     javascript (a script to run), autoclosedialog (milliseconds after which the dialog closes). --%>
<%
	Object message = request.getAttribute("message");
	Object script = request.getAttribute("javascript");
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
<p><input type="button" value="关闭" onclick="closeDialog()"></p>
<script type="text/javascript">
// in the console's in-page dialog (top.DIALOG_WIN) close that, else the window
function closeDialog() { if (window != top && top.DIALOG_WIN) top.DIALOG_WIN.close(); else window.close(); }
<% if (script != null) { %><%= script %>
<% } %><% if (autoClose != null) { %>setTimeout(closeDialog, <%= Integer.parseInt(autoClose.toString().trim()) %>);
<% } %>
</script>
</body>
</html>
