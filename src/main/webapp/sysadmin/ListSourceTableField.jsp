<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.ArrayList,net.zalrovia.eo.dbtable.FieldDefine,net.sylaria.util.StringTools" %>
<%-- ListSourceTableField.view (ImportTableAction, ListSourceTableField.pfm?tbName=): the fields of the source
     table tbName (sField, FieldDefine items). Posts ImportSourceTable.pfm: tbName, cnTabName, tabAlias,
     fields = "name,type,length,Chinese name" per checked field joined by ";", and isMayNull = their
     nullable flags joined by ",". The result is an alert. --%>
<%
	ArrayList sField = (ArrayList) request.getAttribute("sField");
	String tbName = StringTools.htmlText(String.valueOf(request.getAttribute("tbName")));
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>导入表结构</title>
</head>
<body>
<b>表 <%= tbName %></b>
<form name="form1" method="post" action="ImportSourceTable.pfm" onsubmit="return collect();">
<input type="hidden" name="tbName" value="<%= tbName %>">
<input type="hidden" name="fields" value="">
<input type="hidden" name="isMayNull" value="">
业务名称 <input type="text" name="cnTabName" size="20"> 别名 <input type="text" name="tabAlias" size="10">
<table border="1" cellspacing="0">
<tr><th></th><th>字段</th><th>类型</th><th>长度</th><th>可空</th><th>中文名</th></tr>
<% for (int i = 0; sField != null && i < sField.size(); i++) { FieldDefine f = (FieldDefine) sField.get(i); %>
<tr><td><input type="checkbox" name="f" value="<%= i %>" checked></td>
<td id="n<%= i %>"><%= StringTools.htmlText(f.getEglFieldName()) %></td><td id="t<%= i %>"><%= StringTools.htmlText(f.getFieldType()) %></td>
<td id="l<%= i %>"><%= f.getFieldLength() %></td><td id="m<%= i %>"><%= f.getIsMayNull() == 0 ? 0 : 1 %></td>
<td><input type="text" id="c<%= i %>" size="15" value="<%= StringTools.htmlText(f.getEglFieldName()) %>"></td></tr>
<% } %>
</table>
<input type="submit" value="导入">
</form>
<script type="text/javascript">
function text(id) {
	var e = document.getElementById(id);
	return e.value != null ? e.value : e.textContent;
}
function collect() {
	var boxes = document.getElementsByName("f"), fields = [], nulls = [];
	for (var i = 0; i < boxes.length; i++) {
		if (!boxes[i].checked)
			continue;
		var k = boxes[i].value;
		fields.push([text("n" + k), text("t" + k), text("l" + k), text("c" + k)].join(","));
		nulls.push(text("m" + k));
	}
	if (fields.length == 0) {
		alert("请选择要导入的字段");
		return false;
	}
	document.form1.fields.value = fields.join(";");
	document.form1.isMayNull.value = nulls.join(",");
	return true;
}
</script>
</body>
</html>
