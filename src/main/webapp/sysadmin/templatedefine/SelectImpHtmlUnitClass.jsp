<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.sylaria.util.StringTools" %>
<%-- SelectImpHtmlUnitClass.view (HtmlUnitAction, SelectImpHtmlUnitClass.pfm?type=&fileName=): the HTML-unit classes
     of the database that the configuration file fileName (under WEB-INF) names (orgTree, rows
     [id,"parentId","name","type"]). Choosing one lists its units (ListImpHtmlUnitItem.pfm) in the frame. --%>
<%
	String orgTree = (String) request.getAttribute("orgTree");
	String fileName = StringTools.ifNull((String) request.getAttribute("fileName"));
	String type = StringTools.ifNull(request.getParameter("type"));
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>导入HTML单元</title>
<script type="text/javascript" src="<%= base %>js/tree.js"></script>
</head>
<body>
<h3>导入HTML单元（<%= StringTools.htmlText(fileName) %>）</h3>
<form method="get" action="<%= base %>templatedefine/SelectImpHtmlUnitClass.pfm">
<input type="hidden" name="fileName" value="<%= StringTools.toHtmlElementValue(fileName) %>">
类型<select name="type"><% for (int i = 1; i <= 5; i++) { %><option value="<%= i %>"<%= (i + "").equals(type) ? " selected" : "" %>><%= net.zalrovia.templatedefine.eo.HtmlUnit.getHtmlUnitTypeName(i + "") %></option><% } %></select>
<input type="submit" value="切换">
</form>
<table><tr>
<td valign="top" width="260"><div id="tree"></div></td>
<td valign="top"><iframe name="listFrame" id="listFrame" width="700" height="480" frameborder="0"></iframe></td>
</tr></table>
<script type="text/javascript">
var orgTree = <%= orgTree == null || orgTree.length() == 0 ? "[]" : orgTree %>;
drawTree("tree", orgTree, function(id, name, row) {
	document.getElementById("listFrame").src = "<%= base %>templatedefine/ListImpHtmlUnitItem.pfm?type=" + encodeURIComponent(row[3] || "<%= type %>")
		+ "&classId=" + id + "&fileName=" + encodeURIComponent("<%= StringTools.toHtmlElementValue(fileName) %>");
});
</script>
</body>
</html>
