/*
 * Exercises the data-dictionary actions by posting to the front controller through ConsoleClient
 * as the admin user, then reading back the forwarded view and the request attributes. Each test
 * makes its own codes under a suffix taken from System.nanoTime(), so runs do not collide, and
 * deletes them at the end. find and commonItems reread a code or its items after each change, and
 * concat joins a shared parameter array with the pairs of one call. Some tests go around the
 * actions: ExportImport writes and reads a code file, CodeFactory reads a code while its item
 * table is renamed away, and the file BuildXml writes is parsed as XML.
 */
package net.zalrovia.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.gartania.db.CodeFactory;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;
import net.zalrovia.eo.CodeClassBean;
import net.zalrovia.eo.CodeDefine;
import net.zalrovia.eo.CodeItem;
import net.zalrovia.impexp.ExportImport;

/**
 * The data dictionary (CodeManagerAction) through the front controller, against the database: department
 * codes (NativeCodeDefine_sys / NativeCodeItem_sys), common codes (CommonCodeDefine_sys / CommonCodeItem_sys)
 * and the common codes' classes.
 */
class CodeManagerActionTest {

	/**
	 * Forward target of actions that answer through the message view; the outcome is then read
	 * from the message, javascript or back_url attribute.
	 */
	private static final String MSG = "/sysadmin/Message.jsp";

	/**
	 * Lists the codes of one definition table and alias, then scans them by Chinese name. It
	 * returns the first match, or null when the cds attribute is absent or no name matches;
	 * callers make names unique with their suffix.
	 */
	static CodeDefine find(ConsoleClient c, String table, String alias, String name) throws Exception {
		assertEquals("/sysadmin/BuildXml.jsp", c.post("GetCommonCode.pfm", "tableName", table, "alias", alias));
		CodeDefine[] cds = (CodeDefine[]) c.attr("cds");
		for (int i = 0; cds != null && i < cds.length; i++)
			if (cds[i].getCnName().equals(name))
				return cds[i];
		return null;
	}

	/**
	 * Reads the items of common code id from the codeList page bean. A null list becomes an empty
	 * array, so a deleted code gives length 0 instead of a NullPointerException.
	 */
	static CodeItem[] commonItems(ConsoleClient c, int id) throws Exception {
		assertEquals("/sysadmin/ListCommonCodeItem.jsp", c.post("ListCommonCodeMain.pfm", "tableName", "CommonCodeItem_sys", "id", "" + id, "alias", "common"));
		CodeItem[] items = (CodeItem[]) ((PageObjectBean) c.attr("codeList")).getListObject();
		return items == null ? new CodeItem[0] : items;
	}

	@Test
	void commonCodeJob() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		// The suffix has at most six digits: with nanoTime 987654321098 it is "321098".
		String n = "" + System.nanoTime() % 1000000;
		assertEquals(MSG, c.post("AddMainCode.pfm", "tableName", "CommonCodeDefine_sys", "alias", "common", "codeName", "性别" + n,
				"codeAlias", "sex" + n, "classGuid", ""));
		assertEquals("成功添加代码", c.text("message"));
		// the same alias again
		c.post("AddMainCode.pfm", "tableName", "CommonCodeDefine_sys", "alias", "common", "codeName", "x", "codeAlias", "sex" + n, "classGuid", "");
		// A second code with the same alias is refused, and back_url leads back to the add form of
		// the common table.
		assertEquals("添加代码错误:存在相同别名[sex" + n + "]", c.text("message"));
		assertEquals("ShowAddCommonCode.view?tableName=CommonCodeDefine_sys&alias=common", c.text("back_url"));
		// no register
		c.post("AddMainCode.pfm", "tableName", "CommonCodeDefine_sys", "alias", "", "codeName", "x", "codeAlias", "y", "classGuid", "");
		assertEquals("添加代码错误，参数传递错误", c.text("message"));

		assertEquals("/sysadmin/CodeManage.jsp", c.post("CodeManage.pfm"));
		assertTrue(c.text("CodeTree").contains("[\"common\",100,"));
		CodeDefine cd = find(c, "CommonCodeDefine_sys", "common", "性别" + n);
		// The stored alias is the dictionary alias, a dot and the code alias;
		// failedCodeReadIsNotCached looks codes up in CodeFactory by this full form.
		assertEquals("common.sex" + n, cd.getAlias());

		// items: two added, one changed, one deleted
		String[] base = { "tableName", "CommonCodeItem_sys", "id", "" + cd.getId(), "alias", "sex" + n, "mainAlias", "common" };
		assertEquals(MSG, c.post("CodeMaintain.pfm", concat(base, "option", "add", "code", "1", "itemName", "男")));
		assertEquals("parent.refresh();", c.text("javascript"));
		c.post("CodeMaintain.pfm", concat(base, "option", "add", "code", "2", "itemName", "女"));
		c.post("CodeMaintain.pfm", concat(base, "option", "update", "code", "2", "oldCode", "2", "itemName", "女性"));
		assertEquals(2, commonItems(c, cd.getId()).length);
		// The item with code 2 comes second, after code 1, and carries the updated name.
		assertEquals("女性", commonItems(c, cd.getId())[1].getItemName());
		c.post("CodeMaintain.pfm", concat(base, "option", "del", "codes", "1"));
		assertEquals(1, commonItems(c, cd.getId()).length);
		// Without oldCode an update is refused, and the page gets an alert script instead of a
		// refresh.
		c.post("CodeMaintain.pfm", concat(base, "option", "update", "code", "2", "itemName", "x"));
		assertEquals("alert(\"修改操作的参数传递错误\")", c.text("javascript"));

		// the code itself
		assertEquals("/sysadmin/ShowMainCode.jsp", c.post("ShowMainCode.pfm", "tableName", "CommonCodeDefine_sys", "id", "" + cd.getId(), "alias", "common"));
		assertEquals("性别" + n, ((CodeDefine) c.attr("codeDefine")).getCnName());
		assertEquals(MSG, c.post("ModifyMainCode.pfm", "tableName", "CommonCodeDefine_sys", "alias", "common", "id", "" + cd.getId(),
				"codeName", "性别改" + n, "codeAlias", "sex" + n, "classGuid", ""));
		assertNotNull(find(c, "CommonCodeDefine_sys", "common", "性别改" + n));
		// Only the forward is checked; MockHttpServletResponse records the forwarded URL without
		// rendering the JSP.
		assertEquals("/sysadmin/ExportCodeByXml.jsp", c.post("ExportCodeByXml.pfm", "_alias", "common", "codeIds", "" + cd.getId()));
		assertEquals(MSG, c.post("DeleteMainCode.pfm", "alias", "common", "id", "" + cd.getId()));
		assertNull(find(c, "CommonCodeDefine_sys", "common", "性别改" + n));
		// Deleting the code also removes its items.
		assertEquals(0, commonItems(c, cd.getId()).length);
	}

	@Test
	void codeExportImportKeepsAmpersand(@TempDir Path dir) throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		String n = "" + System.nanoTime() % 1000000;
		// The ampersand in this name and in the item below must come back unchanged after export
		// and import.
		c.post("AddMainCode.pfm", "tableName", "CommonCodeDefine_sys", "alias", "common", "codeName", "研发&测试" + n,
				"codeAlias", "rd" + n, "classGuid", "");
		CodeDefine cd = find(c, "CommonCodeDefine_sys", "common", "研发&测试" + n);
		String[] base = { "tableName", "CommonCodeItem_sys", "id", "" + cd.getId(), "alias", "rd" + n, "mainAlias", "common" };
		c.post("CodeMaintain.pfm", concat(base, "option", "add", "code", "1", "itemName", "R&D"));

		// exported as DownloadCode.jsp does ("alias,id"), renamed, and imported back
		ExportImport exp = new ExportImport();
		exp.add(9, "common," + cd.getId());
		Path file = dir.resolve("code.xml");
		// The exported string is written as GBK bytes, the encoding the hand-made file in
		// emptyCodeFailsImport also declares.
		Files.write(file, exp.exportToXmlString(null).getBytes("GBK"));
		// Renaming before the import means the later find by the original name succeeds only if
		// the import wrote the file's values back over the code.
		c.post("ModifyMainCode.pfm", "tableName", "CommonCodeDefine_sys", "alias", "common", "id", "" + cd.getId(),
				"codeName", "改名" + n, "codeAlias", "rd" + n, "classGuid", "");
		ExportImport imp = new ExportImport();
		imp.importFromXmlFile(file.toString());
		// An empty alert message means the importer reported no problem.
		assertEquals("", imp.getAlertMessage().toString());
		assertNotNull(find(c, "CommonCodeDefine_sys", "common", "研发&测试" + n));
		assertEquals("R&D", commonItems(c, cd.getId())[0].getItemName());
		c.post("DeleteMainCode.pfm", "alias", "common", "id", "" + cd.getId());
	}

	@Test
	void emptyCodeFailsImport(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("empty.xml");
		Files.write(file, "<?xml version=\"1.0\" encoding=\"gbk\" ?><Imports><Codes><Code/></Codes></Imports>".getBytes("GBK"));
		ExportImport imp = new ExportImport();
		imp.importFromXmlFile(file.toString());
		// The message starts with a CRLF before the reason.
		assertEquals("\r\n字典对象为空或类型错误", imp.getAlertMessage().toString());
	}

	@Test
	void failedCodeReadIsNotCached() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		String n = "" + System.nanoTime() % 1000000;
		c.post("AddMainCode.pfm", "tableName", "CommonCodeDefine_sys", "alias", "common", "codeName", "缓存" + n,
				"codeAlias", "cache" + n, "classGuid", "");
		CodeDefine cd = find(c, "CommonCodeDefine_sys", "common", "缓存" + n);
		// the item table cannot be read for a moment
		Connection conn = ConnectionManager.getInstance().getConnection();
		try {
			conn.createStatement().execute("rename table CommonCodeItem_sys to CommonCodeItem_away");
			try {
				// With the item table renamed away, the read fails and gives null.
				assertNull(CodeFactory.getCodeByAliasFromCache("common", cd.getAlias()));
			} finally {
				// Restored in finally so later tests find the table even when the assertion above
				// fails.
				conn.createStatement().execute("rename table CommonCodeItem_away to CommonCodeItem_sys");
			}
			// The same lookup now succeeds, which it could not if the null from the failed read
			// had been cached.
			assertNotNull(CodeFactory.getCodeByAliasFromCache("common", cd.getAlias()));
		} finally {
			ConnectionManager.close(conn);
		}
	}

	@Test
	void codeXmlFile() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		String n = "" + System.nanoTime() % 1000000;
		c.post("AddMainCode.pfm", "tableName", "CommonCodeDefine_sys", "alias", "common", "codeName", "部门" + n, "codeAlias", "dept" + n, "classGuid", "");
		CodeDefine cd = find(c, "CommonCodeDefine_sys", "common", "部门" + n);
		c.post("CodeMaintain.pfm", "tableName", "CommonCodeItem_sys", "id", "" + cd.getId(), "alias", "dept" + n, "mainAlias", "common",
				"option", "add", "code", "1", "itemName", "研发&测试");
		// mkdirs leaves the assistance subdirectory alone when it already exists.
		java.io.File dir = new java.io.File(net.sylaria.util.Configuration.getInstance().getCodePath());
		new java.io.File(dir, "assistance").mkdirs();
		c.post("BuildXml.pfm", "aliases", "common.dept" + n);
		assertEquals("成功产生代码文件", c.text("message"));
		java.io.File xml = new java.io.File(dir, "common.dept" + n + ".xml");
		// A standard DOM parser rejects a bare ampersand, so reading the text back shows that
		// BuildXml escaped it.
		org.w3c.dom.Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
		assertEquals("研发&测试", doc.getElementsByTagName("Element").item(0).getTextContent());
		xml.delete();
		c.post("DeleteMainCode.pfm", "alias", "common", "id", "" + cd.getId());
	}

	@Test
	void nativeCodesAndClasses() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		String n = "" + System.nanoTime() % 1000000;
		// The id of this department code is read from the tree below, not through find.
		c.post("AddMainCode.pfm", "tableName", "NativeCodeDefine_sys", "alias", "native", "codeName", "岗位" + n, "codeAlias", "post" + n, "classGuid", "");
		c.post("CodeManage.pfm");
		CodeDefine[] cds = null;
		String id = null;
		// Captures the numeric id from the tree row whose table is NativeCodeItem_sys and whose
		// name is this test's code.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\[\"(\\d+)\",\"NativeCodeItem_sys\",\"岗位" + n + "\"").matcher(c.text("CodeTree"));
		assertTrue(m.find());
		id = m.group(1);

		String[] base = { "tableName", "NativeCodeItem_sys", "id", id };
		assertEquals("/sysadmin/AddNewCode.jsp", c.post("ShowAddCode.pfm", base));
		assertEquals(MSG, c.post("AddNewCode.pfm", concat(base, "itemName", "科员")));
		assertEquals("新增代码成功", c.text("message"));
		c.post("AddNewCode.pfm", concat(base, "itemName", "科长"));
		// no name at all
		c.post("AddNewCode.pfm", base);
		assertEquals("新增代码数据失败", c.text("message"));
		assertEquals("/sysadmin/ListCode.jsp", c.post("ListCode.pfm", base));
		CodeItem[] cis = (CodeItem[]) c.attr("cis");
		assertEquals(2, cis.length);
		// cis[1] is modified and cis[0] deleted, so the one item left must carry the new name.
		assertEquals("/sysadmin/ModifyCode.jsp", c.post("GetModCode.pfm", concat(base, "code", cis[1].getCode())));
		assertEquals(MSG, c.post("ModifyCode.pfm", concat(base, "code", cis[1].getCode(), "itemName", "处长")));
		assertEquals("修改代码成功", c.text("message"));
		assertEquals(MSG, c.post("DeleteCode.pfm", concat(base, "code", cis[0].getCode())));
		c.post("ListCode.pfm", base);
		cis = (CodeItem[]) c.attr("cis");
		assertEquals(1, cis.length);
		assertEquals("处长", cis[0].getItemName());
		c.post("DeleteMainCode.pfm", "alias", "native", "id", id);

		// classes of the common codes: two added, ordered, one renamed, both deleted
		assertEquals(MSG, c.post("CodeClassAction.pfm", "actionType", "1", "alias", "common", "className", "甲类" + n));
		assertEquals("parent.location='CodeManage.pfm'", c.text("javascript"));
		c.post("CodeClassAction.pfm", "actionType", "1", "alias", "common", "className", "乙类" + n);
		assertEquals("/sysadmin/ListCodeClassOrder.jsp", c.post("ListCodeClassOrder.pfm", "alias", "common"));
		CodeClassBean[] list = (CodeClassBean[]) c.attr("list");
		// The guids are found by class name, since other classes of the common dictionary may be
		// listed too.
		String g1 = null, g2 = null;
		for (CodeClassBean b : list) {
			if (b.getClassName().equals("甲类" + n)) g1 = b.getGuid();
			if (b.getClassName().equals("乙类" + n)) g2 = b.getGuid();
		}
		// order lists the guids first to last: g2, then g1.
		assertEquals(MSG, c.post("SortCodeClass.pfm", "order", g2 + "," + g1));
		c.post("CodeClassAction.pfm", "actionType", "2", "guid", g1, "alias", "common", "className", "丙类" + n);
		c.post("ListCodeClassOrder.pfm", "alias", "common");
		list = (CodeClassBean[]) c.attr("list");
		// The sorted order holds after the rename: the second class comes first and the first
		// keeps its place under its new name.
		assertEquals("乙类" + n, list[0].getClassName());
		assertEquals("丙类" + n, list[1].getClassName());
		c.post("CodeClassAction.pfm", "actionType", "3", "guid", g1);
		c.post("CodeClassAction.pfm", "actionType", "3", "guid", g2);
	}

	/**
	 * Returns a new array holding a then b; neither input is changed, so a base array can be
	 * reused across calls.
	 */
	private static String[] concat(String[] a, String... b) {
		String[] all = new String[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}
}
