/*
 * Describes a table as a name plus two ordered lists of SQLField, one for key fields and one for
 * the others, each read back by 0-based index. Adding a field to either list also points the field
 * back at this table.
 */
package net.gartania.db;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * <p>Title: SQLTable.java</p>
 *
 * <p>Description: 数据表的描述类，包括表名、系统字段(主键)和用户字段</p>
 *
 */
public class SQLTable implements Serializable {
    private static final long serialVersionUID = 1L;
    private String tableName = null;
    /**
     * Raw lists that hold only SQLField, which the getters cast back. An index outside 0..size-1
     * throws IndexOutOfBoundsException.
     */
    private ArrayList sysFields = new ArrayList();
    private ArrayList fields = new ArrayList();

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return this.tableName;
    }

    public void addSysField(SQLField field) {
        field.setTableObject(this);
        sysFields.add(field);
    }

    public int sysLength() {
        return sysFields.size();
    }

    public SQLField getSysField(int index) {
        return (SQLField) sysFields.get(index);
    }

    public void add(SQLField field) {
        field.setTableObject(this);
        fields.add(field);
    }

    public int length() {
        return fields.size();
    }

    public SQLField get(int index) {
        return (SQLField) fields.get(index);
    }
}
