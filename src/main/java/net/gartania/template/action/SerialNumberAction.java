/*
 * Fills an empty serial-number field in one of the context's tables before a non-delete action
 * runs. execute parses the template variable serial as "[start#]alias.field[,len[,type]]", finds
 * that field, and generates a value through SeqTools or EngineTools. If the template defines
 * format, getFormatSerail reshapes the value. A return of 1 means continue or success, and -1
 * means failure, with the reason kept for getErrorMessage.
 */
package net.gartania.template.action;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.TemplateContext;
import net.sylaria.common.EngineTools;
import net.sylaria.common.I_SeqTools;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.common.SeqTools;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.common.upload.UpRequest;
import net.sylaria.util.StringTools;

public class SerialNumberAction implements I_TemplateAction {
	/**
	 * Set by execute on failure and read back through getErrorMessage.
	 */
	private String errMessage = null;
	private UpRequest upRequest = null;
	/**
	 * These defaults are replaced by parsed values and kept on the instance, so a later execute on
	 * the same object reuses them unless its spec sets them again.
	 */
	private int defaultId = 1;
	private int len = 4;
	private int type = 1;

	public int execute(TemplateContext action) throws Exception {
		// A delete needs no serial, so it reports success without touching any field.
		if (action.getTemplatePara().getEditType() == I_TemplateConstant.ACTION_TYPE_DELETE)
			return 1;

		int pos = -1;
		String alias = null;
		String fieldName = null;
		Template template = action.getTemplatePara().getTemplate();
		TableObject tables[] = action.getTables();
		TableField tField = null;
		FileUpLoad upload = action.getFileUpload();
		if (upload != null) {
			upRequest = upload.getRequest();
		}

		// Prefix that names the template ID in every error message.
		String tempStr = "模板" + "[ID:" + action.getTemplate().getTemp_Id() + "]";

		String post = template.getVariable("post");
		String format = template.getVariable("format");
		// With post=1, the step only runs when an action name is set and is not "$END".
		if (post != null && post.equals("1")) {
			String t = (String) action.get("__ACTION_NAME__");
			if (t == null || t.equals("$END"))
				return 1;
		}

		if (tables == null) {
			this.errMessage = tempStr + "错误的序列号的调用，数据库表不存在";
			return -1;
		}

		String fieldAlias = template.getVariable("serial");
		if (fieldAlias == null) {
			this.errMessage = tempStr + "变量中没有定义序列号字段，格式：serial=表别名.字段名";
			return -1;
		}
		// For example, "$dept#t.code" reads the start number from the request parameter dept and
		// leaves "t.code".
		if ((pos = fieldAlias.indexOf("#")) != -1) {
			String str = fieldAlias.substring(0, pos);
			if (str.startsWith("$"))
				defaultId = Integer.parseInt(getRequestValue(action.getRequest(), str.substring(1)));
			else
				defaultId = Integer.parseInt(str);
			fieldAlias = fieldAlias.substring(pos + 1);
		}

		if ((pos = fieldAlias.indexOf(".")) == -1) {
			this.errMessage = tempStr + "变量中没有定义序列号字段格式错误，格式：serial=表别名.字段名";
			return -1;
		}
		// For example, "t.code,6,2" gives fieldAlias "t.code", len 6 and type 2; parts that are
		// not integers are skipped.
		if (fieldAlias.indexOf(",") != -1) {
			String[] temp = fieldAlias.split(",");
			for (int i = 0; i < temp.length; i++) {
				switch (i) {
				case 0:
					fieldAlias = temp[i];
					break;
				case 1:
					if (StringTools.isInteger(temp[i]))
						len = Integer.parseInt(temp[i]);
					break;
				case 2:
					if (StringTools.isInteger(temp[i]))
						type = Integer.parseInt(temp[i]);
					break;
				}
			}
		}
		alias = fieldAlias.substring(0, pos);
		fieldName = fieldAlias.substring(pos + 1);
		// Only the first table whose alias matches is searched.
		for (int i = 0; i < tables.length; i++) {
			if (tables[i].getAlias().equals(alias)) {
				tField = tables[i].getFieldByName(fieldName);
				break;
			}
		}
		if (tField == null) {
			this.errMessage = tempStr + "错误的序列号的调用，字段不存在";
			return -1;
		}
		// A field that already has a value is left unchanged.
		if (tField.getFieldValue() == null || tField.getFieldValue().equals("")) {
			String usedate = template.getVariable("usedate");
			I_SeqTools etools = null;
			// Type 4 always uses EngineTools, even when usedate is set.
			if (usedate != null && type != 4)
				etools = new SeqTools(action, fieldAlias);
			else
				etools = new EngineTools(action);
			etools.setType(I_SeqTools.CALL_FOR_POST);
			String _value = null;
			// A type outside 1 to 4 leaves _value null.
			if (type == 1)
				_value = etools.dateSerial(action.getConn(), defaultId, len);
			else if (type == 2)
				_value = etools.monthSerial(action.getConn(), defaultId, len);
			else if (type == 3)
				_value = etools.yearSerial(action.getConn(), defaultId, len);
			else if (type == 4) {
				_value = etools.getIncreaseSerial(action.getConn(), defaultId, len);
			}
			if (format == null) {
				tField.setFieldValue(_value);
			} else {
				tField.setFieldValue(getFormatSerail(action, _value, format));
			}
		}
		return 1;
	}

	private String getFormatSerail(TemplateContext action, String value, String format) throws Exception {
		// Whitespace is removed and the format is split on '+', so "$NO-+{ss}" yields "NO-"
		// followed by the last len characters of the value.
		String[] arr = format.replaceAll("\\s", "").split("\\+");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < arr.length; i++) {
			if (arr[i].equalsIgnoreCase("{#}")) {
				sb.append(value);
			} else if (arr[i].equalsIgnoreCase("{yyyy}")) {
				// The date tokens read fixed positions of value: 0–4, 2–4, 4–6 and 6–8.
				sb.append(value.substring(0, 4));
			} else if (arr[i].equalsIgnoreCase("{yy}")) {
				sb.append(value.substring(2, 4));
			} else if (arr[i].equalsIgnoreCase("{mm}")) {
				// Month digits are only appended for type 2 or lower, and day digits only for type
				// 1.
				if (type <= 2)
					sb.append(value.substring(4, 6));
			} else if (arr[i].equalsIgnoreCase("{dd}")) {
				if (type == 1)
					sb.append(value.substring(6, 8));
			} else if (arr[i].equalsIgnoreCase("{ss}")) {
				if (type == 4) {
					sb.append(value);
				} else {
					sb.append(value.substring(value.length() - len, value.length()));
				}
			} else if (arr[i].startsWith("$")) {
				sb.append(arr[i].substring(1));
			} else if (arr[i].startsWith("#")) {
				String t = (String) action.get(arr[i].substring(1));
				if (t != null && !t.equals("")) {
					sb.append(t);
				}
			} else {
				String temp = action.getReqParameter(arr[i]);
				if (temp != null)
					sb.append(temp);
			}
		}
		// An empty result becomes null, which is then stored as the field value.
		return sb.length() > 0 ? sb.toString() : null;
	}

	private String getRequestValue(HttpServletRequest request, String fieldName) {
		// execute sets upRequest when an upload is present, so multipart parameters are read from
		// it.
		if (upRequest != null)
			return upRequest.getParameter(fieldName);
		else
			return request.getParameter(fieldName);
	}

	public String getErrorMessage() {
		// Each read of a pending error also prints it to standard output.
		if (this.errMessage != null)
			System.out.println("表单运行错误:" + this.errMessage);
		return this.errMessage;
	}
}
