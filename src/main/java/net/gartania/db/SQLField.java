/*
 * Serializable bean describing one table column: its name, type code, whether it is a system
 * field, whether it may be null, a current value and the SQLTable it belongs to. The type code
 * starts at -1 until it is set.
 */
package net.gartania.db;

import java.io.Serializable;

/**
 * <p>Title: SQLField.java</p>
 *
 * <p>Description: 表字段的描述类</p>
 *
 */
public class SQLField implements Serializable {
    private static final long serialVersionUID = 1L;
    private SQLTable table = null;
    private String fieldName = null;
    private int fieldType = -1;
    private boolean systemField = false;
    /**
     * Records whether the column accepts null, not whether fieldValue is currently null.
     */
    private boolean canNull = false;
    private Object fieldValue = null;

    public SQLTable getTableObject() {
        return table;
    }

    public void setTableObject(SQLTable table) {
        this.table = table;
    }


    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    public int getFieldType() {
        return this.fieldType;
    }

    public void setFieldValue(Object value) {
        this.fieldValue = value;
    }

    public Object getFieldValue() {
        return this.fieldValue;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return this.fieldName;
    }

    public void setSystemField(boolean system) {
        this.systemField = system;
    }

    public boolean isSystemField() {
        return this.systemField;
    }

    /**
     * Sets the nullability flag canNull, not the value.
     */
    public void setIsNull(boolean isNull) {
        this.canNull = isNull;
    }

    public boolean isNull() {
        return this.canNull;
    }
}
