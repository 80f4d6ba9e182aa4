/*
 * Holds one row of the template field definition and turns that field's values into output text.
 * Setters store "" in place of null and derive state as they go: setExample derives a date display
 * format or a number of decimal places, setRoleId derives the write permission, and changing the
 * add-field alias or id clears the cached init method so getInitMethod recomputes it lazily
 * through calInitMethod. The getFieldValue methods read the derived format and precision to render
 * dates and floats, while getFieldValueByString0 ignores them and uses the fixed patterns. The
 * owning Template is transient and is attached through the package-private setTemplate.
 */
package net.gartania.engine;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.gartania.engine.common.I_FieldInitialize;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.I_TemplateConstant;

/**
 * <p>
 * 模板字段：TemplateFieldDefine_sys中的一行，并负责字段值按数据类型的转换
 * </p>
 * 字段的初始化方式由附加字段别名(Add_FieldAlias)决定：session.xxx 会话变量，form.xxx 页面参数，
 * F_xxx 其他字段的值，实现I_FieldInitialize的类名，其余为常量；附加字段ID大于0时取附加字段的值。
 * 示例(Example)为日期格式（如yyyy-MM-dd）时作为日期的显示格式，为整数时作为浮点数的小数位数。
 */
public class TemplateField implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String DATE_FORMAT = "yyyy-MM-dd";

	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private int temp_Id = 0;

	private int field_Id = 0;

	private int addField_Id = 0;

	private String fieldAlias = "";

	private String addFieldAlias = "";

	private char useMethod = I_TemplateConstant.USE_METHOD_VIEW;

	private String disChinaName = "";

	private String formCtrlType = "";

	private String formCtrlName = "";

	private String displayStyle = "";

	private String assisAlias = "";

	private int isMustInput = 0;

	private String example = "";

	private String roleId = "";

	private boolean isCodeItem = false;

	private boolean systemField = false;

	/* 写权限表达式：null 所有人可写，"" 所有人不可写 */
	private String writePermission = null;

	/**
	 * Null unless setExample accepted a date pattern; when set, it replaces the default patterns
	 * in getFieldValue and enables date reformatting in getFieldValueByString(String).
	 */
	private String dataFormat = null;

	/**
	 * 0 means no rounding; only an example of one or two digits with a value of 1 to 99 turns
	 * rounding on.
	 */
	private int floatPrecision = 0;

	/* 初始化方式，-1表示尚未由附加字段别名计算 */
	private int initMethod = -1;

	/**
	 * Being transient, this is null after deserialization until setTemplate is called again.
	 */
	private transient Template template = null;

	public TemplateField() {
	}

	public void setTemp_Id(int temp_Id) {
		this.temp_Id = temp_Id;
	}

	public int getField_Id() {
		return field_Id;
	}

	public void setField_Id(int field_Id) {
		this.field_Id = field_Id;
	}

	public int getAddField_Id() {
		return addField_Id;
	}

	public void setAddField_Id(int addField_Id) {
		this.addField_Id = addField_Id;
		// A positive id makes calInitMethod return 99, so the cached value must be recomputed.
		initMethod = -1;
	}

	public String getFieldAlias() {
		return fieldAlias;
	}

	public void setFieldAlias(String fieldAlias) {
		this.fieldAlias = ifNull(fieldAlias);
	}

	public String getAddFieldAlias() {
		return addFieldAlias;
	}

	public void setAddFieldAlias(String addFieldAlias) {
		// Storing "" keeps the startsWith checks in isGetValueFromForm and isGetValueFromSession
		// free of null.
		this.addFieldAlias = ifNull(addFieldAlias);
		initMethod = -1;
	}

	public char getUseMethod() {
		return useMethod;
	}

	public void setUseMethod(char useMethod) {
		this.useMethod = useMethod;
	}

	public String getDisChinaName() {
		return disChinaName;
	}

	public void setDisChinaName(String disChinaName) {
		this.disChinaName = ifNull(disChinaName);
	}

	public String getFormCtrlType() {
		return formCtrlType;
	}

	public void setFormCtrlType(String formCtrlType) {
		this.formCtrlType = ifNull(formCtrlType);
	}

	public String getFormCtrlName() {
		return formCtrlName;
	}

	public void setFormCtrlName(String formCtrlName) {
		this.formCtrlName = ifNull(formCtrlName);
	}

	public String getDisplayStyle() {
		return displayStyle;
	}

	public void setDisplayStyle(String displayStyle) {
		this.displayStyle = ifNull(displayStyle);
	}

	public void setAssisAlias(String assisAlias) {
		this.assisAlias = ifNull(assisAlias);
	}

	public void setIsMustInput(int isMustInput) {
		this.isMustInput = isMustInput;
	}

	/**
	 * 设置示例：日期格式作为日期字段的显示格式，整数作为浮点数的小数位数
	 */
	public void setExample(String example) {
		this.example = ifNull(example).trim();
		// Both derived values are cleared first so a previous example cannot leave a stale format
		// or precision behind.
		dataFormat = null;
		floatPrecision = 0;
		// One or two digits give the precision, e.g. "2" gives 2; "0" leaves 0, so no rounding is
		// done.
		if (this.example.matches("\\d{1,2}")) {
			floatPrecision = Integer.parseInt(this.example);
		} else if (this.example.matches("[yMdHhms].*")
				&& this.example.matches("[yMdHhmsSa :/.\\-年月日时分秒]+")) {
			// The two patterns filter first: the text must start with a pattern letter and use
			// only pattern letters, separators and the CJK date units. For example "yyyy-MM-dd
			// HH:mm" passes and "abc" does not.
			try {
				// The constructor checks the pattern; on IllegalArgumentException dataFormat stays
				// null and the example is kept only as text.
				new SimpleDateFormat(this.example);
				dataFormat = this.example;
			} catch (IllegalArgumentException ex) {
			}
		}
	}

	/**
	 * 设置字段的角色：非空时作为字段的写权限，模板的字段权限设置会覆盖它
	 */
	public void setRoleId(String roleId) {
		this.roleId = ifNull(roleId).trim();
		// Blank input, e.g. "  ", trims to "" and gives null (writable by everyone); "R1" gives
		// writePermission "R1".
		writePermission = this.roleId.equals("") ? null : this.roleId;
	}

	public boolean isCodeItem() {
		return isCodeItem;
	}

	public void setIsCodeItem(int isCodeItem) {
		// Only exactly 1 counts as true; 2 or -1 give false.
		this.isCodeItem = (isCodeItem == 1);
	}

	public boolean isSystemField() {
		return systemField;
	}

	public void setSystemField(boolean systemField) {
		this.systemField = systemField;
	}

	public String getWritePermission() {
		return writePermission;
	}

	/**
	 * Package-private so the template's field permission settings can replace the value derived
	 * from the role.
	 */
	void setWritePermission(String writePermission) {
		this.writePermission = writePermission;
	}

	public String geDataFormat() {
		return dataFormat;
	}

	public int getFolatPrecision() {
		return floatPrecision;
	}

	/**
	 * 修改时重新设置的值，模板字段定义中没有对应的设置
	 */
	public String getDefaultValue() {
		// Always null: this definition has no reset value.
		return null;
	}

	/**
	 * 修改时重设值的方式，大于0时保存前重设，模板字段定义中没有对应的设置
	 */
	public int getModifyValueType() {
		// Always 0, which is not greater than 0, so no reset happens before saving.
		return 0;
	}

	public Template getTemplate() {
		return template;
	}

	void setTemplate(Template template) {
		this.template = template;
	}

	public boolean isGetValueFromForm() {
		return addFieldAlias.startsWith("form.");
	}

	public boolean isGetValueFromSession() {
		return addFieldAlias.startsWith("session.");
	}

	/**
	 * 初始化方式：0 无，1 会话变量，2 页面参数，3 其他字段值，4 Java类(I_FieldInitialize)，10 常量，
	 * 99 附加字段别名对应的值
	 */
	public int getInitMethod() {
		// -1 is the "not yet computed" marker; the result is cached until an alias or id setter
		// clears it again.
		if (initMethod == -1) {
			initMethod = calInitMethod();
		}
		return initMethod;
	}

	/**
	 * 清除强制从初始化方式取值的标志，此后从附加字段别名对应的值中取数
	 */
	public void clearInitMethod() {
		// Forces 99 whatever the alias is; a later setAddFieldAlias or setAddField_Id sets -1
		// again, so the value is recomputed.
		initMethod = 99;
	}

	private int calInitMethod() {
		String alias = addFieldAlias.trim();
		// The empty check comes first, so a blank alias gives 0 even when addField_Id is positive.
		if (alias.equals(""))
			return 0;
		// The add-field id wins over every prefix: alias "session.user" with id 5 gives 99.
		if (addField_Id > 0)
			return 99;
		if (alias.startsWith("session."))
			return 1;
		if (alias.startsWith("form."))
			return 2;
		if (alias.startsWith("F_"))
			return 3;
		// The alias needs at least one dot to be taken as a class name, e.g. "pkg.sub.Init"; a
		// bare "Init" becomes a constant (10).
		if (alias.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)+")) {
			try {
				// Class.forName loads and initialises the class; any Throwable, such as a missing
				// class or a linkage error, falls through to 10.
				if (I_FieldInitialize.class.isAssignableFrom(Class.forName(alias)))
					return 4;
			} catch (Throwable ex) {
			}
		}
		return 10;
	}

	/**
	 * 将带类型的值转换为字段的输出值：日期按字段格式(缺省yyyy-MM-dd或yyyy-MM-dd HH:mm:ss)转为文本，
	 * 浮点数按小数位数四舍五入，其他类型原样返回；值为空时返回null
	 */
	public Object getFieldValue(FieldDataTypeValue dtValue) {
		if (dtValue == null || dtValue.getValue() == null)
			return null;
		Object value = dtValue.getValue();
		switch (dtValue.getDataType()) {
		case I_DbConstant.TYPE_DATETIME:
		case I_DbConstant.TYPE_LONG_DATETIME:
			// With no dataFormat, a TYPE_DATETIME Date renders as yyyy-MM-dd and a
			// TYPE_LONG_DATETIME Date as yyyy-MM-dd HH:mm:ss. Non-Date values pass through
			// unchanged.
			if (value instanceof Date) {
				return formatDate((Date) value, dataFormat != null ? dataFormat
						: (dtValue.getDataType() == I_DbConstant.TYPE_DATETIME ? DATE_FORMAT : TIME_FORMAT));
			}
			return value;
		case I_DbConstant.TYPE_FLOAT:
			// With precision 2, the value 2.345 becomes the String "2.35" (HALF_UP). Values that
			// cannot be parsed are returned as they are.
			if (floatPrecision > 0) {
				BigDecimal number = toBigDecimal(value);
				if (number != null)
					return number.setScale(floatPrecision, BigDecimal.ROUND_HALF_UP).toPlainString();
			}
			return value;
		default:
			return value;
		}
	}

	/**
	 * 带类型的值的文本形式（按字段的格式），值为空时返回空串
	 */
	public Object getFieldValueByString(FieldDataTypeValue dtValue) {
		Object value = getFieldValue(dtValue);
		if (value == null)
			return "";
		// toPlainString avoids exponent notation, e.g. 1E+3 gives "1000".
		return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
	}

	/**
	 * 按字段的格式转换文本值：字段有日期格式且文本为日期时按格式重排，有小数位数且文本为数值时四舍五入，
	 * 否则原样返回
	 */
	public Object getFieldValueByString(String value) {
		if (value == null)
			return null;
		String text = value.trim();
		if (dataFormat != null && !text.equals("")) {
			// Each parse must use up the whole text, so date-time text matches only the first
			// pattern and date-only text matches only the second; the date is then reformatted to
			// dataFormat.
			Date date = parseDate(text, TIME_FORMAT);
			if (date == null)
				date = parseDate(text, DATE_FORMAT);
			if (date != null)
				return formatDate(date, dataFormat);
		}
		if (floatPrecision > 0) {
			// With precision 3, " 3.14159 " becomes "3.142". Non-numeric text falls through.
			BigDecimal number = toBigDecimal(text);
			if (number != null)
				return number.setScale(floatPrecision, BigDecimal.ROUND_HALF_UP).toPlainString();
		}
		// Returns the caller's untrimmed input when no conversion applied.
		return value;
	}

	/**
	 * 带类型的值的原始文本（不按字段格式），日期取缺省格式，值为空时返回空串
	 */
	public String getFieldValueByString0(FieldDataTypeValue dtValue) {
		if (dtValue == null || dtValue.getValue() == null)
			return "";
		Object value = dtValue.getValue();
		if (value instanceof Date) {
			// Uses the full time pattern for TYPE_LONG_DATETIME or any Timestamp and the date-only
			// pattern otherwise; dataFormat is ignored.
			return formatDate((Date) value, dtValue.getDataType() == I_DbConstant.TYPE_LONG_DATETIME
					|| value instanceof java.sql.Timestamp ? TIME_FORMAT : DATE_FORMAT);
		}
		if (value instanceof BigDecimal)
			return ((BigDecimal) value).toPlainString();
		return value.toString();
	}

	private static String formatDate(Date date, String format) {
		// A new formatter is made on each call, so no SimpleDateFormat instance, which is not
		// thread-safe, is shared.
		return new SimpleDateFormat(format).format(date);
	}

	private static Date parseDate(String text, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		// Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
		// over.
		sdf.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date date = sdf.parse(text, pos);
		// A parse that stops early, e.g. a date-only pattern applied to text that has a time,
		// returns null.
		return (date != null && pos.getIndex() == text.length()) ? date : null;
	}

	private static BigDecimal toBigDecimal(Object value) {
		if (value instanceof BigDecimal)
			return (BigDecimal) value;
		try {
			// Callers pass non-null values; a NumberFormatException gives null, which callers read
			// as "not numeric".
			return new BigDecimal(value.toString().trim());
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	private static String ifNull(String value) {
		return value == null ? "" : value;
	}
}
