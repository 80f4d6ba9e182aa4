<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- CodeManage.view (CodeManagerAction, CodeManage.pfm): the data dictionary (CodeTree). Rows: the root
     [0,-1,"代码项列表","table","table1",0,]; a department code table [itemTable,0,name,table,itemTable,0] and its
     codes [id,itemTable,name,itemTable,1]; the common codes [100,0,"通用代码","","",0], a common code register
     [alias,100,name,table,itemTable,2] and its classes [guid,alias,name,table,itemTable,3]. The lists open in
     the frame "work"; the class form (CodeClassAction.pfm) posts there too and reloads this page. --%>
<%
	Object codeTree = request.getAttribute("CodeTree");
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>数据字典</title>
<script type="text/javascript" src="js/tree.js"></script>
<script type="text/javascript" src="js/dialog.js"></script>
</head>
<body>
<h3>数据字典</h3>
<p><a href="SystemMain.view" target="_top">返回首页</a></p>
<table width="100%"><tr valign="top">
<td width="30%"><div id="tree"></div>
<form name="classForm" method="post" action="CodeClassAction.pfm" target="work" style="display:none">
<b id="classTitle"></b><br>
<input type="hidden" name="actionType" value="1">
<input type="hidden" name="alias" value="">
<input type="hidden" name="guid" value="">
分类名称 <input type="text" name="className" size="15">
<input type="button" id="btnAdd" value="新增分类" onclick="classAction(1)">
<input type="button" id="btnUpdate" value="修改分类" onclick="classAction(2)">
<input type="button" id="btnDelete" value="删除分类" onclick="if (confirm('确定删除该分类吗？')) classAction(3)">
<a id="lnkOrder" href="#" target="work">分类排序</a>
</form>
</td>
<td><iframe name="work" width="100%" height="600" frameborder="0"></iframe></td>
</tr></table>
<script type="text/javascript">
function layer(row) {
	return row.length == 5 ? row[4] : row[5];
}
function q(v) {
	return encodeURIComponent(v);
}
function classAction(type) {
	document.classForm.actionType.value = type;
	document.classForm.submit();
}
function showClassForm(row, level) {
	var f = document.classForm;
	f.style.display = "block";
	document.getElementById("classTitle").innerHTML = "";
	document.getElementById("classTitle").appendChild(document.createTextNode(row[2]));
	var alias = level == 2 ? row[0] : row[1];
	f.alias.value = alias;
	f.guid.value = level == 3 ? row[0] : "";
	f.className.value = level == 3 ? row[2] : "";
	document.getElementById("btnAdd").style.display = level == 2 ? "" : "none";
	document.getElementById("btnUpdate").style.display = level == 3 ? "" : "none";
	document.getElementById("btnDelete").style.display = level == 3 ? "" : "none";
	document.getElementById("lnkOrder").href = "ListCodeClassOrder.pfm?alias=" + q(alias);
}
drawTree("tree", <%= codeTree == null ? "null" : codeTree %>, function(id, name, row) {
	var level = layer(row), work = frames["work"];
	if (level == 1) {
		work.location = "ListCode.pfm?tableName=" + q(row[3]) + "&id=" + q(id);
	} else if (level == 2) {
		showClassForm(row, 2);
		work.location = "GetCommonCode.pfm?tableName=" + q(row[3]) + "&itemTableName=" + q(row[4]) + "&alias=" + q(id);
	} else if (level == 3) {
		showClassForm(row, 3);
		work.location = "GetCommonCode.pfm?tableName=" + q(row[3]) + "&itemTableName=" + q(row[4]) + "&alias=" + q(row[1]) + "&guid=" + q(id);
	}
});
</script>
</body>
</html>
