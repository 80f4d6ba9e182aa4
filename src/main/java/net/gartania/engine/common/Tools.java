/*
 * Static helpers for a template-driven form and list engine: they resolve field and row-condition
 * values from query strings, form parameters, session values and template context, render
 * pagination HTML from a token list, check role-based access, create action classes and fill their
 * bean properties from request parameters, and screen request parameters for keywords and angle
 * brackets. getExpression feeds getLimitCondition, getValueFromTemplatePara feeds
 * setQueryTableValues, checkKeyword backs isIncSQLKey and checkSQLAndHtmlAttack, and
 * checkParameter backs checkUrlQueryString and getValidRequest. The only state kept between calls
 * is two constant tables.
 */
package net.gartania.engine.common;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.gartania.engine.CommonTemplatePara;
import net.gartania.engine.ListField;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ListResult;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.gartania.engine.TemplateField;
import net.gartania.engine.control.DataListComponent;
import net.gartania.engine.manager.UserDataManager;
import net.gartania.engine.node.NodeUnit;
import net.gartania.engine.node.PaginationHtmlUnit;
import net.sylaria.common.I_CommonConstant;
import net.sylaria.common.I_CustomConstant;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.I_FetchValue;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.Operator;
import net.sylaria.common.PermissionValid;
import net.sylaria.common.exception.TemplateInitException;
import net.sylaria.common.exception.TemplateMessageException;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

public class Tools {
	/**
	 * Reads an alias value first from the "@@"-separated query string (alias match ignores case),
	 * and only when the alias is absent there falls back to template fields whose alias matches
	 * exactly (case-sensitive). Throws when neither source knows the alias.
	 */
	private static String getValueFromTemplatePara(String fieldAlis, I_TemplatePara para) throws Exception {
		String queryString = para.getQueryString();

		// Prefixing "@@" lets the first pair match at the start of the string while still
		// requiring a full alias, so "b.y=" cannot match inside "ab.y=".
		int pos = ("@@" + queryString).toLowerCase().indexOf("@@" + fieldAlis.toLowerCase() + "=");
		int pos1 = -1;
		String value = null;
		if (pos != -1) {
			// The match index in the prefixed string equals the alias start in the original, so
			// adding the alias length plus one skips "alias=". Example: query "a.x=1@@b.y='z'" and
			// alias "b.y" give index 7, pos 11, substring "'z'", and after quote stripping "z".
			pos = fieldAlis.length() + pos + 1;
			pos1 = queryString.indexOf("@@", pos);
			if (pos1 == -1) {
				value = queryString.substring(pos);
			} else if (pos1 > pos) {
				value = queryString.substring(pos, pos1);
			}
			if (value != null && value.startsWith("'") && value.endsWith("'")) {
				value = value.substring(1, value.length() - 1);
			}
			return value;
		} else {
			Template temp = null;
			temp = para.getTemplate();
			if (temp != null) {
				for (int i = 0; i < temp.length(); i++) {
					if (temp.get(i).getFieldAlias().equals(fieldAlis)) {
						// Template fields are read from the context under "F_" plus the form
						// control name; without a context the method can only fail.
						TemplateContext context = para.getContext();
						if (context != null) {
							return String.valueOf(context.get("F_" + temp.get(i).getFormCtrlName()));
						} else
							throw new Exception("系统错误，请将模板[ID:" + para.getTemplate().getTemp_Id() + "]设置为非绑定模式后重新编译");
					}
				}
			}
			throw new Exception("模板参数和字段中未包含" + fieldAlis);
		}
	}

	/**
	 * Fills result with values for template fields whose add alias has a "form." or "session."
	 * source, keyed by that add alias. getSession(false) is used so that no session is created
	 * here.
	 */
	public static void getInitResultNotFromField(Template template, I_ValuesObject request, Hashtable result) {
		TemplateField theField = null;
		HttpSession session = null;
		Hashtable virtualTable = new Hashtable();
		Object obj = request.getValueObject();
		if (request.getType() == I_ValuesObject.TYPE_REQUEST)
			session = ((HttpServletRequest) obj).getSession(false);
		for (int i = 0; i < template.length(); i++) {
			theField = template.get(i);
			String fieldAlias = theField.getFieldAlias().trim();
			String addFieldAlias = theField.getAddFieldAlias().trim();
			// Only the first field with a given add alias is handled; later duplicates are skipped
			// even if the first was skipped below.
			if (!virtualTable.containsKey(addFieldAlias)) {
				virtualTable.put(addFieldAlias, "");
			} else {
				continue;
			}
			int pos = addFieldAlias.indexOf(".");
			if (pos != -1) {//不是无名字段
				// Fields bound to a real add field (non-zero id) or lacking a control name or
				// alias are left out.
				if (theField.getAddField_Id() != 0)
					continue;
				if (theField.getFormCtrlName().equals("")
						|| addFieldAlias.equals("")
						|| fieldAlias.equals(""))
					continue;
				//#不在输入输出参数数组中的场合
				String dataFromType = addFieldAlias.substring(0, pos).toLowerCase();
				if (dataFromType.equals("form")) {
					String theValue = net.sylaria.util.StringTools.getFormValue(request, addFieldAlias);
					result.put(addFieldAlias, theValue);
				} else if (dataFromType.equals("session") && session != null) {
					String theValue = null;
					Operator user = (Operator) session.getAttribute("user_Info");
					if (user != null) {
						theValue = net.sylaria.util.StringTools.getSessionValue(
								(HttpServletRequest) obj, addFieldAlias);
						result.put(addFieldAlias, theValue);
					}
				}
			}
		}
	}

	/**
	 * Splits "alias.field" at the first dot, so "a.b.c" looks for field "b.c" in table "a". Only
	 * the first table with a matching alias is searched; null comes back when no table matches.
	 */
	public static TableField findTableField(TableObject[] tables, String fieldAlias) {
		if (tables == null || fieldAlias == null || fieldAlias.indexOf(".") == -1) {
			return null;
		} else {
			TableField field = null;
			int pos = fieldAlias.indexOf(".");
			String alias = fieldAlias.substring(0, pos);
			String fieldName = fieldAlias.substring(pos + 1);
			for (int i = 0; i < tables.length; i++) {
				if (tables[i].getAlias().equals(alias)) {
					field = tables[i].getFieldByName(fieldName);
					break;
				}
			}
			return field;
		}
	}

	// 获取数据行域条件表达式
	public static String getLimitCondition(Template template, I_ValuesObject request, boolean isNeedFullValue, int temp_Id)
			throws Exception {
		// Each CRLF-separated input parameter line becomes one condition through getExpression,
		// and the non-null ones are joined with "@@". Example: lines "a.id=session.uid" and
		// "b.x=$form.code", with session value 42 and form value ABC, give "a.id=42@@b.x='ABC'".
		// Returns null when no line yields a condition.
		String[] temp = null;
		StringBuffer exp = null;// 表达式
		if (!StringTools.isBlankStr(template.getInputParameter())) {
			temp = template.getInputParameter().split("\r\n");
			for (int i = 0; i < temp.length; i++) {
				String theExp = getExpression(request, temp[i], isNeedFullValue, temp_Id);
				if (theExp != null) {
					if (exp == null)
						exp = new StringBuffer();
					if (exp.length() > 0)
						exp.append("@@");
					exp.append(theExp);
				}
			}
		}
		return exp == null ? null : exp.toString();
	}

	/**
	 * Same as the two-argument form with isPost false.
	 */
	public static I_TemplatePara getTemplatePara(Template tamplate) {
		return getTemplatePara(tamplate, false);
	}

	public static I_TemplatePara getTemplatePara(Template tamplate, boolean isPost) {
		CommonTemplatePara para = new CommonTemplatePara(tamplate);
		para.setPost(isPost);
		return para;
	}

	/*
	 * 检查权限设置表达式是否合法，如果包含'$'说明字符串格式的权限，则右边的值添单引号
	 * @param value 权限表达式不能为NULL或空串
	 */
	private static String getExpression(I_ValuesObject request, String value, boolean isNeedFullValue, int temp_Id)
			throws Exception {
		// A "$" marks a string-typed condition: the text before it is kept as the left side and
		// the text after it is the value source. Without "$", the left side runs up to and
		// including the first "=", and a line with no "=" gets an empty left side.
		int pos = 0;
		boolean debug = Configuration.getInstance().isDebug();
		String parseExpression = null;
		boolean isCharacter = false;
		String fieldStr = null;
		String valueStr = null;
		// 对于包含'$'的表达式认为条件是字符串
		if (value.indexOf("$") != -1) {
			isCharacter = true;
			pos = value.indexOf("$");
			fieldStr = value.substring(0, pos);
			valueStr = value.substring(pos + 1);
		} else {
			pos = value.indexOf("=");
			fieldStr = value.substring(0, pos + 1);
		}

		// A "session." reference is looked up only when the values object wraps a servlet request;
		// otherwise the literal reference text stays in valueStr.
		if (value.indexOf("session.") != -1) {
			pos = value.indexOf("session.");
			if (valueStr == null) {
				valueStr = value.substring(pos);
			}
			if (request.getType() == I_ValuesObject.TYPE_REQUEST) {
				valueStr = StringTools.getSessionValue((HttpServletRequest) request.getValueObject(), valueStr);
			}
			// With isNeedFullValue a blank session value is an error; otherwise a null value
			// simply produces no condition.
			if (isNeedFullValue && StringTools.isBlankStr(valueStr)) {
				throw new Exception("未能从会话[" + value.substring(pos) + "]获得行权限值");
			} else if (isCharacter) {
				if (valueStr != null)
					parseExpression = fieldStr + "'" + valueStr + "'";
			} else {
				// Numeric conditions are written unquoted, so a value that is not numeric is
				// rejected rather than placed into the expression.
				if (!StringTools.isNumeric(valueStr)) {
					throw new Exception("模板[ID号:" + temp_Id + "],[" + value + "]条件表达式值类型非数值");
				}
				if (valueStr != null)
					parseExpression = fieldStr + valueStr;
			}
			if (debug) {
				if (valueStr == null) {
					System.out.println("Log:[" + value.substring(pos) + "]返回值为空");
				} else {
					System.out.println("Log:[" + value.substring(pos) + "]返回值为：" + valueStr);
				}
			}
		} else if (value.indexOf("form.") != -1) {
			pos = value.indexOf("form.");
			if (valueStr == null) {
				valueStr = value.substring(pos);
			}
			// String values from the form are quoted, and any value holding ";", "'" or "\" is
			// refused before quoting.
			if (isCharacter) {
				valueStr = StringTools.getFormValue(request, valueStr);
				if (isNeedFullValue && StringTools.isBlankStr(valueStr)) {
					throw new Exception("未能从[" + value.substring(pos) + "]获得行权限值");
				}
				if(valueStr!=null&&(valueStr.indexOf(";")!=-1||valueStr.indexOf("'")!=-1||valueStr.indexOf("\\")!=-1)){
					throw new TemplateMessageException("参数中包含'和;等特殊字符");
				}
				if (valueStr != null)
					parseExpression = fieldStr + "'" + valueStr + "'";
			} else {
				// In the numeric branch the numeric check runs before the blank check, the reverse
				// of the string branch.
				valueStr = StringTools.getFormValue(request, valueStr);
				if (!StringTools.isNumeric(valueStr)) {
					throw new Exception("[" + value + "]条件表达式值类型非数值");
				}
				if (isNeedFullValue && StringTools.isBlankStr(valueStr)) {
					throw new Exception("未能从[" + value.substring(pos) + "]获得行权限值");
				}
				if (valueStr != null)
					parseExpression = fieldStr + valueStr;
			}
		} else {
			// With no session or form source the line is literal: "a.type=$X" becomes
			// "a.type='X'", and a line without "$" is returned unchanged.
			if (isCharacter) {
				parseExpression = fieldStr + "'" + valueStr + "'";
			} else {
				parseExpression = value;
			}
		}
		return parseExpression;
	}

	/**
	 * Builds "name=value" pairs joined by "&" in the order getParameterNames gives, using only the
	 * first value of each name and no URL encoding. When isAll is false the temp_Id, querystring
	 * and edittype parameters are left out.
	 */
	public static String getQueryString(HttpServletRequest request,boolean isAll) {
		Enumeration enums = request.getParameterNames();
		StringBuffer queryStringBuf = new StringBuffer();
		while (enums.hasMoreElements()) {
			String pName = (String) enums.nextElement();
			if(!isAll&&(pName.equals("temp_Id")
					||pName.equals("querystring")
					||pName.equals("edittype"))){
				continue;
			}
			if (queryStringBuf.length() > 0)
				queryStringBuf.append("&");
			queryStringBuf.append(pName + "=" + request.getParameter(pName));
		}
		return queryStringBuf.toString();
	}
	public static String getQueryString(HttpServletRequest request){
		return getQueryString(request,true);
	}
	public static String showPagination(ListResult listResult, ListObjectPara para, PaginationHtmlUnit pagination,String formName,String action) {
		return showPagination(listResult,para,pagination,formName,action,null);
	}

	/**
	 * Walks the pagination tokens, copying HTML tokens as they are and replacing named tokens with
	 * counts, the form name or goPage anchors. Each opening token and its "$" closing token test
	 * the same condition, so an anchor is opened only when it is also closed. Example: current
	 * page 1 of 3 omits the first and previous links, and next and last point to pages 2 and 3.
	 * Unknown token names produce nothing.
	 */
	public static String showPagination(ListResult listResult, ListObjectPara para, PaginationHtmlUnit pagination, String formName,String action,String elements) {
		StringBuffer content = new StringBuffer();
		ArrayList token = null;
		// The current page comes from para while the totals come from listResult.
		int pageNo = para.getCurrentPage();
		token = pagination.getToken();
		for (int i = 0; i < token.size(); i++) {
			NodeUnit node = (NodeUnit) token.get(i);
			if (node.getType() == I_CustomConstant.CUSTOM_TYPE_HTML) {// 文字叙述
				content.append(node.getValue());
			} else {
				String tokeName = node.getValue();
				if (tokeName.equalsIgnoreCase("totalrecord")) {// 总条数
					content.append(listResult.getTotalRecord());
				} else if (tokeName.equalsIgnoreCase("currentpage")) {// 当前页
					content.append(listResult.getCurrentPage());
				} else if (tokeName.equalsIgnoreCase("totalpage")) {
					content.append(listResult.getTotalPage());
				} else if (tokeName.equalsIgnoreCase("first")) {// 首页
					if (pageNo != 1)
						content.append("<a href=\"javascript:goPage('").append(formName).append("',1);\">");
				} else if (tokeName.equalsIgnoreCase("first$")) {// 末尾
					if (pageNo != 1)
						content.append("</a>");
				} else if (tokeName.equalsIgnoreCase("previous")) {// 上一页
					if (pageNo > 1)
						content.append("<a href=\"javascript:goPage('").append(formName).append("',").append(pageNo - 1).append(");\">");
				} else if (tokeName.equalsIgnoreCase("previous$")) {// 末尾
					if (pageNo > 1)
						content.append("</a>");
				} else if (tokeName.equalsIgnoreCase("next")) {// 下一页
					if (pageNo < listResult.getTotalPage())
						content.append("<a href=\"javascript:goPage('").append(formName).append("',").append(pageNo + 1).append(");\">");
				} else if (tokeName.equalsIgnoreCase("next$")) {// 末尾
					if (pageNo < listResult.getTotalPage())
						content.append("</a>");
				} else if (tokeName.equalsIgnoreCase("last")) {// 末页
					if (pageNo < listResult.getTotalPage())
						content.append("<a href=\"javascript:goPage('").append(formName).append("',").append(listResult.getTotalPage()).append(");\">");
				} else if (tokeName.equalsIgnoreCase("last$")) {// 末尾
					if (pageNo < listResult.getTotalPage())
						content.append("</a>");
				} else if (tokeName.equalsIgnoreCase("formname")) {//FormName
					content.append(formName);
				}
			}
		}
		return content.toString();
	}

	/**
	 * Denies access when the session has no "user_Info" operator or the type is neither read nor
	 * link, grants it when the chosen role list is blank, and otherwise leaves the decision to
	 * PermissionValid using the given connection. getSession() here creates a session if none
	 * exists.
	 */
	public static boolean isAccessByExpression(ListField listElement, HttpServletRequest request, int type, Connection conn) {
		Operator opt = null;
		String roleIds = null;
		opt = (Operator) request.getSession().getAttribute("user_Info");
		if (opt == null) {
			return false;
		}
		if (type == I_CommonConstant.LIST_FIELD_RIGHT_READ) {
			roleIds = listElement.getRoleId();
		} else if (type == I_CommonConstant.LIST_FIELD_RIGHT_LINK) {
			roleIds = listElement.getLinkRoleId();
		} else {
			return false;
		}
		if ((roleIds == null || roleIds.trim().equals(""))) {
			return true;
		}
		PermissionValid valid = new PermissionValid(request, null);
		valid.setConection(conn);
		return valid.isValidAccess(roleIds);
	}
    public static Object getRequestObject(HttpServletRequest request,String attrName){
    	return request.getAttribute(attrName);
    }
	public static void setRequestObject(HttpServletRequest request,String attrName,Object object){
		request.setAttribute(attrName,object);
	}
	/**
	 * Sets each table field's value from its default value, choosing the source by the default's
	 * form: "in" operators and plain or numeric defaults are used literally, "session." and
	 * "form." read the request, "FORM." reads the left template's form value, "$name" asks
	 * fetchValue, and other dotted text comes from the template parameters unless para is a post.
	 * A null default reaches startsWith and throws unless the operator is "in".
	 */
	public static void setQueryTableValues(I_ValuesObject request, I_TemplatePara para, TableObject[] itemTables, I_FetchValue fetchValue)
			throws Exception {
		TableField theField = null;
		String defaultValue = null;
		if (itemTables != null) {
			for (int i = 0; i < itemTables.length; i++) {
				for (int j = 0; j < itemTables[i].length(); j++) {
					theField = itemTables[i].get(j);
					defaultValue = theField.getDefaultValue();
					if (theField.getOperator().equals("in")) {
						theField.setFieldValue(defaultValue);
					} else if (defaultValue.startsWith("session.")) {
						// defaultValue=session.user_id
						if (request.getType() != I_ValuesObject.TYPE_REQUEST) {
							// This return ends the whole method, so fields in this and all later
							// tables keep their earlier values.
							return;
						} else {
							Object obj = request.getValueObject();
							theField.setFieldValue(net.sylaria.util.StringTools.getSessionValue((HttpServletRequest) obj, defaultValue));
						}
					} else if (defaultValue.startsWith("form.")) {
						theField.setFieldValue(net.sylaria.util.StringTools.getFormValue(request, defaultValue));
					} else if (defaultValue.startsWith("FORM.")) {// 左模板字段值
						defaultValue = defaultValue.substring(1);
						String _v = net.sylaria.util.StringTools.getFormValue(request, defaultValue);
						// For a DataListComponent an empty value is replaced, "-999999999" for
						// numeric and integer fields and a generated boundary string for char
						// fields; other field types keep the empty value.
						if ((_v == null || _v.equals(""))
								&& fetchValue instanceof DataListComponent) {
							if (theField.getFieldType() == I_DbConstant.TYPE_NUMERIC
									|| theField.getFieldType() == I_DbConstant.TYPE_INT) {
								_v = "-999999999";
							} else if (theField.getFieldType() == I_DbConstant.TYPE_CHAR) {
								_v = net.sylaria.util.StringTools.generateBoundary();
							}
						}
						theField.setFieldValue(_v);
					} else if (defaultValue.startsWith("$") && fetchValue != null) {
						theField.setFieldValue(fetchValue.getVariableValue(defaultValue.substring(1)));
					} else if (defaultValue.indexOf(".") != -1 && !net.sylaria.util.StringTools.isNumeric(defaultValue)) {
						if (para.isPost()) {
							theField.setFieldValue(defaultValue);
						} else {
							// 从模板参数或模板字段中取值
							String tp = getValueFromTemplatePara(defaultValue, para);
							if ((tp == null || tp.equals(""))
									&& fetchValue instanceof DataListComponent) {
								if (theField.getFieldType() == I_DbConstant.TYPE_NUMERIC
										|| theField.getFieldType() == I_DbConstant.TYPE_INT) {
									tp = "-999999999";
								} else if (theField.getFieldType() == I_DbConstant.TYPE_CHAR) {
									tp = net.sylaria.util.StringTools.generateBoundary();
								}
							}
							theField.setFieldValue(tp);
						}
					} else if (defaultValue.indexOf(".") == -1 || net.sylaria.util.StringTools.isNumeric(defaultValue)) {
						theField.setFieldValue(net.sylaria.util.StringTools.ifNull(defaultValue));
					} 
				}
			}
		}
	}
	/**
	 * Creates the action through its no-argument constructor. For the before-submit and after-show
	 * types with a request, each writable bean property (Object's own excluded) is set from the
	 * parameter "_" plus its name, converted to String or the matching primitive. Example: an int
	 * property "count" with "_count=12" gets setCount(12), while "_count=abc" is skipped; values
	 * of other types are never set.
	 */
	public static 	I_TemplateAction getTemplateAction(HttpServletRequest request,String className,int actionType)throws Exception{
		I_TemplateAction	action=(I_TemplateAction)Class.forName(className).newInstance();
		if(request!=null&&(actionType==I_TemplateAction.ACTION_BEFORE_SUBMIT||actionType==I_TemplateAction.ACTION_AFTER_TEMPLATE_SHOW)){
			BeanInfo bean=Introspector.getBeanInfo(action.getClass(),Object.class);
			PropertyDescriptor[] props=bean.getPropertyDescriptors();
			for(int i=0;i<props.length;i++){
				Method method=props[i].getWriteMethod();
				String value=null;
				if(method!=null&&(value=request.getParameter("_"+props[i].getName()))!=null){
					Class[] paras=method.getParameterTypes();
					if(paras!=null){
						// A bean write method takes exactly one parameter, so its first parameter
						// type decides the conversion.
						String name=paras[0].getName();
						Object o=null;
						if(name.equals("java.lang.String")){
							o=value;
						}else if(name.equals("int")){
							if(StringTools.isInteger(value)){
								o=new Integer(value);
							}
						}else if(name.equals("long")){
							if(StringTools.isInteger(value)){
								o=new Long(value);
							}
						}else if(name.equals("short")){
							if(StringTools.isInteger(value)){
								o=new Short(value);
							}
						}else if(name.equals("float")){
							if(StringTools.isNumeric(value)){
								o=new Float(value);
							}
						}else if(name.equals("double")){
							if(StringTools.isNumeric(value)){
								o=new Double(value);
							}
						}else if(name.equals("byte")){
							if(StringTools.isInteger(value)){
								o=new Byte(value);
							}
						}else if(name.equals("char")){
							if(value.length()==1){
								o=new Character(value.charAt(0));
							}
						}else if(name.equals("boolean")){
							if(value.length()>0){
								o=new Boolean(value);
							}
						}
						if(o!=null){
							method.invoke(action,new Object[]{o});
						}
					}
				}
			}
			
		}
		return action;
	}
	/**
	 * Entries are lower-case and carry spaces or quotes so that words such as "selection" or
	 * "order" do not match "select " or " or ".
	 */
	private static final String[] forbidKeyword={"select ","drop ","update ","truncate ","insert ","delete ","create ","'or "," or ","'and "," and "};
	/**
	 * Matches any value that contains a "<" or ">" character.
	 */
	private static final String HTMLTAG="(.*\\<.*)|(.*\\>.*)";
	/**
	 * Lower-cases the value and throws on the first forbidden substring; null or empty values
	 * pass. Example: "1 or 1=1" contains " or " and is rejected.
	 */
	public static void checkKeyword(String param)throws Exception{
		if(param==null||param.equals("")){
			return;
		}
		String para=param.toLowerCase();
		for(int i=0;i<forbidKeyword.length;i++){
			if(para.indexOf(forbidKeyword[i])!=-1){
				if(i==2&&forbidKeyword[i+1].equals(">")){
					i++;
					continue;
				}
				System.out.println("表单安全问题：非法的参数调用,"+para);
				throw new TemplateInitException("非法的参数调用");
			}
		}
	}
   /**
    * Returns true when any parameter value fails checkKeyword; any exception from that check
    * counts as a hit.
    */
   public static boolean isIncSQLKey(HttpServletRequest request){
	   Enumeration enums=request.getParameterNames();
	   try{
	   while(enums.hasMoreElements()){
		   String name=(String)enums.nextElement();
		   String value=request.getParameter(name);
		   checkKeyword(value);
	   }
	   return false;
	   }catch(Exception ex){
		   return true;
	   }
   }
	/**
	 * Each parameter is checked for keywords first and for angle brackets second, and the first
	 * failure ends the scan by throwing.
	 */
	public static void checkSQLAndHtmlAttack(HttpServletRequest request) throws Exception {
		Enumeration enums = request.getParameterNames();
		while (enums.hasMoreElements()) {
			String name = (String) enums.nextElement();
			String value = request.getParameter(name);
			checkKeyword(value);
			if (Pattern.matches(HTMLTAG, value)) {
				throw new TemplateInitException("参数访问安全性限制");
			}
		}
	}
	/**
	 * Only the angle-bracket pattern is applied here; keywords are not checked.
	 */
	public static void checkParameter(HttpServletRequest request) throws TemplateMessageException{
		Enumeration enums = request.getParameterNames();
		while (enums.hasMoreElements()) {
			String name = (String) enums.nextElement();
			String value = request.getParameter(name);
			if (Pattern.matches(HTMLTAG, value)) {
				System.out.println("表单运行警告，包含不安全参数："+value);
				throw new TemplateMessageException("参数访问安全性限制");
			}
		}
	}
	/**
	 * Returns null for an accepted request and the exception message otherwise.
	 */
	public static String getValidRequest(HttpServletRequest request){
		try{
			checkUrlQueryString(request);
			return null;
		}catch(Exception ex){
			return ex.getMessage();
		}
	}
	/**
	 * For POST only the raw URL query string is checked, split on "&", and body parameters are not
	 * looked at; other methods check every parameter through checkParameter.
	 */
	public static void checkUrlQueryString(HttpServletRequest request) throws TemplateMessageException{
		if(request.getMethod().equals("POST")){
			String qStr=request.getQueryString();
			if(qStr!=null&&!"".equals(qStr)){
				String[] temp=qStr.split("&");
				for(int i=0;i<temp.length;i++){
					if(Pattern.matches(HTMLTAG,temp[i])){
						System.out.println("表单运行警告，包含不安全参数："+temp[i]);
						throw new TemplateMessageException("参数访问安全性限制");
					}
				}
				
			}
		}else{
			checkParameter(request);
		}
	}
	/**
	 * Prints every request header name and value to standard output.
	 */
	private static void testPrintHeaders(HttpServletRequest request){
		Enumeration hds=request.getHeaderNames();
		while(hds.hasMoreElements()){
			String n=(String)hds.nextElement();
			System.out.println(n+":"+request.getHeader(n));
		}
	}
	/**
	 * Accepts the request only when the referer starts with its own scheme's "://" followed by
	 * this server, port and context path. The port is omitted when it is the scheme default (443
	 * for https, 80 otherwise), and a trailing "/" is ensured, so host on port 8080 with context
	 * "/app" needs "://host:8080/app/", while a root context gives "://host:8080/". Requiring the
	 * match at the first "://" rejects referers that hold the text only later on.
	 */
	public static boolean validPostUrl(HttpServletRequest request){
	   String referer=request.getHeader("referer");
	   if(referer==null){
		   return false;
	   }
	   String url="://"+request.getServerName()+(request.getServerPort()==("https".equalsIgnoreCase(request.getScheme())?443:80)?"":":"+request.getServerPort())+request.getContextPath()+(request.getContextPath().endsWith("/")?"":"/");
	   return referer.indexOf(url)!=-1&&referer.indexOf(url)==referer.indexOf("://");
	}
	/**
	 * Hands the context's tables to the template's user data manager; the connection must be set
	 * before saveUserData is called.
	 */
	public static void saveFormData(TemplateContext context) throws Exception{
		TableObject[] tables=context.getTables();
		Connection conn=context.getConn();
		UserDataManager um=UserDataManager.getInsByTemplate(context.getTemplate());
		um.setConnection(conn);
		um.saveUserData(tables,context.getTemplate(),new Vector());
		
	}
}
