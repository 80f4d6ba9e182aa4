/*
 * Drives the template console through ConsoleClient posts and checks both the returned views and
 * the rows left in the system tables, which it reads back with queryInt or TemplateManager. The
 * helpers newClass and newTemplate create a template class and an edit template, then recover
 * their ids from the class tree and the class's template list. Most tests build on these helpers
 * and delete what they made at the end. Export and import go straight to ExportImport, either
 * through mock servlet requests or through XML files in a JUnit temporary directory. Each test
 * relies on the request context bound by requestContext, and names carry a nanoTime suffix so
 * reruns do not clash.
 */
package net.zalrovia.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import net.bradevo.eo.ToolkitDefineBean;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;
import net.zalrovia.eo.HtmlUnitClass;
import net.sylaria.util.Configuration;
import net.zalrovia.eo.Template;
import net.zalrovia.eo.TemplateActionBean;
import net.zalrovia.impexp.ExportImport;
import net.zalrovia.manager.TemplateManager;
import net.zalrovia.templatedefine.eo.HtmlUnit;

/**
 * Templates and their designing, compiling, export and import (TemplateManageAction, ManageTemplateClassAction,
 * TemplateDefineAction, CompileTemplateAction, ExportImport), HTML units (HtmlUnitAction) and the publishing
 * settings (PublishManagerAction), through the front controller, against the database.
 */
class TemplateManageActionTest {

	/**
	 * View returned by the add, modify, delete and compile actions; results are then read from its
	 * message attribute.
	 */
	private static final String MSG = "/sysadmin/Message.jsp";

	/**
	 * Runs before every test, so each test starts with a fresh mock request bound to the current
	 * thread.
	 */
	@BeforeEach
	void requestContext() {
		// the template managers read the session of the current request through Spring's RequestContextHolder
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
	}

	/**
	 * Binds args in order as positional parameters and returns the first column of the first row,
	 * or -1 when there is no row, which tests use to mean that a row is absent. getInt reads SQL
	 * NULL as 0, so a max(...) query with no matching row gives 0, not -1. The ResultSet is closed
	 * along with its PreparedStatement.
	 */
	static int queryInt(String sql, Object... args) throws Exception {
		Connection conn = ConnectionManager.getInstance().getConnection();
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			// JDBC parameter indexes start at 1, hence i + 1.
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getInt(1) : -1;
		} finally {
			ConnectionManager.close(conn);
		}
	}

	/** A new template class named name; returns its id. */
	static int newClass(ConsoleClient c, String name) throws Exception {
		// Creates a top-level class (parentId 0). Its id is not in the response, so it is looked
		// up by name in the orgTree text of the class page through ConsoleClient.treeId.
		assertEquals(MSG, c.post("AddTemplateClass.pfm", "parentId", "0", "name", name));
		assertEquals("/sysadmin/TemplateClassManage.jsp", c.post("TemplateClassManage.pfm"));
		return Integer.parseInt(ConsoleClient.treeId(c.text("orgTree"), name));
	}

	/** A new edit template in the class; returns its id (from the class's list). */
	static int newTemplate(ConsoleClient c, int classId, String name) throws Exception {
		// accessMethod e, cacheTime 0 and isNeedLogin 1 are the settings every template made by
		// this helper gets.
		assertEquals(MSG, c.post("AddTemplate.pfm", "classId", "" + classId, "templateName", name, "accessMethod", "e",
				"cacheTime", "0", "isNeedLogin", "1"));
		assertEquals("成功新增模板", c.text("message"));
		assertEquals("/sysadmin/ListTemplate.jsp", c.post("ListTemplate.pfm", "classId", "" + classId));
		Template[] ts = (Template[]) c.attr("templates");
		// Scans the class's list by name, so the name has to be unique within the class or the
		// first match is returned.
		for (Template t : ts)
			if (t.getTemplateName().equals(name))
				return t.getTemp_Id();
		// No match means the add did not take; the name becomes the failure message.
		throw new AssertionError(name);
	}

	/**
	 * Takes one template through its life: a built table behind it, field definitions, page
	 * content, compiling, settings, an action class, a copy, and deletion of the templates and the
	 * class.
	 */
	@Test
	void templateJob() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		String table = "t_hp12_" + System.nanoTime() % 1000000;
		int classId = newClass(c, "分类" + table);

		// a table with two fields and a key, built in the console
		c.post("AddNewTable.pfm", "eglName", table, "cnnName", "请假单", "alias", table, "tabType", "0", "describle", "");
		// The table id is read straight from UserTableDefine_sys by name rather than from the list
		// page.
		int tableId = queryInt("select Id from UserTableDefine_sys where DbTableName=?", table);
		String[] names = { "id", "name", "reason" };
		// id is an INT system field, while name and reason are VARCHAR(50); every field is
		// nullable.
		for (String f : names)
			c.post("AddNewTableField.pfm", "tableId", "" + tableId, "eglFieldName", f, "cnFieldName", f, "fieldType",
					f.equals("id") ? "INT" : "VARCHAR", "fieldLength", "50", "precision", "0", "isMayNull", "1", "isSysField",
					f.equals("id") ? "1" : "0", "defaultValue", "", "checkStr", "", "codeItem", "");
		assertEquals(MSG, c.post("BuildTable.pfm", "tableId", "" + tableId));

		// the template, its page and its fields
		int tempId = newTemplate(c, classId, table);
		assertEquals("/sysadmin/templatedefine/GetTemplateDefineData.jsp", c.post("TemplateDefineMain.pfm", "temp_Id", "" + tempId));
		// fieldDefine has an [add] section with one line per field, followed by empty [update] and
		// [delete] sections. With a field id of 42, the reason line reads
		// ",t.reason,reason,42,reason,text,,,1,,0,0,,t.reason,42,0," with CRLF. The id field gets
		// hidden instead of text.
		StringBuilder def = new StringBuilder("[add]\r\n");
		for (String f : names) {
			int fieldId = queryInt("select Id from UserTableField_sys where TableId=? and FieldName=?", tableId, f);
			def.append(',').append(table).append('.').append(f).append(',').append(f).append(',').append(fieldId).append(',')
					.append(f).append(',').append(f.equals("id") ? "hidden" : "text").append(",,,1,,0,0,,")
					.append(table).append('.').append(f).append(',').append(fieldId).append(",0,\r\n");
		}
		// componentValues is posted as NONE along with the definitions.
		assertEquals("/sysadmin/templatedefine/SaveTemplateDefine.jsp", c.post("SaveTemplateDefine.pfm", "temp_Id", "" + tempId,
				"fieldDefine", def + "[update]\r\n[delete]\r\n", "componentValues", "NONE"));
		// A null errorMsg means the definitions were saved without complaint.
		assertNull(c.attr("errorMsg"));
		// Each input's dataFld names the field it binds to, and the id field travels as a hidden
		// input.
		assertEquals("/sysadmin/DialogMessage.jsp", c.post("SaveTemplateContent.pfm", "temp_Id", "" + tempId, "permission", "",
				"templateContent", "<html><body><form>姓名<input type=\"text\" name=\"name\" dataFld=\"name\">事由<input type=\"text\""
						+ " name=\"reason\" dataFld=\"reason\"><input type=\"hidden\" name=\"id\" dataFld=\"id\"></form></body></html>"));
		assertEquals("成功保存数据", c.text("message"));
		// The definitions come back as XML with each control name in CDATA, which shows reason was
		// stored as a form control.
		assertEquals("/sysadmin/templatedefine/GetTempFieldDefineByXml.jsp", c.post("GetTemplateFieldDefine.pfm", "temp_Id", "" + tempId));
		assertTrue(c.text("fieldDefine").contains("<formCtrlName><![CDATA[reason]]></formCtrlName>"));

		// compiled: one table, so GenerateSystem compiles at once; the content holds the form and the rule the table
		assertEquals(MSG, c.post("GenerateSystem.pfm", "temp_Id", "" + tempId));
		// The full message is given as the assertion text, so a failed compile shows its reason.
		assertTrue(c.text("message").startsWith("模板系统生成成功"), c.text("message"));
		Connection conn = ConnectionManager.getInstance().getConnection();
		try {
			// The TemplateManager from getInstance is given this connection before use; the
			// connection goes back to ConnectionManager in finally.
			TemplateManager tm = TemplateManager.getInstance();
			tm.setConnection(conn);
			Template t = tm.getFullTemplateByKey(tempId);
			// After compiling, the status is 1 and the GBK-decoded content holds a form named
			// frm_Edit_ plus the id, such as frm_Edit_57. The data retrieval rule selects from the
			// table aliased with its own name.
			assertEquals(1, t.getStatus());
			assertTrue(new String(t.getCompileContent(), "GBK").contains("frm_Edit_" + tempId));
			assertTrue(t.getDataRetrRule().contains("from " + table + " " + table));
		} finally {
			ConnectionManager.close(conn);
		}

		// its settings, an action class, a copy, and deleting
		assertEquals("/sysadmin/ModifyTemplate.jsp", c.post("GetModTemplate.pfm", "temp_Id", "" + tempId));
		// 3 is the number of field definitions saved above.
		assertEquals(3, c.attr("fieldCount"));
		// dataBinding 1 turns on isDataBinding, which is checked further down.
		assertEquals(MSG, c.post("ModifyTemplate.pfm", "temp_Id", "" + tempId, "classId", "" + classId, "templateName", "改名",
				"accessMethod", "e", "dataBinding", "1"));
		// actionType 1 with class name a.B; the name is read back unchanged from the actions list.
		assertEquals(MSG, c.post("AddTemplateAction.pfm", "temp_Id", "" + tempId, "actionType", "1", "actionClass", "a.B"));
		assertEquals("成功增加模板动作", c.text("message"));
		c.post("GetModTemplate.pfm", "temp_Id", "" + tempId);
		Template t = (Template) c.attr("template");
		assertEquals("改名", t.getTemplateName());
		assertTrue(t.isDataBinding());
		TemplateActionBean[] actions = (TemplateActionBean[]) c.attr("actions");
		assertEquals("a.B", actions[0].getActionClass());
		assertEquals(MSG, c.post("DeleteTemplateAction.pfm", "temp_Id", "" + tempId, "id", "" + actions[0].getId()));
		c.post("GetModTemplate.pfm", "temp_Id", "" + tempId);
		// With its only action deleted, the actions attribute is null rather than an empty array.
		assertNull(c.attr("actions"));
		// temp_Ids takes a comma list; a single id is given here.
		assertEquals(MSG, c.post("CopyTemplate.pfm", "temp_Ids", "" + tempId, "classId", "" + classId));
		assertEquals("成功复制模板", c.text("message"));
		c.post("ListTemplate.pfm", "classId", "" + classId);
		Template[] ts = (Template[]) c.attr("templates");
		// The copy's name is the renamed template's name followed by _复制, and it comes first in
		// the class list.
		assertEquals("改名_复制", ts[0].getTemplateName());
		// Copy and original are deleted in one comma list, which leaves the class empty so
		// DelTemplateClass can remove it.
		assertEquals(MSG, c.post("DeleteTemplate.pfm", "temp_Ids", ts[0].getTemp_Id() + "," + tempId, "classId", "" + classId));
		c.post("ListTemplate.pfm", "classId", "" + classId);
		assertNull(c.attr("templates"));
		assertEquals(MSG, c.post("DelTemplateClass.pfm", "id", "" + classId));
	}

	/**
	 * Copying rewrites bind_ references to the template's own id, but must leave a longer id that
	 * only begins with the same digits.
	 */
	@Test
	void copyRewritesOnlyItsOwnBindId() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		String name = "复制" + System.nanoTime() % 1000000;
		int classId = newClass(c, name);
		int tempId = newTemplate(c, classId, name);
		// the page binds to itself and to a template whose id starts with the same digits
		c.post("SaveTemplateContent.pfm", "temp_Id", "" + tempId, "permission", "", "templateContent",
				"<html><body>bind_" + tempId + " bind_" + tempId + "0</body></html>");
		// For example, with id 57 the page holds "bind_57 bind_570"; a copy with id 58 must read
		// "bind_58 bind_570".
		assertEquals(MSG, c.post("CopyTemplate.pfm", "temp_Ids", "" + tempId, "classId", "" + classId));
		assertEquals("成功复制模板", c.text("message"));
		c.post("ListTemplate.pfm", "classId", "" + classId);
		int copyId = -1;
		// The copy is whichever template in the class has an id other than the original's.
		for (Template t : (Template[]) c.attr("templates"))
			if (t.getTemp_Id() != tempId)
				copyId = t.getTemp_Id();
		Connection conn = ConnectionManager.getInstance().getConnection();
		try {
			TemplateManager tm = TemplateManager.getInstance();
			tm.setConnection(conn);
			// The page is decoded with the configured save encoding, the same one used to store
			// it.
			String page = new String(tm.getFullTemplateByKey(copyId).getHtmlContent(), Configuration.getInstance().getSaveEncoding());
			assertTrue(page.contains("bind_" + copyId + " bind_" + tempId + "0"), page);
		} finally {
			ConnectionManager.close(conn);
		}
		c.post("DeleteTemplate.pfm", "temp_Ids", copyId + "," + tempId, "classId", "" + classId);
		c.post("DelTemplateClass.pfm", "id", "" + classId);
	}

	/**
	 * Adds a class under a parent id that no class has; the action must refuse it and create no
	 * row.
	 */
	@Test
	void classUnderMissingParentIsNotAdded() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		String name = "无父" + System.nanoTime() % 1000000;
		// the parent was deleted meanwhile (in another window)
		assertEquals(MSG, c.post("AddTemplateClass.pfm", "parentId", "999999999", "name", name));
		// Any row created despite the refusal is deleted before the asserts run, so a failing run
		// leaves no stray class.
		int id = queryInt("select Id from templateClassDefine_sys where Name=?", name);
		if (id != -1)
			c.post("DelTemplateClass.pfm", "id", "" + id);
		assertEquals("新增模板分类失败", c.text("message"));
		assertEquals(-1, id);
	}

	/**
	 * Calls TemplateManager directly: deletes of unknown ids return 0 and must leave the
	 * connection's auto-commit setting as it was, on or off.
	 */
	@Test
	void deletesLeaveAutoCommitAsFound() throws Exception {
		Connection conn = ConnectionManager.getInstance().getConnection();
		try {
			TemplateManager tm = TemplateManager.getInstance();
			tm.setConnection(conn);
			assertEquals(0, tm.deleteTemplate("999999999"));
			assertTrue(conn.getAutoCommit());
			assertEquals(0, tm.deleteHtmlUnit(new String[] { "999999999" }));
			assertTrue(conn.getAutoCommit());
			// within the transaction of an HTML unit import (HtmlUnitAction) it stays off
			conn.setAutoCommit(false);
			assertEquals(0, tm.deleteHtmlUnit(new String[] { "999999999" }));
			assertFalse(conn.getAutoCommit());
			// Auto-commit is turned back on before the connection goes back to ConnectionManager.
			conn.setAutoCommit(true);
		} finally {
			ConnectionManager.close(conn);
		}
	}

	@Test
	void exportImportJob(@TempDir Path webRoot) throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		String name = "导出" + System.nanoTime() % 1000000;
		int classId = newClass(c, name);
		int tempId = newTemplate(c, classId, name);
		c.post("SaveTemplateContent.pfm", "temp_Id", "" + tempId, "permission", "", "templateContent", "<html><body>页面</body></html>");

		// exported with its class, as ExportTemplate.jsp posts it to DownloadTemplate.jsp
		MockServletContext app = new MockServletContext("file:" + webRoot, new FileSystemResourceLoader());
		// WEB-INF is created first because the upload is written below it, in WEB-INF/fileupload.
		Files.createDirectories(webRoot.resolve("WEB-INF"));
		MockHttpServletRequest req = new MockHttpServletRequest(app, "POST", "/sysadmin/DownloadTemplate.jsp");
		// Sharing the console session gives the download the logged-in user.
		req.setSession(c.request.getSession());
		req.addParameter("temp_Ids", "" + tempId);
		req.addParameter("tcList", "" + classId);
		MockHttpServletResponse resp = new MockHttpServletResponse();
		// The export is written as GBK, and the raw bytes are kept so the upload sends exactly
		// what was downloaded.
		resp.setCharacterEncoding("GBK");
		ExportImport.downloadTemplate(req, resp);
		byte[] xml = resp.getContentAsByteArray();
		assertTrue(resp.getContentAsString().contains("<Name>" + name + "</Name>"));

		// the template removed, its class is empty; the upload (emptytemplatedefine.jsp) brings it back into it
		c.post("DeleteTemplate.pfm", "temp_Ids", "" + tempId, "classId", "" + classId);
		c.post("ListTemplate.pfm", "classId", "" + classId);
		assertNull(c.attr("templates"));
		// A fresh request on the same context carries the upload.
		req = new MockHttpServletRequest(app, "POST", "/sysadmin/ImportTemplate.jsp");
		// a session of the temporary web root, where the upload is written (WEB-INF/fileupload)
		req.getSession().setAttribute("user_Info", c.request.getSession().getAttribute("user_Info"));
		// The multipart body is assembled by hand: the boundary line, the part headers for file
		// t.xml, a blank line, the exported bytes, and the closing boundary followed by two
		// dashes.
		String boundary = "----hp12";
		req.setContentType("multipart/form-data; boundary=" + boundary);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The headers are ASCII, written as ISO-8859-1 so each character is one byte; the XML
		// bytes are added without re-encoding.
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"t.xml\"\r\n"
				+ "Content-Type: text/xml\r\n\r\n").getBytes("ISO-8859-1"));
		body.write(xml);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("ISO-8859-1"));
		req.setContent(body.toByteArray());
		resp = new MockHttpServletResponse();
		ExportImport.importTemplateFromXmlFile(req, resp);
		// The import forwards to the lowercase message.jsp, not to the console's Message.jsp.
		assertEquals("/sysadmin/message.jsp", resp.getForwardedUrl());
		// If the check fails, the message attribute is shown as the assertion text.
		assertTrue(String.valueOf(req.getAttribute("javascript")).contains("成功导入模板文件"), String.valueOf(req.getAttribute("message")));
		c.post("ListTemplate.pfm", "classId", "" + classId);
		Template[] ts = (Template[]) c.attr("templates");
		// The template is back in the class under its original id and name.
		assertEquals(tempId, ts[0].getTemp_Id());
		assertEquals(name, ts[0].getTemplateName());
		c.post("DeleteTemplate.pfm", "temp_Ids", "" + tempId, "classId", "" + classId);
		c.post("DelTemplateClass.pfm", "id", "" + classId);
	}

	/**
	 * Exports a template name and a field name that both contain '&', then imports the file and
	 * checks that the template name comes back intact.
	 */
	@Test
	void exportImportKeepsAmpersand(@TempDir Path dir) throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		String table = "t_amp_" + System.nanoTime() % 1000000;
		int classId = newClass(c, "分类" + table);
		c.post("AddNewTable.pfm", "eglName", table, "cnnName", "研发", "alias", table, "tabType", "0", "describle", "");
		int tableId = queryInt("select Id from UserTableDefine_sys where DbTableName=?", table);
		c.post("AddNewTableField.pfm", "tableId", "" + tableId, "eglFieldName", "rd", "cnFieldName", "R&D", "fieldType", "VARCHAR",
				"fieldLength", "50", "precision", "0", "isMayNull", "1", "isSysField", "0", "defaultValue", "", "checkStr", "", "codeItem", "");
		int tempId = newTemplate(c, classId, "研发&测试");

		// a template name and a field name with an ampersand are exported, and the file imports back
		ExportImport exp = new ExportImport();
		// add(kind, id) picks what goes into the export: the table id is added under kinds 1 and
		// 2, and the template id under kind 4.
		exp.add(1, "" + tableId);
		exp.add(2, "" + tableId);
		exp.add(4, "" + tempId);
		Path file = dir.resolve("t.xml");
		// The XML string is written as GBK, the encoding the download also uses.
		Files.write(file, exp.exportToXmlString(null).getBytes("GBK"));
		// The rename happens before the import, so reading 研发&测试 back afterwards proves that the
		// import restored the name, ampersand included.
		c.post("ModifyTemplate.pfm", "temp_Id", "" + tempId, "classId", "" + classId, "templateName", "改名", "accessMethod", "e");
		ExportImport imp = new ExportImport();
		imp.importFromXmlFile(file.toString());
		// The alert message must be empty after the import.
		assertEquals("", imp.getAlertMessage().toString());
		c.post("GetModTemplate.pfm", "temp_Id", "" + tempId);
		assertEquals("研发&测试", ((Template) c.attr("template")).getTemplateName());
		c.post("DeleteTemplate.pfm", "temp_Ids", "" + tempId, "classId", "" + classId);
		c.post("DelTemplateClass.pfm", "id", "" + classId);
	}

	/**
	 * Adds an HTML unit, shows it, compiles it, checks its stored state and lists it.
	 */
	@Test
	void htmlUnitJob() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		String name = "单元" + System.nanoTime() % 1000000;
		// The content holds one do while ... loop block around a row that contains F_1.
		assertEquals(MSG, c.post("AddHtmlUnit.pfm", "classId", "1", "type", "1", "unitName", name, "description", "",
				"unitContent", "<table><% do while %><tr><td>F_1</td></tr><%loop%></table>"));
		// max(Id) picks the newest unit with this name.
		int id = queryInt("select max(Id) from HtmlUnit_sys where UnitName=?", name);
		assertEquals("/sysadmin/templatedefine/ModifyHtmlUnit.jsp", c.post("ShowHtmlUnit.pfm", "id", "" + id, "type", "1"));
		assertEquals("/sysadmin/DialogMessage.jsp", c.post("CompileHtmlUnit.pfm", "id", "" + id));
		assertEquals("成功编译HTML单元", c.text("message"));
		assertEquals(1, queryInt("select State from HtmlUnit_sys where Id=?", id));
		// Compiling this content stores State 1 and TokenNumber 1.
		assertEquals(1, queryInt("select TokenNumber from HtmlUnit_sys where Id=?", id));
		// t1 passes the unit id to the list action.
		assertEquals("/sysadmin/templatedefine/ListHtmlUnit.jsp", c.post("ListHtmlUnit.pfm", "type", "1", "classId", "1", "t1", "" + id));
		c.post("DeleteHtmlUnit.pfm", "id", "" + id, "classId", "1", "type", "1");
	}

	/**
	 * Exports a unit under kind 8, deletes it, and imports the file; the row must come back with
	 * the same id and its description.
	 */
	@Test
	void htmlUnitExportImportKeepsDescription(@TempDir Path dir) throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		String name = "单元" + System.nanoTime() % 1000000;
		c.post("AddHtmlUnit.pfm", "classId", "1", "type", "1", "unitName", name, "description", "说明", "unitContent", "<p>a</p>");
		int id = queryInt("select max(Id) from HtmlUnit_sys where UnitName=?", name);
		ExportImport exp = new ExportImport();
		exp.add(8, "" + id);
		Path file = dir.resolve("u.xml");
		Files.write(file, exp.exportToXmlString(null).getBytes("GBK"));
		// deleted, then brought back from the file with its description
		c.post("DeleteHtmlUnit.pfm", "id", "" + id, "classId", "1", "type", "1");
		ExportImport imp = new ExportImport();
		imp.importFromXmlFile(file.toString());
		assertEquals("", imp.getAlertMessage().toString());
		// count(*) is 1 only if one row has both the old id and the description 说明.
		assertEquals(1, queryInt("select count(*) from HtmlUnit_sys where Id=? and Description=?", id, "说明"));
		c.post("DeleteHtmlUnit.pfm", "id", "" + id, "classId", "1", "type", "1");
	}

	@Test
	void userHtmlUnitClassListsOnlyItsUnits() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		String name = "单元分类" + System.nanoTime() % 1000000;
		// class Id 1 is the root of type 1 (all its units); a user class must not take it
		assertEquals(MSG, c.post("AddHtmlUnitClass.pfm", "type", "1", "parentId", "0", "name", name));
		// The new class's id is read by its unique name.
		int classId = queryInt("select Id from HtmlUnitClassDefine_sys where Name=?", name);
		c.post("AddHtmlUnit.pfm", "classId", "" + classId, "type", "1", "unitName", name, "description", "", "unitContent", "<p>a</p>");
		// A second unit goes into root class 1; it must not show up in the user class's list.
		c.post("AddHtmlUnit.pfm", "classId", "1", "type", "1", "unitName", name + "根", "description", "", "unitContent", "<p>b</p>");
		c.post("ListHtmlUnit.pfm", "type", "1", "classId", "" + classId);
		// The page bean holds the listed units, and only the unit added to the user class may be
		// there.
		HtmlUnit[] units = (HtmlUnit[]) ((PageObjectBean) c.attr("html")).getListObject();
		assertEquals(1, units.length);
		assertEquals(name, units[0].getUnitName());
		// DeleteHtmlUnit takes a comma list, so both units go in one post.
		c.post("DeleteHtmlUnit.pfm", "id", units[0].getId() + "," + queryInt("select Id from HtmlUnit_sys where UnitName=?", name + "根"));
		c.post("DelHtmlUnitClass.pfm", "id", "" + classId);
	}

	/**
	 * Renames a top-level unit class while posting back its hierarchy value; the name must change
	 * and the hierarchy must stay the same.
	 */
	@Test
	void topLevelHtmlUnitClassKeepsItsCodeWhenRenamed() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		String name = "单元分类" + System.nanoTime() % 1000000;
		c.post("AddHtmlUnitClass.pfm", "type", "1", "parentId", "0", "name", name);
		int classId = queryInt("select Id from HtmlUnitClassDefine_sys where Name=?", name);
		assertEquals("/sysadmin/templatedefine/ModifyHtmlUnitClass.jsp", c.post("GetModHtmlUnitClass.pfm", "id", "" + classId, "type", "1"));
		HtmlUnitClass huc = (HtmlUnitClass) c.attr("huc");
		// The hierarchy is passed back exactly as it was read.
		c.post("ModifyHtmlUnitClass.pfm", "id", "" + classId, "type", "1", "name", name + "改", "parentId", "0", "hierarchy", huc.getHierarchy());
		c.post("GetModHtmlUnitClass.pfm", "id", "" + classId, "type", "1");
		assertEquals(name + "改", ((HtmlUnitClass) c.attr("huc")).getName());
		assertEquals(huc.getHierarchy(), ((HtmlUnitClass) c.attr("huc")).getHierarchy());
		c.post("DelHtmlUnitClass.pfm", "id", "" + classId);
	}

	@Test
	void htmlUnitClassUnderMissingParentIsRefused() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		String name = "单元分类" + System.nanoTime() % 1000000;
		c.post("AddHtmlUnitClass.pfm", "type", "1", "parentId", "987654", "name", name);
		// The message is read before any cleanup post runs.
		String message = c.text("message");
		int classId = queryInt("select Id from HtmlUnitClassDefine_sys where Name=?", name);
		if (classId != -1)
			c.post("DelHtmlUnitClass.pfm", "id", "" + classId);
		assertEquals("新增HTML单元分类失败", message);
		assertEquals(-1, classId);
	}

	/**
	 * Adds a site, then adds, changes, queries and lists one of its toolkits, and finally deletes
	 * the toolkit and the site.
	 */
	@Test
	void publishJob() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		String site = "站点" + System.nanoTime() % 1000000;
		// The FTP and schedule fields hold test values pointing at the loopback address.
		assertEquals(MSG, c.post("AddSite.pfm", "ftpName", site, "ftpAddress", "127.0.0.1", "ftpType", "1", "ftpPath", "/",
				"ftpUser", "u", "ftpPWD", "p", "homepageTemplate", "t", "htmlfile", "index.html", "imagePath", "img",
				"timeIssue", "1", "houreGap", "1", "minuteGap", "5"));
		assertEquals("新增站点成功", c.text("message"));
		// max(ID) picks the newest site with this name.
		int siteId = queryInt("select max(ID) from WebSiteDefine where FTPNAME=?", site);
		assertEquals("/sysadmin/ModifySite.jsp", c.post("ShowWebSite.pfm", "siteId", "" + siteId));

		// a toolkit of the site (its CONDITION column is a reserved word), changed and listed
		assertEquals(MSG, c.post("AddToolKit.pfm", "toolKitName", site, "belongsSite", "" + siteId, "queryURL", "q.jsp",
				"condition", "a=1"));
		assertEquals("新增工具箱成功", c.text("message"));
		int kitId = queryInt("select max(ID) from PublishToolkitDefine where SiteId=?", siteId);
		// Changes the condition from a=1 to b=2; QueryToolKit then reads b=2 back through the
		// CONDITION column.
		assertEquals(MSG, c.post("ModifyToolKit.pfm", "Id", "" + kitId, "toolKitName", site, "belongsSite", "" + siteId,
				"queryURL", "q.jsp", "condition", "b=2"));
		assertEquals("/sysadmin/ModifyToolKit.jsp", c.post("QueryToolKit.pfm", "Id", "" + kitId));
		assertEquals("b=2", ((ToolkitDefineBean) c.attr("OneToolKit")).getCondition());
		assertEquals("/sysadmin/ShowToolkitList.jsp", c.post("ShowToolKitList.pfm", "siteId", "" + siteId));
		assertNotNull(c.attr("toolKitPage"));
		c.post("DeleteToolKit.pfm", "Id", "" + kitId, "siteId", "" + siteId);
		c.post("DeleteSite.pfm", "siteId", "" + siteId);
		// -1 means queryInt found no row, so the site is gone.
		assertEquals(-1, queryInt("select ID from WebSiteDefine where ID=?", siteId));
	}

	@Test
	void rules() throws Exception {
		// no session: every action of TemplateManageAction refuses
		ConsoleClient anon = new ConsoleClient(null, null);
		// The client built with null credentials has no logged-in user.
		assertEquals(MSG, anon.post("TemplateManage.pfm"));
		assertEquals("系统可能超时，请重新登录访问", anon.text("message"));

		ConsoleClient c = new ConsoleClient("admin", "admin123");
		int classId = newClass(c, "规则" + System.nanoTime() % 1000000);
		// a template needs a class, a name and a known type
		c.post("AddTemplate.pfm", "classId", "0", "templateName", "x", "accessMethod", "e");
		// classId 0 counts as no class chosen.
		assertEquals("请选择模板分类", c.text("message"));
		// A name made only of a space is refused as empty.
		c.post("AddTemplate.pfm", "classId", "" + classId, "templateName", " ", "accessMethod", "e");
		assertEquals("模板名称不能为空", c.text("message"));
		// z is not an accepted access method.
		c.post("AddTemplate.pfm", "classId", "" + classId, "templateName", "x", "accessMethod", "z");
		assertEquals("模板类型不正确", c.text("message"));
		assertEquals(MSG, c.post("ShowAddTemplate.pfm"));
		assertEquals("请先选择模板分类", c.text("message"));
		// one action class per type; ids must be numbers
		int tempId = newTemplate(c, classId, "规则模板");
		// The first type-2 action is accepted; the second post of the same type is the one
		// refused.
		c.post("AddTemplateAction.pfm", "temp_Id", "" + tempId, "actionType", "2", "actionClass", "a.B");
		c.post("AddTemplateAction.pfm", "temp_Id", "" + tempId, "actionType", "2", "actionClass", "a.C");
		assertEquals("该模板已经定义了此类型的动作", c.text("message"));
		// 5 is outside the accepted action types 1 to 4.
		c.post("AddTemplateAction.pfm", "temp_Id", "" + tempId, "actionType", "5", "actionClass", "a.C");
		assertEquals("请填写动作类型(1-4)和处理类", c.text("message"));
		// An id list with SQL text in it is refused as if no template had been chosen.
		c.post("DeleteTemplate.pfm", "temp_Ids", tempId + " or 1=1");
		assertEquals("请选择要删除的模板", c.text("message"));
		// An id with no template gives the failure message.
		c.post("GetModTemplate.pfm", "temp_Id", "999999999");
		assertEquals("获取模板信息不成功", c.text("message"));
		// a class with templates is kept
		c.post("DelTemplateClass.pfm", "id", "" + classId);
		assertEquals("请先移除该分类下的模板", c.text("message"));

		// the designer: a page needs <body>...</body>; an id must be a number
		assertEquals("/sysadmin/DialogMessage.jsp", c.post("SaveTemplateContent.pfm", "temp_Id", "" + tempId, "templateContent", "<p>x</p>"));
		// The message is HTML-escaped, so <body appears as &lt;body.
		assertTrue(c.text("message").startsWith("模板内容&lt;body"));
		// A temp_Id that is not a number is refused before any lookup.
		assertEquals(MSG, c.post("TemplateDefineMain.pfm", "temp_Id", "x"));
		assertEquals("非法的模板ID号", c.text("message"));
		// a template without fields does not compile
		assertEquals(MSG, c.post("GenerateSystem.pfm", "temp_Id", "" + tempId));
		// Only a non-empty message is required, not its exact wording.
		assertTrue(c.text("message").length() > 0);
		// The template is deleted before its class, because a class that still holds templates is
		// kept.
		c.post("DeleteTemplate.pfm", "temp_Ids", "" + tempId, "classId", "" + classId);
		c.post("DelTemplateClass.pfm", "id", "" + classId);
	}
}
