<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.sylaria.common.PageObjectBean,net.zalrovia.eo.CodeItem,net.zalrovia.eo.CodeDefine,net.sylaria.util.StringTools" %>
<%-- ListCommonCodeItem.view (CodeManagerAction, ListCommonCodeMain.pfm?tableName=&id=&alias=[&pageNumber=]): one
     page of the items (codeList, a PageObjectBean of CodeItem[]) of the common code codeDefine, kept in the
     item table tableName. Adding, changing (oldCode) and deleting (codes, one per line) post CodeMaintain.pfm
     (option add|update|del) into the hidden frame "op", whose result calls refresh() here. --%>
<%
	PageObjectBean pob = (PageObjectBean) request.getAttribute("codeList");
	CodeItem[] items = pob == null ? null : (CodeItem[]) pob.getListObject();
	CodeDefine cd = (CodeDefine) request.getAttribute("codeDefine");
	String tableName = StringTools.htmlText(String.valueOf(request.getAttribute("tableName")));
	String id = StringTools.htmlText(String.valueOf(request.getAttribute("id")));
	String alias = StringTools.htmlText(request.getParameter("alias"));
	int page_ = pob == null ? 1 : pob.getCurrentPage();
	String listUrl = "ListCommonCodeMain.pfm?tableName=" + tableName + "&amp;id=" + id + "&amp;alias=" + alias;
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>代码项</title>
</head>
<body>
<h4><%= cd == null ? "" : StringTools.htmlText(cd.getCnName()) %>（<%= cd == null ? "" : StringTools.htmlText(cd.getMainAlias() + "." + cd.getAlias()) %>）的代码项</h4>
<form name="form1" method="post" action="CodeMaintain.pfm" target="op">
<input type="hidden" name="option" value="add">
<input type="hidden" name="tableName" value="<%= tableName %>">
<input type="hidden" name="id" value="<%= id %>">
<input type="hidden" name="alias" value="<%= cd == null ? "" : StringTools.htmlText(cd.getAlias()) %>">
<input type="hidden" name="mainAlias" value="<%= cd == null ? "" : StringTools.htmlText(cd.getMainAlias()) %>">
<input type="hidden" name="oldCode" value="">
<input type="hidden" name="codes" value="">
代码 <input type="text" name="code" size="10"> 名称 <input type="text" name="itemName" size="20">
<input type="button" value="新增" onclick="send('add')"> <input type="button" id="btnUpdate" value="修改" onclick="send('update')" disabled>
<table border="1" cellspacing="0">
<tr><th></th><th>代码</th><th>名称</th><th></th></tr>
<% for (int i = 0; items != null && i < items.length; i++) { String code = StringTools.htmlText(items[i].getCode()); %>
<tr><td><input type="checkbox" name="sel" value="<%= code %>"></td><td><%= code %></td><td><%= StringTools.htmlText(items[i].getItemName()) %></td>
<td><a href="#" onclick="edit('<%= code.replace("'", "\\'") %>', '<%= StringTools.htmlText(items[i].getItemName()).replace("'", "\\'") %>'); return false;">修改</a></td></tr>
<% } %>
</table>
<input type="button" value="删除选中" onclick="del()">
</form>
<% if (pob != null) { %><p>共 <%= pob.getTotalRecordCount() %> 条，第 <%= page_ %>/<%= pob.getTotalPage() %> 页
<% if (!pob.isFirstPage()) { %><a href="<%= listUrl %>&amp;pageNumber=<%= page_ - 1 %>">上一页</a><% } %>
<% if (!pob.isLastPage()) { %><a href="<%= listUrl %>&amp;pageNumber=<%= page_ + 1 %>">下一页</a><% } %></p><% } %>
<iframe name="op" style="display:none"></iframe>
<script type="text/javascript">
function refresh() {
	location = "<%= listUrl.replace("&amp;", "&") %>&pageNumber=<%= page_ %>";
}
function edit(code, name) {
	var f = document.form1;
	f.oldCode.value = code;
	f.code.value = code;
	f.itemName.value = name;
	document.getElementById("btnUpdate").disabled = false;
}
function send(option) {
	document.form1.option.value = option;
	document.form1.submit();
}
function del() {
	var boxes = document.getElementsByName("sel"), codes = [];
	for (var i = 0; i < boxes.length; i++)
		if (boxes[i].checked)
			codes.push(boxes[i].value);
	if (codes.length == 0 || !confirm("确定删除选中的代码项吗？"))
		return;
	document.form1.codes.value = codes.join("\r\n");
	send("del");
}
</script>
</body>
</html>
