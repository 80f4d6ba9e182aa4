<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- ShowAddRoleMaintenance.view (GrantRoleRightAction: SetRoleMaintenanceRights.pfm returns
     "ShowAddRoleMaintenance.view?roleId=" to add more; also opened directly as ShowAddRoleMaintenance.jsp?roleId=
     by ListRoleForMaintenance): grants administrators the maintenance of a role. Request parameter: roleId.
     The frame lists the administrators not granted yet (ListUnGrantedAdminUser.pfm?roleId=). Posts
     SetRoleMaintenanceRights.pfm (roleId, action 1, state 1 = come back here to add more, adminRightDefine
     "[add]\r\n<lines>[update]\r\n[delete]\r\n", a line being roleId,smartcms,loginId,1,rightBit,0). --%>
<%
	String roleId = request.getParameter("roleId");
	if (roleId == null || !roleId.matches("\\d+"))
		roleId = "";
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>添加角色维护人员</title>
</head>
<body>
<h3>添加角色维护人员</h3>
<table>
<tr>
<td valign="top"><iframe name="unGrantedFrame" src="<%= base %>ListUnGrantedAdminUser.pfm?roleId=<%= roleId %>" width="320" height="420" frameborder="0"></iframe></td>
<td valign="top">
<form method="post" action="<%= base %>SetRoleMaintenanceRights.pfm" onsubmit="return collect()">
<input type="hidden" name="roleId" value="<%= roleId %>">
<input type="hidden" name="action" value="1">
<input type="hidden" name="adminRightDefine" id="adminRightDefine">
<p>选中的管理用户（在左边点击添加）：</p>
<p><select id="users" size="8" style="width:240px"></select>
<input type="button" value="移去" onclick="var s = document.getElementById('users'); if (s.selectedIndex >= 0) s.remove(s.selectedIndex);"></p>
<p><label><input type="checkbox" name="bit" value="1">完全维护</label>
<label><input type="checkbox" name="bit" value="2">授权维护</label>
<label><input type="checkbox" name="bit" value="4" checked>成员维护</label></p>
<p><label><input type="checkbox" name="state" value="1">保存后继续添加</label></p>
<p><input type="submit" value="保存"></p>
</form>
</td>
</tr>
</table>
<script type="text/javascript">
// called by the list in the frame
function pickUser(loginId, name) {
	var list = document.getElementById("users");
	for (var i = 0; i < list.options.length; i++)
		if (list.options[i].value == loginId)
			return;
	list.options.add(new Option(name + "（" + loginId + "）", loginId));
}
function collect() {
	var list = document.getElementById("users");
	if (list.options.length == 0) {
		alert("请选择管理用户");
		return false;
	}
	var boxes = document.getElementsByName("bit"), bits = 0;
	for (var i = 0; i < boxes.length; i++)
		if (boxes[i].checked)
			bits |= parseInt(boxes[i].value, 10);
	var lines = "";
	for (var j = 0; j < list.options.length; j++)
		lines += "<%= roleId %>,smartcms," + list.options[j].value + ",1," + bits + ",0\r\n";
	document.getElementById("adminRightDefine").value = "[add]\r\n" + lines + "[update]\r\n[delete]\r\n";
	// an unchecked box sends no state: send 0
	if (!document.getElementsByName("state")[0].checked) {
		var zero = document.createElement("input");
		zero.type = "hidden";
		zero.name = "state";
		zero.value = "0";
		list.form.appendChild(zero);
	}
	return true;
}
</script>
</body>
</html>
