<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.sylaria.util.StringTools" %>
<%-- AddListLinkItem.view (ListLinkItemManagerAction, GetAddListLinkItem.pfm?listId=&listFieldId=&classId=,
     in the frame of ListListLinkItem.view): the form of a new link parameter, posted to AddListLinkItem.pfm
     (listId, listFieldId, classId, fieldId, fieldAlias, listParamName, paraType). Attributes: listId,
     listFieldId, classId. fieldId and paraType are required numbers (an empty one fails the save); the
     success calls parent.refresh(). --%>
<%
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>新增链接参数</title>
</head>
<body>
<h4>新增链接参数</h4>
<form method="post" action="<%= base %>AddListLinkItem.pfm">
<input type="hidden" name="listId" value="<%= request.getAttribute("listId") %>">
<input type="hidden" name="listFieldId" value="<%= request.getAttribute("listFieldId") %>">
<input type="hidden" name="classId" value="<%= StringTools.toHtmlElementValue(String.valueOf(request.getAttribute("classId"))) %>">
<p>参数名：<input type="text" name="listParamName" size="20"></p>
<p>字段别名：<input type="text" name="fieldAlias" size="30"> 字段ID*：<input type="text" name="fieldId" size="6" value="0"></p>
<p>参数类型*：<input type="text" name="paraType" size="4" value="0">（0为主键参数）</p>
<p><input type="submit" value="保存"></p>
</form>
</body>
</html>
