<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.ListLinkItem,net.sylaria.util.StringTools" %>
<%-- ModifyListLinkItem.view (ListLinkItemManagerAction, GetModifyListLinkItem.pfm?listId=&listFieldId=
     &linkId=&classId=, in the frame of ListListLinkItem.view): a link parameter's form, posted to
     ModifyListLinkItem.pfm (listId, listFieldId, linkId, classId, fieldId, fieldAlias, listParamName,
     paraType). Attributes: linkItem (ListLinkItem), classId, message (when the field it refers to is gone).
     The success calls parent.refresh(). --%>
<%
	ListLinkItem l = (ListLinkItem) request.getAttribute("linkItem");
	Object message = request.getAttribute("message");
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>修改链接参数</title>
</head>
<body>
<h4>修改链接参数</h4>
<% if (message != null) { %><p><font color="red"><%= message %></font></p><% } %>
<form method="post" action="<%= base %>ModifyListLinkItem.pfm">
<input type="hidden" name="listId" value="<%= l.getListId() %>">
<input type="hidden" name="listFieldId" value="<%= l.getListFieldId() %>">
<input type="hidden" name="linkId" value="<%= l.getLinkId() %>">
<input type="hidden" name="classId" value="<%= StringTools.toHtmlElementValue(String.valueOf(request.getAttribute("classId"))) %>">
<p>参数名：<input type="text" name="listParamName" size="20" value="<%= StringTools.toHtmlElementValue(l.getListParamName()) %>"></p>
<p>字段别名：<input type="text" name="fieldAlias" size="30" value="<%= StringTools.toHtmlElementValue(l.getFieldAlias()) %>">
字段ID*：<input type="text" name="fieldId" size="6" value="<%= l.getFieldId() %>"></p>
<p>参数类型*：<input type="text" name="paraType" size="4" value="<%= l.getParaType() %>">（0为主键参数）</p>
<p><input type="submit" value="保存"></p>
</form>
</body>
</html>
