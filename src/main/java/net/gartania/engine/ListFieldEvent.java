/*
 * Collects list columns through add and emits one HTML script block with the JavaScript needed to
 * read and delete checked rows. Each checkbox or radio column gets two functions.
 * get<alias>_<index>() joins the checked values of elements with that name, through the numeric
 * helper for int and float columns and the quoting helper otherwise. del_<alias>_<index>() fills
 * and submits the delete form. Each helper is inserted once at the front of the script. selectAll
 * is appended only when a checkbox column's item name contains SELECT_ALL. That flag is set inside
 * getFunctionEvent, so the call must run before getSelectAllScript, which the concatenation order
 * in getJavaScriptEvent ensures.
 */
package net.gartania.engine;

import java.util.ArrayList;

import net.sylaria.common.I_DbConstant;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.util.StringTools;

/**
 * <p>显示表类中列字段的事件</p>
 * <p>
 * 在同名字段的多个选中框进行全选或取消全选
 */


public class ListFieldEvent {
	
	/**
	 * Null until the first add; with no columns, getFunctionEvent returns "" and no script block
	 * is emitted.
	 */
	private ArrayList fieldsList = null;

	/**
	 * Once set, it is never cleared, so later calls on the same instance keep emitting selectAll.
	 */
	private boolean isIncSelectAll = false;

	/**
	 * A checkbox column whose item name contains this marker enables the selectAll script.
	 */
	public static final String SELECT_ALL = "#####";

	// 删除处理表单的名称
	public static final String DELETE_FORM_NAME = "frmDelByJob";

	public static final String DELETE_FORM_CTRL_NAME = "deleteFormmName";

	// 删除JSP文件名称
	public static final String DELCATION = "deletebyquery.jsp";

	// 保存删除字段的别名
	public static final String DELETE_FIELD_ALIAS = "fieldAlias";
	
	public static final String LIST_ID = "list_Id";

	// 保存删除主键ID集
	public static final String DELETE_IDS = "ids";

	private String otherScrpt = null; // 额外增加的脚本

	/**
	 * 通过名称获取List控件选中记录的id集
	 */
	private static final String _getNumericIds = "function getNumIds(objId)\r\n"
			+ "{\r\n"
			+ "    var strValues = \"\"\r\n"
			+ "\r\n"
			+ "    var objs = document.getElementsByName(objId);\r\n"
			+ "    for(var i=0; i<objs.length; i++)\r\n"
			+ "    {\r\n"
			+ "        if(objs[i].checked)\r\n"
			+ "        {\r\n"
			+ "            if(strValues != \"\") strValues = strValues + \",\";\r\n"
			+ "            strValues = strValues + objs[i].value;\r\n"
			+ "        }\r\n"
			+ "    }\r\n"
			+ "    return strValues;\r\n" + "}\r\n";

	/**
	 * 通过名称获取List控件选中记录的id集
	 */
	private static final String _getCharIds = "function getCharIds(objId)\r\n"
			+ "{\r\n"
			+ "    var strValues = \"\"\r\n"
			+ "\r\n"
			+ "    var objs = document.getElementsByName(objId);\r\n"
			+ "    for(var i=0; i<objs.length; i++)\r\n"
			+ "    {\r\n"
			+ "        if(objs[i].checked)\r\n"
			+ "        {\r\n"
			+ "            if(strValues != \"\") strValues = strValues + \",\";\r\n"
			+ "            strValues = strValues + \"\'\" + objs[i].value + \"\'\";\r\n"
			+ "        }\r\n"
			+ "    }\r\n"
			+ "    return strValues;\r\n" + "}\r\n";

	/**
	 * 通过名称选中或取消全选记录id
	 */
	public static final String SELECT_ALL_JAVASCRIPT = "\r\n"
			+ "function selectAll(checkbox, checked)\r\n" + "{\r\n"
			+ "    if(checkbox==null) return;\r\n"
			+ "    var checkCount=checkbox.length;\r\n"
			+ "    if(checkbox!=null && checkCount==null)\r\n" + "    {\r\n"
			+ "        checkbox.checked = checked;\r\n" + "    }\r\n"
			+ "    else\r\n" + "    {\r\n"
			+ "        for(i=0; i<checkCount; i++) checkbox[i].checked = checked;\r\n"
			+ "    }\r\n" + "}";

	public ListFieldEvent() {
	}

	/**
	 * Columns are kept in insertion order, and duplicates are not filtered, so adding a column
	 * twice emits its functions twice.
	 */
	public void add(ListField field) {
		if (fieldsList == null)
			fieldsList = new ArrayList();
		fieldsList.add(field);
	}

	public void setOtherScript(String otherScrpt) {
		this.otherScrpt = otherScrpt;
	}

	// 返回javascript的函数
	private String getFunctionEvent() {
		ListField aField = null;
		StringBuffer script = null; // 保存函数的缓存
		boolean isAddScriptForNum = false;
		boolean isAddScriptForChar = false; // 用于判断数值列表项和字符列表项包含的事件是否已经加入
		if (fieldsList != null) {
			script = new StringBuffer();
			for (int i = 0; i < fieldsList.size(); i++) {
				// The select-all check runs for every column before the checkbox or radio filter.
				aField = (ListField) fieldsList.get(i);
				// 只要存在一列是全选的控制，则增加选中和取消全选的JavaScript
				if (!isIncSelectAll
						&& aField.getFormControl() == I_TemplateConstant.QUERY_CONTROL_TYPE_CHECKBOX
						&& aField.getListItemName().indexOf(SELECT_ALL) != -1)
					isIncSelectAll = true;
				if ((aField.getFormControl() == I_TemplateConstant.QUERY_CONTROL_TYPE_CHECKBOX)
						|| (aField.getFormControl() == I_TemplateConstant.QUERY_CONTROL_TYPE_RADIO)) {
					if ((aField.getFieldType() == I_DbConstant.TYPE_INT)
							|| (aField.getFieldType() == I_DbConstant.TYPE_FLOAT)) {
						if (!isAddScriptForNum) {
							// Inserting at position 0 keeps the helpers ahead of the per-column
							// getters. JavaScript hoists function declarations, so their relative
							// order does not matter.
							script.insert(0, getNumericIds());
							isAddScriptForNum = true;
						}
						// Dots in the alias become underscores to form a valid identifier. Alias
						// "t.id" at index 3 yields get t_id_3, which reads the checked elements
						// named "t_id_3".
						script.append("\r\n" + "function get").append(
								aField.getFieldAlias().replace('.', '_'))
								.append("_").append(aField.getIndex())
								.append("()\r\n{\r\n");
						script.append("    return getNumIds(\"").append(
								aField.getFieldAlias().replace('.', '_'))
								.append("_").append(aField.getIndex()).append(
										"\")\r\n}");
					} else {
						// Every non-numeric type goes through getCharIds, which wraps each value
						// in single quotes, so the joined list reads like 'a','b' instead of 3,5.
						if (!isAddScriptForChar) {
							script.insert(0, getCharacterIds());
							isAddScriptForChar = true;
						}
						script.append("\r\n" + "function get").append(
								aField.getFieldAlias().replace('.', '_'))
								.append("_").append(aField.getIndex())
								.append("()\r\n{\r\n");
						script.append("    return getCharIds(\"").append(
								aField.getFieldAlias().replace('.', '_'))
								.append("_").append(aField.getIndex()).append(
										"\")\r\n}");
					}
					// 增加删除的JavaScript方法
					script.append(getDeleteFunction(aField));
				}
			}
		}
		return script != null ? script.toString() : "";
	}

	private String getNumericIds() {
		return _getNumericIds;
	}

	private String getCharacterIds() {
		return _getCharIds;
	}

	/**
	 * 获取即时JavaScript
	 * 
	 * @return String
	 */
	private String getImmedEvent() {
		return "";
	}

	public String getJavaScriptEvent() {
		// The wrapper, the selectAll script and otherScrpt are emitted only when some checkbox or
		// radio column produced functions; otherwise the result is "".
		String tempScript = getFunctionEvent() + getImmedEvent();
		return (!StringTools.isBlankStr(tempScript)) ? "\r\n<script language=\"JavaScript\">\r\n"
				+ "<!--\r\n"
				+ tempScript
				+ getSelectAllScript() // 增加选择所有
				+ "\r\n"
				+ StringTools.ifNull(otherScrpt)
				+ "//-->\r\n"
				+ "</script>\r\n"
				: "";
	}

	/**
	 * 获取一列对应的删除功能的JavaScript
	 * 
	 * @param field
	 *            ListField
	 * @return String
	 */
	private String getDeleteFunction(ListField field) {
		String newFieldAlias = null;
		if (field == null)
			return "";
		// The generated function alerts when nothing is checked and asks for confirmation. It then
		// writes the column index and the joined ids into the frmDelByJob form, points that form
		// at deletebyquery.jsp and submits it. That form, with fields named fieldAlias and ids,
		// must exist in the page.
		newFieldAlias = field.getFieldAlias().replace('.', '_');
		StringBuffer sb = new StringBuffer();
		sb.append("\r\n\r\nfunction del_").append(newFieldAlias).append("_")
				.append(field.getIndex()).append("()\r\n{\r\n")
				.append("    ").append("var ids = get").append(newFieldAlias)
				.append("_").append(field.getIndex()).append("();\r\n\r\n")
				.append("    ").append("if(ids == \"\")\r\n    {\r\n").append(
						"        alert(\"请选择删除对象\");\r\n").append(
						"        return;\r\n    }\r\n").append("    ").append(
						"if(confirm(\"确认删除所选对象吗？\"))\r\n    {\r\n")
				.append("        document.").append(DELETE_FORM_NAME).append(
						".").append(DELETE_FIELD_ALIAS).append(".value =\"")
				.append(field.getIndex()).append("\";\r\n").append(
						"        document.").append(DELETE_FORM_NAME).append(
						".").append(DELETE_IDS).append(".value = ids;\r\n")
				.append("        document.").append(DELETE_FORM_NAME).append(
						".action = \"").append(DELCATION).append("\";\r\n")
				.append("        document.").append(DELETE_FORM_NAME).append(
						".submit();\r\n").append("    }\r\n").append("}\r\n");
		return sb.toString();
	}

	private String getSelectAllScript() {
		return isIncSelectAll ? SELECT_ALL_JAVASCRIPT : "";
	}
}
