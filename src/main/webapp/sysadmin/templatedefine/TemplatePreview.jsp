<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- TemplatePreview.view (AssisCustomAction, TemplatePreview.pfm): the preview window of the designer; the designer
     (its opener) writes the page into the frame with previewHtml(html) or by setting its src. --%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>模板预览</title>
<script type="text/javascript" src="<%= request.getContextPath() %>/sysadmin/js/tree.js"></script>
<script type="text/javascript" src="<%= request.getContextPath() %>/sysadmin/templatedefine/js/assis.js"></script>
</head>
<body>
<h3>模板预览</h3>
<iframe name="previewFrame" id="previewFrame" width="100%" height="520" frameborder="1"></iframe>
<script type="text/javascript">
function previewHtml(html) {
	var d = window.frames["previewFrame"].document;
	d.open();
	d.write(html);
	d.close();
}
if (window.opener && window.opener.document.contentForm)
	previewHtml(window.opener.document.contentForm.templateContent.value);
</script>
</body>
</html>
