/*
 * Reads CSV text record by record from a Reader, using one pushed-back character to look ahead
 * after a quote or a carriage return. readHeaders reads the first record and keeps it as the
 * headers, and each later readRecord replaces the values that get returns. An out-of-range index
 * gives "" instead of failing.
 */
package net.sylaria.util;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

/**
 * <p>Description: CSV 文本读取（逗号分隔，双引号包围的值中可含逗号、换行，"" 表示一个双引号），
 * 供 CsvImportToDb 读取列头和数据行</p>
 */
public class CsvReader
{
	private Reader reader = null;

	private String[] headers = new String[0];

	private String[] values = new String[0];

	/** 预读的一个字符，-2 表示没有 */
	private int pushback = -2;

	/**
	 * @param reader CSV 内容
	 */
	public CsvReader(Reader reader)
	{
		this.reader = reader;
	}

	/**
	 * 读取第一行作为列头
	 *
	 * @return 是否读到
	 */
	public boolean readHeaders() throws IOException
	{
		boolean read = readRecord();
		headers = values;
		return read;
	}

	public int getHeaderCount()
	{
		return headers.length;
	}

	/**
	 * 第 i 列的列头，超出范围时返回 ""
	 */
	public String getHeader(int i)
	{
		return i >= 0 && i < headers.length ? headers[i] : "";
	}

	/**
	 * 当前行第 i 列的值，超出范围时返回 ""
	 */
	public String get(int i)
	{
		return i >= 0 && i < values.length ? values[i] : "";
	}

	/**
	 * 读取下一行数据
	 *
	 * @return 是否读到（内容结束时为 false）
	 */
	public boolean readRecord() throws IOException
	{
		ArrayList list = new ArrayList();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		boolean any = false;
		int c;
		while ((c = next()) != -1)
		{
			any = true;
			// Inside quotes, commas and line breaks are kept as text, so one record can span
			// several lines.
			if (quoted)
			{
				if (c == '"')
				{
					// A doubled quote is one literal quote; any other character ends the quoted
					// part and is pushed back to be handled normally.
					int n = next();
					if (n == '"')
					{
						field.append('"');
					}
					else
					{
						quoted = false;
						pushback = n;
					}
				}
				else
				{
					field.append((char) c);
				}
			}
			else if (c == '"')
			{
				quoted = true;
			}
			else if (c == ',')
			{
				list.add(field.toString());
				field.setLength(0);
			}
			else if (c == '\r' || c == '\n')
			{
				if (c == '\r')
				{
					int n = next();
					if (n != '\n')
					{
						pushback = n;
					}
				}
				break;
			}
			else
			{
				field.append((char) c);
			}
		}
		// This is false only at end of input; a bare line break still yields a record with one
		// empty field.
		if (!any)
		{
			values = new String[0];
			return false;
		}
		list.add(field.toString());
		values = (String[]) list.toArray(new String[list.size()]);
		return true;
	}

	private int next() throws IOException
	{
		// -2 marks an empty slot because -1, the end-of-stream value, can itself be pushed back
		// after a final \r.
		if (pushback != -2)
		{
			int c = pushback;
			pushback = -2;
			return c;
		}
		return reader.read();
	}
}
