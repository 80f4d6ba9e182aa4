<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- AssisFormatTemplateField.view (AssisCustomAction, AssisFormatTemplateField.pfm?fieldDataType=): the formats for a template
     field of that data type (type, Integer; list, the formats as <option> elements; javascript); the chosen format goes
     to setValue of the caller. --%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>字段格式化</title>
<script type="text/javascript" src="<%= request.getContextPath() %>/sysadmin/templatedefine/js/assis.js"></script>
</head>
<body>
<h3>字段格式化</h3>
<%
	Object list = request.getAttribute("list");
	Object script = request.getAttribute("javascript");
%>
<p>数据类型：<%= request.getAttribute("type") %></p>
<p><select id="format" size="8" style="width:260px"><%= list == null ? "" : list %></select></p>
<p><input type="button" value="确定" onclick="var s = document.getElementById('format'); if (s.selectedIndex >= 0) returnValue(s.value, s.options[s.selectedIndex].text);"></p>
<script type="text/javascript">
<%= script == null ? "" : script %>
</script>
</body>
</html>
