/*
 * Holds a role's ID, name and system mark, given once through the constructor.
 */
package net.sylaria.common;


public class Role extends A_Role {
	private String roleName, roleId;
	private String sMark;

	public Role(String roleID, String roleName, String _sMark) {
		this.roleId = roleID;
		this.roleName = roleName;
		this.sMark = _sMark;
	}

	public String getRoleName() {
		return this.roleName;
	}

	public String getRoleId() {
		return this.roleId;
	}

	public String getSystemMark() {
		return this.sMark;
	}
}
