<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="net.gartania.engine.TemplateEngine,net.gartania.engine.eo.UpLoadResult,net.sylaria.util.StringTools" %><%--
附件部件的上载：upFileURLdefine（上载目录）、componentName、clallwin、remainCount 及文件 file_<i>_<部件名>（multipart）。
文件先存为上载目录下的 smartcms_<GUID>.<扩展名>，保存表单时由附件部件写入附件表；
本页把上载结果（文件名\r\nURL,大小,类型,上载人）加入父窗口的附件列表及 txt_<部件名>。
--%><%!
	private static String js(String s) {
		return StringTools.toJavaScript(s).replace("</", "<\\/");
	}
%><%
	out.clear();
	UpLoadResult ur = null;
	String error = null;
	try {
		ur = TemplateEngine.getInstance().uploadFile(application, request, response);
	} catch (Exception ex) {
		error = ex.getMessage();
	}
%><html>
<head><meta charset="UTF-8"><title>上载文件</title></head>
<body>
<script type="text/javascript">
<%	if (ur == null) { %>
alert("<%= js(error == null ? "请选择要上载的文件" : error) %>");
<%	} else {
		String win = ur.getCallWindow();
		win = "top".equals(win) ? "top" : ("opener".equals(win) ? "opener" : "parent");
		String name = ur.getComponentName();
%>
var win = window.<%= win %>;
var name = "<%= js(name) %>";
<%		if (ur.getCode() != 0) { %>
alert("<%= js(ur.getMessage()) %>");
<%		} else {
			// 每个文件为“原文件名\r\nURL,大小,类型,上载人”，文件之间空一行（结果中的 \r\n 为脚本转义写法）
			String[] files = ur.getFileList().length() == 0 ? new String[0] : ur.getFileList().split("\\\\r\\\\n\\\\r\\\\n");
%>
var doc = win.document;
var txt = doc.getElementById("txt_" + name);
var list = doc.getElementById(name + "_attachmentList");
function addFile(fileName, info) {
	if (txt) {
		txt.value += (txt.value == "" ? "" : "\r\n\r\n") + fileName + "\r\n" + info;
	}
	if (list) {
		var url = info.split(",")[0];
		var opt = doc.createElement("option");
		opt.value = ",,," + url.substring(url.lastIndexOf("/") + 1);
		opt.text = fileName;
		list.options.add(opt);
	}
}
<%			for (int i = 0; i < files.length; i++) {
				int pos = files[i].indexOf("\\r\\n");
				if (pos == -1) continue;
%>addFile("<%= js(files[i].substring(0, pos)) %>", "<%= js(files[i].substring(pos + 4)) %>");
<%			} %>
if (doc.forms["frm_Attachment_" + name]) doc.forms["frm_Attachment_" + name].reset();
<%			if (files.length == 0) { %>alert("<%= js(ur.getMessage()) %>");
<%			}
		}
	} %>
</script>
</body>
</html>
