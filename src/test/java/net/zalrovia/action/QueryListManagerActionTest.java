/*
 * Checks query lists through ConsoleClient as the administrator. Helpers create a class and lists,
 * then find lists by name in the class listing, which keeps them on the ListQueryList page.
 * listJob adds, modifies, copies and deletes lists, then checks the required fields, the pickers
 * and the search by id. Last it imports a list through a named configuration file and counts the
 * class's lists to see the new copy.
 */
package net.zalrovia.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import net.zalrovia.eo.QueryList;

/**
 * Query lists (QueryListManagerAction) through the front controller, against the database; the import reads
 * this same database through WEB-INF/configuration.xml.
 */
class QueryListManagerActionTest {

	private static final String MSG = "/sysadmin/Message.jsp";

	/**
	 * Adds a top-level class, then reads its id by name from the class tree.
	 */
	static String newClass(ConsoleClient c, String name) throws Exception {
		c.post("AddQueryListClass.pfm", "parentId", "0", "name", name);
		return ConsoleClient.treeId(QueryListClassManagerActionTest.classTree(c), name);
	}

	/**
	 * Adds a list to the class; returns its id.
	 */
	static String newList(ConsoleClient c, String classId, String name) throws Exception {
		// A successful add refreshes the dialog's caller and closes the dialog, not the message
		// page; the new id is then found by name, and null comes back when no list has it.
		assertEquals(MSG, c.post("AddQueryList.pfm", "classId", classId, "ListName", name, "style", "1", "pageSize", "15",
				"isShowTitleName", "1", "isShowSequence", "1", "paginationId", "0", "memo", "", "styleSheet", "", "sortFields", "", "attachHtml", ""));
		assertEquals("top.DIALOG_WIN._caller.refresh();top.DIALOG_WIN.close();", c.text("javascript"));
		QueryList ql = find(lists(c, classId), name);
		return ql == null ? null : "" + ql.getId();
	}

	static QueryList[] lists(ConsoleClient c, String classId) throws Exception {
		assertEquals("/sysadmin/ListQueryList.jsp", c.post("ListQueryList.pfm", "classId", classId));
		// A missing qls attribute becomes an empty array, so callers can take lengths and search
		// without null checks.
		QueryList[] qls = (QueryList[]) c.attr("qls");
		return qls == null ? new QueryList[0] : qls;
	}

	/**
	 * Returns the first list whose name matches exactly, or null when none does.
	 */
	static QueryList find(QueryList[] qls, String name) {
		for (QueryList ql : qls)
			if (ql.getListName().equals(name))
				return ql;
		return null;
	}

	@Test
	void listJob() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		// A numeric suffix from nanoTime keeps names apart from earlier runs.
		String n = "" + System.nanoTime() % 1000000;
		assertEquals("/sysadmin/QueryListManage.jsp", c.post("QueryListManage.pfm"));
		String cls = newClass(c, "列表类" + n);
		assertEquals("/sysadmin/AddQueryList.jsp", c.post("GetAddQueryList.pfm", "classId", cls));
		String one = newList(c, cls, "一" + n);
		String two = newList(c, cls, "二" + n);

		assertEquals("/sysadmin/ModifyQueryList.jsp", c.post("GetModifyQueryList.pfm", "classId", cls, "id", two));
		// The page size of 15 comes from newList.
		assertEquals(15, ((QueryList) c.attr("queryList")).getPageSize());
		c.post("ModifyQueryList.pfm", "id", two, "classId", cls, "ListName", "二改" + n, "style", "0", "pageSize", "",
				"isShowSequence", "", "memo", "m", "styleSheet", "", "sortFields", "", "attachHtml", "");
		QueryList changed = find(lists(c, cls), "二改" + n);
		assertEquals(0, changed.getPageSize());      // a blank page size is stored as 0 on change
		assertEquals(0, changed.getShowSequence());

		// The copy answers with a redirect to the class's list page; the class then holds list
		// one, the renamed list two and the copy, three in all.
		assertEquals("/sysadmin/ListQueryList.pfm?classId=" + cls, c.post("XCopyQueryList.pfm", "classId", cls, "id", one));
		assertEquals(3, lists(c, cls).length);
		c.post("DelQueryList.pfm", "classId", cls, "id", one);
		assertEquals("删除成功", c.text("message"));
		assertNull(find(lists(c, cls), "一" + n));

		// the display style is required; the class id too
		c.post("AddQueryList.pfm", "classId", cls, "ListName", "x", "style", "");
		assertEquals("新增失败", c.text("message"));
		// Without a classId the add form is refused and the message page shows instead.
		assertEquals(MSG, c.post("GetAddQueryList.pfm"));
		assertEquals("获取查询列表分类ID参数不成功", c.text("message"));

		// the pickers and the search by id
		assertEquals("/sysadmin/SelectQueryList.jsp", c.post("SelectQueryList.pfm"));
		assertEquals("/sysadmin/GetQueryListForSelect.jsp", c.post("GetQueryListForSelect.pfm", "classId", cls));
		// The search answers with a script handing the class id and list id joined by a comma to
		// the parent page.
		c.post("SearchQueryListById.pfm", "number", two);
		assertEquals("parent.getValue(\"" + cls + "," + two + "\");", c.text("javascript"));

		// import from another database (here the same one): new ids, into the given class
		assertEquals("/sysadmin/ShowQueryListClass.jsp", c.post("ShowImpQueryListClass.pfm", "fileName", "configuration.xml"));
		assertEquals("/sysadmin/ListImpQueryListItem.jsp", c.post("ListImpQueryListItem.pfm", "fileName", "configuration.xml", "classId", cls));
		// List two is imported into the same class under a new id; with list one deleted, the
		// count is back to three: renamed two, the copy and the import.
		c.post("ImportQueryList.pfm", "fileName", "configuration.xml", "classId", cls, "id", two);
		assertEquals("成功导入指定的查询列表", c.text("message"));
		assertEquals(3, lists(c, cls).length);
		// A file that holds no database settings gives the connection-failure message.
		c.post("ShowImpQueryListClass.pfm", "fileName", "../../pom.xml");
		assertEquals("数据库连接失败", c.text("message"));
	}
}
