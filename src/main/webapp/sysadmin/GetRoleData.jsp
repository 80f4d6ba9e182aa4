<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- GetRoleData.view (RoleManagerAction, GetRoleData.pfm): a role picker. Attributes: roleClass (role-class
     rows [id,"parentId","name",true|false]) and roleList (roles ['roleId',"classId","roleName"]), both
     absent when there is nothing to show. A click on a role hands (id, name) to the opening window's
     selectRole function, if it has one, and closes the picker. --%>
<%
	String roleClass = (String) request.getAttribute("roleClass");
	String roleList = (String) request.getAttribute("roleList");
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>选择角色</title>
<script type="text/javascript" src="<%= base %>js/tree.js"></script>
</head>
<body>
<h3>选择角色</h3>
<% if (roleClass == null) { %><p>没有可选择的角色</p><% } %>
<div id="tree"></div>
<p>已选角色：<span id="chosen"></span></p>
<script type="text/javascript">
var roleClass = <%= roleClass == null ? "[]" : roleClass %>;
var roleList = <%= roleList == null ? "[]" : roleList %>;
drawTree("tree", roleClass, null, { leaves: roleList, leafLink: function(id, name) {
	document.getElementById("chosen").innerHTML = "";
	document.getElementById("chosen").appendChild(document.createTextNode(name + "（" + id + "）"));
	if (window.opener && window.opener.selectRole) {
		window.opener.selectRole(id, name);
		window.close();
	}
} });
</script>
</body>
</html>
