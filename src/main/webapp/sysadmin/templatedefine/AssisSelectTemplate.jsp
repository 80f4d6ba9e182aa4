<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- AssisSelectTemplate.view (AssisCustomAction, AssisSelectTemplate.pfm): the template classes (orgTree, rows
     [id,"parentId","name"]; check). Choosing a class lists its templates (/sysadmin/ListTemplate.pfm?classId=) in the
     frame; the template id typed or picked goes to setValue of the caller. --%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>选择模板</title>
<script type="text/javascript" src="<%= request.getContextPath() %>/sysadmin/js/tree.js"></script>
<script type="text/javascript" src="<%= request.getContextPath() %>/sysadmin/templatedefine/js/assis.js"></script>
</head>
<body>
<h3>选择模板</h3>
<table><tr>
<td valign="top" width="240"><div id="tree"></div></td>
<td valign="top"><iframe name="listFrame" id="listFrame" width="560" height="360" frameborder="0"></iframe></td>
</tr></table>
<p>模板编号<input type="text" id="tempId" size="8"> <input type="button" value="确定" onclick="if (document.getElementById('tempId').value != '') returnValue(document.getElementById('tempId').value)"></p>
<script type="text/javascript">
drawTree("tree", <%= request.getAttribute("orgTree") == null ? "[]" : request.getAttribute("orgTree") %>, function(id) {
	if (id != "0") document.getElementById("listFrame").src = "<%= request.getContextPath() %>/sysadmin/ListTemplate.pfm?classId=" + id;
});
</script>
</body>
</html>
