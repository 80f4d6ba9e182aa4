/*
 * Builds one condition term for a list search from the request value, choosing quoting and checks
 * by field type.
 */
package net.gartania.engine.mysql;

import net.sylaria.common.I_DbConstant;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.util.StringTools;

public class SimpleListField extends net.gartania.engine.SimpleListField{

    /**
     * 获取用于列表查询的条件语句
     * @param request I_ValuesObject
     * @throws Exception
     * @return String
     */
    public String getSqlConditioin(I_ValuesObject request) throws Exception{
        String statement = null;
		// Must run before fieldValue is read, since the value comes from the request.
		initFieldValue(request);
        // A blank value returns null, which means the field adds no condition.
        if(StringTools.isBlankStr(fieldValue)){
            return statement;
        }
        // like is rejected for any type other than the two character types.
        if(operator.equals("like") && (fieldType != I_DbConstant.TYPE_CHAR && fieldType != I_DbConstant.TYPE_LONGCHAR)){
            throw new Exception(fieldCnName + "字段不能使用like运算符");
        }
        switch (fieldType) {
		case I_DbConstant.TYPE_CHAR:
		case I_DbConstant.TYPE_LONGCHAR:
			//转义反斜杠和单引号
			String escapedValue = fieldValue.replace("\\", "\\\\").replace("'", "\\'");
			if(!operator.equals("like")){
			    statement = fieldName + operator + "'" + escapedValue + "'";
			}else{
			    // For like, the value is wrapped as '%v%' with spaces around the operator.
			    statement = fieldName + " " + operator + " '%"+ escapedValue + "%'";
			}
		    break;
		case I_DbConstant.TYPE_NUMERIC:
        	if(!StringTools.isNumeric(fieldValue)){
        		throw new Exception(fieldCnName + "的数值[" + fieldValue +"]必需为数值类型");
        	}
			statement = fieldName + operator + fieldValue;
			break;
		case I_DbConstant.TYPE_DATETIME:
        	if(!StringTools.isDate(fieldValue)){
        		throw new Exception(fieldCnName + "的数值[" + fieldValue +"]必需为时间类型");
        	}
			// Date values are quoted as given, after the isDate check.
			statement = fieldName + operator + "'" + fieldValue + "'";
			break;
		case I_DbConstant.TYPE_CLOB:
		case I_DbConstant.TYPE_BLOB:
			throw new Exception(fieldCnName + "为LOB类型字段");
		default:
			// Any other type leaves the statement null.
			break;
		}
        return statement;
    }
}
