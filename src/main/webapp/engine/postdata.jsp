<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="net.gartania.engine.DataEngine,net.gartania.engine.common.MessageObject" %><%--
表单提交：temp_Id、action_Type（0 新建，1 修改，2 删除）及表单字段（可带上传文件），结果由 message.jsp 显示。
--%><%
	MessageObject mo = DataEngine.getInstance().doPost(application, request, response);
	if (mo.getCode() != 0 || (request.getAttribute("message") == null
			&& request.getAttribute("javascript") == null && request.getAttribute("forward_url") == null)) {
		request.setAttribute("message", mo.getMessage());
	}
	request.getRequestDispatcher("message.jsp").forward(request, response);
%>
