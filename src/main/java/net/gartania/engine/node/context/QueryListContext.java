/*
 * Resolves template keys for one row of a list query while a list template renders. The ListObject
 * gives each column's field type, the ListResult holds the rows, and dataRows selects the current
 * row, so setListResult and setDataRows must be called before row keys such as "value:2" are read.
 * get dispatches on key prefixes to typed column values, links, dictionary names and option lists,
 * user attributes and the shared template context, then falls back to a local map. put writes
 * "L_n" keys into the current row and mirrors other keys into the template context. The local map
 * also caches dictionary lookups and rendered option lists for the life of the instance.
 */
package net.gartania.engine.node.context;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import net.gartania.db.CodeFactory;
import net.gartania.engine.ListObject;
import net.gartania.engine.ListResult;
import net.gartania.engine.common.I_TemplatePara;
import net.sylaria.common.EngineTools;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.Operator;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * <p>
 * 列表模板解析上下文
 * </p>
 * 
 */
public class QueryListContext implements Context {
	// 保存编码
	private static String saveEncoding = Configuration.getInstance()
			.getSaveEncoding();

	// 键值缓存
	private HashMap maps = new HashMap();

	/**
	 * Read from the session attribute "user_Info" only for request-type value objects; stays null
	 * otherwise, and "user:" keys then return null.
	 */
	private Operator op = null;
	private ListObject list = null;
	private ListResult result = null;
	private String encoding = Configuration.getInstance()
			.getContentEncoding();

	// 当前行索引
	private int dataRows = 0;
	// 请求对象
	I_ValuesObject request = null;
	// 数据库连接
	private Connection conn = null;
	// 模板参数
	private I_TemplatePara tempPara = null;

	// 创建
	public QueryListContext(ListObject list, I_ValuesObject request,
			I_TemplatePara tempPara) {
		// 设置登录信息
		if (request.getType() == I_ValuesObject.TYPE_REQUEST) {
			// The constructor calls request.getType, so request must not be null.
			this.op = (Operator) ((HttpServletRequest) request
					.getValueObject()).getSession().getAttribute("user_Info");
		}
		this.request = request;
		this.list = list;
		this.tempPara = tempPara;
	}

	/**
	 * 获取模板参数
	 * 
	 * @return 模板参数
	 */
	public I_TemplatePara getTempPara() {
		return this.tempPara;
	}

	/**
	 * 设置列表结果对象
	 * 
	 * @param result
	 *            列表结果对象
	 */
	public void setListResult(ListResult result) {
		this.result = result;
	}

	/**
	 * 获取列表结果对象
	 * 
	 * @return 列表结果对象
	 */
	public ListResult getListResult() {
		return this.result;
	}

	/**
	 * 设置相应的数据库连接
	 * 
	 * @param conn
	 *            Connection
	 */
	public void setConnection(Connection conn) {
		this.conn = conn;
	}

	/**
	 * 存入当前行数
	 * 
	 * @param dataRows
	 *            数据行数
	 */
	public void setDataRows(int dataRows) {
		this.dataRows = dataRows;
	}

	/**
	 * 存入值对
	 * 
	 * @param key
	 *            String
	 * @param value
	 *            Object
	 * @return Object
	 */
	public Object put(String key, Object value) {
		// 环境存入列表的值格式"L_数值"
		if (key.startsWith("L_")) {
			// For example "L_3" with at least four list columns stores String.valueOf(value) as
			// column 3's field value in the current row, so a null value becomes "null"; a
			// non-numeric suffix or an index past the column count falls through to the map.
			String indexName = key.substring(2);
			if (StringTools.isInteger(indexName)) {
				int index = Integer.parseInt(indexName);
				if (index < this.list.length()) {
					this.result.get(dataRows).get(index).setListFieldValue(
							String.valueOf(value));
					return null;
				}
			}
		}
		maps.put(key, value);
		try {
			if (tempPara == null) {
				return null;
			}
			// The return value is whatever the template context's put returns; without a template
			// parameter the value is kept only in the local map.
			return tempPara.getContext().put(key, value);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * 存入多个值
	 * 
	 * @param values
	 *            值集合
	 * @return Object
	 */
	public Object putAll(HashMap values) {
		// Unlike put, these entries are not copied into the template context and get no "L_"
		// handling.
		maps.putAll(values);
		return null;
	}

	/**
	 * 获取存于map内的值对
	 * 
	 * @param key
	 *            String
	 * @return Object
	 */
	public Object get(String key) {
		// 当前行的字段值
		if (key.startsWith("value:")) {
			// Column indexes are parsed with Integer.parseInt, so a non-numeric suffix here and in
			// the branches below throws NumberFormatException out of get.
			String indexName = key.substring(6);
			int index = Integer.parseInt(indexName);
			return getValue(index);
		}
		// 列表值
		if (key.startsWith("field:")) {
			String indexName = key.substring(6);
			int index = Integer.parseInt(indexName);
			return this.result.get(dataRows).get(index).getLinkInfo();
		}
		// 取列表域配置的连接地址
		if (key.startsWith("url:")) {
			String indexName = key.substring(4);
			int index = Integer.parseInt(indexName);
			return this.result.get(dataRows).get(index).getUrl();
		}
		if (key.startsWith("link:")) {
			String indexName = key.substring(5);
			int index = Integer.parseInt(indexName);
			return this.result.get(dataRows).get(index).getLinkInfo0();
		}
		if (key.startsWith("tvalue:")) {
			String indexName = key.substring(7);
			int index = Integer.parseInt(indexName);
			return getTextValue(index);
		}
		// 列表数据字典值
		if (key.startsWith("cname:")) {
			// The suffix has the form "alias/column", for example "cname:sex/3".
			String indexName = key.substring(6);
			return getNameByCodeValue(indexName);
		}
		// 列表字段对应的元素HTMLSelect
		if (key.startsWith("opsc:") || key.startsWith("opsn:")) {
			return getOptionsByCodeValue(key);
		}
		// 代码值对应的元素输出
		if (key.startsWith("code:")) {
			String indexName = key.substring(5);
			int index = Integer.parseInt(indexName);
			return this.result.get(dataRows).get(index).getCodeValue();
		}
		if (key.equals("temp_Id")) {
			return this.request.getParameter("temp_Id");
		}
		if (key.startsWith("user:")) {
			String indexName = key.substring(5);
			if (this.op != null) {
				return this.op.getAttribute(indexName);
			} else {
				return null;
			}
		}
		if (key.startsWith("contextPath")) {
			if (this.request != null
					&& this.request.getValueObject() instanceof HttpServletRequest) {
				return ((HttpServletRequest) this.request.getValueObject())
						.getContextPath();
			} else {
				return null;
			}
		}
		// Returns this object so a template can call its public helpers such as fullUrlEncoding or
		// replaceTag.
		if (key.equals("_o")) {
			return this;
		}
		// 模板引擎工具对象
		if (key.equalsIgnoreCase("tps")) {
			// Built once per context on first use and reused afterwards; requires tempPara to be
			// set.
			if (this.tools == null) {
				this.tools = new EngineTools(this.tempPara.getContext());
				this.tools.setType(1);
			}
			return this.tools;
		}
		// "F_" keys are read only from the template context and never from the local map.
		if (key.startsWith("F_")) {
			try {
				if (tempPara == null) {
					return null;
				}
				return tempPara.getContext().get(key);
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		}
		Object o = maps.get(key);
		// Missing keys give an empty string rather than null, so templates print nothing for them.
		return o == null ? "" : o;
	}

	public int getRowIndex() {
		return this.dataRows;
	}

	public int getCount() {
		// Returns 0 when no result has been set yet.
		return this.result == null ? 0 : this.result.length();
	}

	/**
	 * 取数据集中的所有可用的数据集键
	 * 
	 * @return Object[]
	 */
	public Object[] getKeys() {
		return maps.keySet().toArray();
	}

	/**
	 * 删除上下文中的键值
	 * 
	 * @param key
	 *            Object
	 */
	public void remove(Object key) {
		maps.remove(key);
	}

	/**
	 * 是否存在此键的值
	 * 
	 * @param key
	 *            Object
	 * @return boolean
	 */
	public boolean containsKey(Object key) {
		return true;
	}

	// 引擎工具
	private EngineTools tools = null;

	// 全串编码
	public String fullUrlEncoding(String s) throws Exception {
		StringBuffer sb = new StringBuffer();
		char c = ' ';
		for (int i = 0; i < s.length(); i++) {
			c = s.charAt(i);
			// Characters above 0xff are percent-encoded in the save encoding; a high surrogate
			// followed by a low surrogate is encoded as one pair so the whole code point is
			// converted. Characters up to 0xff pass unchanged except the eight reserved ones
			// below, so "a b?" becomes "a%20b%3F".
			if (c > 0xff) {
				int n = Character.isHighSurrogate(c) && i + 1 < s.length()
						&& Character.isLowSurrogate(s.charAt(i + 1)) ? 2 : 1;
				sb.append(URLEncoder.encode(s.substring(i, i + n),
						saveEncoding));
				// Skips the low surrogate already encoded; the loop increment then moves past the
				// pair.
				i += n - 1;
			} else {
				switch (c) {
				case '\u0020':
					sb.append("%20");
					break;
				case '?':
					sb.append("%3F");
					break;
				case '=':
					sb.append("%3D");
					break;
				case '&':
					sb.append("%26");
					break;
				case '#':
					sb.append("%23");
					break;
				case '+':
					sb.append("%2B");
					break;
				case '/':
					sb.append("%2F");
					break;
				case '%':
					sb.append("%25");
					break;
				default:
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	// 统一编码
	public String urlEncoding(String s) throws Exception {
		EngineTools engine = new EngineTools(this.tempPara.getContext());
		return engine.urlEncoding(s);
	}

	// 替换
	public String replace(String s, String key, String value) throws Exception {
		if (s == null || s.equals(""))
			return s;
		// String.replaceAll treats key as a regular expression and value as a replacement in which
		// $ and \ have meaning.
		return s.replaceAll(key, value);
	}

	// 特殊字符替换
	public String replaceTag(String s) throws Exception {
		if (s == null || s.equals(""))
			return s;
		return s.replaceAll("\"", "&quot;").replaceAll("<", "&lt;").replaceAll(
				">", "&gt;");
	}

	// 取列表值内容
	private Object getValue(int index) {
		// The column's declared type decides the result: for an integer column "1,234" becomes
		// Long 1234, for a float column "1,234.50" becomes BigDecimal 1234.50; text that still
		// does not parse throws NumberFormatException.
		int type = this.list.get(index).getFieldType();
		Object o = null;
		String value = this.result.get(dataRows).get(index).getOriginalValue();
		if (value == null || value.equals(""))
			return "";
		switch (type) {
		case I_DbConstant.TYPE_INT:
			if (value.indexOf(",") != -1) {
				value = value.replaceAll(",", "");
			}
			o = Long.valueOf(value);
			break;
		case I_DbConstant.TYPE_FLOAT:
			if (value.indexOf(",") != -1) {
				value = value.replaceAll(",", "");
			}
			o = new BigDecimal(value);
			break;
		default:
			o = value;
			break;
		}
		return o;
	}

	// 取元素列表
	private String getCodeOptions(String alias, int type) {
		// The cache key starts with the type, so "1str_Alias_sex" and "0str_Alias_sex" hold the
		// code-valued and name-valued lists separately. Each list starts with an empty option.
		String m = (String) maps.get(type + "str_Alias_" + alias);
		if (m == null) {
			LinkedHashMap map = getCodeMap(alias);
			if (map == null) {
				System.out.print("表单错误：[" + alias + "]对应的数据字典不存在");
				return null;
			}
			Iterator its = map.keySet().iterator();
			StringBuffer sb = new StringBuffer();
			sb.append("<option value=\"\"></option>");
			String _value, _name;
			while (its.hasNext()) {
				_value = (String) its.next();
				_name = (String) map.get(_value);
				sb.append("<option value=\"");
				if (type == 1) {
					sb.append(_value);
				} else {
					sb.append(_name);
				}
				sb.append("\">").append(_name).append("</option>");
			}
			m = sb.toString();
			maps.put(type + "str_Alias_" + alias, m);
		}
		return m;
	}

	// 取代码缓存
	private LinkedHashMap getCodeMap(String alias) {
		Object m = maps.get("Alias_" + alias);
		if (m == null) {
			CodeFactory fac = new CodeFactory(this.tempPara.getTemplate()
					.getTempConfig());
			fac.setConnection(conn);
			LinkedHashMap v = fac.getCodeMapBylias(alias);
			if (v == null) {
				// A dictionary that does not exist is cached as the string "1" so later calls skip
				// the database; the instanceof check below turns that marker into null.
				maps.put("Alias_" + alias, "1");
				m = "1";
			} else {
				maps.put("Alias_" + alias, v);
				m = v;
			}
		}
		if (m instanceof String)
			return null;
		else
			return (LinkedHashMap) m;
	}

	// 取用代码值找注释
	private Object getNameByCodeValue(String exp) {
		// "sex/3" splits into alias "sex" and column 3; an expression without "/" makes substring
		// throw StringIndexOutOfBoundsException.
		int pos = exp.indexOf("/");
		String alias = exp.substring(0, pos);
		// 得到代码集
		HashMap map = getCodeMap(alias);
		if (map == null) {
			System.out.print("表单错误：[" + exp + "]对应的数据字典不存在");
			return null;
		}
		String indexName = exp.substring(pos + 1);
		int index = Integer.parseInt(indexName);
		String value = String.valueOf(getValue(index));
		Object s = map.get(value);
		// A row value with no entry in the dictionary yields an empty string.
		return s == null ? "" : s;
	}

	// 用于输出ops标签 -- 用于代码
	private String getOptionsByCodeValue(String key) {
		// "opsc:sex/3" gives type 1, options valued by code; "opsn:" gives type 0, options valued
		// by display name.
		int type = key.substring(0, 4).equals("opsc") ? 1 : 0;
		String exp = key.substring(5);
		int pos = exp.indexOf("/");
		String alias = exp.substring(0, pos);
		String indexName = exp.substring(pos + 1);
		int index = Integer.parseInt(indexName);
		String value = String.valueOf(getValue(index));
		String m = getCodeOptions(alias, type);
		// 数据字典不存在
		if (m == null)
			return null;
		// Only the first option whose value attribute equals the row value gets " selected"; with
		// a row value of "2", ' value="2"' becomes ' value="2" selected'. An empty row value
		// selects the leading empty option. Quoting keeps regex characters in the value literal.
		return m.replaceFirst(Pattern.quote(" value=\"" + value + "\""),
				Matcher.quoteReplacement(" value=\"" + value + "\" selected"));
	}

	// 取得文本值
	private Object getTextValue(int index) {
		int type = this.list.get(index).getFieldType();
		Object o = null;
		String value = this.result.get(dataRows).get(index).getOriginalValue();
		// Only null maps to ""; an empty string passes to the switch, unlike getValue.
		if (value == null)
			return "";
		// Numeric columns return the raw text with any separators kept; other columns go through
		// StringTools.htmlText and are trimmed.
		switch (type) {
		case I_DbConstant.TYPE_INT:
		case I_DbConstant.TYPE_FLOAT:
			o = value;
			break;
		default:
			o = StringTools.htmlText(value).trim();
			break;
		}
		return o;
	}

	/**
	 * 设置环境编码
	 * 
	 * @param encoding
	 *            字符编码
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * 取环境内的编码
	 * 
	 * @return 字符编码
	 */
	public String getEnconding() {
		return this.encoding;
	}

	/**
	 * 获取请求值对象
	 * 
	 * @return 请求值对象
	 */
	public I_ValuesObject getRequestObject() {
		return this.request;
	}
}
