/*
 * Handles role-management requests for a logged-in super-administrator by choosing a handler from
 * the action's name and returning the name of the view to render. Each branch opens a database
 * connection, which perform closes in its finally block. Handlers pass that connection to the
 * RoleManager singleton through setConnection before each query. Results reach the page only
 * through request attributes such as message, back_url, orgTree, check and roleList. showRole,
 * showModifyRole, showAddRole and getRoleMain build the same JavaScript-style role-class tree,
 * while the add, modify and delete handlers end on Message.view with a back_url.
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

import net.zalrovia.common.JsTreeGenerator;
import net.zalrovia.eo.Role;
import net.zalrovia.eo.RoleClass;
import net.zalrovia.manager.RoleManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.core.Action;
import net.sylaria.util.StringTools;

/**
 * <p> 标题: 角色管理Action </p>
 * <p> 描述: 角色管理Action，处理角色管理相关操作 </p>
 */
public class RoleManagerAction extends Action
{
    /**
     * <p>OverView: 根据页面请求执行不同操作 </p>
     * @param application ServletContext
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @throws Exception Exception
     * @return String
     */
    @Override
    public String perform(ServletContext application,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        // Stays null when the action name matches no branch below, so such a request returns null
        // once the finally block has run.
        String next = null;
        String actionName = this.getName();
        HttpSession session = request.getSession();
        // The session attribute user_Info holds the logged-in Operator; null means the session has
        // no login, which the else branch reports as an operation timeout.
        Operator opt = (Operator) session.getAttribute("user_Info");
        // Declared outside the branches so the finally block can close whichever connection was
        // opened; it stays null for refused or unmatched requests.
        Connection c_conn = null;

        try
        {
            // Only super-administrators reach a handler; names are compared with equalsIgnoreCase,
            // so ROLEMANAGER.PFM selects the same branch as RoleManager.pfm.
            if ((opt != null) && opt.isSuperAdminUser())
            {
                if (actionName.equalsIgnoreCase("RoleManager.pfm"))
                {
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = this.getRoleMain(c_conn, request);
                }
                else if (actionName.equalsIgnoreCase("ListRole.pfm"))
                {
                    // Here the view name is set directly and the page bean is stored as roleList;
                    // if connecting or listing throws, the catch block replaces the view with
                    // Message.view.
                    next = "ListRole.view";
                    c_conn = ConnectionManager.getInstance().getConnection();
                    String roleClassId = request.getParameter("roleClassId");
                    String strPageNum = request.getParameter("pageNumber");
                    PageObjectBean pob = this.getListRoles(c_conn, request,
                            roleClassId,
                            strPageNum);
                    request.setAttribute("roleList", pob);
                }
                else if (actionName.equalsIgnoreCase("ShowAddRole.pfm"))
                {
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = this.showAddRole(c_conn, request);
                }
                else if (actionName.equalsIgnoreCase("AddNewRole.pfm"))
                {
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = this.addNewRole(c_conn, request);
                }
                else if (actionName.equalsIgnoreCase("GetModRole.pfm"))
                {
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = this.showModifyRole(c_conn, request);
                }
                else if (actionName.equalsIgnoreCase("ModifyRole.pfm"))
                {
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = this.modifyRole(c_conn, request);
                }
                else if (actionName.equalsIgnoreCase("DeleteRole.pfm"))
                {
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = this.delRole(c_conn, request);
                }
                else if (actionName.equalsIgnoreCase("SeeRole.pfm"))
                {
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = this.showRole(c_conn, request);
                }
                else if (actionName.equalsIgnoreCase("GetRoleData.pfm"))
                {
                    // This is the only handler that receives the operator, which getRoleData hands
                    // on to JsTreeGenerator.getRoleClassByRight.
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = this.getRoleData(c_conn, request, opt);
                }
            }
            else
            {
                // A non-null operator at this point is logged in but is not a super-administrator,
                // so it gets the no-permission message instead.
                if (opt == null)
                {
                    request.setAttribute("message", "操作超时，请重新登录！");
                }
                else
                {
                    request.setAttribute("message", "当前用户没有此操作权限！");
                }

                next = "Message.view";
            }
        }
        catch (Exception e)
        {
            // Failures to open a connection, and exceptions from handlers that do not catch their
            // own, such as getRoleData, all end on the generic failure message.
            e.printStackTrace();
            request.setAttribute("message", "操作失败，请稍后重试！");
            next = "Message.view";
            // Returning from inside catch still runs the finally block, so the connection is
            // closed on this path too.
            return next;
        }
        finally
        {
            ConnectionManager.close(c_conn);
        }

        return next;
    }

    /**
     * <p>OverView: 获取角色信息 <p>
     * @param conn Connection 连接对象
     * @param request HttpServletRequest
     * @param op Operator
     * @return String
     */
    private String getRoleData(Connection conn,
            HttpServletRequest request,
            Operator op)
    {
        // This view is returned on every path; when either generated string is null, the page
        // simply gets neither roleClass nor roleList.
        String next = "GetRoleData.view";
        JsTreeGenerator jtg = new JsTreeGenerator();
        // Role classes are fetched with the operator and the argument 2; a null result returns
        // before roles are queried at all.
        String roleClass = jtg.getRoleClassByRight(conn, op, 2);
        String roleList = null;
        if (roleClass == null)
        {
            return next;
        }

        roleList = jtg.getRoles(conn);
        if (roleList == null)
        {
            return next;
        }

        // Both attributes are set only after both strings are known to be non-null, so the view
        // never receives one without the other.
        request.setAttribute("roleClass", roleClass);
        request.setAttribute("roleList", roleList);

        return next;
    }

    /**
     * <p>OverView: 删除角色信息 <p>
     * @param conn Connection 连接对象
     * @param request HttpServletRequest
     * @return String
     */
    private String delRole(Connection conn, HttpServletRequest request)
    {
        // Always ends on the message page; back_url leads to page 1 of the list for the class the
        // role was deleted from.
        String next = "Message.view";
        // Declared outside the try so the catch block can still build back_url from whatever class
        // id had been read.
        String classId = "";

        try
        {
            classId = request.getParameter("roleClassId");

            String roleId = request.getParameter("roleId");

            RoleManager om = RoleManager.getInstance();
            om.setConnection(conn);

            // deleteRole signals failure with -1; any other return value, including 0, is reported
            // as success.
            if (om.deleteRole(roleId, classId) == -1)
            {
                request.setAttribute("message", "删除角色失败");
            }
            else
            {
                request.setAttribute("message", "删除角色成功");
            }

            request.setAttribute("back_url",
                    "ListRole.pfm?roleClassId=" + classId + "&pageNumber=1");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            request.setAttribute("message", "删除角色失败");
            request.setAttribute("back_url",
                    "ListRole.pfm?roleClassId=" + classId + "&pageNumber=1");
        }

        return next;
    }

    /**
     * <p>OverView: 修改角色信息 <p>
     * @param conn Connection 连接对象
     * @param request HttpServletRequest
     * @return String
     */
    private String modifyRole(Connection conn, HttpServletRequest request)
    {
        // Role and classId live outside the try so the catch block can still use the class id read
        // so far.
        String next = "Message.view";
        Role role = new Role();
        String classId = "";

        try
        {
            classId = request.getParameter("roleClassId");

            // Integer.parseInt throws on a missing or non-numeric id, for example roleId "abc",
            // which drops into the catch block and reports failure.
            role.setRoleClassId(Integer.parseInt(classId));
            role.setRoleId(Integer.parseInt(request.getParameter("roleId")));

            // showModifyRole publishes the class the role was opened under as oldRoleClassId, and
            // updateRole receives it alongside the new class set on role.
            String oldClassId = request.getParameter("oldRoleClassId");

            //获取角色名称和描述
            role.setRoleName(StringTools.ifNull(request.getParameter(
                    "roleName")));
            role.setDescription(StringTools.ifNull(request.getParameter(
                    "description")));
            // Both the add and the modify paths store the system mark as "1".
            role.setSystemMark("1");

            RoleManager om = RoleManager.getInstance();
            om.setConnection(conn);

            //判断父级角色分类是否存在
            if (!om.isExist(classId))
            {
                // If the target class no longer exists, the method returns before updateRole and
                // without setting back_url.
                request.setAttribute("message", "父级角色分类已经不存在，请刷新重新操作！");

                return next;
            }

            // As with deleteRole, only -1 counts as failure.
            if (om.updateRole(role, oldClassId) == -1)
            {
                request.setAttribute("message", "修改角色失败");
            }
            else
            {
                request.setAttribute("message", "修改角色成功");
            }

            request.setAttribute("back_url",
                    "ListRole.pfm?roleClassId=" + classId + "&pageNumber=1");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            request.setAttribute("message", "修改角色失败");
            request.setAttribute("back_url",
                    "ListRole.pfm?roleClassId=" + classId + "&pageNumber=1");
        }

        return next;
    }

    /**
     * <p>OverView: 查看角色信息 <p>
     * @param conn Connection 连接对象
     * @param request HttpServletRequest
     * @return String
     */
    private String showRole(Connection conn, HttpServletRequest request)
    {
        // Builds the same role-class tree as showModifyRole, but computes no check string.
        String next = "SeeRole.view";
        StringBuffer bufOrgJsTree = new StringBuffer();
        RoleClass rc = new RoleClass();
        Role role = null;

        try
        {
            //获取角色分类id和角色id
            String roleClassId = request.getParameter("roleClassId");
            String roleId = request.getParameter("roleId");

            RoleManager om = RoleManager.getInstance();
            om.setConnection(conn);

            //取得所有角色分类
            TreeMap tp = om.getAllRoleClass();

            //取得角色
            role = om.getRole(roleId);

            // The class map must be non-empty and the role must be found; an empty map or an
            // unknown roleId shows the failure message instead.
            if ((tp != null) && (tp.size() > 0) && (role != null))
            {
                Set set = tp.keySet();
                Iterator it = set.iterator();

                // The tree always begins with a synthetic root node whose id is 0 and parent is
                // -1; top-level classes hang under it.
                bufOrgJsTree.append("[");
                bufOrgJsTree.append("0,");
                bufOrgJsTree.append("-1,");
                bufOrgJsTree.append("\"角色分类列表\"");
                bufOrgJsTree.append("]");

                while (it.hasNext())
                {
                    // Classes are emitted in the TreeMap's ascending key order.
                    rc = (RoleClass) tp.get(it.next());

                    // The root node is already in the buffer, so this test is always true and
                    // every class node is preceded by a comma.
                    if (bufOrgJsTree.length() > 0)
                    {
                        bufOrgJsTree.append(",");
                    }

                    bufOrgJsTree.append("[");
                    bufOrgJsTree.append(rc.getId() + ",");

                    //非第一级且父分类存在时挂到父分类下
                    if ((rc.getHierarchyLen() > 3)
                            &&
                            (tp.containsKey(rc.getParentHierarchy())))
                    {
                        // A class is linked to its parent id only when its hierarchy length
                        // exceeds 3 and the map holds its parent hierarchy as a key; otherwise it
                        // hangs under root 0, so a class whose parent is absent still appears at
                        // the top level.
                        bufOrgJsTree.append("\"" + rc.getParentId() + "\",");
                    }
                    else
                    {
                        bufOrgJsTree.append("\"0\",");
                    }

                    // The node id is written unquoted and the parent id quoted; the name goes
                    // through ModifyRoleClassAction.escapeJs before being quoted into the literal.
                    bufOrgJsTree.append("\"" + ModifyRoleClassAction.escapeJs(rc.getName()) + "\"");
                    bufOrgJsTree.append("]");
                }

                if (bufOrgJsTree.length() > 0)
                {
                    // Wrapping yields a nested array, e.g.
                    // [[0,-1,"角色分类列表"],[5,"0","A"],[7,"5","B"]] when class 7 sits under class 5.
                    bufOrgJsTree.insert(0, "[").append("]");
                }

                request.setAttribute("orgTree", bufOrgJsTree.toString());
                // The incoming roleClassId is republished as oldRoleClassId, the same parameter
                // name that modifyRole reads.
                request.setAttribute("oldRoleClassId", roleClassId);
                request.setAttribute("role", role);
            }
            else
            {
                request.setAttribute("message", "角色数据获取失败");
                next = "Message.view";
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            request.setAttribute("message", "修改获取失败");
            next = "Message.view";
        }

        return next;
    }

    /**
     * <p>OverView: 获取角色修改所必要的数据 <p>
     * @param conn Connection 连接对象
     * @param request HttpServletRequest
     * @return String
     */
    private String showModifyRole(Connection conn, HttpServletRequest request)
    {
        String next = "ModifyRole.view";
        StringBuffer bufOrgJsTree = new StringBuffer();
        RoleClass rc = new RoleClass();
        Role role = null;
        // Collects the distinct parent ids of all classes as one comma-delimited string with a
        // leading and a trailing comma.
        String check = "";

        try
        {
            //获取角色分类id和角色id
            String roleClassId = request.getParameter("roleClassId");
            String roleId = request.getParameter("roleId");

            RoleManager om = RoleManager.getInstance();
            om.setConnection(conn);

            //取得所有角色分类
            TreeMap tp = om.getAllRoleClass();

            //取得角色
            role = om.getRole(roleId);

            if ((tp != null) && (tp.size() > 0) && (role != null))
            {
                Set set = tp.keySet();
                Iterator it = set.iterator();

                bufOrgJsTree.append("[");
                bufOrgJsTree.append("0,");
                bufOrgJsTree.append("-1,");
                bufOrgJsTree.append("\"角色分类列表\"");
                bufOrgJsTree.append("]");

                while (it.hasNext())
                {
                    rc = (RoleClass) tp.get(it.next());

                    if (check.equals(""))
                    {
                        // Example: parents 0, 2, 0 give ",0,", then ",0,2,", and the second 0 is
                        // found by indexOf and skipped; the surrounding commas stop 2 from
                        // matching inside 12.
                        check = "," + rc.getParentId() + ",";
                    }
                    else if (check.indexOf("," + rc.getParentId() + ",") == -1)
                    {
                        check = check + rc.getParentId() + ",";
                    }

                    if (bufOrgJsTree.length() > 0)
                    {
                        bufOrgJsTree.append(",");
                    }

                    bufOrgJsTree.append("[");
                    bufOrgJsTree.append(rc.getId() + ",");

                    //非第一级且父分类存在时挂到父分类下
                    if ((rc.getHierarchyLen() > 3)
                            &&
                            (tp.containsKey(rc.getParentHierarchy())))
                    {
                        // Same parent rule as showRole: hierarchy length above 3 and the parent
                        // hierarchy present in the map, otherwise root 0.
                        bufOrgJsTree.append("\"" + rc.getParentId() + "\",");
                    }
                    else
                    {
                        bufOrgJsTree.append("\"0\",");
                    }

                    bufOrgJsTree.append("\"" + ModifyRoleClassAction.escapeJs(rc.getName()) + "\"");
                    bufOrgJsTree.append("]");
                }

                if (bufOrgJsTree.length() > 0)
                {
                    bufOrgJsTree.insert(0, "[").append("]");
                }

                request.setAttribute("orgTree", bufOrgJsTree.toString());
                request.setAttribute("oldRoleClassId", roleClassId);
                request.setAttribute("role", role);
                // check is published beside the tree; showAddRole and getRoleMain build it the
                // same way.
                request.setAttribute("check", check);
            }
            else
            {
                request.setAttribute("message", "修改角色数据初始化失败");
                next = "Message.view";
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            request.setAttribute("message", "修改角色数据初始化失败");
            next = "Message.view";
        }

        return next;
    }

    /**
     * <p>OverView: 显示新增角色页面 <p>
     * @param conn Connection 连接对象
     * @param request HttpServletRequest
     * @return String
     */
    private String showAddRole(Connection conn, HttpServletRequest request)
    {
        String next = "AddRole.view";
        StringBuffer bufOrgJsTree = new StringBuffer();
        RoleClass rc = new RoleClass();
        String check = "";

        try
        {
            RoleManager om = RoleManager.getInstance();
            om.setConnection(conn);

            TreeMap tp = om.getAllRoleClass();

            // Unlike getRoleMain, a null or empty class map here counts as an error and leads to
            // the message page.
            if ((tp != null) && (tp.size() > 0))
            {
                Set set = tp.keySet();
                Iterator it = set.iterator();
                bufOrgJsTree.append("[");
                bufOrgJsTree.append("0,");
                bufOrgJsTree.append("-1,");
                bufOrgJsTree.append("\"角色分类列表\"");
                bufOrgJsTree.append("]");

                while (it.hasNext())
                {
                    if (bufOrgJsTree.length() > 0)
                    {
                        bufOrgJsTree.append(",");
                    }

                    bufOrgJsTree.append("[");
                    // The class is fetched after the opening bracket is appended, which differs
                    // from showRole, but the emitted node text is the same.
                    rc = (RoleClass) tp.get(it.next());

                    if (check.equals(""))
                    {
                        check = "," + rc.getParentId() + ",";
                    }
                    else if (check.indexOf("," + rc.getParentId() + ",") == -1)
                    {
                        check = check + rc.getParentId() + ",";
                    }

                    bufOrgJsTree.append(rc.getId() + ",");

                    //非第一级且父分类存在时挂到父分类下
                    if ((rc.getHierarchyLen() > 3)
                            &&
                            (tp.containsKey(rc.getParentHierarchy())))
                    {
                        // Hierarchy length above 3 with the parent hierarchy present in the map
                        // links the node to its parent; otherwise it goes under root 0.
                        bufOrgJsTree.append("\"" + rc.getParentId() + "\",");
                    }
                    else
                    {
                        bufOrgJsTree.append("\"0\",");
                    }

                    bufOrgJsTree.append("\"" + ModifyRoleClassAction.escapeJs(rc.getName()) + "\"");
                    bufOrgJsTree.append("]");
                }

                if (bufOrgJsTree.length() > 0)
                {
                    bufOrgJsTree.insert(0, "[").append("]");
                }

                request.setAttribute("orgTree", bufOrgJsTree.toString());

                // 取得前一页面的角色分类
                String roleClassId = request.getParameter("roleClassId");
                // The roleClassId from the calling request, such as the back_url set by
                // addNewRole, is passed through unchanged to the view.
                request.setAttribute("roleClassId", roleClassId);
                request.setAttribute("check", check);
            }
            else
            {
                request.setAttribute("message", "新增角色数据初始化失败");
                next = "Message.view";
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            request.setAttribute("message", "新增角色失败");
            next = "Message.view";
        }

        return next;
    }

    /**
     * <p>OverView: 增加新角色 <p>
     * @param conn Connection 连接对象
     * @param request HttpServletRequest
     * @return String
     */
    private String addNewRole(Connection conn, HttpServletRequest request)
    {
        // No role id is set here, unlike modifyRole; only class, name, description and system mark
        // are filled before addRole.
        String next = "Message.view";
        Role role = new Role();
        String classId = "";

        try
        {
            classId = request.getParameter("roleClassId");

            // A missing or non-numeric roleClassId makes parseInt throw, which ends in the catch
            // block with a failure message.
            role.setRoleClassId(Integer.parseInt(classId));
            role.setRoleName(StringTools.ifNull(request.getParameter(
                    "roleName")));
            role.setDescription(StringTools.ifNull(request.getParameter(
                    "description")));
            role.setSystemMark("1");

            RoleManager om = RoleManager.getInstance();
            om.setConnection(conn);

            //判断父级角色分类是否存在
            if (!om.isExist(classId))
            {
                // The method returns here without setting back_url, so the message page gets no
                // return link from this path.
                request.setAttribute("message", "父级角色分类已经不存在，请刷新重新操作！");

                return next;
            }

            // addRole returning -1 is failure; any other value is reported as success.
            if (om.addRole(role) == -1)
            {
                request.setAttribute("message", "新增角色失败");
            }
            else
            {
                request.setAttribute("message", "新增角色成功");
            }

            // back_url returns to ShowAddRole.pfm with the same class id, rather than to the role
            // list that delete and modify use.
            request.setAttribute("back_url",
                    "ShowAddRole.pfm?roleClassId=" + classId);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            request.setAttribute("message", "新增角色失败");
            request.setAttribute("back_url",
                    "ShowAddRole.pfm?roleClassId=" + classId);
        }

        return next;
    }

    /**
     * <p>OverView: 获取角色主页面相关信息 <p>
     * @param conn Connection 连接对象
     * @param request HttpServletRequest
     * @return String
     */
    private String getRoleMain(Connection conn, HttpServletRequest request)
    {
        String next = "RoleManage.view";
        StringBuffer bufOrgJsTree = new StringBuffer();
        // The root node is appended before the try, so a null or empty class map still yields a
        // tree with only the root, [[0,-1,"角色分类列表"]], and an empty check string.
        bufOrgJsTree.append("[");
        bufOrgJsTree.append("0,");
        bufOrgJsTree.append("-1,");
        bufOrgJsTree.append("\"角色分类列表\"");
        bufOrgJsTree.append("]");

        try
        {
            RoleManager rm = RoleManager.getInstance();
            rm.setConnection(conn);

            String check = "";
            TreeMap tp = rm.getAllRoleClass();

            if ((tp != null) && (tp.size() > 0))
            {
                Set set = tp.keySet();
                Iterator it = set.iterator();

                while (it.hasNext())
                {
                    if (bufOrgJsTree.length() > 0)
                    {
                        bufOrgJsTree.append(",");
                    }

                    bufOrgJsTree.append("[");
                    RoleClass rc = (RoleClass) tp.get(it.next());

                    if (check.equals(""))
                    {
                        check = "," + rc.getParentId() + ",";
                    }
                    else if (check.indexOf("," + rc.getParentId() + ",") == -1)
                    {
                        check = check + rc.getParentId() + ",";
                    }

                    // As in showAddRole, the comma, the bracket and the check update come before
                    // the node id, and the same parent rule follows.
                    bufOrgJsTree.append(rc.getId() + ",");

                    //非第一级且父分类存在时挂到父分类下
                    if ((rc.getHierarchyLen() > 3)
                            &&
                            (tp.containsKey(rc.getParentHierarchy())))
                    {
                        bufOrgJsTree.append("\"" + rc.getParentId() + "\",");
                    }
                    else
                    {
                        bufOrgJsTree.append("\"0\",");
                    }

                    bufOrgJsTree.append("\"" + ModifyRoleClassAction.escapeJs(rc.getName()) + "\"");
                    bufOrgJsTree.append("]");
                }
            }

            if (bufOrgJsTree.length() > 0)
            {
                bufOrgJsTree.insert(0, "[").append("]");
            }

            request.setAttribute("orgTree", bufOrgJsTree.toString());
            request.setAttribute("check", check);
        }
        catch (Exception ex)
        {
            // Only an exception inside the try switches to the message page; an empty map does
            // not.
            request.setAttribute("message", "获取角色分类信息不成功");
            next = "Message.view";
            ex.printStackTrace();
        }

        return next;
    }

    /**
    * <p>OverView: 取得要显示的角色数据 </p>
    * @param conn Connection 连接对象
    * @param request HttpServletRequest
    * @param roleClassId String
    * @param pageNumber String
    * @return PageObjectBean
    */
    private PageObjectBean getListRoles(Connection conn,
            HttpServletRequest request, String roleClassId, String pageNumber)
    {
        RoleManager rm = RoleManager.getInstance();
        rm.setConnection(conn);

        // Defaults to page 1; a null or non-numeric pageNumber such as "x" leaves it at 1, "3"
        // gives 3, and "0" or "-2" pass through unchanged.
        int currentPage = 1;

        try
        {
            currentPage = Integer.parseInt(pageNumber, 10);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // roleClassId is republished as given and also passed as a string to getRoleByAdmin.
        request.setAttribute("roleClassId", roleClassId);

        // The paging bean comes straight from RoleManager; perform stores it in the request as
        // roleList.
        return rm.getRoleByAdmin(roleClassId, currentPage);
    }
}
