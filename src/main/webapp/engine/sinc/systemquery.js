/*
 * 查询列表页（systemquery.jsp、systemquery2.jsp、systemstatis.jsp、publishlist.jsp）所用的函数：
 * 翻页、排序、选中行、全选、删除一行。列表的隐藏表单 frmQuery 带着查询条件、页号与排序字段。
 */
function _queryForm() {
	return document.forms["frmQuery"];
}

function calculateGoPage(page) {
	var f = _queryForm();
	if (f == null) return;
	page = parseInt(page, 10);
	if (isNaN(page) || page < 1) page = 1;
	if (f.totalPage && page > parseInt(f.totalPage.value, 10)) page = parseInt(f.totalPage.value, 10);
	if (f.currentPage) f.currentPage.value = page;
	f.submit();
}

function calculatePrevPage(current) {
	calculateGoPage(parseInt(current, 10) - 1);
}

function calculateNextPage(current) {
	calculateGoPage(parseInt(current, 10) + 1);
}

/* 按列表字段排序：desc 为 1 时降序，否则升序；排序后回到第一页。部件中的列表另带表单名：reSort(表单名, 字段, desc) */
function reSort(fieldAlias, desc) {
	var f = _queryForm();
	if (typeof desc == "string") {
		f = document.forms[fieldAlias];
		fieldAlias = desc;
		desc = arguments[2];
	}
	if (f == null) return;
	f.otherSortField.value = fieldAlias + (desc == 1 ? " desc" : "");
	if (f.currentPage) f.currentPage.value = 1;
	f.submit();
}

/* 重新显示当前页（删除之后由隐藏框架调用） */
function refreshQuery() {
	var f = _queryForm();
	if (f != null) f.submit(); else window.location.reload();
}

var _selectedRow = null;
function setSelectedRow(row) {
	if (_selectedRow != null) _selectedRow.style.backgroundColor = "";
	row.style.backgroundColor = "#D0E0F0";
	_selectedRow = row;
}

function selectAll(checkbox, checked) {
	if (checkbox == null) return;
	if (checkbox.length == null) {
		checkbox.checked = checked;
	} else {
		for (var i = 0; i < checkbox.length; i++) checkbox[i].checked = checked;
	}
}

/* 删除列表中的一行：index 为列表字段序号，ids 为该行链接字段的值（以 @@ 连接） */
function deleteLine(index, formPrefix, ids, isShowMessage) {
	if (isShowMessage != false && !confirm("确认删除该记录吗？")) return;
	var f = document.forms[formPrefix] || document.forms["frmDelByJob"];
	f.fieldAlias.value = index;
	f.ids.value = ids;
	f.action = "deletelinedata.jsp";
	f.submit();
}
