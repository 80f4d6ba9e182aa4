<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- QueryListClassManage.view (QueryListClassManagerAction, QueryListClassManage.pfm): the query-list class
     tree beside a frame for the add and modify pages. Attributes: orgTree (rows [id,"parentId","name"], root
     [0,-1,"查询列表分类列表"]), check (the parent ids, unused by a plain list). The results of
     AddQueryListClass, ModifyQueryListClass and DelQueryListClass reload this page (parent.location) with
     ?type=add|update&id=. --%>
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
<title>查询列表分类管理</title>
<script type="text/javascript" src="<%= base %>js/tree.js"></script>
</head>
<body>
<h2>查询列表分类管理</h2>
<p><a href="<%= base %>SystemMain.view">返回首页</a> | <a href="<%= base %>QueryListManage.pfm">查询列表</a></p>
<table>
<tr>
<td valign="top" width="280">
<div id="tree"></div>
<p>当前分类：<span id="selName">（未选择）</span></p>
<p>
<input type="button" value="新增分类" onclick="openPage('GetAddQueryListClass.pfm?parentId=' + selected)">
<input type="button" value="修改" onclick="if (check()) openPage('GetModQueryListClass.pfm?id=' + selected)">
<input type="button" value="删除" onclick="if (check() && confirm('确定删除该查询列表分类吗？')) openPage('DelQueryListClass.pfm?id=' + selected)">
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
		alert("请先选择一个查询列表分类");
		return false;
	}
	return true;
}
function select(id, name) {
	selected = id;
	document.getElementById("selName").innerHTML = "";
	document.getElementById("selName").appendChild(document.createTextNode(name));
	if (id != "0")
		openPage("GetModQueryListClass.pfm?id=" + id);
}
drawTree("tree", orgTree, select, { selected: "<%= id %>" });
<% if (!"".equals(id)) { %>
selected = "<%= id %>";
document.getElementById("selName").innerHTML = "";
document.getElementById("selName").appendChild(document.createTextNode(treeNodeName(orgTree, selected)));
<%	if ("update".equals(type)) { %>openPage("GetModQueryListClass.pfm?id=<%= id %>");
<%	}
} %>
</script>
</body>
</html>
