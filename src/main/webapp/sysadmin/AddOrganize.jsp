<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.sylaria.util.StringTools" %>
<%-- AddOrganize.view (AddOrganizeAction, GetAddOrganize.pfm): the form of a new organisation, posted to
     AddOrganize.pfm (parentId, name, principal, linkman, contact, address, description). Attribute: orgTree
     (rows [id,"parentId","name"], root [0,-1,"name"]) to choose the parent; the request parameter parentId
     (from the tree page) preselects it. --%>
<%
	String orgTree = (String) request.getAttribute("orgTree");
	String parentId = request.getParameter("parentId");
	if (parentId == null || !parentId.matches("\\d+"))
		parentId = "";
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>新增组织</title>
<script type="text/javascript" src="<%= base %>js/tree.js"></script>
</head>
<body>
<h3>新增组织</h3>
<form method="post" action="<%= base %>AddOrganize.pfm" onsubmit="if (this.elements['name'].value.replace(/^\s+|\s+$/g, '') == '') { alert('请输入组织名称'); return false; }">
<input type="hidden" name="parentId" id="parentId" value="<%= parentId %>">
<p>上级组织：<span id="parentName"></span>（在下面的组织树中选择）</p>
<div id="tree"></div>
<p>组织名称：<input type="text" name="name" size="40"></p>
<p>负 责 人：<input type="text" name="principal" size="20"></p>
<p>联 系 人：<input type="text" name="linkman" size="20"></p>
<p>联系方式：<input type="text" name="contact" size="40"></p>
<p>地　　址：<input type="text" name="address" size="60"></p>
<p>描　　述：<textarea name="description" rows="3" cols="60"></textarea></p>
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
if (document.getElementById("parentId").value != "")
	setParent(document.getElementById("parentId").value, treeNodeName(orgTree, document.getElementById("parentId").value));
</script>
</body>
</html>
