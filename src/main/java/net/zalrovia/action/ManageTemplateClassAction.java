/*
 * Handles the template-class administration requests. perform checks that the session operator is
 * a super admin, opens a connection and passes it, with the request, to one handler chosen by the
 * action name. The three display handlers load every class through TemplateManager and render them
 * as a nested JavaScript array literal for the page's tree, where each entry holds id, parent id
 * and escaped name, and a root entry carries id 0 and parent -1. The three change handlers read
 * form parameters, call the manager and answer through Message.view, either with a message and
 * back_url or with a javascript attribute that reloads TemplateClassManage.pfm in the parent
 * window. Handlers share only the root label field, and the connection lives for one request and
 * is closed in perform's finally block.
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

import net.zalrovia.eo.TemplateClass;
import net.zalrovia.manager.TemplateManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.StringTools;

public class ManageTemplateClassAction extends Action{

    /** 模板分类树根节点名称 */
    private String rootOrganizeName = "模板分类列表";

    /*
     * 重载perform执行方法
     */
    public String perform(ServletContext application, HttpServletRequest request,HttpServletResponse response) throws Exception {
        String next = null;
        String actionName = getName();    //取得当前访问的Action名字
        HttpSession session = request.getSession(); 
        Operator opt = (Operator)session.getAttribute("user_Info");
        Connection c_conn = null;
        
        try{
            // With no operator in the session, or one that is not a super admin, no connection is
            // opened and only the permission message is shown.
            if(opt != null && opt.isSuperAdminUser()){
                // Each branch opens its connection only after its name matches, so the finally
                // block has at most one connection to close.
                if(actionName.equalsIgnoreCase("TemplateClassManage.pfm")){
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = getTemplateClassMain(c_conn,request);
                }else if(actionName.equalsIgnoreCase("GetAddTemplateClass.pfm")){
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = showAddTemplateClass(c_conn,request);
                }else if(actionName.equalsIgnoreCase("AddTemplateClass.pfm")){
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = addNewTemplateClass(c_conn,request,opt.getUserName());
                }else if(actionName.equalsIgnoreCase("GetModTemplateClass.pfm")){
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next= showModifyTemplateClass(c_conn,request);
                }else if(actionName.equalsIgnoreCase("ModifyTemplateClass.pfm")){
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = modifyTemplateClass(c_conn,request);
                }else if(actionName.equalsIgnoreCase("DelTemplateClass.pfm")){
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = delTemplateClass(c_conn,request);
                }

            }else{
                String message = "当前用户没有此操作权限！";
                request.setAttribute("message",message);
                next = "Message.view";
            }
        }catch(Exception ex){
            // Each handler catches its own exceptions, so failures reaching here come from the
            // dispatch itself, such as getConnection. next is then still null and the exception
            // text is shown; a view already chosen is kept.
            if(next == null){
                next = "Message.view";
                request.setAttribute("message","操作失败" + "<br>" + ex.getMessage());
            }
            ex.printStackTrace();
        }finally{
            // Runs on every path, including the permission denial where c_conn is still null.
            ConnectionManager.close(c_conn);
        }
        return next;
    }

    /**
     * 删除模板分类
     * @param conn 数据库连接
     * @param request 页面请求
     * @return 页面跳转路径
     */
    private String delTemplateClass(Connection conn,HttpServletRequest request){
        String next = "Message.view";
        try{
            String classId = request.getParameter("id");
            if(classId == null || "".equals(classId)){
                request.setAttribute("message","删除模板分类失败（模板分类ID获取不成功）");
                request.setAttribute("back_url","TemplateClassManage.pfm");
                return next;
            }
            TemplateManager tm = TemplateManager.getInstance();
            tm.setConnection(conn);
            // A class that still holds templates is refused before any delete, and this message
            // has no back_url. A non-numeric id throws NumberFormatException here and ends in the
            // catch block.
            if(tm.getTemplateCountByClass(Integer.parseInt(classId)) > 0){
                request.setAttribute("message","请先移除该分类下的模板");
                return next;
            }
            // The manager signals failure with -1; any other return counts as deleted.
            if(tm.deleteTemplateClass(Integer.parseInt(classId)) == -1){
                request.setAttribute("message","删除模板分类失败");
                request.setAttribute("back_url","TemplateClassManage.pfm");
                return next;
            }
            
            String code = "parent.location = \"TemplateClassManage.pfm\";";
            request.setAttribute("javascript",code);
            
        }catch(Exception ex){
            ex.printStackTrace();
            request.setAttribute("message","删除模板分类失败");
            request.setAttribute("back_url","TemplateClassManage.pfm");
        }
        
        
        return next;
    }
    
    /**
     * 显示模板修改画面
     * @param conn 数据库连接
     * @param request 页面请求
     * @return 页面跳转路径
     */
    private String showModifyTemplateClass(Connection conn,HttpServletRequest request){
        String next ="ModifyTemplateClass.view";
        StringBuffer bufTemplateJsTree = new StringBuffer();
        TemplateClass tc = new TemplateClass();
        TemplateClass res = null ;
        try{
            String templateId = request.getParameter("id");
            if(templateId != null && !"".equals(templateId)){
                TemplateManager tm = TemplateManager.getInstance();
                tm.setConnection(conn);
                // Both lookups share the connection set above; the id is parsed in base 10, so a
                // non-numeric id ends in the catch block.
                TreeMap tp = tm.getAllTemplateClass();
                res = tm.getTemplateClassByKey(Integer.parseInt(templateId,10));
                // The root entry is written before res is checked, so when the class is not found
                // orgTree still carries this single entry although Message.view is returned.
                bufTemplateJsTree.append("[");
                bufTemplateJsTree.append("0,");
                bufTemplateJsTree.append("-1,");
                bufTemplateJsTree.append("\"" + rootOrganizeName+"\"");
                bufTemplateJsTree.append("]");
                if(tp != null && res != null){
                    Set set = tp.keySet();
                    Iterator it = set.iterator();
                    while(it.hasNext()){
                        tc = (TemplateClass)tp.get(it.next());
                        // Prefix match on hierarchy skips the edited class and every class whose
                        // hierarchy starts with its own: with res at "ab", both "ab" and "abc" are
                        // skipped while "ac" is kept.
                        if(!(tc.getHierarchy().startsWith(res.getHierarchy())) ){
                            // The root entry is already in the buffer, so this test always holds
                            // and every entry is comma-separated from the one before.
                            if(bufTemplateJsTree.length()>0){
                                bufTemplateJsTree.append(",");
                            }
                            bufTemplateJsTree.append("[");
                            bufTemplateJsTree.append(tc.getId() + ",");
                            // The parent id is looked up as a string key; a parent missing from
                            // the map is written as "0" so the entry attaches to the root. The id
                            // is unquoted and the parent quoted, e.g. [7,"3","Name"].
                            if(tp.containsKey(tc.getParentId()+""))
                                bufTemplateJsTree.append("\"" + tc.getParentId() +"\"," );
                            else
                                bufTemplateJsTree.append("\"0\"," );
                            bufTemplateJsTree.append("\"" + StringTools.toJavaScript(tc.getName()) +"\"");
                            bufTemplateJsTree.append("]");
                        }
                    }
                    
                }else{
                    request.setAttribute("message","获取模板分类信息不成功");
                    next = "Message.view";
                }
            }else{
                request.setAttribute("message","获取模板分类信息不成功");
                next = "Message.view";
            }
            // Wraps the entries into one array literal, e.g. [[0,-1,"root
            // label"],[7,"0","A"],[9,"7","B"]]. When the id parameter was empty the buffer is
            // still empty and orgTree is an empty string.
            if(bufTemplateJsTree.length()>0 )
                bufTemplateJsTree.insert(0,"[").append("]");
            request.setAttribute("orgTree",bufTemplateJsTree.toString());
            request.setAttribute("tc",res);               
        }catch(Exception ex){
            request.setAttribute("message","获取模板分类信息不成功");
            next = "Message.view";
            ex.printStackTrace();
        }
        
        return next;
    }
    
    /**
     * 修改模板分类
     * @param conn 数据库连接
     * @param request 页面请求
     * @return 页面跳转路径
     */
    private String modifyTemplateClass(Connection conn,HttpServletRequest request){
        String next = "Message.view";
        TemplateClass res = new TemplateClass();
        
        try{
            // ifNull is applied to the text fields only; the numeric fields are parsed directly.
            res.setName(StringTools.ifNull(request.getParameter("name")));
            res.setHierarchy(StringTools.ifNull(request.getParameter("hierarchy")));
            res.setParentId(Integer.parseInt(request.getParameter("parentId")));
            
            // 模板分类ID
            String id = request.getParameter("id");
            res.setId(Integer.parseInt(id));
            
            TemplateManager tm = TemplateManager.getInstance();
            tm.setConnection(conn);
            if(tm.updateTemplateClass(res) == -1){
                request.setAttribute("message","修改模板分类失败");
            }else{
                // On success the parent window reloads the management page with type=update and
                // the same id.
                String code = "parent.location = \"TemplateClassManage.pfm?type=update&id=" + id + "\";";
                request.setAttribute("javascript",code);
            }
            // back_url is set on success as well, next to the javascript attribute.
            request.setAttribute("back_url","TemplateClassManage.pfm");
        }catch(Exception ex){              
            ex.printStackTrace();
            request.setAttribute("message","修改模板分类失败");
            request.setAttribute("back_url","TemplateClassManage.pfm");
        }
        
        return next;
    }
    
    /**
     * 显示模板新增画面
     * @param conn 数据库连接
     * @param request 页面请求
     * @return 页面跳转路径
     */
    private String showAddTemplateClass(Connection conn,HttpServletRequest request){
        String next ="AddTemplateClass.view";
        StringBuffer bufTemplateJsTree = new StringBuffer();
        
        try{
            TemplateManager tm = TemplateManager.getInstance();
            tm.setConnection(conn);
            TreeMap tp = tm.getAllTemplateClass();
            
            bufTemplateJsTree.append("[");
            bufTemplateJsTree.append("0,");
            bufTemplateJsTree.append("-1,");
            bufTemplateJsTree.append("\"" + rootOrganizeName+"\"");
            bufTemplateJsTree.append("]");
            
            if(tp != null){
                Set set = tp.keySet();
                Iterator it = set.iterator();
                while(it.hasNext()){
                    // Always true after the root entry, so entries stay comma-separated.
                    if(bufTemplateJsTree.length()>0){
                        bufTemplateJsTree.append(",");
                    }
                    bufTemplateJsTree.append("[");
                    TemplateClass tc = (TemplateClass)tp.get(it.next());
                    bufTemplateJsTree.append(tc.getId() + ",");
                    // Same parent rule as the edit tree: a parent id that is not a key in the map
                    // is written as "0".
                    if(tp.containsKey(tc.getParentId()+""))
                        bufTemplateJsTree.append("\"" + tc.getParentId() +"\"," );
                    else
                        bufTemplateJsTree.append("\"0\"," );
                    bufTemplateJsTree.append("\"" + StringTools.toJavaScript(tc.getName()) +"\"");
                    bufTemplateJsTree.append("]");
                }
                
            }else{
                request.setAttribute("message","获取模板分类信息不成功");
                next = "Message.view";
            }
            if(bufTemplateJsTree.length()>0 )
                bufTemplateJsTree.insert(0,"[").append("]");
            request.setAttribute("orgTree",bufTemplateJsTree.toString());
        }catch(Exception ex){
            request.setAttribute("message","获取模板分类信息不成功");
            next = "Message.view";
            ex.printStackTrace();
        }
        
        return next;
    }
    
    /**
     * 新增模板分类
     * @param conn 数据库连接
     * @param request 页面请求
     * @return 页面跳转路径
     */
    private String addNewTemplateClass(Connection conn,HttpServletRequest request,String creator){
        String next = "Message.view";
        TemplateClass res = new TemplateClass();
        try{
            // A missing or non-numeric parentId makes parseInt throw before the manager is
            // reached, and the catch reports a failed add.
            res.setParentId(Integer.parseInt(request.getParameter("parentId")));
            res.setName(StringTools.ifNull(request.getParameter("name")));
            TemplateManager tm = TemplateManager.getInstance();
            tm.setConnection(conn);
            if(tm.addTemplateClass(res) == -1){
                request.setAttribute("back_url","GetAddTemplateClass.pfm");
                request.setAttribute("message","新增模板分类失败");
            }else{
                // On success the parent window reloads the management page with type=add.
                String code = "parent.location = \"TemplateClassManage.pfm?type=add\";";
                request.setAttribute("javascript",code);
            }
        }catch(Exception ex){
            ex.printStackTrace();
            request.setAttribute("message","新增模板分类失败");
            request.setAttribute("back_url","GetAddTemplateClass.pfm");
        }
        return next;
    }
    
    /**
     * 取得模板分类列表主画面
     * @param conn
     * @param request
     * @return
     */
    private String getTemplateClassMain(Connection conn,HttpServletRequest request){
        String next = "TemplateClassManage.view";
        StringBuffer bufTemplateJsTree = new StringBuffer();
        try{
            //取得模板分类列表
            TemplateManager tm = TemplateManager.getInstance();
            tm.setConnection(conn);
            TreeMap tp = tm.getAllTemplateClass();
            // Stays empty when there are no classes; otherwise it starts and ends with a comma.
            String check = "";
            bufTemplateJsTree.append("[");
            bufTemplateJsTree.append("0,");
            bufTemplateJsTree.append("-1,");
            bufTemplateJsTree.append("\"" + rootOrganizeName+"\"");
            bufTemplateJsTree.append("]");
            // A null or empty map yields only the root entry, wrapped as [[0,-1,"..."]].
            if(tp != null && tp.size() >0){
                Set set = tp.keySet();
                Iterator it = set.iterator();
                while(it.hasNext()){
                    if(bufTemplateJsTree.length()>0){
                        bufTemplateJsTree.append(",");
                    }
                    bufTemplateJsTree.append("[");
                    TemplateClass tc = (TemplateClass)tp.get(it.next());
                    // Keeping a comma on both sides lets indexOf match whole ids only: with check
                    // ",0,13," the probe ",3," finds nothing, so 3 is appended to give ",0,13,3,".
                    if(check.equals("")){
                        check = "," + tc.getParentId() + ",";
                    }else{
                        if(check.indexOf("," + tc.getParentId() + ",") == -1){
                            check =check + tc.getParentId() + ",";
                        }
                    }
                    bufTemplateJsTree.append(tc.getId() + ",");
                    if(tp.containsKey(tc.getParentId()+""))
                        bufTemplateJsTree.append("\"" + tc.getParentId() +"\"," );
                    else
                        bufTemplateJsTree.append("\"0\"," );
                    bufTemplateJsTree.append("\"" + StringTools.toJavaScript(tc.getName()) +"\"");
                    bufTemplateJsTree.append("]");
                }
            }
            if(bufTemplateJsTree.length()>0 )
                bufTemplateJsTree.insert(0,"[").append("]");
            request.setAttribute("orgTree",bufTemplateJsTree.toString());
            request.setAttribute("check",check);
        }catch(Exception ex){
            request.setAttribute("message","获取模板分类信息不成功");
            next = "Message.view";
            ex.printStackTrace();
        }
        return next;
    }

}
