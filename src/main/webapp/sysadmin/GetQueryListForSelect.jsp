<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.QueryList,net.sylaria.util.StringTools" %>
<%-- GetQueryListForSelect.view (QueryListManagerAction, GetQueryListForSelect.pfm?classId=): the query
     lists of a class to pick one, inside the frame of SetQueryList.view or SelectQueryList.view. Attributes:
     qls (QueryList[], null when there are none), classId. A pick calls chooseList(id, name) of the parent
     page. --%>
<%
	QueryList[] qls = (QueryList[]) request.getAttribute("qls");
	String selected = request.getParameter("id");
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>选择查询列表</title>
</head>
<body>
<% if (qls == null) { %><p>该分类下没有查询列表</p><% } %>
<% for (int i = 0; qls != null && i < qls.length; i++) { QueryList ql = qls[i]; %>
<label><input type="radio" name="listId" value="<%= ql.getId() %>"<%= String.valueOf(ql.getId()).equals(selected) ? " checked" : "" %>
 onclick="parent.chooseList('<%= ql.getId() %>', '<%= StringTools.toJavaScript(StringTools.htmlText(ql.getListName())) %>')">
<%= ql.getId() %> <%= StringTools.htmlText(ql.getListName()) %></label><br>
<% } %>
</body>
</html>
