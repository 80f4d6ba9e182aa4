/*
 * Handles role membership administration for admin users. perform checks the session operator,
 * opens a connection, dispatches on the action name to one private helper and closes the
 * connection in finally. Each helper hands that connection to the RoleManager or OrganizeManager
 * singleton through setConnection before calling it, then stores results or messages as request
 * attributes and returns a view name. The helpers list, add and delete role members, pick users of
 * an organization, and build the organization and role trees that the views show.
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

import net.zalrovia.common.JsTreeGenerator;
import net.zalrovia.eo.Organize;
import net.zalrovia.eo.User;
import net.zalrovia.manager.OrganizeManager;
import net.zalrovia.manager.RoleManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.core.Action;
import net.sylaria.util.Configuration;

/***
 * 角色成员管理
 */
public class RoleUserManagerAction extends Action{
	public RoleUserManagerAction() {
		super();
	}
	public String perform(ServletContext application,HttpServletRequest request, HttpServletResponse response)throws Exception {
		// 指定响应对象查询结果视图
		String next = null;
		// 获取操作命令
		String actionName = this.getName();
		// 获取用户登陆信息对象
		HttpSession session = request.getSession();
		// The operator stored under "user_Info" at logon is the only source of identity and rights
		// here; a missing one is treated as a session timeout.
		Operator opt = (Operator) session.getAttribute("user_Info");
		// 数据库连接对象
		Connection c_conn = null;

		// Any exception from a helper or from getting the connection is caught below and replaced
		// by a generic failure message. An action name that matches no branch leaves next as null.
		try {
			// 如果用户登陆信息不存在,或者用户不是具有角色管理权限的管理员用户
			if (opt == null || !opt.isAdminUser()
					|| (opt.getAdminRightBit() & 0x10) != 0x10) {
				// Access needs an admin user whose right bits include 0x10: bits 0x13 give 0x13 &
				// 0x10 = 0x10 and pass, while 0x0F gives 0 and is refused. Here the null case is
				// told apart so that timeout and missing rights get different messages.
				if(opt == null){
					request.setAttribute("message", "操作超时，请重新登录！");
				}else{
					request.setAttribute("message", "当前用户没有此操作权限！");
				}
				next = "Message.view";
			} else if (actionName.equalsIgnoreCase("RoleUserManager.pfm")) {
				// Each branch opens its connection only after access has passed, so a refused
				// request never takes one.
				c_conn = ConnectionManager.getInstance().getConnection();
				next =getRoleUserMain(c_conn,opt,request);
			} else if (actionName.equalsIgnoreCase("ListRoleUser.pfm")) {// 展示角色成员
				next = "ListRoleUser.view";
				c_conn = ConnectionManager.getInstance().getConnection();
				String roleId = request.getParameter("roleId");
				String roleName = request.getParameter("roleName");
				// pageNumber stays a string here; getListRoleUsers turns a missing or non-numeric
				// value into page 1.
				String strPageNum = request.getParameter("pageNumber");
				
				request.setAttribute("roleName",roleName);
				PageObjectBean pob = getListRoleUsers(opt,c_conn,request,roleId,strPageNum);
				request.setAttribute("roleId", roleId);
				request.setAttribute("userList", pob);				
			} else if (actionName.equalsIgnoreCase("ShowAddRoleUser.pfm")){
				String roleId = request.getParameter("roleId");
				request.setAttribute("roleId",roleId);
				c_conn = ConnectionManager.getInstance().getConnection();
				// roleId is stored before the tree is built, so it is present even when the
				// message view is chosen.
				next = showAddRoleUser(opt,c_conn,request);
				
			} else if(actionName.equalsIgnoreCase("GetOrgUser.pfm")){
				c_conn = ConnectionManager.getInstance().getConnection();
				next = getOrgUser(c_conn,request);
			}else if (actionName.equalsIgnoreCase("AddRoleUser.pfm")){
				c_conn = ConnectionManager.getInstance().getConnection();
				next = addRoleUser(c_conn,request);
				
			}else if (actionName.equalsIgnoreCase("DeleteRoleUser.pfm")){
				c_conn = ConnectionManager.getInstance().getConnection();
				next = delRoleUser(c_conn,request);
				
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
			request.setAttribute("message", "操作失败");
			next = "Message.view";
		} finally {
			// The connection is closed only here because the helpers merely lend it to the
			// managers through setConnection.
			net.sylaria.common.ConnectionManager.close(c_conn);
		}
		return next;
	}
	/***
	 * 根据组织和角色获得用户列表
	 * @param conn
	 * @param request
	 * @return
	 */
	private String getOrgUser(Connection conn, HttpServletRequest request) {
		String next ="ShowOrgUser.view";
		try{
			String organizeId = request.getParameter("organizeId");
			String roleId = request.getParameter("roleId");
			OrganizeManager om = OrganizeManager.getInstance();
			User[] users = null;
			om.setConnection(conn);
			// Both ids must be non-empty; otherwise users stays null and the message view is
			// chosen, yet the null users attribute is still set below.
			if(organizeId == null || "".equals(organizeId) || roleId == null || "".equals(roleId)){
				request.setAttribute("message", "组织ID与角色ID获取失败，请重新登录！");
				next = "Message.view";
			}else{
				users = om.getOneOrgUser(organizeId,roleId);
			}
			request.setAttribute("users", users);
		}catch(Exception ex){
			ex.printStackTrace();
			request.setAttribute("message","删除角色用户失败");
			next = "Message.view";
		}
		return next;
	}
	/***
	 * 删除用户一个角色
	 * @param conn
	 * @param request
	 * @return
	 */
	private String delRoleUser(Connection conn, HttpServletRequest request) {
		// The outcome is always shown through the message view; only the message and the back link
		// vary.
		String next = "Message.view";
		try{
			String loginId = request.getParameter("loginId");
			String roleId = request.getParameter("roleId");
			String roleName = request.getParameter("roleName");
			RoleManager om = RoleManager.getInstance();
			om.setConnection(conn);
			if(roleId == null || "".equals(roleId)){
				request.setAttribute("message","角色ID获取不成功，请刷新重新登录");
			}else{
				int ret = om.deleteRoleUser(roleId,loginId);
				// RoleManager signals failure with -1; any other value counts as success.
				if(ret == -1){
					request.setAttribute("message", "删除角色成员失败");
				}else{
					request.setAttribute("message", "成功删除角色成员");
				}
			// back_url is built only when a roleId exists and leads to page 1 of that role's
			// member list; roleName is appended as received, so a null name becomes the text
			// "null".
			request.setAttribute("back_url", "ListRoleUser.pfm?roleId="
						+ roleId + "&roleName="+roleName+"&pageNumber=1");
			}
		}catch(Exception ex){
			ex.printStackTrace();
			request.setAttribute("message","删除角色成员失败");
		}
		return next;
	}
	/**
	 * 查询用户组织机构信息
	 * @param opt 用户信息对象
	 * @param conn 数据库连接
	 * @param request HttpServletRequest对象
	 */
	private String showAddRoleUser(Operator opt,Connection conn, HttpServletRequest request) {
		// 根组织名称
		String rootOrganizeName = Configuration.getInstance().getRootOrganizeName();
		String next = "AddRoleUser.view";
		// Collects rows of the form [id, parent, name, flag] as a JavaScript array literal for the
		// organization picker.
		StringBuffer bufOrgJsTree = new StringBuffer();
		TreeMap tp = null; 
		Organize org =null;
		try {
			OrganizeManager om = OrganizeManager.getInstance();
			om.setConnection(conn);
			// Keys of this map are hierarchy values, which lets a parent be found by an
			// organization's parent hierarchy; null means the range could not be read.
			tp = om.geAdminRangeOrg(opt);
			if (tp != null) {
				Set set = tp.keySet();
				Iterator it = set.iterator();
				bufOrgJsTree.append("[");
				// The root row has id 0 and parent -1. Its last field is 0 for a super admin and
				// -1 otherwise, the only field that depends on the operator.
				bufOrgJsTree.append("0,");
				bufOrgJsTree.append("-1,");
				bufOrgJsTree.append("\"" + escapeJsString(rootOrganizeName) + "\",");
				if(opt.isSuperAdminUser()){
					bufOrgJsTree.append("0");
				}else{
					bufOrgJsTree.append("-1");
				}
				bufOrgJsTree.append("]");
				while (it.hasNext()) {
					// The root row is already in the buffer, so this check always holds and each
					// organization row is preceded by a comma.
					if (bufOrgJsTree.length() > 0) {
						bufOrgJsTree.append(",");
					}
					bufOrgJsTree.append("[");
					org = (Organize) tp.get(it.next());
					bufOrgJsTree.append(org.getOrganizeId() + ",");
					// An organization hangs under its parent only when its hierarchy length
					// exceeds 3 and the parent's hierarchy is a key. Otherwise, such as a parent
					// outside the admin range, it is attached to the root id 0.
					if (org.getHierarchyLen() > 3
							&& tp.containsKey(org.getParentHierarchy())) {
						bufOrgJsTree.append("\"" + org.getParentId()
								+ "\",");
					} else {
						bufOrgJsTree.append("\"" + 0 + "\",");
					}
					bufOrgJsTree.append("\"" + escapeJsString(org.getName()) + "\",");
					bufOrgJsTree.append("0");
					bufOrgJsTree.append("]");
				}
				if(bufOrgJsTree.length() > 0){
					// Wrapping the rows gives the outer array, for example
					// [[0,-1,"Root",0],[12,"0","Sales",0]].
					bufOrgJsTree.insert(0,"[").append("]");
				}
				request.setAttribute("orgTree", bufOrgJsTree.toString());
			} else {
				request.setAttribute("message", "用户组织信息获取失败");
				next ="Message.view";
			}
		} catch (Exception ex) {
			request.setAttribute("message", "组织信息获取失败");
			next = "Message.view";
			ex.printStackTrace();
		}
		return next;
	}

	/**
	 * 将文本转换为JavaScript字符串字面量内容
	 */
	private static String escapeJsString(String s) {
		// String.valueOf turns a null argument into the text "null", so the loop never sees null.
		String str = String.valueOf(s);
		StringBuffer sb = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>' || c == '&'
					|| c < 0x20 || c == 0x2028 || c == 0x2029) {
				sb.append('\\').append('u').append(Integer.toHexString(c | 0x10000).substring(1));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 按用户权限生成角色分类与角色列表
	 */
	private void grantRoleTreeByRight(Connection conn, HttpServletRequest request, Operator op) {
		 JsTreeGenerator jtg = new JsTreeGenerator();
		 String roleClass = jtg.getRoleClassByRight(conn,op, 4);
		 String roleList = null;
		 // The role list is fetched only when the class tree exists; on either null the matching
		 // attribute is left unset.
		 if (roleClass == null) {
			 return;
		 }
		 request.setAttribute("roleClass", roleClass);
		 roleList = jtg.getRolesByRight(conn,op, 4);
		 if (roleList == null) {
			 return;
		 }
		 request.setAttribute("roleList", roleList);
	}

	/***
	 * 新增角色成员
	 * @param conn
	 * @param request
	 * @return
	 */
	private String addRoleUser(Connection conn, HttpServletRequest request) {
		String next = "Message.view";
		try{
			String roleId = request.getParameter("roleId");
			String loginId = request.getParameter("loginId");
			
			RoleManager    om = RoleManager.getInstance();
			om.setConnection(conn);
			
			// The ids are passed on without an empty check, and a result of -1 marks failure.
			int ret = om.addUserRole(roleId,loginId);
			if(ret == -1){
				request.setAttribute("message", "新增角色成员失败");
			}else{
				request.setAttribute("message", "新增角色成员成功");
			}
			// refresh is set on success and failure alike, including in the catch below.
			request.setAttribute("refresh", "yes");
		}catch(Exception ex){
			ex.printStackTrace();
			request.setAttribute("message","新增角色成员失败");
			request.setAttribute("refresh", "yes");
		}
		return next;
	}

	/**
	 * 角色维护功能展示
	 * @param conn
	 * @param opt
	 * @param request
	 * @return
	 */
	private String getRoleUserMain(Connection conn, Operator opt, HttpServletRequest request) {
		String next = "RoleUserManage.view";
		
		this.grantRoleTreeByRight(conn, request, opt);
		return next;
	}
	/***
	 * 展示角色成员列表
	 * @param op  操作用户
	 * @param conn 数据库连接
	 * @param request
	 * @param roleId 角色ID
	 * @param pageNumber 当前页码
	 * @return
	 */
	private PageObjectBean getListRoleUsers(Operator op,Connection conn,HttpServletRequest request,String roleId,String pageNumber){
		PageObjectBean pob = null;
		RoleManager rm = RoleManager.getInstance();
		rm.setConnection(conn);
		int currentPage = 1;
		try{
			// A null or non-numeric pageNumber throws here and is caught, leaving currentPage at
			// 1; "3" gives page 3.
			currentPage = Integer.parseInt(pageNumber, 10);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		request.setAttribute("roleId", roleId);
		pob = rm.getRoleUsersByAdmin(op, roleId, currentPage);
		return pob;
	}
}
