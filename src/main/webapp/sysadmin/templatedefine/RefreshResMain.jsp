<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- RefreshResMain.view (ResFileMannageAction, CreateDirectory / RenameDirectory / DeleteDirectory.pfm): the result of
     a directory change (message, back_url "ListResFileMain.pfm", isRename, fileTree): shows the message, then
     reloads the resource page. --%>
<%
	Object message = request.getAttribute("message");
	Object backUrl = request.getAttribute("back_url");
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>资源文件管理</title>
</head>
<body>
<p id="message"><%= message == null ? "操作成功" : message %></p>
<p><a id="back_url" href="<%= request.getContextPath() %>/sysadmin/templatedefine/<%= backUrl == null ? "ListResFileMain.pfm" : backUrl %>">返回</a></p>
<% if (message == null) { %><script type="text/javascript">location = document.getElementById("back_url").href;</script><% } %>
</body>
</html>
