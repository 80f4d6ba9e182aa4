/*
 * 表单的数据岛与输入辅助。编译后的表单以 <xml id="bind_模板ID" src="getresult.jsp?..."> 指明记录数据，
 * 输入框以 dataFld="字段别名"（可带 dataSrc="#bind_模板ID"）绑定；页面装入后取回数据并填入各输入框。
 */
function _bindValue(record, name) {
	for (var n = record.firstChild; n != null; n = n.nextSibling) {
		if (n.nodeType == 1 && n.nodeName.toLowerCase() == name.toLowerCase()) return n.textContent;
	}
	return null;
}

function _setElementValue(el, value) {
	if (value == null) return;
	var type = (el.type || "").toLowerCase();
	if (type == "checkbox" || type == "radio") {
		el.checked = ("," + value + ",").indexOf("," + el.value + ",") != -1;
	} else if (el.tagName == "SELECT") {
		for (var i = 0; i < el.options.length; i++) el.options[i].selected = el.options[i].value == value;
	} else if (el.value !== undefined && el.tagName != "SPAN" && el.tagName != "DIV" && el.tagName != "TD") {
		el.value = value;
	} else {
		el.textContent = value;
	}
}

/* 取回数据岛 island（<xml> 元素）的记录，填入绑定到它的元素 */
function loadDataIsland(island) {
	var src = island.getAttribute("src");
	if (!src) return;
	var req = new XMLHttpRequest();
	req.open("GET", src, false);
	req.send(null);
	var doc = req.responseXML;
	if (doc == null || doc.documentElement == null) return;
	var root = doc.documentElement;
	if (root.nodeName == "Deny" || root.nodeName == "Error") {
		alert(root.textContent);
		return;
	}
	var record = root.firstChild;
	while (record != null && record.nodeType != 1) record = record.nextSibling;
	if (record == null) return;
	island.record = record;
	var all = document.getElementsByTagName("*");
	for (var i = 0; i < all.length; i++) {
		var src1 = all[i].getAttribute("datasrc");
		var fld = all[i].getAttribute("datafld");
		if (fld && (!src1 || src1.replace("#", "") == island.id)) _setElementValue(all[i], _bindValue(record, fld));
	}
}

function bindDataIslands() {
	var islands = document.getElementsByTagName("xml");
	for (var i = 0; i < islands.length; i++) {
		if (islands[i].id && islands[i].id.indexOf("bind_") == 0) loadDataIsland(islands[i]);
	}
	/* 数据绑定的表单在数据装入前隐藏了提交按钮（hideSubmitButton），装入后重新显示 */
	var b = document.getElementsByTagName("input");
	for (var j = 0; j < b.length; j++) {
		if (b[j].id == "button" && b[j].style.display == "none") b[j].style.display = "";
	}
}

if (window.addEventListener) window.addEventListener("load", bindDataIslands, false);

/* 代码项下拉框：按数据岛中字段的值选中 */
function initSelElement(assisXml, sel, bindSource, fieldName) {
	var island = document.getElementById(String(bindSource).replace("#", ""));
	if (island == null || sel == null) return;
	if (island.record == null) loadDataIsland(island);
	if (island.record != null) _setElementValue(sel, _bindValue(island.record, fieldName));
}

/* 输入辅助：assis 为辅助数据岛（每项 <item code=".." name=".."/> 或两个子元素），输入时列出匹配项 */
var _assisInput = null;
function setInputAssis(assis, input, codeInput) {
	_assisInput = { assis: assis, input: input, code: codeInput };
}

function getInputAssis(assis, input, codeInput) {
	setInputAssis(assis, input, codeInput);
	var box = document.getElementById("textInputAssistance");
	if (box == null || assis == null) return;
	var key = input.value, html = "";
	var items = assis.getElementsByTagName ? assis.getElementsByTagName("*") : [];
	for (var i = 0; i < items.length; i++) {
		var name = items[i].getAttribute("name") || items[i].textContent;
		var code = items[i].getAttribute("code") || name;
		if (name && (key == "" || name.indexOf(key) != -1))
			html += "<div style=\"cursor:pointer\" onclick=\"_pickAssis('" + code.replace(/'/g, "\\'") + "','" + name.replace(/'/g, "\\'") + "')\">" + name + "</div>";
	}
	box.innerHTML = html;
	box.style.display = html == "" ? "none" : "";
}

function _pickAssis(code, name) {
	if (_assisInput == null) return;
	_assisInput.input.value = name;
	if (_assisInput.code) _assisInput.code.value = code;
	doClick();
}

/* 点击页面其他位置时收起输入辅助 */
function doClick() {
	var box = document.getElementById("textInputAssistance");
	if (box != null) box.style.display = "none";
}
