<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.CodeDefine,net.sylaria.util.StringTools" %>
<%-- BuildXml.view (CodeManagerAction, GetCommonCode.pfm?tableName=&itemTableName=&alias=[&guid=]): the codes of
     the common code register alias (cds, CodeDefine[]; null when none) kept in tableName, their items in
     itemTableName. message/disabled: the code folder (configuration CodePath) is missing, so no XML files can
     be made. Adding and changing a code run in the dialog (top.DIALOG_WIN), whose results call refresh(). --%>
<%
	CodeDefine[] cds = (CodeDefine[]) request.getAttribute("cds");
	String tableName = StringTools.htmlText(String.valueOf(request.getAttribute("tableName")));
	String itemTableName = StringTools.htmlText(String.valueOf(request.getAttribute("itemTableName")));
	String alias = StringTools.htmlText(String.valueOf(request.getAttribute("alias")));
	Object message = request.getAttribute("message");
	Object disabled = request.getAttribute("disabled");
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>通用代码</title>
<script type="text/javascript" src="js/dialog.js"></script>
</head>
<body>
<% if (message != null) { %><p id="message"><%= message %></p><% } %>
<p><a href="#" onclick="openDialog('新增代码', 'ShowAddCommonCode.jsp?tableName=<%= tableName %>&amp;alias=<%= alias %>'); return false;">新增代码</a></p>
<form name="form1" method="post" action="BuildXml.pfm">
<input type="hidden" name="tableName" value="<%= tableName %>">
<input type="hidden" name="aliases" value="">
<table border="1" cellspacing="0">
<tr><th></th><th>ID</th><th>名称</th><th>别名</th><th>分类</th><th>XML文件</th><th></th></tr>
<% for (int i = 0; cds != null && i < cds.length; i++) { CodeDefine c = cds[i]; %>
<tr><td><input type="checkbox" name="cd" value="<%= c.getId() %>" data-alias="<%= StringTools.htmlText(c.getAlias()) %>"></td>
<td><%= c.getId() %></td><td><%= StringTools.htmlText(c.getCnName()) %></td><td><%= StringTools.htmlText(c.getAlias()) %></td>
<td><%= StringTools.htmlText(c.getClassName()) %></td><td><%= StringTools.htmlText(c.getXmlUrl()) %></td>
<td><a href="ListCommonCodeMain.pfm?tableName=<%= itemTableName %>&amp;id=<%= c.getId() %>&amp;alias=<%= alias %>">代码项</a>
<a href="#" onclick="openDialog('修改代码', 'ShowMainCode.pfm?tableName=<%= tableName %>&amp;id=<%= c.getId() %>&amp;alias=<%= alias %>'); return false;">修改</a></td></tr>
<% } %>
</table>
<input type="submit" value="生成XML文件" onclick="return collect('aliases');" <%= disabled == null ? "" : "disabled" %>>
<input type="button" value="导出" onclick="exportCodes()">
</form>
<script type="text/javascript">
function openDialog(title, url) {
	top.DIALOG_WIN.open(title, window, url, { width: 500, height: 260 });
}
function refresh() {
	location.reload();
}
function checked(attr) {
	var boxes = document.getElementsByName("cd"), list = [];
	for (var i = 0; i < boxes.length; i++)
		if (boxes[i].checked)
			list.push(attr ? boxes[i].getAttribute(attr) : boxes[i].value);
	return list;
}
function collect() {
	var list = checked("data-alias");
	if (list.length == 0) {
		alert("请选择代码");
		return false;
	}
	document.form1.aliases.value = list.join(",");
	return true;
}
function exportCodes() {
	var ids = checked(null);
	if (ids.length == 0) {
		alert("请选择代码");
		return;
	}
	location = "ExportCodeByXml.pfm?_alias=<%= alias %>&codeIds=" + ids.join(",");
}
</script>
</body>
</html>
