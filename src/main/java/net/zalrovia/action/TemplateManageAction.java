/*
 * Handles template administration requests. perform picks a handler by the action name; each
 * handler reads request parameters, sets this request's connection on TemplateManager or
 * TemplateCopyManager, stores results or a message in request attributes, and returns the name of
 * the view to show. Only an Operator in the session who is a super admin passes the check; an
 * expired session or any other user gets Message.view. Every handler that writes data also sets
 * back_url, so the message page can link back to the listing or edit page. The connection opened
 * by a branch is handed to ConnectionManager.close in finally.
 */
package net.zalrovia.action;

import java.sql.Connection;
import java.util.Iterator;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zalrovia.eo.Template;
import net.zalrovia.eo.TemplateActionBean;
import net.zalrovia.eo.TemplateClass;
import net.zalrovia.manager.TemplateCopyManager;
import net.zalrovia.manager.TemplateManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.StringTools;

/**
 * 功能模板管理：模板的新增、修改、复制、删除，模板的动作处理类定义，以及导入页面。
 * 模板分类的维护由ManageTemplateClassAction处理。
 */
public class TemplateManageAction extends Action{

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
        // Only the branches that touch the database open a connection. ShowAddTemplate and
        // ShowImportObjects leave it null.
        Connection c_conn = null;

        try{
            // A missing user_Info attribute is treated as an expired session.
            if(opt == null){
                request.setAttribute("message","系统可能超时，请重新登录访问");
                next = "Message.view";
            }else if(opt.isSuperAdminUser()){
                // Action names are compared ignoring case. A name that matches no branch leaves
                // next null, and that null is returned.
                if(actionName.equalsIgnoreCase("TemplateManage.pfm")){
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = getTemplateManageMain(c_conn,request);
                }else if(actionName.equalsIgnoreCase("ListTemplate.pfm")){
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = listTemplate(c_conn,request);
                }else if(actionName.equalsIgnoreCase("ShowAddTemplate.pfm")){
                    next = showAddTemplate(request);
                }else if(actionName.equalsIgnoreCase("AddTemplate.pfm")){
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = addTemplate(c_conn,request);
                }else if(actionName.equalsIgnoreCase("GetModTemplate.pfm")){
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = showModifyTemplate(c_conn,request);
                }else if(actionName.equalsIgnoreCase("ModifyTemplate.pfm")){
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = modifyTemplate(c_conn,request);
                }else if(actionName.equalsIgnoreCase("DeleteTemplate.pfm")){
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = deleteTemplate(c_conn,request);
                }else if(actionName.equalsIgnoreCase("CopyTemplate.pfm")){
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = copyTemplate(c_conn,request);
                }else if(actionName.equalsIgnoreCase("AddTemplateAction.pfm")){
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = addTemplateAction(c_conn,request);
                }else if(actionName.equalsIgnoreCase("DeleteTemplateAction.pfm")){
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = deleteTemplateAction(c_conn,request);
                }else if(actionName.equalsIgnoreCase("ShowImportObjects.pfm")){
                    // The import page only needs the type parameter echoed back, with null turned
                    // into "".
                    request.setAttribute("type",StringTools.ifNull(request.getParameter("type")));
                    next = "ShowImportObjects.view";
                }
            }else{
                request.setAttribute("message","当前用户没有此操作权限！");
                next = "Message.view";
            }
        }catch(Exception ex){
            // When no view has been chosen, the message page shows the exception message on a new
            // line after a fixed prefix.
            if(next == null){
                next = "Message.view";
                request.setAttribute("message","操作失败" + "<br>" + ex.getMessage());
            }
            ex.printStackTrace();
        }finally{
            // This runs after both success and failure, so the connection opened by any branch is
            // passed back to ConnectionManager.
            ConnectionManager.close(c_conn);
        }
        return next;
    }

    /**
     * 模板管理主画面：模板分类树
     */
    private String getTemplateManageMain(Connection conn,HttpServletRequest request){
        TemplateManager tm = TemplateManager.getInstance();
        // getInstance returns the manager, and this request's connection is set on it before any
        // query.
        tm.setConnection(conn);
        request.setAttribute("orgTree",getClassTree(tm.getAllTemplateClass()));
        return "TemplateManage.view";
    }

    /**
     * 模板分类的js树数组，形如[[0,-1,"模板分类列表"],[id,"parentId","name"],...]
     */
    private String getClassTree(TreeMap tp){
        StringBuffer buf = new StringBuffer();
        // Node 0 is a synthetic root with parent -1. Each class is added as
        // [id,"parentId","name"], with the parent id quoted and the id not.
        buf.append("[[0,-1,\"").append(rootOrganizeName).append("\"]");
        if(tp != null){
            Iterator it = tp.keySet().iterator();
            while(it.hasNext()){
                TemplateClass tc = (TemplateClass)tp.get(it.next());
                buf.append(",[").append(tc.getId()).append(",\"");
                // The parent is looked up as a string key, so parent 5 is checked as "5". When
                // that key is absent, the class is placed under root 0.
                buf.append(tp.containsKey(tc.getParentId()+"") ? tc.getParentId()+"" : "0");
                buf.append("\",\"").append(tc.getName()).append("\"]");
            }
        }
        return buf.append("]").toString();
    }

    /**
     * 列出某个分类下的模板
     */
    private String listTemplate(Connection conn,HttpServletRequest request){
        // parseInt gives -1 for a missing or non-numeric classId, and that value is rejected here.
        int classId = parseInt(request.getParameter("classId"));
        if(classId == -1){
            request.setAttribute("message","非法的模板分类ID号");
            return "Message.view";
        }
        TemplateManager tm = TemplateManager.getInstance();
        tm.setConnection(conn);
        request.setAttribute("templates",tm.getOneClassTemplates(classId));
        request.setAttribute("classId",classId + "");
        return "ListTemplate.view";
    }

    /**
     * 显示新增模板画面
     */
    private String showAddTemplate(HttpServletRequest request){
        int classId = parseInt(request.getParameter("classId"));
        // 0 is also rejected here, because 0 is the root node of the class tree and not a real
        // class.
        if(classId <= 0){
            request.setAttribute("message","请先选择模板分类");
            return "Message.view";
        }
        request.setAttribute("classId",classId + "");
        return "AddTemplate.view";
    }

    /**
     * 从页面请求中取得模板信息
     */
    private Template getTemplateFromRequest(HttpServletRequest request){
        Template template = new Template();
        // An invalid classId becomes -1 here and is rejected later by validTemplate.
        template.setClass_Id(parseInt(request.getParameter("classId")));
        template.setTemplateName(StringTools.ifNull(request.getParameter("templateName")).trim());
        template.setAccessMethod(StringTools.ifNull(request.getParameter("accessMethod")));
        template.setVariableDefine(StringTools.ifNull(request.getParameter("variableDefine")));
        template.setInputParameter(StringTools.ifNull(request.getParameter("inputParameter")));
        // Negative or unparsable cache times become 0, so both "-5" and "abc" give 0.
        template.setCacheTime(Math.max(parseInt(request.getParameter("cacheTime")),0));
        template.setSubmitTarget(StringTools.ifNull(request.getParameter("submitTarget")));
        template.setRoleId(StringTools.ifNull(request.getParameter("roleId")));
        template.setAppName(StringTools.ifNull(request.getParameter("appName")));
        // Checkbox fields count as set when the parameter is present at all, whatever its value.
        // An unchecked box sends nothing and gives 0 or false.
        template.setIsNeedLogin(request.getParameter("isNeedLogin") != null ? 1 : 0);
        template.setDataBinding(request.getParameter("dataBinding") != null);
        template.setMobileTemplate(request.getParameter("mobileTemplate") != null ? 1 : 0);
        return template;
    }

    /**
     * 校验模板信息，返回错误信息，正确时返回null
     */
    private String validTemplate(Template template){
        if(template.getClass_Id() <= 0)
            return "请选择模板分类";
        if(template.getTemplateName().equals(""))
            return "模板名称不能为空";
        // The access method must be exactly one of the letters q, e, v, s, f, m, r. The length
        // check stops multi-letter substrings such as "ev" from passing indexOf.
        if(template.getAccessMethod().length() != 1 || "qevsfmr".indexOf(template.getAccessMethod()) == -1)
            return "模板类型不正确";
        return null;
    }

    /**
     * 新增模板
     */
    private String addTemplate(Connection conn,HttpServletRequest request){
        Template template = getTemplateFromRequest(request);
        // back_url is set before validation, so the message page can return to the class listing
        // even when there is an error.
        request.setAttribute("back_url","ListTemplate.pfm?classId=" + template.getClass_Id());
        String msg = validTemplate(template);
        if(msg != null){
            request.setAttribute("message",msg);
            return "Message.view";
        }
        TemplateManager tm = TemplateManager.getInstance();
        tm.setConnection(conn);
        if(tm.addTemplate(template) == -1){
            request.setAttribute("message","新增模板失败");
        }else{
            request.setAttribute("message","成功新增模板");
        }
        return "Message.view";
    }

    /**
     * 显示模板修改画面：模板信息、字段数量、动作处理类与分类树
     */
    private String showModifyTemplate(Connection conn,HttpServletRequest request){
        int temp_Id = parseInt(request.getParameter("temp_Id"));
        TemplateManager tm = TemplateManager.getInstance();
        tm.setConnection(conn);
        // -1 means the id was missing or not a number, so no lookup is made and the error page is
        // shown.
        Template template = temp_Id == -1 ? null : tm.getTemplateByKey(temp_Id);
        if(template == null){
            request.setAttribute("message","获取模板信息不成功");
            return "Message.view";
        }
        request.setAttribute("template",template);
        request.setAttribute("fieldCount",new Integer(tm.getTempFieldCount(temp_Id)));
        request.setAttribute("actions",tm.getTemplateActionBean(temp_Id));
        request.setAttribute("orgTree",getClassTree(tm.getAllTemplateClass()));
        return "ModifyTemplate.view";
    }

    /**
     * 修改模板
     */
    private String modifyTemplate(Connection conn,HttpServletRequest request){
        Template template = getTemplateFromRequest(request);
        // validTemplate does not look at temp_Id, so a missing id is passed on as -1.
        template.setTemp_Id(parseInt(request.getParameter("temp_Id")));
        request.setAttribute("back_url","GetModTemplate.pfm?temp_Id=" + template.getTemp_Id());
        String msg = validTemplate(template);
        if(msg != null){
            request.setAttribute("message",msg);
            return "Message.view";
        }
        TemplateManager tm = TemplateManager.getInstance();
        tm.setConnection(conn);
        if(tm.updateTemplate(template) == -1){
            request.setAttribute("message","修改模板失败");
        }else{
            request.setAttribute("message","成功修改模板");
        }
        return "Message.view";
    }

    /**
     * 删除模板，temp_Ids为逗号分隔的模板编号
     */
    private String deleteTemplate(Connection conn,HttpServletRequest request) throws Exception{
        String ids = getIds(request);
        // The back link uses the raw classId text, with null turned into "".
        request.setAttribute("back_url","ListTemplate.pfm?classId=" + StringTools.ifNull(request.getParameter("classId")));
        if(ids == null){
            request.setAttribute("message","请选择要删除的模板");
            return "Message.view";
        }
        TemplateManager tm = TemplateManager.getInstance();
        tm.setConnection(conn);
        // The whole comma-separated id list, such as "3,7,12", goes to the manager in one call.
        if(tm.deleteTemplate(ids) == -1){
            request.setAttribute("message","删除模板失败");
        }else{
            request.setAttribute("message","成功删除模板");
        }
        return "Message.view";
    }

    /**
     * 复制模板到指定的分类(classId)，新模板名称加“_复制”
     */
    private String copyTemplate(Connection conn,HttpServletRequest request){
        String ids = getIds(request);
        int classId = parseInt(request.getParameter("classId"));
        request.setAttribute("back_url","ListTemplate.pfm?classId=" + classId);
        // classId must be a positive target class id, and every selected id must be numeric.
        if(ids == null || classId <= 0){
            request.setAttribute("message","请选择要复制的模板和目标分类");
            return "Message.view";
        }
        TemplateCopyManager tcm = TemplateCopyManager.getInstance();
        tcm.setConnection(conn);
        Template[] temps = tcm.getTemplateByIds(ids);
        // getTemplateByIds runs first. A null result short-circuits the ||, so copyTemplate is not
        // called and failure is reported.
        if(temps == null || tcm.copyTemplate(ids,classId,temps,tcm,false) == -1){
            request.setAttribute("message","复制模板失败");
        }else{
            request.setAttribute("message","成功复制模板");
        }
        return "Message.view";
    }

    /**
     * 为模板增加动作处理类，每种动作类型只能定义一个
     */
    private String addTemplateAction(Connection conn,HttpServletRequest request){
        TemplateActionBean bean = new TemplateActionBean();
        bean.setTemp_Id(parseInt(request.getParameter("temp_Id")));
        bean.setActionType(parseInt(request.getParameter("actionType")));
        bean.setActionClass(StringTools.ifNull(request.getParameter("actionClass")).trim());
        request.setAttribute("back_url","GetModTemplate.pfm?temp_Id=" + bean.getTemp_Id());
        // The action type must be 1 to 4, the class name must be non-empty after trimming, and a
        // missing temp_Id shows up as -1.
        if(bean.getTemp_Id() == -1 || bean.getActionType() < 1 || bean.getActionType() > 4 || bean.getActionClass().equals("")){
            request.setAttribute("message","请填写动作类型(1-4)和处理类");
            return "Message.view";
        }
        TemplateManager tm = TemplateManager.getInstance();
        tm.setConnection(conn);
        // isExistAction is checked before the insert, so a second action of the same type for a
        // template is refused with its own message.
        if(tm.isExistAction(bean)){
            request.setAttribute("message","该模板已经定义了此类型的动作");
        }else if(tm.addTemplateAction(bean) == -1){
            request.setAttribute("message","增加模板动作失败");
        }else{
            request.setAttribute("message","成功增加模板动作");
        }
        return "Message.view";
    }

    /**
     * 删除模板的动作处理类
     */
    private String deleteTemplateAction(Connection conn,HttpServletRequest request){
        // temp_Id is passed on as text, while the action id is parsed and becomes -1 when missing.
        String temp_Id = StringTools.ifNull(request.getParameter("temp_Id"));
        request.setAttribute("back_url","GetModTemplate.pfm?temp_Id=" + temp_Id);
        TemplateManager tm = TemplateManager.getInstance();
        tm.setConnection(conn);
        if(tm.deleteTemplateAction(temp_Id,parseInt(request.getParameter("id"))) == -1){
            request.setAttribute("message","删除模板动作失败");
        }else{
            request.setAttribute("message","成功删除模板动作");
        }
        return "Message.view";
    }

    /**
     * 取得选中的模板编号(参数temp_Ids，可多值)，以逗号连接；有非数字编号时返回null
     */
    private String getIds(HttpServletRequest request){
        String[] ids = request.getParameterValues("temp_Ids");
        if(ids == null || ids.length == 0)
            return null;
        StringBuffer buf = new StringBuffer();
        for(int i = 0; i < ids.length; i++){
            // Each value may itself be a comma list, so checkbox values and "1,2" both work:
            // {"1,2","5"} gives "1,2,5".
            String[] parts = ids[i].split(",");
            for(int j = 0; j < parts.length; j++){
                // Any part that is not all digits after trimming makes the whole result null,
                // including the empty part in "1,,2".
                if(!StringTools.isInteger(parts[j].trim()))
                    return null;
                if(buf.length() > 0)
                    buf.append(",");
                buf.append(parts[j].trim());
            }
        }
        return buf.toString();
    }

    /**
     * Returns -1 for null (the trim throws), blank, non-numeric or out-of-range text. Callers
     * treat -1 as "not given", so an explicit "-1" cannot be told apart from a missing value.
     */
    private int parseInt(String value){
        try{
            return Integer.parseInt(value.trim(),10);
        }catch(Exception e){
            return -1;
        }
    }
}
