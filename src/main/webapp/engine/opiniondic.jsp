<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.ArrayList,net.gartania.engine.manager.AppDataManager,net.sylaria.common.Operator,net.sylaria.util.StringTools" %><%--
常用意见（签名意见输入时选用）：processId（流程ID，可空）；act=add（content，lc=1 时按流程保存）新增，act=del&guid= 删除本人的意见。
公共意见（UserId 为空）不能删除。点选意见时调用打开本页的窗口中的 setOpinion(内容)（有此函数时）。
--%><%
	out.clear();
	request.setCharacterEncoding("UTF-8");
	Operator op = (Operator) session.getAttribute("user_Info");
	String processId = request.getParameter("processId");
	String act = request.getParameter("act");
	if (op != null && "add".equals(act) && !StringTools.isBlankStr(request.getParameter("content"))) {
		AppDataManager.addOpinionDic(op, request.getParameter("content"), processId, request.getParameter("lc"));
	} else if (op != null && "del".equals(act)) {
		AppDataManager.deleteOpinionDic(op, request.getParameter("guid"));
	}
	ArrayList list = AppDataManager.getOpinionDic(op, processId);
	String pid = StringTools.toHtmlString(StringTools.ifNull(processId));
%><html>
<head><meta charset="UTF-8"><title>常用意见</title></head>
<body>
<% if (op == null) { %><p id="message">系统超时，请重新登录访问</p><% } %>
<ul id="opinions">
<% for (int i = 0; i < list.size(); i++) {
	String[] o = (String[]) list.get(i); %>
<li><a href="javascript:void(0)" onclick="pick(this)"><%= StringTools.toHtmlString(o[1]) %></a>
<% if (o[0] != null) { %> <a href="opiniondic.jsp?act=del&guid=<%= java.net.URLEncoder.encode(o[0], "UTF-8") %>&processId=<%= pid %>">删除</a><% } %></li>
<% } %>
</ul>
<% if (op != null) { %>
<form method="post" action="opiniondic.jsp">
<input type="hidden" name="act" value="add"><input type="hidden" name="processId" value="<%= pid %>">
<input type="text" name="content" size="40"> <label><input type="checkbox" name="lc" value="1">仅用于本流程</label>
<input type="submit" value="添加">
</form>
<% } %>
<script type="text/javascript">
function pick(a) {
	var text = a.innerText || a.textContent;
	var w = window.opener || (parent != window ? parent : null);
	if (w && w.setOpinion) w.setOpinion(text);
}
</script>
</body>
</html>
