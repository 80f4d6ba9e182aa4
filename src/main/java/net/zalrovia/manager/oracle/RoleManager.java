/*
 * Supplies Oracle SQL for roles and role classes, plus two paged queries that run on the inherited
 * connection. Role classes use the same three-characters-per-level hierarchy strings, reordered by
 * marking with '$' and then rewriting the marked prefix. The paged readers fill a PageObjectBean
 * with a total count and one page of rows, cut by Oracle rowNum over an ordered subquery. An
 * exception is printed, and the bean is returned with whatever had been gathered; the list stays
 * null when no rows were read.
 */
package net.zalrovia.manager.oracle;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import net.zalrovia.eo.Role;
import net.zalrovia.eo.RoleMember;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.Configuration;

public class RoleManager extends net.zalrovia.manager.RoleManager {
	/**
	 * Read once, when the manager is constructed, and shown as the organization name for members
	 * whose Organizeid is 0.
	 */
	private String rootOrganizeName = Configuration.getInstance()
			.getRootOrganizeName();

	/**
	 * Same scheme as the resource version. Rows must already carry the '$' mark from
	 * getUpdateRoleClassSql, otherwise nothing matches.
	 */
	protected String getOrderOneRoleClass(String resHierarchy,
			String newHierarchy) {
		return "update RoleClassDefine set Hierarchy=concat('"
				+ quoteLiteral(newHierarchy)
				+ "',substr(hierarchy,"
				+ (resHierarchy.length() + 2)
				+ ")) where substr(hierarchy,0,"
				+ (resHierarchy.length() + 1)
				+ ")='$" + quoteLiteral(resHierarchy) + "'";
	}

	private static String quoteLiteral(String value) {
		return value == null ? "" : value.replace("'", "''");
	}

	protected String getUpdateRoleClassSql(String len, String oldHierarchy) {
		return "update RoleClassDefine set hierarchy=concat('$',hierarchy) where substr(hierarchy,0,"
				+ Integer.parseInt(len.trim()) + ") in('" + quoteLiteral(oldHierarchy) + "')";
	}
    protected String getRoleIdSql(){
		String sql = null;
		sql = "select NVL(max(RoleId),0)+1 from RoleDefine";
		return sql;
    }

	protected String getAddRoleSql() {
		String sql = null;
		sql = " insert into RoleDefine (RoleId ,RoleName,SystemMark,description) "
				+ "select NVL(max(RoleId),0)+1,?,?,? from RoleDefine";

		return sql;
	}
    protected String getAddRoleClassSql(){
    	String sql=null;
    	sql=" insert into RoleClassDefine(Id ,parentId,name,hierarchy,resId) "
    		+"select NVL(max(Id),0)+1,?,?,?,?  from RoleClassDefine";
    	return sql;
    } 
	/**
	 * Returns two rows: the class's own hierarchy, and the largest hierarchy among its direct
	 * children (exactly three characters longer).
	 */
	protected String getChildHierarchySql(int id) {
		String sql = "select hierarchy,0 from RoleClassDefine "
				+ "where Id=" + id
				+ " union select max(a.hierarchy),0 from RoleClassDefine a,RoleClassDefine b "
				+ "where b.id=" + id
				+ " and substr(a.hierarchy,0,length(b.hierarchy))=b.hierarchy"
				+ " and length(a.hierarchy) =length(b.hierarchy)+3";

		return sql;
	}

	protected String getChildHierarchySql1() {

		String sql = "select max(hierarchy) from RoleClassDefine where length(hierarchy)=3";
		return sql;
	}

	public PageObjectBean getRoleByAdmin(String roleClassId, int curPageNum,
			int curPageSize) {

		Role[] roles = null;
		Role role = null;
		PageObjectBean pob = new PageObjectBean();
		String sql = null;
		String sqlCount = null;
		int startPos = 0;
		Statement smt = null;
		ResultSet rs = null;
		ArrayList roleList = new ArrayList();
		String hierarchy = "";
		String hierSql = "";

		if (curPageSize <= 0) {
			curPageSize = DEFAULT_PAGE_SIZE;
		}
		// With page 3 and size 10, startPos is 20 and rows 21 to 30 are read; a page number below
		// 1 reads from row 0.
		if (curPageNum >= 1) {
			startPos = (curPageNum - 1) * curPageSize;
		}
		if (startPos < 0) {
			startPos = 0;
		}
		pob.setCurrentPage(curPageNum);
		pob.setPageSize(curPageSize);

		if (roleClassId != null && !roleClassId.trim().equals("")) {
			hierSql = "select hierarchy from roleclassdefine where id="
					+ roleClassId;
			try {
				// only a numeric id may be put into the SQL text
				Long.parseLong(roleClassId.trim());
				// The parse on the line above runs before this statement is created, so a
				// non-numeric id raises NumberFormatException and no query runs.
				smt = conn.createStatement();
				rs = smt.executeQuery(hierSql);
				if (rs.next()) {
					hierarchy = rs.getString(1);
					// The class's hierarchy is turned into a display name, which then goes into
					// each role's description field.
					hierarchy = getRoleClassName(hierarchy);
					// rowNum is assigned in the middle subquery, after the inner query's ordering
					// by roleid descending, so page boundaries follow that order.
					sql = "select a.* from (select rowNum as row_Num, t.* from (select b.* from role_roleclassdefine a,roledefine b where b.roleid=a.roleid and a.classid="
							+ roleClassId
							+ " order by b.roleid desc) t) a "
							+ "where row_Num>"
							+ startPos
							+ " and row_Num<=" + (startPos + curPageSize);

					sqlCount = "select count(*) from role_roleclassdefine a,roledefine b where b.roleid=a.roleid and a.classid="
							+ roleClassId;

				}
				rs = smt.executeQuery(sqlCount);
				if (rs.next()) {
					pob.setTotalRecordCount(rs.getInt(1));
				}
				rs = smt.executeQuery(sql);
				while (rs.next()) {
					role = new Role();
					role.setRoleId(rs.getInt("roleid"));
					role.setRoleName(rs.getString("rolename"));
					role.setDescription(hierarchy);

					roleList.add(role);
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				ConnectionManager.close(rs);
				ConnectionManager.close(smt);
			}
			if (roleList.size() > 0) {
				roles = new Role[roleList.size()];
				roles = (Role[]) roleList.toArray(roles);
			}
		}
		pob.setListObject(roles);
		return pob;
	}

	public PageObjectBean getRoleUsersByAdmin(Operator op, String roleId,
			int curPageNum, int curPageSize) {
		RoleMember[] rms = null;
		RoleMember roleMem = null;
		PageObjectBean pob = new PageObjectBean();
		String sql = null;
		String sqlCount = null;
		int startPos = 0;
		Statement smt = null;
		ResultSet rs = null;
		ArrayList roleList = new ArrayList();
		String hierarchy = "";

		if (curPageSize <= 0) {
			curPageSize = DEFAULT_PAGE_SIZE;
		}
		if (curPageNum >= 1) {
			startPos = (curPageNum - 1) * curPageSize;
		}
		if (startPos < 0) {
			startPos = 0;
		}
		pob.setCurrentPage(curPageNum);
		pob.setPageSize(curPageSize);

		if (roleId != null && !roleId.trim().equals("")) {
			try {
				// only a numeric id may be put into the SQL text
				Long.parseLong(roleId.trim());
				// Super admins see every member through a left outer join, which keeps users whose
				// organization row is missing. Other operators get an inner join, plus the
				// condition that getRangeSql builds on alias c from op.
				if (op.isSuperAdminUser()) {
					sql = " select a.RoleId,b.userId,b.LoginId,b.Name,c.hierarchy, b.Organizeid from userroledefine a,systemuser b left outer join organization c on b.Organizeid=c.organizeId where b.LoginId=a.LoginId and a.roleId="
							+ roleId + " order by b.LoginId desc";

					sqlCount = "select count(*) from userroledefine a,systemuser b left outer join organization c on b.Organizeid=c.organizeId where b.LoginId=a.LoginId and a.roleId="
							+ roleId;
				} else {

					sql = " select a.RoleId,b.userId,b.LoginId,b.Name,c.hierarchy, b.Organizeid from userroledefine a,systemuser b,organization c where b.Organizeid=c.organizeId and b.LoginId=a.LoginId and a.roleId="
							+ roleId
							+ getRangeSql(op, "c")
							+ " order by b.LoginId desc";

					sqlCount = "select count(*) from userroledefine a,systemuser b,organization c where b.Organizeid=c.organizeId and b.LoginId=a.LoginId and a.roleId="
							+ roleId + getRangeSql(op, "c");
				}
				// replaceFirst hits the wrapper's leading "select ", producing "select rowNum as
				// row_Num,t.* from (...) t". The outer select then keeps row_Num in (startPos,
				// startPos+curPageSize].
				sql = "select a.* from ("
						+ ("select t.* from (" + sql + ") t").replaceFirst("select ",
								"select rowNum as row_Num,") + ") a where row_Num>"
						+ startPos + " and row_Num<=" + (startPos + curPageSize);
				smt = conn.createStatement();
				rs = smt.executeQuery(sqlCount);
				if (rs.next()) {
					pob.setTotalRecordCount(rs.getInt(1));
				}
				rs = smt.executeQuery(sql);
				while (rs.next()) {

					hierarchy = rs.getString("hierarchy");

					if (hierarchy == null) {
						hierarchy = "";
					}

					// A non-empty hierarchy is converted to a name. Otherwise Organizeid 0, which
					// getInt also returns for SQL NULL, maps to the root name, and any other value
					// leaves an empty string.
					if (hierarchy != null && !"".equals(hierarchy)) {
						hierarchy = getOrganizeRierarchyName(hierarchy);

					} else if (rs.getInt("Organizeid") == 0) {
						hierarchy = rootOrganizeName;
					}

					roleMem = new RoleMember();
					roleMem.setUserId(rs.getInt("userId"));
					roleMem.setRoleId(rs.getInt("roleid"));
					roleMem.setLoginId(rs.getString("LoginId"));
					roleMem.setUserName(rs.getString("Name"));
					roleMem.setHierarchyName(hierarchy);

					roleList.add(roleMem);

				}

			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				ConnectionManager.close(rs);
				ConnectionManager.close(smt);
			}
			if (roleList.size() > 0) {
				rms = new RoleMember[roleList.size()];
				rms = (RoleMember[]) roleList.toArray(rms);
			}
		}
		pob.setListObject(rms);
		return pob;
	}

}
