<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.sylaria.util.StringTools" %>
<%-- The form of a new HTML unit of type and class classId (request parameters, from ListHtmlUnit), posted to
     AddHtmlUnit.pfm (classId, type, unitName, description, unitContent); its result calls
     top.DIALOG_WIN._caller.goLastPage(true). --%>
<%
	String type = StringTools.ifNull(request.getParameter("type"));
	String classId = StringTools.ifNull(request.getParameter("classId"));
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>新增HTML单元</title>
</head>
<body>
<form method="post" action="<%= request.getContextPath() %>/sysadmin/templatedefine/AddHtmlUnit.pfm">
<input type="hidden" name="type" value="<%= StringTools.toHtmlElementValue(type) %>">
<input type="hidden" name="classId" value="<%= StringTools.toHtmlElementValue(classId) %>">
<p>名称<input type="text" name="unitName" size="40"></p>
<p>说明<input type="text" name="description" size="60"></p>
<p>内容<br><textarea name="unitContent" rows="14" cols="80"></textarea></p>
<p><input type="submit" value="保存"></p>
</form>
</body>
</html>
