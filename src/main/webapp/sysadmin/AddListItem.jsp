<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- AddListItem.view (ListItemManagerAction, GetAddListItem.pfm?listId=&classId=, in the frame of
     ListListItem.view): the form of a new list item, posted to AddListItem.pfm (listId, classId, fieldId,
     fieldAlias, listItemName, formControl, noWrap, showZeroValue, url, linkTarget, roleId, linkRoleId,
     statMethod). Attributes: listId, classId. fieldId, formControl and statMethod are required numbers (an
     empty one fails the save); the success calls parent.doRefresh('s'). SelectTableFields.pfm (opened in a
     window) hands "alias.field" to setValue here. --%>
<%
	String listId = String.valueOf(request.getAttribute("listId"));
	String classId = String.valueOf(request.getAttribute("classId"));
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>新增列表项</title>
</head>
<body>
<h4>新增列表项</h4>
<form method="post" action="<%= base %>AddListItem.pfm">
<input type="hidden" name="listId" value="<%= listId %>">
<input type="hidden" name="classId" value="<%= classId %>">
<p>标题：<input type="text" name="listItemName" size="30"></p>
<p>字段别名：<input type="text" name="fieldAlias" id="fieldAlias" size="30"> <a href="#" onclick="window.open('<%= base %>SelectTableFields.pfm', 'selectField', 'width=500,height=400'); return false;">选择字段</a>
字段ID*：<input type="text" name="fieldId" size="6" value="0"></p>
<p>表单控件*：<input type="text" name="formControl" size="4" value="0">（0为无）
统计方式*：<select name="statMethod"><option value="0">无</option><option value="1">计数</option><option value="2">求和</option></select></p>
<p>不换行：<select name="noWrap"><option value="0">否</option><option value="1">是</option></select>
显示零值：<select name="showZeroValue"><option value="0">否</option><option value="1">是</option></select></p>
<p>链接：<input type="text" name="url" size="50"> 目标窗口：<input type="text" name="linkTarget" size="10"></p>
<p>查看角色：<input type="text" name="roleId" size="30"> 链接角色：<input type="text" name="linkRoleId" size="30"></p>
<p><input type="submit" value="保存"></p>
</form>
<script type="text/javascript">
function setValue(value) {
	document.getElementById("fieldAlias").value = value.split(",")[0];
}
</script>
</body>
</html>
