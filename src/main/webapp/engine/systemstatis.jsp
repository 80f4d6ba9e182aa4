<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="net.gartania.engine.DataEngine,net.gartania.engine.common.MessageObject" %><%--
统计模板的查询结果（列表及合计行）：temp_Id、查询字段、currentPage、otherSortField。
--%><%
	DataEngine de = DataEngine.getInstance();
	MessageObject mo = de.doQuery(application, request, response);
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
<title>统计结果</title>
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
