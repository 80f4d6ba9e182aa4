<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.sylaria.common.PageObjectBean,net.zalrovia.templatedefine.eo.HtmlUnit,net.sylaria.util.StringTools" %>
<%-- ListHtmlUnitItem.view (AssistantManagerAction, ListHtmlUnitItem.pfm: classId, type, t1 (id), t2 (name),
     pageNumber; in the frame of SelectHtmlUnit.view): one page of HTML units. Attribute: html
     (PageObjectBean of HtmlUnit[], null list when none). A pick calls chooseUnit(id, name) of the parent
     page. --%>
<%
	PageObjectBean pob = (PageObjectBean) request.getAttribute("html");
	HtmlUnit[] units = pob == null ? null : (HtmlUnit[]) pob.getListObject();
	int page_ = pob == null ? 1 : pob.getCurrentPage();
	String classId = StringTools.toHtmlElementValue(request.getParameter("classId"));
	String type = StringTools.toHtmlElementValue(request.getParameter("type"));
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>HTML单元</title>
</head>
<body>
<form name="search" method="post" action="<%= base %>ListHtmlUnitItem.pfm">
<input type="hidden" name="classId" value="<%= classId %>">
<input type="hidden" name="type" value="<%= type %>">
<input type="hidden" name="pageNumber" value="1">
编号 <input type="text" name="t1" size="6" value="<%= StringTools.toHtmlElementValue(request.getParameter("t1")) %>">
名称 <input type="text" name="t2" size="15" value="<%= StringTools.toHtmlElementValue(request.getParameter("t2")) %>">
<input type="submit" value="查询">
</form>
<% for (int i = 0; units != null && i < units.length; i++) { HtmlUnit u = units[i]; %>
<label><input type="radio" name="unit" onclick="parent.chooseUnit('<%= u.getId() %>', '<%= StringTools.toJavaScript(StringTools.htmlText(u.getUnitName())) %>')">
<%= u.getId() %> <%= StringTools.htmlText(u.getUnitName()) %></label> <%= StringTools.htmlText(u.getDescription()) %><br>
<% } %>
<% if (pob != null) { %>
<p>共 <%= pob.getTotalRecordCount() %> 条，第 <%= page_ %>/<%= pob.getTotalPage() %> 页
<% if (!pob.isFirstPage()) { %><a href="#" onclick="goPage(<%= page_ - 1 %>); return false;">上一页</a><% } %>
<% if (!pob.isLastPage()) { %><a href="#" onclick="goPage(<%= page_ + 1 %>); return false;">下一页</a><% } %></p>
<% } %>
<script type="text/javascript">
function goPage(n) {
	document.search.pageNumber.value = n;
	document.search.submit();
}
</script>
</body>
</html>
