<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- Default.view: the console's login form. Attribute: message (why the last login failed). --%>
<%
	Object message = request.getAttribute("message");
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>系统管理登录</title>
</head>
<body>
<h2>系统管理登录</h2>
<% if (message != null) { %><p style="color:red"><%= message %></p><% } %>
<form method="post" action="<%= base %>SystemLogon.pfm">
	<p>用户名：<input type="text" name="userid"></p>
	<p>密　码：<input type="password" name="pwd"></p>
	<p><input type="submit" value="登录"></p>
</form>
</body>
</html>
