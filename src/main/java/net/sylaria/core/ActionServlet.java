package net.sylaria.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sylaria.util.Configuration;

/**
 * The console's front controller, mapped to *.pfm (and *.view, for views that pages link directly).
 * <p>
 * The action name is the last path segment of the URL (e.g. "CodeManage.pfm"); the URL must lie directly
 * under /sysadmin/ or /sysadmin/templatedefine/. The name is looked up without regard to case in
 * WEB-INF/actions.properties (lines "Name.pfm=Action class"); a new instance of the class is made for
 * each request, given the name, and performed. Its result decides what follows:
 * <ul>
 * <li>"Y.pfm[?query]": forward to action Y in the same directory (query parameters are added to the request).</li>
 * <li>"X.view[?query]": forward to the JSP of view X, keeping the request attributes and the query.</li>
 * <li>null, or an exception from perform: Message.view with the request attribute "message".</li>
 * </ul>
 * View to JSP: "X.view" becomes "/sysadmin/templatedefine/X.jsp" when the action that returned it is in
 * the package net.zalrovia.templatedefine.action (the designer's actions), and "/sysadmin/X.jsp" for all
 * other actions. The shared views Message, DialogMessage, Default, Relogin and SystemMain are always
 * "/sysadmin/X.jsp".
 */
public class ActionServlet extends HttpServlet {

	public static final String ACTION_TABLE = "/WEB-INF/actions.properties";

	private static final String SYSADMIN_DIR = "/sysadmin/";
	private static final String TEMPLATE_DEFINE_DIR = "/sysadmin/templatedefine/";
	private static final String TEMPLATE_DEFINE_PACKAGE = "net.zalrovia.templatedefine.action.";
	private static final String[] SHARED_VIEWS = { "Message", "DialogMessage", "Default", "Relogin", "SystemMain" };

	/**
	 * lower-cased action name -> class name
	 */
	private Map<String, String> actions = new HashMap<String, String>();

	public void init() throws ServletException {
		InputStream in = getServletContext().getResourceAsStream(ACTION_TABLE);
		if (in == null)
			throw new ServletException("未能找到动作配置文件" + ACTION_TABLE);
		Properties table = new Properties();
		try {
			table.load(in);
			in.close();
		} catch (IOException ex) {
			throw new ServletException(ex);
		}
		for (String name : table.stringPropertyNames())
			actions.put(name.toLowerCase(), table.getProperty(name).trim());
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// The console's pages are written in the content encoding, so their forms post in it too.
		if (request.getCharacterEncoding() == null)
			request.setCharacterEncoding(Configuration.getInstance().getContentEncoding());

		String path = request.getServletPath();
		String dir = path.substring(0, path.lastIndexOf('/') + 1);
		String name = path.substring(dir.length());
		if (name.toLowerCase().endsWith(".view") && (dir.equals(SYSADMIN_DIR) || dir.equals(TEMPLATE_DEFINE_DIR))) {
			// a view linked directly (a back_url): its JSP by the same rule, the directory standing for the action
			String view = name.substring(0, name.length() - ".view".length());
			String owner = dir.equals(TEMPLATE_DEFINE_DIR) ? TEMPLATE_DEFINE_PACKAGE : "";
			getServletContext().getRequestDispatcher(getViewDir(owner, view) + view + ".jsp").forward(request, response);
			return;
		}
		String className = actions.get(name.toLowerCase());
		if (className == null || !(dir.equals(SYSADMIN_DIR) || dir.equals(TEMPLATE_DEFINE_DIR))) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, path);
			return;
		}

		Action action;
		try {
			action = (Action) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (Exception ex) {
			throw new ServletException("无法创建动作" + className, ex);
		}
		action.setName(name);

		String next;
		try {
			next = action.perform(getServletContext(), request, response);
		} catch (Exception ex) {
			ex.printStackTrace();
			request.setAttribute("message", "操作失败：" + (ex.getMessage() == null ? ex.toString() : ex.getMessage()));
			next = "Message.view";
		}
		if (next == null) {
			if (request.getAttribute("message") == null)
				request.setAttribute("message", "无法处理的操作：" + name);
			next = "Message.view";
		}

		String target;
		int q = next.indexOf('?');
		String nextName = q == -1 ? next : next.substring(0, q);
		String query = q == -1 ? "" : next.substring(q);
		if (nextName.toLowerCase().endsWith(".view")) {
			String view = nextName.substring(0, nextName.length() - ".view".length());
			target = getViewDir(className, view) + view + ".jsp" + query;
		} else {
			target = dir + next;
		}
		getServletContext().getRequestDispatcher(target).forward(request, response);
	}

	/**
	 * The directory of a view's JSP (see the class comment).
	 */
	static String getViewDir(String actionClass, String view) {
		for (String shared : SHARED_VIEWS)
			if (shared.equalsIgnoreCase(view))
				return SYSADMIN_DIR;
		return actionClass.startsWith(TEMPLATE_DEFINE_PACKAGE) ? TEMPLATE_DEFINE_DIR : SYSADMIN_DIR;
	}
}
