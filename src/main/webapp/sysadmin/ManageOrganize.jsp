<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- ManageOrganize.view (ManageOrganizeAction): the organisation tree beside a frame for the add, modify and
     sort pages. Attributes: orgTree (rows [id,"parentId","name",0], root [0,-1,"name",0|-1]), check (the
     parent ids, unused by a plain list). The results of AddOrganize, ModifyOrganize, DelOrganize and
     SortOrganize reload this page (parent.location) with ?type=add|update|sort&id=. --%>
<%
	String orgTree = (String) request.getAttribute("orgTree");
	String type = request.getParameter("type");
	String id = request.getParameter("id");
	if (id == null || !id.matches("-?\\d+"))
		id = "";
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>组织管理</title>
<script type="text/javascript" src="<%= base %>js/tree.js"></script>
</head>
<body>
<h2>组织管理</h2>
<p><a href="<%= base %>SystemMain.view">返回首页</a></p>
<table>
<tr>
<td valign="top" width="280">
<div id="tree"></div>
<p>当前组织：<span id="selName">（未选择）</span></p>
<p>
<input type="button" value="新增组织" onclick="openPage('GetAddOrganize.pfm?parentId=' + selected)">
<input type="button" value="修改" onclick="if (check()) openPage('GetModOrganize.pfm?id=' + selected)">
<input type="button" value="删除" onclick="if (check() && confirm('确定删除该组织吗？')) openPage('DelOrganize.pfm?id=' + selected)">
<input type="button" value="下级组织排序" onclick="openPage('GetSortOrganize.pfm?id=' + selected)">
</p>
</td>
<td valign="top"><iframe name="orgFrame" id="orgFrame" width="640" height="520" frameborder="0"></iframe></td>
</tr>
</table>
<script type="text/javascript">
var orgTree = <%= orgTree == null ? "[]" : orgTree %>;
var selected = "0";
function openPage(url) {
	document.getElementById("orgFrame").src = "<%= base %>" + url;
}
function check() {
	if (selected == "0") {
		alert("请先选择一个组织");
		return false;
	}
	return true;
}
function select(id, name) {
	selected = id;
	document.getElementById("selName").innerHTML = "";
	document.getElementById("selName").appendChild(document.createTextNode(name));
	if (id != "0")
		openPage("GetModOrganize.pfm?id=" + id);
}
drawTree("tree", orgTree, select, { selected: "<%= id %>" });
<% if (!"".equals(id)) { %>
selected = "<%= id %>";
document.getElementById("selName").innerHTML = "";
document.getElementById("selName").appendChild(document.createTextNode(treeNodeName(orgTree, selected)));
<%	if ("sort".equals(type)) { %>openPage("GetSortOrganize.pfm?id=<%= id %>");
<%	} else if ("update".equals(type)) { %>openPage("GetModOrganize.pfm?id=<%= id %>");
<%	}
} %>
</script>
</body>
</html>
