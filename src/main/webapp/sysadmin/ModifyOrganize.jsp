<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.Organize,net.sylaria.util.StringTools" %>
<%-- ModifyOrganize.view (ModifyOrganizeAction, GetModOrganize.pfm): an organisation's form, posted to
     ModifyOrganize.pfm (organizeId, parentId, hierarchy, name, principal, linkman, contact, address,
     description). Attributes: org (Organize), orgTree (the possible parents: the tree without this
     organisation and its descendants). --%>
<%
	Organize org = (Organize) request.getAttribute("org");
	String orgTree = (String) request.getAttribute("orgTree");
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>修改组织</title>
<script type="text/javascript" src="<%= base %>js/tree.js"></script>
</head>
<body>
<h3>修改组织</h3>
<form method="post" action="<%= base %>ModifyOrganize.pfm" onsubmit="if (this.elements['name'].value.replace(/^\s+|\s+$/g, '') == '') { alert('请输入组织名称'); return false; }">
<input type="hidden" name="organizeId" value="<%= org.getOrganizeId() %>">
<input type="hidden" name="hierarchy" value="<%= StringTools.toHtmlElementValue(org.getHierarchy()) %>">
<input type="hidden" name="parentId" id="parentId" value="<%= org.getParentId() %>">
<p>上级组织：<span id="parentName"></span>（在下面的组织树中选择）</p>
<div id="tree"></div>
<p>组织名称：<input type="text" name="name" size="40" value="<%= StringTools.toHtmlElementValue(org.getName()) %>"></p>
<p>负 责 人：<input type="text" name="principal" size="20" value="<%= StringTools.toHtmlElementValue(org.getPrincipal()) %>"></p>
<p>联 系 人：<input type="text" name="linkman" size="20" value="<%= StringTools.toHtmlElementValue(org.getLinkman()) %>"></p>
<p>联系方式：<input type="text" name="contact" size="40" value="<%= StringTools.toHtmlElementValue(org.getContact()) %>"></p>
<p>地　　址：<input type="text" name="address" size="60" value="<%= StringTools.toHtmlElementValue(org.getAddress()) %>"></p>
<p>描　　述：<textarea name="description" rows="3" cols="60"><%= StringTools.toHtmlElementValue(org.getDescription()) %></textarea></p>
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
setParent("<%= org.getParentId() %>", treeNodeName(orgTree, "<%= org.getParentId() %>"));
</script>
</body>
</html>
