<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.sylaria.common.Operator" %>
<%-- SystemMain.view: the console's home after login (session attribute user_Info), with the first page of
     each console job. --%>
<%
	Operator op = (Operator) session.getAttribute("user_Info");
	String base = request.getContextPath() + "/sysadmin/";
	// {label, URL under /sysadmin/}, grouped by job; null label = group heading in the URL
	String[][] jobs = {
		{ null, "组织与用户" },
		{ "组织管理", "ManageOrganize.pfm" },
		{ "用户管理", "UserManager.pfm" },
		{ null, "角色" },
		{ "角色分类", "ManageRoleClass.pfm" },
		{ "角色管理", "RoleManager.pfm" },
		{ "角色一览", "ManageRole.pfm" },
		{ "角色成员", "RoleUserManager.pfm" },
		{ null, "资源与授权" },
		{ "资源管理", "ResourceManager.pfm" },
		{ "资源权限类型", "ResourceRightTypeManage.pfm" },
		{ "资源授权", "GrantResourceRight.pfm" },
		{ "角色维护授权", "GrantRoleMaintMain.pfm" },
		{ null, "数据" },
		{ "数据表管理", "ListTable.pfm" },
		{ "导入外部数据表", "ListDataSource.pfm" },
		{ "数据字典", "CodeManage.pfm" },
		{ null, "表单模板" },
		{ "模板分类", "TemplateClassManage.pfm" },
		{ "模板管理", "TemplateManage.pfm" },
		{ "导入模板与代码", "ShowImportObjects.pfm" },
		{ "HTML单元", "TemplateClassManage.pfm?type=1" },
		{ "资源文件", "templatedefine/ListResFileMain.pfm" },
		{ "系统资源定义", "templatedefine/SysResDefineMain.pfm" },
		{ null, "查询" },
		{ "查询列表分类", "QueryListClassManage.pfm" },
		{ "查询列表", "QueryListManage.pfm" },
		{ "查询助手", "QueryAssistantList.pfm" },
		{ "字段校验规则", "ListFieldVerifyDefine.pfm" },
		{ null, "发布" },
		{ "网站发布", "PublishManager.pfm" },
		{ "网站定义", "webSiteDefine.pfm" },
		{ "工具箱定义", "ToolKitDefine.pfm" },
		{ null, "系统" },
		{ "系统配置", "ShowCurrentConfig.pfm" },
	};
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>系统管理</title>
</head>
<body>
<% if (op == null) { %>
<p>系统超时，请<a href="<%= base %>Default.jsp">重新登录</a>！</p>
<% } else { %>
<h2>系统管理</h2>
<p>当前用户：<span id="username"><%= op.getUserName() %></span>　<a href="<%= base %>Default.jsp">重新登录</a></p>
<%	for (int i = 0; i < jobs.length; i++) {
		if (jobs[i][0] == null) { %>
<h3><%= jobs[i][1] %></h3>
<%		} else { %>
<a href="<%= base + jobs[i][1] %>"><%= jobs[i][0] %></a>&nbsp;
<%		}
	}
} %>
</body>
</html>
