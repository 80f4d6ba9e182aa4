<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.RoleMaintRight,net.sylaria.util.StringTools" %>
<%-- ListRoleForMaintenance.view (GrantRoleRightAction, ListRoleMaintenance.pfm?roleId=): the administrators
     who may maintain a role. Attribute: rmr (RoleMaintRight: the role and the operator's right bits on it).
     The frame lists them (ListGrantedAdminUser.pfm?roleId=); their current bits come from
     GetRoleMaintenanceRightByXML.pfm?roleId=. Changing or removing one posts SetRoleMaintenanceRights.pfm
     (roleId, action 2|3, state, adminRightDefine "[add]\r\n[update]\r\n<line>\r\n[delete]\r\n<line>\r\n",
     a line being roleId,systemMark,loginId,entityType,rightBit,inheritRightBit); adding opens
     ShowAddRoleMaintenance.jsp?roleId= in a window of its own. --%>
<%
	RoleMaintRight rmr = (RoleMaintRight) request.getAttribute("rmr");
	String base = request.getContextPath() + "/sysadmin/";
	int roleId = rmr.getRoleId();
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>角色维护权限</title>
</head>
<body>
<h3>角色“<%= StringTools.toHtmlElementValue(rmr.getRoleName()) %>”的维护人员</h3>
<p><a href="#" onclick="window.open('<%= base %>ShowAddRoleMaintenance.jsp?roleId=<%= roleId %>', 'addRoleMaint', 'width=760,height=560'); return false;">添加维护人员</a></p>
<table>
<tr>
<td valign="top"><iframe name="grantedFrame" src="<%= base %>ListGrantedAdminUser.pfm?roleId=<%= roleId %>" width="320" height="420" frameborder="0"></iframe></td>
<td valign="top">
<form method="post" action="<%= base %>SetRoleMaintenanceRights.pfm" onsubmit="return collect()">
<input type="hidden" name="roleId" value="<%= roleId %>">
<input type="hidden" name="action" id="action" value="2">
<input type="hidden" name="state" value="0">
<input type="hidden" name="adminRightDefine" id="adminRightDefine">
<p>维护人员：<span id="userName">（在左边选择）</span><input type="hidden" id="loginId"></p>
<p><label><input type="checkbox" name="bit" value="1">完全维护</label>
<label><input type="checkbox" name="bit" value="2">授权维护</label>
<label><input type="checkbox" name="bit" value="4">成员维护</label></p>
<p><input type="submit" value="修改权限" onclick="document.getElementById('action').value = '2'">
<input type="submit" value="移除" onclick="document.getElementById('action').value = '3'"></p>
</form>
</td>
</tr>
</table>
<script type="text/javascript">
var roleId = "<%= roleId %>";
// loginId -> [rightBit, inheritRightBit] of the role's entries (entity type 1 = user)
var rights = {};
var request = new XMLHttpRequest();
request.open("GET", "<%= base %>GetRoleMaintenanceRightByXML.pfm?roleId=" + roleId, true);
request.onload = function() {
	var doc = request.responseXML;
	if (!doc)
		return;
	var list = doc.getElementsByTagName("Right");
	for (var i = 0; i < list.length; i++) {
		var get = function(tag) { var e = list[i].getElementsByTagName(tag)[0]; return e ? e.textContent : ""; };
		if (get("entitytype") == "1")
			rights[get("entityidentifier")] = [parseInt(get("rightbit"), 10), get("inheritRightBit")];
	}
};
request.send();
// called by the list in the frame
function pickUser(loginId, name) {
	document.getElementById("loginId").value = loginId;
	document.getElementById("userName").innerHTML = "";
	document.getElementById("userName").appendChild(document.createTextNode(name + "（" + loginId + "）"));
	var bits = rights[loginId] ? rights[loginId][0] : 0;
	var boxes = document.getElementsByName("bit");
	for (var i = 0; i < boxes.length; i++)
		boxes[i].checked = (bits & parseInt(boxes[i].value, 10)) != 0;
}
function collect() {
	var loginId = document.getElementById("loginId").value;
	if (loginId == "") {
		alert("请先选择维护人员");
		return false;
	}
	var boxes = document.getElementsByName("bit"), bits = 0;
	for (var i = 0; i < boxes.length; i++)
		if (boxes[i].checked)
			bits |= parseInt(boxes[i].value, 10);
	var inherit = rights[loginId] ? rights[loginId][1] : "0";
	var line = roleId + ",smartcms," + loginId + ",1," + bits + "," + inherit + "\r\n";
	var update = document.getElementById("action").value == "2";
	document.getElementById("adminRightDefine").value = "[add]\r\n[update]\r\n" + (update ? line : "")
		+ "[delete]\r\n" + (update ? "" : line);
	return true;
}
</script>
</body>
</html>
