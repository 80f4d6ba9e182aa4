<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- ListUnGrantedAdminUser.view (GrantRoleRightAction, ListUnGrantedAdminUser.pfm?roleId=): the 尚未被授权维护该角色的管理用户, under
     their organisations. Attributes: orgList (rows [id,"parentId","name",true|false], root [0,-1,"name"]) and
     userList (rows [userId,"organizeId","name","loginId"]), null when there are none. A click on a user hands
     (loginId, name) to the enclosing page's pickUser function. --%>
<%
	String orgList = (String) request.getAttribute("orgList");
	String userList = (String) request.getAttribute("userList");
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>可授权的管理用户</title>
<script type="text/javascript" src="<%= base %>js/tree.js"></script>
</head>
<body>
<p>可授权的管理用户</p>
<% if (userList == null) { %><p>（无）</p><% } %>
<div id="tree"></div>
<script type="text/javascript">
var orgList = <%= orgList == null ? "[]" : orgList %>;
var userList = <%= userList == null ? "[]" : userList %>;
drawTree("tree", orgList, null, { leaves: userList, leafLink: function(id, name, row) {
	if (window.parent.pickUser)
		window.parent.pickUser(row[3], name);
} });
</script>
</body>
</html>
