/*
 * Deletes one role class named by the id parameter, open only to a super admin in the session. A
 * missing or empty id, or a system role class, is refused with a message. Otherwise RoleManager
 * deletes it on a connection closed in the finally block, and success makes the parent page reload
 * ManageRoleClass.pfm.
 */
package net.zalrovia.action;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zalrovia.manager.RoleManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;

/**
 * <p>Title: 删除角色分类</p>
 */

public class DelRoleClassAction extends net.sylaria.core.Action {

    public DelRoleClassAction() {
        super();
    }

    public String perform(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws
            Exception {
        String next = "Message.view";
        Connection conn = null;
        Operator op = null;

        HttpSession session = request.getSession();
        try {
            op = (Operator)session.getAttribute("user_Info");
            if (op != null && op.isSuperAdminUser()) {
                String id = request.getParameter("id");
                // The id is passed as a string to both manager calls, with no parsing here.
                if (id != null && !"".equals(id)) {
                    RoleManager om = RoleManager.getInstance();
                    conn = ConnectionManager.getInstance().getConnection();
                    om.setConnection(conn);
                    // System role classes are checked first and never reach deleteRoleClass.
                    if (!om.isSystemRoleClass(id)) {
                        if (om.deleteRoleClass(id) == -1) {
                            request.setAttribute("message", "删除角色分类失败");
                        } else {
                            String code = "parent.location = \"ManageRoleClass.pfm\";";
                            request.setAttribute("javascript", code);

                        }
                    } else {
                        request.setAttribute("message", "此角色分类是系统角色分类，不能删除");
                    }
                } else {
                    request.setAttribute("message", "删除角色分类失败(组织Id参数获取不成功)");
                }
                // Every super-admin outcome, including a missing id, gets a link back to the role
                // class list.
                request.setAttribute("back_url", "ManageRoleClass.pfm");
            } else if (op == null) {
                request.setAttribute("message", "操作超时，请重新登录！");
            } else {
                request.setAttribute("message", "当前用户没有此操作权限！");
            }
        } catch (Exception ex) {
            // Any exception is reported as a failed delete with the same back link.
            ex.printStackTrace();
            request.setAttribute("message", "删除角色分类失败");
            request.setAttribute("back_url", "ManageRoleClass.pfm");
            return next;
        } finally {
            ConnectionManager.close(conn);
        }

        return next;
    }


}
