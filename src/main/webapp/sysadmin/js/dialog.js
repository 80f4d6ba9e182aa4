/*
 * The console's in-page dialog, top.DIALOG_WIN, that the actions' scripts call
 * ("top.DIALOG_WIN._caller.refresh();top.DIALOG_WIN.close();", "top.DIALOG_WIN._caller.goPage(1)").
 * It lives in the top window: a page that includes this file defines it there when it is the top
 * window itself; pages in frames use the one of the top window.
 *
 *   DIALOG_WIN.open(title, caller, url[, {width, height}])  shows url in the dialog's frame;
 *                                                         caller (the calling window) becomes _caller
 *   DIALOG_WIN.close()                                    hides the dialog
 */
if (window == top && !window.DIALOG_WIN) {
	window.DIALOG_WIN = {
		_caller: null,
		_box: null,
		open: function(title, caller, url, opts) {
			var o = opts || {};
			if (this._box == null) {
				var box = document.createElement("div");
				box.id = "dialogWin";
				box.style.cssText = "position:absolute;left:40px;top:40px;background:#fff;border:1px solid #333;padding:4px;";
				box.innerHTML = "<div><b id=\"dialogTitle\"></b> <a href=\"#\" id=\"dialogClose\">关闭</a></div>"
					+ "<iframe name=\"dialogFrame\" id=\"dialogFrame\" frameborder=\"0\"></iframe>";
				document.body.appendChild(box);
				document.getElementById("dialogClose").onclick = function() { DIALOG_WIN.close(); return false; };
				this._box = box;
			}
			var frame = document.getElementById("dialogFrame");
			frame.style.width = (o.width || 600) + "px";
			frame.style.height = (o.height || 400) + "px";
			document.getElementById("dialogTitle").innerHTML = "";
			document.getElementById("dialogTitle").appendChild(document.createTextNode(title || ""));
			this._caller = caller;
			this._box.style.display = "block";
			frame.src = url;
		},
		close: function() {
			if (this._box != null) {
				this._box.style.display = "none";
				document.getElementById("dialogFrame").src = "about:blank";
			}
		}
	};
}
