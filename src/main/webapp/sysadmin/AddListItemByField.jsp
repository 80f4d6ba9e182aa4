<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- AddListItemByField.view (ListItemManagerAction, CreateListItemByField.pfm, in the frame of
     ListListItem.view): the list items have been made from the table fields. Attributes: listId, classId.
     The item list (ListListItem.pfm) is shown again. --%>
<%
	String listId = String.valueOf(request.getAttribute("listId"));
	String classId = String.valueOf(request.getAttribute("classId"));
	String base = request.getContextPath() + "/sysadmin/";
	String url = base + "ListListItem.pfm?listId=" + listId + "&classId=" + classId;
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>生成列表项</title>
</head>
<body>
<p id="message">成功添加查询列表字段</p>
<p><a id="back_url" href="<%= url %>" target="_parent">返回列表项</a></p>
<script type="text/javascript">
if (parent != window && parent.doRefresh)
	parent.doRefresh('s');
</script>
</body>
</html>
