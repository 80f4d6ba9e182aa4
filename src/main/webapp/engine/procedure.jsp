<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%--
无表字段的部件表单的提交（如登录、修改口令）：temp_Id，由部件自己输出结果。
--%><%
	out.clear();
	net.gartania.engine.DataEngine.getInstance().doPostWithNoField(application, request, response);
%>
