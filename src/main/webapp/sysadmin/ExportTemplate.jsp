<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.sql.Connection,java.util.ArrayList,net.sylaria.common.ConnectionManager,net.sylaria.common.Operator,net.zalrovia.impexp.TemplateExpParser,net.zalrovia.impexp.ExportObject,net.sylaria.util.StringTools" %>
<%-- The export of the templates checked in ListTemplate (temp_Ids): TemplateExpParser collects what they depend on
     (template classes, tables, query lists and their classes, HTML units and their classes); the checked ones
     are posted with the templates to DownloadTemplate.jsp (temp_Ids, tcList, db, list, cList, unit, cUnit, codes: left out when empty, for an empty code fails the whole export),
     where ExportImport.downloadTemplate writes the file. --%>
<%
	Operator opt = (Operator) session.getAttribute("user_Info");
	String[] ids = request.getParameterValues("temp_Ids");
	String message = null;
	TemplateExpParser parser = null;
	if (opt == null)
		message = "系统超时，请重新登录访问！";
	else if (!opt.isSuperAdminUser())
		message = "当前用户没有此操作权限！";
	else if (ids == null || ids.length == 0)
		message = "未选择指定的模板";
	else {
		Connection conn = null;
		try {
			conn = ConnectionManager.getInstance().getConnection();
			parser = new TemplateExpParser(conn);
			for (int i = 0; i < ids.length; i++) {
				if (!StringTools.isInteger(ids[i])) {
					message = "非法的模板ID号";
					break;
				}
				parser.parseResources(Integer.parseInt(ids[i]));
			}
		} finally {
			ConnectionManager.close(conn);
		}
	}
	if (message != null) {
		request.setAttribute("message", message);
%><jsp:forward page="Message.jsp"/><%
		return;
	}
	// {parameter name, title, the collected objects}
	Object[][] groups = {
		{ "tcList", "模板分类", parser.getTemplateClass() },
		{ "db", "数据表", parser.getDbList() },
		{ "cList", "查询列表分类", parser.getQueryClassList() },
		{ "list", "查询列表", parser.getQueryList() },
		{ "cUnit", "HTML单元分类", parser.getUnitClassList() },
		{ "unit", "HTML单元", parser.getUnitList() } };
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>导出模板</title>
</head>
<body>
<h3>导出模板</h3>
<form method="post" action="DownloadTemplate.jsp" onsubmit="if (this.codes.value.replace(/\s/g, '') == '') this.codes.disabled = true;">
<p>模板：<% for (int i = 0; i < ids.length; i++) { %><input type="hidden" name="temp_Ids" value="<%= ids[i] %>"><%= ids[i] %> <% } %></p>
<% for (int g = 0; g < groups.length; g++) { ArrayList list = (ArrayList) groups[g][2]; %>
<p><%= groups[g][1] %>：<br>
<% for (int i = 0; i < list.size(); i++) { ExportObject o = (ExportObject) list.get(i); %>
<label><input type="checkbox" name="<%= groups[g][0] %>" value="<%= StringTools.toHtmlElementValue(o.getId()) %>" checked><%= StringTools.htmlText(o.getName()) %></label><br>
<% } %></p>
<% } %>
<p>数据字典（每行一个）：<br><textarea name="codes" rows="3" cols="40"></textarea></p>
<p><input type="submit" value="导出"></p>
</form>
</body>
</html>
