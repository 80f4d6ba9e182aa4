/*
 * Reads and writes the publishing setup through the inherited connection conn: column records in
 * RESOURCEDEFINE_ext, website definitions in WebSiteDefine and toolkit definitions in
 * PublishToolkitDefine. getInstance loads a subclass chosen by database type, and that subclass
 * supplies the insert SQL for sites and toolkits and the paged toolkit query, while the other SQL
 * is shared here. Each method prepares its own statement, maps rows to beans by column name and
 * closes the statement and result set in finally through ConnectionManager. Failures are printed
 * and turned into return values such as 0, -1 ids, null or partly filled beans; only getInstance
 * throws.
 */
package net.bradevo.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import net.bradevo.eo.ColumnManager;
import net.bradevo.eo.ToolkitDefineBean;
import net.bradevo.eo.WebSiteDefineBean;
import net.zalrovia.eo.ItemExtesion;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;

public abstract class PublishManager extends A_DbManager {
    int number = 0;
    
    /**
     * Passes null so that getInstance falls back to the inherited DEFAULT_DATABASE type.
     */
    public static PublishManager getInstance() {
      return getInstance(null);
  }
  
  public static PublishManager getInstance(String db_Type) {
      PublishManager pm = null;
      String pkName = db_Type;
      try {
          if (pkName == null) {
              pkName = DEFAULT_DATABASE;
          }
          // The class name is built from the database type, so "oracle" loads
          // net.bradevo.manager.oracle.PublishManager. Any failure to load or instantiate it is
          // printed and rethrown as an unchecked exception.
          pm = (PublishManager) Class.forName("net.bradevo.manager."+ pkName + ".PublishManager").newInstance();
      } catch (Exception ex) {
          ex.printStackTrace();
          throw new IllegalStateException("Cannot load PublishManager for database type " + pkName, ex);
      }
      return pm;
  }
    /**
     * Supplies the WebSiteDefine insert used by addSiteDefine, which binds 13 parameters in this
     * order: FTP name, address, type, path, user, password, TIMEISSUE, AUTOISSUE, HOUREGAP,
     * MINUTEGAP, home page template, file name and image path.
     */
    protected abstract String getAddSiteDefineSql();
    /**
     * Supplies the PublishToolkitDefine insert used by addToolKit, which binds four parameters:
     * toolkit name, site id, query URL and condition.
     */
    protected abstract String getAddToolKitSql();
    /**
     * Subclass paging query; the two-argument getToolKitPage fills in the page size and turns page
     * 0 into page 1 before calling it.
     */
    protected abstract PageObjectBean getToolKitPage(int pageNum,int pageSize, int siteId);
    /**
     * 添加栏目记录
     */
    public int addRecords(ColumnManager coma){
        // The caller supplies the ID, because it is bound as the eighth parameter. Success returns
        // 1, and any exception, including a failed insert, returns 0.
        PreparedStatement stm=null;
        try {
            stm=conn.prepareStatement("insert into RESOURCEDEFINE_ext(" +
                    "INFOVIEW_ID,STYLEPATH,ItemTemplateUrl,FILENAME,RECORDNUMBER,PAGENUMBER,TIMES,ID) " +
                    "values(?,?,?,?,?,?,?,?)");
            stm.setInt(1,coma.getInfoView_id());
            stm.setString(2,coma.getStylePath());
            stm.setString(3,coma.getItemTemplateUrl());
            stm.setString(4,coma.getFileName());
            stm.setInt(5,coma.getRecordNumber());
            stm.setInt(6,coma.getPageNumber());
            stm.setString(7,coma.getTimes());
            stm.setInt(8,coma.getId());
            stm.execute();
            return 1;
        } catch(Exception e){
            e.printStackTrace();
            return 0;
        } finally {
          ConnectionManager.close(stm);
        }
    }
    /**
     * 根据栏目ID获取栏目的记录
     */
    public ColumnManager getColumnValue(int id){
        // When no row matches, the new ColumnManager comes back with its defaults. The same object
        // is also returned on failure, so it can be partly filled.
        String strSql = "select * from RESOURCEDEFINE_ext where RESOURCEDEFINE_ext.id =" + id;
        ResultSet rs = null;
        Statement stmt = null;
        ColumnManager coma=new ColumnManager();
        try {
          stmt = conn.createStatement();
          rs = stmt.executeQuery(strSql);
          if(rs.next()){
              // Numeric columns are read as strings and parsed. A null or non-numeric value throws
              // NumberFormatException, which the generic catch handles, leaving the later setters
              // uncalled.
              coma.setId(Integer.parseInt(rs.getString("ID")));
              coma.setInfoView_id(Integer.parseInt(rs.getString("INFOVIEW_ID")));
              coma.setStylePath(rs.getString("STYLEPATH"));
              coma.setItemTemplateUrl(rs.getString("ItemTemplateUrl"));
              coma.setFileName(rs.getString("FILENAME"));
              coma.setRecordNumber(Integer.parseInt(rs.getString("RECORDNUMBER")));
              coma.setPageNumber(Integer.parseInt(rs.getString("PAGENUMBER")));
              coma.setTimes(rs.getString("TIMES"));
          }
          rs.close();
        } catch (SQLException sqle) {
          sqle.printStackTrace();
          return coma;
        } catch (Exception e) {
          e.printStackTrace();
          return coma;
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return coma;
    }
    /**
     * 修改栏目记录
     */
    public int modifyColumn(ColumnManager coma){
        // Success returns 2, unlike the other write methods here, which return 1. execute() does
        // not report matched rows, so an ID with no row still returns 2.
        PreparedStatement stmt=null;
        try {
            stmt=conn.prepareStatement("update RESOURCEDEFINE_ext set " +
                    "INFOVIEW_ID=?, STYLEPATH=?,ItemTemplateUrl=?," +
                    "FILENAME=?,RECORDNUMBER=?,PAGENUMBER=?,TIMES=? where ID=?");
            stmt.setInt(1,coma.getInfoView_id());
            stmt.setString(2,coma.getStylePath());
            stmt.setString(3,coma.getItemTemplateUrl());
            stmt.setString(4,coma.getFileName());
            stmt.setInt(5,coma.getRecordNumber());
            stmt.setInt(6,coma.getPageNumber());
            stmt.setString(7,coma.getTimes());
            // The ID goes last because it fills the WHERE placeholder after the seven SET columns.
            stmt.setInt(8,coma.getId());
            stmt.execute();
            return 2;
        } catch(Exception e){
            e.printStackTrace();
            return 0;
        }finally{
            ConnectionManager.close(stmt);
        }
    }
    
    /**
     * 通过工具集ID来获取网站定义bean
     * @param toolKitId
     */
    public WebSiteDefineBean getWebSiteDefine(int toolKitId){
        // Joins on b.SiteId = a.id, so a toolkit id resolves to the website that owns it.
        return _getWebSite("select a.* from WebSiteDefine a,PublishToolKitdefine b "+
                "where a.id=b.SiteId and b.Id ="+toolKitId);
    }
    
    /**
     * 通过网站ID来获取网站定义bean
     * @param id
     */
    public WebSiteDefineBean getWebSite(int id){
        return _getWebSite("select * from WebSiteDefine where id ="+id);
    }
    
    /**
     * Maps at most the first row of the given query. With no row, the default bean is returned. A
     * SQLException marks the bean with id -1. Any other exception, such as a parse failure,
     * returns the bean filled up to that point without the -1 marker.
     */
    private WebSiteDefineBean _getWebSite(String sql){
        ResultSet rs = null;
        PreparedStatement pstm = null;
        WebSiteDefineBean wsdBean=new WebSiteDefineBean();
        try {
            pstm = conn.prepareStatement(sql);
            rs = pstm.executeQuery();
            if(rs.next()){
                wsdBean.setId(rs.getInt("Id"));
                wsdBean.setFtpName(rs.getString("FTPNAME"));
                wsdBean.setFtpAddress(rs.getString("FTPADDRESS"));
                wsdBean.setFtpType(rs.getString("FTPTYPE"));
                wsdBean.setFtpPath(rs.getString("FTPPATH"));
                wsdBean.setFtpUser(rs.getString("FTPUSER"));
                wsdBean.setFtpPWD(rs.getString("FTPPWD"));
                // TIMEISSUE, AUTOISSUE, HOUREGAP and MINUTEGAP are fetched as strings and parsed
                // to int, so a null in any of them ends the mapping here.
                wsdBean.setTimeIssue(
                        Integer.parseInt(rs.getString("TIMEISSUE")));
                wsdBean.setAutoIssue(
                        Integer.parseInt(rs.getString("AUTOISSUE")));
                wsdBean.setHoureGap(
                        Integer.parseInt(rs.getString("HOUREGAP")));
                wsdBean.setMinuteGap(
                        Integer.parseInt(rs.getString("MINUTEGAP")));
                wsdBean.setHomePageTemplate(rs.getString("HomePageTemplate"));
                wsdBean.setHomePageFileName(rs.getString("HomePageFileName"));
                wsdBean.setHomePageImagePath(rs.getString("HomePageImagePath"));
            }    
        } catch (SQLException sqle) {
            wsdBean.setId(-1);
            sqle.printStackTrace();
            return wsdBean;
        } catch (Exception e) {
            e.printStackTrace();
            return wsdBean;
        }finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(pstm);
        }
        return wsdBean;
    }
    
    /**
     * 取得所有网站的定义值及其内容，封装成一个ArrayList
     */
    public ArrayList getSiteDefineValue() {
        // Returns one bean per WebSiteDefine row in Id order. If a row fails midway, the list
        // built so far is returned, so the result can be silently shorter than the table.
        ResultSet rs = null;
        PreparedStatement pstm = null;
        ArrayList list = new ArrayList();
        try {
            pstm = conn.prepareStatement(
                    "select * from WebSiteDefine order by Id");
            rs = pstm.executeQuery();
            while (rs.next()) {
                WebSiteDefineBean wsdBean = new WebSiteDefineBean();
                // ID is parsed from a string here, while _getWebSite reads it with getInt. Both
                // yield the same int for a numeric column.
                wsdBean.setId(Integer.parseInt(rs.getString("ID")));
                wsdBean.setFtpName(rs.getString("FTPNAME"));
                wsdBean.setFtpAddress(rs.getString("FTPADDRESS"));
                wsdBean.setFtpType(rs.getString("FTPTYPE"));
                wsdBean.setFtpPath(rs.getString("FTPPATH"));
                wsdBean.setFtpUser(rs.getString("FTPUSER"));
                wsdBean.setFtpPWD(rs.getString("FTPPWD"));
                wsdBean.setTimeIssue(
                        Integer.parseInt(rs.getString("TIMEISSUE")));
                wsdBean.setAutoIssue(
                        Integer.parseInt(rs.getString("AUTOISSUE")));
                wsdBean.setHoureGap(
                        Integer.parseInt(rs.getString("HOUREGAP")));
                wsdBean.setMinuteGap(
                        Integer.parseInt(rs.getString("MINUTEGAP")));
                wsdBean.setHomePageTemplate(rs.getString("HomePageTemplate"));
                wsdBean.setHomePageFileName(rs.getString("HomePageFileName"));
                wsdBean.setHomePageImagePath(rs.getString("HomePageImagePath"));
                list.add(wsdBean);
            }     
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return list;
        }finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(pstm);
        }
        return list;
    }
    
    /**
     * 取得所有的网站名称
     */
    public TreeMap getAllSiteName(){
        // Keys the map by Integer id, so iteration follows numeric order; ids 2 and 10 come out as
        // 2 then 10. Each bean carries only the id and the FTP name.
        ResultSet rs = null;
        PreparedStatement pstm = null;
        TreeMap tm = new TreeMap();
        try {
            pstm = conn.prepareStatement(
                    "select Id, FtpName from WebSiteDefine order by Id");
            rs = pstm.executeQuery();
            while (rs.next()) {
                WebSiteDefineBean wsdBean = new WebSiteDefineBean();
                wsdBean.setId(Integer.parseInt(rs.getString("Id")));
                wsdBean.setFtpName(rs.getString("FtpName"));
                // The Id string is parsed a second time to build the map key. It equals the bean's
                // id, so the key and bean stay in step.
                tm.put(new Integer(rs.getString("Id")) , wsdBean);
            }
            rs.close();  
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            return tm;
        } catch (Exception e) {
            e.printStackTrace();
            return tm;
        }finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(pstm);
        }
        return tm;
    }
    
    /**
     * 增加网站定义
     * @param wsdBean
     */
    public int addSiteDefine(WebSiteDefineBean wsdBean){	
        // The statement text comes from getAddSiteDefineSql, and no ID is bound here. Success
        // returns 1, and any exception returns 0.
        PreparedStatement pstm = null;
        try {
            pstm = conn.prepareStatement(getAddSiteDefineSql());
            pstm.setString(1, wsdBean.getFtpName());
            pstm.setString(2, wsdBean.getFtpAddress());
            pstm.setString(3, wsdBean.getFtpType());
            pstm.setString(4, wsdBean.getFtpPath());
            pstm.setString(5,wsdBean.getFtpUser());
            pstm.setString(6,wsdBean.getFtpPWD());
            pstm.setInt(7,wsdBean.getTimeIssue());
            pstm.setInt(8,wsdBean.getAutoIssue());
            pstm.setInt(9,wsdBean.getHoureGap());
            pstm.setInt(10,wsdBean.getMinuteGap());
            pstm.setString(11,wsdBean.getHomePageTemplate());
            pstm.setString(12,wsdBean.getHomePageFileName());
            pstm.setString(13,wsdBean.getHomePageImagePath());
            pstm.execute();
            return 1; 
        } catch(Exception e){
            e.printStackTrace();
            return 0; 
        } finally {
            ConnectionManager.close(pstm);
        }
	}
    
    /**
     * 修改网站相关定义
     * @param wsdBean
     */
    public int modifySiteDefine(WebSiteDefineBean wsdBean){
        PreparedStatement pstm = null;
        try {
            // The 13 SET columns use the same parameter order as addSiteDefine, so both methods
            // share one bean layout. The id is the 14th parameter for the WHERE.
            pstm = conn.prepareStatement("update WebSiteDefine " + 
                    "set FTPNAME=?,FTPADDRESS=?, FTPTYPE = ?, FTPPATH = ?," +
                    "FTPUSER = ?,FTPPWD = ?,TIMEISSUE = ?,AUTOISSUE = ?," +
                    "HOUREGAP = ? ,MINUTEGAP =? ,HomePageTemplate = ?,HomePageFileName = ?," +
                    "HomePageImagePath = ? where ID = ?");
            pstm.setString(1, wsdBean.getFtpName());
            pstm.setString(2, wsdBean.getFtpAddress());
            pstm.setString(3, wsdBean.getFtpType());      
            pstm.setString(4, wsdBean.getFtpPath());
            pstm.setString(5,wsdBean.getFtpUser());
            pstm.setString(6,wsdBean.getFtpPWD());
            pstm.setInt(7,wsdBean.getTimeIssue());
            pstm.setInt(8,wsdBean.getAutoIssue());
            pstm.setInt(9,wsdBean.getHoureGap());
            pstm.setInt(10,wsdBean.getMinuteGap());
            pstm.setString(11,wsdBean.getHomePageTemplate());
            pstm.setString(12,wsdBean.getHomePageFileName());
            pstm.setString(13,wsdBean.getHomePageImagePath());
            pstm.setInt(14, wsdBean.getId());
            pstm.execute();
            return 1; 
        } catch(Exception e){
            e.printStackTrace();
            return 0; 
        } finally {
            ConnectionManager.close(pstm);
        }
    }
    
    /**
     * 删除网站定义
     * @param id 以逗号分隔的网站ID
     */
    public int delSite(String id){
        // One placeholder is built per comma-separated entry. For example, "3, 7,9" gives "?,?,?",
        // and after trimming binds 3, 7 and 9. An entry that does not parse, as in "3,,7", throws
        // before execute, so nothing is deleted and 0 is returned. A null id also returns 0.
        // Trailing commas are dropped by split.
        PreparedStatement pstm = null;
        try{
            String[] ids = id.split(",");
            StringBuilder marks = new StringBuilder();
            for (int i = 0; i < ids.length; i++) {
                marks.append(i == 0 ? "?" : ",?");
            }
            pstm=conn.prepareStatement("delete from WebSiteDefine " + 
                    "where ID in (" + marks +  ") ");
            for (int i = 0; i < ids.length; i++) {
                pstm.setInt(i + 1, Integer.parseInt(ids[i].trim()));
            }
            pstm.execute();
            return 1; 
        } catch(Exception e){
            e.printStackTrace();
            return 0; 
        } finally {
            ConnectionManager.close(pstm);
        }
    }
    
    /**
     * 取得工具集的总览面板
     */
    public PageObjectBean getToolKitPage(int pageNum, int siteId) {
        // Only 0 is turned into 1; negative page numbers pass through unchanged to the subclass.
        // The page size is always the inherited DEFAULT_PAGE_SIZE.
        int curPageNum = pageNum;
        int curPageSize = DEFAULT_PAGE_SIZE;
        if(curPageNum==0){
            curPageNum =1;
        }
        return getToolKitPage(curPageNum, curPageSize, siteId);
    }
    
    /**
     * Reads the row the cursor is already on and never moves it, so the caller must have called
     * next() first. Errors are printed and the bean is returned partly filled.
     */
    public ToolkitDefineBean getToolkitDefineBean(ResultSet rs){
        ToolkitDefineBean tdBean=new ToolkitDefineBean();
        try{
            tdBean.setId(Integer.parseInt(rs.getString("ID")));
            tdBean.setToolKitName(rs.getString("TOOLKITNAME"));
            tdBean.setSiteId(rs.getInt("SiteId"));
            tdBean.setQueryURL(rs.getString("QUERYURL"));
            tdBean.setCondition(rs.getString("CONDITION"));
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return tdBean;
    }
    
    /**
     * 取得所有工具集
     * @return ToolkitDefineBean[]
     */
    public ToolkitDefineBean[] getAllToolKit() {
        // Returns null rather than an empty array when there are no rows or when the query fails
        // before any row is read. Callers must check for null before indexing.
        PreparedStatement pstmt = null;
        String sql = "";
        ResultSet rs = null;
        ArrayList list = new ArrayList();
        ToolkitDefineBean[] tdb = null;
        try{
            sql = "select * from PublishToolkitDefine";
            pstmt = conn.prepareStatement(sql);
            rs = pstmt.executeQuery();
            while(rs.next()){
                ToolkitDefineBean t = getToolkitDefineBean(rs);
                list.add(t);
            }
        }catch(SQLException ex){
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(pstmt);
        }
        // Copies the list into a typed array sized exactly to the row count, so toArray fills the
        // given array instead of allocating one.
        if(list.size()>0){
            tdb = new ToolkitDefineBean[list.size()];
            tdb = (ToolkitDefineBean[])list.toArray(tdb);
        }
        return tdb;
    }
    
    /**
     * 添加工具集
     * @param tdBean
     */
    public int addToolKit(ToolkitDefineBean tdBean){
        // Binds the four parameters in the order getAddToolKitSql expects. It returns 1 on success
        // and 0 on any exception.
        PreparedStatement pstm = null;
        try {
            pstm = conn.prepareStatement(getAddToolKitSql());
            pstm.setString(1, tdBean.getToolKitName());
            pstm.setInt(2, tdBean.getSiteId());
            pstm.setString(3, tdBean.getQueryURL());
            pstm.setString(4, tdBean.getCondition());
            pstm.execute();
            return 1; 
        } catch(Exception e){
            e.printStackTrace();
            return 0; 
        } finally {
            ConnectionManager.close(pstm);
        }
	}
    
    /**
     * 判断工具集名是否已经存在
     * @param tkName
     */
    public int isToolKitName(String tkName){
        // Returns the Id of a toolkit with exactly this name, or 0 when there is none or the query
        // fails. The descending order means that if the name is duplicated, the largest Id is
        // returned.
        PreparedStatement pstmt = null;
        String sql = "";
        ResultSet rs = null;
        int id=0;
        try{
            sql = "select Id from PublishToolkitDefine where toolKitName=?" +
            		" order by id desc";
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, tkName);
            rs = pstmt.executeQuery();
            if(rs.next()){
                id = rs.getInt(1);
            }
        }catch(SQLException ex){
            ex.printStackTrace();
            return id;
        }finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(pstmt);
        }
        return id;
    }
    
    /**
     * 取得工具集
     * @param id
     * @return ToolkitDefineBean
     */
    public ToolkitDefineBean getToolKit(int id){    
        // Returns null when no row matches. On a SQLException it returns a bean with id -1. Any
        // other exception returns whatever tdBean held, which may be null.
        ResultSet rs = null;
        PreparedStatement pstm = null;
        ToolkitDefineBean tdBean=null;
        try {
            pstm = conn.prepareStatement("select * from PublishToolkitDefine where id =" + id);
            rs = pstm.executeQuery();
            if(rs.next()){
                tdBean = getToolkitDefineBean(rs);
            }    
        } catch (SQLException sqle) {
            // The failure can happen before any row is mapped, so a bean is created here to carry
            // the -1 marker.
            if (tdBean == null) {
                tdBean = new ToolkitDefineBean();
            }
            tdBean.setId(-1);
            sqle.printStackTrace();
            return tdBean;
        } catch (Exception e) {
            e.printStackTrace();
            return tdBean;
        }finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(pstm);
        }
        return tdBean;
    }
    
    /**
     * 修改工具集
     * @param tdBean
     * @return int
     */
    public int modifyToolKit(ToolkitDefineBean tdBean){
        PreparedStatement pstm = null;
        try {
            // Same parameter order as addToolKit, with the id added as the fifth parameter. It
            // returns 1 whether or not a row matched.
            pstm = conn.prepareStatement("update PublishToolkitDefine " + 
                    "set TOOLKITNAME=?,SiteId=?,QUERYURL=?, " +
                    "PublishToolkitDefine.CONDITION = ? where ID = ?");
            pstm.setString(1, tdBean.getToolKitName());
            pstm.setInt(2, tdBean.getSiteId());
            pstm.setString(3, tdBean.getQueryURL());      
            pstm.setString(4, tdBean.getCondition());
            pstm.setInt(5, tdBean.getId());
            pstm.execute();
            return 1; 
        } catch(Exception e){
            e.printStackTrace();
            return 0; 
        } finally {
            ConnectionManager.close(pstm);
        }
    }
    
    /**
     * 删除工具集
     * @param id 以逗号分隔的工具集ID
     */
    public int delToolKit(String id){
        // Deletes toolkits using the same placeholder scheme as delSite. For example, "4,5" gives
        // "?,?". A bad entry makes it return 0 with nothing deleted.
        PreparedStatement pstm = null;
        try{
            String[] ids = id.split(",");
            StringBuilder marks = new StringBuilder();
            for (int i = 0; i < ids.length; i++) {
                marks.append(i == 0 ? "?" : ",?");
            }
            pstm=conn.prepareStatement("delete from PublishToolkitDefine " + 
                    "where Id in (" + marks +  ") ");
            for (int i = 0; i < ids.length; i++) {
                pstm.setInt(i + 1, Integer.parseInt(ids[i].trim()));
            }
            pstm.execute();
            return 1; 
        } catch(Exception e){
            e.printStackTrace();
            return 0; 
        } finally {
            ConnectionManager.close(pstm);
        }
     }
    
    /**
     * 修改栏目的最后发布时间
     * @param itemDefine_ext
     */
    public void updateItemLastUploadTime(HashMap itemDefine_ext){
        // A single prepared statement is reused, and parameters are rebound and executed once per
        // map entry. Keys are cast to String and values to ItemExtesion; a key of another type
        // throws ClassCastException and stops the loop.
        PreparedStatement pstm = null;
        try{
            pstm = conn.prepareStatement("" +
                    "Update ResourceDefine_ext set LastIssueTime=? where Id=?");
            Set ids = itemDefine_ext.keySet();
            for(Iterator its = ids.iterator();its.hasNext();){
                String id = (String)its.next();
                ItemExtesion ext = (ItemExtesion)itemDefine_ext.get(id);
                // The row updated is chosen by ext.getId(), not by the map key. The issue time is
                // copied through its millisecond value into a Timestamp. A null time throws here,
                // so entries after it are skipped while those already executed stay applied.
                pstm.setTimestamp(1, new Timestamp(ext.getLastIssueTime().getTime()));
                pstm.setInt(2,ext.getId());
                pstm.execute();
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            ConnectionManager.close(pstm);
        }
    }
}
