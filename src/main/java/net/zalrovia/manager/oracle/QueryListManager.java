/*
 * Oracle-specific SQL and JDBC work for list definitions in QueryListDefine_sys, their fields in
 * ListItemDefine_sys, link parameters in ListLinkItem_sys and field expressions in
 * ListItemExpression_sys. It also covers a category tree in QueryListClassDefine_sys that uses the
 * same three-characters-per-level hierarchy prefixes. The protected methods return SQL for the
 * inherited manager, which also supplies conn, the TYPE_ constants and helpers such as
 * getMaxQueryListId and copyListItem. The add, copy, update and import methods run their
 * statements directly and close them in finally blocks. New ids come from SequenceManager when it
 * yields a positive value, otherwise from max(Id)+1.
 */
package net.zalrovia.manager.oracle;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import net.zalrovia.eo.ListFieldExpression;
import net.zalrovia.eo.QueryList;
import net.zalrovia.manager.SequenceManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

public class QueryListManager extends net.zalrovia.manager.QueryListManager {
    /**
     * Connection type read once when the class loads and handed to Tools.saveOracleBlob whenever
     * BLOB contents are written.
     */
    private static int oraConnState = Configuration.getInstance().
                                  getDataBaseConnType();
    public QueryListManager() {
        super();
    }

    /**
     * 获取子类别hierarchy
     */
    protected String getChildHierarchySql(int id){
        // Returns the category's own hierarchy unioned with its largest direct child's, padded
        // with a 0 column so both halves of the UNION match.
        String sql = "select hierarchy,0 from QueryListClassDefine_sys where Id="+id+" union select max(a.hierarchy),0 from "
                +"QueryListClassDefine_sys a,QueryListClassDefine_sys b where b.id="
                +id+" and substr(a.hierarchy,0,length(b.hierarchy))=b.hierarchy and length(a.hierarchy) =length(b.hierarchy)+3";
         return sql;
     }

    /**
     * 获取父类别hierarchy
     */
    protected String getChildHierarchySql1(){
        String sql = "select max(hierarchy) from QueryListClassDefine_sys where length(hierarchy)=3";
        return sql;
    }

    /**
     * 插入列表的sql
     */
    protected String getAddQueryListSql() {
        // Each call draws a new value from the "list" sequence. A positive value such as 42
        // becomes NVL(max(42),42), which is 42 wrapped in an aggregate, so the insert-select
        // produces exactly one row however many rows the table holds. Otherwise the id is
        // max(Id)+1, or 1 on an empty table.
        int seq = new SequenceManager("list",conn).getNextSequence();
        String id = null;
        if (seq > 0) {
          id = "NVL(max(" + seq + ")," + seq + ")";
        }else{
          id = "NVL(max(Id),0)+1";
        }
       return "insert into QueryListDefine_sys(Id ,Class_Id,ListName,PageSize,IsShowTitleName,IsShowSequence," +
                  "SortFields,Style,AttachHtml,StyleSheet,Memo,PaginationId) " + "select " +id+
                  ",?,?,?,?,?,?,?,?,?,?,? from QueryListDefine_sys";
    }

    /**
     * 取得当前插入纪录id
     */
    protected String getMaxQueryListIdSql(){
        // Builds the id the same way as getAddQueryListSql and likewise draws a fresh sequence
        // value on every call.
        int seq = new SequenceManager("list",conn).getNextSequence();
        String id = null;
        if (seq > 0) {
          id = "NVL(max(" + seq + ")," + seq + ")";
        }else{
          id = "NVL(max(Id),0)+1";
        }
        return "select " + id + " as Id from QueryListDefine_sys";
    }

    /**
     * 插入表字段sql
     */
    protected String getAddListItemSql(String listId) {
        // ListFieldId is numbered within one list as the max for that List_Id plus one, so a
        // list's first item gets 1; the first placeholder binds List_Id again.
        return "insert into ListItemDefine_sys(List_Id ,ListFieldId,Field_Id,FieldAlias,ListItemName," +
             "FormControl,NoWrap,ShowZeroValue,Url,LinkTarget,RoleId,LinkRoleId,StatMethod,DisplayOrder)" +
             " select ?,NVL(max(ListFieldId),0)+1,?,?,?,?,?,?,?,?,?,?,?,? " +
             "from ListItemDefine_sys where List_Id=" + listId;
    }

    /**
     * 插入Link表字段sql
     */
    protected String getAddListLinkItemSql(String listId,String listFieldId) {
         // LinkId is numbered within one list field, starting at 1 for each List_Id and
         // ListFieldId pair.
         return "insert into ListLinkItem_sys(List_Id ,ListFieldId,LinkId,Field_Id,FieldAlias,ListParamName,ParaType) " +
             "select ?,?,NVL(max(LinkId),0)+1,?,?,?,? from ListLinkItem_sys where List_Id=" +
             listId + " and ListFieldId=" + listFieldId;
    }
  /**
    * 增加表类别的sql。
    */
   protected String getAddQueryListClassSql(){
     String sql = null;
     // Category ids draw from the separate "lclass" sequence, with the same max(Id)+1 fallback.
     int seq = new SequenceManager("lclass",conn).getNextSequence();
     String id = null;
     if (seq > 0){
         id = "NVL(max(" + seq + ")," + seq + ")";
     }else{
         id = "NVL(max(Id),0)+1";
     }
       sql = " insert into QueryListClassDefine_sys(Id ,parentId,name,hierarchy) " +
             "select "+id+",?,?,? from QueryListClassDefine_sys";
       return sql;
   }

    /**
      * 修改类别的树状结构
      */
     protected String getUpdateQueryListClassSql(String len,String oldHierarchy){
         // First step of moving a category subtree: marks matching rows with a leading '$' so
         // getOrderOneQueryListClass can rename them.
         return "update QueryListClassDefine_sys " +
                 " set hierarchy=concat('$',hierarchy) where substr(hierarchy,0," + len + ") in('" + oldHierarchy + "')";

     }
     //更新某个类别的树状结构
      protected String getOrderOneQueryListClass(String resHierarchy,String newHierarchy){
           // Swaps the '$'+resHierarchy prefix for newHierarchy and keeps the rest: "$003002" with
           // resHierarchy "003" and newHierarchy "005" becomes "005002".
           return "update QueryListClassDefine_sys set hierarchy=concat('" + newHierarchy + "',substr(hierarchy," + (resHierarchy.length()+2) +
               ")) where substr(hierarchy,0," + (resHierarchy.length()+1) + ")='$" + resHierarchy + "'";
      }

    /**
     * 由ResultSet 中的字段取出QueryList字段值
     *
     * @return QueryList
     */

    protected QueryList getQueryListFromResultSet(ResultSet rs) throws
        Exception {
      QueryList aQueryList = new QueryList();

      aQueryList.setId(rs.getInt("id"));
      aQueryList.setClassId(rs.getInt("Class_Id"));
      aQueryList.setListName(StringTools.ifNull(rs.getString("ListName")));
      aQueryList.setStyle(rs.getInt("Style"));
      // StyleSheet and AttachHtml are BLOB columns decoded through Tools.readFromBlob.
      aQueryList.setStyleSheet(Tools.readFromBlob(rs.getBlob("StyleSheet")));

      // A stored PageSize of zero or less leaves the QueryList's own default in place.
      if (rs.getInt("PageSize")>0){
         aQueryList.setPageSize(rs.getInt("PageSize"));
      }
      aQueryList.setIsShowTitleName(rs.getInt("IsShowTitleName"));
      aQueryList.setShowSequence(rs.getInt("IsShowSequence"));
      aQueryList.setAttachHtml(Tools.readFromBlob(rs.getBlob("AttachHtml")));
      aQueryList.setSortFields(StringTools.ifNull(rs.getString("SortFields")));
      aQueryList.setMemo(StringTools.ifNull(rs.getString("Memo")));
      aQueryList.setPaginationId(rs.getInt("PaginationId"));
      return aQueryList;
    }
    /**
      * 增加表
      */
     public int addQueryList(QueryList queryList){
       int stateCode = 0;
       PreparedStatement ps = null;
       String sql = "";
      try {
       // A null queryList inserts nothing and still reports 0; only an exception, such as one
       // raised by a null AttachHtml or StyleSheet, yields -1.
       if (queryList != null) {
         sql = getAddQueryListSql();

         ps = conn.prepareStatement(sql);
         ps.setInt(1, queryList.getClassId());
         ps.setString(2, StringTools.ifNull(queryList.getListName()));
         ps.setInt(3, queryList.getPageSize());
         ps.setInt(4, queryList.getIsShowTitleName());
         ps.setInt(5, queryList.getShowSequence());
         ps.setString(6, StringTools.ifNull(queryList.getSortFields()));
         ps.setInt(7, queryList.getStyle());
         // Bind order follows the insert's column list, with AttachHtml before StyleSheet; both
         // are stored as gb2312 bytes.
         ps.setBytes(8, queryList.getAttachHtml().getBytes("gb2312"));
         ps.setBytes(9, queryList.getStyleSheet().getBytes("gb2312"));
         ps.setString(10, StringTools.ifNull(queryList.getMemo()));
         ps.setInt(11, queryList.getPaginationId());

         ps.execute();
       }
      }
      catch (Exception ex) {
        stateCode = -1;
        ex.printStackTrace();
      }
      finally {
         ConnectionManager.close(ps);
      }
      return stateCode;
    }

    /**
     * 复制列表
     * @param ids 要复制的列表id
     * @param classId 目标类别id，-1表示保持原类别
     * @param qlm 源列表管理器
     * @param isKeepId 是否保留原id
     * @return 状态码，0成功，-1失败
     */
    public int copyQueryList(String ids, int classId,
                              net.zalrovia.manager.QueryListManager qlm,boolean isKeepId) {
       int stateCode = 0;
       PreparedStatement ps = null;
       String sql = "";
       QueryList[] queryList = null;
       int newListId = 0;
       //提供当复制列表失败时候删除部分操作的记录
       StringBuffer addedIds=new StringBuffer();

       try {
         // Source lists are read through qlm, which may be this manager or another one, so lists
         // can be copied between managers.
         queryList = qlm.getQueryListByIds(ids);
         if (queryList != null && queryList.length > 0) {
           sql =
             "Insert into QueryListDefine_sys(Id ,Class_Id,ListName,PageSize,IsShowTitleName,IsShowSequence," +
             "SortFields,Style,AttachHtml,StyleSheet,Memo,PaginationId,ImportSource) " +
             "values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
           ps = conn.prepareStatement(sql);
           for (int i = 0; i < queryList.length; i++) {
             // With isKeepId the source id is reused and not recorded, so a failure deletes
             // nothing. Otherwise each new id goes into addedIds for cleanup.
             if(isKeepId)
             {
                 //保留id不变时不记录新增id，失败时不删除
                 newListId=queryList[i].getId();
             }else {
                         newListId = getMaxQueryListId();
                         if (addedIds.length()>0)addedIds.append(",");
                         addedIds.append(newListId);
             }
             if (classId != -1) {
                  queryList[i].setClassId(classId);
             }
             ps.setInt(1, newListId);
             ps.setInt(2, queryList[i].getClassId());
             // The "_复制" suffix is added only when copying within this same manager; a copy made
             // through another manager keeps the original name.
             ps.setString(3, StringTools.ifNull(queryList[i].getListName()) +
                          (this == qlm ? "_复制" : ""));
             ps.setInt(4, queryList[i].getPageSize());
             ps.setInt(5, queryList[i].getIsShowTitleName());
             ps.setInt(6, queryList[i].getShowSequence());
             ps.setString(7, StringTools.ifNull(queryList[i].getSortFields()));
             ps.setInt(8, queryList[i].getStyle());
             ps.setBytes(9, queryList[i].getAttachHtml().getBytes("gb2312"));
             ps.setBytes(10, queryList[i].getStyleSheet().getBytes("gb2312"));

             ps.setString(11, StringTools.ifNull(queryList[i].getMemo()));
             ps.setInt(12, queryList[i].getPaginationId());
             ps.setString(13, getImportSource(queryList[i].getId()));
             ps.execute();

           if (stateCode == -1) {
                  break;
             }
           // After the list row come its items, link items and field expressions, in that order; a
           // -1 from item or link copying stops the loop at once.
           stateCode = copyListItem(queryList[i].getId(), newListId, qlm);
           if (stateCode == -1) {
                  break;
             }
           stateCode = copyListLinkItem(queryList[i].getId(), newListId, qlm);
           if (stateCode == -1) {
               break;
           }
           stateCode = copyListFieldExpression(queryList[i].getId(), newListId,
               qlm);

          }
         }

       }

       catch (Exception ex) {
         stateCode = -1;
         ex.printStackTrace();
       }
       finally {
         ConnectionManager.close(ps);

       }
       // Cleanup on failure: with new ids 15 and 16 and a failure while copying list 16's items,
       // deleteQueryList is called with "15,16". Errors during cleanup are only printed, and -1 is
       // still returned.
       if (stateCode==-1 && addedIds.length()>0){
           try {
             deleteQueryList(addedIds.toString());
           }
           catch (Exception ex) {
             ex.printStackTrace();
           }
       }
       return stateCode;
    }

      /**
       * 修改列表
       * @param queryList
       * @return 状态码，0成功，-1失败
       */
     public int updateQueryList(QueryList queryList){
       int stateCode = 0;
       PreparedStatement ps = null;
       // Unlike the insert, this SET list puts StyleSheet before AttachHtml, and the binds below
       // follow that order; 0 is returned even when no row has the given id.
       String sql = "update QueryListDefine_sys set Class_Id=?,ListName=?,PageSize=?,IsShowTitleName=?," +
              "isShowSequence=?,SortFields=?,Style=?,StyleSheet=?,AttachHtml=?,Memo=?,PaginationId=? where id=?";
      try {
       if (queryList != null) {

         ps = conn.prepareStatement(sql);

         ps.setInt(1, queryList.getClassId());
         ps.setString(2, StringTools.ifNull(queryList.getListName()));
         ps.setInt(3, queryList.getPageSize());
         ps.setInt(4, queryList.getIsShowTitleName());
         ps.setInt(5, queryList.getShowSequence());
         ps.setString(6, StringTools.ifNull(queryList.getSortFields()));
         ps.setInt(7, queryList.getStyle());
         ps.setBytes(8, StringTools.ifNull(queryList.getStyleSheet()).getBytes("gb2312"));

         ps.setBytes(9, StringTools.ifNull(queryList.getAttachHtml()).getBytes("gb2312"));

         ps.setString(10, StringTools.ifNull(queryList.getMemo()));
         ps.setInt(11, queryList.getPaginationId());

         ps.setInt(12,queryList.getId());

         ps.execute();
       }
      }
      catch (Exception ex) {
        stateCode = -1;
        ex.printStackTrace();
      }
      finally {
         ConnectionManager.close(ps);
      }
      return stateCode;
   }

    /**
     * 批量增加表字段
     * @param ids
     * @param listId
     * @return
     */
    protected String[] getListItemByFieldSql(String ids, String listId) {
      String[] arrIds = ids.split(",");
      String[] sql = new String[arrIds.length];
      int listFieldId = 0;
      PreparedStatement smt = null;
      ResultSet rs = null;

          try {
            // Reads the next free ListFieldId once; the aggregate always returns a row, so a list
            // with no items starts at 1.
            smt = conn.prepareStatement("select Nvl(max(ListFieldId),0)+1 as maxId from ListItemDefine_sys where List_Id=?");
            smt.setInt(1, Integer.parseInt(listId.trim()));
            rs = smt.executeQuery();
            if (rs.next()){
                       listFieldId = rs.getInt("maxId");
            }
          }
          catch(Exception ex)
          {
             ex.printStackTrace();
             // A failed lookup is rethrown unchecked, so no statements are built.
             throw new RuntimeException(ex);
          }
          finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
          }
      for (int i = 0; i < arrIds.length; i++) {
        // Builds one insert-select per field id, with consecutive ListFieldIds and DisplayOrder
        // counting up from 100. If the list's largest ListFieldId is 4 and ids is "11,12", the
        // rows get ListFieldId 5 and 6 and DisplayOrder 100 and 101. FieldAlias joins the table's
        // Alias and the field name with a dot. The statements are only returned, not run.
        sql[i] =
                "Insert into ListItemDefine_sys (List_Id,ListFieldId,Field_Id,FieldAlias,ListItemName,DisplayOrder) " +
                "SELECT " + Integer.parseInt(listId.trim()) + "," + (listFieldId + i) + ",a.id,b.Alias || '.' || a.FieldName,a.CnFieldName, " + (100 + i) +
                " FROM usertablefield_sys a, usertabledefine_sys b WHERE a.tableId = b.id and a.id=" +
                Integer.parseInt(arrIds[i].trim());
      }
      return sql;
    }

    /**
      * 逐条读出表内字段数据的sql语句。
      */
     protected String getListItemSql(String listId){
       // The (+) outer join keeps list items whose Field_Id has no matching UserTableField_sys
       // row, with the b columns null; items sort by displayOrder, then ListFieldId.
       return "SELECT a.*, b.FieldName,b.Id AS RealFieldId,b.FieldType,b.IsSystemField,b.CodeItem,b.IsMayNull FROM ListItemDefine_sys a " +
           ",UserTableField_sys b WHERE a.List_Id=" + listId +
           " and a.Field_Id=b.Id(+) order by a.displayOrder,a.ListFieldId";
     }

     /**
      * 取得对于一个列表字段的参数列表sql,
      * @param listId
      * @param listFieldId
      * @return
      */
     protected String getListParameterFieldSql(String listId,String listFieldId){
         // Uses the same outer join, so link items without a matching field still appear.
         return "select b.CnFieldName, a.FieldAlias, b.FieldType from ListLinkItem_sys a " +
               ",UserTableField_sys b where a.Field_Id=b.Id(+) and a.List_Id=" + listId + " and a.ListFieldId=" + listFieldId;

     }
  /**
   * 取得一个字段的类型代码（-1,2,4,8,32,64,128,256)
   * @param fieldType 字段类型名称
   * @return 字段类型代码
   */
  public int getFieldType(String fieldType) {
    int type = -1;
    if (fieldType == null) {
      return type;
    }
    // Tests run in a fixed order and the first match wins, so long-date names are caught before
    // the plain date test; null or unmatched names give -1.
    if (Tools.isClob(fieldType)) {
      type = TYPE_CLOB;
    }
    else if (Tools.isCharacter(fieldType)) {
      type = TYPE_CHAR;
    }
    else if (Tools.isNumber(fieldType)) {
      type = TYPE_NUMERIC;
    }
    else if (Tools.isBlob(fieldType)) {
      type = TYPE_BLOB;
    }
    else if (Tools.isLongDate(fieldType)) {
      type = TYPE_LONG_DATETIME;
    }
    else if (Tools.isDate(fieldType)) {
      type = TYPE_DATETIME;
    }
    else if (Tools.isFloat(fieldType)) {
      type = TYPE_FLOAT;
    }
    return type;
  }

  /**
    * 执行导入界面信息
    * @param list QueryList
    * @param isModify boolean
    */
   public void doImportQueryList(QueryList list, boolean isModify) {
     String sql = null;
     if (isModify) {
       // Both statements bind the same columns in the same order, with Id last, so the single
       // binding sequence below serves both insert and update.
       sql =
           "Update QueryListDefine_sys set Class_Id=?,ListName=?,SortFields=?,"
           +
           "PageSize=?,Style=?,IsShowTitleName=?,IsShowSequence=?,StyleSheet=EMPTY_BLOB(),"
           +
           "AttachHtml=EMPTY_BLOB(),PaginationId=?,Memo=? where Id=?";
     }
     else {
       sql =
           "Insert into QueryListDefine_sys (Class_Id,ListName,SortFields,PageSize,Style,"
           +
           "IsShowTitleName,IsShowSequence,StyleSheet,AttachHtml,PaginationId,Memo,Id) "
           +
           "values(?,?,?,?,?,?,?,EMPTY_BLOB(),EMPTY_BLOB(),?,?,?)";
     }
     PreparedStatement ps = null;
     Statement smt = null;
     ResultSet rs = null;

     try {
       int i = 1;
       ps = conn.prepareStatement(sql);
       ps.setInt(i++, list.getClassId());
       ps.setString(i++, list.getListName());
       ps.setString(i++, StringTools.ifNull(list.getSortFields()));
       ps.setInt(i++, list.getPageSize());
       ps.setInt(i++, list.getStyle());
       ps.setInt(i++, list.getIsShowTitleName());
       ps.setInt(i++, list.getShowSequence());
       ps.setInt(i++, list.getPaginationId());
       ps.setString(i++, StringTools.ifNull(list.getMemo()));
       ps.setInt(i, list.getId());
       ps.execute();

       // 用可更新的结果集写入BLOB内容
       smt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
                                            ResultSet.CONCUR_UPDATABLE);
       // The statement above left the row with EMPTY_BLOB() values, so it exists before this
       // updatable result set selects it and Tools.saveOracleBlob writes the contents; if no row
       // has this Id, no BLOB is written.
       rs = smt.executeQuery(
           "select StyleSheet,AttachHtml from QueryListDefine_sys where Id=" +
           list.getId());
       if (rs.next()) {
         Tools.saveOracleBlob(rs, "StyleSheet", list.getStyleSheet(), oraConnState);
         Tools.saveOracleBlob(rs, "AttachHtml", list.getAttachHtml(), oraConnState);
       }

     }
     catch (Exception ex) {
       // Failures are rethrown unchecked, and the finally block still closes all three resources.
       throw new RuntimeException(ex);
     }
     finally {
       ConnectionManager.close(rs);
       ConnectionManager.close(smt);
       ConnectionManager.close(ps);
     }

   }

   public void importFieldExpression(ArrayList expressions, int method) throws
       Exception {
     String sql = null;
     // method 0 inserts and any other value updates. Both statements take Expression,
     // CompileExpression, List_Id and ListFieldId in that order, so the loop binds them the same
     // way.
     if (method == 0) {
       sql =
           "Insert into ListItemExpression_sys(Expression,CompileExpression,List_Id,ListFieldId)"
           + " values(?,?,?,?)";
     }
     else {
       sql =
           "Update ListItemExpression_sys set Expression=?,CompileExpression=? where List_Id=? "
           + "and ListFieldId=?";
     }
     int x = 1;
     PreparedStatement ps = null;
     try {
       ps = conn.prepareStatement(sql);
       for (int i = 0; i < expressions.size(); i++) {
         // The index restarts for each expression, and each expression is executed on its own; a
         // failure stops at that item and is rethrown, with the earlier ones already executed.
         x = 1;
         ListFieldExpression exp = (ListFieldExpression) expressions.get(i);
         ps.setString(x++, StringTools.ifNull(exp.getExpression()));
         ps.setString(x++, StringTools.ifNull(exp.getCompileExpression()));
         ps.setInt(x++, exp.getList_Id());
         ps.setInt(x, exp.getListFieldId());
         ps.execute();
       }
     }
     catch (Exception ex) {
       throw ex;
     }finally {
       ConnectionManager.close(ps);
     }

   }

}
