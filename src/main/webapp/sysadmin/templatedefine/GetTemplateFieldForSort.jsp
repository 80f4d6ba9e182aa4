<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.sylaria.util.StringTools" %>
<%-- GetTemplateFieldForSort.view (TemplateDefineAction, GetTemplateFieldForSort.pfm?temp_Id=): the template's fields in
     their order (fields, String[][] {Id, "DisChinaName(FormCtrlName)"} or null; temp_Id). The new order goes to
     SortTemplateField.pfm (temp_Id, sortFields "id,id,..."). --%>
<%
	String[][] fields = (String[][]) request.getAttribute("fields");
	Object temp_Id = request.getAttribute("temp_Id");
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>模板字段排序</title>
<script type="text/javascript" src="<%= request.getContextPath() %>/sysadmin/js/dialog.js"></script>
</head>
<body>
<h3>模板字段排序</h3>
<form name="frm" method="post" action="<%= request.getContextPath() %>/sysadmin/templatedefine/SortTemplateField.pfm" onsubmit="return collect()">
<input type="hidden" name="temp_Id" value="<%= temp_Id %>">
<input type="hidden" name="sortFields" value="">
<select name="list" size="15" style="width:320px">
<% if (fields != null) for (int i = 0; i < fields.length; i++) { %><option value="<%= fields[i][0] %>"><%= StringTools.htmlText(fields[i][1]) %></option>
<% } %></select>
<p><input type="button" value="上移" onclick="move(-1)"> <input type="button" value="下移" onclick="move(1)"> <input type="submit" value="保存"></p>
</form>
<script type="text/javascript">
function move(d) {
	var s = document.frm.list, i = s.selectedIndex, j = i + d;
	if (i < 0 || j < 0 || j >= s.options.length) return;
	var o = s.options[i];
	s.removeChild(o);
	s.insertBefore(o, s.options[j] || null);
	s.selectedIndex = j;
}
function collect() {
	var ids = [], s = document.frm.list;
	for (var i = 0; i < s.options.length; i++) ids.push(s.options[i].value);
	document.frm.sortFields.value = ids.join(",");
	return true;
}
</script>
</body>
</html>
