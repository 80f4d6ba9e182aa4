<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- ListResFileMain.view (ResFileMannageAction, ListResFileMain.pfm): the directories of the web app's resource root
     (fileTree, rows [id,"parentId","name"], root [0,-1,"目录列表"]). Choosing one lists its files
     (ListResourceFile.pfm?selectedDir=<path from the root>) in the frame; the directory is created under, renamed or
     deleted by CreateDirectory.pfm (selectedDir, subDir, selectId), RenameDirectory.pfm (selectedDir, newSubDir,
     selectId) and DeleteDirectory.pfm (selectedDir, selectId). --%>
<%
	Object treeValue = request.getAttribute("fileTree");
	String fileTree = treeValue == null ? null : treeValue.toString();
	String base = request.getContextPath() + "/sysadmin/templatedefine/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>资源文件管理</title>
<script type="text/javascript" src="<%= request.getContextPath() %>/sysadmin/js/tree.js"></script>
</head>
<body>
<h2>资源文件管理</h2>
<p><a href="<%= request.getContextPath() %>/sysadmin/SystemMain.view">返回首页</a></p>
<table>
<tr>
<td valign="top" width="280">
<div id="tree"></div>
<p>当前目录：<span id="selName">/</span></p>
<form name="frm" method="post" action="<%= base %>CreateDirectory.pfm">
<input type="hidden" name="selectedDir" value="">
<input type="hidden" name="selectId" value="0">
<p>目录名<input type="text" name="subDir" size="12"> <input type="submit" value="新建子目录"></p>
<p>新名称<input type="text" name="newSubDir" size="12"> <input type="button" value="重命名" onclick="this.form.action='<%= base %>RenameDirectory.pfm'; this.form.submit();"></p>
<p><input type="button" value="删除目录" onclick="if (confirm('确定删除当前目录吗？')) { this.form.action='<%= base %>DeleteDirectory.pfm'; this.form.submit(); }"></p>
</form>
</td>
<td valign="top"><iframe name="fileFrame" id="fileFrame" width="700" height="480" frameborder="0"></iframe></td>
</tr>
</table>
<script type="text/javascript">
var fileTree = <%= fileTree == null || fileTree.length() == 0 ? "[]" : fileTree %>;
function path(id) {
	for (var i = 0; i < fileTree.length; i++)
		if (String(fileTree[i][0]) == String(id))
			return String(fileTree[i][1]) == "0" || String(fileTree[i][1]) == "-1" ? (String(id) == "0" ? "" : fileTree[i][2])
				: path(fileTree[i][1]) + "/" + fileTree[i][2];
	return "";
}
function select(id, name) {
	var dir = path(id);
	document.frm.selectedDir.value = dir;
	document.frm.selectId.value = id;
	document.getElementById("selName").innerHTML = "";
	document.getElementById("selName").appendChild(document.createTextNode("/" + dir));
	document.getElementById("fileFrame").src = "<%= base %>ListResourceFile.pfm?selectedDir=" + encodeURIComponent(dir);
}
drawTree("tree", fileTree, select);
select("0", "");
</script>
</body>
</html>
