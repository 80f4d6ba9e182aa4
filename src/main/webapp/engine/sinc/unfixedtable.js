/*
 * 子表（UnFixedTable）的行操作。表格 id 为 “部件名_table”，每行的输入框名为 “部件名_字段别名”，
 * 序号字段为 “部件名_SeqField”，删除标记为 “部件名_DeleteFlag”，删除的行的序号记入 “部件名_DeleteRow”。
 */
function _unfixRows(name) {
	var table = document.getElementById(name + "_table");
	return table == null ? null : table.tBodies[0].rows;
}

/* 增加一行：复制最后一行并清空输入，再调用 部件名_OnInsertRow（重建计算公式） */
function unfixInsertRow(name) {
	var rows = _unfixRows(name);
	if (rows == null || rows.length == 0) return;
	var last = rows[rows.length - 1];
	var row = last.cloneNode(true);
	var inputs = row.getElementsByTagName("input");
	for (var i = 0; i < inputs.length; i++) {
		if (inputs[i].type == "checkbox") {
			inputs[i].checked = false;
			inputs[i].disabled = false;
		} else {
			inputs[i].value = "";
		}
	}
	var selects = row.getElementsByTagName("select");
	for (var i = 0; i < selects.length; i++) selects[i].selectedIndex = 0;
	last.parentNode.appendChild(row);
	try { eval(name + "_OnInsertRow()"); } catch (e) {}
}

/* 删除选中（删除标记已勾选）的行：有序号的行把序号记入 部件名_DeleteRow，再调用 部件名_OnDeleteRow */
function unfixDeleteRow(name) {
	var rows = _unfixRows(name);
	if (rows == null) return;
	var deleted = document.getElementById(name + "_DeleteRow");
	for (var i = rows.length - 1; i >= 0; i--) {
		var flag = rows[i].querySelector("input[name='" + name + "_DeleteFlag']");
		if (flag == null || !flag.checked) continue;
		var seq = rows[i].querySelector("input[name='" + name + "_SeqField']");
		if (seq != null && seq.value != "" && deleted != null)
			deleted.value += (deleted.value == "" ? "" : ",") + seq.value;
		rows[i].parentNode.removeChild(rows[i]);
	}
	try { eval(name + "_OnDeleteRow()"); } catch (e) {}
}

/* 代码下拉框：第 index 个名为 ctrlName 的下拉框选中 value */
function initUnfixSelect(ctrlName, index, value) {
	var els = document.getElementsByName(ctrlName);
	var el = els.length > index ? els[index] : null;
	if (el == null || el.options == null) return;
	for (var i = 0; i < el.options.length; i++) el.options[i].selected = el.options[i].value == value;
}
