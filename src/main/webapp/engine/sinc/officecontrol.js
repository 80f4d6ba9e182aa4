/*
 * Office 文档部件（OfficeControl）：showFileEditPage 在新窗口中打开文档编辑页（office/editoffice.jsp，保存后刷新本页），
 * iframeEdit 在本页居中的浮动框架中打开上载页（office/showupload.jsp，上载后刷新本页），框架右上角可关闭。
 */
function showFileEditPage(url, width, height) {
	var w = window.open(url, "_blank", "width=" + width + ",height=" + height + ",resizable=yes,scrollbars=yes");
	if (w != null) w.focus();
}

function iframeEdit(url, width, height, scroll) {
	var box = document.getElementById("_officeFrameBox");
	if (box == null) {
		box = document.createElement("div");
		box.id = "_officeFrameBox";
		box.style.position = "fixed";
		box.style.background = "#FFFFFF";
		box.style.border = "1px solid #808080";
		box.style.zIndex = 1000;
		box.innerHTML = "<div style=\"text-align:right\"><a href=\"#\" onclick=\"this.parentNode.parentNode.style.display='none';return false;\">关闭</a></div>"
				+ "<iframe name=\"_officeFrame\" frameborder=\"0\" style=\"width:100%\"></iframe>";
		document.body.appendChild(box);
	}
	var frame = box.getElementsByTagName("iframe")[0];
	box.style.width = width + "px";
	box.style.left = Math.max(0, (window.innerWidth - width) / 2) + "px";
	box.style.top = Math.max(0, (window.innerHeight - height) / 2) + "px";
	frame.style.height = height + "px";
	frame.scrolling = scroll ? "auto" : "no";
	frame.src = url;
	box.style.display = "";
}
