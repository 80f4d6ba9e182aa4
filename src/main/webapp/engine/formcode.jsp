<%@ page contentType="text/xml; charset=UTF-8" pageEncoding="UTF-8"
	import="net.gartania.engine.control.unit.CodeEditListUnit,net.sylaria.util.StringTools" %><%--
代码编辑列表（CodeEditListComponent 编辑方式 6，sinc/formcode.js）的辅助菜单项：tid（模板ID）、cid（部件名）。
输出 <items><item code="数值" name="名称"/>...</items>；部件不存在或出错时没有 item。
--%><%
	out.clear();
	String[][] items = null;
	String tid = request.getParameter("tid");
	if (StringTools.isInteger(tid))
		items = CodeEditListUnit.getListItems(Integer.parseInt(tid), request.getParameter("cid"), request);
	out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?><items>");
	for (int i = 0; items != null && i < items.length; i++)
		out.print("<item code=\"" + StringTools.toXmlString(items[i][0]) + "\" name=\"" + StringTools.toXmlString(items[i][1]) + "\"/>");
	out.print("</items>");
%>
