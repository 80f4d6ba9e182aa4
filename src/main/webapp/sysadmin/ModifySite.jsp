<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.bradevo.eo.WebSiteDefineBean,net.sylaria.util.StringTools" %>
<%-- ModifySite.view (PublishManagerAction, ShowWebSite.pfm?siteId=): a site (oneSiteList, WebSiteDefineBean), posted
     to ModifyWebSite.pfm (siteId and the fields of AddSite); DeleteSite.pfm?siteId= removes it. --%>
<% WebSiteDefineBean s = (WebSiteDefineBean) request.getAttribute("oneSiteList");
	String base = request.getContextPath() + "/sysadmin/"; %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>修改站点</title>
</head>
<body>
<h3>修改站点</h3>
<% if (s == null) { %><p>站点不存在</p><% } else { %>
<form method="post" action="<%= base %>ModifyWebSite.pfm">
<input type="hidden" name="siteId" value="<%= s.getId() %>">
<%@ include file="SiteFields.jspf" %>
<p><input type="submit" value="保存">
<input type="button" value="删除" onclick="if (confirm('确定删除该站点吗？')) location='<%= base %>DeleteSite.pfm?siteId=<%= s.getId() %>'">
<a href="<%= base %>webSiteDefine.pfm">返回</a></p>
</form>
<% } %>
</body>
</html>
