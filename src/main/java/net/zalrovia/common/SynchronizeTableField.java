/*
 * Records the highest table and field ids in a text file under rootPath/syctable. When the
 * database values have grown since the last run, it asks TableManager to synchronize the new
 * ranges. The file name is an MD5 of local address, database URL and user, so each such pairing
 * keeps its own baseline.
 */
package net.zalrovia.common;

import java.io.File;
import java.sql.Connection;
import java.util.HashMap;

import net.garvolor.y9.util.InetAddressUtil;
import net.zalrovia.manager.TableManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.Configuration;
import net.sylaria.util.MD5;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

public class SynchronizeTableField
{
	private String rootPath = null;
	private String keyFile = null;

	public SynchronizeTableField(String rootPath)
	{

		// If any lookup fails, keyFile stays null and doSynchronize returns at once.
		try
		{
			String ip = InetAddressUtil.getLocalAddress().getHostAddress();
			String url = Configuration.getInstance().getDB_Url();
			String user = Configuration.getInstance().getDb_User();
			MD5 md5 = new MD5();
			keyFile = md5.getMD5ofStr(ip + url + user);

		} catch (Exception ex1)
		{
		}

		this.rootPath = rootPath;
		// rootPath must not be null; the trailing separator lets paths be built by plain
		// concatenation.
		if (!this.rootPath.endsWith(File.separator))
			this.rootPath += File.separator;
	}

	public void doSynchronize()
	{
		Connection conn = null;
		int maxTableId = 0;
		int maxFieldId = 0;
		int maxTableId1 = 0;
		int maxFieldId1 = 0;
		if (keyFile == null)
			return;
		try
		{
			int[] temp = this.readIdsFromFile();
			conn = ConnectionManager.getInstance().getConnection();

			TableManager tm = TableManager.getInstance();
			tm.setConnection(conn);
			maxTableId1 = tm.getMaxTableId() - 1;
			maxFieldId1 = tm.getMaxTableFieldId();
			// With no readable record, the current values become the baseline and nothing is
			// synchronized on this run.
			if (temp == null)
			{
				Tools.writerTextFile(this.rootPath + "syctable"
						+ File.separator + keyFile, maxTableId1 + "\r\n"
						+ maxFieldId1);
				return;
			}
			maxTableId = temp[0];
			maxFieldId = temp[1];
			if (maxTableId1 == maxTableId && maxFieldId1 == maxFieldId)
			{
				return;
			}
			HashMap tables = null;
			// Example: stored "10\r\n40", max table id 13 and max field id 45 give
			// synchronizeTable(10, 12) and synchronizeTableField(40, 45, tables). tables stays
			// null when only fields grew.
			if (maxTableId1 > maxTableId)
			{
				tables = tm.synchronizeTable(maxTableId, maxTableId1);
			}
			if (maxFieldId1 > maxFieldId)
			{
				tm.synchronizeTableField(maxFieldId, maxFieldId1, tables);
			}
			Tools.writerTextFile(this.rootPath + "syctable" + File.separator
					+ keyFile, maxTableId1 + "\r\n" + maxFieldId1);
		} catch (Exception ex)
		{
			ex.printStackTrace();
		} finally
		{
			ConnectionManager.close(conn);
		}
	}

	private int[] readIdsFromFile()
	{
		File file = new File(rootPath + "syctable" + File.separator + keyFile);
		if (!file.exists())
			return null;
		String values = null;

		try
		{
			values = Tools.readTextFile(rootPath + "syctable" + File.separator
					+ keyFile);
			// A file without two \r\n-separated integers, or any read failure, yields null and is
			// treated like a missing record.
			String[] temp = values.split("\r\n");
			if (StringTools.isInteger(temp[0])
					&& StringTools.isInteger(temp[1]))
				return new int[] { Integer.parseInt(temp[0]),
						Integer.parseInt(temp[1]) };
			return null;
		} catch (Exception exe)
		{
			return null;
		}
	}

	/**
	 * With isCreate false, deletes every file in syctable and then the directory. With true,
	 * ensures the directory exists and deletes every file except this installation's record, or
	 * all files if keyFile is null.
	 */
	public void doWithFiles(boolean isCreate)
	{
		File[] files;
		File file = new File(rootPath + "syctable");
		if (!isCreate)
		{
			if (!file.exists())
				return;
			files = file.listFiles();
			for (int i = 0; files != null && i < files.length; i++)
				files[i].delete();

			file.delete();
			return;
		}

		if (!file.exists())
			file.mkdir();

		files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			if (!files[i].getName().equals(keyFile))
				files[i].delete();
	}
}
