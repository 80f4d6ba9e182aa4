/*
 * Constant values of the template engine: template kinds and use methods as single characters,
 * field access levels, control type names, edit action and table object codes, placeholder markers
 * substituted in generated output, value sources, validation names, query states, upload encodings
 * and control codes. It declares no methods; the byte array fields are built once, when the
 * interface is initialised.
 */
package net.sylaria.common;

public interface I_TemplateConstant {
	
	/**
	 * Template kinds are lower-case letters, while use methods are digit characters, so
	 * USE_METHOD_VIEW is the char '1' (code 49), not the int 1.
	 */
	public static final char TEMPLATE_TYPE_VIEW = 'v';
	public static final char TEMPLATE_TYPE_EDIT ='e';
	public static final char TEMPLATE_TYPE_QUERY='q';
	public static final char TEMPLATE_TYPE_FRAME='f';
	public static final char TEMPLATE_TYPE_MIXED ='m';
	public static final char TEMPLATE_TYPE_STATISTICS ='s';
	public static final char TEMPLATE_TYPE_EXECUTE = 'r';
	
	public static final char USE_METHOD_VIEW='1';
	public static final char USE_METHOD_EDIT='2';
	public static final char USE_METHOD_QUERY='3';
	
	/**
	 * Field access levels rise from hidden at 0 to writable at 2.
	 */
	public static final int FIELD_HIDDEN=0;
	public static final int FIELD_READONLY=1;
	public static final int FIELD_WRITE=2;
	
	public static final String CONTROL_TYPE_TEXT = "text";
	public static final String CONTROL_TYPE_TEXTAREA = "textarea";
	public static final String CONTROL_TYPE_SELECT = "select";
	public static final String CONTROL_TYPE_RADIO = "radio";
	public static final String CONTROL_TYPE_CHECKBOX = "checkbox";
	public static final String CONTROL_TYPE_HIDDEN = "hidden";
	public static final String CONTROL_TYPE_PASSWORD = "password";
	public static final String CONTROL_TYPE_FILE = "file";		//附件上传
	public static final String CONTROL_TYPE_UNKNOWN = "UNKNOWN";
	
	/**
	 * ACTION_TYPE_UNKNOWN is -1, outside the 0 to 2 range of the real actions.
	 */
	public final static int ACTION_TYPE_ADD           		    = 0;//编辑类型
   public final static int ACTION_TYPE_UPDATE         		    = 1;
   public final static int ACTION_TYPE_DELETE				    = 2;
   public final static int ACTION_TYPE_UNKNOWN			        = -1;
   
   /**
    * Table object codes are not consecutive: 0 to 4 for the base kinds, and 10 and 11 for the
    * compile variants.
    */
   public final static int TABLE_OBJECT_TYPE_ADD = 0;
   public final static int TABLE_OBJECT_TYPE_VIEW = 1;
   public final static int TABLE_OBJECT_TYPE_VIEW_COMPILE= 10;					//浏览compile   owerwrite_attr
   public final static int TABLE_OBJECT_TYPE_MIXED_COMPILE= 11;					//混合类型compile  owerwrite_attr
   public final static int TABLE_OBJECT_TYPE_UPDATE = 2;
   public final static int TABLE_OBJECT_TYPE_QUERY = 3;							//查询对象，查询模板使用
   public final static int TABLE_OBJECT_TYPE_SUBMIT = 4;							//外部表提交
   
   //替换系统定义区   模板引入模板功能
   public final static String REPLACE_CONTEXT_PAHT = "----REPLACE_CONTEXT_PAHT----";
   public final static String REPLACE_ITEM_QUERYSTRING = "----REPLACE_ITEM_QUERYSTRING----";	//替换成itemid=******的参数
   public final static String ADDITIONAL_FORM_ELEMENT= "----ADDITION_FORM_ELEMENT----";	//form 标签里边 后续的附加参数
   /**
    * V_ADDITIONAL_FORM_ELEMENT has no dashes and spells ADDITIONAL, unlike the marker string
    * ----ADDITION_FORM_ELEMENT---- before it.
    */
   public final static String V_ADDITIONAL_FORM_ELEMENT = "ADDITIONAL_FORM_ELEMENT";
   /**
    * These bytes come from String.getBytes() with the platform default charset; the markers are
    * ASCII, so in any ASCII-compatible charset each byte matches one character of the string form.
    */
   public final static byte[] BYTES_REPLACE_CONTEXT_PAHT= "----REPLACE_CONTEXT_PAHT----".getBytes();
   public final static byte[] BYTES_REPLACE_ITEM_QUERYSTRING= "----REPLACE_ITEM_QUERYSTRING----".getBytes();	//替换成itemid=******的参数
   public final static byte[] BYTES_ADDITIONAL_FORM_ELEMENT= "----ADDITION_FORM_ELEMENT----".getBytes();	//form 标签里边 后续的附加参数
   
   public final static String REPLACE_ICON = "----REPLACE_ICON_IMAGE_URL----";
   
   //临时替换系统定义区，隐藏起来
   public final static String CRLF_MARK = "--n--e--w--l--i--n--e--";
   /**
    * QUOTE_MARK follows the same pattern as CRLF_MARK, with each letter set off by two dashes.
    */
   public final static String QUOTE_MARK = "--q--u--o--t--e--";
   public final static String TEMP_ICON_URL = "sysadmin/templatedefine/images/icon";
   
   //缺省值设置
   public final static String FIELD_DEFUALT_LENGHT = "50";
   
   //表单子定义类型
   public final static String TABLE_TYPE_SESSION = "session";
   public final static String TABLE_TYPE_FORM = "form";
   
   //表单类型为session的字段值，取值来源
   public final static int FIELDVALUE_FROM_SESSION = 1;
   /**
    * Session field value sources use 1 and 2 for the session and form origins, while keep and
    * constant sit apart at 9 and 10.
    */
   public final static int FIELDVALUE_FROM_FORM = 2;
	public final static int FIELDVALUE_KEEP = 9; 			//字段值保持不变
	public final static int FIELDVALUE_CONSTANT = 10; 			//常量
	
	//验证函数
	public final static String CUSTOM_VALID_FUNCTION="other_Valid";
	/**
	 * Both custom validation names begin with other_Valid, so a prefix test on the first also
	 * matches the second.
	 */
	public final static String CUSTOM_VALID1_FUNCTION="other_ValidForSetting";
	public final static String CUSTOM_VALID_PARAM="mv_";
	
	public final static String QUERY_TYPE="query_type"; 
	/**
	 * Query states are distinct powers of two (1, 2, 4, 128), so several can be held together; for
	 * example normal plus no-field is 1 | 4 = 5.
	 */
	public static final int QUERY_STATE_NORMAL                  =1;						//normal query
	public static final int QUERY_STATE_HIDDEN                   =2;					//query is hidden
	public static final int QUERY_STATE_NOFIELD                  =4;					//have query oper but no field
	public static final int QUERY_HTML_ISSUE                     =128;
	
	//外部表提交方式
	public final static String POST_UPLOAD_MULTIPART="multipart/form-data";
	/**
	 * The int codes pair with the MIME strings by name: multipart/form-data is 1 and
	 * application/x-www-form-urlencoded is 0.
	 */
	public final static int INT_POST_UPLOAD_MULTIPART=1;
	public final static String POST_NORMAL="application/x-www-form-urlencoded";
	public final static int INT_POST_NORMAL=0;
	
	/**
	 * Query control codes skip 5 to 8; select is 9, textarea is 10 and file is 11.
	 */
	public final static int QUERY_CONTROL_TYPE_NONE = 0;
	public final static int QUERY_CONTROL_TYPE_RADIO = 1;
	public final static int QUERY_CONTROL_TYPE_CHECKBOX = 2;
	public final static int QUERY_CONTROL_TYPE_TEXT = 3;
	public final static int QUERY_CONTROL_TYPE_HIDDEN = 4;
	public final static int QUERY_CONTROL_TYPE_SELECT = 9;
	public final static int QUERY_CONTROL_TYPE_TEXTAREA = 10;
	public final static int QUERY_CONTROL_TYPE_FILE = 11;
	
	//模板执行脚本类型
	public final static int QUERY_EXECUTE_SCRIPT = 99;
	
	public final static int LINK_PARA_TYPE_TEMPLATE = 0;
	public final static int LINK_PARA_TYPE_ADDITIONAL = 1;
	
	//外部表提交方法
	public final static int ADD_METHOD_FILE = 1;
	public final static int ADD_METHOD_BOLB = 2;
	public final static int ADD_METHOD_ALL = 3;
	
	//模板传递参数值
	public final static String TEMPLATE_PARA_DELIMITER = "@@";	//参数分隔符
	
	//模板类型查看权限
	public final static String PERMIT_OBJECT = "per_smartform_permit";
}
