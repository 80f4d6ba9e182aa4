<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="net.gartania.db.OfficeManager,net.gartania.db.eo.ElecStamp,net.garvolor.y9.util.Y9Base64,net.sylaria.common.Operator,net.sylaria.util.StringTools" %><%--
当前用户的手写签名：显示现有签名（/engine/showsignimg.jsp），POST（multipart：guid（为空时新建）、signName 及签名图片）保存签名。
OfficeManager 按 GBK 读取表单字段，所以表单以 GBK 提交。
--%><%
	out.clear();
	OfficeManager om = new OfficeManager();
	Operator op = (Operator) session.getAttribute("user_Info");
	String message = null;
	if (op == null) {
		message = "系统超时，请重新登录访问";
	} else if ("POST".equalsIgnoreCase(request.getMethod())) {
		String code = om.savePicuteSign(request);
		message = "0".equals(code) ? "签名文件为空" : ("1".equals(code) ? "系统超时，请重新登录访问" : "成功保存手写签名");
	}
	ElecStamp sign = op == null ? null : om.getPicuteSign(request);
%><html>
<head><meta charset="UTF-8"><title>手写签名</title></head>
<body>
<% if (message != null) { %><p id="message"><%= message %></p><% } %>
<% if (sign != null) { %>
<p id="sign"><%= StringTools.toHtmlString(sign.getStampName()) %><br>
<img src="<%= request.getContextPath() %>/engine/showsignimg.jsp?id=<%= Y9Base64.encode(op.getUserId()).replace('+', '|') %>"></p>
<% } %>
<% if (op != null) { %>
<form method="post" enctype="multipart/form-data" accept-charset="GBK" action="picturesign.jsp">
<input type="hidden" name="guid" value="<%= sign == null ? "" : StringTools.toHtmlString(sign.getGuid()) %>">
签名名称：<input type="text" name="signName" value="<%= sign == null ? "" : StringTools.toHtmlString(sign.getStampName()) %>">
签名图片：<input type="file" name="signFile">
<input type="submit" value="保存">
</form>
<% } %>
</body>
</html>
