<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- AddQueryList.view (QueryListManagerAction, GetAddQueryList.pfm?classId=, in the dialog): the form of a
     new query list, posted to AddQueryList.pfm (classId, ListName, memo, styleSheet, sortFields, style,
     attachHtml, pageSize, isShowTitleName, isShowSequence, paginationId). Attributes: orgTree (the classes,
     rows [id,"parentId","name"]), check, classId (preselected class). style is required (an empty one
     fails the save). --%>
<%
	String orgTree = (String) request.getAttribute("orgTree");
	String classId = String.valueOf(request.getAttribute("classId"));
	if (!classId.matches("\\d+"))
		classId = "0";
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>新增查询列表</title>
<script type="text/javascript" src="<%= base %>js/tree.js"></script>
</head>
<body>
<h3>新增查询列表</h3>
<form method="post" action="<%= base %>AddQueryList.pfm">
<input type="hidden" name="classId" id="classId" value="<%= classId %>">
<p>所属分类：<span id="className"></span>（在下面的分类树中选择）</p>
<div id="tree"></div>
<p>列表名称：<input type="text" name="ListName" size="40"></p>
<p>显示方式*：<select name="style"><option value="">请选择</option><option value="0">不分页</option><option value="1">分页</option></select>
每页行数：<input type="text" name="pageSize" size="4" value="12">
分页单元ID：<input type="text" name="paginationId" size="4" value="0"></p>
<p>显示标题：<select name="isShowTitleName"><option value="1">是</option><option value="0">否</option></select>
显示序号：<select name="isShowSequence"><option value="0">否</option><option value="1">是</option></select></p>
<p>排序字段：<input type="text" name="sortFields" size="40"></p>
<p>样式表：<br><textarea name="styleSheet" rows="3" cols="60"></textarea></p>
<p>附加HTML：<br><textarea name="attachHtml" rows="3" cols="60"></textarea></p>
<p>说明：<input type="text" name="memo" size="60"></p>
<p><input type="submit" value="保存"></p>
</form>
<script type="text/javascript">
var orgTree = <%= orgTree == null ? "[]" : orgTree %>;
function setClass(id, name) {
	document.getElementById("classId").value = id;
	document.getElementById("className").innerHTML = "";
	document.getElementById("className").appendChild(document.createTextNode(name));
}
drawTree("tree", orgTree, setClass);
setClass("<%= classId %>", treeNodeName(orgTree, "<%= classId %>"));
</script>
</body>
</html>
