<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.Role,net.sylaria.util.StringTools" %>
<%-- ModifyRole.view (RoleManagerAction, GetModRole.pfm?roleClassId=&roleId=): a role's form, posted to
     ModifyRole.pfm (roleId, roleClassId, oldRoleClassId, roleName, description). Attributes: role (Role),
     orgTree (role-class rows) to move the role to another class, oldRoleClassId (its class now), check
     (unused). --%>
<%
	Role role = (Role) request.getAttribute("role");
	String orgTree = (String) request.getAttribute("orgTree");
	String oldRoleClassId = StringTools.ifNull((String) request.getAttribute("oldRoleClassId"));
	if (!oldRoleClassId.matches("\\d+"))
		oldRoleClassId = "";
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>修改角色</title>
<script type="text/javascript" src="<%= base %>js/tree.js"></script>
</head>
<body>
<h3>修改角色</h3>
<form method="post" action="<%= base %>ModifyRole.pfm" onsubmit="if (this.elements['roleName'].value.replace(/^\s+|\s+$/g, '') == '') { alert('请输入角色名称'); return false; }">
<input type="hidden" name="roleId" value="<%= role.getRoleId() %>">
<input type="hidden" name="oldRoleClassId" value="<%= oldRoleClassId %>">
<input type="hidden" name="roleClassId" id="roleClassId" value="<%= oldRoleClassId %>">
<p>角色分类：<span id="className"></span>（在下面的分类树中选择）</p>
<div id="tree"></div>
<p>角色名称：<input type="text" name="roleName" size="40" value="<%= StringTools.toHtmlElementValue(role.getRoleName()) %>"></p>
<p>描　　述：<textarea name="description" rows="3" cols="50"><%= StringTools.toHtmlElementValue(role.getDescription()) %></textarea></p>
<p><input type="submit" value="保存"> <a href="<%= base %>ListRole.pfm?roleClassId=<%= oldRoleClassId %>&pageNumber=1">返回列表</a></p>
</form>
<script type="text/javascript">
var orgTree = <%= orgTree == null ? "[]" : orgTree %>;
function setClass(id, name) {
	document.getElementById("roleClassId").value = id;
	document.getElementById("className").innerHTML = "";
	document.getElementById("className").appendChild(document.createTextNode(name));
}
drawTree("tree", orgTree, setClass);
setClass("<%= oldRoleClassId %>", treeNodeName(orgTree, "<%= oldRoleClassId %>"));
</script>
</body>
</html>
