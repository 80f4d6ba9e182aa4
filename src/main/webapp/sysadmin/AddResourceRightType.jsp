<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.sylaria.util.StringTools" %>
<%-- AddResourceRightType.view (ResourceRightTypeManagerAction, GetAddResourceRightType.pfm): a new right type
     of the resource resId (its name in "name"). Posts AddResourceRightType.pfm. --%>
<%
	String resId = String.valueOf(request.getAttribute("resId"));
	Object name = request.getAttribute("name");
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>新增权限类型</title>
</head>
<body>
<h4>新增权限类型：<%= StringTools.htmlText(name == null ? "" : name.toString()) %></h4>
<form method="post" action="AddResourceRightType.pfm">
<input type="hidden" name="resId" value="<%= StringTools.htmlText(resId) %>">
权限名称 <input type="text" name="rightName" size="30">
权限类别 <select name="rightClass"><option value="1">管理类</option><option value="2">访问类</option></select>
<input type="submit" value="保存">
</form>
<p><a href="ListRightType.pfm?resId=<%= StringTools.htmlText(resId) %>">返回</a></p>
</body>
</html>
