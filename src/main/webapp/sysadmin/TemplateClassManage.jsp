<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- TemplateClassManage.view (ManageTemplateClassAction, TemplateClassManage.pfm): the template-class tree beside
     a frame. Attributes: orgTree (rows [id,"parentId","name"], root [0,-1,"模板分类列表"]), check (the parent
     ids, unused by a plain list). Choosing a class lists its templates (ListTemplate.pfm?classId=); the buttons
     open GetAddTemplateClass.pfm, GetModTemplateClass.pfm?id= and DelTemplateClass.pfm?id=, whose results reload
     this page (parent.location) with ?type=add|update&id=. With a numeric type (HTML-unit type: the results of
     HtmlUnitAction's class handlers), the page of the HTML units and their classes (templatedefine/HtmlUnitManage.jsp). --%>
<%
	String orgTree = (String) request.getAttribute("orgTree");
	String type = request.getParameter("type");
	// HtmlUnitAction's class results reload TemplateClassManage.pfm?type=<HTML-unit type>: the HTML-unit page
	if (type != null && type.matches("\\d+")) {
%><jsp:forward page="templatedefine/HtmlUnitManage.jsp"/><%
		return;
	}
	String id = request.getParameter("id");
	if (id == null || !id.matches("\\d+"))
		id = "";
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>模板分类管理</title>
<script type="text/javascript" src="<%= base %>js/tree.js"></script>
<script type="text/javascript" src="<%= base %>js/dialog.js"></script>
</head>
<body>
<h2>模板分类管理</h2>
<p><a href="<%= base %>SystemMain.view">返回首页</a>　<a href="<%= base %>TemplateManage.pfm">模板管理</a>　<a href="<%= base %>emptytemplatedefine.jsp">导入模板</a></p>
<table>
<tr>
<td valign="top" width="280">
<div id="tree"></div>
<p>当前分类：<span id="selName">（未选择）</span></p>
<p>
<input type="button" value="新增分类" onclick="openPage('GetAddTemplateClass.pfm?parentId=' + selected)">
<input type="button" value="修改" onclick="if (check()) openPage('GetModTemplateClass.pfm?id=' + selected)">
<input type="button" value="删除" onclick="if (check() && confirm('确定删除该模板分类吗？')) openPage('DelTemplateClass.pfm?id=' + selected)">
<input type="button" value="模板列表" onclick="if (check()) openPage('ListTemplate.pfm?classId=' + selected)">
</p>
</td>
<td valign="top"><iframe name="classFrame" id="classFrame" width="760" height="520" frameborder="0"></iframe></td>
</tr>
</table>
<script type="text/javascript">
var orgTree = <%= orgTree == null ? "[]" : orgTree %>;
var selected = "0";
function openPage(url) {
	document.getElementById("classFrame").src = "<%= base %>" + url;
}
function check() {
	if (selected == "0") {
		alert("请先选择一个模板分类");
		return false;
	}
	return true;
}
function select(id, name) {
	selected = id;
	document.getElementById("selName").innerHTML = "";
	document.getElementById("selName").appendChild(document.createTextNode(name));
	if (id != "0")
		openPage("ListTemplate.pfm?classId=" + id);
}
drawTree("tree", orgTree, select, { selected: "<%= id %>" });
<% if (!"".equals(id)) { %>
selected = "<%= id %>";
document.getElementById("selName").innerHTML = "";
document.getElementById("selName").appendChild(document.createTextNode(treeNodeName(orgTree, selected)));
<%	if ("update".equals(type)) { %>openPage("GetModTemplateClass.pfm?id=<%= id %>");
<%	}
} %>
</script>
</body>
</html>
