/*
 * Drives the template console end to end. Templates are added with AddTemplate.pfm and found again
 * by name, then filled either by an XML import or by the save actions. They are compiled with
 * GenerateSystem.pfm and rendered by calling TemplateEngine.showTemplate with a mock request that
 * shares the console's session. Each test first binds a mock request to the thread and deletes its
 * templates in a finally block. The checks cover the frame and button script of a frame template,
 * the value an exec component writes into the page, and two bodies that must still compile.
 */
package net.zalrovia.templatedefine.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import net.gartania.engine.TemplateEngine;
import net.gartania.engine.control.FormDesign;
import net.zalrovia.action.ConsoleClient;
import net.zalrovia.impexp.ExportImport;

/**
 * A frame template (imported with its frame and button definitions) and an exec template (an exec component),
 * compiled with 生成 (GenerateSystem.pfm) and shown as /engine/gettemplate.jsp shows them.
 */
class FrameAndExecTemplateTest {

	@Test
	void frameAndExecTemplatesCompile(@TempDir Path dir) throws Exception {
		// Binds a mock request to the test thread for code that looks the current request up
		// through RequestContextHolder.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		// A clock-based suffix keeps template names and the inserted guid apart from those of
		// earlier runs.
		String n = "" + System.nanoTime() % 1000000;
		c.post("AddTemplate.pfm", "classId", "1", "templateName", "f" + n, "accessMethod", "f", "cacheTime", "0");
		// max(Temp_Id) takes the newest row should the name already exist.
		int frame = FormDesign.queryInt("select max(Temp_Id) from TemplateDefine_sys where TemplateName=?", "f" + n);
		String page = "<html><head><title>f</title></head><body><input type=\"button\" id=\"save\" value=\"保存\">"
				+ "<iframe name=\"fa\"></iframe><iframe name=\"fb\"></iframe></body></html>";
		// Each block starts with ## and a [type,name] line: frames fa and fb with their source
		// URLs, and button save whose line save,frame,fa ties its click to frame fa's saveAction,
		// as checked below.
		String define = "##\r\n[frame,fa]\r\ngettemplate.jsp?temp_Id=1\r\n##\r\n[frame,fb]\r\ngettemplate.jsp?temp_Id=2\r\n"
				+ "##\r\n[button,save]\r\nsave,frame,fa";
		Path xml = dir.resolve("f.xml");
		// The file is encoded in GBK to match its XML declaration; element A holds the id of the
		// template just added, and E and K hold the page and definition in Base64.
		Files.write(xml, ("<?xml version=\"1.0\" encoding=\"gbk\" ?><Imports><Templates><Template><A>" + frame + "</A><B>1</B><C>f" + n
				+ "</C><D>f</D><E>" + b64(page) + "</E><J>0</J><K>" + b64(define)
				+ "</K><L>0</L><N>0</N><Q>0</Q><V>0</V><W>0</W></Template></Templates></Imports>").getBytes("GBK"));
		ExportImport imp = new ExportImport();
		imp.importFromXmlFile(xml.toString());
		// An empty alert message means the import reported nothing.
		assertEquals("", imp.getAlertMessage().toString());

		c.post("AddTemplate.pfm", "classId", "1", "templateName", "r" + n, "accessMethod", "r", "cacheTime", "0");
		int exec = FormDesign.queryInt("select max(Temp_Id) from TemplateDefine_sys where TemplateName=?", "r" + n);
		c.post("SaveTemplateContent.pfm", "temp_Id", "" + exec, "permission", "", "templateContent",
				"<html><head><title>r</title></head><body>名称：<%C_ex%></body></html>");
		// The component section names component 名称 of kind exec with the name ex, which the
		// content refers to as <%C_ex%>, and JSON giving the class to run.
		c.post("SaveTemplateDefine.pfm", "temp_Id", "" + exec, "fieldDefine", "[add]\r\n[update]\r\n[delete]\r\n", "componentValues",
				"[名称]\r\nexec\r\nex\r\n{\"className\":\"net.gartania.engine.app.GetItemName\",\"needConn\":\"0\"}");
		// The row the exec component is expected to read: for guid g plus n, the page must later
		// show the cn value of its dn, which ends in n.
		FormDesign.update("insert into t_info_nds_service_info(Info_Guid,info_dn) values(?,?)", "g" + n, "cn=张三" + n + ",ou=x");
		try {
			for (int id : new int[] { frame, exec }) {
				// Both templates must compile; the message is passed as the failure text so a
				// failed compile shows its reason.
				assertEquals("/sysadmin/Message.jsp", c.post("GenerateSystem.pfm", "temp_Id", "" + id));
				assertTrue(c.text("message").startsWith("模板系统生成成功"), c.text("message"));
			}
			String html = show(c, frame);
			// The frame page must load each frame from its URL plus the query string and hook the
			// save button to frame fa.
			assertTrue(html.contains("frames[\"fa\"].location = \"gettemplate.jsp?temp_Id=1\" + getQueryString();")
					&& html.contains("frames[\"fb\"].location = \"gettemplate.jsp?temp_Id=2\" + getQueryString();")
					&& html.contains("document.all[\"save\"].onclick") && html.contains("frames[\"fa\"].saveAction();"), html);
			// The guid parameter selects the row inserted above.
			html = show(c, exec, "guid", "g" + n);
			assertTrue(html.contains("名称：张三" + n), html);
		} finally {
			FormDesign.update("delete from t_info_nds_service_info where Info_Guid=?", "g" + n);
			// Both templates are deleted in one call with a comma-separated id list.
			c.post("DeleteTemplate.pfm", "temp_Ids", frame + "," + exec, "classId", "1");
		}
	}

	/** An element bound by a lowercase datafld but without a name is left as it is: 生成 ends, with a warning. */
	@Test
	void unboundLowercaseDatafldCompiles() throws Exception {
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		int id = execTemplate(c, "<input type=\"text\" datafld=\"x\">");
		try {
			// The compile runs under a 30-second preemptive timeout, so a compile that never ends
			// fails the test instead of hanging it.
			assertTimeoutPreemptively(Duration.ofSeconds(30), () -> c.post("GenerateSystem.pfm", "temp_Id", "" + id));
			assertTrue(c.text("message").startsWith("模板系统生成成功"), c.text("message"));
		} finally {
			c.post("DeleteTemplate.pfm", "temp_Ids", "" + id, "classId", "1");
		}
	}

	/** A named button followed by a component outside it is shown as it stands. */
	@Test
	void namedButtonBeforeComponentIsKept() throws Exception {
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		int id = execTemplate(c, "<button name=\"b\">按钮</button>名称：<%C_ex%>");
		try {
			assertEquals("/sysadmin/Message.jsp", c.post("GenerateSystem.pfm", "temp_Id", "" + id));
			assertTrue(c.text("message").startsWith("模板系统生成成功"), c.text("message"));
			String html = show(c, id);
			// The button markup must come out unchanged while the component placeholder is
			// replaced.
			assertTrue(html.contains("<button name=\"b\">按钮</button>名称："), html);
			assertFalse(html.contains("C_ex"), html);
		} finally {
			c.post("DeleteTemplate.pfm", "temp_Ids", "" + id, "classId", "1");
		}
	}

	/** A new exec template with the given body and the exec component ex. */
	private static int execTemplate(ConsoleClient c, String body) throws Exception {
		// Each call gets its own name, read back with max(Temp_Id) as in the first test.
		String name = "r" + System.nanoTime() % 1000000;
		c.post("AddTemplate.pfm", "classId", "1", "templateName", name, "accessMethod", "r", "cacheTime", "0");
		int id = FormDesign.queryInt("select max(Temp_Id) from TemplateDefine_sys where TemplateName=?", name);
		c.post("SaveTemplateContent.pfm", "temp_Id", "" + id, "permission", "", "templateContent",
				"<html><head><title>r</title></head><body>" + body + "</body></html>");
		c.post("SaveTemplateDefine.pfm", "temp_Id", "" + id, "fieldDefine", "[add]\r\n[update]\r\n[delete]\r\n", "componentValues",
				"[名称]\r\nexec\r\nex\r\n{\"className\":\"net.gartania.engine.app.GetItemName\",\"needConn\":\"0\"}");
		return id;
	}

	private static String b64(String s) throws Exception {
		// Base64 of the UTF-8 bytes, the form the import file's E and K elements carry.
		return Base64.getEncoder().encodeToString(s.getBytes("UTF-8"));
	}

	/** The template as gettemplate.jsp shows it, in the console's session. */
	private static String show(ConsoleClient c, int tempId, String... params) throws Exception {
		MockHttpServletRequest r = new MockHttpServletRequest(FormDesign.APP, "GET", "/engine/gettemplate.jsp");
		// The request runs under FormDesign.APP and reuses the console client's session, so the
		// template is shown in the session the console logged in with.
		r.setSession(c.request.getSession());
		r.addParameter("temp_Id", "" + tempId);
		// Extra params come as name and value pairs; an odd count would fail at params[i + 1].
		for (int i = 0; i < params.length; i += 2)
			r.addParameter(params[i], params[i + 1]);
		MockHttpServletResponse resp = new MockHttpServletResponse();
		TemplateEngine.getInstance().showTemplate(FormDesign.APP, r, resp);
		// If the engine forwards instead of writing a page, the forward URL and the request's
		// message are returned, so the callers' failure text shows them.
		return resp.getForwardedUrl() != null ? resp.getForwardedUrl() + ": " + r.getAttribute("message") : resp.getContentAsString();
	}
}
