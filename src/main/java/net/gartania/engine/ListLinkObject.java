/*
 * Holds the link settings of one list column: the field alias, the value to link, the request
 * parameter name, ids and a few display flags. setFieldAlias splits a "table.column" alias at its
 * first dot into the parts returned by getAlias and getFieldName. getUsingField turns the same
 * alias into a parameter name. The string setters store "" in place of null, so those getters
 * never return null once a setter has run.
 */
package net.gartania.engine;

import java.io.Serializable;

import net.gartania.engine.common.I_ListItem;

//列表中单个列的连接属性对象，将指定的值和出现的位置记录下来

public class ListLinkObject implements I_ListItem,Serializable{
    
    /**
     * Fixed serial version, so serialized instances stay readable while this value is unchanged.
     */
    private static final long serialVersionUID = -1L;
    
    private int list_Id=0;
    
    private int linkId=0;
    
    private int listFieldId=0;
    
    private int field_Id=0;
    
    private String fieldAlias="";
    
    private String linkValue="";
    
    private String listParamName="";
    
    private String roleId=null;
    
    private int fieldType=0;
    
    private String _fieldType;
    
    /**
     * True only when SetShowZeroValue was given 1.
     */
    private boolean isShowZeroValue=false;
    
    private int paraType;

    private String alias;

    private String fieldName;
    
    public ListLinkObject(){
    }
    
    public int getField_Id() {
        return field_Id;
    }
    
    public String getFieldAlias() {
        return fieldAlias;
    }
    
    public int getLinkId() {
        return linkId;
    }
    
    public int getList_Id() {
        return list_Id;
    }
    
    public int getListFieldId(){
        return listFieldId;
    } 
    
    public void setField_Id(int field_Id) {
        this.field_Id = field_Id;
    }
    
    /**
     * Must run before getAlias or getFieldName are read; until then both return null.
     */
    public void setFieldAlias(String fieldAlias) {
        int pos=-1;
        this.fieldAlias = (fieldAlias==null)?"":fieldAlias;
        // The split uses the first dot only: "emp.name" gives alias "emp" and fieldName "name",
        // "a.b.c" gives "a" and "b.c", and an alias with no dot leaves both parts empty.
        pos=this.fieldAlias.indexOf(".");
        if(pos!=-1){
            alias=this.fieldAlias.substring(0, pos);
            fieldName=this.fieldAlias.substring(pos+1);
        }
        else{
            alias="";
            fieldName="";
        }
    }
    
    public void setLinkId(int linkId) {
        this.linkId = linkId;
    }
    
    public void setList_Id(int list_Id){
        this.list_Id=list_Id;
    }
    
    public void setListFieldId(int listFieldId){
        this.listFieldId=listFieldId;
    }
    
    public void setLinkValue(String linkValue) {
        if (linkValue==null)
            this.linkValue = "";
        else
            this.linkValue = linkValue;
    }

    public String getlinkValue(){
        return linkValue;
    }
    
    public String getListParamName(){
        return listParamName;
    }
    
    public void setListParamName(String listParamName){
        if(listParamName == null)
            this.listParamName = "";
        else{
            this.listParamName = listParamName;
        }   
    }

    public int getFieldType() {
           return fieldType;
    }
    
    
    public String getCharFieldType(){
        return _fieldType;
    }      

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }
    
    /**
     * A link item always reports that it is not a code item.
     */
    public boolean isCodeItem(){
        return false;
    }
    
    public String getUsingField() {
        // Every dot becomes an underscore and "_para" is appended: "emp.name" gives
        // "emp_name_para", while the initial "" alias gives "_para".
        return (fieldAlias!=null)?fieldAlias.replace('.', '_')+"_para":"";
    }

    /**
     * Any value other than 1, including 0 or negative numbers, turns zero-value display off.
     */
    public void SetShowZeroValue(int isShow){
        isShowZeroValue=(isShow==1);
    }
    
    public boolean showZeroValue(){
        return isShowZeroValue;
    }
    
    public String getRoleId() {
        return roleId;
    }
     
    public int getParaType() {
        return paraType;
    }

    public void setParaType(int paraType) {
        this.paraType = paraType;
    }

    public String getAlias() {
        return alias;
    }

    public String getFieldName() {
        return fieldName;
    }
}
