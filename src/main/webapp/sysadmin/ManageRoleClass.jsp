<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- ManageRoleClass.view (ManageRoleClassAction): the role-class tree beside a frame for the add and modify
     pages. Attributes: orgTree (rows [id,"parentId","name"], root [0,-1,"角色分类列表"]), check (the parent
     ids, unused by a plain list). The results of AddRoleClass, ModifyRoleClass and DelRoleClass reload this
     page (parent.location) with ?type=add|update&id=. --%>
<%
	String orgTree = (String) request.getAttribute("orgTree");
	String type = request.getParameter("type");
	String id = request.getParameter("id");
	if (id == null || !id.matches("\\d+"))
		id = "";
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>角色分类管理</title>
<script type="text/javascript" src="<%= base %>js/tree.js"></script>
</head>
<body>
<h2>角色分类管理</h2>
<p><a href="<%= base %>SystemMain.view">返回首页</a></p>
<table>
<tr>
<td valign="top" width="280">
<div id="tree"></div>
<p>当前分类：<span id="selName">（未选择）</span></p>
<p>
<input type="button" value="新增分类" onclick="openPage('GetAddRoleClass.pfm?parentId=' + selected)">
<input type="button" value="修改" onclick="if (check()) openPage('GetModRoleClass.pfm?id=' + selected)">
<input type="button" value="删除" onclick="if (check() && confirm('确定删除该角色分类吗？')) openPage('DelRoleClass.pfm?id=' + selected)">
</p>
</td>
<td valign="top"><iframe name="classFrame" id="classFrame" width="600" height="480" frameborder="0"></iframe></td>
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
		alert("请先选择一个角色分类");
		return false;
	}
	return true;
}
function select(id, name) {
	selected = id;
	document.getElementById("selName").innerHTML = "";
	document.getElementById("selName").appendChild(document.createTextNode(name));
	if (id != "0")
		openPage("GetModRoleClass.pfm?id=" + id);
}
drawTree("tree", orgTree, select, { selected: "<%= id %>" });
<% if (!"".equals(id)) { %>
selected = "<%= id %>";
document.getElementById("selName").innerHTML = "";
document.getElementById("selName").appendChild(document.createTextNode(treeNodeName(orgTree, selected)));
<%	if ("update".equals(type)) { %>openPage("GetModRoleClass.pfm?id=<%= id %>");
<%	}
} %>
</script>
</body>
</html>
