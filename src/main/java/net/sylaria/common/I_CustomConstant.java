/*
 * Collects the codes and marker strings of custom template elements: integer kind codes, short
 * string markers, HTML unit kinds, loop start and end tokens, pagination variable names and list
 * variable names. It declares no methods, so a class reads these values by implementing the
 * interface or by a qualified reference.
 */
package net.sylaria.common;

public interface I_CustomConstant {

	/**
	 * Kind codes 0 to 7 are consecutive; the remaining kind codes jump to 99 and 100.
	 */
	public static final int CUSTOM_TYPE_HTML = 0;	//html片段
	public static final int CUSTOM_TYPE_PRE_BODY = 1;
	public static final int CUSTOM_TYPE_END_BODY = 2;
	public static final int CUSTOM_TYPE_END_HTML = 3;
	public static final int CUSTOM_TYPE_FIELD = 4;
	public static final int CUSTOM_TYPE_COMPONENT = 5;
	public static final int CUSTOM_TYPE_VARIABLE = 6;
	public static final int CUSTOM_TYPE_REPLACE = 7;

	public static final int CUSTOM_TYPE_NEXT = 99;								//流程跳转
	public static final int CUSTOM_TYPE_CONSTANT = 100;							//constant character
	public static final int CUSTOM_TYPE_PAGINATION = 100;

	/**
	 * The ^H, ^B, $B and $H markers differ only in their first character and last letter, so code
	 * telling them apart must compare both characters.
	 */
	public static final String STR_CUSTOM_TYPE_HTML = "^H";	//html片段
	public static final String STR_CUSTOM_TYPE_PRE_BODY = "^B";
	public static final String STR_CUSTOM_TYPE_END_BODY = "$B";
	public static final String STR_CUSTOM_TYPE_END_HTML = "$H";
	public static final String STR_CUSTOM_TYPE_FIELD = "F_";
	public static final String STR_CUSTOM_TYPE_NEXT = "NEXT";					//流程跳转
	public static final String STR_CUSTOM_TYPE_PAGINATION = "PAGE";
	public static final String STR_CUSTOM_TYPE_COMPONENT = "C_";
	public static final String STR_CUSTOM_TYPE_VARIABLE = "V_";
	public static final String STR_CUSTOM_TYPE_REPLACE = "S_";

	/**
	 * HTML unit kinds run from 1 to 5; none of them uses 0.
	 */
	public static final int HTML_UNIT_DATALIST = 1;
	public static final int HTML_UNIT_PAGINATION = 2;
	public static final int HTML_UNIT_UNFIXED_EDIT = 3;
	public static final int HTML_UNIT_ITEM = 4;
	public static final int HTML_WORKFLOW_TRANSITION = 5;

	/**
	 * Both loop tokens are mixed case, so a case-sensitive comparison must keep this exact
	 * spelling.
	 */
	public static final String LOOP_START_TOKEN="loopStart";
	public static final String LOOP_END_TOKEN="loopEnd";

	public static final String TotalRecord = "totalrecord";				//总记录数
	public static final String CurrentPage = "currentpage";				//当前页号
	public static final String TotalPage = "totalpage";					//总页数
	public static final String First = "first";							//首页链接
	public static final String Previous = "previous";					//前一页链接
	public static final String Next = "next";							//后一页链接
	public static final String Last = "last";							//尾页链接

	public static final String INPUT = "input";
	public static final String BUTTON = "button";

	public static final String FORMNAME="formname";						//列表处理模板标记

	/**
	 * VARIABLE_LIST_SEQUENCE is a prefix of VARIABLE_LIST_SEQUENCE_INT, so a prefix match on v_no
	 * also matches v_no_int.
	 */
	public static final String VARIABLE_LIST_SEQUENCE = "v_no";
	public static final String VARIABLE_LIST_SEQUENCE_INT = "v_no_int";
	public static final String VARIABLE_EDITROW = "v_editRow";
	public static final String VARIABLE_UNFIX_DELETE_ROW = "v_unfix_delete";
	public static final String VARIABLE_LIST_TITLE = "v_title";			//列表缺省编辑控件标题
	public static final String VARIABLE_LIST_ITEMID = "v_itemid";		//列表缺省编辑控件ID
}
