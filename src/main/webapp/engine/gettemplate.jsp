<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%--
显示模板（表单或页面）：temp_Id、edittype（0 新建，1 修改）、querystring（记录条件）。
--%><%
	out.clear();
	net.gartania.engine.TemplateEngine.getInstance().showTemplate(application, request, response);
%>
