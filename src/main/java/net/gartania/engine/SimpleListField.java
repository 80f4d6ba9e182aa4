/*
 * Abstract query field holding a column name, display name, type, operator, current value and an
 * optional default; each database has its own subclass that turns the field into an SQL condition
 * through getSqlConditioin. getInstance picks that subclass by package name, and initFieldValue
 * resolves the default into the current value.
 */
package net.gartania.engine;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

import net.sylaria.common.A_DbManager;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.util.StringTools;

public abstract class SimpleListField implements Serializable {
    protected String fieldName;
    protected String fieldCnName;
    protected int fieldType;
    protected String fieldValue;
    protected String operator;
    protected String defaultValue = null;    public static SimpleListField getInstance() {
        return getInstance(null);
    }    public static SimpleListField getInstance(String db_Type) {
        // Loads net.gartania.engine.<type>.SimpleListField by reflection, using
        // A_DbManager.DEFAULT_DATABASE when the type is null; if the class is missing or not a
        // subclass, the error is printed and null returned.
        SimpleListField slf = null;
        String pkName = db_Type;
        try {
            if (pkName == null)
                pkName = A_DbManager.DEFAULT_DATABASE;
            slf = (SimpleListField) Class.forName(
                    "net.gartania.engine." + pkName +
                    ".SimpleListField").newInstance();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return slf;
    }    public boolean isIncDefaultValue() {
        return !StringTools.isBlankStr(defaultValue);
    }    public String getFieldCnName() {
        return fieldCnName;
    }    public void setFieldCnName(String fieldCnName) {
        this.fieldCnName = fieldCnName;
    }    public String getFieldName() {
        return fieldName;
    }    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }    public int getFieldType() {
        return fieldType;
    }    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
        // Clears the lowest bit, so 5 is stored as 4.
        if ((this.fieldType & 1) == 1)
            this.fieldType--;
    }    public String getFieldValue() {
        return StringTools.ifNull(fieldValue);
    }    public void initFieldValue(I_ValuesObject request) {
        String tempValue = null;
        // A blank default leaves the value untouched. Defaults starting with session. are looked
        // up through StringTools.getSessionValue on the underlying HttpServletRequest only when
        // the request is of TYPE_REQUEST, and are ignored otherwise; form. defaults are read from
        // the request; any other default is used literally. A blank lookup keeps the previous
        // value.
        if (StringTools.isBlankStr(defaultValue))
            return;
        if (request.getType() == I_ValuesObject.TYPE_REQUEST &&
            defaultValue.startsWith("session.")) {
            tempValue = StringTools.getSessionValue((HttpServletRequest)
                    request.getValueObject(), defaultValue);
            if (!StringTools.isBlankStr(tempValue))
                fieldValue = tempValue;
        } else if (defaultValue.startsWith("form.")) {
            tempValue = StringTools.getFormValue(request, defaultValue);
            if (!StringTools.isBlankStr(tempValue))
                fieldValue = tempValue;
        } else if (!defaultValue.startsWith("session.")) {
            fieldValue = defaultValue;
        }
    }    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }    public String getOperator() {
        return operator;
    }    public void setOperator(String operator) {
        this.operator = operator;
    }    public abstract String getSqlConditioin(I_ValuesObject request) throws
            Exception;
}
