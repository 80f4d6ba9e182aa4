<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.User,net.sylaria.util.StringTools" %>
<%-- ShowAddUser.view (UserManagerAction, ShowAddUser.pfm; AddNewUser.pfm when the login id is taken): the
     form of a new user, posted to AddNewUser.pfm (userName, loginId, passWord, expireDate, sex,
     userTypeValue, orgId, mailAddress, contact, officePhone, mobilePhone, description, adminBit,
     adminRange). Attributes: organize (organisation tree rows), orgId, pageNumber, fields; after a refused
     save also message and userInfo (User, the values sent). --%>
<%
	String organize = (String) request.getAttribute("organize");
	Object message = request.getAttribute("message");
	User u = (User) request.getAttribute("userInfo");
	if (u == null) {
		u = new User();
		u.setSex(1);
		Object orgIdAttr = request.getAttribute("orgId");
		if (orgIdAttr != null && orgIdAttr.toString().matches("\\d+"))
			u.setOrganizeid(Integer.parseInt(orgIdAttr.toString()));
	}
	String base = request.getContextPath() + "/sysadmin/";
	// the admin-right bits of SysItemDefine (type 1) that the actions test
	String[][] rights = { { "1", "管理员用户管理" }, { "2", "用户管理" }, { "4", "组织机构管理" },
			{ "16", "角色成员管理" }, { "64", "资源授权" }, { "128", "角色管理授权" } };
	int type = u.getUserType();
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>新增用户</title>
<script type="text/javascript" src="<%= base %>js/tree.js"></script>
</head>
<body>
<h3>新增用户</h3>
<% if (message != null) { %><p id="message" style="color:red"><%= message %></p><% } %>
<form method="post" action="<%= base %>AddNewUser.pfm" onsubmit="return collect()">
<input type="hidden" name="orgId" id="orgId" value="<%= u.getOrganizeid() %>">
<input type="hidden" name="adminBit" id="adminBit" value="<%= u.getAdminRightBit() %>">
<p>姓　　名：<input type="text" name="userName" value="<%= StringTools.toHtmlElementValue(u.getName()) %>"></p>
<p>登录帐号：<input type="text" name="loginId" value="<%= StringTools.toHtmlElementValue(u.getLoginid()) %>"></p>
<p>密　　码：<input type="password" name="passWord">（不填为初始密码000000）</p>
<p>有效期至：<input type="text" name="expireDate" value="<%= StringTools.toHtmlElementValue(u.getExpireDate()) %>">（yyyy-MM-dd，不填为长期有效）</p>
<p>性　　别：<select name="sex">
	<option value="1"<%= u.getSex() == 1 ? " selected" : "" %>>男</option>
	<option value="2"<%= u.getSex() == 2 ? " selected" : "" %>>女</option>
	<option value="3"<%= u.getSex() == 3 ? " selected" : "" %>>未知</option>
</select></p>
<p>用户类型：<select name="userTypeValue">
	<option value="0"<%= type == 0 ? " selected" : "" %>>普通用户</option>
	<option value="1"<%= type == 1 ? " selected" : "" %>>管理用户</option>
	<option value="2"<%= type == 2 ? " selected" : "" %>>匿名用户</option>
</select></p>
<p>所属组织：<span id="orgName"></span>（在下面的组织树中选择）</p>
<div id="tree"></div>
<p>电子邮件：<input type="text" name="mailAddress" value="<%= StringTools.toHtmlElementValue(u.getEmail()) %>"></p>
<p>联系方式：<input type="text" name="contact" value="<%= StringTools.toHtmlElementValue(u.getContact()) %>"></p>
<p>办公电话：<input type="text" name="officePhone" value="<%= StringTools.toHtmlElementValue(u.getOfficePhone()) %>"></p>
<p>移动电话：<input type="text" name="mobilePhone" value="<%= StringTools.toHtmlElementValue(u.getMobile()) %>"></p>
<p>描　　述：<textarea name="description" rows="3" cols="50"><%= StringTools.toHtmlElementValue(u.getDescription()) %></textarea></p>
<fieldset><legend>管理权限（管理用户）</legend>
<% for (int i = 0; i < rights.length; i++) { int bit = Integer.parseInt(rights[i][0]); %>
<label><input type="checkbox" name="right" value="<%= bit %>"<%= (u.getAdminRightBit() & bit) == bit ? " checked" : "" %>><%= rights[i][1] %></label>
<% } %>
<p>管理范围（组织ID，逗号分隔）：<input type="text" name="adminRange" id="adminRange" value="<%= StringTools.toHtmlElementValue(u.getAdminRange()) %>"></p>
</fieldset>
<p><input type="submit" value="保存"></p>
</form>
<script type="text/javascript">
var organize = <%= organize == null ? "[]" : organize %>;
function setOrg(id, name) {
	document.getElementById("orgId").value = id;
	document.getElementById("orgName").innerHTML = "";
	document.getElementById("orgName").appendChild(document.createTextNode(name));
}
function collect() {
	if (document.getElementsByName("userName")[0].value.replace(/^\s+|\s+$/g, "") == "") { alert("请输入姓名"); return false; }
	if (document.getElementsByName("loginId")[0].value.replace(/^\s+|\s+$/g, "") == "") { alert("请输入登录帐号"); return false; }
	var boxes = document.getElementsByName("right"), bits = 0;
	for (var i = 0; i < boxes.length; i++)
		if (boxes[i].checked)
			bits |= parseInt(boxes[i].value, 10);
	document.getElementById("adminBit").value = bits;
	return true;
}
drawTree("tree", organize, setOrg);
setOrg(document.getElementById("orgId").value, treeNodeName(organize, document.getElementById("orgId").value));
</script>
</body>
</html>
