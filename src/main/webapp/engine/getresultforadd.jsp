<%@ page contentType="text/xml; charset=UTF-8" pageEncoding="UTF-8"
	import="java.sql.Connection,net.gartania.engine.*,net.sylaria.common.Operator" %><%--
新建表单的数据岛：引用其他表的字段（Add_FieldAlias）按 temp_Id、querystring 取值（XML）。
--%><%
	out.clear();
	out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	DataEngine de = DataEngine.getInstance();
	Template template = null;
	try {
		template = de.getTemplate(request);
	} catch (Exception ex) {
	}
	if (template == null) {
		out.print("<Error>" + de.getErrorMessage(1) + "</Error>");
		return;
	}
	CommonTemplatePara para = new CommonTemplatePara(template);
	para.setEditType(0);
	para.setQueryString(request.getParameter("querystring"));
	Operator op = (Operator) session.getAttribute("user_Info");
	Connection conn = null;
	try {
		conn = DataEngine.getConnection(template);
		String xml = de.readUserXMLData(request, conn, template, para, op == null ? null : op.getUserOrgId());
		// 一条记录：<root><record>字段元素</record></root>；拒绝或出错时为 <Deny>、<Error>
		out.print(xml.startsWith("<Deny>") || xml.startsWith("<Error>") ? xml : "<root><record>" + xml + "</record></root>");
	} catch (Exception ex) {
		out.print("<Error>" + net.sylaria.util.StringTools.toHtmlElementValue(ex.getMessage()) + "</Error>");
	} finally {
		DataEngine.closeConnection(conn);
	}
%>
