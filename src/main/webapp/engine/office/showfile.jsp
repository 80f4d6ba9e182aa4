<%@ page pageEncoding="UTF-8" %><%--
Office 文档内容：guid（OfficeControl_sys 中的文档）；无 guid 时按 fileType（word、excel、ppt）给出新建文档的模板文件。
--%><%
	out.clear();
	new net.gartania.db.OfficeManager().showFile(request, response);
%>
