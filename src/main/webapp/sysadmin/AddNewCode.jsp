<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.sylaria.util.StringTools" %>
<%-- AddNewCode.view (CodeManagerAction, ShowAddCode.pfm?tableName=&id=): a new item of the department code id
     (its code is the next number). Posts AddNewCode.pfm. --%>
<%
	String tableName = StringTools.htmlText(String.valueOf(request.getAttribute("tableName")));
	String id = StringTools.htmlText(String.valueOf(request.getAttribute("id")));
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>新增代码项</title>
</head>
<body>
<h4>新增代码项</h4>
<form method="post" action="AddNewCode.pfm">
<input type="hidden" name="tableName" value="<%= tableName %>">
<input type="hidden" name="id" value="<%= id %>">
名称 <input type="text" name="itemName" size="30">
<input type="submit" value="保存">
</form>
<p><a href="ListCode.pfm?tableName=<%= tableName %>&amp;id=<%= id %>">返回</a></p>
</body>
</html>
