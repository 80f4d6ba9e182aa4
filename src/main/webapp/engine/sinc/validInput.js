/*
 * 编辑表单的提交与输入检查。各函数的参数：name 为字段的中文名，codeObj 为代码项的代码框（没有代码时即为
 * 输入框），obj 为输入框；检查不通过时提示并返回 false。编译生成的 validInput(mv_) 逐项调用它们。
 */
function _value(obj) {
	if (obj == null) return "";
	if (obj.length != null && obj.tagName == null) obj = obj[0];
	return obj.value == null ? "" : obj.value;
}

function _focus(obj) {
	try { obj.focus(); } catch (e) {}
}

function isNotBlank(name, codeObj, obj) {
	if (_value(codeObj).replace(/^\s+|\s+$/g, "") == "" && _value(obj).replace(/^\s+|\s+$/g, "") == "") {
		alert(name + "不能为空！");
		_focus(obj);
		return false;
	}
	return true;
}

function isChecked(name, obj) {
	if (obj == null) return true;
	if (obj.length == null) obj = [obj];
	for (var i = 0; i < obj.length; i++) {
		if (obj[i].checked) return true;
	}
	alert("请选择" + name + "！");
	return false;
}

/* 字符长度（汉字按两个字符计）不超过 length */
function limitStringLenth(name, codeObj, obj, length) {
	var v = _value(codeObj);
	var n = v.replace(/[^\x00-\xff]/g, "**").length;
	if (n > length) {
		alert(name + "的长度不能超过" + length + "个字符（一个汉字为两个字符）！");
		_focus(obj);
		return false;
	}
	return true;
}

/* 数值检查：isFloat 为 1 时可带小数，length 为整数部分的最大位数 */
function isNumber(name, codeObj, obj, isFloat, length) {
	var v = _value(codeObj).replace(/^\s+|\s+$/g, "");
	if (v == "") return true;
	var re = isFloat == 1 ? /^[-+]?\d+(\.\d+)?$/ : /^[-+]?\d+$/;
	if (!re.test(v)) {
		alert(name + (isFloat == 1 ? "必须是数值！" : "必须是整数！"));
		_focus(obj);
		return false;
	}
	if (length != null && v.replace(/^[-+]/, "").split(".")[0].length > length) {
		alert(name + "的整数位数不能超过" + length + "位！");
		_focus(obj);
		return false;
	}
	return true;
}

/* 日期检查：yyyy-mm-dd，可带 hh:mm[:ss] */
function isDateFormat(name, codeObj, obj) {
	var v = _value(codeObj).replace(/^\s+|\s+$/g, "");
	if (v == "") return true;
	var m = /^(\d{4})-(\d{1,2})-(\d{1,2})(\s+\d{1,2}:\d{1,2}(:\d{1,2})?)?$/.exec(v);
	if (m != null) {
		var d = new Date(m[1], m[2] - 1, m[3]);
		if (d.getFullYear() == m[1] && d.getMonth() == m[2] - 1 && d.getDate() == m[3]) return true;
	}
	alert(name + "必须是日期（如 2008-01-31）！");
	_focus(obj);
	return false;
}

/* 提交按钮：检查通过后提交 */
function confirmSubmit(form) {
	if (typeof(validInput) == "function" && !validInput(form)) return;
	try { if (typeof(__changeElementValues) == "function") __changeElementValues(); } catch (e) {}
	form.submit();
}

/* 删除按钮：确认后以删除方式提交 */
function confirmDelete(form) {
	if (!confirm("确认删除当前记录吗？")) return;
	if (form.action_Type) form.action_Type.value = "2";
	form.submit();
}

/* 没有写权限时隐藏提交按钮 */
function hideSubmitButton() {
	var b = document.getElementsByName("button");
	for (var i = 0; i < b.length; i++) b[i].style.display = "none";
	var e = document.getElementById("button");
	if (e != null) e.style.display = "none";
}

/* 查询表单（action 为 systemquery.jsp）：查询按钮检查后提交；表单的 onsubmit 同样先检查 */
function doQueryAction() {
	var f = document.forms[0];
	for (var i = 0; i < document.forms.length; i++) {
		if (document.forms[i].name && document.forms[i].name.indexOf("frm_Edit_") == 0) f = document.forms[i];
	}
	return typeof(validInput) != "function" || validInput(f) != false;
}

function querySubmit(button) {
	var f = button.form;
	if (f == null) {
		var id = String(button.id).replace("button_query_", "");
		f = document.forms["frm_Edit_" + id] || document.forms[0];
	}
	if (typeof(validInput) == "function" && !validInput(f)) return;
	f.submit();
}

/* 数据绑定的查询表单：装入后启用查询按钮 */
function enabledButton(tempId) {
	var b = document.getElementById("button_query_" + tempId);
	if (b != null) b.disabled = false;
}

/* 当前事件的源元素（编译生成的失去焦点检查、签名菜单调用） */
function __getEvent() {
	var e = window.event;
	return e == null ? null : (e.srcElement || e.target);
}

/* 校验规则取值：下拉框的选中值；单选、复选框的选中值（多个以逗号连接） */
function getSelectValue(sel) {
	if (sel == null) return "";
	if (sel.length != null && sel.tagName == null) sel = sel[0];
	return sel.selectedIndex < 0 ? "" : sel.options[sel.selectedIndex].value;
}

function getRadioCheckedValue(obj) {
	if (obj == null) return "";
	if (obj.length == null) obj = [obj];
	var v = [];
	for (var i = 0; i < obj.length; i++) {
		if (obj[i].checked) v.push(obj[i].value);
	}
	return v.join(",");
}

/* 唯一值检查（校验规则 $10(o)）：tid 模板ID，fid 模板字段ID，name 字段中文名；已有相同记录时提示并返回 false */
function uniquecheck(obj, tid, fid, name) {
	var req = new XMLHttpRequest();
	req.open("GET", "uniquecheck.jsp?tid=" + tid + "&fid=" + fid + "&v=" + encodeURIComponent(obj.value), false);
	req.send(null);
	var msg = req.status == 200 ? req.responseText.replace(/^\s+|\s+$/g, "") : "唯一值检查失败";
	if (msg == "") return true;
	alert(name + "：" + msg);
	_focus(obj);
	return false;
}
