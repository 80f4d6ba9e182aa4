<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.QueryListClass,net.sylaria.util.StringTools" %>
<%-- ModifyQueryListClass.view (QueryListClassManagerAction, GetModQueryListClass.pfm?id=): a query-list
     class's form, posted to ModifyQueryListClass.pfm (id, parentId, name, hierarchy). Attributes: qc
     (QueryListClass), orgTree (the possible parents: the tree without this class and its descendants). --%>
<%
	QueryListClass qc = (QueryListClass) request.getAttribute("qc");
	String orgTree = (String) request.getAttribute("orgTree");
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>修改查询列表分类</title>
<script type="text/javascript" src="<%= base %>js/tree.js"></script>
</head>
<body>
<h3>修改查询列表分类</h3>
<form method="post" action="<%= base %>ModifyQueryListClass.pfm" onsubmit="if (this.elements['name'].value.replace(/^\s+|\s+$/g, '') == '') { alert('请输入分类名称'); return false; }">
<input type="hidden" name="id" value="<%= qc.getId() %>">
<input type="hidden" name="hierarchy" value="<%= StringTools.toHtmlElementValue(qc.getHierarchy()) %>">
<input type="hidden" name="parentId" id="parentId" value="<%= qc.getParentId() %>">
<p>上级分类：<span id="parentName"></span>（在下面的分类树中选择）</p>
<div id="tree"></div>
<p>分类名称：<input type="text" name="name" size="40" value="<%= StringTools.toHtmlElementValue(qc.getName()) %>"></p>
<p><input type="submit" value="保存"></p>
</form>
<script type="text/javascript">
var orgTree = <%= orgTree == null ? "[]" : orgTree %>;
function setParent(id, name) {
	document.getElementById("parentId").value = id;
	document.getElementById("parentName").innerHTML = "";
	document.getElementById("parentName").appendChild(document.createTextNode(name));
}
drawTree("tree", orgTree, setParent);
setParent("<%= qc.getParentId() %>", treeNodeName(orgTree, "<%= qc.getParentId() %>"));
</script>
</body>
</html>
