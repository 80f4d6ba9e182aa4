<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.ArrayList,net.zalrovia.eo.dbtable.ImportTable,net.sylaria.util.StringTools" %>
<%-- ListSourceTable.view (ImportTableAction, ListSourceTable.pfm?dbName=): the tables of the chosen data source
     (sTable, ImportTable items); a table's fields open in the frame "dsfield" (ListSourceTableField.pfm). --%>
<%
	ArrayList sTable = (ArrayList) request.getAttribute("sTable");
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>数据源中的表</title>
</head>
<body>
<b>表</b>
<ul>
<% for (int i = 0; sTable != null && i < sTable.size(); i++) { ImportTable t = (ImportTable) sTable.get(i); %>
<li><a href="ListSourceTableField.pfm?tbName=<%= java.net.URLEncoder.encode(t.getTableName(), "UTF-8") %>" target="dsfield"><%= StringTools.htmlText(t.getTableName()) %></a> <%= t.getCnTabTypeName() %></li>
<% } %>
</ul>
<% if (sTable == null || sTable.size() == 0) { %>没有可导入的表<% } %>
</body>
</html>
