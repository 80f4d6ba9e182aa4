<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.QueryList,net.sylaria.util.StringTools" %>
<%-- ModifyQueryList.view (QueryListManagerAction, GetModifyQueryList.pfm?classId=&id=, in the dialog): a
     query list's form, posted to ModifyQueryList.pfm (id, classId, ListName, memo, styleSheet, sortFields,
     style, attachHtml, pageSize, isShowTitleName, isShowSequence, paginationId). Attributes: queryList
     (QueryList), orgTree (the classes, rows [id,"parentId","name"]), check, classId, id. --%>
<%
	QueryList ql = (QueryList) request.getAttribute("queryList");
	String orgTree = (String) request.getAttribute("orgTree");
	String classId = String.valueOf(ql.getClassId());
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>修改查询列表</title>
<script type="text/javascript" src="<%= base %>js/tree.js"></script>
</head>
<body>
<h3>修改查询列表</h3>
<form method="post" action="<%= base %>ModifyQueryList.pfm">
<input type="hidden" name="id" value="<%= ql.getId() %>">
<input type="hidden" name="classId" id="classId" value="<%= classId %>">
<p>所属分类：<span id="className"></span>（在下面的分类树中选择）</p>
<div id="tree"></div>
<p>列表名称：<input type="text" name="ListName" size="40" value="<%= StringTools.toHtmlElementValue(ql.getListName()) %>"></p>
<p>显示方式*：<select name="style"><option value="">请选择</option><option value="0"<%= ql.getStyle() == 0 ? " selected" : "" %>>不分页</option><option value="1"<%= ql.getStyle() == 1 ? " selected" : "" %>>分页</option></select>
每页行数：<input type="text" name="pageSize" size="4" value="<%= ql.getPageSize() %>">
分页单元ID：<input type="text" name="paginationId" size="4" value="<%= ql.getPaginationId() %>"></p>
<p>显示标题：<select name="isShowTitleName"><option value="1">是</option><option value="0"<%= ql.getIsShowTitleName() == 0 ? " selected" : "" %>>否</option></select>
显示序号：<select name="isShowSequence"><option value="0">否</option><option value="1"<%= ql.getShowSequence() == 1 ? " selected" : "" %>>是</option></select></p>
<p>排序字段：<input type="text" name="sortFields" size="40" value="<%= StringTools.toHtmlElementValue(ql.getSortFields()) %>"></p>
<p>样式表：<br><textarea name="styleSheet" rows="3" cols="60"><%= StringTools.htmlText(ql.getStyleSheet()) %></textarea></p>
<p>附加HTML：<br><textarea name="attachHtml" rows="3" cols="60"><%= StringTools.htmlText(ql.getAttachHtml()) %></textarea></p>
<p>说明：<input type="text" name="memo" size="60" value="<%= StringTools.toHtmlElementValue(ql.getMemo()) %>"></p>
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
