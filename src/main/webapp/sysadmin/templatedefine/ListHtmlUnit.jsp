<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.sylaria.common.PageObjectBean,net.zalrovia.templatedefine.eo.HtmlUnit,net.sylaria.util.StringTools" %>
<%-- ListHtmlUnit.view (HtmlUnitAction, ListHtmlUnit.pfm?type=&classId=&pageNumber=&t1=&t2=): one page of the HTML
     units of a type and class (html, PageObjectBean of HtmlUnit[]). t1 filters by id, t2 by name. Opens
     ShowAddHtmlUnit.jsp and ShowHtmlUnit.pfm?id=&type= (ModifyHtmlUnit.view) in the dialog, whose results call
     goLastPage(bool) and refresh() of this page; DeleteHtmlUnit.pfm (id "id,id", classId, type) runs in the
     hidden frame and calls parent.goLastPage(). --%>
<%
	PageObjectBean pob = (PageObjectBean) request.getAttribute("html");
	HtmlUnit[] units = (HtmlUnit[]) pob.getListObject();
	String type = StringTools.ifNull(request.getParameter("type"));
	String classId = StringTools.ifNull(request.getParameter("classId"));
	String t1 = StringTools.ifNull(request.getParameter("t1"));
	String t2 = StringTools.ifNull(request.getParameter("t2"));
	String base = request.getContextPath() + "/sysadmin/templatedefine/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>HTML单元</title>
<script type="text/javascript" src="<%= request.getContextPath() %>/sysadmin/js/dialog.js"></script>
</head>
<body>
<h3><%= HtmlUnit.getHtmlUnitTypeName(type) %></h3>
<form name="frm" method="get" action="<%= base %>ListHtmlUnit.pfm">
<input type="hidden" name="type" value="<%= StringTools.toHtmlElementValue(type) %>">
<input type="hidden" name="classId" value="<%= StringTools.toHtmlElementValue(classId) %>">
<input type="hidden" name="pageNumber" value="<%= pob.getCurrentPage() %>">
编号<input type="text" name="t1" size="6" value="<%= StringTools.toHtmlElementValue(t1) %>">
名称<input type="text" name="t2" size="20" value="<%= StringTools.toHtmlElementValue(t2) %>">
<input type="submit" value="查询" onclick="this.form.pageNumber.value=1">
<input type="button" value="新增" onclick="top.DIALOG_WIN.open('新增HTML单元', window, '<%= base %>ShowAddHtmlUnit.jsp?type=<%= StringTools.toHtmlElementValue(type) %>&classId=<%= StringTools.toHtmlElementValue(classId) %>', {width: 700, height: 480})">
<input type="button" value="删除" onclick="del()">
</form>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th></th><th>编号</th><th>名称</th><th>说明</th><th>状态</th></tr>
<% if (units != null) for (int i = 0; i < units.length; i++) { %>
<tr><td><input type="checkbox" name="ids" value="<%= units[i].getId() %>"></td><td><%= units[i].getId() %></td>
<td><a href="#" onclick="top.DIALOG_WIN.open('修改HTML单元', window, '<%= base %>ShowHtmlUnit.pfm?id=<%= units[i].getId() %>&type=<%= units[i].getType() %>', {width: 700, height: 480}); return false;"><%= StringTools.htmlText(units[i].getUnitName()) %></a></td>
<td><%= StringTools.htmlText(units[i].getDescription()) %></td><td><%= units[i].getState() == 1 ? "已编译" : "未编译" %></td></tr>
<% } %>
</table>
<p>共<%= pob.getTotalRecordCount() %>条　第<%= pob.getCurrentPage() %>/<%= pob.getTotalPage() %>页
<%= pob.getFirstPageHtml("首页", "goPage(#ID)") %> <%= pob.getPreviousPageHtml("上一页", "goPage(#ID)") %>
<%= pob.getNextPageHtml("下一页", "goPage(#ID)") %> <%= pob.getLastPageHtml("末页", "goPage(#ID)") %></p>
<iframe name="hideFrame" width="0" height="0" frameborder="0"></iframe>
<script type="text/javascript">
function goPage(n) {
	document.frm.pageNumber.value = n;
	document.frm.submit();
}
function refresh() {
	document.frm.submit();
}
function goLastPage(isAdd) {
	goPage(<%= pob.getTotalPage() %> + (isAdd && <%= pob.isLastPage() && units != null && units.length >= pob.getPageSize() %> ? 1 : 0) || 1);
}
function del() {
	var ids = [], boxes = document.getElementsByName("ids");
	for (var i = 0; i < boxes.length; i++)
		if (boxes[i].checked) ids.push(boxes[i].value);
	if (ids.length == 0 || !confirm("确定删除选中的HTML单元吗？")) return;
	window.frames["hideFrame"].location = "<%= base %>DeleteHtmlUnit.pfm?id=" + ids.join(",") + "&classId=<%= StringTools.toHtmlElementValue(classId) %>&type=<%= StringTools.toHtmlElementValue(type) %>";
}
</script>
</body>
</html>
