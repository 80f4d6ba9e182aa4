<%@ page pageEncoding="UTF-8" %><%--
电子印章文件（签章控件 AddSecSignFromURL 读取）：guid（ElectronicStamp_sys 中的印章）。
--%><%
	out.clear();
	new net.gartania.db.OfficeManager().showStampFile(request, response);
%>
