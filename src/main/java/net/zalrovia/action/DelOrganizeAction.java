/*
 * Deletes one organization named by the id request parameter, for an admin session operator whose
 * right bits include 4. The checks run in order: the id must be given, it must lie within the
 * organizations the operator administers, and the organization must have no users. Only then is it
 * deleted through the OrganizeManager singleton, on a connection that the finally block closes.
 * Results go to Message.view as request attributes.
 */
package net.zalrovia.action;

import java.sql.Connection;
import java.util.Iterator;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zalrovia.eo.Organize;
import net.zalrovia.manager.OrganizeManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;

/**
 * <p>Title: 删除组织</p>
 */

public class DelOrganizeAction extends net.sylaria.core.Action {

    public DelOrganizeAction() {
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
            // 需要管理员身份并具备组织管理权限位 (4)
            if (op != null && op.isAdminUser() && ( op.getAdminRightBit() & 4 ) == 4) {
                String id = request.getParameter("id");

                if (id != null && !"".equals(id)) {
                    OrganizeManager om = OrganizeManager.getInstance();
                    conn = ConnectionManager.getInstance().getConnection();
                    om.setConnection(conn);
                    // The range check comes first, so an out-of-range id is refused before the
                    // user lookup runs.
                    if (!isInAdminRange(om, op, id)) {
                        request.setAttribute("message", "当前用户没有此操作权限！");
                    } else if (!om.isExistUser(id)) {
                        // -1 means the delete failed; on success the parent page is sent back to
                        // ManageOrganize.pfm.
                        if (om.deleteOrganize(Integer.parseInt(id)) == -1) {
                            request.setAttribute("message", "删除组织失败");
                        } else {
                            String code = "parent.location = \"ManageOrganize.pfm\";";
                            request.setAttribute("javascript", code);

                        }
                    } else {
                        request.setAttribute("message", "该组织下面有用户存在，请先删除用户");
                    }
                } else {
                    request.setAttribute("message", "删除组织失败(组织Id参数获取不成功)");
                }
            } else if (op == null) {
                request.setAttribute("message", "操作超时，请重新登录！");
            } else {
                request.setAttribute("message", "当前用户没有此操作权限！");
            }
        } catch (Exception ex) {
            // Any exception, including a non-numeric id from parseInt, ends here as a failed
            // delete.
            ex.printStackTrace();
            request.setAttribute("message", "删除角色失败");
            request.setAttribute("back_url", "ManageOrganize.pfm");
            return next;
        } finally {
            ConnectionManager.close(conn);
        }

        return next;
    }

    /**
     * Same test as in the add action: the id goes through parseInt, so "05" matches 5; a null
     * range map gives false, and otherwise every value is scanned for a matching organization id.
     */
    private boolean isInAdminRange(OrganizeManager om, Operator op, String id) throws Exception {
        TreeMap tp = om.geAdminRangeOrg(op);
        if (tp == null) {
            return false;
        }
        String key = String.valueOf(Integer.parseInt(id));
        Iterator it = tp.values().iterator();
        while (it.hasNext()) {
            Organize o = (Organize)it.next();
            if (key.equals(String.valueOf(o.getOrganizeId()))) {
                return true;
            }
        }
        return false;
    }


}
