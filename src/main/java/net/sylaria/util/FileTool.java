package net.sylaria.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * <p>Description: 文件操作工具</p>
 */
public class FileTool
{
	public FileTool()
	{
	}

	/**
	 * 复制文件，目标已存在时覆盖，目标目录不存在时创建
	 *
	 * @param src 源文件
	 * @param dst 目标文件
	 * @return 是否复制成功（源文件不存在时为 false）
	 * @throws IOException 复制出错时
	 */
	public boolean copyFile(String src, String dst) throws IOException
	{
		File from = new File(src);
		if (!from.isFile())
		{
			return false;
		}
		File to = new File(dst);
		if (to.getParentFile() != null)
		{
			to.getParentFile().mkdirs();
		}
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return true;
	}
}
