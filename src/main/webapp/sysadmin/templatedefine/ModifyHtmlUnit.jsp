<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.templatedefine.eo.HtmlUnit,net.sylaria.util.StringTools" %>
<%-- ModifyHtmlUnit.view (HtmlUnitAction, ShowHtmlUnit.pfm?id=&type=): an HTML unit (html, HtmlUnit), posted to
     ModifyHtmlUnit.pfm (id, classId, type, unitName, description, unitContent; the action has escaped the content); CompileHtmlUnit.pfm?id= compiles
     the saved content, CompileItemHtmlUnit.pfm (id, unitContent) the content in the form. --%>
<%
	HtmlUnit html = (HtmlUnit) request.getAttribute("html");
	String base = request.getContextPath() + "/sysadmin/templatedefine/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>修改HTML单元</title>
</head>
<body>
<form name="frm" method="post" action="<%= base %>ModifyHtmlUnit.pfm">
<input type="hidden" name="id" value="<%= html.getId() %>">
<input type="hidden" name="classId" value="<%= html.getClassId() %>">
<input type="hidden" name="type" value="<%= html.getType() %>">
<p><%= HtmlUnit.getHtmlUnitTypeName(html.getType() + "") %>　编号<%= html.getId() %>　<%= html.getState() == 1 ? "已编译（" + html.getTokenNumber() + "个标记）" : "未编译" %></p>
<p>名称<input type="text" name="unitName" size="40" value="<%= StringTools.toHtmlElementValue(html.getUnitName()) %>"></p>
<p>说明<input type="text" name="description" size="60" value="<%= StringTools.toHtmlElementValue(html.getDescription()) %>"></p>
<p>内容<br><textarea name="unitContent" rows="14" cols="80"><%= html.getContent() %></textarea></p>
<p><input type="submit" value="保存">
<input type="button" value="编译" onclick="location='<%= base %>CompileHtmlUnit.pfm?id=<%= html.getId() %>'">
<input type="button" value="编译当前内容" onclick="this.form.action='<%= base %>CompileItemHtmlUnit.pfm'; this.form.submit();"></p>
</form>
</body>
</html>
