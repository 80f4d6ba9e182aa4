/*
 * Checks query-list classes through ConsoleClient as the administrator. The test adds a parent and
 * a child class, reads their ids from the manage page's tree, and renames the child while moving
 * it to the top level. It then deletes the child, shows that a class still holding a list is kept,
 * and checks the messages for an empty parent, a missing id and a client with no login.
 */
package net.zalrovia.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import net.zalrovia.eo.QueryListClass;

/**
 * Query-list classes (QueryListClassManagerAction) through the front controller, against the database.
 */
class QueryListClassManagerActionTest {

	private static final String MSG = "/sysadmin/Message.jsp";

	/**
	 * Loads the class manage page, asserting its view, and returns its orgTree string; the
	 * query-list tests reuse it to find class ids by name.
	 */
	static String classTree(ConsoleClient c) throws Exception {
		assertEquals("/sysadmin/QueryListClassManage.jsp", c.post("QueryListClassManage.pfm"));
		return c.text("orgTree");
	}

	@Test
	void classJob() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		// A numeric suffix from nanoTime keeps names apart from rows earlier runs left.
		String n = "" + System.nanoTime() % 1000000;
		assertEquals("/sysadmin/AddQueryListClass.jsp", c.post("GetAddQueryListClass.pfm"));
		assertEquals(MSG, c.post("AddQueryListClass.pfm", "parentId", "0", "name", "甲" + n));
		assertEquals("parent.location = \"QueryListClassManage.pfm?type=add\";", c.text("javascript"));
		String a = ConsoleClient.treeId(classTree(c), "甲" + n);
		c.post("AddQueryListClass.pfm", "parentId", a, "name", "乙" + n);
		String b = ConsoleClient.treeId(classTree(c), "乙" + n);
		assertNotNull(b);

		assertEquals("/sysadmin/ModifyQueryListClass.jsp", c.post("GetModQueryListClass.pfm", "id", b));
		QueryListClass qc = (QueryListClass) c.attr("qc");
		// a class cannot become its own parent: the possible parents leave it out
		assertNull(ConsoleClient.treeId(c.text("orgTree"), "乙" + n));
		// parentId 0 moves the child to the top while renaming it, using the hierarchy from the
		// loaded form object.
		c.post("ModifyQueryListClass.pfm", "id", b, "parentId", "0", "name", "乙改" + n, "hierarchy", qc.getHierarchy());
		assertEquals("parent.location = \"QueryListClassManage.pfm?type=update&id=" + b + "\";", c.text("javascript"));
		// The renamed class keeps the same id.
		assertEquals(b, ConsoleClient.treeId(classTree(c), "乙改" + n));

		c.post("DelQueryListClass.pfm", "id", b);
		assertEquals("parent.location = \"QueryListClassManage.pfm\";", c.text("javascript"));
		assertNull(ConsoleClient.treeId(classTree(c), "乙改" + n));

		// a class that still has lists stays
		c.post("AddQueryList.pfm", "classId", a, "ListName", "l" + n, "style", "0");
		c.post("DelQueryListClass.pfm", "id", a);
		assertEquals("请先移除该分类下的查询列表", c.text("message"));
		assertNotNull(ConsoleClient.treeId(classTree(c), "甲" + n));

		// the parent is required; no id
		c.post("AddQueryListClass.pfm", "parentId", "", "name", "x");
		assertEquals("新增查询列表分类失败", c.text("message"));
		// The failure page's back link leads to the class manage page.
		assertEquals("QueryListClassManage.pfm", c.text("back_url"));
		// No id parameter is sent at all.
		c.post("DelQueryListClass.pfm");
		assertEquals("删除查询列表分类失败（查询列表分类ID获取不成功）", c.text("message"));

		// superadmin only
		ConsoleClient nobody = new ConsoleClient(null, null);
		assertEquals(MSG, nobody.post("QueryListClassManage.pfm"));
		assertEquals("当前用户没有此操作权限！", nobody.text("message"));
	}
}
