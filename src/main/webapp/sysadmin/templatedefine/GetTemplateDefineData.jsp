<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.templatedefine.eo.TemplateData" %>
<%-- GetTemplateDefineData.view (TemplateDefineAction, TemplateDefineMain.pfm?temp_Id=): the designer of a template.
     Attributes: templateDefine (TemplateData: temp_Id, templateType, componentData, fileContent = the page HTML
     escaped for the editor, with its forms, links, scripts and readonly/disabled/hidden marks turned into
     designer marks), permitFunction (the script of showPermitWindow(permitString, type)).
     The page (templateContent, with the marks turned back) and the field permissions (permission: lines
     "<formCtrlName> <expression>") go to SaveTemplateContent.pfm (temp_Id, templateContent, permission, refresh);
     the fields, read from GetTemplateFieldDefine.pfm?temp_Id= (XML), go with the components to
     SaveTemplateDefine.pfm (temp_Id, fieldDefine "[add]\r\n<lines>[update]\r\n<lines>[delete]\r\n<ids>", each line
     17 comma-separated values; componentValues: blocks "[name]\r\nid\r\nhtmlElement\r\nattr" separated by a blank
     line). refreshTempFile(url) is what SaveTemplateContent's result calls. --%>
<%
	TemplateData td = (TemplateData) request.getAttribute("templateDefine");
	String base = request.getContextPath() + "/sysadmin/templatedefine/";
	if (td == null) {
		request.setAttribute("message", "模板不存在");
%><jsp:forward page="../Message.jsp"/><%
		return;
	}
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>模板设计</title>
<script type="text/javascript" src="<%= request.getContextPath() %>/sysadmin/js/dialog.js"></script>
<script type="text/javascript">
<%= request.getAttribute("permitFunction") == null ? "" : request.getAttribute("permitFunction") %>
</script>
</head>
<body>
<h3>模板设计（编号<%= td.getTemp_Id() %>，类型<%= td.getTemplateType() %>）</h3>
<p><a href="<%= base %>GenerateSystem.pfm?temp_Id=<%= td.getTemp_Id() %>" target="_blank">编译</a>
<a href="<%= base %>GetTemplateFieldForSort.pfm?temp_Id=<%= td.getTemp_Id() %>" onclick="DIALOG_WIN.open('模板字段排序', window, this.href); return false;">字段排序</a>
<a href="<%= base %>AssisSelectField.pfm" onclick="return assis(this)">数据表字段</a>
<a href="<%= base %>AssisSelectTable.pfm" onclick="return assis(this)">数据表</a>
<a href="<%= base %>AssisSelectTemplate.pfm" onclick="return assis(this)">选择模板</a>
<a href="<%= base %>AssisSelectResMain.pfm" onclick="return assis(this)">资源文件</a>
<a href="<%= base %>AssisSelectItem.pfm" onclick="return assis(this)">栏目</a>
<a href="<%= base %>TemplatePreview.pfm" onclick="window.open(this.href, 'preview'); return false;">预览</a></p>

<h4>页面</h4>
<form name="contentForm" method="post" action="<%= base %>SaveTemplateContent.pfm" target="resultFrame" onsubmit="return beforeSaveContent()">
<input type="hidden" name="temp_Id" value="<%= td.getTemp_Id() %>">
<input type="hidden" name="permission" value="">
<textarea name="templateContent" rows="16" cols="110"><%= td.getFileContent() %></textarea>
<p><label><input type="checkbox" name="refresh" value="1">刷新预览文件</label> <input type="submit" value="保存页面"></p>
</form>

<h4>字段</h4>
<form name="defineForm" method="post" action="<%= base %>SaveTemplateDefine.pfm" target="resultFrame" onsubmit="return beforeSaveDefine()">
<input type="hidden" name="temp_Id" value="<%= td.getTemp_Id() %>">
<input type="hidden" name="fieldDefine" value="">
<table id="fields" border="1" cellspacing="0" cellpadding="2"><tr id="head"></tr></table>
<p><input type="button" value="增加字段" onclick="addRow(null)"> <input type="submit" value="保存字段与部件"></p>
<p>部件定义<br><textarea name="componentValues" rows="6" cols="110"><%= net.sylaria.util.StringTools.htmlText(td.getComponentData()) %></textarea></p>
</form>
<iframe name="resultFrame" id="resultFrame" width="600" height="120" frameborder="0"></iframe>
<script type="text/javascript">
// The 17 values of a field line, in SaveTemplateDefine's order (the XML element names of GetTemplateFieldDefine),
// then the permission that goes to SaveTemplateContent.
var COLS = ["id", "fieldAlias", "disChinaName", "fieldId", "formCtrlName", "formCtrlType", "operator", "displayStyle",
	"useMethod", "assisAlias", "isMustInput", "isparameter", "example", "add_FieldAlias", "add_Field_Id", "isCodeItem",
	"fieldVerify", "permission"];
var LABELS = ["编号", "字段别名", "中文名", "字段号", "控件名", "控件类型", "操作符", "显示样式", "用途", "辅助输入", "必填",
	"参数", "示例", "新增别名", "新增字段号", "代码项", "校验", "权限"];
var deleted = [];
function addRow(values) {
	var tr = document.getElementById("fields").insertRow(-1);
	for (var i = 0; i < COLS.length; i++) {
		var input = document.createElement("input");
		input.name = "f_" + COLS[i];
		input.size = i == 0 ? 3 : 8;
		input.value = values ? (values[COLS[i]] || "") : (COLS[i] == "useMethod" ? "1" : (COLS[i] == "fieldId" || COLS[i] == "add_Field_Id" ? "0" : ""));
		if (i == 0) input.readOnly = true;
		if (COLS[i] == "permission") { input.title = "双击选择权限"; input.ondblclick = choosePermission; }
		tr.insertCell(-1).appendChild(input);
	}
	var del = document.createElement("input");
	del.type = "button";
	del.value = "删除";
	del.onclick = function() {
		var id = tr.cells[0].firstChild.value;
		if (id != "") deleted.push(id);
		tr.parentNode.removeChild(tr);
	};
	tr.insertCell(-1).appendChild(del);
}
function loadFields() {
	var head = document.getElementById("head");
	for (var i = 0; i < LABELS.length; i++) head.insertCell(-1).innerHTML = LABELS[i];
	var xhr = new XMLHttpRequest();
	xhr.open("GET", "<%= base %>GetTemplateFieldDefine.pfm?temp_Id=<%= td.getTemp_Id() %>&r=" + Math.random());
	xhr.onload = function() {
		var doc = new DOMParser().parseFromString(xhr.responseText, "text/xml");
		var els = doc.getElementsByTagName("Element");
		for (var i = 0; i < els.length; i++) {
			var values = {};
			for (var j = 0; j < els[i].childNodes.length; j++)
				values[els[i].childNodes[j].nodeName] = els[i].childNodes[j].textContent;
			addRow(values);
		}
	};
	xhr.send();
}
function rows() {
	var list = [], table = document.getElementById("fields");
	for (var i = 1; i < table.rows.length; i++) {
		var values = [];
		for (var j = 0; j < COLS.length; j++)
			values.push(table.rows[i].cells[j].firstChild.value);
		list.push(values);
	}
	return list;
}
function beforeSaveDefine() {
	var add = "", update = "", list = rows();
	for (var i = 0; i < list.length; i++) {
		var line = list[i].slice(0, 17).join(",") + "\r\n";
		if (list[i][0] == "") add += line; else update += line;
	}
	document.defineForm.fieldDefine.value = "[add]\r\n" + add + "[update]\r\n" + update + "[delete]\r\n"
		+ (deleted.length ? deleted.join("\r\n") + "\r\n" : "");
	if (document.defineForm.componentValues.value.replace(/\s/g, "") == "")
		document.defineForm.componentValues.value = "NONE";
	deleted = [];
	setTimeout(function() { location.reload(); }, 1500);
	return true;
}
function beforeSaveContent() {
	var perm = [], list = rows();
	for (var i = 0; i < list.length; i++)
		if (list[i][4] != "" && list[i][17] != "") perm.push(list[i][4] + " " + list[i][17]);
	document.contentForm.permission.value = perm.join("\r\n");
	// the designer's marks back to the page's HTML
	var f = document.contentForm.templateContent;
	f.value = f.value.replace(/<!--form([\s\S]*?)-->/g, "<form$1>").replace(/<!--\/form-->/g, "</form>")
		.replace(/<!--link ([\s\S]*?)-->/g, "<link $1>").replace(/ t_readonly="true"/g, " readonly")
		.replace(/ t_disabled="true"/g, " disabled").replace(/t_display:none/g, "display:none")
		.replace(/t_visibility:hidden/g, "visibility:hidden").replace(/<!--%/g, "<" + "%").replace(/%-->/g, "%>");
	return true;
}
// The pop-ups (Assis*.pfm, opened by assis) hand their choice to setValue: it goes into the input last clicked
// (at the cursor in the page); a table field chosen as a row's 字段别名 (text: its entry "cnName(((field)))..,id,..")
// also sets the row's 字段号 and, if empty, its 中文名 and 控件名.
var focused = null;
document.addEventListener("focusin", function(e) {
	if (e.target.tagName == "TEXTAREA" || e.target.type == "text") focused = e.target;
});
function assis(a) {
	if (focused == null) alert("请先点击要填写的输入框");
	else window.open(a.href, "assis", "width=700,height=560,resizable=yes,scrollbars=yes");
	return false;
}
function setValue(value, text) {
	if (focused == null) return;
	if (focused.tagName == "TEXTAREA")
		focused.value = focused.value.substring(0, focused.selectionStart) + value + focused.value.substring(focused.selectionEnd);
	else
		focused.value = value;
	var cells = focused.parentNode.parentNode.cells, m = /^(.*)\(\(\((.*)\)\)\)[*+]?,(\d+),/.exec(text);
	if (focused.name != "f_fieldAlias" || !m) return;
	cells[3].firstChild.value = m[3];
	if (cells[2].firstChild.value == "") cells[2].firstChild.value = m[1];
	if (cells[4].firstChild.value == "") cells[4].firstChild.value = m[2];
}
// the permission picker (permitFunction's showPermitWindow): a dialog that calls _setPermission, or one that returns the value
var permitInput = null;
function choosePermission() {
	permitInput = this;
	var v = showPermitWindow(this.value, 1);
	if (typeof v == "string") this.value = v;
}
function _setPermission(value) {
	if (permitInput != null) permitInput.value = value;
}
// the sorting's result (in DIALOG_WIN) calls refresh of its caller
function refresh() {
	location.reload();
}
function refreshTempFile(url) {
	document.getElementById("resultFrame").setAttribute("data-preview", url);
}
loadFields();
</script>
</body>
</html>
