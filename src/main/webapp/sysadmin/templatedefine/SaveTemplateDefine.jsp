<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- SaveTemplateDefine.view (TemplateDefineAction, SaveTemplateDefine.pfm): the result of saving a template's fields
     and components. Attributes: errorMsg (on failure), autoclosedialog (on success). --%>
<%
	Object errorMsg = request.getAttribute("errorMsg");
	Object autoClose = request.getAttribute("autoclosedialog");
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>保存模板定制</title>
</head>
<body>
<p id="message"><%= errorMsg == null ? "成功保存模板定制" : errorMsg %></p>
<% if (autoClose != null) { %><script type="text/javascript">setTimeout(function() { if (window.opener) window.close(); }, <%= Integer.parseInt(autoClose.toString().trim()) %>);</script><% } %>
</body>
</html>
