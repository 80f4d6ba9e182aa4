<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.ListItem,net.sylaria.util.StringTools" %>
<%-- AssisDataUnfItemsList.view (AssisCustomAction, AssisDataUnfItemsList.pfm?listId=): the fields of the query list of an
     unfixed-length data list (items, ListItem[]); the chosen one's ListFieldId and name go to setValue of the caller. --%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>不定长数据字段</title>
<script type="text/javascript" src="<%= request.getContextPath() %>/sysadmin/templatedefine/js/assis.js"></script>
</head>
<body>
<h3>不定长数据字段</h3>
<%
	ListItem[] items = (ListItem[]) request.getAttribute("items");
%>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>列表字段</th><th>字段别名</th><th>类型</th><th></th></tr>
<% if (items != null) for (int i = 0; i < items.length; i++) { %>
<tr><td><%= StringTools.htmlText(items[i].getListItemName()) %></td><td><%= StringTools.htmlText(items[i].getFieldAlias()) %></td><td><%= StringTools.htmlText(items[i].getFieldType()) %></td>
<td><a href="#" data-id="<%= items[i].getListFieldId() %>" data-name="<%= StringTools.toHtmlElementValue(items[i].getListItemName()) %>" onclick="returnValue(this.getAttribute('data-id'), this.getAttribute('data-name')); return false;">选择</a></td></tr>
<% } %>
</table>
</body>
</html>
