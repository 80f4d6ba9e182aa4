/*
 * Checks the MySQL path of DataBaseTransfer.main. Two source tables are created in the current
 * database and filled with typed values and nulls. The same empty tables are created in an
 * eform_copy database. Main is then run on a parameter file, and the copies are read back to
 * compare every column and row. The finally block drops all four tables, named with their
 * databases.
 */
package net.gartania.db.mysql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.gartania.db.DataBaseTransfer;
import net.sylaria.common.ConnectionManager;

class DataBaseTransferTest {

    /**
     * Covers one column of each kind the copy must carry: integer key, text, decimal, date,
     * datetime, long text and binary.
     */
    private static final String T1 = "create table hmysql_t1 (Id int primary key, Name varchar(50), Price decimal(10,2),"
            + " Born date, Stamp datetime, Memo text, Pic blob)";
    /**
     * A composite key, so the copied rows are checked in a two-column order.
     */
    private static final String T2 = "create table hmysql_t2 (Code varchar(10), Seq int, Val varchar(20),"
            + " primary key (Code, Seq))";

    @Test
    void mainCopiesTheListedTablesToTheTargetDatabase(@TempDir Path dir) throws Exception {
        Connection conn = ConnectionManager.getInstance().getConnection();
        Statement smt = conn.createStatement();
        try {
            smt.execute("create database if not exists eform_copy");
            smt.execute(T1);
            smt.execute(T2);
            // Row 2 holds a value in every column and row 1 holds nulls, which checks that nulls
            // copy as nulls rather than as defaults.
            smt.execute("insert into hmysql_t1 values (2,'乙',12.50,'2020-02-29','2021-03-04 05:06:07','长文本',x'00ff'),"
                    + "(1,null,null,null,null,null,null)");
            smt.execute("insert into hmysql_t2 values ('b',1,'x'),('a',2,null),('a',1,'y')");
            // Switches this statement's connection to the target, so the second pair of creates
            // builds empty target tables and the later selects read the copies.
            smt.execute("use eform_copy");
            smt.execute(T1);
            smt.execute(T2);

            String url = "jdbc:mariadb://127.0.0.1:3307/";
            Path para = dir.resolve("transfer.txt");
            // Lines: source type, source "url,user,password", target type, target data source,
            // then the tables (CRLF line ends, blank lines skipped).
            Files.write(para, ("mysql\r\n" + url + "eform,root,\r\nmysql\r\n" + url + "eform_copy,root,\r\n"
                    + "hmysql_t1\r\n\r\nhmysql_t2\r\n").getBytes(StandardCharsets.US_ASCII));
            DataBaseTransfer.main(new String[] { para.toString() });

            ResultSet rs = smt.executeQuery("select * from hmysql_t1 order by Id");
            assertTrue(rs.next());
            assertNull(rs.getString("Name"));
            assertNull(rs.getObject("Pic"));
            assertTrue(rs.next());
            assertEquals("乙", rs.getString("Name"));
            // "12.50" checks that the decimal keeps its scale of 2 through the copy.
            assertEquals("12.50", rs.getBigDecimal("Price").toString());
            assertEquals("2020-02-29", rs.getDate("Born").toString());
            // Timestamp.toString adds ".0" for a value with no fractional seconds.
            assertEquals("2021-03-04 05:06:07.0", rs.getTimestamp("Stamp").toString());
            assertEquals("长文本", rs.getString("Memo"));
            assertArrayEquals(new byte[] { 0, (byte) 0xff }, rs.getBytes("Pic"));
            assertFalse(rs.next());
            rs = smt.executeQuery("select concat(Code,Seq,ifnull(Val,'-')) from hmysql_t2 order by Code,Seq");
            StringBuilder rows = new StringBuilder();
            while (rs.next()) {
                rows.append(rs.getString(1)).append(' ');
            }
            // Each copied row is rendered as Code+Seq+Val, with "-" for a null Val. Ordering by
            // the composite key gives "a1y a2- b1x".
            assertEquals("a1y a2- b1x ", rows.toString());
        } finally {
            // Tables are named with their databases because the connection's current database was
            // switched to eform_copy.
            smt.execute("drop table if exists eform_copy.hmysql_t1, eform_copy.hmysql_t2, eform.hmysql_t1, eform.hmysql_t2");
            ConnectionManager.close(conn);
        }
    }
}
