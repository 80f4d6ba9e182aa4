/*
 * Serves the administration pages for a resource's right types, and only to a session user who is
 * a super admin. perform() picks a helper by the action name. That branch opens a connection,
 * hands it to the shared ResourceManager instance, and lets the helper read request parameters and
 * store its results as request attributes for the view it returns. The add, modify and delete
 * helpers always return Message.view with a "message" attribute and, where possible, a "back_url"
 * to continue from. The connection opened by perform() is closed in its finally block after any
 * branch.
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

import net.zalrovia.eo.Resource;
import net.zalrovia.eo.ResourceRightType;
import net.zalrovia.manager.ResourceManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.StringTools;

public class ResourceRightTypeManagerAction extends Action {
	/**
	 * Label of the synthetic root node (id 0, parent -1) that getRightDefineMain puts first in the
	 * resource tree.
	 */
	private String rootOrganizeName = "资源列表";

	
	/**
	 * @see net.sylaria.core.Action#perform(javax.servlet.ServletContext, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public String perform(ServletContext application,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String next = null;
		String actionName = getName();
		HttpSession session = request.getSession();
		// The operator comes from the "user_Info" session attribute; if it is missing or not a
		// super admin, no connection is opened and the no-permission message is shown.
		Operator opt = (Operator) session.getAttribute("user_Info");

		Connection c_conn = null;
		try {
			if (opt != null && opt.isSuperAdminUser()) {
				// Each branch opens its own connection before calling its helper; an action name
				// that matches no branch leaves next null, and null is returned.
				if (actionName.equalsIgnoreCase("ResourceRightTypeManage.pfm")) {
					c_conn = ConnectionManager.getInstance().getConnection();
					next = getRightDefineMain(c_conn, request);
				} else if (actionName.equalsIgnoreCase("GetAddResourceRightType.pfm")) {
					c_conn = ConnectionManager.getInstance().getConnection();
					next = showAddRightType(c_conn, request);
				} else if (actionName.equalsIgnoreCase("AddResourceRightType.pfm")) {
					c_conn = ConnectionManager.getInstance().getConnection();
					next = addRightType(c_conn, request);
				} else if (actionName.equalsIgnoreCase("GetModifyResourceRightType.pfm")) {
					c_conn = ConnectionManager.getInstance().getConnection();
					next = showModifyRightType(c_conn, request);
				} else if (actionName.equalsIgnoreCase("ModifyResourceRightType.pfm")) {
					c_conn = ConnectionManager.getInstance().getConnection();
					next = modifyRightType(c_conn, request);
				} else if (actionName.equalsIgnoreCase("DelResourceRightType.pfm")) {
					c_conn = ConnectionManager.getInstance().getConnection();
					next = delRightType(c_conn, request);
				} else if (actionName.equalsIgnoreCase("ListRightType.pfm")) {
					c_conn = ConnectionManager.getInstance().getConnection();
					next = "ListResourceRightType.view";
					// The list view needs a non-empty resId; without one, the message view is
					// shown and no lookup runs.
					String resId = request.getParameter("resId");
					if (resId!=null&&!"".equals(resId)){
						ResourceRightType[] rrts = getListRight(c_conn,request,resId);
						request.setAttribute("rrts", rrts);
						request.setAttribute("resId", resId);
					}else{
						String message = "资源ID获取不正常，请重新登录操作！";
						request.setAttribute("message", message);
						next = "Message.view";
					}
				}
			} else {
				String message = "当前用户没有此操作权限！";
				request.setAttribute("message", message);
				next = "Message.view";
			}
		} catch (Exception ex) {
			// The view is replaced only if no branch had chosen one yet, for example when getting
			// the connection throws; a view already chosen is kept even after a later exception.
			if (next == null) {
				request.setAttribute("message", "操作失败");
				next = "Message.view";
			}
			ex.printStackTrace();
		} finally {
			// Runs on every path, including those where c_conn was never assigned and is still
			// null.
			ConnectionManager.close(c_conn);
		}

		return next;
	}
	
	/**
	 * sequenceId may hold several ids separated by commas; for example, resId=7 and
	 * sequenceId="3,5" deletes (7,3) and then (7,5). A non-numeric item throws at that point in
	 * the loop, and the catch sets the failure message instead. If either parameter is missing or
	 * empty, nothing is deleted and no message is set; only back_url is set.
	 */
	private String delRightType(Connection conn,HttpServletRequest request){
		String next = "Message.view";
		String resId="";
		try {
			resId = request.getParameter("resId");
			String sequenceId = request.getParameter("sequenceId");
			ResourceManager rm = ResourceManager.getInstance();
			rm.setConnection(conn);
			if (resId!=null&&sequenceId!=null&&!"".equals(resId)&&!"".equals(sequenceId)){
				String[] str = sequenceId.split(",");
				if(str!=null){
					for(int i=0;i<str.length;i++){
						rm.deleteRightType(Integer.parseInt(resId), Integer.parseInt(str[i]));
					}
					request.setAttribute("message", "删除成功");
				}
			}
			request.setAttribute("back_url", "ListRightType.pfm?resId="+resId);
		} catch(Exception ex) {
			request.setAttribute("message", "删除失败");
			ex.printStackTrace();
			request.setAttribute("back_url", "ListRightType.pfm?resId="+resId);
		}
		return next;
	}
	
	/**
	 * Only resId is validated; sequenceId is passed unchecked to the lookup. The form is shown
	 * only when both the resource and its right type are found.
	 */
	private String showModifyRightType(Connection conn,HttpServletRequest request){
		String next = "ModifyResourceRightType.view";
		String resId = request.getParameter("resId");
		String sequenceId = request.getParameter("sequenceId");
		if (resId==null||"".equals(resId)){
			request.setAttribute("message", "获取资源ID参数不成功");
			next = "Message.view";
		}else{
			ResourceManager rm = ResourceManager.getInstance();
			rm.setConnection(conn);
			Resource res = rm.getResource(resId);
			ResourceRightType rightType = rm.getResourceRightType(resId,sequenceId);
			if (res!=null&&rightType!=null){
				request.setAttribute("name", res.getName());
				request.setAttribute("rightType", rightType);
				request.setAttribute("resId", resId);
			}else{
				request.setAttribute("message", "获取权限类型不成功");
				next = "Message.view";
			}
		}
		return next;
	}
	
	/**
	 * Builds the updated right type from resId, rightName, rightClass and sequenceId. A missing or
	 * non-numeric resId, rightClass or sequenceId makes parseInt throw, which ends in the failure
	 * message; an empty resId also takes this path, because only null is tested first.
	 */
	private String modifyRightType(Connection conn,HttpServletRequest request){
		String next = "Message.view";
		ResourceRightType rightType = new ResourceRightType();
		String resId="";
		try {
			resId = request.getParameter("resId");
			if(resId!=null){
				// A null rightName is passed through StringTools.ifNull before it is stored.
				rightType.setRightName(StringTools.ifNull(request.getParameter("rightName")));
				rightType.setResourceId(Integer.parseInt(resId));
				rightType.setRightClass(Integer.parseInt(request.getParameter("rightClass")));
				rightType.setSequenceId(Integer.parseInt(request.getParameter("sequenceId")));				
				ResourceManager rm = ResourceManager.getInstance();
				rm.setConnection(conn);
				// A return value of -1 from the manager counts as failure; any other value counts
				// as success.
				if (rm.updateResRightType(rightType) == -1) {
					request.setAttribute("message", "修改失败");
				} else {
					request.setAttribute("message", "修改成功");
				}
				request.setAttribute("back_url", "ListRightType.pfm?resId="+resId);
			}else{
				request.setAttribute("message", "资源ID获取失败，请重新登录");
			}
		} catch(Exception ex) {
			request.setAttribute("message", "修改失败");
			ex.printStackTrace();
			request.setAttribute("back_url", "ListRightType.pfm?resId="+resId);
		}
		return next;
	}
	
	/**
	 * Shows the add form whenever resId is present; "name" is set only if the resource exists, so
	 * the form can appear without a resource name.
	 */
	private String showAddRightType(Connection conn,HttpServletRequest request){
		String next = "AddResourceRightType.view";
		String resId = request.getParameter("resId");
		if (resId==null||"".equals(resId)){
			request.setAttribute("message", "获取资源ID参数不成功");
			next = "Message.view";
		}else{
			ResourceManager rm = ResourceManager.getInstance();
			rm.setConnection(conn);
			Resource res = rm.getResource(resId);
			if (res!=null){
				request.setAttribute("name", res.getName());
			}
			request.setAttribute("resId", resId);
		}
		return next;
	}
	
	/**
	 * Unlike modify, no sequenceId is read or set on the new right type. back_url points to the
	 * add form rather than the list.
	 */
	private String addRightType(Connection conn,HttpServletRequest request){
		String next = "Message.view";
		ResourceRightType rightType = new ResourceRightType();
		String resId="";
		try {
			resId = request.getParameter("resId");
			if(resId!=null){
				rightType.setRightName(StringTools.ifNull(request.getParameter("rightName")));
				rightType.setResourceId(Integer.parseInt(resId));
				rightType.setRightClass(Integer.parseInt(request.getParameter("rightClass")));
				ResourceManager rm = ResourceManager.getInstance();
				rm.setConnection(conn);
				if (rm.addResRightType(rightType) == -1) {
					request.setAttribute("message", "新增失败");
				} else {
					request.setAttribute("message", "新增成功");
				}
				request.setAttribute("back_url", "GetAddResourceRightType.pfm?resId="+resId);
			}else{
				request.setAttribute("message", "资源ID获取失败，请重新登录");
			}
		} catch(Exception ex) {
			request.setAttribute("message", "新增失败");
			ex.printStackTrace();
			request.setAttribute("back_url", "GetAddResourceRightType.pfm?resId="+resId);
		}
		return next;
	}	

	/**
	 * Returns null if the search throws, and perform still stores that null as "rrts".
	 */
	private ResourceRightType[] getListRight(Connection conn,
			HttpServletRequest request,String resId) {
		ResourceRightType[] rrts = null;
		try {
			ResourceManager rm = ResourceManager.getInstance();
			rm.setConnection(conn);			
			rrts = rm.searchResourceRightType(resId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rrts;
	}

	/**
	 * Builds a JavaScript array literal of tree nodes, each in the form [id, parentId, name], for
	 * the "orgTree" attribute. It also builds "check", the list of distinct parent ids. Any
	 * exception switches to the message view.
	 */
	private String getRightDefineMain(Connection conn,
			HttpServletRequest request) {
		String next = "ResourceRightTypeManage.view";
		StringBuffer bufOrgJsTree = new StringBuffer();
		try {
			ResourceManager rm = ResourceManager.getInstance();
			rm.setConnection(conn);
			TreeMap tp = rm.getAllResource();
			String check = "";
			bufOrgJsTree.append("[");
			bufOrgJsTree.append("0,");
			bufOrgJsTree.append("-1,");
			// 添加根节点
			bufOrgJsTree.append("\"" + rootOrganizeName + "\"");
			bufOrgJsTree.append("]");
			//如果已审核全部可访问资源数据结构不为空
			if (tp != null && tp.size() > 0) {
				Set set = tp.keySet();
				Iterator it = set.iterator();
				while (it.hasNext()) {
					// The root node is already in the buffer, so every resource node is preceded
					// by a comma.
					if (bufOrgJsTree.length() > 0) {
						bufOrgJsTree.append(",");
					}
					bufOrgJsTree.append("[");
					Resource rc = (Resource) tp.get(it.next());
					// check collects each distinct parent id once, wrapped in commas; parents 1,
					// 1, 4 give ",1,4,".
					if (check.equals(""))
						check = "," + rc.getParentId() + ",";
					else if (check.indexOf("," + rc.getParentId() + ",") == -1)
						check = check + rc.getParentId() + ",";
					// 记录所有资源的id
					bufOrgJsTree.append(rc.getId() + ",");
					// A node points to its own parent only when its hierarchy length exceeds 3 and
					// its parent hierarchy is a key in the map; otherwise it hangs under root 0.
					// The parent id is written quoted, while the node's own id is not.
					if (rc.getHierarchyLen() > 3
							&& tp.containsKey(rc.getParentHierarchy()))
						bufOrgJsTree.append("\"" + rc.getParentId() + "\",");
					else
						// 此处如果用rootID也可以
						bufOrgJsTree.append("\""
								+ 0 + "\",");
					// The name is escaped with toJavaScript so it can sit inside a double-quoted
					// JavaScript string.
					bufOrgJsTree.append("\"" + StringTools.toJavaScript(rc.getName()) + "\"");
					bufOrgJsTree.append("]");
				}
			}
			if (bufOrgJsTree.length() > 0) {
				// Wraps the nodes in an outer array; with one resource 5 named A under the root
				// this gives [[0,-1,"<root label>"],[5,"0","A"]].
				bufOrgJsTree.insert(0, "[").append("]");
				request.setAttribute("orgTree", bufOrgJsTree.toString());
				request.setAttribute("check", check);
			}
		} catch (Exception ex) {
			request.setAttribute("message", "获取资源信息不成功");
			next = "Message.view";
			ex.printStackTrace();
		}
		return next;
	}	
}
