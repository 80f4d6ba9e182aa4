<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.ArrayList,net.sylaria.util.StringTools" %>
<%-- ListParameterField.view (ListLinkItemManagerAction, ListParameterField.pfm?listid=&listfieldid=): the
     parameter fields of a list item's link. Attribute: para (ArrayList of String[] {field name, field alias,
     field type code}). --%>
<%
	ArrayList para = (ArrayList) request.getAttribute("para");
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>链接参数字段</title>
</head>
<body>
<table border="1" cellspacing="0">
<tr><th>字段名称</th><th>字段别名</th><th>类型</th></tr>
<% for (int i = 0; para != null && i < para.size(); i++) { String[] p = (String[]) para.get(i); %>
<tr><td><%= StringTools.htmlText(p[0]) %></td><td><%= StringTools.htmlText(p[1]) %></td><td><%= StringTools.htmlText(p[2]) %></td></tr>
<% } %>
</table>
</body>
</html>
