<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.sylaria.util.StringTools" %><%--
SignComponent 的 _saveToServer()：签章控件把签章保存到 postdata.jsp 后，把服务器的回答（content）提交到本页显示。
--%><html>
<head><meta charset="UTF-8"><title>签章保存</title></head>
<body><p id="content"><%= StringTools.toHtmlString(request.getParameter("content")) %></p></body>
</html>
