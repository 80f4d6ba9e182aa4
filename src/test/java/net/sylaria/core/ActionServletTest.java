/*
 * Runs the front controller ActionServlet, initialised once over the real src/main/webapp, with
 * mock POST requests, and records where each request is forwarded. request() sets both the URI and
 * the servlet path, plus userid and pwd parameters. forward() returns the forwarded URL for status
 * 200 and otherwise the status as text, so an action not dispatched shows as "status 404". The
 * tests cover both login actions, a wrong password and an unknown user, case-insensitive action
 * names, the directories where actions are accepted, and getViewDir's choice of view directory.
 */
package net.sylaria.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

import net.sylaria.common.Operator;

/**
 * The console's login through the front controller, against the database (seeded administrator admin/admin123).
 */
class ActionServletTest {

	/**
	 * One instance is built in init and shared by every test and request.
	 */
	private static ActionServlet servlet;

	@BeforeAll
	static void init() throws Exception {
		servlet = new ActionServlet();
		// With FileSystemResourceLoader the mock context looks up resources as files under
		// src/main/webapp.
		servlet.init(new MockServletConfig(new MockServletContext("src/main/webapp", new FileSystemResourceLoader())));
	}

	private static MockHttpServletRequest request(String path, String userid, String pwd) {
		MockHttpServletRequest request = new MockHttpServletRequest(servlet.getServletContext(), "POST", path);
		// The mock does not derive the servlet path from the URI, so it is set to the same path
		// explicitly for dispatch.
		request.setServletPath(path);
		request.addParameter("userid", userid);
		request.addParameter("pwd", pwd);
		return request;
	}

	private static String forward(MockHttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		// A redirect or error status comes with no forwarded URL, so the status itself is returned
		// as the result.
		return response.getStatus() == 200 ? response.getForwardedUrl() : "status " + response.getStatus();
	}

	@Test
	void systemLogon() throws Exception {
		MockHttpServletRequest request = request("/sysadmin/SystemLogon.pfm", "admin", "admin123");
		assertEquals("/sysadmin/SystemMain.jsp", forward(request));
		Operator op = (Operator) request.getSession().getAttribute("user_Info");
		assertEquals("admin", op.getUserId());
		assertEquals(true, op.isSuperAdminUser());

		request = request("/sysadmin/SystemLogon.pfm", "admin", "wrong");
		assertEquals("/sysadmin/Default.jsp", forward(request));
		assertEquals("密码错误", request.getAttribute("message"));
		// After the wrong password no Operator is stored under user_Info.
		assertNull(request.getSession().getAttribute("user_Info"));

		request = request("/sysadmin/templatedefine/SystemLogon.pfm", "", "admin123");
		// With relogin set, a failed login goes to the relogin view instead of the default login
		// page.
		request.addParameter("relogin", "1");
		assertEquals("/sysadmin/Relogin.jsp", forward(request));
		assertEquals("该用户不存在", request.getAttribute("message"));
	}

	@Test
	void logon() throws Exception {
		MockHttpServletRequest request = request("/sysadmin/Logon.pfm", "admin", "admin123");
		assertEquals("/sysadmin/SystemMain.jsp", forward(request));
		assertEquals("超级管理员", ((Operator) request.getSession().getAttribute("user_Info")).getUserName());
	}

	@Test
	void dispatchRules() throws Exception {
		// names are matched without regard to case, only under /sysadmin/ and /sysadmin/templatedefine/
		assertEquals("/sysadmin/SystemMain.jsp", forward(request("/sysadmin/SYSTEMLOGON.PFM", "admin", "admin123")));
		assertEquals("status 404", forward(request("/engine/SystemLogon.pfm", "admin", "admin123")));
		// An unknown action name under an accepted directory also gives 404, the same as a known
		// name under a directory that is not accepted.
		assertEquals("status 404", forward(request("/sysadmin/NoSuchAction.pfm", "admin", "admin123")));

		// views of the designer's actions live under templatedefine/, the shared ones under /sysadmin/
		assertEquals("/sysadmin/templatedefine/", ActionServlet.getViewDir(
				"net.zalrovia.templatedefine.action.HtmlUnitAction", "ListHtmlUnit"));
		assertEquals("/sysadmin/", ActionServlet.getViewDir("net.zalrovia.templatedefine.action.HtmlUnitAction", "DialogMessage"));
		assertEquals("/sysadmin/", ActionServlet.getViewDir("net.zalrovia.action.CodeManagerAction", "CodeManage"));
		// a view linked directly (a back_url) goes to its JSP by the same rule
		assertEquals("/sysadmin/templatedefine/ListHtmlUnit.jsp", forward(request("/sysadmin/templatedefine/ListHtmlUnit.view", "", "")));
		// A .view link under templatedefine for the shared Message view still resolves to
		// /sysadmin/Message.jsp.
		assertEquals("/sysadmin/Message.jsp", forward(request("/sysadmin/templatedefine/Message.view", "", "")));
	}
}
