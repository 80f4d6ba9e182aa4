/*
 * Keeps the definitions of user tables and their fields in usertabledefine_sys and
 * usertablefield_sys, and matches them against the physical tables of the database. getInstance
 * loads a database-specific subclass by reflection. That subclass supplies the dialect SQL, column
 * lengths, table listings, table building and column adding. Each method works on the inherited
 * conn and closes the statements and result sets it opens. Many methods report failure with false,
 * -1, null or a message rather than by throwing. The synchronise methods walk id ranges of
 * definitions and add only what the physical database lacks, using the allTableNames and
 * tempFields caches held on the instance.
 */
package net.zalrovia.manager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.gartania.engine.common.Tools;
import net.zalrovia.eo.dbtable.FieldDefine;
import net.zalrovia.eo.dbtable.TableDefine;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.StringTools;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Abstract base whose concrete dialect class must be named TableManager in a package below
 * net.zalrovia.manager, because getInstance builds the class name from that pattern.
 */
public abstract class TableManager extends A_DbManager{

  public static final int TYPE_NOTMUSTINPUT = 0;
  public static final int TYPE_MUSTINPUT = 1;

  public static TableManager getInstance() {
    // A null type makes the overload fall back to DEFAULT_DATABASE.
    return getInstance(null);
  }

  /**
   * Builds the class name from the type and creates the class with its no-argument constructor.
   * For example, a type "x" loads net.zalrovia.manager.x.TableManager. Any failure is printed and
   * null is returned, such as a missing class, a class that is not a TableManager, or a
   * constructor error, so callers must check for null.
   */
  public static TableManager getInstance(String db_Type) {
    TableManager tm = null;
    String pkName = db_Type;
    try {
      if (pkName == null)
        pkName = DEFAULT_DATABASE;
      tm = (TableManager) Class.forName(
          "net.zalrovia.manager." + pkName + ".TableManager").newInstance();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return tm;
  }

  /**
   * Reads column metadata for tbName into FieldDefine objects, in column order, with name, type
   * name, length and nullability. On an error, the fields collected so far are returned. The
   * connection passed in is closed in finally along with the statement, so the caller hands it
   * over and must not use it afterwards.
   */
  public ArrayList getDsFieldsByTable(Connection conn,String tbName){
    // The condition 1=2 returns no rows, so only the metadata is used. tbName goes into the SQL
    // text unquoted, so it must be a table name this database accepts.
    String sql = "select * from "+tbName+" where 1=2";
    Statement stmt = null;
    ResultSet rs = null;
    ResultSetMetaData rsmd = null;
    ArrayList al = new ArrayList();
    FieldDefine fd = null;
    try{
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      rsmd = rs.getMetaData();
      // JDBC column indexes are 1-based, so the loop runs from 1 to getColumnCount inclusive.
      for(int i=1;i<=rsmd.getColumnCount();i++){
        fd = new FieldDefine();
        fd.setEglFieldName(rsmd.getColumnName(i));
        fd.setFieldType(rsmd.getColumnTypeName(i));
        // LOB columns get fixed lengths, 4000 for CLOB and 0 for BLOB, instead of asking the
        // dialect. Every other type goes through getFieldLength.
        if(rsmd.getColumnType(i)==java.sql.Types.CLOB||rsmd.getColumnType(i)==java.sql.Types.BLOB){
          if(rsmd.getColumnType(i)==java.sql.Types.CLOB)
            fd.setFieldLength(4000);
          else if(rsmd.getColumnType(i)==java.sql.Types.BLOB)
            fd.setFieldLength(0);
        }else
          fd.setFieldLength(getFieldLength(rsmd, i));
        // The JDBC nullability code is stored unchanged: 0 for no nulls, 1 for nullable, 2 for
        // unknown.
        fd.setIsMayNull(rsmd.isNullable(i));
        al.add(fd);
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }finally{
      ConnectionManager.close(rs);
      ConnectionManager.close(stmt);
      ConnectionManager.close(conn);
    }
    return al;
  }

  /**
   * Dialect hook that gives the length to record for a non-LOB column at a 1-based index. Its
   * exceptions end getDsFieldsByTable's loop.
   */
  protected abstract int getFieldLength(ResultSetMetaData rsmd,int columnIndex) throws Exception;

  /**
   * 判断在该表下是否存在重复的字段名
   * @param fieldName String
   * @param tableId int
   * @return boolean
   */
  public boolean isExistField(String fieldName, int tableId) {
    // Any matching row counts as a duplicate. Every exception is printed and yields false,
    // including one from Tools.checkKeyword, so a failed check reads as "no duplicate".
    boolean bo = false;
    ResultSet rs = null;
    PreparedStatement stmt = null;
    // The name is bound as a parameter. tableId is an int, so it is concatenated directly.
    String sql = "select * from usertablefield_sys where fieldName=? and tableId=" + tableId;
    try {
    	// checkKeyword runs on the name before the statement is prepared. If it throws, the query
    	// is skipped.
    	net.gartania.engine.common.Tools.checkKeyword(fieldName);
      stmt = conn.prepareStatement(sql);
      stmt.setString(1, fieldName);
      rs = stmt.executeQuery();
      if (rs.next())
        bo = true;
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(stmt);
    }
    return bo;
  }

  /**
   * 判断在该表下是否存在重复的字段名
   * @param fieldName String
   * @param tableId int
   * @param fieldId int
   * @return boolean
   */
  public boolean isExistField(String fieldName, int tableId, int fieldId) {
    // Excludes the row whose Id is fieldId, so a field being edited does not match itself. For
    // example, saving field 12 under its current name returns false unless another field of that
    // table has the name.
    boolean bo = false;
    ResultSet rs = null;
    PreparedStatement stmt = null;
    String sql = "select * from usertablefield_sys where Id<>" + fieldId +
        " and fieldName=? and tableId=" + tableId;
    try {
    	net.gartania.engine.common.Tools.checkKeyword(fieldName);
      stmt = conn.prepareStatement(sql);
      stmt.setString(1, fieldName);
      rs = stmt.executeQuery();
      if (rs.next())
        bo = true;
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(stmt);
    }
    return bo;
  }

  /**
   * 是否存在表名
   * @param tableName String
   * @return boolean
   */
  public boolean isExistTable(String tableName) {
    // Checks only the definition table, by dbTableName as the database compares it, not the
    // physical schema. Errors yield false.
    boolean bo = false;
    ResultSet rs = null;
    PreparedStatement ps = null;
    try {
      String sql = "select * from usertabledefine_sys where dbTableName=?";
      ps = conn.prepareStatement(sql);
      ps.setString(1,tableName);
      rs = ps.executeQuery();
      if (rs.next())
        bo = true;
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(ps);
    }
    return bo;
  }

  /**
   * 创建一张数据库表
   * @param tableId int
   * @return String
   * @throws SQLException
   */
  public abstract String buildTable(int tableId) throws
      SQLException;

  /**
   * Dialect insert SQL for one field definition. It must take the eleven parameters bound in
   * addDefineFeild and importFeilds, in this order: name, label, table id, type, check string,
   * system flag, add rule, length, nullability, code item, display order.
   */
  protected abstract String getAddDefineFeildSql();

  /**
   * 添加表字段定义信息
   * @param field FieldDefine
   * @return boolean
   * @throws SQLException
   */
  public boolean addDefineFeild(FieldDefine field) throws SQLException {
    // No id is bound, so the dialect SQL or the database must supply the new row's Id. Only
    // SQLException is turned into false; a runtime exception from a getter propagates.
    PreparedStatement pstmt = null;
    String sql = "";
    boolean bl = true;
    try {
      sql = getAddDefineFeildSql();
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, field.getEglFieldName());
      pstmt.setString(2, field.getCnFieldName());
      pstmt.setInt(3, field.getTableId());
      pstmt.setString(4, field.getFieldType());
      pstmt.setString(5, field.getCheckStr());
      pstmt.setString(6, field.getIsSysField());
      pstmt.setString(7, field.getAddRule());
      pstmt.setInt(8, field.getFieldLength());
      pstmt.setInt(9, field.getIsMayNull());
      pstmt.setString(10, field.getCodeItem());
      pstmt.setInt(11, field.getDisplayOrder());
      pstmt.execute();
    }
    catch (SQLException ex) {
      ex.printStackTrace();
      bl = false;
    }
    finally {
      ConnectionManager.close(pstmt);
    }
    return bl;
  }

  /**
   * 导入字段
   * @param fields 字段定义数组
   * @param type 1:修改 ，0：添加
   */
  public boolean importDefineFeild(ArrayList fields, int type) throws
      Exception {
    // type 0 inserts with an explicit id, type 1 updates by id, and any other value returns false
    // before the database is touched. Rows are executed one at a time. A failure stops at that
    // element, and this method neither commits nor rolls back the earlier rows.
    PreparedStatement pstmt = null;
    boolean bl = true;
    String sql = null;
    if (type == 0)
      sql =
          "Insert into usertablefield_sys (id,fieldName,cnFieldName,tableId,fieldType,checkString,isSystemField,addRule,fieldLength,isMayNull,codeItem,displayOrder,State) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
    else if (type == 1) {
      sql =
          "Update usertablefield_sys set fieldName=?,cnFieldName=?,tableId=?,fieldType=?,checkString=?,isSystemField=?,addRule=?,fieldLength=?,isMayNull=?,codeItem=?,displayOrder=?,State=? where Id=?";
    }
    else
      return false;
    // The parameter position restarts for each row. On insert, Id is the first of 13 parameters;
    // on update, it is the 13th after State.
    int i = 1;
    try {
      pstmt = conn.prepareStatement(sql);
      for (int x = 0; x < fields.size(); x++) {
        i = 1;
        FieldDefine field = (FieldDefine) fields.get(x);
        if (type == 0)
          pstmt.setInt(i++, field.getId());
        pstmt.setString(i++, field.getEglFieldName());
        pstmt.setString(i++, field.getCnFieldName());
        pstmt.setInt(i++, field.getTableId());
        pstmt.setString(i++, field.getFieldType());
        pstmt.setString(i++, field.getCheckStr());
        // The system flag is stored as an int here, unlike addDefineFeild. A null or non-numeric
        // value throws NumberFormatException and ends the loop with false.
        pstmt.setInt(i++, Integer.parseInt(field.getIsSysField()));
        pstmt.setString(i++, field.getAddRule());
        pstmt.setInt(i++, field.getFieldLength());
        pstmt.setInt(i++, field.getIsMayNull());
        pstmt.setString(i++, field.getCodeItem());
        pstmt.setInt(i++, field.getDisplayOrder());
        pstmt.setInt(i++, field.getState());
        if (type == 1)
          pstmt.setInt(i++, field.getId());
        pstmt.execute();
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      bl = false;
    }
    finally {
      ConnectionManager.close(pstmt);
    }
    return bl;
  }
  /**
   * Only the keys are read: each is a field Id as a decimal string, and the values are ignored. A
   * key that does not parse throws to the caller.
   */
  public void deleteDefineFeilds(HashMap fields) throws Exception{
    String sql = "Delete from Usertablefield_sys where Id=?";
    PreparedStatement pstmt = conn.prepareStatement(sql);
    Iterator its = fields.keySet().iterator();
    while(its.hasNext()){
      String id = (String) its.next();
      pstmt.setInt(1,Integer.parseInt(id));
      pstmt.execute();
    }
    ConnectionManager.close(pstmt);
  }

  /**
   * 更新字段相关信息
   * @param field FieldDefine
   * @return boolean
   * @throws Exception
   */
  public boolean updateDefineField(FieldDefine field) throws Exception {
    // Updates by ID. tableId, displayOrder and State are left unchanged, so reordering and state
    // changes need other methods. Any exception gives false.
    PreparedStatement pstmt = null;
    String sql = "";
    boolean bo = true;
    try {
      sql =
          "update usertablefield_sys set FIELDNAME=?,CNFIELDNAME=?,FIELDTYPE=?,FieldLength=?,CHECKSTRING=?,ISSYSTEMFIELD=?,isMayNull=?,CODEITEM=?,AddRule=? where ID=?";
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, field.getEglFieldName());
      pstmt.setString(2, field.getCnFieldName());
      pstmt.setString(3, field.getFieldType());
      pstmt.setInt(4, field.getFieldLength());
      pstmt.setString(5, field.getCheckStr());
      pstmt.setString(6, field.getIsSysField());
      pstmt.setInt(7, field.getIsMayNull());
      pstmt.setString(8, field.getCodeItem());
      pstmt.setString(9, field.getAddRule());
      pstmt.setInt(10, field.getId());
      pstmt.execute();
    }
    catch (Exception ex) {
      ex.printStackTrace();
      bo = false;
    }
    finally {
      ConnectionManager.close(pstmt);
    }
    return bo;
  }

  /**
   * 删除字段相关信息
   * @param id int
   * @return boolean
   * @throws Exception
   */
  public boolean delDefineField(int id) throws Exception {
    // Deletes only the definition row. Any exception gives false without being printed.
    Statement stmt = null;
    String sql = "";
    boolean bo = true;
    try {
      sql = "delete from usertablefield_sys where Id=" + id;
      stmt = conn.createStatement();
      stmt.execute(sql);
    }
    catch (Exception ex) {
      bo = false;
    }
    finally {
      ConnectionManager.close(stmt);
    }
    return bo;
  }

  /**
   * 根据表Id取回它的字段定义信息
   * @param tableId int
   * @return FieldDefine[]
   */
  public FieldDefine[] searchFieldsByTableId(int tableId) throws Exception {
    // State -1 means no state filter.
    return searchFieldsByTableId(tableId, -1);
  }

  /**
   * 根据表Id取回它的字段定义信息
   * @param tableId int
   * @param state int
   * @return FieldDefine[]
   */
  public FieldDefine[] searchFieldsByTableId(int tableId, int state) throws
      Exception {
    // Returns null rather than an empty array when there are no rows or on error, so callers must
    // test for null. Rows come ordered by displayOrder, then Id.
    FieldDefine[] fds = null;
    Vector vec = new Vector();
    ResultSet rs = null;
    PreparedStatement pstmt = null;
    String sql = "";
    try {
      if (state == -1)
        sql =
            "select * from usertablefield_sys where tableId=" + tableId + " order by displayOrder,Id";
      else
        sql = "select * from usertablefield_sys where tableId=" + tableId +
            " and State=" + state +
            " order by displayOrder,Id";
      pstmt = conn.prepareStatement(sql);
      rs = pstmt.executeQuery();
      while (rs.next()) {
        // Flag 1 keeps fieldType exactly as stored, without splitting off the length.
        vec.add(getFieldDefineFromResultSet(rs, 1));
      }
      if (vec.size() > 0) {
        fds = new FieldDefine[vec.size()];
        fds = (FieldDefine[]) vec.toArray(fds);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(pstmt);
    }
    return fds;
  }

  /**
   * 重新排序一个表的字段
   *
   * @param idStr String[]
   * @param orderStr String[]
   * @return int
   * @throws Exception
   */
  public int orderTableField(String[] idStr, String[] orderStr) throws
      Exception {
    // Sets displayOrder to the 1-based position in idStr, binding each id as a string, and runs
    // all updates in one batch. For example, {"7","3"} gives field 7 order 1 and field 3 order 2.
    // Returns 0, or -1 on any error.
    PreparedStatement stmt = null;
    int stateCode = 0;
    try {

      String sql = "update usertablefield_sys set displayOrder=? where id=?";
      stmt = conn.prepareStatement(sql);
      for (int i = 0; i < idStr.length; i++) {
        stmt.setInt(1, i + 1);
        stmt.setString(2, idStr[i]);
        stmt.addBatch();
      }
      stmt.executeBatch();
    }
    catch (Exception ex) {
      stateCode = -1;
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(stmt);
    }
    return stateCode;
  }

  /**
   * 根据字段Id取回它的字段描述信息
   * @param id int
   * @return FieldDefine
   */
  public FieldDefine getFieldsById(int id) throws Exception {
    // Flag 0 splits the stored type into base type and precision. Returns null when no row has
    // this Id or on error.
    FieldDefine fd = null;
    ResultSet rs = null;
    PreparedStatement pstmt = null;
    String sql = "";
    try {
      sql = "select * from usertablefield_sys where Id=" + id;
      pstmt = conn.prepareStatement(sql);
      rs = pstmt.executeQuery();
      if (rs.next()) {
        fd = getFieldDefineFromResultSet(rs, 0);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(pstmt);
    }
    return fd;
  }

  /**
   * Physical table names. getTableDefineFromResultSet and synchronizeTable look them up by
   * lower-cased name, so the keys must be lower case to match.
   */
  public abstract HashMap getDataSourceTableNames();

  //表定义时保存表信息

  protected abstract String getAddDefineTableSql(int id);

  //读取变量相关的表
  protected abstract ArrayList getDataSourceTables(Connection conn, String flag, String regExp);

  /**
   * Public pass-through to the protected dialect method.
   */
  public ArrayList getdsTables(Connection conn, String flag, String regExp) {
    return getDataSourceTables(conn, flag, regExp);
  }

  /**
   * 添加一个表的信息
   * @param table TableDefine
   * @return boolean
   * @throws Exception
   */
  public boolean addDefineTable(TableDefine table) throws Exception {
    // The id goes to getAddDefineTableSql instead of being bound, so the dialect decides how it
    // enters the insert. Parameter 2 is bound as SQL NULL of type CHAR and parameter 4 as an empty
    // string. Only SQLException yields false.
    PreparedStatement pstmt = null;
    String sql = "";
    boolean bo = true;
    try {
      sql = getAddDefineTableSql(table.getId());
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, table.getEglName());
      pstmt.setNull(2, java.sql.Types.CHAR);
      pstmt.setString(3, table.getCnnName());
      pstmt.setString(4, "");
      pstmt.setString(5, table.getDescrible());
      pstmt.setString(6, table.getAlias());
      pstmt.setInt(7, table.getTabType());
      pstmt.execute();
    }
    catch (SQLException ex) {
      bo = false;
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(pstmt);
    }
    return bo;
  }

  public PageObjectBean getTableDefine(int pageNum, String[] param) {
    // Page 0 is treated as page 1. Other values, including negatives, pass straight to the dialect
    // with DEFAULT_PAGE_SIZE.
    int curPageNum = pageNum;
    int curPageSize = DEFAULT_PAGE_SIZE;
    if (curPageNum == 0) {
      curPageNum = 1;
    }
    return getTableDefine(curPageNum, curPageSize, param);
  }

  /**
   * 取得所有的表
   * @return TreeMap
   * @throws Exception
   */
  public TreeMap getAllTables() throws Exception {
    // Keys are Integer ids, so the TreeMap iterates in ascending id order. Each value is
    // businessname followed by the alias in brackets, e.g. "Orders(ord)". A null column shows as
    // the text "null" through string concatenation.
    TreeMap map = new TreeMap();
    String sql = "";
    ResultSet rs = null;
    Statement stmt = null;
    try {
      stmt = conn.createStatement();
      sql = "select id,dbtablename,businessname,alias from usertabledefine_sys";
      rs = stmt.executeQuery(sql);
      while (rs.next()) {
        map.put(new Integer(rs.getInt("id")),
                rs.getString("businessname") + "(" + rs.getString("alias") + ")");
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(stmt);
    }
    return map;
  }

  public abstract PageObjectBean getTableDefine(int pageNum, int pageSize,
                                                String[] para);

  /**
   * Physical columns of a table. getSynchronizeTableField looks them up by lower-cased field name,
   * and an empty map makes it skip every field of that table.
   */
  public abstract HashMap getExistTableFields(int tableId);

  /**
   * 更新表信息
   * @param table TableDefine
   * @return boolean
   * @throws Exception
   */
  public boolean updateDefineTable(TableDefine table) throws Exception {
    // SQLSTATEMENT is reset to an empty string and OLDTABLENAME is left untouched. Any exception
    // gives false.
    PreparedStatement pstmt = null;
    String sql = "";
    boolean bo = true;
    try {
      sql =
          "UPDATE usertabledefine_sys set DBTABLENAME=?,BUSINESSNAME=?,SQLSTATEMENT=?,MEMO=?,ALIAS=?,TabType=? where ID=?";
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, table.getEglName());
      pstmt.setString(2, table.getCnnName());
      pstmt.setString(3, "");
      pstmt.setString(4, table.getDescrible());
      pstmt.setString(5, table.getAlias());
      pstmt.setInt(6, table.getTabType());
      pstmt.setInt(7, table.getId());
      pstmt.execute();
    }
    catch (Exception ex) {
      bo = false;
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(pstmt);
    }
    return bo;
  }

  /**
   * 删除一个表的信息
   * @param tableId String
   * @param tableName String
   * @throws Exception
   */
  public abstract void delDefineTable(String tableId,String tableName) throws Exception;

  /**
   * 根据ID取回相关表信息
   * @param id int
   * @return TableDefine
   * @throws Exception
   */
  public TableDefine getTableDefineById(int id) throws Exception {
    // Returns null when no row has this Id or on SQLException. Other exceptions propagate, such as
    // one from getDataSourceTableNames inside getTableDefineFromResultSet.
    PreparedStatement pstmt = null;
    String sql = "";
    ResultSet rs = null;
    TableDefine td = null;
    try {
      sql = "select * from userTableDefine_sys where Id=" + id;
      pstmt = conn.prepareStatement(sql);
      rs = pstmt.executeQuery();
      if (rs.next()) {
        td = getTableDefineFromResultSet(rs);
      }
    }
    catch (SQLException ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(pstmt);
    }
    return td;
  }
  /**
   * 导入数据源指定表的信息，只在功能导入数据表及字段中使用
   *
   * @param tbName String表的名称
   * @param fields String 字段信息 Field_name,type,size,label_name;
   * @param cnTabName String 中文名称
   * @param tabAlias String表别名
   * @param isMayNull String 字段是否可以生空
   * @return String :成功:返回null,不成功:返回错误信息
   */
  public String impTableFields(String tbName, String fields, String cnTabName,
                               String tabAlias, String isMayNull) {
    // fields holds entries like "name,type,size,label" separated by ";", and isMayNull is a comma
    // list aligned by index. The method inserts the table definition, then one field per entry. On
    // failure, it deletes the new definition and returns the exception's message; it returns null
    // on success.
    int tbId = 0;
    String message = null;
    try {
      tbId = getTableIdByTbName(tbName.trim());
      if (tbId != 0) {
        // Setting -1 keeps the catch block's cleanup, which needs tbId above 0, from deleting the
        // definition that already uses this name.
        tbId = -1;
        throw new Exception("已经存在相同名称的数据库表");
      }
      if (tbName != null && !"".equals(tbName)) {
        TableDefine table = new TableDefine();
        table.setAlias(tabAlias);
        table.setEglName(tbName.trim());
        table.setOldTableName(tbName.trim());
        if (StringTools.isBlankStr(cnTabName)) {
          table.setCnnName("导入表(" + tbName + ")");
        }
        else {
          table.setCnnName(cnTabName);
        }
        if (addDefineTable(table)) {
          // addDefineTable does not return the new id, so it is read back. The lookup's order by
          // id desc picks the newest row with this name.
          tbId = getTableIdByTbName(tbName.trim());
          String[] strArr = fields.split(";");
          String[] arrMayNull = isMayNull.split(",");
          // A single FieldDefine is reused for every entry. Only name, length, type, label, table
          // id and nullability are set per entry; the other properties keep the values of a new
          // FieldDefine.
          FieldDefine field = new FieldDefine();
          for (int i = 0; i < strArr.length; i++) {
            field.setEglFieldName(strArr[i].split(",")[0].trim());
            // Example: "amount,DOUBLE,10,Amount" gives name amount, length 10, type FLOAT(10,2)
            // and label Amount. An entry with fewer than four parts throws
            // ArrayIndexOutOfBoundsException, which the cleanup path handles.
            field.setFieldLength(getFieldSize(strArr[i].split(",")[2].trim()));
            field.setFieldType(getReverseFieldType(strArr[i].split(",")[1].
                trim(), getFieldSize(strArr[i].split(",")[2].trim())));
            field.setCnFieldName(strArr[i].split(",")[3].trim());
            field.setTableId(tbId);
            // arrMayNull needs at least as many entries as there are fields. Each entry must parse
            // as a decimal int.
            field.setIsMayNull(Integer.parseInt(arrMayNull[i], 10));
            if (!addDefineFeild(field)) {
              throw new Exception("导入数据库字段失败");
            }
          }
        }
        else {
          throw new Exception("导入数据库表失败");
        }
      }
    }
    catch (Exception ex) {
      // The message can be null for exceptions without one. In that case the caller sees the same
      // null as on success.
      message = ex.getMessage();
      try {
        if (tbId >0) {
          // The null table name is passed to the dialect's delDefineTable as is.
          delDefineTable("" + tbId, null);
        }
      }
      catch (Exception e0) {
        e0.printStackTrace();
      }
      ex.printStackTrace();
    }
    return message;
  }

  protected abstract String getFieldType(String type, int lenth);

  /**
   * Maps an imported type name to a stored type string, ignoring case. Examples: "varchar2" with
   * 20 gives VARCHAR(20); any name containing CHAR, including NCHAR, also maps to VARCHAR. NUMBER
   * with 10 gives INT(10), float with 8 gives FLOAT(8,2), and CLOB gives VARCHAR(4000) whatever
   * the length. Other names come back unchanged.
   */
  private String getReverseFieldType(String type, int length) {
    if (type.toUpperCase().indexOf("CHAR") != -1) {
      type.indexOf("(");
      type.indexOf(")");
      return "VARCHAR(" + length + ")";
    }
    else if (type.toUpperCase().equals("LONG") ||
             type.toUpperCase().equals("INT") ||
             type.toUpperCase().equals("NUMBER")) {
      return "INT(" + length + ")";
    }
    else if (type.toUpperCase().equals("DOUBLE") ||
             type.toUpperCase().equals("FLOAT")) {
      return "FLOAT(" + length + ",2)";
    }
    else if (type.toUpperCase().equals("CLOB")) {
      return "VARCHAR(4000)";
    }
    else {
      return type;
    }
  }

  /**
   * A null or empty size becomes 1. Anything else must be a decimal int, or NumberFormatException
   * is thrown.
   */
  private int getFieldSize(String str) {
    int size = 1;
    if (str != null && !"".equals(str)) {
      size = Integer.parseInt(str, 10);
    }
    return size;
  }

  /**
   * 根据表名判断此表在系统中是否已经存在
   * @param tbName String
   * @return int
   */
  private int getTableIdByTbName(String tbName) throws Exception {
    // Returns the highest Id defined under this exact name, or 0 when there is none;
    // impTableFields relies on 0 meaning "free". Only SQLException is caught, so an exception from
    // checkKeyword reaches the caller.
    PreparedStatement pstmt = null;
    String sql = "";
    ResultSet rs = null;
    int id = 0;
    try {
    	net.gartania.engine.common.Tools.checkKeyword(tbName);
      sql = "select Id from userTableDefine_sys where DbTableName=? order by id desc";
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, tbName);
      rs = pstmt.executeQuery();
      if (rs.next()) {
        id = rs.getInt(1);
      }
    }
    catch (SQLException ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(pstmt);

    }

    return id;
  }

  /**
   * Lazily filled with the physical table names the first time a definition is read, and never
   * reset in this class. It reflects the database as it was at that first read for the rest of the
   * instance's life.
   */
  private HashMap allTableNames = null;
  /**
   * Requires the columns sqlStatement, alias, oldTableName, businessName, memo, dbTableName,
   * TabType and id in the row. It marks the definition as existing when its lower-cased
   * dbTableName is a key of allTableNames.
   */
  protected TableDefine getTableDefineFromResultSet(ResultSet rs) throws
      Exception {
    if (allTableNames == null) {
      allTableNames = getDataSourceTableNames();
    }
    TableDefine aTableDefine = new TableDefine();
    aTableDefine.setSqlStatement(StringTools.ifNull(rs.
        getString("sqlStatement")));
    aTableDefine.setAlias(StringTools.ifNull(rs.getString("alias")));
    aTableDefine.setOldTableName(StringTools.ifNull(rs.getString("oldTableName")));
    aTableDefine.setCnnName(StringTools.ifNull(rs.getString("businessName")));
    aTableDefine.setDescrible(StringTools.ifNull(rs.getString("memo")));
    aTableDefine.setEglName(StringTools.ifNull(rs.getString("dbTableName")));
    aTableDefine.setTabType(rs.getInt("TabType"));

    aTableDefine.setId(rs.getInt("id"));
    if (allTableNames.get(aTableDefine.getEglName().toLowerCase()) != null) {
      aTableDefine.setExistTable(true);
    }

    return aTableDefine;
  }

  /**
   * Maps one usertablefield_sys row to a FieldDefine. Flag 0 splits a type such as DECIMAL(10,2)
   * into precision 2, length 10 and base type DECIMAL. varchar(50) becomes VARCHAR with length 50,
   * and a type without ")" such as INT is kept whole. Any other flag stores fieldType raw.
   */
  protected FieldDefine getFieldDefineFromResultSet(ResultSet rs, int flag) throws
      Exception {
    FieldDefine aFieldDefine = new FieldDefine();
    aFieldDefine.setId(rs.getInt("id"));
    aFieldDefine.setCnFieldName(StringTools.ifNull(rs.getString("cnFieldName")));
    aFieldDefine.setEglFieldName(StringTools.ifNull(rs.getString("fieldName")));
    aFieldDefine.setTableId(rs.getInt("tableId"));
    aFieldDefine.setAddRule(StringTools.ifNull(rs.getString("addRule")));
    if (flag == 0) {
      String type = StringTools.ifNull(rs.getString("fieldType"));
      if (!"".equals(type)) {
        if (type.endsWith(")")) {
          // The last comma marks a precision part. Without one, the text between the last "(" and
          // ")" is the length.
          int i = type.lastIndexOf(",");
          if (i != -1) {
            aFieldDefine.setPrecision(Integer.parseInt(type.substring(i + 1,
                type.length() - 1), 10));
            aFieldDefine.setFieldLength(Integer.parseInt(type.substring(type.
                lastIndexOf("(") + 1, i), 10));
          }
          else {
            aFieldDefine.setFieldLength(Integer.parseInt(type.substring(type.
                lastIndexOf("(") + 1, type.lastIndexOf(")")), 10));
          }
          aFieldDefine.setFieldType(this.filterType(type.substring(0,
              type.lastIndexOf("("))));
        }
        else
          aFieldDefine.setFieldType(type);
      }
    }
    else {
      aFieldDefine.setFieldType(StringTools.ifNull(rs.getString("fieldType")));
    }
    aFieldDefine.setCodeItem(StringTools.ifNull(rs.getString("codeItem")));
    aFieldDefine.setCheckStr(rs.getString("checkString"));
    // The fieldLength column replaces any length parsed from the type above, so only the precision
    // and the base type survive from that parse.
    aFieldDefine.setFieldLength(rs.getInt("fieldLength"));
    aFieldDefine.setIsSysField(rs.getString("isSystemField"));
    // Values other than 0 and 1 are normalised to 1, so 2 becomes 1. SQL NULL reads as 0 through
    // getInt, so a null column means 0.
    if (rs.getInt("ISMayNULL") == 0 || rs.getInt("ISMayNULL") == 1) {
      aFieldDefine.setIsMayNull(rs.getInt("ISMayNULL"));
    }
    else {
      aFieldDefine.setIsMayNull(1);
    }
    aFieldDefine.setState(rs.getInt("State"));
    aFieldDefine.setDisplayOrder(rs.getInt("DisplayOrder"));
    return aFieldDefine;
  }

  /**
   * Types starting with char or varchar, ignoring case, become VARCHAR. For example, "Char" gives
   * VARCHAR, while "nvarchar" and "NUMBER" come back unchanged.
   */
  private String filterType(String type) {
    if (type.toLowerCase().startsWith("char") ||
        type.toLowerCase().startsWith("varchar"))
      return "VARCHAR";
    return type;
  }

//根据表id在对应的表的字段中查询系统主键
  protected String getAllPrimaryKeyFields(int tableId) throws Exception {
    // Returns the names of the system fields, IsSystemField 1, comma-joined in display order. For
    // example, ID and CODE give "ID,CODE", and a table with none gives "". Blank names are
    // skipped, and exceptions are rethrown after the closes.
    ResultSet rs = null;
    Statement smt = null;
    String sql = null;
    StringBuffer primaryKey = new StringBuffer();
    try {
      smt = conn.createStatement();
      sql =
          "select FieldName from UserTableField_sys where tableId = " + tableId +
          " and IsSystemField=1 order by DisplayOrder,Id";
      rs = smt.executeQuery(sql);

      while (rs.next()) {
        String filedName = rs.getString("FieldName");
        if (!StringTools.isBlankStr(filedName))
          primaryKey.append(filedName+",");
      }

    }
    catch (Exception ex) {
      throw ex;
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    // Every appended name carries a trailing comma, so only the last one is removed.
    if (primaryKey.length() > 0 &&
        primaryKey.charAt(primaryKey.length() - 1) == ',') {
      primaryKey.deleteCharAt(primaryKey.length() - 1);
    }

    return primaryKey.toString();
  }

  /**
   * 根据表id查询字段
   * @param tableId String
   * @return ArrayList
   */
  public ArrayList getColumns(String tableId) {
    // Builds one descriptor per field: label, "(((", name, ")))", a marker, then id, a system
    // mark, code item and the combined type, all comma separated. System fields get "*" in both
    // the marker and the mark. Other fields get "+" when isMayNull is 0 and id is not negative,
    // and an empty mark. A non-numeric tableId is caught and leaves the list empty.
    ArrayList list = new ArrayList();
    ResultSet rs = null;
    PreparedStatement ps = null;
    String sql = null;
    int type = 0;
    try {
      sql =
          "select id,fieldName,cnFieldName,codeItem,isSystemField,isMayNull,fieldType from userTableField_sys where tableId=? order by displayOrder,id";

      ps = conn.prepareStatement(sql);
      ps.setInt(1, Integer.parseInt(tableId.trim()));
      rs = ps.executeQuery();
      while (rs.next()) {
        type = rs.getInt("isMayNull");
        String filedType = rs.getString("fieldType");
        if (!StringTools.isBlankStr(filedType))
          type |= getFieldTypeIntValue(filedType);
        if (rs.getInt("isSystemField") == 1) {
          list.add(rs.getString("cnFieldName") + "(((" +
                   rs.getString("fieldName") + ")))*," + rs.getInt("id") +
                   ",*," + StringTools.ifNull(rs.getString("codeItem")) +
                   "," + type);
        }
        else {
          if (rs.getInt("isMayNull") == 0 && rs.getInt("id") >= 0) {
            list.add(rs.getString("cnFieldName") + "(((" +
                     rs.getString("fieldName") + ")))+," + rs.getInt("id") +
                     ",," + StringTools.ifNull(rs.getString("codeItem")) +
                     "," + type);
          }
          else {
            list.add(rs.getString("cnFieldName") + "(((" +
                     rs.getString("fieldName") + ")))," + rs.getInt("id") +
                     ",," + StringTools.ifNull(rs.getString("codeItem")) +
                     "," + type);
          }
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(ps);
    }
    return list;
  }

  private int getFieldTypeIntValue(String type) {
    // Delegates to the shared util class.
    return net.sylaria.util.Tools.getFieldType(type);
  }



  //////////////////////////////////////////////////////////////////////
  /*-----------------------------------------
   将设置表中所有字段都添加到该表中
   -----------------------------------------*/
  /**创建数据库表的字段
   * @param 表id
   * @return 是否成功
   */
  public String addFieldToTable(int tableId) throws Exception {
    // Adds the table's State 0 fields through the dialect, then synchronises the State 1 fields
    // between the table's lowest and highest field Id. Messages from both steps are joined, and
    // null means no message.
    FieldDefine[] fds = searchFieldsByTableId(tableId, 0);
    String msg = addFieldToTable(fds, tableId);

    int fieldId = -1;
    int fieldId1 = -1;
    StringBuffer sqlBuf = new StringBuffer();
    // Each union row is tagged 'a1' or 'a2' so min and max can be told apart whatever order the
    // rows come back. The tag also keeps both rows when min equals max.
    sqlBuf.append("Select min(Id),'a1' as t from UserTableField_sys where TableId=").append(tableId).append(
        " union ");
    sqlBuf.append("Select max(Id),'a2' as t from UserTableField_sys where TableId=").append(tableId);
    Statement smt = conn.createStatement();
    ResultSet rs = null;
    try {
    rs = smt.executeQuery(sqlBuf.toString());
    while (rs.next()) {
      // With no fields, min and max are NULL and read as 0, so both ids stay -1 and the
      // synchronise step is skipped.
      if (rs.getString("t").equals("a1") && rs.getInt(1) > 0)
        fieldId = rs.getInt(1);
      if (rs.getString("t").equals("a2") && rs.getInt(1) > 0)
        fieldId1 = rs.getInt(1);
    }
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    if (fieldId != -1) {
      // The lower bound is exclusive in getSynchronizeTableField, so one is subtracted. For
      // example, min 40 and max 45 give the range 39 exclusive to 45 inclusive. The empty map
      // excludes no tables.
      String msg1 = synchronizeTableField(fieldId - 1, fieldId1, new HashMap());
      if (msg1 != null)
        if (msg == null)
          msg = msg1;
        else
          msg += msg1;
    }
    return msg;
  }

  /**
   * Dialect hook that creates physical columns for the given fields. It returns an error message
   * or null.
   */
  protected abstract String addFieldToTable(FieldDefine[] fields,int tableId) throws Exception;

  /**
   * 获取所有表
   * @return TreeMap
   */
  public TreeMap getTables() {
    // Value arrays hold BusinessName and Alias, keyed by ascending Integer Id. When the session
    // carries an appId that is not blank and not the text "null", rows whose alias is neither
    // "form" nor "session" are kept only if their appId equals it. The request comes from
    // RequestContextHolder, so this needs a servlet request thread; without one, the exception is
    // printed and the map stays empty.
    TreeMap map = new TreeMap();
    String sql = null;
    Statement smt = null;
    ResultSet rs = null;
    try {
      smt = conn.createStatement();
      sql = "select Id,BusinessName,Alias,appId from UserTableDefine_sys";
      rs = smt.executeQuery(sql);
      HttpServletRequest request = ((ServletRequestAttributes)RequestContextHolder.getRequestAttributes()).getRequest();
      HttpSession session = request.getSession();
        String appId = (String)session.getAttribute("appId");
      while (rs.next()) {
      if(StringUtils.isNotBlank(appId) && !appId.equals("null") && !rs.getString("Alias").equals("form") && !rs.getString("Alias").equals("session")) {
        if(StringUtils.isBlank(rs.getString("appId")) || !rs.getString("appId").equals(appId)){
            continue;
          }
      }
        map.put(new Integer(rs.getInt("Id")),
                new String[] {rs.getString("BusinessName"), rs.getString("Alias")});
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return map;
  }



  /**
   * 获取所有表
   * @return TreeMap
   */
  public TreeMap getFullTables() {
    // Like getTables but with no application filter. Value arrays hold BusinessName, DbTableName
    // and Alias.
    TreeMap map = new TreeMap();
    String sql = null;
    Statement smt = null;
    ResultSet rs = null;
    try {
      smt = conn.createStatement();
      sql = "select Id,BusinessName,DbTableName,Alias from UserTableDefine_sys";
      rs = smt.executeQuery(sql);
      while (rs.next()) {
        map.put(new Integer(rs.getInt("Id")),
                new String[] {rs.getString("BusinessName"), rs.getString("DbTableName"),rs.getString("Alias")});
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return map;
  }

  /**
   * 获取table的字段状态
   * @return int 0所有字段都可用，1表示有不可用字段
   */
  public int getTableFieldState(int tableId) {
    // Returns 99 for a non-zero TabType and -1 on error. Otherwise it returns 1 only when the
    // table has both State 1 and State 0 fields, and 0 in every other case. For example, 3 enabled
    // and 2 disabled fields give 1, while 5 enabled and none disabled give 0. A missing table
    // reads TabType 0 and counts no fields, so it gives 0.
    int state = 0;
    String sql = null;
    String sqlTabType = null;
    Statement smt = null;
    ResultSet rs = null;
    boolean state1 = false;
    boolean state2 = false;
    int tabType = 0;

    try {
      smt = conn.createStatement();
      sqlTabType = "select TabType From UserTableDefine_sys where Id=" + tableId;
      rs = smt.executeQuery(sqlTabType);
      if (rs.next()) {
        tabType = rs.getInt("TabType");
      }
      // The first result set is closed before the same statement runs the second query.
      ConnectionManager.close(rs);
      if (tabType == 0) {
        sql = "select count(*) as num, 1 as type from UserTableField_sys where TableId=" +
            tableId + " and State=1 union " +
            "select count(*) as num, 2 as type from UserTableField_sys where TableId=" +
            tableId + " and State=0";
        rs = smt.executeQuery(sql);
        // Rows are read by position. The result needs both counts positive, so which union row
        // comes first does not change it.
        if (rs.next())
          if (rs.getInt("num") > 0) {
            state1 = true;
          }
        if (rs.next())
          if (rs.getInt("num") > 0) {
            state2 = true;
          }
        if (state1 && state2) {
          state = 1;
        }
      }
      else {
        state = 99;
      }
    }
    catch (Exception ex) {
      state = -1;
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return state;
  }

  /**
   * 复制字段
   * @param fieldIds String
   * @param tableId int
   * @return int
   */
  public int copyTableField(String fieldIds, int tableId) {
    // fieldIds is a comma list placed inside IN(...) after checkKeyword is called on it. All
    // copies go into one transaction, committed at the end or rolled back with -1 on the first
    // failure. Auto-commit is restored in finally.
    int state = 0;
    Statement smt = null;
    ResultSet rs = null;
    try {
    	net.gartania.engine.common.Tools.checkKeyword(fieldIds);
      String sql = "select * from UserTableField_sys where Id in(" + fieldIds + ")";
      ConnectionManager.setAutoCommit(conn, false);
      smt = conn.createStatement();
      rs = smt.executeQuery(sql);
      while (rs.next()) {
        FieldDefine fd = getFieldDefineFromResultSet(rs, 1);
        // A copy within the same table is renamed so it does not clash with its source. For
        // example, field price copied inside its own table becomes copy_price.
        if (fd.getTableId() == tableId) {
          fd.setEglFieldName("copy_" + fd.getEglFieldName());
        }
        fd.setTableId(tableId);
        // addDefineFeild reports its own SQLException as false. Throwing here is what sends that
        // failure to the rollback.
        if (!addDefineFeild(fd)) {
          throw new Exception("复制数据库字段失败!");
        }
      }
      ConnectionManager.commit(conn);
    }
    catch (Exception ex) {
      ex.printStackTrace();
      state = -1;
      ConnectionManager.rollback(conn);
    }
    finally {
      ConnectionManager.close(smt);
      ConnectionManager.setAutoCommit(conn, true);
    }
    return state;
  }

  /**
   * Returns the next table id: max Id plus 1, e.g. 17 gives 18. An empty table, a non-positive
   * maximum or an error gives 1.
   */
  public int getMaxTableId() {
    Statement smt = null;
    ResultSet rs = null;
    int maxId = 0;
    try {
      smt = conn.createStatement();
      rs = smt.executeQuery("Select max(Id) as Id from UserTableDefine_sys");
      if (rs.next()) {
        maxId = rs.getInt("Id");
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    ConnectionManager.close(smt);
    return maxId <= 0 ? 1 : maxId + 1;
  }
  /**
   * Copies the definitions listed in ids, a comma list, from otherManager into this database,
   * together with their fields. With isKeepId, ids are preserved; without it, each table gets
   * getMaxTableId and each field gets the Id from the dialect insert. On failure, only definitions
   * created under new ids are deleted again. The return is null on success, or a message with
   * "<br>" before the exception text.
   */
  public String importTableFromOtherDefine(String ids,
                                           TableManager otherManager,
                                           boolean isKeepId) throws Exception {
    String message = null;
    String[] temp = ids.split(",");
    StringBuffer tabIds = new StringBuffer();
    int maxTabId = 0;
    String sql =
        "Insert into UsertableDefine_sys(id,dbTableName,oldTableName,businessName,sqlStatement,memo,alias,tabType) values(?,?,?,?,?,?,?,?)";
    PreparedStatement pstmt = null;
    try {
      pstmt = conn.prepareStatement(sql);
      for (int i = 0; i < temp.length; i++) {
        // An id that is not defined in the other database gives a null table, and the import ends
        // through the catch block.
        TableDefine table = otherManager.getTableDefineById(Integer.parseInt(
            temp[i]));
        if (isKeepId) {
          maxTabId = table.getId();
        }
        else {
          maxTabId = getMaxTableId();
        }
        table.setId(maxTabId);
        pstmt.setInt(1, table.getId());
        pstmt.setString(2, table.getEglName());
        // oldTableName is written as SQL NULL and sqlStatement as an empty string.
        pstmt.setNull(3, java.sql.Types.CHAR);
        pstmt.setString(4, table.getCnnName());
        pstmt.setString(5, "");
        pstmt.setString(6, table.getDescrible());
        pstmt.setString(7, table.getAlias());
        pstmt.setInt(8, table.getTabType());
        pstmt.execute();
        // Only new ids are collected for cleanup, so with kept ids nothing inserted is removed on
        // failure.
        if (!isKeepId) {
          tabIds.append(maxTabId).append(",");
        }

        // Fields are read without a state filter, so every field of the source table is copied.
        FieldDefine[] fields = otherManager.searchFieldsByTableId(Integer.
            parseInt(temp[i]));
        if (fields != null) {
          for (int j = 0; j < fields.length; j++) {
            fields[j].setTableId(maxTabId);
            importFeilds(fields[j], isKeepId);
          }
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      message = "导入数据库表定义信息失败<br>" + ex.getMessage();
      if (tabIds.length() > 0) {
        String[] tempIds = tabIds.deleteCharAt(tabIds.length() - 1).toString().
            split(",");
        for (int i = 0; i < tempIds.length; i++) {
          try {
            delDefineTable(tempIds[i],null);
          }
          catch (Exception ex1) {
            ex1.printStackTrace();
          }
        }
      }
    }
    finally {
      ConnectionManager.close(pstmt);
    }
    return message;
  }

  /**
   * With isKeepId the source Id is inserted as the first of 12 parameters; otherwise the
   * eleven-parameter dialect SQL is used. addRule is always written as an empty string, and
   * exceptions propagate after the statement is closed.
   */
  public void importFeilds(FieldDefine field, boolean isKeepId) throws
      Exception {
    PreparedStatement pstmt = null;
    String sql = null;
    int i = 1;
    if (isKeepId) {
      sql =
          "Insert into usertablefield_sys (Id,FieldName,CnFieldName,TableId,FieldType,CheckString,IsSystemField,addRule,fieldLength,isMayNull,codeItem,displayOrder) values(?,?,?,?,?,?,?,?,?,?,?,?)";
    }
    else {
      sql = getAddDefineFeildSql();
    }
    try {
    pstmt = conn.prepareStatement(sql);
    if (isKeepId)
      pstmt.setInt(i++, field.getId());

    pstmt.setString(i++, field.getEglFieldName());
    pstmt.setString(i++, field.getCnFieldName());
    pstmt.setInt(i++, field.getTableId());
    pstmt.setString(i++, field.getFieldType());
    pstmt.setString(i++, field.getCheckStr());
    pstmt.setString(i++, field.getIsSysField());
    pstmt.setString(i++, "");
    pstmt.setInt(i++, field.getFieldLength());
    pstmt.setInt(i++, field.getIsMayNull());
    pstmt.setString(i++, field.getCodeItem());
    pstmt.setInt(i++, field.getDisplayOrder());
    pstmt.execute();
    }
    finally {
      ConnectionManager.close(pstmt);
    }
  }

  /**
   * 导入表信息
   * @param table TableDefine
   * @param type int
   * @return boolean
   * @throws Exception
   */
  public boolean importTable(TableDefine table, int type) throws Exception {
    // type 0 inserts and any other value updates. Both SQL texts list Id eighth, so the same
    // binding order serves both. OldTableName and SqlStatement pass through StringTools.ifNull.
    PreparedStatement pstmt = null;
    boolean bo = true;
    try {
      String sql = null;
      if (type == 0) {
        sql =
            "Insert into UserTableDefine_sys (DbTableName,OldTableName,BusinessName,SqlStatement,Memo,Alias,TabType,Id) values(?,?,?,?,?,?,?,?)";
      }
      else {
        sql =
            "Update UserTableDefine_sys set DbTableName=?,OldTableName=?,BusinessName=?,SqlStatement=?,Memo=?,Alias=?,TabType=? where Id=?";
      }
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, table.getEglName());
      pstmt.setString(2,StringTools.ifNull(table.getOldTableName()));
      pstmt.setString(3, table.getCnnName());
      pstmt.setString(4,StringTools.ifNull(table.getSqlStatement()));
      pstmt.setString(5, table.getDescrible());
      pstmt.setString(6, table.getAlias());
      pstmt.setInt(7, table.getTabType());
      pstmt.setInt(8, table.getId());
      pstmt.execute();
    }
    catch (SQLException ex) {
      bo = false;
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(pstmt);
    }
    return bo;
  }

  // "_ext"结尾的字段若没有对应的blob字段则返回true
  protected boolean isBlobExtField(FieldDefine[] fds, FieldDefine fd) {
    // Names are compared ignoring case. For example, photo_ext beside a BLOB field photo gives
    // false, notes_ext with no BLOB notes gives true, and any name not ending in _ext gives false.
    if (fd.getEglFieldName().toLowerCase().endsWith("_ext")) {
      for (int i = 0; i < fds.length; i++){
        if(fds[i].getFieldType().equalsIgnoreCase("blob")&&(fds[i].getEglFieldName()+"_ext").equalsIgnoreCase(fd.getEglFieldName())){
          return false;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * 验证字段是否已经存在
   * @param tableId int[]
   * @return HashMap
   */
  public HashMap getExistFieldIdByTable(int[] tableId) throws Exception {
    // Joins one select per table id with union and returns every field Id found, as a string key
    // with value "1".
    HashMap values = new HashMap();
    StringBuffer sql = new StringBuffer();
    for (int i = 0; i < tableId.length; i++) {
      if (sql.length() > 0)
        sql.append(" union ");
      sql.append("select Id from UsertableField_sys where TableId=").append(
          tableId[i]);
    }
    Statement smt = null;
    try {
      smt = conn.createStatement();
      ResultSet rs = smt.executeQuery(sql.toString());
      while (rs.next()) {
        values.put(rs.getInt("Id") + "", "1");
      }
    }
    catch (Exception ex) {
      throw ex;
    }
    finally {
      ConnectionManager.close(smt);
    }
    return values;
  }

  /**
   * 刷新系统中表及表字段的引用
   * @param tableId int
   * @return int
   */

  public int updateFieldIdReference(int tableId) {
    // For each field, four batched updates point Field_Id or Add_Field_Id at the field's current
    // Id wherever the reference alias equals table alias, ".", field name. For example, alias emp
    // and field NAME with Id 31 update rows whose alias is 'emp.NAME'. Everything commits
    // together, or rolls back and returns -1.
    Statement smt = null;
    int state = 0;
    try {
      TableDefine table = getTableDefineById(tableId);
      FieldDefine[] fields = searchFieldsByTableId(tableId);
      if (fields == null || fields.length == 0)
        return state;
      ConnectionManager.setAutoCommit(conn, false);
      smt = conn.createStatement();
      for (int i = 0; i < fields.length; i++) {
        String fieldAlias = table.getAlias() + "." +
            fields[i].getEglFieldName();
        smt.addBatch(
            "Update TemplateFieldDefine_sys set Field_Id=" + fields[i].getId() +
            " where FieldAlias='" + fieldAlias + "'");
        smt.addBatch(
            "Update TemplateFieldDefine_sys set Add_Field_Id=" +
            fields[i].getId() + " where Add_FieldAlias='" + fieldAlias + "'");
        smt.addBatch("Update ListItemDefine_sys set Field_Id=" + fields[i].getId() +
                     " where FieldAlias='" + fieldAlias + "'");
        smt.addBatch("Update ListLinkItem_sys set Field_Id=" + fields[i].getId() +
                     " where FieldAlias='" + fieldAlias + "'");
      }
      smt.executeBatch();
      ConnectionManager.commit(conn);

    }
    catch (Exception ex) {
      state = -1;
      ConnectionManager.rollback(conn);
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(smt);
      ConnectionManager.setAutoCommit(conn, true);
    }
    return state;
  }
  //////////////////////////////////////////////////////////////////////
  /*-----------------------------------------
   将设置表中所有字段都添加到该表中结束
   ------------------------------------------*/

  ///////////////////////////////////////////////////////////////////
  /*------------------------------------------
   以下为相关操作的方法
    ------------------------------------------*/
  /**
   * 获取系统定义字段的最大Id
   * @return int
   */
  public int getMaxTableFieldId()throws Exception{
    // Returns the highest Id among State 1 fields. A max over no rows still yields one NULL row,
    // read as 0, so an empty set returns 0 rather than -1.
    Statement smt = conn.createStatement();
    ResultSet rs = null;
    try {
      rs = smt.executeQuery("Select max(Id) from Usertablefield_sys where State=1");
      if(rs.next()){
        return rs.getInt(1);
      }
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return -1;
  }

  /**
   * 同步自上次同步后新增的表
   * @param tableId int
   * @param tableId1 int
   * @return HashMap
   */
  public HashMap synchronizeTable(int tableId,int tableId1) throws Exception{
    // Walks the definitions with Id above tableId and up to tableId1 in id order. It calls
    // buildTable for those whose lower-cased name is not a physical table and prints any message.
    // The returned map holds each such definition keyed by id string whether the build succeeded
    // or not, in the form synchronizeTableField takes for tables to skip.
    HashMap tables = new HashMap();
    //创建表
    String sql = "Select * from UsertableDefine_sys where Id>" + tableId +" and Id<="+tableId1+" Order by Id";
    Statement smt = conn.createStatement();
    ResultSet rs = null;
    try {
    rs = smt.executeQuery(sql);
    while(rs.next()){
      // Loaded only once. Tables built earlier in this loop are not added, so the check reflects
      // the database as it was at the first load.
      if (allTableNames == null) {
        allTableNames = getDataSourceTableNames();
      }
      TableDefine table = getTableDefineFromResultSet(rs);
      if(!allTableNames.containsKey(table.getEglName().toLowerCase())){
        String msg = buildTable(table.getId());
        if(msg!=null){
          System.out.println("自动同步表错误：" +msg);
        }
        tables.put(table.getId()+"",table);
      }
    }
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return tables;
  }


  /**
   * @param fieldId int
   * @param fieldId1 int
   * @param tables HashMap
   * @throws Exception
   * @return ArrayList
   */

  private ArrayList getSynchronizeTableField(int fieldId,int fieldId1,HashMap tables) throws Exception {
    // Selects State 1 fields with Id above fieldId and up to fieldId1, sorted by TableId so each
    // table's physical columns are fetched once. Fields of tables in the skip map are ignored. A
    // field is kept only when its lower-cased name is not a physical column and the table has at
    // least one physical column; an empty column map skips the whole table.
    String sql = "Select * from usertablefield_sys where Id>" + fieldId
        + " and Id<=" + fieldId1 + " and State=1 Order by TableId,displayOrder,Id";
    int tableId = -1;
    int tempTableId = -1;
    //查找系统定义的字段
    ArrayList list = new ArrayList();

    Statement smt = conn.createStatement();
    ResultSet rs = null;
    try {
    rs = smt.executeQuery(sql);

    FieldDefine field = null;
    while (rs.next()) {
      tempTableId = rs.getInt("tableId");
      if (tables != null && tables.containsKey(tempTableId + "")) {
        continue;
      }

      field = getFieldDefineFromResultSet(rs, 1);
      // tableId starts at -1, so the first row of every call reloads the column map even though
      // tempFields survives from earlier calls.
      if (tempFields == null || tableId != tempTableId) {
        tempFields = getExistTableFields(field.getTableId());
        tableId = tempTableId;
      }
      if (!tempFields.containsKey(field.getEglFieldName().toLowerCase())) {
	if (tempFields.size() > 0)
          list.add(field);
      }

    }
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return list;
  }

  /**
   * Physical columns of the table most recently checked by getSynchronizeTableField. It is
   * protected and stays populated between calls.
   */
  protected HashMap tempFields = null;
  /**
   * 同步自上次同步后新增的字段
   * @param fieldId int
   * @param fieldId1 int
   * @param tables HashMap
   * @return String
   */
  public String synchronizeTableField(int fieldId,int fieldId1,HashMap tables) throws Exception{
    // Groups the fields found by getSynchronizeTableField by table and calls addFieldToTable once
    // per group, joining failure messages and returning null when none occur. Because the list is
    // sorted by TableId, each table forms one contiguous run. For example, tables 3, 3, 5 give one
    // call with two fields for table 3 and one call with one field for table 5.
    int tableId = -1;
    String errMsg = null;

    ArrayList temp = null;

    ArrayList list = getSynchronizeTableField(fieldId,fieldId1,tables);
    if (list.size() > 0) {
      for (int i = 0; i < list.size(); i++) {
        FieldDefine field = (FieldDefine) list.get(i);
        // A new table id flushes the run collected for the previous table before starting a new
        // one.
        if (tableId != field.getTableId()) {
          if (temp != null && temp.size() > 0) {
            FieldDefine[] fds = new FieldDefine[temp.size()];
            FieldDefine[] fds1 = (FieldDefine[]) temp.toArray(fds);
            String msg = addFieldToTable(fds1,tableId);
            if(msg!=null){
              System.out.println("自动同步表错误：" +msg);
              errMsg = errMsg == null ? msg : errMsg + msg;
            }
          }
          temp = new ArrayList();
          tableId = field.getTableId();
        }
        temp.add(field);
      }
      // The last run is flushed after the loop. Its message is joined with earlier ones and
      // returned at once.
      if (temp != null && temp.size() > 0) {
        FieldDefine[] fds = new FieldDefine[temp.size()];
        FieldDefine[] fds1 = (FieldDefine[]) temp.toArray(fds);
        String msg = addFieldToTable(fds1,tableId);
        if(msg!=null){
          System.out.println("自动同步表错误：" +msg);
          return errMsg == null ? msg : errMsg + msg;
        }
      }
    }
    return errMsg;
  }

}
