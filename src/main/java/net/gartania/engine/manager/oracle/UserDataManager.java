/*
 * Oracle implementation of the user data manager: it turns template field metadata into Oracle
 * SQL, runs it on the inherited connection and writes LOB columns in a second pass. Row writes
 * follow a fixed order: addUserData or updateUserData bind and execute the operation SQL and
 * collect system key fields into sysFields, then doWithLobField selects that same row for update
 * and streams BLOB or CLOB values into it. List queries count rows, optionally sum fields, then
 * page the main query by wrapping it and filtering on a rowNum alias. Repeating-row data goes
 * through postUnfixedTableData, which inserts lines with a blank sequence value and updates the
 * rest, each followed by its own LOB select-for-update. Code lookups are resolved by
 * getCodeXMLValues, which runs the union SQL built by getCodeXMLValuesSql and wraps each item name
 * in an element named after its field alias.
 */
package net.gartania.engine.manager.oracle;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.gartania.engine.ListField;
import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ListResult;
import net.gartania.engine.Pagination;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.control.unit.UnfixedField;
import net.gartania.engine.eo.UniqueFieldBean;
import net.gartania.engine.manager.IntegerSequence;
import net.gartania.engine.node.context.QueryListContext;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.util.Configuration;
import net.sylaria.util.GUID;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 *
 * 说明: Oracle数据库的用户数据管理实现
 *
 */

public class UserDataManager
    extends net.gartania.engine.manager.UserDataManager {

  /**
   * 第一个字段别名后补齐的空格
   */
  private final static String PADDING = "                      ";

  /**
   * 获取自定义表字段的数据类型和代码项
   * @param conn Connection :数据连接
   * @param aliases String[]:字段别名数组
   * @param fieldTypes Hashtable:保存以字段别名为键的字段数据类型
   * @throws Exception
   */
  @Override
  public void getDataType(Connection conn, String[] aliases,
                                 Hashtable fieldTypes) throws Exception {
    // Builds the body of a quoted IN list from the aliases, turning dots into underscores so each
    // entry matches the tableAlias_fieldName form the query compares against. Example:
    // {"user.name", " dept.code "} becomes user_name','dept_code, which the query wraps as
    // in('user_name','dept_code').
    String sql = "",
        aliasField = "";
    Statement smt = null;
    ResultSet rs = null;

    // A null alias array skips the loop and leaves aliasField as initialised; the query still
    // runs.
    if (aliases != null) {
      for (int i = 0; i < aliases.length; i++) {
        if (i >= 1) {
          aliasField += "','" + aliases[i].trim().replace('.', '_');
        }
        else {
          aliasField += aliases[i].trim().replace('.', '_');
        }
      }
    }
    Statement statement = null;
    try {
      statement = conn.
          createStatement(ResultSet.TYPE_FORWARD_ONLY,
                          ResultSet.CONCUR_READ_ONLY);
      //同一个表里面自定义字段不能重名
      sql =
          "select b.fieldtype, ltrim(rtrim(a.alias)) || '_' || ltrim(rtrim(b.fieldname)) as alias," +
          "b.codeitem from usertabledefine_sys a," +
          "usertablefield_sys b where a.id = b.tableId " +
          "and a.alias || '_' || ltrim(rtrim(b.fieldname)) in('" + aliasField +
          "')";
      rs = statement.executeQuery(sql);
      while (rs.next()) {
        // Each hit stores a two-element array, the lowercased field type and the code item, under
        // the lowercased alias; a later row with the same alias overwrites the earlier entry in
        // fieldTypes.
        String[] tempArr = new String[] {rs.getString("fieldtype").toLowerCase(), rs.getString("codeitem")};
        fieldTypes.put(rs.getString("alias").toLowerCase(), tempArr);
      }
    }
    catch (Exception ex) {
      // Any failure in building, running or reading the query is replaced by a new Exception that
      // keeps only the message after an HTML line break; the original cause is not attached.
      throw new Exception("在getDataType()方法中SQL提交数据库执行有误<br>" +
                          ex.getMessage());
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
      ConnectionManager.close(statement);
    }

  }

  /**
   * 生成获取类似下面语句的SQL：
   * select 'oasysmanager_accesslevel' as fieldAlias, b.itemname from OASysManager_AccessLevel a, Code_AccessLevel b where a.id=b.id and 'OASysManager_AccessLevel' || '.' || a.alias = 'user.user_Type' and b.code = '2'
   * union
   * select 'oasysmanager_languagecode' as fieldAlias, b.itemname from OASysManager_LanguageCode a, Code_LanguageCode b where a.id=b.id and 'OASysManager_LanguageCode' || '.' || a.alias = 'company.CP_Language' and b.code = 'C'
   * @param conn Connection
   * @param fieldTypes Hashtable:保存以字段别名为键的字段数据类型
   * @return String
   * @throws Exception
   */
  @Override
  protected String getCodeXMLValuesSql(Connection conn, Hashtable fieldTypes, String deptCode) throws
      Exception {
    // An empty map yields an empty string, which getCodeXMLValues treats as having no query to
    // run.
    if (fieldTypes.size() == 0) {
      return "";
    }
    //表名	项表名	字段别名	引用字段　　代码值　　登记别名　　是否部门相关
    String[][] strSqlParams = new String[fieldTypes.size()][7];
    String[] arrTemp = null;
    StringBuffer finalSql = new StringBuffer("");
    String sql, deptRelative = "";
    Hashtable allTables = new Hashtable();

    int i = 0, num = 0;
    // Only indexes 2 to 4 of each row are filled here, from elements 0 to 2 of each fieldTypes
    // value, so every value must hold at least three strings: field alias, a dotted reference and
    // a code. Rows follow Hashtable enumeration order, not insertion order, so which entry ends up
    // first is decided by hashing.
    Enumeration enums = fieldTypes.elements();
    while (enums.hasMoreElements()) {
      arrTemp = (String[]) enums.nextElement();
      strSqlParams[i][2] = arrTemp[0];
      strSqlParams[i][3] = arrTemp[1];
      strSqlParams[i][4] = arrTemp[2];
      i++;
    }

    // Loads every registered lookup into allTables keyed by alias, as the comma-joined text
    // table,itemtable ,alias,flag; the space after the item table name travels into the generated
    // FROM clause, where it only separates tokens.
    sql =
        "select tablename, itemtablename, alias,ISDEPTRELATIVE from ASSISINPUTREGISTER_SYS";
    Statement statement = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                                               ResultSet.CONCUR_READ_ONLY);
    ResultSet rs = statement.executeQuery(sql);
    while (rs.next()) {
      allTables.put(rs.getString("alias"),
                    rs.getString("tablename") + "," +
                    rs.getString("itemtablename") + " ," +
                    rs.getString("alias") + "," +
                    rs.getInt("ISDEPTRELATIVE"));
    }

    ConnectionManager.close(rs);
    ConnectionManager.close(statement);

    // With no registrations the method returns an error element instead of SQL text.
    if (allTables.size() == 0) {
      return "<Error>辅助输入中没有登记的数据库表</Error>";
    }

    // Rows with a blank code are skipped, so they add nothing to the union.
    for (int x = 0; x < strSqlParams.length; x++) {
      if (!StringTools.isBlankStr(strSqlParams[x][4])) {
        // The lookup key is the reference text before its first dot; for a reference such as
        // Reg.level the key is Reg. A reference without a dot makes substring throw, and a key
        // that is not registered skips the row.
        String twoTables = (String) allTables.get(strSqlParams[x][3].substring(0, strSqlParams[x][3].indexOf(".")));
        if (twoTables == null) {
          continue;
        }
        // The split limit of 4 yields the four stored parts: table, item table, registered alias
        // and the department flag.
        String[] strArrTemp = twoTables.split(",", 4);
        strSqlParams[x][0] = strArrTemp[0];
        strSqlParams[x][1] = strArrTemp[1];
        strSqlParams[x][5] = strArrTemp[2];
        strSqlParams[x][6] = strArrTemp[3];
        // Only a registration whose flag is 1, paired with a non-blank deptCode, restricts items
        // to that department; deptCode must not be null because it is trimmed.
        if (strSqlParams[x][6].equals("1") && !deptCode.trim().equals("")) {
          deptRelative = " and b.deptcode = '" + deptCode + "' ";
        }
        else {
          deptRelative = "";
        }
        // Each later select is joined with UNION, which also drops duplicate (alias, item name)
        // pairs.
        if (finalSql.length() > 0) {
          finalSql.append(" union ");
        }

        // 如果是第一个，则在别名后补齐空格
        if (num == 0) {
          // Padding widens only the first select's alias literal; getCodeXMLValues trims every
          // alias before using it, so tag names are unaffected.
          strSqlParams[x][2] += PADDING;
        }

        // Each select matches lookup rows whose registered alias joined with a dot and the row
        // alias equals the field's reference, then takes the item name for the field's code,
        // labelled with the field alias.
        finalSql.append(
            "select '" + strSqlParams[x][2] +
            "' as fieldAlias ,b.itemname from "
            + strSqlParams[x][0] + " a ,"
            + strSqlParams[x][1] +
            " b where a.id=b.id and '" + strSqlParams[x][5]
            + "' || '.' || a.alias = '" + strSqlParams[x][3] + "' and b.code ='" +
            strSqlParams[x][4] + "'" + deptRelative);
        // num counts appended selects and serves only to recognise the first one for padding.
        num++;
      }
    }

    return finalSql.toString();
  }

  /**
   * 该方法是为了获取类似下面SQL的获取数据记录：
   *         <时长>	天</时长>
   *         <$当前任务状态>100</$当前任务状态>
   * @param conn Connection
   * @param fieldTypes Hashtable:保存以字段别名为键的字段数据类型
   * @return String
   * @throws Exception
   */
  @Override
  protected String getCodeXMLValues(Connection conn, Hashtable fieldTypes, String deptCode) throws
      Exception {
    // Turns each (fieldAlias, itemname) row into an element; for alias status plus padding and
    // item Done the output is <status>Done</status>, with the item text passed through
    // formatXMLString.
    String sql = getCodeXMLValuesSql(conn, fieldTypes, deptCode);

    StringBuffer xmlResult = new StringBuffer();
    // When the builder returned an empty string no statement is created and the result is empty.
    if (sql.length() > 0) {
      Statement statement = conn.createStatement();
      ResultSet rs = statement.executeQuery(sql);
      while (rs.next()) {
        xmlResult.append(
            "<" + rs.getString("fieldAlias").trim() + ">"
            + formatXMLString(rs.getString("itemname")) + "</" +
            rs.getString("fieldAlias").trim() + ">");
      }

      ConnectionManager.close(rs);
      ConnectionManager.close(statement);
    }

    return xmlResult.toString();
  }

  /**
   * Renders a key field as a SQL literal: char values in single quotes, integer and float values
   * as their raw text; long-char and every other type raise an exception naming the field.
   */
  private String getValueForSql(TableField aField) throws Exception {
    if (aField.isLongChar()) {
      throw new Exception(aField.getFieldName() + "的数据类型不能作为主键字段");
    }

    if (aField.getFieldType() == TYPE_CHAR) {
      return "'" + aField.getFieldValue() + "'";
    }
    else if (aField.getFieldType() == TYPE_INT ||
             aField.getFieldType() == TYPE_FLOAT) {
      return aField.getFieldValue();
    }
    else {
      throw new Exception(aField.getFieldName() + "的数据类型不能作为主键字段");
    }
  }

  /**
   * Builds the LOB select-for-update. For LOB fields CONTENT and PHOTO and key fields ID and ORGID
   * of this table it gives select CONTENT,PHOTO from T where ID=? and ORGID=? for update. The
   * order of key placeholders follows sysFields filtered by table id, the same walk doWithLobField
   * uses when binding them.
   */
  private String getUpdateLobSql(TableObject theTable, ArrayList list,
                                 java.util.Vector sysFields) throws Exception {
    StringBuffer sqlUpdate = new StringBuffer();
    TableField field;

    for (int i = 0; i < list.size(); i++) {
      field = (TableField) list.get(i);
      if (i > 0) {
        sqlUpdate.append(",");
      }
      sqlUpdate.append(field.getFieldName());
    }

    sqlUpdate.insert(0, "select ").
        append(" from ").append(theTable.getTableName());
    sqlUpdate.append(" where ");
    int j = 0;
    // sysFields can carry fields from several tables, so only those whose table id equals this
    // table's id become conditions.
    for (int i = 0; i < sysFields.size(); i++) {
      field = (TableField) sysFields.get(i);
      if (field.getTable_Id() == theTable.getId()) {
        if (j > 0) {
          sqlUpdate.append(" and ");
        }

        sqlUpdate.append(field.getFieldName() + "=?");
        j++;
      }
    }
    sqlUpdate.append(" for update");
    return sqlUpdate.toString();
  }

  /**
   * Binds a key field with the same accepted types as getValueForSql: char as string, integer
   * through toNumber, float through toFloat; long-char and any other type throw.
   */
  private void setKeyValue(PreparedStatement ps, int index,
                           TableField aField) throws Exception {
    if (aField.isLongChar()) {
      throw new Exception(aField.getFieldName() + "的数据类型不能作为主键字段");
    }

    if (aField.getFieldType() == TYPE_CHAR) {
      ps.setString(index, aField.getFieldValue());
    }
    else if (aField.getFieldType() == TYPE_INT) {
      ps.setInt(index, aField.toNumber());
    }
    else if (aField.getFieldType() == TYPE_FLOAT) {
      ps.setDouble(index, aField.toFloat());
    }
    else {
      throw new Exception(aField.getFieldName() + "的数据类型不能作为主键字段");
    }
  }

  /**
   * 该方法是把已经处理的大字段统一另作处理,以适应oracle的特殊大字段
   * @param conn Connection:数据连接接口
   * @param theTable TableObject
   * @param sysFields Vector
   * @throws Exception
   */
  @Override
  protected void addUserData(Connection conn, TableObject theTable,
                             Vector sysFields) throws Exception {
    // isNewTransaction records whether this call switched the connection to manual commit, so only
    // such a call commits or rolls back at the end.
    boolean isNewTransaction = false;
    Hashtable tempTable = new Hashtable();
    // The statement is prepared on the conn argument, while transaction control below acts on the
    // conn field.
    PreparedStatement ps = conn.prepareStatement(theTable.getOperationSQL());

    ArrayList list = new ArrayList();
    try {
      // Manual commit is turned on only when the table has a BLOB or CLOB field and auto-commit is
      // currently on, so the insert and the later LOB write commit together; a transaction the
      // caller already opened is left to the caller.
      if ( (theTable.isHaveBlobField() || theTable.isHaveClobField()) &&
          this.conn.getAutoCommit()) {
        this.conn.setAutoCommit(false); //如果有自定义字段为clob或者blob类型,转成手动提交
        isNewTransaction = true;
      }

      for (int k = 0; k < theTable.length(); k++) {
        TableField theField = theTable.get(k);
        // An empty field with a check rule gets a generated value before binding, so the rule
        // result is what gets inserted.
        if (theField.isEmptyValue() &&
            !theField.getCheckString().trim().equals("")) {
          theField.setFieldValue(generateValueByRule(conn, theTable, theField));
        }

        // tempTable remembers field names already bound; a second field with the same name is
        // ignored.
        if (!tempTable.containsKey(theField.getFieldName())) {
          // LOB fields with status 1 are queued for the second pass before the usingIndex test, so
          // they are written even when they have no placeholder in the insert.
          if (theField.isLobField() &&
              theField.getStatus() == 1) {
            list.add(theField);
          }
          // usingIndex 0 means the field has no placeholder; such a field is not recorded in
          // tempTable, so a later field of the same name can still bind.
          if (theField.getUsingIndex() == 0) {
            continue;
          }

          tempTable.put(theField.getFieldName(), " ");
          // Each type binds its value or a typed NULL when empty; both date types are bound as
          // timestamps parsed from the field text, and every other type as a string.
          switch (theField.getFieldType()) {
            case TYPE_INT:
              if (!theField.isEmptyValue()) {
                ps.setInt(theField.getUsingIndex(),
                          theField.toNumber());
              }
              else {
                ps.setNull(theField.getUsingIndex(), Types.INTEGER);
              }
              break;
            case TYPE_DATETIME:
            case TYPE_LONG_DATETIME:
              if (!theField.isEmptyValue()) {
                ps.setTimestamp(theField.getUsingIndex(),
                                StringTools.stringToTimestamp(
                    theField.getFieldValue()));
              }
              else {
                ps.setNull(theField.getUsingIndex(), Types.DATE);
              }
              break;
            case TYPE_FLOAT:
              if (!theField.isEmptyValue()) {
                ps.setDouble(theField.getUsingIndex(), theField.toFloat());
              }
              else {
                ps.setNull(theField.getUsingIndex(), Types.FLOAT);
              }
              break;
            default:
              if (theField.isEmptyValue()) {
                ps.setNull(theField.getUsingIndex(), Types.VARCHAR);
              }
              else {
                ps.setString(theField.getUsingIndex(),
                             theField.getFieldValue());
              }
          }
        }
      }
      // System fields are bound after the custom fields, with the same rule-based filling for
      // empty values.
      for (int k = 0; k < theTable.sysLength(); k++) {
        TableField theField = theTable.getSysField(k);
        if (theField.isEmptyValue() &&
            !theField.getCheckString().trim().equals("")) {
          String strValue = generateValueByRule(conn, theTable, theField);
          theField.setFieldValue(strValue);
        }

        if (!theField.isEmptyValue()) {
          if (theField.getFieldType() == TYPE_INT ||
              theField.getFieldType() == TYPE_FLOAT) {
            if (theField.getFieldType() == TYPE_INT) {
              ps.setInt(theField.getUsingIndex(),
                              theField.toNumber());
            }
            else {
              if (theField.getFieldType() == TYPE_FLOAT) {
                ps.setDouble(theField.getUsingIndex(),
                             theField.toFloat());
              }
            }
          }
          else {
            // Non-numeric system fields that are dates are bound with setDate, which carries no
            // time part, unlike custom datetime fields bound as timestamps above.
            if (theField.isDate()) {
              ps.setDate(theField.getUsingIndex(),
                         StringTools.stringToDate(theField.getFieldValue()));
            }
            else {
              ps.setString(theField.getUsingIndex(),
                           theField.getFieldValue());
            }
          }
        }
        else {
          // An empty system field is allowed only when checkNull accepts it; otherwise the insert
          // stops with an exception naming the table's business name, alias and the field's
          // display name.
          if (!checkNull(theField)) {
            throw new Exception("表[" + theTable.getBusinessName() + ",别名" +
                                theTable.getAlias() + "]的系统字段[" +
                                theField.getCnFieldName() + "]未能赋值！");
          }
        }
        // Every system field, filled or allowed empty, is appended to sysFields; doWithLobField
        // later uses those of this table as the row key.
        if (sysFields != null) {
          sysFields.add(theField);
        }
      }

      // The insert runs before the LOB pass because that pass selects the new row by its key
      // values.
      ps.execute();

      // The LOB pass runs only when LOB fields were queued and a sysFields vector exists to take
      // keys from.
      if (list.size() > 0 && sysFields != null) {
        doWithLobField(theTable, list, sysFields);
      }
      ConnectionManager.close(ps);
      // Commit and restoring auto-commit happen only when this call started the transaction.
      if ( (theTable.isHaveBlobField() || theTable.isHaveClobField()) &&
          isNewTransaction) {
        this.conn.commit();
        this.conn.setAutoCommit(true);
      }
      return;
    }
    catch (Exception ex) {
      // On failure the statement is closed, a transaction this call started is rolled back with
      // auto-commit restored, and the original exception is rethrown.
      ConnectionManager.close(ps);
      if (isNewTransaction) {
        this.conn.rollback();
        this.conn.setAutoCommit(true);
      }
      throw ex;
    }
  }

  /**
   * 该方法对应add方法和update方法，是把controlUnit的更新统一化处理
   * @param conn Connection:数据连接
   * @param theTable TableObject:要更新的表对象
   * @param sysFields Vector:要联结存放系统字段对应表的对象集合
   * @throws Exception
   */
  @Override
  protected void updateUserData(Connection conn, TableObject theTable,
                                Vector sysFields) throws Exception {
    // Same two-step flow as addUserData, differing in how empty and date values are bound, in the
    // absence of rule-generated values and in which system fields become keys.
    PreparedStatement ps = conn.prepareStatement(theTable.getOperationSQL());
    Hashtable tempTable = new Hashtable();
    TableField theField = null;
    boolean isNewTransaction = false;
    ArrayList list = new ArrayList();
    try {
      if ( (theTable.isHaveBlobField() || theTable.isHaveClobField()) &&
          this.conn.getAutoCommit()) { //如果有自定义字段为clob或者blob类型,转成手动提交
        this.conn.setAutoCommit(false);
        isNewTransaction = true;
      }
      for (int k = 0; k < theTable.length(); k++) {
        theField = theTable.get(k);
        // Here the name goes into tempTable before the usingIndex test, so a field with no
        // placeholder still blocks later fields of the same name, unlike addUserData.
        if (!tempTable.containsKey(theField.getFieldName())) {
          if (theField.isLobField() &&
              theField.getStatus() == 1) {
            list.add(theField);
          }
          tempTable.put(theField.getFieldName(), " ");

          if (theField.getUsingIndex() != 0) { // judgment whether the current field is N/A
            switch (theField.getFieldType()) {
              case TYPE_INT:
                if (theField.isEmptyValue()) {
                  ps.setNull(theField.getUsingIndex(), Types.INTEGER);
                }
                else {
                  ps.setInt(theField.getUsingIndex(), theField.toNumber());
                }
                break;
              case TYPE_FLOAT:
                if (theField.isEmptyValue()) {
                  ps.setNull(theField.getUsingIndex(), Types.FLOAT);
                }
                else {
                  ps.setDouble(theField.getUsingIndex(), theField.toFloat());
                }
                break;
              case TYPE_DATETIME:
              case TYPE_LONG_DATETIME:
                if (!theField.isEmptyValue()) {
                  // A non-empty date value is first normalised by formatTheDatetoString and
                  // written back into the field, so the field keeps the normalised text after the
                  // update.
                  theField.setFieldValue(formatTheDatetoString(theField.
                      getFieldValue()));
                  ps.setTimestamp(theField.getUsingIndex(),
                                  StringTools.stringToTimestamp(
                                      theField.getFieldValue()));
                }
                else {
                  ps.setNull(theField.getUsingIndex(), Types.DATE);
                }
                break;
              default:
                // The default branch binds the value text as it is, without the setNull switch
                // used in addUserData.
                ps.setString(theField.getUsingIndex(), theField.getFieldValue());
            }
          }
        }
      }
      // System fields are bound after the custom fields; their values are never generated by rules
      // here.
      for (int k = 0; k < theTable.sysLength(); k++) {
        theField = theTable.getSysField(k);
        if (!theField.isEmptyValue()) {
          if (theField.getFieldType() == TYPE_INT ||
              theField.getFieldType() == TYPE_FLOAT) {
            if (theField.getFieldType() == TYPE_INT) {
              ps.setInt(theField.getUsingIndex(),
                        theField.toNumber());
            }
            else {
              if (theField.getFieldType() == TYPE_FLOAT) {
                ps.setDouble(theField.getUsingIndex(),
                             theField.toFloat());
              }
            }
          }
          else {
            ps.setString(theField.getUsingIndex(), theField.getFieldValue());
          }
          // Only non-empty system fields are added to sysFields, and only those serve as keys for
          // the LOB pass.
          if (sysFields != null) {
            sysFields.add(theField);
          }
        }
        else {
          if (!checkNull(theField)) {
            throw new Exception("表[" + theTable.getBusinessName() + ",别名" +
                                theTable.getAlias() + "]的系统字段[" +
                                theField.getCnFieldName() + "]未能赋值！");
          }
        }
      }

      // The statement is closed before the LOB pass, which prepares its own statement.
      ps.execute();
      ConnectionManager.close(ps);
      if (list.size() > 0) {
        doWithLobField(theTable, list, sysFields);
      }
      if (isNewTransaction) {
        this.conn.commit();
        this.conn.setAutoCommit(true);
      }
    }
    catch (Exception ex) {
      ConnectionManager.close(ps);
      if (isNewTransaction) {
        this.conn.rollback();
        this.conn.setAutoCommit(true);
      }
      throw ex;
    }
  }

  /**
   * 该方法是为了处理oracle中的大字段类型
   * @param theTable TableObject:数据表对象
   * @param list ArrayList:已更新字段数组
   * @param sysFields Vector:系统字段
   * @throws Exception
   */
  private void doWithLobField(TableObject theTable, ArrayList list,
                              Vector sysFields) throws Exception {
    // Writes queued LOB values into the row just inserted or updated: selects it for update by its
    // key fields, fills each BLOB or CLOB through Tools using the configured connection type, then
    // stores the row with updateRow.
    int oraConnState = Configuration.getInstance().getDataBaseConnType();
    TableField field;
    String sql = getUpdateLobSql(theTable, list, sysFields);
    // The statement must be updatable so the selected row's LOB columns can be changed in place.
    PreparedStatement smt = conn.prepareStatement(sql,
                                                  ResultSet.TYPE_FORWARD_ONLY,
                                                  ResultSet.CONCUR_UPDATABLE);
    ResultSet rs = null;
    try {
      int keyIndex = 0;
      // Keys are bound from 1 upward in sysFields order with the same table-id filter used when
      // building the SQL, which keeps placeholders and values aligned.
      for (int i = 0; i < sysFields.size(); i++) {
        field = (TableField) sysFields.get(i);
        if (field.getTable_Id() == theTable.getId()) {
          setKeyValue(smt, ++keyIndex, field);
        }
      }
      rs = smt.executeQuery();
      // Only the first matching row is written; if no row matches, nothing is written and no error
      // is raised.
      if (rs.next()) {
        for (int i = 0; i < list.size(); i++) {
          field = (TableField) list.get(i);
          // Fields in the list that are neither BLOB nor CLOB are passed over.
          if (field.getFieldType() == TYPE_BLOB) {
            Tools.saveOracleBlob(rs, field.getFieldName(), field.getByteValue(),
                                 oraConnState);
          }
          else if (field.getFieldType() == TYPE_CLOB) {
            Tools.saveOracleClob(rs, field.getFieldName(), field.getFieldValue(),
                                 oraConnState);
          }
        }
        rs.updateRow();
      }
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
  }

  /**
   * 是为了把select部件的查询sql转成记录总数的sql；注意目前此方法只处理了union的简单操作
   * @param sql String：数据库查询SQL
   * @return String:返回记录总数的SQL
   */
  @Override
  protected String parseToCountSql(String sql) {
    // Without a UNION, everything before the first " from " is replaced: select a,b from T where
    // x=1 becomes select count(*) from T where x=1. The search runs on a lowercased copy of the
    // same length, so the index applies to the original text.
    StringBuffer sqlBuf = new StringBuffer();
    boolean isNotIncUnion = (sql.toLowerCase().indexOf(" union ") == -1);
    if (isNotIncUnion) {
      sqlBuf.append(sql);
      sqlBuf.delete(0, sql.toLowerCase().indexOf(" from "));
      sqlBuf.insert(0, "select count(*)");
    }
    else {
      // With a UNION the whole query is wrapped as a derived table, so the union's rows are
      // counted as one set.
      sqlBuf.append("select count(*) from (").append(sql).append(") x");
    }
    return sqlBuf.toString();
  }

  /**
   * 对于联合查询的字段统计,参看方法makeQuery的注释
   * @param paraObject ListObjectPara: 组装后的SQL查询条件对象
   * @param baseSql String:基本的查询SQL
   * @throws Exception
   */
  @Override
  protected void doUnionFieldStatistic(ListObjectPara paraObject, String baseSql) throws
      Exception {

    // For each list field whose statistic method equals SUM exactly, runs a sum over the base
    // query and stores the total in the query context.
    ListObject listObject = paraObject.getListObject();
    Statement smt = null;
    ResultSet rs = null;
    for (int i = 0; i < listObject.length(); i++) {
      if (listObject.get(i).getStatMethod() == ListField.STATISTIC_METHOD_SUM) {
        int type = -1;
        long lgValue = 0;
        BigDecimal bigValue = new BigDecimal(0);

        StringBuffer sqlBuf = new StringBuffer();

        // findStaticFieldName supplies the column expression that goes inside sum().
        String fnName = findStaticFieldName(listObject.get(i).getFieldAlias(),
                                            baseSql);

        // The field's type constant is selected back as column tp, so the total is accumulated as
        // a long for integer fields and as a BigDecimal for float fields.
        sqlBuf.append("select ").append(listObject.get(i).getFieldType()).
            append(
            " as tp, sum(").
            append(fnName).append(") as value from (").append(baseSql).append(
            ") x");

        smt = conn.createStatement();
        rs = smt.executeQuery(sqlBuf.toString());
        QueryListContext context = paraObject.getContext();
        // The aggregate returns a single row, and type is taken from it. A NULL sum adds 0 for
        // integers through getLong and is skipped for floats.
        while (rs.next()) {
          if (type == -1) {
            type = rs.getInt("tp");
          }
          if (type == TYPE_INT) {
            lgValue += rs.getLong("value");
          }
          else if (type == TYPE_FLOAT) {
            if (rs.getBigDecimal("value") != null) {
              bigValue = bigValue.add(rs.getBigDecimal("value"));
            }
          }
        }
        // The total is stored under $count_ plus the field's position: an integer field at index 2
        // summing to 15 stores Long 15 under $count_2. Other types store nothing.
        if (type == TYPE_INT) {
          context.put("$count_" + i, new Long(lgValue));
        }
        else if (type == TYPE_FLOAT) {
          context.put("$count_" + i, bigValue);
        }
        // Closing the statement also closes its result set before the next field reuses the
        // variables.
        ConnectionManager.close(smt);
      }

    }
  }

  /**
   *
   * 说明: 取所有原始记录数,把查询结果转成ListResult对象返回给调用者
   *
   * 注意: 查询结果的总记录数,通过ListResult的总记录数获得!
   *
   * @param paraObject ListObjectPara:组装后的SQL查询条件对象
   * @return ListResult:查询结果
   * @throws Exception:如果该方法中有执行出错,换变成自定义异常返回
   */
  @Override
  public ListResult makeQuery(ListObjectPara paraObject) throws Exception {

    // Runs up to three steps on one statement: field sums, a row count with page totals, then the
    // paged main query read into a ListResult.
    long startTime = System.currentTimeMillis();

    ListResult listResult = new ListResult();

    int totalRecords = 0, //总记录数
        totalPages = 0, //总页数
        startPos = 0; //开始游标
    StringBuffer sqlBuf = new StringBuffer(paraObject.getQuerySql()); //查询组装的SQL
    Statement smt = conn.createStatement();
    ResultSet rs = null;

    ListObject listObject = paraObject.getListObject();

    listResult.setTemp_Id(listObject.getTemp_Id());
    listResult.setCurrentPage(paraObject.getCurrentPage());
    listResult.setPageSize(listObject.getPageSize()); //为了支持动态页面大小

    try {

      //字段求和统计
      if ( (listObject.getStatMethod() & ListField.STATISTIC_METHOD_SUM) == ListField.STATISTIC_METHOD_SUM) {
        // The SUM flag is tested as one bit of the list's statistic method, so it can be combined
        // with COUNT.
        doFieldStatistic(paraObject, sqlBuf.toString());

        if (paraObject.isPrintSql()) {
          System.out.println("查询统计耗时:" + (System.currentTimeMillis() - startTime) +
                             "毫秒.");
        }
      }

      // Counting runs for paged lists or when the COUNT flag is set; otherwise totalRecords stays
      // 0 and no totals are set on the result.
      if (paraObject.getListStyle() == ListObject.LIST_STYLE_PAGE ||
          (listObject.getStatMethod() & ListField.STATISTIC_METHOD_COUNT) == ListField.STATISTIC_METHOD_COUNT) {
        long countStart = System.currentTimeMillis();

        String cSql = null;
        //如果系统设定了自定义查询总数sql，则使用该SQL语句，否则由原始查询SQL转换
        if (paraObject.getCountSql() == null) {
          cSql = parseToCountSql(paraObject.getQuerySql());
        }
        else {
          cSql = paraObject.getCountSql();
        }

        if (paraObject.isPrintSql()) {
          System.out.println("模板[ID:" + paraObject.getTemp_Id() +
                             "]部件计数统计执行的SQL为:" + cSql);
        }

        rs = smt.executeQuery(cSql);
        // All rows of the count query are added, so a custom count SQL may return several partial
        // counts; a row whose first column cannot be read as an int is skipped.
        while (rs.next()) {
          try {
            totalRecords += rs.getInt(1);
          }
          catch (Exception e) {}
        }

        if ( (listObject.getStatMethod() & ListField.STATISTIC_METHOD_COUNT) == ListField.STATISTIC_METHOD_COUNT) {
          doFieldCount(paraObject, totalRecords);
        }

        listResult.setTotalRecord(totalRecords); //无论是ListPage还是ListView,都要设定记录总数

        // Page totals are computed only for the paged style; a zero page size is first replaced by
        // DEFAULT_PAGE_SIZE, and that size also limits the main query below.
        if (listObject.getListStyle() == ListObject.LIST_STYLE_PAGE) { //如果是ListPage则需要计算翻页信息,根据记录总数计算出总页数
          if (paraObject.getPageSize() == 0) {
            paraObject.setPageSize(DEFAULT_PAGE_SIZE);
          }
          // Ceiling division: 45 records with page size 20 give 45/20 + 1 = 3 pages, while 40 give
          // exactly 2. Zero records are raised to one page.
          if (totalRecords % paraObject.getPageSize() == 0) {
            totalPages = totalRecords / paraObject.getPageSize();
          }
          else {
            totalPages = totalRecords / paraObject.getPageSize() + 1;
          }

          if (totalPages == 0) {
            totalPages = 1;
          }
          listResult.setTotalPage(totalPages);
        }

        if (paraObject.isPrintSql()) {
          System.out.println("计数统计耗时:" + (System.currentTimeMillis() - countStart) +
                             "毫秒.");
        }

      }

      long queryStart = System.currentTimeMillis();
      // A sort column takes precedence over the configured order fields. With either, the ordered
      // query is wrapped so rowNum is numbered after sorting, because Oracle assigns rowNum before
      // ORDER BY at the same query level.
      if (!paraObject.getOtherSortField().equals("")) {
        sqlBuf.append(" order by ").append(paraObject.getOtherSortField());
        sqlBuf.insert(0, "select a.*,rowNum as row_Num from (").
            append(") a");
      }
      else
      if (!paraObject.getOrderFields().equals("")) { //如果自定义了排序字段
        sqlBuf.append(" order by ").append(paraObject.getOrderFields());
        sqlBuf.insert(0, "select a.*,rowNum as row_Num from (").
            append(") a");
      }
      else {
        // Without ordering, row_Num is inserted right after the first seven characters, so the
        // query must start with "select "; select id from T becomes select rowNum as row_Num,id
        // from T.
        sqlBuf.insert("select ".length(), "rowNum as row_Num,");
      }

      // Paging keeps rows after startPos up to one page plus getAddResultLine extra rows: page 3,
      // size 20 and one extra line give row_Num>40 and row_Num<=61. Pages below 1 start at 0.
      if (paraObject.getPageSize() > 0) {
        if (paraObject.getCurrentPage() >= 1) {
          startPos = (paraObject.getCurrentPage() - 1) *
              paraObject.getPageSize();
        }

        if (startPos < 0) {
          startPos = 0;
        }
        sqlBuf.insert(0, "select a.* from (").append(") a where row_Num>").
            append(startPos).append(" and row_Num<=").
            append(startPos + paraObject.getPageSize() + paraObject.getAddResultLine());
      }

      if (paraObject.isPrintSql()) {
        System.out.println("模板[ID:" + paraObject.getTemp_Id() + "]部件[" +
                           paraObject.getComponentName() + "]查询执行的SQL为:" +
                           sqlBuf.toString());
      }

      rs = smt.executeQuery(sqlBuf.toString());

      // A page size still at zero means the query was not paged; MAX_PAGE_SIZE is set before
      // setQueryObjectValues reads the rows.
      if (paraObject.getPageSize() == 0) {
        paraObject.setPageSize(MAX_PAGE_SIZE);
      }

      setQueryObjectValues(rs, listResult, paraObject);

      if (paraObject.isPrintSql()) {
        System.out.println("查询耗时:" + (System.currentTimeMillis() - queryStart) +
                           "毫秒.");
      }

    }
    catch (Exception ex) {
      // Any failure is printed with the SQL text and replaced by a generic exception; the finally
      // block closes the last result set and the statement.
      ex.printStackTrace();
      System.out.println("模板[ID:" + paraObject.getTemp_Id() + "]部件[" +
                         paraObject.getComponentName() + "]查询出错,查询SQL为:" +
                         sqlBuf.toString());
      throw new Exception("查询出错");
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    if (paraObject.isPrintSql()) {
      System.out.println("总计耗时:" + (System.currentTimeMillis() - startTime) +
                         "毫秒.");
      System.out.println();
    }
    return listResult;

  }

  @Override
  protected boolean isClob(String fieldType) {
    // Decides from a declared type such as varchar2(4000) whether the column is large: the text
    // between the first "(" and the last character is parsed, and 4000 >= 4000 gives true while
    // varchar2(200) gives false. Without a parenthesis the whole text minus its last character is
    // tested, so clob gives clo, which is not an integer, and the result is false.
    if (StringTools.isBlankStr(fieldType)) {
      return false;
    }
    String type = fieldType.substring(fieldType.indexOf("(") + 1);
    type = type.substring(0, type.length() - 1);
    if (! (StringTools.isInteger(type))) {
      return false;
    }
    else {
      return Integer.parseInt(type, 10) >= 4000;
    }
  }

  @Override
  protected String getClobValue(ResultSet rs, int index) {
    // Reads the CLOB at a column position as text; any failure is printed and an empty string
    // returned, so a failed read looks like empty content to the caller.
    try {
      return Tools.readFromClob(rs.getClob(index));
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return "";
  }

  @Override
  protected String getClobValue(ResultSet rs, String fieldName) {
    // Same as the positional variant, addressing the column by name.
    try {
      return Tools.readFromClob(rs.getClob(fieldName));
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return "";
  }

  /**
   * 查询数据表的原始记录数，适用于数据表是按照固定的，单表列表的查询；此方法应该执行在makeQueryByType方法的后面，执行此方法前 pagination参数对象的creatingFilterSQL
   * 方法应该已经被调用过；
   * @param pagination Pagination  查询条件集合（groupbylist,filterlist）等对象
   * @return ResultSet  查询结果集
   * @throws Exception 查询有误系统抛出异常
   */
  @Override
  public ResultSet makeQuery(Pagination pagination) throws Exception {
    // Counts, pages and runs the query, returning the open result set; the caller owns it and must
    // close it together with its statement, which stays open on success.
    int totalRecords = 0, //总记录数
        totalPages = 0, //总页数
        startPos = 0; //开始游标
    int pos = -1;
    String sqlField = null;

    String sql = pagination.getQuerySql();

    Statement smt = conn.createStatement();
    ResultSet rs = null;

    /**
     * targetTables对象只能存在一个dbtable
     */
    pos = sql.toLowerCase().indexOf(" from ");
    // The select list is the text between the first seven characters and the first " from ", so
    // the query must begin with "select "; for select id,name from T it is id,name. Reusing it in
    // the outer select below drops the helper row_Num column from the returned rows.
    sqlField = sql.substring(7, pos);
    // The count wraps the whole query, so joined or grouped queries count their result rows.
    sql = "select count(*) from (" + sql + ") x";

    try {
      rs = smt.executeQuery(sql);

      // Only the first count row is read; a failed int read leaves totalRecords at 0 and the
      // pagination's total record unset.
      if (rs.next()) {
        try {
          totalRecords = rs.getInt(1);
          //如果群组处理，那么有效记录为满足过滤的记录
          pagination.setTotalRecord(totalRecords);

        }
        catch (Exception e) {}

      }

      // Same ceiling division as the list query; a non-positive page size leaves totalPages at 0,
      // which then becomes 1.
      if (pagination.getPageSize() > 0) {
        if (totalRecords % pagination.getPageSize() == 0) {
          totalPages = totalRecords / pagination.getPageSize();
        }
        else {
          totalPages = totalRecords / pagination.getPageSize() + 1;
        }
      }

      if (totalPages == 0) {
        totalPages = 1;
      }
      pagination.setTotalPage(totalPages);

      /*=================================================================*/

      sql = pagination.getQuerySql();

      // A page size of -1 means no paging: ordering is still applied, but no row_Num column or row
      // window is added.
      if (!pagination.getOrderFields().equals("")) {
        sql = sql + " order by " + pagination.getOrderFields();
        if (pagination.getPageSize() != -1) {
          sql = "select a.*,rowNum as row_Num from (" + sql + ") a";
        }
      }
      else {
        if (pagination.getPageSize() != -1) {
          // replaceFirst treats "select " as a regular expression, which here matches it
          // literally; only the first lowercase occurrence changes.
          sql = sql.replaceFirst("select ", "select rowNum as row_Num,");
        }
      }

      if (pagination.getPageSize() != -1) {
        if (pagination.getCurrentPage() >= 1) {
          startPos = (pagination.getCurrentPage() - 1) *
              pagination.getPageSize();
        }

        if (startPos < 0) {
          startPos = 0;
        }

        // Row window example: page 2 with page size 10 keeps row_Num>10 and row_Num<=20.
        sql = "select " + sqlField + " from (" + sql + ") a where row_Num>" +
            startPos + " and row_Num<=" + (startPos + pagination.getPageSize());
      }

      rs = smt.executeQuery(sql);
    }
    catch (Exception ex) {
      // On failure the statement is closed and a generic exception thrown in place of the
      // original.
      ConnectionManager.close(smt);
      ex.printStackTrace();
      throw new Exception("查询出错");
    }

    return rs;

  }

  /**
   * Deletes rows by key: fieldAlias is tableAlias.keyField and ids a comma list. Returns 0 on
   * success or when ids is blank, and -1 when the alias has no dot, the table alias is unknown or
   * any delete fails.
   */
  @Override
  public int delDataByFieldAlias(String fieldAlias, String ids) {
    int state = 0;
    String tableName = null,
        pkField = null,
        alias = null,
        sql = null;
    PreparedStatement ps = null;
    int pos = fieldAlias.indexOf(".");
    String[] arrDelIds = null;

    if (StringTools.isBlankStr(ids)) {
      return 0;
    }

    if (pos == -1) {
      return -1;
    }

    //取点左侧的别名
    alias = fieldAlias.substring(0, pos);
    //取点右侧的唯一键字段名
    pkField = fieldAlias.substring(pos + 1);

    // Without a template, a null configuration is passed to ObjectCache.
    String tempConfig = (template != null) ? template.getTempConfig() : null;
    tableName = ObjectCache.getInstance(tempConfig, null).getTableNameByAlias(alias);

    if (tableName == null) {
      return -1;
    }

    // Table and key column names come from the alias; only the id values are bound as parameters.
    sql = "delete from " + tableName + " where " + pkField + "=?";

    arrDelIds = ids.split(",");

    try {
      ConnectionManager.setAutoCommit(conn, false);
      ps = conn.prepareStatement(sql);
      // Each id runs its own delete inside one transaction: a value starting with a quote loses
      // its first and last characters and is bound as a string, so 'a1' becomes a1, while anything
      // else is parsed as an int. Ids are not trimmed, so 3, 5 fails on the second id and
      // everything rolls back.
      for (int i = 0; i < arrDelIds.length; i++) {
        if (arrDelIds[i].startsWith("'")) {
          ps.setString(1, arrDelIds[i].substring(1, arrDelIds[i].length() - 1));
        }
        else {
          ps.setInt(1, Integer.parseInt(arrDelIds[i]));
        }
        ps.execute();
      }
      // Commit happens only after every id is deleted; the finally block restores auto-commit on
      // both the success and failure paths.
      conn.commit();
      ConnectionManager.setAutoCommit(conn, true);
    }
    catch (Exception ex) {
      state = -1;
      ex.printStackTrace();
      ConnectionManager.rollback(conn);
    }
    finally {
      ConnectionManager.close(ps);
      ConnectionManager.setAutoCommit(conn, true);
    }

    return state;
  }

  @Override
  public String getNextIdSql(String fieldName, StringBuffer subfixSql) {
    // Prepends the select to the caller's buffer, which is changed in place: field id and suffix "
    // from T" give select Nvl(max(id),0)+1 as id from T, and an empty table yields 1 through Nvl.
    return subfixSql.insert(0, "select Nvl(max(" + fieldName + "),0)+1 as " +
                            fieldName).toString();
  }

  /**
   * 相关的sql语句生成：
   * 第一种情况是：序号字段都是空 Insert into tableName(systemFields,sequence.fieldName,fields.fieldName)
   * values(?)
   *
   * 第二种情况是：序号字段都不是空,没有大字段处理，如果全是同一个系统字段可以直接用PrepareStatement Update
   * tableName set fields.fieldName=? where systemField=systemFieldValue and
   * sequence=?
   *
   * 第三种情况：先用第一个，再用第二个，两个没有办法集中处理，所以专门写出来。
   * @param systemFields UnfixedField[]
   * @param sequence UnfixedField
   * @param fields UnfixedField[]
   * @throws Exception
   */
  @Override
  public void postUnfixedTableData(UnfixedField[] systemFields,
                                    UnfixedField sequence,
                                    UnfixedField[] fields) throws Exception {

    // Writes a repeating-row block, one line per sequence value, updating lines that already have
    // a sequence value and inserting the rest. When isIncludeUnfixUpload reports upload fields,
    // the update SQL depends on which files each line carries, so it is rebuilt and prepared per
    // line.
    boolean isHaveUpload = isIncludeUnfixUpload(fields);
    PreparedStatement psAdd = null;
    PreparedStatement psUpdate = null;
    String tempConfig = (template != null) ? template.getTempConfig() : null;
    ObjectCache cache = ObjectCache.getInstance(tempConfig, null);

    String[] addSql = null;
    String[] updateSql = null;

    int pos = sequence.getFieldAlias().indexOf(".");
    String alias = null, tableName = null;
    int lines = sequence.valuesLength();
    // With no sequence values there are no lines and nothing is written.
    if (lines == 0) {
      return;
    }

    IntegerSequence ints = null;
    // The sequence alias must be tableAlias.field; the table comes from ObjectCache, and an
    // integer sequence gets an IntegerSequence that numbers inserted lines.
    if (pos == -1) {
      throw new Exception("非法的字段别名[" + sequence.getFieldAlias() + "]");
    }
    else {
      alias = sequence.getFieldAlias().substring(0, pos);
      tableName = cache.getTableNameByAlias(alias);
      if (tableName == null) {
        throw new Exception("未定义表别名[" + alias + "]对应的数据库表");
      }
      if (sequence.getFieldType() == TYPE_INT) {
        ints = cache.getIntegerSequence(tableName, sequence.getFieldName());
      }
    }

    for (int i = 0; i < lines; i++) {
      // A non-blank sequence value marks an existing line, which is updated; a blank one marks a
      // new line, which is inserted.
      if (!StringTools.isBlankStr(sequence.getValue(i))) {
        //sequence 对象的编号不空则更新

        /*情况一：只生成一次，有上传控件时每行都重新生成*/
        if (updateSql == null || isHaveUpload) {
          updateSql = getUnfixedTableUpdateSql(systemFields,
                                               sequence,
                                               fields,
                                               tableName, i);
        }

        /*情况二：重复结构的sql语句*/
        if (isHaveUpload) {
          if (!StringTools.isBlankStr(updateSql[0])) {
            psUpdate = conn.prepareStatement(updateSql[0]);
            updateUnfixData(psUpdate, systemFields, sequence,
                            fields, i,
                            2);
            ConnectionManager.close(psUpdate);
          }
        }
        else {
          // Without uploads the first update statement is prepared once and reused for every
          // updated line, because the SQL does not change between lines.
          if (psUpdate == null) {
            psUpdate = conn.prepareStatement(updateSql[0]);
          }
          if (psUpdate != null) {
            updateUnfixData(psUpdate, systemFields, sequence, fields, i,
                            2);
          }
        }

        /*情况三：有大字段时每行处理一次*/
        if (!StringTools.isBlankStr(updateSql[1])) {
          // When the line has LOB columns, they are first reset to empty LOBs and then rewritten
          // through a select for update on this line's key.
          emptyLobContent(tableName, systemFields, sequence, fields, i);
          doWithUnfixTableLobField(updateSql[1], systemFields, sequence,
                                   fields, i, false);
        }
      }
      else {
        /*情况一：只有一次*/
        if (addSql == null) {
          // The insert SQL and its statement are built on the first new line only, since inserts
          // do not vary per line.
          addSql = getUnfixedTableAddSql(systemFields,
                                         sequence, fields, tableName);
          psAdd = conn.prepareStatement(addSql[0]);
        }

        // Lines that isUnfixLineAllEmpty reports as empty are not inserted.
        if (!isUnfixLineAllEmpty(fields, i)) {
          //不空添加
          addUnfixData(psAdd, systemFields, sequence,fields, ints, i);
          /*情况二：有大字段或扩展字段时再更新*/
          if (addSql != null && addSql[1] != null){
            // addUnfixData has stored the new sequence value in this line, which the LOB select
            // needs to find the inserted row.
            doWithUnfixTableLobField(addSql[1], systemFields, sequence,
                                     fields, i, true);
          }
        }
      }
    }
    // Both statements are closed after the loop; commits follow the connection's current
    // auto-commit mode, as this method sets none.
    ConnectionManager.close(psAdd);
    ConnectionManager.close(psUpdate);
  }

  /**
   * Resets each LOB column with a value on this line to Empty_Blob() or Empty_Clob() before it is
   * rewritten. With DOC (CLOB) and IMG (BLOB) filled it runs Update T set
   * DOC=Empty_Clob(),IMG=Empty_Blob() where ORG=? and SEQ=?; with no filled LOB column nothing
   * runs.
   */
  private void emptyLobContent(String tableName, UnfixedField[] system, UnfixedField sequence,
                               UnfixedField[] fields, int lineIndex) throws
      Exception {
    StringBuffer sqlBuf = new StringBuffer();
    StringBuffer condition = new StringBuffer();

    for (int i = 0; i < fields.length; i++) {
      if ( (fields[i].getFieldType() == TYPE_CLOB ||
            fields[i].getFieldType() == TYPE_BLOB) &&
          ( (fields[i].getFormControlType() == I_TemplateConstant.QUERY_CONTROL_TYPE_FILE) ? !fields[i].isEmptyValue(lineIndex) :
           !fields[i].isEmptyValue(lineIndex))) {
        if (sqlBuf.length() > 0) {
          sqlBuf.append(",");
        }
        sqlBuf.append(fields[i].getFieldName()).append("=");
        if (fields[i].getFieldType() == TYPE_BLOB) {
          sqlBuf.append("Empty_Blob()");
        }
        else if (fields[i].getFieldType() == TYPE_CLOB) {
          sqlBuf.append("Empty_Clob()");
        }
      }
    }

    if (sqlBuf.length() > 0) {
      sqlBuf.insert(0, " set ");
      sqlBuf.insert(0, tableName);
      sqlBuf.insert(0, "Update ");

      // Conditions list the system fields first, then the sequence, the same order in which the
      // values are bound below.
      if (system != null) {
        for (int i = 0; i < system.length; i++) {
          if (condition.length() > 0) {
            condition.append(" and ");
          }
          condition.append(system[i].getFieldName()).append("=?");
        }

      }
      if (sequence != null) {
        if (condition.length() > 0) {
          condition.append(" and ");
        }
        condition.append(sequence.getFieldName()).append("=?");
      }

      sqlBuf.append(" where ").append(condition);

      PreparedStatement smt = conn.prepareStatement(sqlBuf.toString());
      int pIndex = 0;
      if (system != null) {
        for (int i = 0; i < system.length; i++) {
          setStatementValue(smt, system[i], ++pIndex, 0);
        }
      }
      if (sequence != null) {
        setStatementValue(smt, sequence, ++pIndex, lineIndex);
      }
      smt.execute();
      ConnectionManager.close(smt);
    }
  }

  private void doWithUnfixTableLobField(String sql, UnfixedField[] systemFields,
                                        UnfixedField sequence,
                                        UnfixedField[] fields,
                                        int j, boolean isAdd) throws
      Exception //j is the number of current operator line
  {
    int oraConnState = Configuration.getInstance().getDataBaseConnType();

    PreparedStatement ps = conn.prepareStatement(sql,
        ResultSet.TYPE_FORWARD_ONLY,
        ResultSet.CONCUR_UPDATABLE);

    ResultSet rs = null;

    int fIndex = 0;
    if (systemFields != null) {

      for (int i = 0; i < systemFields.length; i++) {
        setStatementValue(ps, systemFields[i], ++fIndex, 0);
      }
    }

    //序号字段只支持整数和字符型
    if (sequence.getFieldType() == TYPE_INT) {
      fIndex++;
      // Integer sequence values are parsed from text, so the line must hold a valid integer.
      ps.setInt(fIndex, Integer.parseInt(sequence.getValue(j)));
    }
    else if (sequence.getFieldType() == TYPE_CHAR) {
      fIndex++;
      ps.setString(fIndex, sequence.getValue(j));
    }
    else {
      throw new Exception("序号字段只能是整数或字符型");
    }

    rs = ps.executeQuery();

    // Only the first selected row is written; with no row nothing happens.
    if (rs.next()) {
      int _fIndex = 1;
      for (int i = 0; i < fields.length; i++) {
        //更新时控件类型为11且值为空的字段跳过
        if(isAdd == false && fields[i].getFormControlType() == I_TemplateConstant.QUERY_CONTROL_TYPE_FILE && fields[i].isEmptyValue(j)){
          continue;
        }
        if (fields[i].getFieldType() == TYPE_CLOB) {
          Tools.saveOracleClob(rs, _fIndex++, fields[i].getValue(j),
                               oraConnState);
        }
        else if (fields[i].getFieldType() == TYPE_BLOB) {
          Tools.saveOracleBlob(rs, _fIndex++, fields[i].getBytesValue(j),
                               oraConnState);
        }
        else if (fields[i].isExtendField() &&
                 fields[i].getRelatedField() != null &&
                 !fields[i].getRelatedField().isEmptyValue(j)) {
          // An extension field is written as a string only when its related field has a value on
          // this line.
          rs.updateString(_fIndex++, fields[i].getValue(j));
        }
      }

      rs.updateRow();

    }
    ConnectionManager.close(ps);

  }

  /**返回一个数组：一是重复结构的更新语句，二是大字段的查询更新语句
   *
   * @param system UnfixedField[]
   * @param sequence UnfixedField
   * @param fields UnfixedField[]
   * @param tableName String
   * @param lines int
   * @return String[]
   */
  private String[] getUnfixedTableUpdateSql(UnfixedField[] system,
                                            UnfixedField sequence,
                                            UnfixedField[] fields,
                                            String tableName, int lines) throws
      Exception {
    // Returns the update statement and the LOB select for one line, each empty when not needed.
    // With system ORG, sequence SEQ, NAME (char) and DOC (CLOB) they are Update T set NAME=? where
    // ORG=? and SEQ=? and select DOC from T where ORG=? and SEQ=? for update. Placeholders run set
    // values, then system fields, then sequence, the order updateUnfixData binds.
    StringBuffer lobSql = new StringBuffer();
    StringBuffer updateSql = new StringBuffer();
    // File fields empty on this line are left out of both statements, so the stored upload keeps
    // its value; this is what makes the SQL vary by line.
    for (int i = 0; i < fields.length; i++) {
      //控件类型为11且值为空的字段跳过
      if(fields[i].getFormControlType() == I_TemplateConstant.QUERY_CONTROL_TYPE_FILE && fields[i].isEmptyValue(lines)){
        continue;
      }

      if (fields[i].getFieldType() == TYPE_CLOB ||
          fields[i].getFieldType() == TYPE_BLOB) {
        if (lobSql.length() > 0) {
          lobSql.append(",");
        }
        lobSql.append(fields[i].getFieldName());
        // A LOB field's related field, when present, is selected right after it.
        if (fields[i].getRelatedField() != null) {
          if (lobSql.length() > 0) {
            lobSql.append(",");
          }
          lobSql.append(fields[i].getRelatedField().getFieldName());
        }
      }
      else {
        // Extension fields that are not LOBs are kept out of the update set list.
        if(!fields[i].isExtendField()){
          if (updateSql.length() > 0) {
            updateSql.append(",");
          }
          updateSql.append(fields[i].getFieldName()).append("=?");
        }
      }
    }
    if (lobSql.length() > 0) {
      lobSql.append(" from ").append(tableName);
      if (system != null) {
        lobSql.append(" where ");
        for (int i = 0; i < system.length; i++) {
          if (i > 0) {
            lobSql.append(" and ");
          }
          lobSql.append(system[i].getFieldName()).append("=?");
        }
      }

      // When there are no system fields, the sequence condition starts the WHERE clause itself.
      if (lobSql.indexOf(" where ") != -1) {
        lobSql.append(" and ");
      }
      else {
        lobSql.append(" where ");
      }

      lobSql.append(sequence.getFieldName()).append("=?");
      lobSql.append(" for update");
    }

    if (updateSql.length() > 0) {

      if (system != null) {
        updateSql.append(" where ");
        for (int i = 0; i < system.length; i++) {
          if (i > 0) {
            updateSql.append(" and ");
          }
          updateSql.append(system[i].getFieldName()).append("=?");
        }
      }

      if (updateSql.indexOf(" where ") != -1) {
        updateSql.append(" and ");
      }
      else {
        updateSql.append(" where ");
      }

      updateSql.append(sequence.getFieldName()).append("=?");
    }

    if (lobSql.length() > 0) {
      lobSql.insert(0, "select ");
    }

    if (updateSql.length() > 0) {
      updateSql.insert(0, "Update " + tableName + " set ");
    }

    return new String[] {updateSql.toString(), lobSql.toString()};
  }

  /**
   * Inserts one new line: binds system values, a freshly generated sequence value and the line's
   * field values in the column order of getUnfixedTableAddSql, then executes.
   */
  private void addUnfixData(PreparedStatement ps,
                            UnfixedField[] systemFields,
                            UnfixedField sequence, UnfixedField[] fields,
                            IntegerSequence ints, int index) throws
      Exception {
    int fIndex = 0;

    if (systemFields != null) {
      for (int i = 0; i < systemFields.length; i++) {
        setStatementValue(ps, systemFields[i], ++fIndex, 0);
      }
    }

    //序号字段只支持整数和字符型
    if (sequence.getFieldType() == TYPE_INT) {
      // An integer sequence takes the next id from ints, which postUnfixedTableData creates for
      // integer sequences; the value is stored back into the line so the later LOB select can find
      // the row.
      int value = ints.getNextId(this);
      sequence.setFieldValue(index, String.valueOf(value)); // 给自动产生的序号赋值
      fIndex++;
      ps.setInt(fIndex, value);
    }
    else if (sequence.getFieldType() == TYPE_CHAR) {
      // A character sequence gets a new GUID string instead of a number.
      String value = new GUID().toString();
      sequence.setFieldValue(index, String.valueOf(value)); // 给自动产生的序号赋值
      fIndex++;

      ps.setString(fIndex, value);
    }
    else {
      throw new Exception("序号字段只能是整数或字符型");
    }

    //未能赋值的字段不占用参数位置
    for (int i = 0; i < fields.length; i++) {
      // Extension fields take no placeholder. When setStatementValue binds nothing, as for LOB
      // columns that the insert fills with Empty_Clob() or Empty_Blob() literals, the index steps
      // back so the next value reuses that position.
      if (!fields[i].isExtendField() &&
          !setStatementValue(ps, fields[i], ++fIndex, index)) {
        fIndex--;
      }
    }

    ps.execute();

  }

  private void updateUnfixData(PreparedStatement ps,
                               UnfixedField[] systemFields,
                               UnfixedField sequence, UnfixedField[] fields,
                               int index, int type) throws Exception {
    int fIndex = 0;

    int count = 0;
    for (int i = 0; i < fields.length; i++) {
      if (fields[i].isExtendField()) {
        continue;
      }
      // type 2 binds only non-file fields; type 3 binds only file fields that have a value on this
      // line; any other type binds every non-extension field. A position that binds nothing steps
      // the index back.
      if ( (type == 2) ?
          fields[i].getFormControlType() != I_TemplateConstant.QUERY_CONTROL_TYPE_FILE :
          type != 3 ||
          fields[i].getFormControlType() == I_TemplateConstant.QUERY_CONTROL_TYPE_FILE && !fields[i].isEmptyValue(index)) {
        if (setStatementValue(ps, fields[i], ++fIndex, index)) {
          count++;
        }
        else {
          fIndex--;
        }
      }
    }

    // With no set value bound, the update is not run.
    if (count == 0) {
      return;
    }
    /*system*/
    if (systemFields != null) {
      for (int i = 0; i < systemFields.length; i++) {
        setStatementValue(ps, systemFields[i], ++fIndex, 0);
      }
    }
    fIndex++;
    setStatementValue(ps, sequence, fIndex, index);

    ps.execute();

  }

  /*
   * 说明：返回的数据是由两个部分组成的：
   * 一、是用于插入整行的语句
   * 二、是用于更新大字段的语句
   */
  private String[] getUnfixedTableAddSql(UnfixedField[] system,
                                         UnfixedField sequence,
                                         UnfixedField[] fields,
                                         String tableName) throws Exception {
    // Builds the insert and the LOB or extension select for new lines. With system ORG, sequence
    // SEQ, NAME (char) and DOC (CLOB) they are Insert into T(ORG,SEQ,NAME,DOC)
    // values(?,?,?,Empty_Clob()) and select DOC from T where ORG=? and SEQ=? for update. The
    // second element is null when there is no LOB or extension field.
    StringBuffer sql = new StringBuffer();
    StringBuffer lobSql = new StringBuffer();
    StringBuffer lobFields = new StringBuffer();
    StringBuffer values = new StringBuffer(" values(");
    sql.append("Insert into ").append(tableName).append("(");
    if (system != null) {
      for (int i = 0; i < system.length; i++) {
        if (i > 0) {
          lobSql.append(" and ");
          sql.append(",");
        }
        lobSql.append(system[i].getFieldName()).append("=?");
        sql.append(system[i].getFieldName());
        values.append("?,");
      }
      sql.append(",").append(sequence.getFieldName());
      values.append("?,");
      if (lobSql.length() > 0) {
        lobSql.append(" and ");
      }

      lobSql.append(sequence.getFieldName()).append("=?");
    }
    else {
      sql.append(sequence.getFieldName());
      values.append("?,");
      if (lobSql.length() > 0) {
        lobSql.append(" and ");
      }
      lobSql.append(sequence.getFieldName()).append("=?");
    }

    for (int i = 0; i < fields.length; i++) {
      // Extension fields stay out of the insert and are only selected afterwards, where
      // doWithUnfixTableLobField writes them.
      if(!fields[i].isExtendField()){
        sql.append(",").append(fields[i].getFieldName());
      }else{
        if (lobFields.length() > 0) {
          lobFields.append(",");
        }
        lobFields.append(fields[i].getFieldName());
      }

      // LOB columns are inserted as empty LOB literals, so they take no placeholder.
      if (fields[i].getFieldType() == TYPE_CLOB) {
        values.append("Empty_Clob(),");
        if (lobFields.length() > 0) {
          lobFields.append(",");
        }
        lobFields.append(fields[i].getFieldName());
      }
      else if (fields[i].getFieldType() == TYPE_BLOB) {
        values.append("Empty_Blob(),");
        if (lobFields.length() > 0) {
          lobFields.append(",");
        }
        lobFields.append(fields[i].getFieldName());
      }
      else if (!fields[i].isExtendField()) {
        values.append("?,");
      }
    }
    // Drops the trailing comma that each value entry leaves behind.
    values.deleteCharAt(values.length() - 1);
    sql.append(")").append(values).append(")");
    if (lobFields.length() > 0) {
      lobFields.insert(0, "select ").append(" from ").append(tableName).append(
          " where ").append(lobSql).
          append(" for update");
    }
    return new String[] {sql.toString(),
        lobFields.length() > 0 ? lobFields.toString() : null};
  }

  /**
   * Binds one field value at the given line by type and returns whether anything was bound, which
   * is true also for a bound NULL. A field type of -1 marks a field not defined in the repeating
   * editor and throws.
   */
  private boolean setStatementValue(PreparedStatement ps,
                                    UnfixedField field, int fIndex,
                                    int lineIndex) throws Exception {
    boolean isNotEmptyDone = true;
    if (field.getFieldType() == -1) {
      throw new Exception("字段[" + field.getFieldName() +
                          "]在不定长编辑中不存在");
    }
    switch (field.getFieldType()) {
      // Integer and float text loses thousands separators before parsing: 1,234 is bound as 1234.
      case TYPE_INT:
        //去掉数值中的千分位逗号
        if (field.isEmptyValue(lineIndex)) {
          ps.setNull(fIndex, java.sql.Types.INTEGER);
        }
        else {
          ps.setInt(fIndex,
                    Integer.parseInt(field.getValue(lineIndex).replaceAll(",", "")));
        }
        break;
      case TYPE_CHAR:
        if (field.isEmptyValue(lineIndex)) {
          ps.setNull(fIndex, java.sql.Types.CHAR);
        }
        else {
          ps.setString(fIndex, field.getValue(lineIndex));
        }
        break;
      // Plain dates go through formatTheStringtoDate and setDate; long datetimes through
      // formatTheStringtoTimestamp and setTimestamp.
      case TYPE_DATETIME:
        if (field.isEmptyValue(lineIndex)) {
          ps.setNull(fIndex, java.sql.Types.DATE);
        }
        else {
          ps.setDate(fIndex, formatTheStringtoDate(field.getValue(lineIndex)));
        }
        break;
      case TYPE_LONG_DATETIME:
        if (field.isEmptyValue(lineIndex)) {
          ps.setNull(fIndex, java.sql.Types.TIMESTAMP);
        }
        else {
          ps.setTimestamp(fIndex,
                          formatTheStringtoTimestamp(field.getValue(lineIndex)));
        }
        break;
      case TYPE_FLOAT:
        if (field.isEmptyValue(lineIndex)) {
          ps.setNull(fIndex, java.sql.Types.DOUBLE);
        }
        else {
          ps.setDouble(fIndex,
                       Double.valueOf(field.getValue(lineIndex).replaceAll(",","")).doubleValue());
        }
        break;
      // Other types, including CLOB and BLOB, are not bound here; the false result tells the
      // caller to reuse the index.
      default:
        isNotEmptyDone = false;
    }
    return isNotEmptyDone;

  }

  /**
   * 该方法乃系统模板获取相同数据的sql语句
   * @param bean UniqueFieldBean
   * @return String
   */
  @Override
  protected String getUniqueRecordSql(UniqueFieldBean bean) {
    // Builds a count query for a duplicate check; char columns are compared through trim(), so
    // stored trailing spaces do not hide a match, while the bound value is not trimmed here.
    if (bean.getFieldType() == TYPE_CHAR) {
      return "Select count(*) from " + bean.getTableName() + " where trim(" + bean.getFieldName() + ")=?";
    }
    return "Select count(*) from " + bean.getTableName() + " where " + bean.getFieldName() +
        "=?";

  }

  @Override
  public void saveElecStampData(String guid, byte[] fileContent, String description) throws Exception {

  }

}
