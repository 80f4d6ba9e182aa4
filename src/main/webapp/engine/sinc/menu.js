/*
 * 下拉菜单（栏目列表 ItemList 的下拉样式）：顶层菜单项的 onMouseOver="ShowMenu(子菜单HTML, 宽度, 背景色)" 把子菜单
 * 显示在该项下方的层 menuDiv 中（边框为 subMenuBgColor 投影色）；鼠标离开菜单项与菜单层或点击页面时隐藏。
 */
var _menuTimer = null;

function ShowMenu(content, width, color) {
	var div = document.getElementById("menuDiv");
	var e = window.event;
	var a = e ? (e.srcElement || e.target) : null;
	if (div == null || a == null) return;
	var r = a.getBoundingClientRect();
	var shade = typeof subMenuBgColor == "undefined" ? "#999999" : subMenuBgColor;
	div.innerHTML = content;
	div.style.left = (r.left + window.pageXOffset) + "px";
	div.style.top = (r.bottom + window.pageYOffset) + "px";
	div.style.width = width + "px";
	div.style.height = "auto";
	div.style.zIndex = 1000;
	div.style.backgroundColor = color;
	div.style.border = "1px solid " + shade;
	div.style.boxShadow = "3px 3px 0 " + shade;
	div.style.visibility = "visible";
	clearTimeout(_menuTimer);
	a.onmouseout = _hideMenuLater;
	div.onmouseover = function() { clearTimeout(_menuTimer); };
	div.onmouseout = _hideMenuLater;
}

function _hideMenuLater() {
	clearTimeout(_menuTimer);
	_menuTimer = setTimeout(HideMenu, 400);
}

function HideMenu() {
	var div = document.getElementById("menuDiv");
	if (div != null) div.style.visibility = "hidden";
}

if (window.addEventListener) document.addEventListener("click", HideMenu, false);
