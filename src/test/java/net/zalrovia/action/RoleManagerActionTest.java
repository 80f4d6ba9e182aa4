/*
 * Checks roles through ConsoleClient as the administrator. Helpers make a role class and read page
 * 1 of a class's roles from the paged roleList attribute. roleJob adds two roles and renames one,
 * then finds it in both pickers. It deletes both roles and then the class. roleRules checks the
 * messages for an empty class, a class that does not exist, a role that does not exist and a
 * client with no login.
 */
package net.zalrovia.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.sylaria.common.PageObjectBean;
import net.zalrovia.eo.Role;

/**
 * The role job (RoleManagerAction, ManageRoleAction) through the front controller, against the database.
 */
class RoleManagerActionTest {

	private static final String MSG = "/sysadmin/Message.jsp";

	/**
	 * Lists page 1 of a class's roles; roleList is a PageObjectBean, and a null list becomes an
	 * empty array so callers can count and index.
	 */
	static Role[] roles(ConsoleClient c, String classId) throws Exception {
		assertEquals("/sysadmin/ListRole.jsp", c.post("ListRole.pfm", "roleClassId", classId, "pageNumber", "1"));
		Role[] roles = (Role[]) ((PageObjectBean) c.attr("roleList")).getListObject();
		return roles == null ? new Role[0] : roles;
	}

	/**
	 * A new role class (its id).
	 */
	static String newRoleClass(ConsoleClient c, String name) throws Exception {
		// After the add, the manage page is reloaded so its orgTree holds the new class, and the
		// id is read by name.
		c.post("AddRoleClass.pfm", "parentId", "0", "name", name);
		c.post("ManageRoleClass.pfm");
		return ConsoleClient.treeId(c.text("orgTree"), name);
	}

	@Test
	void roleJob() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		// The nanoTime suffix keeps names apart from rows earlier runs left.
		String cls = "H9角色类" + System.nanoTime() % 1000000;
		String classId = newRoleClass(c, cls);

		assertEquals("/sysadmin/RoleManage.jsp", c.post("RoleManager.pfm"));
		assertNotNull(ConsoleClient.treeId(c.text("orgTree"), cls));
		assertEquals("/sysadmin/AddRole.jsp", c.post("ShowAddRole.pfm", "roleClassId", classId));
		// The add form repeats the class id it was opened with.
		assertEquals(classId, c.text("roleClassId"));
		assertEquals(MSG, c.post("AddNewRole.pfm", "roleClassId", classId, "roleName", cls + "甲", "description", "d"));
		assertEquals("新增角色成功", c.text("message"));
		// After an add, the back link leads to the add form for the same class.
		assertEquals("ShowAddRole.pfm?roleClassId=" + classId, c.text("back_url"));
		c.post("AddNewRole.pfm", "roleClassId", classId, "roleName", cls + "乙", "description", "");
		Role[] roles = roles(c, classId);
		assertEquals(2, roles.length);
		// The first role on page 1 is the one renamed below; the test does not assume which of the
		// two it is.
		String roleId = String.valueOf(roles[0].getRoleId());

		assertEquals("/sysadmin/ModifyRole.jsp", c.post("GetModRole.pfm", "roleClassId", classId, "roleId", roleId));
		// The modify form carries the current class as oldRoleClassId; sending the same id back
		// leaves the role in its class.
		assertEquals(classId, c.text("oldRoleClassId"));
		assertEquals(MSG, c.post("ModifyRole.pfm", "roleId", roleId, "roleClassId", classId, "oldRoleClassId", classId,
				"roleName", cls + "改", "description", "新描述"));
		assertEquals("修改角色成功", c.text("message"));
		assertEquals("/sysadmin/SeeRole.jsp", c.post("SeeRole.pfm", "roleClassId", classId, "roleId", roleId));
		assertEquals(cls + "改", ((Role) c.attr("role")).getRoleName());

		// the pickers
		assertEquals("/sysadmin/GetRoleData.jsp", c.post("GetRoleData.pfm"));
		// The role picker's roleList string is searched like a tree, to find the role id by name.
		assertEquals(roleId, ConsoleClient.treeId(c.text("roleList"), cls + "改"));
		assertEquals("/sysadmin/ManageRole.jsp", c.post("ManageRole.pfm"));
		// This tree uses single-quoted fields, and the class appears here with parent '0' and its
		// name.
		assertTrue(c.text("orgTree").contains("'" + classId + "','0','" + cls + "','1'"));

		assertEquals(MSG, c.post("DeleteRole.pfm", "roleClassId", classId, "roleId", roleId));
		assertEquals("删除角色成功", c.text("message"));
		// One role is left; it is deleted next, and then the class.
		assertEquals(1, roles(c, classId).length);
		c.post("DeleteRole.pfm", "roleClassId", classId, "roleId", String.valueOf(roles(c, classId)[0].getRoleId()));
		c.post("DelRoleClass.pfm", "id", classId);
	}

	@Test
	void roleRules() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		// the class left empty, or one that is gone
		c.post("AddNewRole.pfm", "roleClassId", "", "roleName", "H9无类");
		assertEquals("新增角色失败", c.text("message"));
		c.post("AddNewRole.pfm", "roleClassId", "987654", "roleName", "H9无类");
		assertEquals("父级角色分类已经不存在，请刷新重新操作！", c.text("message"));
		// A role id that matches no role under class 1 makes the modify form fail to load.
		c.post("GetModRole.pfm", "roleClassId", "1", "roleId", "987654");
		assertEquals("修改角色数据初始化失败", c.text("message"));
		// A client with no login is told its session has timed out.
		ConsoleClient nobody = new ConsoleClient(null, null);
		assertEquals(MSG, nobody.post("ListRole.pfm", "roleClassId", "1"));
		assertEquals("操作超时，请重新登录！", nobody.text("message"));
	}
}
