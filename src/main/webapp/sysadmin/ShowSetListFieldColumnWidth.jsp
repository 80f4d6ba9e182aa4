<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.ListItem,net.sylaria.util.StringTools" %>
<%-- ShowSetListFieldColumnWidth.view (ListItemManagerAction, ShowSetListFieldColumnWidth.pfm?listId=, in
     the frame of ListListItem.view): the column widths of a query list's items. Attributes: lis (ListItem[]),
     maps, listId. The widths are posted, in a hidden frame, to SaveListFieldColumnWidth.pfm (listId,
     listFieldId: the item ids joined by ",", columnWidth: their widths in the same order), whose answer
     calls doActionByCode(0 | -1) here. --%>
<%
	ListItem[] lis = (ListItem[]) request.getAttribute("lis");
	String listId = String.valueOf(request.getAttribute("listId"));
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>设置列宽</title>
</head>
<body>
<h4>设置列宽</h4>
<form method="post" action="<%= base %>SaveListFieldColumnWidth.pfm" target="saveFrame" onsubmit="return join(this)">
<input type="hidden" name="listId" value="<%= listId %>">
<input type="hidden" name="listFieldId" value="">
<input type="hidden" name="columnWidth" value="">
<table border="1" cellspacing="0">
<tr><th>项ID</th><th>标题</th><th>列宽</th></tr>
<% for (int i = 0; lis != null && i < lis.length; i++) { %>
<tr><td><%= lis[i].getListFieldId() %></td><td><%= StringTools.htmlText(lis[i].getListItemName().replaceAll("&nbsp;", "")) %></td>
<td><input type="text" class="width" data-id="<%= lis[i].getListFieldId() %>" size="8" value="<%= StringTools.toHtmlElementValue(lis[i].getColumnWidth()) %>"></td></tr>
<% } %>
</table>
<p><input type="submit" value="保存"></p>
</form>
<iframe name="saveFrame" width="0" height="0" frameborder="0"></iframe>
<script type="text/javascript">
function join(form) {
	var boxes = document.querySelectorAll("input.width"), ids = [], widths = [];
	for (var i = 0; i < boxes.length; i++) {
		ids.push(boxes[i].getAttribute("data-id"));
		widths.push(boxes[i].value);
	}
	form.listFieldId.value = ids.join(",");
	form.columnWidth.value = widths.join(",");
	return true;
}
function doActionByCode(code) {
	if (code == 0 && parent != window && parent.doRefresh)
		parent.doRefresh('s');
}
</script>
</body>
</html>
