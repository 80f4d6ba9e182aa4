<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.sylaria.common.PageObjectBean,net.zalrovia.eo.dbtable.TableDefine,net.sylaria.util.StringTools" %>
<%-- ListImpTable.view (TableManagerAction, ListImpTable.pfm?fileName=): one page of the table definitions of the
     database that the configuration file fileName (under WEB-INF) names (tableList). The checked ones are
     imported by ImportTableDefine.pfm (ids comma-separated; importMethod 1 keeps their ids). --%>
<%
	PageObjectBean pob = (PageObjectBean) request.getAttribute("tableList");
	TableDefine[] tables = pob == null ? null : (TableDefine[]) pob.getListObject();
	String fileName = StringTools.htmlText(String.valueOf(request.getAttribute("fileName")));
	int page_ = pob == null ? 1 : pob.getCurrentPage();
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>导入业务表定义</title>
</head>
<body>
<h3>导入业务表定义（<%= fileName %>）</h3>
<form name="search" method="post" action="ListImpTable.pfm">
<input type="hidden" name="fileName" value="<%= fileName %>">
<input type="hidden" name="pageNumber" value="<%= page_ %>">
别名 <input type="text" name="alias" value="<%= StringTools.htmlText(request.getParameter("alias")) %>" size="10">
业务名称 <input type="text" name="cnName" value="<%= StringTools.htmlText(request.getParameter("cnName")) %>" size="15">
表名 <input type="text" name="enName" value="<%= StringTools.htmlText(request.getParameter("enName")) %>" size="15">
<input type="submit" value="查询" onclick="this.form.pageNumber.value = 1;">
</form>
<form name="form1" method="post" action="ImportTableDefine.pfm" onsubmit="return collect();">
<input type="hidden" name="fileName" value="<%= fileName %>">
<input type="hidden" name="ids" value="">
<table border="1" cellspacing="0">
<tr><th></th><th>ID</th><th>表名</th><th>业务名称</th><th>别名</th></tr>
<% for (int i = 0; tables != null && i < tables.length; i++) { TableDefine t = tables[i]; %>
<tr><td><input type="checkbox" name="tid" value="<%= t.getId() %>"></td><td><%= t.getId() %></td><td><%= StringTools.htmlText(t.getEglName()) %></td>
<td><%= StringTools.htmlText(t.getCnnName()) %></td><td><%= StringTools.htmlText(t.getAlias()) %></td></tr>
<% } %>
</table>
<% if (pob != null) { %><p>共 <%= pob.getTotalRecordCount() %> 条，第 <%= page_ %>/<%= pob.getTotalPage() %> 页
<% if (!pob.isFirstPage()) { %><a href="#" onclick="goPage(<%= page_ - 1 %>); return false;">上一页</a><% } %>
<% if (!pob.isLastPage()) { %><a href="#" onclick="goPage(<%= page_ + 1 %>); return false;">下一页</a><% } %></p><% } %>
<label><input type="radio" name="importMethod" value="0" checked>新建ID导入</label>
<label><input type="radio" name="importMethod" value="1">保留原ID导入（覆盖同ID的定义）</label>
<br><input type="submit" value="导入">
</form>
<script type="text/javascript">
function goPage(n) {
	document.search.pageNumber.value = n;
	document.search.submit();
}
function collect() {
	var boxes = document.getElementsByName("tid"), ids = [];
	for (var i = 0; i < boxes.length; i++)
		if (boxes[i].checked)
			ids.push(boxes[i].value);
	if (ids.length == 0) {
		alert("请选择要导入的业务表");
		return false;
	}
	document.form1.ids.value = ids.join(",");
	return true;
}
</script>
</body>
</html>
