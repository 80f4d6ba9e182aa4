<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- RoleManage.view (RoleManagerAction, RoleManager.pfm): the role-class tree beside a frame for the roles of
     the chosen class (ListRole.pfm?roleClassId=&pageNumber=) and the role forms. Attributes: orgTree (rows
     [id,"parentId","name"], root [0,-1,"角色分类列表"]), check (unused by a plain list). --%>
<%
	String orgTree = (String) request.getAttribute("orgTree");
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>角色管理</title>
<script type="text/javascript" src="<%= base %>js/tree.js"></script>
</head>
<body>
<h2>角色管理</h2>
<p><a href="<%= base %>SystemMain.view">返回首页</a></p>
<table>
<tr>
<td valign="top" width="280"><div id="tree"></div></td>
<td valign="top"><iframe name="roleFrame" id="roleFrame" width="680" height="520" frameborder="0"></iframe></td>
</tr>
</table>
<script type="text/javascript">
var orgTree = <%= orgTree == null ? "[]" : orgTree %>;
drawTree("tree", orgTree, "<%= base %>ListRole.pfm?roleClassId={id}&pageNumber=1", { target: "roleFrame" });
</script>
</body>
</html>
