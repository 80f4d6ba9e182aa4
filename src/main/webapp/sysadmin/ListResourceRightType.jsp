<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.ResourceRightType,net.sylaria.util.StringTools" %>
<%-- ListResourceRightType.view (ResourceRightTypeManagerAction, ListRightType.pfm): the right types rrts of the
     resource resId (null when it has none). Deletes post DelResourceRightType.pfm with the checked
     sequenceIds, comma-separated. --%>
<%
	ResourceRightType[] rrts = (ResourceRightType[]) request.getAttribute("rrts");
	String resId = String.valueOf(request.getAttribute("resId"));
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>资源权限类型</title>
</head>
<body>
<p><a href="GetAddResourceRightType.pfm?resId=<%= StringTools.htmlText(resId) %>">新增权限类型</a></p>
<form name="form1" method="post" action="DelResourceRightType.pfm" onsubmit="return collect();">
<input type="hidden" name="resId" value="<%= StringTools.htmlText(resId) %>">
<input type="hidden" name="sequenceId" value="">
<table border="1" cellspacing="0">
<tr><th></th><th>序号</th><th>权限名称</th><th>权限位</th><th>权限类别</th><th></th></tr>
<% for (int i = 0; rrts != null && i < rrts.length; i++) { ResourceRightType r = rrts[i]; %>
<tr><td><input type="checkbox" name="seq" value="<%= r.getSequenceId() %>"></td>
<td><%= r.getSequenceId() %></td><td><%= StringTools.htmlText(r.getRightName()) %></td><td><%= r.getRightBit() %></td>
<td><%= r.getRightClass() == 1 ? "管理类" : r.getRightClass() == 2 ? "访问类" : String.valueOf(r.getRightClass()) %></td>
<td><a href="GetModifyResourceRightType.pfm?resId=<%= StringTools.htmlText(resId) %>&amp;sequenceId=<%= r.getSequenceId() %>">修改</a></td></tr>
<% } %>
</table>
<input type="submit" value="删除选中">
</form>
<script type="text/javascript">
function collect() {
	var boxes = document.getElementsByName("seq"), ids = [];
	for (var i = 0; i < boxes.length; i++)
		if (boxes[i].checked)
			ids.push(boxes[i].value);
	if (ids.length == 0 || !confirm("确定删除选中的权限类型吗？"))
		return false;
	document.form1.sequenceId.value = ids.join(",");
	return true;
}
</script>
</body>
</html>
