/*
 * Carries the current request and a database connection to I_PermissionAccess.isBelongToObjects;
 * both start null and are filled by PermissionValid before each check.
 */
package net.sylaria.common;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>Description: 权限判断（I_PermissionAccess）时传入的上下文：当前请求和数据库连接</p>
 */
public class PermissionContext
{
	private HttpServletRequest servletRequest = null;

	/**
	 * Set through setConncetion; this class neither opens nor closes it.
	 */
	private Connection connection = null;

	public PermissionContext()
	{
	}

	public HttpServletRequest getServletRequest()
	{
		return servletRequest;
	}

	public void setServletRequest(HttpServletRequest servletRequest)
	{
		this.servletRequest = servletRequest;
	}

	public void setConncetion(Connection connection)
	{
		this.connection = connection;
	}

	public Connection getConnection()
	{
		return connection;
	}
}
