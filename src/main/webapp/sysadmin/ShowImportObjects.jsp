<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- ShowImportObjects.view (TemplateManageAction, ShowImportObjects.pfm?type=): the imports, the back link of the
     imports from another platform database (type 2: tables). From an XML file: templates (emptytemplatedefine.jsp)
     and codes (emptycodedefine.jsp); from the database of a configuration file under WEB-INF (fileName): tables
     (ListImpTable.pfm), HTML units (templatedefine/SelectImpHtmlUnitClass.pfm), query lists
     (ShowImpQueryListClass.pfm) and field checks (ListImpFieldVerify.pfm). --%>
<%
	String type = (String) request.getAttribute("type");
	String base = request.getContextPath() + "/sysadmin/";
	// {type, label, URL under /sysadmin/ that takes fileName}
	String[][] imports = {
		{ "2", "数据表", "ListImpTable.pfm" },
		{ "3", "HTML单元", "templatedefine/SelectImpHtmlUnitClass.pfm" },
		{ "4", "查询列表", "ShowImpQueryListClass.pfm" },
		{ "5", "字段校验规则", "ListImpFieldVerify.pfm" } };
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>导入</title>
</head>
<body>
<h3>导入</h3>
<p><a href="<%= base %>SystemMain.view">返回首页</a></p>
<h4>从XML文件导入</h4>
<p><a href="<%= base %>emptytemplatedefine.jsp">导入模板</a>　<a href="<%= base %>emptycodedefine.jsp">导入数据字典</a></p>
<h4>从其他平台数据库导入</h4>
<form method="get" name="frm" action="<%= base %>ListImpTable.pfm">
<p>配置文件(WEB-INF下)：<input type="text" name="fileName" size="30"></p>
<p>导入对象：<% for (int i = 0; i < imports.length; i++) { %>
<label><input type="radio" name="importObject" value="<%= base + imports[i][2] %>"<%= imports[i][0].equals(type) || (i == 0 && "".equals(type)) ? " checked" : "" %> onclick="this.form.action=this.value"><%= imports[i][1] %></label>
<% } %></p>
<p><input type="submit" value="下一步" onclick="var r=this.form.importObject; for (var i=0;i<r.length;i++) if (r[i].checked) this.form.action=r[i].value;"></p>
</form>
</body>
</html>
