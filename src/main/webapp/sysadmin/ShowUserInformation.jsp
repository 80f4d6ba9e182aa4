<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.User,net.sylaria.util.StringTools" %>
<%-- ShowUserInformation.view (UserManagerAction, ShowUserInfo.pfm?id=): a user's details, read-only.
     Attributes: userInfo (User, with the organisation's full name). The request's orgId and pageNumber lead
     back to the list. --%>
<%
	User u = (User) request.getAttribute("userInfo");
	String base = request.getContextPath() + "/sysadmin/";
	String orgId = StringTools.toHtmlElementValue(StringTools.ifNull(request.getParameter("orgId")));
	String pageNumber = StringTools.toHtmlElementValue(StringTools.ifNull(request.getParameter("pageNumber"), "1"));
	int type = u.getUserType();
	String[] typeNames = { "普通用户", "管理用户", "匿名用户", "匿名管理用户" };
	String[] sexNames = { "", "男", "女", "未知" };
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>用户信息</title>
</head>
<body>
<h3>用户信息</h3>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>姓名</th><td><%= StringTools.toHtmlElementValue(u.getName()) %></td></tr>
<tr><th>登录帐号</th><td id="loginId"><%= StringTools.toHtmlElementValue(u.getLoginid()) %></td></tr>
<tr><th>性别</th><td><%= u.getSex() >= 0 && u.getSex() < sexNames.length ? sexNames[u.getSex()] : "" %></td></tr>
<tr><th>所属组织</th><td><%= StringTools.toHtmlElementValue(u.getOrganizeFullName()) %></td></tr>
<tr><th>用户类型</th><td><%= type == -1 ? "超级管理员" : typeNames[type & 3] %></td></tr>
<tr><th>状态</th><td><%= u.getState() == 0 ? "禁用" : "有效" %></td></tr>
<tr><th>有效期至</th><td><%= StringTools.toHtmlElementValue(u.getExpireDate()) %></td></tr>
<tr><th>电子邮件</th><td><%= StringTools.toHtmlElementValue(u.getEmail()) %></td></tr>
<tr><th>联系方式</th><td><%= StringTools.toHtmlElementValue(u.getContact()) %></td></tr>
<tr><th>办公电话</th><td><%= StringTools.toHtmlElementValue(u.getOfficePhone()) %></td></tr>
<tr><th>移动电话</th><td><%= StringTools.toHtmlElementValue(u.getMobile()) %></td></tr>
<tr><th>管理权限位</th><td><%= u.getAdminRightBit() %></td></tr>
<tr><th>管理范围</th><td><%= StringTools.toHtmlElementValue(u.getAdminRange()) %></td></tr>
<tr><th>创建者</th><td><%= StringTools.toHtmlElementValue(u.getCreator()) %></td></tr>
<tr><th>创建时间</th><td><%= StringTools.toHtmlElementValue(u.getCreateTime()) %></td></tr>
<tr><th>最后登录</th><td><%= StringTools.toHtmlElementValue(u.getLastlogintime()) %></td></tr>
<tr><th>描述</th><td><%= StringTools.toHtmlString(u.getDescription()) %></td></tr>
</table>
<p><a href="<%= base %>ShowModifyUser.pfm?id=<%= u.getUserid() %>&orgId=<%= orgId %>&pageNumber=<%= pageNumber %>">修改</a>
<a href="<%= base %>ListUser.pfm?orgId=<%= orgId %>&pageNumber=<%= pageNumber %>">返回列表</a></p>
</body>
</html>
