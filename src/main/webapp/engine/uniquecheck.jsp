<%@ page contentType="text/plain; charset=UTF-8" pageEncoding="UTF-8" import="net.gartania.engine.TemplateEngine" %><%--
字段唯一值检查（校验规则 $10(o)，sinc/validInput.js 的 uniquecheck 调用）：tid（模板ID）、fid（模板字段ID）、v（输入值）。
已有相同记录或出错时输出提示文字，否则输出空。
--%><%
	out.clear();
	String message = TemplateEngine.getInstance().isUniqueRecord(request);
	out.print(message == null ? "" : message);
%>
