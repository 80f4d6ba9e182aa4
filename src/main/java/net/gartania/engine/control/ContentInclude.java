/*
 * Turns an include address into HTML text for a template page. doInitAttribute reads the address,
 * parameter and filter attributes and trims slashes off the configured application path. doView
 * checks the request and permission, then calls init(), which rewrites the url field in place and
 * sets incResType by pattern. The type then picks the output: a local file read through the
 * servlet context, an img tag, or a page fetched over HTTP. The url and incResType fields are
 * shared state: init() must run before any type check or read.
 */
package net.gartania.engine.control;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.common.TemplateContext;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.MapObject;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * 文件包含组件处理类
 */
public class ContentInclude extends BaseComponent {

	/**
	 * 用于获取URL对应的真实地址
	 */
	ObjectCache cache = ObjectCache.getInstance();

	/**
	 * 资源不可以获取
	 */
	private static final int RESOURCE_ERROR = -1;
	/**
	 * 资源是一个HTTP网络连接地址
	 */
	private static final int RESOURCE_INTERNET = 0;
	/**
	 * 本地文本资源
	 */
	private static final int RESOURCE_LOCAL_TXT = 1;
	/**
	 * 本地程序
	 */
	private static final int RESOURCE_LOCAL_PRG = 2;
	/**
	 * Image type code, chosen only when none of the earlier patterns matches.
	 */
	private static final int RESOURCE_URL_IMAGE = 3;

	/**
	 * 附加客户端参数的标识
	 */
	private String appendPara = null;
	/**
	 * 匹配URL地址
	 */
	private static final String REG_URL_INTERNET = "http://([A-Za-z0-9_]+\\.*)+:*[0-9]*((/.*)+)*";
	/**
	 * 匹配本地文件
	 */
	private static final String REG_URL_LOCAL_HTM = "/*([A-Za-z0-9_\\.\\-]+/)*[A-Za-z0-9_\\.]+(.htm|(html))";
	/**
	 * 匹配本地程序
	 */
	private static final String REG_URL_LOCAL_PRG = "/*([A-Za-z0-9_\\.\\-]+/)*[A-Za-z0-9_\\.]+(.jsp)(\\?.+)*";
	private static final String REG_URL_IMAGE = ".+((.bmp)|(.gif)|(.jpg)|(.png))$";

	/**
	 * 应用URl配置路径的属性
	 */
	private String confDir = Configuration.getInstance().getAppUrl();

	/**
	 * 包含资源的类型
	 */
	private int incResType = RESOURCE_ERROR;
	/**
	 * 包含的资源地址
	 */
	private String url = null;
	/**
	 * 是否需要动态的加入客户端的参数值
	 */
	private boolean isAppendPara = false;

	/**
	 * 内容顾虑变量
	 */
	private String contentFilter = null;

	/**
	 * 初始化组件参数
	 * 
	 * @exception Exception
	 */
	protected void doInitAttribute(String attrs) throws Exception {

		// 包含页面的地址属性值
		url = getAttribute("includeUrl");
		// 获取附加值标识
		appendPara = getAttribute("appendPara");
		contentFilter = getAttribute("contentFilter");

		// 处理配置路径的名称
		if (confDir.startsWith("/")) {
			// The configured path is stripped of its leading and trailing slash so that it can
			// later be joined as confDir + "/" + url. For example, "/app/" becomes "app".
			confDir = confDir.substring(1);
		}
		if (confDir.endsWith("/")) {
			confDir = confDir.substring(0, confDir.length() - 1);
		}
	}

	/**
	 * 初始化执行参数
	 */
	private void init() {

		// A leading "$" makes the rest of the url a key for ObjectCache. With a trailing "#", the
		// key drops the "#" and the user language is placed before the last dot. For example,
		// "page.htm" with language "xx" becomes "pagexx.htm".
		if (url != null && url.startsWith("$")) {
			// 以#结尾时按用户语言选择资源文件
			if (url.endsWith("#")){
				int pos=-1;
				String lg=Tools.getUserLnaguage(templatePara.getContext().getRequest());
				url=cache.getResourceUrl(url.substring(1, url.length() - 1));
				pos=url.lastIndexOf(".");
				if (pos != -1) {
					url = url.substring(0,pos)+lg+url.substring(pos);
				} else {
					url += lg;
				}
			}else{			
				url=cache.getResourceUrl(url.substring(1));
			}
		}

		// 根据指定的条件内容过滤选择包含的界面
		if (!StringTools.isBlankStr(contentFilter)) {

			// The filter is used only when a template context exists.
			TemplateContext context = this.getTemplatePara().getContext();
			if (context != null) {

				// A "form." or "session." prefix replaces the filter with the named request or
				// session value. Any other filter is used literally.
				if (contentFilter.startsWith("form.")) {
					contentFilter = StringTools.getFormValue(context
							.getRequest(), contentFilter);
				} else if (contentFilter.startsWith("session.")) {
					contentFilter = StringTools.getSessionValue(context
							.getRequest(), contentFilter);
				}

				if (!StringTools.isBlankStr(contentFilter)) {
					// A non-blank filter is placed before the last dot, or appended when there is
					// none. For example, "list.htm" with filter "2" becomes "list2.htm".
					int pos = -1;
					pos = url.lastIndexOf(".");

					if (pos != -1) {
						url = url.substring(0, pos) + contentFilter
								+ url.substring(pos);
					} else {
						url+=contentFilter;
					}
				}
			}
		}

		// 判断资源文件的类型
		if (url != null) {
			// 处理URL，去除空格
			url = url.trim();

			// 判断是否为Internet对应资源
			if (Pattern.matches(REG_URL_INTERNET, url.toLowerCase())) {
				// A non-null url always gets a type, and unmatched text falls back to
				// RESOURCE_LOCAL_TXT. A null url becomes "" and leaves incResType as it was, so
				// doView then throws.
				incResType = RESOURCE_INTERNET;
			} else if (Pattern.matches(REG_URL_LOCAL_HTM, url.toLowerCase())) {
				incResType = RESOURCE_LOCAL_TXT;
			} else if (Pattern.matches(REG_URL_LOCAL_PRG, url.toLowerCase())) {
				incResType = RESOURCE_LOCAL_PRG;
			} else if (Pattern.matches(REG_URL_IMAGE, url.toLowerCase())) {
				incResType = RESOURCE_URL_IMAGE;
			} else {
				incResType = RESOURCE_LOCAL_TXT;
			}

		} else {
			url = "";
		}

		// Only the value "0" turns on appending the client's query string.
		if (!StringTools.isBlankStr(appendPara) && appendPara.equals("0")) {
			isAppendPara = true;
		}
	}

	/**
	 * 处理内容的AfterSubmit状态，目前未使用此功能
	 * 
	 * @param application
	 *            ServletContext
	 * @param request
	 *            HttpServletRequest
	 * @param response
	 *            HttpServletResponse
	 * @exception Exception
	 */
	public void doPost(ServletContext application, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

	}

	/**
	 * 输出包含的资源内容
	 * 
	 * @param application
	 *            ServletContext
	 * @param request
	 *            HttpServletRequest
	 * @param response
	 *            HttpServletResponse
	 * @exception Exception
	 */
	public String doView(ServletContext application, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// 参数传递方式
		I_ValuesObject values = null;
		HttpServletRequest _request = null;
		ServletContext _application = null;

		/** 取得客户参数值 */
		if (request == null) {
			// With no request, the servlet objects come from a MapObject built over
			// parameterValues.
			values = new MapObject(parameterValues);
			_request = ((MapObject) values).getServletRequest();
			_application = ((MapObject) values).getServletContext();
		} else {
			_request = request;
			_application = application;
		}

		// 判断用户是否有权限
		if (_request == null || getPermitAccess(_request) == 0) {
			// No output at all when there is no request or the permission level is 0.
			return null;
		}

		init();

		// 对资源状态进行过滤
		if (incResType == RESOURCE_ERROR) {
			throw new Exception("\u4e0d\u6b63\u786e\u7684\u8d44\u6e90\u5305\u542b\uff1a" + url);
		}

		// 加入属性赋值
		if (isAppendPara && incResType != RESOURCE_LOCAL_TXT) {
			String queryString = net.gartania.engine.common.Tools
					.getQueryString(_request);
			if (queryString.length() > 0) {
				if (url.indexOf("?") != -1) {
					url = url + "&" + queryString;
				} else {
					url = url + "?" + queryString;
				}
			}
		}

		// 文件为本地文本文件
		if (incResType == RESOURCE_LOCAL_TXT) {
			// Text and fetched pages both pass through cutHtmlContent. The image url is escaped
			// before it is placed in the attribute.
			return StringTools.cutHtmlContent(getLocalPlanText(_application));
		} else if (incResType == RESOURCE_URL_IMAGE) {
			return "<img src=\"" + StringTools.toHtmlElementValue(url) + "\" border=\"0\">";
		} else {
			return StringTools.cutHtmlContent(getHtmlByWebConn(_application,
					_request));
		}
	}

	/**
	 * 读取直接文本文件
	 * 
	 * @return String
	 */
	private String getLocalPlanText(ServletContext application)
			throws Exception {

		String content = null;
		String newUrl = confDir;
		String fileFullPath = null;
		FileInputStream file = null;

		// 根据实际的地址读取文件内容
		if (!url.startsWith("/")) {
			// A relative url is resolved under confDir. For example, "app" plus "a/b.htm" gives
			// "app/a/b.htm". A url starting with "/" is used unchanged.
			newUrl += (url.startsWith("/") ? "" : "/") + url;
		} else {
			newUrl = url;
		}

		try {
			// A thrown exception is ignored here, which leaves fileFullPath null, so it is
			// reported as not found just below.
			fileFullPath = application.getRealPath(newUrl);
		} catch (Exception ex) {
		}

		// Paths that resolve outside the application root are reported the same way as missing
		// files.
		if (fileFullPath == null || !isInsideApplication(application, fileFullPath)) {
			throw new Exception("\u5305\u542b\u7684\u8d44\u6e90[" + url + "]\u4e0d\u5b58\u5728");
		}

		try {
			file = new FileInputStream(fileFullPath);
		} catch (Exception ex) {
			throw new Exception("\u5305\u542b\u7684\u8d44\u6e90[" + url + "]\u4e0d\u5b58\u5728");
		}

		try {
			content = readContent(file);
		} finally {
			// The stream is closed even when reading fails.
			file.close();
		}
		return content;
	}

	/**
	 * 判断文件是否位于应用根目录之内
	 */
	private boolean isInsideApplication(ServletContext application, String path)
			throws IOException {
		String root = application.getRealPath("/");
		if (root == null) {
			return false;
		}
		// Canonical paths resolve ".." and links. The separator is added to the prefix so that a
		// root of "/web" does not accept "/webx/a.htm".
		String base = new File(root).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	/**
	 * 采用HttpURLConnection连接其他组件返回的内容
	 * 
	 * @return String
	 */
	private String getHtmlByWebConn(ServletContext application,
			HttpServletRequest request) throws Exception {

		String content = null;
		URL netUrl = null;
		InputStream stream = null;

		String newUrl = null;

		if (incResType == RESOURCE_INTERNET) {// 直接连接URL地址
			netUrl = new URL(url);
		} else if (incResType == RESOURCE_LOCAL_PRG) {// 获取本地文件地址
			newUrl = request.getScheme()
					+ "://localhost"
					+ (request.getServerPort() == 80 ? "" : ":"
							+ request.getServerPort())
					+ request.getContextPath()
					+ (request.getContextPath().endsWith("/") ? "" : "/");

			// 重新通过URL属性设置页面地址
			if (url.startsWith("/")) {// 相对于根目录设置的连接
				newUrl += url.substring(1);
			} else {// 属性目录设置的页面地址
				newUrl += confDir + "/" + url;
			}

			// 处理需要动态附加的参数
			String queryString = net.gartania.engine.common.Tools
					.getQueryString(request, true);
			// This query string is added whether or not appendPara was set.
			if (!StringTools.isBlankStr(queryString)) {
				if (newUrl.indexOf("?") != -1) {
					newUrl += "&" + queryString;
				} else {
					newUrl += "?" + queryString;
				}
			}

			netUrl = new URL(newUrl);
		}

		HttpURLConnection hConn = null;
		try {
			hConn = (HttpURLConnection) netUrl
					.openConnection();
			hConn.setRequestMethod("GET");
			hConn.setDoOutput(true);
			if (incResType == RESOURCE_LOCAL_PRG) {
				// Sending the current session id as a cookie lets the local page run inside the
				// same servlet session.
				hConn.setRequestProperty("Cookie", "JSESSIONID="
						+ request.getSession().getId());
			}

			stream = hConn.getInputStream();
			content = readContent(stream);
			stream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			// Every failure becomes the same not-found exception carrying the url. The finally
			// block still closes the stream and disconnects.
			throw new Exception("\u5305\u542b\u7684\u8d44\u6e90[" + url + "]\u4e0d\u5b58\u5728");
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
			if (hConn != null) {
				hConn.disconnect();
			}
		}

		return content;
	}

	/**
	 * 根据输入流读取内容
	 * 
	 * @param input
	 *            InputStream
	 * @return String
	 * @throws Exception
	 */
	private String readContent(InputStream input) throws Exception {

		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		// The whole content is buffered in memory in 50000-byte reads. It is then decoded with the
		// template's "encoding" variable, or the configured content encoding when that variable is
		// absent.
		byte[] readBuffer = new byte[50000];
		int readBytes = 0;

		// 读取文件内容到缓冲区
		while ((readBytes = input.read(readBuffer)) != -1) {
			stream.write(readBuffer, 0, readBytes);
		}

		String encoding = templatePara.getTemplate().getVariable("encoding");
		if (encoding == null) {
			encoding = Configuration.getInstance().getContentEncoding();
		}

		return stream.toString(encoding);
	}

}
