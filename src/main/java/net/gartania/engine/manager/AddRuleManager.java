/*
 * Abstract base for generating keys for new rows, with one concrete subclass per database type
 * that is chosen by reflection. A string key is a fresh GUID. A numeric key either comes from a
 * query that AddOne builds through the subclass's getAddOneSql, or is counted up in memory on the
 * referenced TableField, with that field used as the lock.
 */
package net.gartania.engine.manager;

import java.sql.Connection;

import net.gartania.engine.TableField;
import net.sylaria.common.A_DbManager;
import net.sylaria.util.GUID;

public abstract class AddRuleManager
{
	public static AddRuleManager getInstance()
	{
		return getInstance(null);
	}
	
	/**
	 * Loads net.gartania.engine.manager.<db_Type>.AddRuleManager, so db_Type "abc" loads the class
	 * in package ...manager.abc. Null falls back to A_DbManager.DEFAULT_DATABASE. Any failure is
	 * printed and null is returned.
	 */
	public static AddRuleManager getInstance(String db_Type)
	{
		AddRuleManager arm = null;
		String pkName = db_Type;
		
		try
		{
			if(pkName == null)pkName = A_DbManager.DEFAULT_DATABASE;
			arm = (AddRuleManager)Class.forName("net.gartania.engine.manager."+pkName+".AddRuleManager").newInstance();
		
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return arm;
	}

	/**
	 * 取得下一个字符型数据的标识(GUID)
	 *
	 * @return String 新数据记录的标识序列号
	 */
	String getNextGUID()
	{
		return new GUID().toString();
	}

	/**
	 * 取得下一个数字型数据的标识
	 *
	 * @param conn 数据库连接
	 * @param theField TableField标识字段对象
	 * @param sql 新增数据的SQL语句
	 * @return String 新数据记录的标识序列号
	 */
	String getNextNumber(Connection conn, TableField theField, String sql) throws Exception
	{
		// There are three cases. A referenced field with a cached value above 0 is incremented
		// under its lock (41 becomes 42, and "42" is returned). With no referenced field, the
		// database is queried every time. A referenced field still at 0 is queried under the lock,
		// and its result is stored and returned unchanged.
		TableField field = theField.getReferField();

		int maxId = 0;
		
		//从对象中取得当前最大标识号
		if (field != null && field.getMaxIdValue() > 0)
		{
			synchronized (field)
			{
				field.setMaxIdValue(field.getMaxIdValue() + 1);
				maxId = field.getMaxIdValue();
				
			}
		}
		else if (field == null)
		{
			AddOne addOne = new AddOne(conn, theField, sql,this);
			maxId = addOne.getNextNumber();
		}
		//取得数据库中标识字段的当前最大值
		else
		{
			synchronized (field)
			{
				// Re-checked inside the lock because another thread may have seeded the value
				// between the outer test and acquiring the lock.
				if (field.getMaxIdValue() == 0)
				{
					
					AddOne addOne = new AddOne(conn, theField, sql,this);

					maxId = addOne.getNextNumber();
					field.setMaxIdValue(maxId);
				}
				else
				{
					field.setMaxIdValue(field.getMaxIdValue() + 1);
					maxId = field.getMaxIdValue();
				}
			}
		}
		return maxId + "";
	}
	

	/**
	 * Receives the original sql, the start and end indexes of its select list, and the key field
	 * name, and returns the query text that AddOne executes.
	 */
	protected abstract String getAddOneSql(int start,int end,String sql,String fieldName) ;
}
