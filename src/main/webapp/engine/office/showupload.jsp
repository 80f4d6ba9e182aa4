<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="net.sylaria.util.StringTools" %><%--
上载 Office 文档：地址参数 pguid（所属表单记录）、tid（模板ID）。GET 显示上载表单，POST（multipart）由 OfficeManager 保存。
--%><%
	out.clear();
	String pguid = StringTools.ifNull(request.getParameter("pguid"));
	String tid = StringTools.ifNull(request.getParameter("tid"));
	String result = null;
	boolean posted = "POST".equalsIgnoreCase(request.getMethod());
	if (posted) {
		if (session.getAttribute("user_Info") == null) {
			result = "系统超时，请重新登录访问";
		} else {
			try {
				result = new net.gartania.db.OfficeManager().uploadFile(request);
			} catch (Exception ex) {
				result = StringTools.toJavaScript(ex.getMessage());
			}
		}
	}
%><html>
<head><meta charset="UTF-8"><title>上载文件</title></head>
<body>
<% if (posted) { %>
<p id="message"><%= result == null ? "文件上载成功" : StringTools.toHtmlString(result) %></p>
<script type="text/javascript">
<% if (result == null) { %>try { if (parent != window) parent.location.reload(); else if (window.opener) window.opener.location.reload(); } catch (e) {}
<% } else { %>alert("<%= result.replace("</", "<\\/") %>");
<% } %></script>
<% } else { %>
<form method="post" enctype="multipart/form-data"
	action="showupload.jsp?pguid=<%= java.net.URLEncoder.encode(pguid, "UTF-8") %>&tid=<%= java.net.URLEncoder.encode(tid, "UTF-8") %>">
文件：<input type="file" name="file"> <input type="submit" value="上载">
</form>
<% } %>
</body>
</html>
