<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%--
删除 Office 文档：guid（只删未提交的文档，FileStatus='0'）。在小窗口中打开，删除后刷新打开它的表单并关闭。
--%><%
	out.clear();
	boolean ok = new net.gartania.db.OfficeManager().deleteFile(request);
%><html>
<head><meta charset="UTF-8"><title>删除文档</title></head>
<body>
<p id="message"><%= ok ? "文档已删除" : "文档删除失败" %></p>
<script type="text/javascript">
<% if (!ok) { %>alert("文档删除失败");
<% } %>try { if (window.opener) { window.opener.location.reload(); window.close(); } } catch (e) {}
</script>
</body>
</html>
