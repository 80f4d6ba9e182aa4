<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.sylaria.util.StringTools" %>
<%-- AddHtmlUnitClass.view (HtmlUnitAction, GetAddHtmlUnitClass.pfm?type=&parentId=): the form of a new HTML-unit
     class, posted to AddHtmlUnitClass.pfm (name, parentId, type). Attribute: orgTree (the classes of the type,
     rows [id,"parentId","name","type"]) to choose the parent. --%>
<%
	String orgTree = (String) request.getAttribute("orgTree");
	String type = StringTools.ifNull(request.getParameter("type"));
	String parentId = StringTools.ifNull(request.getParameter("parentId"));
	if (!parentId.matches("\\d+"))
		parentId = type;
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>新增HTML单元分类</title>
<script type="text/javascript" src="<%= base %>js/tree.js"></script>
</head>
<body>
<h3>新增HTML单元分类</h3>
<form method="post" action="<%= base %>templatedefine/AddHtmlUnitClass.pfm">
<input type="hidden" name="type" value="<%= StringTools.toHtmlElementValue(type) %>">
<input type="hidden" name="parentId" id="parentId" value="<%= StringTools.toHtmlElementValue(parentId) %>">
<p>上级分类：<span id="parentName"></span>（在下面的分类树中选择）</p>
<div id="tree"></div>
<p>分类名称：<input type="text" name="name" size="40"></p>
<p><input type="submit" value="保存"></p>
</form>
<script type="text/javascript">
var orgTree = <%= orgTree == null || orgTree.length() == 0 ? "[]" : orgTree %>;
function setParent(id, name) {
	document.getElementById("parentId").value = id;
	document.getElementById("parentName").innerHTML = "";
	document.getElementById("parentName").appendChild(document.createTextNode(name));
}
drawTree("tree", orgTree, setParent);
setParent("<%= parentId %>", treeNodeName(orgTree, "<%= parentId %>"));
</script>
</body>
</html>
