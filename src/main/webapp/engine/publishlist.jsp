<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="net.gartania.engine.DataEngine,net.gartania.engine.common.MessageObject" %><%--
按发布配置输出的查询列表：temp_Id 及发布时的 URL 参数；请求属性 query_type（2、128 隐藏条件，4 无查询字段）。
--%><%
	DataEngine de = DataEngine.getInstance();
	MessageObject mo = de.publishQuery(request);
	String css = null;
	try {
		css = de.getQueryStylesheet(request);
	} catch (Exception ex) {
	}
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>查询结果</title>
<% if (css != null && css.length() > 0) { %><style type="text/css">
<%= css %>
</style><% } %>
<script type="text/javascript" src="sinc/systemquery.js"></script>
</head>
<body>
<% if (mo.getCode() != 0) { %><p id="message"><%= mo.getMessage() == null ? "查询失败" : mo.getMessage() %></p><% } else { %>
<%= mo.getMessage() == null ? "" : mo.getMessage() %>
<% } %>
</body>
</html>
