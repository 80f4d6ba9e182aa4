/*
 * Answers permission queries for a content-management back end by running SQL against
 * resource-right, role-right, organization and user tables over the inherited connection conn.
 * Each public method first picks a query: a super administrator (op.isSuperAdminUser()) gets an
 * unrestricted query, while other operators get one narrowed by getRangeSql(op, alias), whose
 * condition is written against the organization alias passed in. Rows are then copied into lists,
 * maps or an XML string, and the statement and result set are closed in finally. Every method
 * catches and prints its errors, so a failed query yields 0, null, a partly filled collection or
 * an XML document holding the rows read so far, depending on how far the method got.
 */
package net.zalrovia.manager.oracle;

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

public class PermissionManager extends net.zalrovia.manager.PermissionManager {
    /**
     * Read once when the class loads, then written into the encoding attribute of the XML
     * declaration built by getRightSettingForRole and getRightSettingForResource.
     */
    private static String saveEncoding = Configuration.getInstance().getSaveEncoding();
    /**
     * The three single-bit role-maintenance rights, 1, 2 and 4, are compared with the rightBit
     * argument of getRoleClassByRight and getRolesByRight to decide which bits of
     * RoleMaintRightDefine.rightbit satisfy a request.
     */
    private int roleRight1 = 1;
    private int roleRight2 = 2;
    private int roleRight3 = 4;

    public PermissionManager() {
    }

    /**
     * Returns the combined right bits the operator holds on one resource. For a super
     * administrator the query selects the constant MAXBIT_VALUE beside count(*). An aggregate
     * without GROUP BY always yields exactly one row, so the constant comes back even when the
     * resource has no ResourceRightDefine rows. For other operators it ORs RightBit with
     * InheritRightBit on the row matching the operator's entity type and identifier, so RightBit 1
     * with InheritRightBit 4 gives 5. If no row matches or an error occurs, the result stays 0.
     */
    @Override
    public int getResourceRight(Operator op, int resourceId) {
        PreparedStatement smt = null;
        ResultSet rs = null;
        String sql = null;
        // Holds the values for the ? placeholders in order. Only the non-super query has one, the
        // operator identifier as a string.
        ArrayList<String> params = new ArrayList<>();
        int rightBit = 0;
        if (op.isSuperAdminUser())
            sql = "select " + I_UserConstant.MAXBIT_VALUE + " as rightBit,count(*) from ResourceRightDefine where resourceId=" + resourceId; 
        else {
            sql = "select RightBit | InheritRightBit as rightBit from ResourceRightDefine where EntityIdentifier=? and Entitytype=" + op.getEntityType() + " and resourceId=" + resourceId + " and SystemMark='" + "smartcms" + "'"; 
            params.add(String.valueOf(op.getIdentifier()));
        }
        try {
            smt = this.conn.prepareStatement( sql );
            for (int i = 0; i < params.size(); i++) {
                smt.setString(i + 1, params.get(i));
            }
            rs = smt.executeQuery();
            // Only the first row is read. Reading the label RightBit finds the rightBit alias
            // because JDBC matches column labels without regard to case.
            if (rs.next()) {
                rightBit = rs.getInt("RightBit");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return rightBit;
    }

    /**
     * Lists hierarchy codes of organizations that have at least one SystemUser, with DISTINCT
     * removing repeats from the join. For a non-super operator, Organization is joined a second
     * time as c so that getRangeSql can narrow the rows to the operator's range. The list is null
     * only if creating or executing the statement fails before the list is made.
     */
    @Override
    public ArrayList getUnGrantedOrgForResource(Operator op, int resourceId) {
        ArrayList orgList = null;
        String sql = null;
        Statement smt = null;
        ResultSet rs = null;
        if (op.isSuperAdminUser()) {
            sql =
                        "select distinct(a.hierarchy) from Organization a,SystemUser b where b.OrganizeId=a.OrganizeId"; 
        }
        else {
            sql =
                        "select distinct(a.hierarchy) from Organization a,SystemUser b,Organization c where b.OrganizeId=a.OrganizeId and c.OrganizeId=a.OrganizeId" + getRangeSql(op, "c");
        }


        try {
            smt = this.conn.createStatement();
            rs =
                        smt.executeQuery(sql);
            orgList =
                        new ArrayList();
            while (rs.next()) {
                orgList.add(rs.getString("Hierarchy"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return orgList;
    }

    /**
     * Returns hierarchy codes of organizations that hold a right on the resource in one of two
     * ways. The first is directly, through an ENTITY_ORGANIZATION row whose EntityIdentifier
     * equals the organization id turned into text by concat(organizeId,''). The second is through
     * a member user, via an ENTITY_USER row keyed by loginId, excluding userType -1. A row counts
     * as granted when rightbit OR InheritRightBit is above zero, so rightbit 0 with an inherited 2
     * still qualifies. UNION drops codes found by both halves.
     */
    @Override
    public ArrayList getGrantedOrgForResource(Operator op, int resourceId) {
        Statement smt = null;
        ResultSet rs = null;
        ArrayList orgList = null;
        String sql = null;
        if (op.isSuperAdminUser()) {
            sql =
                        "select distinct(a.hierarchy) from Organization a,ResourceRightDefine c where c.Entitytype=" + I_CommonConstant.ENTITY_ORGANIZATION + " and c.ResourceId=" + resourceId + " and c.SystemMark='" + "smartcms" + "' and concat(a.organizeId,'') = c.EntityIdentifier and (c.rightbit | c.InheritRightBit)>0" + 
                        " union select distinct(a.hierarchy) from Organization a,SystemUser b,ResourceRightDefine c where c.EntityIdentifier=b.loginId and c.Entitytype=" + I_CommonConstant.ENTITY_USER + " and c.ResourceId=" + resourceId + " and c.SystemMark='" + "smartcms" + "' and (c.rightbit | c.InheritRightBit)>0 and b.OrganizeId=a.OrganizeId and b.usertype<>-1"; 
        }
        else {
            // getRangeSql(op, "a") is appended to both halves, so organizations outside the
            // operator's range drop out of each side before the union.
            sql =
                        "select distinct(a.hierarchy) from Organization a,ResourceRightDefine c where c.Entitytype=" + I_CommonConstant.ENTITY_ORGANIZATION + " and c.ResourceId=" + resourceId + " and c.SystemMark='" + "smartcms" + "' and concat(a.organizeId,'') = c.EntityIdentifier and (c.rightbit | c.InheritRightBit)>0" + getRangeSql(op, "a") + " union select distinct(a.hierarchy) from Organization a,SystemUser b,ResourceRightDefine c where c.EntityIdentifier=b.loginId and c.Entitytype=" + I_CommonConstant.ENTITY_USER + " and c.ResourceId=" + resourceId + " and c.SystemMark='" + "smartcms" + "'" + getRangeSql(
                                    op, "a") + " and (c.rightbit | c.InheritRightBit)>0 and b.OrganizeId=a.OrganizeId and b.usertype<>-1"; 
        }


        try {
            smt = this.conn.createStatement();
            rs =
                        smt.executeQuery(sql);
            orgList =
                        new ArrayList();
            while (rs.next()) {
                orgList.add(rs.getString("Hierarchy"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return orgList;
    }

    /**
     * Returns the organization orgId and its users (excluding userType -1) that do not yet hold a
     * right on the resource. It reads every candidate and skips those present in the map from
     * getGrantedEntityForResource. Keys follow that method's scheme so the membership test lines
     * up: an organization is stored as "o" plus its id and a user as its loginId. Each value is
     * {identifier, organizeId, name, type}.
     */
    @Override
    public Map getUnGrantedEntityForResource(Operator op, int resourceId,
                                                           int orgId) {
        Map restEntity = null;
        Map grantedEntity = null;
        Statement smt = null;
        ResultSet rs = null;
        String sql = null;
        if (op.isSuperAdminUser())
        {
            // The type column is the literal entity constant of each half, and the loop below uses
            // it to tell organization rows from user rows.
            sql =
                        "select a.name,concat(a.organizeId,'') as EntityIdentifier,a.organizeId," + I_CommonConstant.ENTITY_ORGANIZATION + " as type from Organization a where a.OrganizeId=" + orgId + " union select b.name,b.loginId,b.organizeId," + I_CommonConstant.ENTITY_USER + " as type from SystemUser b where b.OrganizeId=" + orgId + " and b.usertype<>-1";
        }
        else
        {
            sql =
                        "select a.name,concat(a.organizeId,'') as EntityIdentifier,a.organizeId," + I_CommonConstant.ENTITY_ORGANIZATION + " as type from Organization a where a.OrganizeId=" + orgId + getRangeSql(op, "a") + " union select b.name,b.loginId,b.organizeId," + I_CommonConstant.ENTITY_USER + " as type from Organization a,SystemUser b where a.OrganizeId=" + orgId + getRangeSql(op, "a") + " and b.OrganizeId=a.OrganizeId and b.usertype<>-1"; 
        }


        // Fetched before the candidate query runs. It uses its own statement, so only one of the
        // two result sets is open at a time.
        grantedEntity =
                    getGrantedEntityForResource(op, resourceId, orgId);
        try {
            smt = this.conn.createStatement();
            rs =
                        smt.executeQuery(sql);
            restEntity =
                        new HashMap();
            while (rs.next()) {
                // The "o" prefix keeps an organization id such as "12" from colliding with a user
                // whose loginId is also "12".
                if(rs.getInt("type") == I_CommonConstant.ENTITY_ORGANIZATION){
                    if (!grantedEntity.containsKey("o" +
                                rs.getString("EntityIdentifier"))) {
                        String[] temp = {
                                    rs.getString("EntityIdentifier"),
                                    rs.getInt("organizeId") + "",
                                    rs.getString("name"),
                                    rs.getInt("type") + ""};
                        restEntity.put("o" + temp[0], temp);
                    }
                }else{
                    if (!grantedEntity.containsKey(rs.getString("EntityIdentifier"))) {
                        String[] temp = {
                                    rs.getString("EntityIdentifier"),
                                    rs.getInt("organizeId") + "",
                                    rs.getString("name"),
                                    rs.getInt("type") + ""};
                        restEntity.put(temp[0],temp);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return restEntity;
    }

    /**
     * Returns the organization orgId, if it holds a right on the resource, plus those of its users
     * that hold one. Granted means rightbit OR InheritRightBit is above zero under SystemMark
     * smartcms. Keys are "o" plus the organization id for the organization and the loginId for
     * users, each mapped to {identifier, organizeId, name, type}. getUnGrantedEntityForResource
     * depends on this key scheme to subtract granted entities.
     */
    @Override
    public Map getGrantedEntityForResource(Operator op, int resourceId, int orgId) {
        Statement smt = null;
        ResultSet rs = null;
        HashMap mapEntity = null;
        String sql = null;
        if (op.isSuperAdminUser())
        {
            sql =
                        "select a.name,c.EntityIdentifier,a.organizeId," + I_CommonConstant.ENTITY_ORGANIZATION + " as type from Organization a,ResourceRightDefine c where c.Entitytype=" + I_CommonConstant.ENTITY_ORGANIZATION + " and c.ResourceId=" + resourceId + " and c.SystemMark='" + "smartcms" + "' and concat(a.organizeId,'') = c.EntityIdentifier and (c.rightbit | c.InheritRightBit)>0" + " and a.OrganizeId=" + orgId + " union select b.name,b.loginId,b.organizeId," + I_CommonConstant.ENTITY_USER +
                        " as type from SystemUser b,ResourceRightDefine c where c.EntityIdentifier=b.loginId and c.Entitytype=" + I_CommonConstant.ENTITY_USER + " and b.OrganizeId=" + orgId + " and c.ResourceId=" + resourceId + " and c.SystemMark='" + "smartcms" + "' and (c.rightbit | c.InheritRightBit)>0 and b.usertype<>-1"; 
        }
        else {
            sql =
                        "select a.name,c.EntityIdentifier,a.organizeId," + I_CommonConstant.ENTITY_ORGANIZATION + " as type from Organization a,ResourceRightDefine c where c.Entitytype=" + I_CommonConstant.ENTITY_ORGANIZATION + " and c.ResourceId=" + resourceId + " and c.SystemMark='" + "smartcms" + "' and concat(a.organizeId,'') = c.EntityIdentifier and (c.rightbit | c.InheritRightBit)>0" + " and a.OrganizeId=" + orgId + getRangeSql(op, "a") + " union select b.name,b.loginId,b.organizeId," + I_CommonConstant.ENTITY_USER +
                        " as type from Organization a,SystemUser b,ResourceRightDefine c where c.EntityIdentifier=b.loginId and c.Entitytype=" + I_CommonConstant.ENTITY_USER + " and a.OrganizeId=" + orgId + getRangeSql(op, "a") + " and c.ResourceId=" + resourceId + " and c.SystemMark='" + "smartcms" + "' and (c.rightbit | c.InheritRightBit)>0 and b.OrganizeId=a.OrganizeId and b.usertype<>-1"; 
        }


        try {
            smt = this.conn.createStatement();
            rs =
                        smt.executeQuery(sql);
            mapEntity =
                        new HashMap();
            while (rs.next()) {
                // The array order of identifier, organizeId, name and type matches what
                // getUnGrantedEntityForResource builds, so callers can read both maps alike.
                String[] temp = {
                            rs.getString("EntityIdentifier"),
                            rs.getInt("organizeId") + "",
                            rs.getString("name"),
                            rs.getInt("type") + ""};
                // The type column decides the key prefix, the same test
                // getUnGrantedEntityForResource applies when it looks entries up.
                if(rs.getInt("type") == I_CommonConstant.ENTITY_ORGANIZATION)
                    mapEntity.put("o" + temp[0],temp);
                else
                    mapEntity.put(temp[0],temp);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return mapEntity;
    }

    /**
     * Returns the resources the operator may administer as a TreeMap keyed by hierarchy code, so
     * iteration follows the codes' string order. A super administrator gets every ResourceDefine
     * row. Other operators get a resource when any of their attribute pairs holds a
     * ResourceRightDefine row whose rightBit OR InheritRightBit has bit 1 or bit 2 set. For
     * example, rightBit 4 with InheritRightBit 2 gives 6, and 6 & 2 = 2, so that resource is
     * included. A non-super operator without attribute pairs gets null.
     */
    @Override
    public Map getAdminResoureceByRight(Operator op) {
        PreparedStatement smt = null;
        ResultSet rs = null;
        TreeMap mapRes = null;
        String sql = null;
        StringBuffer sqlBuf = null;
        ArrayList<String> params = new ArrayList<>();
        if ( op.isSuperAdminUser())
            sql = "select Id,name,hierarchy,parentId from ResourceDefine order by hierarchy" ; 
        else {
            sqlBuf = new StringBuffer();
            // Each pair is read as {entity identifier, entity type} and becomes one
            // "EntityIdentifier=? and ENTITYTYPE=?" clause.
            String[][] attrPairs = op.getAttrPairs();
            if (attrPairs == null || attrPairs.length == 0) return null;

            // Clauses are joined with or. Because and binds tighter than or, two pairs give (id1
            // and type1) or (id2 and type2), and their four parameters are bound in that order.
            for(int i = 0 ; i < attrPairs.length; i++){
                if (sqlBuf.length() > 0)
                    sqlBuf.append(" or ");
                sqlBuf.append("b.EntityIdentifier=?" +
                                " and b.ENTITYTYPE=?");
                params.add(String.valueOf(attrPairs[i][0]));
                params.add(String.valueOf(attrPairs[i][1]));
            }
            // Wrapping the or-chain in parentheses keeps it from absorbing the rights-mask and
            // join conditions that follow it in the query.
            sqlBuf.insert(0, "and (");
            sqlBuf.append(")");

            sql =
                        "select a.Id,a.name,a.hierarchy,a.parentId from ResourceDefine a,ResourceRightDefine b where b.SystemMark='" + "smartcms" + "'" + sqlBuf.toString() + " and (((b.rightBit | b.InheritRightBit) & " + 1 + ")=" + 1 + " or ((b.rightBit | b.InheritRightBit) & " + 2 + 
                        ")=" + 2 + ") and a.Id=b.ResourceId"; 
        }


        try {
            smt = this.conn.prepareStatement(sql);
            for (int i = 0; i < params.size(); i++) {
                smt.setString(i + 1, params.get(i));
            }
            rs =
                        smt.executeQuery();
            mapRes =
                        new TreeMap();

            while (rs.next()) {
                // A resource granted through several attribute pairs comes back in several rows,
                // and only its first row is kept.
                if (!mapRes.containsKey(rs.getString("Hierarchy"))) {
                    Resource res = new Resource();
                    res.setId(rs.getInt("Id"));
                    res.setParentId(rs.getInt("parentId"));
                    res.setName(rs.getString("Name"));
                    res.setHierarchy(rs.getString("Hierarchy"));
                    mapRes.put(res.getHierarchy(),res);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return mapRes;
    }
    /**
     * 取得已经授权给指定角色的人员
     * @param op
     * @param roleId
     * @return
     */
    private ArrayList getGrantedUserIdsForRole(Operator op, int roleId) {
        // Returns loginIds (EntityIdentifier values) of users with a RoleMaintRightDefine row for
        // the role under SystemMark smartcms. Unlike getGrantedUserForRole, it requires neither
        // rightbit above zero nor an administrator user type. For a non-super operator,
        // getRangeSql on alias c keeps only users whose organization is in range.
        // getUnGrantedUserForRole uses the list to remove users who already have a row.
        Statement smt = null;
        ResultSet rs = null;
        ArrayList userList = null;
        String sql = null;
        if (op.isSuperAdminUser())
        {
            sql = "select EntityIdentifier from RoleMaintRightDefine " +
                        " where Entitytype=" + I_CommonConstant.ENTITY_USER + " and roleId=" + roleId + " and SystemMark='" + "smartcms" + "'"; 
        }
        else
        {
            sql = "select distinct(a.EntityIdentifier) from RoleMaintRightDefine a,SystemUser b, Organization c where a.Entitytype=" + I_CommonConstant.ENTITY_USER + " and a.roleId=" + roleId+" and a.SystemMark='" + "smartcms" + "' and a.EntityIdentifier=b.loginId and b.organizeId=c.organizeId"+getRangeSql(op, "c");
        }
        try {
            smt = this.conn.createStatement();
            rs =
                        smt.executeQuery(sql);
            userList =
                        new ArrayList();
            while (rs.next()) {
                userList.add(rs.getString("EntityIdentifier"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return userList;
    }


    /**
     * Lists hierarchy codes of organizations that contain at least one administrator, meaning a
     * user whose userType has every ADMIN_USER bit set and is not -1. The masked comparison also
     * accepts a userType that carries further bits besides the ADMIN_USER ones. A non-super
     * operator's list is narrowed through the second Organization alias c.
     */
    @Override
    public ArrayList getUnGrantedOrgForRole(Operator op, int roleId) {
        ArrayList orgList = null;
        String sql = null;
        Statement smt = null;
        ResultSet rs = null;
        if (op.isSuperAdminUser()) {
            sql =
                        "select distinct(a.hierarchy) from Organization a,SystemUser b where b.OrganizeId=a.OrganizeId and (b.userType & " + I_UserConstant.ADMIN_USER + ")=" + I_UserConstant.ADMIN_USER + " and b.userType<>-1"; 
        }
        else {
            sql =
                        "select distinct(a.hierarchy) from Organization a,SystemUser b,Organization c where b.OrganizeId=a.OrganizeId and c.OrganizeId=a.OrganizeId" + getRangeSql(op, "c") + " and (b.userType & " + I_UserConstant.ADMIN_USER + ")=" + I_UserConstant.ADMIN_USER + " and b.userType<>-1"; 
        }

        try {
            smt = this.conn.createStatement();
            rs =
                        smt.executeQuery(sql);
            orgList =
                        new ArrayList();
            while (rs.next()) {
                orgList.add(rs.getString("Hierarchy"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return orgList;
    }
    /**
     * Builds a map of administrator users keyed by loginId, then deletes every loginId returned by
     * getGrantedUserIdsForRole. What remains is the administrators in range who have no
     * RoleMaintRightDefine row for the role. The removal runs only after the first result set has
     * been closed.
     */
    @Override
    public Map getUnGrantedUserForRole(Operator op, int roleId) {
        Statement smt = null;
        ResultSet rs = null;
        Map mapUserList = null;
        String sql = null;
        if (op.isSuperAdminUser()) {
            sql =
                        "select UserId,LoginId,Name,Organizeid from SystemUser where (userType & " + I_UserConstant.ADMIN_USER + ")=" + I_UserConstant.ADMIN_USER + " and userType<>-1"; 
        }
        else {
            sql =
                        "select a.UserId,a.LoginId,a.Name,a.Organizeid from SystemUser a,Organization b where (a.userType & " + I_UserConstant.ADMIN_USER + ")=" + I_UserConstant.ADMIN_USER + " and a.userType<>-1 and a.OrganizeId=b.OrganizeId" + getRangeSql(op, "b"); 

        }

        try {
            smt = this.conn.createStatement();
            rs =
                        smt.executeQuery(sql);
            mapUserList =
                        new HashMap();
            while (rs.next()) {
                User aUser = new User();
                aUser.setUserid(rs.getInt("UserId"));
                aUser.setLoginid(rs.getString("LoginId"));
                aUser.setOrganizeid(rs.getInt("Organizeid"));
                aUser.setName(rs.getString("Name"));
                mapUserList.put(aUser.getLoginid(), aUser);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        // Removal by key works because the map is keyed by loginId, and the granted list holds
        // EntityIdentifier values that the role-right query joins to SystemUser.loginId. The loop
        // condition skips removal when either side is null.
        ArrayList exitUsers =
                    getGrantedUserIdsForRole(op, roleId);
        for (int i = 0; mapUserList != null && exitUsers != null && i < exitUsers.size(); i++) {
            mapUserList.remove(exitUsers.get(i));
        }
        return mapUserList;
    }

    /**
     * Lists hierarchy codes, sorted by hierarchy, of organizations whose administrator users hold
     * the role with rightbit above zero. A non-super operator gets a second Organization alias d,
     * joined to a, which carries the getRangeSql condition.
     */
    @Override
    public ArrayList getGrantedOrgForRole(Operator op, int roleId) {
        Statement smt = null;
        ResultSet rs = null;
        ArrayList orgList = null;
        String sql = null;
        String rangeSql = null;
        if (op.isSuperAdminUser()) {
            sql =
                        "select distinct(a.hierarchy) from Organization a,SystemUser b,RoleMaintRightDefine c where c.EntityIdentifier=b.loginId and c.Entitytype=" + I_CommonConstant.ENTITY_USER + " and c.roleId=" + roleId + " and c.SystemMark='" + "smartcms" + "' and c.rightbit>0 and b.OrganizeId=a.OrganizeId and (b.userType & " + I_UserConstant.ADMIN_USER + ")=" + I_UserConstant.ADMIN_USER + " and b.usertype<>-1 order by a.hierarchy"; 
        }
        else {
            rangeSql = getRangeSql(op, "d");
            sql =
                        "select distinct(a.hierarchy) from Organization a,SystemUser b,RoleMaintRightDefine c,Organization d where c.EntityIdentifier=b.loginId and c.Entitytype=" + I_CommonConstant.ENTITY_USER + " and c.roleId=" + roleId + " and c.SystemMark='" + "smartcms" + "' and c.rightbit>0 and b.OrganizeId=a.OrganizeId and (b.userType & " + I_UserConstant.ADMIN_USER + ")=" + I_UserConstant.ADMIN_USER + rangeSql +
                        " and a.OrganizeId=d.OrganizeId and b.usertype<>-1 order by a.hierarchy"; 

        }

        try {
            smt = this.conn.createStatement();
            rs =
                        smt.executeQuery(sql);
            orgList =
                        new ArrayList();
            while (rs.next()) {
                orgList.add(rs.getString("Hierarchy"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return orgList;
    }
    /**
     * 取得已经授权的人员
     * @param op
     * @param roleId
     * @return
     */
    @Override
    public ArrayList getGrantedUserForRole(Operator op, int roleId) {
        // Returns User objects filled with id, loginId, organization and name. Only administrator
        // user types (excluding userType -1) whose RoleMaintRightDefine row for the role has
        // rightbit above zero are included, and inheritRightBit is not consulted. A non-super
        // operator's results are narrowed by getRangeSql on organization alias c.
        Statement smt = null;
        ResultSet rs = null;
        ArrayList userList = null;
        String sql = null;
        String rangeSql = null;
        if (op.isSuperAdminUser()) {
            sql =
                        "select a.UserId,a.LoginId,a.Name,a.Organizeid from SystemUser a,RoleMaintRightDefine b where b.EntityIdentifier=a.loginId and b.Entitytype=" + I_CommonConstant.ENTITY_USER + " and b.roleId=" + roleId + " and b.SystemMark='" + "smartcms" + "' and b.rightbit>0 and (a.userType & " + I_UserConstant.ADMIN_USER + ")=" + I_UserConstant.ADMIN_USER + " and a.userType<>-1"; 
        }
        else {
            rangeSql = getRangeSql(op, "c");
            sql =
                        "select a.UserId,a.LoginId,a.Name,a.Organizeid from SystemUser a,RoleMaintRightDefine b, organization c where b.EntityIdentifier=a.loginId and b.Entitytype=" + I_CommonConstant.ENTITY_USER + " and b.roleId=" + roleId + " and b.SystemMark='" + "smartcms" + "'" + rangeSql + " and a.OrganizeId=c.OrganizeId and b.rightbit>0 and (a.userType & " + I_UserConstant.ADMIN_USER + ")=" + I_UserConstant.ADMIN_USER + " and a.userType<>-1"; 
        }

        try {
            smt = this.conn.createStatement();
            rs =
                        smt.executeQuery(sql);
            userList =
                        new ArrayList();
            while (rs.next()) {
                User aUser = new User();
                aUser.setUserid(rs.getInt("UserId"));
                aUser.setLoginid(rs.getString("LoginId"));
                aUser.setOrganizeid(rs.getInt("Organizeid"));
                aUser.setName(rs.getString("Name"));
                userList.add(aUser);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return userList;
    }

    /**
     * Returns hierarchy codes of role classes that contain roles the operator may maintain at the
     * requested level. A super administrator gets every class, and rightBit and systemMark play no
     * part. For other operators, their RoleMaintRightDefine rows are matched through
     * Role_RoleClassDefine, and the rightBit argument is widened. A request for 4 accepts rows
     * with bit 2 or 4, a request for 2 accepts bit 1 or 2, and any other value requires all of its
     * bits. For example, a row with rightbit 2 satisfies requests for 2 and 4 but not for 1.
     */
    @Override
    public ArrayList getRoleClassByRight(Operator op, int rightBit, String
                                                       systemMark) {
        StringBuffer sqlBuf = new StringBuffer();
        PreparedStatement smt = null;
        ResultSet rs = null;
        ArrayList list = null;
        ArrayList<String> params = new ArrayList<>();
        if (op.isSuperAdminUser())
            sqlBuf.append("SELECT DISTINCT(a.hierarchy) FROM RoleClassDefine a ORDER BY hierarchy");
        else {
            sqlBuf.append("select DISTINCT(a.hierarchy) ");
            sqlBuf.append("from RoleClassDefine a,Role_RoleClassDefine b, RoleMaintRightDefine c ");
            sqlBuf.append("where c.EntityIdentifier=?" +
                          " and c.Entitytype=" + op.getEntityType() +
                          " and c.systemMark=? and c.RoleId=b.RoleId and b.ClassId=a.id");
            // Bound in placeholder order: the operator identifier first, then systemMark. The
            // numeric entity type is concatenated into the text instead.
            params.add(String.valueOf(op.getIdentifier()));
            params.add(String.valueOf(systemMark));
            if (rightBit == roleRight3) {
                sqlBuf.append(" and ((c.rightbit & " + roleRight2 + ")=" + roleRight2 + " or (c.rightbit & " + roleRight3 + ")=" + roleRight3 + ")");
            }
            else if (rightBit == roleRight2) {
                sqlBuf.append(" and ((c.rightbit & " + roleRight1 + ")=" + roleRight1 + " or (c.rightbit & " + roleRight2 + ")=" + roleRight2 + ")");
            }
            else
                sqlBuf.append(" and (c.rightbit & " + rightBit + ")=" + rightBit);

        }
        try {
            smt = this.conn.prepareStatement(sqlBuf.toString());
            for (int i = 0; i < params.size(); i++) {
                smt.setString(i + 1, params.get(i));
            }
            rs =
                        smt.executeQuery();
            list =
                        new ArrayList();
            while (rs.next()) {
                list.add(rs.getString("Hierarchy"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return list;
    }


    /**
     * Returns roles in a TreeMap keyed by Integer role id, so iteration runs by ascending id. Each
     * role carries id, class, name, system mark and description from RoleDefine. The rightBit
     * widening matches getRoleClassByRight: 4 accepts bits 2 or 4, 2 accepts bits 1 or 2, and
     * other values need every bit. A super administrator gets every role linked to a class,
     * whatever rightBit and systemMark are.
     */
    @Override
    public Map getRolesByRight(Operator op, int rightBit, String systemMark) {
        StringBuffer sqlBuf = new StringBuffer();
        PreparedStatement smt = null;
        ResultSet rs = null;
        TreeMap mapRole = null;
        ArrayList<String> params = new ArrayList<>();
        if (op.isSuperAdminUser()) {
            sqlBuf.append(
                        "select a.*,b.ClassId from RoleDefine a,Role_RoleClassDefine b where a.RoleId=b.RoleId");
        }
        else {
            sqlBuf.append("select a.*,b.ClassId ");
            sqlBuf.append("from RoleDefine a, Role_RoleClassDefine b, RoleMaintRightDefine c ");
            sqlBuf.append("where c.EntityIdentifier=?" +
                          " and c.Entitytype=" + op.getEntityType() +
                          " and c.systemMark=? and a.RoleId=b.RoleId and a.RoleId=c.RoleId");
            params.add(String.valueOf(op.getIdentifier()));
            params.add(String.valueOf(systemMark));
            if (rightBit == roleRight3) {
                sqlBuf.append(
                            " and ((c.rightbit & " + roleRight2 + ")=" + roleRight2 + " or (c.rightbit & " + roleRight3 + ")=" + roleRight3 + ")");
            }
            else if (rightBit == roleRight2) {
                sqlBuf.append(
                            " and ((c.rightbit & " + roleRight1 + ")=" + roleRight1 + " or (c.rightbit & " + roleRight2 + ")=" + roleRight2 + ")");
            }
            else
                sqlBuf.append(" and (c.rightbit & " + rightBit + ")=" + rightBit);
        }

        try {
            smt = this.conn.prepareStatement(sqlBuf.toString());
            for (int i = 0; i < params.size(); i++) {
                smt.setString(i + 1, params.get(i));
            }
            rs = smt.executeQuery();
            mapRole =
                        new TreeMap();
            while (rs.next()) {
                Role role =
                            new Role();
                role.setRoleId(rs.getInt("RoleId"));
                role.setRoleClassId(rs.getInt("ClassId"));
                role.setRoleName(rs.getString("RoleName"));
                role.setSystemMark(rs.getString("SystemMark"));
                role.setDescription(rs.getString("description"));
                // A role linked to several classes, or matched by several right rows, produces
                // several rows. Each put replaces the earlier entry, so the last row read decides
                // the stored ClassId.
                mapRole.put(new Integer(role.getRoleId()), role);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return mapRole;
    }
    /**
     * Serializes the role's RoleMaintRightDefine rows (SystemMark smartcms) into XML under an
     * AdminRights root. Each row becomes one Right element carrying roleid, systemmark,
     * entityidentifier, entitytype, rightbit and inheritRightBit. A non-super operator sees only
     * rows of its own entity type whose identifier is the login of a user in an organization
     * within its range. With no rows, the result is the declaration plus an empty AdminRights
     * element.
     */
    @Override
    public String getRightSettingForRole(Operator op, int roleId) {
        StringBuffer sqlBuf = new StringBuffer();
        StringBuffer result = new StringBuffer("<?xml version=\"1.0\" encoding=\""+saveEncoding+"\" ?><AdminRights>");
        Statement smt = null;
        ResultSet rs = null;
        //如果为超级用户
        if (op.isSuperAdminUser()) {
            sqlBuf.append("select * from rolemaintrightdefine where roleId=" +
                          roleId + " and systemMark='" +
                          "smartcms" + "'");
        }
        else {
            //如果为普通的系统管理员
            sqlBuf.append("select * from rolemaintrightdefine a,SystemUser b,organization c where a.roleId=" +
                          roleId + " and a.Entitytype=" + op.getEntityType() +
                          " and a.systemMark='" + "smartcms" +
                          "' and a.EntityIdentifier=b.loginId" +
                          " and b.organizeId=c.organizeId" + getRangeSql(op, "c"));
        }
        try {
            smt = this.conn.createStatement();
            rs = smt.executeQuery(sqlBuf.toString());
            while (rs.next()) {
                result.append("<Right>");
                result.append("<roleid>" + rs.getInt("roleid") + "</roleid>");
                result.append("<systemmark>" +
                              StringTools.ifNull(rs.getString("systemmark")) +
                              "</systemmark>");
                result.append("<entityidentifier>" + rs.getString("entityidentifier") + "</entityidentifier>");
                result.append("<entitytype>" + rs.getInt("entitytype") + "</entitytype>");
                result.append("<rightbit>" + rs.getInt("rightbit") + "</rightbit>");
                result.append("<inheritRightBit>" + rs.getInt("inheritRightBit") + "</inheritRightBit>");
                result.append("</Right>");
            }
        } catch (Exception ex1) {
            ex1.printStackTrace();
        }finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        // Appended after the finally block, so the root element is closed even when the query
        // fails partway.
        result.append("</AdminRights>");
        return result.toString();
    }

    /**
     * Serializes the resource's ResourceRightDefine rows into the same AdminRights layout as
     * getRightSettingForRole, with resourceId in place of roleid. For a non-super operator the
     * query is a union of two halves, both narrowed by getRangeSql. The first half takes rows of
     * the operator's entity type whose identifier is a user login in range. The second takes
     * organization rows whose identifier is an organization id in range.
     */
    @Override
    public String getRightSettingForResource(Operator op, int resourseId) {
        StringBuffer sqlBuf = new StringBuffer();
        StringBuffer result = new StringBuffer("<?xml version=\"1.0\" encoding=\""+saveEncoding+"\" ?><AdminRights>");
        Statement smt = null;
        ResultSet rs = null;
        //如果为超级用户
        if (op.isSuperAdminUser()) {
            sqlBuf.append("select * from ResourceRightDefine where ResourceId=" +
                          resourseId + " and systemMark='" +
                          "smartcms" + "'");
        }
        else {
            //如果为普通的系统管理员
            sqlBuf.append("select a.resourceId,a.systemmark,a.entityidentifier,a.entitytype,a.rightbit,a.inheritRightBit from ResourceRightDefine a,SystemUser b,organization c where a.ResourceId=" +
                          resourseId + " and a.Entitytype=" + op.getEntityType() +
                          " and a.systemMark='" + "smartcms" +
                          "' and a.EntityIdentifier=b.loginId" +
                          " and b.organizeId=c.organizeId" + getRangeSql(op, "c"));
            // The first half names its six columns explicitly so that its column list lines up
            // with this second half of the union.
            sqlBuf.append(" union select resourceId,systemmark,entityidentifier,entitytype,rightbit,inheritRightBit");
            sqlBuf.append(
                        " from ResourceRightDefine a,organization b where a.ResourceId=" +
                        resourseId + " and a.Entitytype=" + I_CommonConstant.ENTITY_ORGANIZATION +
                        " and a.entityidentifier=b.organizeId and a.systemMark='" +
                        "smartcms" + "'" + getRangeSql(op, "b"));
        }
        try {
            smt = this.conn.createStatement();
            rs = smt.executeQuery(sqlBuf.toString());
            while (rs.next()) {
                result.append("<Right>");
                result.append("<resourceId>" + rs.getInt("resourceId") +
                              "</resourceId>");
                result.append("<systemmark>" +
                              StringTools.ifNull(rs.getString("systemmark")) +
                              "</systemmark>");
                result.append("<entityidentifier>" +
                              rs.getString("entityidentifier") +
                              "</entityidentifier>");
                result.append("<entitytype>" + rs.getInt("entitytype") +
                              "</entitytype>");
                result.append("<rightbit>" + rs.getInt("rightbit") +
                              "</rightbit>");
                result.append("<inheritRightBit>" + rs.getInt("inheritRightBit")
                              + "</inheritRightBit>");
                result.append("</Right>");
            }
        } catch (Exception ex1) {
            ex1.printStackTrace();
        }finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        // Closed outside the try block, so the returned document is well formed however many rows
        // were appended before any error.
        result.append("</AdminRights>");
        return result.toString();
    }
}
