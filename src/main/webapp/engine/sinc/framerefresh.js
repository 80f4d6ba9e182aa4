/*
 * 框架模板（FrameTemplateParser）：页面中按钮调用子框架中的 validSave()、saveAction()、validDelete()、deleteAction()、
 * initPrint()。本脚本在每个子框架装入后为其中的编辑表单（frm_Edit_模板ID）设置这些函数：保存前先按表单的 validInput
 * 检查，删除只用于已有的记录（action_Type 为 1）；子框架保存或删除后，重新装入顶部、底部框架（theFrameTop、theFrameBottom）。
 */
var _framePosted = null;

function _frameForm(w) {
	var forms = w.document.forms;
	for (var i = 0; i < forms.length; i++) {
		if (forms[i].name && forms[i].name.indexOf("frm_Edit_") == 0) return forms[i];
	}
	return forms.length > 0 ? forms[0] : null;
}

/* 重新装入顶部、底部框架（除去 except 所指的框架） */
function refreshFrames(except) {
	if (typeof theFrameTop != "undefined" && except != "frametop" && frames["frametop"]) frames["frametop"].location = theFrameTop;
	if (typeof theFrameBottom != "undefined" && except != "framebottom" && frames["framebottom"]) frames["framebottom"].location = theFrameBottom;
}

function _frameSubmit(w, name, f) {
	_framePosted = name;
	try { if (typeof w.__changeElementValues == "function") w.__changeElementValues(); } catch (e) {}
	f.submit();
}

function _frameLoaded(el) {
	var w = el.contentWindow, name = el.name;
	if (_framePosted == name) {
		_framePosted = null;
		refreshFrames(name);
	}
	try {
		if (w.validSave) return;
	} catch (e) {
		return;
	}
	w.validSave = function() {
		var f = _frameForm(w);
		if (f == null) {
			alert("该框架中没有可保存的表单！");
			return false;
		}
		return typeof w.validInput != "function" || w.validInput(f) != false;
	};
	w.saveAction = function() {
		_frameSubmit(w, name, _frameForm(w));
	};
	w.validDelete = function() {
		var f = _frameForm(w);
		if (f == null || f.action_Type == null || f.action_Type.value != "1") {
			alert("没有可删除的记录！");
			return false;
		}
		return true;
	};
	w.deleteAction = function() {
		var f = _frameForm(w);
		f.action_Type.value = "2";
		_frameSubmit(w, name, f);
	};
	w.initPrint = function() {
		w.focus();
		w.print();
	};
}

(function() {
	var tags = ["frame", "iframe"];
	for (var t = 0; t < tags.length; t++) {
		var els = document.getElementsByTagName(tags[t]);
		for (var i = 0; i < els.length; i++) {
			els[i].addEventListener("load", (function(el) { return function() { _frameLoaded(el); }; })(els[i]), false);
		}
	}
})();
