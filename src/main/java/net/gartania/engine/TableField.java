/*
 * Holds one column of a table definition: its metadata (name, type, length, required and system
 * flags, default value, code alias, SQL operator), its current value as a string or a byte array,
 * and the TableObject that owns it. The string setter first normalizes the input by type, stores
 * it, and then validates it. Validation is skipped when the field's status is UNDO or the owning
 * table has validation switched off. Otherwise a missing required value or a type mismatch throws
 * TemplateMessageException. TableObject attaches itself through setTableObject and, when building
 * SQL, reads the status and value and writes usingIndex, the 1-based position of the field's ?
 * placeholder.
 */
package net.gartania.engine;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.gartania.engine.common.I_Field;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.common.exception.TemplateMessageException;
import net.sylaria.util.StringTools;

public class TableField implements I_Field, Serializable
{
	private static final long serialVersionUID = -1L;
	/**
	 * Name used inside the error messages thrown by setFieldValue; setCnFieldName sets it together
	 * with cnFieldName.
	 */
	protected String displayName = "";
	/**
	 * 字段名
	 */
	private String fieldName = "";
	/**
	 * 字段类型
	 */
	private int fieldType = -1;
	/**
	 * 字段值长度
	 */
	private int fieldLength = 0;
	/**
	 * 字段值在表单中的name值
	 */
	private String formCtrlName = "";
	/**
	 * 字段值
	 */
	private String fieldValue = "";
	/**
	 * 字段值
	 */
	private byte[] byteValue = null;
	/**
	 * 主键自增时，需要赋值的默认最大值
	 */
	private int maxIdValue = 0;
	/**
	 * 引用的字段
	 */
	private TableField refField = null;
	/**
	 * 字段对应的表对象
	 */
	private TableObject table = null;

	/**
	 * 表字段对应的表Id
	 */
	private int id = 0;
	/**
	 * 字段中文名称
	 */
	private String cnFieldName = "";
	/**
	 * 字段对应的表字段Id
	 */
	private int table_Id = 0;
	/**
	 * 检验参数
	 */
	private String checkString = "";
	/**
	 * 字段是不是系统字段
	 */
	private int isSystemField = 0;
	/**
	 * 添加规则
	 */
	private String addRule = "";
	/**
	 * 字段是否必输
	 */
	private boolean isMustInput = false;
	/**
	 * 错误提示信息
	 */
	private String error = "";
	/**
	 * SQL操作check
	 */
	private String operator = "";
    /**
     * 代码替换元素
     */
    private String codeAlias = "";
    /**
     * 默认值
     */
    private String defaultValue = "";
    /**
     * 字段在JDBC中的位置
     */
    private int usingIndex = 0;
    /**
     * 字段是否参与SQL操作
     */
    private int status = 1;
    /**
     * 默认值的类型
     */
    private int defaultValueType = 0;
    
    /**
     * Package-private so only TableObject attaches the field; add, add2 and the clone methods
     * overwrite the owner, while addSysField sets it only when it is still null.
     */
    void setTableObject(TableObject table){
    	this.table = table;
    }
    
    /**
     * Set only by TableObject's clone methods, pointing a cloned system field back at the source
     * table's field it was copied from.
     */
    void setReferField(TableField refField){
    	this.refField = refField;
    }
    
    public TableField getReferField(){
    	return refField;
    }
    
    public TableObject getTableObject(){
    	return table;
    }
    
    /**
     * Compared against TableObject.UNDO (0): an UNDO field skips validation in setFieldValue and
     * is left out of the insert and update column lists.
     */
    public void setStatus(int status){
    	this.status = status;
    }
    
    public int getStatus(){
    	return status;
    }
    
    
    /**
     * Needs an attached table; with alias "t" and field "id" this gives "t.id".
     */
    public String getFullAliasName(){
    	return table.getAlias()+"."+fieldName;
    }
    
    /**
     * Same join with an underscore: alias "t" and field "id" give "t_id".
     */
    public String getFullNameBy_(){
    	return table.getAlias()+"_"+fieldName;
    }

	public String getFieldName() {
		return fieldName;
	}
	
	/**
	 * Written by TableObject's statement builders with the 1-based position of this field's ?
	 * placeholder in operateSQL.
	 */
	public void setUsingIndex(int index){
		usingIndex = index;
	}
	
	public int getUsingIndex(){
		return usingIndex;
	}

    /**
     * 设定字段名
     * @param fieldName String
     */
    public void setFieldName(String fieldName) {
        // Null becomes "" and surrounding spaces are trimmed, so lookups by name see the trimmed
        // form.
        this.fieldName = (fieldName==null)?"":fieldName.trim();
    }
    
    public void setFormCtrlName(String formCtrlName){
    	this.formCtrlName = formCtrlName;
    }
    
    public String getFormCtrlName(){
    	return this.formCtrlName;
    }

    /**
     * 设定字段的NULL值
     */
    public void setNullValue()throws Exception{
    	// Clears both the string and byte value directly, without the normalization or validation
    	// that setFieldValue applies.
    	this.fieldValue = "";
    	this.byteValue = null;
    }
    /**
     * 设定字段的值
     * @param fieldValue String
     */
    public void setFieldValue(String fieldValue) throws Exception{
    	// Normalizes before storing: thousands separators are removed for int and float, and long
    	// datetimes get missing time parts padded.
    	switch (fieldType){
    	case I_DbConstant.TYPE_INT:
    	case I_DbConstant.TYPE_FLOAT:
			// For example "1,234" becomes "1234"; the value is trimmed only when it contains a
			// comma.
			if (null != fieldValue && -1 != fieldValue.indexOf(",")){
				fieldValue = fieldValue.trim().replaceAll(",", "");
			}
    	    break;
    	case I_DbConstant.TYPE_LONG_DATETIME:
    		fieldValue = this.formatDate(fieldValue);
    	    break;
    	default:
    	}
    	// Stored before validation, so a value that fails the checks below still remains in the
    	// field after the exception.
    	this.fieldValue = fieldValue;
    	// UNDO fields and tables flagged notValid skip both checks below.
    	if(status == TableObject.UNDO||(table!=null&&table.isNotValid())){
    		return ;
    	}
    	// System fields are exempt from the required-value check.
    	if(isMustInput&&(!isSystemField())&&isEmptyValue()){
    		throw new TemplateMessageException("["+displayName+"]输入不能为空");
    	}
    	if(!this.valid()){
    		throw new TemplateMessageException(
    		 "["+displayName+"]数据类型错误，" +
			      "数据为："+this.fieldValue);
    	}
    }
    
    /**
     * Pads a date-time to hours, minutes and seconds: "2009-01-01 08" becomes "2009-01-01
     * 08:00:00" and "2009-01-01 08:30" becomes "2009-01-01 08:30:00". A value without a space is
     * returned unchanged, and null becomes "".
     */
    private String formatDate(String value){
    	if(value == null){
    		return "";
    	}
    	//去除 2009-01-01样式的日期
    	if(value.indexOf(" ") == -1){
    		return value;
    	}
    	int pos = -1;
    	if((pos = value.indexOf(":"))==-1){
    		return value+":00:00";
    	}else if (value.indexOf(":",pos+1) == -1){
    		return value+":00";
    	}
		return value;
    }
    
    /**
     * 设定字段的值
     * @param byteValue byte[]
     */
    public void setFieldValue(byte[] byteValue){
    	// Stores the bytes only; fieldValue is left as it is and no validation runs.
    	this.byteValue = byteValue;
    }
    
    /**
     * 字段值是否为空
     */
    public boolean isEmptyValue(){
    	// Blob fields are judged by their byte array; every other type is judged by the string
    	// value.
    	if (fieldType != I_DbConstant.TYPE_BLOB){
    		return fieldValue == null||fieldValue.equals("");
    	}
    	return byteValue == null||byteValue.length==0;
    }
    
    public byte[] getByteValue(){
    	return byteValue;
    }
    /**
     * 获得字段值
     * @return String
     */
    public String getFieldValue(){
        return fieldValue;
    }

    /**
     * Returns 0 for a null, empty or unparseable value, so a stored "0" and an invalid value give
     * the same result.
     */
    public double toFloat(){
    	try{
    		return Double.parseDouble(fieldValue);
    	}catch(Exception ex){
    		return 0;
    	}
    }
    
    /**
     * Also returns 0 on failure, including decimals: "1.5" gives 0.
     */
    public int toNumber(){
    	try{
    		return Integer.parseInt(fieldValue);
    	}catch(Exception ex){
    		return 0;
    	}
    }
    
	/**
	 * 判断字段值是否有效
	 * @return boolean
	 */
	public boolean valid(){
		// CHAR passes regardless of length, and any type not listed here, such as blob or clob,
		// always passes.
		switch (fieldType){
			case I_DbConstant.TYPE_INT:
			    return isNumberValue();
			case I_DbConstant.TYPE_CHAR:
			    return true;
			case I_DbConstant.TYPE_NUMERIC:
			case I_DbConstant.TYPE_FLOAT:	
			    return isFloatValue();
			case I_DbConstant.TYPE_DATETIME:
			case I_DbConstant.TYPE_LONG_DATETIME:
			    return isDateValue();
		}
		return true;
	}

    /**
     * 获得字段类型
     * @return int
     */
    public int getFieldType() {
        return fieldType;
    }

    /**
     * 设定字段类型
     * @param fieldType int
     */
    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    /**
     * 获得字段长度
     * @return int
     */
    public int getFieldLength() {
        return fieldLength;
    }

    /**
     * 设定字段长度
     * @param fieldLength int
     */
    public void setFieldLength(int fieldLength) {
        this.fieldLength = fieldLength;
    }

    /**
     * 获得表字段对应的表Id
     * @return int
     */
	public int getTable_Id() {
		return table_Id;
	}

    /**
     * 设定表字段对应的表Id
     * @param table_Id int
     */
	public void setTable_Id(int table_Id) {
		this.table_Id = table_Id;
	}

    /**
     * 获得字段的添加规则
     * @return String
     */
	public String getAddRule() {
		return addRule;
	}

    /**
     * 获得字段的检验字符串
     * @return String
     */
	public String getCheckString() {
		return checkString;
	}

    /**
     * 设定字段的添加规则
     * @param addRule String
     */
	public void setAddRule(String addRule) {
		this.addRule = addRule;
	}

    /**
     * 设定字段的检验字符串
     * @param checkString String
     */
	public void setCheckString(String checkString) {
		this.checkString = (checkString==null)?"":(checkString);
	}

    /**
     * 获得字段的中文值
     * @return String
     */
	public String getCnFieldName() {
		return cnFieldName;
	}

    /**
     * 设定字段的中文值
     * @param cnFieldName String
     */
	public void setCnFieldName(String cnFieldName) {
		setCnFieldName(cnFieldName,cnFieldName);
	}
	
	public void setCnFieldName(String cnFieldName,String displayName){
		this.cnFieldName = cnFieldName;
		this.displayName = displayName;
	}

    /**
     * 获得字段表对应的表Id
     * @return int
     */
	public int getId() {
		return id;
	}

    /**
     * 设定字段的表对应的表Id
     * @param id int
     */
	public void setId(int id) {
		this.id = id;
	}

    /**
     * 获得字段的系统字段标志
     * @return boolean 
     */
    public boolean isSystemField() {
        // Only the flag value 1 counts as a system field; any other number is false.
        return isSystemField==1;
    }

    /**
     * 设定字段的系统字段标志
     * @param isSystemField int
     */
    public void setIsSystemField(int isSystemField) {
        this.isSystemField = isSystemField;
    }

    /**
     * 获得字段的必输标记
     * @return boolean
     */
	public boolean isIsMustInput() {
		return isMustInput;
	}

    /**
     * 设定字段的必输标记
     * @param isMustInput boolean
     */
	public void setIsMustInput(boolean isMustInput) {
		this.isMustInput = isMustInput;
	}
	
	/**
	 * 错误定义
	 */
	public String getError(){
		return error;
	}
	/**
	 * 定义错误
	 * @param error
	 */
	public void setError(String error){
		this.error = error;
	}
    /**
     * 获得字段的SQL——check
     * @return String
     */
	public String getOperator() {
		return operator;
	}

    /**
     * 设定字段的SQL——check
     * @param operator String
     */
	public void setOperator(String operator) {
		// Null is stored as "". The operator "set" (any case) marks the field UNDO; other
		// operators leave status as it was.
		if (operator == null)
			this.operator = "";
		else {
			if (operator.equalsIgnoreCase("set")) {
				this.status = TableObject.UNDO;
			}
			this.operator = operator;
		}
	}
	
	/**
	 * 是否是代码字段
	 */
	public boolean isCodeItem(){
		// An alias made only of spaces counts as no code alias.
		return !codeAlias.trim().equals("");
	}
	
	/**
	 * 获取代码替换关键字
	 */
	public String getCodeAlias(){
		return codeAlias;
	}
	/**
	 * 设置代码替换关键字
	 * @param alias
	 */
	public void setCodeAlias(String alias){
		codeAlias = (alias==null)?"":alias;
	}
	
	/**
	 * 获取默认值
	 */
	public String getDefaultValue(){
		return defaultValue;
	}
	/**
	 * 设置默认值
	 * @param value
	 */
	public void setDefaultValue(String value){
		// The prefix selects where the value comes from: "session.user" gives FROM_SESSION and
		// "form.x" gives FROM_FORM. "keep." must match exactly for KEEP, and anything else,
		// including "", is CONSTANT.
		defaultValue = (value==null)?"":value;
		
		if(defaultValue.startsWith("session.")){
			defaultValueType = I_TemplateConstant.FIELDVALUE_FROM_SESSION;
		}else if(defaultValue.startsWith("form.")){
			defaultValueType = I_TemplateConstant.FIELDVALUE_FROM_FORM;
		}else if (defaultValue.equals("keep.")){
			defaultValueType = I_TemplateConstant.FIELDVALUE_KEEP;
		}else{
			defaultValueType = I_TemplateConstant.FIELDVALUE_CONSTANT;
		}
	}
	
	public int getDefaultValueType(){
		return defaultValueType;
	}

    /**
     * 检验字段值是否有效的整数
     * @return boolean
     */
    private boolean isNumberValue(){
        boolean isNumber = true;
        // Null or empty counts as valid here, so optional fields pass; required ones are checked
        // separately in setFieldValue.
        if (fieldValue == null||fieldValue.equals("")){
        	return isNumber;
        }
        // Accepts any number of leading '-' followed by digits only; "+5", " 5" and "5.0" do not
        // match.
        Pattern p = Pattern.compile("^-*\\d+$");
	    Matcher m = p.matcher(fieldValue);
	    isNumber = m.matches();
        return isNumber;
    }
	private boolean isFloatValue(){
		boolean isNumber = true;
		// The "[null]" and "[blank]" markers are accepted for float and date values but not by the
		// integer check.
		if (fieldValue == null||fieldValue.equals("")
				||fieldValue.equals("[null]")||fieldValue.equals("[blank]")){
			return isNumber;
		}
		// Digits, any number of dots, then optional digits: "12", "12.5" and "12." match, ".5"
		// does not.
		Pattern p = Pattern.compile("^-*\\d+\\.*\\d{0,}$");
	    Matcher m = p.matcher(fieldValue);
	    isNumber = m.matches();
		return isNumber;
	}
    /**
     * 检验字段值是否有效
     * @return boolean
     */
    private boolean isDateValue(){
        boolean isDate = true;
        if (fieldValue == null||fieldValue.equals("")||fieldValue.equals("[null]")||fieldValue.equals("[blank]")){
        	return isDate;
        }
        String s = fieldValue;
        // Non-empty values are checked by StringTools.isDate.
        return StringTools.isDate(s);
    }
    
    public void setMaxIdValue(int maxIdValue){
    	this.maxIdValue = maxIdValue;
    }
    
    public int getMaxIdValue(){
    	return this.maxIdValue;
    }
    
    public boolean isDate(){
    	return fieldType == I_DbConstant.TYPE_DATETIME||fieldType == I_DbConstant.TYPE_LONG_DATETIME;
    }
    
    public boolean isLongDate(){
    	return fieldType == I_DbConstant.TYPE_LONG_DATETIME;
    }
    
    public boolean isLongChar(){
    	// A CHAR longer than 255 or any CLOB counts as long text.
    	return (fieldType == I_DbConstant.TYPE_CHAR&&fieldLength > 255)
    		||fieldType == I_DbConstant.TYPE_CLOB;
    }
    
    public boolean isLobField(){
    	return fieldType == I_DbConstant.TYPE_BLOB||fieldType == I_DbConstant.TYPE_CLOB;
    }
}
