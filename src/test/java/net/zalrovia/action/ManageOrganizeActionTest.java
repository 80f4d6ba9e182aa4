/*
 * Drives the organisation screens through ConsoleClient as logged-in users. Each step posts form
 * fields, then checks the view path that post returns and the request values the action leaves
 * behind. organisationJob takes one small tree through add, modify, sort and delete. After each
 * reload it reads the new ids back by name from the orgTree string, so every step depends on the
 * ones before it. organisationRules makes an administrator whose range is limited, checks which
 * adds and deletes that user is refused, and shows that an organisation holding a user cannot be
 * deleted until the user is gone.
 */
package net.zalrovia.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.zalrovia.eo.Organize;

/**
 * The organisation job (ManageOrganize, AddOrganize, ModifyOrganize, SortOrganize, DelOrganize actions)
 * through the front controller, against the database (seeded root organisation 1, administrator admin).
 */
class ManageOrganizeActionTest {

	/**
	 * Actions that fail or finish a change answer with this message page, and their outcome is
	 * then read from "message" or "javascript".
	 */
	private static final String MSG = "/sysadmin/Message.jsp";

	@Test
	void organisationJob() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		// The nanoTime suffix keeps the names apart from rows earlier runs may have left behind; b
		// and d extend a, so all three share one suffix.
		String a = "H9组织" + System.nanoTime() % 1000000, b = a + "乙", d = a + "丙";

		assertEquals("/sysadmin/AddOrganize.jsp", c.post("GetAddOrganize.pfm"));
		// The add form's parent tree opens with a node of id 0 and parent -1, ahead of the stored
		// organisations.
		assertTrue(c.text("orgTree").startsWith("[[0,-1,"));
		assertEquals(MSG, c.post("AddOrganize.pfm", "parentId", "1", "name", a, "principal", "张三", "linkman", "",
				"contact", "", "address", "", "description", ""));
		// A successful add answers with a script that reloads the parent frame on the manage page
		// with type=add.
		assertEquals("parent.location = \"ManageOrganize.pfm?type=add\";", c.text("javascript"));
		assertEquals("/sysadmin/ManageOrganize.jsp", c.post("ManageOrganize.pfm"));
		// The add does not hand back an id, so each id is read from the reloaded tree by name.
		String idA = ConsoleClient.treeId(c.text("orgTree"), a);
		assertNotNull(idA);
		c.post("AddOrganize.pfm", "parentId", idA, "name", b);
		c.post("AddOrganize.pfm", "parentId", idA, "name", d);
		c.post("ManageOrganize.pfm");
		String tree = c.text("orgTree");
		String idB = ConsoleClient.treeId(tree, b), idD = ConsoleClient.treeId(tree, d);
		// Tree entries take the form [id,"parentId","name", so this checks that b was filed under
		// a.
		assertTrue(tree.contains("[" + idB + ",\"" + idA + "\",\"" + b + "\""));

		// modify: the form leaves the organisation itself out of the parent tree
		assertEquals("/sysadmin/ModifyOrganize.jsp", c.post("GetModOrganize.pfm", "id", idB));
		Organize org = (Organize) c.attr("org");
		assertNull(ConsoleClient.treeId(c.text("orgTree"), b));
		// The hierarchy taken from the form's loaded organisation is sent back unchanged along
		// with the new name.
		assertEquals(MSG, c.post("ModifyOrganize.pfm", "organizeId", idB, "parentId", idA, "hierarchy", org.getHierarchy(),
				"name", b + "改", "principal", "", "linkman", "", "contact", "", "address", "", "description", ""));
		assertEquals("parent.location = \"ManageOrganize.pfm?type=update&id=" + idB + "\";", c.text("javascript"));

		// sort: the second child first
		assertEquals("/sysadmin/SortOrganize.jsp", c.post("GetSortOrganize.pfm", "id", idA));
		Organize[] orgs = (Organize[]) c.attr("orgs");
		assertEquals(2, orgs.length);
		// The sort post takes the children's hierarchy values joined by commas in the wanted
		// order; sending orgs[1] before orgs[0] swaps the two, and the reload below shows d first.
		assertEquals(MSG, c.post("SortOrganize.pfm", "hierarchy", orgs[1].getHierarchy() + "," + orgs[0].getHierarchy(),
				"parentId", idA));
		assertEquals("parent.location = \"ManageOrganize.pfm?type=sort&id=" + idA + "\";", c.text("javascript"));
		c.post("GetSortOrganize.pfm", "id", idA);
		orgs = (Organize[]) c.attr("orgs");
		assertEquals(d, orgs[0].getName());
		assertEquals(b + "改", orgs[1].getName());

		// delete
		assertEquals(MSG, c.post("DelOrganize.pfm", "id", idD));
		assertEquals("parent.location = \"ManageOrganize.pfm\";", c.text("javascript"));
		c.post("DelOrganize.pfm", "id", idB);
		c.post("ManageOrganize.pfm");
		assertNull(ConsoleClient.treeId(c.text("orgTree"), d));
		assertNull(ConsoleClient.treeId(c.text("orgTree"), b + "改"));
		c.post("DelOrganize.pfm", "id", idA);
	}

	@Test
	void organisationRules() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		String a = "H9范围" + System.nanoTime() % 1000000, login = "h9o" + System.nanoTime() % 1000000;
		c.post("AddOrganize.pfm", "parentId", "1", "name", a);
		c.post("ManageOrganize.pfm");
		String idA = ConsoleClient.treeId(c.text("orgTree"), a);
		// an administrator of organisations (bit 4) whose range is the new organisation
		c.post("AddNewUser.pfm", "userName", "范围管理员", "loginId", login, "passWord", "pw", "sex", "1",
				"userTypeValue", "1", "orgId", idA, "adminBit", "6", "adminRange", idA, "expireDate", "");
		assertEquals("成功添加用户！", c.text("message"));

		ConsoleClient op = new ConsoleClient(login, "pw");
		op.post("ManageOrganize.pfm");
		// The limited user's tree holds the new organisation but not the root.
		assertNull(ConsoleClient.treeId(op.text("orgTree"), "根组织"));
		assertNotNull(ConsoleClient.treeId(op.text("orgTree"), a));
		// outside the range
		assertEquals(MSG, op.post("AddOrganize.pfm", "parentId", "1", "name", a + "外"));
		assertEquals("当前用户没有此操作权限！", op.text("message"));
		op.post("DelOrganize.pfm", "id", "1");
		assertEquals("当前用户没有此操作权限！", op.text("message"));
		// the parent left empty: only a super administrator may add a top organisation
		op.post("AddOrganize.pfm", "parentId", "", "name", a + "顶");
		assertEquals("没有选择父级组织", op.text("message"));
		// The same empty parent also fails for the super administrator, with the general
		// add-failed message instead.
		c.post("AddOrganize.pfm", "parentId", "", "name", a + "顶");
		assertEquals("新增组织失败", c.text("message"));
		// within the range
		op.post("AddOrganize.pfm", "parentId", idA, "name", a + "内");
		assertEquals("parent.location = \"ManageOrganize.pfm?type=add\";", op.text("javascript"));

		// an organisation with users is not deleted
		c.post("DelOrganize.pfm", "id", idA);
		assertEquals("该组织下面有用户存在，请先删除用户", c.text("message"));
		c.post("DelOrganize.pfm", "id", "");
		assertEquals("删除组织失败(组织Id参数获取不成功)", c.text("message"));

		// The user goes first, then the child added within the range, so the last delete of idA
		// gets the reload script.
		c.post("DeleteUser.pfm", "id", login);
		c.post("ManageOrganize.pfm");
		c.post("DelOrganize.pfm", "id", ConsoleClient.treeId(c.text("orgTree"), a + "内"));
		c.post("DelOrganize.pfm", "id", idA);
		assertEquals("parent.location = \"ManageOrganize.pfm\";", c.text("javascript"));
	}
}
