<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.sylaria.common.PageObjectBean,net.zalrovia.eo.Role,net.sylaria.util.StringTools" %>
<%-- ListRole.view (RoleManagerAction, ListRole.pfm?roleClassId=&pageNumber=): one page of the roles of a role
     class. Attributes: roleList (PageObjectBean of Role[]; the list puts the class path in description), roleClassId. Links: ShowAddRole.pfm,
     SeeRole.pfm, GetModRole.pfm and DeleteRole.pfm (roleClassId, roleId). --%>
<%
	PageObjectBean pob = (PageObjectBean) request.getAttribute("roleList");
	Role[] roles = pob == null ? null : (Role[]) pob.getListObject();
	String roleClassId = StringTools.toHtmlElementValue(StringTools.ifNull((String) request.getAttribute("roleClassId")));
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>角色列表</title>
</head>
<body>
<h3>角色列表</h3>
<p><a href="<%= base %>ShowAddRole.pfm?roleClassId=<%= roleClassId %>">新增角色</a></p>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>序号</th><th>角色名称</th><th>所属分类</th><th>操作</th></tr>
<% if (roles != null) for (int i = 0; i < roles.length; i++) {
	String key = "roleClassId=" + roleClassId + "&roleId=" + roles[i].getRoleId(); %>
<tr>
<td><%= pob.getSequence(i + 1) %></td>
<td class="roleName"><%= StringTools.toHtmlElementValue(roles[i].getRoleName()) %></td>
<td><%= StringTools.toHtmlElementValue(roles[i].getDescription()) %></td>
<td><a href="<%= base %>SeeRole.pfm?<%= key %>">查看</a>
<a href="<%= base %>GetModRole.pfm?<%= key %>">修改</a>
<a href="<%= base %>DeleteRole.pfm?<%= key %>" onclick="return confirm('确定删除该角色吗？')">删除</a></td>
</tr>
<% } %>
</table>
<% if (pob != null) { String fn = "location='" + base + "ListRole.pfm?roleClassId=" + roleClassId + "&pageNumber=#ID'"; %>
<p>共<%= pob.getTotalRecordCount() %>条　第<%= pob.getCurrentPage() %>/<%= pob.getTotalPage() %>页　
<%= pob.getFirstPageHtml("首页", fn) %> <%= pob.getPreviousPageHtml("上一页", fn) %>
<%= pob.getNextPageHtml("下一页", fn) %> <%= pob.getLastPageHtml("末页", fn) %></p>
<% } %>
</body>
</html>
