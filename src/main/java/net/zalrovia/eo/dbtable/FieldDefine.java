/*
 * Holds one column's definition within a table definition and turns its type string into two
 * derived forms. getCnFieldType gives a Chinese display label and getCsvConf gives a CSV-import
 * entry. setFieldType stores the type in upper case and turns null into "", so both derived
 * methods can search it without a null check. Every other member only stores a value.
 */
package net.zalrovia.eo.dbtable;

import java.io.Serializable;

public class FieldDefine implements Serializable{

    private static final long serialVersionUID = 1L;
    private int id=0;            //字段ID
    private int tableId=0;          //表ID
    private String eglFieldName="";//英文字段名
    private String cnFieldName="";  //中文字段名
    private String fieldType=""; //字段类型
    private String checkStr="";         //正则验证字符串
    /**
     * Stored as a String. A null set here reads back as "0" through getIsSysField.
     */
    private String isSysField="0";       //是否为系统字段
    private int fieldLength=0;            //字段长度
    private int precision=0;
    private int isMayNull=0;       //是否为空
    private String codeItem="";         //关联字典项
    private String addRule="";    //文查询联动方式
    private int displayOrder=0;   //显示顺序
    /**
     * Starts at -1 and is only stored and returned here.
     */
    private int state=-1;
    private boolean isInTable=true;  //是否存在数据库中
    public FieldDefine() {
    }
    public void setAddRule(String addRule){
        this.addRule=addRule;
    }
    public String getAddRule() {
        return addRule;
    }
    public void setCodeItem(String codeItem) {
        this.codeItem = codeItem;
    }
    public String getCodeItem() {
        return codeItem;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }
    public int getPrecision() {
        return precision;
    }
    public void setFieldLength(int fieldLength) {
        this.fieldLength = fieldLength;
    }
    public int getFieldLength() {
        return fieldLength;
    }

    public void setIsMayNull(int isMayNull) {
        this.isMayNull = isMayNull;
    }
    public int getIsMayNull() {
        return isMayNull;
    }

    public void setCheckStr(String checkStr) {
        this.checkStr = checkStr;
    }
    public String getCheckStr() {
        return checkStr;
    }
    public void setFieldType(String fieldType) {
        // Upper-casing lets getCnFieldType match upper-case keywords whatever case the caller
        // used. For example "varchar2(20)" is stored as "VARCHAR2(20)".
        this.fieldType = fieldType==null?"":fieldType.toUpperCase();
    }
    public String getFieldType() {
        return fieldType;
    }
    /**
     * Only the first keyword found is replaced, so the order of the checks matters. VARCHAR2 comes
     * before VARCHAR, otherwise "VARCHAR2(20)" would become "文本2(20)". LONGDATE and DATETIME come
     * before DATE for the same reason. A type that matches no keyword, including "", is returned
     * unchanged.
     */
    public String getCnFieldType(){
    	if(fieldType.indexOf("VARCHAR2")>=0)
    		return fieldType.replaceFirst("VARCHAR2","文本");
    	if(fieldType.indexOf("VARCHAR")>=0)
    		return fieldType.replaceFirst("VARCHAR","文本");
    	if(fieldType.indexOf("INT")>=0)
    		return fieldType.replaceFirst("INT","整数");
    	if(fieldType.indexOf("FLOAT")>=0)
    		return fieldType.replaceFirst("FLOAT","浮点");
    	if(fieldType.indexOf("LONGDATE")>=0)
    		return fieldType.replaceFirst("LONGDATE","长时间");
    	if(fieldType.indexOf("DATETIME")>=0)
    		return fieldType.replaceFirst("DATETIME","时间");
    	if(fieldType.indexOf("DATE")>=0)
    		return fieldType.replaceFirst("DATE","时间");
    	return fieldType;
    }
    public void setCnFieldName(String cnFieldName) {
        this.cnFieldName = cnFieldName;
    }
    public String getCnFieldName() {
        return cnFieldName;
    }
    public void setEglFieldName(String eglFieldName) {
        this.eglFieldName = eglFieldName;
    }
    public String getEglFieldName() {
        return eglFieldName;
    }
    public void setIsSysField(String isSysField) {
        this.isSysField = isSysField;
    }
    public String getIsSysField() {
        return isSysField==null?"0":isSysField;
    }
    public void setTableId(int tableId) {
        this.tableId = tableId;
    }
    public int getTableId() {
        return tableId;
    }
    public void setId(int id) {
        this.id = id;
    }
    public int getId() {
        return id;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }
    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }
    public void setInTable(boolean isInTable) {
        this.isInTable = isInTable;
    }
    public boolean isInTable() {
        return isInTable;
    }
    public void setState(int state) {
        this.state = state;
    }
    public int getState() {
        return state;
    }
    //导入CSV文件的配置
    public String getCsvConf(){
    	// Returns "" for types it does not know, so callers can tell an unsupported column by an
    	// empty result.
    	StringBuffer csv=new StringBuffer();
    	// Lower-casing makes the matching case-insensitive. The checks run in order and the first
    	// match wins; any type containing "date", such as DATETIME or LONGDATE, gets code 8.
    	String t=fieldType.toLowerCase();
        if(t.indexOf("varchar")!=-1)
        	csv.append("1");
        else if(t.indexOf("int")!=-1)
        	csv.append("2");
        else if(t.indexOf("float")!=-1)
        	csv.append("3");
        else if(t.indexOf("date")!=-1)
        	csv.append("8");
        else
        	return "";
        // Example: type "VARCHAR(50)", English name "NAME", Chinese name "姓名" gives "1,NAME/姓名".
        csv.append(",").append(getEglFieldName()).append("/").append(getCnFieldName());
    	return csv.toString();
    }
}
