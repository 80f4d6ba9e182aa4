/*
 * Pairs one extracted value with its data type code; nothing checks that the value's class matches
 * the code.
 */
package net.gartania.engine;

import java.io.Serializable;

import net.sylaria.common.I_DbConstant;

/**
 * <p>
 * 带数据类型的字段值：记录数据提取结果中一个字段的值及其类型
 * </p>
 * 数据类型：1 整数(Integer)，2 字符(String，含代码、大文本)，8 日期(java.sql.Date)，
 * 128 日期时间(java.sql.Timestamp)，256 浮点数(BigDecimal)
 */
public class FieldDataTypeValue implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to TYPE_CHAR until setDataType is called.
	 */
	private int dataType = I_DbConstant.TYPE_CHAR;

	private Object value = null;

	public FieldDataTypeValue() {
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
