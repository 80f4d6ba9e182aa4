/*
 * Builds one SQL Server condition for a single list field from the request value, choosing quoting
 * and validation by field type.
 */
package net.gartania.engine.sqlserver;

import net.sylaria.common.I_DbConstant;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.util.StringTools;

/**  
 * <p>Title: SimpleListField</p>     
 * <p>Description: sqlserver实现的简单sql字段解析类</p>     
 */
public class SimpleListField extends net.gartania.engine.SimpleListField{

	private static final long serialVersionUID = 1L;

	/**           
	 * 根据请求中的值生成该字段的查询条件，值为空时返回null
	 */
	@Override
	public String getSqlConditioin(I_ValuesObject request) throws Exception {
		String statement = null; 
		initFieldValue(request);
		// A blank value yields null, meaning the field adds no condition.
		if (StringTools.isBlankStr(fieldValue)) return statement;
		// like is allowed only on character types; on any other type it throws before the type
		// switch runs.
		if( (operator.equals("like")) && (fieldType != I_DbConstant.TYPE_CHAR) 
				&& (fieldType != I_DbConstant.TYPE_LONGCHAR) )
			throw new Exception( fieldCnName + "字段不能使用like运算符"); 
		switch( fieldType ){
			case I_DbConstant.TYPE_CHAR:
			case I_DbConstant.TYPE_LONGCHAR:{
				// Quotes in the value are doubled; like wraps the value in %, giving name like
				// '%x%'.
				if( !operator.equals("like") )
					statement = fieldName + operator  + "'" +  fieldValue.replaceAll("'", "''") + "'";
				else
					statement = fieldName + " "+ operator  + " '%" +  fieldValue.replaceAll("'", "''")+"%'";
				break;
			}
			
			case I_DbConstant.TYPE_NUMERIC:{
				if( StringTools.isNumeric(fieldValue) ) 
					statement = fieldName + operator +  fieldValue;
				else
					throw new Exception( fieldCnName + "的数值["+fieldValue+"]必需为数值类型");
				break;
			}
			
			case I_DbConstant.TYPE_DATETIME:
				{
					// Date values are quoted as given once StringTools.isDate accepts them, with
					// no quote doubling.
					if( StringTools.isDate(fieldValue) ){
						statement = fieldName + operator +  "'" + fieldValue + "'";
					}
					else
						throw new Exception( fieldCnName + "的数值["+fieldValue+"]必需为时间类型"); 
					break;
				}

			// LOB fields cannot be used as conditions; any type code not listed leaves the
			// statement null.
			case I_DbConstant.TYPE_CLOB:
			case I_DbConstant.TYPE_BLOB: 
				throw new Exception( fieldCnName + "为LOB类型字段");   		
		}
		return statement;
	}
}
