/*
 * 系统校验规则 2（身份证号码，FieldVerifyDefine_sys 中 Id 为 2 的规则，表达式 checkIdCard(v$value)）的函数，编译的表单
 * 用到该规则时引入本文件（DynamicHeader）。按 net.sylaria.util.FieldVerifyUtil.checkIdCard 的规则：15 或 18 位，出生日期
 * 须为真实日期，18 位的末位校验码须正确（不分大小写）。空值通过；不通过时提示原因并返回 false。
 */
function checkIdCard(value) {
	var msg = _idCardError(value == null ? "" : String(value).replace(/^\s+|\s+$/g, ""));
	if (msg == null) return true;
	alert(msg);
	return false;
}

function _idCardError(s) {
	if (s == "") return null;
	if (s.length != 15 && s.length != 18) return "填写的身份证号码长度不正确，请重新填写!";
	var ai = s.length == 18 ? s.substring(0, 17) : s.substring(0, 6) + "19" + s.substring(6);
	if (!/^\d+$/.test(ai)) return "身份证号码数字字符串不正确，请重新填写!";
	var y = parseInt(ai.substring(6, 10), 10), m = parseInt(ai.substring(10, 12), 10), d = parseInt(ai.substring(12, 14), 10);
	var date = new Date(y, m - 1, d);
	if (m < 1 || m > 12 || date.getFullYear() != y || date.getMonth() != m - 1 || date.getDate() != d) return "身份证号码中的出生日期不正确，请重新填写!";
	var wi = [7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2], codes = "10x98765432", sum = 0;
	for (var k = 0; k < 17; k++) sum += parseInt(ai.charAt(k), 10) * wi[k];
	ai += codes.charAt(sum % 11);
	if (s.length == 18 && s.toLowerCase() != ai) return "身份证号码" + s + "与正确的号码" + ai + "不一致，请重新填写!";
	return null;
}
