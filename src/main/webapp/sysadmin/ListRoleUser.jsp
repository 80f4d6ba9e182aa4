<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.sylaria.common.PageObjectBean,net.zalrovia.eo.RoleMember,net.sylaria.util.StringTools,java.net.URLEncoder" %>
<%-- ListRoleUser.view (RoleUserManagerAction, ListRoleUser.pfm?roleId=&roleName=&pageNumber=): one page of a
     role's members. Attributes: userList (PageObjectBean of RoleMember[]), roleId, roleName. Links:
     ShowAddRoleUser.pfm?roleId= (a window of its own, whose result reloads this page) and
     DeleteRoleUser.pfm (roleId, roleName, loginId). --%>
<%
	PageObjectBean pob = (PageObjectBean) request.getAttribute("userList");
	RoleMember[] members = pob == null ? null : (RoleMember[]) pob.getListObject();
	String roleId = StringTools.ifNull((String) request.getAttribute("roleId"));
	if (!roleId.matches("\\d+"))
		roleId = "";
	String roleName = StringTools.ifNull((String) request.getAttribute("roleName"));
	String roleNameUrl = URLEncoder.encode(roleName, "UTF-8");
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>角色成员</title>
</head>
<body>
<h3>角色“<%= StringTools.toHtmlElementValue(roleName) %>”的成员</h3>
<p><a href="#" onclick="window.open('<%= base %>ShowAddRoleUser.pfm?roleId=<%= roleId %>', 'addRoleUser', 'width=760,height=560'); return false;">添加成员</a></p>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>序号</th><th>姓名</th><th>登录帐号</th><th>所属组织</th><th>操作</th></tr>
<% if (members != null) for (int i = 0; i < members.length; i++) { %>
<tr>
<td><%= pob.getSequence(i + 1) %></td>
<td><%= StringTools.toHtmlElementValue(members[i].getUserName()) %></td>
<td class="loginId"><%= StringTools.toHtmlElementValue(members[i].getLoginId()) %></td>
<td><%= StringTools.toHtmlElementValue(members[i].getHierarchyName()) %></td>
<td><a href="<%= base %>DeleteRoleUser.pfm?roleId=<%= roleId %>&roleName=<%= roleNameUrl %>&loginId=<%= URLEncoder.encode(StringTools.ifNull(members[i].getLoginId()), "UTF-8") %>" onclick="return confirm('确定从角色中移除该成员吗？')">移除</a></td>
</tr>
<% } %>
</table>
<% if (pob != null) { String fn = "location='" + base + "ListRoleUser.pfm?roleId=" + roleId + "&roleName=" + roleNameUrl + "&pageNumber=#ID'"; %>
<p>共<%= pob.getTotalRecordCount() %>条　第<%= pob.getCurrentPage() %>/<%= pob.getTotalPage() %>页　
<%= pob.getFirstPageHtml("首页", fn) %> <%= pob.getPreviousPageHtml("上一页", fn) %>
<%= pob.getNextPageHtml("下一页", fn) %> <%= pob.getLastPageHtml("末页", fn) %></p>
<% } %>
</body>
</html>
