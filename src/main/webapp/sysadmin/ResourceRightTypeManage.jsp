<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- ResourceRightTypeManage.view (ResourceRightTypeManagerAction, ResourceRightTypeManage.pfm): the resource
     tree (orgTree); a resource's right types open in the frame "work" (ListRightType.pfm?resId=). --%>
<%
	Object orgTree = request.getAttribute("orgTree");
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>资源权限类型</title>
<script type="text/javascript" src="js/tree.js"></script>
</head>
<body>
<h3>资源权限类型</h3>
<p><a href="SystemMain.view" target="_top">返回首页</a></p>
<table width="100%"><tr valign="top">
<td width="30%"><div id="tree"></div></td>
<td><iframe name="work" width="100%" height="500" frameborder="0"></iframe></td>
</tr></table>
<script type="text/javascript">
var rows = <%= orgTree == null ? "null" : orgTree %> || [];
// the root [0,-1,"资源列表"] is no resource: plain text
drawTree("tree", rows, function(id, name) {
	if (id != "0")
		frames["work"].location = "ListRightType.pfm?resId=" + encodeURIComponent(id);
});
</script>
</body>
</html>
