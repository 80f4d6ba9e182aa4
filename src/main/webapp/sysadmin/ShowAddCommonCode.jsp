<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.action.CodeManagerAction,net.sylaria.util.StringTools" %>
<%-- ShowAddCommonCode.view (no action: opened from BuildXml and from the back link of AddMainCode.pfm with
     tableName and alias, the register's alias): a new code of the register; its class is picked among the
     register's classes. Posts AddMainCode.pfm. --%>
<%
	String tableName = request.getParameter("tableName");
	String alias = request.getParameter("alias");
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>新增代码</title>
</head>
<body>
<form method="post" action="AddMainCode.pfm">
<input type="hidden" name="tableName" value="<%= StringTools.htmlText(tableName) %>">
<input type="hidden" name="alias" value="<%= StringTools.htmlText(alias) %>">
<table>
<tr><td>名称</td><td><input type="text" name="codeName" size="30"></td></tr>
<tr><td>别名</td><td><input type="text" name="codeAlias" size="30"></td></tr>
<tr><td>分类</td><td><select name="classGuid"><%= alias == null ? "" : CodeManagerAction.getClassOptoinsByAlias(alias, null) %></select></td></tr>
</table>
<input type="submit" value="保存">
</form>
</body>
</html>
