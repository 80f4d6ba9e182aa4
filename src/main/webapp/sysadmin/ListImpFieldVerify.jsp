<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.sylaria.common.PageObjectBean,net.zalrovia.eo.FieldVerifyBean,net.sylaria.util.StringTools" %>
<%-- ListImpFieldVerify.view (AssistantManagerAction, ListImpFieldVerify.pfm?fileName=&pageNumber=): one page
     of the user field check rules of another database (the configuration file fileName under WEB-INF).
     Attributes: fieldVerifyList (PageObjectBean of FieldVerifyBean[]), fileName. The chosen rules are posted
     to ImportFieldVerify.pfm (fileName, id: the ids joined by ",", importMethod: 1 keeps the source ids). --%>
<%
	PageObjectBean pob = (PageObjectBean) request.getAttribute("fieldVerifyList");
	FieldVerifyBean[] fvs = pob == null ? null : (FieldVerifyBean[]) pob.getListObject();
	int page_ = pob == null ? 1 : pob.getCurrentPage();
	String fileName = String.valueOf(request.getAttribute("fileName"));
	String base = request.getContextPath() + "/sysadmin/";
	String pageUrl = base + "ListImpFieldVerify.pfm?fileName=" + java.net.URLEncoder.encode(fileName, "UTF-8") + "&amp;pageNumber=";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>导入字段校验规则</title>
</head>
<body>
<h3>导入字段校验规则：<%= StringTools.htmlText(fileName) %></h3>
<p><a href="<%= base %>ListFieldVerifyDefine.pfm">返回规则列表</a></p>
<form method="post" action="<%= base %>ImportFieldVerify.pfm" onsubmit="return join(this)">
<input type="hidden" name="fileName" value="<%= StringTools.toHtmlElementValue(fileName) %>">
<input type="hidden" name="id" value="">
<table border="1" cellspacing="0">
<tr><th></th><th>ID</th><th>规则名称</th><th>类型</th><th>语法</th></tr>
<% for (int i = 0; fvs != null && i < fvs.length; i++) { FieldVerifyBean f = fvs[i]; %>
<tr><td><input type="checkbox" class="pick" value="<%= f.getId() %>"></td><td><%= f.getId() %></td><td><%= StringTools.htmlText(f.getRuleName()) %></td>
<td><%= f.getRuleType() == 2 ? "正则表达式" : "函数" %></td><td><%= StringTools.htmlText(f.getGrammar()) %></td></tr>
<% } %>
</table>
<p><label><input type="checkbox" name="importMethod" value="1">保留原ID（覆盖本地同ID的规则）</label> <input type="submit" value="导入"></p>
</form>
<% if (pob != null) { %>
<p>共 <%= pob.getTotalRecordCount() %> 条，第 <%= page_ %>/<%= pob.getTotalPage() %> 页
<% if (!pob.isFirstPage()) { %><a href="<%= pageUrl %><%= page_ - 1 %>">上一页</a><% } %>
<% if (!pob.isLastPage()) { %><a href="<%= pageUrl %><%= page_ + 1 %>">下一页</a><% } %></p>
<% } %>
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
