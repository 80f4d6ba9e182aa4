/*
 * 列表与子表的计算公式。行公式如 “FD[部件名_金额]=FD[部件名_单价]*FD[部件名_数量]”：对每一行以同行输入框的
 * 值计算左边的字段；合计（sumFormula）把一列各行的值加到目标输入框。precision 为小数位数（null 不处理）。
 */
function _fdValues(name) {
	return document.getElementsByName(name);
}

function _round(v, precision) {
	if (precision == null || isNaN(v)) return v;
	return Number(v).toFixed(precision);
}

function LineFormula(formula, precision, eventName) {
	this.formula = formula;
	this.precision = precision;
	this.eventName = (eventName == null || eventName == "null") ? "onchange" : eventName;
	this.sums = [];
	var pos = formula.indexOf("=");
	this.target = formula.substring(0, pos).replace(/^\s*FD\[|\]\s*$/g, "");
	this.expression = formula.substring(pos + 1);
	this.fields = [];
	var re = /FD\[([^\]]+)\]/g, m;
	while ((m = re.exec(this.expression)) != null) this.fields.push(m[1]);
}

LineFormula.prototype.addSum = function(sum) {
	this.sums.push(sum);
};

/* 在各参与计算的输入框上挂接重算事件 */
LineFormula.prototype.init = function() {
	var self = this;
	for (var i = 0; i < this.fields.length; i++) {
		var els = _fdValues(this.fields[i]);
		for (var j = 0; j < els.length; j++) els[j][this.eventName] = function() { self.calculateAll(); };
	}
};

LineFormula.prototype.calculateRow = function(row) {
	var expr = this.expression.replace(/FD\[([^\]]+)\]/g, function(all, name) {
		var el = _fdValues(name)[row];
		var v = el == null ? 0 : parseFloat(el.value);
		return "(" + (isNaN(v) ? 0 : v) + ")";
	});
	var target = _fdValues(this.target)[row];
	if (target == null) return;
	try {
		target.value = _round(eval(expr), this.precision);
	} catch (e) {
	}
};

LineFormula.prototype.calculateAll = function() {
	var n = _fdValues(this.target).length;
	for (var i = 0; i < n; i++) this.calculateRow(i);
	for (var i = 0; i < this.sums.length; i++) this.sums[i].calculate();
};

function sumFormula(column, target, precision) {
	this.column = column;
	this.target = target;
	this.precision = precision;
}

sumFormula.prototype.calculate = function() {
	var els = _fdValues(this.column), sum = 0;
	for (var i = 0; i < els.length; i++) {
		var v = parseFloat(els[i].value);
		if (!isNaN(v)) sum += v;
	}
	var t = document.getElementsByName(this.target)[0] || document.getElementById(this.target);
	if (t != null) t.value = _round(sum, this.precision);
};

/* 组件列表的翻页与排序：form 为列表的隐藏表单名（frmQuery_部件名） */
function goPage(form, page) {
	var f = document.forms[form];
	if (f == null) return;
	if (f.currentPage) f.currentPage.value = page;
	f.submit();
}
