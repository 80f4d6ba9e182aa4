/*
 * Splices SQL Server's isnull(max(field),0)+1 between the text before pos and the text from pos2,
 * so an empty table yields 1.
 */
package net.gartania.engine.manager.sqlserver;

public class AddRuleManager extends net.gartania.engine.manager.AddRuleManager
{
	protected String getAddOneSql(int pos, int pos2, String sql,
			String FieldName) 
	{
		return sql.substring(0, pos) + "isnull(max(" + FieldName + "),0)+1"
			+ sql.substring(pos2);
	}

}
