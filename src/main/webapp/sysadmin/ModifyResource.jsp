<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.Resource,net.sylaria.util.StringTools" %>
<%-- ModifyResource.view (ResourceManagerAction, GetModifyResource.pfm): the resource res and the tree of the
     possible parents (orgTree, without res and its subtree). Posts ModifyResource.pfm (system mark
     "systemMark"). --%>
<%
	Resource res = (Resource) request.getAttribute("res");
	Object orgTree = request.getAttribute("orgTree");
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>修改资源</title>
<script type="text/javascript" src="js/tree.js"></script>
</head>
<body>
<h4>修改资源</h4>
<form name="form1" method="post" action="ModifyResource.pfm">
<input type="hidden" name="id" value="<%= res.getId() %>">
<input type="hidden" name="hierarchy" value="<%= StringTools.htmlText(res.getHierarchy()) %>">
<input type="hidden" name="parentId" value="<%= res.getParentId() %>">
<table>
<tr><td>上级资源</td><td><span id="parentName"></span><div id="tree"></div></td></tr>
<tr><td>资源名称</td><td><input type="text" name="name" size="40" value="<%= StringTools.htmlText(res.getName()) %>"></td></tr>
<tr><td>访问地址</td><td><input type="text" name="url" size="60" value="<%= StringTools.htmlText(res.getUrl()) %>"></td></tr>
<tr><td>图标</td><td><input type="text" name="icon" size="40" value="<%= StringTools.htmlText(res.getResourceIcon()) %>"></td></tr>
<tr><td>访问方式</td><td><input type="text" name="accessMethod" size="4" value="<%= res.getAccessMethod() %>"></td></tr>
<tr><td>是否应用</td><td><select name="isApp"><option value="0">否</option><option value="1"<%= res.getIsApp() == 1 ? " selected" : "" %>>是</option></select></td></tr>
<tr><td>系统标识</td><td><input type="text" name="systemMark" size="20" value="<%= StringTools.htmlText(res.getSystemMark()) %>"></td></tr>
<tr><td>描述</td><td><textarea name="description" rows="3" cols="50"><%= StringTools.htmlText(res.getDescription()) %></textarea></td></tr>
</table>
<input type="submit" value="保存">
</form>
<script type="text/javascript">
var rows = <%= orgTree == null ? "null" : orgTree %> || [];
function setParent(id, name) {
	document.form1.parentId.value = id;
	document.getElementById("parentName").innerHTML = "";
	document.getElementById("parentName").appendChild(document.createTextNode(name));
}
for (var i = 0; i < rows.length; i++)
	if (String(rows[i][0]) == document.form1.parentId.value)
		setParent(String(rows[i][0]), rows[i][2]);
drawTree("tree", rows, setParent);
</script>
</body>
</html>
