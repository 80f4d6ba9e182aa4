<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.User,net.sylaria.util.StringTools" %>
<%-- ShowOrgUser.view (RoleUserManagerAction, GetOrgUser.pfm?organizeId=&roleId=): an organisation's users
     that are not members of the role yet. Attribute: users (User[], or null). Posts AddRoleUser.pfm with
     roleId and loginId (the chosen login ids, comma-separated) to the whole window, whose result reloads the
     member list that opened it. --%>
<%
	User[] users = (User[]) request.getAttribute("users");
	String roleId = request.getParameter("roleId");
	if (roleId == null || !roleId.matches("\\d+"))
		roleId = "";
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>组织用户</title>
</head>
<body>
<% if (users == null) { %>
<p>该组织下没有可添加的用户</p>
<% } else { %>
<form method="post" action="<%= base %>AddRoleUser.pfm" target="_top" onsubmit="return collect()">
<input type="hidden" name="roleId" value="<%= roleId %>">
<input type="hidden" name="loginId" id="loginId">
<table border="1" cellspacing="0" cellpadding="3">
<tr><th><input type="checkbox" onclick="checkAll(this.checked)"></th><th>姓名</th><th>登录帐号</th><th>类型</th></tr>
<% for (int i = 0; i < users.length; i++) { %>
<tr>
<td><input type="checkbox" name="user" value="<%= StringTools.toHtmlElementValue(users[i].getLoginid()) %>"></td>
<td><%= StringTools.toHtmlElementValue(users[i].getName()) %></td>
<td><%= StringTools.toHtmlElementValue(users[i].getLoginid()) %></td>
<td><%= StringTools.toHtmlElementValue(users[i].getDescription()) %></td>
</tr>
<% } %>
</table>
<p><input type="submit" value="添加为角色成员"></p>
</form>
<script type="text/javascript">
function checkAll(on) {
	var boxes = document.getElementsByName("user");
	for (var i = 0; i < boxes.length; i++)
		boxes[i].checked = on;
}
function collect() {
	var boxes = document.getElementsByName("user"), ids = [];
	for (var i = 0; i < boxes.length; i++)
		if (boxes[i].checked)
			ids.push(boxes[i].value);
	if (ids.length == 0) {
		alert("请选择用户");
		return false;
	}
	document.getElementById("loginId").value = ids.join(",");
	return true;
}
</script>
<% } %>
</body>
</html>
