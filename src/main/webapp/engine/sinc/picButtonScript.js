/*
 * 图片字段的前进、后退按钮：getimagejs.jsp 把每个图片元素的图片地址登记到 _imageList[图片元素ID]，
 * picForward、picBackward 在这些地址间切换。
 */
function _picShow(id, step) {
	if (typeof _imageList == "undefined" || _imageList[id] == null) return;
	var list = _imageList[id];
	var i = list.index + step;
	if (i < 0 || i >= list.urls.length) return;
	list.index = i;
	var img = document.getElementById(id);
	if (img != null) img.src = list.urls[i];
}

function picForward(id) {
	_picShow(id, 1);
}

function picBackward(id) {
	_picShow(id, -1);
}
