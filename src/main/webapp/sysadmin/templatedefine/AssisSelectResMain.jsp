<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- AssisSelectResMain.view (AssisCustomAction, AssisSelectResMain.pfm): the include addresses (sysResource, rows
     [Inc_Id,"c<n>","name","url"] under the classes ["c<n>","0","class",""]) and the resource directories (fileTree, rows
     [id,"parentId","name"]). An address goes to setValue of the caller; a directory lists its files
     (AssisListResFile.pfm?selectedDir=) in the frame. --%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>选择资源</title>
<script type="text/javascript" src="<%= request.getContextPath() %>/sysadmin/js/tree.js"></script>
<script type="text/javascript" src="<%= request.getContextPath() %>/sysadmin/templatedefine/js/assis.js"></script>
</head>
<body>
<h3>选择资源</h3>
<table><tr>
<td valign="top" width="260"><h4>系统资源</h4><div id="resTree"></div><h4>资源目录</h4><div id="dirTree"></div></td>
<td valign="top"><iframe name="fileFrame" id="fileFrame" width="520" height="400" frameborder="0"></iframe></td>
</tr></table>
<script type="text/javascript">
var fileTree = <%= request.getAttribute("fileTree") == null || "".equals(request.getAttribute("fileTree")) ? "[]" : request.getAttribute("fileTree") %>;
function path(id) {
	for (var i = 0; i < fileTree.length; i++)
		if (String(fileTree[i][0]) == String(id))
			return String(fileTree[i][1]) == "0" || String(fileTree[i][1]) == "-1" ? (String(id) == "0" ? "" : fileTree[i][2])
				: path(fileTree[i][1]) + "/" + fileTree[i][2];
	return "";
}
drawTree("resTree", <%= request.getAttribute("sysResource") == null ? "[]" : request.getAttribute("sysResource") %>, function(id, name, row) {
	if (id != "0" && id.charAt(0) != "c") returnValue(row[3], name);
});
drawTree("dirTree", fileTree, function(id) {
	document.getElementById("fileFrame").src = "<%= request.getContextPath() %>/sysadmin/templatedefine/AssisListResFile.pfm?selectedDir=" + encodeURIComponent(path(id));
});
</script>
</body>
</html>
