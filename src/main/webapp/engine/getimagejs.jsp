<%@ page contentType="text/javascript; charset=UTF-8" pageEncoding="UTF-8"
	import="java.net.URLEncoder,net.sylaria.util.StringTools" %><%--
图片字段的显示脚本（由编译后的表单以 script 引入）：querystring（记录条件）、fieldalias（表别名.字段）、imageid（图片元素ID）。
把图片元素指向 showbinarycontent.jsp 的内容，并登记到 _imageList[imageid]，供前进、后退按钮（picForward/picBackward）切换。
--%><%
	out.clear();
	String fieldAlias = request.getParameter("fieldalias");
	String queryString = request.getParameter("querystring");
	String imageId = request.getParameter("imageid");
	if (StringTools.isBlankStr(fieldAlias) || StringTools.isBlankStr(imageId)) {
		return;
	}
	String url = "showbinarycontent.jsp?fieldalias=" + URLEncoder.encode(fieldAlias, "UTF-8")
			+ "&querystring=" + URLEncoder.encode(StringTools.ifNull(queryString), "UTF-8");
	String id = StringTools.toJavaScript(imageId).replace("</", "<\\/");
%>if (typeof _imageList == "undefined") var _imageList = {};
if (!_imageList["<%= id %>"]) _imageList["<%= id %>"] = {index: 0, urls: []};
_imageList["<%= id %>"].urls.push("<%= StringTools.toJavaScript(url) %>");
(function () {
	var img = document.getElementById("<%= id %>");
	if (img) img.src = _imageList["<%= id %>"].urls[_imageList["<%= id %>"].index];
})();
