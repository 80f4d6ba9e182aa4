/*
 * Builds and runs a query that reads the current key value for an insert. It finds the select-list
 * span inside the insert SQL text and hands that span, the SQL and the key field name to a
 * database-specific AddRuleManager. That object produces the final query; this class executes it
 * and returns the first column of its first row as an int.
 */
package net.gartania.engine.manager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import net.gartania.engine.TableField;
import net.sylaria.common.ConnectionManager;

/**
 * 
 * 加一算法
 */
class AddOne
{
	String FieldName = "";
	String sql = "";
	Connection conn;
	AddRuleManager addRule = null;


	/**
	 * 	构造方法
	 * @param conn 数据库连接
	 * @param theField 新增数据标识字段的配置信息
	 * @param sql 新增数据的SQL语句
	 * @param addRule 生成取最大值SQL语句的规则对象
	 */
	AddOne(Connection conn, TableField theField, String sql,AddRuleManager addRule)
	{
		this.conn = conn;
		this.sql = sql;
		this.FieldName = theField.getFieldName();
		this.addRule = addRule;
	}
	
	
	
	
	/**
	 * 取得数据库中标识字段的当前最大值（每种数据库的SQL语句不一样，利于多数据库的切换）
	 */
	int getNextNumber() throws Exception
	{
		// Matching is done on a lowercased copy, so "SELECT " and "Select " are both found; the
		// resulting positions are then applied to the original sql string.
		int pos = sql.toLowerCase().indexOf("select ");
		int retNumber = 0;
		Statement smt = null;
		ResultSet rs = null;

		if (pos < 0)
			throw new Exception("新增数据时加一算法错误, 原SQL语句中缺少select关键字");
		// Example: for "insert into T select a,b from S", "select " starts at 14, so pos becomes
		// 21 (the 'a'), and the following " from" gives pos2 = 24.
		pos =  pos + "select ".length();

		int pos2 = sql.toLowerCase().indexOf(" from",pos);
		if ( pos2< 0)
			throw new Exception("加一算法错误, 原SQL语句中缺少from关键字");

		String finalSql = addRule.getAddOneSql(pos,pos2,sql,FieldName);
		try
		{
			smt = conn.createStatement();
			rs = smt.executeQuery(finalSql);
			// When the query returns no row, 0 is returned.
			if (rs.next())
			{
				retNumber  = rs.getInt(1);
			}
		}
		catch (Exception ex)
		{
			// The exception is printed and rethrown unchanged; the finally block still closes the
			// statement and result set.
			ex.printStackTrace();
			throw ex;
		}
		finally
		{
			ConnectionManager.close(smt);
			ConnectionManager.close(rs);
		}
		return retNumber;
	}

	
}
