/* 页面打印：模板中的打印按钮调用 _doPrint() */
function _doPrint() {
	window.print();
}
