/*
 * Keeps a tree of resources in the ResourceDefine table, plus the right types of each resource in
 * ResRightTypeDefine, all through the inherited shared connection conn. The tree lives in a
 * hierarchy string: its last three characters place a node among its siblings, so a parent's
 * hierarchy is the child's with three characters removed. Adding, moving and reordering nodes all
 * derive or rewrite these strings. SQL that varies by database comes from abstract methods a
 * subclass supplies, and getInstance picks that subclass by package name. Most methods print
 * exceptions and return null, an empty result or -1, and only main commits.
 */
package net.zalrovia.manager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.TreeMap;
import java.util.Vector;

import net.zalrovia.eo.ItemExtesion;
import net.zalrovia.eo.Resource;
import net.zalrovia.eo.ResourceRightType;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;

/**
 * 资源管理的抽象类，具体数据库的实现位于 net.zalrovia.manager.[数据库类型] 包中
 */
public abstract class ResourceManager extends A_DbManager {
  /**
   * Passes null so that the DEFAULT_DATABASE package is chosen.
   */
  public static ResourceManager getInstance() {
    return getInstance(null);
  }

  public static ResourceManager getInstance(String db_Type) {
    ResourceManager rm = null;

    String pkName = db_Type;
    try {
      if (pkName == null)
        pkName = DEFAULT_DATABASE;
      // For a type such as "oracle" this loads net.zalrovia.manager.oracle.ResourceManager, which
      // needs a public no-argument constructor; a missing class, a wrong type or a constructor
      // failure all end in the IllegalStateException below, so the method never returns null.
      rm = (ResourceManager) Class.forName("net.zalrovia.manager." + pkName + ".ResourceManager").
          newInstance();
    }
    catch (Exception ex) {
      throw new IllegalStateException("Cannot create ResourceManager for database type: " + pkName, ex);
    }
    return rm;
  }

  /**
   * 获取全部资源
   * @return TreeMap
   */
  public TreeMap getAllResource() {
    // A null id and a null user add no filter, so every row is read.
    return getResourceById(null, null);
  }

  /**
   * 根据资源所属系统的id获得系统的资源树
   * @param id String
   * @param userId String
   * @return TreeMap
   */
  public TreeMap getResourceById(String id, String userId) {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    TreeMap resourceMap = new TreeMap();
    StringBuffer sqlBuf = new StringBuffer();
    Resource rc = null;

    // The parse happens outside the try, so an id that is not a number throws
    // NumberFormatException to the caller.
    if (id != null)
      sqlBuf.append(getSearchResourceByIdSql(Integer.parseInt(id)));
    else
      sqlBuf.append("select * from ResourceDefine a");

    if (userId != null) {
      // The search is case-sensitive: " and" is chosen only if the subclass SQL contains a
      // lowercase " where " with spaces around it.
      sqlBuf.append(sqlBuf.indexOf(" where ") != -1 ? " and" : " where");
      // Relies on the table carrying the alias a, both in the default query and in
      // getSearchResourceByIdSql.
      sqlBuf.append(" a.Creator=?");
    }

    try {
      stmt = conn.prepareStatement(sqlBuf.toString());
      if (userId != null)
        stmt.setString(1, userId);
      rs = stmt.executeQuery();
      while (rs.next()) {
        rc = getResourceFromResultSet(rs);
        // When two rows share a hierarchy, only the first one read is kept.
        if (!resourceMap.containsKey(rc.getHierarchy()))
          resourceMap.put(rc.getHierarchy(), rc);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(stmt);
    }
    return resourceMap;
  }

  /**
   * Builds a slash path of names from the top down to resId by cutting three characters off the
   * hierarchy each round. For example, "001002" looks up name B and then "001" looks up name A,
   * giving "/A/B". An unknown id gives "", and a level with no matching row is skipped.
   */
  protected String getResourceRierarchyName(String resId) {
    String str = "";
    String strTemp = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sql = "";
    try {
      stmt = conn.prepareStatement("select hierarchy from resourcedefine where id=?");
      stmt.setString(1, resId);
      rs = stmt.executeQuery();
      if (rs.next())
        strTemp = rs.getString(1);
      // The first statement is closed and nulled here so that finally closes only the name query.
      ConnectionManager.close(rs);
      rs = null;
      ConnectionManager.close(stmt);
      stmt = null;
      sql = "select name from resourcedefine where hierarchy=?";
      stmt = conn.prepareStatement(sql);
      // A hierarchy whose length is not a multiple of three ends with substring throwing, which is
      // caught, and the path built so far is returned.
      while (strTemp != null && !"".equals(strTemp)) {
        stmt.setString(1, strTemp);
        rs = stmt.executeQuery();
        if (rs.next()) {
          // The deepest name is found first, so each later name is put in front.
          if (str.equals(""))
            str = "/" + rs.getString("name");
          else
            str = "/" + rs.getString("name") + str;
        }
        strTemp = strTemp.substring(0, strTemp.length() - 3);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(stmt);
    }
    return str;
  }

  /**
   * Works out the hierarchy for a new child of resId by handing the parent's hierarchy and the
   * largest existing child hierarchy to StringTools.getHierarchy. Both values may be null.
   */
  private String getChildHierarchy(int resId) {
    String sql = null;
    Statement smt = null;
    ResultSet rs = null;
    String currentNode = null;
    String maxChildNode = null;
    try {
      // Both 0 and -1 mean the top level; only the largest top-level hierarchy is read, and
      // currentNode stays null.
      if (resId == -1 || resId == 0) {
        sql = getChildHierarchySql1();
        smt = conn.createStatement();
        rs = smt.executeQuery(sql);
        if (rs.next()) {
          maxChildNode = rs.getString(1);

        }
      }
      else {
        // The subclass query is read as two rows: the parent's hierarchy first, then the largest
        // child hierarchy.
        sql = getChildHierarchySql(resId);
        smt = conn.createStatement();
        rs = smt.executeQuery(sql);
        if (rs.next()) {
          currentNode = rs.getString(1);
          if (currentNode == null)
            throw new Exception("该资源已经不存在");
        }

        if (rs.next()) {
          maxChildNode = rs.getString(1);
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      // Rethrown so that addResource and isOldParent stop rather than go on without a hierarchy.
      throw new RuntimeException(ex);
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return StringTools.getHierarchy(currentNode, maxChildNode);

  }

  /**
   * getChildHierarchy reads column 1 of up to two rows from this SQL: the parent's hierarchy, then
   * its largest child hierarchy.
   */
  protected abstract String getChildHierarchySql(int resId);

  /**
   * Must hold 11 placeholders in the order addResource(Resource) binds them, from parentId to
   * description. No id is bound, so this SQL must supply the id itself.
   */
  protected abstract String getAddResourceSql();

  /**
   * Column 1 of the first row is read as the largest top-level hierarchy.
   */
  protected abstract String getChildHierarchySql1();

  /**
   * getId reads an int from column 1 of the first row.
   */
  protected abstract String getSqlOfId();

  // 取一个最大的id
  public int getId() {
    Statement stmt = null;
    ResultSet rs = null;
    int id = 0;

    try {
      stmt = conn.createStatement();
      rs = stmt.executeQuery(getSqlOfId());
      if (rs.next()) {
        id = rs.getInt(1);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(stmt);
    }
    return id;
  }

  /**
   * Inserts a row with an id the caller chooses; main uses it for bulk import. Creator is fixed to
   * "import" and SystemMark to "app". Returns 0 on success and -1 if getting the hierarchy or the
   * insert fails.
   */
  public int addResource(int id, int parentId, String name, String url) {
    PreparedStatement ps = null;
    String hierarchy = null;
    int stateCode = 0;
    String sql = "Insert into ResourceDefine (Id,parentId,name,hierarchy,url,Creator,CreateTime,SystemMark) values(?,?,?,?,?,?,?,?)";

    try {
      hierarchy = getChildHierarchy(parentId);
      ps = conn.prepareStatement(sql);

      ps.setInt(1, id);
      ps.setInt(2, parentId);
      ps.setString(3, name);
      ps.setString(4, hierarchy);
      ps.setString(5, url);
      ps.setString(6, "import");
      ps.setTimestamp(7, StringTools.getCurrentSqlTime());
      ps.setString(8, "app");

      ps.execute();
    }
    catch (Exception ex) {
      stateCode = -1;
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(ps);
    }
    return stateCode;
  }

  /**
   * 添加资源
   * @param res Resource
   * @return int
   */
  public int addResource(Resource res) {

    PreparedStatement ps = null;
    String hierarchy = null;
    int stateCode = 0;
    int id = 0;

    try {
      // A null res throws here and is caught, which returns -1.
      hierarchy = getChildHierarchy(res.getParentId());

      if (res != null) {
        // Read before the insert; this value is the resource id given to addGeneralResourceRight.
        id = getId();

        res.setHierarchy(hierarchy);
        ps = conn.prepareStatement(getAddResourceSql());

        ps.setInt(1, res.getParentId());
        ps.setString(2, res.getName());
        ps.setString(3, StringTools.ifNull(res.getHierarchy()));
        ps.setString(4, StringTools.ifNull(res.getUrl()));
        ps.setString(5, StringTools.ifNull(res.getResourceIcon()));
        ps.setInt(6, res.getAccessMethod());
        ps.setString(7, StringTools.ifNull(res.getCreator()));
        ps.setTimestamp(8, StringTools.getCurrentSqlTime());
        ps.setString(9, StringTools.ifNull(res.getSystemMark()));
        ps.setInt(10, res.getIsApp());
        ps.setString(11, StringTools.ifNull(res.getDescription()));

        ps.execute();
        // Only a system mark of "1" copies the general rights. A failure there is only printed and
        // does not change stateCode.
        if (res.getSystemMark() != null && res.getSystemMark().equals("1")) {
          addGeneralResourceRight(id);
        }
      }
      else
        stateCode = -1;

    }
    catch (Exception ex) {
      stateCode = -1;
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(ps);
    }
    return stateCode;
  }

  /**
   * 把数据库中所有分级授权操作添加到该资源中
   * @param resId int
   */
  private void addGeneralResourceRight(int resId) {
    // Copies each row of generalrighttypedefine into resrighttypedefine for resId. The row's id
    // becomes the SequenceId, and SystemMark and CreatMethod are the literal '0'. All inserts go
    // in one batch, so an empty source table inserts nothing, and errors are only printed.
    String sqlQuery = "select id,rightname,rightbit,rightclass from generalrighttypedefine";
    Statement stmt = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sqlQuery);
      stmt.clearBatch();
      ps = conn.prepareStatement("insert into resrighttypedefine" +
                      "(ResourceId,SystemMark,SequenceId,RightName,RightBit,CreatMethod,RightClass)" +
                      " values(?,'0',?,?,?,'0',?)");
      while (rs.next()) {
        ps.setInt(1, resId);
        ps.setInt(2, rs.getInt("id"));
        ps.setString(3, rs.getString("rightname"));
        ps.setInt(4, rs.getInt("rightbit"));
        ps.setInt(5, rs.getInt("rightclass"));
        ps.addBatch();
      }
      ps.executeBatch();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(ps);
      ConnectionManager.close(stmt);
    }
  }

  /**
   * Receives the length of the old hierarchy as a string, for example "6" for "001002", plus the
   * old hierarchy itself. updateResource runs it before orderOneResource when the parent changes.
   */
  protected abstract String getUpdateResourceSql(String lengthStr, String oldHierarchy);

  /**
   * 判断要修改的资源的父节点是否改变，未改变时返回"0"；改变时生成新的hierarchy
   */
  private String isOldParent(int parentId, String oldHierarchy) {
    // Compares the old hierarchy minus its last three characters with the parent's hierarchy. With
    // old "001002", a parent "001" gives "0", while a parent "003" gives a new child hierarchy
    // under 003. When no parent row exists, an old hierarchy longer than three gets a new
    // top-level value, while a top-level one stays "0".
    Statement stmt = null;
    ResultSet rs = null;
    String parentHierarchy = "";
    String str = "0";

    String sql = "select hierarchy from resourcedefine where id=" + parentId;

    try {
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      if (rs.next()) {
        parentHierarchy = rs.getString(1);
        if (!oldHierarchy.substring(0, oldHierarchy.length() - 3).equals(parentHierarchy))
          str = getChildHierarchy(parentId);
      }
      else if (oldHierarchy.length() > 3)
        str = getChildHierarchy(0);
    }
    catch (Exception ex) {
      ex.printStackTrace();
      // A null or too-short oldHierarchy also lands here, so updateResource returns -1.
      throw new RuntimeException(ex);
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(stmt);
    }
    return str;
  }

  /**
   * 根据输入参数更新资源
   * @param res Resource
   * @return int
   */
  public int updateResource(Resource res) {
    PreparedStatement ps = null;
    Statement stmt = null;
    int stateCode = 0;
    String sql =
        "update resourcedefine set parentId=?, name=?,hierarchy=?,url=?,ResourceIcon=?,"
        + "AccessMethod=?,SystemMark=?,isApp=?,Description=? where Id=? ";

    try {
      if (res != null) {
        String oldHierarchy = res.getHierarchy();
        String flag = isOldParent(res.getParentId(), oldHierarchy);
        // "0" means the parent is unchanged, so only the row's own fields are written.
        if (!"0".equals(flag)) {
          res.setHierarchy(flag);
          int len = oldHierarchy.length();
          String sqlo = getUpdateResourceSql(len + "", oldHierarchy);
          stmt = conn.createStatement();
          stmt.execute(sqlo);
          orderOneResource(oldHierarchy, flag);
        }
        ps = conn.prepareStatement(sql);
        ps.setInt(1, res.getParentId());
        ps.setString(2, res.getName());
        ps.setString(3, StringTools.ifNull(res.getHierarchy()));
        ps.setString(4, StringTools.ifNull(res.getUrl()));
        ps.setString(5, StringTools.ifNull(res.getResourceIcon()));
        ps.setInt(6, res.getAccessMethod());
        ps.setString(7, StringTools.ifNull(res.getSystemMark()));
        ps.setInt(8, res.getIsApp());
        ps.setString(9, StringTools.ifNull(res.getDescription()));
        ps.setInt(10, res.getId());
        ps.execute();
      }
      else
        stateCode = -1;

    }
    catch (Exception ex) {
      ex.printStackTrace();
      stateCode = -1;
    }
    finally {
      ConnectionManager.close(stmt);
      ConnectionManager.close(ps);
    }
    return stateCode;
  }

  /**
   * 删除资源时连带删除与该资源相关的授权信息
   * @param resId int
   * @return int
   */
  private int deleteResourceRightDefine(int resId) {
    int stateCode = 0;
    Statement stmt = null;
    try {
      stmt = conn.createStatement();
      stmt.execute("delete from resourcerightdefine where resourceId=" + resId);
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
   * Removes right types, then right definitions, and only if both return 0 the resource row
   * itself. Rows whose parentId is resId are not touched here.
   */
  public int deleteResource(int resId) {
    int stateCode = 0;
    Statement stmt = null;
    try {
      stmt = conn.createStatement();

      // The && stops early, so a failed right-type delete skips the right-definition delete as
      // well.
      if (deleteResourceRightType(resId) == 0
          && deleteResourceRightDefine(resId) == 0)
        stmt.execute("delete from ResourceDefine where id=" + resId);
      else
        stateCode = -1;
    }
    catch (Exception ex) {
      ex.printStackTrace();
      stateCode = -1;
    }
    finally {
        ConnectionManager.close(stmt);
    }
    return stateCode;
  }

  /**
   * The id is bound as a string; returns null when no row exists or the query fails.
   */
  public Resource getResource(String id) {
    Resource aResource = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sql = "select * from ResourceDefine where id=?";

    try {
      stmt = conn.prepareStatement(sql);
      stmt.setString(1, id);
      rs = stmt.executeQuery();

      if (rs.next()) {
        aResource = getResourceFromResultSet(rs);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
        ConnectionManager.close(stmt);
      ConnectionManager.close(rs);
    }
    return aResource;
  }

  /**
   * Returns direct children in hierarchy order, or null rather than an empty array when there are
   * none.
   */
  public Resource[] searchSubResourceById(int id) {
    Statement stmt = null;
    ResultSet rs = null;
    Resource[] ress = null;
    String sql = "select * from ResourceDefine where parentId=" + id + " order by hierarchy";
    Vector vec = new Vector();

    try {
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);

      while (rs.next()) {
        vec.add(getResourceFromResultSet(rs));
      }

      if (vec.size() > 0) {
        ress = new Resource[vec.size()];
        ress = (Resource[]) vec.toArray(ress);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
        ConnectionManager.close(stmt);
      ConnectionManager.close(rs);
    }
    return ress;
  }

  /**
   * Rows come from the subclass SQL; as above, no rows gives null.
   */
  public Resource[] searchResourceById(int id) {
    Statement stmt = null;
    ResultSet rs = null;
    String sql = "";
    Resource[] ress = null;
    Vector vec = new Vector();

    try {
      sql = getSearchResourceByIdSql(id);

      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);

      while (rs.next()) {
        vec.add(getResourceFromResultSet(rs));
      }

      if (vec.size() > 0) {
        ress = new Resource[vec.size()];
        ress = (Resource[]) vec.toArray(ress);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
        ConnectionManager.close(stmt);
      ConnectionManager.close(rs);
    }
    return ress;
  }

  /**
   * Also used by getResourceById, which may append " and a.Creator=?" or " where a.Creator=?", so
   * this SQL must alias ResourceDefine as a.
   */
  protected abstract String getSearchResourceByIdSql(int id);

  /**
   * Receives the first hierarchy's length as a string and the hierarchies joined by
   * StringTools.getStringArr.
   */
  protected abstract String getOrderResourceUpdateSql(String lengthStr, String hierarchy);

  /**
   *
   * 对资源进行排序
   * @param res String[]
   * @return int
   */
  public int orderResource(String[] res) {
    // res holds sibling hierarchies in the wanted order, all of the same length with the same
    // parent prefix. For {"001003","001001"}, the prefix is "001", and each element gets that
    // prefix plus the next value of StringTools.getNextOrder. A null array returns 0 and does
    // nothing. An empty array fails on res[0] and returns -1.
    int statCode = 0;
    Statement stmt = null;
    String sql = "";
    String pStr = "";
    String currentOrder = "";
    try {
      if (res != null) {
        int len = res[0].length();
        // Top-level nodes, three characters long, get an empty prefix.
        if (len > 3)
          pStr = res[0].substring(0, len - 3);

        String strHierarchy = StringTools.getStringArr(res);
        sql = getOrderResourceUpdateSql(len + "", strHierarchy);//排序之前先进行hierarchy缓存

        stmt = conn.createStatement();
        stmt.execute(sql);

        for (int i = 0; i < res.length; i++) {
          //对每个对象进行更新
          currentOrder = StringTools.getNextOrder(currentOrder, i + 1); //对前一个currentOrder++
          orderOneResource(res[i], pStr + currentOrder);
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      statCode = -1;
    }
    finally {
      ConnectionManager.close(stmt);
    }
    return statCode;
  }

  /**
   * Takes the hierarchy to rewrite and its new value; used by both orderResource and
   * updateResource.
   */
  protected abstract String getOrderOneResourceSql(String resHierarchy, String newHierarchy);

  protected void orderOneResource(String resHierarchy, String newHierarchy) {
    Statement stmt = null;
    // Built outside the try, so a failure here reaches the caller unwrapped.
    String sql = getOrderOneResourceSql(resHierarchy, newHierarchy);
    try {
      stmt = conn.createStatement();
      stmt.execute(sql);
    }

    catch (Exception ex) {
      ex.printStackTrace();
      // Rethrown so that orderResource and updateResource report -1.
      throw new RuntimeException(ex);
    }
    finally {
      ConnectionManager.close(stmt);
    }

  }

  /**
   * Needs every mapped column in the row, which is why callers use select *. String columns pass
   * through StringTools.ifNull, and createTime is read as a string.
   */
  protected Resource getResourceFromResultSet(ResultSet rs) throws Exception {
    Resource aResource = new Resource();
    aResource.setAccessMethod(rs.getInt("accessmethod"));
    aResource.setCreator(StringTools.ifNull(rs.getString("creator")));
    aResource.setCreateTime(StringTools.ifNull(rs.getString("createTime")));
    aResource.setSystemMark(StringTools.ifNull(rs.getString("systemmark")));
    aResource.setDescription(StringTools.ifNull(rs.getString("description")));
    aResource.setHierarchy(StringTools.ifNull(rs.getString("hierarchy")));
    aResource.setId(rs.getInt("id"));
    aResource.setIsApp(rs.getInt("isapp"));
    aResource.setParentId(rs.getInt("parentId"));
    aResource.setName(StringTools.ifNull(rs.getString("name")));
    aResource.setUrl(StringTools.ifNull(rs.getString("url")));
    aResource.setResourceIcon(StringTools.ifNull(rs.getString("ResourceIcon")));

    return aResource;
  }

  // 增加关于某个资源的授权信息
  public int addResRightType(ResourceRightType resRightType) {
    PreparedStatement ps = null;
    int stateCode = 0;

    String sql =
        "insert into ResRightTypeDefine (resourceId,systemMark,sequenceId,rightName,rightBit,creatMethod,rightClass)"
        + " values(?,?,?,?,?,?,?)";

    try {
      if (resRightType != null) {
        int[] iBit = getRightBit(resRightType.getResourceId());
        ps = conn.prepareStatement(sql);
        ps.setInt(1, resRightType.getResourceId());
        ps.setString(2, StringTools.ifNull(resRightType.getSystemMark()));
        ps.setInt(3, iBit[0]); //SequenceId
        ps.setString(4, StringTools.ifNull(resRightType.getRightName()));
        ps.setInt(5, iBit[1]); //rightBit
        ps.setInt(6, 0); //creatMethod
        ps.setInt(7, resRightType.getRightClass());
        ps.execute();
      }
      else
        stateCode = -1;
    }
    catch (Exception ex) {
      ex.printStackTrace();
      stateCode = -1;
    }
    finally {
      ConnectionManager.close(ps);
    }

    return stateCode;
  }

  // 删除该资源的授权系列
  private int deleteResourceRightType(int resId) {
    int stateCode = 0;
    Statement stmt = null;
    try {
      stmt = conn.createStatement();
      stmt.execute("delete from resrighttypedefine where resourceId=" + resId);
    }
    catch (Exception ex) {
      ex.printStackTrace();
      stateCode = -1;
    }
    finally {
      ConnectionManager.close(stmt);
    }
    return stateCode;
  }

  /**
   * Element 0 yields the SequenceId value and element 1 the current largest right bit, each in
   * column 1.
   */
  protected abstract String[] getRightBitSql(int resId);

  /**
   * 删除资源的某个授权项
   * @param resId int
   * @param sequenceId int
   */
  public void deleteRightType(int resId, int sequenceId) {
    Statement stmt = null;
    try {
      stmt = conn.createStatement();
      stmt.execute("delete from resrighttypedefine where resourceId=" + resId +
                   " and sequenceId in(" + sequenceId + ")");
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(stmt);
    }
    return ;
  }

  /**
   * Runs both queries on one Statement, so running the second closes the first result set. For a
   * largest bit of 8 the new bit is 16. When the second query has no row, the bit stays 0.
   * Doubling 1073741824 overflows to a negative int.
   */
  private int[] getRightBit(int resId) {
    int[] iBit = new int[2];
    Statement stmt = null;
    ResultSet rs = null;
    try {
      stmt = conn.createStatement();
      rs = stmt.executeQuery(getRightBitSql(resId)[0]);

      if (rs.next()) { // 求出当前最大的sequenceid
        iBit[0] = rs.getInt(1);
      }

      rs = stmt.executeQuery(getRightBitSql(resId)[1]);

      if (rs.next()) { // 求出当前最大的bit    1,2,4,8,16
        if (rs.getInt(1) == 0)
          iBit[1] = 1;
        else
          iBit[1] = rs.getInt(1) * 2;
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(stmt);
      ConnectionManager.close(rs);
    }
    return iBit;
  }

  // 更新相关的资源授权信息
  public int updateResRightType(ResourceRightType resRightType) {
    PreparedStatement ps = null;
    int stateCode = 0;

    String sql =
        "update ResRightTypeDefine set rightName=?,rightClass=? where resourceId=? and sequenceId=?";

    try {
      if (resRightType != null) {
        ps = conn.prepareStatement(sql);

        ps.setString(1, StringTools.ifNull(resRightType.getRightName()));
        ps.setInt(2, resRightType.getRightClass());
        ps.setInt(3, resRightType.getResourceId());
        ps.setInt(4, resRightType.getSequenceId());

        ps.execute();
      }
      else
        stateCode = -1;
    }
    catch (Exception ex) {
      ex.printStackTrace();
      stateCode = -1;
    }
    finally {
      ConnectionManager.close(ps);
    }

    return stateCode;
  }

  /**
   * Adds three fixed entries with bits 1, 2 and 4, creatMethod 1 and SequenceId 0; the first two
   * have right class 1 and the last has right class 2. resId must parse as an int.
   */
  private static void addReserveRight(Vector vec, String resId) {
    int intResId = Integer.parseInt(resId);
    ResourceRightType recRightType = new ResourceRightType();
    recRightType.setCreatMethod(1);
    recRightType.setResourceId(intResId);
    recRightType.setRightName("分级授权");
    recRightType.setSystemMark("smartcms");
    recRightType.setRightBit(1);
    recRightType.setRightClass(1);
    recRightType.setSequenceId(0);
    vec.add(recRightType);

    ResourceRightType recRightType1 = new ResourceRightType();
    recRightType1.setCreatMethod(1);
    recRightType1.setResourceId(intResId);
    recRightType1.setRightName("资源授权");
    recRightType1.setSystemMark("smartcms");
    recRightType1.setRightBit(2);
    recRightType1.setRightClass(1);
    recRightType1.setSequenceId(0);
    vec.add(recRightType1);

    ResourceRightType recRightType2 = new ResourceRightType();
    recRightType2.setCreatMethod(1);
    recRightType2.setResourceId(intResId);
    recRightType2.setRightName("访问");
    recRightType2.setSystemMark("smartcms");
    recRightType2.setRightBit(4);
    recRightType2.setRightClass(2);
    recRightType2.setSequenceId(0);
    vec.add(recRightType2);
  }

  // 获得所有的授权项目
  public ResourceRightType[] searchResourceRightType(String resId) {
    // Leaves out the fixed reserved entries.
    return searchResourceRightType(resId, false);
  }

  /**
   * Reserved entries come first, then the stored rows. A non-numeric resId with showReserve set
   * throws NumberFormatException, because that call runs outside the try. Returns null when there
   * are no entries.
   */
  public ResourceRightType[] searchResourceRightType(String resId, boolean showReserve) {

    ResourceRightType[] rightTypes = null;
    ResourceRightType rRType = null;
    Vector vec = new Vector();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    String sql = "select * from ResRightTypeDefine where resourceId =?";
    if (showReserve) {
      addReserveRight(vec, resId);
    }
    try {
      String hierarchyName = getResourceRierarchyName(resId);

      stmt = conn.prepareStatement(sql);
      stmt.setString(1, resId);
      rs = stmt.executeQuery();

      while (rs.next()) {
        rRType = getResRightTypeFromResultSet(rs);
        // Replaces each stored row's SystemMark with the slash path of resource names; reserved
        // entries keep their own mark.
        rRType.setSystemMark(hierarchyName);
        vec.add(rRType);
      }

      if (vec.size() > 0) {
        rightTypes = new ResourceRightType[vec.size()];
        rightTypes = (ResourceRightType[]) vec.toArray(rightTypes);
      }
    }

    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
        ConnectionManager.close(stmt);
      ConnectionManager.close(rs);
    }
    return rightTypes;

  }

  // 获得某个资源授权信息
  public ResourceRightType getResourceRightType(String resId, String sequenceId) {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ResourceRightType rightType = null;

    String sql = "select * from ResRightTypeDefine where resourceId=?" +
                 " and sequenceId=?";
    try {
      stmt = conn.prepareStatement(sql);
      stmt.setString(1, resId);
      stmt.setString(2, sequenceId);
      rs = stmt.executeQuery();
      
      if (rs.next())
        rightType = getResRightTypeFromResultSet(rs);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(stmt);
      ConnectionManager.close(rs);
    }
    return rightType;
  }

  // 获得某个资源的扩展信息
  public ItemExtesion getItemExtesion(String itemId) {
    ItemExtesion ie = null;
    String sql = "select * from ResourceDefine_ext where Id=?";
    PreparedStatement smt = null;
    ResultSet rs = null;
    try {
      smt = conn.prepareStatement(sql);
      smt.setString(1, itemId);
      rs = smt.executeQuery();
      if (rs.next()) {
        ie = new ItemExtesion();
        ie.setId(rs.getInt("Id"));
        ie.setViewTemplateId(rs.getInt("InfoView_Id"));
        ie.setItemHomePage(rs.getString("ItemTemplateURL"));
        ie.setImagesPath(rs.getString("StylePath"));
        ie.setItemFileName(rs.getString("Filename"));
        ie.setPageSize(rs.getInt("RecordNumber"));
        ie.setPageCount(rs.getInt("PageNumber"));
        ie.setLastIssueTime(rs.getTimestamp("LastIssueTime"));
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(smt);
    }
    return ie;
  }

  /**
   * Maps one ResRightTypeDefine row; the column names match the insert statements in this class.
   */
  protected ResourceRightType getResRightTypeFromResultSet(ResultSet rs) throws Exception {
    ResourceRightType recRightType = new ResourceRightType();
    recRightType.setCreatMethod(rs.getInt("creatmethod"));
    recRightType.setResourceId(rs.getInt("resourceid"));
    recRightType.setRightName(StringTools.ifNull(rs.getString("rightname")));
    recRightType.setSystemMark(StringTools.ifNull(rs.getString("systemmark")));
    recRightType.setRightBit(rs.getInt("rightbit"));
    recRightType.setRightClass(rs.getInt("rightclass"));
    recRightType.setSequenceId(rs.getInt("sequenceid"));
    return recRightType;
  }

  /**
   * Imports lines of the form id,parentId,name,url through addResource(int, int, String, String),
   * with autocommit off and one commit at the end. A line whose insert returns -1 is ignored, and
   * the other lines are still committed.
   */
  public static void main(String[] args) throws Exception {
    Reader f = new FileReader("c:\\1.txt");
    BufferedReader reader = new BufferedReader(f);
    Class.forName("oracle.jdbc.driver.OracleDriver");
    Connection conn = DriverManager.getConnection(
        "jdbc:oracle:thin:@203.0.113.10:1521:kxpt", "appuser", "PASSWORD");
    net.zalrovia.manager.oracle.ResourceManager rm = new net.zalrovia.manager.oracle.
        ResourceManager();
    rm.setConnection(conn);
    conn.setAutoCommit(false);
    String temp = null;
    int id = 0;
    int pId = 0;

    while ( (temp = reader.readLine()) != null) {
      // The limit of 4 keeps any further commas inside the url. A line with fewer than four fields
      // throws before the commit.
      String[] arr = temp.split(",", 4);
      id = Integer.parseInt(arr[0].trim());
      pId = Integer.parseInt(arr[1].trim());
      rm.addResource(id, pId, arr[2], arr[3]);
    }
    conn.commit();

  }
}
