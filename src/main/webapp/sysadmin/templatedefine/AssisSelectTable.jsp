<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- AssisSelectTable.view (AssisCustomAction, AssisSelectTable.pfm): the tables to choose from (tableArray, the script
     "var tab = [[..,..,..],…]" or "var tab = null;" from TableManager.getFullTables: name, table, alias); the chosen table's alias goes to
     setValue of the caller. --%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>选择数据表</title>
<script type="text/javascript" src="<%= request.getContextPath() %>/sysadmin/js/tree.js"></script>
<script type="text/javascript" src="<%= request.getContextPath() %>/sysadmin/templatedefine/js/assis.js"></script>
</head>
<body>
<h3>选择数据表</h3>
<script type="text/javascript">
<%= request.getAttribute("tableArray") %>
</script>
<table border="1" cellspacing="0" cellpadding="3" id="tabs"></table>
<script type="text/javascript">
var t = document.getElementById("tabs");
for (var i = 0; tab && i < tab.length; i++) {
	var tr = t.insertRow(-1);
	for (var j = 0; j < tab[i].length; j++) tr.insertCell(-1).appendChild(document.createTextNode(tab[i][j]));
	var a = document.createElement("a");
	a.href = "#";
	a.innerHTML = "选择";
	a.onclick = (function(row) { return function() { returnValue(row[2], row[0]); return false; }; })(tab[i]);
	tr.insertCell(-1).appendChild(a);
}
</script>
</body>
</html>
