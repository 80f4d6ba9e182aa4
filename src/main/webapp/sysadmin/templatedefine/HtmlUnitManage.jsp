<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.templatedefine.eo.HtmlUnit,net.sylaria.util.StringTools" %>
<%-- The HTML units of a type (request parameter type, 1-5) and their classes: the class tree
     (HtmlUnit.getHtmlUnitTypeJs, rows [id,"parentId","name","type"]) beside a frame with the units of the chosen
     class (ListHtmlUnit.pfm?type=&classId=) or a class's form (GetAddHtmlUnitClass.pfm, GetModHtmlUnitClass.pfm),
     whose results reload this page as TemplateClassManage.pfm?type=&id=. --%>
<%
	String type = StringTools.ifNull(request.getParameter("type"));
	if (!type.matches("[1-5]"))
		type = "1";
	String id = StringTools.ifNull(request.getParameter("id"));
	if (!id.matches("\\d+"))
		id = "";
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>HTML单元</title>
<script type="text/javascript" src="<%= base %>js/tree.js"></script>
<script type="text/javascript" src="<%= base %>js/dialog.js"></script>
</head>
<body>
<h2>HTML单元</h2>
<p><a href="<%= base %>SystemMain.view">返回首页</a>　
<% for (int i = 1; i <= 5; i++) { %><a href="<%= base %>TemplateClassManage.pfm?type=<%= i %>"><%= HtmlUnit.getHtmlUnitTypeName(i + "") %></a>　<% } %>
<a href="<%= base %>ShowImportObjects.pfm?type=3">导入</a></p>
<table>
<tr>
<td valign="top" width="280">
<div id="tree"></div>
<p>当前分类：<span id="selName">（未选择）</span></p>
<p>
<input type="button" value="新增分类" onclick="openPage('GetAddHtmlUnitClass.pfm?type=<%= type %>&parentId=' + selected)">
<input type="button" value="修改分类" onclick="if (selected != '0') openPage('GetModHtmlUnitClass.pfm?type=<%= type %>&id=' + selected)">
</p>
</td>
<td valign="top"><iframe name="unitFrame" id="unitFrame" width="760" height="520" frameborder="0"></iframe></td>
</tr>
</table>
<script type="text/javascript">
var orgTree = <%= HtmlUnit.getHtmlUnitTypeJs(type) %>;
var selected = "0";
function openPage(url) {
	document.getElementById("unitFrame").src = "<%= base %>templatedefine/" + url;
}
function select(id, name) {
	selected = id;
	document.getElementById("selName").innerHTML = "";
	document.getElementById("selName").appendChild(document.createTextNode(name));
	openPage("ListHtmlUnit.pfm?type=<%= type %>&classId=" + (id == "0" ? "<%= type %>" : id));
}
drawTree("tree", orgTree, select, { selected: "<%= id %>" });
select("<%= "".equals(id) ? "0" : id %>", treeNodeName(orgTree, "<%= "".equals(id) ? "0" : id %>"));
</script>
</body>
</html>
