/*
 * Holds one item of a code, meaning its id, code, name, department code, type and pinyin text, as
 * a serializable bean. Strings default to "" and ints to 0.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * One item of a code. The item name is set through setItemname and read through getItemName.
 */
public class CodeItem implements Serializable{

    /**
     * Serialization version; changing it breaks reading instances serialized earlier.
     */
    private static final long serialVersionUID = 1L;
    private int id=0;           //ID
    private String code="";     //代码
    private String itemName=""; //名称
    private String deptCode=""; //部门代码
    private int itemType=0;     //类型
    private String pyName="";   //拼音
    public CodeItem() {
    }
    public void setId(int id) {
        this.id = id;
    }
    public int getId() {
        return id;
    }
    public void setCode(String code) {
        this.code = code;
    }
    public String getCode() {
        return code;
    }
    public String getItemName() {
        return itemName;
    }
    public void setDeptCode(String deptCode) {
        this.deptCode = deptCode;
    }
    public String getDeptCode() {
        return deptCode;
    }
    public void setItemType(int itemType) {
        this.itemType = itemType;
    }
    public int getItemType() {
        return itemType;
    }
    public void setPyName(String pyName) {
        this.pyName = pyName;
    }
    public String getPyName() {
        return pyName;
    }
    /**
     * Writes the same field that getItemName returns; passing null makes that getter return null
     * instead of the "" default.
     */
    public void setItemname(String itemName) {
        this.itemName = itemName;
    }
}
