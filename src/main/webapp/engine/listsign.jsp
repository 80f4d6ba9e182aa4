<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.ArrayList,net.gartania.engine.manager.AppDataManager,net.sylaria.common.Operator,net.sylaria.util.StringTools" %><%--
签名意见下拉菜单（SignComponent，showmenu=1）中的常用意见：p（流程ID）。点选一条时调用表单页中
<部件名>_setAssign(对象)，部件名取自表单页的 __signMenu（"<部件名>_menu"）。
--%><%
	Operator op = (Operator) session.getAttribute("user_Info");
	ArrayList list = AppDataManager.getOpinionDic(op, request.getParameter("p"));
%><html>
<head><meta charset="UTF-8"><title>常用意见</title></head>
<body style="margin:2px;font-size:13px">
<% for (int i = 0; i < list.size(); i++) { %>
<div style="cursor:pointer" onclick="assign(this)"><%= StringTools.toHtmlString(((String[]) list.get(i))[1]) %></div>
<% } %>
<script type="text/javascript">
function assign(o) {
	var name = parent.__signMenu ? parent.__signMenu.replace(/_menu$/, "") : null;
	if (name && parent[name + "_setAssign"]) parent[name + "_setAssign"](o);
}
</script>
</body>
</html>
