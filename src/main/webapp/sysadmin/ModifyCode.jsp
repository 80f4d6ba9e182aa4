<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.CodeItem,net.sylaria.util.StringTools" %>
<%-- ModifyCode.view (CodeManagerAction, GetModCode.pfm?tableName=&id=&code=): the department code item "item" of
     the item table tableName. Posts ModifyCode.pfm. --%>
<%
	CodeItem item = (CodeItem) request.getAttribute("item");
	String tableName = StringTools.htmlText(String.valueOf(request.getAttribute("tableName")));
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>修改代码项</title>
</head>
<body>
<h4>修改代码项 <%= StringTools.htmlText(item.getCode()) %></h4>
<form method="post" action="ModifyCode.pfm">
<input type="hidden" name="tableName" value="<%= tableName %>">
<input type="hidden" name="id" value="<%= item.getId() %>">
<input type="hidden" name="code" value="<%= StringTools.htmlText(item.getCode()) %>">
名称 <input type="text" name="itemName" size="30" value="<%= StringTools.htmlText(item.getItemName()) %>">
<input type="submit" value="保存">
</form>
<p><a href="ListCode.pfm?tableName=<%= tableName %>&amp;id=<%= item.getId() %>">返回</a></p>
</body>
</html>
