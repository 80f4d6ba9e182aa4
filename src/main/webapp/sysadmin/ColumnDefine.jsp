<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- ColumnDefine.view (PublishManagerAction, PublishManager.pfm): the resources (columns) to publish (orgTree, rows
     [id,"parentId","name"], root [0,-1,"资源列表"]; check, message). Choosing one opens its publishing settings
     (ShowColumn.pfm?id=&itemName=) in the frame. Also links the sites (webSiteDefine.pfm) and toolkits
     (ToolKitDefine.pfm). --%>
<%
	String orgTree = (String) request.getAttribute("orgTree");
	Object message = request.getAttribute("message");
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>网站发布</title>
<script type="text/javascript" src="<%= base %>js/tree.js"></script>
</head>
<body>
<h2>网站发布</h2>
<p><a href="<%= base %>SystemMain.view">返回首页</a>　<a href="<%= base %>webSiteDefine.pfm">站点定义</a>　<a href="<%= base %>ToolKitDefine.pfm">工具箱定义</a></p>
<% if (message != null) { %><p><%= message %></p><% } %>
<table>
<tr>
<td valign="top" width="280"><div id="tree"></div></td>
<td valign="top"><iframe name="columnFrame" id="columnFrame" width="700" height="480" frameborder="0"></iframe></td>
</tr>
</table>
<script type="text/javascript">
var orgTree = <%= orgTree == null ? "[]" : orgTree %>;
drawTree("tree", orgTree, function(id, name) {
	if (id != "0")
		document.getElementById("columnFrame").src = "<%= base %>ShowColumn.pfm?id=" + id + "&itemName=" + encodeURIComponent(name);
});
</script>
</body>
</html>
