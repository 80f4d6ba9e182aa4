<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.bradevo.eo.ToolkitDefineBean,net.sylaria.util.StringTools" %>
<%-- ModifyToolKit.view (PublishManagerAction, QueryToolKit.pfm?Id=): a toolkit (OneToolKit, ToolkitDefineBean;
     ToolKitName: the sites as <option> elements, its own selected), posted to ModifyToolKit.pfm (Id, toolKitName,
     belongsSite, queryURL, condition). --%>
<%
	ToolkitDefineBean kit = (ToolkitDefineBean) request.getAttribute("OneToolKit");
	Object sites = request.getAttribute("ToolKitName");
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>修改工具箱</title>
</head>
<body>
<h3>修改工具箱</h3>
<% if (kit == null) { %><p>工具箱不存在</p><% } else { %>
<form method="post" action="<%= request.getContextPath() %>/sysadmin/ModifyToolKit.pfm">
<input type="hidden" name="Id" value="<%= kit.getId() %>">
<table>
<tr><td>名称</td><td><input type="text" name="toolKitName" size="30" value="<%= StringTools.toHtmlElementValue(kit.getToolKitName()) %>"></td></tr>
<tr><td>所属站点</td><td><select name="belongsSite"><%= sites == null ? "" : sites %></select></td></tr>
<tr><td>查询地址</td><td><input type="text" name="queryURL" size="40" value="<%= StringTools.toHtmlElementValue(kit.getQueryURL()) %>"></td></tr>
<tr><td>条件</td><td><input type="text" name="condition" size="40" value="<%= StringTools.toHtmlElementValue(kit.getCondition()) %>"></td></tr>
</table>
<p><input type="submit" value="保存"></p>
</form>
<% } %>
</body>
</html>
