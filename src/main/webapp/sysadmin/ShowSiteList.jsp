<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.List,net.bradevo.eo.WebSiteDefineBean,net.sylaria.util.StringTools" %>
<%-- ShowSiteList.view (PublishManagerAction, webSiteDefine.pfm): the sites (allSiteList, a list of WebSiteDefineBean).
     Each opens ShowWebSite.pfm?siteId=; AddWebSite.pfm adds one; the checked ones go to DeleteSite.pfm (siteId
     "id,id"). --%>
<%
	List sites = (List) request.getAttribute("allSiteList");
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>站点定义</title>
</head>
<body>
<h3>站点定义</h3>
<p><a href="<%= base %>PublishManager.pfm">网站发布</a>　<a href="<%= base %>AddWebSite.pfm">新增站点</a>　<a href="<%= base %>ToolKitDefine.pfm">工具箱定义</a></p>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th></th><th>编号</th><th>站点名称</th><th>FTP地址</th><th>首页文件</th></tr>
<% if (sites != null) for (int i = 0; i < sites.size(); i++) { WebSiteDefineBean s = (WebSiteDefineBean) sites.get(i); %>
<tr><td><input type="checkbox" name="siteId" value="<%= s.getId() %>"></td><td><%= s.getId() %></td>
<td><a href="<%= base %>ShowWebSite.pfm?siteId=<%= s.getId() %>"><%= StringTools.htmlText(s.getFtpName()) %></a></td>
<td><%= StringTools.htmlText(s.getFtpAddress()) %></td><td><%= StringTools.htmlText(s.getHomePageFileName()) %></td></tr>
<% } %>
</table>
<p><input type="button" value="删除" onclick="del()"></p>
<script type="text/javascript">
function del() {
	var ids = [], boxes = document.getElementsByName("siteId");
	for (var i = 0; i < boxes.length; i++)
		if (boxes[i].checked) ids.push(boxes[i].value);
	if (ids.length > 0 && confirm("确定删除选中的站点吗？"))
		location = "<%= base %>DeleteSite.pfm?siteId=" + ids.join(",");
}
</script>
</body>
</html>
