package net.gartania.engine.manager.mysql;

public class AddRuleManager extends net.gartania.engine.manager.AddRuleManager
{
	protected String getAddOneSql(int pos, int pos2, String sql,
			String FieldName) 
	{
		// Splices in MySQL's max+1 expression, which yields 1 when no rows exist.
		return sql.substring(0, pos) + "IfNull(max(" + FieldName + "),0)+1"
			+ sql.substring(pos2);
	}

}
