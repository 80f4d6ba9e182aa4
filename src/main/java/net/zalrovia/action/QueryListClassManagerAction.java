/*
 * Handles the query-list-class admin pages. perform checks that the session Operator is a super
 * admin, then dispatches on the action name to one of six private handlers, opening a pooled
 * connection only inside the chosen branch and closing it in finally. Each handler sets that
 * connection on the QueryListManager instance before using it, catches its own exceptions, and
 * reports through request attributes (message, back_url, javascript, orgTree) plus the returned
 * view name. The three page handlers build the same JavaScript array tree of classes, rooted at a
 * synthetic node 0, with every name passed through escapeJs.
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

import net.zalrovia.eo.QueryListClass;
import net.zalrovia.manager.QueryListManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.StringTools;

/**
 * <p>
 * Title: 查询列表分类管理
 * </p>
 * <p>
 * Description: 包括查询列表分类管理主界面
 *              查询列表分类修改
 *              添加新的查询列表分类
 *              删除查询列表分类
 * </p>
 */
public class QueryListClassManagerAction extends Action {
	//根目录的名称
	private String rootOrganizeName = "查询列表分类列表";

	/**
	 * 动作执行函数，根据传入的参数调用相关的处理方法
	 */
	public String perform(ServletContext application, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String next = null;

		String actionName = this.getName();       //获取要执行的动作名称

		HttpSession session = request.getSession();
		Operator opt = (Operator) session.getAttribute("user_Info");//获取当前登录用户
		
		Connection c_conn = null;

		try {
			// A missing login and missing privileges get the same message, and no connection is
			// opened in that case.
			if(opt == null || !opt.isSuperAdminUser()) { //判断当前用户是否有此操作权限
				String message = "当前用户没有此操作权限！";
				request.setAttribute("message",message);
				next = "Message.view";
			}
			
			else{
				if (actionName.equalsIgnoreCase("QueryListClassManage.pfm")) {
					c_conn = ConnectionManager.getInstance().getConnection();
					next = getQueryListClassMain(c_conn, request);              // 获取查询列表分类主界面
					
				} else if (actionName.equalsIgnoreCase("GetAddQueryListClass.pfm")) {
					c_conn = ConnectionManager.getInstance().getConnection();
					next = showAddQueryListClass(c_conn, request);              // 显示添加查询列表分类窗口
					
				} else if (actionName.equalsIgnoreCase("AddQueryListClass.pfm")) {
					c_conn = ConnectionManager.getInstance().getConnection();
					next = addNewQueryListClass(c_conn, request, opt.getUserName()); // 添加新的查询列表分类
					
				} else if (actionName.equalsIgnoreCase("GetModQueryListClass.pfm")) {
					c_conn = ConnectionManager.getInstance().getConnection();
					next = showModifyQueryListClass(c_conn, request);           // 显示修改查询列表分类信息窗口
					
				} else if (actionName.equalsIgnoreCase("ModifyQueryListClass.pfm")) {
					c_conn = ConnectionManager.getInstance().getConnection();
					next = modifyQueryListClass(c_conn, request);               // 修改查询列表分类
					
				} else if (actionName.equalsIgnoreCase("DelQueryListClass.pfm")) {
					c_conn = ConnectionManager.getInstance().getConnection();
					next = delQueryListClass(c_conn, request);                  // 删除查询列表分类
				}
			}
		} catch (Exception ex) {
			// Each handler catches its own exceptions, so errors reaching here come from the
			// dispatch itself, such as getConnection. next is replaced with the error page only
			// when no view has been chosen yet.
			if (next == null) {
				next = "Message.view";
				request.setAttribute("message", "操作失败<br>" + ex.getMessage());
			}
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(c_conn);
		}
		return next;
	}

	/**
	 * 删除查询列表分类
	 */
	private String delQueryListClass(Connection conn, HttpServletRequest request) {
		String next = "Message.view";
		try {

			String classId = request.getParameter("id");

			// An absent or empty id skips the manager entirely and reports that the id could not
			// be read.
			if (classId != null && !"".equals(classId)) {
				QueryListManager om = QueryListManager.getInstance();
				om.setConnection(conn);

				// A class that still holds query lists is not deleted, and this early return sets
				// no back_url.
				if (om.getQueryListCountByClass(classId) > 0) {
					request.setAttribute("message", "请先移除该分类下的查询列表");
					return next;
				}

				// The manager signals failure with -1. Any other value counts as success and
				// reloads the parent frame on the management page.
				if (om.deleteQueryListClass(classId) == -1) {
					request.setAttribute("message", "删除查询列表分类失败");
					request.setAttribute("back_url", "QueryListClassManage.pfm");
					return next;
				} else {
					String code = "parent.location = \"QueryListClassManage.pfm\";";
					request.setAttribute("javascript", code);
				}
			} else {
				request.setAttribute("message", "删除查询列表分类失败（查询列表分类ID获取不成功）");
				request.setAttribute("back_url", "QueryListClassManage.pfm");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			request.setAttribute("message", "删除查询列表分类失败");
			request.setAttribute("back_url", "QueryListClassManage.pfm");
		}
		return next;
	}

	/**
	 *显示修改查询列表分类信息的窗口
	 */
	private String showModifyQueryListClass(Connection conn,
			HttpServletRequest request) {
		String next = "ModifyQueryListClass.view";
		StringBuffer bufQlcJsTree = new StringBuffer();
		QueryListClass qc = new QueryListClass();
		QueryListClass res = null;
		try {
			String templateId = request.getParameter("id");
			if (templateId != null && !"".equals(templateId)) {
				QueryListManager qlm = QueryListManager.getInstance();
				qlm.setConnection(conn);

				TreeMap tp = qlm.getAllQueryListClass();
				// Parsing with radix 10 throws on a non-numeric id, and the catch turns that into
				// the generic failure page.
				res = qlm.getQueryListClassByKey(Integer.parseInt(templateId, 10)); 
				
				// 组织树形结构数据
				bufQlcJsTree.append("[");
				bufQlcJsTree.append("0,");
				bufQlcJsTree.append("-1,");
				bufQlcJsTree.append("\""+rootOrganizeName+"\"");
				bufQlcJsTree.append("]");

				// The root node is already appended at this point, so even on failure the code
				// below still sets orgTree and qc, with qc possibly null.
				if (tp != null && res != null) {
					Set set = tp.keySet();
					Iterator it = set.iterator();
					while (it.hasNext()) {
						qc = (QueryListClass) tp.get(it.next());
						// This is a prefix match on hierarchy: for an edited class with hierarchy
						// "001", both "001" and "001005" are skipped while "002" is kept.
						if (qc.getHierarchy().startsWith(res.getHierarchy())) { // 过滤当前节点及其子节点，剩下的可作父节点
							continue;
						} else {
							if (bufQlcJsTree.length() > 0)
								bufQlcJsTree.append(",");
							bufQlcJsTree.append("[");
							bufQlcJsTree.append(qc.getId() + ",");
							// The parent is looked up by its id converted to a string. When it is
							// absent, the node is attached to root 0, so the page never sees a
							// parent that has no node.
							if (tp.containsKey(qc.getParentId() + ""))
								bufQlcJsTree.append("\"" + qc.getParentId() + "\",");
							else
								bufQlcJsTree.append("\"" + 0 + "\",");
							bufQlcJsTree.append("\"" + escapeJs(qc.getName()) + "\"");
							bufQlcJsTree.append("]");
						}
					}
				} else {
					request.setAttribute("message", "获取查询列表分类信息不成功");
					next = "Message.view";
				}
			} else {
				request.setAttribute("message", "获取查询列表分类信息不成功");
				next = "Message.view";
			}
			// The length test passes whenever the root node was added. The wrap yields one nested
			// array, e.g. [[0,-1,"..."],[4,"0","Reports"]].
			if (bufQlcJsTree.length() > 0) {
				bufQlcJsTree.insert(0, "[").append("]");
			}
			request.setAttribute("orgTree", bufQlcJsTree.toString());
			request.setAttribute("qc", res);
		} catch (Exception ex) {
			request.setAttribute("message", "获取查询列表分类信息不成功");
			next = "Message.view";
			ex.printStackTrace();
		}
		return next;
	}

	/**
	 * 修改查询列表分类
	 */
	private String modifyQueryListClass(Connection conn, HttpServletRequest request) {
		String next = "Message.view";
		QueryListClass res = new QueryListClass();
		try {
			// A non-numeric parentId or id throws NumberFormatException before the manager is
			// reached, and the catch reports the failure.
			res.setName(StringTools.ifNull(request.getParameter("name")));// 查询列表分类名称

			res.setHierarchy(StringTools.ifNull(request.getParameter("hierarchy")));// 查询列表分类层次定义
			// 取得父查询列表分类的ID
			res.setParentId(Integer.parseInt(request.getParameter("parentId")));// parentId为父级查询列表分类id
			
			String id = request.getParameter("id");
			res.setId(Integer.parseInt(id));

			QueryListManager qlm = QueryListManager.getInstance();
			qlm.setConnection(conn);

			// A return of -1 means failure. Otherwise the script reloads the parent frame with
			// type=update and the edited id.
			if (qlm.updateQueryListClass(res) == -1) {
				request.setAttribute("message", "修改查询列表分类失败");
			} else {
				String code = "parent.location = \"QueryListClassManage.pfm?"
						+ "type=update&id=" + id + "\";";
				request.setAttribute("javascript", code);
			}
			request.setAttribute("back_url", "QueryListClassManage.pfm");
		} catch (Exception ex) {
			ex.printStackTrace();
			request.setAttribute("message", "修改查询列表分类失败");
			request.setAttribute("back_url", "QueryListClassManage.pfm");
		}
		return next;
	}

	/**
	 *显示添加查询列表分类信息的窗口
	 */
	private String showAddQueryListClass(Connection conn, HttpServletRequest request) {
		String next = "AddQueryListClass.view";
		StringBuffer bufQlcJsTree = new StringBuffer();
		try {
			QueryListManager qlm = QueryListManager.getInstance();
			qlm.setConnection(conn);

			TreeMap tp = qlm.getAllQueryListClass();

			// 组织树形结构数据
			bufQlcJsTree.append("[");
			bufQlcJsTree.append("0,");
			bufQlcJsTree.append("-1,");
			bufQlcJsTree.append("\""+rootOrganizeName+"\"");
			bufQlcJsTree.append("]");

			// No class is filtered out here, unlike the edit page, so every existing class is
			// offered as a possible parent of the new one.
			if (tp != null) {
				Set set = tp.keySet();
				Iterator it = set.iterator();
				while (it.hasNext()) {
					if (bufQlcJsTree.length() > 0)
						bufQlcJsTree.append(",");
					bufQlcJsTree.append("[");

					QueryListClass qc = (QueryListClass) tp.get(it.next());
					bufQlcJsTree.append(qc.getId() + ",");
					if (tp.containsKey(qc.getParentId() + ""))
						bufQlcJsTree.append("\"" + qc.getParentId() + "\",");
					else
						bufQlcJsTree.append("\"" + 0 + "\",");
					bufQlcJsTree.append("\"" + escapeJs(qc.getName()) + "\"");
					bufQlcJsTree.append("]");
				}
			} else {
				request.setAttribute("message", "获取查询列表分类信息不成功");
				next = "Message.view";
			}
			if (bufQlcJsTree.length() > 0) {
				bufQlcJsTree.insert(0, "[").append("]");
			}
			request.setAttribute("orgTree", bufQlcJsTree.toString());
		} catch (Exception ex) {
			request.setAttribute("message", "获取查询列表分类信息不成功");
			next = "Message.view";
			ex.printStackTrace();
		}
		return next;
	}

	/**
	 * 添加新的查询列表分类
	 */
	private String addNewQueryListClass(Connection conn, HttpServletRequest request,
			String creator) {
		String next = "Message.view";
		QueryListClass res = new QueryListClass();
		try {
			// 取得父查询列表分类的ID
			res.setParentId(Integer.parseInt(request.getParameter("parentId")));

			res.setName(StringTools.ifNull(request.getParameter("name")));// 查询列表分类名字

			QueryListManager qlm = QueryListManager.getInstance();
			qlm.setConnection(conn);

			// A return of -1 signals failure. Otherwise the parent frame reloads the management
			// page with type=add.
			if (qlm.addQueryListClass(res) == -1) {
				request.setAttribute("message", "新增查询列表分类失败");
			} else {
				String code = "parent.location = \"QueryListClassManage.pfm?"
						+ "type=add\";";
				request.setAttribute("javascript", code);
			}
			request.setAttribute("back_url", "QueryListClassManage.pfm");

		} catch (Exception ex) {
			ex.printStackTrace();
			request.setAttribute("message", "新增查询列表分类失败");
			request.setAttribute("back_url", "QueryListClassManage.pfm");
		}
		return next;
	}

	/**
	 *  获取查询列表分类主界面
	 */
	private String getQueryListClassMain(Connection conn, HttpServletRequest request) {
		String next = "QueryListClassManage.view";
		StringBuffer bufQlcJsTree = new StringBuffer();
		try {
			QueryListManager qlm = QueryListManager.getInstance();
			qlm.setConnection(conn);

			TreeMap tp = qlm.getAllQueryListClass();
			// check collects each distinct parentId between commas. For example, parents 0, 3, 0,
			// 5 in iteration order give ",0,3,5,"; a null or empty map leaves it as "".
			String check = "";

			// 组织树形结构数据
			bufQlcJsTree.append("[");
			bufQlcJsTree.append("0,");
			bufQlcJsTree.append("-1,");
			bufQlcJsTree.append("\""+rootOrganizeName+"\"");
			bufQlcJsTree.append("]");

			if (tp != null&&tp.size()>0) {
				Set set = tp.keySet();
				Iterator it = set.iterator();
				while (it.hasNext()) {
					if (bufQlcJsTree.length() > 0)
						bufQlcJsTree.append(",");
					bufQlcJsTree.append("[");

					QueryListClass qc = (QueryListClass) tp.get(it.next());
					if (check.equals(""))
						check = "," + qc.getParentId() + ",";

					else {
						// Searching for ",id," rather than the bare id keeps 3 from matching
						// inside ",13,", so each parent id is added once.
						if (check.indexOf("," + qc.getParentId() + ",") == -1) {
							check = check + qc.getParentId() + ",";
						}
					}
					bufQlcJsTree.append(qc.getId() + ",");
					if (tp.containsKey(qc.getParentId() + ""))
						bufQlcJsTree.append("\"" + qc.getParentId() + "\",");
					else
						bufQlcJsTree.append("\"" + 0 + "\",");
					bufQlcJsTree.append("\"" + escapeJs(qc.getName()) + "\"");
					bufQlcJsTree.append("]");
				}
			}
			if (bufQlcJsTree.length() > 0) {
				bufQlcJsTree.insert(0, "[").append("]");
			}
			
			request.setAttribute("orgTree", bufQlcJsTree.toString());
			request.setAttribute("check", check);
		} catch (Exception ex) {
			request.setAttribute("message", "获取查询列表分类信息不成功");
			next = "Message.view";
			ex.printStackTrace();
		}
		return next;

	}

	private static String escapeJs(String s) {
		String str = String.valueOf(s);
		StringBuffer sb = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (ch == '"' || ch == '\'' || ch == '\\' || ch == '<' || ch == '>'
					|| ch == '&' || ch < 0x20 || ch == 0x2028 || ch == 0x2029) {
				String hex = Integer.toHexString(ch);
				sb.append("\\u");
				// Pads the hex to four digits, since Integer.toHexString gives none of its own,
				// e.g. "9" for a tab becomes 0009.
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
