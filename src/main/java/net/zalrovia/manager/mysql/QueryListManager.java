/*
 * Builds MySQL-dialect SQL for query lists, their list items, link items and the tree of list
 * classes, and runs the copy and import operations that write those rows. Class rows form a tree
 * through a hierarchy string in which each level adds three characters, so a node's direct
 * children are the rows whose hierarchy extends it by exactly three. New ids come either from a
 * named sequence or from the table's current maximum plus one. Reordering a subtree is two
 * statements in order: one prefixes the affected hierarchies with '$', then a second replaces the
 * marked prefix with the new one.
 */
package net.zalrovia.manager.mysql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import net.zalrovia.eo.ListFieldExpression;
import net.zalrovia.eo.QueryList;
import net.zalrovia.manager.SequenceManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * <p>Description: 查询列表管理</p>
 */
public class QueryListManager extends net.zalrovia.manager.QueryListManager {
    /**
     * Unions the node's own hierarchy with the largest hierarchy among its direct children; the
     * second row holds NULL when the node has no children, and the constant 0 column pads both
     * rows to the same shape.
     */
    protected String getChildHierarchySql(int id) {
        String sql =
        "select hierarchy,0 from QueryListClassDefine_sys where Id="+id+" union "+
        "select max(a.hierarchy),0 from QueryListClassDefine_sys a,QueryListClassDefine_sys b where b.id="+id+" and "+
        "left(a.hierarchy,length(b.hierarchy))=b.hierarchy and length(a.hierarchy) =length(b.hierarchy)+3";
        return sql;
    }

    /**
     * Finds the largest top-level hierarchy, meaning one exactly three characters long.
     */
    protected String getChildHierarchySql1() {
        String sql = "select max(hierarchy) from QueryListClassDefine_sys where length(hierarchy)=3";
        return sql;
    }

    /**
     * With a positive sequence value, IFNULL(max(seq),seq) yields that value whether or not the
     * table has rows; otherwise the id is the table's largest Id plus one, or 1 on an empty table.
     */
    protected String getMaxQueryListIdSql() {
        int seq = new SequenceManager("list", conn).getNextSequence();
        String id = null;
        if (seq > 0) {
            id = "IFNULL(max(" + seq + ")," + seq + ")";
        } else {
            id = "IFNULL(max(Id),0)+1";
        }
        return "select " + id + " as Id from QueryListDefine_sys";
    }

    /**
     * Uses the same id choice as getMaxQueryListIdSql; the insert-select reads the table only to
     * compute that id, and the eleven placeholders follow the column order after Id.
     */
    protected String getAddQueryListSql() {
        int seq = new SequenceManager("list", conn).getNextSequence();
        String id = null;
        if (seq > 0) {
            id = "IFNULL(max(" + seq + ")," + seq + ")";
        } else {
            id = "IFNULL(max(Id),0)+1";
        }
        return "insert into QueryListDefine_sys(Id ,Class_Id,ListName,PageSize,IsShowTitleName," +
            "IsShowSequence,SortFields,Style,AttachHtml,StyleSheet,Memo,PaginationId) select "+id +
            ",?,?,?,?,?,?,?,?,?,?,? from QueryListDefine_sys";
    }

    /**
     * Parses the trimmed text as an int and prints it back, so only integer text reaches the SQL;
     * anything else throws NumberFormatException, and null throws before parsing.
     */
    private static String toIdLiteral(String value) {
        return String.valueOf(Integer.parseInt(value.trim()));
    }

    /**
     * ListFieldId is numbered within one list: the largest existing value for that List_Id plus
     * one, or 1 when the list has no items.
     */
    protected String getAddListItemSql(String listId) {
        return "insert into ListItemDefine_sys(List_Id ,ListFieldId,Field_Id,FieldAlias," +
        "ListItemName,FormControl,NoWrap,ShowZeroValue,Url,LinkTarget,RoleId,LinkRoleId,"+
        "StatMethod,DisplayOrder) select ?,IFNULL(max(ListFieldId),0)+1,?,?,?,?,?," +
        "?,?,?,?,?,?,? from ListItemDefine_sys where List_Id=" + toIdLiteral(listId);
    }

    /**
     * LinkId is numbered within one list field, as the largest existing LinkId for that List_Id
     * and ListFieldId plus one.
     */
    protected String getAddListLinkItemSql(String listId, String listFieldId) {
        return "insert into ListLinkItem_sys(List_Id ,ListFieldId,LinkId,Field_Id," +
        "FieldAlias,ListParamName,ParaType) select ?,?,IFNULL(max(LinkId),0)+1,?,?,?,? from ListLinkItem_sys where List_Id=" +
        toIdLiteral(listId) + " and ListFieldId=" + toIdLiteral(listFieldId);
    }

    protected String getAddQueryListClassSql() {
        int seq = new SequenceManager("lclass", conn).getNextSequence();
        String id = null;
        if (seq > 0) {
            id = "IFNULL(max(" + seq + ")," + seq + ")";
        } else {
            id = "IFNULL(max(Id),0)+1";
        }
        String sql = "Insert into QueryListClassDefine_sys(Id ,parentId,name,hierarchy)" +
        " select " + id + ",?,?,?  from QueryListClassDefine_sys";
        return sql;
    }

    /**
     * Marks every row whose first len characters equal oldHierarchy by prefixing '$', so
     * getOrderOneQueryListClass can find the marked rows later.
     */
    protected String getUpdateQueryListClassSql(String len, String oldHierarchy) {
        return "update QueryListClassDefine_sys  set hierarchy=concat('$',hierarchy)"
        + " where left(hierarchy," + len + ") in('" + oldHierarchy + "')";
    }

    /**
     * Only rows marked with '$' are matched. For resHierarchy "001002" and newHierarchy "001003",
     * left(hierarchy,7) must equal "$001002" and substring(hierarchy,8) keeps the rest, so
     * "$001002005" becomes "001003005".
     */
    protected String getOrderOneQueryListClass(String resHierarchy, String newHierarchy) {
        return "update QueryListClassDefine_sys set hierarchy=concat('" +
        newHierarchy + "',substring(hierarchy," + (resHierarchy.length() + 2) +
        ")) where left(hierarchy," + (resHierarchy.length() + 1) + ")='$" + resHierarchy +
        "'";
    }

    protected QueryList getQueryListFromResultSet(ResultSet rs) throws Exception {
        QueryList aQueryList = new QueryList();
        aQueryList.setId(rs.getInt("id"));
        aQueryList.setClassId(rs.getInt("Class_Id"));
        aQueryList.setListName(StringTools.ifNull(rs.getString("ListName")));
        aQueryList.setStyle(rs.getInt("Style"));
        aQueryList.setStyleSheet(rs.getString("StyleSheet"));
        // A zero or negative stored PageSize leaves the QueryList's own default page size in
        // place.
        if (rs.getInt("PageSize") > 0) {
            aQueryList.setPageSize(rs.getInt("PageSize"));
        }
        aQueryList.setIsShowTitleName(rs.getInt("IsShowTitleName"));
        aQueryList.setShowSequence(rs.getInt("IsShowSequence"));
        aQueryList.setAttachHtml(StringTools.ifNull(rs.getString("AttachHtml")));
        aQueryList.setSortFields(StringTools.ifNull(rs.getString("SortFields")));
        aQueryList.setMemo(StringTools.ifNull(rs.getString("Memo")));
        aQueryList.setPaginationId(rs.getInt("PaginationId"));
        return aQueryList;
    }

    /**
     * Builds one insert per comma-separated field id but runs none of them. The next ListFieldId
     * is read once, and each statement adds its index to it: if the list's largest ListFieldId is
     * 4 and ids is "7,9", the rows get ListFieldId 5 and 6 and DisplayOrder 100 and 101.
     */
    protected String[] getListItemByFieldSql(String ids, String listId) {
        String[] arrIds = ids.split(",");
        String[] sql = new String[arrIds.length];
        // All ids are converted before the query runs, so a non-integer id fails here without
        // touching the database.
        listId = toIdLiteral(listId);
        for (int i = 0; i < arrIds.length; i++) {
            arrIds[i] = toIdLiteral(arrIds[i]);
        }
        int listFieldId = 0;
        Statement smt = null;
        ResultSet rs = null;
        try {
            smt = conn.createStatement();
            rs = smt.executeQuery(
                "select ifNull(max(ListFieldId),0)+1 as maxId from ListItemDefine_sys where List_Id=" +
                listId);
            // Because of ifNull the aggregate always returns a row, and an empty list starts at 1.
            if (rs.next()) {
                listFieldId = rs.getInt("maxId");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        // Each insert-select copies the field's name, prefixed with its table alias, from the
        // field and table definitions; a field id that matches no joined row inserts nothing.
        for (int i = 0; i < arrIds.length; i++) {
            sql[i] =
                "insert into ListItemDefine_sys (List_Id,ListFieldId,Field_Id,FieldAlias,ListItemName,DisplayOrder) " +
                "SELECT " + listId + "," + (listFieldId + i) + ",a.id,CONCAT(b.Alias, '.', a.FieldName),a.CnFieldName, " +
                (100 + i) +
                " FROM usertablefield_sys a, usertabledefine_sys b WHERE a.tableId = b.id " +
                "and a.id=" + arrIds[i];
        }
        return sql;
    }
    /**
     * The left join keeps items whose Field_Id matches no user-table field, with the field columns
     * set to NULL; rows are sorted by display order, then by ListFieldId.
     */
    protected String getListItemSql(String listId) {
        return
            "SELECT a.*, b.FieldName, b.Id AS RealFieldId, b.FieldType,b.IsSystemField,b.CodeItem,b.IsMayNull " +
            "FROM ListItemDefine_sys a " +
            "LEFT OUTER JOIN UserTableField_sys b ON a.Field_Id=b.Id " +
            "WHERE a.List_Id=" +
            toIdLiteral(listId) + " order by a.displayOrder,a.ListFieldId";
    }

    protected String getListParameterFieldSql(String listId, String listFieldId) {
        return
            "select b.CnFieldName, a.FieldAlias, b.FieldType " +
            "from ListLinkItem_sys a " +
            "LEFT OUTER JOIN UserTableField_sys b on a.Field_Id=b.Id " +
            "where a.List_Id=" + toIdLiteral(listId) + " and a.ListFieldId=" + toIdLiteral(listFieldId);
    }
    /**
     * Returns -1 for null or for a type that no check recognizes; long date is tested before date,
     * so a type that passes both becomes TYPE_LONG_DATETIME.
     */
    public int getFieldType(String fieldType) {
        int type = -1;
        if (fieldType == null) {
            return type;
        }
        if (Tools.isCharacter(fieldType)) {
            type = TYPE_CHAR;
        } else if (Tools.isNumber(fieldType)) {
            type = TYPE_NUMERIC;
        } else if (Tools.isBlob(fieldType)) {
            type = TYPE_BLOB;
        } else if (Tools.isLongDate(fieldType)) {
            type = TYPE_LONG_DATETIME;
        } else if (Tools.isDate(fieldType)) {
            type = TYPE_DATETIME;
        } else if (Tools.isFloat(fieldType)) {
            type = TYPE_FLOAT;
        }
        return type;
    }


    /**
     * 复制查询列表以及其下设计的列项目，连接，表达式
     * isKeepId为true时保留原列表ID，否则重新生成新的ID
    * @param ids String 被复制的列表ID
    * @param classId   int目标列表的类编号
    * 默认值为-1，默认值时不改变原有列表的上一层ClassId
    * @param qlm QueryListManager 数据源
    * @param isKeepId boolean
    * @return int
    */
   public int copyQueryList(String ids, int classId, net.zalrovia.manager.QueryListManager qlm, boolean isKeepId) {
       // Holds 0 until a child copy reports -1 or an exception occurs, and it is returned as the
       // method's result; when no source lists are found the result stays 0.
       int stateCode = 0;
       PreparedStatement ps = null;
       String sql = "";
       QueryList[] queryList = null;
       int newListId = 0;
       // Records only ids created during this call, so a rollback never deletes rows that were
       // written under their kept original ids.
       StringBuffer addedIds = new StringBuffer();
       try {
           queryList = qlm.getQueryListByIds(ids);
           if (queryList != null && queryList.length > 0) {
               sql = "Insert into QueryListDefine_sys(Id ,Class_Id,ListName,PageSize,IsShowTitleName,IsShowSequence,SortFields,"
                   + "Style,AttachHtml,StyleSheet,Memo,PaginationId,ImportSource) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
               ps = conn.prepareStatement(sql);
               for (int i = 0; i < queryList.length; i++) {
                   if (isKeepId) {
                       newListId = queryList[i].getId();
                   } else {
                       newListId = getMaxQueryListId();
                   }
                   // The value -1 keeps each list's own class.
                   if (classId != -1) {
                       queryList[i].setClassId(classId);
                   }
                   ps.setInt(1, newListId);
                   ps.setInt(2, queryList[i].getClassId());
                   // The "_复制" suffix is added only when copying within this same manager, where
                   // the new row sits beside its source.
                   ps.setString(3,
                       StringTools.ifNull(queryList[i].getListName())
                       + (qlm == this ? "_复制" : ""));
                   ps.setInt(4, queryList[i].getPageSize());
                   ps.setInt(5, queryList[i].getIsShowTitleName());
                   ps.setInt(6, queryList[i].getShowSequence());
                   ps.setString(7, StringTools.ifNull(queryList[i].getSortFields()));
                   ps.setInt(8, queryList[i].getStyle());
                   ps.setString(9, queryList[i].getAttachHtml());
                   ps.setString(10, queryList[i].getStyleSheet());
                   ps.setString(11, StringTools.ifNull(queryList[i].getMemo()));
                   ps.setInt(12, queryList[i].getPaginationId());
                   ps.setString(13,getImportSource(queryList[i].getId()));
                   ps.execute();
                   if (!isKeepId) {
                       if (addedIds.length() > 0) {
                           addedIds.append(",");
                       }
                       addedIds.append(newListId);
                   }
                   if (stateCode == -1) {
                       break;
                   }
                   // Items, links and expressions are read through qlm using the source id and
                   // written under the new id; the first -1 stops the loop.
                   stateCode = copyListItem(queryList[i].getId(), newListId, qlm);
                   if (stateCode == -1) {
                       break;
                   }
                   stateCode = copyListLinkItem(queryList[i].getId(), newListId, qlm);
                   if (stateCode == -1) {
                       break;
                   }
                   stateCode = copyListFieldExpression(queryList[i].getId(), newListId, qlm);
               }
           }
       } catch (Exception ex) {
           stateCode = -1;
           ex.printStackTrace();
       } finally {
           ConnectionManager.close(ps);
       }
       // On failure, every list created so far is removed through deleteQueryList, and an error
       // raised by that delete is only printed.
       if (stateCode == -1 && addedIds.length() > 0) {
           try {
               deleteQueryList(addedIds.toString());
           } catch (Exception ex) {
               ex.printStackTrace();
           }
       }
       return stateCode;
   }

   /**
    * 导入查询列表
    * isModify为true时按原列表ID修改，否则新增
    */
   public void doImportQueryList(QueryList list, boolean isModify) {
       // Both statements take the same parameters in the same order with Id last, so a single
       // binding sequence serves both the update and the insert.
       String sql = null;
       if (isModify) {
           sql =
               "Update QueryListDefine_sys set Class_Id=?,ListName=?,SortFields=?,PageSize=?,Style=?,IsShowTitleName=?," +
               "IsShowSequence=?,StyleSheet=?,AttachHtml=?,PaginationId=?,Memo=? where Id=?";
       } else {
           sql =
               "Insert into QueryListDefine_sys (Class_Id,ListName,SortFields,PageSize,Style," +
               "IsShowTitleName,IsShowSequence,StyleSheet,AttachHtml,PaginationId,Memo,Id) values(?,?,?,?,?,?,?,?,?,?,?,?)";
       }
       PreparedStatement ps = null;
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
           ps.setString(i++, StringTools.ifNull(list.getStyleSheet()));
           ps.setString(i++, StringTools.ifNull(list.getAttachHtml()));
           ps.setInt(i++, list.getPaginationId());
           ps.setString(i++, StringTools.ifNull(list.getMemo()));
           ps.setInt(i, list.getId());
           ps.execute();
       } catch (Exception ex) {
           throw new RuntimeException(ex);
       } finally {
           ConnectionManager.close(ps);
       }
   }
   //导入列表项目表达式
   public void importFieldExpression(ArrayList expressions, int method) throws
       Exception {
       String sql = null;
       // A method of 0 inserts; any other value updates the row keyed by List_Id and ListFieldId.
       // Both statements bind in the same order.
       if (method == 0){
            sql =
                "Insert into ListItemExpression_sys(Expression,CompileExpression,List_Id,ListFieldId) values(?,?,?,?)";
       } else {
           sql="Update ListItemExpression_sys set Expression=?,CompileExpression=? where List_Id=? and ListFieldId=?";
       }
       int x = 1;
       PreparedStatement ps = null;
       try {
           ps = conn.prepareStatement(sql);
           for (int i = 0; i < expressions.size(); i++) {
               // The parameter index is reset for each expression because the one prepared
               // statement is reused for every row.
               x = 1;
               ListFieldExpression exp = (ListFieldExpression) expressions.get(i);
               ps.setString(x++, StringTools.ifNull(exp.getExpression()));
               ps.setString(x++, StringTools.ifNull(exp.getCompileExpression()));
               ps.setInt(x++, exp.getList_Id());
               ps.setInt(x, exp.getListFieldId());
               ps.execute();
           }
       } catch (Exception ex) {
           throw ex;
       } finally {
           ConnectionManager.close(ps);
       }
   }
}
