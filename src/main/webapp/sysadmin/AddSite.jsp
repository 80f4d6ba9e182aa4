<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.bradevo.eo.WebSiteDefineBean,net.sylaria.util.StringTools" %>
<%-- AddSite.view (PublishManagerAction, AddWebSite.pfm): the form of a new site, posted to AddSite.pfm (ftpName,
     ftpAddress, ftpType, ftpPath, ftpUser, ftpPWD, homepageTemplate, htmlfile, imagePath, houreGap, minuteGap; the
     checkboxes timeIssue, autoIssue). --%>
<% WebSiteDefineBean s = null; %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>新增站点</title>
</head>
<body>
<h3>新增站点</h3>
<form method="post" action="<%= request.getContextPath() %>/sysadmin/AddSite.pfm">
<%@ include file="SiteFields.jspf" %>
<p><input type="submit" value="保存"> <a href="<%= request.getContextPath() %>/sysadmin/webSiteDefine.pfm">返回</a></p>
</form>
</body>
</html>
