<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.sylaria.common.PageObjectBean,net.zalrovia.eo.dbtable.TableDefine,net.sylaria.util.StringTools" %>
<%-- ListTable.view (TableManagerAction, ListTable.pfm): one page of table definitions (tableList, a
     PageObjectBean of TableDefine[]) found by alias, cnName and enName. Adding, changing and deleting run
     in the dialog (top.DIALOG_WIN, js/dialog.js), whose results call goPage(1) or refresh() here. --%>
<%
	PageObjectBean pob = (PageObjectBean) request.getAttribute("tableList");
	TableDefine[] tables = pob == null ? null : (TableDefine[]) pob.getListObject();
	String alias = StringTools.htmlText(request.getParameter("alias"));
	String cnName = StringTools.htmlText(request.getParameter("cnName"));
	String enName = StringTools.htmlText(request.getParameter("enName"));
	int page_ = pob == null ? 1 : pob.getCurrentPage();
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>数据表管理</title>
<script type="text/javascript" src="js/dialog.js"></script>
</head>
<body>
<h3>数据表管理</h3>
<p><a href="SystemMain.view">返回首页</a> | <a href="#" onclick="openDialog('新增业务表', 'ShowAddTable.pfm'); return false;">新增业务表</a>
| <a href="ListDataSource.pfm">从数据源导入表</a>
| <a href="RefreshDefineInSession.pfm">刷新表定义缓存</a></p>
<form name="search" method="post" action="ListTable.pfm">
<input type="hidden" name="pageNumber" value="<%= page_ %>">
别名 <input type="text" name="alias" value="<%= alias %>" size="10">
业务名称 <input type="text" name="cnName" value="<%= cnName %>" size="15">
表名 <input type="text" name="enName" value="<%= enName %>" size="15">
<input type="submit" value="查询" onclick="this.form.pageNumber.value = 1;">
</form>
<table border="1" cellspacing="0">
<tr><th>ID</th><th>表名</th><th>业务名称</th><th>别名</th><th>类型</th><th>描述</th><th></th></tr>
<% for (int i = 0; tables != null && i < tables.length; i++) { TableDefine t = tables[i]; %>
<tr><td><%= t.getId() %></td><td><%= StringTools.htmlText(t.getEglName()) %></td><td><%= StringTools.htmlText(t.getCnnName()) %></td>
<td><%= StringTools.htmlText(t.getAlias()) %></td><td><%= t.getTabType() == 1 ? "视图" : "表" %></td><td><%= StringTools.htmlText(t.getDescrible()) %></td>
<td><a href="ListTableField.pfm?tableId=<%= t.getId() %>">字段</a>
<a href="#" onclick="openDialog('修改业务表', 'GetModTable.pfm?tableId=<%= t.getId() %>'); return false;">修改</a>
<a href="#" onclick="if (confirm('确定删除该业务表吗？')) openDialog('删除业务表', 'DeleteTable.pfm?tableId=<%= t.getId() %>&amp;oldTableName=' + encodeURIComponent('<%= StringTools.htmlText(t.getOldTableName()).replace("'", "\\'") %>')); return false;">删除</a></td></tr>
<% } %>
</table>
<% if (pob != null) { %>
<p>共 <%= pob.getTotalRecordCount() %> 条，第 <%= page_ %>/<%= pob.getTotalPage() %> 页
<% if (!pob.isFirstPage()) { %><a href="#" onclick="goPage(<%= page_ - 1 %>); return false;">上一页</a><% } %>
<% if (!pob.isLastPage()) { %><a href="#" onclick="goPage(<%= page_ + 1 %>); return false;">下一页</a><% } %></p>
<% } %>
<script type="text/javascript">
function openDialog(title, url) {
	top.DIALOG_WIN.open(title, window, url, { width: 600, height: 320 });
}
function goPage(n) {
	document.search.pageNumber.value = n;
	document.search.submit();
}
function refresh() {
	document.search.submit();
}
</script>
</body>
</html>
