<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.CodeClassBean,net.sylaria.util.StringTools" %>
<%-- ListCodeClassOrder.view (CodeManagerAction, ListCodeClassOrder.pfm?alias=): the classes of one code register
     (list, CodeClassBean[]; null when none) in their order. Posts SortCodeClass.pfm: order = the guids in the
     new order, comma-separated. --%>
<%
	CodeClassBean[] list = (CodeClassBean[]) request.getAttribute("list");
	int n = list == null ? 0 : list.length;
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>分类排序</title>
</head>
<body>
<h4>分类排序</h4>
<form name="form1" method="post" action="SortCodeClass.pfm" onsubmit="return collect();">
<input type="hidden" name="order" value="">
<select name="items" size="<%= Math.max(Math.min(n, 15), 2) %>">
<% for (int i = 0; i < n; i++) { %><option value="<%= StringTools.htmlText(list[i].getGuid()) %>"><%= StringTools.htmlText(list[i].getClassName()) %></option>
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
	var sel = document.form1.items, list = [];
	for (var i = 0; i < sel.options.length; i++)
		list.push(sel.options[i].value);
	document.form1.order.value = list.join(",");
	return true;
}
</script>
</body>
</html>
