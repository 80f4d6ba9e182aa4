/*
 * Builds a JavaScript snippet that lists every database table with its column names, and returns
 * it together with the table map. getTableFields points the shared TableManager instance at this
 * controller's connection, reads the id-to-name table map, then asks for each table's columns by
 * id. Each table adds one `tables["name"] = [...]` line after a leading `var tables = new
 * Array(n);` declaration.
 */
package net.zalrovia.manager.business;

public class BusinessManagerController implements java.io.Serializable {

    private transient java.sql.Connection conn = null;

    public BusinessManagerController(java.sql.Connection conn) {
        this.conn = conn;
    }


    /**
     * 功能描述：返回数据库表、字段信息Vector对象表结构。 第0个元素为存放表数组的字符串,第1个元素为表Id,表名TreeMap对象.
     */
    public java.util.Vector getTableFields() throws Exception {
        java.util.TreeMap tableMap = null;
        java.util.ArrayList fields = null;
        java.util.Iterator tableIt = null;
        java.util.Vector vec = new java.util.Vector();
        String tableArray = ""; //表名，字段数组
        String tempTable = ""; //临时表名

        try {
            net.zalrovia.manager.TableManager tm = net.zalrovia.manager.TableManager.getInstance();
            // The TableManager is a shared instance, so the connection must be set here before
            // getAllTables and getColumns run on it.
            tm.setConnection(conn);

            //取得数据库所有表名.
            tableMap = tm.getAllTables();
            tableIt = tableMap.keySet().iterator();
            tableArray = tableArray + "\tvar tables = new Array(" +
                         tableMap.size() + ");\n";

            //迭代所有表名.
            while (tableIt.hasNext()) {
                java.lang.Integer tabId = (java.lang.Integer) tableIt.next();
                // Columns are looked up by the table id as a string; tempTable is then reused to
                // hold the table name for the script line.
                tempTable = tabId.toString();

                //取得表的字段.
                fields = tm.getColumns(tempTable);

                tempTable = (String) tableMap.get(tabId);
                tableArray = tableArray + "\ttables[\"" + tempTable +
                             "\"] = [";

                //迭代字段数组.
                for (int i = 0; i < fields.size(); i++) {
                    // Only the last field is written without a trailing comma, so fields [Id,
                    // Name] give ["Id","Name"], and a table with no fields gives [].
                    if ((i + 1) == fields.size()) {
                        tableArray = tableArray + "\"" +
                                     fields.get(i) + "\"";
                    } else {
                        tableArray = tableArray + "\"" +
                                     fields.get(i) + "\",";
                    }
                }

                tableArray = tableArray + "];\n";
            }

            // Element 0 is the script string and element 1 is the TreeMap of table ids to names;
            // callers read them by position.
            vec.add(tableArray);
            vec.add(tableMap);

        } catch (Exception ex) {
            ex.printStackTrace();
            // The stack trace is printed and the exception rethrown, so callers still see the
            // failure and get no vector.
            throw ex;

        }

        return vec;
    }


}
