/*
 * Checks role membership through ConsoleClient as the administrator. The test makes a role class,
 * a role and a user in the root organisation. It adds that user and admin to the role in one post,
 * and shows that the user is then no longer offered as a candidate. It removes the members again
 * and cleans up in reverse order. roleMemberRules checks the messages for a missing organisation
 * id, a missing role id and a client with no login.
 */
package net.zalrovia.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.sylaria.common.PageObjectBean;
import net.zalrovia.eo.RoleMember;
import net.zalrovia.eo.User;

/**
 * The role-member job (RoleUserManagerAction) through the front controller, against the database.
 */
class RoleUserManagerActionTest {

	private static final String MSG = "/sysadmin/Message.jsp";

	@Test
	void roleMemberJob() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		// Two nanoTime readings give the class name and login suffixes that keep them apart from
		// earlier runs.
		String cls = "H9成员类" + System.nanoTime() % 1000000, login = "h9m" + System.nanoTime() % 1000000;
		String classId = RoleManagerActionTest.newRoleClass(c, cls);
		c.post("AddNewRole.pfm", "roleClassId", classId, "roleName", cls + "角色", "description", "");
		// The new class holds just this one role, so index 0 is that role.
		String roleId = String.valueOf(RoleManagerActionTest.roles(c, classId)[0].getRoleId());
		// The new user sits in root organisation 1, which is why GetOrgUser below queries
		// organisation 1.
		c.post("AddNewUser.pfm", "userName", "成员", "loginId", login, "passWord", "", "sex", "1", "userTypeValue", "0",
				"orgId", "1", "expireDate", "");

		assertEquals("/sysadmin/RoleUserManage.jsp", c.post("RoleUserManager.pfm"));
		assertEquals(roleId, ConsoleClient.treeId(c.text("roleList"), cls + "角色"));
		assertEquals(classId, ConsoleClient.treeId(c.text("roleClass"), cls));
		assertEquals("/sysadmin/AddRoleUser.jsp", c.post("ShowAddRoleUser.pfm", "roleId", roleId));
		assertTrue(c.text("orgTree").startsWith("[[0,-1,"));
		assertEquals("/sysadmin/ShowOrgUser.jsp", c.post("GetOrgUser.pfm", "organizeId", "1", "roleId", roleId));
		// GetOrgUser lists organisation 1's users who may be added to the role; the new login is
		// among them.
		assertTrue(logins((User[]) c.attr("users")).contains("," + login + ","));

		// loginId takes several logins separated by commas; this adds admin and the new user.
		assertEquals(MSG, c.post("AddRoleUser.pfm", "roleId", roleId, "loginId", "admin," + login));
		assertEquals("新增角色成员成功", c.text("message"));
		assertEquals("yes", c.text("refresh"));
		c.post("GetOrgUser.pfm", "organizeId", "1", "roleId", roleId);
		// Once the user is a member, it is no longer offered for the role.
		assertTrue(!logins((User[]) c.attr("users")).contains("," + login + ","));
		assertEquals("/sysadmin/ListRoleUser.jsp", c.post("ListRoleUser.pfm", "roleId", roleId, "roleName", "角色", "pageNumber", "1"));
		assertEquals(2, ((RoleMember[]) ((PageObjectBean) c.attr("userList")).getListObject()).length);

		assertEquals(MSG, c.post("DeleteRoleUser.pfm", "roleId", roleId, "roleName", "角色", "loginId", "admin"));
		assertEquals("成功删除角色成员", c.text("message"));
		// The back link returns to page 1 of the role's member list, with the role id and name.
		assertEquals("ListRoleUser.pfm?roleId=" + roleId + "&roleName=角色&pageNumber=1", c.text("back_url"));
		c.post("ListRoleUser.pfm", "roleId", roleId, "pageNumber", "1");
		RoleMember[] members = (RoleMember[]) ((PageObjectBean) c.attr("userList")).getListObject();
		assertEquals(1, members.length);
		assertEquals(login, members[0].getLoginId());

		// Cleanup runs opposite to creation: the member, the user, the role, then the class.
		c.post("DeleteRoleUser.pfm", "roleId", roleId, "roleName", "", "loginId", login);
		c.post("DeleteUser.pfm", "id", login);
		c.post("DeleteRole.pfm", "roleClassId", classId, "roleId", roleId);
		c.post("DelRoleClass.pfm", "id", classId);
	}

	/**
	 * Wraps each login in commas, so that contains(",x,") matches whole logins only: ",h9m12," is
	 * not found in ",h9m123,". A null array gives ",".
	 */
	private static String logins(User[] users) {
		StringBuilder s = new StringBuilder(",");
		for (int i = 0; users != null && i < users.length; i++)
			s.append(users[i].getLoginid()).append(',');
		return s.toString();
	}

	@Test
	void roleMemberRules() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		// An empty organisation id gives a message and leaves no users attribute.
		c.post("GetOrgUser.pfm", "organizeId", "", "roleId", "1");
		assertEquals("组织ID与角色ID获取失败，请重新登录！", c.text("message"));
		assertNull(c.attr("users"));
		// An empty roleId is refused before any delete.
		c.post("DeleteRoleUser.pfm", "roleId", "", "loginId", "admin");
		assertEquals("角色ID获取不成功，请刷新重新登录", c.text("message"));
		// A client with no login is sent to the message page.
		assertEquals(MSG, new ConsoleClient(null, null).post("RoleUserManager.pfm"));
	}
}
