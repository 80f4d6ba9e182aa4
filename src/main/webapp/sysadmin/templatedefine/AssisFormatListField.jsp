<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.ListItem,net.sylaria.util.StringTools" %>
<%-- AssisFormatListField.view (AssisCustomAction, AssisFormatListField.pfm?listId=): how the date and text fields of a
     query list are formatted: items (ListItem[]), num (Integer: how many are date or text fields), list (the date formats
     as <option> elements). The lines "ListFieldId:format" go to setValue of the caller. --%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>列表字段格式化</title>
<script type="text/javascript" src="<%= request.getContextPath() %>/sysadmin/templatedefine/js/assis.js"></script>
</head>
<body>
<h3>列表字段格式化</h3>
<%
	ListItem[] items = (ListItem[]) request.getAttribute("items");
	Object list = request.getAttribute("list");
%>
<p>可格式化字段数：<%= request.getAttribute("num") %></p>
<table border="1" cellspacing="0" cellpadding="3">
<% if (items != null) for (int i = 0; i < items.length; i++) { %>
<tr><td><%= StringTools.htmlText(items[i].getListItemName()) %>(<%= StringTools.htmlText(items[i].getFieldType()) %>)</td>
<td><select name="format" data-id="<%= items[i].getListFieldId() %>"><option value=""></option><%= list == null ? "" : list %></select></td></tr>
<% } %>
</table>
<p><input type="button" value="确定" onclick="choose()"></p>
<script type="text/javascript">
function choose() {
	var lines = [], s = document.getElementsByName("format");
	for (var i = 0; i < s.length; i++)
		if (s[i].value != "") lines.push(s[i].getAttribute("data-id") + ":" + s[i].value);
	returnValue(lines.join("\r\n"));
}
</script>
</body>
</html>
