/*
 * Records one user, by login name, holding a rightBit on one role, with the role's name kept
 * alongside. All four values are given to the constructor and there are no setters, so they stay
 * fixed afterwards. Only roleId, roleName and rightBit can be read back.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * The role-maintenance rights (RoleMaintRightDefine) a user holds on one role.
 */
public class RoleMaintRight implements Serializable{

    private static final long serialVersionUID = 1L;
    private String userId="";   //用户登录名
    private int roleId=0;       //角色ID
    private String roleName=""; //角色名称
    private int rightBit=0;     //权限位
    public RoleMaintRight(String userId,int roleId,String roleName,int rightBit){
        this.userId=userId;
        this.roleId=roleId;
        this.roleName=roleName;
        this.rightBit=rightBit;
    }
    public int getRoleId() {
        return roleId;
    }
    public String getRoleName() {
        return roleName;
    }
    public int getRightBit() {
        return rightBit;
    }
}
