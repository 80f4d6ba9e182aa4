/*
 * Builds Oracle SQL for an organization tree in the Organization table, where a child's Hierarchy
 * is its parent's Hierarchy plus three characters. Subtree tests compare prefixes with
 * substr(x,0,n), which Oracle reads as starting at position 1. Most methods only return SQL text
 * for the inherited manager to run, while getOrganizeFullName queries the inherited connection
 * conn itself. Moving a subtree takes two updates: rows are first marked with a leading '$', then
 * the marked prefix is swapped for the new one.
 */
package net.zalrovia.manager.oracle;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;

public class OrganizeManager extends net.zalrovia.manager.OrganizeManager {
    public OrganizeManager() {
        super();
    }

    //生成所选组织及下级组织的SELECT语句，提取该语句以及下级组织id
    protected String getSearchOrganizeIdSql(int id){
        // Strict descendants only: a's Hierarchy must be longer than b's, so the organization
        // itself is excluded.
        String sql = "select a.* from Organization a,Organization b where b.OrganizeId=" + id
            +" and substr(a.Hierarchy,0,length(b.Hierarchy))=b.Hierarchy and length(a.Hierarchy) >length(b.Hierarchy)";
      return sql;
    }

    //插入组织结构sql语句
    protected String getAddOrganizeSql(){
        String sql = null;

        // The new id is max+1, or 1 on an empty table; because max is an aggregate the select
        // returns one row, so exactly one row is inserted.
        sql = " insert into Organization (OrganizeId ,parentId,name,Hierarchy,type,principal," +
              "linkman,contact,address,organLevel,description) " +
              "select NVL(max(OrganizeId),0)+1,?,?,?,?,?,?,?,?,?,? from Organization";

        return sql;
    }
    //当前组织下的下级组织
    protected String getChildrenSql(int orgId){
        return "select a.* from Organization a, Organization b where substr(a.Hierarchy,0,length(b.Hierarchy))=b.Hierarchy and b.OrganizeId=" +
            orgId + " order by a.Hierarchy";
    }
    //管辖范围
    protected String geAdminRangeSql(Operator op){
        // AdminRange is a comma list of root ids, and every organization under any of those roots
        // is returned. Without it, super administrators get all rows and others get an
        // always-false 1=0 query with the same columns.
        if (op.getAdminRange() != null && !op.getAdminRange().equals("")) {
          return "select a.* from Organization a, Organization b where substr(a.Hierarchy,0,length(b.Hierarchy))=b.Hierarchy and b.OrganizeId in(" +
                   op.getAdminRange() + ") order by a.Hierarchy";
        } else {
          if (op.isSuperAdminUser()) {
            return "select * from Organization " + " order by Hierarchy";
          } else {
           return "select * from Organization where 1=0 order by Hierarchy";
          }
        }
    }
    //判断操作员是否有此组织的管理权限
    protected String getIsInAdminRangeSql(int orgId,Operator op){
        return "select count(*) from Organization a, Organization b where substr(a.Hierarchy,0,length(b.Hierarchy))=b.Hierarchy and b.OrganizeId" +
                " in(" + op.getAdminRange() + ") and a.OrganizeId=" +
                orgId;
    }


    protected String getChildHierarchySql(int orgId){
        // Unions the organization's own Hierarchy with the largest Hierarchy among its direct
        // children, which are three characters longer; the constant 0 column keeps both halves the
        // same width.
        String sql = "select Hierarchy,0 from Organization where OrganizeId=" + orgId + " union select " +
            "max(a.Hierarchy),0 from Organization a,Organization b where b.OrganizeId=" + orgId +
            " and substr(a.Hierarchy,0,length(b.Hierarchy))=b.Hierarchy and length(a.Hierarchy)=length(b.Hierarchy)+3";
        return sql;
    }

    protected String getChildHierarchySql1(){
        String sql = "select max(Hierarchy) from Organization where length(Hierarchy)=3";
        return sql;
    }

    //修改该机构的父机构的所有父机构树状结构
    protected String getUpdateOrganizationSql(String len,String oldHierarchy){
        // First step of a move: prefixes '$' to every row whose first len characters equal
        // oldHierarchy.
        return "update Organization " +
                " set Hierarchy=concat('$',Hierarchy) where substr(Hierarchy,0," + len + ") in('" +
                oldHierarchy + "')";

    }


    //更新某个组织结构
    protected String getOrderOneOrganizeSql(String resHierarchy,String newHierarchy){
        // Second step of a move. For resHierarchy "001" and newHierarchy "002", a row "$001005"
        // matches '$001' and becomes "002" plus substr from position 5, i.e. "002005".
        return "update Organization set Hierarchy=concat('" + newHierarchy +
                "',substr(Hierarchy," + (resHierarchy.length() + 2) + ")) where substr(Hierarchy,0," + (resHierarchy.length() + 1) +
                ")='$" + resHierarchy + "'";

    }

    //更新拖动的组织结构及其下级组织
    protected String getOrderOrganizeUpdateSql(String len,String strHierarchy){
        // strHierarchy is pasted in unquoted, so the caller passes an already quoted comma list.
        return "update Organization " + " set Hierarchy=concat('$',Hierarchy) where " +
                      "substr(Hierarchy,0," + len + ") in(" + strHierarchy + ")";
    }

    /**
     * 组织名称描述
     * @param orgIds 以逗号分隔的组织id
     * @return 组织id到完整名称的映射，orgIds为空时返回null
     */
    public Map getOrganizeFullName(String orgIds) {
        PreparedStatement smt = null;
        ResultSet rs = null;
        String sql = null;
        Map allName = new HashMap();
        Map allFullName = new HashMap(100);
        String[] arrTempOrgId = null;
        int tempId = 0;

        if (orgIds == null || orgIds.equals("")) {
            return null;
        }

        // Each id is trimmed and parsed; a non-numeric entry throws inside the try, so the method
        // returns the still-empty map.
        String[] arrParamId = orgIds.split(",");
        StringBuffer marks = new StringBuffer();
        for (int i = 0; i < arrParamId.length; i++) {
            marks.append(i > 0 ? ",?" : "?");
        }

        // Loads each requested organization b together with all its ancestors a, the rows whose
        // Hierarchy is a prefix of b's, so every name on each path comes from one query.
        sql = "SELECT a.OrganizeId, a.parentId,a.name FROM organization a, organization b WHERE b.OrganizeId IN (" +
              marks.toString() + ")" +
              " AND LENGTH(a.Hierarchy)<= LENGTH(a.Hierarchy) AND substr(a.Hierarchy,0,Length(a.Hierarchy))= substr(b.Hierarchy,0,Length(a.Hierarchy))" +
              " ORDER BY a.Hierarchy";

        try {
              smt = conn.prepareStatement(sql);
              for (int i = 0; i < arrParamId.length; i++) {
                  smt.setInt(i + 1, Integer.parseInt(arrParamId[i].trim()));
              }
              rs = smt.executeQuery();
        while (rs.next()) {
          tempId = rs.getInt("OrganizeId");
          if (!allName.containsKey(tempId + "")) { //不相同时才加入allName
            allName.put(tempId + "",new SimpleOrganize(tempId,rs.getInt("parentId"),
                                                  rs.getString("name")));
          }
        }

        SimpleOrganize so = null;
        StringBuffer tempName = null;

        if (allName.size() > 0) {
          arrTempOrgId = orgIds.split(",");
          for (int i = 0; i < arrTempOrgId.length; i++) {
            so = (SimpleOrganize)allName.get(arrTempOrgId[i].trim());
            if (so != null) {
              tempName = new StringBuffer("/" + so.getName());
              // Walks parentId links up to a parentId of 0, prepending names: id 7 named B under
              // id 3 named A gives "/A/B". A missing ancestor stops the walk with the partial
              // path.
              while (so.getParentId() != 0) {
                so = (SimpleOrganize)allName.get(so.getParentId() + "");
                if (so == null) {
                  break;
                }
                tempName.insert(0, "/" + so.getName());
              }
              allFullName.put(arrTempOrgId[i].trim(), tempName.toString());
            }
          }
        }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        finally {
          ConnectionManager.close(rs);
          ConnectionManager.close(smt);
        }
        return allFullName;
      }

      class SimpleOrganize {
        int orgzanizeId;
        int parentId;
        String name;

        SimpleOrganize(int uorgzanizeId, int uparentId, String uname) {
          this.orgzanizeId = uorgzanizeId;
          this.parentId = uparentId;
          name = uname;
        }

        int getOrganizeId() {
          return orgzanizeId;
        }

        int getParentId() {
          return parentId;
        }

        String getName() {
          return name;
        }
      }

}
