<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- ResourceManage.view (ResourceManagerAction, ResourceManager.pfm): the resource tree (orgTree, rows
     [id,"parentId","name"] under the root [0,-1,"资源列表"]); the forms open in the frame "work", whose
     results reload this page (ResourceManager.pfm?type=add|update|sort&id=). --%>
<%
	Object orgTree = request.getAttribute("orgTree");
	String selected = request.getParameter("id");
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>资源管理</title>
<script type="text/javascript" src="js/tree.js"></script>
</head>
<body>
<h3>资源管理</h3>
<p>
<a href="GetAddResource.pfm" target="work">新增资源</a>
| 当前资源：<span id="curName">（未选）</span>
<a id="lnkModify" href="#" target="work">修改</a>
<a id="lnkDelete" href="#" target="work" style="display:none" onclick="return curId != null && confirm('确定删除该资源吗？');">删除</a>
<a id="lnkSort" href="#" target="work">下级资源排序</a>
| <a href="SystemMain.view" target="_top">返回首页</a>
</p>
<table width="100%"><tr valign="top">
<td width="30%"><div id="tree"></div></td>
<td><iframe name="work" id="work" width="100%" height="500" frameborder="0"></iframe></td>
</tr></table>
<script type="text/javascript">
var rows = <%= orgTree == null ? "null" : orgTree %> || [];
var curId = null;
function selectResource(id, name) {
	curId = id;
	document.getElementById("curName").innerHTML = "";
	document.getElementById("curName").appendChild(document.createTextNode(name));
	document.getElementById("lnkModify").href = "GetModifyResource.pfm?id=" + encodeURIComponent(id);
	document.getElementById("lnkDelete").href = "DelResource.pfm?id=" + encodeURIComponent(id);
	// delete only a leaf: ResourceManager.deleteResource removes the one row, which would orphan sub-resources
	var leaf = true;
	for (var i = 0; i < rows.length; i++)
		if (String(rows[i][1]) == id)
			leaf = false;
	document.getElementById("lnkDelete").style.display = leaf ? "" : "none";
	document.getElementById("lnkSort").href = "GetSortResource.pfm?id=" + encodeURIComponent(id);
	if (id != "0")
		document.getElementById("work").src = "GetModifyResource.pfm?id=" + encodeURIComponent(id);
}
drawTree("tree", rows, selectResource,
	{ selected: <%= selected != null && selected.matches("\\d+") ? "\"" + selected + "\"" : "null" %> });
</script>
</body>
</html>
