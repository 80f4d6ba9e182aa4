<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- ListGrantedEntityByOrg.view (GrantResourceRightAction, ListGrantedEntityByOrg.pfm?resId=&orgId=): the
     organisation and users of one organisation that hold grants on the resource (entity: rows
     ["identifier","parentId","name",type] under the root [0,-1,"name",0]; type 3 organisation, 1 user).
     Picking one calls pickEntity of the page around this frame. --%>
<%
	Object entity = request.getAttribute("entity");
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>已授权的实体</title>
<script type="text/javascript" src="js/tree.js"></script>
</head>
<body>
<div id="tree"></div>
<script type="text/javascript">
drawTree("tree", <%= entity == null ? "null" : entity %>, function(id, name, row) {
	if (row[1] != -1)
		parent.pickEntity(id, row[3], name);
});
</script>
</body>
</html>
