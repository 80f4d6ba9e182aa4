/*
 * Loads the system functions for argument 1 once, at class initialization, on a ConnectionManager
 * connection closed afterward. If loading fails the array stays null, and so does
 * getSystemFunction's result.
 */
package net.zalrovia.common;

import java.sql.Connection;

import net.zalrovia.eo.SystemFunction;
import net.zalrovia.manager.UserManager;
import net.sylaria.common.ConnectionManager;


public class SystemData
{
	public static SystemFunction[] sysFunction = null;
	static
	{
		Connection conn = null;
		try
		{
			conn = ConnectionManager.getInstance().getConnection();
			UserManager um = UserManager.getInstance();
			um.setConnection(conn);
			sysFunction = um.getSystemFunction(1);
			um = null;
		} catch (Exception exe)
		{
			exe.printStackTrace();
		} finally
		{
			ConnectionManager.close(conn);
		}
	}

	public static SystemFunction[] getSystemFunction()
	{
		return sysFunction;
	}
}
