/*
 * Handles the super-admin pages for query assistants, their template-to-list field pairings, HTML
 * unit selection and field verification rules, including importing rules from another database
 * named by a config file under WEB-INF. perform picks a handler by action name, usually opens a
 * connection for it, and closes that connection in finally. Each handler gets a manager through
 * getInstance, calls setConnection before any manager call, stores results and messages as request
 * attributes, and returns the view name to forward to. Handlers that change field verify rules
 * call ObjectCache.removeFieldVerify after a successful change.
 */
package net.zalrovia.action;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.gartania.engine.ComponentData;
import net.gartania.engine.Template;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.control.io.ComponentParser;
import net.zalrovia.eo.CustomTempQueryBean;
import net.zalrovia.eo.FieldVerifyBean;
import net.zalrovia.eo.QueryAssisBean;
import net.zalrovia.manager.AssistantManager;
import net.zalrovia.manager.HtmlUnitClassManager;
import net.zalrovia.manager.TemplateManager;
import net.zalrovia.templatedefine.eo.HtmlUnit;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.core.Action;
import net.sylaria.util.Configuration;
import net.sylaria.util.MD5;
import net.sylaria.util.StringTools;

/**
 * 数据助手与字段校验规则的管理
 */
public class AssistantManagerAction extends Action {
    /**
     * Compares the action name without regard to case. Only a session user whose Operator reports
     * isSuperAdminUser reaches a handler. A name that matches no branch leaves next null, and null
     * is returned.
     */
    @Override
    public String perform(ServletContext application,
                          HttpServletRequest request,
                          HttpServletResponse response)throws Exception{
        String next = null;
        String actionName=getName();
        HttpSession session=request.getSession();
        // The logged-in user is read from the session attribute "user_Info"; a missing attribute
        // gives null and falls to the no-permission branch.
        Operator opt = (Operator) session.getAttribute("user_Info");
        Connection c_conn = null;

        if(opt!=null&&opt.isSuperAdminUser()){
            try {
//                 --------------- 数据助手 ---------------
                if(actionName.equalsIgnoreCase("QueryAssistantList.pfm"))
                {
                    // Each branch opens its own connection just before calling the handler. The
                    // finally block below closes it, so handlers must not keep it after they
                    // return.
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next=getListObjects(c_conn,request);

                }else if(actionName.equalsIgnoreCase("AddQueryAssistant.pfm")){
                    c_conn=ConnectionManager.getInstance().getConnection();
                    next=addQueryAssistant(c_conn,request);

                }else if(actionName.equalsIgnoreCase("ShowQueryAssistant.pfm")){
                    c_conn=ConnectionManager.getInstance().getConnection();
                    next=showQueryAssistant(c_conn,request);

                }else if(actionName.equalsIgnoreCase("ModifyQueryAssistant.pfm")){
                    c_conn=ConnectionManager.getInstance().getConnection();
                    next=modifyQueryAssistant(c_conn,request);

                }else if(actionName.equalsIgnoreCase("DeleteQueryAssistant.pfm")){
                    c_conn=ConnectionManager.getInstance().getConnection();
                    next=deleteQueryAssistant(c_conn,request);

                }else if(actionName.equalsIgnoreCase("ListCustomTempQueryItem.pfm")){
                    c_conn=ConnectionManager.getInstance().getConnection();
                    next=getCustomTempQuery(c_conn,request);

                }else if(actionName.equalsIgnoreCase("AddCustomTempQueryItem.pfm")){
                    c_conn=ConnectionManager.getInstance().getConnection();
                    next=addCustomTempQuery(c_conn,request);

                }else if(actionName.equalsIgnoreCase("RemoveCustomTempQueryItem.pfm")){
                    c_conn=ConnectionManager.getInstance().getConnection();
                    next=deleteQueryAssistantItem(c_conn,request);

                } else if(actionName.equalsIgnoreCase("SelectHtmlUnit.pfm")) {
                    c_conn=ConnectionManager.getInstance().getConnection();
                    next=listHtmlUnitMain(c_conn,request);

                }else if(actionName.equalsIgnoreCase("ListHtmlUnitItem.pfm")){
                    c_conn=ConnectionManager.getInstance().getConnection();
                    next=listHtmlUnitItem(c_conn,request);
                }

//                --------------- 字段校验 ---------------
                else if(actionName.equalsIgnoreCase("ShowFieldVerifyDefine.pfm")){
                    c_conn=ConnectionManager.getInstance().getConnection();
                    next=listFieldVerifyDefine(c_conn,request);

                }else if(actionName.equalsIgnoreCase("ListFieldVerifyDefine.pfm")){
                    c_conn=ConnectionManager.getInstance().getConnection();
                    next=getFieldVerifyList(c_conn,request);

                }else if(actionName.equalsIgnoreCase("AddFieldVerify.pfm")){
                    c_conn=ConnectionManager.getInstance().getConnection();
                    next=addFieldVerify(c_conn,request);

                }else if(actionName.equalsIgnoreCase("ShowFieldVerify.pfm")){
                    c_conn=ConnectionManager.getInstance().getConnection();
                    next=showFieldVerify(c_conn,request);

                }else if(actionName.equalsIgnoreCase("ModifyFieldVerify.pfm")){
                    c_conn=ConnectionManager.getInstance().getConnection();
                    next=modifyFieldVerify(c_conn,request);

                }else if(actionName.equalsIgnoreCase("DeleteFieldVerify.pfm")){
                    c_conn=ConnectionManager.getInstance().getConnection();
                    next=delFieldVerify(c_conn,request);
                }
                else if(actionName.equalsIgnoreCase("ListImpFieldVerify.pfm")) {
                	// No connection is opened here: listImportFieldVerify connects to the database
                	// described by the chosen config file and closes that connection itself.
                	// c_conn stays null for this branch.
                	next=listImportFieldVerify(request,application);


				} else if(actionName.equalsIgnoreCase("ImportFieldVerify.pfm")) {
					c_conn=ConnectionManager.getInstance().getConnection();
					// The local connection opened here is the import target; importFieldVerify
					// opens a second connection to the source database.
					next=importFieldVerify(c_conn,request,application);


				} else if(actionName.equalsIgnoreCase("ReturnQueryByTemplate.pfm")) {
                	c_conn=ConnectionManager.getInstance().getConnection();
               		next=returnQueryByTemplate(c_conn,request);
                }
            } catch (Exception ex) {
                // A handler's return value is assigned only after it returns normally, so next is
                // null whenever a handler throws. This branch therefore always replaces the view
                // with Message.view and appends the exception message.
                if (next==null) {
                    next = "Message.view";
                    request.setAttribute("message", "操作失败<br>" + ex.getMessage());
                }
                ex.printStackTrace();
            }
            finally{
                ConnectionManager.close(c_conn);
            }
        }
        else{
            next="Message.view";
            request.setAttribute("message","当前用户没有操作权限");
        }

        return next;
    }

    /**
     * 获取所有的数据助手
     */
    private String getListObjects(Connection conn, HttpServletRequest request){
       // A missing or non-numeric pageNumber makes parseInt throw; the empty catch keeps page 1.
       // The page object is exposed to the view as "assis".
       String next="QueryAssistantList.view";

       AssistantManager am=AssistantManager.getInstance();
       am.setConnection(conn);
       PageObjectBean pob=null;
       int currentPage=1;

       try{
           currentPage=Integer.parseInt(request.getParameter("pageNumber"),10);
       }catch(Exception e){}

       pob=am.getQueryAssistant(currentPage);
       request.setAttribute("assis", pob);
       return next;
    }

    /**
     * The manager reports 0 for success and -1 for failure. Any other code leaves no message
     * attribute. The bean has no id set, so it is sent as a new record.
     */
    private String addQueryAssistant(Connection conn, HttpServletRequest request){
       String next="DialogMessage.view";
       AssistantManager am=null;
       int stateCode=0;
       QueryAssisBean qab=new QueryAssisBean();

       am=AssistantManager.getInstance();
       am.setConnection(conn);

       qab.setAssisName(request.getParameter("assisName"));
       qab.setDescription(request.getParameter("description"));

       stateCode=am.addQueryAssistant(qab);
       if(stateCode==0){
           request.setAttribute("message", "成功保存数据");
       } else if(stateCode==-1){
           request.setAttribute("message", "保存数据失败");
       }

       return next;
    }

    private String modifyQueryAssistant(Connection conn, HttpServletRequest request){
        String next="Message.view";
        AssistantManager am=null;
        int stateCode=0;
        String idStr=request.getParameter("id");
        QueryAssisBean qab=null;

        // Rejects a missing or non-integer id before parseInt, so a bad id never reaches the
        // manager.
        if(!StringTools.isInteger(idStr)){
            request.setAttribute("message", "非法的Id号");
            return next;
        }

        qab=new QueryAssisBean();
        am=AssistantManager.getInstance();
        am.setConnection(conn);

        qab.setId(Integer.parseInt(idStr, 10));
        qab.setAssisName(request.getParameter("assisName"));
        qab.setDescription(request.getParameter("description"));

        stateCode=am.modifyQueryAssistant(qab);

        if(stateCode==0){
            request.setAttribute("message", "成功修改数据");
        } else if(stateCode==-1){
            request.setAttribute("message", "保存数据失败");
        }

        return next;
    }

    /**
     * The raw id string goes to the manager unchecked. A null result switches to Message.view with
     * a read-failure message.
     */
    private String showQueryAssistant(Connection conn, HttpServletRequest request){
        String id=request.getParameter("id");
        String next="ShowQueryAssistant.view";
        AssistantManager am=null;
        QueryAssisBean qab=null;


        am=AssistantManager.getInstance();
        am.setConnection(conn);
        qab=am.getQueryAssistant(id);

        if(qab!=null){
            request.setAttribute("qab", qab);
        }else{
            next="Message.view";
            request.setAttribute("message", "读取数据失败");
        }

        return next;
    }

    /**
     * id carries a comma-separated list, for example "3,7" becomes {"3","7"} and both rows go in
     * one call. A missing id makes split throw, and perform's catch handles it. Autocommit is
     * turned off first and commit runs after the manager call, whatever stateCode it returns.
     */
    private String deleteQueryAssistant(Connection conn, HttpServletRequest request) throws Exception{
        String ids=request.getParameter("id");
        String next="Message.view";
        AssistantManager am=null;
        int stateCode=0;

        am=AssistantManager.getInstance();
        am.setConnection(conn);
        ConnectionManager.setAutoCommit(conn,false);
        stateCode=am.deleteQueryAssistant(ids.split(","));
        ConnectionManager.commit(conn);
        if(stateCode==0){
            // On success the page gets a script that alerts and then navigates back to
            // QueryAssistantList.pfm. On failure a message and a back_url are used instead.
            request.setAttribute("javascript" ,
                "alert(\"成功删除数据\");\r\n location = 'QueryAssistantList.pfm';\r\n");
        }else if(stateCode==-1){
            request.setAttribute("message", "删除数据失败");
            request.setAttribute("back_url" ,"QueryAssistantList.pfm");
        }

        return next;
    }

    private String getCustomTempQuery(Connection conn, HttpServletRequest request){
        String idStr=request.getParameter("id");
        int id=-1;
        String next="ListCustomTempQueryItem.view";
        AssistantManager am=null;
        int stateCode=0;

        // The assistant id must be an integer. The returned beans are exposed to the view as
        // "cqbs".
        if(!StringTools.isInteger(idStr)){
            next="Message.view";
            request.setAttribute("message", "非法的Id值");
            return next;
        }
        id=Integer.parseInt(idStr,10);
        am=AssistantManager.getInstance();
        am.setConnection(conn);
        CustomTempQueryBean[] cqbs=am.getCustomTempQuery(id);

        if(stateCode==0){
            request.setAttribute("cqbs", cqbs);
        }else if(stateCode==-1){
            next="Message.view";
            request.setAttribute("message","获取数据失败");
            request.setAttribute("back_url", "QueryAssistantList.pfm");
        }

        return next;
    }

    /**
     * fIds and qIds are parallel comma-separated lists: fIds "4,5" with qIds "10,11" builds two
     * beans that pair template field 4 with list field 10 and 5 with 11. The bean count follows
     * fIds, and each index also reads listField_Id, so qIds must have at least as many entries.
     * Extra qIds entries are ignored.
     */
    private String addCustomTempQuery(Connection conn,HttpServletRequest request){
        String next="Message.view";
        AssistantManager am=null;
        String tempFids=request.getParameter("fIds");
        String listFids=request.getParameter("qIds");
        int stateCode=0;
        int id=-1,temp_Id=-1,list_Id=-1;
        int[] templateField_Id=null;
        int[] listField_Id=null;
        // This split runs before the try, so a missing fIds throws to perform's catch instead of
        // producing the "数据传入错误" alert below.
        String[] temp=tempFids.split(",");

        try{
            id=Integer.parseInt(request.getParameter("id"),10);
            temp_Id=Integer.parseInt(request.getParameter("tId"),10);
            list_Id=Integer.parseInt(request.getParameter("qId"),10);
            templateField_Id=new int[temp.length];

            for(int i=0; i<temp.length; i++)
            {
                templateField_Id[i]=Integer.parseInt(temp[i], 10);
            }

            temp=listFids.split(",");
            listField_Id=new int[temp.length];
            for(int i=0; i<temp.length; i++)
            {
                listField_Id[i]=Integer.parseInt(temp[i], 10);
            }
        }catch(Exception ex){
            ex.printStackTrace();
            request.setAttribute("javascript" ,  "alert(\"数据传入错误\");");
            return next;
        }

        CustomTempQueryBean[] cqbs=new CustomTempQueryBean[templateField_Id.length];
        for(int i =0 ;i<cqbs.length; i++){
            cqbs[i]=new CustomTempQueryBean();
            cqbs[i].setTemp_Id(temp_Id);
            cqbs[i].setList_Id(list_Id);
            cqbs[i].setTempField_Id(templateField_Id[i]);
            cqbs[i].setListField_Id(listField_Id[i]);
        }



        am=AssistantManager.getInstance();
        am.setConnection(conn);
        stateCode=am.addCustomTempQuery(cqbs,id);

        if(stateCode==-1){
            request.setAttribute("javascript","alert(\"添加数据失败\");");
        } else {
            // Any code other than -1 counts as success and tells the parent frame to refresh.
            request.setAttribute("javascript", "parent.refresh()");
        }

        return next;
    }

    private String deleteQueryAssistantItem(Connection conn, HttpServletRequest request)throws Exception{
        String idStr=request.getParameter("id");
        String seqIdStr=request.getParameter("seqId");
        int seqId=-1;
        int id=-1;
        String next="Message.view";
        AssistantManager am=null;
        int stateCode=0;

        // Both the assistant id and the item's seqId must be integers before anything is touched.
        if(!StringTools.isInteger(idStr)||!StringTools.isInteger(seqIdStr))
        {
            request.setAttribute("message" , "非法的Id值");
            return next;
        }

        // Autocommit is turned off before the delete and commit follows it, whatever stateCode the
        // manager returns.
        ConnectionManager.setAutoCommit(conn,false);

        am=AssistantManager.getInstance();
        am.setConnection(conn);

        id=Integer.parseInt(idStr,10);
        seqId=Integer.parseInt(seqIdStr,10);
        stateCode=am.deleteQueryAssistantItem(id,seqId);

        ConnectionManager.commit(conn);
        if(stateCode==0){
            request.setAttribute("javascript", "parent.refresh()");
        }else if(stateCode==-1){
            request.setAttribute("javascript", "alert(\"删除数据失败\")");
        }
        return next;
    }

    private String listHtmlUnitMain(Connection conn, HttpServletRequest request) {
        String next="SelectHtmlUnit.view";
        StringBuffer sb=new StringBuffer();
        String type=request.getParameter("type");

        try {
            HtmlUnitClassManager hucm = HtmlUnitClassManager.getInstance();
            hucm.setConnection(conn);
            TreeMap tp = hucm.getAllHtmlUnitClass(type);
            // The flag passed to createJSTree is true only when a type parameter was given. The
            // tree text is written into sb.
            HtmlUnit.createJSTree(sb, tp, !StringTools.isBlankStr(type));

            // The brackets are added only around non-empty output, so an empty tree reaches the
            // view as an empty string rather than "[]".
            if (sb.length() > 0) {
                sb.insert(0, "[").append("]");
            }
            request.setAttribute("orgTree", sb.toString());
        } catch (Exception ex) {
            request.setAttribute("message", "获取HTML单元分类信息不成功<br>" + ex.getMessage());
            next = "Message.view";
            ex.printStackTrace();
        }

        return next;
    }

    private String listHtmlUnitItem(Connection conn, HttpServletRequest request) {
        String next="ListHtmlUnitItem.view";
        PageObjectBean pob=null;
        TemplateManager tm=null;
        int currentPage=1;
        int type=-1,classId=-1;
        // t1 is an optional numeric unit id, used only when it parses as an integer, and t2 is a
        // name filter passed through as is.
        String _id=request.getParameter("t1");
        String name=request.getParameter("t2");
        int id=-1;

        try{
            if(request.getParameter("pageNumber")!=null&&StringTools.isInteger(request.getParameter("pageNumber")))
                currentPage=Integer.parseInt(request.getParameter("pageNumber"),10);

            // type and classId are required. A missing or non-numeric value throws and the handler
            // switches to Message.view.
            type=Integer.parseInt(request.getParameter("type"),10);
            classId=Integer.parseInt(request.getParameter("classId"),10);

            if(StringTools.isInteger(_id)) {
                id=Integer.parseInt(_id);
            }

            tm=TemplateManager.getInstance();
            tm.setConnection(conn);

            // When the selected class equals the type, classId becomes -1 before the query. For
            // example type 3 with classId 3 is queried as classId -1.
            if(classId==type) classId=-1;
            pob=tm.getAllHtmlUnit(currentPage,name,classId,type,id);
            request.setAttribute("html", pob);
        }catch (Exception ex) {
            ex.printStackTrace();
            next="Message.view";
            request.setAttribute("message", "获取HTML单元失败<br>"+ex.getMessage());
        }

        return next;
    }

    /**
     * Builds a script for the view. It declares array fa1, creates one FieldVery object per rule
     * and files it in fa1, and also builds HTML option lists split into system rules and user
     * rules.
     */
    private String listFieldVerifyDefine(Connection conn, HttpServletRequest request){
        String next="ShowFieldVerifyDefine.view";
        AssistantManager am=null;
        ArrayList list1=null;
        am=AssistantManager.getInstance();
        am.setConnection(conn);

        StringBuffer js=new StringBuffer();
        StringBuffer sysOptions=new StringBuffer();
        StringBuffer userOptions=new StringBuffer();

        try{
            list1=am.getFieldVerifyDefine(request.getParameter("type"));
            js.append("var fa1 = new Array()\r\n");
            //生成规则声明，加入选项列表。左右加入 <option value=" ">ruleName</option>
            for(int i=0; i<list1.size(); i++){
                FieldVerifyBean bean=(FieldVerifyBean)list1.get(i);
                // Each rule becomes "var f<i> = new
                // FieldVery(id,"name",applyFieldType,"params","grammar");". The string arguments
                // pass through StringTools.toJavaScript because they sit inside JavaScript string
                // literals.
                js.append("var f").append(i).append(" = new FieldVery(").append(bean.getId()).append(",");
                js.append("\"").append(StringTools.toJavaScript(bean.getRuleName())).append("\",");
                js.append(bean.getApplyFieldType()).append(",");
                js.append("\"").append(StringTools.toJavaScript(bean.getParameterNames())).append("\",");
                js.append("\"").append(StringTools.toJavaScript(bean.getGrammar())).append("\");\r\n");
                if(bean.isSystemRule()){
                    sysOptions.append("<option value=\"").append(bean.getId()).append("\">").append(bean.getRuleName()).append("</option>");
                    js.append("f").append(i).append(".isSystemRule = true;\r\n");
                }else{
                    userOptions.append("<option value=\"").append(bean.getId()).append("\">").append(bean.getRuleName()).append("</option>");
                }
                // Array slots follow rule ids, not list order. A rule with id 5 lands in fa1[4],
                // so ids that are missing leave undefined slots.
                js.append("fa1[").append(bean.getId()-1).append("] = f").append(i).append(";\r\n");
            }
            request.setAttribute("f1", js.toString());
            request.setAttribute("sys", sysOptions.toString());
            request.setAttribute("user", userOptions.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            next="Message.view";
            request.setAttribute("message", "数据读取错误<br>"+ex.getMessage());
        }

        return next;
    }

    private String addFieldVerify(Connection conn, HttpServletRequest request){
        String next="Message.view";
        AssistantManager am=null;
        FieldVerifyBean fvBean = new FieldVerifyBean();
        int stateCode=0;
        try {
            fvBean.setRuleName(request.getParameter("ruleName"));
            // Integer.parseInt without a radix is used for both numbers; a missing or non-numeric
            // value throws into the catch below.
            fvBean.setRuleType(Integer.parseInt(request.getParameter("expressionType")));
            fvBean.setErrorAlertMsg(request.getParameter("alertMessage"));
            fvBean.setApplyFieldType(Integer.parseInt(request.getParameter("applyFieldType")));
            fvBean.setExpression(request.getParameter("expression"));
            fvBean.setParameterNames(request.getParameter("parameterNames"));
            // The grammar is derived from the expression before saving. A malformed function
            // definition throws here, and its message is shown in the catch below.
            String grammar=generateGrammar(fvBean.getExpression(),fvBean.getRuleType());
            fvBean.setGrammar(grammar);

            am=AssistantManager.getInstance();
            am.setConnection(conn);
            stateCode=am.addFieldVerify(fvBean);

            if(stateCode==0){
                request.setAttribute("message", "新增字段校验规则成功");
                request.setAttribute("back_url", "ListFieldVerifyDefine.pfm?Id=" + fvBean.getId());
                // The cached field verify rules are dropped only after a successful insert.
                ObjectCache.removeFieldVerify();
            } else {
                request.setAttribute("message", "新增字段校验规则失败");
                request.setAttribute("back_url", "AddFieldVerify.view");
            }
        } catch (Exception ex) {
            request.setAttribute("message", "新增字段校验规则失败<br>"+ex.getMessage());
            request.setAttribute("back_url", "AddFieldVerify.view");
            ex.printStackTrace();
        }

        return next;
    }

    /**
     * 获得字段校验的语法。
     *
     * @param rlueType 为 2 时直接返回 $(v)，否则按 function 定义解析参数
     * @return 返回校验的语法结构
     */
    private String generateGrammar(String expression,int rlueType) throws Exception{
        if(rlueType==2){
          return "$(v)";
        }
        // A null expression makes indexOf throw; callers catch it along with the explicit
        // exceptions.
        int pos=expression.indexOf(" ");
        int pos0=expression.indexOf("\t");
        // The split uses whichever separator comes first. A tab is taken only when it appears
        // after index 0 and before the first space, if there is one.
        if(pos0>0&&(pos==-1||pos0<pos)) pos=pos0;

        // A leading space gives pos 0 and an empty prefix, so the keyword test fails and the
        // method throws.
        if(pos!=-1&&expression.substring(0,pos).equals("function")&&(expression.charAt(pos)==' '||expression.charAt(pos)=='\t')){
            String[] parameters=null;
            pos0=expression.indexOf("(");
            int pos1=expression.indexOf(")");
            // When there is no "(" or the first ")" comes before it, parameters stays null and is
            // passed to concate as null.
            if(pos1>pos0&&pos0!=-1){
                parameters=expression.substring(pos0+1,pos1).split(",");
                for(int i=0; i<parameters.length; i++){
                    // Each parameter must carry a "$" type marker. "function f(min $n, max $n)"
                    // yields the names "min" and "max". "function f()" splits into one empty
                    // string, which has no "$", so it throws.
                    int x=parameters[i].indexOf("$");
                    if(x==-1){
                        throw new Exception("未定义函数参数的数据类型");
                    }
                    parameters[i]=parameters[i].substring(0,x).trim();
                }
            }
            return "$("+StringTools.concate(parameters,"/")+")";
        }else{
            throw new Exception("函数定义错误，缺少function关键字");
        }
    }

    private String modifyFieldVerify(Connection conn, HttpServletRequest request){
        String next="Message.view";
        AssistantManager am=null;
        FieldVerifyBean fvBean = new FieldVerifyBean();
        int stateCode=0;
        try {
            // Same flow as addFieldVerify, plus a required numeric id. Failures point back_url at
            // ShowFieldVerify.pfm for that id.
            fvBean.setId(Integer.parseInt(request.getParameter("id")));
            fvBean.setRuleName(request.getParameter("ruleName"));
            fvBean.setRuleType(Integer.parseInt(request.getParameter("expressionType")));
            fvBean.setErrorAlertMsg(request.getParameter("alertMessage"));
            fvBean.setApplyFieldType(Integer.parseInt(request.getParameter("applyFieldType")));
            fvBean.setExpression(request.getParameter("expression"));
            fvBean.setParameterNames(request.getParameter("parameterNames"));
            String grammar=generateGrammar(fvBean.getExpression(),fvBean.getRuleType());
            fvBean.setGrammar(grammar);

            am=AssistantManager.getInstance();
            am.setConnection(conn);
            stateCode=am.modifyFieldVerify(fvBean);

            if(stateCode==0){
                request.setAttribute("message", "修改字段校验规则成功");
                request.setAttribute("back_url", "ListFieldVerifyDefine.pfm?Id=" + fvBean.getId());
                // The cached rules are dropped only after a successful update.
                ObjectCache.removeFieldVerify();
            } else {
                request.setAttribute("message", "修改字段校验规则失败");
                request.setAttribute("back_url", "ShowFieldVerify.pfm?id=" + fvBean.getId());
            }
        } catch (Exception ex) {
            request.setAttribute("message", "修改字段校验规则失败<br>"+ex.getMessage());
            request.setAttribute("back_url", "ShowFieldVerify.pfm?id=" + fvBean.getId());

            ex.printStackTrace();
        }
        return next;
    }
    private String showFieldVerify(Connection conn, HttpServletRequest request){
        String next = "ModifyFieldVerify.view";
        AssistantManager am=null;
        FieldVerifyBean fvBean = null;

        try {
            am=AssistantManager.getInstance();
            am.setConnection(conn);
            // The raw id string is passed to the manager. The bean is exposed to
            // ModifyFieldVerify.view as "fvb" even if the lookup returns null.
            fvBean = am.getFieldVerify(request.getParameter("id"));
            request.setAttribute("fvb",fvBean);
        } catch (Exception ex) {
            next = "Message.view";
            request.setAttribute("message", "删除字段校验规则失败<br>"+ex.getMessage());
            request.setAttribute("back_url", "ListFieldVerifyDefine.pfm?Id="+request.getParameter("id"));
            ex.printStackTrace();
        }
        return next;
    }

    /**
     * 显示要导入的字段校验规则列表
     */
    private String listImportFieldVerify(HttpServletRequest request, ServletContext application) {
        String next = "ListImpFieldVerify.view";
        Connection conn = null;
        AssistantManager am = null;
        int currentPage = 1;
        String fileName = request.getParameter("fileName");
        Configuration conf = null;

        String path =application.getRealPath("/WEB-INF");
		if (!path.endsWith(File.separator))
			path += File.separator;

        try {
            if (StringTools.isInteger(request.getParameter("pageNumber")))
                currentPage = Integer.parseInt(request.getParameter("pageNumber"), 10);
            // Both resolving the file name and reading the config run before conn is assigned. A
            // failure in either step therefore also reports "数据库连接失败" in the catch below.
            conf = Configuration.getConfigFromFile(resolveConfigFile(path, fileName));
            conn = ConnectionManager.getInstance().getConnection(conf);
            am = AssistantManager.getInstance(conf.getDb_Type());
            am.setConnection(conn);

            PageObjectBean pob = null;

            pob = am.getQueryFieldVerify(currentPage);
            request.setAttribute("fieldVerifyList", pob);
            // fileName is passed back so the import form can send the same source file again.
            request.setAttribute("fileName", fileName);
        } catch (Exception ex) {
            if (conn == null)
                request.setAttribute("message", "数据库连接失败");
            else
                request.setAttribute("message", "获取字段校验规则定义信息失败<br>" + ex.getMessage());
            next = "Message.view";
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(conn);
        }
        return next;
    }

    /**
     * 导入所指定的字段校验规则数据
     */
    private String importFieldVerify(Connection conn, HttpServletRequest request, ServletContext application) {
        // Copies the selected rules from the source database named by the config file into the
        // local database on conn. The local inserts and deletes run in one transaction that is
        // committed only when the whole import succeeds.
        String next = "Message.view";
        String fileName = request.getParameter("fileName");
        String ids = request.getParameter("id");
        int method = 0;
        Configuration conf = null;
        Connection _conn = null;

        if (StringTools.isBlankStr(ids)) {
            request.setAttribute("message", "参数传入错误，导入对象选择为空");
            return next;
        }

        String path = application.getRealPath("/WEB-INF");
		if (!path.endsWith(File.separator))
			path += File.separator;

        //处理选择的导入方式
        if (StringTools.isInteger(request.getParameter("importMethod")))
            method =Integer.parseInt(request.getParameter("importMethod")) ;
        //是否保留ID号
        boolean isKeepId = (method & 1) == 1;

        try {
            // Autocommit is turned off first so the delete and import below can be rolled back
            // together.
            ConnectionManager.setAutoCommit(conn, false);
            conf = Configuration.getConfigFromFile(resolveConfigFile(path, fileName));
            _conn = ConnectionManager.getInstance().getConnection(conf);
            AssistantManager _am = AssistantManager.getInstance(conf.getDb_Type());
            _am.setConnection(_conn);

            AssistantManager am = AssistantManager.getInstance();
            // The manager receives an MD5 of the source database URL followed by its user name
            // before the import runs.
            am.setImportSource(new MD5().getMD5ofStr(conf.getDB_Url()+conf.getDb_User()));
            am.setConnection(conn);

            // When ids are kept, the local rules with those ids are deleted first. The rollback
            // below restores them if the import then fails.
            if (isKeepId) am.deleteFieldVerifyByIds(ids);
            am.importFieldVerify(ids, _am,isKeepId);

            request.setAttribute("message", "字段校验规则导入成功");
            ConnectionManager.commit(conn);
        } catch (Exception ex) {
            ConnectionManager.rollback(conn);
            ex.printStackTrace();
            request.setAttribute("message", "字段校验规则导入失败<br>" + ex.getMessage());
        } finally {
            // Autocommit is restored on the local connection, which perform closes. Only the
            // source connection _conn is closed here.
            ConnectionManager.setAutoCommit(conn, true);
            ConnectionManager.close(_conn);
        }
        request.setAttribute("back_url", "ListFieldVerifyDefine.pfm");
        return next;
    }

    /**
     * 取得位于指定目录下的配置文件路径
     */
    private static String resolveConfigFile(String basePath, String fileName) throws Exception {
        // Both paths are made canonical so ".." segments and links are resolved before the prefix
        // test. The trailing separator stops a sibling such as "WEB-INF2" from matching "WEB-INF".
        String base = new File(basePath).getCanonicalPath();
        if (!base.endsWith(File.separator))
            base += File.separator;
        // basePath already ends with a separator from the callers, so plain concatenation forms
        // the path. "../web.xml" resolves outside the base and is rejected. An empty name resolves
        // to the base without its trailing separator, so it is rejected too. A null name becomes
        // the literal file name "null".
        String target = new File(basePath + fileName).getCanonicalPath();
        if (!target.startsWith(base)) {
            throw new Exception("非法的文件名");
        }
        return target;
    }

    private String getFieldVerifyList(Connection conn, HttpServletRequest request){
        String next="ShowFieldVerifyList.view";
        AssistantManager am = AssistantManager.getInstance();
        am.setConnection(conn);
        PageObjectBean pob=null;
        int currentPage=1;

        try{
            // Only an integer pageNumber changes the page; otherwise page 1 is listed.
            if(StringTools.isInteger(request.getParameter("pageNumber")))
                currentPage=Integer.parseInt(request.getParameter("pageNumber"),10);
            pob = am.getQueryFieldVerify(currentPage);
            request.setAttribute("fieldVerifyList", pob);
        }catch (Exception ex) {
            ex.printStackTrace();
            request.setAttribute("message", "获取字段校验规则定义信息失败<br>" + ex.getMessage());
            next="Message.view";
        }
        return next;
    }

    private String delFieldVerify(Connection conn,HttpServletRequest request){
        String next = "Message.view";
        try {
            // This handler reads "Id" with a capital I, unlike the other handlers. The value is
            // passed to deleteFieldVerifyByIds as is, with the connection's current autocommit
            // setting.
            String id = request.getParameter("Id");
            AssistantManager am = AssistantManager.getInstance();
            am.setConnection(conn);
            am.deleteFieldVerifyByIds(id);
            request.setAttribute("message", "删除字段校验规则成功");
            request.setAttribute("back_url", "ListFieldVerifyDefine.pfm");
            // The cached rules are dropped only when the delete did not throw.
            ObjectCache.removeFieldVerify();
        }catch(Exception ex){
            ex.printStackTrace();
            request.setAttribute("message", "删除字段校验规则失败<br>"+ex.getMessage());
            request.setAttribute("back_url", "ListFieldVerifyDefine.pfm");
        }

        return next;
    }

    /**
     * 显示指定模板中包含的查询对象。如果指定查询在模板中并不存在，则提示错误
     */
    private String returnQueryByTemplate(Connection conn, HttpServletRequest request) {
        String next="Message.view";
        String id=request.getParameter("id");
        String tid=request.getParameter("tid");
        // Integer.valueOf throws on a missing or non-numeric tid, and perform's catch reports it.
        // The template comes from ObjectCache, not the database.
        Template template=ObjectCache.getInstance().getTemplate(Integer.valueOf(tid));
        String listName=null;
        String listId=null;

        if(template==null){
            request.setAttribute("javascript", "alert(\"指定模板不存在\")");
            return next;
        }

        ComponentData cData=null;

        // Scans the components for the first one whose own id is "dList" and stops there. The
        // enumeration keys themselves are not compared.
        Enumeration enums=template.getComponentIds();

        while(enums!=null&&enums.hasMoreElements())
        {
            String cid=(String)enums.nextElement();
            ComponentData cData1=template.getComponent(cid);
            if(cData1.getId().equals("dList"))
            {
                cData=cData1;
                break;
            }
        }

        if(cData!=null)
        {
            listName=cData.getName();
            ComponentParser cp=new ComponentParser();
            Map attributes=cp.parseAttribute(cData.getAttr());

            // The "listid" attribute is expected as "<id>,<more>", and only the text before the
            // first comma is kept: "12,abc" gives "12". A value without a comma makes
            // substring(0,-1) throw, which perform reports.
            listId=(String)attributes.get("listid");
            if(listId!=null)
            {
                listId=listId.substring(0,listId.indexOf(","));
            }
        }



        if(listId==null||listName==null){
            request.setAttribute("javascript", "alert(\"指定模板没有定义查询\")");
        }
        else{

            try {
                AssistantManager am = AssistantManager.getInstance();
                am.setConnection(conn);
                // Records that this assistant uses the template. A failure here is only printed,
                // and the script below is still sent.
                am.setAssisTemplateId(id,tid);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The parent page receives "listId,listName", for example setQueryList("12,orders")
            // for list id 12 named orders.
            request.setAttribute("javascript", "parent.setQueryList(\"" + listId + "," + listName + "\")");
        }
        return next;
    }

}
