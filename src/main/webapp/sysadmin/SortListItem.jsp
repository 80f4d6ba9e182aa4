<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.ListItem,net.sylaria.util.StringTools" %>
<%-- SortListItem.view (ListItemManagerAction, GetSortListItem.pfm?listId=&classId=, in the frame of
     ListListItem.view): orders the items of a query list. Attributes: lis (ListItem[] in display order),
     maps, listId, classId. The order is posted to SortListItem.pfm (listId, classId, listFieldId: the item
     ids joined by "," in the new order), whose success calls parent.doRefresh('s'). --%>
<%
	ListItem[] lis = (ListItem[]) request.getAttribute("lis");
	String listId = String.valueOf(request.getAttribute("listId"));
	String classId = String.valueOf(request.getAttribute("classId"));
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>列表项排序</title>
</head>
<body>
<h4>列表项排序</h4>
<form method="post" action="<%= base %>SortListItem.pfm" onsubmit="return join(this)">
<input type="hidden" name="listId" value="<%= listId %>">
<input type="hidden" name="classId" value="<%= StringTools.toHtmlElementValue(classId) %>">
<input type="hidden" name="listFieldId" value="">
<select id="items" size="12" style="width:320px">
<% for (int i = 0; lis != null && i < lis.length; i++) { %>
<option value="<%= lis[i].getListFieldId() %>"><%= StringTools.htmlText(lis[i].getListItemName().replaceAll("&nbsp;", "")) %> [<%= StringTools.htmlText(lis[i].getFieldAlias()) %>]</option>
<% } %>
</select>
<p><input type="button" value="上移" onclick="move(-1)"> <input type="button" value="下移" onclick="move(1)"> <input type="submit" value="保存"></p>
</form>
<script type="text/javascript">
function move(step) {
	var sel = document.getElementById("items"), i = sel.selectedIndex, j = i + step;
	if (i < 0 || j < 0 || j >= sel.options.length)
		return;
	var opt = sel.options[i];
	sel.removeChild(opt);
	sel.insertBefore(opt, step > 0 ? (sel.options[j] || null) : sel.options[j]);
	sel.selectedIndex = j;
}
function join(form) {
	var sel = document.getElementById("items"), ids = [];
	for (var i = 0; i < sel.options.length; i++)
		ids.push(sel.options[i].value);
	form.listFieldId.value = ids.join(",");
	return true;
}
</script>
</body>
</html>
