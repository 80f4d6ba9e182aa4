<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.Vector,net.sylaria.util.DataSourceConfiguration,net.zalrovia.eo.DataSource,net.sylaria.util.StringTools" %>
<%-- ListDataSource.view (ImportTableAction, ListDataSource.pfm): the data sources of datasource.xml
     (dataSource, a DataSourceConfiguration). A source's tables open in the frame "dstable"
     (ListSourceTable.pfm?dbName=), a table's fields in the frame "dsfield". --%>
<%
	DataSourceConfiguration conf = (DataSourceConfiguration) request.getAttribute("dataSource");
	Vector vec = conf == null ? null : conf.getVec();
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>导入外部数据表</title>
</head>
<body>
<h3>导入外部数据表</h3>
<p><a href="SystemMain.view">返回首页</a> | <a href="ListTable.pfm">业务表列表</a></p>
<table width="100%"><tr valign="top">
<td width="20%"><b>数据源</b><ul>
<% for (int i = 0; vec != null && i < vec.size(); i++) { DataSource ds = (DataSource) vec.get(i); %>
<li><a href="ListSourceTable.pfm?dbName=<%= java.net.URLEncoder.encode(ds.getDb_name(), "UTF-8") %>" target="dstable"><%= StringTools.htmlText(ds.getDb_name()) %></a> (<%= StringTools.htmlText(ds.getDb_Type()) %>)</li>
<% } %>
</ul><% if (vec == null || vec.size() == 0) { %>没有配置数据源<% } %></td>
<td width="25%"><iframe name="dstable" width="100%" height="500" frameborder="0"></iframe></td>
<td><iframe name="dsfield" width="100%" height="500" frameborder="0"></iframe></td>
</tr></table>
</body>
</html>
