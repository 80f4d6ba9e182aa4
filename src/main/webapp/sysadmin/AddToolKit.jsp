<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- AddToolKit.view (PublishManagerAction, AddWebToolKit.pfm): the form of a new toolkit, posted to AddToolKit.pfm
     (toolKitName, belongsSite, queryURL, condition). Attribute: allSiteName (the sites as <option> elements). --%>
<%
	Object sites = request.getAttribute("allSiteName");
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>新增工具箱</title>
</head>
<body>
<h3>新增工具箱</h3>
<form method="post" action="<%= request.getContextPath() %>/sysadmin/AddToolKit.pfm">
<table>
<tr><td>名称</td><td><input type="text" name="toolKitName" size="30"></td></tr>
<tr><td>所属站点</td><td><select name="belongsSite"><%= sites == null ? "" : sites %></select></td></tr>
<tr><td>查询地址</td><td><input type="text" name="queryURL" size="40"></td></tr>
<tr><td>条件</td><td><input type="text" name="condition" size="40"></td></tr>
</table>
<p><input type="submit" value="保存"></p>
</form>
</body>
</html>
