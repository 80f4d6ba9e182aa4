/*
 * Holds one registered input assistant as a serializable bean. Each data field is private and is
 * changed only through its setter; most can also be read through a getter. String fields start as
 * "" and the flag starts at 0, so a fresh instance read before any setter runs returns empty
 * values rather than null.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * A registered input assistant (a code table).
 */
public class AssInputRegister implements Serializable{

    /**
     * Fixed serialization version; changing it makes instances serialized under the old value fail
     * to deserialize.
     */
    private static final long serialVersionUID = 1L;
    private String id="";            //ID
    private String alias="";         //别名
    private String tableName="";     //表名
    private String cnTableName="";   //表中文名
    private String cnName="";        //中文名称
    private String itemTableName=""; //代码项表名
    /**
     * Kept as an int rather than a boolean, and the setter stores any int without checking its
     * range.
     */
    private int isDeptRelative=0;    //是否与部门相关
    public AssInputRegister() {
    }
    public void setId(String id) {
        this.id = id;
    }
    public void setAlias(String alias) {
        this.alias = alias;
    }
    public String getAlias() {
        return alias;
    }
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
    public String getTableName() {
        return tableName;
    }
    public void setCnTableName(String cnTableName) {
        this.cnTableName = cnTableName;
    }
    public String getCnTableName() {
        return cnTableName;
    }
    public void setCnName(String cnName) {
        this.cnName = cnName;
    }
    public void setItemTableName(String itemTableName) {
        this.itemTableName = itemTableName;
    }
    public String getItemTableName() {
        return itemTableName;
    }
    public void setIsDeptRelative(int isDeptRelative) {
        this.isDeptRelative = isDeptRelative;
    }
    public int getIsDeptRelative() {
        return isDeptRelative;
    }
}
