/*
 * Builds and drives a test form only through the admin console client's posts, and their order
 * matters: table, fields, build, define refresh, template, content, then field define and
 * components. compile() must run before show() or post() can return the form. The static helpers
 * open and close their own pooled connection on each call, so they can be used without an
 * instance.
 */
package net.gartania.engine.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import net.gartania.engine.DataEngine;
import net.gartania.engine.TemplateEngine;
import net.gartania.engine.common.MessageObject;
import net.sylaria.common.ConnectionManager;
import net.zalrovia.action.ConsoleClient;

/**
 * Test helper: an edit form over a new table (id, title and the given VARCHAR fields), with the given
 * components, designed and compiled through the console as admin; then shown and posted as the pages
 * /engine/gettemplate.jsp and postdata.jsp do, in the admin's session.
 */
public class FormDesign {

	/**
	 * Rooted at the web app's source directory and shared by all instances and by other tests.
	 */
	public static final MockServletContext APP = new MockServletContext("src/main/webapp");
	public final ConsoleClient console;
	public final String table;
	public int tempId;
	public int tableId;

	/**
	 * @param fields   extra VARCHAR(50) fields
	 * @param body     form body (the inputs of id and of all fields are added)
	 * @param components the ComponentDefine blocks ("[name]\r\nid\r\nelement\r\n{attrs}", joined by "\r\n\r\n")
	 */
	public FormDesign(String prefix, String[] fields, String body, String components) throws Exception {
		console = new ConsoleClient("admin", "admin123");
		// The suffix runs from 0 to 999999, so tables from repeated runs get different names.
		table = prefix + System.nanoTime() % 1000000;
		// Binds a mock request to the current thread, so code that reads it through
		// RequestContextHolder during the console posts finds one.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
		ConsoleClient c = console;
		c.post("AddNewTable.pfm", "eglName", table, "cnnName", "测试表", "alias", table, "tabType", "0", "describle", "");
		// queryInt gives -1 when no row matches.
		tableId = queryInt("select Id from UserTableDefine_sys where DbTableName=?", table);
		// id and title always come first, then the extra fields in the given order; one list
		// drives both the HTML inputs and the define lines.
		List<String> names = new ArrayList<String>();
		names.add("id");
		names.add("title");
		for (String f : fields)
			names.add(f);
		StringBuilder html = new StringBuilder("<html><head><title>t</title></head><body><form>");
		for (String f : names) {
			// id is INT(10), not nullable, a system field with check "addone" and a hidden input;
			// each other field is a nullable VARCHAR(50) with a text input.
			boolean sys = f.equals("id");
			assertEquals("/sysadmin/Message.jsp", c.post("AddNewTableField.pfm", "tableId", "" + tableId, "eglFieldName", f,
					"cnFieldName", f, "fieldType", sys ? "INT" : "VARCHAR", "fieldLength", sys ? "10" : "50", "precision", "0",
					"isMayNull", sys ? "0" : "1", "isSysField", sys ? "1" : "0", "defaultValue", "", "checkStr", sys ? "addone" : "", "codeItem", ""));
			html.append("<input type=\"").append(sys ? "hidden" : "text").append("\" name=\"").append(f).append("\">");
		}
		html.append(body).append("</form></body></html>");
		// The table is built only after all its fields are added.
		assertEquals("/sysadmin/Message.jsp", c.post("BuildTable.pfm", "tableId", "" + tableId));
		c.post("RefreshDefineInSession.pfm"); // the engine's cache of table aliases
		c.post("AddTemplate.pfm", "classId", "1", "templateName", table, "accessMethod", "e", "cacheTime", "0");
		// max takes the newest template of this name.
		tempId = queryInt("select max(Temp_Id) from TemplateDefine_sys where TemplateName=?", table);
		c.post("SaveTemplateContent.pfm", "temp_Id", "" + tempId, "permission", "", "templateContent", html.toString());
		// Only [add] gets lines. For example, field title with id 7 in table t_x12 gives
		// "0,t_x12.title,title,7,title,text,,,2,,0,0,,,,0,"; the second-last column is 1 only for
		// id.
		StringBuilder def = new StringBuilder("[add]\r\n");
		for (String f : names) {
			int fieldId = queryInt("select Id from UserTableField_sys where TableId=? and FieldName=?", tableId, f);
			def.append("0,").append(table).append('.').append(f).append(',').append(f).append(',').append(fieldId).append(',')
					.append(f).append(',').append(f.equals("id") ? "hidden" : "text").append(",,,2,,0,")
					.append(f.equals("id") ? "1" : "0").append(",,,,0,\r\n");
		}
		def.append("[update]\r\n[delete]\r\n");
		c.post("SaveTemplateDefine.pfm", "temp_Id", "" + tempId, "fieldDefine", def.toString(), "componentValues",
				components == null ? "" : components);
	}

	/** Compiles the template (after any variables or actions were set). */
	public FormDesign compile() throws Exception {
		// The message page is expected, and its text must contain the expected word; otherwise the
		// text is shown in the failure.
		assertEquals("/sysadmin/Message.jsp", console.post("GenerateSystem.pfm", "temp_Id", "" + tempId));
		assertTrue(console.text("message").contains("成功"), console.text("message"));
		return this;
	}

	public HttpSession session() {
		// The console's session is the admin's, so requests built here run signed in.
		return console.request.getSession();
	}

	/**
	 * params holds name/value pairs and must have even length, or params[i + 1] runs past the end.
	 */
	public MockHttpServletRequest request(String method, String path, String... params) {
		MockHttpServletRequest r = new MockHttpServletRequest(APP, method, path);
		r.setSession(session());
		for (int i = 0; i < params.length; i += 2)
			r.addParameter(params[i], params[i + 1]);
		return r;
	}

	/** The form as gettemplate.jsp shows it. */
	public String show(String... params) throws Exception {
		// temp_Id comes first, then the caller's pairs.
		String[] p = new String[params.length + 2];
		p[0] = "temp_Id";
		p[1] = "" + tempId;
		System.arraycopy(params, 0, p, 2, params.length);
		MockHttpServletRequest r = request("GET", "/engine/gettemplate.jsp", p);
		StringBuilder qs = new StringBuilder();
		for (int i = 0; i < p.length; i += 2)
			qs.append(i > 0 ? "&" : "").append(p[i]).append('=').append(p[i + 1]);
		// The query string repeats the same pairs with their values not URL-encoded.
		r.setQueryString(qs.toString());
		MockHttpServletResponse resp = new MockHttpServletResponse();
		TemplateEngine.getInstance().showTemplate(APP, r, resp);
		// When the engine forwards instead of writing, the target and the request's message are
		// returned in place of the page.
		if (resp.getForwardedUrl() != null)
			return resp.getForwardedUrl() + ": " + r.getAttribute("message");
		return resp.getContentAsString();
	}

	/** A post to postdata.jsp. */
	public MessageObject post(String... params) throws Exception {
		String[] p = new String[params.length + 2];
		p[0] = "temp_Id";
		p[1] = "" + tempId;
		System.arraycopy(params, 0, p, 2, params.length);
		return DataEngine.getInstance().doPost(APP, request("POST", "/engine/postdata.jsp", p), new MockHttpServletResponse());
	}

	public static int queryInt(String sql, Object... args) throws Exception {
		String s = queryString(sql, args);
		// null, from no row or a null column, gives -1; a value that is not a number throws
		// NumberFormatException.
		return s == null ? -1 : Integer.parseInt(s);
	}

	public static String queryString(String sql, Object... args) throws Exception {
		Connection conn = ConnectionManager.getInstance().getConnection();
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			try (ResultSet rs = ps.executeQuery()) {
				// Only the first column of the first row is read.
				return rs.next() ? rs.getString(1) : null;
			}
		} finally {
			ConnectionManager.close(conn);
		}
	}

	public static void update(String sql, Object... args) throws Exception {
		Connection conn = ConnectionManager.getInstance().getConnection();
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			ps.execute();
		} finally {
			ConnectionManager.close(conn);
		}
	}
}
