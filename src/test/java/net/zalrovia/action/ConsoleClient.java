package net.zalrovia.action;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

import net.sylaria.core.ActionServlet;

/**
 * Test helper: drives the console's front controller (ActionServlet) with spring-test mock objects, in one
 * session logged in through SystemLogon.pfm.
 */
public class ConsoleClient {

	private final ActionServlet servlet = new ActionServlet();

	private MockHttpSession session;

	/**
	 * The last request (its attributes are what the action put in it).
	 */
	public MockHttpServletRequest request;

	/**
	 * A session of the given console user (null: nobody logged in), on the web application in webRoot (e.g.
	 * "src/main/webapp").
	 */
	public ConsoleClient(String webRoot, String userid, String pwd) throws Exception {
		MockServletContext context = new MockServletContext(webRoot, new FileSystemResourceLoader());
		servlet.init(new MockServletConfig(context));
		session = new MockHttpSession(context);
		if (userid != null && !"/sysadmin/SystemMain.jsp".equals(post("SystemLogon.pfm", "userid", userid, "pwd", pwd)))
			throw new IllegalStateException(userid + ": " + attr("message"));
	}

	public ConsoleClient(String userid, String pwd) throws Exception {
		this("src/main/webapp", userid, pwd);
	}

	/**
	 * Posts /sysadmin/<action> with the given name/value pairs; returns the URL it was forwarded to (a JSP
	 * or another action), or "status <code>".
	 */
	public String post(String action, String... params) throws Exception {
		String path = "/sysadmin/" + action;
		request = new MockHttpServletRequest(servlet.getServletContext(), "POST", path);
		request.setServletPath(path);
		request.setSession(session);
		for (int i = 0; i < params.length; i += 2)
			request.addParameter(params[i], params[i + 1]);
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		session = (MockHttpSession) request.getSession();
		return response.getStatus() == 200 ? response.getForwardedUrl() : "status " + response.getStatus();
	}

	public Object attr(String name) {
		return request.getAttribute(name);
	}

	/**
	 * The request attribute as a string ("" when absent).
	 */
	public String text(String name) {
		Object value = request.getAttribute(name);
		return value == null ? "" : value.toString();
	}

	/**
	 * The id of the row named name in a JavaScript-array tree (rows [id,"parentId","name",...]), or null.
	 */
	public static String treeId(String tree, String name) {
		Matcher m = Pattern.compile("\\['?(\\d+)'?,\"?-?\\d+\"?,\"" + Pattern.quote(name) + "\"").matcher(tree == null ? "" : tree);
		return m.find() ? m.group(1) : null;
	}
}
