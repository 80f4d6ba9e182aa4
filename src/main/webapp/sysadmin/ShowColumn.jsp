<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.bradevo.eo.ColumnManager,net.sylaria.util.StringTools" %>
<%-- ShowColumn.view (PublishManagerAction, ShowColumn.pfm?id=&itemName=): a resource's publishing settings
     (columnList, ColumnManager; its id is 0 when none are saved yet). Posted to OperationColumn.pfm (status: "true"
     modifies the saved ones, else they are added; id, INFOVIEW_ID, FILENAME, PAGENUMBER, RECORDNUMBER,
     itemTemplateUrl, STYLEPATH, TIMES, itemName). --%>
<%
	ColumnManager col = (ColumnManager) request.getAttribute("columnList");
	boolean saved = col != null && col.getId() != 0;
	String id = StringTools.ifNull(request.getParameter("id"));
	String itemName = StringTools.ifNull(request.getParameter("itemName"));
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>栏目属性</title>
</head>
<body>
<h3>栏目属性：<%= StringTools.htmlText(itemName) %></h3>
<form method="post" action="<%= request.getContextPath() %>/sysadmin/OperationColumn.pfm">
<input type="hidden" name="status" value="<%= saved %>">
<input type="hidden" name="id" value="<%= StringTools.toHtmlElementValue(id) %>">
<input type="hidden" name="INFOVIEW_ID" value="<%= StringTools.toHtmlElementValue(id) %>">
<input type="hidden" name="itemName" value="<%= StringTools.toHtmlElementValue(itemName) %>">
<table>
<tr><td>文件名</td><td><input type="text" name="FILENAME" size="40" value="<%= saved ? StringTools.toHtmlElementValue(col.getFileName()) : "" %>"></td></tr>
<tr><td>页数</td><td><input type="text" name="PAGENUMBER" size="6" value="<%= saved ? col.getPageNumber() : 1 %>"></td></tr>
<tr><td>每页记录数</td><td><input type="text" name="RECORDNUMBER" size="6" value="<%= saved ? col.getRecordNumber() : 10 %>"></td></tr>
<tr><td>栏目模板地址</td><td><input type="text" name="itemTemplateUrl" size="40" value="<%= saved ? StringTools.toHtmlElementValue(col.getItemTemplateUrl()) : "" %>"></td></tr>
<tr><td>样式路径</td><td><input type="text" name="STYLEPATH" size="40" value="<%= saved ? StringTools.toHtmlElementValue(col.getStylePath()) : "" %>"></td></tr>
<tr><td>发布时间</td><td><input type="text" name="TIMES" size="20" value="<%= saved ? StringTools.toHtmlElementValue(col.getTimes()) : "" %>"></td></tr>
</table>
<p><input type="submit" value="保存"></p>
</form>
</body>
</html>
