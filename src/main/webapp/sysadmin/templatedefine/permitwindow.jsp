<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.sql.*,net.sylaria.common.ConnectionManager,net.sylaria.util.StringTools" %>
<%-- The permission dialog of the default permission class (util/Tools.getPermitFunction, opened with
     window.showModalDialog when configuration.xml names no RoleClass): edits a field's permission, a read and a
     write part such as "G[roleId]||O[organizeId]||U[loginId]" (DefaultPermissionAccess: G role, O organisation,
     U user), and returns it as the dialog's returnValue in the form the compiler reads (PermissionBean),
     "1{read part}2{write part}". --%>
<%
	if (session.getAttribute("user_Info") == null) {
		out.print("系统超时，请重新登录！");
		return;
	}
	String[][] kinds = { { "G", "角色", "select RoleId, RoleName from RoleDefine order by RoleId" },
			{ "O", "组织", "select OrganizeId, Name from Organization order by Hierarchy" },
			{ "U", "用户", "select LoginId, Name from SystemUser order by LoginId" } };
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>权限设置</title>
</head>
<body>
<p>读权限：<input type="text" id="permit1" size="40"></p>
<p>写权限：<input type="text" id="permit2" size="40"></p>
<p>加入到：<select id="part"><option value="1">读权限</option><option value="2">写权限</option></select></p>
<%	Connection conn = ConnectionManager.getInstance().getConnection();
	try {
		for (int k = 0; k < kinds.length; k++) {
			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery(kinds[k][2]); %>
<p><%= kinds[k][1] %>：<select id="sel<%= kinds[k][0] %>">
<%			while (rs.next()) { %><option value="<%= StringTools.toHtmlElementValue(rs.getString(1)) %>"><%= StringTools.toHtmlString(rs.getString(2)) %></option>
<%			} %></select> <input type="button" value="加入" onclick="addPermit('<%= kinds[k][0] %>')"></p>
<%			ConnectionManager.close(rs);
			ConnectionManager.close(st);
		}
	} finally {
		ConnectionManager.close(conn);
	} %>
<p><input type="button" value="确定" onclick="window.returnValue = permitValue(); window.close();">
<input type="button" value="取消" onclick="window.close();"></p>
<script type="text/javascript">
for (var k = 1; k <= 2; k++) {
	var m = new RegExp(k + "\\{(.*?\\])\\}").exec(window.dialogArguments || "");
	document.getElementById("permit" + k).value = m ? m[1] : "";
}
function permitValue() {
	var v = "";
	for (var k = 1; k <= 2; k++)
		if (document.getElementById("permit" + k).value != "") v += k + "{" + document.getElementById("permit" + k).value + "}";
	return v;
}
function addPermit(type) {
	var v = document.getElementById("sel" + type).value, p = document.getElementById("permit" + document.getElementById("part").value);
	if (v == "") return;
	var entry = type + "[" + v + "]";
	if (("||" + p.value + "||").indexOf("||" + entry + "||") == -1) p.value = p.value == "" ? entry : p.value + "||" + entry;
}
</script>
</body>
</html>
