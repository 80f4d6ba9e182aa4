/*
 * Sends requests on to resources in a fixed sysadmin directory or in the configured application
 * directory. init reads the application subdirectory from Configuration, normalises it to the form
 * "dir/" and rejects "sysadmin/". doGet rebuilds an absolute URL for the request, then picks one
 * of three paths. Icon requests are redirected to sysadmin/templatedefine/images/icon. Template
 * resource files under /templatedefine/temp/ are redirected into the application directory.
 * Everything else is forwarded inside the server under /sysadmin. APP_SUB_DIR is static, so init
 * on any instance changes it for all instances.
 */
package net.sylaria.core;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.common.Tools;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

public class UrlManageServlet extends HttpServlet {

	private static String TEMP_DEFINE_DIR = "/templatedefine/temp/";
	/**
	 * Pattern.matches needs the whole string to match, so this fits only a url that begins with
	 * /Icon/, that is, a raw request URI under the root context.
	 */
	private static String ICON_URL = "/Icon/.+";
	private static String APP_SUB_DIR = "engine/";
	/**
	 * Checked against the rebuilt url, which carries the query string. For example,
	 * ".../templatedefine/temp/a.png" matches, but ".../templatedefine/temp/a.png?v=1" does not,
	 * because the extension must end the string.
	 */
	private String templateRes = ".+" + TEMP_DEFINE_DIR
			+ ".*\\.((swf)|(png)|(gif)|(jpg)|(bmp)|(css))$";
	private static String templateIcon = ".+" + TEMP_DEFINE_DIR
			+ "images/icon/.+";

	/**
	 * APP_SUB_DIR keeps "engine/" when the configured app URL is blank. For example, " /myapp " is
	 * trimmed to "/myapp", loses its slash and becomes "myapp/".
	 */
	public void init() throws ServletException {
		if (!StringTools
				.isBlankStr(Configuration.getInstance().getAppUrl())) {
			if (Configuration.getInstance().getAppUrl() != null) {
				APP_SUB_DIR = Configuration.getInstance().getAppUrl().trim();
			}
			if (APP_SUB_DIR.startsWith("/")) {
				APP_SUB_DIR = APP_SUB_DIR.substring(1);
			}
			if (!APP_SUB_DIR.endsWith("/")) {
				APP_SUB_DIR += "/";
			}

			// the leading slash has been stripped above
			if (APP_SUB_DIR.equals("sysadmin/")) {
				throw new ServletException("应用目录不能是系统目录sysadmin");
			}
		}
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		int index = request.getRequestURI().indexOf(TEMP_DEFINE_DIR);
		String queryString = Tools.getQueryString(request);
		String url = null;
		String newUrl = null;
		String urlPrefix = request.getScheme()
				+ "://"
				+ request.getServerName()
				+ (request.getServerPort() == 80 ? "" : ":"
						+ request.getServerPort()) + request.getContextPath()
				+ (request.getContextPath().endsWith("/") ? "" : "/");
		// index + 1 drops the leading slash because urlPrefix already ends in one. For example,
		// /ctx/a/templatedefine/temp/x.css gives urlPrefix + "templatedefine/temp/x.css", which
		// also drops "/a".
		if (index != -1) {
			url = urlPrefix
					+ request.getRequestURI().substring(index + 1)
					+ (queryString.equals("") ? "" : ("?" + queryString));
		} else {
			url = request.getRequestURI();
		}
		if (Pattern.matches(templateIcon, url)
				|| Pattern.matches(ICON_URL, url)) { // 对图标的访问
			// Only the last path segment is kept. For example, /ctx/Icon/a.gif redirects to
			// urlPrefix + "sysadmin/templatedefine/images/icon/a.gif".
			index = request.getRequestURI().lastIndexOf("/");
			newUrl = urlPrefix + "sysadmin/templatedefine/images/icon"
					+ request.getRequestURI().substring(index);
			// A target equal to the current url would redirect to itself over and over, so it is
			// reported as a deployment error instead.
			if (url.equals(newUrl)) {
				throw new ServletException("WEB部署文件配置错误");
			} else {
				response.sendRedirect(newUrl);
			}
		} else {
			if (Pattern.matches(templateRes, url)) { // 跳转的是模板文件的资源
				// The text after /templatedefine/temp/ moves under APP_SUB_DIR. For example,
				// /ctx/templatedefine/temp/img/a.png?q=1 becomes urlPrefix +
				// "engine/img/a.png?q=1" with the default directory.
				newUrl = urlPrefix
						+ APP_SUB_DIR
						+ request.getRequestURI().substring(
								index + TEMP_DEFINE_DIR.length())
						+ (queryString.equals("") ? "" : ("?" + queryString));
				response.sendRedirect(newUrl);
			} else {
				// Without the temp directory, the path after the context is kept, so /ctx/page.pfm
				// forwards to /sysadmin/page.pfm. With it, the temp path itself is kept, as in
				// /sysadmin/templatedefine/temp/x.html.
				if (index == -1) {
					index = request.getContextPath().length();
				}
				newUrl = urlPrefix
						+ "sysadmin"
						+ request.getRequestURI().substring(index)
						+ (queryString.equals("") ? "" : ("?" + queryString));

				if (url.equals(newUrl)) {
					throw new ServletException("WEB部署文件配置错误");
				} else {
							try {
								// This is a server-side forward relative to the context, so the
								// client URL stays the same. Failures are printed and passed on
								// to the container as an error.
								request.getRequestDispatcher(
												"/sysadmin"
														+ request
																.getRequestURI()
																.substring(index)
														+ (queryString.equals("") ? ""
																: ("?" + queryString)))
										.forward(request, response);
							} catch (Exception ex) {
								ex.printStackTrace();
								throw new ServletException(ex.getMessage(), ex);
							}
				}
			}
		}
	}

	public void destroy() {
	}

}
