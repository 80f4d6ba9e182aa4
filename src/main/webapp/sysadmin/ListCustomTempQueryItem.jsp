<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.CustomTempQueryBean,net.sylaria.util.StringTools" %>
<%-- ListCustomTempQueryItem.view (AssistantManagerAction, ListCustomTempQueryItem.pfm?id=): the items of
     query assistant id, each a template field paired with a query-list field. Attribute: cqbs
     (CustomTempQueryBean[], null when there are none; the first carries the template and list names). New
     pairs are posted to AddCustomTempQueryItem.pfm (id, tId: template id, qId: list id, fIds: template field
     ids, qIds: list item ids, both joined by "," in pair order), an item is removed by
     RemoveCustomTempQueryItem.pfm (id, seqId); both answer in the hidden frame with parent.refresh().
     ReturnQueryByTemplate.pfm (id, tid) binds the assistant to a compiled template and answers
     setQueryList("listId,listName") with the template's query list; SelectQueryListField.pfm?list_Id=
     (a window) hands the chosen list items to setValue. --%>
<%
	CustomTempQueryBean[] cqbs = (CustomTempQueryBean[]) request.getAttribute("cqbs");
	String id = request.getParameter("id");
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>查询助手的查询项</title>
</head>
<body>
<h3>查询助手的查询项（助手ID：<%= StringTools.htmlText(id) %>）</h3>
<p><a href="<%= base %>QueryAssistantList.pfm">返回查询助手</a></p>
<% if (cqbs != null) { %><p>模板：<%= StringTools.htmlText(cqbs[0].getTemplateName()) %>　查询列表：<%= StringTools.htmlText(cqbs[0].getQueryListName()) %></p><% } %>
<table border="1" cellspacing="0">
<tr><th>序号</th><th>模板字段</th><th>查询列表字段</th><th></th></tr>
<% for (int i = 0; cqbs != null && i < cqbs.length; i++) { CustomTempQueryBean c = cqbs[i]; %>
<tr><td><%= c.getSeqId() %></td><td><%= StringTools.htmlText(c.getTempFieldName()) %>（<%= c.getTempField_Id() %>）</td>
<td><%= StringTools.htmlText(c.getListFieldName()) %>（<%= c.getListField_Id() %>）</td>
<td><a href="<%= base %>RemoveCustomTempQueryItem.pfm?id=<%= c.getId() %>&amp;seqId=<%= c.getSeqId() %>" target="actFrame" onclick="return confirm('确定移除该查询项吗？')">移除</a></td></tr>
<% } %>
</table>
<h4>新增查询项</h4>
<form method="post" action="<%= base %>ReturnQueryByTemplate.pfm" target="actFrame">
<input type="hidden" name="id" value="<%= StringTools.toHtmlElementValue(id) %>">
<p>按模板取查询列表：模板ID <input type="text" name="tid" id="tid" size="6"> <input type="submit" value="读取"> <span id="listName"></span></p>
</form>
<form method="post" action="<%= base %>AddCustomTempQueryItem.pfm" target="actFrame">
<input type="hidden" name="id" value="<%= StringTools.toHtmlElementValue(id) %>">
<p>模板ID：<input type="text" name="tId" id="tId" size="6"> 查询列表ID：<input type="text" name="qId" id="qId" size="6"></p>
<p>模板字段ID（多个用,分隔）：<input type="text" name="fIds" size="30"></p>
<p>查询列表字段ID（与模板字段一一对应）：<input type="text" name="qIds" id="qIds" size="30">
<a href="#" onclick="window.open('<%= base %>SelectQueryListField.pfm?list_Id=' + encodeURIComponent(document.getElementById('qId').value), 'selectField', 'width=500,height=400'); return false;">选择</a></p>
<p><input type="submit" value="添加"></p>
</form>
<iframe name="actFrame" width="0" height="0" frameborder="0"></iframe>
<script type="text/javascript">
function refresh() {
	location = "<%= base %>ListCustomTempQueryItem.pfm?id=<%= StringTools.toJavaScript(id) %>";
}
function setQueryList(value) {
	var pos = value.indexOf(",");
	document.getElementById("qId").value = value.substring(0, pos);
	document.getElementById("tId").value = document.getElementById("tid").value;
	document.getElementById("listName").innerHTML = "";
	document.getElementById("listName").appendChild(document.createTextNode(value.substring(pos + 1)));
}
function setValue(value) {
	document.getElementById("qIds").value = value;
}
</script>
</body>
</html>
