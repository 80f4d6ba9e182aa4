<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.ResourceRightType,net.sylaria.util.StringTools" %>
<%-- ModifyResourceRightType.view (ResourceRightTypeManagerAction, GetModifyResourceRightType.pfm): the right
     type rightType of the resource resId (its name in "name"). Posts ModifyResourceRightType.pfm. --%>
<%
	ResourceRightType rt = (ResourceRightType) request.getAttribute("rightType");
	String resId = String.valueOf(request.getAttribute("resId"));
	Object name = request.getAttribute("name");
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>修改权限类型</title>
</head>
<body>
<h4>修改权限类型：<%= StringTools.htmlText(name == null ? "" : name.toString()) %></h4>
<form method="post" action="ModifyResourceRightType.pfm">
<input type="hidden" name="resId" value="<%= StringTools.htmlText(resId) %>">
<input type="hidden" name="sequenceId" value="<%= rt.getSequenceId() %>">
权限名称 <input type="text" name="rightName" size="30" value="<%= StringTools.htmlText(rt.getRightName()) %>">
权限类别 <select name="rightClass"><option value="1">管理类</option><option value="2"<%= rt.getRightClass() == 2 ? " selected" : "" %>>访问类</option></select>
<input type="submit" value="保存">
</form>
<p><a href="ListRightType.pfm?resId=<%= StringTools.htmlText(resId) %>">返回</a></p>
</body>
</html>
