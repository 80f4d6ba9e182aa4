/*
 * Stand-in for the CKEditor 4 rich-text editor (ckeditor/ckeditor.js), an outside program that is not served here.
 * Only what CkEditComponent's generated script uses: CKEDITOR.replace(name, {width, height}) keeps the text area
 * (the text, HTML, is edited there and posted under its own name) and adds a small tool bar and the path bar
 * "cke_path_<name>"; CKEDITOR.instances[name] with getData(), setData(), focus() and on("instanceReady", fn);
 * CKEDITOR.htmlParser with onTagOpen(tagName, attributes, selfClosing) and parse(html); CKEDITOR.config.
 */
var CKEDITOR = (function () {
	function Editor(element) {
		this.element = element;
		this.name = element.id || element.name;
	}
	Editor.prototype.getData = function () { return this.element.value; };
	Editor.prototype.setData = function (data) { this.element.value = data; };
	Editor.prototype.focus = function () { this.element.focus(); };
	Editor.prototype.on = function (eventName, fn) {
		var editor = this;
		if (eventName == "instanceReady") setTimeout(function () { fn.call(editor, { editor: editor }); }, 0);
	};

	function wrap(area, tag) {
		var s = area.selectionStart, e = area.selectionEnd, v = area.value;
		area.value = v.substring(0, s) + "<" + tag + ">" + v.substring(s, e) + "</" + tag + ">" + v.substring(e);
		area.focus();
	}

	function HtmlParser() {}
	HtmlParser.prototype.onTagOpen = function () {};
	HtmlParser.prototype.parse = function (html) {
		var tagRe = /<([a-zA-Z][\w:-]*)([^>]*?)(\/?)>/g, attrRe = /([\w:-]+)\s*=\s*("([^"]*)"|'([^']*)'|([^\s>]+))/g, m, a;
		while ((m = tagRe.exec(html || "")) != null) {
			var attributes = {};
			attrRe.lastIndex = 0;
			while ((a = attrRe.exec(m[2])) != null) {
				attributes[a[1].toLowerCase()] = a[3] != null ? a[3] : (a[4] != null ? a[4] : a[5]);
			}
			this.onTagOpen(m[1].toLowerCase(), attributes, m[3] == "/");
		}
	};

	var C = {
		instances: {},
		config: {},
		htmlParser: HtmlParser,
		replace: function (id, config) {
			var element = typeof id == "string" ? (document.getElementById(id) || document.getElementsByName(id)[0]) : id;
			if (!element) return null;
			var bar = document.createElement("div");
			var tags = [["b", "B"], ["i", "I"], ["u", "U"]];
			for (var i = 0; i < tags.length; i++) {
				var button = document.createElement("button");
				button.type = "button";
				button.innerHTML = "<" + tags[i][0] + ">" + tags[i][1] + "</" + tags[i][0] + ">";
				button.onclick = (function (tag) { return function () { wrap(element, tag); }; })(tags[i][0]);
				bar.appendChild(button);
			}
			element.parentNode.insertBefore(bar, element);
			var path = document.createElement("div");
			path.id = "cke_path_" + element.id;
			element.parentNode.insertBefore(path, element.nextSibling);
			var editor = new Editor(element);
			C.instances[editor.name] = editor;
			return editor;
		}
	};
	return C;
})();
