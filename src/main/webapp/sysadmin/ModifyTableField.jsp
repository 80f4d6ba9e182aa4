<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.dbtable.FieldDefine,net.sylaria.util.StringTools" %>
<%-- ModifyTableField.view (TableFieldManagerAction, GetModTableField.pfm?id=&tableId=): the field "field" of the
     table tableId. Posts ModifyTableField.pfm; its type is shown without the length part (the length and
     precision come back in their own fields). --%>
<%
	FieldDefine f = (FieldDefine) request.getAttribute("field");
	String tableId = StringTools.htmlText(String.valueOf(request.getAttribute("tableId")));
	String type = f.getFieldType();
	String baseType = type.indexOf('(') >= 0 ? type.substring(0, type.indexOf('(')) : type;
	int precision = f.getPrecision();
	String[] types = { "VARCHAR", "INT", "FLOAT", "DATE", "DATETIME", "LONGDATE", "TEXT", "BLOB" };
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>修改字段</title>
</head>
<body>
<h4>修改字段</h4>
<form method="post" action="ModifyTableField.pfm">
<input type="hidden" name="tableId" value="<%= tableId %>">
<input type="hidden" name="id" value="<%= f.getId() %>">
<table>
<tr><td>字段名（英文）</td><td><input type="text" name="eglFieldName" size="30" value="<%= StringTools.htmlText(f.getEglFieldName()) %>"></td></tr>
<tr><td>中文名</td><td><input type="text" name="cnFieldName" size="30" value="<%= StringTools.htmlText(f.getCnFieldName()) %>"></td></tr>
<tr><td>类型</td><td><select name="fieldType">
<% boolean known = false;
   for (int i = 0; i < types.length; i++) { known |= types[i].equals(baseType); %><option value="<%= types[i] %>"<%= types[i].equals(baseType) ? " selected" : "" %>><%= types[i] %></option>
<% } if (!known) { %><option value="<%= StringTools.htmlText(baseType) %>" selected><%= StringTools.htmlText(baseType) %></option><% } %></select></td></tr>
<tr><td>长度</td><td><input type="text" name="fieldLength" size="6" value="<%= f.getFieldLength() %>"></td></tr>
<tr><td>精度</td><td><input type="text" name="precision" size="6" value="<%= precision %>"></td></tr>
<tr><td>可为空</td><td><select name="isMayNull"><option value="1">是</option><option value="0"<%= f.getIsMayNull() == 0 ? " selected" : "" %>>否</option></select></td></tr>
<tr><td>主键</td><td><select name="isSysField"><option value="0">否</option><option value="1"<%= "1".equals(f.getIsSysField()) ? " selected" : "" %>>是</option></select></td></tr>
<tr><td>默认值</td><td><input type="text" name="defaultValue" size="30" value="<%= StringTools.htmlText(f.getAddRule()) %>"></td></tr>
<tr><td>校验</td><td><input type="text" name="checkStr" size="30" value="<%= StringTools.htmlText(f.getCheckStr()) %>"></td></tr>
<tr><td>代码</td><td><input type="text" name="codeItem" size="30" value="<%= StringTools.htmlText(f.getCodeItem()) %>"></td></tr>
</table>
<input type="submit" value="保存">
</form>
</body>
</html>
