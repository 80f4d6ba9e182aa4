/*
 * Stores and reads user accounts in the SystemUser table, with a concrete subclass chosen by
 * database type supplying dialect-specific insert SQL, date binding, paging, filters and the
 * current-time expression. The shared JDBC work here runs on the inherited connection conn, which
 * must be set first, as main does with setConnection. Deletes also clear role, resource-right,
 * role-maintenance-right and mail-parameter rows in one transaction. sysLogin checks the encoded
 * password, the admin bit, the state and the expiry date, then fills an Operator with profile
 * fields and roles and stamps the last login time. The public data methods print the exceptions
 * they catch; where they report failure at all, it comes back as a return code, a null result or
 * an Operator message.
 */
package net.zalrovia.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import net.zalrovia.eo.SystemFunction;
import net.zalrovia.eo.User;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.A_Role;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_CommonConstant;
import net.sylaria.common.I_UserConstant;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.common.Role;
import net.sylaria.util.StringTools;

public abstract class UserManager extends A_DbManager {
  /**
   * Stored as creator by addUser when the given creator is null or blank after trimming.
   */
  private static final String ANONYMOUS = "anonymous";
  /**
   * Plain-text password given to new accounts that arrive without one and written back by
   * emptyPassWord; it is always stored encoded with the login id.
   */
  private static final String DEFAULT_PASSWORD = "000000";

  protected UserManager() {
    super();
  }

  public static UserManager getInstance() {
    return getInstance(null);
  }

  /**
   * Builds the class name from the type, so a type x loads net.zalrovia.manager.x.UserManager; a
   * null type falls back to DEFAULT_DATABASE. A missing class, a failed cast or a failed
   * instantiation is printed and null is returned, so callers must check. The new instance has no
   * connection yet.
   */
  public static UserManager getInstance(String db_Type) {
    UserManager um = null;
    String pkName = db_Type;
    try {
      if (pkName == null) {
        pkName = DEFAULT_DATABASE;
      }
      um = (UserManager)
          Class
          .forName("net.zalrovia.manager." + pkName + ".UserManager").newInstance();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return um;
  }

  /**
   * Must return an insert with 16 placeholders in the order addUser binds them: login id, encoded
   * password, name, sex, organize id, organize full name, contact, user type, email, office phone,
   * mobile, expire date, creator, admin right bit, admin range, description.
   */
  protected abstract String addUserSql();

  /**
   * Returns 0 on success, -2 when the login id already exists and -1 on any exception. The
   * duplicate count runs before the insert is prepared.
   */
  public int addUser(User aUser) {
    PreparedStatement ps = null;
    ResultSet rs = null;
    int stateCode = 0; //'系统正常退出
    int i = 1;
    try {
      //首先检查是否重复
      ps = conn.
          prepareStatement(
              "select count(*) from SystemUser where LoginId=?");
      ps.setString(1, aUser.getLoginid());
      rs = ps.executeQuery();
      if (rs.next()) {
        if (rs.getInt(1) > 0) {
          stateCode = -2; //复制记录
        }
      }
      ConnectionManager.close(rs);
      // On a duplicate, both the result set and the statement are closed before returning, and no
      // insert is prepared.
      if (stateCode != 0) {
        ConnectionManager.close(ps);
        return stateCode;
      }
      //检查结束
      ConnectionManager.close(ps);
      // The counter i moves on after each bind, so every later field keeps its position in the
      // order addUserSql expects. The last bind uses i without an increment, which leaves it at
      // 16.
      ps = conn.prepareStatement(addUserSql());
      ps.setString(i++, aUser.getLoginid());
      // A null or empty password falls back to DEFAULT_PASSWORD. In both cases the text is encoded
      // with the login id as second argument, the same pairing sysLogin uses when it compares
      // passwords.
      if (aUser.getPassword() != null && !aUser.getPassword().equals("")) {
        ps.setString(i++, StringTools.encoder(aUser.getPassword(), aUser.getLoginid()));
      }
      else {
        ps.setString(i++, StringTools.encoder(DEFAULT_PASSWORD, aUser.getLoginid()));
      }
      ps.setString(i++, aUser.getName());
      ps.setInt(i++, aUser.getSex());
      ps.setInt(i++, aUser.getOrganizeid());
      ps.setString(i++, StringTools.ifNull(aUser.getOrganizeFullName()));
      ps.setString(i++, StringTools.ifNull(aUser.getContact()));
      ps.setInt(i++, aUser.getUserType());
      ps.setString(i++, StringTools.ifNull(aUser.getEmail()));
      ps.setString(i++, StringTools.ifNull(aUser.getOfficePhone()));
      ps.setString(i++, StringTools.ifNull(aUser.getMobile()));
      // A null or empty expire date is stored as SQL NULL, which sysLogin treats as no expiry.
      if (aUser.getExpireDate() != null && !aUser.getExpireDate().equals("")) {
        setDateFieldValue(ps, i++, aUser.getExpireDate());
      }
      else {
        ps.setNull(i++, java.sql.Types.DATE);
      }
      if (aUser.getCreator() != null && !aUser.getCreator().trim().equals("")) {
        ps.setString(i++, aUser.getCreator());
      }
      else {
        ps.setString(i++, ANONYMOUS);
      }
      ps.setInt(i++, aUser.getAdminRightBit());
      ps.setString(i++, StringTools.ifNull(aUser.getAdminRange()));
      ps.setString(i, StringTools.ifNull(aUser.getDescription()));
      ps.execute();

    }
    catch (Exception ex) {
      ex.printStackTrace();
      stateCode = -1; //数据库错误
    }
    finally {
      ConnectionManager.close(ps);
    }
    return stateCode;
  }

  /**
   * Updates 13 columns matched by userId, which is joined into the SQL as an int. Unlike addUser,
   * it writes state and leaves login id, password, creator and organize full name alone. It
   * returns 0 even when no row matches and -1 on an exception.
   */
  public int updateUser(User aUser) {
    int stateCode = 0; //'系统正常退出
    String sql =
        "update systemuser set Name=?, Sex=?, Organizeid=?, contact=?, userType=?, email=?, officePhone=?, mobile=?, expireDate=?, state=?, AdminRightBit=?,AdminRange=?, description=? where userId=" +
        aUser.getUserid();
    PreparedStatement ps = null;
    try {
      ps = conn.
          prepareStatement(sql);
      ps.setString(1, aUser.getName());
      ps.setInt(2, aUser.getSex());
      ps.setInt(3, aUser.getOrganizeid());
      ps.setString(4, StringTools.ifNull(aUser.getContact()));
      ps.setInt(5, aUser.getUserType());
      ps.setString(6, StringTools.ifNull(aUser.getEmail()));
      ps.setString(7, StringTools.ifNull(aUser.getOfficePhone()));
      ps.setString(8, StringTools.ifNull(aUser.getMobile()));
      if (aUser.getExpireDate() != null && !aUser.getExpireDate().equals("")) {
        setDateFieldValue(ps, 9, aUser.getExpireDate());
      }
      else {
        ps.setNull(9, java.sql.Types.DATE);
      }
      ps.setInt(10, aUser.getState());
      ps.setInt(11,aUser.getAdminRightBit());
      ps.setString(12,StringTools.ifNull(aUser.getAdminRange()));
      ps.setString(13, StringTools.ifNull(aUser.getDescription()));
      ps.execute();
    }
    catch (Exception ex) {
      ex.printStackTrace();
      stateCode = -1;
    }
    ConnectionManager.close(ps);
    return stateCode;
  }


  /**
   *根据所使用数据库的不同而设置具体的日期型字段的值
   * @param ps PreparedStatement
   * @param index int
   * @param value String
   */
  public abstract void setDateFieldValue(PreparedStatement ps, int index,
                                         String value) throws Exception;


  /**
   *将用户设为系统管理用户，不管这个用户之前的状态是否为系统管理用户
   * @param loginId String
   * @param adminRightBit int
   * @param AdminRange String
   * @param userType int
   */
  public void setToAdminUser(String loginId, int adminRightBit,
                             String AdminRange,int userType) {
    // Exceptions are printed and swallowed, so callers cannot tell whether the update ran or
    // matched a row.
    String sql =
        "update systemuser set adminRightBit=?, AdminRange=?, userType=? where loginID=?";
    PreparedStatement ps = null;
    try {
      ps = conn.
          prepareStatement(sql);
      ps.setInt(1, adminRightBit);
      ps.setString(2, StringTools.ifNull(AdminRange));
      // The stored type is not read; the caller's userType is ORed with ADMIN_USER, so the other
      // bits the caller passes are kept.
      ps.setInt(3, userType | I_UserConstant.ADMIN_USER); //设置成管理用户
      ps.setString(4, loginId);
      ps.execute();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    ConnectionManager.close(ps);
  }

  /**
   *撤消管理用户
   * @param loginId String
   * @param adminRightBit int
   * @param AdminRange String
   * @param userType int
   */
  public void revokeAdminUser(String loginId, int adminRightBit,
                              String AdminRange,int userType) {
    // Writes 0 to the right bits and NULL to the range, whatever values are passed for those two.
    String sql =
        "update systemuser set adminRightBit=?, AdminRange=?, userType=? where loginID=?";
    PreparedStatement ps = null;
    try {
      ps = conn.
          prepareStatement(sql);
      ps.setInt(1, 0);
      ps.setNull(2,java.sql.Types.VARCHAR);
      // The mask clears only the lowest bit of the passed type, the bit sysLogin tests for admin
      // users; for example 5 becomes 4, and 4 stays 4.
      ps.setInt(3,userType & 0xfffffffe); //消除管理用户标志
      ps.setString(4, loginId);
      ps.execute();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    ConnectionManager.close(ps);
  }

  /**
   *将用户设为内部用户，并以操作员的用户ID作为creator值
   * @param loginId String
   * @param op Operator
   * @param orgId int 所属机构id
   * @param userType int  此前的用户类型值
   */
  public void setToInnerUser(String loginId, Operator op, int orgId,
                             int userType) {
    // Records the operator's user id as creator. sysLogin fills that id from LoginId. The method
    // ORs INNER_USER into the passed type and moves the user to orgId.
    String sql = "update systemuser set creator=?, userType=?,organizeId=? where loginID=?";
    PreparedStatement ps = null;
    try {
      ps = conn.
          prepareStatement(sql);
      ps.setString(1, op.getUserId());
      ps.setInt(2, userType | I_UserConstant.INNER_USER);
      ps.setInt(3, orgId);
      ps.setString(4, loginId);
      ps.execute();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    ConnectionManager.close(ps);
  }

  /**
   * 不仅需要调用本类的方法，还需要操作员管理模块中具有结构信息的其它方法验证
   * 第二个参数表示将此用户给其它人作为管理员
   * @param op Operator
   * @param adminUser String
   * @return boolean
   */
  public boolean isCanAdmin(Operator op, String adminUser) {
    // Super admins pass without a query, and operators without an admin range fail without one.
    // Otherwise a positive count in the first column allows it; no row or an exception leaves
    // false.
    boolean canAdmin = false;
    Statement smt = null;
    ResultSet rs = null;
    if (op.isSuperAdminUser()) {
      return true;
    } //系统管理员不受此限制
    if (!op.isHaveAdminRange()) {
      return false;
    }
    try {
      smt = conn.createStatement();
      rs = smt.executeQuery(this.getCanAdminSql(op, adminUser));
      if (rs.next()) {
        if (rs.getInt(1) <= 0) {
          canAdmin = false;
        }
        else {
          canAdmin = true;
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return canAdmin;
  }


  /**
   * Must return complete query text whose first column is a count, because isCanAdmin runs it as a
   * plain Statement with no bound parameters.
   */
  protected abstract String getCanAdminSql(Operator op, String adminUser);

  /**
   * Returns null when no row matches or the query fails.
   */
  public User showUserInfo(int userId) {
    String sql = "select * from systemuser where userId=" + userId;
    return shouwUser1(sql);
  }

  public User showUserInfo(String loginId) {
    String sql = "select * from systemuser where loginId=?";
    return shouwUser1(sql, new String[] {loginId});
  }

  private User shouwUser1(String sql) {
    return shouwUser1(sql, new String[0]);
  }

  /**
   * Binds params in order and maps only the first row, ignoring any further matches.
   */
  private User shouwUser1(String sql, String[] params) {
    PreparedStatement ps = null;
    ResultSet rs = null;
    User aUser = null;
    try {
      ps = conn.prepareStatement(sql);
      setStringParams(ps, params);
      rs = ps.executeQuery();
      if (rs.next()) {
        aUser = getUserInfoFromResultSet(rs); //get the info messages
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(ps);
    }
    return aUser;
  }

  /**
   * Splits a comma list, trims each piece, strips one pair of enclosing single quotes and turns
   * doubled quotes back into one. For example, "'ab', 'o''k',c" gives ab, o'k and c. Trailing
   * empty pieces are dropped by split, and ids must not be null.
   */
  private static String[] splitIds(String ids) {
    String[] parts = ids.split(",");
    for (int i = 0; i < parts.length; i++) {
      String s = parts[i].trim();
      if (s.length() >= 2 && s.startsWith("'") && s.endsWith("'")) {
        s = s.substring(1, s.length() - 1).replaceAll("''", "'");
      }
      parts[i] = s;
    }
    return parts;
  }

  /**
   * Produces one marker per id, so a count of 3 gives "?,?,?" and a count of 0 gives an empty
   * string.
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
   * Binds from position 1, so the array length must equal the number of placeholders in the
   * statement.
   */
  private static void setStringParams(PreparedStatement ps, String[] params) throws Exception {
    for (int i = 0; i < params.length; i++) {
      ps.setString(i + 1, params[i]);
    }
  }

  /**
   * Maps the current row by column name, so any query feeding it must return all these columns, as
   * the select * queries here do. Expire date is formatted with the false flag, while createTime
   * and Lastlogintime use the one-argument form.
   */
  protected User getUserInfoFromResultSet(ResultSet rs) throws Exception {
    User aUser = new User();
    //===get the info messages
    aUser.setUserid(rs.getInt("UserId"));
    aUser.setLoginid(StringTools.ifNull(rs.getString("loginId")));
    aUser.setName(StringTools.ifNull(rs.getString("name")));
    aUser.setSex(rs.getInt("sex"));
    aUser.setOrganizeid(rs.getInt("Organizeid"));
    aUser.setContact(StringTools.ifNull(rs.getString("contact")));
    aUser.setUserType(rs.getInt("UserType"));
    aUser.setEmail(StringTools.ifNull(rs.getString("email")));
    aUser.setOfficePhone(rs.getString("OfficePhone"));
    aUser.setMobile(StringTools.ifNull(rs.getString("mobile")));
    aUser.setExpireDate(StringTools.dateToString(rs.getDate("ExpireDate"), false));
    aUser.setLastlogintime(StringTools.dateToString(rs.getTimestamp(
        "Lastlogintime")));
    aUser.setCreator(StringTools.ifNull(rs.getString("creator")));
    aUser.setCreateTime(StringTools.dateToString(rs.getDate("createTime")));
    aUser.setState(rs.getInt("state"));
    aUser.setAdminRightBit(rs.getInt("AdminRightBit"));
    aUser.setAdminRange(StringTools.ifNull(rs.getString("AdminRange")));
    aUser.setDescription(StringTools.ifNull(rs.getString("description")));
    return aUser;
  }

  /**
   * Page 0 is treated as page 1, and any other value is passed on unchanged with
   * DEFAULT_PAGE_SIZE.
   */
  public PageObjectBean getUserByAdmin(Operator op, String orgId, int pageNum) {
    int curPageNum = pageNum;
    int curPageSize = DEFAULT_PAGE_SIZE;
    if (curPageNum == 0) {
      curPageNum = 1;
    }
    return getUserByAdmin(op, orgId, curPageNum, curPageSize);
  }

  public PageObjectBean getUserByAdmin(Operator op, String orgId) {
    int curPageNum = 1;
    int curPageSize = DEFAULT_PAGE_SIZE;
    return getUserByAdmin(op, orgId, curPageNum, curPageSize);
  }

  public abstract PageObjectBean getUserByAdmin(Operator op, String orgId,
                                                int pageNum, int pageSize);

  /**
   * The dialect turns the search map into a SQL filter string, and the filter string goes to the
   * five-argument paging query.
   */
  public PageObjectBean getUserByAdmin(Map searchFields, Operator op,
                                       String orgId, int pageNum, int pageSize) {
    return getUserByAdmin(op, orgId, pageNum, pageSize,
                          generateSqlCondition(searchFields));
  }

  protected abstract PageObjectBean getUserByAdmin(Operator op, String orgId,
      int pageNum, int pageSize,
      String filterCondition);

  //todo 此函数可以在数据库中设变更函数,以提高效率
  protected abstract String generateSqlCondition(Map searchFields);


  /**
   * A negative orgId returns null without a query. Users come ordered by displayOrder, and the
   * result is null rather than an empty array when nobody matches or the query fails.
   */
  public User[] getUserByOrg(int orgId) {
    User[] users = null;
    String sql = null;
    Statement smt = null;
    ResultSet rs = null;
    ArrayList userList = new ArrayList();
    if (orgId < 0) {
      return null;
    }
    sql = "select * from systemuser where Organizeid =" + orgId +
        " order by displayOrder,Organizeid";
    try {
      smt = conn.createStatement();
      rs = smt.executeQuery(sql);
      while (rs.next()) {
        userList.add(getUserInfoFromResultSet(rs));
      }
      if (userList.size() > 0) {
        users = new User[userList.size()];
        users = (User[]) userList.toArray(users);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return users;
  }

  /**
   * 使用了事务提交及回滚
   * @param userIds String
   * @return int
   */
  public int deleteUser(String userIds) {
    // Takes login ids in the form splitIds accepts and returns -2 for a null or empty list, 0
    // after commit and -1 after rollback. It returns 0 even when no rows matched.
    int stateCode = 0; //'系统正常退出
    if (userIds == null || userIds.equals("")) {
      return -2;
    }
    PreparedStatement ps = null;
    String[] ids = splitIds(userIds);
    String inList = placeholders(ids.length);
    // The same id list is bound into each of the five statements. The Entitytype condition keeps
    // rights rows of other entity types that share an identifier.
    String[] sqls = {
        "delete from systemuser where LoginId in (" + inList + ")",
        "delete from UserRoleDefine where LoginId in (" + inList + ")",
        //用户作为个体时的实体类型为1
        "delete from ResourceRightDefine where EntityIdentifier in (" +
        inList + ") and Entitytype=" + I_CommonConstant.ENTITY_USER,
        "delete from RoleMaintRightDefine where EntityIdentifier in (" +
        inList + ") and Entitytype=" + I_CommonConstant.ENTITY_USER,
        "delete from UserMailParameter_user where UserId in (" + inList + ")"
    };
    // Saves the current auto-commit mode and switches it off, so the five deletes commit or roll
    // back together; the saved mode is restored on both paths.
    boolean autoCommit = true;
    try {
      autoCommit = conn.getAutoCommit();
      ConnectionManager.setAutoCommit(conn, false);
      for (int j = 0; j < sqls.length; j++) {
        ps = conn.prepareStatement(sqls[j]);
        setStringParams(ps, ids);
        ps.executeUpdate();
        // Nulling ps after each close keeps finally from closing a statement twice and leaves it
        // pointing only at one still open when a later step fails.
        ConnectionManager.close(ps);
        ps = null;
      }
      ConnectionManager.commit(conn);
      ConnectionManager.setAutoCommit(conn, autoCommit);
    }
    catch (Exception ex) {
      ConnectionManager.rollback(conn);
      ConnectionManager.setAutoCommit(conn, autoCommit);
      ex.printStackTrace();
      stateCode = -1; //操作数据库失败
    }
    finally {
      ConnectionManager.close(ps);
    }
    return stateCode;
  }

  /**
   * 使用同一函数doEmptyPassword
   * @param userId String
   * @return int
   */
  public int emptyPassWord(String userId) {
    // Resets the stored password to DEFAULT_PASSWORD encoded with the user's login id.
    String sql = "update systemUser set PassWord=? where userID=?";
    return doEmptyPassWord(sql, userId);
  }

  private int doEmptyPassWord(String sql, String userId) {
    PreparedStatement ps = null;
    int stateCode = 0; //'系统正常退出
    try {
      ps = conn.
          prepareStatement(sql);
      // The login id is looked up through showUserInfo. A non-numeric userId throws
      // NumberFormatException, and an unknown one makes showUserInfo return null so getLoginid
      // fails; both end in -1.
      ps.setString(1, StringTools.encoder(DEFAULT_PASSWORD, showUserInfo(Integer.parseInt(userId)).getLoginid()));
      ps.setString(2, userId);
      ps.execute();
    }
    catch (Exception ex) {
      ex.printStackTrace();
      stateCode = -1;
    }
    ConnectionManager.close(ps);
    return stateCode;
  }

  //==========Login function=========================//
  /**
   * 返回带有提示信息的Operator
   */
  public Operator sysLogin(String loginId, String passWord) {
    // An Operator is always returned, and its message carries the outcome. isCheck and the profile
    // fields are set only once every check passes.
    Operator op = new Operator();
    PreparedStatement ps = null;
    ResultSet rs = null;
    String sql = null;
    ArrayList roleList = null;
    boolean isValidLogin = true;
    Date temp_Date = null;
    int userType = 0;

    try {
      //首先取出该用户名信息
      sql = "select * from systemuser where LoginId=?";
      ps = conn.prepareStatement(sql);
      ps.setString(1, loginId);
      rs = ps.executeQuery();

      if (rs.next()) {
        if (!rs.getString("passWord").equals(StringTools.encoder(passWord, loginId))) {
          op.setMessage("密码错误");
        }
        else { //验证成功
          //==========判断其它条件是否满足============
          userType = rs.getInt("userType");
          // The checks run in order: admin bit, state, then expiry. Each one runs only while the
          // earlier ones passed, so the first failure's message stands. For example, type 4 fails
          // here and type 5 passes.
          if ((userType & 1) != 1) {
            //非本系统管理用户
            isValidLogin = false;
            //add error messages
            op.setMessage("该用户不是系统管理用户");
          }
          //判断是否有效
          if (isValidLogin) {
            // A state of 0 marks a disabled account; any other value is accepted.
            if (rs.getInt("state") == 0) {
              isValidLogin = false;
              //add error messages
              op.setMessage("该帐号已经禁用");
            }
          }
          //判断帐号是否过期
          if (isValidLogin) {
            // A NULL expireDate never expires; otherwise login fails once the current time is
            // after the stored date.
            temp_Date = rs.getDate("expireDate");
            if (temp_Date != null) {
              //判断帐号是否过期
              Date dt = Calendar.getInstance().getTime();
              if (dt.after(temp_Date)) {
                isValidLogin = false;
                //add error messages
                op.setMessage("该帐号已经过期");
              }
            }
          }
          //==========条件判断结束==================
          if (isValidLogin) {
            op.setLoginTime(System.currentTimeMillis());
            op.setIsCheck(true);
            // The operator's user id is the login id, which the role query below and
            // setToInnerUser's creator value depend on.
            op.setUserId(rs.getString("LoginId"));
            op.setAttribute("currentuser", op.getUserId());
            op.setUserName(rs.getString("Name"));
            op.setAttribute("username", op.getUserName());
            op.setSex(rs.getInt("sex"));
            op.setUserOrgId(rs.getString("Organizeid"));
            op.setUserType(rs.getInt("UserType"));
            op.setAdminRightBit(rs.getInt("AdminRightbit"));
            op.setAdminRange(StringTools.ifNull(rs.getString("AdminRange")));
            op.setAttribute("Email", StringTools.ifNull(rs.getString("Email")));
            op.setAttribute("OfficePhone",
                            StringTools.ifNull(rs.getString("OfficePhone")));
            op.setAttribute("Mobile", StringTools.ifNull(rs.getString("Mobile")));

            //get the role list
            ConnectionManager.close(rs);
            ConnectionManager.close(ps);
            ps = conn.prepareStatement(
                "select a.* from roleDefine a,userRoleDefine b where a.RoleId=b.RoleID and b.LoginId=?");
            ps.setString(1, op.getUserId());
            rs = ps.executeQuery();
            roleList = new ArrayList();
            while (rs.next()) {
              roleList.add(new Role("" + rs.getInt("RoleId"),
                                    StringTools.ifNull(
                                        rs.getString("RoleName")),
                                    StringTools.ifNull(
                                        rs.getString("SystemMark"))));
            }
            // Roles are set only when at least one is found; otherwise the Operator keeps whatever
            // role it had when built.
            if (roleList.size() > 0) {
              A_Role[] roles = new A_Role[roleList.size()];
              roles = (A_Role[]) roleList.toArray(roles);
              op.setRole(roles);
            }
          }
          else {
            // A failed check returns here, so the last login time is written only for successful
            // logins; finally still closes rs and ps.
            return op;
          }
          //update the LastLoginTime
          ConnectionManager.close(rs);
          ConnectionManager.close(ps);
          // The dialect's current-time expression is placed in the SQL text, so the timestamp
          // comes from the database clock.
          ps = conn.prepareStatement("update SystemUser set LastLoginTime=" +
                      this.getDateBySqlFn() +
                      " where LoginId=?");
          ps.setString(1, loginId);
          ps.execute();
          op.setMessage("成功登录");
        }

      }
      else {
        op.setMessage("该用户不存在");
      }
    }
    catch (Exception ex) {
      // Any exception, including one from the role query or the timestamp update, replaces the
      // message with the database failure text.
      ex.printStackTrace();
      op.setMessage("登录认证时，数据库访问失败");
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(ps);
    }
    return op;
  }

  /**
   * Returns SQL expression text that sysLogin inserts verbatim into its update.
   */
  protected abstract String getDateBySqlFn();

  /**
   * Expects lines separated by CRLF, each holding "order,userId"; for example, "3,17" sets
   * DisplayOrder 3 on user 17. A line without a comma or with a non-number throws and stops the
   * loop, while the lines before it have already been executed.
   */
  public void sortUser(String sortInfo) {
    PreparedStatement ps = null;
    String[] sortLists = sortInfo.split("\r\n");
    try {
      ps = conn.prepareStatement("update SystemUser set DisplayOrder=? where userId=?");
      for(int i=0;i<sortLists.length;i++){
        ps.setInt(1,Integer.parseInt(sortLists[i].substring(0,sortLists[i].indexOf(",")),10));
        ps.setInt(2,Integer.parseInt(sortLists[i].substring(sortLists[i].indexOf(",")+1),10));
        ps.execute();
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    ConnectionManager.close(ps);
  }

  /**
   * Looks users up by login ids in splitIds format, in the order the database returns them. It
   * returns null when nothing matches or the query fails, including on a null list.
   */
  public User[] getUserByIds(String userIds) {
    User[] users=null;
    String sql = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    ArrayList userList = new ArrayList();
    try {
      String[] ids = splitIds(userIds);
      sql = "select * from SystemUser where LoginId in(" + placeholders(ids.length) +")";
      ps = conn.prepareStatement(sql);
      setStringParams(ps, ids);
      rs = ps.executeQuery();
      while (rs.next()) {
        userList.add(getUserInfoFromResultSet(rs));
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(ps);
    }
    if (userList.size() > 0) {
        users = new User[userList.size()];
        users = (User[]) userList.toArray(users);
    }
    return users;
  }

  /**
   * A type of -1 returns every type; any other value filters on that type. Both are ordered by
   * DisplayOrder, and the result is null when no row matches.
   */
  public SystemFunction[] getSystemFunction(int type) {
    SystemFunction[] functions = null;
    String sql = null;
    Statement smt = null;
    ResultSet rs = null;
    ArrayList functionList = null;
    if(type==-1){
      sql = "select * from SysItemDefine order by DisplayOrder";
    }else{
      sql = "select * from SysItemDefine where type="+type+" order by DisplayOrder";
    }
    try {
      smt = conn.createStatement();
      rs = smt.executeQuery(sql);
      functionList = new ArrayList();
      while(rs.next()){
        functionList.add(new SystemFunction(rs.getString("Name"),
                                            rs.getInt("resId"),
                                            rs.getInt("bitValue"),
                                            rs.getInt("type"),
                                            rs.getString("Icon1"),
                                            rs.getString("Icon2"),
                                            rs.getString("Description")));
      }
      if(functionList.size()>0){
        functions = new SystemFunction[functionList.size()];
        functions = (SystemFunction[])functionList.toArray(functions);
      }
    }catch(Exception ex){
        ex.printStackTrace();
    }finally{
        ConnectionManager.close(rs);
        ConnectionManager.close(smt);
    }
    return functions;
  }

  /**
   * Manual check: loads the default dialect, gives it a connection from ConnectionManager,
   * attempts a sample login and prints the resulting message.
   */
  public static void main(String[] agrs) throws Exception {
    UserManager um = UserManager.getInstance();
    um.setConnection(ConnectionManager.getInstance().getConnection());

    Operator op = um.sysLogin("11", "000000");
    System.out.print(op.getMessage());

  }
}
