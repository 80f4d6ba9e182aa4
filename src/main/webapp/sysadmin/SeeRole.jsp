<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.Role,net.sylaria.util.StringTools" %>
<%-- SeeRole.view (RoleManagerAction, SeeRole.pfm?roleClassId=&roleId=): a role, read-only. Attributes: role
     (Role), orgTree (role-class rows, for the class's name), oldRoleClassId (its class). --%>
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
<title>查看角色</title>
<script type="text/javascript" src="<%= base %>js/tree.js"></script>
</head>
<body>
<h3>查看角色</h3>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>角色分类</th><td id="className"></td></tr>
<tr><th>角色名称</th><td id="roleName"><%= StringTools.toHtmlElementValue(role.getRoleName()) %></td></tr>
<tr><th>描述</th><td><%= StringTools.toHtmlString(role.getDescription()) %></td></tr>
</table>
<p><a href="<%= base %>GetModRole.pfm?roleClassId=<%= oldRoleClassId %>&roleId=<%= role.getRoleId() %>">修改</a>
<a href="<%= base %>ListRole.pfm?roleClassId=<%= oldRoleClassId %>&pageNumber=1">返回列表</a></p>
<script type="text/javascript">
var orgTree = <%= orgTree == null ? "[]" : orgTree %>;
document.getElementById("className").appendChild(document.createTextNode(treeNodeName(orgTree, "<%= oldRoleClassId %>")));
</script>
</body>
</html>
