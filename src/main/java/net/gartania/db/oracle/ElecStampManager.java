/*
 * Stores electronic stamp and picture sign records in Oracle, each row carrying its file content
 * in a BLOB column. Inserts work in two steps on the inherited conn field: a row is added with a
 * new GUID and an EMPTY_BLOB() placeholder, then that row is selected FOR UPDATE and the content
 * is streamed in by Tools.saveOracleBlob. Updates repeat only that second step for an existing
 * GUID. The write methods never commit or close conn. Search instead borrows its own pooled
 * connection, pages the rows in Java and runs a separate count query for the total.
 */
package net.gartania.db.oracle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import net.gartania.db.eo.ElecStamp;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.Configuration;
import net.sylaria.util.GUID;
import net.sylaria.util.Tools;

public class ElecStampManager extends net.gartania.db.ElecStampManager {
    /**
     * Database connection type read once when the class loads and passed to every saveOracleBlob
     * call.
     */
    private static int oraConnState;

    static {
        oraConnState = Configuration.getInstance().getDataBaseConnType();
    }

    /**
     * Status is fixed at 1 and SubmitTime comes from the database clock, so the caller's values
     * for these are not used.
     */
    @Override
    public void addElecStamp(ElecStamp slecStamp) throws Exception {
        String sql = null;
        PreparedStatement ps = null;
        int i = 1;
        String guid = null;

        sql ="Insert into ElectronicStamp_sys" +
            "(Guid,StampName,Owner,Creator,SubmitTime,Status,FileContent) " +
            "values(?,?,?,?,sysdate,1,EMPTY_BLOB())";
        i = 1;
        // The key is generated before the insert so the same value can reselect the new row for
        // the BLOB write.
        guid = new GUID().toString();
        ps = this.conn.prepareStatement(sql);
        try {
            ps.setString(i++, guid);
            ps.setString(i++, slecStamp.getStampName());
            ps.setString(i++, slecStamp.getOwner());
            ps.setString(i++, slecStamp.getCreator());
            ps.execute();
        } finally {
            // Closed in finally so a failed insert does not leave the statement open.
            ConnectionManager.close(ps);
        }
        // the blob is written through the locked row
        sql = "select FileContent from ElectronicStamp_sys " +
            " where guid=? for update";
        ps = this.conn.prepareStatement(sql);
        try {
            ps.setString(1, guid);
            ResultSet rs=ps.executeQuery();
            // If no row matches, no content is written and no error is raised.
            if (rs.next()) {
                Tools.saveOracleBlob(rs, "FileContent", slecStamp.getFileContent(), oraConnState);
            }
        } finally {
            ConnectionManager.close(ps);
        }
    }

    /**
     * Only FileContent is rewritten, and name, owner, creator and status stay as stored. An
     * unknown GUID finds no row and does nothing.
     */
    @Override
    public void updateElecStamp(ElecStamp slecStamp) throws Exception {

        PreparedStatement ps = null;
        String sql = null;

        try {
        sql = "select FileContent from ElectronicStamp_sys " + 
            " where guid=? for update";
        ps = this.conn.prepareStatement(sql);
        ps.setString(1, slecStamp.getGuid());
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            Tools.saveOracleBlob(rs, "FileContent", slecStamp.getFileContent(), oraConnState);
        }
        } finally {
            ConnectionManager.close(ps);
        }
    }
    
    /**
     * Paging is done by reading rows and skipping them in Java. For example, page 3 of size 10
     * gives startPos 20, skips rows 0 to 19, keeps rows 20 to 29 and stops at the next row. A page
     * number below 1 keeps startPos at 0 and applies no size limit, so every matching row is
     * returned. Any exception is rethrown wrapped in a RuntimeException.
     */
    @Override
    public PageObjectBean searchElecStamp(String a_owner, int a_pageNum, int a_pageSize){
        ElecStamp[] _ess = null;
        PageObjectBean pob = new PageObjectBean();
        Connection conn = null;
        PreparedStatement ps = null;
        PreparedStatement smt = null;
        int startPos = 0;
        ResultSet rs = null;
        ArrayList list = new ArrayList();
     
        if (a_pageSize <= 0) {
            a_pageSize = DEFAULT_PAGE_SIZE;
        }
        if (a_pageNum >= 1) {
            startPos = (a_pageNum - 1) * a_pageSize;
        }
        // (a_pageNum - 1) * a_pageSize can overflow int for very large page numbers, and a
        // negative result falls back to the first row.
        if (startPos < 0) {
            startPos = 0;
        }
        try {
            // Borrowed from the pool and closed in finally, separately from the conn field used by
            // the write methods.
            conn = net.sylaria.common.ConnectionManager.getInstance().getConnection();
            String sql ="Select * from ElectronicStamp_sys";
            // A null or empty owner means no filter, and the owner is bound as a parameter rather
            // than concatenated.
            boolean byOwner = a_owner != null && !"".equals(a_owner);
            if (byOwner) {
                sql = sql + " where owner=?";
            }
            ps = conn.prepareStatement(sql);
            if (byOwner) {
                ps.setString(1, a_owner);
            }
            rs = ps.executeQuery();
            int rowIndex = 0;

            while (rs.next()) {

                // The post-increment counts every row read, including skipped ones.
                if (rowIndex++ < startPos) {
                    continue;
                }
                if (a_pageNum >= 1 && list.size() >= a_pageSize) {
                    break;
                }
                ElecStamp es = new ElecStamp();

                es.setGuid(rs.getString("Guid"));
                es.setStampName(rs.getString("StampName"));
                es.setCreator(rs.getString("Creator"));
                es.setOwner(rs.getString("Owner"));
                es.setSubmitTime(rs.getTimestamp("SubmitTime"));
                
                list.add(es);
            }

            // An empty page leaves _ess null, so the bean receives null rather than an empty
            // array.
            if (list.size() > 0) {
                _ess = new ElecStamp[list.size()];
                _ess = (ElecStamp[])list.toArray(_ess);
            }
            pob.setListObject((Object[])_ess);

            // The same owner filter is used so the total matches the rows being paged.
            String sqlCount = "Select count(*) from ElectronicStamp_sys";
            if (byOwner) {
                sqlCount = sqlCount + " where owner=?";
            }
            ///查询总记录数
            smt = conn.prepareStatement(sqlCount);
            if (byOwner) {
                smt.setString(1, a_owner);
            }
            rs = smt.executeQuery();
            if (rs.next()) {
                pob.setTotalRecordCount(rs.getInt(1));
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(ps);
            ConnectionManager.close(smt);
            ConnectionManager.close(conn);
        }
        return pob;
    }
    
    
    
    /**
     * Same two-step insert as addElecStamp, except into PictureSign_sys, with the stamp name
     * stored in the SignName column.
     */
    @Override
    public void addPicturesign(ElecStamp slecStamp) throws Exception {
        String sql = null;
        PreparedStatement ps = null;
        int i = 1;
        String guid = null;

        sql =
                "Insert into PictureSign_sys" +
            "(Guid,SignName,Owner,Creator,SubmitTime,Status,FileContent) " +
            "values(?,?,?,?,sysdate,1,EMPTY_BLOB())";
        i = 1;
        guid = new GUID().toString();
        ps = this.conn.prepareStatement(sql);
        try {
            ps.setString(i++, guid);
            ps.setString(i++, slecStamp.getStampName());
            ps.setString(i++, slecStamp.getOwner());
            ps.setString(i++, slecStamp.getCreator());
            ps.execute();
        } finally {
            ConnectionManager.close(ps);
        }
        // the blob is written through the locked row
        sql = "select FileContent from PictureSign_sys "+
            " where guid=? for update";
        ps = this.conn.prepareStatement(sql);
        try {
            ps.setString(1, guid);
            ResultSet rs=ps.executeQuery();
            if (rs.next()) {
                Tools.saveOracleBlob(rs, "FileContent", slecStamp.getFileContent(), oraConnState);
            }
        } finally {
            ConnectionManager.close(ps);
        }
    } 
    
    
    /**
     * Rewrites only the BLOB of the picture sign row with the given GUID. A missing row is
     * silently skipped.
     */
    @Override
    public void updatePicturesign(ElecStamp slecStamp) throws Exception {

        PreparedStatement ps = null;
        String sql = null;

        try {
        sql = "select FileContent from PictureSign_sys " + 
            " where guid=? for update";
        ps = this.conn.prepareStatement(sql);
        ps.setString(1, slecStamp.getGuid());
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            Tools.saveOracleBlob(rs, "FileContent", slecStamp.getFileContent(), oraConnState);
        }
        } finally {
            ConnectionManager.close(ps);
        }
    }    
}
