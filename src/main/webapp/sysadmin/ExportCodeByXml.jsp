<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.ArrayList,net.zalrovia.impexp.CodeExpParser,net.zalrovia.impexp.ExportObject,net.sylaria.util.StringTools" %>
<%-- ExportCodeByXml.view (CodeManagerAction, ExportCodeByXml.pfm?_alias=&codeIds=): what the chosen codes need
     (dParser): the codes ("alias,id" joined by ";") and their classes. Posts DownloadCode.jsp, which hands
     codes and the checked dcList to ExportImport.downloadCode (the file 导出数据字典.xml). --%>
<%
	CodeExpParser dParser = (CodeExpParser) request.getAttribute("dParser");
	ArrayList classes = dParser.getCodeClass();
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>导出数据字典</title>
</head>
<body>
<h4>导出数据字典</h4>
<form method="post" action="DownloadCode.jsp">
<input type="hidden" name="codes" value="<%= StringTools.htmlText(dParser.getAllCodeAlias()) %>">
<p>代码：<%= StringTools.htmlText(dParser.getAllCodeAlias()) %></p>
<p>代码分类：<br>
<% for (int i = 0; i < classes.size(); i++) { ExportObject o = (ExportObject) classes.get(i); %>
<label><input type="checkbox" name="dcList" value="<%= StringTools.htmlText(o.getId()) %>" checked><%= StringTools.htmlText(o.getName()) %></label><br>
<% } %></p>
<input type="submit" value="导出">
</form>
</body>
</html>
