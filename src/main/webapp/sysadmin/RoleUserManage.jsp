<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- RoleUserManage.view (RoleUserManagerAction, RoleUserManager.pfm): the roles the operator may maintain
     the members of, under their role classes, beside a frame for a role's members
     (ListRoleUser.pfm?roleId=&roleName=&pageNumber=). Attributes: roleClass (rows
     [id,"parentId","name",true|false]) and roleList (rows ['roleId',"classId","roleName"]), absent when there
     are none. --%>
<%
	String roleClass = (String) request.getAttribute("roleClass");
	String roleList = (String) request.getAttribute("roleList");
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>角色成员管理</title>
<script type="text/javascript" src="<%= base %>js/tree.js"></script>
</head>
<body>
<h2>角色成员管理</h2>
<p><a href="<%= base %>SystemMain.view">返回首页</a></p>
<% if (roleList == null) { %><p>没有可维护的角色</p><% } %>
<table>
<tr>
<td valign="top" width="280"><div id="tree"></div></td>
<td valign="top"><iframe name="memberFrame" id="memberFrame" width="680" height="520" frameborder="0"></iframe></td>
</tr>
</table>
<script type="text/javascript">
var roleClass = <%= roleClass == null ? "[]" : roleClass %>;
var roleList = <%= roleList == null ? "[]" : roleList %>;
drawTree("tree", roleClass, null, { leaves: roleList, target: "memberFrame",
	leafLink: "<%= base %>ListRoleUser.pfm?roleId={id}&roleName={name}&pageNumber=1" });
</script>
</body>
</html>
