/*
 * Pairs a user with a role, holding numeric user and role ids plus the login name, display name
 * and the organisation's full name. The two ids have setters only, while the three text values
 * have both getters and setters. Readers of this bean therefore see the member only through those
 * names.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * A user in a role, with the full name of the user's organisation.
 */
public class RoleMember implements Serializable{

    private static final long serialVersionUID = 1L;
    private int userId=0;            //用户ID
    private int roleId=0;            //角色ID
    private String loginId="";       //登录名
    private String userName="";      //用户姓名
    private String hierarchyName=""; //所属组织全称
    public RoleMember() {
    }
    public void setUserId(int userId) {
        this.userId = userId;
    }
    public void setRoleId(int roleId) {
        this.roleId = roleId;
    }
    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }
    public String getLoginId() {
        return loginId;
    }
    public void setUserName(String userName) {
        this.userName = userName;
    }
    public String getUserName() {
        return userName;
    }
    public void setHierarchyName(String hierarchyName) {
        this.hierarchyName = hierarchyName;
    }
    public String getHierarchyName() {
        return hierarchyName;
    }
}
