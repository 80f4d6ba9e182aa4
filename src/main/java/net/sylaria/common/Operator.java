/*
 * Holds a logged-in operator's profile: identity, organisation, roles, admin rights, language and
 * a map of string attributes. The setters for user name and login ID also copy the value into that
 * map under lowercase keys, so getAttribute can reach it. Role IDs come from setRoleID or, when
 * none are set yet, from the identifiers of the roles passed to setRole. Admin checks test
 * userType against I_UserConstant values, and a super user is checked first in each of them.
 */
package net.sylaria.common;

import java.util.HashMap;

import net.sylaria.util.Configuration;


public class Operator extends A_UserProfile {
	private static final long serialVersionUID = 1L;

	/**
	 * getAttribute lowercases its key, so this name is looked up as "email".
	 */
	public static final String ATTRIBUTE_EMAIL = "Email";

	private String name = "";
	private long loginTime;
	private String loginid = "";

	private int sex;

	private String orgId = "";
	private A_Organization organize;
	private boolean isCheck = false;
	private String message = "";
	private A_Role[] roleSet;
	private String[] roleId;
	private int userType;
	private int adminRightBit;
	private String adminRange = "";
	private String[] adminHierarchy;
	private int currentRoleId = -1;
	private String orgName;

	/**
	 * Keys are stored lowercased by setAttribute, setUserName and setUserId, which makes lookups
	 * case-insensitive.
	 */
	private HashMap atrributes = new HashMap();

	/**
	 * The default language is read from Configuration when the operator is constructed;
	 * setLanguage replaces it.
	 */
	private String language = Configuration.getInstance().getLanguage();

	private String userAgentType = "0";

	public Operator() {

	}

	/**
	 * The key is lowercased before storing, so a null name throws NullPointerException here.
	 */
	public void setAttribute(String name, String value) {

		this.atrributes.put(name.toLowerCase(), value);

	}

	public String getAttribute(String name) {
		// A null, empty or whitespace-only name returns null before any lowercasing is attempted.
		if (atrributes == null || name == null || name.trim().equals("")) {
			return null;
		}
		return (String) this.atrributes.get(name.toLowerCase());
	}

	public String getUserName() {
		return this.name == null ? "" : this.name;
	}

	/**
	 * The name is also stored as attribute "name", so getAttribute("Name") returns the same value.
	 */
	public void setUserName(String name) {
		this.name = name;
		this.atrributes.put("name", name);
	}

	/**
	 * Matches by exact String equality against the stored IDs and returns false when no role IDs
	 * are set.
	 */
	public boolean isContainRole(String roleId) {

		boolean isContains = false;
		if (this.roleId != null) {
			for (int i = 0; i < this.roleId.length; i++) {
				if (this.roleId[i].equals(roleId)) {
					isContains = true;
					break;
				}
			}
		}
		return isContains;
	}

	public String getUserId() {
		return this.loginid;

	}

	/**
	 * The ID is also stored as attribute "loginid".
	 */
	public void setUserId(String loginid) {
		this.loginid = loginid;
		this.atrributes.put("loginid", loginid);
	}

	public A_Role[] getRole() {
		return (roleSet);
	}

	/**
	 * Role IDs are derived from the roles only when roleId is still null, so IDs set earlier
	 * through setRoleID are kept.
	 */
	public void setRole(A_Role[] _roleSet) {
		roleSet = _roleSet;
		if (roleId == null && roleSet != null) {
			roleId = new String[roleSet.length];
			for (int x = 0; x < roleSet.length; x++) {
				roleId[x] = roleSet[x].getIdentifier();
			}
		}
	}

	public void setRoleID(String[] roleID) {
		this.roleId = roleID;
	}

	/**
	 * Splits a comma-separated list, so "r1,r2" becomes two IDs with any spaces kept; a null
	 * argument leaves the current IDs unchanged.
	 */
	public void setRoleID(String roleID) {
		if (roleID != null) {
			this.roleId = roleID.split(",");
		}
	}

	public String[] getRoleID() {
		return roleId;
	}

	public int getCurrentRoleId() {
		return currentRoleId;
	}

	public void setCurrentRoleId(int currentRoleId) {
		this.currentRoleId = currentRoleId;
	}

	public String getFullOrgId() {
		return null;
	}

	public A_Organization getOrganization() {
		return (organize);
	}

	public String getUserOrgId() {
		return orgId;
	}

	public void setUserOrgId(String orgId) {
		this.orgId = orgId;
	}

	public boolean getIsCheck() {
		return (isCheck);
	}

	public void setIsCheck(boolean value) {
		isCheck = value;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String msg) {
		message = msg;
	}

	public long getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(long loginTime) {
		this.loginTime = loginTime;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public int getAdminRightBit() {
		// A super user always gets I_UserConstant.MAXBIT_VALUE, whatever adminRightBit holds.
		return isSuperAdminUser() ? I_UserConstant.MAXBIT_VALUE : adminRightBit;
	}

	public void setAdminRightBit(int adminRightBit) {
		this.adminRightBit = adminRightBit;
	}

	public String getAdminRange() {
		return adminRange;
	}

	public void setAdminRange(String adminRange) {
		this.adminRange = adminRange;
	}

	public String[] getAdminHierarchy() {
		return adminHierarchy;
	}

	public void setAdminHierarchy(String[] adminHierarchy) {
		this.adminHierarchy = adminHierarchy;
	}

	public boolean isSuperAdminUser() {
		// Requires userType to equal SUPER_USER exactly, not just to contain its bits.
		return userType == I_UserConstant.SUPER_USER ? true : false;
	}

	public boolean isAdminUser() {
		// Outside the super-user case, this is a bit test: any userType that includes every
		// ADMIN_USER bit counts as admin.
		return isSuperAdminUser() ? true : ((userType & I_UserConstant.ADMIN_USER) == I_UserConstant.ADMIN_USER ? true : false);
	}

	/**
	 * True for a super user, or for an admin whose adminRange is non-empty; false for all other
	 * users, including an admin with a null or empty range.
	 */
	public boolean isHaveAdminRange() {
		if (isSuperAdminUser()) {
			return true;
		} else {
			if ((userType & I_UserConstant.ADMIN_USER) == I_UserConstant.ADMIN_USER) {
				if (adminRange == null || adminRange.equals("")) {
					return false;
				}
			} else {
				return false;
			}
		}
		return true;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getLanguage() {
		return this.language;
	}

	/**
	 * Stored as the decimal text of the int, so 2 becomes "2"; the default is "0".
	 */
	public void setUserAgentType(int userAgentType) {
		this.userAgentType = userAgentType + "";
	}

	public String getUserAgentType() {
		return userAgentType;
	}


	
}
