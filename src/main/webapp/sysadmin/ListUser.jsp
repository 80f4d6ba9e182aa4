<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.sylaria.common.PageObjectBean,net.zalrovia.eo.User,net.sylaria.util.StringTools" %>
<%-- ListUser.view (UserManagerAction, ListUser.pfm and SearchUser.pfm): one page of users. Attributes:
     userList (PageObjectBean of User[]), orgId, fields (SearchUser only: the search conditions as hidden
     inputs, sent again with each page). Links: ShowUserInfo.pfm?id=, ShowModifyUser.pfm?id=,
     EmptyPassword.pfm?id=, DeleteUser.pfm?id=<login ids, comma-separated: UserManager.deleteUser reads LoginIds>. --%>
<%
	PageObjectBean pob = (PageObjectBean) request.getAttribute("userList");
	User[] users = pob == null ? null : (User[]) pob.getListObject();
	Object orgIdAttr = request.getAttribute("orgId");
	String orgId = orgIdAttr == null ? "" : StringTools.toHtmlElementValue(orgIdAttr.toString());
	String fields = (String) request.getAttribute("fields");
	String base = request.getContextPath() + "/sysadmin/";
	String query = "&orgId=" + orgId + "&pageNumber=" + (pob == null ? 1 : pob.getCurrentPage());
	String[] typeNames = { "普通用户", "管理用户", "匿名用户", "匿名管理用户" };
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>用户列表</title>
</head>
<body>
<h3>用户列表</h3>
<form id="pageForm" method="post" action="<%= base %><%= fields == null ? "ListUser.pfm" : "SearchUser.pfm" %>">
<%= fields == null ? "" : fields %>
<input type="hidden" name="orgId" value="<%= orgId %>">
<input type="hidden" name="pageNumber" id="pageNumber" value="1">
</form>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th><input type="checkbox" onclick="checkAll(this.checked)"></th><th>序号</th><th>姓名</th><th>登录帐号</th><th>所属组织</th><th>类型</th><th>状态</th><th>操作</th></tr>
<% if (users != null) for (int i = 0; i < users.length; i++) {
	User u = users[i];
	int type = u.getUserType(); %>
<tr>
<td><input type="checkbox" name="loginIds" value="<%= StringTools.toHtmlElementValue(u.getLoginid()) %>"></td>
<td><%= pob.getSequence(i + 1) %></td>
<td><%= StringTools.toHtmlElementValue(u.getName()) %></td>
<td class="loginId"><%= StringTools.toHtmlElementValue(u.getLoginid()) %></td>
<td><%= StringTools.toHtmlElementValue(u.getOrganizeFullName()) %></td>
<td><%= type == -1 ? "超级管理员" : typeNames[type & 3] %></td>
<td><%= u.getState() == 0 ? "禁用" : "有效" %></td>
<td><a href="<%= base %>ShowUserInfo.pfm?id=<%= u.getUserid() %><%= query %>">查看</a>
<a href="<%= base %>ShowModifyUser.pfm?id=<%= u.getUserid() %><%= query %>">修改</a>
<a href="<%= base %>EmptyPassword.pfm?id=<%= u.getUserid() %>" onclick="return confirm('确定将该用户的密码重置为初始密码吗？')">清空密码</a></td>
</tr>
<% } %>
</table>
<% if (pob != null) { String fn = "goPage(#ID)"; %>
<p>共<%= pob.getTotalRecordCount() %>条　第<%= pob.getCurrentPage() %>/<%= pob.getTotalPage() %>页　
<%= pob.getFirstPageHtml("首页", fn) %> <%= pob.getPreviousPageHtml("上一页", fn) %>
<%= pob.getNextPageHtml("下一页", fn) %> <%= pob.getLastPageHtml("末页", fn) %></p>
<% } %>
<p><input type="button" value="新增用户" onclick="location = '<%= base %>ShowAddUser.pfm?orgId=<%= orgId %>'">
<input type="button" value="删除选中用户" onclick="deleteUsers()"></p>
<script type="text/javascript">
function goPage(n) {
	document.getElementById("pageNumber").value = n;
	document.getElementById("pageForm").submit();
}
function checkAll(on) {
	var boxes = document.getElementsByName("loginIds");
	for (var i = 0; i < boxes.length; i++)
		boxes[i].checked = on;
}
function deleteUsers() {
	var boxes = document.getElementsByName("loginIds"), ids = [];
	for (var i = 0; i < boxes.length; i++)
		if (boxes[i].checked)
			ids.push(boxes[i].value);
	if (ids.length == 0) {
		alert("请选择要删除的用户");
		return;
	}
	if (confirm("确定删除选中的用户吗？"))
		location = "<%= base %>DeleteUser.pfm?id=" + ids.join(",");
}
</script>
</body>
</html>
