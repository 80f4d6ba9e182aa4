/*
 * Drives the role-class screens through ConsoleClient as the seeded administrator. roleClassJob
 * adds a class and a child and reads their ids back by name from the orgTree string. It then moves
 * the child to the top level while renaming it, and deletes both. roleClassRules checks the
 * refusal messages for the system class, a parent that does not exist, an empty parent, an empty
 * id and a client with no login.
 */
package net.zalrovia.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.zalrovia.eo.RoleClass;

/**
 * The role-class job (ManageRoleClass, AddRoleClass, ModifyRoleClass, DelRoleClass actions) through the
 * front controller, against the database (seeded system role class 1).
 */
class ManageRoleClassActionTest {

	private static final String MSG = "/sysadmin/Message.jsp";

	@Test
	void roleClassJob() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		// The nanoTime suffix keeps names from clashing with rows earlier runs left; y extends x.
		String x = "H9分类" + System.nanoTime() % 1000000, y = x + "子";

		assertEquals("/sysadmin/AddRoleClass.jsp", c.post("GetAddRoleClass.pfm"));
		// The tree opens with a fixed root node, id 0 and parent -1, ahead of the stored classes.
		assertTrue(c.text("orgTree").startsWith("[[0,-1,\"角色分类列表\"]"));
		assertEquals(MSG, c.post("AddRoleClass.pfm", "parentId", "0", "name", x));
		assertEquals("parent.location = \"ManageRoleClass.pfm?type=add\";", c.text("javascript"));
		assertEquals("/sysadmin/ManageRoleClass.jsp", c.post("ManageRoleClass.pfm"));
		String idX = ConsoleClient.treeId(c.text("orgTree"), x);
		c.post("AddRoleClass.pfm", "parentId", idX, "name", y);
		c.post("ManageRoleClass.pfm");
		String idY = ConsoleClient.treeId(c.text("orgTree"), y);
		// Entries take the form [id,"parentId","name"], so this checks that y sits under x.
		assertTrue(c.text("orgTree").contains("[" + idY + ",\"" + idX + "\",\"" + y + "\"]"));

		// modify: moved to the top, renamed; the form's parent tree leaves the class out
		assertEquals("/sysadmin/ModifyRoleClass.jsp", c.post("GetModRoleClass.pfm", "id", idY));
		RoleClass rc = (RoleClass) c.attr("rc");
		assertNull(ConsoleClient.treeId(c.text("orgTree"), y));
		// parentId 0 moves the class to the top level; the hierarchy from the loaded form object
		// is sent back unchanged.
		assertEquals(MSG, c.post("ModifyRoleClass.pfm", "id", idY, "parentId", "0", "name", y + "改", "hierarchy", rc.getHierarchy()));
		assertEquals("parent.location = \"ManageRoleClass.pfm?type=update&id=" + idY + "\";", c.text("javascript"));
		c.post("ManageRoleClass.pfm");
		// After the move, the entry's parent field reads "0".
		assertTrue(c.text("orgTree").contains("[" + idY + ",\"0\",\"" + y + "改\"]"));

		assertEquals(MSG, c.post("DelRoleClass.pfm", "id", idY));
		assertEquals("parent.location = \"ManageRoleClass.pfm\";", c.text("javascript"));
		c.post("ManageRoleClass.pfm");
		assertNull(ConsoleClient.treeId(c.text("orgTree"), y + "改"));
		// Deleting the child leaves its former parent in place.
		assertNotNull(ConsoleClient.treeId(c.text("orgTree"), x));
		c.post("DelRoleClass.pfm", "id", idX);
	}

	@Test
	void roleClassRules() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		c.post("DelRoleClass.pfm", "id", "1");
		assertEquals("此角色分类是系统角色分类，不能删除", c.text("message"));
		// A parent id that matches no class gets a refresh message, which differs from the
		// empty-parent failure below.
		c.post("AddRoleClass.pfm", "parentId", "987654", "name", "H9无父");
		assertEquals("选中的父级角色分类已经不存在，请刷新重新操作！", c.text("message"));
		// the parent left empty
		c.post("AddRoleClass.pfm", "parentId", "", "name", "H9无父");
		assertEquals("新增角色分类失败", c.text("message"));
		c.post("GetModRoleClass.pfm", "id", "");
		assertEquals("无正确的ID值", c.text("message"));
		// not for a user who is not a super administrator
		assertEquals(MSG, new ConsoleClient(null, null).post("ManageRoleClass.pfm"));
	}
}
