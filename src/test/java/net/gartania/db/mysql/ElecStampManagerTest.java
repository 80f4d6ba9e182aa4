/*
 * Checks a round trip of electronic stamp rows. A stamp is added through the ElecStampManager
 * singleton on a test connection, found by owner through OfficeManager's paged search, read by
 * guid, and updated. The new content must be stored while the name is kept. The finally block
 * deletes every stamp of the test owner before closing the connection.
 */
package net.gartania.db.mysql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

import net.gartania.db.ElecStampManager;
import net.gartania.db.OfficeManager;
import net.gartania.db.eo.ElecStamp;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;

class ElecStampManagerTest {

    @Test
    void stampIsAddedFoundByOwnerAndItsContentReplaced() throws Exception {
        String owner = "hmysql-test-owner";
        Connection conn = ConnectionManager.getInstance().getConnection();
        try {
            // The manager is a shared singleton, so the connection is set on it before each call
            // that writes.
            ElecStampManager esm = ElecStampManager.getInstance();
            esm.setConnection(conn);
            ElecStamp es = new ElecStamp();
            es.setOwner(owner);
            es.setStampName("公章");
            es.setCreator("admin");
            es.setFileContent(new byte[] { 1, 2, 3 });
            esm.addElecStamp(es);

            PageObjectBean page = new OfficeManager().searchElecStamp(owner, 1, 10);
            assertEquals(1, page.getTotalRecordCount());
            ElecStamp found = ((ElecStamp[]) page.getListObject())[0];
            assertEquals("公章", found.getStampName());
            OfficeManager om = new OfficeManager();
            // A page past the last record still reports the total count of 1, but its list object
            // is null rather than an empty array.
            PageObjectBean page2 = om.searchElecStamp(owner, 2, 10);
            assertEquals(1, page2.getTotalRecordCount());
            assertNull(page2.getListObject());

            // getElecStamp reads by guid on the caller's connection, so it sees the row the
            // manager just wrote.
            assertArrayEquals(new byte[] { 1, 2, 3 }, om.getElecStamp(found.getGuid(), conn).getFileContent());
            found.setFileContent(new byte[] { 9 });
            esm.updateElecStamp(found);
            ElecStamp updated = om.getElecStamp(found.getGuid(), conn);
            assertArrayEquals(new byte[] { 9 }, updated.getFileContent());
            // The update replaces the file content and leaves the stamp name as it was.
            assertEquals("公章", updated.getStampName());
        } finally {
            // Deletes by owner, so repeated runs do not pile up rows under the fixed owner name.
            PreparedStatement ps = conn.prepareStatement("delete from ElectronicStamp_sys where Owner=?");
            ps.setString(1, owner);
            ps.execute();
            ConnectionManager.close(conn);
        }
    }
}
