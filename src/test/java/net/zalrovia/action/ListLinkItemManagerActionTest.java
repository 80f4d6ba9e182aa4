/*
 * Exercises the link-parameter actions of a list item, reusing ListItemManagerActionTest's table
 * registration and two-item list. linkJob adds two links on the name column, changes and deletes
 * one, then builds the list with ResourceBuilder to check that the engine sees two columns, the
 * remaining link and SQL over t_h11t.
 */
package net.zalrovia.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.ArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.gartania.engine.ListObject;
import net.gartania.engine.ResourceBuilder;
import net.sylaria.common.ConnectionManager;
import net.zalrovia.eo.ListLinkItem;

/**
 * The link parameters of a list item (ListLinkItemManagerAction) through the front controller, against the
 * database; the list object then built from the definition carries the link and makes the list's SQL.
 */
class ListLinkItemManagerActionTest {

	/**
	 * The same table rows as ListItemManagerActionTest, set up and removed around this class.
	 */
	@BeforeAll
	static void table() throws Exception {
		ListItemManagerActionTest.table();
	}

	@AfterAll
	static void dropTable() throws Exception {
		ListItemManagerActionTest.dropTable();
	}

	/**
	 * keys are posted as request pairs; a missing lis attribute becomes an empty array.
	 */
	static ListLinkItem[] links(ConsoleClient c, String... keys) throws Exception {
		assertEquals("/sysadmin/ListListLinkItem.jsp", c.post("ListListLinkItem.pfm", keys));
		ListLinkItem[] lis = (ListLinkItem[]) c.attr("lis");
		return lis == null ? new ListLinkItem[0] : lis;
	}

	@Test
	void linkJob() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		String n = "" + System.nanoTime() % 1000000;
		String[] ids = ListItemManagerActionTest.listWithTwoItems(c, n);
		String list = ids[1];
		String item = "" + ListItemManagerActionTest.items(c, list, ids[0])[1].getListFieldId();   // the name column
		String[] keys = { "listId", list, "listFieldId", item, "classId", ids[0] };

		assertEquals("/sysadmin/AddListLinkItem.jsp", c.post("GetAddListLinkItem.pfm", keys));
		// Two links on the same code field, told apart by parameter name; the second, other, is
		// changed and deleted below.
		for (String p : new String[] { "code", "other" }) {
			assertEquals("/sysadmin/Message.jsp", c.post("AddListLinkItem.pfm", concat(keys, "fieldId", "" + ListItemManagerActionTest.CODE,
					"fieldAlias", "h11t.code", "listParamName", p, "paraType", "0")));
			assertEquals("parent.refresh();", c.text("javascript"));
		}
		ListLinkItem[] lis = links(c, keys);
		assertEquals(2, lis.length);
		String other = "" + lis[1].getLinkId();
		assertEquals("/sysadmin/ModifyListLinkItem.jsp", c.post("GetModifyListLinkItem.pfm", concat(keys, "linkId", other)));
		c.post("ModifyListLinkItem.pfm", concat(keys, "linkId", other, "fieldId", "" + ListItemManagerActionTest.NAME,
				"fieldAlias", "h11t.name", "listParamName", "name", "paraType", "1"));
		// The changed link keeps index 1.
		assertEquals("name", links(c, keys)[1].getListParamName());
		c.post("DelListLinkItem.pfm", concat(keys, "linkId", other));
		// Delete answers with a script that reloads the link list for the same list, class and
		// item.
		assertEquals("location='ListListLinkItem.pfm?listId=" + list + "&classId=" + ids[0] + "&listFieldId=" + item + "'", c.text("javascript"));
		assertEquals(1, links(c, keys).length);

		// This action takes lowercase listid and listfieldid; the first entry of para names the
		// remaining link's field, code, by its Chinese name.
		assertEquals("/sysadmin/ListParameterField.jsp", c.post("ListParameterField.pfm", "listid", list, "listfieldid", item));
		assertEquals("编码", ((String[]) ((ArrayList) c.attr("para")).get(0))[0]);

		// required numbers; the keys
		c.post("AddListLinkItem.pfm", concat(keys, "fieldId", "1", "listParamName", "x", "paraType", ""));
		assertEquals("新增失败", c.text("message"));
		// listId alone, without listFieldId and classId, is refused.
		c.post("ListListLinkItem.pfm", "listId", list);
		assertEquals("查询列表ID获取不正常，请重新登录操作！", c.text("message"));

		// the list as the engine builds it: two columns, the link on the name column, and its SQL
		Connection conn = ConnectionManager.getInstance().getConnection();
		try {
			ListObject lo = new ResourceBuilder().createListObject1(conn, Integer.parseInt(list), true);
			assertEquals(2, lo.length());
			// The column at index 1, the name column in the order items lists them, holds the one
			// remaining link.
			assertEquals(1, lo.get(1).length());
			String sql = lo.makeQuerySql("", lo.getAllTableAlias(null), conn, 0);
			assertTrue(sql.contains("h11t.name") && sql.contains("h11t.code"), sql);
			sql = lo.makeQuerySql("", lo.getAllTableAlias(null), conn, 1);   // outer-join method, no join condition
			assertTrue(sql.contains(" from "), sql);
			sql = lo.makeQuerySql("h11t.code=1", lo.getAllTableAlias(null), conn, 1);   // a condition on a constant, no join
			// The from clause takes DbTableName t_h11t and Alias h11t from the UserTableDefine_sys
			// row.
			assertTrue(sql.endsWith(" from t_h11t h11t where h11t.code=1"), sql);
		} finally {
			ConnectionManager.close(conn);
		}
	}

	/**
	 * Returns a new array of a then b, as in CodeManagerActionTest, leaving keys unchanged for
	 * reuse.
	 */
	static String[] concat(String[] a, String... b) {
		String[] all = new String[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}
}
