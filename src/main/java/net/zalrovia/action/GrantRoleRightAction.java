/*
 * Dispatches admin requests about which administrators, organizations and users may maintain the
 * members of a role group, choosing the handler by the action name and only after checking that
 * the session operator is an admin whose right mask has bit 0x80 set. Each matching branch opens a
 * pooled connection and passes it, with the request and operator, to one private handler, and the
 * finally block closes it. Handlers read the roleId and other parameters and hand the connection
 * to the PermissionManager, OrganizeManager or JsTreeGenerator instance through setConnection
 * before querying. Results go into request attributes, often as JavaScript array literals built
 * with escapeJsString, and the returned view name says where to forward.
 */
package net.zalrovia.action;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zalrovia.common.JsTreeGenerator;
import net.zalrovia.eo.Organize;
import net.zalrovia.eo.RoleMaintRight;
import net.zalrovia.eo.User;
import net.zalrovia.manager.OrganizeManager;
import net.zalrovia.manager.PermissionManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.Configuration;

/**
 * 系统管理员 对 角色组 管理成员 分配管理维护权限 通过该Action实现 角色成员维护权限
 * 的分配、查询、编辑等操作业务
 */

/*角色组的权限定义 0x80*/
public class GrantRoleRightAction extends Action {
    public String perform (ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String next = null;
        String actionName = this.getName ();
        HttpSession session = request.getSession();
        Operator opt = (Operator) session.getAttribute("user_Info");
        Connection c_conn = null;
        try{
            // The null test comes first so the later calls never run on a missing operator; the
            // mask test needs the exact bit, e.g. a mask of 0x82 passes while 0x02 is rejected.
            if(opt == null ||  !opt.isAdminUser() || (opt.getAdminRightBit()&0x80) != 0x80){
                next = "Message.view";
                request.setAttribute ("message", "当前用户没有此操作权限");
                return next;
            }

            // This test stands apart from the else-if chain below, but the action names all
            // differ, so at most one handler runs for a request.
            if(actionName.equalsIgnoreCase("GrantRoleMaintMain.pfm")){
                c_conn = ConnectionManager.getInstance().getConnection();
                next = grantRoleMaintenance(c_conn,request, opt);
            }

            if(actionName.equalsIgnoreCase("ListRoleMaintenance.pfm")){
                c_conn = ConnectionManager.getInstance().getConnection();
                next = listForRightSetting(c_conn, request, opt);
            }
            else if(actionName.equalsIgnoreCase("ListGrantedAdminUser.pfm")){
                c_conn = ConnectionManager.getInstance().getConnection();
                next = listGrantedAdminUser(c_conn, request, opt);
            }
            else if(actionName.equalsIgnoreCase("ListUnGrantedAdminUser.pfm")){
                c_conn = ConnectionManager.getInstance().getConnection();
                next = listUnGrantedAdminUser(c_conn,request, opt);
            }
            else if(actionName.equalsIgnoreCase("SetRoleMaintenanceRights.pfm")){
                c_conn = ConnectionManager.getInstance().getConnection();
                next = saveRightsDefine(c_conn,request,opt);
            }
            else if(actionName.equalsIgnoreCase("GetRoleMaintenanceRightByXML.pfm")){
                c_conn = ConnectionManager.getInstance().getConnection();
                next = getMaintenanceRightsDefine(c_conn, request, opt);
            }

        }catch(Exception ex){
            throw ex;
        }finally{
            // Also runs after the early return from the rights check and when no name matched; in
            // both cases c_conn is still null.
            ConnectionManager.close (c_conn);
        }

        // Stays null when the action name matched none of the branches.
        return next;
    }

    /**
     * 提供 可维护角色组 列示 JsTree结构，使用户能选择指定角色组并列示当前角色组的已维护和可维护的
     * 组织和用户列表
     * @param  conn
     * @param  request
     * @param  op
     * @return String
     */
    private String grantRoleMaintenance(Connection conn, HttpServletRequest request, Operator op) {
        String next = "GrantRoleMaintenance.view";
        // 生成可管理范围内的角色组列表
        JsTreeGenerator jtg = new JsTreeGenerator();
        // Passes 2 as the right argument to both tree queries; when no role class comes back, the
        // view is shown with neither roleClass nor roleList set.
        String roleClass = jtg.getRoleClassByRight(conn, op, 2);
        String roleList = null;
        if(roleClass == null)
            return next;
        request.setAttribute("roleClass", roleClass);
        // Role list is fetched only once role classes exist, so a view that has roleList set
        // always has roleClass set too.
        roleList = jtg.getRolesByRight(conn, op, 2);
        if(roleList == null)
            return next;
        request.setAttribute("roleList", roleList);
        return "GrantRoleMaintenance.view";
    }

    /**
     * 列示某一角色组成员维护权限设置
     * @param conn         数据库连接
     * @param request  HttpServletRequest
     * @param op    操作用户对象
     * @return String
     */

    private String listForRightSetting(Connection conn,HttpServletRequest request, Operator op) {
        String next = null;
        PermissionManager pm = null;
        RoleMaintRight rmr = null;
        // -1 marks "not parsed": a missing or non-numeric roleId throws inside the try, the
        // exception is swallowed, and the value stays -1, so an explicit "-1" is refused as well.
        int roleId = -1;
        int right1 = 1;
        int right2 = 2;

        // 解析维护的角色组ID
        try{
            roleId = Integer.parseInt(request.getParameter("roleId"));
        }catch(Exception e){

        }
        if(roleId == -1){
            request.setAttribute ("message", "非法的角色ID");
            return "Message.view";
        }

        pm = PermissionManager.getInstance();
        pm.setConnection(conn);
        rmr = pm.getRoleMaintRight(op, roleId);
        // Access is refused when there is no record, or when the record has neither bit 1 nor bit
        // 2; e.g. a right bit of 2 or 3 passes, 4 is refused.
        if(rmr == null || (((rmr.getRightBit() & right1) != right1) && ((rmr.getRightBit() & right2) != right2))){
            // Only the message differs by operator type; both cases end on Message.view.
            if(op.isSuperAdminUser()){
                request.setAttribute ("message", "该角色可能已经被删除");
            }else{
                request.setAttribute ("message", "没有权限维护该角色的成员");
            }
            return "Message.view";
        }

        // The whole RoleMaintRight record is handed to the view, which shows the current settings
        // from it.
        request.setAttribute("rmr", rmr);
        return "ListRoleForMaintenance.view";
    }

    /**
     * 列示有设置权限的管理员
     * @param conn
     * @param request
     * @param op
     * @return String
     */
    private String listGrantedAdminUser(Connection conn, HttpServletRequest request, Operator op) {
        int roleId = -1;

        // 解析角色组ID
        try{
            roleId = Integer.parseInt(request.getParameter("roleId"));
        }catch(Exception e){

        }
        if(roleId == -1){
            request.setAttribute ("message", "非法的角色ID");
            return "Message.view";
        }

        // Either attribute may be null: the organization tree when the operator has no admin
        // range, the user list when no user is returned.
        request.setAttribute("orgList", getGrantedOrgByRight(conn, roleId, op));
        request.setAttribute("userList", getGrantedUsersByRight(conn, roleId, op));

        return "ListGrantedAdminUser.view";
    }

    /**
     * Mirrors listGrantedAdminUser with the ungranted queries: same roleId parsing and -1
     * rejection, same attribute names, different view.
     */
    private String listUnGrantedAdminUser(Connection conn, HttpServletRequest request, Operator op) {
        int roleId = -1;

        // 解析角色组ID
        try{
            roleId = Integer.parseInt(request.getParameter("roleId"));
        }catch(Exception e){

        }
        if(roleId == -1){
            request.setAttribute ("message", "非法的角色ID");
            return "Message.view";
        }

        request.setAttribute("orgList", getUnGrantedOrgByRight(conn, roleId, op));
        request.setAttribute("userList", getUnGrantedUsersByRight(conn, roleId, op));

        return "ListUnGrantedAdminUser.view";
    }

    /**
     * 获取当前操作用户对组织的管理权限范围内，哪些组织列示成员维护权限，生成树结构，
     *
     * @param conn 数据库连接
     * @param op 操作用户
     * @return String    生成 JSTree结构的可授权操作组织结构树字符串
     */
    private String getGrantedOrgByRight(Connection conn, int roleId, Operator op) {
        StringBuffer bufOrgJsTree = new StringBuffer();
        Organize org = null;
        Map  mapAdminOrg = null;
        ArrayList orgList = null;
        OrganizeManager om = OrganizeManager.getInstance();
        PermissionManager pm = PermissionManager.getInstance();

        // 获取管理员有管理权限的组织Map（key为层次码）
        om.setConnection(conn);
        // The map is keyed by hierarchy code so getOrgByRightForRole can climb from any
        // organization to its ancestors by trimming that code.
        mapAdminOrg = om.geAdminRangeOrg(op);
        if(mapAdminOrg == null) return null;

        // 获取该角色组已被分配管理维护权限的组织
        pm.setConnection(conn);
        // The list holds hierarchy code strings, which getOrgByRightForRole casts to String and
        // looks up in the map.
        orgList = pm.getGrantedOrgForRole( op, roleId);

        // 将这些组织拼成树结构并加上根结点
        return getOrgByRightForRole(mapAdminOrg, orgList);
    }

    /**
     * 获取当前操作用户对组织的管理权限范围内，哪些组织没有列示成员维护权限，生成树结构，
     *
     * @param conn 数据库连接
     * @param op 操作用户
     * @return String    生成 JSTree结构的可授权操作组织结构树字符串
     */
    private String getUnGrantedOrgByRight(Connection conn, int roleId, Operator op) {
        StringBuffer bufOrgJsTree = new StringBuffer();
        Organize org = null;
        Map  mapAdminOrg = null;
        ArrayList orgList = null;
        OrganizeManager om = OrganizeManager.getInstance();
        PermissionManager pm = PermissionManager.getInstance();

        // 获取管理员有管理权限的组织Map（key为层次码）
        om.setConnection(conn);
        mapAdminOrg = om.geAdminRangeOrg(op);
        if(mapAdminOrg == null) return null;

        // 获取该角色组未被分配管理维护权限的组织
        pm.setConnection(conn);
        // Same tree building as the granted case; only the query that picks the organizations
        // differs.
        orgList = pm.getUnGrantedOrgForRole(op, roleId);

        // 将这些组织拼成树结构并加上根结点
        return getOrgByRightForRole(mapAdminOrg, orgList);

    }

    /**
     * 获取对某个组织结构单位已分配权限管理维护角色组成员的用户用户
     * @param conn 数据库连接
     * @param op 操作管理员用户
     * @param roleId 角色ID
     * @return String 用户JsTree结构
     */
    private String getGrantedUsersByRight(Connection conn, int roleId, Operator op){
        StringBuffer bufUserJsTree = new StringBuffer();
        User aUser = null;
        ArrayList userList = null;
        PermissionManager pm  = PermissionManager.getInstance();

        pm.setConnection(conn);
        // Each entry is a User; the list is read by index, so output order follows the order
        // PermissionManager returns.
        userList = pm.getGrantedUserForRole(op, roleId);
        for(int i=0; i < userList.size(); i++){
            aUser = (User)userList.get(i);
            if(bufUserJsTree.length() > 0 ) bufUserJsTree.append(",");
            // 组织名称数组： [用户ID,所属所属ID,显示名称,用户登录名称]
            bufUserJsTree.append("[");
            // The user id goes out unquoted as a number, while organization id, name and login are
            // quoted and escaped, giving e.g. [5,"12","Name","login"].
            bufUserJsTree.append(aUser.getUserid() + ",");
            bufUserJsTree.append("\"" + escapeJsString(aUser.getOrganizeid()) + "\",");
            bufUserJsTree.append("\"" + escapeJsString(aUser.getName()) + "\",");
            bufUserJsTree.append("\"" + escapeJsString(aUser.getLoginid()) + "\"");
            bufUserJsTree.append("]");
        }
        // Entries are joined with commas in the loop and wrapped once here, e.g. two users give
        // [[5,...],[7,...]].
        if(bufUserJsTree.length() > 0) bufUserJsTree.insert(0, "[").append("]");
        // Returns null instead of an empty array when there are no users.
        return bufUserJsTree.length() > 0?bufUserJsTree.toString():null;
    }

    /**
     * 获取对某个组织结构单位没有分配权限管理维护角色组成员的用户用户
     * @param conn 数据库连接
     * @param op 操作管理员用户
     * @param roleId 角色ID
     * @return String 用户JsTree结构
     */
    private String getUnGrantedUsersByRight(Connection conn, int roleId, Operator op){
        StringBuffer bufUserJsTree = new StringBuffer();
        User aUser = null;
        Map mapUserList = null;
        PermissionManager pm  = PermissionManager.getInstance();

        pm.setConnection(conn);
        mapUserList = pm.getUnGrantedUserForRole(op, roleId);
        // Users come as a map and only its values are used; output order follows the map's key
        // iteration.
        Iterator itUser= mapUserList.keySet().iterator();
        while (itUser.hasNext())
        {
            aUser = (User)mapUserList.get(itUser.next()) ;
            if(bufUserJsTree.length() > 0 ) bufUserJsTree.append(",");
            // 组织名称数组： [用户ID,所属所属ID,显示名称,用户登录名称]
            bufUserJsTree.append("[");
            bufUserJsTree.append(aUser.getUserid() + ",");
            bufUserJsTree.append("\"" + escapeJsString(aUser.getOrganizeid()) + "\",");
            bufUserJsTree.append("\"" + escapeJsString(aUser.getName()) + "\",");
            bufUserJsTree.append("\"" + escapeJsString(aUser.getLoginid()) + "\"");

            bufUserJsTree.append("]");
        }
        if(bufUserJsTree.length() > 0) bufUserJsTree.insert(0, "[").append("]");
        return bufUserJsTree.length() > 0?bufUserJsTree.toString():null;
    }

    /**
     * 获将组织ArrayList列表 产生 JSTree结构的可授权操作组织结构树字符串
     *
     * @param mapAdminOrg Map 由可管理组织结构组成的Map对象，key为HierarchyID
     * @param orgList ArrayList 当前管理员可管理的组织列表
     * @return String    生成 JSTree结构的可授权操作组织结构树字符串
     */
    private String getOrgByRightForRole(Map mapAdminOrg, ArrayList orgList) {
        StringBuffer bufOrgJsTree = new StringBuffer();
        // The configured root name becomes the label of the synthetic root node with id 0 and
        // parent -1, which is always written first.
        String rootOrganizeName = Configuration.getInstance().getRootOrganizeName();

        Organize org = null;
        if(mapAdminOrg == null || orgList == null) return null;
        // [[内部标识,所属组织,显示名称,是否有子结点],....]

        bufOrgJsTree.append("[");
        bufOrgJsTree.append("0,");
        bufOrgJsTree.append("-1,");
        bufOrgJsTree.append("\"" + escapeJsString(rootOrganizeName) + "\"");
        bufOrgJsTree.append("]");

        for(int i=0; i< orgList.size(); i++){
            // 向上寻找 组织树，直到根结点
            String tempHierarchy = (String)orgList.get(i);
            int nextLength = -1;
            while(!tempHierarchy.equals("")){
                // The climb stops at the first ancestor outside the admin map or already marked as
                // written, so shared ancestors are never written twice.
                org = (Organize)mapAdminOrg.get(tempHierarchy);
                // 组织不在管理范围内或已输出过
                if(org == null || org.getState() == 1)
                    break;
                // The root node is already in the buffer, so every organization entry is preceded
                // by a comma.
                if(bufOrgJsTree.length() > 0 ) bufOrgJsTree.append(",");
                // 组织名称数组： [组织ID,所属所属ID,显示名称]
                bufOrgJsTree.append("[");
                bufOrgJsTree.append(org.getOrganizeId() + ",");
                // 如果能在Map中找到，该组织的上级单位就是HierarchyID向上推3位得到的结点，否则写为0
                if(org.getHierarchyLen() > 3 && mapAdminOrg.containsKey(org.getParentHierarchy())){
                    bufOrgJsTree.append("\"" + escapeJsString(org.getParentId()) + "\",");
                }else{
                    bufOrgJsTree.append("\"0\",");  // 上级ID为0
                }
                bufOrgJsTree.append("\"" + escapeJsString(org.getName()) + "\",");
                // The fourth element is false only for the organization taken from the list; every
                // ancestor reached by climbing gets true, marking it as having children.
                bufOrgJsTree.append(nextLength == -1?"false":"true");
                bufOrgJsTree.append("]");

                // Marks the Organize object held in the map, so a later list entry sharing this
                // ancestor, e.g. "001003" after "001002", stops here instead of emitting "001"
                // again.
                org.setState(1);
                nextLength = tempHierarchy.length() - 3;
                if(nextLength < 3) break; // 3位为顶层单位（只有一位的为根结点0）
                tempHierarchy = tempHierarchy.substring(0,tempHierarchy.length() - 3);
            }

        }

        // Because the root node is always present, this wrap always happens and the method returns
        // null only through the earlier null-input check.
        if(bufOrgJsTree.length() > 0) bufOrgJsTree.insert(0, "[").append("]");
        return bufOrgJsTree.length() > 0?bufOrgJsTree.toString():null;
    }

    /**
     * 转义后放入脚本字符串
     * @param value Object
     * @return String
     */
    private static String escapeJsString(Object value) {
        // String.valueOf turns null into the text "null" instead of throwing.
        String s = String.valueOf(value);
        // Backslashes are doubled first so the backslashes added by later replacements are not
        // doubled again; "</" is broken up so a value cannot end an enclosing script element, and
        // U+2028/U+2029 are escaped because JavaScript string literals cannot contain them raw.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'")
                .replace("\r", "\\r").replace("\n", "\\n").replace("</", "<\\/")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    /**
     * 保存对角色的成员管理维护权限列示的定义
     * @param  conn
     * @param  request
     * @param  op
     * @return String
     */
    private String saveRightsDefine(Connection conn,HttpServletRequest request, Operator op) {
        String rightInfo = request.getParameter("adminRightDefine");
        String roleId = request.getParameter("roleId");
        // Missing or non-numeric state or action throws NumberFormatException here, which
        // propagates out through perform.
        int state = Integer.parseInt(request.getParameter ("state"),10);
        int action = Integer.parseInt(request.getParameter ("action"),10);	// 保存的方式：1-新增，2-更新，3-删除
        String next = "Message.view";
        String message = null;
        String backUrl = null;
        int stateCode = 0;

        // Without a definition there is nothing to save, so the user is sent back to the add page
        // of the same role.
        if(rightInfo == null){
            request.setAttribute ("message", "定义信息为空，可能是数据提交错误");
            request.setAttribute ("back_url", "ShowAddRoleMaintenance.view?roleId=" + roleId);
            return next;
        }

        // 保存设置定义到对应的数据表中
        PermissionManager pm = PermissionManager.getInstance();
        pm.setConnection(conn);
        // -1 is the only return value treated as failure; any other code continues to the success
        // handling below.
        stateCode = pm.setRolePermission(rightInfo);

        if(stateCode == -1){ // 保存数据出错
            // An action outside 1 to 3 leaves message and back URL null, and those nulls are still
            // set as attributes.
            if(action == 1){
                message = "添加角色成员维护权限失败";
                backUrl = "ShowAddRoleMaintenance.view?roleId=" + roleId;
            }else if(action == 2){
                message = "修改角色成员维护权限失败";
                backUrl = "ListRoleMaintenance.pfm?roleId=" + roleId;
            }else if(action == 3){
                message = "移除角色成员维护权限失败";
                backUrl = "ListRoleMaintenance.pfm?roleId=" + roleId;
            }
            request.setAttribute ("message", message);
            request.setAttribute ("back_url", backUrl);
            return next;
        }


        // 根据操作方式 及 操作是否成功。作出相应的跳转处理
        if(action == 1){
            if(state == 1){ // 存在相同定义作 回退保存
                next ="ShowAddRoleMaintenance.view?roleId=" + roleId;
            }else{
                request.setAttribute ("message", "成功添加角色成员维护权限");
                request.setAttribute ("refresh", "yes");
            }
        }else{ // 成功更新或保存
            next ="ListRoleMaintenance.pfm?roleId=" + roleId;
        }

        return next;
    }

    public String getMaintenanceRightsDefine(Connection conn, HttpServletRequest request, Operator op) {
        String next = "ShowRolemMaintenanceByXml.view";
        PermissionManager pm = null;
        int roleId = -1;

        // 解析维护的角色组ID
        try{
            roleId = Integer.parseInt(request.getParameter("roleId"));
        }catch(Exception e){

        }
        if(roleId == -1){
            request.setAttribute ("message", "非法的角色ID");
            return "Message.view";
        }

        pm = PermissionManager.getInstance();
        pm.setConnection(conn);
        // Whatever the right settings query returns is put under adminRight for the XML view, with
        // no null check.
        request.setAttribute ("adminRight", pm.getRightSettingForRole(op, roleId));
        return next;
    }
}
