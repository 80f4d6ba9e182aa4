<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- ListMainCode.view (CodeManagerAction, SelectCode.pfm[?systype=]): the code registers to pick a code from
     (CodeTree: [alias,0,name,table] under the root [0,-1,"代码项列表",""]; with systype also the system codes
     ["$sys",0,"系统代码","$table"]); a register's codes open in the frame "codes" (ListCodeMainItem.pfm). --%>
<%
	Object codeTree = request.getAttribute("CodeTree");
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>选择代码</title>
<script type="text/javascript" src="js/tree.js"></script>
</head>
<body>
<table width="100%"><tr valign="top">
<td width="35%"><div id="tree"></div></td>
<td><iframe name="codes" width="100%" height="400" frameborder="0"></iframe></td>
</tr></table>
<script type="text/javascript">
drawTree("tree", <%= codeTree == null ? "null" : codeTree %>, function(id, name, row) {
	if (id != "0")
		frames["codes"].location = "ListCodeMainItem.pfm?tableName=" + encodeURIComponent(row[3])
			+ "&mAlias=" + encodeURIComponent(id) + "&alias=" + encodeURIComponent(id);
});
</script>
</body>
</html>
