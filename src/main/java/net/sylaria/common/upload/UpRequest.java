/*
 * Holds the plain form fields of a multipart upload as raw bytes and decodes them to text only
 * when they are read, using the character set from setCharacterEncoding; each read decodes afresh.
 * It also keeps attributes in its own map and the URL query string, which is parsed on demand. As
 * an I_ValuesObject it lets callers read fields the same way as from a wrapped servlet request.
 */
package net.sylaria.common.upload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import net.sylaria.common.I_ValuesObject;

/**
 * <p>Description: 上传（multipart/form-data）请求中表单提交的普通字段，由 FileUpLoad 解析填入</p>
 */
public class UpRequest implements I_ValuesObject
{
	/** 字段名 -> 字段值（byte[]）列表，同名字段可出现多次 */
	private LinkedHashMap items = new LinkedHashMap();

	/**
	 * Attributes live only in this object, not in any servlet request.
	 */
	private HashMap attributes = new HashMap();

	/** Url地址中的queryString */
	private String queryString = null;

	/** 字段内容的字符集 */
	private String encoding = null;

	public UpRequest()
	{
	}

	/**
	 * 设置字段内容解码用的字符集
	 */
	public void setCharacterEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	/**
	 * 加入一个字段值，同名字段的值依次追加
	 */
	public void setRequestItem(String name, byte[] value)
	{
		// Keys keep the order in which each name first appeared, and values keep their arrival
		// order, so two fields named "a" give a list of two.
		ArrayList values = (ArrayList) items.get(name);
		if (values == null)
		{
			values = new ArrayList();
			items.put(name, values);
		}
		values.add(value);
	}

	public void setQuerystring(String queryString)
	{
		this.queryString = queryString;
	}

	public String getQueryString()
	{
		return queryString;
	}

	/**
	 * 从请求行参数（name=value&amp;...）中获取指定名称的参数值
	 */
	public String getQueryString(String name)
	{
		if (queryString == null || name == null)
		{
			return null;
		}
		// Values are returned as written, without URL decoding; the "name=" prefix keeps "ab=1"
		// from matching "a", and with a repeated name the first wins, so "a=1&a=2" gives "1".
		String[] pairs = queryString.split("&");
		for (int i = 0; i < pairs.length; i++)
		{
			if (pairs[i].startsWith(name + "="))
			{
				return pairs[i].substring(name.length() + 1);
			}
		}
		return null;
	}

	/**
	 * 字段的第一个值，无此字段时返回 null
	 */
	public String getParameter(String name)
	{
		String[] values = getParameterValues(name);
		// A name is stored only together with a value, so values[0] exists whenever values is not
		// null.
		return values == null ? null : values[0];
	}

	/**
	 * 字段的全部值（按提交顺序），无此字段时返回 null
	 */
	public String[] getParameterValues(String name)
	{
		ArrayList values = (ArrayList) items.get(name);
		if (values == null)
		{
			return null;
		}
		String[] result = new String[values.size()];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = decode((byte[]) values.get(i));
		}
		return result;
	}

	private String decode(byte[] b)
	{
		// A null value stored through setRequestItem reads back as an empty string.
		if (b == null)
		{
			return "";
		}
		try
		{
			// With no encoding set, or an unknown one, the platform's default charset is used.
			return encoding == null ? new String(b) : new String(b, encoding);
		}
		catch (java.io.UnsupportedEncodingException ex)
		{
			return new String(b);
		}
	}

	public Object getAttribute(String name)
	{
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value)
	{
		attributes.put(name, value);
	}

	/**
	 * 返回字段表（字段名 -> byte[] 值列表）
	 */
	public Object getValueObject()
	{
		// The map itself is returned, holding byte-array lists rather than decoded strings, so
		// changes to it show in later reads.
		return items;
	}

	public int getType()
	{
		return TYPE_UPLOAD;
	}
}
