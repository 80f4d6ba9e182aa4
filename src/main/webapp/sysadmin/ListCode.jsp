<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.CodeItem,net.sylaria.util.StringTools" %>
<%-- ListCode.view (CodeManagerAction, ListCode.pfm?tableName=&id=): the items of the department code id of the
     operator's organisation (cis, CodeItem[]; null when none) in the item table tableName. --%>
<%
	CodeItem[] cis = (CodeItem[]) request.getAttribute("cis");
	String q = "tableName=" + java.net.URLEncoder.encode(String.valueOf(request.getAttribute("tableName")), "UTF-8")
			+ "&amp;id=" + java.net.URLEncoder.encode(String.valueOf(request.getAttribute("id")), "UTF-8");
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>代码项</title>
</head>
<body>
<p><a href="ShowAddCode.pfm?<%= q %>">新增代码项</a></p>
<table border="1" cellspacing="0">
<tr><th>代码</th><th>名称</th><th></th></tr>
<% for (int i = 0; cis != null && i < cis.length; i++) { String code = java.net.URLEncoder.encode(cis[i].getCode(), "UTF-8"); %>
<tr><td><%= StringTools.htmlText(cis[i].getCode()) %></td><td><%= StringTools.htmlText(cis[i].getItemName()) %></td>
<td><a href="GetModCode.pfm?<%= q %>&amp;code=<%= code %>">修改</a>
<a href="DeleteCode.pfm?<%= q %>&amp;code=<%= code %>" onclick="return confirm('确定删除该代码项吗？');">删除</a></td></tr>
<% } %>
</table>
</body>
</html>
