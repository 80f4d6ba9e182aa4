<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.sylaria.util.StringTools" %>
<%-- SelectTemplateField.view (TemplateDefineAction, SelectTemplateField.pfm?temp_Id=): the template's fields to choose
     from (fields, String[][] {Id, "DisChinaName(FormCtrlName)"} or null; temp_Id); the choice (id and text) is handed
     to setValue of the window that opened the dialog (top.DIALOG_WIN._caller) or this window (opener). --%>
<%
	String[][] fields = (String[][]) request.getAttribute("fields");
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>选择模板字段</title>
</head>
<body>
<h3>选择模板字段</h3>
<select id="list" size="15" style="width:320px">
<% if (fields != null) for (int i = 0; i < fields.length; i++) { %><option value="<%= fields[i][0] %>"><%= StringTools.htmlText(fields[i][1]) %></option>
<% } %></select>
<p><input type="button" value="确定" onclick="choose()"></p>
<script type="text/javascript">
function choose() {
	var s = document.getElementById("list");
	if (s.selectedIndex < 0) return;
	var caller = window.opener || (top.DIALOG_WIN && top.DIALOG_WIN._caller);
	if (caller && caller.setValue) caller.setValue(s.value, s.options[s.selectedIndex].text);
	if (window.opener) window.close(); else if (top.DIALOG_WIN) top.DIALOG_WIN.close();
}
</script>
</body>
</html>
