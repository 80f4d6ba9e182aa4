/*
 * MySQL-specific SQL for user management, supplied as overrides that the parent user manager calls
 * and runs on its shared connection conn. The insert, admin-check and date builders only return
 * SQL text. getUserByAdmin runs a count query and then a paged LIMIT query over systemuser and
 * organization. Unless the operator is a super admin, both queries are limited by the operator's
 * admin hierarchy prefixes. generateSqlCondition builds extra " and ..." filter text of the same
 * form as the sqlCondition string that getUserByAdmin appends to both queries.
 */
package net.zalrovia.manager.mysql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Map;

import net.zalrovia.eo.User;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;

public class UserManager extends net.zalrovia.manager.UserManager {
	/**
	 * 置入增加用户的SQL语句
	 * @return String SQL语句
	 */
	@Override
	protected String addUserSql() {
		// The new UserId is computed inside the insert as the current maximum plus one, or 1 on an
		// empty table, since IFNULL turns a null max into 0. createTime is filled by Now(), so the
		// statement takes 16 parameters for its 18 columns.
		return "insert into systemuser (UserId, LoginId," +
				"Password, Name, Sex, Organizeid, organizeFullName," +
				"contact, userType, email, officePhone, mobile," +
				" expireDate, creator, createTime," +
				"AdminRightBit," +
				"AdminRange, description) select IFNULL(max(UserId),0)+1,?,?,?,?,?,?,?,?,?,?,?,?,?,Now(),?,?,? from systemuser";
	}
	/**
	 * 得到数据库服务器当前日期
	 * @return String
	 */
	@Override
	protected String getDateBySqlFn() {
		return "NOW()";
	}
	
	/**
	 * 得到判断用户是否可以对对象进行系统管理
	 * @param op Operator 操作用户对象
	 * @param userId String 判断对象用户Id值
	 * @return String SQL命令
	 */
    @Override
    protected String getCanAdminSql(Operator op, String userId) {
        // For non-super admins, rows are limited to organizations listed in the admin range. The
        // join keeps rows where b's hierarchy is a prefix of the user's organization hierarchy a,
        // so a count above zero means the user sits at or below an allowed organization. Example:
        // b.hierarchy '001' and a.hierarchy '001002' match because LEFT(a.hierarchy,3)='001'.
        String rangeSql = "";
        String sql = null;
        if (!op.isSuperAdminUser()) {
            rangeSql = " AND b.organizeId in(" + op.getAdminRange() + ")";
        }
        sql = "SELECT count(*) FROM systemuser c, organization b, organization a WHERE b.hierarchy = LEFT(a.hierarchy, LENGTH(b.hierarchy))" +
        rangeSql + " and c.userid= " + userId + " and c.organizeId = a.organizeId";
        return sql;
    }    
	/**
	 * 获得管理员可以管理的用户列表,均为未删除用户
	 * @param op Operator
	 * @param orgId String 机构Id
	 * @param pageNum int 当前页码
	 * @param pageSize int 每页记录数
	 * @return PageObjectBean 分页记录对象
	 */
	@Override
	public PageObjectBean getUserByAdmin(Operator op, String orgId, int pageNum,
			int pageSize) {
		// Passes an empty condition string, so no extra filter is appended.
		return getUserByAdmin(op, orgId, pageNum, pageSize, "");
	}
	/**
	 * 获得管理员可以管理的用户列表,均为未删除用户
	 * @param op Operator
	 * @param orgId String 机构Id
	 * @param pageNum int 当前页码
	 * @param pageSize int 每页记录数
	 * @param sqlCondition 检索条件
	 * @return PageObjectBean 分页记录对象
	 */
	@Override
	protected PageObjectBean getUserByAdmin(Operator op, String orgId, int pageNum,
			int pageSize,String sqlCondition) {
		// Returns null when the operator lacks an admin range, when a non-super operator's
		// hierarchy array is empty, or when either query throws. When no rows match, the bean's
		// list is null rather than an empty array.
		User[] users = null;
		PageObjectBean pob = new PageObjectBean();
		String sql = null;
		String sqlCount = null;
		int startPos = 0;
		PreparedStatement smt = null;
		ResultSet rs = null;
		boolean byOrg = false;
		ArrayList userList = new ArrayList();
		StringBuffer rangeSql = null;
		// A non-positive page size falls back to DEFAULT_PAGE_SIZE, and the offset is
		// (pageNum-1)*pageSize, or 0 for pages below 1. Example: pageNum 3 and pageSize 20 give
		// "limit 40,20". The bean still records the raw pageNum.
		if (pageSize <= 0) {
			pageSize = DEFAULT_PAGE_SIZE;
		}
		if (pageNum >= 1) {
			startPos = (pageNum - 1) * pageSize;
		}
		// Catches a product that overflowed int into a negative value.
		if (startPos < 0) {
			startPos = 0;
		}
		pob.setCurrentPage(pageNum);
		pob.setPageSize(pageSize);
		// Querying requires an admin range, and a non-super operator also needs a hierarchy array;
		// anything else falls to the else branch and returns null.
		if(op.isHaveAdminRange() && (op.isSuperAdminUser() || op.getAdminHierarchy() != null)){
			if(!op.isSuperAdminUser()){
			    // Each admin hierarchy becomes a prefix test on c.hierarchy, and the tests are
			    // joined with or. Example: {"001","002005"} yields " and(
			    // left(c.hierarchy,3)='001' or  left(c.hierarchy,6)='002005')". A single entry
			    // gets " and" without parentheses.
			    rangeSql = new StringBuffer();
				String[] arrTemp = op.getAdminHierarchy();
				for(int i=0;i<arrTemp.length;i++){
					if(rangeSql.length() > 0){
					    rangeSql.append(" or ");
					}
                    rangeSql.append(" left(c.hierarchy,"+arrTemp[i].length()+")='"+arrTemp[i]+"'");
				}
				// An empty hierarchy array leaves the buffer empty, and the method returns null
				// instead of querying without a range.
				if(rangeSql.length() <= 0) return null;
                if(arrTemp.length==1){
                	rangeSql.insert(0, " and");
                }else{
					rangeSql.insert(0, " and(").append(")");
                }
			}
			// With an orgId, the listing covers that organization and every descendant through the
			// hierarchy prefix match, and orgId is the only bound parameter.
			if(orgId != null && !orgId.trim().equals("")){
				byOrg = true;
				if(op.isSuperAdminUser()){
					sql="select a.* from SystemUser a, organization b,organization c " +
							"where b.organizeId=? and b.hierarchy = LEFT(c.hierarchy, LENGTH(b.hierarchy))" +
							" and a.organizeId=c.organizeId and a.usertype<>-1" + sqlCondition +
							" order by c.hierarchy,a.displayOrder, a.userId limit "+startPos+","+pageSize;
					sqlCount="select count(*) from SystemUser a, organization b,organization c" +
							" where b.organizeId=? and b.hierarchy = LEFT(c.hierarchy, LENGTH(b.hierarchy))" +
							" and a.organizeId=c.organizeId and a.usertype<>-1" + sqlCondition;
				}else{
					// Non-super operators never see their own login, and in every branch users
					// with usertype -1 are left out.
					sql="select a.* from SystemUser a, organization c,organization d" +
							" where d.organizeId=?" + rangeSql.toString() +
							" and d.hierarchy = LEFT(c.hierarchy, LENGTH(d.hierarchy))" +
							" and a.organizeId=c.organizeId and a.usertype<>-1 and a.loginid<>'" + op.getUserId()+"'" 
							+ sqlCondition + " order by c.hierarchy,a.displayOrder, a.userId limit "+startPos+","+pageSize;
					sqlCount="select count(*) from SystemUser a, organization c,organization d" +
							" where d.organizeId=?" + rangeSql.toString() +
							" and d.hierarchy = LEFT(c.hierarchy, LENGTH(d.hierarchy))" +
							" and a.organizeId=c.organizeId and a.usertype<>-1 and a.loginid<>'"+op.getUserId()+"'" + sqlCondition;
				}
			}else{
				if(op.isSuperAdminUser()){
					// Super admins without an orgId skip the organization join, so ordering is by
					// displayOrder and userId only.
					sql="select a.* from SystemUser a where a.usertype<>-1 " + sqlCondition +   
							" order by a.displayOrder, a.userId limit "+startPos+","+pageSize;
					sqlCount="select count(*) from SystemUser a where a.usertype<>-1" + sqlCondition;
				}else{
					sql="select a.* from SystemUser a, organization c" +
						" where a.organizeId=c.organizeId " + rangeSql.toString() +
						" and a.usertype<>-1 and a.loginid<>'" + op.getUserId()+"'" + sqlCondition +   
						" order by c.hierarchy,a.displayOrder, a.userId limit "+startPos+","+pageSize;
					sqlCount="select count(*) from SystemUser a, organization c" +
						" where a.organizeId=c.organizeId" + rangeSql.toString() +
						" and a.usertype<>-1 and a.loginid<>'" + op.getUserId()+"'" + sqlCondition;
				}
			}
			try {
				// The count runs first, and its statement and result set are closed and nulled
				// before the page query is prepared. As a result, the finally block only closes
				// the second pair. Parameter 1 is bound only when byOrg is set, matching the
				// single ? in those strings.
				smt = conn.prepareStatement(sqlCount);
				if (byOrg) {
					smt.setString(1, orgId.trim());
				}
				rs = smt.executeQuery();
				if (rs.next()) {
					pob.setTotalRecordCount(rs.getInt(1));
				}
				ConnectionManager.close(rs);
				ConnectionManager.close(smt);
				rs = null;
				smt = null;
				smt = conn.prepareStatement(sql);
				if (byOrg) {
					smt.setString(1, orgId.trim());
				}
				rs = smt.executeQuery();
				while (rs.next()) {
					userList.add(getUserInfoFromResultSet(rs));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			} finally {
				ConnectionManager.close(rs);
				ConnectionManager.close(smt);
			}
			if(userList.size() > 0){
				users = new User[userList.size()];
				users = (User[]) userList.toArray(users);
			}
			pob.setListObject(users);
		}else{
			return null;
		}
		return pob;
	}
	/**
	 * 生成sql语句检索条件
	 * @param searchFields Map
	 * @return String
	 */
	@Override
	protected String generateSqlCondition(Map searchFields){
		// Each present key adds one " and ..." clause on alias a, so the text only fits queries
		// that alias systemuser as a. An empty map yields "". Values must be String or Integer as
		// cast, or a ClassCastException is thrown.
		StringBuffer bfSqlCondition = new StringBuffer();
		String userName = (String) searchFields.get("userName");
		String loginId = (String) searchFields.get("loginId");
		Integer userTypeValue = (Integer) searchFields.get("userTypeValue");
		Integer userState = (Integer) searchFields.get("userState");
		String isAnonymouse= (String) searchFields.get("isAnonymouse");
		int intUserType = 0;
		int intUserState = 0;
		// 转义反斜杠和单引号,防止检索值破坏SQL语句
		if (userName != null) {
			bfSqlCondition.append(" and a.Name like '%"+ userName.replace("\\", "\\\\").replace("'", "''") + "%'");
		}
		if (loginId != null) {
			bfSqlCondition.append(" and a.LoginId like '%" + loginId.replace("\\", "\\\\").replace("'", "''")+"%'");
		}
		if (userTypeValue != null) {
			intUserType = userTypeValue.intValue();
			// Bitwise test that every requested bit is set. Example: value 6 matches userType 6 or
			// 7 but not 4.
			bfSqlCondition.append(" and (a.userType & " + intUserType + ")="+intUserType);
		}
		if (userState != null) {
			intUserState = userState.intValue();
			// State -1 selects expired users. Any other value requires that state plus a null or
			// not yet passed expireDate.
			if(intUserState==-1){
				bfSqlCondition.append(" and not isNull(a.expireDate) and a.expireDate<Now()");
			}else{
				bfSqlCondition.append(" and a.state=" + intUserState+" and (isNull(a.expireDate) or a.expireDate>=Now())");
			}
		}
		
		// Any non-null value, whatever its text, excludes users with bit 2 set in userType.
		if (isAnonymouse != null) {
			bfSqlCondition.append(" and (a.userType & 2)=0");
		}
		return bfSqlCondition.toString();
	}

	@Override
	public void setDateFieldValue(PreparedStatement ps, int index, String value)
			throws Exception {
		// Date values are bound as plain strings, leaving the conversion to MySQL.
		ps.setString(index, value);
		
	}	

}
