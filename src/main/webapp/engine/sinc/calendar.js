/*
 * 日期、时间输入（系统代码 date、time、time1、time_min 的输入框或其旁的日历图标调用）：
 * calendar(obj) 日期 yyyy-mm-dd；calendar(obj, 1) 日期与时间 yyyy-mm-dd hh:mm:ss；calendar(obj, 2) 日期与时间 yyyy-mm-dd hh:mm；
 * calTimer(obj) 时间 hh:mm。输入框有值时以其为默认值，否则为当前时间。
 */
function _calPad(n) {
	return (n < 10 ? "0" : "") + n;
}

function _calNow(mode) {
	var d = new Date();
	var date = d.getFullYear() + "-" + _calPad(d.getMonth() + 1) + "-" + _calPad(d.getDate());
	var time = _calPad(d.getHours()) + ":" + _calPad(d.getMinutes());
	if (mode == 1) return date + " " + time + ":" + _calPad(d.getSeconds());
	if (mode == 2) return date + " " + time;
	if (mode == 3) return time;
	return date;
}

function _calInput(obj, mode, label) {
	if (obj == null) return;
	if (obj.length != null && obj.tagName == null) obj = obj[0];
	var v = prompt("请输入" + label, obj.value != "" ? obj.value : _calNow(mode));
	if (v != null) obj.value = v.replace(/^\s+|\s+$/g, "");
}

function calendar(obj, mode) {
	_calInput(obj, mode, mode == 1 ? "日期时间（yyyy-mm-dd hh:mm:ss）" : mode == 2 ? "日期时间（yyyy-mm-dd hh:mm）" : "日期（yyyy-mm-dd）");
}

function calTimer(obj) {
	_calInput(obj, 3, "时间（hh:mm）");
}
