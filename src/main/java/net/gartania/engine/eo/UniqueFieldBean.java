/*
 * A serializable bean naming one field whose values must be unique, namely its table, its field
 * name and an integer type code, read and written through plain accessors and left at null or 0
 * until set.
 */
package net.gartania.engine.eo;

import java.io.Serializable;

/**
 * <p>
 * 需要进行唯一值验证的字段：所在数据表、字段名称和字段类型
 * </p>
 */
public class UniqueFieldBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String tableName = null;

	private String fieldName = null;

	private int fieldType = 0;

	public UniqueFieldBean() {
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public int getFieldType() {
		return fieldType;
	}

	public void setFieldType(int fieldType) {
		this.fieldType = fieldType;
	}
}
