<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- AddRoleUser.view (RoleUserManagerAction, ShowAddRoleUser.pfm?roleId=): the organisations within the
     operator's admin range; a click on one shows its users that are not yet members
     (GetOrgUser.pfm?organizeId=&roleId=) in the frame. Attributes: orgTree (rows [id,"parentId","name",0],
     root [0,-1,"name",0|-1]), roleId. --%>
<%
	String orgTree = (String) request.getAttribute("orgTree");
	String roleId = (String) request.getAttribute("roleId");
	if (roleId == null || !roleId.matches("\\d+"))
		roleId = "";
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>添加角色成员</title>
<script type="text/javascript" src="<%= base %>js/tree.js"></script>
</head>
<body>
<h3>添加角色成员</h3>
<table>
<tr>
<td valign="top" width="260"><div id="tree"></div></td>
<td valign="top"><iframe name="userFrame" id="userFrame" width="440" height="460" frameborder="0"></iframe></td>
</tr>
</table>
<script type="text/javascript">
var orgTree = <%= orgTree == null ? "[]" : orgTree %>;
drawTree("tree", orgTree, "<%= base %>GetOrgUser.pfm?organizeId={id}&roleId=<%= roleId %>", { target: "userFrame" });
</script>
</body>
</html>
