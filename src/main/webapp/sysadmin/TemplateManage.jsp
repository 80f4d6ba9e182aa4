<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- TemplateManage.view (TemplateManageAction, TemplateManage.pfm): the template classes (orgTree, rows
     [id,"parentId","name"], root [0,-1,"模板分类列表"]); choosing one lists its templates (ListTemplate.pfm?classId=)
     in the frame. Also the page that a template import returns to. --%>
<%
	String orgTree = (String) request.getAttribute("orgTree");
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>模板管理</title>
<script type="text/javascript" src="<%= base %>js/tree.js"></script>
<script type="text/javascript" src="<%= base %>js/dialog.js"></script>
</head>
<body>
<h2>模板管理</h2>
<p><a href="<%= base %>SystemMain.view">返回首页</a>　<a href="<%= base %>TemplateClassManage.pfm">模板分类管理</a>　<a href="<%= base %>emptytemplatedefine.jsp">导入模板</a></p>
<table>
<tr>
<td valign="top" width="280"><div id="tree"></div></td>
<td valign="top"><iframe name="listFrame" id="listFrame" width="760" height="520" frameborder="0"></iframe></td>
</tr>
</table>
<script type="text/javascript">
var orgTree = <%= orgTree == null ? "[]" : orgTree %>;
drawTree("tree", orgTree, function(id, name) {
	if (id != "0")
		document.getElementById("listFrame").src = "<%= base %>ListTemplate.pfm?classId=" + id;
});
</script>
</body>
</html>
