<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.HtmlUnitClass,net.sylaria.util.StringTools" %>
<%-- ModifyHtmlUnitClass.view (HtmlUnitAction, GetModHtmlUnitClass.pfm?id=&type=): an HTML-unit class's form, posted
     to ModifyHtmlUnitClass.pfm (id, name, parentId, type, hierarchy). Attributes: huc (HtmlUnitClass), orgTree
     (the possible parents). --%>
<%
	HtmlUnitClass huc = (HtmlUnitClass) request.getAttribute("huc");
	String orgTree = (String) request.getAttribute("orgTree");
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>修改HTML单元分类</title>
<script type="text/javascript" src="<%= base %>js/tree.js"></script>
</head>
<body>
<h3>修改HTML单元分类</h3>
<form method="post" action="<%= base %>templatedefine/ModifyHtmlUnitClass.pfm">
<input type="hidden" name="id" value="<%= huc.getId() %>">
<input type="hidden" name="type" value="<%= StringTools.toHtmlElementValue(huc.getType()) %>">
<input type="hidden" name="hierarchy" value="<%= StringTools.toHtmlElementValue(huc.getHierarchy()) %>">
<input type="hidden" name="parentId" id="parentId" value="<%= huc.getParentId() %>">
<p>上级分类：<span id="parentName"></span>（在下面的分类树中选择）</p>
<div id="tree"></div>
<p>分类名称：<input type="text" name="name" size="40" value="<%= StringTools.toHtmlElementValue(huc.getName()) %>"></p>
<p><input type="submit" value="保存">
<input type="button" value="删除" onclick="if (confirm('确定删除该分类吗？')) location='<%= base %>templatedefine/DelHtmlUnitClass.pfm?id=<%= huc.getId() %>'"></p>
</form>
<script type="text/javascript">
var orgTree = <%= orgTree == null || orgTree.length() == 0 ? "[]" : orgTree %>;
function setParent(id, name) {
	document.getElementById("parentId").value = id;
	document.getElementById("parentName").innerHTML = "";
	document.getElementById("parentName").appendChild(document.createTextNode(name));
}
drawTree("tree", orgTree, setParent);
setParent("<%= huc.getParentId() %>", treeNodeName(orgTree, "<%= huc.getParentId() %>"));
</script>
</body>
</html>
