<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- UserManager.view (UserManagerAction, UserManager.pfm): the organisation tree, the user search form and a
     frame for the user list and forms. Attribute: organize (rows [id,"parentId","name"], root [0,-1,"name"]).
     A click on an organisation lists its users (ListUser.pfm?orgId=&pageNumber=); the search posts
     SearchUser.pfm (orgId, userName, loginId, userTypeValue, userState, isAnonymouse). --%>
<%
	String organize = (String) request.getAttribute("organize");
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>用户管理</title>
<script type="text/javascript" src="<%= base %>js/tree.js"></script>
</head>
<body>
<h2>用户管理</h2>
<p><a href="<%= base %>SystemMain.view">返回首页</a></p>
<table>
<tr>
<td valign="top" width="280">
<div id="tree"></div>
<p>当前组织：<span id="selName">（全部）</span></p>
<p><input type="button" value="新增用户" onclick="document.getElementById('userFrame').src = '<%= base %>ShowAddUser.pfm?orgId=' + selected"></p>
<form method="post" action="<%= base %>SearchUser.pfm" target="userFrame">
<input type="hidden" name="orgId" id="orgId" value="">
<input type="hidden" name="pageNumber" value="1">
<p>姓名：<input type="text" name="userName" size="12"></p>
<p>帐号：<input type="text" name="loginId" size="12"></p>
<p>类型：<select name="userTypeValue">
	<option value="-1">全部</option>
	<option value="1">管理用户</option>
	<option value="2">匿名用户</option>
</select></p>
<p>状态：<select name="userState">
	<option value="">全部</option>
	<option value="1">有效</option>
	<option value="0">禁用</option>
	<option value="-1">过期</option>
</select></p>
<p><label><input type="checkbox" name="isAnonymouse" value="1">不含匿名用户</label></p>
<p><input type="submit" value="查找"></p>
</form>
</td>
<td valign="top"><iframe name="userFrame" id="userFrame" width="720" height="560" frameborder="0"></iframe></td>
</tr>
</table>
<script type="text/javascript">
var organize = <%= organize == null ? "[]" : organize %>;
var selected = "0";
drawTree("tree", organize, function(id, name) {
	selected = id;
	document.getElementById("orgId").value = id;
	document.getElementById("selName").innerHTML = "";
	document.getElementById("selName").appendChild(document.createTextNode(name));
	document.getElementById("userFrame").src = "<%= base %>ListUser.pfm?orgId=" + id + "&pageNumber=1";
});
</script>
</body>
</html>
