/*
 * Rejects form submissions whose text contains a configured keyword. A static map, loaded once
 * from a global parameter, holds the keywords. execute scans character table fields and the posted
 * values of web editor components, and dealwithKeyword collects every hit into one shared buffer.
 * Finally execute throws a single exception that lists them all. addKeyword and clear change that
 * map at runtime for every instance.
 */
package net.belsanor;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.ComponentData;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.TemplateContext;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.util.GlobalParameter;

/**
 * 检查输入表单中的内容，如果有关键字，抛出错误，并且指出关键字
 */
public class KeywordFilterAction implements I_TemplateAction
{
	/**
	 * Each keyword is stored as both key and value, so adding a duplicate replaces the entry and
	 * the map keeps it once.
	 */
	private static HashMap keywords=new HashMap();

	static
	{
		//关键字取自全局参数keywords，以逗号分隔
		String words=GlobalParameter.getInstance().getParameter("keywords");
		// A missing parameter gives an empty array, leaving the map empty so every check passes;
		// blank items such as the middle one in "a,,b" are dropped and the rest are trimmed.
		for (String word : (words!=null ? words.split(",") : new String[0]))
			if (!word.trim().equals("")) addKeyword(word.trim());
	}

	/**
	 * 执行输入数据的检查，检查是否含有非法关键字。
	 */
	public int execute(TemplateContext context) throws Exception
	{
		TableObject[] tables=context.getTables();
		HttpServletRequest request=context.getRequest();
		FileUpLoad upload=context.getFileUpload();
		StringBuffer buf=new StringBuffer();
		if (tables!=null)
		{
			for (int i=0;i<tables.length;i++)
			{
				for(int j=0;j<tables[i].length();j++)
				{
					//检查该表单的表格控件
					TableField filed=tables[i].get(j);
					if (filed.getFieldType()==I_DbConstant.TYPE_CHAR || filed.getFieldType()==I_DbConstant.TYPE_LONGCHAR && !filed.isEmptyValue())
					{
						dealwithKeyword(filed.getFieldValue(),buf);
					}
				}
			}
		}
		Template template=context.getTemplate();
		Enumeration enums=template.getComponentIds();
		while (enums!=null && enums.hasMoreElements())
		{
			//检查页面中的编辑框
			ComponentData c=template.getComponent((String)enums.nextElement());
			if (c.getClassName().equals("net.gartania.engine.control.WebEditComponent"))
			{
				String name=c.getHtmlElement();
				String fieldValue=null;
				if (upload!=null)
				{
					// With a multipart upload the editor value is read from the upload's own
					// request, otherwise from the servlet request; either way the parameter name
					// is the element name prefixed with "txt_".
					fieldValue=upload.getRequest().getParameter("txt_"+name);
				}
				else
				{
					fieldValue=request.getParameter("txt_"+name);
				}
				if (fieldValue==null || fieldValue.trim().equals(""))
				{
					continue;
				}
				dealwithKeyword(fieldValue,buf);
			}
		}
		// Hits from all fields accumulate before this check, so one submission reports every
		// match, e.g. keywords "ab" and "cd" in the value "xabcd" give "[ ab cd]", in HashMap
		// iteration order.
		if (buf.length()>0)
		{
			//如果有关键字，则抛出异常，把包含的关键字信息放在异常的描述中。
			throw new Exception("输入内容中包含关键字["+buf.toString()+"]");
		}
		return 1;
	}
	
	/**
	 * 检测输入数据中是否包含关键字。如果有关键字，则到关键字列表对应的值的放到接受器中。
	 * @param value 检查的数据
	 * @param buf 接受器
	 */
	private String dealwithKeyword(String value,StringBuffer buf) throws Exception
	{
		Set keyset=keywords.keySet();
		Iterator keys=keyset.iterator();
		while (keys.hasNext())
		{
			//对每一个关键字进行检查
			String key=(String)keys.next();
			String keyword=(String)keywords.get(key);
			// Plain case-sensitive substring test; a keyword found in several fields is appended
			// once per field.
			if (value.indexOf(keyword)!=-1)
			{
				//如果输入值包含关键字，直接放到缓冲期
				buf.append(" "+keyword);
			}
		}
		return value;
	}
	
	//返回给前端的错误信息
	public String getErrorMessage()
	{
		return null;
	}
	
	/**
	 * 添加关键字
	 * @param keyword 关键字
	 */
	public synchronized static void addKeyword(String keyword)
	{
		//把关键字添加到列表中
		keywords.put(keyword,keyword);
	}
	
	/**
	 * 删除所有的关键字。
	 */
	public synchronized static void clear()
	{
		//移除所有的关键字
		Set keyset=keywords.keySet();
		// Copying the keys to an array first lets entries be removed without altering the set
		// being walked.
		Object[] keys=keyset.toArray();
		if (keys==null)
		{
			return;
		}
		for(int i=0;i<keys.length;i++)
		{
			keywords.remove(keys[i]);
		}
	}
}
