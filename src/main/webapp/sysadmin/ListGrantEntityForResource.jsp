<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.EntityResourceRight,net.zalrovia.eo.ResourceRightType,net.sylaria.util.StringTools" %>
<%-- ListGrantEntityForResource.view (GrantResourceRightAction, GrantResRightByResource.pfm?resId=): the right
     types of the resource with the bits the operator may hand on (rightTypes). The organisations that hold
     grants (frame orgFrame, ListGrantedOrgByResource.pfm) lead to their granted users and organisations
     (frame entityFrame, ListGrantedEntityByOrg.pfm), which call pickEntity here; the picked entity's bits
     (from GetGrantResourceRightsDefine.pfm) are changed (action 2) or removed (action 3) through
     setEntityResourceRights.pfm, whose adminRightDefine lines are
     "resourceId,systemMark,entityIdentifier,entityType,rightBit,inheritRightBit". --%>
<%
	EntityResourceRight err = (EntityResourceRight) request.getAttribute("rightTypes");
	ResourceRightType[] types = err.getRightTypes();
	String resId = StringTools.htmlText(request.getParameter("resId"));
	// the reserved types come first and carry the system mark of the grant rows
	String systemMark = types != null && types.length > 0 ? types[0].getSystemMark() : "";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>资源授权</title>
</head>
<body>
<p><a href="ShowAddResRightByResource.pfm?resId=<%= resId %>">添加授权</a>
| <a href="GetGrantResourceRightsDefine.pfm?resId=<%= resId %>" target="_blank">授权定义(XML)</a></p>
<table width="100%"><tr valign="top">
<td width="35%"><b>已授权的组织</b><br><iframe name="orgFrame" src="ListGrantedOrgByResource.pfm?resId=<%= resId %>" width="100%" height="300" frameborder="0"></iframe></td>
<td width="30%"><b>已授权的实体</b><br><iframe name="entityFrame" width="100%" height="300" frameborder="0"></iframe></td>
<td>
<form name="form1" method="post" action="setEntityResourceRights.pfm">
<input type="hidden" name="resId" value="<%= resId %>">
<input type="hidden" name="action" value="2">
<input type="hidden" name="state" value="0">
<input type="hidden" name="adminRightDefine" value="">
实体：<span id="entityName">（未选）</span><br>
<% for (int i = 0; types != null && i < types.length; i++) {
	if ((types[i].getRightBit() & err.getRightBit()) == 0) continue; %>
<label><input type="checkbox" name="bit" value="<%= types[i].getRightBit() %>"><%= StringTools.htmlText(types[i].getRightName()) %></label><br>
<% } %>
<input type="button" value="修改权限" onclick="save(2)"> <input type="button" value="移除授权" onclick="save(3)">
</form>
</td></tr></table>
<script type="text/javascript">
var resId = "<%= resId %>", systemMark = "<%= StringTools.htmlText(systemMark) %>";
var entity = null;
function pickEntity(identifier, type, name) {
	entity = { id: identifier, type: type, inherit: 0 };
	document.getElementById("entityName").innerHTML = "";
	document.getElementById("entityName").appendChild(document.createTextNode(name));
	var bits = 0;
	var xhr = new XMLHttpRequest();
	xhr.open("GET", "GetGrantResourceRightsDefine.pfm?resId=" + resId, false);
	xhr.send(null);
	var doc = new DOMParser().parseFromString(xhr.responseText, "text/xml");
	var rights = doc.getElementsByTagName("Right");
	for (var i = 0; i < rights.length; i++) {
		var r = rights[i];
		if (r.getElementsByTagName("entityidentifier")[0].textContent == identifier
				&& r.getElementsByTagName("entitytype")[0].textContent == String(type)) {
			bits = parseInt(r.getElementsByTagName("rightbit")[0].textContent, 10);
			entity.inherit = r.getElementsByTagName("inheritRightBit")[0].textContent;
		}
	}
	var boxes = document.getElementsByName("bit");
	for (var j = 0; j < boxes.length; j++)
		boxes[j].checked = (bits & parseInt(boxes[j].value, 10)) != 0;
}
function save(action) {
	if (entity == null) {
		alert("请先选择实体");
		return;
	}
	var bits = 0, boxes = document.getElementsByName("bit");
	for (var j = 0; j < boxes.length; j++)
		if (boxes[j].checked)
			bits |= parseInt(boxes[j].value, 10);
	var line = [resId, systemMark, entity.id, entity.type, bits, entity.inherit].join(",");
	var f = document.form1;
	f.action.value = action;
	f.adminRightDefine.value = "[add]\r\n[update]\r\n" + (action == 2 ? line : "") + "[delete]\r\n" + (action == 3 ? line : "");
	f.submit();
}
</script>
</body>
</html>
