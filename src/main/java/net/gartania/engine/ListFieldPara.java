/*
 * Holds per-column display settings for a list item: access rights, text or date formatting, float
 * precision and the name of an attached code column. setRightBit derives the link and view flags
 * that ListFieldBean's link builders check. setFieldFormat parses a "count,rate" or "type,pattern"
 * string into a Formation according to the field type. setPrecision folds a thousands-separator
 * flag into values above 8.
 */
package net.gartania.engine;

import net.gartania.engine.common.Formation;
import net.sylaria.common.I_CommonConstant;
import net.sylaria.common.I_DbConstant;
import net.sylaria.util.StringTools;

/**
 * <p>
 * Title: 列表项的辅助参数
 * </p>
 * <p>
 * Description: 列表项的辅助参数
 */

public class ListFieldPara {

	private ListField listField = null;

	private int rightBit = 0; // 使用权

	private boolean format = false; // 是否需要格式化

	private Formation _formation = null;

	private boolean isLinkRight = false; // 链接权利

	private boolean isViewRight = false; // 查看权

	private boolean includeCodeValue = false; // 包含代码指令列

	/**
	 * 是否忽略LOB字段
	 */
	private boolean ignoreLobField = false;

	private String codeFieldName = null; // 指令码字段名称

	private int precision = -1; // 浮点型字段的精度

	private boolean showByThousand = false; // 是否按千进行彻节

	/**
	 * Code items get the alias with dots replaced by underscores plus "_code", so "t.name" becomes
	 * "t_name_code". For other items the name stays null.
	 */
	public ListFieldPara(ListField listField) {
		this.listField = listField;
		// 对指令列表项，增加代码指令列名称
		if (this.listField.isCodeItem())
			codeFieldName = this.listField.getFieldAlias().replace('.', '_')
					+ "_code";
	}

	/**
	 * 获取代码指令列的字段名称
	 * 
	 * @return String
	 */
	public String getDbFieldCodeName() {
		return codeFieldName;
	}

	// 获取字段的定义
	public ListField getListField() {
		return listField;
	}

	public void setRightBit(int rightBit) {
		this.rightBit = rightBit;
		// Both flags are recomputed on every call, and each needs all bits of its mask to be set.
		isLinkRight = (this.rightBit & I_CommonConstant.LIST_FIELD_RIGHT_LINK) == I_CommonConstant.LIST_FIELD_RIGHT_LINK;
		isViewRight = (this.rightBit & I_CommonConstant.LIST_FIELD_RIGHT_READ) == I_CommonConstant.LIST_FIELD_RIGHT_READ;
	}

	public int getRightBit() {
		return rightBit;
	}

	public boolean isHaveLinkRight() {
		return isLinkRight;
	}

	public boolean isHaveViewRight() {
		return isViewRight;
	}

	/**
	 * A null format, one without a comma, or one whose part before the comma is not an integer
	 * leaves the settings unchanged. Types other than character, LOB and date get no Formation,
	 * and format stays false.
	 */
	public void setFieldFormat(String fieldFormat) {
		int pos = -1;
		String part1 = null;
		if (fieldFormat != null) {
			pos = fieldFormat.indexOf(",");
			if (pos == -1)
				return;
			part1 = fieldFormat.substring(0, pos).trim();
			if (!StringTools.isInteger(part1))
				return;
		} else
			return;

		if (listField.getFieldType() == I_DbConstant.TYPE_BLOB
				|| listField.getFieldType() == I_DbConstant.TYPE_CLOB
				|| listField.getFieldType() == I_DbConstant.TYPE_CHAR) {

			_formation = new Formation();
			// The rate is either a number or a ratio "a/b". With "20,1/2", pos is 2 and pos0 is 4,
			// which gives a limit of 20 and a rate of 1/2 = 0.5. A non-numeric rate throws
			// NumberFormatException.
			_formation.setLimitCount(Integer.parseInt(part1, 10));
			if (fieldFormat.substring(pos + 1).indexOf("/") != -1) {
				int pos0 = fieldFormat.indexOf("/", pos);
				double d1 = Double
						.valueOf(fieldFormat.substring(pos + 1, pos0).trim())
						.doubleValue();
				double d2 = Double.valueOf(fieldFormat.substring(pos0 + 1)
						.trim()).doubleValue();
				_formation.setRate(d1 / d2);
			} else {
				_formation.setRate(Double
						.valueOf(fieldFormat.substring(pos + 1).trim())
						.doubleValue());
			}
			format = true;

		} else if (listField.getFieldType() == I_DbConstant.TYPE_DATETIME
				|| listField.getFieldType() == I_DbConstant.TYPE_LONG_DATETIME) {
			// Only a leading 0 or 1 is accepted for date types; anything after the comma is taken
			// as the date pattern.
			int type = Integer.parseInt(part1, 10);
			if (type < 0 || type > 1)
				return;
			_formation = new Formation();
			_formation.setDateFormat(fieldFormat.substring(pos + 1).trim());
			format = true;
		}
	}

	public void setPrecision(int precision) {
		// Values above 8 carry the thousands flag plus 10: 12 gives precision 2 with thousands
		// grouping. The flag is never cleared by a later call with a smaller value.
		if (precision > 8) {
			showByThousand = true;
			precision = precision - 10;
		}
		this.precision = precision;
	}

	public boolean isShowByThousand() {
		return showByThousand;
	}

	public int getPrecision() {
		return precision;
	}

	public Formation getFormation() {
		return _formation;
	}

	public boolean isFormat() {
		return format;
	}

	/**
	 * 是否包括相关的代码指令列
	 * 
	 * @return boolean
	 */
	public boolean isIncludeCodeValue() {
		// Reports true only for code items, whatever was set through setIncludeCodeValue.
		return listField.isCodeItem() ? includeCodeValue : false;
	}

	/**
	 * 是否包括相关的代码指令列
	 * 
	 * @param includeCodeValue
	 *            boolean
	 */
	public void setIncludeCodeValue(boolean includeCodeValue) {
		this.includeCodeValue = includeCodeValue;
	}

	/**
	 * 是否对大字段及替代字段不查询
	 * 
	 * @return boolean
	 */
	public boolean isIgnoreLobField() {
		return ignoreLobField;
	}

	/**
	 * 设置是否对大字段及替代字段不查询
	 * 
	 * @param ignoreLobField
	 *            boolean
	 */
	public void setIgnoreLobField(boolean ignoreLobField) {
		this.ignoreLobField = ignoreLobField;
	}
}
