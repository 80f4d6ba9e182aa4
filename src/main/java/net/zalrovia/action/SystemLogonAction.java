/*
 * Handles admin logon. It clears old login data from the session, rejects user names containing a
 * comma, checks the credentials through UserManager, and fills in the admin's organization
 * hierarchy when an admin range is set. On success the session is replaced by a new one holding
 * the operator under "user_Info", the key the other actions read; on failure the login view is
 * shown with a message.
 */
package net.zalrovia.action;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zalrovia.manager.OrganizeManager;
import net.zalrovia.manager.UserManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;

public class SystemLogonAction extends Action{
	public SystemLogonAction() {
		super();
	}
	/***
	 * 显示cookies
	 * @param request
	 */
	private static void showCookies(HttpServletRequest request){
		// Prints each request cookie as name:value to standard output; a request without cookies
		// gives null and prints nothing.
		Cookie[] cks = request.getCookies();
		if(cks != null){
			for (int i=0;i<cks.length;i++){
				System.out.println(cks[i].getName()+":"+cks[i].getValue());
			}
		}
	}
	public String perform(ServletContext application,HttpServletRequest request, HttpServletResponse response)throws Exception {
		String message = "登录失败";
		String next = "SystemMain.view";
		String userName = request.getParameter("userid");
		String passWord = request.getParameter("pwd");
		Connection conn = null;
		Operator op = null;
		boolean isCheck = false;
		HttpSession session = request.getSession();
		if(session != null){
			// Removing these first means a failed attempt also leaves the session without the
			// previous operator.
			session.removeAttribute("user_Info");
			session.removeAttribute("tableMap");
			session.removeAttribute("tableArray");
		}
		if(userName != null && userName.indexOf(",") >= 0){
			message = "用户名中含有[']非法字符";
			request.setAttribute("message", message);
			return "Default.view";
		}
		
		try {
			conn = ConnectionManager.getInstance().getConnection();
			UserManager um = UserManager.getInstance();
			OrganizeManager om = null;
			um.setConnection(conn);
			op = um.sysLogin(userName, passWord);
			// The hierarchy is looked up only for a non-empty admin range, using the same
			// connection.
			if(op.getAdminRange() != null && !op.getAdminRange().equals("")){
				om = OrganizeManager.getInstance();
				om.setConnection(conn);
				op.setAdminHierarchy(om.getOrgHierarchy(op.getAdminRange()));
			}
		}catch (Exception ex){
			ex.printStackTrace();
			// Any failure here, including a null result from sysLogin, leaves op null, so the
			// default message "登录失败" is shown.
			op = null;
		}finally {
			net.sylaria.common.ConnectionManager.close(conn);
			if(op != null){
				// When the operator exists but its check flag is false, the manager's own message
				// replaces the default.
				isCheck = op.getIsCheck();
				if(!isCheck){
					message = op.getMessage();
				}
			}
		}
		if(!isCheck){
			request.setAttribute("message",message);
			if(request.getParameter("relogin")!=null)
				return "Relogin.view";
			else
				return "Default.view";
		}else{
			// Invalidating and then creating a session gives the logged-in operator a fresh
			// session instead of the one used before logon.
			session.invalidate();
			session = request.getSession(true);
			session.setAttribute("user_Info", op);
		}
		return next;
	}
}
