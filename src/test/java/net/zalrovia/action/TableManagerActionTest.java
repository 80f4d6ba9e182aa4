/*
 * Drives the table-definition console: each test logs in through a ConsoleClient, posts .pfm
 * actions, and checks the view each post returns along with the message, javascript or state
 * attributes it leaves. It then looks at the real database through JDBC metadata to confirm what
 * the actions built. The static helpers find, fields, hasColumn and addField wrap the list,
 * field-list, metadata and add-field steps the tests repeat. Table names end in a
 * System.nanoTime() suffix so reruns rarely collide, and each test that creates a table deletes it
 * at the end. Every test depends on the request context that requestContext binds before it runs.
 */
package net.zalrovia.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;
import net.zalrovia.eo.dbtable.FieldDefine;
import net.zalrovia.eo.dbtable.TableDefine;

/**
 * Table definitions and their fields (TableManagerAction, TableFieldManagerAction) and the import of a table
 * from a data source (ImportTableAction), through the front controller, against the database.
 */
class TableManagerActionTest {

	/**
	 * View that the add, modify, delete and build actions asserted below return; their outcome is
	 * then read from its message or javascript attribute.
	 */
	private static final String MSG = "/sysadmin/Message.jsp";

	/**
	 * Runs before every test, so each test starts with a fresh mock request bound to the current
	 * thread.
	 */
	@BeforeEach
	void requestContext() {
		// the table managers read the session of the current request through Spring's RequestContextHolder
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
	}

	/**
	 * Lists tables filtered by enName on page 1 and takes the first row as the table, which relies
	 * on the name being unique for the run. It returns null when the page bean holds no list,
	 * which is how tableJob checks that a deleted table is gone.
	 */
	static TableDefine find(ConsoleClient c, String name) throws Exception {
		assertEquals("/sysadmin/ListTable.jsp", c.post("ListTable.pfm", "enName", name, "pageNumber", "1"));
		TableDefine[] tables = (TableDefine[]) ((PageObjectBean) c.attr("tableList")).getListObject();
		return tables == null ? null : tables[0];
	}

	/**
	 * Returns the fields in list order, which callers rely on: the newest field comes last before
	 * any reordering, and after OrderTableField index 0 is the field given position 1.
	 */
	static FieldDefine[] fields(ConsoleClient c, int tableId) throws Exception {
		assertEquals("/sysadmin/ListTableField.jsp", c.post("ListTableField.pfm", "tableId", "" + tableId));
		return (FieldDefine[]) c.attr("fields");
	}

	/**
	 * Asks DatabaseMetaData.getColumns with null catalog and schema, so every catalog and schema
	 * is searched; any returned row means the column exists. The table and column are passed as
	 * patterns, where '_' matches any single character. The connection is returned to
	 * ConnectionManager in finally even when the query throws.
	 */
	static boolean hasColumn(String table, String column) throws Exception {
		Connection conn = ConnectionManager.getInstance().getConnection();
		try (ResultSet rs = conn.getMetaData().getColumns(null, null, table, column)) {
			return rs.next();
		} finally {
			ConnectionManager.close(conn);
		}
	}

	/**
	 * Adds a nullable, non-system field with precision 0 and no default, check or code item, using
	 * name as both the English and the Chinese name. It asserts only the Message view, so a
	 * refused field shows up only in the message attribute, which tableRules reads right after
	 * calling it.
	 */
	static void addField(ConsoleClient c, int tableId, String name, String type, String length) throws Exception {
		assertEquals(MSG, c.post("AddNewTableField.pfm", "tableId", "" + tableId, "eglFieldName", name, "cnFieldName", name,
				"fieldType", type, "fieldLength", length, "precision", "0", "isMayNull", "1", "isSysField", "0",
				"defaultValue", "", "checkStr", "", "codeItem", ""));
	}

	/**
	 * Takes one table through its whole life: define it, add fields, build it, extend it, modify
	 * and reorder fields, delete a field, rename it and delete it.
	 */
	@Test
	void tableJob() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		// For example, a nanoTime of 123456789012 gives 123456789012 % 1000000 = 789012, so the
		// name is t_hp10_789012.
		String name = "t_hp10_" + System.nanoTime() % 1000000;
		assertEquals("/sysadmin/AddTable.jsp", c.post("ShowAddTable.pfm"));
		assertEquals(MSG, c.post("AddNewTable.pfm", "eglName", name, "cnnName", "测试表", "alias", name, "tabType", "0", "describle", ""));
		// After a successful add, the Message page's script returns to page 1 of the table list.
		assertTrue(c.text("javascript").contains("goPage(1)"));
		TableDefine t = find(c, name);
		assertNotNull(t);

		// three fields, the first a primary key; the table is built from them
		assertEquals("/sysadmin/AddTableField.jsp", c.post("ShowAddTableField.pfm", "tableId", "" + t.getId()));
		// The id field is posted with isMayNull 0 and isSysField 1, the same values
		// keyFieldAddedToBuiltTable uses to get a primary key column.
		assertEquals(MSG, c.post("AddNewTableField.pfm", "tableId", "" + t.getId(), "eglFieldName", "id", "cnFieldName", "编号",
				"fieldType", "INT", "fieldLength", "10", "precision", "0", "isMayNull", "0", "isSysField", "1",
				"defaultValue", "", "checkStr", "", "codeItem", ""));
		// The 'a' refresh follows an add; the modify and order posts below give 'm' and 's'.
		assertEquals("parent.doRefresh('a')", c.text("javascript"));
		addField(c, t.getId(), "title", "VARCHAR", "50");
		addField(c, t.getId(), "amount", "FLOAT", "10");
		FieldDefine[] fs = fields(c, t.getId());
		// There are three definitions at this point: id, title and amount.
		assertEquals(3, fs.length);
		assertEquals(MSG, c.post("BuildTable.pfm", "tableId", "" + t.getId()));
		assertEquals("业务表生成成功", c.text("message"));
		// These checks read the physical table, not the definition rows, so they prove that
		// BuildTable created the columns.
		assertTrue(hasColumn(name, "title") && hasColumn(name, "amount"));

		// a field defined after the build is not in the table until AddFieldToTable
		addField(c, t.getId(), "memo", "VARCHAR", "100");
		fs = fields(c, t.getId());
		// The state attribute of the field list is 1 here, where the table is built and one
		// defined field is still missing from it.
		assertEquals("1", c.text("state"));
		assertFalse(fs[fs.length - 1].isInTable());
		assertEquals(MSG, c.post("AddFieldToTable.pfm", "tableId", "" + t.getId()));
		assertEquals("修改表结构成功", c.text("message"));
		assertTrue(hasColumn(name, "memo"));

		// change a field, order and delete one
		String memoId = "" + fs[fs.length - 1].getId();
		// memoId was read from the list before AddFieldToTable, and the same id is used for the
		// modify, order and delete posts.
		assertEquals("/sysadmin/ModifyTableField.jsp", c.post("GetModTableField.pfm", "id", memoId, "tableId", "" + t.getId()));
		assertEquals(MSG, c.post("ModifyTableField.pfm", "id", memoId, "tableId", "" + t.getId(), "eglFieldName", "memo",
				"cnFieldName", "备注", "fieldType", "VARCHAR", "fieldLength", "200", "precision", "0", "isMayNull", "1",
				"isSysField", "0", "defaultValue", "", "checkStr", "", "codeItem", ""));
		assertEquals("parent.doRefresh('m')", c.text("javascript"));
		assertEquals("/sysadmin/OrderTableField.jsp", c.post("GetOrderTableField.pfm", "tableId", "" + t.getId()));
		// id and order are parallel comma lists, so memo gets position 1 and fs[0] (the id field)
		// gets position 2; the next field list therefore starts with memo.
		assertEquals(MSG, c.post("OrderTableField.pfm", "tableId", "" + t.getId(), "id", memoId + "," + fs[0].getId(), "order", "1,2"));
		assertEquals("parent.doRefresh('s')", c.text("javascript"));
		assertEquals("memo", fields(c, t.getId())[0].getEglFieldName());
		assertEquals(MSG, c.post("DeleteTableField.pfm", "id", memoId, "tableId", "" + t.getId()));
		// Back to three: id, title and amount.
		assertEquals(3, fields(c, t.getId()).length);

		// the table itself
		assertEquals("/sysadmin/ModifyTable.jsp", c.post("GetModTable.pfm", "tableId", "" + t.getId()));
		assertEquals(MSG, c.post("ModifyTable.pfm", "tableId", "" + t.getId(), "eglName", name, "cnnName", "改名表", "alias", name,
				"tabType", "0", "describle", "d"));
		assertEquals("改名表", find(c, name).getCnnName());
		// importFromDataSource passes an empty oldTableName so the built table stays in the
		// database; here the real name is passed.
		assertEquals(MSG, c.post("DeleteTable.pfm", "tableId", "" + t.getId(), "oldTableName", name));
		assertEquals(null, find(c, name));
	}

	/**
	 * Checks refused inputs: a duplicate table, a duplicate field, a field without a length, and a
	 * field list without a table id. It also checks that the session refresh clears the cached
	 * tables.
	 */
	@Test
	void tableRules() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		String name = "t_hp10r_" + System.nanoTime() % 1000000;
		// This first add is not asserted; the identical post after it is the one checked.
		c.post("AddNewTable.pfm", "eglName", name, "cnnName", "规则表", "alias", name, "tabType", "0", "describle", "");
		// a duplicate table name, a duplicate field name, a field without a length
		assertEquals(MSG, c.post("AddNewTable.pfm", "eglName", name, "cnnName", "重复", "alias", name, "tabType", "0", "describle", ""));
		assertEquals("表名已经存在，新增业务表失败", c.text("message"));
		int id = find(c, name).getId();
		addField(c, id, "f1", "VARCHAR", "10");
		addField(c, id, "f1", "VARCHAR", "20");
		assertEquals("该字段名已经存在，新增业务表字段失败", c.text("message"));
		// back_url leads back to the add-field form of the same table id.
		assertEquals("ShowAddTableField.pfm?tableId=" + id, c.text("back_url"));
		addField(c, id, "f2", "VARCHAR", "");
		assertEquals("新增业务表字段失败", c.text("message"));
		// Only the first f1 was stored; both the duplicate f1 and the lengthless f2 were refused.
		assertEquals(1, fields(c, id).length);
		// no table id
		assertEquals(MSG, c.post("ListTableField.pfm"));
		assertEquals("业务表Id获取失败！", c.text("message"));
		// the refresh clears the session's table lists and goes on to the list
		c.post("GetTableFieldData.pfm");
		// GetTableFieldData is posted only to put tableMap in the session, so the refresh below
		// has something to clear.
		assertNotNull(c.request.getSession().getAttribute("tableMap"));
		// The refresh returns the list action path rather than a JSP view.
		assertEquals("/sysadmin/ListTable.pfm", c.post("RefreshDefineInSession.pfm"));
		assertEquals(null, c.request.getSession().getAttribute("tableMap"));
		// Removes the table so reruns start clean.
		c.post("DeleteTable.pfm", "tableId", "" + id, "oldTableName", name);
	}

	/**
	 * Lists the fields of a table id whose table was deleted just before, which must produce a
	 * failure message.
	 */
	@Test
	void fieldsOfDeletedTable() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		String name = "t_hp10d_" + System.nanoTime() % 1000000;
		c.post("AddNewTable.pfm", "eglName", name, "cnnName", "已删表", "alias", name, "tabType", "0", "describle", "");
		int id = find(c, name).getId();
		c.post("DeleteTable.pfm", "tableId", "" + id, "oldTableName", name);
		// the field list of a table deleted meanwhile says that it failed
		c.post("ListTableField.pfm", "tableId", "" + id);
		// Only the start of the message is fixed; the rest can vary.
		assertTrue(c.text("message").startsWith("获取业务表字段失败"));
	}

	/**
	 * A FLOAT field with precision 2 and default 1.5 must keep that default in the built column.
	 */
	@Test
	void floatDefaultBuilt() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		String name = "t_hp10f_" + System.nanoTime() % 1000000;
		c.post("AddNewTable.pfm", "eglName", name, "cnnName", "默认值表", "alias", name, "tabType", "0", "describle", "");
		int id = find(c, name).getId();
		c.post("AddNewTableField.pfm", "tableId", "" + id, "eglFieldName", "rate", "cnFieldName", "比率", "fieldType", "FLOAT",
				"fieldLength", "10", "precision", "2", "isMayNull", "1", "isSysField", "0", "defaultValue", "1.5", "checkStr", "", "codeItem", "");
		c.post("BuildTable.pfm", "tableId", "" + id);
		assertEquals("业务表生成成功", c.text("message"));
		Connection conn = ConnectionManager.getInstance().getConnection();
		try (ResultSet rs = conn.getMetaData().getColumns(null, null, name, "rate")) {
			assertTrue(rs.next());
			// COLUMN_DEF can come back wrapped in quotes, so they are stripped before parsing; 1.5
			// is exact in binary, so the double comparison is exact.
			assertEquals(1.5, Double.parseDouble(rs.getString("COLUMN_DEF").replace("'", "")));
		} finally {
			ConnectionManager.close(conn);
		}
		c.post("DeleteTable.pfm", "tableId", "" + id, "oldTableName", name);
	}

	/**
	 * Adds a key field to a table that was built without one; AddFieldToTable must make the new id
	 * column the primary key.
	 */
	@Test
	void keyFieldAddedToBuiltTable() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		String name = "t_hp10k_" + System.nanoTime() % 1000000;
		c.post("AddNewTable.pfm", "eglName", name, "cnnName", "无主键表", "alias", name, "tabType", "0", "describle", "");
		int id = find(c, name).getId();
		addField(c, id, "title", "VARCHAR", "50");
		c.post("BuildTable.pfm", "tableId", "" + id);
		// the table has no primary key yet; a key field is added to it
		c.post("AddNewTableField.pfm", "tableId", "" + id, "eglFieldName", "id", "cnFieldName", "编号", "fieldType", "INT",
				"fieldLength", "10", "precision", "0", "isMayNull", "0", "isSysField", "1", "defaultValue", "", "checkStr", "", "codeItem", "");
		// This post adds both the missing column and the key.
		assertEquals(MSG, c.post("AddFieldToTable.pfm", "tableId", "" + id));
		assertEquals("修改表结构成功", c.text("message"));
		Connection conn = ConnectionManager.getInstance().getConnection();
		try (ResultSet rs = conn.getMetaData().getPrimaryKeys(null, null, name)) {
			assertTrue(rs.next());
			// getPrimaryKeys gives one row per key column, and the first one must be id.
			assertEquals("id", rs.getString("COLUMN_NAME"));
		} finally {
			ConnectionManager.close(conn);
		}
		c.post("DeleteTable.pfm", "tableId", "" + id, "oldTableName", name);
	}

	/**
	 * Builds a real table, removes only its definition, and then imports it back from the data
	 * source with a Chinese table name and field name.
	 */
	@Test
	void importFromDataSource() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		String name = "t_hp10i_" + System.nanoTime() % 1000000;
		c.post("AddNewTable.pfm", "eglName", name, "cnnName", "源表", "alias", name, "tabType", "0", "describle", "");
		int id = find(c, name).getId();
		addField(c, id, "code", "VARCHAR", "10");
		c.post("BuildTable.pfm", "tableId", "" + id);
		// The empty oldTableName keeps the built table in the database, so it can still be listed
		// as a source table.
		c.post("DeleteTable.pfm", "tableId", "" + id, "oldTableName", "");

		assertEquals("/sysadmin/ListDataSource.jsp", c.post("ListDataSource.pfm"));
		// The eform data source must list at least one table.
		assertEquals("/sysadmin/ListSourceTable.jsp", c.post("ListSourceTable.pfm", "dbName", "eform"));
		assertTrue(c.attr("sTable").toString().length() > 0);
		assertEquals("/sysadmin/ListSourceTableField.jsp", c.post("ListSourceTableField.pfm", "tbName", name));
		// The single built field, code, is the only source field.
		assertEquals(1, ((java.util.List<?>) c.attr("sField")).size());
		// fields carries name, type, length and Chinese name for the single column, joined by
		// commas.
		assertEquals(MSG, c.post("ImportSourceTable.pfm", "tbName", name, "fields", "code,VARCHAR,10,代码",
				"cnTabName", "导入表", "tabAlias", name, "isMayNull", "1"));
		assertEquals("alert(\"导入成功\")", c.text("javascript"));
		TableDefine t = find(c, name);
		assertEquals("导入表", t.getCnnName());
		assertEquals("代码", fields(c, t.getId())[0].getCnFieldName());
		// the same table again
		c.post("ImportSourceTable.pfm", "tbName", name, "fields", "code,VARCHAR,10,代码", "cnTabName", "", "tabAlias", name, "isMayNull", "1");
		// Importing a table that is already defined must report failure.
		assertTrue(c.text("javascript").startsWith("alert(\"导入失败"));
		// This time the real name is passed, so the table is deleted along with its definition.
		c.post("DeleteTable.pfm", "tableId", "" + t.getId(), "oldTableName", name);
	}
}
