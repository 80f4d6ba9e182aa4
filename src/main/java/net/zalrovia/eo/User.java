/*
 * Carries one system user row: numeric id and login name, personal and contact details,
 * organisation, user type, state, expiry and login times, and admin right bits and range. Only
 * setAdminRange turns null into "". The other text setters store whatever they get, null included.
 * getOperator copies the login-related subset into a fresh Operator, which is how this row reaches
 * code that works on Operators.
 */
package net.zalrovia.eo;

import java.io.Serializable;

import net.sylaria.common.Operator;

/**
 * One row of SystemUser. Text fields start as "" so the managers and pages can call trim() and
 * equals() on them without a null check.
 */
public class User implements Serializable{

    private static final long serialVersionUID = 1L;
    /**
     * getOperator does not pass this number on; the Operator's user id is loginid instead.
     */
    private int userid=0;               //用户ID
    private String loginid="";          //登录名
    /**
     * Not part of getOperator's copy.
     */
    private String password="";         //密码(仅新增时使用)
    private String name="";             //用户姓名
    private int sex=0;                  //性别
    /**
     * Numeric here, but getOperator hands it to the Operator as text, so 25 becomes "25".
     */
    private int organizeid=0;           //所属组织ID
    private String organizeFullName=""; //所属组织全称
    private String contact="";          //联系方式
    private String email="";            //电子邮件
    private String officePhone="";      //办公电话
    private String mobile="";           //手机
    private int userType=0;             //用户类型, 第1位为管理用户
    private String expireDate="";       //过期日期
    private String lastlogintime="";    //最后登录时间
    private String creator="";          //创建人
    private String createTime="";       //创建时间
    private int state=0;                //状态 0:禁用
    private int adminRightBit=0;        //管理权限位
    /**
     * Passed to the Operator as one string; this class never splits it, so "3,7" stays "3,7".
     */
    private String adminRange="";       //管理范围(组织ID, 逗号分隔)
    private String description="";      //描述
    public User() {
    }
    public void setUserid(int userid) {
        this.userid = userid;
    }
    public int getUserid() {
        return userid;
    }
    public void setLoginid(String loginid) {
        this.loginid = loginid;
    }
    public String getLoginid() {
        return loginid;
    }
    public void setPassword(String password) {
        this.password = password;
    }
    public String getPassword() {
        return password;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getName() {
        return name;
    }
    public void setSex(int sex) {
        this.sex = sex;
    }
    public int getSex() {
        return sex;
    }
    public void setOrganizeid(int organizeid) {
        this.organizeid = organizeid;
    }
    public int getOrganizeid() {
        return organizeid;
    }
    public void setOrganizeFullName(String organizeFullName) {
        this.organizeFullName = organizeFullName;
    }
    public String getOrganizeFullName() {
        return organizeFullName;
    }
    public void setContact(String contact) {
        this.contact = contact;
    }
    public String getContact() {
        return contact;
    }
    public void setEmail(String email) {
        this.email = email;
    }
    public String getEmail() {
        return email;
    }
    public void setOfficePhone(String officePhone) {
        this.officePhone = officePhone;
    }
    public String getOfficePhone() {
        return officePhone;
    }
    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
    public String getMobile() {
        return mobile;
    }
    public void setUserType(int userType) {
        this.userType = userType;
    }
    public int getUserType() {
        return userType;
    }
    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }
    public String getExpireDate() {
        return expireDate;
    }
    public void setLastlogintime(String lastlogintime) {
        this.lastlogintime = lastlogintime;
    }
    public String getLastlogintime() {
        return lastlogintime;
    }
    public void setCreator(String creator) {
        this.creator = creator;
    }
    public String getCreator() {
        return creator;
    }
    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
    public String getCreateTime() {
        return createTime;
    }
    public void setState(int state) {
        this.state = state;
    }
    public int getState() {
        return state;
    }
    public void setAdminRightBit(int adminRightBit) {
        this.adminRightBit = adminRightBit;
    }
    public int getAdminRightBit() {
        return adminRightBit;
    }
    public void setAdminRange(String adminRange) {
        // Kept non-null: callers trim() it without a check.
        this.adminRange = adminRange==null?"":adminRange;
    }
    public String getAdminRange() {
        return adminRange;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public String getDescription() {
        return description;
    }
    /**
     * The user as an Operator, filled the way UserManager.sysLogin fills one from the same row,
     * so OrganizeManager.geAdminRangeOrg can work out this user's admin range.
     */
    public Operator getOperator() {
        // Builds a new Operator on each call, so later setter calls on this User do not reach an
        // Operator made earlier. Only seven values are copied; state, expireDate, contact details,
        // organizeFullName and the rest stay behind.
        Operator op=new Operator();
        // The Operator's user id is the login name, not the numeric userid.
        op.setUserId(loginid);
        op.setUserName(name);
        op.setSex(sex);
        // Joining with "" turns the int into text: 25 gives "25", and an unset id gives "0".
        op.setUserOrgId(organizeid+"");
        op.setUserType(userType);
        op.setAdminRightBit(adminRightBit);
        // Passed as stored, which is "" when it was never set or when setAdminRange received null.
        op.setAdminRange(adminRange);
        return op;
    }
}
