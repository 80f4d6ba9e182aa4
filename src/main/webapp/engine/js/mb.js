/*
 * 移动端模板的页面脚本（WorkFlowComponent.getMobileTopHtml 引入）。getMobileTailHtml 在页面末尾写出遮罩 cover、cover1，
 * 确认框 msgConfirm（cMsg，确定即提交表单 cForm），提示框 msgAlert（cAlert）和接收人面板 tUsersPanel（tName、tUsers、alertMsg）；
 * 流程按钮调用 submitWorkFlow(url, transName, comId, isCommit)，输入检查（validInput）与签名部件用 showAlert 代替 alert。
 */
var __wfComId = null;
var __wfTransName = null;

function _mbShow(id, show) {
	var el = document.getElementById(id);
	if (el != null) el.style.display = show ? "block" : "none";
}

function _mbSetWorkFlow(transName, users) {
	document.getElementById(__wfComId + "_Transition_Name").value = transName;
	document.getElementById(__wfComId + "_Recipients").value = users;
	try { __forbidReSubmit(); __changeElementValues(); } catch (e) {}
}

/* 提示框 */
function showAlert(msg) {
	document.getElementById("cAlert").textContent = msg;
	_mbShow("cover1", true);
	_mbShow("msgAlert", true);
}

function closeAlert() {
	_mbShow("msgAlert", false);
	_mbShow("cover1", false);
}

/* 取消确认：表单恢复为只保存数据（$END） */
function closeConfirm() {
	_mbShow("msgConfirm", false);
	_mbShow("cover1", false);
	if (__wfComId != null) document.getElementById(__wfComId + "_Transition_Name").value = "$END";
}

/* 选项菜单（id 为 optionMenu 的元素）与遮罩 cover 的显示、隐藏 */
function sOptionMenu(show) {
	_mbShow("optionMenu", show);
	_mbShow("cover", show);
}

/* 流程操作：检查输入，填写迁移名称与接收人后提交（有迁移名称时先确认）；有 url 时先在接收人面板中选择接收人 */
function submitWorkFlow(url, transName, comId, isCommit) {
	if (isCommit && !validInput((transName == "$END") ? 1 : null)) return false;
	__wfComId = comId;
	__wfTransName = transName;
	if (url != null) {
		document.getElementById("tName").textContent = transName;
		document.getElementById("alertMsg").innerHTML = "&nbsp;";
		var xhr = new XMLHttpRequest();
		xhr.open("GET", url, true);
		xhr.onload = function() { document.getElementById("tUsers").innerHTML = xhr.responseText; };
		xhr.send();
		_mbShow("cover1", true);
		_mbShow("tUsersPanel", true);
		return;
	}
	if (!isCommit) return;
	_mbSetWorkFlow(transName, "");
	if (transName == "" || transName == "$END") {
		cForm.submit();
		return;
	}
	document.getElementById("cMsg").textContent = "确认" + transName + "吗？";
	_mbShow("cover1", true);
	_mbShow("msgConfirm", true);
}

/* 接收人面板的确定：选中的接收人（面板表单中选中的 checkbox、radio 的值）随迁移提交 */
function submitWf(btn) {
	var users = [];
	var inputs = document.getElementById("tUsers").getElementsByTagName("input");
	for (var i = 0; i < inputs.length; i++) {
		if (inputs[i].checked) users.push(inputs[i].value);
	}
	if (users.length == 0) {
		document.getElementById("alertMsg").innerHTML = "请选择接收人";
		return;
	}
	btn.disabled = true;
	_mbSetWorkFlow(__wfTransName, users.join(","));
	cForm.submit();
}

function closeTUsers() {
	_mbShow("tUsersPanel", false);
	_mbShow("cover1", false);
}
