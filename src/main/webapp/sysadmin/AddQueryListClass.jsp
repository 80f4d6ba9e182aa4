<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- AddQueryListClass.view (QueryListClassManagerAction, GetAddQueryListClass.pfm): the form of a new
     query-list class, posted to AddQueryListClass.pfm (parentId, name). Attribute: orgTree (rows
     [id,"parentId","name"], root [0,-1,"查询列表分类列表"]) to choose the parent; the request parameter
     parentId preselects it. --%>
<%
	String orgTree = (String) request.getAttribute("orgTree");
	String parentId = request.getParameter("parentId");
	if (parentId == null || !parentId.matches("\\d+"))
		parentId = "0";
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>新增查询列表分类</title>
<script type="text/javascript" src="<%= base %>js/tree.js"></script>
</head>
<body>
<h3>新增查询列表分类</h3>
<form method="post" action="<%= base %>AddQueryListClass.pfm" onsubmit="if (this.elements['name'].value.replace(/^\s+|\s+$/g, '') == '') { alert('请输入分类名称'); return false; }">
<input type="hidden" name="parentId" id="parentId" value="<%= parentId %>">
<p>上级分类：<span id="parentName"></span>（在下面的分类树中选择）</p>
<div id="tree"></div>
<p>分类名称：<input type="text" name="name" size="40"></p>
<p><input type="submit" value="保存"></p>
</form>
<script type="text/javascript">
var orgTree = <%= orgTree == null ? "[]" : orgTree %>;
function setParent(id, name) {
	document.getElementById("parentId").value = id;
	document.getElementById("parentName").innerHTML = "";
	document.getElementById("parentName").appendChild(document.createTextNode(name));
}
drawTree("tree", orgTree, setParent);
setParent("<%= parentId %>", treeNodeName(orgTree, "<%= parentId %>"));
</script>
</body>
</html>
