<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.sylaria.common.PageObjectBean,net.zalrovia.eo.FieldVerifyBean,net.sylaria.util.StringTools" %>
<%-- ShowFieldVerifyList.view (AssistantManagerAction, ListFieldVerifyDefine.pfm?pageNumber=): one page of the
     user field check rules. Attribute: fieldVerifyList (PageObjectBean of FieldVerifyBean[], null list when
     empty). Links: AddFieldVerify.jsp (the new rule's form), ShowFieldVerify.pfm?id=, DeleteFieldVerify.pfm
     (Id: the chosen ids joined by ","), ListImpFieldVerify.pfm (fileName: a database configuration file
     under WEB-INF) to import rules from another database. --%>
<%
	PageObjectBean pob = (PageObjectBean) request.getAttribute("fieldVerifyList");
	FieldVerifyBean[] fvs = pob == null ? null : (FieldVerifyBean[]) pob.getListObject();
	int page_ = pob == null ? 1 : pob.getCurrentPage();
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>自定义字段校验规则</title>
</head>
<body>
<h3>自定义字段校验规则</h3>
<p><a href="<%= base %>ShowFieldVerifyDefine.pfm?type=-1">返回校验规则</a> | <a href="<%= base %>AddFieldVerify.jsp">新增校验规则</a></p>
<form method="post" action="<%= base %>DeleteFieldVerify.pfm" onsubmit="return join(this)">
<input type="hidden" name="Id" value="">
<table border="1" cellspacing="0">
<tr><th></th><th>ID</th><th>规则名称</th><th>类型</th><th>适用字段类型</th><th>语法</th><th>出错提示</th><th></th></tr>
<% for (int i = 0; fvs != null && i < fvs.length; i++) { FieldVerifyBean f = fvs[i]; %>
<tr><td><input type="checkbox" class="pick" value="<%= f.getId() %>"></td><td><%= f.getId() %></td><td><%= StringTools.htmlText(f.getRuleName()) %></td>
<td><%= f.getRuleType() == 2 ? "正则表达式" : "函数" %></td><td><%= f.getApplyFieldType() %></td><td><%= StringTools.htmlText(f.getGrammar()) %></td>
<td><%= StringTools.htmlText(f.getErrorAlertMsg()) %></td><td><a href="<%= base %>ShowFieldVerify.pfm?id=<%= f.getId() %>">修改</a></td></tr>
<% } %>
</table>
<p><input type="submit" value="删除选中的规则"></p>
</form>
<% if (pob != null) { %>
<p>共 <%= pob.getTotalRecordCount() %> 条，第 <%= page_ %>/<%= pob.getTotalPage() %> 页
<% if (!pob.isFirstPage()) { %><a href="<%= base %>ListFieldVerifyDefine.pfm?pageNumber=<%= page_ - 1 %>">上一页</a><% } %>
<% if (!pob.isLastPage()) { %><a href="<%= base %>ListFieldVerifyDefine.pfm?pageNumber=<%= page_ + 1 %>">下一页</a><% } %></p>
<% } %>
<form method="post" action="<%= base %>ListImpFieldVerify.pfm">
从其他数据库导入：配置文件（WEB-INF下）<input type="text" name="fileName" size="30"> <input type="submit" value="选择">
</form>
<script type="text/javascript">
function join(form) {
	var boxes = document.querySelectorAll("input.pick"), ids = [];
	for (var i = 0; i < boxes.length; i++)
		if (boxes[i].checked)
			ids.push(boxes[i].value);
	if (ids.length == 0 || !confirm("确定删除选中的校验规则吗？"))
		return false;
	form.Id.value = ids.join(",");
	return true;
}
</script>
</body>
</html>
