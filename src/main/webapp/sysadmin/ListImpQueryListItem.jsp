<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.QueryList,net.sylaria.util.StringTools" %>
<%-- ListImpQueryListItem.view (QueryListManagerAction, ListImpQueryListItem.pfm?fileName=&classId=): the
     query lists of a class of another database. Attribute: qls (QueryList[], null when there are none). The
     chosen ones are posted to ImportQueryList.pfm (fileName, classId: the local class to import into, id:
     the ids joined by ",", importMethod: 1 keeps the source ids). --%>
<%
	QueryList[] qls = (QueryList[]) request.getAttribute("qls");
	String fileName = request.getParameter("fileName");
	String toClassId = request.getParameter("toClassId");
	if (toClassId == null || !toClassId.matches("\\d+"))
		toClassId = request.getParameter("classId");
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>选择要导入的查询列表</title>
</head>
<body>
<form method="post" action="<%= base %>ImportQueryList.pfm" target="_top" onsubmit="return join(this)">
<input type="hidden" name="fileName" value="<%= StringTools.toHtmlElementValue(fileName) %>">
<input type="hidden" name="id" value="">
<table border="1" cellspacing="0">
<tr><th></th><th>ID</th><th>列表名称</th><th>说明</th></tr>
<% for (int i = 0; qls != null && i < qls.length; i++) { QueryList ql = qls[i]; %>
<tr><td><input type="checkbox" class="pick" value="<%= ql.getId() %>"></td><td><%= ql.getId() %></td>
<td><%= StringTools.htmlText(ql.getListName()) %></td><td><%= StringTools.htmlText(ql.getMemo()) %></td></tr>
<% } %>
</table>
<p>导入到本地分类ID：<input type="text" name="classId" size="6" value="<%= StringTools.toHtmlElementValue(toClassId) %>">
<label><input type="checkbox" name="importMethod" value="1">保留原ID（覆盖本地同ID的查询列表）</label>
<input type="submit" value="导入"></p>
</form>
<script type="text/javascript">
function join(form) {
	var boxes = document.querySelectorAll("input.pick"), ids = [];
	for (var i = 0; i < boxes.length; i++)
		if (boxes[i].checked)
			ids.push(boxes[i].value);
	form.id.value = ids.join(",");
	return true;
}
</script>
</body>
</html>
