<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- SysResDefineMain.view (SysResoueceDefineAction, SysResDefineMain.pfm): the CSS and script addresses that templates
     include (sysResource: rows ["c<n>","0","class",""] for the classes and [Inc_Id,"c<n>","name","url"] for the
     addresses, root [0,-1,"系统资源",""]). Choosing an address opens SysResMaintain.pfm?id= in the frame, a class or
     the root opens it in add mode (action=add). --%>
<%
	Object treeValue = request.getAttribute("sysResource");
	String sysResource = treeValue == null ? null : treeValue.toString();
	String base = request.getContextPath() + "/sysadmin/templatedefine/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>系统资源定义</title>
<script type="text/javascript" src="<%= request.getContextPath() %>/sysadmin/js/tree.js"></script>
</head>
<body>
<h2>系统资源定义</h2>
<p><a href="<%= request.getContextPath() %>/sysadmin/SystemMain.view">返回首页</a></p>
<table>
<tr>
<td valign="top" width="320"><div id="tree"></div></td>
<td valign="top"><iframe name="resFrame" id="resFrame" width="640" height="420" frameborder="0" src="<%= base %>SysResMaintain.pfm?action=add"></iframe></td>
</tr>
</table>
<script type="text/javascript">
var sysResource = <%= sysResource == null ? "[]" : sysResource %>;
drawTree("tree", sysResource, function(id, name) {
	document.getElementById("resFrame").src = "<%= base %>SysResMaintain.pfm?" + (id == "0" || id.charAt(0) == "c" ? "action=add" : "id=" + id);
});
</script>
</body>
</html>
