<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- AddTable.view (TableManagerAction, ShowAddTable.pfm): the form of a new table definition, shown in the
     dialog of ListTable. Posts AddNewTable.pfm. --%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>新增业务表</title>
</head>
<body>
<form method="post" action="AddNewTable.pfm">
<table>
<tr><td>表名（英文）</td><td><input type="text" name="eglName" size="30"></td></tr>
<tr><td>业务名称</td><td><input type="text" name="cnnName" size="30"></td></tr>
<tr><td>别名</td><td><input type="text" name="alias" size="30"></td></tr>
<tr><td>类型</td><td><select name="tabType"><option value="0">物理表</option><option value="1">逻辑视图</option></select></td></tr>
<tr><td>描述</td><td><textarea name="describle" rows="3" cols="40"></textarea></td></tr>
</table>
<input type="submit" value="保存">
</form>
</body>
</html>
