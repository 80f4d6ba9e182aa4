<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.EntityResourceRight,net.zalrovia.eo.ResourceRightType,net.sylaria.util.StringTools" %>
<%-- ShowAddResRightByResource.view (GrantResourceRightAction, ShowAddResRightByResource.pfm?resId=): the right
     types the operator may hand on (rightTypes) and the organisations with entities still to be granted
     (orgList: rows [id,"parentId","name",flag,root]); an organisation's entities are checked in the frame
     "entityFrame" (ListUnGrantedEntityByOrg.pfm). Posts setEntityResourceRights.pfm with action 1 and
     state 1 (go on adding) or 0. --%>
<%
	EntityResourceRight err = (EntityResourceRight) request.getAttribute("rightTypes");
	ResourceRightType[] types = err.getRightTypes();
	Object orgList = request.getAttribute("orgList");
	String resId = StringTools.htmlText(request.getParameter("resId"));
	String systemMark = types != null && types.length > 0 ? types[0].getSystemMark() : "";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>添加授权</title>
<script type="text/javascript" src="js/tree.js"></script>
</head>
<body>
<p><a href="GrantResRightByResource.pfm?resId=<%= resId %>">返回</a></p>
<table width="100%"><tr valign="top">
<td width="35%"><b>组织</b><div id="tree"><%= orgList == null ? "无" : "" %></div></td>
<td width="30%"><b>可授权的实体</b><br><iframe name="entityFrame" width="100%" height="300" frameborder="0"></iframe></td>
<td>
<form name="form1" method="post" action="setEntityResourceRights.pfm" onsubmit="return collect();">
<input type="hidden" name="resId" value="<%= resId %>">
<input type="hidden" name="action" value="1">
<input type="hidden" name="state" value="0">
<input type="hidden" name="adminRightDefine" value="">
<b>授予的权限</b><br>
<% for (int i = 0; types != null && i < types.length; i++) {
	if ((types[i].getRightBit() & err.getRightBit()) == 0) continue; %>
<label><input type="checkbox" name="bit" value="<%= types[i].getRightBit() %>"><%= StringTools.htmlText(types[i].getRightName()) %></label><br>
<% } %>
<label><input type="checkbox" name="goOn" value="1">保存后继续添加</label><br>
<input type="submit" value="添加授权">
</form>
</td></tr></table>
<script type="text/javascript">
drawTree("tree", <%= orgList == null ? "null" : orgList %>, "ListUnGrantedEntityByOrg.pfm?resId=<%= resId %>&orgId={id}", { target: "entityFrame" });
function collect() {
	var f = document.form1, bits = 0, lines = [];
	var boxes = document.getElementsByName("bit");
	for (var j = 0; j < boxes.length; j++)
		if (boxes[j].checked)
			bits |= parseInt(boxes[j].value, 10);
	var entities = frames["entityFrame"].document.getElementsByName("entity");
	for (var i = 0; i < entities.length; i++)
		if (entities[i].checked) {
			var e = entities[i].value.split(",");
			lines.push(["<%= resId %>", "<%= StringTools.htmlText(systemMark) %>", e[0], e[1], bits, 0].join(","));
		}
	if (lines.length == 0) {
		alert("请选择要授权的实体");
		return false;
	}
	f.state.value = f.goOn.checked ? "1" : "0";
	f.adminRightDefine.value = "[add]\r\n" + lines.join("\r\n") + "[update]\r\n[delete]\r\n";
	return true;
}
</script>
</body>
</html>
