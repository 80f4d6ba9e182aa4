<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.Template,net.sylaria.util.StringTools" %>
<%-- ListTemplate.view (TemplateManageAction, ListTemplate.pfm?classId=): the templates of a class (templates,
     Template[] or null; classId). Each leads to its designer (templatedefine/TemplateDefineMain.pfm?temp_Id=), its
     compiling (templatedefine/GenerateSystem.pfm?temp_Id=), its settings (GetModTemplate.pfm?temp_Id=) and, for query
     and statistics templates, its query list (SetQueryList.pfm?temp_Id=); the
     checked ones (temp_Ids) are exported (ExportTemplate.jsp), copied (CopyTemplate.pfm, classId) or deleted
     (DeleteTemplate.pfm). --%>
<%
	Template[] templates = (Template[]) request.getAttribute("templates");
	String classId = (String) request.getAttribute("classId");
	String base = request.getContextPath() + "/sysadmin/";
	String[][] types = { {"q","查询"}, {"e","编辑"}, {"v","浏览"}, {"s","统计"}, {"f","框架"}, {"m","混合编辑"}, {"r","执行"} };
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>模板列表</title>
</head>
<body>
<h3>模板列表</h3>
<p><a href="<%= base %>ShowAddTemplate.pfm?classId=<%= classId %>">新增模板</a></p>
<form name="frm" method="post" action="<%= base %>DeleteTemplate.pfm">
<input type="hidden" name="classId" value="<%= classId %>">
<table border="1" cellspacing="0" cellpadding="3">
<tr><th></th><th>编号</th><th>模板名称</th><th>类型</th><th>状态</th><th>操作</th></tr>
<% if (templates != null) for (int i = 0; i < templates.length; i++) {
	Template t = templates[i];
	String type = t.getAccessMethod();
	for (int j = 0; j < types.length; j++) if (types[j][0].equals(t.getAccessMethod())) type = types[j][1]; %>
<tr>
<td><input type="checkbox" name="temp_Ids" value="<%= t.getTemp_Id() %>"></td>
<td><%= t.getTemp_Id() %></td>
<td><%= StringTools.htmlText(t.getTemplateName()) %></td>
<td><%= type %></td>
<td><%= t.getStatus() == 1 ? "已编译" : "未编译" %></td>
<td><a href="<%= base %>templatedefine/TemplateDefineMain.pfm?temp_Id=<%= t.getTemp_Id() %>" target="_blank">设计</a>
<a href="<%= base %>templatedefine/GenerateSystem.pfm?temp_Id=<%= t.getTemp_Id() %>" target="_blank">编译</a>
<a href="<%= base %>GetModTemplate.pfm?temp_Id=<%= t.getTemp_Id() %>">属性</a>
<% if ("q".equals(t.getAccessMethod()) || "s".equals(t.getAccessMethod())) { %><a href="<%= base %>SetQueryList.pfm?temp_Id=<%= t.getTemp_Id() %>" target="_blank">查询列表</a><% } %>
<a href="<%= base %>templatedefine/GetTemplateFieldForSort.pfm?temp_Id=<%= t.getTemp_Id() %>" target="_blank" onclick="return sortFields(this)">字段排序</a>
<% if (t.getStatus() == 1) { %><a href="<%= request.getContextPath() %>/engine/gettemplate.jsp?temp_Id=<%= t.getTemp_Id() %>" target="_blank">打开</a><% } %></td>
</tr>
<% } %>
</table>
<p>
<input type="button" value="删除" onclick="if (confirm('确定删除选中的模板吗？')) { this.form.action='<%= base %>DeleteTemplate.pfm'; this.form.submit(); }">
<input type="button" value="导出" onclick="this.form.action='<%= base %>ExportTemplate.jsp'; this.form.submit();">
复制到分类编号<input type="text" name="toClassId" size="4" value="<%= classId %>">
<input type="button" value="复制" onclick="this.form.action='<%= base %>CopyTemplate.pfm?classId=' + this.form.toClassId.value; this.form.classId.disabled = true; this.form.submit(); this.form.classId.disabled = false;">
</p>
</form>
<script type="text/javascript">
// the sorting runs in the console's dialog (its result calls refresh of the caller) where the top window has one
function sortFields(a) {
	if (!top.DIALOG_WIN) return true;
	top.DIALOG_WIN.open("模板字段排序", window, a.href);
	return false;
}
function refresh() {
	location.reload();
}
</script>
</body>
</html>
