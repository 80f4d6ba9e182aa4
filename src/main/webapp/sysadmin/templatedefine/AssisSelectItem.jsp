<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- AssisSelectItem.view (AssisCustomAction, AssisSelectItem.pfm): the resources (orgTree, rows [id,"parentId","name"],
     root [0,-1,…]); the chosen one's id and name go to setValue of the caller. --%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>选择栏目</title>
<script type="text/javascript" src="<%= request.getContextPath() %>/sysadmin/js/tree.js"></script>
<script type="text/javascript" src="<%= request.getContextPath() %>/sysadmin/templatedefine/js/assis.js"></script>
</head>
<body>
<h3>选择栏目</h3>
<div id="tree"></div>
<script type="text/javascript">
drawTree("tree", <%= request.getAttribute("orgTree") == null ? "[]" : request.getAttribute("orgTree") %>, function(id, name) {
	if (id != "0") returnValue(id, name);
});
</script>
</body>
</html>
