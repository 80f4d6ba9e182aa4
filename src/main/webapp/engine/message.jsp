<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%--
引擎的提示页：message（提示内容）、javascript（执行的脚本）、back_url（返回地址）、forward_url（转向地址）。
--%><%
	Object message = request.getAttribute("message");
	Object script = request.getAttribute("javascript");
	Object backUrl = request.getAttribute("back_url");
	Object forwardUrl = request.getAttribute("forward_url");
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>系统提示</title>
</head>
<body>
<p id="message"><%= message == null ? "" : message %></p>
<% if (backUrl != null && !"".equals(backUrl)) { %><p><a id="back_url" href="<%= backUrl %>">返回</a></p><% } %>
<script type="text/javascript">
<% if (script != null) { %><%= script %>
<% } %><% if (forwardUrl != null && !"".equals(forwardUrl)) { %>window.location.href = "<%= forwardUrl.toString().replace("\\", "\\\\").replace("\"", "\\\"") %>";
<% } %>
</script>
</body>
</html>
