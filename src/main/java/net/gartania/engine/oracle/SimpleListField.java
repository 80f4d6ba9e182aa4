/*
 * Turns one list field's request value into an Oracle condition. initFieldValue must run first to
 * fill fieldValue and operator; a blank value yields null, so the field adds no condition.
 */
package net.gartania.engine.oracle;

import net.sylaria.common.I_DbConstant;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.util.StringTools;

/**
 * <p>Description:Oracle数据库的简单列表字段信息管理类</p>
 */
public class SimpleListField extends net.gartania.engine.SimpleListField {
	
	/**根据传入的请求信息获取其前台传入的用于SQL语句生成的条件值
	 * <br/>注意：DATE类型数值的必须设置一定格式，以便结果正确，例如，?&用户.生效日期_=2007-01-08&用户.生效日期=2007-01-05 */
	public String getSqlConditioin(I_ValuesObject request) throws Exception {
		String statement = null;
		
		initFieldValue(request);
		if(StringTools.isBlankStr(fieldValue)) {
			return statement;
		}
		
		// 处理运算符不合法的情况
		if(operator.equals("like")
				&& fieldType != I_DbConstant.TYPE_CHAR
				&& fieldType != I_DbConstant.TYPE_LONGCHAR) {
			throw new Exception(fieldCnName + "字段不能使用like运算符");
		}
		
		switch (fieldType) {
			case I_DbConstant.TYPE_CHAR :
			case I_DbConstant.TYPE_LONGCHAR :
				//处理字符类型，值中的单引号需转义
				if(!operator.equals("like")) {
					// Quotes are doubled, so O'Brien gives name='O''Brien'; like wraps the value
					// as '%O''Brien%'.
					statement = fieldName + operator + "'"+ fieldValue.replace("'", "''") + "'";
				} else {
					statement = fieldName + " " + operator + " " + "'%" + fieldValue.replace("'", "''") + "%'";
				}
				break;
			case I_DbConstant.TYPE_NUMERIC:
				//处理数值类型
				if(!StringTools.isNumeric(fieldValue)) {
					throw new Exception(fieldCnName + "的数值[" + fieldValue + "]必需为数值类型");
				}				
				statement = fieldName + operator + fieldValue;
				break;
			case I_DbConstant.TYPE_DATETIME:
				//处理日期类型，以"yyyy/mm/dd hh24:mi:ss"的格式传入
				if(!StringTools.isDate(fieldValue)) {
					throw new Exception(fieldCnName + "的数值[" + fieldValue + "]必需为时间类型");
				}				
				// The value must pass StringTools.isDate and is read with the mask yyyy/mm/dd
				// hh24:mi:ss.
				statement = fieldName + operator + "TO_DATE('" + fieldValue + "','yyyy/mm/dd hh24:mi:ss')";
				break;
			case I_DbConstant.TYPE_CLOB:
			case I_DbConstant.TYPE_BLOB:
				throw new Exception(fieldCnName + "为LOB类型字段");
		}		
		
		// Types matched by no case also return null.
		return statement;
	}
}
