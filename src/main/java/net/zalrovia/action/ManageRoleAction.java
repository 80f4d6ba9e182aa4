/*
 * Builds the role-class tree for the role-selection page as a JavaScript array of single-quoted
 * entries and stores it in the orgTree request attribute. Any admin operator may use it; anyone
 * else gets the message view before a connection is opened. Every role class from
 * RoleManager.getAllRoleClass is written in key order as [id, parent, name, leaf flag].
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
 * 角色树选择页面Action
 */
public class ManageRoleAction extends Action {

  /**
   * 根据页面请求，建立角色信息树
   */
  @Override
  public String perform(ServletContext application,
                        HttpServletRequest request,
                        HttpServletResponse response) throws Exception {
    String next = "ManageRole.view";
    Connection conn = null;

    String orgTree = "[";
    RoleClass rc = null;
    RoleClass rcl=null;

    Object ob = null;
    HttpSession session = request.getSession();

    Operator opt = (Operator) session.getAttribute("user_Info");

    if (opt == null || !opt.isAdminUser()) {
      next = "Message.view";
      request.setAttribute("message", "当前用户没有此操作权限");
      return next;
    }

    try {
      conn = ConnectionManager.getInstance().getConnection();
      RoleManager rm = RoleManager.getInstance();
      rm.setConnection(conn);

      TreeMap tp = rm.getAllRoleClass();
      Set set = tp.keySet();
      Iterator it = set.iterator();

      while (it.hasNext()) {
        ob = it.next();
        rc = (RoleClass) tp.get(ob);
        // 没有下级分类的节点标记为叶子
        rcl = (RoleClass) tp.get((String)ob+"001");
        if (rcl == null) {
          // The first entry written, which has the smallest key, always gets parent 0 instead of
          // its own parent id; later entries use getParentId.
          if (orgTree.equals("[")) {
            orgTree += "['" + rc.getId() + "','" + 0 + "','" +
                rc.getName() + "','1']";
          } else {
            orgTree += ",['" + rc.getId() + "','" + rc.getParentId() + "','" +
                rc.getName() + "','1']";
          }
        } else {
          if (orgTree.equals("[")) {
            orgTree += "['" + rc.getId() + "','" + 0 + "','" +
                rc.getName() + "','0']";
          } else {
            orgTree += ",['" + rc.getId() + "','" + rc.getParentId() + "','" +
                rc.getName() + "','0']";
          }
        }

      }
      // With no role classes the result is just [].
      orgTree += "]";
      request.setAttribute("orgTree", orgTree);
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
