/*
 * 代码编辑列表（CodeEditListComponent 编辑方式 6）的辅助菜单：var a = new Assistance("a", "回调函数名"[, 宽, 高]);
 * a.setBasePara("tid=模板ID&cid=部件名"); a.createMenu("表单字段ID")。在字段中输入或获得焦点时，从 formcode.jsp 取回
 * 代码项（<item code=".." name=".."/>），列出名称中含有输入内容的项；选中一项时调用 回调函数(名称, 数值)。
 */
function Assistance(name, fnName, width, height) {
	this.name = name;
	this.fnName = fnName;
	this.width = width || 200;
	this.height = height || 150;
	this.para = "";
	this.items = null;
}

Assistance.prototype.setBasePara = function(para) {
	this.para = para;
};

Assistance.prototype._load = function() {
	this.items = [];
	var req = new XMLHttpRequest();
	req.open("GET", "formcode.jsp?" + this.para, false);
	req.send(null);
	var list = req.responseXML == null ? [] : req.responseXML.getElementsByTagName("item");
	for (var i = 0; i < list.length; i++)
		this.items.push({ code: list[i].getAttribute("code"), name: list[i].getAttribute("name") });
};

Assistance.prototype.createMenu = function(fieldId) {
	var self = this;
	var input = document.getElementById(fieldId);
	if (input == null) return;
	var box = document.createElement("div");
	box.style.cssText = "position:absolute;display:none;overflow:auto;background:#FFFFFF;border:1px solid #808080;z-index:1000;"
			+ "width:" + this.width + "px;max-height:" + this.height + "px";
	document.body.appendChild(box);
	this.input = input;
	this.box = box;
	input.setAttribute("autocomplete", "off");
	input.addEventListener("focus", function() { self.show(); }, false);
	input.addEventListener("input", function() { self.show(); }, false);
	input.addEventListener("blur", function() { setTimeout(function() { box.style.display = "none"; }, 200); }, false);
};

/* 列出名称含有输入内容的代码项 */
Assistance.prototype.show = function() {
	if (this.items == null) this._load();
	var key = this.input.value, box = this.box, self = this;
	box.innerHTML = "";
	for (var i = 0; i < this.items.length; i++) {
		var item = this.items[i];
		if (key != "" && item.name.indexOf(key) == -1 && item.code != key) continue;
		var row = document.createElement("div");
		row.style.cursor = "pointer";
		row.appendChild(document.createTextNode(item.name));
		row.onmousedown = (function(it) { return function() { self.select(it); }; })(item);
		box.appendChild(row);
	}
	var r = this.input.getBoundingClientRect();
	box.style.left = (r.left + window.pageXOffset) + "px";
	box.style.top = (r.bottom + window.pageYOffset) + "px";
	box.style.display = box.firstChild == null ? "none" : "";
};

Assistance.prototype.select = function(item) {
	this.box.style.display = "none";
	window[this.fnName](item.name, item.code);
};
