/*
 * login runs up to three statements on the connection given by setConnection. It reads the user
 * row by login id; once every check passes, it reads the user's roles and then stamps the last
 * login time. Columns of the row fill the returned Operator, and some of them are also copied into
 * its attributes. Each statement and result set is closed before the next is opened, and the
 * finally block closes the last pair; the connection itself stays open for the caller.
 */
package net.sylaria.common.auth;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import net.sylaria.common.A_Role;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_UserConstant;
import net.sylaria.common.Operator;
import net.sylaria.common.Role;
import net.sylaria.util.StringTools;

/**
 * The general login (LogonAction): checks a SystemUser's password, state and expiry date, and returns the
 * Operator to keep in the session. Unlike the console login (UserManager.sysLogin) any user may log in,
 * not only system administrators.
 */
public class Authentication {

	private Connection conn = null;

	public void setConnection(Connection conn) {
		this.conn = conn;
	}

	/**
	 * 返回带有提示信息的Operator: getIsCheck() is true on success; otherwise getMessage() tells why.
	 */
	public Operator login(String loginId, String passWord) {
		Operator op = new Operator();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// The lookup matches LoginId exactly, and only the first row returned is used.
			ps = conn.prepareStatement("select * from systemuser where LoginId=?");
			ps.setString(1, loginId);
			rs = ps.executeQuery();
			if (!rs.next()) {
				op.setMessage("该用户不存在");
				return op;
			}
			// The stored password is compared with StringTools.encoder applied to the typed
			// password and the login id.
			if (!rs.getString("passWord").equals(StringTools.encoder(passWord, loginId))) {
				op.setMessage("密码错误");
				return op;
			}
			// The checks run in order, so a wrong password is reported before a disabled or
			// expired account.
			if (rs.getInt("state") == I_UserConstant.STATE_FORBID) {
				op.setMessage("该帐号已经禁用");
				return op;
			}
			// A null expiry date means the account never expires.
			Date expireDate = rs.getDate("expireDate");
			if (expireDate != null && new Date().after(expireDate)) {
				op.setMessage("该帐号已经过期");
				return op;
			}

			// isCheck becomes true here, but a failure in the role query or the update still
			// reaches the catch, which sets it back to false, so success needs all three
			// statements.
			op.setLoginTime(System.currentTimeMillis());
			op.setIsCheck(true);
			op.setUserId(rs.getString("LoginId"));
			op.setAttribute("currentuser", op.getUserId());
			op.setUserName(rs.getString("Name"));
			op.setAttribute("username", op.getUserName());
			op.setSex(rs.getInt("sex"));
			op.setUserOrgId(rs.getString("Organizeid"));
			op.setUserType(rs.getInt("UserType"));
			op.setAdminRightBit(rs.getInt("AdminRightbit"));
			op.setAdminRange(StringTools.ifNull(rs.getString("AdminRange")));
			op.setAttribute("Email", StringTools.ifNull(rs.getString("Email")));
			op.setAttribute("OfficePhone", StringTools.ifNull(rs.getString("OfficePhone")));
			op.setAttribute("Mobile", StringTools.ifNull(rs.getString("Mobile")));

			// the roles of the user
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);
			ps = conn.prepareStatement(
					"select a.* from roleDefine a,userRoleDefine b where a.RoleId=b.RoleID and b.LoginId=?");
			ps.setString(1, op.getUserId());
			rs = ps.executeQuery();
			ArrayList roleList = new ArrayList();
			while (rs.next()) {
				// RoleId is read as an int and turned into text, so 7 becomes "7".
				roleList.add(new Role("" + rs.getInt("RoleId"), StringTools.ifNull(rs.getString("RoleName")),
						StringTools.ifNull(rs.getString("SystemMark"))));
			}
			// setRole is not called when the user has no roles, so the Operator keeps whatever
			// role value it started with.
			if (roleList.size() > 0)
				op.setRole((A_Role[]) roleList.toArray(new A_Role[roleList.size()]));

			ConnectionManager.close(rs);
			ConnectionManager.close(ps);
			ps = conn.prepareStatement("update SystemUser set LastLoginTime=? where LoginId=?");
			ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			ps.setString(2, loginId);
			ps.execute();
			op.setMessage("成功登录");
		} catch (Exception ex) {
			// Any exception from the three statements is printed and reported as a database
			// failure; fields already set on op stay set.
			ex.printStackTrace();
			op.setIsCheck(false);
			op.setMessage("登录认证时，数据库访问失败");
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);
		}
		return op;
	}
}
