/*
 * Hands out consecutive integers for one column of one table. The first call seeds the counter
 * from UserDataManager.getNextId, passing a " from table where ..." clause built from optional
 * filter fields. Every later call only increments the in-memory counter under the instance lock.
 */
package net.gartania.engine.manager;

import java.util.ArrayList;

import net.gartania.engine.common.I_Field;
import net.sylaria.common.I_DbConstant;

/**
 * <p>说明: 获取指定数据表的整数型字段的序列值</p>
 */

public class IntegerSequence
{
/**
 * -1 means not yet seeded; after seeding it holds the next value to hand out.
 */
int currentId = -1;
String idFieldname ;
String tableName;

	/**
	 * 指定数据表名，以及整数型字段名
	 * @param tableName String 表名
	 * @param idFieldname String 字段名
	 */
	public IntegerSequence(String tableName,String idFieldname)
	{
		this.idFieldname = idFieldname;
		this.tableName = tableName;

	}
	
	public int getNextId(UserDataManager udm)throws Exception
	{
		I_Field[] fields = null;
		return getNextId(udm,fields);
	}
	
	public int getNextId(UserDataManager udm,ArrayList systemFields)throws Exception
	{
		I_Field[] fields = null;
		// A null or empty list is treated the same way: no where clause.
		if(systemFields!=null && systemFields.size()>0)fields = (I_Field[])systemFields.toArray(new I_Field[systemFields.size()]);
		return getNextId(udm,fields);
	}

	/**
	 * Example: fields a (TYPE_INT, 1) and b (TYPE_CHAR, x) give " from T where a='1' and b='x'".
	 * Number and char values are both quoted, and any other field type throws.
	 */
	private StringBuffer generateSql(I_Field[] systemFields) throws Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append(" from ").append(tableName);
		if(systemFields!=null && systemFields.length>0)
		{
			sb.append(" where ");
			for(int i=0;i<systemFields.length;i++)
			{
				if(i>0)sb.append(" and ");				
				sb.append(systemFields[i].getFieldName()).append("=");
				
				switch(systemFields[i].getFieldType())
				{
					case I_DbConstant.TYPE_INT:
					case I_DbConstant.TYPE_FLOAT:
						{
							sb.append("'" + systemFields[i].getFieldValue() + "'");
							break;
						}
					case I_DbConstant.TYPE_CHAR:
						{
							sb.append("'" + systemFields[i].getFieldValue() + "'");
							break;
						}
					
					default:throw new Exception("["+systemFields[i].getFieldName()+"]只能是字符和整数类型");	
					
				}
			}
		}
		return sb;
	}

	/**
	 * 获取指定数据表的下一个整数型字段的序列值
	 * @param udm UserDataManager 数据管理对象
	 * @param systemFields I_Field[] 查询条件字段
	 * @return int 整数型字段的序列值
	 * @throws Exception
	 */
	public int getNextId(UserDataManager udm,I_Field[] systemFields) throws Exception
	{
		int nextId = 0;
		// Only the first call queries the database, so udm and the filter fields of later calls
		// are ignored. For example, a seed of 10 yields 10, 11, 12 on successive calls.
		synchronized(this)
		{
			if (currentId == -1)
			{
				 currentId = currentId =udm.getNextId(idFieldname, generateSql(systemFields));
			}

			nextId = currentId ;
			currentId ++;
		}

		return nextId;
	}

}
