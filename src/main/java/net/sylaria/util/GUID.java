/*
 * Wraps a random UUID, rendered once as 32 uppercase hex digits with the hyphens removed.
 */
package net.sylaria.util;

import java.util.UUID;

/**
 * <p>Description: 全局唯一标识，toString 为32位十六进制（无'-'），可用作文件名和 Guid 列的值</p>
 */
public class GUID
{
	private final String value;

	public GUID()
	{
		value = UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}

	public String toString()
	{
		return value;
	}
}
