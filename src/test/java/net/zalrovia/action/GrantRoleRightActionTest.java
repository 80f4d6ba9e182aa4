/*
 * Exercises the role-maintenance rights actions as the admin user. Each test builds a role class
 * and one role through RoleManagerActionTest's helpers, adds console users, then grants, changes
 * and removes rights with SetRoleMaintenanceRights.pfm. adminRightDefine carries [add], [update]
 * and [delete] sections, and the action number matches the section that holds the right line. A
 * second ConsoleClient, logged in as a new user, checks what that user sees.
 */
package net.zalrovia.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.zalrovia.eo.RoleMaintRight;

/**
 * The role-maintenance rights job (GrantRoleRightAction) through the front controller, against the
 * database: granting an administrator the maintenance of a role's members, which then shows in the
 * role-member job of that administrator.
 */
class GrantRoleRightActionTest {

	/**
	 * Forward target of actions that answer through the message view.
	 */
	private static final String MSG = "/sysadmin/Message.jsp";

	@Test
	void roleMaintenanceJob() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		// Two nanoTime reads, so the class name and the login may end in different digits.
		String cls = "H9维护类" + System.nanoTime() % 1000000, login = "h9g" + System.nanoTime() % 1000000;
		String classId = RoleManagerActionTest.newRoleClass(c, cls);
		c.post("AddNewRole.pfm", "roleClassId", classId, "roleName", cls + "角色", "description", "");
		// The class is new, so its only role is at index 0.
		String roleId = String.valueOf(RoleManagerActionTest.roles(c, classId)[0].getRoleId());
		// an administrator of role members (bit 0x10) over the root organisation
		c.post("AddNewUser.pfm", "userName", "维护员", "loginId", login, "passWord", "pw", "sex", "1", "userTypeValue", "1",
				"orgId", "1", "expireDate", "", "adminBit", "16", "adminRange", "1");

		assertEquals("/sysadmin/GrantRoleMaintenance.jsp", c.post("GrantRoleMaintMain.pfm"));
		assertEquals(roleId, ConsoleClient.treeId(c.text("roleList"), cls + "角色"));
		assertEquals("/sysadmin/ListRoleForMaintenance.jsp", c.post("ListRoleMaintenance.pfm", "roleId", roleId));
		assertEquals(cls + "角色", ((RoleMaintRight) c.attr("rmr")).getRoleName());
		assertEquals("/sysadmin/ListUnGrantedAdminUser.jsp", c.post("ListUnGrantedAdminUser.pfm", "roleId", roleId));
		// The login closes a row of the user array, hence the quote followed by ].
		assertTrue(c.text("userList").contains("\"" + login + "\"]"));
		assertNotNull(ConsoleClient.treeId(c.text("orgList"), "根组织"));

		// add, then the member job of the new maintainer offers the role
		String line = roleId + ",smartcms," + login + ",1,";
		assertEquals(MSG, c.post("SetRoleMaintenanceRights.pfm", "roleId", roleId, "action", "1", "state", "0",
				"adminRightDefine", "[add]\r\n" + line + "4,0\r\n[update]\r\n[delete]\r\n"));
		assertEquals("成功添加角色成员维护权限", c.text("message"));
		assertEquals("/sysadmin/ListGrantedAdminUser.jsp", c.post("ListGrantedAdminUser.pfm", "roleId", roleId));
		assertTrue(c.text("userList").contains("\"" + login + "\"]"));
		assertEquals("/sysadmin/ShowRolemMaintenanceByXml.jsp", c.post("GetRoleMaintenanceRightByXML.pfm", "roleId", roleId));
		assertTrue(c.text("adminRight").contains("<entityidentifier>" + login + "</entityidentifier><entitytype>1</entitytype><rightbit>4</rightbit>"));
		// Logging in as the maintainer checks the grant from that user's side: the role shows in
		// their role-member tree.
		ConsoleClient op = new ConsoleClient(login, "pw");
		op.post("RoleUserManager.pfm");
		assertEquals(roleId, ConsoleClient.treeId(op.text("roleList"), cls + "角色"));

		// change, then remove: both go back to the role's page
		assertEquals("/sysadmin/ListRoleMaintenance.pfm?roleId=" + roleId, c.post("SetRoleMaintenanceRights.pfm",
				"roleId", roleId, "action", "2", "state", "0", "adminRightDefine", "[add]\r\n[update]\r\n" + line + "6,0\r\n[delete]\r\n"));
		c.post("GetRoleMaintenanceRightByXML.pfm", "roleId", roleId);
		assertTrue(c.text("adminRight").contains("<rightbit>6</rightbit>"));
		assertEquals("/sysadmin/ListRoleMaintenance.pfm?roleId=" + roleId, c.post("SetRoleMaintenanceRights.pfm",
				"roleId", roleId, "action", "3", "state", "0", "adminRightDefine", "[add]\r\n[update]\r\n[delete]\r\n" + line + "6,0\r\n"));
		c.post("ListGrantedAdminUser.pfm", "roleId", roleId);
		// With no grants left the action sets no userList.
		assertNull(c.attr("userList"));
		op.post("RoleUserManager.pfm");
		// The maintainer no longer sees the role.
		assertNull(ConsoleClient.treeId(op.text("roleList"), cls + "角色"));

		// Cleanup removes the user, then the role, then its class.
		c.post("DeleteUser.pfm", "id", login);
		c.post("DeleteRole.pfm", "roleClassId", classId, "roleId", roleId);
		c.post("DelRoleClass.pfm", "id", classId);
	}

	@Test
	void rangeAdministratorSeesEachRoleRightOnce() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		// One suffix here, shared by the class and both logins.
		String n = "" + System.nanoTime() % 1000000, cls = "H9授权类" + n, admin = "h9a" + n, member = "h9m" + n;
		String classId = RoleManagerActionTest.newRoleClass(c, cls);
		c.post("AddNewRole.pfm", "roleClassId", classId, "roleName", cls + "角色", "description", "");
		String roleId = String.valueOf(RoleManagerActionTest.roles(c, classId)[0].getRoleId());
		// an administrator of role maintenance (bit 0x80) over the root organisation, and a maintainer granted the role
		c.post("AddNewUser.pfm", "userName", "授权员", "loginId", admin, "passWord", "pw", "sex", "1", "userTypeValue", "1",
				"orgId", "1", "expireDate", "", "adminBit", "128", "adminRange", "1");
		c.post("AddNewUser.pfm", "userName", "维护员", "loginId", member, "passWord", "pw", "sex", "1", "userTypeValue", "1",
				"orgId", "1", "expireDate", "", "adminBit", "16", "adminRange", "1");
		String line = roleId + ",smartcms," + member + ",1,4,0\r\n";
		c.post("SetRoleMaintenanceRights.pfm", "roleId", roleId, "action", "1", "state", "0",
				"adminRightDefine", "[add]\r\n" + line + "[update]\r\n[delete]\r\n");

		ConsoleClient op = new ConsoleClient(admin, "pw");
		assertEquals("/sysadmin/ShowRolemMaintenanceByXml.jsp", op.post("GetRoleMaintenanceRightByXML.pfm", "roleId", roleId));
		// Counts <Right> tags: split with limit -1 keeps trailing empty parts, so a text with one
		// tag gives 2 parts and a count of 1.
		assertEquals(1, op.text("adminRight").split("<Right>", -1).length - 1);

		c.post("SetRoleMaintenanceRights.pfm", "roleId", roleId, "action", "3", "state", "0",
				"adminRightDefine", "[add]\r\n[update]\r\n[delete]\r\n" + line);
		c.post("DeleteUser.pfm", "id", admin);
		c.post("DeleteUser.pfm", "id", member);
		c.post("DeleteRole.pfm", "roleClassId", classId, "roleId", roleId);
		c.post("DelRoleClass.pfm", "id", classId);
	}

	@Test
	void roleMaintenanceRules() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		// An empty roleId and an id with no role give different messages.
		c.post("ListRoleMaintenance.pfm", "roleId", "");
		assertEquals("非法的角色ID", c.text("message"));
		c.post("ListRoleMaintenance.pfm", "roleId", "987654");
		assertEquals("该角色可能已经被删除", c.text("message"));
		// "add more": back to the add page
		assertEquals("/sysadmin/ShowAddRoleMaintenance.jsp?roleId=987654", c.post("SetRoleMaintenanceRights.pfm",
				"roleId", "987654", "action", "1", "state", "1", "adminRightDefine", "[add]\r\n[update]\r\n[delete]\r\n"));
		// Without a login the main page answers in the message view.
		assertEquals(MSG, new ConsoleClient(null, null).post("GrantRoleMaintMain.pfm"));
	}
}
