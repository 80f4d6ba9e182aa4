<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- ManageRole.view (ManageRoleAction, ManageRole.pfm): a role-class picker. Attribute: orgTree (rows
     ['id','parentId','name','1' leaf|'0'], without a root row). A click on a class hands (id, name) to the
     opening window's selectRoleClass function, if it has one, and closes the picker; opened on its own, the
     page shows the class's roles (ListRole.pfm, super administrators only) in its frame. --%>
<%
	String orgTree = (String) request.getAttribute("orgTree");
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>角色分类</title>
<script type="text/javascript" src="<%= base %>js/tree.js"></script>
</head>
<body>
<h3>角色分类</h3>
<p><a href="<%= base %>SystemMain.view">返回首页</a></p>
<table>
<tr>
<td valign="top" width="280"><div id="tree"></div></td>
<td valign="top"><iframe name="roleFrame" id="roleFrame" width="640" height="480" frameborder="0"></iframe></td>
</tr>
</table>
<script type="text/javascript">
var orgTree = <%= orgTree == null ? "[]" : orgTree %>;
drawTree("tree", orgTree, function(id, name) {
	if (window.opener && window.opener.selectRoleClass) {
		window.opener.selectRoleClass(id, name);
		window.close();
	} else {
		document.getElementById("roleFrame").src = "<%= base %>ListRole.pfm?roleClassId=" + id + "&pageNumber=1";
	}
});
</script>
</body>
</html>
