/*
 * 附件部件（AttachmentComponent）的页面脚本。
 * 列表项的值为“数据主键,数据表ID,附件序号,存储文件名”，刚上载尚未保存的文件前三项为空。
 */

// 移除选中的附件：填好删除表单后提交到 removeuploadfile.jsp（结果写回列表）
function removeFile(list, frm, name) {
	if (!list || list.selectedIndex < 0) {
		alert("请选择要移除的附件");
		return;
	}
	if (!confirm("确认移除选中的附件吗？")) return;
	var v = list.options[list.selectedIndex].value.split(",");
	frm.elements["id"].value = v[0];
	frm.elements["tableId"].value = v[1];
	frm.elements["seqIds"].value = v[2];
	frm.elements["fileName"].value = v.length > 3 ? v[3] : "";
	frm.submit();
}

// 保存表单时：原有附件中已不在列表里的序号写入 oriSeqIds_<部件名>，由附件部件删除
function setDeleteSeqIds(fieldId, listId, oriSeqIds) {
	var field = document.getElementById(fieldId);
	var list = document.getElementById(listId);
	if (!field || oriSeqIds == "") return;
	var kept = {}, removed = [];
	for (var i = 0; list && i < list.options.length; i++) {
		kept[list.options[i].value.split(",")[2]] = true;
	}
	var ids = oriSeqIds.split(",");
	for (var j = 0; j < ids.length; j++) {
		if (!kept[ids[j]]) removed.push(ids[j]);
	}
	field.value = removed.join(",");
}
