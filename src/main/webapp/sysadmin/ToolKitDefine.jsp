<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- ToolKitDefine.view (PublishManagerAction, ToolKitDefine.pfm): the sites (orgTree, rows [id,0,"ftpName"], root
     [0,-1,"站点列表"]; check). Choosing one lists its toolkits (ShowToolKitList.pfm?siteId=) in the frame. --%>
<%
	String orgTree = (String) request.getAttribute("orgTree");
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>工具箱定义</title>
<script type="text/javascript" src="<%= base %>js/tree.js"></script>
</head>
<body>
<h2>工具箱定义</h2>
<p><a href="<%= base %>PublishManager.pfm">网站发布</a>　<a href="<%= base %>webSiteDefine.pfm">站点定义</a>　<a href="<%= base %>AddWebToolKit.pfm" target="toolFrame">新增工具箱</a></p>
<table>
<tr>
<td valign="top" width="240"><div id="tree"></div></td>
<td valign="top"><iframe name="toolFrame" id="toolFrame" width="700" height="480" frameborder="0"></iframe></td>
</tr>
</table>
<script type="text/javascript">
var orgTree = <%= orgTree == null ? "[]" : orgTree %>;
drawTree("tree", orgTree, function(id, name) {
	if (id != "0")
		document.getElementById("toolFrame").src = "<%= base %>ShowToolKitList.pfm?siteId=" + id;
});
</script>
</body>
</html>
