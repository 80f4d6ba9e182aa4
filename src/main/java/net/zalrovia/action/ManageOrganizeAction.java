/*
 * Builds the organization tree for the organization-selection page as a JavaScript array literal.
 * It stores the tree, with a list of parent ids, in request attributes. Only an admin operator
 * whose admin right bits include the value 4 gets the tree. The organizations come from
 * OrganizeManager.geAdminRangeOrg for that operator and are written in the TreeMap's key order
 * after a fixed root node. The connection is opened only for permitted operators and is closed in
 * finally.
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
import net.sylaria.core.Action;
import net.sylaria.util.Configuration;

/**
 * 组织机构树选择页面Action
 */
public class ManageOrganizeAction
    extends Action {
    /**
     * 根据页面请求，建立组织信息树
     */
    @Override
    public String perform(ServletContext application, HttpServletRequest request,
                          HttpServletResponse response) throws Exception {
        String rootOrganizeName = Configuration.getInstance().getRootOrganizeName();
        String next = "ManageOrganize.view";
        Connection conn = null;
        Operator op = null;
        HttpSession session = request.getSession();
        StringBuffer bufOrgJsTree = new StringBuffer();
        OrganizeManager om;
        Organize org = null;

        try {
            op = (Operator) session.getAttribute("user_Info");

            // The bit test passes when the bit worth 4 is set: a right value of 6 (binary 110)
            // gives 6 & 4 = 4 and passes, while 3 gives 0 and fails.
            if ((op != null) && op.isAdminUser() && ( (op.getAdminRightBit() & 4) == 4)) {
                conn = ConnectionManager.getInstance().getConnection();
                om = OrganizeManager.getInstance();
                om.setConnection(conn);

                String check = "";

                TreeMap tp = om.geAdminRangeOrg(op);
                Set set = tp.keySet();
                Iterator it = set.iterator();

                bufOrgJsTree.append("[");

                //定义树根
                bufOrgJsTree.append("0,"); //根节点
                bufOrgJsTree.append("-1,"); //根节点上级无
                bufOrgJsTree.append("\"" + rootOrganizeName + "\","); //根节点名称取自配置

                //对于无权限查看根节点权限的管理员则不应显示未指定组织节点
                if (op.isSuperAdminUser()) {
                    // The root gets 0 for a super administrator and -1 otherwise, in the same slot
                    // that each child node fills with 0 below.
                    bufOrgJsTree.append("0");
                } else {
                    bufOrgJsTree.append("-1");
                }

                bufOrgJsTree.append("]");

                while (it.hasNext()) {
                    // The buffer already holds the root entry, so this test is always true and
                    // every child entry is preceded by a comma.
                    if (bufOrgJsTree.length() > 0) {
                        bufOrgJsTree.append(",");
                    }

                    bufOrgJsTree.append("[");
                    org = (Organize) tp.get(it.next());

                    // check collects each distinct parent id once between commas. Parents 5, 5, 7
                    // give ,5, then stay ,5, then become ,5,7, and searching for ,id, keeps 5 from
                    // matching 15.
                    if (check.equals("")) {
                        check = "," + org.getParentId() + ",";
                    } else if (check.indexOf("," + org.getParentId() + ",") == -1) {
                        check = check + org.getParentId() + ",";
                    }

                    // The node id is written bare, while the parent id below is written as a
                    // quoted string.
                    bufOrgJsTree.append(org.getOrganizeId() + ",");

                    // A node hangs under its parent only when its hierarchy code is longer than 3
                    // and the parent's hierarchy code is itself a key in the map. Otherwise the
                    // node is attached to root 0.
                    if ( (org.getHierarchyLen() > 3) && tp.containsKey(org.getParentHierarchy())) {
                        bufOrgJsTree.append("\"" + org.getParentId() + "\",");
                    } else {
                        bufOrgJsTree.append("\"0\",");
                    }

                    bufOrgJsTree.append("\"" + ModifyRoleClassAction.escapeJs(org.getName()) + "\",");

                    //此处的值决定每个分支前面的+-号是封闭状态还是打开状态
                    bufOrgJsTree.append("0");
                    bufOrgJsTree.append("]");
                }

                if (bufOrgJsTree.length() > 0) {
                    // Wraps the entries in outer brackets, giving for example
                    // [[0,-1,"Root",0],[12,"0","A",0]].
                    bufOrgJsTree.insert(0, "[").append("]");
                }

                request.setAttribute("orgTree", bufOrgJsTree.toString());
                request.setAttribute("check", check);
            } else {
                next = "Message.view";

                // A null operator is reported as a timed-out session; a logged-in operator without
                // the rights gets the no-permission message.
                if (op == null) {
                    request.setAttribute("message", "操作超时，请重新登录！");
                } else {
                    request.setAttribute("message", "当前用户没有此操作权限！");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            request.setAttribute("message", "获取组织信息不成功");
            next = "Message.view";
        } finally {
            ConnectionManager.close(conn);
        }

        return next;
    }
}
