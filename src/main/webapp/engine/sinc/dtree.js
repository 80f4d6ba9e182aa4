/*
 * 树（栏目列表 ItemList 的树形样式、代码编辑列表 CodeEditListComponent 的目录树）：
 * var d = new dTree("d", 图片目录); d.add(id, 父id, 名称[, 地址, 提示, 目标窗口]) 逐个加入节点（根节点的父 id 为 -1，
 * 名称可为 HTML）；document.write(d) 输出整棵树。有下级的节点前显示 [-]/[+]，点击收起、展开。
 */
function dTree(objName, imgPath) {
	this.obj = objName;
	this.nodes = [];
}

dTree.prototype.add = function(id, pid, name, url, title, target) {
	this.nodes.push({ id: id, pid: pid, name: name, url: url, title: title, target: target });
};

dTree.prototype._node = function(node, done) {
	var kids = [], html = "";
	done[node.id] = true;
	for (var i = 0; i < this.nodes.length; i++) {
		if (this.nodes[i].pid == node.id && !done[this.nodes[i].id]) kids.push(this.nodes[i]);
	}
	var label = node.name;
	if (node.url) {
		label = "<a href=\"" + node.url + "\"" + (node.target ? " target=\"" + node.target + "\"" : "")
				+ (node.title ? " title=\"" + node.title + "\"" : "") + ">" + node.name + "</a>";
	}
	html += "<div class=\"dTreeNode\" style=\"white-space:nowrap\">"
			+ (kids.length > 0 ? "<a href=\"#\" style=\"text-decoration:none\" onclick=\"return " + this.obj + ".o(this)\">[-]</a> " : "")
			+ label + "</div>";
	if (kids.length > 0) {
		html += "<div class=\"clip\" style=\"padding-left:16px\">";
		for (var j = 0; j < kids.length; j++) html += this._node(kids[j], done);
		html += "</div>";
	}
	return html;
};

/* 展开或收起 [-]/[+] 所在节点的下级 */
dTree.prototype.o = function(a) {
	var sub = a.parentNode.nextSibling;
	if (sub != null) {
		var open = sub.style.display == "none";
		sub.style.display = open ? "" : "none";
		a.innerHTML = open ? "[-]" : "[+]";
	}
	return false;
};

dTree.prototype.toString = function() {
	var html = "<div class=\"dtree\">", done = {};
	for (var i = 0; i < this.nodes.length; i++) {
		if (this.nodes[i].pid == -1) html += this._node(this.nodes[i], done);
	}
	return html + "</div>";
};
