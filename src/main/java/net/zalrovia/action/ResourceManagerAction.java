/*
 * Serves the resource administration pages: perform checks that the session user is a super
 * administrator, picks a handler by the action name, opens one pooled connection for it and closes
 * that connection afterwards. Each handler binds the connection to the shared ResourceManager
 * instance, reads request parameters, calls one manager operation and returns the name of the view
 * to render. Results, messages, a back_url or a script for the view are left in request
 * attributes. Three handlers build the same JavaScript array of tree rows from all resources,
 * passing names through escapeJsString so they can sit inside double-quoted script strings. Write
 * handlers report failure when the manager returns -1 or when parsing or the call throws.
 */
package net.zalrovia.action;

import java.net.URLEncoder;
import java.sql.Connection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zalrovia.eo.Resource;
import net.zalrovia.manager.ResourceManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.StringTools;

public class ResourceManagerAction extends Action {

	/**
	 * Label of the root row [0,-1,label] that starts every tree array built below; a resource with
	 * no known parent points at its id 0.
	 */
	private String rootName = "资源列表";

	public ResourceManagerAction() {
	}

	/**
	 * Action names are compared ignoring case, so ResourceManager.PFM reaches the same handler; a
	 * name that matches no branch leaves next null. Any exception is printed and the current next
	 * returned. The finally block runs ConnectionManager.close on c_conn in every path, including
	 * when the user lacks rights and no connection was opened.
	 */
	@SuppressWarnings("static-access")
	public String perform(ServletContext application, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String next = null;
		String actionName = this.getName();
		HttpSession session = request.getSession();
		//获得当前用户的信息
		Operator opt = (Operator) session.getAttribute("user_Info");
		Connection c_conn = null;
		try {
			// Only a logged-in operator whose isSuperAdminUser is true reaches the handlers; a
			// missing session user or any other user gets the message view.
			if (opt != null && opt.isSuperAdminUser()) {
				if (actionName.equalsIgnoreCase("ResourceManager.pfm")) {
					// Each branch fetches its own connection, so no connection is taken for a
					// request that matches no action.
					c_conn = ConnectionManager.getInstance().getConnection();
					next = this.getResourceMain(c_conn, request);
				} else if (actionName.equalsIgnoreCase("GetAddResource.pfm")) {
					c_conn = ConnectionManager.getInstance().getConnection();
					next = this.showAddAddResource(c_conn, request);
				} else if (actionName.equalsIgnoreCase("AddResource.pfm")) {
					c_conn = ConnectionManager.getInstance().getConnection();
					next = this.addNewResource(c_conn, request, opt.getUserId());
				} else if (actionName.equalsIgnoreCase("GetModifyResource.pfm")) {
					c_conn = ConnectionManager.getInstance().getConnection();
					next = this.showModifyResource(c_conn, request);
				} else if (actionName.equalsIgnoreCase("ModifyResource.pfm")) {
					c_conn = ConnectionManager.getInstance().getConnection();
					next = this.modifyResource(c_conn, request);
				} else if (actionName.equalsIgnoreCase("DelResource.pfm")) {
					c_conn = ConnectionManager.getInstance().getConnection();
					next = this.delResource(c_conn, request);
				} else if (actionName.equalsIgnoreCase("GetSortResource.pfm")) {
					c_conn = ConnectionManager.getInstance().getConnection();
					next = this.getSortResource(c_conn, request);
				} else if (actionName.equalsIgnoreCase("SortResource.pfm")) {
					c_conn = ConnectionManager.getInstance().getConnection();
					next = this.sortResource(c_conn, request);
				}
			} else {
				String message = "当前用户没有此操作权限！";
				request.setAttribute("message", message);
				next = "Message.view";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return next;
		} finally {
			ConnectionManager.close(c_conn);
		}
		return next;
	}

	/**
	 * Deletes by the id parameter and always returns Message.view. A missing or empty id, a
	 * non-numeric id (NumberFormatException, caught below) or a -1 result sets a failure message;
	 * success instead sets a script that reloads the parent frame on the resource list.
	 */
	private String delResource(Connection conn, HttpServletRequest request) {
		String next = "Message.view";
		try {
			String recId = request.getParameter("id");
			if (recId == null || "".equals(recId)) {
				request.setAttribute("message", "删除资源失败（资源ID获取不成功）");
				request.setAttribute("back_url", "ResourceManager.pfm");
			} else {
				ResourceManager om = ResourceManager.getInstance();
				om.setConnection(conn);
				// -1 is the only result treated as failure; any other value counts as deleted.
				if (om.deleteResource(Integer.parseInt(recId)) == -1) {
					request.setAttribute("message", "删除资源失败");
				} else {
					String code = "parent.location = \"ResourceManager.pfm\";";
					request.setAttribute("javascript", code);
				}
				request.setAttribute("back_url", "ResourceManager.pfm");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			request.setAttribute("message", "删除资源失败");
			request.setAttribute("back_url", "ResourceManager.pfm");
			return next;
		}
		return next;
	}

	/**
	 * Reorders resources from the comma-separated hierarchy parameter: "x,y,z" becomes
	 * {"x","y","z"} for orderResource. A missing or empty parameter sets a message instead. This
	 * handler also closes the connection in its own finally block.
	 */
	private String sortResource(Connection conn, HttpServletRequest request) {
		String next = "Message.view";
		try {
			ResourceManager om = ResourceManager.getInstance();
			om.setConnection(conn);
			String hierarchys = request.getParameter("hierarchy");
			String parentId = request.getParameter("parentId");
			if (hierarchys != null && !hierarchys.equals("")) {
				String[] str = hierarchys.split(",");
				// On success the parent frame reloads in sort mode for parentId; a null parentId
				// is concatenated as the text null, giving id=null in the script.
				if (om.orderResource(str) == -1) {
					request.setAttribute("message", "资源排序失败");
				} else {
					// parentId is URL-encoded so it cannot break out of the script string
					String code = "parent.location = \"ResourceManager.pfm?type=sort&id="
							+ (parentId == null ? null : URLEncoder.encode(parentId, "UTF-8")) + "\";";
					request.setAttribute("javascript", code);
				}
			} else {
				request.setAttribute("message", "没有排序参数");
			}
			request.setAttribute("back_url", "ResourceManager.pfm");
		} catch (Exception ex) {
			request.setAttribute("message", "组织排序失败");
			ex.printStackTrace();
			request.setAttribute("back_url", "ResourceManager.pfm");
			return next;
		} finally {
			ConnectionManager.close(conn);
		}
		return next;
	}

	/**
	 * Loads the sub-resources of the resource named by the id parameter into the ress attribute
	 * for the sort page. A missing or empty id, a null result, or a parse or query exception sends
	 * the message view instead.
	 */
	private String getSortResource(Connection conn, HttpServletRequest request) {
		String next = "SortResource.view";
		Resource[] ress = null;
		try {
			ResourceManager rm = ResourceManager.getInstance();
			rm.setConnection(conn);
			int id = 0;
			if (request.getParameter("id") == null || "".equals(request.getParameter("id"))) {
				request.setAttribute("message", "无正确的ID值");
				next = "Message.view";
			} else {
				id = Integer.parseInt(request.getParameter("id"));
				ress = rm.searchSubResourceById(id);
				if (ress == null) {
					request.setAttribute("message", "没有排序项");
					next = "Message.view";
				} else {
					request.setAttribute("ress", ress);
				}
			}
		} catch (Exception ex) {
			request.setAttribute("message", "组织排序失败");
			next = "Message.view";
			ex.printStackTrace();
			return next;
		} finally {
			ConnectionManager.close(conn);
		}
		return next;
	}

	/**
	 * Loads the resource named by id and builds the parent-choice tree from all resources, leaving
	 * out each resource whose hierarchy starts with the edited one's. Editing hierarchy AB omits
	 * AB and ABC but keeps AC. A missing id, a null map or a null resource sends the message view.
	 */
	private String showModifyResource(Connection conn, HttpServletRequest request) {
		String next = "ModifyResource.view";
		StringBuffer bufOrgJsTree = new StringBuffer();
		Resource rc = new Resource();
		Resource res = null;
		try {
			String resId = request.getParameter("id");
			if (resId == null) {
				request.setAttribute("message", "获取资源信息不成功");
				next = "Message.view";
			} else {
				ResourceManager rm = ResourceManager.getInstance();
				rm.setConnection(conn);
				TreeMap tp = rm.getAllResource();
				res = rm.getResource(resId);
				if (tp == null || res == null) {
					request.setAttribute("message", "获取资源信息不成功");
					next = "Message.view";
				} else {
					Set set = tp.keySet();
					Iterator it = set.iterator();
					//--------------设置资源节点信息   
					bufOrgJsTree.append("[");
					bufOrgJsTree.append("0,");
					bufOrgJsTree.append("-1,");
					bufOrgJsTree.append("\"" + this.rootName + "\"");
					bufOrgJsTree.append("]");
					while (it.hasNext()) {
						rc = (Resource) tp.get(it.next());
						// A prefix test, so the edited node and all of its descendants are
						// skipped.
						if (!rc.getHierarchy().startsWith(res.getHierarchy())) {
							// The root row is already in the buffer, so this check always holds
							// and each row is preceded by a comma.
							if (bufOrgJsTree.length() > 0) {
								bufOrgJsTree.append(",");
							}
							bufOrgJsTree.append("[");
							bufOrgJsTree.append(rc.getId() + ",");
							// A row keeps its parent id only when getHierarchyLen exceeds 3 and
							// the map holds a key equal to its parent hierarchy; otherwise it
							// hangs under root id 0. Parent ids are written quoted, e.g.
							// [7,"3","Name"], while the root row's -1 is unquoted.
							if (rc.getHierarchyLen() > 3 && tp.containsKey(rc.getParentHierarchy())) {
								bufOrgJsTree.append("\"" + rc.getParentId() + "\",");
							} else {
								bufOrgJsTree.append("\"0\",");
							}
							bufOrgJsTree.append("\"" + escapeJsString(String.valueOf(rc.getName())) + "\"");
							bufOrgJsTree.append("]");
						}
					}
					if (bufOrgJsTree.length() > 0) {
						// Wraps the rows in an outer array, giving
						// [[0,-1,"label"],[7,"3","Name"]].
						bufOrgJsTree.insert(0, "[").append("]");
					}
					request.setAttribute("orgTree", bufOrgJsTree.toString());
					request.setAttribute("res", res);
				}
			}
		} catch (Exception ex) {
			request.setAttribute("message", "获取资源信息不成功");
			next = "Message.view";
			ex.printStackTrace();
			return next;
		}
		return next;
	}

	/**
	 * Builds a Resource from the form and hands it to updateResource. accessMethod, isApp,
	 * parentId and id must be integers: a missing or non-numeric value throws
	 * NumberFormatException, caught below as a failed update. Text fields go through
	 * StringTools.ifNull, but systemMark is stored as read, which may be null.
	 */
	private String modifyResource(Connection conn, HttpServletRequest request) {
		String next = "Message.view";
		Resource res = new Resource();
		try {
			res.setAccessMethod(Integer.parseInt(request.getParameter("accessMethod")));
			res.setIsApp(Integer.parseInt(request.getParameter("isApp")));
			res.setParentId(Integer.parseInt(request.getParameter("parentId")));
			String id = request.getParameter("id");
			res.setId(Integer.parseInt(id));
			res.setName(StringTools.ifNull(request.getParameter("name")));
			res.setHierarchy(StringTools.ifNull(request.getParameter("hierarchy")));
			res.setDescription(StringTools.ifNull(request.getParameter("description")));
			res.setUrl(StringTools.ifNull(request.getParameter("url")));
			res.setResourceIcon(StringTools.ifNull(request.getParameter("icon")));
			res.setSystemMark(request.getParameter("systemMark"));
			ResourceManager rm = ResourceManager.getInstance();
			rm.setConnection(conn);
			if (rm.updateResource(res) == -1) {
				request.setAttribute("message", "修改资源失败");
			} else {
				// id has already parsed as an integer above, so only digits and an optional sign
				// reach this script.
				String code = "parent.location = \"ResourceManager.pfm?type=update&id=" + id + "\";";
				request.setAttribute("javascript", code);
			}
			request.setAttribute("back_url", "ResourceManager.pfm");
		} catch (Exception ex) {
			ex.printStackTrace();
			request.setAttribute("message", "修改资源失败");
			request.setAttribute("back_url", "ResourceManager.pfm");
			return next;
		}
		return next;
	}

	/**
	 * Builds the same tree as getResourceMain without the check attribute; a null map or any
	 * exception sends the message view.
	 */
	private String showAddAddResource(Connection conn, HttpServletRequest request) {
		String next = "AddResource.view";
		StringBuffer bufOrgJsTree = new StringBuffer();
		try {
			ResourceManager rm = ResourceManager.getInstance();
			rm.setConnection(conn);
			TreeMap tp = rm.getAllResource();
			if (tp == null) {
				request.setAttribute("message", "获取资源信息不成功");
				next = "Message.view";
			} else {
				Set set = tp.keySet();
				Iterator it = set.iterator();
				//--------------设置资源节点信息   
				bufOrgJsTree.append("[");
				bufOrgJsTree.append("0,");
				bufOrgJsTree.append("-1,");
				bufOrgJsTree.append("\"" + this.rootName + "\"");
				bufOrgJsTree.append("]");
				// Rows follow the TreeMap's sorted key order.
				while (it.hasNext()) {
					if (bufOrgJsTree.length() > 0) {
						bufOrgJsTree.append(",");
					}
					bufOrgJsTree.append("[");
					Resource rc = (Resource) tp.get(it.next());
					bufOrgJsTree.append(rc.getId() + ",");
					if (rc.getHierarchyLen() > 3 && tp.containsKey(rc.getParentHierarchy())) {
						bufOrgJsTree.append("\"" + rc.getParentId() + "\",");
					} else {
						bufOrgJsTree.append("\"0\",");
					}
					bufOrgJsTree.append("\"" + escapeJsString(String.valueOf(rc.getName())) + "\"");
					bufOrgJsTree.append("]");
				}
				if (bufOrgJsTree.length() > 0) {
					bufOrgJsTree.insert(0, "[").append("]");
				}
				request.setAttribute("orgTree", bufOrgJsTree.toString());
			}
		} catch (Exception ex) {
			request.setAttribute("message", "获取资源信息不成功");
			next = "Message.view";
			ex.printStackTrace();
		}
		return next;
	}

	/**
	 * Creates a resource from the form with the logged-in user's id as creator; no id or hierarchy
	 * is read from the request. On failure, including a non-numeric accessMethod, isApp or
	 * parentId, back_url points at the add form; on success it points at the list.
	 */
	private String addNewResource(Connection conn, HttpServletRequest request, String creator) {
		String next = "Message.view";
		Resource res = new Resource();
		try {
			res.setAccessMethod(Integer.parseInt(request.getParameter("accessMethod")));
			res.setIsApp(Integer.parseInt(request.getParameter("isApp")));
			res.setParentId(Integer.parseInt(request.getParameter("parentId")));
			res.setName(StringTools.ifNull(request.getParameter("name")));
			res.setDescription(StringTools.ifNull(request.getParameter("description")));
			res.setUrl(StringTools.ifNull(request.getParameter("url")));
			res.setResourceIcon(StringTools.ifNull(request.getParameter("icon")));
			res.setCreator(StringTools.ifNull(creator));
			// Read from the parameter SystemMark, capitalised, and stored even when null.
			res.setSystemMark(request.getParameter("SystemMark"));
			ResourceManager rm = ResourceManager.getInstance();
			rm.setConnection(conn);
			if (rm.addResource(res) == -1) {
				request.setAttribute("message", "新增资源失败");
				request.setAttribute("back_url", "GetAddResource.pfm");
			} else {
				String code = "parent.location = \"ResourceManager.pfm?type=add\";";
				request.setAttribute("javascript", code);
				request.setAttribute("back_url", "ResourceManager.pfm");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			request.setAttribute("message", "新增资源失败");
			request.setAttribute("back_url", "GetAddResource.pfm");
			return next;
		}
		return next;
	}

	/**
	 * Builds the full tree for the main page plus check, a comma-wrapped list of distinct parent
	 * ids. A null or empty map still yields the root-only tree [[0,-1,"label"]].
	 */
	private String getResourceMain(Connection conn, HttpServletRequest request) {
		String next = "ResourceManage.view";
		StringBuffer bufOrgJsTree = new StringBuffer();
		String check = "";
		try {
			bufOrgJsTree.append("[");
			bufOrgJsTree.append("0,");
			bufOrgJsTree.append("-1,");
			bufOrgJsTree.append("\"" + this.rootName + "\"");
			bufOrgJsTree.append("]");
			ResourceManager rm = ResourceManager.getInstance();
			rm.setConnection(conn);
			TreeMap tp = rm.getAllResource();
			if (tp != null && tp.size() > 0) {
				Set set = tp.keySet();
				Iterator it = set.iterator();
				while (it.hasNext()) {
					if (bufOrgJsTree.length() > 0) {
						bufOrgJsTree.append(",");
					}
					bufOrgJsTree.append("[");
					Resource rc = (Resource) tp.get(it.next());
					// Commas on both sides make indexOf match whole ids, so parent 2 is not found
					// inside ",12,". Parents 0, 2, 0, 12 give ",0,2,12,".
					if (check.equals("")) {
						check = "," + rc.getParentId() + ",";
					} else {
						if (check.indexOf("," + rc.getParentId() + ",") == -1) {
							check += rc.getParentId() + ",";
						}
					}
					bufOrgJsTree.append(rc.getId() + ",");
					if (rc.getHierarchyLen() > 3 && tp.containsKey(rc.getParentHierarchy())) {
						bufOrgJsTree.append("\"" + rc.getParentId() + "\",");
					} else {
						bufOrgJsTree.append("\"0\",");
					}
					bufOrgJsTree.append("\"" + escapeJsString(String.valueOf(rc.getName())) + "\"");
					bufOrgJsTree.append("]");
				}
			}
			// Always true because of the root row, so check and orgTree are set even when no
			// resources exist.
			if (bufOrgJsTree.length() > 0) {
				bufOrgJsTree.insert(0, "[").append("]");
				request.setAttribute("check", check);
				request.setAttribute("orgTree", bufOrgJsTree.toString());
			}

		} catch (Exception ex) {
			request.setAttribute("message", "获取资源信息不成功");
			next = "Message.view";
			ex.printStackTrace();
		}
		return next;
	}

	private static String escapeJsString(String s) {
		// Reserves 16 extra chars for escapes; the builder grows further when needed.
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\'': sb.append("\\'"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '<': sb.append("\\u003c"); break;
			case '>': sb.append("\\u003e"); break;
			case '&': sb.append("\\u0026"); break;
			case '\u2028': sb.append("\\u2028"); break;
			case '\u2029': sb.append("\\u2029"); break;
			default:
				if (ch < 0x20) {
					sb.append(String.format("\\u%04x", (int) ch));
				} else {
					sb.append(ch);
				}
			}
		}
		return sb.toString();
	}
}
