<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.sylaria.common.PageObjectBean,net.zalrovia.templatedefine.eo.HtmlUnit,net.sylaria.util.StringTools" %>
<%-- ListImpHtmlUnit.view (HtmlUnitAction, ListImpHtmlUnitItem.pfm?type=&classId=&fileName=&pageNumber=): one page of
     the HTML units of the other database (html, PageObjectBean of HtmlUnit[]; fileName). The checked ones are
     imported by ImportHtmlUnit.pfm (id "id,id", classId: the class here, type, fileName, importMethod 1 keeps
     their ids). --%>
<%
	PageObjectBean pob = (PageObjectBean) request.getAttribute("html");
	HtmlUnit[] units = (HtmlUnit[]) pob.getListObject();
	String fileName = StringTools.ifNull((String) request.getAttribute("fileName"));
	String type = StringTools.ifNull(request.getParameter("type"));
	String classId = StringTools.ifNull(request.getParameter("classId"));
	String base = request.getContextPath() + "/sysadmin/templatedefine/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>导入HTML单元</title>
</head>
<body>
<form name="pageFrm" method="get" action="<%= base %>ListImpHtmlUnitItem.pfm">
<input type="hidden" name="type" value="<%= StringTools.toHtmlElementValue(type) %>">
<input type="hidden" name="classId" value="<%= StringTools.toHtmlElementValue(classId) %>">
<input type="hidden" name="fileName" value="<%= StringTools.toHtmlElementValue(fileName) %>">
<input type="hidden" name="pageNumber" value="<%= pob.getCurrentPage() %>">
</form>
<form name="frm" method="post" action="<%= base %>ImportHtmlUnit.pfm">
<input type="hidden" name="type" value="<%= StringTools.toHtmlElementValue(type) %>">
<input type="hidden" name="fileName" value="<%= StringTools.toHtmlElementValue(fileName) %>">
<input type="hidden" name="id" value="">
<table border="1" cellspacing="0" cellpadding="3">
<tr><th></th><th>编号</th><th>名称</th><th>说明</th></tr>
<% if (units != null) for (int i = 0; i < units.length; i++) { %>
<tr><td><input type="checkbox" name="ids" value="<%= units[i].getId() %>"></td><td><%= units[i].getId() %></td>
<td><%= StringTools.htmlText(units[i].getUnitName()) %></td><td><%= StringTools.htmlText(units[i].getDescription()) %></td></tr>
<% } %>
</table>
<p>共<%= pob.getTotalRecordCount() %>条　第<%= pob.getCurrentPage() %>/<%= pob.getTotalPage() %>页
<%= pob.getPreviousPageHtml("上一页", "goPage(#ID)") %> <%= pob.getNextPageHtml("下一页", "goPage(#ID)") %></p>
<p>导入到本系统分类编号<input type="text" name="classId" size="6" value="<%= StringTools.toHtmlElementValue(type) %>">
<label><input type="checkbox" name="importMethod" value="1">保留原编号</label>
<input type="submit" value="导入" onclick="return collect()"></p>
</form>
<script type="text/javascript">
function goPage(n) {
	document.pageFrm.pageNumber.value = n;
	document.pageFrm.submit();
}
function collect() {
	var ids = [], boxes = document.getElementsByName("ids");
	for (var i = 0; i < boxes.length; i++)
		if (boxes[i].checked) ids.push(boxes[i].value);
	if (ids.length == 0) { alert("请选择要导入的HTML单元"); return false; }
	document.frm.id.value = ids.join(",");
	return true;
}
</script>
</body>
</html>
