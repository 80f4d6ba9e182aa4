/*
 * Lets an admin user reorder child organizations. GetSortOrganize.pfm loads the children of a
 * numeric id for the sort view, and any other action name saves a new order from a comma-separated
 * hierarchy list, then sets a script that points parent.location back to ManageOrganize.pfm. next
 * starts as the message view and changes only when the children load, so every other outcome,
 * errors included, shows a message.
 */
package net.zalrovia.action;

import java.net.URLEncoder;
import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zalrovia.eo.Organize;
import net.zalrovia.manager.OrganizeManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;

public class SortOrganizeAction extends Action{
	public SortOrganizeAction() {
		super();
	}
	public String perform(ServletContext application,HttpServletRequest request, HttpServletResponse response)throws Exception {
		String next = "Message.view";
		Connection conn = null;
		Organize[] orgs = null;
		Operator op = null;
		HttpSession session = request.getSession();
		try {
			op = (Operator) session.getAttribute("user_Info");
			if (op == null || !op.isAdminUser()) {
				if(op == null){
					request.setAttribute("message", "操作超时，请重新登录！");
				}else{
					request.setAttribute("message", "当前用户没有此操作权限！");
				}
				// Returning here still runs the finally block, with conn still null.
				return next;
			}
			conn = ConnectionManager.getInstance().getConnection();
			OrganizeManager om = OrganizeManager.getInstance();
			om.setConnection(conn);
			if (this.getName().equalsIgnoreCase("GetSortOrganize.pfm")) {
				
				int id = 0;
				if(request.getParameter("id") != null && !"".equals(request.getParameter("id"))){
					// A non-numeric id throws NumberFormatException, which the outer catch reports
					// as a sort failure.
					id = Integer.parseInt(request.getParameter("id"));
					orgs = om.searchSubOrganizeById(id);
										
					// A null array means there is nothing to sort.
					if(orgs == null){
						request.setAttribute("message", "没有排序项");
					}else{
						request.setAttribute("orgs",orgs);
						next = "SortOrganize.view";
					}
				}else{
					request.setAttribute("message", "无正确的ID值");
				}
			} else {
				String hierarchys = request.getParameter("hierarchy");
				String parentId = request.getParameter("parentId");
				if (hierarchys == null || hierarchys.equals("")) {
					request.setAttribute("message", "没有排序参数");
				}else{
					// Each comma-separated part is one hierarchy value, passed in the received
					// order; "a,b,c" gives three parts.
					String[] hierarchyParts = hierarchys.split(",");
					int ret = om.orderOrganize(hierarchyParts);
					if(ret == -1){
						request.setAttribute("message","组织排序失败");
					}else{
						// 编码后再写入脚本，防止脚本注入
						String safeParentId = parentId == null ? null : URLEncoder.encode(parentId, "UTF-8");
						// A parentId like "a b&c" arrives here as "a+b%26c"; a missing parentId
						// puts the text "null" into the URL.
						String code = "parent.location = \"ManageOrganize.pfm?type=sort&id="+safeParentId+"\";";
						request.setAttribute("javascript",code);
					}
				}
				// back_url is set for both outcomes of the save branch but never for the load
				// branch.
				request.setAttribute("back_url", "ManageOrganize.pfm");
			}

		} catch (Exception ex) {
			request.setAttribute("message", "组织排序失败");
			ex.printStackTrace();
		} finally {
			net.sylaria.common.ConnectionManager.close(conn);
		}
		return next;
	}
}
