/*
 * Produces the MD5 digest of a string's UTF-8 bytes as uppercase hex, always 32 characters because
 * each of the 16 digest bytes becomes two digits.
 */
package net.sylaria.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * <p>Description: MD5 摘要</p>
 */
public class MD5
{
	public MD5()
	{
	}

	/**
	 * 字符串（UTF-8字节）的 MD5 摘要，32位大写十六进制；null 按 "" 处理
	 */
	public String getMD5ofStr(String s)
	{
		try
		{
			byte[] b = MessageDigest.getInstance("MD5").digest(
					(s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(32);
			for (int i = 0; i < b.length; i++)
			{
				// The 0xF masks keep the sign extension of negative bytes out, so byte -1 gives
				// "FF".
				sb.append(Character.toUpperCase(Character.forDigit((b[i] >> 4) & 0xF, 16)))
						.append(Character.toUpperCase(Character.forDigit(b[i] & 0xF, 16)));
			}
			return sb.toString();
		}
		catch (NoSuchAlgorithmException ex)
		{
			throw new IllegalStateException(ex);
		}
	}
}
