<%@ page contentType="text/plain; charset=UTF-8" pageEncoding="UTF-8" %><%--
Office 控件保存文档（multipart，控件的 SaveToURL 提交）：地址参数 guid（修改的文档）、pguid（所属表单记录）、tid（模板ID），
表单字段 fileName（显示的文档名）、fileType（Word.Document 或 Excel.Sheet）及文档文件。返回给控件的是结果文字。
--%><%
	out.clear();
	out.print(new net.gartania.db.OfficeManager().saveOfficeFile(request, application));
%>
