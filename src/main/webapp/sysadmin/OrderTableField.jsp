<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.dbtable.FieldDefine,net.sylaria.util.StringTools" %>
<%-- OrderTableField.view (TableFieldManagerAction, GetOrderTableField.pfm?tableId=): the fields of the table in
     their order. Posts OrderTableField.pfm: id = the field ids in the new order and order = their places
     (1, 2, ...), both comma-separated. --%>
<%
	FieldDefine[] fields = (FieldDefine[]) request.getAttribute("fields");
	String tableId = StringTools.htmlText(String.valueOf(request.getAttribute("tableId")));
	int n = fields == null ? 0 : fields.length;
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>字段排序</title>
</head>
<body>
<h4>字段排序</h4>
<form name="form1" method="post" action="OrderTableField.pfm" onsubmit="return collect();">
<input type="hidden" name="tableId" value="<%= tableId %>">
<input type="hidden" name="id" value="">
<input type="hidden" name="order" value="">
<select name="items" size="<%= Math.max(Math.min(n, 15), 2) %>">
<% for (int i = 0; i < n; i++) { %><option value="<%= fields[i].getId() %>"><%= StringTools.htmlText(fields[i].getEglFieldName()) %>（<%= StringTools.htmlText(fields[i].getCnFieldName()) %>）</option>
<% } %></select>
<input type="button" value="上移" onclick="move(-1)"> <input type="button" value="下移" onclick="move(1)">
<br><input type="submit" value="保存排序">
</form>
<script type="text/javascript">
function move(step) {
	var sel = document.form1.items, i = sel.selectedIndex, j = i + step;
	if (i < 0 || j < 0 || j >= sel.options.length)
		return;
	var a = sel.options[i], b = sel.options[j];
	if (step < 0) sel.insertBefore(a, b); else sel.insertBefore(b, a);
}
function collect() {
	var sel = document.form1.items, ids = [], order = [];
	for (var i = 0; i < sel.options.length; i++) {
		ids.push(sel.options[i].value);
		order.push(i + 1);
	}
	document.form1.id.value = ids.join(",");
	document.form1.order.value = order.join(",");
	return true;
}
</script>
</body>
</html>
