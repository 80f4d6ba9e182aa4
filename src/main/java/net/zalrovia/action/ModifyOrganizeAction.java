/*
 * Serves the organization edit flow behind one action: the name GetModOrganize.pfm loads an
 * organization and a tree of the organizations in the operator's admin range for the edit form,
 * and any other name saves the submitted form. Access needs an admin operator whose admin right
 * mask has the bit of value 4 set. The tree is a nested JavaScript array rooted at the configured
 * root organization name. Saves answer through Message.view, with a javascript attribute reloading
 * ManageOrganize.pfm in the parent window on success.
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
 * <p>Description: 更新组织关系和组织信息</p>
 */

public class ModifyOrganizeAction extends Action{

    /**
     * Returns ModifyOrganize.view only when the load succeeds; permission denial, load errors and
     * every save return Message.view.
     */
    public String perform(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String rootOrganizeName = Configuration.getInstance().getRootOrganizeName();
        String next = "Message.view";
        Connection conn = null;
        Organize org = new Organize();
        Organize tempOrg = new Organize();
        Operator op = null;
        HttpSession session = request.getSession();
        StringBuffer bufOrgJsTree = new StringBuffer();
        try{
            op = (Operator)session.getAttribute("user_Info");
            // Tests bit 4 of the admin right mask: a mask of 6 passes, 3 does not. A null operator
            // is reported as a timeout, and the early return still runs finally, where conn is
            // null.
            if(op == null || (!op.isAdminUser()) || ((op.getAdminRightBit() & 4) != 4))
            {
                if(op == null)
                {
                    request.setAttribute("message","操作超时，请重新登录！");
                }else{
                    request.setAttribute("message","当前用户没有此操作权限！");
                }
                return next;
            }
            //数据库连接
            conn = ConnectionManager.getInstance().getConnection();
            OrganizeManager om = OrganizeManager.getInstance();
            om.setConnection(conn);
            //取得输入的参数
            if(getName().equalsIgnoreCase("GetModOrganize.pfm"))
            {
                int id = 0;
                if(request.getParameter("id") != null && !"".equals(request.getParameter("id")))
                {
                    id = Integer.parseInt(request.getParameter("id"));
                }else{
                    request.setAttribute("message","无正确的ID值");
                    request.setAttribute("back_url","ManageOrganize.pfm");
                    return next;
                }
                /** 获取组织详细信息**/
                tempOrg = om.getOrganize(id);
                // org is set before the null check, so a missing organization reaches the request
                // as null; a null result is treated as the top-level organization and refused.
                request.setAttribute("org",tempOrg);
                if(tempOrg == null)
                {
                    request.setAttribute("message","不能修改顶层组织信息");
                    return next ;
                }    
             // 显示操作者权限范围内的子组织
                TreeMap tp = om.geAdminRangeOrg(op);
                if(tp != null){
                    Set set = tp.keySet();
                    Iterator it = set.iterator();
                    bufOrgJsTree.append("[");
                    bufOrgJsTree.append("0,");
                    bufOrgJsTree.append("-1,");
                    bufOrgJsTree.append("\"" + rootOrganizeName+"\"");
                    bufOrgJsTree.append("]");
                    while(it.hasNext()){
                        org = (Organize)(tp.get(it.next()));
                        // Hierarchy prefix match skips the edited organization and every
                        // organization whose hierarchy starts with its own.
                        if(!(org.getHierarchy().startsWith(tempOrg.getHierarchy())) ){
                            if(bufOrgJsTree.length()>0){
                                bufOrgJsTree.append(",");
                            }
                            bufOrgJsTree.append("[");
                            bufOrgJsTree.append(org.getOrganizeId() + ",");
                            // This map is looked up by hierarchy string, not by id. An
                            // organization is written with its real parent only when its hierarchy
                            // is longer than 3 characters and the parent hierarchy is a key;
                            // otherwise "0" attaches it to the root, e.g. any hierarchy of length
                            // 3.
                            if(org.getHierarchyLen() > 3 && tp.containsKey(org.getParentHierarchy()))
                                bufOrgJsTree.append("\"" + org.getParentId() +"\"," );
                            else
                                bufOrgJsTree.append("\"0\"," );
                            bufOrgJsTree.append("\"" + ModifyRoleClassAction.escapeJs(org.getName()) +"\"");
                            bufOrgJsTree.append("]");
                        }
                    }
                    if(bufOrgJsTree.length()>0 )
                        bufOrgJsTree.insert(0,"[").append("]");
                    request.setAttribute("orgTree",bufOrgJsTree.toString());
                }
                next = "ModifyOrganize.view";
                return next;
            }else{
                // A missing or non-numeric parentId or organizeId throws here and is reported as a
                // failed modification.
                String str = request.getParameter("parentId");
                org.setParentId(Integer.parseInt(str));
                String orgId = request.getParameter("organizeId");
                org.setOrganizeId(Integer.parseInt(orgId));
                org.setHierarchy(request.getParameter("hierarchy"));
                org.setAddress(request.getParameter("address"));
                org.setContact(request.getParameter("contact"));
                org.setDescription(request.getParameter("description"));
                org.setLinkman(request.getParameter("linkman"));
                org.setName(request.getParameter("name"));
                org.setParentId(Integer.parseInt(request.getParameter("parentId")));
                org.setPrincipal(request.getParameter("principal"));
                // The parent must be the root, "0", or still exist by its id string, so a parent
                // removed after the form was loaded is refused.
                if(("0".equals(str)) || om.isExist(str))
                {
                    if(om.updateOrganize(org) == -1)
                        request.setAttribute("message","组织修改失败");
                    else
                    {
                        String code = "parent.location = \"ManageOrganize.pfm?type=update&id="+orgId+"\";";
                        request.setAttribute("javascript",code);
                    }
                }else{
                    request.setAttribute("message","选中的父级组织已经不存在，请刷新重新操作！");
                }
                request.setAttribute("back_url","ManageOrganize.pfm");
                return next;
            }
            
        }catch(Exception ex)
        {
            request.setAttribute("message","组织修改失败");
            ex.printStackTrace();
        }finally{
            ConnectionManager.close(conn);
        }
        // Reached only after the catch block, since both branches return inside try.
        request.setAttribute("back_url","ManageOrganize.pfm");
        return next;
    }

}
