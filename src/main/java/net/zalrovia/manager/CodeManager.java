/*
 * Reads and maintains code dictionaries held in database tables. The register table
 * AssisInputRegister_sys maps each register alias to a definition table and an item table. The
 * methods query, add, change and delete definitions (CodeDefine), their items (CodeItem) and
 * classes in CodeClassDefine_sys, all through the inherited conn. SQL that differs by database
 * comes from abstract methods, and getInstance picks the subclass that supplies them by package
 * name. A static alias-to-tables map is shared by every instance; setTableAlias fills it on first
 * need, and generateXML and writeUrlToField read it.
 */
package net.zalrovia.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import net.gartania.engine.common.Tools;
import net.zalrovia.eo.AssInputRegister;
import net.zalrovia.eo.CodeClassBean;
import net.zalrovia.eo.CodeDefine;
import net.zalrovia.eo.CodeItem;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.Configuration;
import net.sylaria.util.GUID;
import net.sylaria.util.StringTools;

/**
 * CodeManager操作代码字典类
 *
 */
public abstract class CodeManager extends A_DbManager {

    //保存编码
    private static String saveEncoding =
            Configuration.getInstance().getSaveEncoding();

    //辅助输入别名和数据库表的对照表
    private static Hashtable tableAlias = null;


    /**
     * tableAlias为空时初始化
     */
    private void setTableAlias() {
        // The map is static, so the first call on any instance creates it and every later instance
        // reuses it.
        if (tableAlias == null) {
            tableAlias = new Hashtable();
        }
        // Filling is retried whenever the map is still empty, for example when an earlier register
        // query failed or produced no row with all three columns present.
        if (tableAlias.size() == 0) {
            initAssisAlias();
        }
    }

    /**
     * 得到默认数据库对应的CodeManager实例
     *
     * @return CodeManager
     */
    public static CodeManager getInstance() {
        // Passing null makes getInstance(String) fall back to DEFAULT_DATABASE as the package
        // name.
        return getInstance(null);
    }

    /**
     * Returns a Vector of two elements. Index 0 holds one inner Vector per register row whose
     * isDeptRelative is 1: the AssInputRegister, then its CodeDefine[] if getTableCodeDefine found
     * any. Index 1 holds the AssInputRegister of every other row. Example: register rows A
     * (relative, two definitions) and B (not relative) give [[[A, defs[2]]], [B]].
     */
    public Vector getAllCodeDefineHierarchy() {
        String sql = "select * from AssisInputRegister_sys";
        Vector allVec = new Vector();
        Vector nativeVec = new Vector();
        Vector tempVec = null;
        Vector commonVec = new Vector();
        AssInputRegister assInput = null;
        CodeDefine[] codeDefine = null;

        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                assInput = getAssInputRegisterFromResultSet(rs);
                // Only the value 1 marks a department-relative register; any other value,
                // including 0 or a NULL read as 0 by getInt, goes to the common list.
                if (assInput.getIsDeptRelative() == 1) {
                    tempVec = new Vector();
                    tempVec.add(assInput);
                    codeDefine = getTableCodeDefine(assInput.
                            getTableName(), assInput.getAlias());
                    // getTableCodeDefine returns null rather than an empty array when there are no
                    // definitions, so such an inner Vector then holds only the register entry.
                    if (codeDefine != null) {
                        tempVec.add(codeDefine);
                    }
                    nativeVec.add(tempVec);
                } else {
                    commonVec.add(assInput);
                }
            }
            // Both lists are added only after the loop finishes, so an error part way through the
            // read returns an empty outer Vector instead of partial lists.
            allVec.add(nativeVec);
            allVec.add(commonVec);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(stmt);
            ConnectionManager.close(rs);
        }
        return allVec;
    }

    /**
     * Collects every row of the given definition table whose MainAlias equals alias, mapping each
     * through getCodeDefineFromResultSet. Returns null when nothing matches or when any step
     * fails, after printing the trace.
     */
    public CodeDefine[] getTableCodeDefine(String tableName, String alias) {
        CodeDefine[] codes = null;
        Vector vec = new Vector();
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            // A table name cannot be a bound parameter, so tableName goes through checkKeyword and
            // is then spliced into the text; only the alias value is bound.
            checkKeyword(tableName);
            String sql = "select * from " + tableName +
                         " where MainAlias=?";
            ps = conn.prepareStatement(sql);
            ps.setString(1, alias);
            rs = ps.executeQuery();
            while (rs.next()) {
                vec.add(getCodeDefineFromResultSet(rs));
            }
            // An empty result leaves codes null; callers test for null, not for length zero.
            if (vec.size() > 0) {
                codes = new CodeDefine[vec.size()];
                codes = (CodeDefine[]) vec.toArray(codes);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(ps);
            ConnectionManager.close(rs);
        }
        return codes;
    }

    /**
     * 得到CodeManager实例. 根据db_Type决定返回的实现类.
     *
     * @param db_Type String
     * @return CodeManager
     */

    public static CodeManager getInstance(String db_Type) {
        // The concrete class name is built from the database type, e.g. db_Type "abc" loads
        // net.zalrovia.manager.abc.CodeManager through its public no-argument constructor. If the
        // class is missing or cannot be created, the trace is printed and null is returned.
        CodeManager cm = null;
        String pkName = db_Type;
        try {
            if (pkName == null) {
                pkName = DEFAULT_DATABASE;
            }
            cm = (CodeManager) Class.forName("net.zalrovia.manager." + pkName +
                                             ".CodeManager").newInstance();
        } catch (Exception ex) {
            ex.printStackTrace();

        }
        return cm;
    }

    /**把辅助输入登记表中所有的表的别名和对应的表装入Hashmap中
     *
     */
    private synchronized void initAssisAlias() {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery("select Alias,TableName,ItemTableName from assisInputRegister_sys");
            while (rs.next()) {
                String alias = rs.getString("Alias");
                String tableName = rs.getString("TableName");
                String itemTableName = rs.getString("ItemTableName");
                if (alias != null && tableName != null && itemTableName != null) {
                    // generateXML depends on this CRLF separator: it cuts before it to get the
                    // definition table and replaces it with " a," to build a two-table FROM
                    // clause.
                    tableAlias.put(alias, tableName + "\r\n" + itemTableName);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(stmt);
            ConnectionManager.close(rs);
        }
    }

    /**
     * Reads all rows of commonCodeItem_sys whose id equals codeType. Flag 0 means deptCode is not
     * read. Returns null when there are no rows or on error.
     */
    public CodeItem[] getOneTypeCode(String codeType) {
        String sql = "";
        PreparedStatement ps = null;
        ResultSet rs = null;
        CodeItem[] cis = null;
        Vector vec = new Vector();
        try {
            checkKeyword(codeType);
            sql = "select * from commonCodeItem_sys where id=?";
            ps = conn.prepareStatement(sql);
            ps.setString(1, codeType);
            rs = ps.executeQuery();
            while (rs.next()) {
                vec.add(getCodeItemFromResultSet(rs, 0));
            }
            if (vec.size() > 0) {
                cis = new CodeItem[vec.size()];
                cis = (CodeItem[]) vec.toArray(cis);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(ps);
        }
        return cis;
    }

    /**
     * Reads all item rows of tableName for one id and one department, with flag 1 so deptCode is
     * filled in. Unlike most readers here, a failure is printed and then rethrown wrapped in a
     * RuntimeException. An empty result still returns null.
     */
    public CodeItem[] getNativeCodeItems(String tableName, String id,
                                         String deptCode) {
        CodeItem[] codes = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        Vector vt = new Vector();
        try {
            checkKeyword(tableName);
            String sql = "select * from " + tableName +
                         " where id =? and deptCode =?";
            ps = conn.prepareStatement(sql);
            ps.setString(1, id);
            ps.setString(2, deptCode);
            rs = ps.executeQuery();
            while (rs.next()) {
                vt.add(getCodeItemFromResultSet(rs, 1));
            }
            if (vt.size() > 0) {
                codes = new CodeItem[vt.size()];
                codes = (CodeItem[]) vt.toArray(codes);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex.getMessage(), ex);
        } finally {
            ConnectionManager.close(ps);
            ConnectionManager.close(rs);

        }
        return codes;
    }

    /**
     * Fetches a single department item. id and code go through Tools.checkKeyword and are spliced
     * into the text, with code quoted and id left unquoted, so id must read as a numeric literal;
     * only deptCode is bound. If several rows match, only the first is returned; no match or an
     * error gives null.
     */
    public CodeItem getNativeCodeItem(String tableName, String id,
                                      String deptCode, String code) {
        CodeItem item = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Tools.checkKeyword(tableName);
            Tools.checkKeyword(id);
            Tools.checkKeyword(code);
            // Example: tableName "T", id "5", code "01" gives select * from T where id =5 and
            // deptCode =? and code='01'.
            String sql = "select * from " + tableName + " where id =" + id +
                    " and deptCode =? and code='" +
                    code + "'";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, deptCode);
            rs = stmt.executeQuery();
            if (rs.next()) {
                item = getCodeItemFromResultSet(rs, 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(stmt);
            ConnectionManager.close(rs);
        }
        return item;
    }

    /**
     * getAddNativeCodeItemSql 插入本位代码值的SQL
     *
     * @param tableName String
     * @return String
     */
    protected abstract String getAddNativeCodeItemSql(String tableName);

    /**
     * Inserts a department item using SQL from the subclass. Five parameters are bound in this
     * order: id, itemName, deptCode, id, deptCode, so the subclass SQL must have exactly those
     * placeholders in that order; the item's code is not bound here. Returns 0 on success and -1
     * on any failure.
     */
    public int addNativeCodeItem(CodeItem item, String tableName) {
        int stateCode = 0;
        PreparedStatement ps = null;
        // This runs outside the try and before checkKeyword, so the subclass receives tableName
        // unchecked, and an exception it throws reaches the caller instead of becoming -1.
        String sql = getAddNativeCodeItemSql(tableName);
        try {
            checkKeyword(tableName);
            ps = conn.prepareStatement(sql);
            ps.setInt(1, item.getId());
            ps.setString(2, item.getItemName());
            ps.setString(3, item.getDeptCode());
            ps.setInt(4, item.getId());
            ps.setString(5, item.getDeptCode());
            ps.execute();
        } catch (Exception ex) {
            stateCode = -1;
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(ps);
        }
        return stateCode;
    }

    /**
     * Renames one department item, found by id, code and deptcode together. Returns 0 when the
     * statement ran, even if no row matched, and -1 on failure.
     */
    public int updateNativeCodeItem(CodeItem item, String tableName) {
        PreparedStatement ps = null;
        int stateCode = 0;
        // The text is built before checkKeyword runs, but the check still comes before
        // prepareStatement, so a rejected name stops the update and gives -1.
        String sql = "update " + tableName +
                     " set itemname=? where id=? and code=? and deptcode=?";
        try {
            checkKeyword(tableName);
            ps = conn.prepareStatement(sql);
            ps.setString(1, item.getItemName());
            ps.setInt(2, item.getId());
            ps.setString(3, item.getCode());
            ps.setString(4, item.getDeptCode());
            ps.execute();
        } catch (Exception ex) {
            stateCode = -1;
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(ps);
        }
        return stateCode;
    }

    /**
     * alias has the form "<register alias>.<definition alias>". The register part selects a
     * "definition\r\nitem" table pair from the shared map. codeType is read from the definition
     * row, and the matching items are written as XML under a root element named by the definition
     * alias. When codeType is above 10, items are grouped into Node elements by code prefix;
     * otherwise they are listed flat. Lookup problems return a short HTML message string; SQL
     * errors are rethrown.
     */
    public String generateXML(String alias, String deptCode) throws Exception {
        Tools.checkKeyword(alias);
        Tools.checkKeyword(deptCode);
        setTableAlias(); //在方法中判断如果辅助输入登记表中数据是否为空
        StringBuffer strXMLContent = new StringBuffer("");             //Xml字符串
        String certainTitle = "<?xml version='1.0' encoding='" + saveEncoding +
                              "'?>"; //定义Xml的头结构
        String definetablename = null; //辅助输入表
        String strFilterDeptCode = "";
        boolean isLevel = false; //是否为分级编码
        int intLevel = 0; //只有为分级的时候才有效
        String strLevel = "";
        String strClass = null;
        String strOldClass = null;
        ResultSet rs = null;
        ResultSet rs0 = null;
        Statement stmt = null;
        //如果辅助表未初始化直接返回提示信息
        if ((tableAlias == null) || (tableAlias.size() == 0)) {
            // A missing or empty map yields a message string rather than an exception, so callers
            // must inspect the returned text.
            return "<html>" + alias + "辅助输入登记表未初始化</html>";
        }
        // alias must contain a dot: without one, indexOf gives -1 and substring throws before the
        // try block is reached.
        definetablename = alias.substring(0, alias.indexOf("."));
        //根据别名得到对应的数据库表
        definetablename = (String) tableAlias.get(definetablename);
        // A register alias with no entry in the map also returns a message string instead of an
        // empty XML document.
        if (definetablename == null) {
            return "<html>" + alias + "没有对应的字典存放数据库表</html>";
        }
        try {
            //生成对应的Xml文件
            if (definetablename == null || definetablename.equals("")) {
                return "";
            }
            // Everything after the first dot is the definition alias, e.g. "reg.sub" gives "sub".
            // It is both the SQL filter value and the XML root tag name.
            String defineAlias = alias.substring(alias.indexOf(".") + 1,
                                                 alias.length());

            // A blank or null deptCode adds no filter, so items of every department are returned.
            if (deptCode != null && !deptCode.trim().equals("")) {
                strFilterDeptCode = " and b.deptcode='" + deptCode + "'";
            }
            String sql =
                    "select b.Itemname,b.Code ,b.ItemType from " +
                    definetablename.replaceAll("\r\n", " a,") +
                    " b where a.id=b.id and a.alias ='" +
                    defineAlias.trim() + "'" + strFilterDeptCode +
                    " order by code";
            stmt = conn.createStatement();
            // The definition table is the part of the map value before the CRLF, "D" in the
            // example above.
            rs0 = stmt.executeQuery("select codeType from " +
                                    definetablename.substring(0,
                    definetablename.indexOf("\r\n")) + " where alias='" +
                                     defineAlias.trim() + "'");
            if (rs0.next()) {
                // Any codeType above 10 enables grouping, and its digits after the first give the
                // prefix length. Example: 12 gives "2", so levelLen="2" and groups use 2
                // characters; 104 gives "04", so levelLen="04" and 4 characters. A codeType of 10
                // or less, or no definition row, keeps the flat layout.
                if ((intLevel = rs0.getInt(1)) > 10) {
                    isLevel = true;
                    strLevel = " levelLen=\"" + ("" + intLevel).substring(1) +
                            "\"";
                    intLevel = Integer.parseInt(("" + intLevel).substring(1),
                                                10);
                }
            }
            // Running a new query on the same Statement closes rs0, which is why codeType is read
            // before this line.
            rs = stmt.executeQuery(sql);
            //01:定义Xml头结构:
            strXMLContent.append(certainTitle);
            //02:生成简码和内容
            if (isLevel) {
                strXMLContent.append("<" + defineAlias + strLevel + ">");
                while (rs.next()) {
                    // The prefix is the first intLevel characters of the code; a code shorter than
                    // intLevel makes substring throw, and that exception is rethrown to the
                    // caller.
                    strClass = StringTools.ifNull(rs.getString("code")).
                               substring(0, intLevel);
                    // A new Node starts on the first row and whenever the prefix differs from the
                    // previous row's. Example with intLevel 2 and codes 01, 0101, 0102, 02: Node
                    // 01 holds 01, 0101 and 0102, then Node 02 holds 02.
                    if ((strOldClass == null) || !strOldClass.equals(strClass)) {

                        // The previous group is closed before the next opens, so Node elements
                        // never nest.
                        if (strOldClass != null) {
                            strXMLContent.append("</Node>");
                        }
                        strOldClass = strClass;
                        // The Node's attributes come from the first row of its group, which comes
                        // first within the group because of the order by code.
                        strXMLContent.append("<Node code =\"" +
                                             StringTools.toXmlString(
                                                     rs.getString("code")) +
                                             "\" itemType=\"" +
                                             StringTools.toXmlString(
                                                     rs.getString("itemType")) +
                                             "\" itemName=\"" +
                                             StringTools.toXmlString(
                                                     rs.getString("itemname")) +
                                             "\">");
                    }
                    // Every row is also written as an Element inside the current Node, including
                    // the row that opened it.
                    strXMLContent.append("<Element code =\"" +
                                         StringTools.toXmlString(rs.getString("code")) +
                                         "\" itemType=\"" +
                                         StringTools.toXmlString(rs.getString("itemType")) +
                                         "\">" +
                                         StringTools.toXmlString(rs.getString(
                            "itemname")) +
                                         "</Element>");
                }
                // Closes the final group; when there were no rows no Node was opened, so nothing
                // is appended.
                if (strOldClass != null) {
                    strXMLContent.append("</Node>");
                }
            } else {
                strXMLContent.append("<" + defineAlias + ">");
                while (rs.next()) {
                    strXMLContent.append("<Element code =\"" +
                                         StringTools.toXmlString(rs.getString("code")) +
                                         "\" itemType=\"" +
                                         StringTools.toXmlString(rs.getString("itemType")) +
                                         "\">" +
                                         StringTools.toXmlString(rs.getString(
                            "itemname")) +
                                         "</Element>");
                }
            }
            //03:加入Xml结尾
            strXMLContent.append("</" + defineAlias + ">");
        } catch (Exception ex) {
            // The exception is rethrown unchanged; the finally block still closes both result sets
            // and the statement.
            throw ex;
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(rs0);
            ConnectionManager.close(stmt);
        }
        return strXMLContent.toString();
    }


    /**
     * Stores strXMLUrl in the XMLURL column. The part before the first dot is looked up in the
     * shared map, and the string it maps to is spliced in as the update target. The part after the
     * dot is bound as the alias value. All failures propagate to the caller.
     */
    public void writeUrlToField(String alias, String strXMLUrl) throws
            Exception {
        checkKeyword(alias);
        setTableAlias();
        String sql = "";
        PreparedStatement ps = null;
        String definetablename = alias.substring(0, alias.indexOf("."));
        String inputAlias = alias.substring(alias.indexOf(".") + 1);
        definetablename = (String) tableAlias.get(definetablename);
        sql = "Update " + definetablename +
              " set XMLURL=? WHERE alias=?";
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, strXMLUrl);
            ps.setString(2, inputAlias);
            ps.execute();
        } catch (Exception ex) {
            throw ex;
        } finally {
            ConnectionManager.close(ps);
        }
    }

    /**
     * item.getCode() is placed inside IN(...) as literal text, so it may carry several codes in
     * one call, e.g. "'01','02'" gives code in('01','02') and deletes both rows for that id and
     * department. Returns 0 when the statement ran and -1 on failure.
     */
    public int deleteNativeCodeItem(CodeItem item, String tableName) {
        String sql = "";
        PreparedStatement ps = null;
        int stateCode = 0;
        try {
            checkKeyword(tableName);
            checkKeyword(item.getCode());
            sql = "DELETE FROM " + tableName +
                  " WHERE id=? and code in(" +
                  item.getCode() + ") and deptcode=?";
            ps = conn.prepareStatement(sql);
            ps.setInt(1, item.getId());
            ps.setString(2, item.getDeptCode());
            ps.execute();
        } catch (Exception ex) {
            stateCode = -1;
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(ps);

        }
        return stateCode;
    }

    /**
     * Lists every register row but fills only CnTableName, Alias and TableName; the other fields
     * of each AssInputRegister stay at their defaults. Returns null when the table is empty or on
     * error.
     */
    public AssInputRegister[] getAllAssInputRegister() {
        AssInputRegister[] assInputRegisters = null;
        AssInputRegister assInputRegister = null;
        Vector vt = new Vector();
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.createStatement();
            String sql = "select cntablename,alias,tablename from " +
                         "assisInputRegister_sys";
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                assInputRegister = new AssInputRegister();
                assInputRegister.setCnTableName(StringTools.ifNull(rs.getString(
                        "CNTABLENAME")));
                assInputRegister.setAlias(StringTools.ifNull(rs.getString(
                        "ALIAS")));
                assInputRegister.setTableName(StringTools.ifNull(rs.getString(
                        "TABLENAME")));
                vt.add(assInputRegister);
            }
            if (vt.size() > 0) {
                assInputRegisters = new AssInputRegister[vt.size()];
                assInputRegisters = (AssInputRegister[]) vt.toArray(
                        assInputRegisters);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return assInputRegisters;
    }

    /**
     * Lists cnname, alias and id from any definition table, with id read as a string. When the
     * table name contains nativecodedefine_sys in any letter case, only rows with type = 1 are
     * returned. Returns null when no rows are found or on error.
     */
    public AssInputRegister[] getCertainDefine(String tableName) {
        AssInputRegister[] assInputRegisters = null;
        AssInputRegister assInputRegister = null;
        Vector vt = new Vector();
        String sql = "";
        Statement stmt = null;
        ResultSet rs = null;
        try {
            Tools.checkKeyword(tableName);
            stmt = conn.createStatement();
            if (tableName.toLowerCase().indexOf("nativecodedefine_sys") !=
                -1) {
                sql = "select cnname,alias,id from " + tableName +
                      " where type = 1";
            } else {
                sql = "select cnname,alias,id from " + tableName;
            }
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                assInputRegister = new AssInputRegister();
                assInputRegister.setCnName(StringTools.ifNull(rs.getString(
                        "CNNAME")));
                assInputRegister.setAlias(StringTools.ifNull(rs.getString(
                        "ALIAS")));
                assInputRegister.setId(StringTools.ifNull(rs.getString("ID")));
                vt.add(assInputRegister);
            }
            if (vt.size() > 0) {
                assInputRegisters = new AssInputRegister[vt.size()];
                assInputRegisters = (AssInputRegister[]) vt.toArray(
                        assInputRegisters);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return assInputRegisters;
    }

    /**
     * getCodeItemSql 获取代码字典值SQL
     *
     * @param id String
     * @return String
     */
    protected abstract String getCodeItemSql(String tableName, String id,int currentPage,int pageSize);

    /**
     * Inserts one dictionary item with ItemType fixed at 1 and no PyName. Any failure is rethrown
     * to the caller.
     */
    public void addCodeItem(String tableName, CodeItem item) throws
            Exception {
        String sql = "Insert into " + tableName +
                     "(Id,Code,ItemName,ItemType) values(?,?,?,1)";
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, item.getId());
            ps.setString(2, item.getCode());
            ps.setString(3, item.getItemName());
            ps.execute();
        } catch (Exception ex) {
            throw ex;
        } finally {
            ConnectionManager.close(ps);
        }
    }

    /**
     * Can change the code itself: the row is found by Id and oldCode, then given item's code and
     * name. Example: oldCode "01" and item code "0A" renumber that row to 0A.
     */
    public void modifyCodeItem(String tableName, CodeItem item,
                               String oldCode) throws
            Exception {
        checkKeyword(oldCode);
        String sql = "update " + tableName +
                     " set Code=?,ItemName=? where Id=? and code=?";
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, item.getCode());
            ps.setString(2, item.getItemName());
            ps.setInt(3, item.getId());
            ps.setString(4, oldCode);
            ps.execute();
        } catch (Exception ex) {
            throw ex;
        } finally {
            ConnectionManager.close(ps);
        }
    }

    /**
     * Deletes one or more codes of a dictionary in a single transaction. code may hold several
     * values split on CRLF, e.g. "01\r\n02" runs the delete twice with the same id. A failure on
     * any code rolls back all of them, and autocommit is set back to true in the finally block.
     */
    public void deleteCodeItem(String tableName, int id,
                               String code) throws Exception {
        checkKeyword(code);
        String sql = "delete from " + tableName +
                     " where Id=? and code=?";
        PreparedStatement ps = null;
        //当选择多个删除时，该参数由多个以\r\n分隔的字符串组成
        String[] arrCode = code.split("\r\n");
        try {
            // Autocommit is turned off so that the deletes are committed together at the end or
            // rolled back together on error.
            ConnectionManager.setAutoCommit(conn, false);
            ps = conn.prepareStatement(sql);
            for (int i = 0; i < arrCode.length; i++) {
                ps.setInt(1, id);
                ps.setString(2, arrCode[i]);
                ps.execute();
            }
            ConnectionManager.commit(conn);
            ConnectionManager.setAutoCommit(conn, false);
        } catch (Exception ex) {
            ConnectionManager.rollback(conn);
            throw ex;
        } finally {
            ConnectionManager.setAutoCommit(conn, true);
            ConnectionManager.close(ps);
        }
    }

    /**
     * Returns one page of items of one dictionary in a PageObjectBean. The total comes from a
     * count(*) on the same id, and the page rows come from the subclass query. A pageSize of zero
     * or less is replaced by DEFAULT_PAGE_SIZE before the query is built. Errors are recorded with
     * setMessage(-1, ...) rather than thrown. The list object is null when the page has no rows.
     */
    public PageObjectBean getCodeItem(String tableName, String id,
                                      int currentPage,
                                      int pageSize) {
        CodeItem[] codeItems = null;
        PageObjectBean pob = new PageObjectBean();
        String sqlCount = "select count(*) from " + tableName + " where id=?";
        Statement smt = null;
        ResultSet rs = null;
        ArrayList codeList = new ArrayList();
        String sql = null;
        if (pageSize <= 0) {
            pageSize = DEFAULT_PAGE_SIZE;
        }
        pob.setCurrentPage(currentPage);
        pob.setPageSize(pageSize);
        // The subclass SQL is built outside the try and before checkKeyword, so it receives
        // tableName unchecked, and its own exceptions reach the caller.
        sql = getCodeItemSql(tableName, id, currentPage, pageSize);
        PreparedStatement ps = null;
        try {
            checkKeyword(tableName);
            ps = conn.prepareStatement(sqlCount);
            // id must parse as an int; otherwise the NumberFormatException is caught and recorded
            // in the bean's message, with no rows loaded.
            ps.setInt(1, Integer.parseInt(id));
            rs = ps.executeQuery();
            if (rs.next()) {
                pob.setTotalRecordCount(rs.getInt(1));
            }
            // The count result set is closed here because the variable is reused for the page
            // query.
            rs.close();
            ConnectionManager.close(ps);
            smt = conn.createStatement();
            rs = smt.executeQuery(sql);
            while (rs.next()) {
                CodeItem item = new CodeItem();
                item.setId(rs.getInt("Id"));
                item.setCode(rs.getString("Code"));
                item.setItemname(rs.getString("ItemName"));
                item.setItemType(rs.getInt("ItemType"));
                item.setPyName(rs.getString("PyName"));
                codeList.add(item);
            }
        } catch (Exception ex) {
            pob.setMessage( -1, ex.getMessage());
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(ps);
            ConnectionManager.close(smt);
        }
        if (codeList.size() > 0) {
            codeItems = new CodeItem[codeList.size()];
            codeItems = (CodeItem[]) codeList.toArray(codeItems);
        }
        // Rows read before a failure are still returned alongside the error message.
        pob.setListObject(codeItems);
        return pob;
    }


    /**
     * 通过SQL语句和表数组返回合成的SQL
     * @param arr String[]
     * @param sql String
     * @return String
     */
    protected abstract String getSqlOfArr(String[] arr, String sql);


    /**
     * Maps each full alias (register.definition) to {tableName, itemTableName, deptRelation}.
     * First every register row is cached as "tablename,itemtablename ,alias,ISDEPTRELATIVE". Then
     * each requested alias whose register part is known gets a query from getSqlOfArr, and those
     * queries are joined with union and run as one. Unknown register parts are skipped; an empty
     * union returns an empty map.
     */
    public Hashtable getInfoByAssisAlias(String[] assisAlias) {
        Hashtable allTables = new Hashtable();
        Hashtable assisAliasInfo = new Hashtable();
        //Key为绝对别名，Value为数组信息
        String sql =
                "select tablename,itemtablename, alias,ISDEPTRELATIVE from assisInputRegister_sys";
        StringBuffer sqlBuf = new StringBuffer();
        Statement stmt = null;
        ResultSet rs = null;
        String str = "";
        try {
            stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                                        ResultSet.CONCUR_READ_ONLY);
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                // Example value: "D,I ,reg,1". Note the space before the second comma, so after
                // the split the item table element is "I " with a trailing space.
                allTables.put(rs.getString("alias"),
                              rs.getString("tablename") + "," +
                              rs.getString("itemtablename") + " ," +
                              rs.getString("alias") + "," +
                              rs.getInt("ISDEPTRELATIVE"));
            }
            for (int i = 0; i < assisAlias.length; i++) {
                // Each requested alias must contain a dot; one without a dot makes substring
                // throw, which is caught and leaves the result empty.
                String tempParam = (String)allTables.get(assisAlias[i].substring(0,
                    assisAlias[i].indexOf(".")));
                if (tempParam == null) {
                    continue;
                }
                String[] tempArr = tempParam.split(",");
                str = getSqlOfArr(tempArr, assisAlias[i]);
                // getSqlOfArr may return null to leave an alias out of the union.
                if (str != null) {
                    if (sqlBuf.length() > 0) {
                        sqlBuf.append(" union ");
                    }
                    sqlBuf.append(str);
                }
            }
            if (sqlBuf.length() == 0) {
                return assisAliasInfo;
            }
            // Reusing stmt closes the register result set, which has already been read in full.
            rs = stmt.executeQuery(sqlBuf.toString());
            while (rs.next()) {
                String[] tempStrArr = new String[3];
                tempStrArr[0] = rs.getString(2); //tableName
                tempStrArr[1] = rs.getString(3); //itemTableName
                tempStrArr[2] = rs.getString(4); //deptRelation
                // The first column of each union row is the key; a later row with the same key
                // replaces the earlier one.
                assisAliasInfo.put(rs.getString(1),
                                   tempStrArr);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return assisAliasInfo;
    }

    /**
     * Joins the register with CodeClassDefine_sys on Alias and returns {TableName, ItemTableName,
     * ClassName} for the class with the given Guid. Returns null when there is no match or on
     * error.
     */
    public String[] getTableNameByClassGuid(String guid) {
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            String sql = "Select a.TableName,a.ItemTableName,b.ClassName " +
                         "from AssisInputRegister_sys a,codeclassdefine_sys b where a.Alias=b.Alias and b.Guid=?";
            ps = conn.prepareStatement(sql);
            ps.setString(1, guid);
            rs = ps.executeQuery();
            if (rs.next()) {
                return new String[] {
                        rs.getString("TableName"),
                        rs.getString("ItemTableName"),
                        rs.getString("ClassName")};

            } else {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(ps);
        }
        return null;
    }

    /**
     * Builds "MainAlias.Alias" for the definition row with the given id, e.g. MainAlias "reg" and
     * Alias "sub" give "reg.sub", which is the form that generateXML and writeUrlToField take. id
     * must parse as an int. Returns null when there is no row or on error.
     */
    public String getFullAliasById(String tableName, String id) {
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            checkKeyword(tableName);
            String sql = "select * from " + tableName + " where id=?";
            ps = conn.prepareStatement(sql);
            ps.setInt(1, Integer.parseInt(id));
            rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getString("MainAlias") + "." +
                        rs.getString("Alias");
            } else {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(ps);
        }
        return null;
    }

    /**
     * Lists the registers with isDeptRelative = 0, each as "CNTABLENAME\r\nTABLENAME"; callers
     * split on CRLF to recover both parts. Returns null when none are found or on error.
     */
    public String[] getAllCommonTables() {
        Vector vt = new Vector();
        String[] AllCommonTables = null;
        String sql = "";
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.createStatement();
            sql =
                    "select CNTABLENAME,TABLENAME from assisInputRegister_sys where isDeptRelative =0";
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                String arrPara = StringTools.ifNull(rs.getString("CNTABLENAME")) +
                                 "\r\n" +
                                 StringTools.ifNull(rs.getString("TABLENAME"));
                vt.add(arrPara);
            }
            if (vt.size() > 0) {
                AllCommonTables = new String[vt.size()];
                AllCommonTables = (String[]) vt.toArray(AllCommonTables);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return AllCommonTables;
    }

    /**
     * getAllCommCodeDefineSql 查询公共字典集合的SQL
     *
     * @param tableName String
     * @param alias String
     * @param classGuid String
     * @return String
     */
    protected abstract String getAllCommCodeDefineSql(String tableName,
            String alias,
            String classGuid);

    /**
     * Reads definitions using subclass SQL, which must return the columns Id, bm, CnName,
     * MODISTATUS, XmlUrl and ClassName. The alias is taken from the bm column. Returns null when
     * there are no rows or on error.
     */
    public CodeDefine[] getAllCommCodeDefine(String tableName, String alias,
                                             String classGuid) {
        CodeDefine[] codeDefines = null;
        CodeDefine codeDefine = null;
        Vector vt = new Vector();
        String sql = "";
        Statement stmt = null;
        ResultSet rs = null;
        try {
            Tools.checkKeyword(tableName);
            Tools.checkKeyword(alias);
            Tools.checkKeyword(classGuid);
            stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                                        ResultSet.CONCUR_READ_ONLY);
            sql = getAllCommCodeDefineSql(tableName, alias, classGuid);
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                codeDefine = new CodeDefine();
                codeDefine.setId(rs.getInt("Id"));
                codeDefine.setAlias(StringTools.ifNull(rs.getString("bm")));
                codeDefine.setCnName(StringTools.ifNull(rs.getString("CnName")));
                codeDefine.setModiStatus(rs.getInt("MODISTATUS"));
                codeDefine.setXmlUrl(StringTools.ifNull(rs.getString("XmlUrl")));
                codeDefine.setClassName(StringTools.ifNull(rs.getString("ClassName")));
                vt.add(codeDefine);
            }
            if (vt.size() > 0) {
                codeDefines = new CodeDefine[vt.size()];
                codeDefines = (CodeDefine[]) vt.toArray(codeDefines);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return codeDefines;
    }

    /**
     * 从结果集中读取CodeItem
     *
     * @param rs ResultSet
     * @param flag int
     * @return CodeItem
     */
    protected CodeItem getCodeItemFromResultSet(ResultSet rs,
                                                int flag) throws
            Exception {
        // Every caller's result set must contain the columns code, id, itemName, itemType and
        // pyName. flag 1 also reads deptCode, which only department tables have; any other flag
        // leaves deptCode unset.
        CodeItem aCodeItem = new CodeItem();
        aCodeItem.setCode(StringTools.ifNull(rs.getString("code")));
        if (flag == 1) {
            aCodeItem.setDeptCode(StringTools.ifNull(rs.getString("deptCode")));
        }
        aCodeItem.setId(rs.getInt("id"));
        aCodeItem.setItemname(StringTools.ifNull(rs.getString("itemName")));
        aCodeItem.setItemType(rs.getInt("itemType"));
        aCodeItem.setPyName(StringTools.ifNull(rs.getString("pyName")));
        return aCodeItem;
    }

    /**
     * Reads all items of one dictionary, with the int Id spliced into the text. Failures are
     * rethrown. Returns null when there are no rows.
     */
    public CodeItem[] getCodeItemByTabAndId(String tableName,
                                            int Id) throws Exception {
        CodeItem[] items = null;
        Statement smt = null;
        ArrayList list = new ArrayList();
        try {
            Tools.checkKeyword(tableName);
            String sql = "Select * from " + tableName +
                         " where Id=" + Id;
            smt = conn.createStatement();
            ResultSet rs = smt.executeQuery(sql);
            while (rs.next()) {
                list.add(getCodeItemFromResultSet(rs, 0));
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            ConnectionManager.close(smt);
        }
        if (list.size() > 0) {
            items = new CodeItem[list.size()];
            items = (CodeItem[]) list.toArray(items);
        }
        return items;
    }

    /**
     * 从结果集中读取CodeDefine
     *
     * @param rs ResultSet
     * @return CodeDefine
     */
    protected CodeDefine getCodeDefineFromResultSet(ResultSet rs) throws
            Exception {
        // Every string field goes through StringTools.ifNull except ClassGuid, which is stored
        // exactly as read, so a NULL there stays null; getCodeDefineIncClassByAlias selects on
        // ClassGuid is not null.
        CodeDefine aCodeDefine = new CodeDefine();
        aCodeDefine.setAlias(StringTools.ifNull(rs.getString("Alias")));
        aCodeDefine.setMainAlias(StringTools.ifNull(rs.getString("MainAlias")));
        aCodeDefine.setCnName(StringTools.ifNull(rs.getString("CnName")));
        aCodeDefine.setId(rs.getInt("Id"));
        aCodeDefine.setClassGuid(rs.getString("ClassGuid"));
        aCodeDefine.setModiStatus(rs.getInt("ModiStatus"));
        aCodeDefine.setXmlUrl(StringTools.ifNull(rs.getString("XmlUrl")));

        return aCodeDefine;
    }

    /**
     * 从结果集中读取AssInputRegister
     *
     * @param rs ResultSet
     * @return AssInputRegister
     */
    protected AssInputRegister getAssInputRegisterFromResultSet(ResultSet rs) throws
            Exception {
        // The result set must carry alias, tableName, itemTableName, isDeptRelative and
        // cnTableName, which the select * queries on AssisInputRegister_sys provide.
        AssInputRegister aAssInputRegister = new AssInputRegister();
        aAssInputRegister.setAlias(StringTools.ifNull(rs.getString("alias")));
        aAssInputRegister.
                setTableName(StringTools.ifNull(rs.getString("tableName")));
        aAssInputRegister.
                setItemTableName(StringTools.ifNull(rs.getString(
                "itemTableName")));
        aAssInputRegister.setIsDeptRelative(rs.getInt("isDeptRelative"));
        aAssInputRegister.
                setCnTableName(StringTools.ifNull(rs.getString("cnTableName")));
        return aAssInputRegister;
    }

    /**
     * 通过表名得到添加代码数据库Sql
     * @param tablename String
     * @return String
     */
    protected abstract String getAddMainCodeSql(String tablename);

    /**
     * Checks whether the pair Alias/MainAlias is already used in the given table. Returns a
     * message naming the alias when it is, null when it is free, and the exception message on
     * error, so any non-null result means the add should not go ahead.
     */
    public String isExistCode(String tableName, CodeDefine code) {

        PreparedStatement ps = null;
        try {
            Tools.checkKeyword(tableName);
            ps = conn.prepareStatement("Select * from " + tableName +
                                       " where Alias=? and MainAlias=?");
            ps.setString(1, code.getAlias());
            ps.setString(2, code.getMainAlias());
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return "存在相同别名[" + code.getAlias() + "]";
            } else {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return ex.getMessage();
        } finally {
            ConnectionManager.close(ps);
        }

    }

    /**
     * Inserts a definition using subclass SQL that must take seven parameters in this order:
     * CnName, CodeType, Alias, MainAlias, XmlUrl, ModiStatus, ClassGuid. CodeType is the value
     * generateXML reads, where anything above 10 turns on grouping by code prefix. Failures are
     * printed and rethrown.
     */
    public void addMainCode(String tableName, CodeDefine code) throws Exception {

        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(getAddMainCodeSql(tableName));
            ps.setString(1, code.getCnName());
            ps.setInt(2, code.getCodeType());
            ps.setString(3, code.getAlias());
            ps.setString(4, code.getMainAlias());
            ps.setString(5, StringTools.ifNull(code.getXmlUrl()));
            // A ModiStatus of zero or less is stored as NULL.
            if (code.getModiStatus() > 0) {
                ps.setInt(6, code.getModiStatus());
            } else {
                ps.setNull(6, Types.INTEGER);
            }
            ps.setString(7, code.getClassGuid());
            ps.execute();

        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            ConnectionManager.close(ps);
        }
    }

    /**
     * Unlike getMainCodeByAlias, this returns an empty CodeDefine instead of null when no row has
     * that Id, and wraps failures in a RuntimeException. id is spliced into the text unquoted.
     */
    public CodeDefine getMainCode(String tableName, String id) {

        Statement smt = null;
        ResultSet rs = null;
        CodeDefine cd = new CodeDefine();
        try {
            Tools.checkKeyword(tableName);
            Tools.checkKeyword(id);
            String sql = "select * from " + tableName + " where Id=" +
                         id;
            smt = conn.createStatement();
            rs = smt.executeQuery(sql);
            if (rs.next()) {
                cd = getCodeDefineFromResultSet(rs);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex.getMessage(), ex);
        } finally {
            ConnectionManager.close(smt);
        }
        return cd;
    }

    /**
     * Returns the first definition whose Alias equals alias, quoted into the text, or null when
     * there is none or on error.
     */
    public CodeDefine getMainCodeByAlias(String tableName, String alias) {
        Statement smt = null;
        ResultSet rs = null;
        CodeDefine cd = null;
        try {
            Tools.checkKeyword(tableName);
            Tools.checkKeyword(alias);
            String sql = "select * from " + tableName + " where Alias='" +
                         alias + "'";
            smt = conn.createStatement();
            rs = smt.executeQuery(sql);
            if (rs.next()) {
                cd = getCodeDefineFromResultSet(rs);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(smt);
        }
        return cd;
    }

    /**
     * Updates only CnName, ClassGuid and ModiStatus of the row with the given Id; Alias, MainAlias
     * and CodeType are left unchanged. A null or empty ClassGuid and a ModiStatus of zero or less
     * are both stored as NULL.
     */
    public void modifyMainCode(String tableName, CodeDefine code) throws Exception {
        PreparedStatement ps = null;
        String sql = "update " + tableName +
                     " set CnName=?,ClassGuid=?,ModiStatus=? where Id=?";
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, code.getCnName());
            if (code.getClassGuid() != null && !code.getClassGuid().equals("")) {
                ps.setString(2, code.getClassGuid());
            } else {
                ps.setNull(2, Types.CHAR);
            }
            if (code.getModiStatus() > 0) {
                ps.setInt(3, code.getModiStatus());
            } else {
                ps.setNull(3, Types.INTEGER);
            }
            ps.setInt(4, code.getId());
            ps.execute();

        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            ConnectionManager.close(ps);
        }
    }

    /**
     * Finds the definition and item tables for the definition's MainAlias, then deletes the
     * definition row and every item with the same Id in one transaction. If the register has no
     * row for that alias, or either table name is null, it throws before deleting anything.
     */
    public void deleteMainCode(CodeDefine code) throws Exception {
        String[] temp = null;
        Statement smt = null;
        String delSql = null;
        String delItemSql = null;
        temp = getTablesByMainAlias(code.getMainAlias());
        if (temp == null || temp.length == 0 || temp[0] == null ||
            temp[1] == null) {
            throw new Exception("返回代码主表和码表错误");
        }
        delSql = "delete from " + temp[0] + " where Id=" +
                 code.getId();
        delItemSql = "delete from " + temp[1] + " where Id=" +
                     code.getId();
        try {
            // Both deletes commit together; a failure in either rolls back both, so items are not
            // left without their definition.
            ConnectionManager.setAutoCommit(conn, false);
            smt = conn.createStatement();
            smt.execute(delSql);
            smt.execute(delItemSql);
            ConnectionManager.commit(conn);
            ConnectionManager.setAutoCommit(conn, true);
        } catch (Exception ex) {
            ConnectionManager.rollback(conn);
            ConnectionManager.setAutoCommit(conn, true);
            throw ex;
        } finally {
            ConnectionManager.close(smt);
        }
    }

    /**
     * For each register row, collects the definitions in its TableName whose MainAlias is that
     * register's alias and whose ClassGuid is set. A second Statement is needed because running
     * the inner query on stmt0 would close rs0 while it is still being iterated. Returns null when
     * none are found or on error.
     */
    public CodeDefine[] getCodeDefineIncClassByAlias() {
        CodeDefine[] codes = null;
        ArrayList list = new ArrayList();
        Statement stmt = null;
        Statement stmt0 = null;
        try {
            stmt = conn.createStatement();
            String sql0 = "select * from AssisInputRegister_sys";
            stmt0 = conn.createStatement();
            ResultSet rs0 = stmt0.executeQuery(sql0);
            while (rs0.next()) {
                String sql = "select * from " + rs0.getString("TableName") +
                             " where MainAlias='" + rs0.getString("Alias") +
                             "' and ClassGuid is not null";
                ResultSet rs = stmt.executeQuery(sql);
                while (rs.next()) {
                    list.add(getCodeDefineFromResultSet(rs));
                }
            }
            if (list.size() > 0) {
                codes = new CodeDefine[list.size()];
                codes = (CodeDefine[]) list.toArray(codes);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(stmt0);
            ConnectionManager.close(stmt);
        }
        return codes;
    }

    /**
     * Lists the classes of one alias with the highest DisplayOrder first. Returns null when there
     * are none or on error.
     */
    public CodeClassBean[] getCodeClassByAlias(String alias) {
        PreparedStatement ps = null;
        CodeClassBean[] beans = null;
        ArrayList list = new ArrayList();
        try {
            String sql =
                    "Select * from CodeClassDefine_sys where Alias=? order by DisplayOrder desc";
            ps = conn.prepareStatement(sql);
            ps.setString(1, alias);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                CodeClassBean bean = new CodeClassBean();
                bean.setGuid(rs.getString("Guid"));
                bean.setAlias(rs.getString("Alias"));
                bean.setClassName(rs.getString("ClassName"));
                bean.setDisplayOrder(rs.getInt("DisplayOrder"));
                list.add(bean);
            }
            if (list.size() > 0) {
                beans = new CodeClassBean[list.size()];
                beans = (CodeClassBean[]) list.toArray(beans);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(ps);
        }
        return beans;
    }

    /**
     * Groups all classes into a map from Alias to an ArrayList of beans, relying on the order by
     * Alias to keep each alias's rows adjacent. Example: rows with aliases A, A, B give {A=[c1,
     * c2], B=[c3]}. DisplayOrder is not copied onto these beans.
     */
    public HashMap getAllCodeClass() {
        String currentAilas = null;
        ArrayList list = null;
        String sql =
                "Select * from CodeClassDefine_sys order by Alias,DisplayOrder desc";
        HashMap maps = new HashMap();
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                CodeClassBean bean = new CodeClassBean();
                bean.setGuid(rs.getString("Guid"));
                bean.setAlias(rs.getString("Alias"));
                bean.setClassName(rs.getString("ClassName"));
                if (currentAilas != null &&
                    currentAilas.equals(bean.getAlias())) {
                    list = (ArrayList) maps.get(currentAilas);
                    list.add(bean);
                } else {
                    currentAilas = bean.getAlias();
                    list = new ArrayList();
                    list.add(bean);
                    maps.put(currentAilas, list);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return maps;
    }

    /**
     * Returns the class with the given Guid, or null when there is none or on error.
     */
    public CodeClassBean getCodeClassByGuid(String guid) {
        CodeClassBean bean = null;
        PreparedStatement ps = null;
        try {
            String sql = "Select * from CodeClassDefine_sys where Guid=?";
            ps = conn.prepareStatement(sql);
            ps.setString(1, guid);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                bean = new CodeClassBean();
                bean.setGuid(rs.getString("Guid"));
                bean.setAlias(rs.getString("Alias"));
                bean.setClassName(rs.getString("ClassName"));
                bean.setDisplayOrder(rs.getInt("DisplayOrder"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(ps);
        }
        return bean;
    }

    /**
     * Gives the first guid the highest DisplayOrder and the last guid 1, e.g. three guids get 3, 2
     * and 1, so the order by DisplayOrder desc used when reading reproduces the array order. Each
     * update runs separately; an error stops the loop and leaves earlier updates applied.
     */
    public void sortCodeClass(String[] guids) {
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(
                    "Update CodeClassDefine_sys set DisplayOrder=? where Guid=?");
            for (int i = 0; i < guids.length; i++) {
                ps.setInt(1, guids.length - i);
                ps.setString(2, guids[i]);
                ps.execute();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(ps);
        }
    }

    /**
     * A new GUID string is generated when the bean has none. The statement is prepared before the
     * try, so a prepare failure reaches the caller with nothing to close.
     */
    public void addCodeClass(CodeClassBean codeClass) throws Exception {
        PreparedStatement ps = conn.prepareStatement(
                "Insert into CodeClassDefine_sys(Guid,Alias,ClassName,DisplayOrder) values(?,?,?,?)");
        try {
            String guid = (codeClass.getGuid() == null ? (new GUID().toString()) :
                           codeClass.getGuid());
            ps.setString(1, guid);
            ps.setString(2, codeClass.getAlias());
            ps.setString(3, codeClass.getClassName());
            ps.setInt(4, codeClass.getDisplayOrder());
            ps.execute();
        } finally {
            ConnectionManager.close(ps);
        }
    }

    /**
     * DisplayOrder is updated only when it is above zero, and i tracks the parameter index to
     * match. Example: DisplayOrder 0 binds ClassName at 1 and Guid at 2; DisplayOrder 5 binds
     * ClassName at 1, 5 at 2 and Guid at 3.
     */
    public void updateCodeClass(CodeClassBean codeClass) throws Exception {
        int i = 1;
        PreparedStatement ps = conn.prepareStatement(
                "Update CodeClassDefine_sys set ClassName=?" +
                (codeClass.getDisplayOrder() > 0 ? ",DisplayOrder=?" : "") +
                " where Guid=?");
        try {
            ps.setString(i++, codeClass.getClassName());
            if (codeClass.getDisplayOrder() > 0) {
                ps.setInt(i++, codeClass.getDisplayOrder());
            }
            ps.setString(i, codeClass.getGuid());
            ps.execute();
        } finally {
            ConnectionManager.close(ps);
        }
    }

    public void deleteCodeClass(String guid) throws Exception {
        PreparedStatement ps = conn.prepareStatement(
                "Delete from CodeClassDefine_sys where Guid=?");
        try {
            ps.setString(1, guid);
            ps.execute();
        } finally {
            ConnectionManager.close(ps);
        }
    }

    /**
     * Returns the Url column of the register row for alias, or null when there is no row or on
     * error.
     */
    public String getCodeItemtype(String alias) {
       PreparedStatement ps = null;
       try {
           Tools.checkKeyword(alias);
           String sql = "select Url from AssisInputRegister_sys where alias=?";
           ps = conn.prepareStatement(sql);
           ps.setString(1, alias);
           ResultSet rs = ps.executeQuery();
           if(rs.next()){
               return rs.getString(1);
           }
       }catch (Exception ex) {
           ex.printStackTrace();

       } finally{
           ConnectionManager.close(ps);
       }
       return null;
   }

    /**
     * Returns {TableName, ItemTableName} for a register alias, or null when there is no row;
     * deleteMainCode relies on this and treats null entries as an error. Exceptions are rethrown.
     */
    public String[] getTablesByMainAlias(String alias) throws Exception {
        PreparedStatement ps = null;
        ResultSet rs = null;
        String[] temp = null;
        try {
            Tools.checkKeyword(alias);
            String sql =
                    "select TableName, ItemTableName from AssisInputRegister_sys where Alias=?";
            ps = conn.prepareStatement(sql);
            ps.setString(1, alias);
            rs = ps.executeQuery();
            if (rs.next()) {
                temp = new String[2];
                temp[0] = rs.getString("TableName");
                temp[1] = rs.getString("ItemTableName");
            }

        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(ps);
        }
        return temp;
    }

    /**
     * Updates ItemName, ItemType and PyName of each item, found by Id and Code, one statement per
     * item. Rows updated before a failing item are not undone here, and the exception is rethrown.
     */
    public void updateCodeItems(String tableName, ArrayList items) throws
            Exception {
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(
                    "Update " + tableName +
                    " set ItemName=?,ItemType=?,PyName=? where Id=? and Code=?");
            for (int i = 0; i < items.size(); i++) {
                CodeItem item = (CodeItem) items.get(i);
                ps.setString(1, item.getItemName());
                ps.setInt(2, item.getItemType());
                ps.setString(3, item.getPyName());
                ps.setInt(4, item.getId());
                ps.setString(5, item.getCode());
                ps.execute();
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            ConnectionManager.close(ps);
        }
    }

    /**
     * Deletes each item by Id and Code, one statement per item. A failure stops the loop and is
     * rethrown, and earlier deletes are not undone here.
     */
    public void delteCodeItems(String tableName, ArrayList items) throws
            Exception {
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(
                    "Delete from " + tableName + " where Id=? and Code=?");
            for (int i = 0; i < items.size(); i++) {
                CodeItem item = (CodeItem) items.get(i);
                ps.setInt(1, item.getId());
                ps.setString(2, item.getCode());
                ps.execute();
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            ConnectionManager.close(ps);
        }
    }

}
