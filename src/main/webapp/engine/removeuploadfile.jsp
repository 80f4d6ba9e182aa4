<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="net.gartania.engine.eo.UpLoadResult,net.sylaria.util.StringTools" %><%--
附件部件的移除：upFileURLdefine、fileName、id、tableId、seqIds、componentName、clallwin。
已保存的附件（带 id、tableId、seqIds）从附件表及上载目录删除；刚上载尚未保存的只删除上载目录中的文件。
本页再从父窗口的附件列表及 txt_<部件名> 中去掉该文件。
--%><%!
	private static String js(String s) {
		return StringTools.toJavaScript(s).replace("</", "<\\/");
	}
%><%
	out.clear();
	request.setCharacterEncoding("UTF-8");
	UpLoadResult ur = new UpLoadResult();
	boolean saved = StringTools.isInteger(request.getParameter("id"))
			&& StringTools.isInteger(request.getParameter("tableId"));
	if (saved) {
		ur.deleteAttachFromDb(application, request);
	} else {
		ur.deleteAttachment(application, request);
	}
	String win = request.getParameter("clallwin");
	win = "top".equals(win) ? "top" : ("opener".equals(win) ? "opener" : "parent");
	String key = saved ? request.getParameter("id") + "," + request.getParameter("tableId") + ","
			+ StringTools.ifNull(request.getParameter("seqIds")) + "," : "," + StringTools.ifNull(request.getParameter("fileName"));
%><html>
<head><meta charset="UTF-8"><title>移除文件</title></head>
<body>
<script type="text/javascript">
<%	if (ur.getCode() != 0) { %>
alert("<%= js(ur.getMessage()) %>");
<%	} else { %>
var doc = window.<%= win %>.document;
var name = "<%= js(ur.getComponentName()) %>";
var key = "<%= js(key) %>";
var list = doc.getElementById(name + "_attachmentList");
for (var i = list ? list.options.length - 1 : -1; i >= 0; i--) {
	var v = list.options[i].value;
<%		if (saved) { %>	if (v.indexOf(key) == 0) list.remove(i);
<%		} else { %>	if (v.length >= key.length && v.substring(v.length - key.length) == key) list.remove(i);
<%		} %>}
<%		if (!saved) { %>
var txt = doc.getElementById("txt_" + name);
if (txt && txt.value != "") {
	var files = txt.value.replace(/\r?\n/g, "\r\n").split("\r\n\r\n"), kept = [];
	for (var j = 0; j < files.length; j++) {
		if (files[j].indexOf("/<%= js(StringTools.ifNull(request.getParameter("fileName"))) %>,") == -1) kept.push(files[j]);
	}
	txt.value = kept.join("\r\n\r\n");
}
<%		}
	} %>
</script>
</body>
</html>
