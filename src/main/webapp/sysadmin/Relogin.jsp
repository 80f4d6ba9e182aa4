<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- Relogin.view: logging in again after a time-out (posts relogin, so a failure comes back here).
     Attribute: message. --%>
<%
	Object message = request.getAttribute("message");
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>重新登录</title>
</head>
<body>
<h2>重新登录</h2>
<% if (message != null) { %><p style="color:red"><%= message %></p><% } %>
<form method="post" action="<%= base %>SystemLogon.pfm">
	<input type="hidden" name="relogin" value="1">
	<p>用户名：<input type="text" name="userid"></p>
	<p>密　码：<input type="password" name="pwd"></p>
	<p><input type="submit" value="登录"></p>
</form>
</body>
</html>
