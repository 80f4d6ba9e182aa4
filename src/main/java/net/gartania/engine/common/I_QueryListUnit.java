/*
 * Contract for a list query unit: callers set its id, row limit, list parameters, data manager and
 * encoding, then call doQueryByNormal with the request values and get a MessageObject back.
 */
package net.gartania.engine.common;

import net.gartania.engine.ListObjectPara;
import net.gartania.engine.manager.UserDataManager;
import net.sylaria.common.I_ValuesObject;

public interface I_QueryListUnit
{
	public void setUnitId(int unitId);
	
	
	public StringBuffer getTailHtml();
	
	
	public void setLimitRows(int limitRows);
	
	
	public void setListObjectPara(ListObjectPara para);
	
	
	public void setDataManager(UserDataManager dataManager);
	
	public void setEncoding(String encoding);
	
	/**
	 * 列表后台查询主方法入口
	 * @param valuesObject
	 * @return
	 */
	public MessageObject doQueryByNormal(I_ValuesObject valuesObject);
}
