/*
 * Keeps a tree of role classes in roleclassdefine, where each class has a fixed-width hierarchy
 * code. It also keeps roles in RoleDefine, the links between classes and roles in
 * Role_RoleClassDefine, and the users given each role in userroledefine, all through the inherited
 * conn. Database-specific SQL comes from abstract methods, implemented by a subclass that
 * getInstance loads by name. Deletes cascade downward: deleteRoleClass calls deleteRoleRoleClass,
 * which collects the linked role ids with searchRoleRoleClass and clears their user assignments
 * with deleteRoleUser. Each step runs only when the one below returns 1. Comma-separated id lists
 * pass through splitList, placeholders and setList, so each id is bound as its own parameter.
 */
package net.zalrovia.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.Vector;

import net.zalrovia.eo.Role;
import net.zalrovia.eo.RoleClass;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * Public methods print exceptions and report failure through a status code or an empty or null
 * result. The private hierarchy helpers and orderOneRoleClass instead rethrow as RuntimeException,
 * so a failure there aborts the calling add or update, which then returns -1.
 */
public abstract class RoleManager extends A_DbManager {
    /**
     * Read only by the no-argument getAllRoles, to get the default comma-separated list of
     * permission class ids.
     */
    private Configuration conf = Configuration.getInstance();
    public static RoleManager getInstance() {
        // Passing null selects DEFAULT_DATABASE, so this can return null exactly as the
        // one-argument form does.
        return RoleManager.getInstance(null);
    }
    /**
     * Returns true as soon as one row has the id. Because any exception also gives false, false
     * can mean either "no such class" or "query failed".
     */
    public boolean isExist(String roleClassId) {
        String sql = "select * from roleclassdefine where id=?";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean ok=false;
        try {
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, roleClassId);
            rs = stmt.executeQuery();
            if(rs.next()){
                ok = true;
            }
            
        } catch (Exception ex) {
            ok = false;
            ex.printStackTrace();
        }finally{
            
        	ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return ok;
    }

    /**
     * Loads the database-specific subclass net.zalrovia.manager.<type>.RoleManager, using
     * DEFAULT_DATABASE when the type is null. Any failure is printed and the method returns null,
     * so callers must check for null.
     */
    public static RoleManager getInstance(String db_Type) {
        RoleManager rm = null;
        String pkName = db_Type;
        try {
            if (pkName == null) {
                pkName = DEFAULT_DATABASE;
            }
            // newInstance needs an accessible no-argument constructor. The loaded class must
            // extend this one, or the cast throws; that exception is caught like any other, and
            // null is returned.
            rm = (RoleManager) Class.forName("net.zalrovia.manager." + pkName + ".RoleManager").newInstance();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rm;
    }

    protected abstract String getAddRoleClassSql();

    /**
     * Computes the hierarchy code for a new child of class id, where -1 and 0 both mean the top
     * level. For a real id, the subclass query must return the parent's own hierarchy as its first
     * row and the current largest child as its second row. The code depends on that row order.
     * Errors, such as a parent class that is gone, are thrown as RuntimeException.
     */
    private String getChildHierarchy(int id) {
        
        String sql = null;
        Statement smt = null;
        ResultSet rs = null;
        String currentNode = null;
        String maxChildNode = null;
        try {
            // At the top level there is no parent row, so currentNode stays null and only the
            // largest existing top-level code is fetched.
            if (id == -1 || id == 0) {
                sql = getChildHierarchySql1();
                smt = conn.createStatement();
                rs = smt.executeQuery(sql);
                if (rs.next()) {
                    maxChildNode = rs.getString(1);
                }
            } else {
                sql = getChildHierarchySql(id);
                smt = conn.createStatement();
                rs = smt.executeQuery(sql);
                if (rs.next()) {
                    currentNode = rs.getString(1);
                    // A row whose hierarchy is null means the parent class is gone.
                    if (currentNode == null) {
                        // This throw is caught by the catch just below, printed and wrapped, so
                        // callers receive it as the cause of a RuntimeException.
                        throw new Exception("该角色分类已经不存在");
                    }
                }
                // When the parent has no children yet, there is no second row and maxChildNode
                // stays null.
                if (rs.next()) {
                    maxChildNode = rs.getString(1);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }finally{
            
        	ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        // The parent code (null at the top level) and the largest sibling code (null when there is
        // none) go to StringTools.getHierarchy, which produces the returned code.
        return StringTools.getHierarchy(currentNode, maxChildNode);
    }

    protected abstract String getChildHierarchySql(int id);

    protected abstract String getChildHierarchySql1();

    /**
     * Returns every hierarchy code in the order the database gives, since the query has no ORDER
     * BY. On error the list holds whatever rows were read before the failure.
     */
    public ArrayList getRoleClass() {
        ArrayList al = new ArrayList();
        String sql = "select hierarchy from roleclassdefine";
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                al.add(rs.getString("hierarchy"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally{
            
        	ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return al;
    }

    public TreeMap getAllRoles() {
        // A blank configured value makes the one-argument form return roles from all classes.
        return getAllRoles(conf.getPermissionClass());
    }

    public TreeMap getAllRoles(String classId) {
        String sql = null;
        StringBuffer sqlBuf = null;
        Statement stmt = null;
        ResultSet rs = null;
        TreeMap mapRole = new TreeMap();
        String[] arrClassId = null;

        try {
            // A blank classId joins every role with every class link. A comma list instead builds
            // a union of one select per class, and each select tags its rows with that class id as
            // a literal.
            if (StringTools.isBlankStr(classId)) {
                sql = "select a.*,b.ClassId from RoleDefine a, Role_RoleClassDefine b where a.RoleId=b.RoleId";
            } else {
                arrClassId = classId.split(",");
                sqlBuf = new StringBuffer();
                for (int i = 0; i < arrClassId.length; i++) {
                    if (sqlBuf.length() > 0) {
                        sqlBuf.append(" union ");
                    }
                    // Each entry must parse as an int after trimming. For "3, x", parsing "x"
                    // throws before any query runs, so an empty map is returned. For "3, 7" the
                    // SQL is two selects joined by " union ".
                    int id = Integer.parseInt(arrClassId[i].trim());
                    sqlBuf.append("select a.*," + id + " as ClassId from RoleDefine a, Role_RoleClassDefine b where a.RoleId=b.RoleId and b.ClassId=" + id);
                }
                sql = sqlBuf.toString();
            }
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            ResultSetMetaData rsmd = rs.getMetaData();
            // The RoleId column type decides whether the id is read as an int or as a string, so
            // one code path serves schemas with either column type.
            int ind_RoleId = rs.findColumn("RoleId");
            int type = rsmd.getColumnType(ind_RoleId);
            boolean isRoleIdChar = (type == Types.CHAR || type == Types.VARCHAR);
            Role role = null;
            while (rs.next()) {
                role = new Role();
                if(!isRoleIdChar){
                    role.setRoleId(rs.getInt("RoleId"));
                }else{
                    role.setRoleID(rs.getString("RoleId"));
                }
                
                role.setRoleClassId(rs.getInt("ClassId"));
                role.setRoleName(rs.getString("RoleName"));
                role.setSystemMark(rs.getString("SystemMark"));
                role.setDescription(rs.getString("description"));
                // Keyed by role id, so when a role is linked to several of the selected classes,
                // the row read last replaces the earlier ones and only one class id survives per
                // role.
                mapRole.put(role.getRoleID(), role);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally{
            
        	ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return mapRole;
    }

    public TreeMap getAllRoleClass() {
        Statement stmt = null;
        ResultSet rs = null;
        TreeMap classMap = new TreeMap();
        String sql = "select * from roleclassdefine";
        RoleClass rc = null;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                rc = getRoleClassFromResultSet(rs);
                // When two rows share a hierarchy code, the first row read is kept. The TreeMap
                // orders entries by hierarchy code, so a parent such as "001" comes before its
                // child "001002" and before "002".
                if (!classMap.containsKey(rc.getHierarchy())) {
                    classMap.put(rc.getHierarchy(), rc);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally{
            
        	ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return classMap;
    }

    /**
     * Returns null when no row has the id or when the query fails.
     */
    public RoleClass getRoleClassByKey(int id) {
        Statement stmt = null;
        ResultSet rs = null;
        RoleClass rc = null;
        String sql = "select * from roleclassdefine where id=" + id;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            if (rs.next()) {
                rc = getRoleClassFromResultSet(rs);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally{
            
        	ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return rc;
    }

    /**
     * Returns 0 on success. Returns -1 for a null argument or an exception, e.g. when the parent
     * class no longer exists. Subclass SQL must take its
     * parameters in the order parentId, name, hierarchy, resId.
     */
    public int addRoleClass(RoleClass rc) {
        PreparedStatement ps = null;

        String hierarchy = null;
        int stateCode = 0;
        try {
            if (null != rc) {
                // A parent id of -1 or 0 places the new class at the top level. A missing parent
                // makes getChildHierarchy throw, which the catch below turns into -1.
                hierarchy = getChildHierarchy(rc.getParentId());
                // If no code comes back, nothing is inserted and 0 is still returned.
                if (hierarchy != null) {
                    // The assigned code is also written into the caller's object, so the caller
                    // can read it after the call.
                    rc.setHierarchy(hierarchy);
                    ps = conn.prepareStatement(getAddRoleClassSql());
                    ps.setInt(1, rc.getParentId());
                    ps.setString(2, StringTools.ifNull(rc.getName()));
                    ps.setString(3, StringTools.ifNull(rc.getHierarchy()));
                    ps.setString(4, StringTools.ifNull(rc.getResId()));
                    ps.execute();
                }
            } else {
                stateCode = -1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            stateCode = -1;
        }finally{
           
        	ConnectionManager.close(ps);
        }
        return stateCode;
    }

    /**
     * Returns -1 only when an exception reaches this method. When deleteRoleRoleClass returns 0,
     * as it does for a blank id, nothing is deleted and 0 is returned.
     */
    public int deleteRoleClass(String id) {
        int stateCode = 0;
        PreparedStatement smt = null;
        try {
            if (deleteRoleRoleClass(id) == 1) {
                String[] ids = splitList(id);
                // One placeholder is made per id. For example "4,'9'" becomes "in (?,?)", bound as
                // "4" and "9".
                smt = conn.prepareStatement("delete from roleclassdefine where id in (" + placeholders(ids.length) + ")");
                setList(smt, 1, ids);
                smt.execute();
            }
        } catch (Exception ex) {
            stateCode = -1;
            ex.printStackTrace();
        }finally{
            
            ConnectionManager.close(smt);
        }
        return stateCode;
    }

    /**
     * Returns 1 only after both the user cleanup and the link delete complete. It returns 0 for
     * blank input or any failure. The RoleDefine rows themselves are left in place.
     */
    public int deleteRoleRoleClass(String roleClassId) {
        int stateCode = 0;
        if (roleClassId == null || roleClassId.equals("")) {
            return stateCode;
        }
        PreparedStatement smt = null;
        try {
            // When the classes have no linked roles, searchRoleRoleClass returns "".
            // deleteRoleUser then returns 1 without deleting anything, so the link delete still
            // runs.
            if (deleteRoleUser(searchRoleRoleClass(roleClassId),"") == 1) {
                String[] classIds = splitList(roleClassId);
                smt = conn.prepareStatement("delete from role_roleclassdefine where classId in(" + placeholders(classIds.length) + ")");
                setList(smt, 1, classIds);
                smt.execute();
                stateCode = 1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally{
            
        	ConnectionManager.close(smt);
        }
        return stateCode;
    }

    /**
     * Reads the columns by name, so any query that selects id, parentid, name, hierarchy and resid
     * can use it. Null strings pass through StringTools.ifNull.
     */
    protected RoleClass getRoleClassFromResultSet(ResultSet rs) throws Exception {
        RoleClass aRoleClass = new RoleClass();
        aRoleClass.setId(rs.getInt("id"));
        aRoleClass.setParentId(rs.getInt("parentid"));
        aRoleClass.setName(StringTools.ifNull(rs.getString("name")));
        aRoleClass.setHierarchy(StringTools.ifNull(rs.getString("hierarchy")));
        aRoleClass.setResId(StringTools.ifNull(rs.getString("resid")));
        return aRoleClass;
    }

    /**
     * Returns "0" when the class keeps its current parent, meaning no move is needed. Otherwise it
     * returns a new hierarchy under parentId, or a new top-level hierarchy when that parent row
     * does not exist and the class is not at the top level yet. The parent is found by cutting
     * the last 3 characters from oldHierarchy, so every level must be exactly 3 characters wide,
     * e.g. "001002" has parent "001". Any exception is thrown as RuntimeException.
     */
    private String isOldParent(int parentId, String oldHierarchy) {
        Statement stmt = null;
        ResultSet rs = null;
        String parentHierarchy = "";
        String str = "0";
        String sql = "select hierarchy from RoleClassDefine where id=" + parentId;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            if (rs.next()) {
                parentHierarchy = rs.getString(1);
                // Cuts one 3-character level from the old code to get the old parent's code. With
                // oldHierarchy "001002" and a parent row whose hierarchy is "001", the two match
                // and "0" is kept. A parent coded "004" instead gives a new code under 004. A code
                // shorter than 3 characters makes substring throw.
                if (!oldHierarchy.substring(0, oldHierarchy.length() - 3).equals(parentHierarchy)) {
                    str = getChildHierarchy(parentId);
                }
            } else if (oldHierarchy.length() > 3) {
                str = getChildHierarchy(0);
            }
            return str;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }finally{
            
        	ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }

    }

    protected abstract String getUpdateRoleClassSql(String len, String oldHierarchy);

    public int updateRoleClass(RoleClass aRoleClass) {
        String sql = "update RoleClassDefine set parentid=?,name=?,hierarchy=?,resid=? where id=?";
        PreparedStatement ps = null;
        Statement stmt = null;
        int stateCode = 0;
        String oldHierarchy = aRoleClass.getHierarchy();
        try {
            // A RuntimeException from isOldParent or getChildHierarchy lands in the catch below,
            // and the method returns -1 without updating the row.
            String flag = isOldParent(aRoleClass.getParentId(), oldHierarchy);
            if (!"0".equals(flag)) {
                aRoleClass.setHierarchy(flag);
                int len = oldHierarchy.length();
                // When the class moves, the subclass statement is built from the old code and its
                // length (6 for "001002"). It runs first, and orderOneRoleClass then runs with the
                // old and new codes.
                String sqlo = getUpdateRoleClassSql("" + len, oldHierarchy);
                stmt = conn.createStatement();
                stmt.execute(sqlo);
                orderOneRoleClass(oldHierarchy, flag);
            }
            // The row update runs in both cases. It stores the new code when the class moved, and
            // otherwise the code the caller supplied.
            ps = conn.prepareStatement(sql);
            ps.setInt(1, aRoleClass.getParentId());
            ps.setString(2, aRoleClass.getName());
            ps.setString(3, StringTools.ifNull(aRoleClass.getHierarchy()));
            ps.setString(4, StringTools.ifNull(aRoleClass.getResId()));
            ps.setInt(5, aRoleClass.getId());
            ps.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            stateCode = -1;
        }finally{
           
        	ConnectionManager.close(stmt);
        	ConnectionManager.close(ps);
        }
        return stateCode;
    }

    protected abstract String getOrderOneRoleClass(String resHierarchy, String newHierarchy);

    protected void orderOneRoleClass(String resHierarchy, String newHierarchy) {
        Statement stmt = null;
        String sql = getOrderOneRoleClass(resHierarchy, newHierarchy);

        try {
            stmt = conn.createStatement();
            stmt.execute(sql);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Rethrown so that updateRoleClass stops before its row update and returns -1.
            throw new RuntimeException(ex);
        }finally{
            
        	ConnectionManager.close(stmt);
        }
    }

    public PageObjectBean getRoleByAdmin(String roleClassId, int pageNum) {

        int curPageNum = pageNum;
        int curPageSize = DEFAULT_PAGE_SIZE;
        // Only 0 is changed to page 1; negative page numbers are passed on unchanged.
        if (curPageNum == 0) {
            curPageNum = 1;
        }
        return getRoleByAdmin(roleClassId, curPageNum, curPageSize);
    }

    /**
     * 获得属于roleClassId的所有Role(分页)
     * @param roleClassId String
     * @param pageNum int
     * @param pageSize int
     * @return PageObjectBean
     */
    public abstract PageObjectBean getRoleByAdmin(String roleClassId, int pageNum, int pageSize);

    public PageObjectBean getRoleUsersByAdmin(Operator op, String roleId, int pageNum) {

        int curPageNum = pageNum;
        int curPageSize = DEFAULT_PAGE_SIZE;
        // Same page handling as getRoleByAdmin: 0 becomes page 1, and the size is
        // DEFAULT_PAGE_SIZE.
        if (curPageNum == 0) {
            curPageNum = 1;
        }
        return getRoleUsersByAdmin(op, roleId, curPageNum, curPageSize);
    }

    /**
     * Walks from the full code toward the root, cutting 3 characters per step and putting each
     * found name in front. For "001002", the names of "001002" and then "001" give "/<name of
     * 001>/<name of 002 under it>". Levels with no row are skipped, and the loop stops once fewer
     * than 3 characters remain.
     */
    protected String getOrganizeRierarchyName(String hierarchy) {
        String str = "";

        String strTemp = hierarchy;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sql = "select name from Organization where hierarchy=?";
        try {
            stmt = conn.prepareStatement(sql);
            while (strTemp != null && strTemp.length() >= 3) {
                stmt.setString(1, strTemp);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    if (str.equals("")) {
                        str = "/" + rs.getString("name");
                    } else {
                        str = "/" + rs.getString("name") + str;
                    }
                }
                strTemp = strTemp.substring(0, strTemp.length() - 3);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally{
            
        	ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return str;
    }

    /**
     * 获得某个角色下的所有用户
     */
    public abstract PageObjectBean getRoleUsersByAdmin(Operator op, String roleId, int pageNum, int pageSize);

    /**
     * Works like getOrganizeRierarchyName but on roleclassdefine, and stops only at the empty
     * string. A code whose length is not a multiple of 3 leaves a 1- or 2-character remainder;
     * substring then throws, and the names gathered so far are returned.
     */
    protected String getRoleClassName(String hierarchy) {
        String str = "";

        String strTemp = hierarchy;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sql = "select name from roleclassdefine where hierarchy=?";
        try {
            stmt = conn.prepareStatement(sql);
            while (strTemp != null && !"".equals(strTemp)) {
                stmt.setString(1, strTemp);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    if (str.equals("")) {
                        str = "/" + rs.getString("name");
                    } else {
                        str = "/" + rs.getString("name") + str;
                    }
                }
                strTemp = strTemp.substring(0, strTemp.length() - 3);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally{
            
        	ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return str;
    }

    /**
     * Returns null, not an empty array, when the class has no roles or the query fails. The roles
     * come back without a class id, because getRoleFromResultSet does not set one.
     */
    public Role[] getOneRoleClassRole(String roleClassId) {
        Role[] roles = null;
        Vector vec = new Vector();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        String sql = "select b.* from role_roleclassdefine a,roledefine b where a.classid=? and a.roleid=b.roleid";
        try {
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, roleClassId);
            rs = stmt.executeQuery();
            while (rs.next()) {
                vec.add(getRoleFromResultSet(rs));
            }
            if (vec.size() > 0) {
                roles = new Role[vec.size()];
                roles = (Role[]) vec.toArray(roles);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally{
            
        	ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return roles;
    }

    /**
     * Builds a comma list of the linked role ids. Roles 5 and 8 give "5,8", in the form
     * deleteRoleUser splits. A role linked to several of the given classes appears once per link.
     * No links, or an error, gives "".
     */
    private String searchRoleRoleClass(String roleClassId) {
        String roleId = "";
        String[] classIds = null;

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            classIds = splitList(roleClassId);
            stmt = conn.prepareStatement("select roleid from Role_RoleClassDefine where classid in(" + placeholders(classIds.length) + ")");
            setList(stmt, 1, classIds);
            rs = stmt.executeQuery();

            while (rs.next()) {
                if (roleId.equals("")) {
                    roleId = rs.getInt("roleid") + "";
                } else {
                    roleId = roleId + "," + rs.getInt("roleid");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        ConnectionManager.close(rs);
        ConnectionManager.close(stmt);
        return roleId;
    }

    protected abstract String getAddRoleSql();

    protected abstract String getRoleIdSql();

    public int addRole(Role aRole) {
        PreparedStatement ps = null;
        Statement stmt = null;
        ResultSet rs = null;

        int stateCode = 0;
        int roleId = 0;
        try {
            if (null != aRole) {
                stmt = conn.createStatement();
                // The new role id is read before the insert, so the subclass query must return the
                // id that the following insert will receive. If it returns no row, the link is
                // written with role id 0.
                rs = stmt.executeQuery(getRoleIdSql());
                if (rs.next()) {
                    roleId = rs.getInt(1);
                }
                // The subclass insert takes role name, system mark and description as parameters 1
                // to 3.
                ps = conn.prepareStatement(getAddRoleSql());
                ps.setString(1, aRole.getRoleName());
                ps.setString(2, aRole.getSystemMark());
                ps.setString(3, StringTools.ifNull(aRole.getDescription()));
                ps.execute();

                String sql = "insert into Role_RoleClassDefine(classid,roleid) values('" + aRole.getRoleClassId() + "','" + roleId + "')";
                // Running a new statement on stmt closes rs under JDBC rules; rs is no longer
                // needed at this point.
                stmt.execute(sql);
            } else {
                stateCode = -1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            stateCode = -1;
        }finally{
            
        	ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        	ConnectionManager.close(ps);
        }
        return stateCode;
    }

    /**
     * Updates the role row, then moves its class link by deleting the link to oldClassId and
     * inserting one to getRoleClassId. When both ids are equal, the link is deleted and written
     * again.
     */
    public int updateRole(Role aRole, String oldClassId) {
        String sql = "update RoleDefine set rolename=?,systemmark=?,description=? where roleid=?";
        String delRCSql = "delete from Role_RoleClassDefine where classid=? and roleid=" + aRole.getRoleId();
        String insertSql = "insert into Role_RoleClassDefine(classid,roleid) values('" + aRole.getRoleClassId() + "','" + aRole.getRoleId() + "')";
        PreparedStatement ps = null;
        PreparedStatement delPs = null;
        Statement stmt = null;
        int stateCode = 0;
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, aRole.getRoleName());
            ps.setString(2, aRole.getSystemMark());
            ps.setString(3, StringTools.ifNull(aRole.getDescription()));
            ps.setInt(4, aRole.getRoleId());
            ps.execute();
            
            delPs = conn.prepareStatement(delRCSql);
            delPs.setString(1, oldClassId);
            delPs.execute();
            stmt = conn.createStatement();
            stmt.execute(insertSql);

        } catch (Exception ex) {
            stateCode = -1;
            ex.printStackTrace();
        }finally{
            
            ConnectionManager.close(stmt);
            ConnectionManager.close(delPs);
        	ConnectionManager.close(ps);
        }
        return stateCode;
    }

    /**
     * 判断是否为系统角色分类。
     * @param classId String
     * @return boolean
     */
    public boolean isSystemRoleClass(String classId) {
        // Matches the class by id together with a fixed name literal, so a renamed class no longer
        // counts as the system class.
        String sql = "select * from RoleClassDefine where id=? and name='系统角色分类'";
        PreparedStatement stmt = null;
        ResultSet rs = null;

        boolean bo = false;
        try {
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, classId);
            rs = stmt.executeQuery();
            if (rs.next()) {
                bo = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally{
            
         	ConnectionManager.close(stmt);
         	ConnectionManager.close(rs);
        }
        return bo;
    }

    /**
     * Returns 1 on success, -1 on an exception, and 0 for a blank id or when clearing the user
     * assignments fails. This differs from addRole and updateRole, which use 0 for success.
     */
    public int deleteRole(String roleId, String classId) {
        int stateCode = 0;
        if (roleId == null || roleId.equals("")) {
            return stateCode;
        }
        PreparedStatement smt = null;
        try {
            if (deleteRoleUser(roleId,"") == 1) {
                String[] roleIds = splitList(roleId);
                smt = conn.prepareStatement("delete from RoleDefine where roleId in(" + placeholders(roleIds.length) + ")");
                setList(smt, 1, roleIds);
                smt.execute();
                // The first statement is closed here because the variable is reused, and the
                // finally block closes only the last one.
                ConnectionManager.close(smt);
                // Only links to the given classId are removed, so links from the deleted roles to
                // other classes remain.
                smt = conn.prepareStatement("delete from role_roleclassdefine where classid=? and roleid in(" + placeholders(roleIds.length) + ")");
                smt.setString(1, classId);
                setList(smt, 2, roleIds);
                smt.execute();
                stateCode = 1;
            }
        } catch (Exception ex) {
            stateCode = -1;
            ex.printStackTrace();
        }finally{
            
        	ConnectionManager.close(smt);
        }
        return stateCode;
    }

    /**
     * Returns null when no role has the id or when the query fails.
     */
    public Role getRole(String roleId) {
        Role role = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql = "select * from roledefine where roleid=?";
        try {
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, roleId);
            rs = stmt.executeQuery();
            if (rs.next()) {
                role = getRoleFromResultSet(rs);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally{
         	ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return role;
    }

    /**
     * Sets only the role's own columns. The class id must come from elsewhere, as in getAllRoles.
     */
    protected Role getRoleFromResultSet(ResultSet rs) throws Exception {
        Role aRole = new Role();
        aRole.setRoleId(rs.getInt("roleid"));
        aRole.setRoleName(StringTools.ifNull(rs.getString("rolename")));
        aRole.setSystemMark(StringTools.ifNull(rs.getString("systemmark")));
        aRole.setDescription(StringTools.ifNull(rs.getString("description")));
        return aRole;
    }

    /**
     * Returns 1 on success and 0 on failure. A blank roleId returns 1 without deleting, which lets
     * the cascading callers go on when there are no roles.
     */
    public int deleteRoleUser(String roleId,String loginId) {
        int stateCode = 0;
        if (roleId == null || roleId.equals("")) {
            return 1;
        }
        PreparedStatement smt = null;
        try {
            // With login ids, roleId is treated as a single id: it is trimmed, not split. ("5",
            // "a,b") deletes where roleId=? and LoginId in(?,?). Without login ids, every
            // assignment of each listed role is deleted.
            if(loginId!=null && !"".equals(loginId)){
                // 删除指定角色指定人员
                String[] loginIds = splitList(loginId);
                smt = conn.prepareStatement("delete from userroledefine where roleId=? and LoginId in(" + placeholders(loginIds.length) + ")");
                smt.setString(1, roleId.trim());
                setList(smt, 2, loginIds);
            }else{
                // 删除指定角色所有人员
                String[] roleIds = splitList(roleId);
                smt = conn.prepareStatement("delete from userroledefine where roleId in(" + placeholders(roleIds.length) + ")");
                setList(smt, 1, roleIds);
            }
            smt.execute();
            
            stateCode = 1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally{
            
        	ConnectionManager.close(smt);
        }
        return stateCode;
    }

    public int addUserRole(String roleId, String loginId) {
        PreparedStatement stmt = null;
        String sql = "";
        int stateCode = 0;
        try {

            // String.split always gives at least one element, so an empty loginId still adds one
            // row with loginid "". A null loginId throws, giving -1. Entries are not trimmed.
            String[] str = loginId.split(",");
            if (str != null && str.length > 0) {
                sql = "insert into UserRoleDefine (roleid,loginid,SystemMark) values(?,?,'')";
                stmt = conn.prepareStatement(sql);
                for (int i = 0; i < str.length; i++) {
                    stmt.setString(1, roleId);
                    stmt.setString(2, str[i]);
                    // One batched insert per login id, all with the same roleId. Any failure in
                    // the batch returns -1.
                    stmt.addBatch();
                }
                stmt.executeBatch();
            }

        } catch (Exception ex) {
            stateCode = -1;
            ex.printStackTrace();
        }finally{
            
        	ConnectionManager.close(stmt);
        }
        return stateCode;
    }
    /**
     * 用于权限范围管理
     * @param op
     * @param tableAlias String 要加入where部分sql的表别名
     * @return String
     */
    protected String getRangeSql(Operator op,String tableAlias) {
        StringBuffer rangeSql = null;
        if (!op.isHaveAdminRange()) { // 操作者不启动权限范围功能，不加入权限范围SQL串。
            return null;
        } else if (op.isSuperAdminUser() || op.getAdminHierarchy() != null) {
            if (!op.isSuperAdminUser()) { // 普通管理员需加入范围功能。
                rangeSql = new StringBuffer();
                String[] arrTemp = op.getAdminHierarchy();
                for (int i = 0; i < arrTemp.length; i++) {
                    if (rangeSql.length() > 0) {
                        rangeSql.append(" or ");
                    }
                    // With alias "a" and codes {"001", "002005"}, the result is " and(
                    // left(a.hierarchy,3)='001' or  left(a.hierarchy,6)='002005')". A single code
                    // gets only a " and" prefix. An empty array gives null.
                    rangeSql.append(" left("+tableAlias+".hierarchy," + arrTemp[i].length() + ")='" + arrTemp[i] + "'");
                }
                if (rangeSql.length() <= 0) { //有权限范围，通常不可能发生的逻辑。
                    return null;
                } else { // 有权限范围，加入范围筛选内容
                    if (arrTemp.length == 1) {
                        rangeSql.insert(0, " and");
                    } else {
                        rangeSql.insert(0, " and(").append(")");
                    }
                }
            }
        } else { //没有权限范围
            return null;
        }
        // 超级管理员不受范围限制
        return rangeSql == null ? null : rangeSql.toString();
    }

    /**
     * Trims each entry and strips one pair of surrounding single quotes, so " '12' , 7" gives
     * {"12", "7"}. Empty entries in the middle are kept as "", while String.split drops trailing
     * ones: "3,4," gives {"3", "4"}.
     */
    private static String[] splitList(String list) {
        String[] items = list.split(",");
        for (int i = 0; i < items.length; i++) {
            String item = items[i].trim();
            if (item.length() >= 2 && item.startsWith("'") && item.endsWith("'")) {
                item = item.substring(1, item.length() - 1);
            }
            items[i] = item;
        }
        return items;
    }

    /**
     * Produces count question marks separated by commas: 3 gives "?,?,?" and 0 gives "".
     */
    private static String placeholders(int count) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.toString();
    }

    /**
     * Binds the items as strings from index onward and returns the next free index. Index 2 with
     * three items binds 2, 3 and 4 and returns 5.
     */
    private static int setList(PreparedStatement ps, int index, String[] items) throws SQLException {
        for (int i = 0; i < items.length; i++) {
            ps.setString(index++, items[i]);
        }
        return index;
    }
}
