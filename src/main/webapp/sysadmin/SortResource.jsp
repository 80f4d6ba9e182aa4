<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.Resource,net.sylaria.util.StringTools" %>
<%-- SortResource.view (ResourceManagerAction, GetSortResource.pfm): the child resources ress of one parent, in
     their order. Posts SortResource.pfm: hierarchy = their hierarchies in the new order, comma-separated,
     and parentId. --%>
<%
	Resource[] ress = (Resource[]) request.getAttribute("ress");
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>资源排序</title>
</head>
<body>
<h4>资源排序</h4>
<form name="form1" method="post" action="SortResource.pfm" onsubmit="return collect();">
<input type="hidden" name="hierarchy" value="">
<input type="hidden" name="parentId" value="<%= ress[0].getParentId() %>">
<select name="items" size="<%= Math.max(ress.length, 2) %>">
<% for (int i = 0; i < ress.length; i++) { %><option value="<%= StringTools.htmlText(ress[i].getHierarchy()) %>"><%= StringTools.htmlText(ress[i].getName()) %></option>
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
	document.form1.hierarchy.value = list.join(",");
	return true;
}
</script>
</body>
</html>
