<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.dbtable.TableDefine,net.sylaria.util.StringTools" %>
<%-- ModifyTable.view (TableManagerAction, GetModTable.pfm?tableId=): the table definition "table", shown in the
     dialog of ListTable. Posts ModifyTable.pfm. --%>
<%
	TableDefine t = (TableDefine) request.getAttribute("table");
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>修改业务表</title>
</head>
<body>
<form method="post" action="ModifyTable.pfm">
<input type="hidden" name="tableId" value="<%= t.getId() %>">
<table>
<tr><td>表名（英文）</td><td><input type="text" name="eglName" size="30" value="<%= StringTools.htmlText(t.getEglName()) %>"></td></tr>
<tr><td>业务名称</td><td><input type="text" name="cnnName" size="30" value="<%= StringTools.htmlText(t.getCnnName()) %>"></td></tr>
<tr><td>别名</td><td><input type="text" name="alias" size="30" value="<%= StringTools.htmlText(t.getAlias()) %>"></td></tr>
<tr><td>类型</td><td><select name="tabType"><option value="0">物理表</option><option value="1"<%= t.getTabType() == 1 ? " selected" : "" %>>逻辑视图</option></select></td></tr>
<tr><td>描述</td><td><textarea name="describle" rows="3" cols="40"><%= StringTools.htmlText(t.getDescrible()) %></textarea></td></tr>
</table>
<input type="submit" value="保存">
</form>
</body>
</html>
