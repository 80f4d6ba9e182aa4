/*
 * Serves the admin requests for HTML units and their categories. perform refuses a request when
 * the session has no operator or the operator is not a super-admin, then picks a private handler
 * by the action name and returns that handler's view name. Most handlers use a pooled connection
 * that perform opens and closes in its finally block. The list and import-selection handlers open
 * their own connection, which may point at a second database described by a config file under
 * WEB-INF that is named by fileName and checked by resolveConfigFile. Handlers report back through
 * request attributes such as message, back_url, javascript and autoclosedialog, and each manager
 * instance is given its connection with setConnection before use.
 */
package net.zalrovia.templatedefine.action;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.control.unit.ItemUnitParser;
import net.zalrovia.eo.HtmlUnitClass;
import net.zalrovia.manager.HtmlUnitClassManager;
import net.zalrovia.manager.TemplateManager;
import net.zalrovia.templatedefine.eo.HtmlUnit;
import net.zalrovia.templatedefine.manager.TemplateDefineManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.core.Action;
import net.sylaria.util.Configuration;
import net.sylaria.util.MD5;
import net.sylaria.util.StringTools;

/**   
 * HTML单元管理
 *
 */
public class HtmlUnitAction extends Action {
    public HtmlUnitAction() {
    }
    /**
     * perform
     *
     * @param application ServletContext
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @throws Exception
     * @return String
     * @see net.sylaria.core.Action#perform(ServletContext, HttpServletRequest, HttpServletResponse)
     */
    public String perform(ServletContext application,
                          HttpServletRequest request,
                          HttpServletResponse response) throws Exception {
        String next = null;
        String actionName = this.getName();
        // 获取操作员
        HttpSession session = request.getSession();
        // A missing user_Info operator is treated as an expired session rather than as a
        // permission problem.
        Operator opt = (Operator) session.getAttribute("user_Info");
        Connection c_conn = null;
        /* 判断当前登陆用户是否有权进行当前的操作 */
        if (opt == null) {
            // These three actions run inside a dialog, so they get the dialog message view and the
            // timeout text appears in the dialog instead of on a full page.
            if (actionName.equalsIgnoreCase("ModifyHtmlUnit.pfm") ||
                actionName.equalsIgnoreCase("CompileHtmlUnit.pfm") ||
                actionName.equalsIgnoreCase("CompileItemHtmlUnit.pfm")) {
                next = "DialogMessage.view";
            } else {
                next = "Message.view";
            }
            request.setAttribute("message", "系统可能超时，请重新登录访问");
            return next;
        }
        // Every action here needs a super-admin; any other logged-in operator gets a refusal
        // message, and no connection is opened.
        if (opt != null && !opt.isSuperAdminUser()) {
            next = "Message.view";
            request.setAttribute("message", "当前用户没有操作权限");
            return next;
        }
        /* 准备好一个数据库连接 */
        try {
            // Dispatch uses the action name, ignoring case; a name that matches no branch leaves
            // next as null, and that null is what perform returns.
            if (actionName.equalsIgnoreCase("AddHtmlUnit.pfm")) {
                /* 新增HTML单元 */
                c_conn = ConnectionManager.getInstance().getConnection();
                next = addNewHtmlUnit(c_conn, request);
            } else if (actionName.equalsIgnoreCase("ModifyHtmlUnit.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = modifyHtmlUnit(c_conn, request);
            } else if (actionName.equalsIgnoreCase("DeleteHtmlUnit.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = deleteHtmlUnit(c_conn, request);
            } else if (actionName.equalsIgnoreCase("ListHtmlUnit.pfm")) {
                // No connection is fetched for this branch because listHtmlUnit may read from an
                // external database and manages its own connection, so c_conn stays null here.
                next = listHtmlUnit(request, application);
            } else if (actionName.equalsIgnoreCase("ShowHtmlUnit.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = getHtmlUnit(c_conn, request);
            } else if (actionName.equalsIgnoreCase("CompileHtmlUnit.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = compileHtmlUnit(c_conn, request);
            } else if (actionName.equalsIgnoreCase("CompileItemHtmlUnit.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = compileItemHtmlUnit(c_conn, request);
            } else if (actionName.equalsIgnoreCase("AddHtmlUnitClass.pfm")) {/*HTML单元分类部分*/
                c_conn = ConnectionManager.getInstance().getConnection();
                next = addNewHtmlUnitClass(c_conn,request);
            } else if (actionName.equalsIgnoreCase("GetAddHtmlUnitClass.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = showAddHtmlUnitClass(c_conn,request);
            } else if (actionName.equalsIgnoreCase("ModifyHtmlUnitClass.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = modifyHtmlUnitClass(c_conn,request);
            } else if (actionName.equalsIgnoreCase("GetModHtmlUnitClass.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = showModifyHtmlUnitClass(c_conn,request);
            } else if (actionName.equalsIgnoreCase("DelHtmlUnitClass.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = delHtmlUnitClass(c_conn,request);
            } else if (actionName.equalsIgnoreCase("SelectImpHtmlUnitClass.pfm")) {
                next = showImportHtmlUnitClass(request,application);
            } else if (actionName.equalsIgnoreCase("ListImpHtmlUnitItem.pfm")) {
                // This reuses the list query and only swaps in the import picker view; the error
                // view from listHtmlUnit is kept, so a failure message still shows.
                next = listHtmlUnit(request, application);
                if (!next.equals("Message.view")) {
                    next = "ListImpHtmlUnit.view";
                }
            } else if (actionName.equalsIgnoreCase("ImportHtmlUnit.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = importHtmlUnit(c_conn, request, application);
            }
        } catch (Exception ex) {
            // The exception is rethrown unchanged, and the finally block still closes whichever
            // connection the chosen branch opened.
            throw ex;
        } finally {
            ConnectionManager.close(c_conn);
        }
        return next;
    }
    /**
     * addNewHtmlUnit
     *
     * @param conn Connection
     * @param request HttpServletRequest
     * @return String
     */
    private String addNewHtmlUnit(Connection conn, HttpServletRequest request) {
        int stateCode = 0;
        String next = "Message.view";
        TemplateManager tm = null;
        int type = -1;
        int classId = -1;

        // The text fields are passed on exactly as sent and may be null; only type and classId are
        // checked.
        String unitName = request.getParameter("unitName");
        String unitContent = request.getParameter("unitContent");
        String description = request.getParameter("description");

        try {
            // Both numbers must parse. If type parses but classId does not, the back link carries
            // the parsed type; if type fails, it carries -1.
            type = Integer.parseInt(request.getParameter("type"),10);/*页面单元类型*/
            classId = Integer.parseInt(request.getParameter("classId"),10);/*页面单元分类ID*/
        } catch (Exception ex) {
            request.setAttribute("message", "类型参数错误");
            request.setAttribute("back_url",
                                 "ShowAddHtmlUnit.view?type=" + type);
            return next;
        }
        HtmlUnit html = new HtmlUnit();/*页面单元*/
        html.setUnitName(unitName);
        html.setContent(unitContent);
        html.setType(type);
        html.setClassId(classId);
        html.setDescription(description);

        tm = TemplateManager.getInstance();
        tm.setConnection(conn);
        // addHtmlUnit signals failure with -1, and any other code counts as success.
        stateCode = tm.addHtmlUnit(html);
        if (stateCode == -1) {
            request.setAttribute("message", "新增HTML单元失败");
        } else {
            // On success no message is set; the script makes the dialog's caller reload its last
            // page and then closes the dialog.
            request.setAttribute("javascript",
                                 "top.DIALOG_WIN._caller.goLastPage(true);top.DIALOG_WIN.close();");
        }
        return next;
    }
    /**
     * modifyHtmlUnit
     *
     * @param conn Connection
     * @param request HttpServletRequest
     * @return String
     */
    private String modifyHtmlUnit(Connection conn, HttpServletRequest request) {
        int stateCode = 0;
        String next = "Message.view";
        TemplateManager tm = null;
        int type = -1;
        int classId = -1;

        String unitName = request.getParameter("unitName");
        String unitContent = request.getParameter("unitContent");
        String description = request.getParameter("description");
        int id = -1;
        HtmlUnit _unit = null;
        // Parsing and the lookup of the existing record share one try, so a bad type, id or
        // classId, or a failed lookup, all give the same script that reports a parameter error and
        // closes the window.
        try {
            tm = TemplateManager.getInstance();
            tm.setConnection(conn);
            type = Integer.parseInt(request.getParameter("type"), 10);/*页面单元类型*/
            id = Integer.parseInt(request.getParameter("id"), 10);
            classId = Integer.parseInt(request.getParameter("classId"),10);/*页面单元分类ID*/
            _unit = tm.getHtmlUnit(id);
        } catch (Exception ex) {
            next = "Message.view";
            request.setAttribute("javascript", "alert(\"参数传递错误\");window.opener=null;window.open('','_self');window.close();");
        	return next;
        }
        if (_unit == null) {
            next = "DialogMessage.view";
            request.setAttribute("message", "未找到当前记录");
            return next;
        }
        HtmlUnit html = new HtmlUnit();/*页面单元*/
        html.setId(id);
        html.setUnitName(unitName);
        html.setContent(unitContent);
        html.setType(type);
        html.setClassId(classId);
        html.setDescription(description);
        // The stored state is carried over only when the content text is unchanged; any edit to
        // the content resets the state to 0. compileItemHtmlUnit is the handler here that sets the
        // state to 1.
        if (_unit.getContent().equals(html.getContent())) {
            html.setState(_unit.getState());
        } else {
            html.setState(0);
        }
        stateCode = tm.modifyHtmlUnit(html);
        if (stateCode == -1) {
            next = "DialogMessage.view";
            request.setAttribute("message", "保存数据失败)");
        } else {
            next = "DialogMessage.view";
            request.setAttribute("message", "成功修改数据");
            // autoclosedialog is set only on success, so a failed save leaves the dialog open with
            // its message.
            request.setAttribute("autoclosedialog", "1000");
            request.setAttribute("javascript",
                                 "top.DIALOG_WIN._caller.refresh();");
        }
        return next;
    }

    private String listHtmlUnit(HttpServletRequest request,
                                ServletContext application) {
        String next = "ListHtmlUnit.view";
        PageObjectBean pob = null;
        TemplateManager tm = null;
        // The page defaults to 1 and is replaced only when pageNumber is an integer string; a bad
        // value is ignored rather than reported.
        int currentPage = 1;
        int type = -1;
        int classId = -1;
        // t1 and t2 are the search fields. t1 becomes the id filter only when it is an integer,
        // otherwise id stays -1; t2 is passed as the name filter.
        String _id = request.getParameter("t1");
        String name = request.getParameter("t2");
        int id = -1;
        Connection c_conn = null;
        try {
            // 获取页码进行分页处理.
            if (request.getParameter("pageNumber") != null &&
                StringTools.isInteger(request.getParameter("pageNumber"))) {
                currentPage = Integer.parseInt(request.getParameter(
                        "pageNumber"), 10);
            }
            // Unlike pageNumber, type and classId are required; a bad value falls into the catch
            // and gives the error view with the parse message.
            type = Integer.parseInt(request.getParameter("type"),10);/*页面单元类型*/
            classId = Integer.parseInt(request.getParameter("classId"),10);/*页面单元分类ID*/
            if (StringTools.isInteger(_id)) {
                id = Integer.parseInt(_id);
            }

            // A blank fileName lists units from the default database. Otherwise the named config
            // file under WEB-INF supplies both the connection and the database type used to pick
            // the manager instance.
            String fileName = request.getParameter("fileName");
            if (StringTools.isBlankStr(fileName)) {
                tm = TemplateManager.getInstance();
                c_conn = ConnectionManager.getInstance().getConnection();
            } else {
                String path = application.getRealPath("/WEB-INF");
                // The trailing separator makes the WEB-INF path a directory prefix before
                // resolveConfigFile joins the file name onto it.
                if (!path.endsWith(File.separator)) {
                    path += File.separator;
                }
                Configuration conf = Configuration
                        .getConfigFromFile(resolveConfigFile(path, fileName));
                c_conn = ConnectionManager.getInstance().getConnection(conf);
                tm = TemplateManager.getInstance(conf.getDb_Type());
            }
            tm.setConnection(c_conn);
            // A classId equal to type is replaced by -1. The class handlers treat an id equal to
            // type as the top-level category, so choosing the top node passes -1 instead of its
            // own id.
            if (classId == type) {
                classId = -1;
            }
            pob = tm.getAllHtmlUnit(currentPage, name, classId,type, id);
            // fileName is echoed back to the view along with the page object, so the view can keep
            // pointing at the same source.
            request.setAttribute("fileName", fileName);
            request.setAttribute("html", pob);
        } catch (Exception ex) {
            ex.printStackTrace();
            next = "Message.view";
            request.setAttribute("message", "获取HTML单元失败<br>" + ex.getMessage());
        } finally {
            // This connection belongs to this method and is closed here on both the success and
            // the error path.
            ConnectionManager.close(c_conn);
        }
        return next;
    }
    /**
     * 获取当前的HTML单元
     *
     * @param conn Connection
     * @param request HttpServletRequest
     * @return String
     */
    private String getHtmlUnit(Connection conn, HttpServletRequest request) {
        String next = "ModifyHtmlUnit.view";
        TemplateManager tm = null;
        HtmlUnit html = null;
        int id =  -1;
        // type is kept as raw text and is used only to build the back link to the list.
        String type = request.getParameter("type");
        try {
        	id = Integer.parseInt(request.getParameter("id"),10);
        } catch (Exception ex) {
            next = "Message.view";
        	request.setAttribute("message", "参数传递错误");
        	request.setAttribute("back_url", "ListHtmlUnit.pfm?type="+type);
        	return next;
        }

        tm = TemplateManager.getInstance();
        tm.setConnection(conn);
        html = tm.getHtmlUnit(id);
        if (html == null) {
            next = "Message.view";
            request.setAttribute("message", "未找到当前记录");
            request.setAttribute("back_url", "ListHtmlUnit.pfm?type="+type);
            return next;
        }
        html.setContent(StringTools.toHtmlElementValue(html.getContent()));
        request.setAttribute("html", html);
        return next;
    }
    /**
     * deleteHtmlUnit
     *
     * @param conn Connection
     * @param request HttpServletRequest
     * @return String
     */
    private String deleteHtmlUnit(Connection conn, HttpServletRequest request) {
        int stateCode = 0;
        String next = "Message.view";
        TemplateManager tm = null;
        request.getParameter("type");
        request.getParameter("classId");
        // id holds a comma-separated list; for example "3,7,12" is split into three ids and
        // deleted in one manager call.
        String ids = request.getParameter("id");
        tm = TemplateManager.getInstance();
        tm.setConnection(conn);
        stateCode = tm.deleteHtmlUnit(ids.split(","));
        if (stateCode == -1) {
            request.setAttribute("message", "数据删除失败");
        } else {
        	request.setAttribute("message", "成功删除数据");
            // parent.goLastPage() makes the enclosing list frame reload after the success message.
            request.setAttribute("javascript",
                                 "parent.goLastPage();");
        }
        return next;
    }
    /**
     * compileHtmlUnit
     *
     * @param conn Connection
     * @param request HttpServletRequest
     * @return String
     */
    private String compileHtmlUnit(Connection conn, HttpServletRequest request) {
        // Every outcome uses the dialog view, which matches the dialog case that perform uses for
        // this action on timeout.
        String next = "DialogMessage.view";
        TemplateDefineManager tdm = null;
        int id = -1;
        try {
            id = Integer.parseInt(request.getParameter("id"), 10);
        } catch (Exception ex) {
            request.setAttribute("message", "参数传递错误");
            return next;
        }
        tdm = TemplateDefineManager.getInstance();
        tdm.setConnection(conn);
        try {
            // A compile error is shown in the dialog with the exception text, and the method
            // returns before the cache is touched.
            tdm.compileHtmlUnit(id);
        } catch (Exception ex) {
            ex.printStackTrace();
            request.setAttribute("message", "编译失败<br>" + ex.getMessage());
            return next;
        }
        // The cache entry is removed only after a successful compile, using the id boxed as an
        // Integer.
        ObjectCache.getInstance().removeHtmlUnit(new Integer(id));
        request.setAttribute("autoclosedialog", "1000");
        request.setAttribute("message", "成功编译HTML单元");
        return next;
    }

    /**
     * compileItemHtmlUnit
     *
     * @param conn Connection
     * @param request HttpServletRequest
     * @return String
     */
    private String compileItemHtmlUnit(Connection conn,HttpServletRequest request) {
        String next = "DialogMessage.view";
        TemplateDefineManager tdm = null;
        ItemUnitParser itemParser = null;
        StringReader reader = null;
        int id = -1;
        try {
            id = Integer.parseInt(request.getParameter("id"), 10);
        } catch (Exception ex) {
            request.setAttribute("message", "参数传递错误");
            return next;
        }
        try {
            // Unlike compileHtmlUnit, the content comes from the request and not from the
            // database. ItemUnitParser only has to parse unitContent without an exception; its
            // result is not used, and on success only the stored state is set to 1. A missing
            // unitContent makes the StringReader constructor throw, which is reported as a compile
            // failure.
            reader = new StringReader(request.getParameter("unitContent"));
            itemParser = new ItemUnitParser();
            itemParser.parse(reader);
            tdm = TemplateDefineManager.getInstance();
            tdm.setConnection(conn);
            tdm.updateHtmlUnitState(id, 1);
        } catch (Exception ex) {
            ex.printStackTrace();
            request.setAttribute("message", "编译失败<br>" + ex.getMessage());
            return next;
        }
        finally{
            // reader is still null when its construction failed, hence the check before closing.
            if (reader != null) {
                reader.close();
            }
        }
        ObjectCache.getInstance().removeHtmlUnit(new Integer(id));
        request.setAttribute("message", "成功编译HTML单元");
        return next;
    }
    /**
     * addNewHtmlUnitClass 增加新HTML单元分类
     *
     * @param conn Connection
     * @param request HttpServletRequest
     * @return String
     */
    private String addNewHtmlUnitClass(Connection conn,HttpServletRequest request){
        String next = "Message.view";
        HtmlUnitClass res = new HtmlUnitClass();
        String code = null;
        try{
            // parentId must be an integer. A bad value is caught below and gives the same failure
            // message and back link as a manager failure.
            res.setParentId(Integer.parseInt(request.getParameter("parentId")));
            res.setType(StringTools.ifNull(request.getParameter("type")));
            res.setName(StringTools.ifNull(request.getParameter("name")));
            HtmlUnitClassManager hucm = HtmlUnitClassManager.getInstance();
            hucm.setConnection(conn);
            if(hucm.addHtmlUnitClass(res) == -1){
                request.setAttribute("message", "新增HTML单元分类失败");
                request.setAttribute("back_url",
                                     "GetAddHtmlUnitClass.pfm?type=" + request.getParameter("type"));
            }else{
                //刷新上一次第页。
                code = "parent.location = \"TemplateClassManage.pfm?type=" + URLEncoder.encode(String.valueOf(request.getParameter("type")), "UTF-8") +"\";";
                request.setAttribute("javascript",code);
            }
        }catch(Exception ex){
            ex.printStackTrace();
            request.setAttribute("message", "新增HTML单元分类失败");
            request.setAttribute("back_url",
                                 "GetAddHtmlUnitClass.pfm?type=" + request.getParameter("type"));
        }
        return next;
    }
    /**
     * showAddHtmlUnitClass 显示新增HTML单元分类
     *
     * @param conn Connection
     * @param request HttpServletRequest
     * @return String
     */
    private String showAddHtmlUnitClass(Connection conn,HttpServletRequest request){
        String next = "AddHtmlUnitClass.view";
        StringBuffer sb = new StringBuffer();
        TreeMap tp = null;
        String type =request.getParameter("type");
        try{
            HtmlUnitClassManager hucm = HtmlUnitClassManager.getInstance();
            hucm.setConnection(conn);
            // The categories of the requested type come back as a TreeMap. createJSTree appends
            // their entries to sb, and the flag it gets is true only when a type was given.
            tp = hucm.getAllHtmlUnitClass(type);
            HtmlUnit.createJSTree(sb,tp,!StringTools.isBlankStr(type));
            // The outer brackets are added only when something was written, so an empty tree gives
            // an empty string rather than "[]".
            if(sb.length() > 0){
                sb.insert(0,"[");
                sb.append("]");
            }
            request.setAttribute("orgTree", sb.toString());
        }catch(Exception ex){
            request.setAttribute("message", "获取HTML单元分类信息不成功");
            next = "Message.view";
            ex.printStackTrace();
        }
        return next;
    }
    /**
     * showModifyHtmlUnitClass 显示修改HTML单元分类
     *
     * @param conn Connection
     * @param request HttpServletRequest
     * @return String
     */
    private String showModifyHtmlUnitClass(Connection conn,HttpServletRequest request){
        String next = "ModifyHtmlUnitClass.view";
        StringBuffer sb = new StringBuffer();
        TreeMap tp = null;
        HtmlUnitClass uClass = new HtmlUnitClass();
        HtmlUnitClass res = null;
        Iterator it = null;
        Set set = null;
        String classId;
        String type = request.getParameter("type");
        int x = 0;
        try{
            classId = request.getParameter("id");
            if(classId.equals(type)){
                throw new Exception("不能修改顶级HTML单元分类");
            }
            // With no id, the view still gets an empty tree and a null category alongside the
            // error message.
            if(classId == null || "".equals(classId)){
                request.setAttribute("message", "获取HTML单元分类信息不成功");
                next = "Message.view";
                request.setAttribute("orgTree", sb.toString());
                request.setAttribute("huc",res);
                return next;
            }
            HtmlUnitClassManager hucm = HtmlUnitClassManager.getInstance();
            hucm.setConnection(conn);
            tp = hucm.getAllHtmlUnitClass(type);
            res = hucm.getHtmlUnitClassByKey(Integer.parseInt(classId,10));
            // If either the category list or the edited category is missing, the same empty-tree
            // error response is sent.
            if(tp == null || res == null){
                request.setAttribute("message", "获取HTML单元分类信息不成功");
                next = "Message.view";
                request.setAttribute("orgTree", sb.toString());
                request.setAttribute("huc",res);
                return next;
            }
            set = tp.keySet();
            it = set.iterator();
            // This builds the same JavaScript array format as createJSTree, but by hand, so that
            // entries can be filtered out of the list of possible parents.
            while(it.hasNext()){
                uClass = (HtmlUnitClass)tp.get(it.next());
                // A category whose hierarchy starts with the edited category's hierarchy is
                // skipped. This covers the category itself and any child whose hierarchy extends
                // it, so none of them can be picked as the new parent.
                if(uClass.getHierarchy().startsWith(res.getHierarchy())){
                    continue;
                }
                //拼写树状
                if(sb.length() > 0){
                    sb.append(",");
                }
                sb.append("[");
                // Each entry is [id,"parentId","name"]. The first entry actually written gets
                // parent -1 so it becomes the root; x counts only written entries, so skipped
                // categories do not shift the root.
                sb.append(uClass.getId() + ",");
                if(uClass.getHierarchyLen() >3 && tp.containsKey(uClass.getParentHierarchy())){
                    sb.append("\"" + ((x==0)?-1:uClass.getParentId()) + "\",");
                }else{
                    sb.append("\"" + ((x==0)?-1:uClass.getParentId()) + "\",");
                }
                // A hierarchy length of 3 or less marks a top-level entry, whose label is wrapped
                // in square brackets; for example the name News shows as [News].
                if(uClass.getHierarchyLen() <= 3){
                    sb.append("\"[" + StringTools.toJavaScript(uClass.getName()) + "]\"");
                }else{
                    sb.append("\"" + StringTools.toJavaScript(uClass.getName()) + "\"");
                }
                sb.append("]");
                x++;
            }
            if(sb.length() > 0){
                sb.insert(0,"[");
                sb.append("]");
            }
            request.setAttribute("orgTree", sb.toString());
            request.setAttribute("huc",res);
        }catch(Exception ex){
            request.setAttribute("message", "获取HTML单元分类信息不成功<br>" + ex.getMessage());
            next = "Message.view";
            ex.printStackTrace();
        }
        return next;
    }

    /**
     * modifyHtmlUnitClass 修改HTML单元分类
     *
     * @param conn Connection
     * @param request HttpServletRequest
     * @return String
     */
    private String modifyHtmlUnitClass(Connection conn,HttpServletRequest request){
        String id = request.getParameter("id");
        String type = request.getParameter("type");
        String next = "Message.view";
        HtmlUnitClass res = new HtmlUnitClass();
        String code = null;
        try{
            // An id equal to type is the top-level category of that type and may not be changed.
            // The thrown exception lands in the catch, so its text appears in the message and the
            // back link is set.
            if(id.equals(type)){
                throw new Exception("不能修改顶级HTML单元分类");
            }
            res.setName(StringTools.ifNull(request.getParameter("name")));
            // The form's hierarchy and parentId are stored as sent, so moving a category depends
            // on the form sending a hierarchy that matches the new parent.
            res.setHierarchy(StringTools.ifNull(request.getParameter("hierarchy")));
            res.setParentId(Integer.parseInt(request.getParameter("parentId")));
            res.setId(Integer.parseInt(id));
            res.setType(type);
            HtmlUnitClassManager hucm = HtmlUnitClassManager.getInstance();
            hucm.setConnection(conn);
            if(hucm.updateHtmlUnitClass(res) == -1){
                request.setAttribute("message", "修改HTML单元分类失败");
                request.setAttribute("back_url",
                                     "GetModHtmlUnitClass.pfm?id=" + id
                                     + "&type=" + type);
            }else{
                //刷新上一次第页。
                code = "parent.location = \"TemplateClassManage.pfm?type=" + URLEncoder.encode(String.valueOf(type), "UTF-8") +"&id=" + id  +"\";";
                request.setAttribute("javascript",code);
            }
        }catch(Exception ex){
            ex.printStackTrace();
            request.setAttribute("message", "修改HTML单元分类失败<br>" + ex.getMessage());
            request.setAttribute("back_url",
                                 "GetModHtmlUnitClass.pfm?id=" + id
                                 + "&type=" + type);
        }
        return next;
    }
    /**
     * delHtmlUnitClass 删除HTML单元分类
     *
     * @param conn Connection
     * @param request HttpServletRequest
     * @return String
     */
    private String delHtmlUnitClass(Connection conn,HttpServletRequest request) {
        String next = "Message.view";
        String classId = null;
        String code;
        try{
            classId = request.getParameter("id");
            if(classId == null || "".equals(classId)){
                request.setAttribute("message", "删除HTML单元分类失败<br>HTML单元分类ID获取不成功");
                return next;
            }
            HtmlUnitClassManager hucm = HtmlUnitClassManager.getInstance();
            hucm.setConnection(conn);
            //如果该分类下面还有页面单元，则不能删除该分类。
            if(hucm.getHtmlUnitCountByClass(classId) > 0){
                request.setAttribute("message", "请先移除该分类下的HTML单元");
                return next;
            }else{
                // The delete is attempted only after the count check finds no units in the
                // category; -1 from the manager is the failure signal.
                if(hucm.deleteHtmlUnitClass(classId) == -1){
                    request.setAttribute("message", "删除HTML单元分类失败");
                    return next;
                }else{
                    //刷新上一次第页。
                    code = "parent.location = \"TemplateClassManage.pfm?type=1&delUnit=y\";";
                    request.setAttribute("javascript",code);
                    return next;
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
            request.setAttribute("message", "删除HTML单元分类失败<br>" + ex.getMessage());
        }
        return next;
    }

    /**
     * showImportHtmlUnitClass 显示要导入的HTML单元的分类
     *
     * @param request HttpServletRequest
     * @param application ServletContext
     * @return String
     */
    private String showImportHtmlUnitClass(HttpServletRequest request,ServletContext application){
        String next = "SelectImpHtmlUnitClass.view";
        StringBuffer sb = new StringBuffer();
        TreeMap tp = null;
        String fileName = request.getParameter("fileName");
        String type = request.getParameter("type");
        Configuration conf = null;
        String path = null;
        Connection _conn = null;
        // The source database always comes from the config file named by fileName; unlike
        // listHtmlUnit, there is no fallback to the default database here.
        path = application.getRealPath("/WEB-INF");
        if(!path.endsWith(File.separator)){
            path+=File.separator;
        }
        try{
            conf = Configuration.getConfigFromFile(resolveConfigFile(path, fileName));
            _conn = ConnectionManager.getInstance().getConnection(conf);

            // The manager instance is chosen by the database type read from the config, so it
            // matches the source database and not the default one.
            HtmlUnitClassManager hucm = HtmlUnitClassManager.getInstance(conf.getDb_Type());
            hucm.setConnection(_conn);
            tp = hucm.getAllHtmlUnitClass(type);

            HtmlUnit.createJSTree(sb,tp,!StringTools.isBlankStr(type));
            if(sb.length() > 0){
                sb.insert(0, "[");
                sb.append("]");
            }
            request.setAttribute("orgTree", sb.toString());
            request.setAttribute("fileName",fileName);
        }catch(Exception ex){
            // A null _conn here means the failure happened while reading the config or connecting,
            // so a connection failure is reported instead of the exception text.
            if(_conn == null){
                request.setAttribute("message","数据库连接失败");
            }else{
                request.setAttribute("message", "获取HTML单元分类信息不成功<br>" + ex.getMessage());
            }
            next = "Message.view";
            ex.printStackTrace();
        }
        finally{
            // perform opens no connection for this action, so the source connection opened here is
            // also closed here.
            ConnectionManager.close(_conn);
        }
        return next;
    }

    private String importHtmlUnit(Connection conn, HttpServletRequest request,ServletContext application){
        String next = "Message.view";
        TemplateManager _tm = null;
        TemplateManager tm = null;
        String type = request.getParameter("type");
        String ids = request.getParameter("id");
        int classId = -1;
        Connection c_conn = null;

        // importMethod is a bit set in which bit 0 means keep the source ids. For example
        // importMethod=3 gives 3&1=1, so ids are kept; 2 gives 0, so new ids are used; a missing
        // or non-integer value leaves 0.
        int method = 0;
        try {
            // Auto-commit is switched off on the local connection so the optional delete and the
            // import commit or roll back together; the finally block switches it back on.
            ConnectionManager.setAutoCommit(conn, false);
            classId = Integer.parseInt(request.getParameter("classId"), 10);
            if(StringTools.isInteger(request.getParameter("importMethod"))){
                method = Integer.parseInt(request.getParameter("importMethod"));
            }
            boolean isKeepId = ((method & 0x1) ==0x1);
            String fileName = request.getParameter("fileName");
            String path = application.getRealPath("/WEB-INF");
            if(!path.endsWith(File.separator)){
                path+=File.separator;
            }
            Configuration conf = Configuration
                    .getConfigFromFile(resolveConfigFile(path, fileName));
            c_conn = ConnectionManager.getInstance()
                    .getConnection(conf);
            // _tm reads from the source database named by the config file, while tm writes to the
            // local database through conn.
            _tm = TemplateManager.getInstance(conf.getDb_Type());
            _tm.setConnection(c_conn);

            tm = TemplateManager.getInstance();
            tm.setConnection(conn);
            if(isKeepId){
                // When source ids are kept, local units with the same ids are deleted first so the
                // imported rows can take those ids. This delete is undone by the rollback if the
                // import fails.
                tm.deleteHtmlUnit(ids.split(","));
            }

            // The import source tag is the MD5 of the source URL followed by its user, so the same
            // database and account always produce the same tag.
            tm.setImportSource(new MD5().getMD5ofStr(conf.getDB_Url() + conf.getDb_User()));
            tm.importHtmlUnit(ids, classId, _tm,isKeepId);

            ConnectionManager.commit(conn);
            request.setAttribute("message", "HTML单元导入成功");
        } catch (Exception ex) {
            // Any failure, including a bad classId or config file, rolls back the local
            // connection; the source connection is only closed.
            ConnectionManager.rollback(conn);
            ex.printStackTrace();
            request.setAttribute("message", "HTML单元导入失败<br>" + ex.getMessage());
        } finally {
            ConnectionManager.setAutoCommit(conn, true);
            ConnectionManager.close(c_conn);
        }
        // back_url is set on both the success and the failure path and points to the list for the
        // given type and classId; classId is -1 if it did not parse.
        request.setAttribute("back_url",
                             "ListHtmlUnit.pfm?type=" + type + "&classId=" + classId);
        return next;
    }

    /**
     * Joins fileName onto basePath and returns the canonical path, throwing an IOException when
     * the result is not inside the canonical base directory. Both sides are made canonical first,
     * which resolves .. segments and links. For a base of /app/WEB-INF, "db.xml" gives
     * /app/WEB-INF/db.xml, while "../x.xml" becomes /app/x.xml and is refused. The separator added
     * to the prefix stops a sibling directory such as /app/WEB-INF2 from matching.
     */
    private static String resolveConfigFile(String basePath, String fileName) throws IOException {
        File baseDir = new File(basePath).getCanonicalFile();
        File target = new File(baseDir, fileName).getCanonicalFile();
        String prefix = baseDir.getPath();
        if (!prefix.endsWith(File.separator)) {
            prefix += File.separator;
        }
        if (!target.getPath().startsWith(prefix)) {
            throw new IOException("配置文件路径无效");
        }
        return target.getPath();
    }

    /**
     * This static lookup opens and closes its own default connection. It returns the class id as
     * text, or an empty string when the lookup yields -1 or throws, since classId then stays -1.
     */
    public static String getHtmlUnitClassById(String id){
        Connection conn = null;
        int classId = -1;
        try {
            HtmlUnitClassManager hucm = HtmlUnitClassManager.getInstance();
            conn = ConnectionManager.getInstance().getConnection();
            hucm.setConnection(conn);
            classId = hucm.getHtmlUnitClassById(id);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(conn);
        }
        return (classId==-1)?"":classId+"";
    }
}
