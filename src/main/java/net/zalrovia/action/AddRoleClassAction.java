/*
 * Serves the add-role-class screen and its submission, both open only to a super admin held in the
 * session. The GetAddRoleClass.pfm request loads every role class into a JavaScript array tree for
 * picking a parent. Any other request name parses the chosen parent, checks that it still exists
 * and inserts the new class. On either path the connection given to the RoleManager singleton is
 * closed in the finally block, and outcomes reach the view as request attributes.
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

import net.zalrovia.eo.RoleClass;
import net.zalrovia.manager.RoleManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;

/**
 * <p>Title: 添加角色分类</p>
 */

public class AddRoleClassAction extends Action {

    public AddRoleClassAction() {
        super();
    }

    public String perform(ServletContext application, HttpServletRequest request,
                          HttpServletResponse response) throws Exception {
        String next = "Message.view";
        Connection conn = null;
        RoleClass rc = new RoleClass();
        StringBuffer bufOrgJsTree = new StringBuffer();
        Operator op = null;

        HttpSession session = request.getSession();
        try {
            op = (Operator)session.getAttribute("user_Info");
            // Operators who are not super admins fall to the last branches, where a null operator
            // means the session timed out.
            if (op != null && op.isSuperAdminUser()) {
                if (getName().equalsIgnoreCase("GetAddRoleClass.pfm")) {
                    conn = ConnectionManager.getInstance().getConnection();
                    RoleManager om = RoleManager.getInstance();
                    om.setConnection(conn);

                    TreeMap tp = om.getAllRoleClass();
                    if (tp != null) {
                        Set set = tp.keySet();
                        Iterator it = set.iterator();
                        // Same node layout as the organization tree: [id, parentId, name], with a
                        // fixed root [0,-1,label] written first.
                        bufOrgJsTree.append("[");
                        bufOrgJsTree.append("0,");
                        bufOrgJsTree.append("-1,");
                        bufOrgJsTree.append("\"角色分类列表\"");
                        bufOrgJsTree.append("]");
                        while (it.hasNext()) {
                            if (bufOrgJsTree.length() > 0) {
                                bufOrgJsTree.append(",");
                            }
                            bufOrgJsTree.append("[");
                            rc = (RoleClass)tp.get(it.next());
                            bufOrgJsTree.append(rc.getId() + ",");
                            // The parent link is kept only when the hierarchy code is longer than
                            // 3 and the parent's code is a key of the map; a class with a
                            // 3-character code is written as [id,"0",name] and attaches to the
                            // root.
                            if (rc.getHierarchyLen() > 3 &&
                                tp.containsKey(rc.getParentHierarchy())) {
                                bufOrgJsTree.append("\"" + rc.getParentId() +
                                                    "\",");
                            } else {
                                bufOrgJsTree.append("\"0\",");
                            }
                            bufOrgJsTree.append("\"" + ModifyRoleClassAction.escapeJs(rc.getName()) + "\"");
                            bufOrgJsTree.append("]");
                        }
                        if (bufOrgJsTree.length() > 0) {
                            bufOrgJsTree.insert(0, "[").append("]");
                        }
                        request.setAttribute("orgTree", bufOrgJsTree.toString());
                        next = "AddRoleClass.view";
                    } else {
                        request.setAttribute("message", "角色分类增加初始化数据失败");
                    }
                } else {

                    String str = request.getParameter("parentId");

                    // Parsed before any connection is taken, so a missing or non-numeric parentId
                    // throws into the catch and reports a failed add.
                    rc.setParentId(Integer.parseInt(str));
                    rc.setName(request.getParameter("name"));

                    conn = ConnectionManager.getInstance().getConnection();
                    RoleManager om = RoleManager.getInstance();
                    om.setConnection(conn);
                    // Parent "0" means the root and skips the existence check; an unknown parent
                    // returns at once with its own message and back link.
                    if (!"0".equals(str) && !om.isExist(str)) {
                        request.setAttribute("message",
                                             "选中的父级角色分类已经不存在，请刷新重新操作！");
                        request.setAttribute("back_url", "ManageRoleClass.pfm");
                        return next;
                    }

                    // -1 from addRoleClass means failure; otherwise the parent page reloads the
                    // management list with type=add.
                    if (om.addRoleClass(rc) == -1) {
                        request.setAttribute("message",
                                             "新增角色分类失败");
                    } else {
                        String code = "parent.location = \"ManageRoleClass.pfm?type=add\";";
                        request.setAttribute("javascript", code);
                    }
                }
                // Set after both the tree and the insert branch, but not for the timeout or
                // no-permission outcomes below.
                request.setAttribute("back_url", "ManageRoleClass.pfm");

            } else if (op == null) {
                request.setAttribute("message", "操作超时，请重新登录！");
            } else {
                request.setAttribute("message", "当前用户没有此操作权限！");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            request.setAttribute("message", "新增角色分类失败");
            request.setAttribute("back_url", "ManageRoleClass.pfm");
            return next;
        } finally {
            // Closes whatever connection was opened, on every exit path.
            ConnectionManager.close(conn);
        }

        // Stays Message.view unless the tree build succeeded.
        return next;
    }


}
