<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.net.URLEncoder,net.gartania.db.OfficeManager,net.gartania.db.eo.ElecStamp,net.sylaria.common.Operator,net.sylaria.common.PageObjectBean,net.sylaria.util.StringTools" %><%--
电子印章管理：owner（拥有者）、page（页号）查询印章；act=del&guid= 删除印章（超级管理员）；
act=save（multipart，地址参数 guid（为空时新建，超级管理员）、owner、name，文件为印章图片）保存印章。
--%><%!
	private static final String[] SAVE_MESSAGE = { "印章文件为空", "系统超时，请重新登录访问", "当前用户不能添加印章",
			"指定的印章不存在", "只能是印章拥有者才能修改密码", "成功保存电子印章" };
%><%
	out.clear();
	request.setCharacterEncoding("UTF-8");
	OfficeManager om = new OfficeManager();
	Operator op = (Operator) session.getAttribute("user_Info");
	String act = request.getParameter("act");
	String message = null;
	if (op == null) {
		message = "系统超时，请重新登录访问";
	} else if ("del".equals(act)) {
		message = om.removeElecStamp(request) == 0 ? "印章已删除" : "当前用户不能删除印章";
	} else if ("save".equals(act) && "POST".equalsIgnoreCase(request.getMethod())) {
		String code = om.saveStampFile(request, application);
		message = StringTools.isInteger(code) && Integer.parseInt(code) < SAVE_MESSAGE.length ? SAVE_MESSAGE[Integer.parseInt(code)] : code;
	}
	String owner = request.getParameter("owner");
	if (owner == null && op != null) owner = op.getUserId();
	int pageNum = StringTools.isInteger(request.getParameter("page")) ? Integer.parseInt(request.getParameter("page")) : 1;
	PageObjectBean po = op == null ? null : om.searchElecStamp(owner, pageNum, 20);
	ElecStamp[] stamps = po == null ? null : (ElecStamp[]) po.getListObject();
	String ownerUrl = URLEncoder.encode(StringTools.ifNull(owner), "UTF-8");
%><html>
<head><meta charset="UTF-8"><title>电子印章</title></head>
<body>
<% if (message != null) { %><p id="message"><%= StringTools.toHtmlString(message) %></p><% } %>
<form method="get" action="stamp.jsp">拥有者：<input type="text" name="owner" value="<%= StringTools.toHtmlString(StringTools.ifNull(owner)) %>"> <input type="submit" value="查询"></form>
<table id="stamps" border="1" cellspacing="0">
<tr><th>印章名称</th><th>拥有者</th><th>创建人</th><th>印章</th><th>操作</th></tr>
<% for (int i = 0; stamps != null && i < stamps.length; i++) {
	ElecStamp es = stamps[i];
	String g = URLEncoder.encode(es.getGuid(), "UTF-8"); %>
<tr><td><%= StringTools.toHtmlString(es.getStampName()) %></td><td><%= StringTools.toHtmlString(es.getOwner()) %></td>
<td><%= StringTools.toHtmlString(es.getCreator()) %></td>
<td><a href="showfile.jsp?guid=<%= g %>" target="_blank">查看</a></td>
<td><a href="stamp.jsp?act=del&guid=<%= g %>&owner=<%= ownerUrl %>" onclick="return confirm('确认删除吗？')">删除</a></td></tr>
<% } %>
</table>
<% if (po != null && po.getTotalRecordCount() > 20) { %>
<p>共 <%= po.getTotalRecordCount() %> 个印章，第 <%= pageNum %> 页
<% if (pageNum > 1) { %><a href="stamp.jsp?owner=<%= ownerUrl %>&page=<%= pageNum - 1 %>">上一页</a><% } %>
<% if (pageNum * 20 < po.getTotalRecordCount()) { %><a href="stamp.jsp?owner=<%= ownerUrl %>&page=<%= pageNum + 1 %>">下一页</a><% } %></p>
<% } %>
<h3>新建印章</h3>
<form method="post" enctype="multipart/form-data" onsubmit="this.action='stamp.jsp?act=save&owner='+encodeURIComponent(this.o.value)+'&name='+encodeURIComponent(this.n.value);">
拥有者：<input type="text" name="o" value="<%= StringTools.toHtmlString(StringTools.ifNull(owner)) %>">
印章名称：<input type="text" name="n">
印章图片：<input type="file" name="stampFile">
<input type="submit" value="保存">
</form>
</body>
</html>
