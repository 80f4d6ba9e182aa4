/*
 * Holds constants shared across the package: the default GBK content type and encoding, integer
 * codes for entity, permission, access, sharing, import and list-field-right kinds, and string
 * keys, page names and regular expressions. The interface declares no methods, so implementing
 * classes use these names without qualification.
 */
package net.sylaria.common;

/**
 * 公共常量
 */
public interface I_CommonConstant {

	/**
	 * The charset here matches DEFAULT_ENCODING, so changing one without the other would make them
	 * disagree.
	 */
	public static final String CONTENT_TYPE = "text/html; charset=GBK";

	public static final String DEFAULT_ENCODING = "GBK";

	public static final String DEFAULT_SYSTEMMARK = "smartcms";

	public static final String DEFAULT_DATE_FORMAT = "yyyy/MM/dd";
	// /////////////////////////////////////////////////////////////////////////
	// 实体类型
	public static final int ENTITY_USER = 1;// 用户

	public static final int ENTITY_ROLE = 2;// 角色

	public static final int ENTITY_ORGANIZATION = 3;// 机构

	/**
	 * The mixed type uses 99, apart from the single-type codes 1 to 3.
	 */
	public static final int ENTITY_MIXED = 99;// 混合

	// ////////////////////////////////////////////////////////////////////////
	// 权限类型
	public static final int PERMISSION_ADMIN = 1;// 管理

	public static final int PERMISSION_USAGE = 2;// 使用

	public static final int PERMISSION_SHARE = 3;// 共享

	// /////////////////////////////////////////////////////////////////////////

	public static final int ACCESS_PRIVATE = 0;// 私有

	public static final int ACCESS_PUBLIC = 1;// 公有

	///////////////////////////////////////////////////////////////////////////

	public static final int UNSHARED = 0;// 不共享

	public static final int SHARED = 1;// 共享

	/////////////////////////////////////////////////////////////////////////////////
	// 导入方式

	// 新增
	public static final int IMPORT_METHOD_ADD = 2;

	// 替换
	public static final int IMPORT_METHOD_REPLACE = 1;

	// 关联
	public static final int IMPORT_METHOD_RELATE = 4;

	// /////////////////////////////////////////////////////////////////////////

	public static final int LIST_FIELD_RIGHT_READ = 1;

	/**
	 * Read and link rights use separate codes, 1 and 2.
	 */
	public static final int LIST_FIELD_RIGHT_LINK = 2;

	// /////////////////////////////////////////////////////////////////////////
	public static final String FIELD_COLUMN_POSITION = "fieldPos";

	// /////////////////////////////////////////////////////////////////////////

	public static final String FORWARD_URL = "forward_url";

	public static final String BACK_URL = "back_url";

	public static final String JAVA_SCRIPT_CODE = "javascript";

	// ////////////////////////////////////////////////////////////////////////////////////////

	public static final String QUERY_CUSTOM_PARAMETER = "queryCustomPara";

	public static final String CUSTOM_FILE_SAVE_PATH = "_fileSavePath";

	public static final String AUTO_CLOSE_DIALOG = "autoclosedialog";

	public static final String REFRESH_OPENER = "refresh";

	public static final String CONFIRM = "yes";

	public static final String UPLOAD_FILE_SAVE_DIR = "upFileURLdefine";

	public static final String DEFAULT_ATTACHMENT = "Attachment_User";

	public static final String CALL_WINDOW = "clallwin";

	public static final String COMPONENT_NAME = "componentName";

	// ---------------------------------------------------------------------

	public static final String COMMON_CODE_PREFIX = "assistance";

	public static final String EDIT_FORM_PREFIX = "frm_Edit_";

	public static final String PAGE_DATA = "page_data";

	public static final String PAGE_NUMBER_CTRL_NAME = "currentPage";

	/**
	 * Requires '#' followed by exactly six hex digits in either case, for example "#1A2b3C". With
	 * String.matches the whole value must fit, while Matcher.find also accepts it inside longer
	 * text.
	 */
	public static final String REG_COLOR = "#[0-9a-fA-F]{6,6}";

	/**
	 * Matches dot-separated identifiers such as "a.b_c.D1". No segment may start with a digit, and
	 * '$' is not accepted.
	 */
	public static final String REG_FACTORY_CLASS = "[A-Za-z_][A-Za-z_0-9]*(\\.[A-Za-z_][A-Za-z_0-9]*)*";

	/**
	 * These three names, along with SHOW_BLOB_FIELD and SHOW_FILE_CONTENT below, all end in
	 * ".show".
	 */
	public static final String SHOW_BINARY_CONTENT = "showbinarycontent.show";

	public static final String SHOW_BLOB_FIELD = "showblofield.show";

	public static final String SHOW_FILE_CONTENT = "showfilecontent.show";
}
