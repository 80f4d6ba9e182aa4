<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.Organize,net.sylaria.util.StringTools" %>
<%-- SortOrganize.view (SortOrganizeAction, GetSortOrganize.pfm?id=): the organisations under one parent, to
     be put in a new order. Attribute: orgs (Organize[], by hierarchy). Posts SortOrganize.pfm with hierarchy
     (their hierarchy codes, comma-separated, in the new order) and parentId. --%>
<%
	Organize[] orgs = (Organize[]) request.getAttribute("orgs");
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>组织排序</title>
</head>
<body>
<h3>组织排序</h3>
<form method="post" action="<%= base %>SortOrganize.pfm" onsubmit="return collect()">
<input type="hidden" name="hierarchy" id="hierarchy">
<input type="hidden" name="parentId" value="<%= orgs[0].getParentId() %>">
<table>
<tr>
<td><select id="orgs" size="12" style="width:240px">
<% for (int i = 0; i < orgs.length; i++) { %>
<option value="<%= StringTools.toHtmlElementValue(orgs[i].getHierarchy()) %>"><%= StringTools.toHtmlElementValue(orgs[i].getName()) %></option>
<% } %>
</select></td>
<td>
<p><input type="button" value="上移" onclick="move(-1)"></p>
<p><input type="button" value="下移" onclick="move(1)"></p>
</td>
</tr>
</table>
<p><input type="submit" value="保存排序"></p>
</form>
<script type="text/javascript">
function move(step) {
	var list = document.getElementById("orgs");
	var i = list.selectedIndex, j = i + step;
	if (i < 0 || j < 0 || j >= list.options.length)
		return;
	var option = list.options[i];
	list.removeChild(option);
	list.insertBefore(option, list.options[j] || null);
	list.selectedIndex = j;
}
function collect() {
	var list = document.getElementById("orgs"), codes = [];
	for (var i = 0; i < list.options.length; i++)
		codes.push(list.options[i].value);
	document.getElementById("hierarchy").value = codes.join(",");
	return true;
}
</script>
</body>
</html>
