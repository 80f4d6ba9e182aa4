/*
 * Answers permission questions against a MySQL schema of resources, roles, organizations and
 * users. Each method builds one SQL string and runs it on the inherited conn. It turns the rows
 * into hierarchy lists, keyed maps, User or Role objects, or an XML string. Every public method
 * branches on op.isSuperAdminUser(): a super admin gets an unfiltered query, while any other
 * operator gets extra joins plus the getRangeSql clause for a chosen table alias, or only rows
 * matched to its own identifier. Each method closes its ResultSet and Statement in finally and
 * catches every Exception, so callers get null, 0, a partial collection or an empty XML document
 * instead of an error.
 */
package net.zalrovia.manager.mysql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import net.zalrovia.eo.Resource;
import net.zalrovia.eo.Role;
import net.zalrovia.eo.User;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_CommonConstant;
import net.sylaria.common.I_UserConstant;
import net.sylaria.common.Operator;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * Keeps no per-call state besides the three role masks. Every query runs on the conn field of the
 * parent class, so that field must be set before any call; otherwise the prepare or create call
 * throws inside the try and the method falls into its catch block.
 */
public class PermissionManager extends net.zalrovia.manager.PermissionManager {
  /**
   * Read once, when the class loads, from the Configuration singleton. Both getRightSetting
   * methods write it into the encoding attribute of their XML header.
   */
  private static String saveEncoding = Configuration.getInstance().getSaveEncoding();
  /**
   * Role masks 1, 2 and 4. getRoleClassByRight and getRolesByRight compare the requested rightBit
   * against them to decide how wide the match is, so changing a value changes which grant rows
   * qualify.
   */
  private int roleRight1 = 1;
  private int roleRight2 = 1 << 1;
  private int roleRight3 = 1 << 2;
  public PermissionManager() {
  }

  /**
   * 根据资源ID获取指定操作者所授予的该资源权限
   * 如果操作者是超级管理员，则直接给出正的权限值
   * @param op 操作者 Operator
   * @param resourceId 资源ID
   * @return int 资源权限
   */
  @Override
  public int getResourceRight(Operator op,int resourceId) {
    Statement smt = null;
    ResultSet rs = null;
    String sql = null;
    int rightBit = 0;
    // The super admin query uses count(*) without group by, so it always yields exactly one row.
    // The method then returns the fixed value in the select list, even when no definition row
    // exists for the resource.
    if (op.isSuperAdminUser()) {
      sql = "select 16777215 as rightBit,count(*) from ResourceRightDefine where resourceId=" + resourceId;
    }else {
      // For other operators the value is the OR of direct and inherited bits, e.g. RightBit 1 and
      // InheritRightBit 4 give 5. Only the identifier is a bound parameter; the entity type and
      // resource ID are written into the text.
      sql = "select RightBit | InheritRightBit as rightBit from ResourceRightDefine where EntityIdentifier=?" +
          " and Entitytype=" + op.getEntityType() + " and resourceId=" + resourceId +
          " and SystemMark='" + "smartcms" + "'";
    }
    try {
      PreparedStatement pstmt = this.conn.prepareStatement(sql);
      smt = pstmt;
      // Only the non-super query has a placeholder, so binding for a super admin would fail on a
      // missing parameter index.
      if (!op.isSuperAdminUser()) {
        pstmt.setString(1, op.getIdentifier());
      }
      rs = pstmt.executeQuery();
      // Only the first matching row is read. With no row, or after any exception, the result stays
      // 0.
      if (rs.next()) {
        rightBit = rs.getInt("RightBit");
      }
    }catch(Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return rightBit;
  }

  /**
   * 根据资源ID获取未授予指定资源的组织集合，返回的 o 和 u 等同于组织树的节点
   * 如果操作者是超级管理员，则获取所有的组织用户
   * 否则只获取操作者权限范围内的组织用户
   * @param op 操作者 Operator
   * @param resourceId 资源ID
   * @return ArrayList 组织用户集合
   */
  @Override
  public ArrayList getUnGrantedOrgForResource(Operator op,int resourceId){
    ArrayList orgList = null;
    String sql = null;
    Statement smt = null;
    ResultSet rs = null;
    // A super admin sees the hierarchy string of every organization that has at least one
    // SystemUser row; distinct collapses organizations that have several users.
    if (op.isSuperAdminUser()) {
      sql = "select distinct(a.hierarchy) from Organization a,SystemUser b where b.OrganizeId=a.OrganizeId";
    }else {
      // The self-join on c lets getRangeSql filter by alias c while a supplies the hierarchy.
      sql = "select distinct(a.hierarchy) from Organization a,SystemUser b,Organization c where "
          + "b.OrganizeId=a.OrganizeId and c.OrganizeId=a.OrganizeId" + getRangeSql(op, "c");
    }
    try {
      smt = this.conn.createStatement();
      rs = smt.executeQuery(sql);
      // The list is created only after executeQuery returns, so a failing query yields null, while
      // a failure during iteration yields a partial list.
      orgList = new ArrayList();
      while (rs.next()) {
        orgList.add(rs.getString("Hierarchy"));
      }
    }catch(Exception ex) {
        ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return orgList;
  }

  /**
   * 根据资源ID获取已授予指定资源的组织层次关系字符串
   * 如果操作者是超级管理员，则直接进行组织机构的查询
   * 否则将连接资源权限表和组织机构表作权限过滤查询
   * @param op 操作者 Operator
   * @param resourceId 资源ID
   * @return ArrayList 组织用户集合
   */
  @Override
  public ArrayList getGrantedOrgForResource(Operator op, int resourceId) {
    Statement smt = null;
    ResultSet rs = null;
    ArrayList orgList = null;
    String sql = null;
    // Union of two sources. The first is organizations granted directly, matched by turning
    // organizeId into text with concat so it compares with EntityIdentifier. The second is
    // organizations holding a granted user, excluding users of type -1. A grant counts when
    // rightbit or InheritRightBit has any bit set.
    if (op.isSuperAdminUser()) {
      sql = "select distinct(a.hierarchy) from Organization a,ResourceRightDefine c where "
          +"c.Entitytype=" + I_CommonConstant.ENTITY_ORGANIZATION + " and c.ResourceId=" + resourceId + " and c.SystemMark='" + "smartcms"
          +"' and concat(a.organizeId,'') = c.EntityIdentifier and (c.rightbit | c.InheritRightBit)>0 "
          + " union select distinct(a.hierarchy) from Organization a,SystemUser b,ResourceRightDefine c where "
          + "c.EntityIdentifier=b.loginId and c.Entitytype=" + I_CommonConstant.ENTITY_USER +" and c.ResourceId=" + resourceId + " and c.SystemMark='"+"smartcms"
          +"' and (c.rightbit | c.InheritRightBit)>0 and b.OrganizeId=a.OrganizeId and b.usertype<>-1";
    }else {
      // Same union, with the getRangeSql clause on alias a added to each half, because union
      // halves are filtered independently.
      sql = "select distinct(a.hierarchy) from Organization a,ResourceRightDefine c where "
          +"c.Entitytype=" + I_CommonConstant.ENTITY_ORGANIZATION + " and c.ResourceId=" + resourceId + " and c.SystemMark='" + "smartcms"
          +"' and concat(a.organizeId,'') = c.EntityIdentifier and (c.rightbit | c.InheritRightBit)>0" + getRangeSql(op,"a")
          + " union select distinct(a.hierarchy) from Organization a,SystemUser b,ResourceRightDefine c where "
          + "c.EntityIdentifier=b.loginId and c.Entitytype=" + I_CommonConstant.ENTITY_USER +" and c.ResourceId=" + resourceId + " and c.SystemMark='"+"smartcms"
          +"'"+ getRangeSql(op,"a") + " and (c.rightbit | c.InheritRightBit)>0 and b.OrganizeId=a.OrganizeId and b.usertype<>-1";
    }
    try {
      smt = this.conn.createStatement();
      rs = smt.executeQuery(sql);
      orgList = new ArrayList();
      while (rs.next()) {
        orgList.add(rs.getString("Hierarchy"));
      }
    }catch(Exception ex) {
        ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return orgList;
  }

  /**
   * 根据组织识别符及资源ID获取未授予指定资源的实体集合
   * 操作者身份只对该组织节点具有授权权限
   * @param op 操作者 Operator
   * @param resourceId 资源ID
   * @param orgId 组织ID
   * @return Map 实体集合，Map的每一个value是一个长度为4的String数组
   * 分别表示实体识别符(String)，组织ID(int)，实体名称(String)，实体类型(int)
   * 组织以 "o"+实体识别符、用户以实体识别符为Map的key
   */
  @Override
  public Map getUnGrantedEntityForResource(Operator op,int resourceId,int orgId){
    Map restEntity = null;
    Map grantedEntity = null;
    Statement smt = null;
    ResultSet rs = null;
    String sql = null;
    // Candidates are organization orgId itself, tagged with literal type 3, plus its users except
    // type -1, tagged with ENTITY_USER. In the non-super user half, Organization a is joined only
    // so the range clause can apply.
    if (op.isSuperAdminUser()) {
      sql = "select a.name,concat(a.organizeId,'') as EntityIdentifier,a.organizeId,3 as type from Organization a where "+
          "a.OrganizeId="+ orgId + " union "+
          "select b.name,b.loginId,b.organizeId," + I_CommonConstant.ENTITY_USER + " as type from SystemUser b where b.OrganizeId=" + orgId +
          " and b.usertype<>-1";
    }else {
      sql = "select a.name,concat(a.organizeId,'') as EntityIdentifier,a.organizeId,3 as type from Organization a where "+
            "a.OrganizeId="+ orgId + getRangeSql(op, "a") + " union "+
            "select b.name,b.loginId,b.organizeId," + I_CommonConstant.ENTITY_USER + " as type from Organization a,SystemUser b where "+
            "a.OrganizeId="+ orgId + getRangeSql(op, "a") + " and b.OrganizeId=a.OrganizeId and b.usertype<>-1";
    }
    // The granted map is fetched first, with the same operator and organization, so its keys can
    // be subtracted from the candidates in the loop below.
    grantedEntity = getGrantedEntityForResource(op,resourceId,orgId);
    try {
      smt = this.conn.createStatement();
      rs = smt.executeQuery(sql);
      restEntity = new HashMap();
      while (rs.next()) {
        // Keys follow the granted map: 'o' plus the identifier for organizations and the bare
        // login ID for users. Organization 12 (key 'o12') therefore cannot clash with a user whose
        // login is '12'.
        if (rs.getInt("type") == I_CommonConstant.ENTITY_ORGANIZATION) {
          if (!grantedEntity.containsKey("o" + rs.getString("EntityIdentifier"))) {
            // Same array layout as getGrantedEntityForResource: identifier, organizeId as text,
            // name, type as text.
            String[] temp = {rs.getString("EntityIdentifier"), rs.getInt("organizeId") + "",
                rs.getString("name"), rs.getInt("type") + ""};
            restEntity.put("o" + temp[0], temp);
          }
        }else {
          if (!grantedEntity.containsKey(rs.getString("EntityIdentifier"))) {
            String[] temp = {rs.getString("EntityIdentifier"), rs.getInt("organizeId") + "",
                rs.getString("name"), rs.getInt("type") + ""};
            restEntity.put(temp[0], temp);
          }
        }
      }
    }catch(Exception ex) {
        ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return restEntity;
  }

  /**
   * 根据组织识别符及资源ID获取已授予指定资源的实体集合
   * 操作者身份只对该组织节点具有授权权限
   * @param op 操作者 Operator
   * @param resourceId 资源ID
   * @param orgId 组织ID
   * @return Map 实体集合，Map的每一个value是一个长度为4的String数组
   * 分别表示实体识别符(String)，组织ID(int)，实体名称(String)，实体类型(int)
   * 组织以 "o"+实体识别符、用户以实体识别符为Map的key
   */
  @Override
  public Map getGrantedEntityForResource(Operator op,int resourceId,int orgId) {
    Statement smt = null;
    ResultSet rs = null;
    HashMap mapEntity = null;
    String sql = null;
    if (op.isSuperAdminUser()) {
      // Both halves keep only grants for organization orgId whose combined direct and inherited
      // bits are non-zero. The first half returns the organization's own grant and the second its
      // granted users, excluding type -1.
      sql = "select a.name,c.EntityIdentifier,a.organizeId,3 as type from Organization a,ResourceRightDefine c where "
          +"c.Entitytype=" + I_CommonConstant.ENTITY_ORGANIZATION + " and c.ResourceId=" + resourceId + " and c.SystemMark='" + "smartcms"
          +"' and concat(a.organizeId,'') = c.EntityIdentifier and (c.rightbit | c.InheritRightBit)>0 and a.OrganizeId=" + orgId
          + " union select b.name,b.loginId,b.organizeId," + I_CommonConstant.ENTITY_USER + " as type from SystemUser b,ResourceRightDefine c where "
          + "c.EntityIdentifier=b.loginId and c.Entitytype=" + I_CommonConstant.ENTITY_USER +" and b.OrganizeId=" + orgId +
          " and c.ResourceId=" + resourceId + " and c.SystemMark='"+"smartcms"
          +"' and (c.rightbit | c.InheritRightBit)>0 and b.usertype<>-1";
    }else {
      // Same query with the range clause on alias a in both halves. The user half joins
      // Organization a so that clause has a table to filter.
      sql = "select a.name,c.EntityIdentifier,a.organizeId,3 as type from Organization a,ResourceRightDefine c where "
          +"c.Entitytype=" + I_CommonConstant.ENTITY_ORGANIZATION + " and c.ResourceId=" + resourceId + " and c.SystemMark='" + "smartcms"
          +"' and concat(a.organizeId,'') = c.EntityIdentifier and (c.rightbit | c.InheritRightBit)>0 and a.OrganizeId=" + orgId
          + getRangeSql(op,"a") + " union select b.name,b.loginId,b.organizeId," + I_CommonConstant.ENTITY_USER
          + " as type from Organization a,SystemUser b,ResourceRightDefine c where c.EntityIdentifier=b.loginId and c.Entitytype=" + I_CommonConstant.ENTITY_USER
          +" and a.OrganizeId=" + orgId  + getRangeSql(op,"a")+ " and c.ResourceId=" + resourceId + " and c.SystemMark='"+"smartcms"
          +"' and (c.rightbit | c.InheritRightBit)>0 and b.OrganizeId=a.OrganizeId and b.usertype<>-1";
    }
    try {
      smt = this.conn.createStatement();
      rs = smt.executeQuery(sql);
      mapEntity = new HashMap();
      while (rs.next()) {
        String[] temp = {rs.getString("EntityIdentifier"), rs.getInt("organizeId") + "",
              rs.getString("name"), rs.getInt("type") + ""};
        // Organization rows go under 'o' plus the identifier so getUnGrantedEntityForResource can
        // test them by the same key; a repeated key keeps the last row read.
        if (rs.getInt("type") == I_CommonConstant.ENTITY_ORGANIZATION) {
          mapEntity.put("o" + temp[0], temp);
        }else {
          mapEntity.put(temp[0], temp);
        }
      }
    }catch(Exception ex) {
        ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return mapEntity;
  }

  /**
   * 根据指定的操作者获取权限范围内符合管理权限的资源集合
   * 包括管理和维护权限
   * 如果操作者为超级管理员，则返回所有的资源
   * 否则将对操作者权限过滤后返回
   * @param op 操作者 Operator
   * @return Map 资源集合，Map的key即是资源的层次关系字符串，value是一个Resource对象
   */
  @Override
  public Map getAdminResoureceByRight(Operator op){
    Statement smt = null;
    ResultSet rs = null;
    TreeMap mapRes = null;
    String sql = null;
    StringBuffer sqlBuf = null;
    String[][] attrPairs = null;
    if (op.isSuperAdminUser()) {
      sql = "select Id,name,hierarchy,parentId from ResourceDefine order by hierarchy";
    }else {
    	// A non-super operator is matched against each identifier/type pair it carries. With no
    	// pairs the method returns null before touching the database.
    	attrPairs = op.getAttrPairs();
    	if ( attrPairs == null || attrPairs.length == 0 ) return null;
    	sqlBuf = new StringBuffer();
    	// Builds one placeholder pair per entry; two pairs give 'and (b.EntityIdentifier=? and
    	// b.ENTITYTYPE=? or b.EntityIdentifier=? and b.ENTITYTYPE=?)'. AND binds tighter than OR,
    	// so each identifier is matched only with its own type.
    	for ( int i = 0; i<attrPairs.length; i++) {
    		if (sqlBuf.length() > 0) sqlBuf.append(" or ");
    		sqlBuf.append("b.EntityIdentifier=? and b.ENTITYTYPE=?");
    	}
    	sqlBuf.insert(0,"and (");
    	sqlBuf.append(")");
      // A resource qualifies when the combined direct and inherited bits contain bit 1 or bit 2;
      // e.g. rightBit 0 with InheritRightBit 2 passes the second test.
      sql = "select a.Id,a.name,a.hierarchy,a.parentId from ResourceDefine a,ResourceRightDefine b where "
          +"b.SystemMark='" + "smartcms" + "'" + sqlBuf.toString()
          +" and (((b.rightBit | b.InheritRightBit) & " + 1 +")=" + 1
          +" or ((b.rightBit | b.InheritRightBit) & " + 2 +")=" + 2
          +") and a.Id=b.ResourceId";
    }
    try {
      PreparedStatement pstmt = this.conn.prepareStatement(sql);
      smt = pstmt;
      // attrPairs is assigned only in the non-super branch, so the super admin query, which has no
      // placeholders, skips binding.
      if (attrPairs != null) {
        // each pair binds an entity identifier and an entity type
        for (int i = 0; i < attrPairs.length; i++) {
          // Pair i fills positions 2i+1 and 2i+2; the second pair (i=1) binds parameters 3 and 4,
          // in the order the pairs were appended above.
          pstmt.setString(2 * i + 1, attrPairs[i][0]);
          pstmt.setString(2 * i + 2, attrPairs[i][1]);
        }
      }
      rs = pstmt.executeQuery();
      // The TreeMap keeps resources sorted by hierarchy string. One resource can match several
      // pairs, so the containsKey check keeps only the first row for each hierarchy.
      mapRes = new TreeMap();
      while (rs.next()) {
        if (!mapRes.containsKey(rs.getString("Hierarchy"))) {
          Resource res = new Resource();
          res.setId(rs.getInt("Id"));
          res.setParentId(rs.getInt("parentId"));
          res.setName(rs.getString("Name"));
          res.setHierarchy(rs.getString("Hierarchy"));
          mapRes.put(res.getHierarchy(), res);
        }
      }
    }catch(Exception ex) {
        ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return mapRes;
  }
  
  /**
   * Returns the login IDs that have a grant row for roleId; its only caller in this class is
   * getUnGrantedUserForRole, which removes them. The super admin query reads the grant table
   * alone, while the non-super query joins users and organizations so the range clause applies to
   * alias c. No rightbit condition is applied here.
   */
  private ArrayList getGrantedUserIdsForRole(Operator op,int roleId) {    
    Statement smt = null;
    ResultSet rs = null;
    ArrayList userList = null;
    String sql = null;
    if (op.isSuperAdminUser()) {
    	sql = "select EntityIdentifier from RoleMaintRightDefine "
    			+" where Entitytype="+ I_CommonConstant.ENTITY_USER +" and roleId=" + roleId + " and SystemMark='"+"smartcms"+"'";
    }else {
      sql = "select distinct(a.EntityIdentifier) from RoleMaintRightDefine a,SystemUser b, Organization c where "
      	+"a.Entitytype="+ I_CommonConstant.ENTITY_USER +" and a.roleId=" + roleId + " and a.SystemMark='"+"smartcms"+"' and a.EntityIdentifier=b.loginId "
        +"and b.organizeId=c.organizeId" + getRangeSql(op, "c");
    }
    try {
      smt = this.conn.createStatement();
      rs = smt.executeQuery(sql);
      userList = new ArrayList();
      while (rs.next()) {
          userList.add(rs.getString("EntityIdentifier"));
  	  }
    }catch(Exception ex) {
        ex.printStackTrace();
    
    }finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return userList;
  }
  
  /**
   * 根据角色ID获取未授予指定角色的组织集合，返回的 o 和 u 等同于组织树的节点
   * 如果操作者是超级管理员，则获取所有的组织用户
   * 否则只获取操作者权限范围内的组织用户
   * @param op 操作者 Operator
   * @param roleId 角色ID
   * @return ArrayList 组织用户集合
   */
  @Override
  public ArrayList getUnGrantedOrgForRole(Operator op,int roleId){
    ArrayList orgList = null;
    String sql = null;
    Statement smt = null;
    ResultSet rs = null;
    // Only admin-type users count: (userType & 1)=1. The userType<>-1 test is needed because -1
    // has every bit set and would otherwise pass the mask test.
    if (op.isSuperAdminUser()) {
      sql = "select distinct(a.hierarchy) from Organization a,SystemUser b where b.OrganizeId=a.OrganizeId and (b.userType & 1)=1 and b.userType<>-1";
    }else {
      // Other operators use the ADMIN_USER constant as the mask and filter through the range
      // clause on alias c, which is joined to a by OrganizeId.
      sql = "select distinct(a.hierarchy) from Organization a,SystemUser b,Organization c where "
          + "b.OrganizeId=a.OrganizeId and c.OrganizeId=a.OrganizeId"
          + getRangeSql(op, "c") + " and (b.userType & "+ I_UserConstant.ADMIN_USER +")=" + I_UserConstant.ADMIN_USER
          + " and b.userType<>-1";
    }
    try {
      smt = this.conn.createStatement();
      rs = smt.executeQuery(sql);
      orgList = new ArrayList();
      while (rs.next()) {
        orgList.add(rs.getString("Hierarchy"));
      }
    }catch(Exception ex) {
        ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return orgList;
  }

  /**
   * 根据角色ID获取未授予指定角色的用户之集合
   * 如果操作者是超级管理员，则获取所有的组织用户
   * 否则只获取操作者权限范围内的组织用户
   * @param op 操作者 Operator
   * @param roleId 角色ID
   * @return Map 用户集合，Map的key为登录ID，value是一个User对象
   */
  @Override
  public Map getUnGrantedUserForRole(Operator op,int roleId){
    Statement smt = null;
    ResultSet rs = null;
    Map mapUserList = null;
    String sql = null;
    // Collects every admin-type user in scope, keyed by login ID; a repeated login ID keeps the
    // last row read.
    if (op.isSuperAdminUser()) {
      sql = "select UserId,LoginId,Name,Organizeid from SystemUser where (userType & 1)=1 and userType<>-1";
    }else {
      sql = "select a.UserId,a.LoginId,a.Name,a.Organizeid from SystemUser a,Organization b where "
      	+"(a.userType & 1)=1"
          + " and a.userType<>-1" + " and a.OrganizeId=b.OrganizeId" + getRangeSql(op, "b");
    }
    try {
      smt = this.conn.createStatement();
      rs = smt.executeQuery(sql);
      mapUserList = new HashMap();
      while (rs.next()) {
        User aUser = new User();
        aUser.setUserid(rs.getInt("UserId"));
        aUser.setLoginid(rs.getString("LoginId"));
        aUser.setOrganizeid(rs.getInt("Organizeid"));
        aUser.setName(rs.getString("Name"));
        mapUserList.put(aUser.getLoginid(),aUser);
      }
    }catch(Exception ex) {
        ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    // Subtraction runs only after the first statement is closed, because the helper opens its own.
    // The loop guard returns the unfiltered map if the helper returned null, and null if the first
    // query failed.
    ArrayList exitUsers = this.getGrantedUserIdsForRole(op,roleId);
    for (int i=0;mapUserList != null && exitUsers != null && i<exitUsers.size(); i++) {
      mapUserList.remove(exitUsers.get(i));
    }
    return mapUserList;
  }

  /**
   * 根据角色ID获取已授予指定角色的组织层次关系字符串
   * 连接权限表和组织表作权限过滤查询
   * @param op 操作者 Operator
   * @param roleId 角色ID
   * @return ArrayList 组织用户集合
   */
  @Override
  public ArrayList getGrantedOrgForRole(Operator op,int roleId) {
    Statement smt = null;
    ResultSet rs = null;
    ArrayList orgList = null;
    String sql = null;
    String rangeSql = null;
    // Unlike the resource queries, this one tests only rightbit>0, so inherited bits are not
    // considered. Rows are ordered by hierarchy string.
    if (op.isSuperAdminUser()) {
      sql = "select distinct(a.hierarchy) from Organization a,SystemUser b,RoleMaintRightDefine c where "
          + "c.EntityIdentifier=b.loginId and c.Entitytype=" + I_CommonConstant.ENTITY_USER +" and c.roleId=" + roleId + " and c.SystemMark='"
          +"smartcms" +"' and c.rightbit>0 and b.OrganizeId=a.OrganizeId and (b.userType & "
					+1 +")=" + 1 + " and b.usertype<>-1"
					+" order by a.hierarchy";
    }else {
      // The range clause is built for alias d, a second copy of Organization joined by
      // a.OrganizeId=d.OrganizeId.
      rangeSql = getRangeSql(op,"d");
      sql = "select distinct(a.hierarchy) from Organization a,SystemUser b,RoleMaintRightDefine c,Organization d where "
          +"c.EntityIdentifier=b.loginId and c.Entitytype=" + I_CommonConstant.ENTITY_USER +" and c.roleId="
          +roleId + " and c.SystemMark='" +"smartcms" +"' and c.rightbit>0 "
          +"and b.OrganizeId=a.OrganizeId and (b.userType & "+I_UserConstant.ADMIN_USER+")="+I_UserConstant.ADMIN_USER
					+ rangeSql + " and a.OrganizeId=d.OrganizeId and b.usertype<>-1"+" order by a.hierarchy";
    }
    try {
      smt = this.conn.createStatement();
      rs = smt.executeQuery(sql);
      orgList = new ArrayList();
      while (rs.next()) {
        orgList.add(rs.getString("Hierarchy"));
      }
    }catch(Exception ex) {
        ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return orgList;
  }

  /**
   * 根据角色ID获取已授予指定角色的用户集合
   * 如果操作者是超级管理员，则直接进行用户的查询
   * 否则将连接权限表和用户表作权限过滤查询
   * @param op 操作者 Operator
   * @param roleId 角色ID
   * @return ArrayList 组织用户集合
   */
  @Override
  public ArrayList getGrantedUserForRole(Operator op,int roleId) {
    Statement smt = null;
    ResultSet rs = null;
    ArrayList userList = null;
    String sql = null;
    String rangeSql = null;
    // Returns admin-type users whose grant row for roleId has rightbit>0, as a list of User
    // objects rather than the login-keyed map used for ungranted users.
    if (op.isSuperAdminUser()) {
      sql = "select a.UserId,a.LoginId,a.Name,a.Organizeid from SystemUser a,RoleMaintRightDefine b where "
	    	  +"b.EntityIdentifier=a.loginId and b.Entitytype=" + I_CommonConstant.ENTITY_USER +" and b.roleId="
	    	  + roleId + " and b.SystemMark='" +"smartcms" +"' and b.rightbit>0 and (a.userType & "+1+")="
					+ 1 + " and a.userType<>-1";
    }else {
      // Other operators are filtered through the range clause on alias c, joined to each user by
      // OrganizeId.
      rangeSql = getRangeSql(op,"c");
      sql = "select a.UserId,a.LoginId,a.Name,a.Organizeid from SystemUser a,RoleMaintRightDefine b, organization c where "
          +"b.EntityIdentifier=a.loginId and b.Entitytype=" + I_CommonConstant.ENTITY_USER +" and b.roleId="
          +roleId + " and b.SystemMark='" +"smartcms" +"'" + rangeSql + " and a.OrganizeId=c.OrganizeId and b.rightbit>0"
          + " and (a.userType & "+I_UserConstant.ADMIN_USER+")="+I_UserConstant.ADMIN_USER+" and a.userType<>-1";
    }
    try {
      smt = this.conn.createStatement();
      rs = smt.executeQuery(sql);
      userList = new ArrayList();
      while (rs.next()) {
        User aUser = new User();
        aUser.setUserid(rs.getInt("UserId"));
        aUser.setLoginid(rs.getString("LoginId"));
        aUser.setOrganizeid(rs.getInt("Organizeid"));
        aUser.setName(rs.getString("Name"));
        userList.add(aUser);
      }
    }catch(Exception ex) {
			ex.printStackTrace();
    }finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return userList;
  }

  @Override
  public ArrayList getRoleClassByRight(Operator op,int rightBit,String systemMark)
  {
    StringBuffer sqlBuf = new StringBuffer();
   	Statement smt = null;
   	ResultSet rs = null;
   	ArrayList list = null;
   
  	// A super admin gets the hierarchy of every class that has at least one role mapped into it;
  	// rightBit and systemMark are not used in this branch.
  	if ( op.isSuperAdminUser() ) {
  		sqlBuf.append("SELECT DISTINCT(a.hierarchy) FROM RoleClassDefine a, Role_RoleClassDefine b WHERE a.Id = b.ClassId ORDER BY hierarchy");
  	}
  	else {
  		// Other operators get classes of roles on which their own identifier and entity type hold
  		// a qualifying grant under systemMark.
  		sqlBuf.append("select DISTINCT(a.hierarchy) from RoleClassDefine a,Role_RoleClassDefine b, "
  		+ "RoleMaintRightDefine c where c.EntityIdentifier=? and c.Entitytype="
  		+ op.getEntityType() + " and c.systemMark=? and c.RoleId=b.RoleId and b.ClassId=a.id");
  
  		// Requesting mask 4 also accepts grants with bit 2, and mask 2 also accepts bit 1;
  		// rightBit 4 matches a row with rightbit 2 because (2 & 2)=2. Any other value needs all of
  		// its bits: rightBit 3 requires both bit 1 and bit 2.
  		if ( rightBit == roleRight3 ) {
  		   sqlBuf.append(" and ((c.rightbit & " + roleRight2 + ")=" + roleRight2 + " or (c.rightbit & " + roleRight3 + ")=" + roleRight3+ ")");
  		}
  		else if( rightBit == roleRight2 ) {
  		   sqlBuf.append(" and ((c.rightbit & " + roleRight1 + ")=" + roleRight1 + " or (c.rightbit & " + roleRight2 + ")=" + roleRight2+ ")");
  		}
  		else {
  		   sqlBuf.append(" and (c.rightbit & " + rightBit + ")=" + rightBit);
  		}
  	}
   	  
   try {
      PreparedStatement pstmt = this.conn.prepareStatement(sqlBuf.toString());
      smt = pstmt;
      // Binding order follows the placeholders in the text: identifier first, then systemMark.
      if (!op.isSuperAdminUser()) {
        pstmt.setString(1, op.getIdentifier());
        pstmt.setString(2, systemMark);
      }
      rs = pstmt.executeQuery();
      list = new ArrayList();
      while (rs.next()) {
        list.add(rs.getString("Hierarchy"));	 
       }
   }catch(Exception ex) {
      ex.printStackTrace();
   }
   finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
   return list;
  }

  @Override
  public Map getRolesByRight(Operator op,int rightBit,String systemMark)
  {
    StringBuffer sqlBuf = new StringBuffer();
   	Statement smt = null;
   	ResultSet rs = null;
   	TreeMap mapRole = null;
   	
  	// A super admin gets every role that belongs to a class. Other operators get only roles on
  	// which they hold a grant, widened by the same mask rules as getRoleClassByRight.
  	if ( op.isSuperAdminUser() ) {
  		sqlBuf.append("select a.*,b.ClassId from RoleDefine a,Role_RoleClassDefine b where a.RoleId=b.RoleId");
  	}
  	else {
  		sqlBuf.append("select a.*,b.ClassId from RoleDefine a, Role_RoleClassDefine b, RoleMaintRightDefine c where c.EntityIdentifier=?" 
  			+ " and c.Entitytype="+ op.getEntityType() + " and c.systemMark=? and a.RoleId=b.RoleId and a.RoleId=c.RoleId");
  
  		if ( rightBit == roleRight3 ) {
  		   sqlBuf.append(" and ((c.rightbit & " + roleRight2 + ")=" + roleRight2 + " or (c.rightbit & " + roleRight3 + ")=" + roleRight3+ ")");
  		}
  		else if( rightBit == roleRight2 ) {
  		   sqlBuf.append(" and ((c.rightbit & " + roleRight1 + ")=" + roleRight1 + " or (c.rightbit & " + roleRight2 + ")=" + roleRight2+ ")");
  		}
  		else {	
  		   sqlBuf.append(" and (c.rightbit & " + rightBit + ")=" + rightBit);
  		}
  	}
  
     try {
        PreparedStatement pstmt = this.conn.prepareStatement(sqlBuf.toString());
        smt = pstmt;
        if (!op.isSuperAdminUser()) {
           pstmt.setString(1, op.getIdentifier());
           pstmt.setString(2, systemMark);
        }
        rs = pstmt.executeQuery();
        // The map is keyed by roleId in a TreeMap, so roles come back sorted by ID. A role mapped
        // to several classes yields several rows, and the ClassId of the last row read is kept.
        mapRole = new TreeMap();
        while (rs.next()) {
           Role role = new Role();
           role.setRoleId(rs.getInt("RoleId"));
           role.setRoleClassId(rs.getInt("ClassId"));
           role.setRoleName(rs.getString("RoleName"));
           role.setSystemMark(rs.getString("SystemMark"));
           role.setDescription(rs.getString("description"));
           mapRole.put(new Integer(role.getRoleId()),role);
     	 }
     }catch(Exception ex) {
         ex.printStackTrace();
  
     }
     finally {
         ConnectionManager.close(rs);
         ConnectionManager.close(smt);
     }
     return mapRole;
  }  

  /**
   * 根据角色ID获取已授予指定角色的所有权限位设置
   * 如果操作者是超级管理员，则直接进行权限的查询
   * 否则将连接权限表和实体表作权限过滤查询
   * @param op 操作者 Operator
   * @param roleId 角色ID
   * @return String XML格式的已授予权限设置字符串
   */
  @Override
  public String getRightSettingForRole(Operator op,int roleId) {
    StringBuffer sqlBuf = new StringBuffer();
    // The header and opening tag are written before the query. With no rows or a failed query the
    // result is still a complete document, '<?xml ... ?><AdminRights></AdminRights>'.
    StringBuffer result = new StringBuffer("<?xml version=\"1.0\" encoding=\"" + saveEncoding + "\" ?><AdminRights>");
    Statement smt = null;
    ResultSet rs = null;
    if (op.isSuperAdminUser()) {
      sqlBuf.append("select * from rolemaintrightdefine where roleId=" + roleId + " and systemMark='"
          + "smartcms" + "'");
    }
    else {
      // Non-super rows are limited to the operator's own entity type and joined to users and
      // organizations so the range clause can filter on alias c.
      sqlBuf.append("select * from rolemaintrightdefine a,SystemUser b,organization c where a.roleId=" + roleId
          + " and a.Entitytype=" + op.getEntityType() + " and a.entityidentifier=b.LoginId and a.systemMark='" + "smartcms"
          + "' and b.organizeId=c.organizeId" + getRangeSql(op, "c"));
    }
    try {
      smt = this.conn.createStatement();
      rs = smt.executeQuery(sqlBuf.toString());
      // Each grant row becomes one Right element. Only systemmark passes through
      // StringTools.ifNull; the other values are appended as read.
      while (rs.next()) {
        result.append("<Right>");
        result.append("<roleid>" + rs.getInt("roleid") + "</roleid>");
        result.append("<systemmark>" + StringTools.ifNull(rs.getString("systemmark")) + "</systemmark>");
        result.append("<entityidentifier>" + rs.getString("entityidentifier") + "</entityidentifier>");
        result.append("<entitytype>" + rs.getInt("entitytype") + "</entitytype>");
        result.append("<rightbit>" + rs.getInt("rightbit") + "</rightbit>");
        result.append("<inheritRightBit>" + rs.getInt("inheritRightBit") + "</inheritRightBit>");
        result.append("</Right>");
      }
    } catch (Exception ex1) {
      ex1.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    result.append("</AdminRights>");
    return result.toString();
  }

  /**
   * 根据资源ID获取已授予指定资源的所有权限位设置
   * 如果操作者是超级管理员，则直接进行权限的查询
   * 否则将连接权限表和实体表作权限过滤查询
   * @param op 操作者 Operator
   * @param resourseId 资源ID
   * @return String XML格式的已授予权限设置字符串
   */
  @Override
  public String getRightSettingForResource(Operator op,int resourseId) {
    StringBuffer sqlBuf = new StringBuffer();
    StringBuffer result = new StringBuffer("<?xml version=\"1.0\" encoding=\"" + saveEncoding + "\" ?><AdminRights>");
    Statement smt = null;
    ResultSet rs = null;
    if (op.isSuperAdminUser()) {
      sqlBuf.append("select * from ResourceRightDefine where ResourceId=" + resourseId + " and systemMark='"
          + "smartcms" + "'");
    }
    else {
      // For other operators, user grants are filtered through their organization (alias c) and
      // unioned with organization grants filtered directly on alias b. Both halves use the same
      // explicit column list so they can be unioned.
      sqlBuf.append("select resourceId,systemmark,entityidentifier,entitytype,rightbit,inheritRightBit");
      sqlBuf.append(" from ResourceRightDefine a,SystemUser b,organization c where a.ResourceId=" + resourseId
          + " and a.Entitytype=" + I_CommonConstant.ENTITY_USER + " and a.entityidentifier=b.LoginId and a.systemMark='"
          + "smartcms" + "' and b.organizeId=c.organizeId" + getRangeSql(op, "c"));
      sqlBuf.append(" union select resourceId,systemmark,entityidentifier,entitytype,rightbit,inheritRightBit");
      // Organization grants are selected by literal type 3 and matched where the identifier equals
      // organizeId.
      sqlBuf.append(" from ResourceRightDefine a,organization b where a.ResourceId=" + resourseId + " and a.Entitytype="
          + 3 + " and a.entityidentifier=b.organizeId and a.systemMark='" + "smartcms" + "'"
          + getRangeSql(op, "b"));
    }
    try {
      smt = this.conn.createStatement();
      rs = smt.executeQuery(sqlBuf.toString());
      while (rs.next()) {
        result.append("<Right>");
        result.append("<resourceId>" + rs.getInt("resourceId") + "</resourceId>");
        result.append("<systemmark>" + StringTools.ifNull(rs.getString("systemmark")) + "</systemmark>");
        result.append("<entityidentifier>" + rs.getString("entityidentifier") + "</entityidentifier>");
        result.append("<entitytype>" + rs.getInt("entitytype") + "</entitytype>");
        result.append("<rightbit>" + rs.getInt("rightbit") + "</rightbit>");
        result.append("<inheritRightBit>" + rs.getInt("inheritRightBit") + "</inheritRightBit>");
        result.append("</Right>");
      }
    } catch (Exception ex1) {
      ex1.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    // The closing tag is appended after the finally block, so it is present even when the query
    // failed.
    result.append("</AdminRights>");
    return result.toString();
  }
}
