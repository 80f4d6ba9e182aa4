<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.dbtable.FieldDefine,net.sylaria.util.StringTools" %>
<%-- ListTableField.view (TableFieldManagerAction, ListTableField.pfm?tableId= and CopyFieldToTable.pfm): the
     fields of the table tableId (fields, FieldDefine[]; tableName; state: 1 when defined fields are not yet
     in the database table, 99 for a view). The field forms open in the frame "work", whose results call
     doRefresh here; building the table and adding the new fields to it show their results in this window. --%>
<%
	FieldDefine[] fields = (FieldDefine[]) request.getAttribute("fields");
	Object state = request.getAttribute("state");
	Object message = request.getAttribute("message");
	String tableId = StringTools.htmlText(String.valueOf(request.getAttribute("tableId") != null ? request.getAttribute("tableId") : request.getParameter("tableId")));
	Object tableName = request.getAttribute("tableName");
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>业务表字段</title>
</head>
<body>
<h3>业务表字段：<%= StringTools.htmlText(tableName == null ? "" : tableName.toString()) %></h3>
<% if (message != null) { %><p id="message"><%= message %></p><% } %>
<p><a href="ListTable.pfm">返回业务表列表</a>
| <a href="ShowAddTableField.pfm?tableId=<%= tableId %>" target="work">新增字段</a>
| <a href="GetOrderTableField.pfm?tableId=<%= tableId %>" target="work">字段排序</a>
| <a href="BuildTable.pfm?tableId=<%= tableId %>" onclick="return confirm('生成业务表将重建数据库表，表中的数据会丢失，确定吗？');">生成业务表</a>
| <a href="AddFieldToTable.pfm?tableId=<%= tableId %>">新字段生成至业务表</a>
| <a href="SynFieldReference.pfm?tableId=<%= tableId %>">字段引用同步</a></p>
<% if (state != null && "1".equals(state.toString())) { %><p>有字段尚未生成到数据库表中。</p><% } %>
<table border="1" cellspacing="0">
<tr><th>ID</th><th>字段名</th><th>中文名</th><th>类型</th><th>长度</th><th>可空</th><th>主键</th><th>默认值</th><th>代码</th><th>已生成</th><th></th></tr>
<% for (int i = 0; fields != null && i < fields.length; i++) { FieldDefine f = fields[i]; %>
<tr><td><%= f.getId() %></td><td><%= StringTools.htmlText(f.getEglFieldName()) %></td><td><%= StringTools.htmlText(f.getCnFieldName()) %></td>
<td><%= StringTools.htmlText(f.getCnFieldType()) %></td><td><%= f.getFieldLength() %></td><td><%= f.getIsMayNull() == 1 ? "是" : "否" %></td>
<td><%= "1".equals(f.getIsSysField()) ? "是" : "" %></td><td><%= StringTools.htmlText(f.getAddRule()) %></td><td><%= StringTools.htmlText(f.getCodeItem()) %></td>
<td><%= f.isInTable() ? "是" : "否" %></td>
<td><a href="GetModTableField.pfm?id=<%= f.getId() %>&amp;tableId=<%= tableId %>" target="work">修改</a>
<a href="DeleteTableField.pfm?id=<%= f.getId() %>&amp;tableId=<%= tableId %>" target="work" onclick="return confirm('确定删除该字段吗？');">删除</a></td></tr>
<% } %>
</table>
<form method="post" action="CopyFieldToTable.pfm">
<input type="hidden" name="tableId" value="<%= tableId %>">
从其他表复制字段（字段ID，逗号分隔）<input type="text" name="fieldIds" size="20"> <input type="submit" value="复制">
</form>
<iframe name="work" width="100%" height="360" frameborder="0"></iframe>
<script type="text/javascript">
// called by the results of adding (a), changing (m), deleting (d) and ordering (s) fields
function doRefresh(type) {
	location = "ListTableField.pfm?tableId=<%= tableId %>";
}
</script>
</body>
</html>
