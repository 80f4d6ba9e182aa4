/*
 * MySQL-specific role manager that builds the SQL strings its parent class runs for roles and role
 * classes, and adds two paged admin queries. Role class hierarchies are strings of three-character
 * segments. A child's hierarchy extends its parent's by one segment, and a leading '$' marks rows
 * that are being renumbered. Both paged methods run a count query and then a page query on the
 * inherited connection, closing each statement before opening the next.
 */
package net.zalrovia.manager.mysql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import net.zalrovia.eo.Role;
import net.zalrovia.eo.RoleMember;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.Configuration;

public class RoleManager extends net.zalrovia.manager.RoleManager {

	/**
	 * Read once per instance and shown as the organization name for members whose organization id
	 * is 0 and who have no hierarchy.
	 */
	private String rootOrganizeName = Configuration.getInstance().getRootOrganizeName();

	/**
	 * Matches rows whose hierarchy starts with '$' plus resHierarchy and replaces that prefix with
	 * newHierarchy. For example, with resHierarchy "001", '$001002' becomes newHierarchy followed
	 * by "002", because substring starts at position 5, just past the four marked characters. Only
	 * rows already prefixed by the statement from getUpdateRoleClassSql can match.
	 */
	protected String getOrderOneRoleClass(String resHierarchy, String newHierarchy) {
		return "update RoleClassDefine set hierarchy=concat('" + newHierarchy
		+ "',substring(hierarchy," + (resHierarchy.length() + 2) + ")) where left(hierarchy,"
		+ (resHierarchy.length() + 1) + ")='$" + resHierarchy + "'";
	}

	/**
	 * Prefixes '$' to every hierarchy whose first len characters equal oldHierarchy. This marks
	 * the subtree so that a later rewrite can find it without clashing with unmarked rows.
	 */
	protected String getUpdateRoleClassSql(String len, String oldHierarchy) {
		return "update RoleClassDefine  set hierarchy=concat('$',hierarchy) where left(hierarchy," + len + ") in('"
		+ oldHierarchy + "')";
	}

	protected String getRoleIdSql () {
		String sql = null;
		// IFNULL makes an empty table yield 1 instead of null.
		sql = "select IFNULL(max(RoleId),0)+1 from RoleDefine";
		return sql;
	}

	protected String getAddRoleSql () {
		String sql = null;
		// The id is computed inside the insert itself as max+1, so no separate id query is needed.
		// The placeholders are RoleName, SystemMark and description.
		sql = " insert into RoleDefine (RoleId ,RoleName,SystemMark,description) select IFNULL(max(RoleId),0)+1,?,?,? from RoleDefine";
		return sql;
	}

	protected String getAddRoleClassSql () {
		String sql = null;
		sql = " insert into RoleClassDefine(Id ,parentId,name,hierarchy,resId) select IFNULL(max(Id),0)+1,?,?,?,?  from RoleClassDefine";
		return sql;
	}

	protected String getChildHierarchySql (int id) {
		// Unions the class's own hierarchy with the largest hierarchy among its direct children,
		// which are exactly three characters longer. With no children, max yields a null row.
		// UNION drops a duplicate row.
		String sql = "select hierarchy,0 from RoleClassDefine where Id="+id
		+" union select max(a.hierarchy),0 from RoleClassDefine a,RoleClassDefine b where b.id="+id+" and left(a.hierarchy,length(b.hierarchy))=b.hierarchy and length(a.hierarchy) =length(b.hierarchy)+3";
		return sql;
	}

	protected String getChildHierarchySql1 () {
		// Largest top-level hierarchy, meaning a single segment.
		String sql = "select max(hierarchy) from RoleClassDefine where length(hierarchy)=3";
		return sql;
	}

	/**
	 * Returns one page of roles in a class. Each role's description is set to the class's display
	 * name rather than its stored description.
	 */
	public PageObjectBean getRoleByAdmin(String roleClassId, int curPageNum, int curPageSize) {
			Role[] roles = null;
			Role role = null;
			PageObjectBean pob = new PageObjectBean();
			String sql = null;
			String sqlCount = null;
			int startPos = 0;
			PreparedStatement smt = null;
			ResultSet rs = null;
			ArrayList roleList = new ArrayList();
			String hierarchy = "";
			String hierSql = "";

			if (curPageSize <= 0) {
				curPageSize = DEFAULT_PAGE_SIZE;
			}
			// For example, page 3 with size 10 starts at 20. A page number below 1 keeps the start
			// at 0.
			if (curPageNum>=1) {
				startPos = (curPageNum-1)*curPageSize;
			}
			if (startPos<0) {
				startPos = 0;
			}
			pob.setCurrentPage(curPageNum);
			pob.setPageSize(curPageSize);
			if(roleClassId!=null && !roleClassId.trim().equals("")) {
				hierSql = "select hierarchy from roleclassdefine where id=?";
				try {
					smt = conn.prepareStatement(hierSql);
					smt.setString(1, roleClassId);
					rs = smt.executeQuery();
					if(rs.next()) {
						hierarchy = rs.getString(1);
						// The raw hierarchy is turned into a display name, which is later copied
						// onto every returned role.
						hierarchy = getRoleClassName(hierarchy);
					sql = " select b.* from role_roleclassdefine a,roledefine b where b.roleid=a.roleid and a.classid=? order by b.roleid desc limit "+startPos+","+curPageSize;
					sqlCount = "select count(*) from role_roleclassdefine a,roledefine b where b.roleid=a.roleid and a.classid=?";
					}
					ConnectionManager.close(rs);
					ConnectionManager.close(smt);
					// The count is read first so the total is set even when the page holds no
					// rows.
					smt = conn.prepareStatement(sqlCount);
					smt.setString(1, roleClassId);
					rs = smt.executeQuery();
	  			if(rs.next()) {
	  				pob.setTotalRecordCount(rs.getInt(1));
	  			}
					ConnectionManager.close(rs);
					ConnectionManager.close(smt);
					smt = conn.prepareStatement(sql);
					smt.setString(1, roleClassId);
					rs = smt.executeQuery();
	  			while(rs.next()) {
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
				// The list stays null rather than empty when nothing is found, the class id is
				// blank, or an exception was caught.
				if(roleList.size()>0) {
					roles = new Role[roleList.size()];
					roles = (Role[])roleList.toArray(roles);
			}
	  }
			pob.setListObject(roles);
			return pob;
	}


	/**
	 * Returns one page of users holding a role, each tagged with a display name for their
	 * organization's hierarchy.
	 */
	public PageObjectBean getRoleUsersByAdmin(Operator op,String roleId, int curPageNum, int curPageSize) {
		RoleMember[] rms = null;
		RoleMember roleMem = null;
		PageObjectBean pob = new PageObjectBean();
		String sql = null;
		String sqlCount = null;
		int startPos = 0;
		PreparedStatement smt = null;
		ResultSet rs = null;
		ArrayList roleList = new ArrayList();
		String hierarchy = "";

		if (curPageSize <= 0) {
			curPageSize = DEFAULT_PAGE_SIZE;
		}
		if (curPageNum>=1) {
			startPos = (curPageNum-1)*curPageSize;
		}
		if (startPos<0) {
			startPos = 0;
		}
		pob.setCurrentPage(curPageNum);
		pob.setPageSize(curPageSize);
		if(roleId!=null && !roleId.trim().equals("")) {
			try {
				// Super admins use an outer join, so users without a matching organization still
				// appear. Other operators need a matching organization and are limited by
				// getRangeSql on alias c.
				if(op.isSuperAdminUser()) {
					sql = " select a.RoleId,b.userId,b.LoginId,b.Name,c.hierarchy, b.Organizeid from userroledefine a,systemuser b left outer join organization c on b.Organizeid=c.organizeId where b.LoginId=a.LoginId and a.roleId=? order by b.LoginId desc limit "+startPos+","+curPageSize;
					sqlCount = "select count(*) from userroledefine a,systemuser b left outer join organization c on b.Organizeid=c.organizeId where b.LoginId=a.LoginId and a.roleId=?";
				} else {
					sql = " select a.RoleId,b.userId,b.LoginId,b.Name,c.hierarchy, b.Organizeid from userroledefine a,systemuser b,organization c where b.Organizeid=c.organizeId and b.LoginId=a.LoginId and a.roleId=?"+getRangeSql(op,"c") + " order by b.LoginId desc limit "+startPos+","+curPageSize;
					sqlCount = "select count(*) from userroledefine a,systemuser b,organization c where b.Organizeid=c.organizeId and b.LoginId=a.LoginId and a.roleId=?"+getRangeSql(op,"c");
				}
				smt = conn.prepareStatement(sqlCount);
				smt.setString(1, roleId);
				rs = smt.executeQuery();
	  			if(rs.next()) {
	  				pob.setTotalRecordCount(rs.getInt(1));
	  			}
				ConnectionManager.close(rs);
				ConnectionManager.close(smt);
				smt = conn.prepareStatement(sql);
				smt.setString(1, roleId);
				rs = smt.executeQuery();
	  			while(rs.next()) {
	  				hierarchy = rs.getString("hierarchy");
	  				// A null hierarchy from the outer join is normalized to an empty string. Then,
	  				// if the organization id is also 0, the configured root name is used.
	  				if(hierarchy==null)hierarchy="";
	  				if(hierarchy!=null && !"".equals(hierarchy)) {
	  					hierarchy = getOrganizeRierarchyName(hierarchy);
	  				} else if(rs.getInt("Organizeid")==0) {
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
			// As in getRoleByAdmin, rms stays null when no members were collected.
			if(roleList.size()>0) {
				rms = new RoleMember[roleList.size()];
				rms = (RoleMember[])roleList.toArray(rms);
			}
	  }
		pob.setListObject(rms);
		return pob;
	}


}
