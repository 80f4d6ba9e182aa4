/*
 * Checks the addone key rule. With rows holding 3 and 7, the first generated value is one past the
 * table's maximum, 8, and the next call gives 9 with no row inserted in between. The table is
 * created and dropped around the test on one pooled connection.
 */
package net.gartania.engine.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.sylaria.common.ConnectionManager;

class AddRuleManagerTest {

    @Test
    void addOneKeyTakesTheNextNumberFromTheTableThenCountsOn() throws Exception {
        Connection conn = ConnectionManager.getInstance().getConnection();
        Statement smt = conn.createStatement();
        try {
            smt.execute("create table hmysql_addone_t (Id int primary key, Name varchar(20))");
            smt.execute("insert into hmysql_addone_t values (3,'a'),(7,'b')");

            TableObject defined = TableObject.getInstance();
            defined.setTableName("hmysql_addone_t");
            TableField id = new TableField();
            id.setFieldName("Id");
            id.setFieldType(1);
            // The check string addone selects the counting rule for this key.
            id.setCheckString("addone");
            defined.addSysField(id);
            // A form's table is a clone of the cached definition; its key points back to the
            // cached key, which keeps the last number handed out.
            TableObject table = (TableObject) defined.clone();

            // max(Id) is 7, so the first value is 8.
            assertEquals("8", UserDataManager.generateValueByRule(conn, table, table.getSysField(0)));
            // The table still tops out at 7, so 9 comes from the last number kept on the cached
            // key.
            assertEquals("9", UserDataManager.generateValueByRule(conn, table, table.getSysField(0)));
        } finally {
            // The drop runs even when an assertion fails, so the next run can create the table
            // again.
            smt.execute("drop table if exists hmysql_addone_t");
            ConnectionManager.close(conn);
        }
    }
}
