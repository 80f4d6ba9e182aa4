<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.sylaria.util.StringTools" %>
<%-- SysResMaintain.view (SysResoueceDefineAction, SysResMaintain.pfm?id= / ?action=add, and SysResMainSubmit.pfm): one
     include address (resDetail, String[] {Inc_Id, UrlName, ClassName, Url}, with isCanModify) or an empty one in add
     mode (action "add"); sysClass (the classes, rows ["n","0","class"]) to choose a class; sysResource (after a
     change: the new tree, so the main page is reloaded). Posted to SysResMainSubmit.pfm (actionType add / update /
     delete, id, cnName, className, url). --%>
<%
	String[] res = (String[]) request.getAttribute("resDetail");
	Object sysClass = request.getAttribute("sysClass");
	boolean changed = request.getParameter("actionType") != null;
	String base = request.getContextPath() + "/sysadmin/templatedefine/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>系统资源</title>
<script type="text/javascript" src="<%= request.getContextPath() %>/sysadmin/js/tree.js"></script>
</head>
<body>
<h3><%= res == null ? "新增系统资源" : "修改系统资源" %></h3>
<form name="frm" method="post" action="<%= base %>SysResMainSubmit.pfm">
<input type="hidden" name="actionType" value="<%= res == null ? "add" : "update" %>">
<input type="hidden" name="id" value="<%= res == null ? "" : res[0] %>">
<table>
<tr><td>名称</td><td><input type="text" name="cnName" size="30" value="<%= res == null ? "" : StringTools.toHtmlElementValue(res[1]) %>"></td></tr>
<tr><td>分类</td><td><input type="text" name="className" size="30" value="<%= res == null ? "" : StringTools.toHtmlElementValue(res[2]) %>">（可在下面的分类中选择）</td></tr>
<tr><td>地址</td><td><input type="text" name="url" size="50" value="<%= res == null ? "" : StringTools.toHtmlElementValue(res[3]) %>"></td></tr>
</table>
<div id="tree"></div>
<p><input type="submit" value="保存">
<% if (res != null && request.getAttribute("isCanModify") != null) { %><input type="button" value="删除" onclick="if (confirm('确定删除该资源吗？')) { this.form.actionType.value='delete'; this.form.submit(); }"><% } %></p>
</form>
<script type="text/javascript">
drawTree("tree", <%= sysClass == null ? "[]" : sysClass %>, function(id, name) {
	if (id != "0") document.frm.className.value = name;
});
<% if (changed) { %>if (window.parent != window) window.parent.location = "<%= base %>SysResDefineMain.pfm";<% } %>
</script>
</body>
</html>
