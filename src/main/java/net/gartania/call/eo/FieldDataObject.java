/*
 * Stores one cell of a result row: its column name, type code, column index and raw value, plus a
 * link to the owning DataLineObject. Each typed getter compares the stored type code with an
 * I_DbConstant type and throws when they differ, so setFieldType must match how the value was
 * stored.
 */
package net.gartania.call.eo;

import java.io.Serializable;

import net.sylaria.common.I_DbConstant;

/**
 * 某一条模型实例数据中应该包含的信息
 */
public class FieldDataObject implements Serializable {

	private static final long serialVersionUID = 1L;
	
	protected DataLineObject parent=null;
	
	private String fieldName = null; // 此字段名字的合理性，外部负责
	private int fieldType = -1; // 0x0001-整数’,’0x0100-浮点’,’0x0002-字符串’,’0x0008-时间’,’0x0010-布尔’,’0x1000-二进制串’
	private int fieldIndex = -1; // 在FieldNameList中的索引,列值从0开始
	private Object fieldValue = null;
	
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public String getFieldName() {
		return this.fieldName;
	}
	public void setFieldType(int fieldType) {
		this.fieldType = fieldType;
	}
	public int getFieldType() {
		return this.fieldType;
	}
	public void setFieldIndex(int fieldIndex) {
		this.fieldIndex = fieldIndex;
	}
	public int getFieldIndex() {
		return this.fieldIndex;
	}

	public void setFieldValue(Object fieldValue) {
		this.fieldValue = fieldValue;
	}
	public Object getFieldValue() {
		return this.fieldValue;
	}
	
	public String getString() throws Exception{
		if (this.fieldType!=I_DbConstant.TYPE_CHAR) {
			throw new Exception("非法的字符字段类型调用");
		}
		// A null value comes back as null.
		return (String)this.fieldValue;
	}

	public long getLong() throws Exception{
		if (this.fieldType!=I_DbConstant.TYPE_INT) {
			throw new Exception("非法的整数字段类型调用");
		}
		// The value must be held as a Long for this cast; a null value reads as 0, so zero and a
		// missing value look the same.
		return this.fieldValue==null?0:((Long)this.fieldValue).longValue();
	}

	public double getDouble() throws Exception{
		if (this.fieldType!=I_DbConstant.TYPE_FLOAT) {
			throw new Exception("非法的浮点字段类型调用");
		}
		return this.fieldValue==null?0:((Double)this.fieldValue).doubleValue();
	}
	
	public java.sql.Timestamp getDate() throws Exception{
		if (this.fieldType!=I_DbConstant.TYPE_DATETIME) {
			throw new Exception("非法的时间字段类型调用");
		}
		// Unlike the numeric getters, a null date stays null.
		return this.fieldValue==null?null:(java.sql.Timestamp) this.fieldValue;
	}
	
	public DataLineObject getParent() {
		return this.parent;
	}
	
}
