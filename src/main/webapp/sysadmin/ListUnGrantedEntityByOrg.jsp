<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- ListUnGrantedEntityByOrg.view (GrantResourceRightAction, ListUnGrantedEntityByOrg.pfm?resId=&orgId=): the
     organisation and users of one organisation without a grant on the resource (entity: rows
     ["identifier","parentId","name",type] under the root [0,-1,"name",0]), to be checked; the page around
     this frame reads the checked boxes (name "entity", value "identifier,type"). --%>
<%
	Object entity = request.getAttribute("entity");
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>可授权的实体</title>
</head>
<body>
<div id="list"></div>
<script type="text/javascript">
var rows = <%= entity == null ? "null" : entity %> || [];
var box = document.getElementById("list");
for (var i = 0; i < rows.length; i++) {
	if (rows[i][1] == -1)
		continue;
	var label = document.createElement("label");
	var cb = document.createElement("input");
	cb.type = "checkbox";
	cb.name = "entity";
	cb.value = rows[i][0] + "," + rows[i][3];
	label.appendChild(cb);
	label.appendChild(document.createTextNode((rows[i][3] == 3 ? "[组织] " : "[用户] ") + rows[i][2]));
	box.appendChild(label);
	box.appendChild(document.createElement("br"));
}
if (box.childNodes.length == 0)
	box.appendChild(document.createTextNode("无"));
</script>
</body>
</html>
