/*
 * Carries one code class as a serializable value: a guid, an alias, a class name and a display
 * order, each set and read through its own accessor pair.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * A code (dictionary) class.
 */
public class CodeClassBean implements Serializable{

    private static final long serialVersionUID = 1L;
    /**
     * Unlike the other strings this field has no initializer, so getGuid returns null until
     * setGuid is called.
     */
    private String guid;      //GUID
    private String alias="";     //别名
    private String className=""; //分类名称
    private int displayOrder=0;  //显示顺序
    public CodeClassBean() {
    }
    public void setGuid(String guid) {
        this.guid = guid;
    }
    public String getGuid() {
        return guid;
    }
    public void setAlias(String alias) {
        this.alias = alias;
    }
    public String getAlias() {
        return alias;
    }
    public void setClassName(String className) {
        this.className = className;
    }
    public String getClassName() {
        return className;
    }
    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }
    public int getDisplayOrder() {
        return displayOrder;
    }
}
