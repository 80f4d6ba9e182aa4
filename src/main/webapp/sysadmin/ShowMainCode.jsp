<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.CodeDefine,net.sylaria.util.StringTools" %>
<%-- ShowMainCode.view (CodeManagerAction, ShowMainCode.pfm?tableName=&id=&alias=): the common code codeDefine
     and its class among the register's classes (codeClass, <option>s). Posts ModifyMainCode.pfm, or
     DeleteMainCode.pfm (which also removes its items). --%>
<%
	CodeDefine cd = (CodeDefine) request.getAttribute("codeDefine");
	Object codeClass = request.getAttribute("codeClass");
	String tableName = StringTools.htmlText(request.getParameter("tableName"));
	String alias = StringTools.htmlText(request.getParameter("alias"));
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>修改代码</title>
</head>
<body>
<form name="form1" method="post" action="ModifyMainCode.pfm">
<input type="hidden" name="tableName" value="<%= tableName %>">
<input type="hidden" name="alias" value="<%= alias %>">
<input type="hidden" name="id" value="<%= cd.getId() %>">
<table>
<tr><td>名称</td><td><input type="text" name="codeName" size="30" value="<%= StringTools.htmlText(cd.getCnName()) %>"></td></tr>
<tr><td>别名</td><td><input type="text" name="codeAlias" size="30" value="<%= StringTools.htmlText(cd.getAlias()) %>" readonly></td></tr>
<tr><td>分类</td><td><select name="classGuid"><%= codeClass == null ? "" : codeClass %></select></td></tr>
</table>
<input type="submit" value="保存">
<input type="button" value="删除" onclick="if (confirm('删除代码将同时删除其代码项，确定吗？')) { this.form.action = 'DeleteMainCode.pfm'; this.form.submit(); }">
</form>
</body>
</html>
