<%@ page contentType="text/xml; charset=UTF-8" pageEncoding="UTF-8" import="net.gartania.db.DataRetrieve" %><%
	// Word打印数据：temp_Id为逗号分隔的模板ID，querystring为记录条件（如 表别名.id=1）
	DataRetrieve retrieve = new DataRetrieve(request);
	out.print(retrieve.getXmlWordPrintData());
	retrieve.close();
%>
