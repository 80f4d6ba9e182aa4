/*
 * Builds the role-class tree for the role-class selection page as a JavaScript array literal, for
 * super administrators only. It stores the tree, with a comma-delimited list of parent ids, in
 * request attributes. A fixed root node with id 0 comes first, then every role class from
 * RoleManager.getAllRoleClass in key order as [id, parent, name]. The connection is opened after
 * the permission check and closed in finally.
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
 * 角色分类树选择页面Action
 */
public class ManageRoleClassAction extends Action {

  /**
   * 根据页面请求，建立角色分类信息树
   */
  @Override
  public String perform(ServletContext application,
                        HttpServletRequest request,
                        HttpServletResponse response) throws Exception {
    String next = "ManageRoleClass.view";
    Connection conn = null;
    RoleClass rc = null;
    StringBuffer bufOrgJsTree = new StringBuffer();
    HttpSession session = request.getSession();

    Operator opt = (Operator) session.getAttribute("user_Info");

    if (opt == null || !opt.isSuperAdminUser()) {
      next = "Message.view";
      request.setAttribute("message", "当前用户没有此操作权限！");
      return next;
    }

    try {
      conn = ConnectionManager.getInstance().getConnection();
      RoleManager rm = RoleManager.getInstance();
      rm.setConnection(conn);

      String check = "";

      TreeMap tp = rm.getAllRoleClass();
      Set set = tp.keySet();
      Iterator it = set.iterator();

      bufOrgJsTree.append("[");

      //定义树根
      bufOrgJsTree.append("0,"); //根节点
      bufOrgJsTree.append("-1,"); //根节点上级无
      // Unlike the organization tree, the root here has only three elements and no expand flag,
      // and its label is fixed text rather than read from configuration.
      bufOrgJsTree.append("\"角色分类列表\"");
      bufOrgJsTree.append("]");

      while (it.hasNext()) {
        // Always true because the root entry is already in the buffer, so each class entry is
        // preceded by a comma.
        if (bufOrgJsTree.length() > 0) {
          bufOrgJsTree.append(",");
        }

        bufOrgJsTree.append("[");
        rc = (RoleClass) tp.get(it.next());

        // check gathers distinct parent ids between commas; for example, parents 3, 3, 8 give
        // ,3,8,.
        if (check.equals("")) {
          check = "," + rc.getParentId() + ",";
        } else if (check.indexOf("," + rc.getParentId() + ",") == -1) {
          check = check + rc.getParentId() + ",";
        }

        bufOrgJsTree.append(rc.getId() + ",");

        // The parent link is kept only when the hierarchy code is longer than 3 and the parent's
        // hierarchy code is a key in the map; otherwise the class is attached to root 0.
        if (rc.getHierarchyLen() > 3 &&
            tp.containsKey(rc.getParentHierarchy())) {
          bufOrgJsTree.append("\"" + rc.getParentId() + "\",");
        } else {
          bufOrgJsTree.append("\"0\",");
        }

        bufOrgJsTree.append("\"" + ModifyRoleClassAction.escapeJs(rc.getName()) + "\"");

        bufOrgJsTree.append("]");

      }

      if (bufOrgJsTree.length() > 0) {
        // The result looks like [[0,-1,"角色分类列表"],[4,"0","X"]].
        bufOrgJsTree.insert(0, "[").append("]");
      }

      request.setAttribute("orgTree", bufOrgJsTree.toString());
      request.setAttribute("check", check);
    } catch (Exception ex) {
      ex.printStackTrace();
      request.setAttribute("message", "获取角色分类信息不成功");
      next = "Message.view";
    } finally {
      ConnectionManager.close(conn);
    }

    return next;
  }

}
