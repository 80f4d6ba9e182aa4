<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- ShowGrantResourceRight.view (GrantResourceRightAction, GrantResourceRight.pfm): the resources the operator
     may grant (resource: rows [id,"parentId","name"], null when none) and the organisations in his range
     (organize). A resource's grants open in the frame "work" (GrantResRightByResource.pfm?resId=). --%>
<%
	Object resource = request.getAttribute("resource");
	Object organize = request.getAttribute("organize");
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>资源授权</title>
<script type="text/javascript" src="js/tree.js"></script>
</head>
<body>
<h3>资源授权</h3>
<p><a href="SystemMain.view" target="_top">返回首页</a></p>
<table width="100%"><tr valign="top">
<td width="30%">
<b>资源</b><div id="resTree"><%= resource == null ? "没有可授权的资源" : "" %></div>
<b>可管理的组织</b><div id="orgTree"></div>
</td>
<td><iframe name="work" width="100%" height="600" frameborder="0"></iframe></td>
</tr></table>
<script type="text/javascript">
<% if (resource != null) { %>drawTree("resTree", <%= resource %>, "GrantResRightByResource.pfm?resId={id}", { target: "work" });
<% } %>drawTree("orgTree", <%= organize == null ? "null" : organize %>, null);
</script>
</body>
</html>
