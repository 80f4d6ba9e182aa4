<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.net.URLEncoder,net.sylaria.util.StringTools" %><%--
Office 文档编辑页：新建为 fileType（word、excel）、pguid（所属表单记录）、tid（模板ID）；修改为 guid。
文档由浏览器端的 Office 控件（NTKO ActiveX，外部程序，不在本系统中）从 showfile.jsp 打开，保存时提交到 savefile.jsp：
地址参数 guid、pguid、tid，表单字段 fileName、fileType 及文档文件。无控件的浏览器用下面的表单提交同样的内容。
--%><%
	out.clear();
	String guid = StringTools.ifNull(request.getParameter("guid"));
	String pguid = StringTools.ifNull(request.getParameter("pguid"));
	String tid = StringTools.ifNull(request.getParameter("tid"));
	String fileType = StringTools.ifNull(request.getParameter("fileType"));
	String officeType = "excel".equalsIgnoreCase(fileType) ? "Excel.Sheet" : ("word".equalsIgnoreCase(fileType) ? "Word.Document" : "");
	String openUrl = "showfile.jsp?" + (guid.length() > 0 ? "guid=" + URLEncoder.encode(guid, "UTF-8")
			: "fileType=" + URLEncoder.encode(fileType, "UTF-8"));
	String saveUrl = "savefile.jsp?" + (guid.length() > 0 ? "guid=" + URLEncoder.encode(guid, "UTF-8") + "&" : "")
			+ "pguid=" + URLEncoder.encode(pguid, "UTF-8") + "&tid=" + URLEncoder.encode(tid, "UTF-8");
%><html>
<head><meta charset="UTF-8"><title>编辑文档</title></head>
<body>
<form id="frmOffice" method="post" enctype="multipart/form-data" action="<%= StringTools.toHtmlString(saveUrl) %>" target="frmSaveResult">
文档名称：<input type="text" name="fileName" value="">
<input type="hidden" name="fileType" value="<%= officeType %>">
<input type="button" value="保存文档" onclick="saveDocument()">
<a href="<%= StringTools.toHtmlString(openUrl) %>" target="_blank">打开文档</a>
<div id="noControl" style="display:none">未安装 Office 控件，请选择要保存的文档文件：<input type="file" name="file"></div>
</form>
<object id="OfficeCtrl" classid="clsid:A39F1330-3322-4a1d-9BF0-0BA2BB90E970" width="100%" height="600"></object>
<iframe name="frmSaveResult" style="display:none"></iframe>
<script type="text/javascript">
var ctrl = document.getElementById("OfficeCtrl");
var hasControl = false;
try { hasControl = typeof ctrl.OpenFromURL != "undefined"; } catch (e) {}
if (hasControl) {
	ctrl.OpenFromURL("<%= StringTools.toJavaScript(openUrl) %>");
} else {
	document.getElementById("noControl").style.display = "";
}
function saveDocument() {
	var frm = document.getElementById("frmOffice");
	if (hasControl) {
		var result = ctrl.SaveToURL("<%= StringTools.toJavaScript(saveUrl) %>", "file",
			"fileName=" + encodeURIComponent(frm.fileName.value) + "&fileType=<%= officeType %>", frm.fileName.value || "document", 0);
		alert(result);
		try { if (window.opener) window.opener.location.reload(); } catch (e) {}
	} else {
		frm.submit();
	}
}
</script>
</body>
</html>
