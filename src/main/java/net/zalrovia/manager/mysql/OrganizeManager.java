/*
 * Supplies MySQL SQL for the Organization tree and builds full slash-separated organization names.
 * Tree position is held in a hierarchy code: top-level codes are 3 characters long, and each child
 * code is its parent's code plus 3 more. Subtree, admin-range and move statements all test whether
 * one code is a prefix of another. getOrganizeFullName loads the requested organizations and their
 * ancestors, then walks parentId links in memory to build each path.
 */
package net.zalrovia.manager.mysql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class OrganizeManager extends net.zalrovia.manager.OrganizeManager {

    /**
     * 获得子树语句对象：select.. from ...
     */
    protected String getSearchOrganizeIdSql(int id) {
        // Only strict descendants are returned: codes that start with the node's code and are
        // longer.
        String sql = "select a.* from Organization a,Organization b where b.organizeId=" + id
               + " and left(a.hierarchy,length(b.hierarchy))=b.hierarchy and length(a.hierarchy) >length(b.hierarchy)"  ;
        return sql;
    }

     protected String getAddOrganizeSql(){
        String sql = null;
        // organizeId is max+1 over the table; ten parameters bind parentId through description in
        // column order.
        sql = " insert into Organization (organizeId ,parentId,name,hierarchy,type,principal,linkman,contact,address,organLevel,description) select IFNULL(max(organizeId),0)+1,?,?,?,?,?,?,?,?,?,? from Organization";
        return sql;
    }

     /**
     * 获得自身及其子节点的语句对象：select.. from ...
     */
    protected String getChildrenSql(int orgId)
    {
        // Unlike the descendant query, this includes the node itself, and ordering by code lists
        // each parent before its children.
        return "select a.* from Organization a, Organization b where left(a.hierarchy,length(b.hierarchy))=b.hierarchy and b.OrganizeId=" + orgId + " order by a.hierarchy";
    }

    /**
     * 获得指定用户的管理机构列表语句对象：select.. from ...
     */
    protected String geAdminRangeSql(net.sylaria.common.Operator op)
    {
        // A non-empty adminRange is a comma list of organization ids whose subtrees are returned.
        // An empty range gives every row to a super admin, and no rows (1=0) to anyone else.
        if((op.getAdminRange() != null) && !op.getAdminRange().equals(""))
        {
            //普通管理员
            return "select a.* from Organization a, Organization b where left(a.hierarchy,length(b.hierarchy))=b.hierarchy and b.OrganizeId in(" + op.getAdminRange() + ") order by a.hierarchy";
        }
        else
        {
            if(op.isSuperAdminUser()) //超级管理员
                return "select * from Organization  order by hierarchy";
            else
                return "select * from Organization where 1=0 order by hierarchy";
        }
    }

    /**
     * 获得指定机构是否在用户管理机构列表内的语句对象：select.. from ...
     */
    protected String getIsInAdminRangeSql(int orgId,net.sylaria.common.Operator op)
    {
        // A count above zero means orgId lies inside a subtree of one of the listed ids.
        return "select count(*) from Organization a, Organization b where left(a.hierarchy,length(b.hierarchy))=b.hierarchy and b.OrganizeId in(" + op.getAdminRange() + ") and a.OrganizeId=" + orgId ;
    }


 /**
     * 获得子树的层次编码比较语句对象    ：select .. from ...   //注意sql语句的最后一条select是集合中层次编码最大的的子层次编码
     */
    protected String getChildHierarchySql(int orgId){
        // The first select returns the node's own code and the second returns its largest
        // direct-child code, which is null when there are none.
        String sql = "select hierarchy,0 from Organization where organizeId=" + orgId
               + " union select max(a.hierarchy),0 from Organization a,Organization b where b.organizeId=" + orgId
               + " and left(a.hierarchy,length(b.hierarchy))=b.hierarchy and length(a.hierarchy)=length(b.hierarchy)+3"  ;

        return sql;
    }

    /**
     * 获得顶层节点中最大的层次编码的语句对象：select .. from ...
     */
    protected String getChildHierarchySql1(){
        String sql = "select max(hierarchy) from Organization where length(hierarchy)=3" ;

        return sql;
    }

    /**
     * 获得移动后重新定义层次编码的语句对象
     */
    protected String getUpdateOrganizationSql(String len,String oldHierarchy){
        // Marks with '$' every code whose first len characters equal oldHierarchy, ahead of the
        // prefix rewrite.
        return "update Organization  set hierarchy=concat('$',hierarchy) where left(hierarchy," + len + ") in('" + oldHierarchy + "')" ;
    }


     /**
     * 将标识$的层次编码替换成新的层次编码
     */
    protected String getOrderOneOrganizeSql(String resHierarchy,String newHierarchy){
        // With old "001" and new "002005", "$001003" becomes "002005003": the '$' and the old
        // prefix are dropped and the new prefix is put in front.
        return "update Organization set hierarchy=concat('" + newHierarchy + "',substring(hierarchy," + (resHierarchy.length() + 2) + "))" +
                    " where left(hierarchy," + (resHierarchy.length() + 1) + ")='$" + resHierarchy + "'" ;
    }

    /**
     * 给指定的层次编码加上$标识
     */
    protected String getOrderOrganizeUpdateSql(String len,String strHierarchy){
        // strHierarchy is placed inside in(...) without added quotes, so the caller must pass
        // already-quoted, comma-separated codes.
        return "update Organization  set hierarchy=concat('$',hierarchy) where left(hierarchy," + len + ") in(" + strHierarchy + ")" ;
    }

    /**
     * 获得指定机构的完整机构名称
     * @param orgIds
     * @return 返回 HashMap
     */
     public Map getOrganizeFullName(String orgIds) {
         PreparedStatement smt = null;
         ResultSet rs = null;
         String sql = null;
         Map allName = new HashMap();
         Map allFullName = new HashMap(100);
         String[] arrTempOrgId = null;
         int tempId = 0;
         // Null or empty input returns null rather than an empty map.
         if (orgIds == null || orgIds.equals("")) {
             return null;
         } else {
             String[] idParams = orgIds.split(",");
             StringBuffer placeholders = new StringBuffer();
             // One placeholder per comma-separated id, so "3,7" gives "?,?".
             for (int i = 0; i < idParams.length; i++) {
                 if (i > 0) placeholders.append(",");
                 placeholders.append("?");
             }
             // The prefix test keeps every row whose code begins some requested node's code, which
             // is that node and all of its ancestors. The length comparison compares a code with
             // itself, so it holds on every row.
             sql =
                     "SELECT DISTINCT (a.organizeId), a.parentId,a.name FROM organization a, organization b WHERE b.organizeId IN ("
                     + placeholders.toString() +
                     ") AND LENGTH(a.hierarchy)<= LENGTH(a.hierarchy) AND LEFT(a.hierarchy, LENGTH(a.hierarchy))= LEFT(b.hierarchy, LENGTH(a.hierarchy)) ORDER BY a.hierarchy";

             try {
                 smt = conn.prepareStatement(sql);
                 for (int i = 0; i < idParams.length; i++) {
                     smt.setString(i + 1, idParams[i].trim());
                 }
                 rs = smt.executeQuery();
                 while (rs.next()) {
                     tempId = rs.getInt("organizeId");
                     // Rows are keyed by id as a string; a duplicate id keeps its first row.
                     if (!allName.containsKey(tempId + ""))
                         allName.put(tempId + "",
                                     new SimpleOrganize(tempId,
                                       rs.getInt("parentId"), rs.getString("name")));
                 }
                 if (allName.size() > 0) {
                     arrTempOrgId = orgIds.split(",");
                     for (int i = 0; i < arrTempOrgId.length; i++) {
                         // Requested ids are trimmed before the lookup; ids with no loaded row get
                         // no entry.
                         SimpleOrganize so = (SimpleOrganize) allName.get(arrTempOrgId[i].trim());
                        if (so != null) {
                           StringBuffer tempName = new StringBuffer("/" + so.getName());
                           // Names are prepended while walking up until parentId is 0. For
                           // example, 7 "Sales" with parent 3 "HQ", whose parent is 0, gives
                           // "/HQ/Sales".
                           while (so.getParentId() != 0) {
                              so = (SimpleOrganize) allName.get(so.getParentId() + "");
                              // A parent missing from the loaded rows stops the walk, leaving the
                              // path built so far.
                              if (so == null) break;
                              tempName.insert(0, "/" + so.getName());
                              }
                              allFullName.put(arrTempOrgId[i].trim(), tempName.toString());
                             }
                         }
                       }
             } catch (Exception ex) {
                 ex.printStackTrace();
                // On a failure the map returned holds only the names built before the exception.
                return allFullName;
              } finally {
                 net.sylaria.common.ConnectionManager.close(rs);
                 net.sylaria.common.ConnectionManager.close(smt);
              }
            }
            return allFullName;
          }

    /**
     * Holds the id, parent id and name of one loaded row, so ancestors can be walked without
     * further queries.
     */
    class SimpleOrganize {
       int orgzanizeId;
       int parentId;
       String name;

        SimpleOrganize(int id, int pId, String name) {
            this.orgzanizeId = id;
            this.parentId = pId;
            this.name = name;
          }

        int getOrganizeId() {
           return this.orgzanizeId;
         }

        int getParentId() {
           return this.parentId;
        }

        String getName() {
           return this.name;
      }
    }
}
