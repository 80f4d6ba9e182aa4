package net.zalrovia.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.sylaria.common.PageObjectBean;
import net.zalrovia.eo.User;

/**
 * The user job (UserManagerAction) through the front controller, against the database (seeded root
 * organisation 1, administrator admin).
 */
class UserManagerActionTest {

	private static final String MSG = "/sysadmin/Message.jsp";

	private static User[] search(ConsoleClient c, String loginId) throws Exception {
		assertEquals("/sysadmin/ListUser.jsp", c.post("SearchUser.pfm", "loginId", loginId, "userTypeValue", "-1"));
		return (User[]) ((PageObjectBean) c.attr("userList")).getListObject();
	}

	private static String[] userForm(String... values) {
		String[] form = { "userName", "", "sex", "1", "userTypeValue", "0", "orgId", "1", "expireDate", "", "mailAddress",
				"", "contact", "", "officePhone", "", "mobilePhone", "", "description", "", "adminBit", "0", "adminRange", "" };
		String[] all = new String[form.length + values.length];
		System.arraycopy(values, 0, all, 0, values.length);
		System.arraycopy(form, 0, all, values.length, form.length);
		return all;
	}

	@Test
	void userJob() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		String login = "h9u" + System.nanoTime() % 1000000;

		assertEquals("/sysadmin/UserManager.jsp", c.post("UserManager.pfm"));
		assertTrue(c.text("organize").startsWith("[[0,-1,"));
		assertEquals("/sysadmin/ShowAddUser.jsp", c.post("ShowAddUser.pfm", "orgId", "1"));
		assertEquals(MSG, c.post("AddNewUser.pfm", userForm("userName", "甲", "loginId", login + "a", "passWord", "pw1",
				"userTypeValue", "1", "adminBit", "2")));
		assertEquals("成功添加用户！", c.text("message"));
		c.post("AddNewUser.pfm", userForm("userName", "乙", "loginId", login + "b", "passWord", ""));
		User[] users = search(c, login);
		assertEquals(2, users.length);
		assertTrue(c.text("fields").contains("name=\"loginId\""));
		assertEquals("/sysadmin/ListUser.jsp", c.post("ListUser.pfm", "orgId", "1", "pageNumber", "1"));
		User a = users[0].getLoginid().endsWith("a") ? users[0] : users[1];
		String idA = String.valueOf(a.getUserid());

		// the new administrator logs in with the password given
		new ConsoleClient(login + "a", "pw1");

		assertEquals("/sysadmin/ShowModifyUser.jsp", c.post("ShowModifyUser.pfm", "id", idA));
		assertEquals(login + "a", ((User) c.attr("userInfo")).getLoginid());
		assertEquals("/sysadmin/ShowModifyUser.jsp", c.post("ModifyUser.pfm", userForm("userId", idA, "loginid", login + "a",
				"userName", "甲改", "userState", "1", "userTypeValue", "1", "adminBit", "2", "searchCondition", "ListUser.pfm")));
		assertEquals("成功修改用户信息！", c.text("message"));
		assertEquals("ListUser.pfm", c.text("form0"));
		assertEquals("/sysadmin/ShowUserInformation.jsp", c.post("ShowUserInfo.pfm", "id", idA));
		assertEquals("甲改", ((User) c.attr("userInfo")).getName());

		// a password reset gives the initial password 000000
		assertEquals(MSG, c.post("EmptyPassword.pfm", "id", idA));
		assertEquals("成功清空该用户密码", c.text("message"));
		new ConsoleClient(login + "a", "000000");

		assertEquals(MSG, c.post("DeleteUser.pfm", "id", login + "a," + login + "b"));
		assertEquals("成功删除用户", c.text("message"));
		assertNull(search(c, login));
	}

	@Test
	void userRules() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		String login = "h9r" + System.nanoTime() % 1000000, org = "H9用户范围" + System.nanoTime() % 1000000;

		// a login id that exists already: the form again, with the values sent
		assertEquals("/sysadmin/ShowAddUser.jsp", c.post("AddNewUser.pfm", userForm("userName", "重复", "loginId", "admin")));
		assertEquals("已经存在相同的登录帐号'admin'！", c.text("message"));
		assertEquals("重复", ((User) c.attr("userInfo")).getName());
		assertNotNull(c.attr("organize"));
		// the user id left empty
		assertEquals(MSG, c.post("ModifyUser.pfm", userForm("userId", "", "userState", "1")));
		assertEquals("非法的用户ID", c.text("message"));

		// a user administrator (bit 2) whose range is an organisation the super administrator is not in
		c.post("AddOrganize.pfm", "parentId", "1", "name", org);
		c.post("ManageOrganize.pfm");
		String orgId = ConsoleClient.treeId(c.text("orgTree"), org);
		c.post("AddNewUser.pfm", userForm("userName", "管理员", "loginId", login, "passWord", "pw", "userTypeValue", "1",
				"orgId", orgId, "adminBit", "2", "adminRange", orgId));
		ConsoleClient op = new ConsoleClient(login, "pw");
		op.post("ShowUserInfo.pfm", "id", "1");
		assertEquals("对该用户没有管理权限", op.text("message"));
		op.post("DeleteUser.pfm", "id", "admin");
		assertEquals("用户 超级管理员[admin]不在管理范围之内", op.text("message"));
		op.post("EmptyPassword.pfm", "id", "1");
		assertEquals("对该用户没有管理权限", op.text("message"));
		// without the organisation bit (4) the organisation pages are refused
		assertEquals(MSG, op.post("ManageOrganize.pfm"));
		assertEquals("当前用户没有此操作权限！", op.text("message"));

		c.post("DeleteUser.pfm", "id", login);
		c.post("DelOrganize.pfm", "id", orgId);
	}

	@Test
	void adminRangeOutsideOperatorsStays() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		String login = "h9d" + System.nanoTime() % 1000000, orgA = "H9甲" + login, orgB = "H9乙" + login;
		c.post("AddOrganize.pfm", "parentId", "1", "name", orgA);
		c.post("AddOrganize.pfm", "parentId", "1", "name", orgB);
		c.post("ManageOrganize.pfm");
		String a = ConsoleClient.treeId(c.text("orgTree"), orgA), b = ConsoleClient.treeId(c.text("orgTree"), orgB);
		// an administrator of organisation A (administrators and users: bits 1, 2), and in A another one
		// whose range is organisation B
		c.post("AddNewUser.pfm", userForm("userName", "管理员", "loginId", login, "passWord", "pw", "userTypeValue", "1",
				"orgId", a, "adminBit", "3", "adminRange", a));
		c.post("AddNewUser.pfm", userForm("userName", "他人", "loginId", login + "b", "passWord", "pw", "userTypeValue", "1",
				"orgId", a, "adminBit", "3", "adminRange", b));
		User[] users = search(c, login);
		String idB = String.valueOf((users[0].getLoginid().endsWith("b") ? users[0] : users[1]).getUserid());

		ConsoleClient op = new ConsoleClient(login, "pw");
		op.post("ModifyUser.pfm", userForm("userId", idB, "loginid", login + "b", "userName", "他人", "userState", "1",
				"userTypeValue", "1", "orgId", a, "adminBit", "3", "adminRange", a));
		assertEquals("成功修改用户信息！", op.text("message"));
		c.post("ShowModifyUser.pfm", "id", idB);
		String range = ((User) c.attr("userInfo")).getAdminRange();
		// nor can it add an administrator of range B, or change one of range A that it added to B
		op.post("AddNewUser.pfm", userForm("userName", "他人", "loginId", login + "d", "passWord", "pw", "userTypeValue", "1",
				"orgId", a, "adminBit", "2", "adminRange", b));
		String refused = op.text("message");
		op.post("AddNewUser.pfm", userForm("userName", "本部", "loginId", login + "c", "passWord", "pw", "userTypeValue", "1",
				"orgId", a, "adminBit", "2", "adminRange", a));
		users = search(c, login);
		String idC = "";
		for (User u : users)
			if (u.getLoginid().endsWith("c"))
				idC = String.valueOf(u.getUserid());
		op.post("ModifyUser.pfm", userForm("userId", idC, "loginid", login + "c", "userName", "本部", "userState", "1",
				"userTypeValue", "1", "orgId", a, "adminBit", "2", "adminRange", b));
		c.post("ShowModifyUser.pfm", "id", idC);
		String rangeC = ((User) c.attr("userInfo")).getAdminRange();

		c.post("DeleteUser.pfm", "id", login + "," + login + "b," + login + "c");
		c.post("DelOrganize.pfm", "id", a);
		c.post("DelOrganize.pfm", "id", b);
		assertEquals(b, range);
		assertEquals("新增用户失败，管理范围超出当前用户的管理范围！", refused);
		assertEquals(3, users.length);
		assertEquals(a, rangeC);
	}

	@Test
	void organisationTreeWithQuotedName() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		String org = "H9\"引\"" + System.nanoTime() % 1000000;
		c.post("AddOrganize.pfm", "parentId", "1", "name", org);
		c.post("ManageOrganize.pfm");
		String orgId = ConsoleClient.treeId(c.text("orgTree"), org.replace("\"", "\\u0022"));
		c.post("UserManager.pfm");
		String tree = c.text("organize");
		c.post("DelOrganize.pfm", "id", orgId);
		// the quotes stay inside the script string of the organisation tree
		assertTrue(tree.contains(",\"" + org.replace("\"", "\\\"") + "\"]"));
	}
}
