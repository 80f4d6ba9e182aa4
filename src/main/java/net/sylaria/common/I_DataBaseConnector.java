/*
 * Supplies JDBC connections; getConnection may throw any exception.
 */
package net.sylaria.common;

import java.sql.Connection;

/** 获得数据库连接
 */
public interface I_DataBaseConnector {

	public Connection getConnection() throws Exception;
}
