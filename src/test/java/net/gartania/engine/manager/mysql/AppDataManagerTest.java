/*
 * Saves two attachments through AppDataManager from a temporary upload directory, reads them back
 * by record and table id, fetches stored content and deletes one. It checks sequence numbers,
 * metadata, stored bytes and files on disk. The rows for record 990001 are deleted afterwards.
 */
package net.gartania.engine.manager.mysql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.gartania.engine.eo.Attachment;
import net.gartania.engine.manager.AppDataManager;
import net.sylaria.common.ConnectionManager;

class AppDataManagerTest {

    /**
     * Both attachments share record id 990001 and table id 7; only the file name and url differ. A
     * size of 2 matches the two bytes written for each.
     */
    private static Attachment attachment(String name) {
        Attachment a = new Attachment();
        a.setId(990001);
        a.setTableId(7);
        a.setFileName(name);
        a.setUrl("upload/" + name);
        a.setContentType("text/plain");
        a.setSize(2);
        a.setRedact("r");
        return a;
    }

    @Test
    void attachmentsAreSavedWithContentAndReadBack(@TempDir Path dir) throws Exception {
        // Uploads wait in the directory as "smartcms_<name>" until they are saved.
        Files.write(dir.resolve("smartcms_a.txt"), new byte[] { 'h', 'i' });
        // Each upload holds two bytes, which are compared later with the stored content.
        Files.write(dir.resolve("smartcms_b.txt"), new byte[] { 'y', 'o' });
        Connection conn = ConnectionManager.getInstance().getConnection();
        AppDataManager adm = AppDataManager.getInstance();
        // The manager from getInstance works on the connection set here.
        adm.setConnection(conn);
        try {
            // 3 = keep the file and store the content in the database too.
            adm.addAttachment(new Attachment[] { attachment("a.txt"), attachment("b.txt") }, dir.toString(), 3);

            // Sequence numbers follow the array order, 1 for a.txt and 2 for b.txt.
            Attachment[] read = adm.getAttachment(990001, 7);
            assertEquals(2, read.length);
            assertEquals(1, read[0].getSeqId());
            assertEquals(2, read[1].getSeqId());
            assertEquals("b.txt", read[1].getFileName());
            assertEquals("text/plain", read[1].getContentType());
            // The upload written as smartcms_b.txt is now present under its own name.
            assertTrue(new File(dir.toFile(), "b.txt").exists());

            // Record, table and sequence ids are passed as strings, and sequence 2 selects b.txt.
            ResultSet rs = adm.getBlobContent("990001", "7", "2");
            assertTrue(rs.next());
            assertArrayEquals(new byte[] { 'y', 'o' }, rs.getBytes("Content"));
            rs.close();

            // Deleting sequence 1 removes the a.txt row and its file, leaving one attachment.
            adm.deleteAttachment(990001, 7, "1", dir.toString());
            assertEquals(1, adm.getAttachmentCount(990001, 7));
            assertFalse(new File(dir.toFile(), "a.txt").exists());
        } finally {
            // Rows are removed by record id even after a failed assertion; JUnit removes the
            // temporary directory.
            conn.createStatement().execute("delete from Attachment_User where Id=990001");
            ConnectionManager.close(conn);
        }
    }
}
