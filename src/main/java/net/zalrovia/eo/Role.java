package net.zalrovia.eo;

import java.io.Serializable;

/**
 * One row of RoleDefine. The id is kept twice: as a number (getRoleId) and as text (getRoleID),
 * for schemas where RoleId is a character column.
 */
public class Role implements Serializable{

    private static final long serialVersionUID = 1L;
    private int roleId=0;          //角色ID(数值)
    private String roleID="";      //角色ID(字符)
    private int roleClassId=0;     //角色分类ID
    private String roleName="";    //角色名称
    private String systemMark="";  //系统标识
    private String description=""; //描述
    public Role() {
    }
    public int getRoleId() {
        return roleId;
    }
    public String getRoleID() {
        return roleID;
    }
    public void setRoleClassId(int roleClassId) {
        this.roleClassId = roleClassId;
    }
    public int getRoleClassId() {
        return roleClassId;
    }
    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }
    public String getRoleName() {
        return roleName;
    }
    public void setSystemMark(String systemMark) {
        this.systemMark = systemMark;
    }
    public String getSystemMark() {
        return systemMark;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public String getDescription() {
        return description;
    }
    /**
     * Also sets the text id, which the role maps and trees are keyed by.
     */
    public void setRoleId(int roleId) {
        this.roleId = roleId;
        this.roleID = String.valueOf(roleId);
    }
    public void setRoleID(String roleID) {
        this.roleID = roleID;
    }
}
