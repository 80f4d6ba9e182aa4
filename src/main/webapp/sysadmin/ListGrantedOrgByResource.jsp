<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.sylaria.util.StringTools" %>
<%-- ListGrantedOrgByResource.view (GrantResourceRightAction, ListGrantedOrgByResource.pfm?resId=): the
     organisations holding grants on the resource and their parents (organize: rows
     [id,"parentId","name",granted,root], null when none); an organisation's granted entities open in the
     frame "entityFrame" (ListGrantedEntityByOrg.pfm?resId=&orgId=). --%>
<%
	Object organize = request.getAttribute("organize");
	String resId = StringTools.htmlText(request.getParameter("resId"));
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>已授权的组织</title>
<script type="text/javascript" src="js/tree.js"></script>
</head>
<body>
<div id="tree"><%= organize == null ? "无" : "" %></div>
<script type="text/javascript">
drawTree("tree", <%= organize == null ? "null" : organize %>, "ListGrantedEntityByOrg.pfm?resId=<%= resId %>&orgId={id}", { target: "entityFrame" });
</script>
</body>
</html>
