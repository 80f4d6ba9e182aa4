/*
 * Exercises the list-item actions. Before the tests, table h11t and its name and code fields are
 * registered directly with SQL under fixed ids, and removed afterwards. listWithTwoItems builds a
 * class and a list through QueryListManagerActionTest and gives it one item per field, one posted
 * by hand and one made from the field; ListLinkItemManagerActionTest reuses it along with the
 * table setup and items. itemJob then renames, sorts, sizes, scripts and deletes items, checking
 * each step through items.
 */
package net.zalrovia.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.sylaria.common.ConnectionManager;
import net.zalrovia.eo.ListItem;

/**
 * The items (columns) of a query list (ListItemManagerAction) through the front controller, against the
 * database: a list over a table h11t with two fields (registered here in UserTableDefine_sys /
 * UserTableField_sys).
 */
class ListItemManagerActionTest {

	/**
	 * TABLE is a UserTableDefine_sys id and NAME a UserTableField_sys id, so sharing the value
	 * 91201 does not clash.
	 */
	static final int TABLE = 91201, NAME = 91201, CODE = 91202;

	@BeforeAll
	static void table() throws Exception {
		// Deletes first so rows left by an interrupted run do not break the inserts; fields go
		// before their table.
		sql("delete from UserTableField_sys where TableId=?", TABLE);
		sql("delete from UserTableDefine_sys where Id=?", TABLE);
		sql("insert into UserTableDefine_sys(Id,DbTableName,BusinessName,Alias,TabType) values(?,'t_h11t','列表测试表','h11t',0)", TABLE);
		sql("insert into UserTableField_sys(Id,TableId,FieldName,CnFieldName,FieldType,IsMayNull) values(?,?,'name','名称','VARCHAR(50)',1)", NAME, TABLE);
		sql("insert into UserTableField_sys(Id,TableId,FieldName,CnFieldName,FieldType,IsMayNull) values(?,?,'code','编码','VARCHAR(20)',0)", CODE, TABLE);
	}

	@AfterAll
	static void dropTable() throws Exception {
		sql("delete from UserTableField_sys where TableId=?", TABLE);
		sql("delete from UserTableDefine_sys where Id=?", TABLE);
	}

	/**
	 * Binds each int in order to parameters 1 to n and runs one update on a fresh connection,
	 * which is closed in finally.
	 */
	static void sql(String sql, int... values) throws Exception {
		Connection conn = ConnectionManager.getInstance().getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			for (int i = 0; i < values.length; i++)
				ps.setInt(i + 1, values[i]);
			ps.executeUpdate();
			ps.close();
		} finally {
			ConnectionManager.close(conn);
		}
	}

	/**
	 * A missing lis attribute becomes an empty array.
	 */
	static ListItem[] items(ConsoleClient c, String listId, String classId) throws Exception {
		assertEquals("/sysadmin/ListListItem.jsp", c.post("ListListItem.pfm", "listId", listId, "classId", classId));
		ListItem[] lis = (ListItem[]) c.attr("lis");
		return lis == null ? new ListItem[0] : lis;
	}

	/**
	 * A new class with a list over h11t whose items are the name and code fields; returns {classId, listId}.
	 */
	static String[] listWithTwoItems(ConsoleClient c, String n) throws Exception {
		String cls = QueryListManagerActionTest.newClass(c, "项类" + n);
		String list = QueryListManagerActionTest.newList(c, cls, "项表" + n);
		assertEquals("/sysadmin/AddListItem.jsp", c.post("GetAddListItem.pfm", "listId", list, "classId", cls));
		// The name item is added by hand; the code item comes from CreateListItemByField.pfm
		// below.
		assertEquals("/sysadmin/Message.jsp", c.post("AddListItem.pfm", "listId", list, "classId", cls, "fieldId", "" + NAME,
				"fieldAlias", "h11t.name", "listItemName", "名称", "formControl", "0", "statMethod", "0", "noWrap", "1", "showZeroValue", ""));
		assertEquals("parent.doRefresh('s')", c.text("javascript"));
		assertEquals("/sysadmin/AddListItemByField.jsp", c.post("CreateListItemByField.pfm", "listId", list, "classId", cls, "fieldIds", "" + CODE));
		return new String[] { cls, list };
	}

	@Test
	void itemJob() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		String n = "" + System.nanoTime() % 1000000;
		String[] ids = listWithTwoItems(c, n);
		String cls = ids[0], list = ids[1];
		ListItem[] lis = items(c, list, cls);
		assertEquals(2, lis.length);
		assertEquals("h11t.code", lis[0].getFieldAlias());   // made from the field: display order 100 < 999
		assertEquals("编码", lis[0].getListItemName());
		// lis[1] is the name item and lis[0] the code item.
		String name = "" + lis[1].getListFieldId(), code = "" + lis[0].getListFieldId();

		assertEquals("/sysadmin/ModifyListItem.jsp", c.post("GetModifyListItem.pfm", "listId", list, "classId", cls, "listFieldId", name));
		// The last pair is url, replaced further down.
		String[] form = { "listId", list, "classId", cls, "listFieldId", name, "fieldId", "" + NAME, "fieldAlias", "h11t.name",
				"listItemName", "名称改", "formControl", "0", "statMethod", "0", "displayOrder", "1", "url", "" };
		assertEquals("/sysadmin/DialogMessage.jsp", c.post("ModifyListItem.pfm", form));
		assertEquals("成功修改列表项", c.text("message"));
		// displayOrder 1 now sorts the name item before the code item's 100.
		assertEquals("名称改", items(c, list, cls)[0].getListItemName());
		// A url in the custom format with an invalid operation is refused.
		form[form.length - 1] = "<%$del:h11t.x=abc%>";
		c.post("ModifyListItem.pfm", form);
		assertEquals("操作定制格式非法", c.text("message"));

		// order, widths, output expression
		c.post("SortListItem.pfm", "listId", list, "classId", cls, "listFieldId", code + "," + name);
		assertEquals("h11t.code", items(c, list, cls)[0].getFieldAlias());
		// Widths pair with listFieldId in order, so code gets 80 and name 120; after the sort name
		// is second, hence index 1.
		c.post("SaveListFieldColumnWidth.pfm", "listId", list, "listFieldId", code + "," + name, "columnWidth", "80,120");
		assertEquals("120", items(c, list, cls)[1].getColumnWidth());
		c.post("SaveListFieldExpression.pfm", "listId", list, "listFieldId", name, "scriptContent", "print(value[h11t_code])");
		assertEquals("成功编译保存条件输出脚本定义", c.text("message"));
		c.post("SaveListFieldExpression.pfm", "listId", list, "listFieldId", name, "scriptContent", "print value");
		// Only the first part of the message, before any <br> detail, is compared.
		assertEquals("编译条件输出脚本定义错误!", c.text("message").split("<br>")[0]);
		assertEquals("/sysadmin/SelectQueryListField.jsp", c.post("SelectQueryListField.pfm", "list_Id", list));
		assertEquals(1, ((java.util.Map) c.attr("maps")).size());

		c.post("DelListItem.pfm", "listId", list, "classId", cls, "listFieldId", code);
		assertEquals("删除成功", c.text("message"));
		assertEquals(1, items(c, list, cls).length);

		// required numbers; the list id
		c.post("AddListItem.pfm", "listId", list, "classId", cls, "fieldId", "", "formControl", "0", "statMethod", "0");
		assertEquals("新增失败", c.text("message"));
		assertEquals("GetAddListItem.pfm?listId=" + list + "&classId=" + cls, c.text("back_url"));
		// listId alone, without classId, is refused with a message.
		assertEquals("/sysadmin/Message.jsp", c.post("ListListItem.pfm", "listId", list));
		assertEquals("查询列表ID获取不正常，请重新登录操作！", c.text("message"));

		// timeout: the dialog actions answer in the dialog view
		ConsoleClient nobody = new ConsoleClient(null, null);
		assertEquals("/sysadmin/DialogMessage.jsp", nobody.post("ModifyListItem.pfm"));
		assertEquals("/sysadmin/Message.jsp", nobody.post("ListListItem.pfm"));
	}
}
