/*
 * Abstract base for database-specific SQL builders used by the engine for relation,
 * common-ancestor, top-level and path queries, and for outer join text. The concrete parser is
 * loaded by reflection from a subpackage named after the database type. The base class holds a
 * user id that subclasses can read, an alias lookup over table objects, and a splitter that turns
 * an " And " joined string into the array form subclasses handle.
 */
package net.gartania.engine;

import java.sql.Connection;

import net.gartania.engine.common.ItemNode;
import net.sylaria.common.A_DbManager;

public abstract class CommonSqlParser {

    /**
     * Null selects A_DbManager.DEFAULT_DATABASE.
     */
    public static CommonSqlParser getInstance() {
        return getInstance(null);
    }

    /**
     * Loads net.gartania.engine.<db_Type>.CommonSqlParser by reflection, and a null db_Type uses
     * A_DbManager.DEFAULT_DATABASE. If loading fails, an IllegalStateException carrying the cause
     * is thrown.
     */
    public static CommonSqlParser getInstance(String db_Type) {
        CommonSqlParser parser = null;
        String pkName = db_Type;
        try {
            if (pkName == null) {
                pkName = A_DbManager.DEFAULT_DATABASE;
            }
            // The target class needs a public no-argument constructor, and a class that is not a
            // CommonSqlParser fails the cast inside the try, so it is also wrapped.
            parser = (CommonSqlParser)
                     Class.forName("net.gartania.engine." + pkName +
                                   ".CommonSqlParser").newInstance();

        } catch (Exception ex) {
            throw new IllegalStateException("Cannot load CommonSqlParser for database type: " + pkName, ex);
        }
        return parser;
    }

    public abstract String[] splitRelation(String strRelation);

    /*返回两者的共同上级sql*/
    public abstract String getCommonNodeSql(int startId, int endId);

    /*
     返回顶层的Sql
     */
    public abstract String getTopNodeSql(String path, int level);

    public abstract ItemNode getPathNode(String path, int parentId, int nodeId,
                                         Connection conn) throws Exception;

    /**
     * Set through setUserId and read by subclasses, and null until set.
     */
    protected String userId = null;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Linear scan for the first case-sensitive alias match, returning -1 when none is found or the
     * array is empty.
     */
    protected int getTableIndex(String alias, TableObject[] itemTables) {
        int index = -1;
        for (int j = 0; j < itemTables.length; j++) {
            if (itemTables[j].getAlias().equals(alias)) {
                index = j;
                break;
            }
        }
        return index;

    }
    public String getOuterJionString(String joinString, TableObject[] itemTables) throws Exception {
        // String.split takes a regex and drops trailing empty strings, so "a.x=b.y And b.z=c.w"
        // yields two entries and a lowercase "and" is not a separator.
        String[] arr= joinString.split(" And ");
        return getOuterJionString(arr,itemTables);
    }
    public abstract String getOuterJionString(String[] joins, TableObject[] itemTables) throws Exception;
}
