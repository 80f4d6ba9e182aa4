<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="net.gartania.engine.DataEngine,net.gartania.engine.common.MessageObject" %><%--
列表中选中记录的删除（提交到隐藏框架 frmQueryDelete）：temp_Id、fieldAlias（列表字段序号）、ids（以逗号分隔的标识）。
成功后刷新列表页，失败时提示。
--%><%
	MessageObject mo = DataEngine.getInstance().deleteDataByJob(request);
	String msg = mo.getMessage() == null ? "" : mo.getMessage();
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"></head>
<body>
<script type="text/javascript">
<% if (mo.getCode() == 0 && msg.length() == 0) { %>parent.refreshQuery();
<% } else { %>alert("<%= msg.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "").replace("\n", "\\n").replace("<br>", "\\n") %>");
<% } %>
</script>
</body>
</html>
