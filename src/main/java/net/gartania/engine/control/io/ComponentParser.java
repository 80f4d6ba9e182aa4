/*
 * Turns a template's component definition text into ComponentData objects and attribute maps, and
 * writes them back out as text. parseDefinition splits the text into blank-line-separated blocks
 * and reads five lines per block: bracketed name, type id, HTML element id, attribute line and tag
 * data. It keeps only blocks whose type id is known to ObjectCache. Kept components are stored by
 * element id in components and as [element, attribute map] pairs in compList, in load order.
 * Meanwhile setReference collects referenced query and page-unit ids into ';'-delimited buffers
 * and needViewConn is raised for some types. None of this state is cleared between calls, so
 * repeated parsing on one instance accumulates.
 */
package net.gartania.engine.control.io;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.gartania.engine.ComponentData;
import net.gartania.engine.cache.ObjectCache;
import net.zalrovia.manager.TemplateManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;

/**
 * <p>
 * Description:组件定义的解析类
 * </p>
 */
public class ComponentParser
{

	/**
	 * 请求中存在多个ID的分隔符
	 */
	private final static String DELIMITER = ";";

	/**
	 * 保存组件类型
	 * key=htmlElement,value=componentData
	 */
	private Hashtable components = null;

	/**
	 * 是否存在需要数据连接才能正常显示的组件
	 */
	private boolean needViewConn = false;

	/**
	 * 用于保存组件的列表,最终返回组件的定义描述
	 */
	private ArrayList compList = null;

	//下面两个集合用于在请求时将本页面需要单独请求的模板列出来
	/**
	 * 保存用户查询SQL语句的ID
	 * 字符格式为: ;ID1;ID2;ID3;
	 */
	private StringBuffer queryList = new StringBuffer(DELIMITER);

	/**
	 * 保存页面块的ID
	 * 字符格式为: ;ID1;ID2;ID3;
	 */
	private StringBuffer htmlUnit = new StringBuffer(DELIMITER);

	/**
	 * Raw definition text as passed to parseDefinition; updateComponentAttr rewrites it in place.
	 */
	private String defineString = null;

	/**
	 * Trims the shared buffer itself before splitting: ";q1;q2;" yields ["q1","q2"], while an
	 * empty list ";" yields one empty string.
	 */
	public String[] getQueryListId()
	{
		if (queryList.charAt(0) == ';')
		{
			queryList.deleteCharAt(0);
		}
		if (queryList.length() > 0 && queryList.charAt(queryList.length() - 1) == ';')
		{
			queryList.deleteCharAt(queryList.length() - 1);
		}
		return queryList.toString().toString().split(";");
	}

	/**
	 * Same trimming as getQueryListId, applied to the page-unit buffer.
	 */
	public String[] getHtmlUnitId()
	{
		if (htmlUnit.charAt(0) == ';')
		{
			htmlUnit.deleteCharAt(0);
		}
		if (htmlUnit.length() > 0 && htmlUnit.charAt(htmlUnit.length() - 1) == ';')
		{
			htmlUnit.deleteCharAt(htmlUnit.length() - 1);
		}
		return htmlUnit.toString().toString().split(";");
	}

	/**
	 * 解析组件的定义信息，保存到数组中
	 * 注意:初始化时传入的是英文的\r\n
	 * 
	 * 组件定义数据格式范例:
	 * 【查询链接】
	 * CLinkTag
	 * htmltag_id
	 * {"key0":"value","key1":"value","key3":"value","key4":"value"}
	 * <linkword></link>
	 * <const></const>
	 * <link></link>
	 * <endword></endword>
	 * 【查询链接】
	 * CLinkTag
	 * htmltag_id
	 * {"key0":"value","key1":"value","key3":"value","key4":"value"}
	 * <linkword></link>
	 * <const></const>
	 * <link></link>
	 * <endword></endword>
	 */
	public void parseDefinition(String componentDefine)
	{
		BufferedReader br = null;
		String[] arrComponent = null;
		ComponentData cd_Temp = null;

		// Stored before the blank check, so getDefineString returns the input even when nothing is
		// parsed.
		this.defineString = componentDefine;

		if (componentDefine == null || componentDefine.trim().equals(""))
		{
			return;
		}

		// Blocks must be separated by \r\n\r\n; text using only \n stays one block.
		arrComponent = componentDefine.split("\r\n\r\n");

		try
		{
			for (int i = 0; i < arrComponent.length; i++)
			{
				//组件名称,不能解析,是为了页面的一些显示
				String name = null;
				//组件的类型ID
				String id = null;
				//组件的ID
				String htmlElement = null;
				//组件的属性
				String attr = null;
				//组件的附加数据
				String tagData = null;

				br = new BufferedReader(new StringReader(arrComponent[i].trim()));
				//读取组件名称
				name = br.readLine();
				// Strips the surrounding brackets: "[Query link]" becomes "Query link". Names of
				// two characters or fewer are kept unchanged.
				if (name != null && name.length() > 2)
				{
					name = name.substring(1, name.length() - 1);
				}
				// Lines are positional, and any line missing at the end of a block reads as null.
				id = br.readLine();
				if (id == null)
				{
					id = "";
				}
				htmlElement = br.readLine();
				attr = br.readLine();
				tagData = br.readLine();
				if (attr != null)
				{
					//因为特殊字符替换，数据库中的换行变成了:--n--e--w--l--i--n--e--
					attr = attr.replaceAll("--n--e--w--l--i--n--e--", "\r\n");
				}
				if (tagData != null)
				{
					//因为特殊字符替换，数据库中的换行变成了:--n--e--w--l--i--n--e--
					tagData = tagData.replaceAll("--n--e--w--l--i--n--e--", "\r\n");
				}

				//关闭流
				br.close();
				//如果问题数据，继续处理
				if (htmlElement == null || id == null || htmlElement.trim().equals("") || id.trim().equals(""))
				{
					continue;
				}

				// The type must exist in ObjectCache with a non-null id; class name and type are
				// copied from that cached definition.
				cd_Temp = ObjectCache.getInstance().getComponentData(id);
				if (cd_Temp == null || (cd_Temp != null && cd_Temp.getId() == null))
				{
					//未找到组件定义，忽略
					continue;
				}
				ComponentData cd = new ComponentData(name, id, htmlElement, attr);
				cd.setClassName(cd_Temp.getClassName());
				cd.setType(cd_Temp.getType());

				// The collections are created lazily, so getComponents returns null until at least
				// one block is kept.
				if (components == null)
				{
					components = new Hashtable();
				}
				if (compList == null)
				{
					compList = new ArrayList();
				}
				if (tagData != null)
				{
					cd.setTagData(tagData);
				}
				//组件ID作为key
				components.put(htmlElement, cd);

				//数组中包含元组，保持组件加载的顺序
				Object values[] = new Object[2];
				// A repeated element id replaces the earlier entry in components, while compList
				// keeps both pairs.
				values[0] = htmlElement;
				//解析组件属性，放入LinkedHashMap中
				values[1] = parseAttribute(attr);
				//设置模板的引用关系
				setReference((LinkedHashMap) values[1], id);
				compList.add(values);

				//设置是否需要数据库连接
				if (cd_Temp.getType() != null && !cd_Temp.getType().trim().equals(""))
				{
					// Only two-character types whose second character is '1' or '3' set the flag:
					// "11" and "23" do, "12" and "1" do not.
					if (cd_Temp.getType().trim().length() == 2 && (cd_Temp.getType().charAt(1) == '1' || (cd_Temp.getType().charAt(1) == '3')))
					{
						needViewConn = true;
					}
				}
			}

		}
		catch (Exception ex)
		{
			// An exception stops the loop; components kept before it remain in the collections.
			ex.printStackTrace();
		}
	}

	/**
	 * 设置组件与本组件的公用关系
	 * 如果该类型的组件需要用到其他组件，加入
	 * 
	 * @param attrMap LinkedHashMap 组件属性对象
	 * @param componentId String 组件的类型t_id
	 */
	private void setReference(LinkedHashMap attrMap, String componentId)
	{
		Object attrValue = null;

		//数据列表,需要查询，需要页面块的公用信息
		if (componentId.equals("dList"))
		{
			attrValue = attrMap.get("listid");
			// The buffer starts with ';', so the ";id;" search also finds the first id; adding q2
			// to ";q1;" gives ";q1;q2;" and repeats are skipped. Keys are lower-case because
			// parseAttribute lower-cases them. dList registers listid, unitid and pagepara; unFt
			// registers listid and unitid; clist registers only listid; imenu and wflow register
			// only unitid.
			if (attrValue != null && queryList.indexOf(DELIMITER + attrValue + DELIMITER) == -1)
			{
				queryList.append(attrValue).append(DELIMITER);
			}
			attrValue = attrMap.get("unitid");
			if (attrValue != null && htmlUnit.indexOf(DELIMITER + attrValue + DELIMITER) == -1)
			{
				htmlUnit.append(attrValue).append(DELIMITER);
			}
			attrValue = attrMap.get("pagepara");
			if (attrValue != null && htmlUnit.indexOf(DELIMITER + attrValue + DELIMITER) == -1)
			{
				htmlUnit.append(attrValue).append(DELIMITER);
			}
		}
		//树型导航，需要用到页面块的公用信息
		else if (componentId.equals("imenu"))
		{
			attrValue = attrMap.get("unitid");
			if (attrValue != null && htmlUnit.indexOf(DELIMITER + attrValue + DELIMITER) == -1)
			{
				htmlUnit.append(attrValue).append(DELIMITER);
			}
		}
		//查询链接组件,关联到SQL语句
		else if (componentId.equals("clist"))
		{
			attrValue = attrMap.get("listid");
			if (attrValue != null && queryList.indexOf(DELIMITER + attrValue + DELIMITER) == -1)
			{
				queryList.append(attrValue).append(DELIMITER);
			}
		}
		//联动下拉框,关联到SQL语句以及具体的页面块
		else if (componentId.equals("unFt"))
		{
			attrValue = attrMap.get("listid");
			if (attrValue != null && queryList.indexOf(DELIMITER + attrValue + DELIMITER) == -1)
			{
				queryList.append(attrValue).append(DELIMITER);
			}
			attrValue = attrMap.get("unitid");
			if (attrValue != null && htmlUnit.indexOf(DELIMITER + attrValue + DELIMITER) == -1)
			{
				htmlUnit.append(attrValue).append(DELIMITER);
			}
		}
		else if (componentId.equals("wflow"))
		{
			attrValue = attrMap.get("unitid");
			if (attrValue != null && htmlUnit.indexOf(DELIMITER + attrValue + DELIMITER) == -1)
			{
				htmlUnit.append(attrValue).append(DELIMITER);
			}
		}
	}

	/**
	 * 更新组件的属性值
	 * @param type int 1-页面块ID,0-SQL语句ID
	 * @param orgValue String ID
	 * @param value String 新的ID
	 */
	public void updateComponentAttr(int type, String orgValue, String value)
	{
		//SQL语句ID
		if (type == 0)
		{
			// Requires parseDefinition to have set defineString. Keys match case-sensitively in
			// their camel-case form, and orgValue is a regular expression while '$' and '\' in
			// value are replacement syntax. For example, type 0 with "12" and "40" changes
			// "listId":"12" into "listId":"40".
			defineString = defineString.replaceAll("\"listId\":\"" + orgValue + "\"", "\"@_@listId\":\"" + value + "\"");
		}
		//页面块ID
		else if (type == 1)
		{
			defineString = defineString.replaceAll("\"unitId\":\"" + orgValue + "\"", "\"@_@unitId\":\"" + value + "\"");
			//公用页面
			defineString = defineString.replaceAll("\"pagePara\":\"" + orgValue + "\"", "\"@_@pagePara\":\"" + value + "\"");
		}
		defineString = defineString.replaceAll("@_@", "");
	}

	public String getDefineString()
	{
		return defineString;
	}

	/**
	 * 解析组件的属性，放入LinkedHashMap中
	 * 需要考虑的情况:
	 * 1.{"key0":"value","key1":"value","key3":"value","key4":"value"}
	 * 2.{"key0":"value","key1":"value","key3":"value","key4":"value"  
	 *     后续的行}
	 * 3.{"key0":"value","key1":"value","key2":"\"value2\"","key3":"value","key4":"value"}
	 * 
	 * 这里的方法可以精简，但是为了阅读方便，还是保持该种形式
	 * @param attrs String
	 * @return LinkedHashMap
	 */
	public LinkedHashMap parseAttribute(String attrs)
	{
		LinkedHashMap attrMap = null;
		String attrName = null;
		Matcher mc = null;
		//用于识别当前位置的状态
		int state = 0;
		//用于记录当前的指针位置
		int pointer = 0;
		String value = null;

		/**
		 * 定义识别各种情况的正则表达式
		 */
		//{"
		Pattern p1 = Pattern.compile("[\\{|\\,]\"$");
		//":  
		Pattern p2 = Pattern.compile(".*\":$");
		//:" 
		Pattern p3 = Pattern.compile(".*:\"$");
		//"[,|}]
		Pattern p4 = Pattern.compile(".*\"[\\,|\\}]$");

		if (attrs == null || attrs.equals(""))
		{
			return null;
		}

		// A character-by-character state machine. State 0 waits for `{"` or `,"`, state 1 reads
		// the key up to `":`, state 2 skips to `:"`, and state 3 reads the value up to `",` or
		// `"}`. Because matches() must cover the whole region from pointer, the next pair is only
		// found when its quote follows the comma directly; after a space, later pairs are skipped.
		// For {"A":"x","b":"\"y\""} the map is a=x and b=\"y\", with escapes kept as text.
		attrMap = new LinkedHashMap();
		for (int i = 0; i < attrs.length(); i++)
		{
			switch (state)
			{
			case (0):
				mc = p1.matcher(attrs.substring(pointer, i + 1));
				if (mc.matches())
				{
					state = 1;
					pointer = i + 1;
				}
				break;
			case (1):
				mc = p2.matcher(attrs.substring(pointer, i + 1));
				if (mc.matches())
				{
					state = 2;
					//记录属性的NAME属性
					attrName = attrs.substring(pointer, i - 1).toLowerCase();
					pointer = i;
				}
				break;
			case (2):
				mc = p3.matcher(attrs.substring(pointer, i + 1));
				if (mc.matches())
				{
					state = 3;
					pointer = i + 1;
				}
				break;
			case (3):
				mc = p4.matcher(attrs.substring(pointer, i + 1));
				if (mc.matches())
				{
					state = 0;
					//记录属性的VALUE
					value = fileterString(attrs.substring(pointer, i - 1));

					//空属性不保存
					if (!StringTools.isBlankStr(attrName) && !StringTools.isBlankStr(value))
					{
						attrMap.put(attrName, value);
					}
					pointer = i;
				}
				break;
			default:
				break;
			}
		}

		return attrMap;
	}

	/**
	 * 将组件信息生成定义的字符串形式
	 * 生成的组件定义格式为：
	 * [组件名称]
	 * t_id
	 * htmlElement
	 * {"key1":"value1","key2":"value2","key3":"value3",...}
	 * [tagdata]
	 * 组件之间以空行分隔
	 * @return 生成的定义字符串
	 */
	public String generateComponentDefine()
	{
		Iterator it = null;
		//用于保存每个key的值
		String temp = null;
		Set set = null;
		ComponentData componentData = null;
		//生成的字符串
		StringBuffer sb = new StringBuffer();

		// Returns an empty string when nothing was parsed.
		if (compList == null || compList.size() == 0)
		{
			return "";
		}
		//循环集合中的每个对象
		for (int i = 0; i < compList.size(); i++)
		{
			//保存一组
			Object v[] = (Object[]) compList.get(i);
			//组件属性信息
			LinkedHashMap attr = (LinkedHashMap) v[1];
			//根据key返回数据对象信息
			componentData = (ComponentData) components.get(v[0]);

			//第一个组件定义不需要空出一行
			if (i > 0)
			{
				// Components are separated by one blank line, which matches the split in
				// parseDefinition.
				sb.append("\r\n").append("\r\n");
			}
			//组件名称
			sb.append("[").append(componentData.getName()).append("]\r\n");
			//组件模板的ID
			sb.append(componentData.getId()).append("\r\n");
			//组件使用时的HTML ID
			sb.append(componentData.getHtmlElement()).append("\r\n");
			set = attr.keySet();

			it = set.iterator();
			//保存属性的左大括号
			sb.append("{");
			while (it.hasNext())
			{
				temp = (String) it.next();
				// Values are written exactly as stored, so escapes kept by parseAttribute survive
				// a round trip. Keys come out lower-cased, and an empty map gives {}.
				sb.append("\"").append(temp).append("\"").append(":").append("\"").
					append((String) attr.get(temp)).append("\"").append(",");
			}
			// Removes only the trailing comma left by the last pair.
			if (sb.charAt(sb.length() - 1) == ',')
			{
				sb.deleteCharAt(sb.length() - 1);
			}
			//保存属性的右大括号
			sb.append("}");
			//组件的附加数据
			if (!StringTools.isBlankStr(componentData.getTagData()))
			{
				// Tag data becomes a fifth line only when it is not blank.
				sb.append("\r\n").append(componentData.getTagData());
			}
		}
		return sb.toString();
	}

	/**
	 * 属性值的过滤入口，目前原样返回
	 * @param text String
	 * @return String
	 */
	private String fileterString(String text)
	{
		return text;
	}

	public Hashtable getComponents()
	{
		return components;
	}

	public boolean isNeedViewConn()
	{
		return needViewConn;
	}

	/**
	 * 读取模板的组件定义并解析
	 */
	public static void test2(int temp_Id)
	{
		String s = null;
		Connection conn = null;

		try
		{
			// Loads the stored definition for temp_Id with a pooled connection that is closed in
			// finally. If loading fails, s stays null and parseDefinition returns at once.
			TemplateManager tm = TemplateManager.getInstance();
			conn = ConnectionManager.getInstance().getConnection();
			tm.setConnection(conn);
			s = tm.getRelateResources(temp_Id).getComponentDefine();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			ConnectionManager.close(conn);
		}
		ComponentParser cp = new ComponentParser();
		cp.parseDefinition(s);
	}

	public static void main(String[] args) throws Exception
	{
	}
}
