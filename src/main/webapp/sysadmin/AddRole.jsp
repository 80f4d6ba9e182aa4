<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.sylaria.util.StringTools" %>
<%-- AddRole.view (RoleManagerAction, ShowAddRole.pfm?roleClassId=): the form of a new role, posted to
     AddNewRole.pfm (roleClassId, roleName, description). Attributes: orgTree (role-class rows, root
     [0,-1,"角色分类列表"]) to choose the class, roleClassId (preselected), check (unused). --%>
<%
	String orgTree = (String) request.getAttribute("orgTree");
	String roleClassId = StringTools.ifNull((String) request.getAttribute("roleClassId"));
	if (!roleClassId.matches("\\d+"))
		roleClassId = "";
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>新增角色</title>
<script type="text/javascript" src="<%= base %>js/tree.js"></script>
</head>
<body>
<h3>新增角色</h3>
<form method="post" action="<%= base %>AddNewRole.pfm" onsubmit="if (this.elements['roleName'].value.replace(/^\s+|\s+$/g, '') == '') { alert('请输入角色名称'); return false; }">
<input type="hidden" name="roleClassId" id="roleClassId" value="<%= roleClassId %>">
<p>角色分类：<span id="className"></span>（在下面的分类树中选择）</p>
<div id="tree"></div>
<p>角色名称：<input type="text" name="roleName" size="40"></p>
<p>描　　述：<textarea name="description" rows="3" cols="50"></textarea></p>
<p><input type="submit" value="保存"> <a href="<%= base %>ListRole.pfm?roleClassId=<%= roleClassId %>&pageNumber=1">返回列表</a></p>
</form>
<script type="text/javascript">
var orgTree = <%= orgTree == null ? "[]" : orgTree %>;
function setClass(id, name) {
	document.getElementById("roleClassId").value = id;
	document.getElementById("className").innerHTML = "";
	document.getElementById("className").appendChild(document.createTextNode(name));
}
drawTree("tree", orgTree, setClass);
setClass("<%= roleClassId %>", treeNodeName(orgTree, "<%= roleClassId %>"));
</script>
</body>
</html>
