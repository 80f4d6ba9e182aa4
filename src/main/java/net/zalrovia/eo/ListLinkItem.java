/*
 * Records one parameter passed by a query-list column link: the list, list field and link ids it
 * belongs to, the field that supplies it (by id and alias), the parameter name and a parameter
 * type. Every field is an int or String defaulting to 0 or "", each with a setter and getter.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * A parameter passed by a query-list column link.
 */
public class ListLinkItem implements Serializable{

    /**
     * Serialization version; changing it breaks reading instances serialized earlier.
     */
    private static final long serialVersionUID = 1L;
    private int listId=0;            //列表ID
    private int listFieldId=0;       //列表字段ID
    private int linkId=0;            //链接ID
    private int fieldId=0;           //字段ID
    private String fieldAlias="";    //字段别名
    private String listParamName=""; //参数名
    /**
     * Plain int; the meaning of each value is set by the code that reads it, not here.
     */
    private int paraType=0;          //参数类型
    public ListLinkItem() {
    }
    public void setListId(int listId) {
        this.listId = listId;
    }
    public int getListId() {
        return listId;
    }
    public void setListFieldId(int listFieldId) {
        this.listFieldId = listFieldId;
    }
    public int getListFieldId() {
        return listFieldId;
    }
    public void setLinkId(int linkId) {
        this.linkId = linkId;
    }
    public int getLinkId() {
        return linkId;
    }
    public void setFieldId(int fieldId) {
        this.fieldId = fieldId;
    }
    public int getFieldId() {
        return fieldId;
    }
    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }
    public String getFieldAlias() {
        return fieldAlias;
    }
    public void setListParamName(String listParamName) {
        this.listParamName = listParamName;
    }
    public String getListParamName() {
        return listParamName;
    }
    public void setParaType(int paraType) {
        this.paraType = paraType;
    }
    public int getParaType() {
        return paraType;
    }
}
