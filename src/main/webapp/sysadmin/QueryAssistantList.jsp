<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.sylaria.common.PageObjectBean,net.zalrovia.eo.QueryAssisBean,net.sylaria.util.StringTools" %>
<%-- QueryAssistantList.view (AssistantManagerAction, QueryAssistantList.pfm?pageNumber=): one page of query
     assistants. Attribute: assis (PageObjectBean of QueryAssisBean[], null list when empty). A new assistant
     is posted to AddQueryAssistant.pfm (assisName, description) and an assistant is shown for change
     (ShowQueryAssistant.pfm?id=) in the frame below; deleting (DeleteQueryAssistant.pfm?id=) and the
     assistant's items (ListCustomTempQueryItem.pfm?id=) open in this window. --%>
<%
	PageObjectBean pob = (PageObjectBean) request.getAttribute("assis");
	QueryAssisBean[] qabs = pob == null ? null : (QueryAssisBean[]) pob.getListObject();
	int page_ = pob == null ? 1 : pob.getCurrentPage();
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>查询助手</title>
</head>
<body>
<h3>查询助手</h3>
<p><a href="<%= base %>SystemMain.view">返回首页</a> | <a href="<%= base %>QueryAssistantList.pfm?pageNumber=<%= page_ %>">刷新</a></p>
<table border="1" cellspacing="0">
<tr><th>ID</th><th>助手名称</th><th>模板ID</th><th>说明</th><th></th></tr>
<% for (int i = 0; qabs != null && i < qabs.length; i++) { QueryAssisBean q = qabs[i]; %>
<tr><td><%= q.getId() %></td><td><%= StringTools.htmlText(q.getAssisName()) %></td><td><%= q.getTempId() %></td>
<td><%= StringTools.htmlText(q.getDescription()) %></td>
<td><a href="<%= base %>ShowQueryAssistant.pfm?id=<%= q.getId() %>" target="assisFrame">修改</a>
<a href="<%= base %>ListCustomTempQueryItem.pfm?id=<%= q.getId() %>">查询项</a>
<a href="<%= base %>DeleteQueryAssistant.pfm?id=<%= q.getId() %>" onclick="return confirm('确定删除该查询助手吗？')">删除</a></td></tr>
<% } %>
</table>
<% if (pob != null) { %>
<p>共 <%= pob.getTotalRecordCount() %> 条，第 <%= page_ %>/<%= pob.getTotalPage() %> 页
<% if (!pob.isFirstPage()) { %><a href="<%= base %>QueryAssistantList.pfm?pageNumber=<%= page_ - 1 %>">上一页</a><% } %>
<% if (!pob.isLastPage()) { %><a href="<%= base %>QueryAssistantList.pfm?pageNumber=<%= page_ + 1 %>">下一页</a><% } %></p>
<% } %>
<h4>新增查询助手</h4>
<form method="post" action="<%= base %>AddQueryAssistant.pfm" target="assisFrame">
<p>助手名称：<input type="text" name="assisName" size="30"> 说明：<input type="text" name="description" size="40"> <input type="submit" value="保存"></p>
</form>
<iframe name="assisFrame" width="640" height="240" frameborder="0"></iframe>
</body>
</html>
