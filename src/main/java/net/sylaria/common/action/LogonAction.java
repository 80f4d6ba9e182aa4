/*
 * Logs an operator in from the userid and pwd parameters. Any previous user_Info is removed,
 * Authentication checks the credentials on a pooled connection, and for an operator with a
 * non-empty admin range the organisation hierarchy is loaded on that same connection before it is
 * closed. On success the old session is invalidated and the operator is stored as user_Info in a
 * new session. On failure the message goes to Relogin.view when a relogin parameter is present,
 * otherwise to Default.view.
 */
package net.sylaria.common.action;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zalrovia.manager.OrganizeManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.auth.Authentication;
import net.sylaria.core.Action;

public class LogonAction extends Action {

	@Override
	public String perform(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception {

		String message = "登录失败";
		String next = "SystemMain.view";

		String userName = request.getParameter("userid");
		String passWord = request.getParameter("pwd");

		Connection conn = null;
		Operator op = null;
		
		boolean isCheck = false;

		HttpSession session = request.getSession(true);
		if (session != null)
			session.removeAttribute("user_Info");

		// A user name containing a comma is refused before any database work.
		if(userName!=null && userName.indexOf(",")>=0){
			message = "用户名中含有[']非法字符";
			
			request.setAttribute("message", message);
			return "Default.view";
		}
		
		try {
			
			conn = ConnectionManager.getInstance().getConnection();

			Authentication ac = new Authentication();
			OrganizeManager om = null;
			ac.setConnection(conn);

			op = ac.login(userName, passWord);
			if (op.getAdminRange() != null && !op.getAdminRange().equals("")) {
				om = OrganizeManager.getInstance();
				om.setConnection(conn);
				op.setAdminHierarchy(om.getOrgHierarchy(op.getAdminRange()));
			}

		} catch (Exception ex) {
			// An exception is logged and the login fails with the generic failure message.
			ex.printStackTrace();
			op = null;
		} finally {
			// The connection is closed before the result is examined; a rejected login keeps
			// isCheck false and shows the operator's own message.
			ConnectionManager.close(conn);

			if (op != null) {
				isCheck = op.getIsCheck();
				if (isCheck == false)
					message = op.getMessage();
			}
		}

		if (isCheck == false) {
			request.setAttribute("message", message);
			if(request.getParameter("relogin")!=null)
				return "Relogin.view";
			else
				return "Default.view";
		}

		// A fresh session is created, so no attribute from the pre-login session carries over to
		// the logged-in one.
		session.invalidate();
		session = request.getSession(true);
		session.setAttribute("user_Info", op);

		return next;
	}

}
