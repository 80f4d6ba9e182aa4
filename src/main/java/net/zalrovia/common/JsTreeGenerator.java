/*
 * Builds JavaScript array literals for trees of organizations, role classes and roles. Each method
 * passes the connection to a manager singleton, fetches a map or list, and appends bracketed rows
 * of id, parent id and escaped name to a StringBuffer. The buffer is then wrapped in outer
 * brackets. Parent links rely on hierarchy codes made of three-character segments. The role-class
 * methods set state 1 on each class they write, so no class is written twice.
 */
package net.zalrovia.common;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import net.zalrovia.eo.Organize;
import net.zalrovia.eo.Role;
import net.zalrovia.eo.RoleClass;
import net.zalrovia.manager.OrganizeManager;
import net.zalrovia.manager.PermissionManager;
import net.zalrovia.manager.RoleManager;
import net.sylaria.common.Operator;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

public class JsTreeGenerator
{
	public JsTreeGenerator()
	{

	}

	/**
	 * Returns [[0,-1,"root"],[id,"parent","name"],...]. The first row is a fixed root node named
	 * from configuration, and every organization row hangs under its real parent or under that
	 * root.
	 */
	public String getOrganizeTree(Connection conn, Operator op)
	{

		String rootOrganizeName = Configuration.getInstance().getRootOrganizeName();
		OrganizeManager om = OrganizeManager.getInstance();
		StringBuffer bufOrgJsTree = new StringBuffer();
		Organize org = null;
		om.setConnection(conn);
		Map orgMap = om.geAdminRangeOrg(op);

		Iterator orgIt = orgMap.keySet().iterator();
		bufOrgJsTree.append("[");
		bufOrgJsTree.append("0,");
		bufOrgJsTree.append("-1,");
		bufOrgJsTree.append("\"" + rootOrganizeName + "\"");
		bufOrgJsTree.append("]");
		while (orgIt.hasNext())
		{
			// The root row is written before the loop, so the buffer is never empty here and every
			// organization row is preceded by a comma.
			if (bufOrgJsTree.length() > 0)
				bufOrgJsTree.append(",");
			bufOrgJsTree.append("[");
			org = (Organize) orgMap.get(orgIt.next());
			bufOrgJsTree.append(org.getOrganizeId() + ",");
			// An organization whose hierarchy is one segment or shorter, or whose parent hierarchy
			// is not a key of the fetched map, gets parent "0" and hangs directly under the root
			// row.
			if (org.getHierarchyLen() > 3
					&& orgMap.containsKey(org.getParentHierarchy()))
			{
				bufOrgJsTree.append("\"" + org.getParentId() + "\",");
			} else
			{
				bufOrgJsTree.append("\"0\",");
			}
			bufOrgJsTree.append("\"" + StringTools.toJavaScript(org.getName()) + "\"");
			bufOrgJsTree.append("]");
		}
		if (bufOrgJsTree.length() > 0)
		{
			bufOrgJsTree.insert(0, "[").append("]");
		}
		return bufOrgJsTree.toString();
	}

	/**
	 * Collects the role classes the operator holds rightBit on, plus their ancestors found in the
	 * full class map, as rows [id,"parent","name",flag]. Returns null when the permission list is
	 * empty or no row is written.
	 */
	public String getRoleClassByRight(Connection conn, Operator op, int rightBit)
	{
		ArrayList roleClassList = null;
		StringBuffer bufRoleClassJsTree = new StringBuffer();
		PermissionManager pm = PermissionManager.getInstance();
		Map allRoleClassesMap = null;
		RoleManager rm = null;
		RoleClass roleCls = null;
		pm.setConnection(conn);
		roleClassList = pm.getRoleClassByRight(op, rightBit);

		if (roleClassList.size() == 0)
			return null;
		rm = RoleManager.getInstance();
		rm.setConnection(conn);
		allRoleClassesMap = rm.getAllRoleClass();
		for (int i = 0; i < roleClassList.size(); i++)
		{
			String tempHierarchy = (String) roleClassList.get(i);
			int nextLength = -1;
			// Walks from a class up through its ancestors by trimming three characters at a time.
			// For "001002003" it visits "001002003", then "001002", then "001", and stops there
			// because the next length would be 0.
			while (!tempHierarchy.equals(""))
			{
				roleCls = (RoleClass) allRoleClassesMap.get(tempHierarchy);
				// Stops at a missing class or at one already written (state 1). In the second
				// case, the classes above it were reached by the walk that wrote it.
				if (roleCls == null || roleCls.getState() == 1)
					break;
				if (bufRoleClassJsTree.length() > 0)
					bufRoleClassJsTree.append(",");
				bufRoleClassJsTree.append("[");
				bufRoleClassJsTree.append(roleCls.getId() + ",");

				if (roleCls.getHierarchyLen() > 3
						&& allRoleClassesMap
								.containsKey(roleCls.getParentHierarchy()))
				{
					bufRoleClassJsTree.append("\"" + roleCls.getParentId()
							+ "\",");
				} else
				{
					bufRoleClassJsTree.append("\"0\",");
				}
				bufRoleClassJsTree.append("\"" + StringTools.toJavaScript(roleCls.getName()) + "\",");
				// The flag is false for the class taken from the list and true for each ancestor
				// added while walking upward.
				bufRoleClassJsTree.append((nextLength == -1) ? "false" : "true");
				bufRoleClassJsTree.append("]");
				// Marking state 1 here prevents duplicate rows when several listed classes share
				// ancestors.
				roleCls.setState(1);
				nextLength = tempHierarchy.length() - 3;
				if (nextLength < 3)
					break;
				tempHierarchy = tempHierarchy.substring(0, tempHierarchy
						.length() - 3);

			}
		}
		if (bufRoleClassJsTree.length() > 0)
		{
			bufRoleClassJsTree.insert(0, "[").append("]");
		}
		return bufRoleClassJsTree.length() > 0 ? bufRoleClassJsTree.toString()
				: null;
	}

	/**
	 * Uses the same walk and row format as getRoleClassByRight, but starts from every hierarchy
	 * returned by getRoleClass instead of a permission-filtered list.
	 */
	public String getRoleClass(Connection conn)
	{
		ArrayList roleClassList = null;
		StringBuffer bufRoleClassJsTree = new StringBuffer();
		Map allRoleClassesMap = null;
		RoleManager rm = null;
		RoleClass roleCls = null;
		ArrayList parent = new ArrayList();

		rm = RoleManager.getInstance();
		rm.setConnection(conn);
		roleClassList = rm.getRoleClass();
		if (roleClassList.size() == 0)
			return null;
		allRoleClassesMap = rm.getAllRoleClass();
		for (int i = 0; i < roleClassList.size(); i++)
		{
			String tempHierarchy = (String) roleClassList.get(i);
			int nextLength = -1;
			while (!tempHierarchy.equals(""))
			{
				roleCls = (RoleClass) allRoleClassesMap.get(tempHierarchy);
				if (roleCls == null || roleCls.getState() == 1)
					break;
				if (bufRoleClassJsTree.length() > 0)
					bufRoleClassJsTree.append(",");
				bufRoleClassJsTree.append("[");
				bufRoleClassJsTree.append(roleCls.getId() + ",");

				if (roleCls.getHierarchyLen() > 3
						&& allRoleClassesMap
								.containsKey(roleCls.getParentHierarchy()))
				{
					bufRoleClassJsTree.append("\"" + roleCls.getParentId()
							+ "\",");
				} else
				{
					bufRoleClassJsTree.append("\"0\",");
				}
				bufRoleClassJsTree.append("\"" + StringTools.toJavaScript(roleCls.getName()) + "\",");
				bufRoleClassJsTree.append((nextLength == -1) ? "false" : "true");
				bufRoleClassJsTree.append("]");
				roleCls.setState(1);
				nextLength = tempHierarchy.length() - 3;
				if (nextLength < 3)
					break;
				tempHierarchy = tempHierarchy.substring(0, tempHierarchy
						.length() - 3);

			}
		}
		if (bufRoleClassJsTree.length() > 0)
		{
			bufRoleClassJsTree.insert(0, "[").append("]");
		}
		return bufRoleClassJsTree.length() > 0 ? bufRoleClassJsTree.toString()
				: null;
	}

	/**
	 * Emits rows ['roleId',"roleClassId","name"] for each role the operator holds rightBit on; the
	 * class id links a role to a role-class row. Returns null when no roles are found.
	 */
	public String getRolesByRight(Connection conn, Operator op, int rightBit)
	{
		Map rolesMap = null;
		StringBuffer bufRoleJsTree = new StringBuffer();
		PermissionManager pm = PermissionManager.getInstance();
		pm.setConnection(conn);
		rolesMap = pm.getRolesByRight(op, rightBit);
		Iterator roleIt = rolesMap.keySet().iterator();
		while (roleIt.hasNext())
		{
			if (bufRoleJsTree.length() > 0)
				bufRoleJsTree.append(",");
			bufRoleJsTree.append("[");
			Role role = (Role) rolesMap.get(roleIt.next());
			bufRoleJsTree.append("'" + role.getRoleID() + "',");
			bufRoleJsTree.append("\"" + role.getRoleClassId() + "\",");
			bufRoleJsTree.append("\"" + StringTools.toJavaScript(role.getRoleName()) + "\"");
			bufRoleJsTree.append("]");
		}
		if (bufRoleJsTree.length() > 0)
		{
			bufRoleJsTree.insert(0, "[").append("]");
		}
		return bufRoleJsTree.length() > 0 ? bufRoleJsTree.toString() : null;

	}

	/**
	 * Uses the same row format as getRolesByRight for every role the role manager returns, with no
	 * permission filter.
	 */
	public String getRoles(Connection conn)
	{
		Map rolesMap = null;
		StringBuffer bufRoleJsTree = new StringBuffer();
		RoleManager pm = RoleManager.getInstance();
		pm.setConnection(conn);
		rolesMap = pm.getAllRoles();
		Iterator roleIt = rolesMap.keySet().iterator();
		while (roleIt.hasNext())
		{
			if (bufRoleJsTree.length() > 0)
				bufRoleJsTree.append(",");
			bufRoleJsTree.append("[");
			Role role = (Role) rolesMap.get(roleIt.next());
			bufRoleJsTree.append("'" + role.getRoleID() + "',");
			bufRoleJsTree.append("\"" + role.getRoleClassId() + "\",");
			bufRoleJsTree.append("\"" + StringTools.toJavaScript(role.getRoleName()) + "\"");
			bufRoleJsTree.append("]");
		}
		if (bufRoleJsTree.length() > 0)
		{
			bufRoleJsTree.insert(0, "[").append("]");
		}
		return bufRoleJsTree.length() > 0 ? bufRoleJsTree.toString() : null;

	}
}
