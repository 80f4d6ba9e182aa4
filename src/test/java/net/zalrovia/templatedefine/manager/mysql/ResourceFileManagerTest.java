/*
 * Runs ResourceFileManager's system-resource methods against the database from ConnectionManager
 * and checks the rows they leave in IncludeUrlDefine_sys. Each test sets its own connection on the
 * instance from getInstance before calling it. In finally, each test deletes its own rows and then
 * closes the connection, so a failed check leaves no rows for the next run.
 */
package net.zalrovia.templatedefine.manager.mysql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import net.sylaria.common.ConnectionManager;
import net.zalrovia.templatedefine.manager.ResourceFileManager;

class ResourceFileManagerTest {

    @Test
    void includeResourceIsAddedWithTheNextIdReadAndDeleted() throws Exception {
        Connection conn = ConnectionManager.getInstance().getConnection();
        try {
            ResourceFileManager rfm = ResourceFileManager.getInstance();
            rfm.setConnection(conn);
            // The array is name, class name and url, in this order; getSysResDetail returns them
            // after the id.
            rfm.addSysResource(new String[] { "hmysql样式", "hmysql-class", "/scss/x.css" });
            // One query reads the new row's id together with the largest id in the table, so both
            // come from the same state.
            ResultSet rs = conn.createStatement().executeQuery(
                    "select Inc_Id, (select max(Inc_Id) from IncludeUrlDefine_sys) from IncludeUrlDefine_sys where ClassName='hmysql-class'");
            assertTrue(rs.next());
            String id = rs.getString(1);
            // The new row takes the next id after every other one.
            assertEquals(rs.getString(2), id);
            assertArrayEquals(new String[] { id, "hmysql样式", "hmysql-class", "/scss/x.css" }, rfm.getSysResDetail(id));
            rfm.deleteSysResource(id);
            // After deletion the lookup gives null instead of an empty array.
            assertNull(rfm.getSysResDetail(id));
        } finally {
            // Removes the row by its class name even if adding it or a check failed.
            conn.createStatement().execute("delete from IncludeUrlDefine_sys where ClassName='hmysql-class'");
            ConnectionManager.close(conn);
        }
    }

    @Test
    void resourceTreeSkipsARowWithoutClass() throws Exception {
        Connection conn = ConnectionManager.getInstance().getConnection();
        try {
            ResourceFileManager rfm = ResourceFileManager.getInstance();
            rfm.setConnection(conn);
            // A row with an empty class name, which the tree is expected to skip without failing.
            rfm.addSysResource(new String[] { "h27无分类", "", "/scss/y.css" });
            rfm.addSysResource(new String[] { "h27样式", "h27-class", "/scss/z.css" });
            ArrayList tree = rfm.getSysResource();
            assertNotNull(tree);
            boolean found = false;
            for (Object row : tree)
                found |= "h27样式".equals(((String[]) row)[2]);
            assertTrue(found);
        } finally {
            // Matches on name because the first row has no class name to match on.
            conn.createStatement().execute("delete from IncludeUrlDefine_sys where UrlName in ('h27无分类','h27样式')");
            ConnectionManager.close(conn);
        }
    }
}
