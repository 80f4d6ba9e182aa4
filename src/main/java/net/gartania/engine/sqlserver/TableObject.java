/*
 * SQL Server table object that prepares the insert, update or delete statement matching the
 * current actionType.
 */
package net.gartania.engine.sqlserver;

import net.sylaria.common.I_TemplateConstant;

/**  
 * <p>Title: TableObject</p>     
 * <p>Description: sqlserver 实现的表单对象类</p>     
 */
public class TableObject extends net.gartania.engine.TableObject implements Cloneable{

	private static final long serialVersionUID = 1L;

	/**
	 * 按操作类型生成对应的插入、修改或删除语句
	 */
	@Override
	public void initTableSQL() throws Exception{
		// Any other action type prepares no statement.
		if (actionType == I_TemplateConstant.ACTION_TYPE_ADD) 
			getInsertSQLStatement();
		else if (actionType == I_TemplateConstant.ACTION_TYPE_UPDATE)
			getUpdateSQLStatement();
		else if (actionType == I_TemplateConstant.ACTION_TYPE_DELETE)
			getDelStatement();
	}

}
