/*
 * Describes one column of a query list: the field it shows, its layout (width, title, form
 * control, no-wrap, zero display, order), its link and role settings, its statistic method and a
 * message text. isCodeItem is the only derived value, computed from the codeItem string. Yes/no
 * layout settings such as noWrap and showZeroValue are ints, while systemField and mustInput are
 * booleans.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * One column of a query list (ListItemDefine_sys). The field type, code item, system-field and
 * must-input flags come from the table field the column shows.
 */
public class ListItem implements Serializable{

    /**
     * Serialization version; changing it breaks deserializing instances stored under the old
     * value.
     */
    private static final long serialVersionUID = 1L;
    private int listId=0;              //列表ID
    private int listFieldId=0;         //列表字段ID
    private int fieldId=0;             //字段ID
    private String fieldAlias="";      //字段别名
    /**
     * A String, so the width is passed through as text and never checked as a number.
     */
    private String columnWidth="";     //列宽
    private String listItemName="";    //列名
    /**
     * Plain int; the meaning of each value belongs to the code that renders the column.
     */
    private int formControl=0;         //表单控件
    private int noWrap=0;              //不换行
    /**
     * An int flag that starts at 0; the setter accepts any int.
     */
    private int showZeroValue=0;       //显示零值
    private String url="";             //链接地址
    private String linkTarget="";      //链接目标
    /**
     * Role settings are kept as single strings; how several roles would be listed in them is not
     * defined here.
     */
    private String roleId="";          //角色
    private String linkRoleId="";      //链接角色
    private int statMethod=0;          //统计方式
    /**
     * Only stored here; this class does not sort columns by it.
     */
    private int displayOrder=0;        //显示顺序
    private String fieldType="";       //字段类型
    /**
     * Read only through isCodeItem, which reports whether a non-blank value has been set.
     */
    private String codeItem="";        //关联代码项
    private boolean systemField=false; //是否系统字段
    private boolean mustInput=false;   //是否必填
    /**
     * Empty by default; the setter accepts any text, including null.
     */
    private String errMessage="";      //字段丢失或改名的提示
    public ListItem() {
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
    public void setColumnWidth(String columnWidth) {
        this.columnWidth = columnWidth;
    }
    public String getColumnWidth() {
        return columnWidth;
    }
    public void setListItemName(String listItemName) {
        this.listItemName = listItemName;
    }
    public String getListItemName() {
        return listItemName;
    }
    public void setFormControl(int formControl) {
        this.formControl = formControl;
    }
    public int getFormControl() {
        return formControl;
    }
    public void setNoWrap(int noWrap) {
        this.noWrap = noWrap;
    }
    public int getNoWrap() {
        return noWrap;
    }
    public void setShowZeroValue(int showZeroValue) {
        this.showZeroValue = showZeroValue;
    }
    public int getShowZeroValue() {
        return showZeroValue;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public String getUrl() {
        return url;
    }
    public void setLinkTarget(String linkTarget) {
        this.linkTarget = linkTarget;
    }
    public String getLinkTarget() {
        return linkTarget;
    }
    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }
    public String getRoleId() {
        return roleId;
    }
    public void setLinkRoleId(String linkRoleId) {
        this.linkRoleId = linkRoleId;
    }
    public String getLinkRoleId() {
        return linkRoleId;
    }
    public void setStatMethod(int statMethod) {
        this.statMethod = statMethod;
    }
    public int getStatMethod() {
        return statMethod;
    }
    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }
    public int getDisplayOrder() {
        return displayOrder;
    }
    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }
    public String getFieldType() {
        return fieldType;
    }
    public void setCodeItem(String codeItem) {
        this.codeItem = codeItem;
    }
    /**
     * Boolean flag with an is-style getter; false until set.
     */
    public void setSystemField(boolean systemField) {
        this.systemField = systemField;
    }
    public boolean isSystemField() {
        return systemField;
    }
    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
    public void setErrMessage(String errMessage) {
        this.errMessage = errMessage;
    }
    public String getErrMessage() {
        return errMessage;
    }
    /**
     * True only when codeItem is non-null and has a non-whitespace character after trim: null, ""
     * and "   " give false, while " A01 " gives true.
     */
    public boolean isCodeItem() {
        return codeItem!=null && !codeItem.trim().equals("");
    }
}
