<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- AddResource.view (ResourceManagerAction, GetAddResource.pfm): the form of a new resource; the parent is
     picked in the resource tree (orgTree). Posts AddResource.pfm (NB the system mark is "SystemMark"). --%>
<%
	Object orgTree = request.getAttribute("orgTree");
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>新增资源</title>
<script type="text/javascript" src="js/tree.js"></script>
</head>
<body>
<h4>新增资源</h4>
<form name="form1" method="post" action="AddResource.pfm">
<input type="hidden" name="parentId" value="0">
<table>
<tr><td>上级资源</td><td><span id="parentName">资源列表</span><div id="tree"></div></td></tr>
<tr><td>资源名称</td><td><input type="text" name="name" size="40"></td></tr>
<tr><td>访问地址</td><td><input type="text" name="url" size="60"></td></tr>
<tr><td>图标</td><td><input type="text" name="icon" size="40"></td></tr>
<tr><td>访问方式</td><td><input type="text" name="accessMethod" value="0" size="4"></td></tr>
<tr><td>是否应用</td><td><select name="isApp"><option value="0">否</option><option value="1">是</option></select></td></tr>
<tr><td>系统标识</td><td><input type="text" name="SystemMark" size="20"></td></tr>
<tr><td>描述</td><td><textarea name="description" rows="3" cols="50"></textarea></td></tr>
</table>
<input type="submit" value="保存">
</form>
<script type="text/javascript">
drawTree("tree", <%= orgTree == null ? "null" : orgTree %>, function(id, name) {
	document.form1.parentId.value = id;
	document.getElementById("parentName").innerHTML = "";
	document.getElementById("parentName").appendChild(document.createTextNode(name));
});
</script>
</body>
</html>
