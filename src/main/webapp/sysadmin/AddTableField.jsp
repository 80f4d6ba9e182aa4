<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.sylaria.util.StringTools" %>
<%-- AddTableField.view (TableFieldManagerAction, ShowAddTableField.pfm?tableId=): a new field of the table
     tableId. Posts AddNewTableField.pfm; the type is completed there with length and precision
     (e.g. VARCHAR(20), FLOAT(10,2)). --%>
<%
	String tableId = StringTools.htmlText(String.valueOf(request.getAttribute("tableId")));
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>新增字段</title>
</head>
<body>
<h4>新增字段</h4>
<form method="post" action="AddNewTableField.pfm">
<input type="hidden" name="tableId" value="<%= tableId %>">
<table>
<tr><td>字段名（英文）</td><td><input type="text" name="eglFieldName" size="30"></td></tr>
<tr><td>中文名</td><td><input type="text" name="cnFieldName" size="30"></td></tr>
<tr><td>类型</td><td><select name="fieldType">
<option value="VARCHAR">文本(VARCHAR)</option><option value="INT">整数(INT)</option><option value="FLOAT">浮点(FLOAT)</option>
<option value="DATE">日期(DATE)</option><option value="DATETIME">时间(DATETIME)</option><option value="LONGDATE">长时间(LONGDATE)</option>
<option value="TEXT">长文本(TEXT)</option><option value="BLOB">二进制(BLOB)</option></select></td></tr>
<tr><td>长度</td><td><input type="text" name="fieldLength" size="6" value="0"></td></tr>
<tr><td>精度</td><td><input type="text" name="precision" size="6" value="0"></td></tr>
<tr><td>可为空</td><td><select name="isMayNull"><option value="1">是</option><option value="0">否</option></select></td></tr>
<tr><td>主键</td><td><select name="isSysField"><option value="0">否</option><option value="1">是</option></select></td></tr>
<tr><td>默认值</td><td><input type="text" name="defaultValue" size="30"></td></tr>
<tr><td>校验</td><td><input type="text" name="checkStr" size="30"></td></tr>
<tr><td>代码</td><td><input type="text" name="codeItem" size="30"></td></tr>
</table>
<input type="submit" value="保存">
</form>
</body>
</html>
