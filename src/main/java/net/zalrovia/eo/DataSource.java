/*
 * Holds the settings of one data source, namely name, driver, URL, user, password and database
 * type, plus a table type and a regular-expression filter for table names, all as strings
 * defaulting to "". Each value is stored and returned exactly as set, with no parsing, validation
 * or connection attempt inside the class.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * A data source read from a configuration file (DataSource element).
 */
public class DataSource implements Serializable{

    private static final long serialVersionUID = 1L;
    private String db_name="";       //名称
    private String db_Driver="";     //驱动
    private String db_Url="";        //连接地址
    private String db_User="";       //用户
    /**
     * Held as a String like the other settings; getDb_Password returns it unchanged.
     */
    private String db_Password="";   //密码
    private String db_Type="";       //数据库类型
    private String tabType="";       //表类型
    /**
     * Stored as text only; nothing here compiles it, so an invalid pattern is not detected when it
     * is set.
     */
    private String regExp_Filter=""; //表名过滤正则
    public DataSource() {
    }
    public void setDb_name(String db_name) {
        this.db_name = db_name;
    }
    public String getDb_name() {
        return db_name;
    }
    public void setDb_Driver(String db_Driver) {
        this.db_Driver = db_Driver;
    }
    public String getDb_Driver() {
        return db_Driver;
    }
    public void setDb_Url(String db_Url) {
        this.db_Url = db_Url;
    }
    public String getDb_Url() {
        return db_Url;
    }
    public void setDb_User(String db_User) {
        this.db_User = db_User;
    }
    public String getDb_User() {
        return db_User;
    }
    public void setDb_Password(String db_Password) {
        this.db_Password = db_Password;
    }
    public String getDb_Password() {
        return db_Password;
    }
    public void setDb_Type(String db_Type) {
        this.db_Type = db_Type;
    }
    public String getDb_Type() {
        return db_Type;
    }
    public void setTabType(String tabType) {
        this.tabType = tabType;
    }
    public String getTabType() {
        return tabType;
    }
    public void setRegExp_Filter(String regExp_Filter) {
        this.regExp_Filter = regExp_Filter;
    }
    public String getRegExp_Filter() {
        return regExp_Filter;
    }
}
