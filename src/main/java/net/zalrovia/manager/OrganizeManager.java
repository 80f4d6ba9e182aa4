/*
 * Stores and rearranges a tree of organizations, and the users attached to them, through JDBC on
 * the inherited connection `conn`. Each node's position is a hierarchy string whose last three
 * characters are its own segment, so cutting three characters off gives the parent's hierarchy. A
 * subclass for a specific database is loaded by reflection and supplies the SQL that needs dialect
 * features through the abstract hooks. The connection must be set on an instance before any call,
 * as `main` does. Most methods print the exception and return -1, null or a partial result, but
 * `isExistUser`, `isExist` and `orderOneOrganize` rethrow it as a RuntimeException.
 */
package net.zalrovia.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import net.zalrovia.eo.Organize;
import net.zalrovia.eo.User;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_UserConstant;
import net.sylaria.common.Operator;
import net.sylaria.util.StringTools;

/**
 * Only statements and result sets are closed here; the shared connection stays open for later
 * calls.
 */
public abstract class OrganizeManager extends A_DbManager {
  public OrganizeManager() {
  }

  /**
   * Passing null makes the factory fall back to DEFAULT_DATABASE.
   */
  public static OrganizeManager getInstance() {
    return getInstance(null);
  }

  /**
   * Returns true when at least one SystemUser row has this OrganizeId. A non-null id is
   * lower-cased and passed through checkKeyword before the query, and a null id skips that check.
   * Any exception from the check or the query becomes a RuntimeException.
   */
  public boolean isExistUser(String organizeId) {
    String sql = "select * from SystemUser where OrganizeId=?";
    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean ok = false;
    try {
      if (organizeId != null) {
        checkKeyword(organizeId.toLowerCase());
      }
      stmt = conn.prepareStatement(sql);
      stmt.setString(1, organizeId);
      rs = stmt.executeQuery();
      if (rs.next()) {
        ok = true;
      }
    }
    catch (Exception ex) {
      ok = false;
      ex.printStackTrace();
      throw new RuntimeException(ex);

    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(stmt);
    }
    return ok;
  }

  /**
   * Same existence test against the organization table, but with no keyword check.
   */
  public boolean isExist( String organizeId) {
    String sql = "select * from organization where OrganizeId=?";
    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean ok = false;
    try {
      stmt = conn.prepareStatement(sql);
      stmt.setString(1, organizeId);
      rs = stmt.executeQuery();
      if (rs.next()) {
        ok = true;
      }
    }
    catch (Exception ex) {
      ok = false;
      ex.printStackTrace();
      throw new RuntimeException(ex);
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(stmt);
    }
    return ok;
  }

  /**
   * Builds the class name from the database type, so "x" loads
   * net.zalrovia.manager.x.OrganizeManager. It returns null if the class is missing, is not a
   * subclass or cannot be created. The new instance has no connection yet.
   */
  public static OrganizeManager getInstance(String db_Type) {
    OrganizeManager om = null;
    String pkName = db_Type;
    try {
      if (pkName == null) {
        pkName = DEFAULT_DATABASE;
      }
      om = (OrganizeManager) Class.forName("net.zalrovia.manager." + pkName +
                                           ".OrganizeManager").newInstance();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return om;
  }

/**
 * Description 获得当前组织的子节点的hierarchy
 */
  private String getChildHierarchy(int orgId) {
    // For the root (id -1 or 0), the first row of the root query gives the largest top-level
    // hierarchy and currentNode stays null. For other ids, the first row is the node's own
    // hierarchy and the second row is its largest child. StringTools.getHierarchy turns that pair
    // into the next free child hierarchy.
    String sql = null;
    Statement smt = null;
    ResultSet rs = null;
    String currentNode = null;
    String maxChildNode = null;
    int errorCode = 0;

    try {
      if (orgId == -1 || orgId == 0) {
        sql = getChildHierarchySql1();
        smt = conn.createStatement();
        rs = smt.executeQuery(sql);
        if (rs.next()) {
          maxChildNode = rs.getString(1);
        }
      }
      else {
        sql = getChildHierarchySql(orgId);
        smt = conn.createStatement();
        rs = smt.executeQuery(sql);
        if (rs.next()) {
          currentNode = rs.getString(1);
          // A row whose hierarchy is null counts as a deleted organization and makes the method
          // return null. An empty result instead passes (null, null) to getHierarchy.
          if (currentNode == null) {
            throw new Exception("该组织已经不存在");
          }
        }
        // The subclass query must return the node row before the max-child row, because rows are
        // read by position.
        if (rs.next()) {
          maxChildNode = rs.getString(1);
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      errorCode = -1;
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    // errorCode separates a failed lookup, which gives null, from a lookup that merely found no
    // children.
    return errorCode == 0 ?
        StringTools.getHierarchy(currentNode, maxChildNode) : null;
  }

  /**
   * The query's first column must hold the node's hierarchy in row one and its largest child
   * hierarchy in row two.
   */
  protected abstract String getChildHierarchySql(int orgId);

  /**
   * The first column of the first row must hold the largest top-level hierarchy.
   */
  protected abstract String getChildHierarchySql1();

  /**
   * Description 增加一个组织
   */
  public int addOrganize(Organize org) {
    PreparedStatement ps = null;
    String hierarchy = null;
    int stateCode = 0;
    try {
      hierarchy = getChildHierarchy(org.getParentId());
      if(hierarchy != null){
        org.setHierarchy(hierarchy);
        // The subclass INSERT must take ten placeholders in exactly the order bound below.
        ps = conn.prepareStatement(getAddOrganizeSql());
        ps.setInt(1, org.getParentId());
        ps.setString(2,StringTools.ifNull(org.getName()));
        ps.setString(3,StringTools.ifNull(org.getHierarchy()));
        ps.setInt(4,(org.getType()));
        ps.setString(5,StringTools.ifNull(org.getPrincipal()));
        ps.setString(6,StringTools.ifNull(org.getLinkman()));
        ps.setString(7,StringTools.ifNull(org.getContact()));
        ps.setString(8,StringTools.ifNull(org.getAddress()));
        ps.setString(9,StringTools.ifNull(org.getOrganLevel()));
        ps.setString(10,StringTools.ifNull(org.getDescription()));

        ps.execute();
      }
      else{
        stateCode = -1;
      }

    }
    catch (Exception ex) {
      ex.printStackTrace();
      stateCode = -1;
      return stateCode;
    }
    finally {
      ConnectionManager.close(ps);
    }
    return stateCode;

  }

  protected abstract String getAddOrganizeSql();
  /**
   * Receives the old hierarchy's length as a string together with the old hierarchy, so
   * descendants can have their prefix rewritten.
   */
  protected abstract String getUpdateOrganizationSql(String len,String oldHierarchy);

  public abstract Map getOrganizeFullName(String organizeId);

  /**
   * Description 修改组织
   */
  public int updateOrganize(Organize org) {
    final String sql =
        "update Organization set parentId=?,name=?,hierarchy=?,type=?,principal=?,linkman=?,contact=?,address=?,organLevel=?,description=? where OrganizeId=?";
    PreparedStatement ps = null;
    Statement stmt = null;
    int stateCode = 0;
    // Captured before setHierarchy overwrites it, so the caller's object must still carry the
    // stored hierarchy. A null value fails at length() and returns -1.
    String oldHierarchy = org.getHierarchy();
    try {
      //1.修改前比较所属组织
      String flag = isOldParent(org.getParentId(), oldHierarchy);
      if (flag == null) {
        stateCode = -1;
        return stateCode;
      }
      if (!"0".equals(flag)) {
        org.setHierarchy(flag);
        //如果改变了所属组织,改变此记录的子结点的层次关系
        int len = oldHierarchy.length();
        String sqlo = getUpdateOrganizationSql("" + len,oldHierarchy);
        stmt = conn.createStatement();
        stmt.execute(sqlo);
        //更改此记录的层次关系
        orderOneOrganize(oldHierarchy, flag);
      }
      //2.修改自己的属性
      ps = conn.prepareStatement(sql);

      ps.setInt(1,org.getParentId());
      ps.setString(2,StringTools.ifNull(org.getName()));
      ps.setString(3,(org.getHierarchy()));
      ps.setInt(4,(org.getType()));
      ps.setString(5,StringTools.ifNull(org.getPrincipal()));
      ps.setString(6,StringTools.ifNull(org.getLinkman()));
      ps.setString(7,StringTools.ifNull(org.getContact()));
      ps.setString(8,StringTools.ifNull(org.getAddress()));
      ps.setString(9,StringTools.ifNull(org.getOrganLevel()));
      ps.setString(10,StringTools.ifNull(org.getDescription()));
      ps.setInt(11,org.getOrganizeId()); //update where clause

      ps.execute();
    }
    catch (Exception ex) {
      ex.printStackTrace();
      stateCode = -1;
      return stateCode;
    }
    finally {
      ConnectionManager.close(stmt);
      ConnectionManager.close(ps);
    }
    return stateCode;
  }

  /**
   * Compares the proposed parent's hierarchy with the old hierarchy minus its last three
   * characters. With old "001002", a parent at "001" returns "0", while a parent at "003" returns
   * a fresh child hierarchy under "003". An old value shorter than three characters throws and
   * yields null.
   */
  private String isOldParent(int parentId, String oldHierarchy) {
    Statement stmt = null;
    ResultSet rs = null;
    String parentHierarchy = "";
    String str = "0";
    String sql = "select hierarchy from Organization where OrganizeId=" +
        parentId;
    try {
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      if (rs.next()) { //返回的是newHierarchy
        parentHierarchy = rs.getString(1);
        if (!oldHierarchy.substring(0, oldHierarchy.length() - 3).equals(
            parentHierarchy)) {
          str = getChildHierarchy(parentId);
        }
      }
      else if (oldHierarchy.length() > 3) {
        str = getChildHierarchy(0);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(stmt);
    }
    return str;

  }

  /**
   * Description 删除一个组织
   */
  public int deleteOrganize(int orgId) {
    Statement smt = null;
    int stateCode = 0;
    try {
      smt = conn.createStatement();
      smt.execute("delete from SystemUser where Organizeid=" + orgId);
      smt.execute("delete from Organization where OrganizeId=" + orgId);
    }
    catch (Exception ex) {
      ex.printStackTrace();
      stateCode = -1;
      return stateCode;
    }
    finally {
      ConnectionManager.close(smt);
    }
    return stateCode;
  }

  /**
   * Description 搜索一个父ID下的组织
   */
  public Organize[] searchSubOrganizeById(int id) {
    Statement stmt = null;
    ResultSet rs = null;
    Organize[] orgs = null;
    String sql = "select * from Organization where parentId=" + id +
        " order by hierarchy";
    Vector vec = new Vector();
    try {
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      while (rs.next()) {
        vec.add(getOrgInfoFromResultSet(rs));
      }
      if (vec.size() > 0) {
        orgs = new Organize[vec.size()];
        orgs = (Organize[]) vec.toArray(orgs);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return orgs;
    }
    finally {
      ConnectionManager.close(stmt);
      ConnectionManager.close(rs);
    }
    return orgs;
  }


  protected abstract String getOrderOrganizeUpdateSql(String len,String str);

  /*排序同一级的组织org是一个表示排序结果的数组,和排序前同级的组织结果相等*/
  public int orderOrganize(String[] org) {
    int statCode = 0;
    Statement stmt = null;
    String sql = "";
    String pStr = "";
    String currentOrder = "";
    try {
      if (org != null) {
        int len = org[0].length();
        // Top-level siblings have length 3 and keep an empty prefix.
        if (len > 3) {
          pStr = org[0].substring(0, len - 3);
        }
        String strHierarchy = StringTools.getStringArr(org);
        sql = getOrderOrganizeUpdateSql(len + "", strHierarchy);
        stmt = conn.createStatement();
        stmt.execute(sql);

        for (int i = 0; i < org.length; i++) {
          // currentOrder feeds each result into the next call, so segments are generated in
          // sequence.
          currentOrder = StringTools.getNextOrder(currentOrder, i + 1);
          orderOneOrganize(org[i], pStr + currentOrder);
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      statCode = -1;
      return statCode;
    }
    finally {
      ConnectionManager.close(stmt);
    }
    return statCode;
  }

  protected abstract String getOrderOneOrganizeSql(String resHierarchy,String newHierarchy);

  /**
   * Runs the subclass SQL that replaces resHierarchy with newHierarchy. Failures are rethrown, and
   * the catch blocks in updateOrganize and orderOrganize then turn them into -1.
   */
  protected void orderOneOrganize(String resHierarchy, String newHierarchy) {
    Statement stmt = null;
    String sql = getOrderOneOrganizeSql(resHierarchy,newHierarchy);

    try {
      stmt = conn.createStatement();
      stmt.execute(sql);
    }
    catch (Exception ex) {
      ex.printStackTrace();
      throw new RuntimeException(ex);
    }
    finally {
      ConnectionManager.close(stmt);
    }
  }

  /**
   * Joins the role's login ids as quoted literals; rows "a" and "o'b" give 'a','o''b'. The result
   * is "" when the role has no users. On error it returns whatever was built so far.
   */
  private String getRoleUserStr(String roleId) {
    String loginId = "";
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sql = "select loginId from userroledefine where roleid=?";
    try {
      stmt = conn.prepareStatement(sql);
      stmt.setString(1, roleId);
      rs = stmt.executeQuery();
      while (rs.next()) {
        if ("".equals(loginId)) {
          loginId = quoteLiteral(rs.getString("loginId"));
        }
        else {
          loginId += "," + quoteLiteral(rs.getString("loginId"));
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return loginId;
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(stmt);
    }
    return loginId;
  }

  /**
   * Doubles embedded single quotes and wraps the value in quotes. A null value becomes the text
   * null via String.valueOf.
   */
  private static String quoteLiteral(String value) {
    return "'" + String.valueOf(value).replace("'", "''") + "'";
  }

  /**
   * Lists the organization's users who are not already in roleId. The login list is spliced into
   * NOT IN because its length varies, while orgId is bound as a parameter. Returns null when
   * nothing matches.
   */
  public User[] getOneOrgUser(String orgId, String roleId) {
    User[] users = null;
    User user = null;
    Vector vec = new Vector();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sql = "";
    String loginId = "";
    try {
        loginId = getRoleUserStr(roleId);

      // An empty list would make "not in()" invalid, so the filter is dropped instead.
      if ("".equals(loginId)) {
        sql =
            "select loginId,Name,userType from systemuser where  Organizeid=?";
      }
      else {
        sql =
            "select loginId,Name,userType from systemuser where  Organizeid=?" +
            " and loginId not in(" + loginId + ")";
      }
      stmt = conn.prepareStatement(sql);
      stmt.setString(1, orgId);
      rs = stmt.executeQuery();
      while (rs.next()) {
        user = new User();
        user.setLoginid(rs.getString("loginId"));
        user.setName(rs.getString("Name"));
        // userType -1 is labelled as an anonymous user; every other type is labelled as an
        // ordinary user.
        if(rs.getInt("userType") == -1){
          user.setDescription("匿名用户");
        }else{
          user.setDescription("普通用户");
        }

        vec.add(user);
      }
      if (vec.size() > 0) {
        users = new User[vec.size()];
        users = (User[])vec.toArray(users);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return users;
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(stmt);
    }
    return users;
  }


  /**
   * Collects whatever rows the subclass query returns for id, or null when there are none.
   */
  public Organize[] searchOrganizeId(int id) {
    Statement stmt = null;
    ResultSet rs = null;
    String sql = "";
    Organize [] orgs = null;
    Vector vec = new Vector();
    try {
      sql = getSearchOrganizeIdSql(id);

      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      while (rs.next()) {
        vec.add(getOrgInfoFromResultSet(rs));
      }

      if (vec.size() > 0) {
        orgs = new Organize[vec.size()];
        orgs = (Organize [])vec.toArray(orgs);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return orgs;
    }
    finally {
      ConnectionManager.close(stmt);
      ConnectionManager.close(rs);
    }
    return orgs;
  }

  protected abstract String getSearchOrganizeIdSql(int id);


  /**
   * Description 得到一个组织的基本信息
   */
  public Organize getOrganize(int orgId) {
    Organize org = null;
    Statement smt = null;
    ResultSet rs = null;
    try {
      smt = conn.createStatement();
      rs = smt.executeQuery(
          "select * from Organization where OrganizeId=" + orgId);
      if (rs.next()) {
        org = getOrgInfoFromResultSet(rs);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return org;
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return org;
  }

  /**
   * 如果op为空，返回空的TreeMap。
   */
  public TreeMap geAdminRangeOrg(Operator op) {
    String sql = null;
    Statement smt = null;
    ResultSet rs = null;
    TreeMap orgMap = new TreeMap();

    if (op != null
        && op.getUserType() != I_UserConstant.SUPER_USER
        && (op.getUserType()  & I_UserConstant.ADMIN_USER) == I_UserConstant.ADMIN_USER
        && (op.getAdminRange() == null || op.getAdminRange().equals(""))) {
      if(op != null && !op.isHaveAdminRange()){
        return null;
      }
    }

    try {
      if (op != null) {
        smt = conn.createStatement();
        rs = smt.executeQuery(geAdminRangeSql(op));
        while (rs.next()) {
          Organize org = getOrgInfoFromResultSet(rs);
          if(!orgMap.containsKey(org.getHierarchy())){
            orgMap.put(org.getHierarchy(), org);
          }
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return orgMap;
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return orgMap;

  }
  /**
   * Keys the map by OrganizeId as a string. Any operator without the admin-range flag gets null,
   * whatever its user type.
   */
  public Map geAdminRangeOrg1(Operator op) {
    String sql = null;
    Statement smt = null;
    ResultSet rs = null;
    Map orgMap = new HashMap();

    if(op != null && !op.isHaveAdminRange()){
      return null;
    }

    try {
      if (op != null) {
        smt = conn.createStatement();
        rs = smt.executeQuery(geAdminRangeSql(op));
        while (rs.next()) {
          Organize org = getOrgInfoFromResultSet(rs);
          if(!orgMap.containsKey(org.getHierarchy())){
            orgMap.put(org.getOrganizeId() + "", org);
          }
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return orgMap;
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return orgMap;
  }

  /**
   * Builds one placeholder per comma-separated id, so "3, 7" gives in(?,?) bound to "3" and "7".
   * Returns null for null or empty input, no matches, or an error, since an error leaves the list
   * empty. Result order is whatever the database returns.
   */
  public String[] getOrgHierarchy(String orgIds){
    String sql = null;
    PreparedStatement smt = null;
    ResultSet rs = null;
    ArrayList list = null;
    String []orgHierarchy = null ;

    if(orgIds == null || orgIds.equals(""))return null;
    String[] ids = orgIds.split(",");
    StringBuffer placeholders = new StringBuffer();
    for (int i = 0; i < ids.length; i++) {
      placeholders.append(i == 0 ? "?" : ",?");
    }
    sql = "select hierarchy from Organization where OrganizeId in(" + placeholders + ")";
    list = new  ArrayList();
    try {
      smt = conn.prepareStatement(sql);
      for (int i = 0; i < ids.length; i++) {
        smt.setString(i + 1, ids[i].trim());
      }
      rs = smt.executeQuery();
      while (rs.next()) {
        list.add(rs.getString("hierarchy"));
      }

    }catch(Exception ex){
      ex.printStackTrace();
    }finally{
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    if(list.size() > 0){
      orgHierarchy = new String[list.size()];
      orgHierarchy = (String[])list.toArray(orgHierarchy);
    }
    return orgHierarchy;
  }

  protected abstract String geAdminRangeSql(Operator op);

  /**
   * True if the subclass query returns any row, and false on error.
   */
  public boolean isInAdminRange(int orgId, Operator op) {
    boolean isInRange = false;
    Statement smt = null;
    ResultSet rs = null;
    try {
      smt = conn.createStatement();
      rs = smt.executeQuery(getIsInAdminRangeSql(orgId,op));
      if (rs.next()) {
        isInRange = true;
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return isInRange;
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return isInRange;
  }

  protected abstract String getIsInAdminRangeSql(int orgId, Operator op);

  /**
   * Returns null when orgId lies outside the operator's range. Id 0 returns every organization
   * ordered by hierarchy, and other ids use the subclass query.
   */
  public Organize[] getChildren(int orgId , Operator op){
    String sql = null;
    Statement smt = null;
    ResultSet rs = null;
    Organize[] orgs = null;
    ArrayList orgList = new ArrayList();

    boolean isInRange = isInAdminRange(orgId, op);
    if(!isInRange)return null;

    try{
      if(orgId == 0){
        sql = "select * from Organization order by Hierarchy";
      }else{
        sql =  getChildrenSql(orgId);
      }
      smt = conn.createStatement();
      rs = smt.executeQuery(sql);
      while (rs.next()) {
        orgList.add(getOrgInfoFromResultSet(rs));
      }
      if(orgList.size() > 0){
        orgs = new Organize[orgList.size()];
        orgs = (Organize [])orgList.toArray(orgs);
      }
    }catch(Exception ex){
      ex.printStackTrace();
      return orgs;
    }finally{
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return orgs;
  }
  protected abstract String getChildrenSql(int orgId);

  /**
   * Maps the row at the current cursor, so the caller must have called next(). Every query feeding
   * this method must select all these columns; string columns are passed through ifNull.
   */
  protected Organize getOrgInfoFromResultSet(ResultSet rs) throws Exception {
    Organize org = new Organize();
    org.setOrganizeId(rs.getInt("OrganizeId"));
    org.setParentId(rs.getInt("ParentId"));
    org.setName(StringTools.ifNull(rs.getString("Name")));
    org.setHierarchy(StringTools.ifNull(rs.getString("Hierarchy")));
    org.setType(rs.getInt("Type"));
    org.setPrincipal(StringTools.ifNull(rs.getString("Principal")));
    org.setLinkman(StringTools.ifNull(rs.getString("LinkMan")));
    org.setContact(StringTools.ifNull(rs.getString("Contact")));
    org.setAddress(StringTools.ifNull(rs.getString("Address")));
    org.setOrganLevel(StringTools.ifNull(rs.getString("OrganLevel")));
    org.setDescription(StringTools.ifNull(rs.getString("Description")));
    return org;
  }

  /**
   * Inserts a sample organization under parent 11 on the default database. The "hierarchy" value
   * set here is replaced by addOrganize.
   */
  public static void main(String[] agrs) throws Exception {
    OrganizeManager um = OrganizeManager.getInstance();
    um.setConnection(ConnectionManager.getInstance().getConnection());
    Organize org = new Organize();
    org.setAddress("111");
     org.setParentId(11);
     org.setName("name");
     org.setHierarchy("hierarchy");
     org.setType(1);
     org.setPrincipal("principal");
     org.setLinkman("linkman");
    org.setContact("contact");
    org.setAddress("address");
     org.setOrganLevel("organLevel");
     org.setDescription("description");
    um.addOrganize(org);

  }

}
