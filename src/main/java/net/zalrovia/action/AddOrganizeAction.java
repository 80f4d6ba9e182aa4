/*
 * Handles both steps of adding an organization. The GetAddOrganize.pfm request builds a JavaScript
 * array tree of the organizations the operator administers. Any other request name reads form
 * fields and inserts a new organization under the chosen parent. Both paths need a session admin
 * whose right bits include 4, hand a fresh connection to the OrganizeManager singleton, and close
 * it in the finally block.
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

import net.zalrovia.eo.Organize;
import net.zalrovia.manager.OrganizeManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * <p>Title: 添加新的组织</p>
 */

public class AddOrganizeAction extends net.sylaria.core.Action {

    public AddOrganizeAction() {
        super();
    }

    public String perform(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws
            Exception {
        String next = "Message.view";
        String rootOrganizeName = Configuration.getInstance().getRootOrganizeName();
        Connection conn = null;
        Organize org = new Organize();
        Operator op = null;
        StringBuffer bufOrgJsTree = new StringBuffer();

        HttpSession session = request.getSession();
        try {
            op = (Operator)session.getAttribute("user_Info");
        // 需要管理员身份并具备组织管理权限位 (4)
        if (op == null || !op.isAdminUser() || (op.getAdminRightBit() & 4) != 4) {
            // Bit test example: rights 6 pass (6 & 4 = 4) and rights 3 fail (3 & 4 = 0); a null
            // operator gets the timeout message, any other refusal the no-permission one.
            if (op == null) {
                request.setAttribute("message", "操作超时，请重新登录！");
            } else {
                request.setAttribute("message", "当前用户没有此操作权限！");
            }
            return next;
        }

        // getName() is the request name this action was invoked under; only the form-loading
        // request builds the tree, and every other name falls through to the insert.
        if (getName().equalsIgnoreCase("GetAddOrganize.pfm")) {
            conn = ConnectionManager.getInstance().getConnection();
            OrganizeManager om = OrganizeManager.getInstance();
            om.setConnection(conn);

            // A null admin-range map is reported as a failed initialization, not as an empty tree.
            TreeMap tp = om.geAdminRangeOrg(op);
            if (tp != null) {
                Set set = tp.keySet();
                Iterator it = set.iterator();
                // Each node is written as [id, parentId, name], and the synthetic root
                // [0,-1,rootName] comes first, so every later node is preceded by a comma.
                bufOrgJsTree.append("[");
                bufOrgJsTree.append("0,");
                bufOrgJsTree.append("-1,");
                bufOrgJsTree.append("\"" + rootOrganizeName + "\"");
                bufOrgJsTree.append("]");
                while (it.hasNext()) {
                    if (bufOrgJsTree.length() > 0) {
                        bufOrgJsTree.append(",");
                    }
                    bufOrgJsTree.append("[");
                    org = (Organize)tp.get(it.next());
                    bufOrgJsTree.append(org.getOrganizeId() + ",");
                    // A node keeps its real parent only when its hierarchy code is longer than 3
                    // and the parent's code is a key of the map; otherwise it hangs under root 0.
                    // Example: org 5 with a 3-character code and its child 7 give
                    // [[0,-1,"Root"],[5,"0","A"],[7,"5","B"]].
                    if (org.getHierarchyLen() > 3 &&
                        tp.containsKey(org.getParentHierarchy())) {
                        bufOrgJsTree.append("\"" + org.getParentId() + "\",");
                    } else {
                        bufOrgJsTree.append("\"0\",");
                    }
                    bufOrgJsTree.append("\"" + ModifyRoleClassAction.escapeJs(org.getName()) + "\"");
                    bufOrgJsTree.append("]");
                }
                if (bufOrgJsTree.length() > 0) {
                    bufOrgJsTree.insert(0, "[").append("]");
                }
                request.setAttribute("orgTree", bufOrgJsTree.toString());
                next = "AddOrganize.view";
            } else {
                request.setAttribute("message", "组织初始化失败");
            }
            return next;
        }


        // A missing parentId is always refused; an empty or "0" parent, meaning the top of the
        // tree, is refused unless the operator is a super admin.
        String str = request.getParameter("parentId");

//超级管理员可以添加最根组织
        if (str == null ||
            ("".equals(str) || "0".equals(str)) && !op.isSuperAdminUser()) {
            request.setAttribute("message", "没有选择父级组织");
            return next;
        }

        org.setAddress(StringTools.ifNull(request.getParameter("address")));
        org.setContact(StringTools.ifNull(request.getParameter("contact")));
        org.setDescription(StringTools.ifNull(request.getParameter(
                "description")));
        org.setLinkman(StringTools.ifNull(request.getParameter("linkman")));
        org.setName(StringTools.ifNull(request.getParameter("name")));
        // A non-numeric parentId throws here and ends in the catch block's failure message.
        org.setParentId(Integer.parseInt(str));
        org.setPrincipal(StringTools.ifNull(request.getParameter("principal")));


        conn = ConnectionManager.getInstance().getConnection();
        OrganizeManager om = OrganizeManager.getInstance();
        om.setConnection(conn);

        // Parent "0" skips the existence lookup and the range check; only super admins reach this
        // point with "0".
        if ("0".equals(str) || om.isExist(str)) {
            if (!"0".equals(str) && !isInAdminRange(om, op, str)) {
                request.setAttribute("message", "当前用户没有此操作权限！");
                request.setAttribute("back_url", "ManageOrganize.pfm");
                return next;
            }
            // -1 means the insert failed; on success the parent page reloads ManageOrganize.pfm
            // with type=add.
            if( om.addOrganize(org) == -1){
                request.setAttribute("message", "新增组织失败");
            }
            else{
                String code = "parent.location = \"ManageOrganize.pfm?type=add\";";
                request.setAttribute("javascript", code);
            }

            request.setAttribute("back_url", "ManageOrganize.pfm");
            return next;
        } else {
            request.setAttribute("message", "选中的父级组织已经不存在，请刷新重新操作！");
            request.setAttribute("back_url", "ManageOrganize.pfm");
            return next;
        }

        } catch (Exception ex) {
            ex.printStackTrace();
            request.setAttribute("message", "新增组织失败");
            request.setAttribute("back_url", "ManageOrganize.pfm");
            return next;
        } finally {
            // Runs on every exit, including early returns taken before any connection was
            // obtained.
            ConnectionManager.close(conn);
        }
    }

    /**
     * Normalises the id through parseInt, so "007" matches organization 7, then scans the
     * admin-range values; a null map gives false and a non-numeric id throws to the caller.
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
