<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.ListItem,net.sylaria.util.StringTools" %>
<%-- SelectQueryListField.view (ListItemManagerAction, SelectQueryListField.pfm?list_Id=[&classId=], a
     picker): picks items of a query list. Attributes: lis (ListItem[]), maps, listId, classId. The chosen
     item ids, joined by ",", are handed to setValue of the window that opened the dialog
     (top.DIALOG_WIN._caller) or of window.opener, and are shown here. --%>
<%
	ListItem[] lis = (ListItem[]) request.getAttribute("lis");
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>选择查询列表字段</title>
</head>
<body>
<h4>选择查询列表字段（列表ID：<%= request.getAttribute("listId") %>）</h4>
<% for (int i = 0; lis != null && i < lis.length; i++) { %>
<label><input type="checkbox" class="pick" value="<%= lis[i].getListFieldId() %>">
<%= lis[i].getListFieldId() %> <%= StringTools.htmlText(lis[i].getListItemName().replaceAll("&nbsp;", "")) %> [<%= StringTools.htmlText(lis[i].getFieldAlias()) %>]</label><br>
<% } %>
<p><input type="button" value="确定" onclick="done()"> 选中：<span id="chosen"></span></p>
<script type="text/javascript">
function done() {
	var boxes = document.querySelectorAll("input.pick"), ids = [];
	for (var i = 0; i < boxes.length; i++)
		if (boxes[i].checked)
			ids.push(boxes[i].value);
	var value = ids.join(",");
	document.getElementById("chosen").innerHTML = "";
	document.getElementById("chosen").appendChild(document.createTextNode(value));
	var caller = top.DIALOG_WIN && top.DIALOG_WIN._caller ? top.DIALOG_WIN._caller : window.opener;
	if (caller && caller.setValue)
		caller.setValue(value);
}
</script>
</body>
</html>
