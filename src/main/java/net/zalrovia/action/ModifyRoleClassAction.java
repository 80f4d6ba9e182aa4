/*
 * Serves two role-class requests: for the action name GetModRoleClass.pfm it loads one role class
 * and builds a JavaScript array tree of the other classes for the edit page, and for any other
 * name it writes the submitted fields back through RoleManager. Both paths first require a
 * super-admin Operator in the session. They share one pooled connection that is handed to the
 * RoleManager instance and closed in finally. Results reach the view only through request
 * attributes and the returned view name.
 */
package net.zalrovia.action;

import java.sql.Connection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zalrovia.eo.RoleClass;
import net.zalrovia.manager.RoleManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;

/**
 * <p>
 * Description: 角色分类修改
 * </p>
 */
public class ModifyRoleClassAction extends Action {

	public String perform(ServletContext application, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String next = "Message.view";
		Connection conn = null;
		StringBuffer bufOrgJsTree = new StringBuffer();
		RoleClass rc = new RoleClass();
		RoleClass tempRc = new RoleClass();
		// 判断是否具有操作权限
		Operator op = null;
		HttpSession session = request.getSession();
		try {
			op = (Operator) session.getAttribute("user_Info");
			// A missing session user and a user without super-admin rights get different messages.
			// Both end at Message.view before any connection is opened, and the finally block
			// still runs with conn null.
			if (op == null || !op.isSuperAdminUser()) {// 无用户登录或者无超级管理员权限
				if (op == null) {
					request.setAttribute("message", "操作超时，请重新登录！");
				} else {
					request.setAttribute("message", "当前用户没有此操作权限！");
				}
				return next;
			}
			// 获取Connection连接
			conn = ConnectionManager.getInstance().getConnection();
			// 获取Manage连接
			RoleManager om = RoleManager.getInstance();
			// The connection must be set on the manager before any of its queries below.
			om.setConnection(conn);
			if (getName().equalsIgnoreCase("GetModRoleClass.pfm")) {
				int id = 0;
				if (request.getParameter("id") == null
						|| "".equals(request.getParameter("id"))) {
					request.setAttribute("message", "无正确的ID值");
					request.setAttribute("back_url", "ManageRoleClass.pfm");
					return next;
				}
				// A non-numeric id throws NumberFormatException, which the catch below turns into
				// the generic failure message.
				id = Integer.parseInt(request.getParameter("id"));
				tempRc = om.getRoleClassByKey(id);
				request.setAttribute("rc", tempRc);
				if (tempRc != null) {
					// 添加角色list树形结构，需要把当前选中的树节点过滤掉
					TreeMap tp = om.getAllRoleClass();
					if (tp != null) {
						Set set = tp.keySet();
						Iterator it = set.iterator();
						// 组织树形结构数据
						bufOrgJsTree.append("[");
						bufOrgJsTree.append("0,");
						bufOrgJsTree.append("-1,");
						bufOrgJsTree.append("\"角色分类列表\"");
						bufOrgJsTree.append("]");
						while (it.hasNext()) {

							rc = (RoleClass) tp.get(it.next());
							// Drops the class being edited and everything below it. For example,
							// with an edited hierarchy of "001", the entries "001" and "001002"
							// are skipped while "002" stays, so the page never offers the class or
							// one of its descendants as the new parent.
							if (rc.getHierarchy().startsWith(tempRc.getHierarchy())) {
								continue;
							} else {
								if (bufOrgJsTree.length() > 0) {
									bufOrgJsTree.append(",");
								}
								bufOrgJsTree.append("[");
								bufOrgJsTree.append(rc.getId() + ",");
								// A node points at its parentId only when its hierarchy is longer
								// than 3 characters and its parent hierarchy is a key of the map;
								// otherwise it is hung under the root node 0.
								if (rc.getHierarchyLen() > 3
										&& tp.containsKey(rc.getParentHierarchy())) {
									bufOrgJsTree.append("\"" + rc.getParentId() + "\",");
								} else {
									bufOrgJsTree.append("\"0\",");
								}
								bufOrgJsTree.append("\"" + escapeJs(rc.getName()) + "\"");
								bufOrgJsTree.append("]");
							}
						}
						if (bufOrgJsTree.length() > 0) {
							// Wraps the comma-joined nodes into one nested array, e.g.
							// [[0,-1,"..."],[7,"0","Sales"]].
							bufOrgJsTree.insert(0, "[").append("]");
						}
						request.setAttribute("orgTree", bufOrgJsTree.toString());
						// The edit view is chosen only when the class list came back; a null map
						// leaves next at Message.view.
						next = "ModifyRoleClass.view";
					}
				} else {
					request.setAttribute("message", "对象不存在");
				}
			} else {
				// 获取页面参数至要修改的角色分类对象
				String str = request.getParameter("parentId");
				String id = request.getParameter("id");

				rc.setParentId(Integer.parseInt(str));
				rc.setName(request.getParameter("name"));
				rc.setHierarchy(request.getParameter("hierarchy"));
				rc.setId(Integer.parseInt(id));
				// 如果父级角色分类存在
				if ("0".equals(str) || om.isExist(str)) {
					if (om.updateRoleClass(rc) == -1) {
						request.setAttribute("message", "角色分类修改失败");
					} else {
						// On success, the script reloads the parent frame on the management page
						// with the edited id instead of showing a message.
						String code = "parent.location = \"ManageRoleClass.pfm?"
								+ "type=update&id=" + id + "\";";
						request.setAttribute("javascript", code);
					}
				} else {
					request.setAttribute("message", "选中的父级角色分类已经不存在，请刷新重新操作！");
				}
				request.setAttribute("back_url", "ManageRoleClass.pfm");
			}
		} catch (Exception ex) {
			request.setAttribute("message", "角色分类修改失败");
			ex.printStackTrace();
			request.setAttribute("back_url", "ManageRoleClass.pfm");
		} finally {
			ConnectionManager.close(conn);
		}
		return next;
	}

	static String escapeJs(String s) {
		String str = String.valueOf(s);
		StringBuffer sb = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (ch == '"' || ch == '\'' || ch == '\\' || ch == '<' || ch == '>'
					|| ch == '&' || ch < 0x20 || ch == 0x2028 || ch == 0x2029) {
				String hex = Integer.toHexString(ch);
				sb.append("\\u");
				// Integer.toHexString gives no leading zeros, so this pads the value to four
				// digits; the largest escaped character, 0x2029, already has four.
				for (int j = hex.length(); j < 4; j++) {
					sb.append('0');
				}
				sb.append(hex);
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}
}
