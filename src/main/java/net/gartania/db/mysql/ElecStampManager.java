/*
 * Stores electronic stamps and picture signs in two tables that share one column layout. The add
 * methods pass a fixed INSERT to insert, which binds a new GUID, the name, owner, creator and file
 * bytes in that order. The update methods pass an UPDATE to update, which binds the content first
 * and then the guid. searchElecStamp fills a PageObjectBean with one page of rows and the total
 * row count, and wraps any failure in a RuntimeException.
 */
package net.gartania.db.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import net.gartania.db.eo.ElecStamp;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.GUID;

/**
 * MySQL implementation of stamp and picture-sign storage. The add and update methods use the
 * inherited conn, while the search method opens and closes its own connection. The file content
 * is written in the same statement as the row.
 */
public class ElecStampManager extends net.gartania.db.ElecStampManager {

    @Override
    public void addElecStamp(ElecStamp slecStamp) throws Exception {
        // Status is always 1 and SubmitTime comes from the database clock.
        String sql = "Insert into ElectronicStamp_sys" +
            "(Guid,StampName,Owner,Creator,SubmitTime,Status,FileContent) " +
            "values(?,?,?,?,now(),1,?)";
        // insert makes a new GUID on each call and ignores any guid already on the object; that
        // GUID is not written back to the object.
        insert(sql, slecStamp);
    }

    @Override
    public void updateElecStamp(ElecStamp slecStamp) throws Exception {
        // Only the file content changes; the name, owner and status keep their stored values.
        update("Update ElectronicStamp_sys set FileContent=? where guid=?", slecStamp);
    }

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

        // A page size of zero or less falls back to DEFAULT_PAGE_SIZE.
        if (a_pageSize <= 0) {
            a_pageSize = DEFAULT_PAGE_SIZE;
        }
        if (a_pageNum >= 1) {
            // For example, page 3 with size 10 gives offset 20; a page number below 1 keeps offset
            // 0.
            startPos = (a_pageNum - 1) * a_pageSize;
        }
        if (startPos < 0) {
            // Resets the offset when the multiplication overflows to a negative number.
            startPos = 0;
        }
        try {
            conn = ConnectionManager.getInstance().getConnection();
            // A null or empty owner lists every row. Otherwise both the page and the count are
            // filtered by owner. FileContent is not read, so listed items carry no file data.
            boolean byOwner = a_owner != null && !"".equals(a_owner);
            String where = byOwner ? " where owner=?" : "";
            ps = conn.prepareStatement("Select Guid,StampName,Creator,Owner,SubmitTime from ElectronicStamp_sys"
                    + where + " order by SubmitTime limit ?,?");
            // The placeholder index shifts by one when the owner filter is present, so the two
            // LIMIT values always bind after the owner.
            int i = 1;
            if (byOwner) {
                ps.setString(i++, a_owner);
            }
            ps.setInt(i++, startPos);
            ps.setInt(i++, a_pageSize);
            rs = ps.executeQuery();
            while (rs.next()) {
                ElecStamp es = new ElecStamp();
                es.setGuid(rs.getString("Guid"));
                es.setStampName(rs.getString("StampName"));
                es.setCreator(rs.getString("Creator"));
                es.setOwner(rs.getString("Owner"));
                es.setSubmitTime(rs.getTimestamp("SubmitTime"));
                list.add(es);
            }

            // An empty page leaves _ess null, so the bean holds null rather than an empty array.
            if (list.size() > 0) {
                _ess = new ElecStamp[list.size()];
                _ess = (ElecStamp[])list.toArray(_ess);
            }
            pob.setListObject((Object[])_ess);

            ///查询总记录数
            smt = conn.prepareStatement("Select count(*) from ElectronicStamp_sys" + where);
            if (byOwner) {
                smt.setString(1, a_owner);
            }
            // The count uses the same where clause and owner, so the total matches the filter of
            // the page.
            rs = smt.executeQuery();
            if (rs.next()) {
                pob.setTotalRecordCount(rs.getInt(1));
            }
        } catch (Exception ex) {
            // The method declares no checked exceptions, so SQL and connection errors are rethrown
            // unchecked.
            throw new RuntimeException(ex);
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(ps);
            ConnectionManager.close(smt);
            ConnectionManager.close(conn);
        }
        return pob;
    }

    @Override
    public void addPicturesign(ElecStamp slecStamp) throws Exception {
        // Same insert as addElecStamp, into PictureSign_sys. The stamp name goes to the SignName
        // column.
        String sql = "Insert into PictureSign_sys" +
            "(Guid,SignName,Owner,Creator,SubmitTime,Status,FileContent) " +
            "values(?,?,?,?,now(),1,?)";
        // insert binds by position, so the stamp name fills SignName.
        insert(sql, slecStamp);
    }

    @Override
    public void updatePicturesign(ElecStamp slecStamp) throws Exception {
        update("Update PictureSign_sys set FileContent=? where guid=?", slecStamp);
    }

    /**
     * Closes only the statement; the inherited connection stays open for its owner.
     */
    private void insert(String sql, ElecStamp slecStamp) throws Exception {
        int i = 1;
        PreparedStatement ps = this.conn.prepareStatement(sql);
        try {
            ps.setString(i++, new GUID().toString());
            ps.setString(i++, slecStamp.getStampName());
            ps.setString(i++, slecStamp.getOwner());
            ps.setString(i++, slecStamp.getCreator());
            ps.setBytes(i++, slecStamp.getFileContent());
            ps.execute();
        } finally {
            ConnectionManager.close(ps);
        }
    }

    /**
     * The SQL must put the content placeholder first and the guid second.
     */
    private void update(String sql, ElecStamp slecStamp) throws Exception {
        PreparedStatement ps = this.conn.prepareStatement(sql);
        try {
            ps.setBytes(1, slecStamp.getFileContent());
            ps.setString(2, slecStamp.getGuid());
            ps.execute();
        } finally {
            ConnectionManager.close(ps);
        }
    }
}
