/*
 * Handles the servlet actions of a super-admin screen for business-table definitions: listing,
 * adding, modifying and deleting them, importing definitions from a second database named by a
 * config file under WEB-INF, and building table/field pick lists. perform() checks the session
 * operator, picks a private handler by action name and returns the view or action name to forward
 * to. Most handlers get a shared connection that perform() closes in its finally block, and they
 * pass it to the TableManager singleton through setConnection before use. The import handlers also
 * open their own connection from the config file and close it themselves. The pick-list handlers
 * cache generated script and option markup in the session until RefreshDefineInSession.pfm clears
 * it.
 */
package net.zalrovia.action;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.Tools;
import net.zalrovia.eo.dbtable.TableDefine;
import net.zalrovia.manager.TableManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.core.Action;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * 业务表操作控制
 */
public class TableManagerAction extends Action
{
    public TableManagerAction()
    {
    }

    /**
     * Routes one request by its case-insensitive action name and returns the view to forward to,
     * or null when no branch matches that name.
     */
    public String perform(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String next = null;
        String actionName = this.getName();
        HttpSession session = request.getSession();
        Operator opt = (Operator) session.getAttribute("user_Info");
        Connection c_conn = null;

        try
        {
            // Only an operator in the "user_Info" session attribute who is a super admin reaches
            // the handlers; a missing operator is reported as a session timeout, a non-admin as
            // lacking permission.
            if ((opt != null) && opt.isSuperAdminUser())
            {
                if (actionName.equalsIgnoreCase("ListTable.pfm"))
                {
                    // next is set before the connection is taken, so if getListTables throws, the
                    // catch below keeps "ListTable.view" and sets no error message.
                    next = "ListTable.view";
                    c_conn = ConnectionManager.getInstance().getConnection();
                    PageObjectBean pob = getListTables(c_conn, request);
                    request.setAttribute("tableList", pob);
                }
                else if (actionName.equalsIgnoreCase("ListImpTable.pfm"))
                {
                    next = getImportListTables(request, application);
                }
                else if (actionName.equalsIgnoreCase("ImportTableDefine.pfm"))
                {
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = importTableDefines(c_conn, request, application);
                }
                else if (actionName.equalsIgnoreCase("ShowAddTable.pfm"))
                {
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = ShowAddTable(c_conn, request);
                }
                else if (actionName.equalsIgnoreCase("AddNewTable.pfm"))
                {
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = addNewTable(c_conn, request);
                }
                else if (actionName.equalsIgnoreCase("GetModTable.pfm"))
                {
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = showModifyTable(c_conn, request);
                }
                else if (actionName.equalsIgnoreCase("ModifyTable.pfm"))
                {
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = modifyTable(c_conn, request);
                }
                else if (actionName.equalsIgnoreCase("DeleteTable.pfm"))
                {
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = delTable(c_conn, request);
                }
                else if (actionName.equalsIgnoreCase("GetTableFieldData.pfm"))
                {
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = getAllTable_Field(c_conn, request);
                }
                else if (actionName.equalsIgnoreCase("SelectTableFields.pfm"))
                {
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = getTabFieldForMultiSelect(c_conn, request);
                }
                else if (actionName.equalsIgnoreCase("RefreshDefineInSession.pfm"))
                {
                    // Redirects back to the list with the caller's query string kept, so paging
                    // and filters survive. For example, "pageNumber=2" becomes
                    // "ListTable.pfm?pageNumber=2", while an empty or blank one gives plain
                    // "ListTable.pfm".
                    String queryString = Tools.getQueryString(request);
                    if ((queryString != null) && !queryString.trim().equals(""))
                    {
                        queryString = "?" + queryString;
                    }
                    else
                    {
                        queryString = "";
                    }
                    // Dropping these session keys and the shared cache forces
                    // getTabFieldForMultiSelect to rebuild its pick lists on the next call.
                    session.removeAttribute("tableArray");
                    session.removeAttribute("tableMap");
                    ObjectCache.removeUserTable();
                    next = "ListTable.pfm" + queryString;
                }
                
            }
            else
            {
                if (opt == null )
                    request.setAttribute("message","操作超时，请重新登录！");
                else
                    request.setAttribute("message", "当前用户没有此操作权限！");
                next = "Message.view";
            }
        }
        catch (Exception ex)
        {
            // A handler that already chose a view keeps it; only failures before any view was
            // chosen become a generic failure message.
            if (next == null)
            {
                next = "Message.view";
                request.setAttribute("message", "操作失败<br>" + ex.getMessage());                
            }
            ex.printStackTrace();
        }
        finally
        {
            // Runs on every path, so the connection from any branch is released. Branches that
            // never opened one pass null.
            ConnectionManager.close(c_conn);
        }
        return next;
    }

    // 删除业务表
    private String delTable(Connection conn, HttpServletRequest request)
    {
        // Always returns the message view. On success, the script set below refreshes the dialog's
        // caller and closes the dialog instead of showing text.
        final String next = "Message.view";
        try {
        	String tableId    = request.getParameter("tableId");
        	String oldTableName = request.getParameter("oldTableName");
        	TableManager tm = TableManager.getInstance();
        	tm.setConnection(conn);

        	// The old table name is passed along with the id; importTableDefines calls the same
        	// method with null for it.
        	tm.delDefineTable(tableId,oldTableName);

        	request.setAttribute("javascript","top.DIALOG_WIN._caller.refresh();top.DIALOG_WIN.close();");
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        	request.setAttribute("message","删除业务表失败<br>"+ex.getMessage());
        }
        return next;
    }
    // 修改业务表
    private String modifyTable(Connection conn, HttpServletRequest request)
    {
        String next = "Message.view";
        TableDefine table = new TableDefine();
        try {
        	String tableId = request.getParameter("tableId");
        	// A missing or non-numeric tableId or tabType throws NumberFormatException here, which
        	// the catch reports as a modify failure.
        	table.setId(Integer.parseInt(tableId));//ID
        	table.setEglName(StringTools.ifNull(request.getParameter("eglName")));//表的英文名称
        	table.setCnnName(StringTools.ifNull(request.getParameter("cnnName")));//表数据库连接名
        	table.setDescrible(StringTools.ifNull(request.getParameter("describle")));//表描述
        	table.setAlias(StringTools.ifNull(request.getParameter("alias")));//表的中文名称
            table.setTabType(Integer.parseInt(request.getParameter("tabType"), 10));//表定义的操作类型
        	TableManager tm = TableManager.getInstance();
        	tm.setConnection(conn);
        	// A false return from the update is treated like an exception: the dialog stays open
        	// and shows the failure message.
        	if(tm.updateDefineTable(table)){//更新数据表定义信息
        		 request.setAttribute("javascript","top.DIALOG_WIN._caller.refresh();top.DIALOG_WIN.close();");
        	}else{
        		request.setAttribute("message","修改业务表失败");
        	}
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        	request.setAttribute("message","修改业务表失败");
        }        
        return next;
    }
    // 初始化修改业务表迭代
    private String showModifyTable(Connection conn, HttpServletRequest request)
    {
        String next = "ModifyTable.view";
        TableDefine table = null;
        try
        {
        	String tableId = request.getParameter("tableId");
        	TableManager tm = TableManager.getInstance();
        	tm.setConnection(conn);

        	// A missing or empty tableId, or an id with no stored definition, both send the user
        	// to the message view instead of the edit form.
        	if (!(tableId == null || "".equals(tableId)))
            {// 获取表的定义信息
                table = tm.getTableDefineById(Integer.parseInt(tableId, 10));
                if (table != null)
                    request.setAttribute("table", table);
                else
                {
                    request.setAttribute("message","修改业务表数据初始化失败");
                    next = "Message.view";
                }
            }
            else
            {
                request.setAttribute("message","修改业务表数据初始化失败");
                next = "Message.view";
            }
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        	request.setAttribute("message", "修改业务表数据初始化失败");
    		next = "Message.view";
        }
        return next;
    }

    // 初始化新增表迭代
    private String ShowAddTable(Connection conn, HttpServletRequest request)
    {
    	// Needs no data, so the connection perform() opened for it goes unused.
    	return "AddTable.view";
    }

    // 新增表
    private String addNewTable(Connection conn, HttpServletRequest request)
    {
        String next = "Message.view";
        TableDefine table = new TableDefine();
        try {
        	table.setEglName(StringTools.ifNull(request.getParameter("eglName")));//表的英文名称
        	// A new table starts with its old name equal to its English name, so later renames
        	// have a baseline to compare against.
        	table.setOldTableName(StringTools.ifNull(request.getParameter("eglName")));//表的英文名称
        	table.setCnnName(StringTools.ifNull(request.getParameter("cnnName")));//表数据库连接名
        	table.setDescrible(StringTools.ifNull(request.getParameter("describle")));//表描述
        	table.setAlias(StringTools.ifNull(request.getParameter("alias")));//表的中文名称
            table.setTabType(Integer.parseInt(request.getParameter("tabType"), 10));//表定义的操作类型
        	TableManager tm = TableManager.getInstance();
        	tm.setConnection(conn);
        	// The name check runs before the insert, so a duplicate English name is reported
        	// without any write.
        	if(!tm.isExistTable(table.getEglName())){//判断业务表名在系统中是否存在
	    		if(tm.addDefineTable(table)){//新增业务表
	        		 // goPage(1) sends the caller list back to its first page so the new row can
	        		 // be seen.
	        		 request.setAttribute("javascript","top.DIALOG_WIN._caller.goPage(1);" +
	            		"top.DIALOG_WIN.close();");
	        	}else{
	        		request.setAttribute("message","新增业务表失败");
	        	}
        	}else{
        		request.setAttribute("message","表名已经存在，新增业务表失败");
        	}
        }
        catch (Exception ex) {
        	ex.printStackTrace();
        	request.setAttribute("message", "新增业务表失败");
        }
        return next;
    }

    /**
     * Builds one page of table definitions filtered by the three request parameters in the order
     * alias, cnName, enName; absent parameters go through as null.
     */
    private PageObjectBean getListTables(Connection conn, HttpServletRequest request)
    {
        TableManager tm = TableManager.getInstance();
        tm.setConnection(conn);

        PageObjectBean pob = null;
        int currentPage = 1;
        String pageNumber = request.getParameter("pageNumber");
        //获取查询业务表列表的条件
        String[] param = {request.getParameter("alias"),//表的别名
                          request.getParameter("cnName"),//表的业务名称
                          request.getParameter("enName")//表的英文名称
                         };

        try
        {
            // An unparseable pageNumber is only logged, and the list falls back to page 1.
            if (!(pageNumber == null || "".equals(pageNumber)))
            {
                currentPage = Integer.parseInt(pageNumber, 10);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        pob = tm.getTableDefine(currentPage, param);
        return pob;
    }

    /**
     * Description:获取文件中的业务表
     * @param request HttpServletRequest
     * @param application ServletContext
     * @return String
     */
    private String getImportListTables(HttpServletRequest request, ServletContext application)
    {
        String next = "ListImpTable.view";
        String fileName = request.getParameter("fileName");//配置文件(文件名)
        Configuration conf = null;
        Connection _conn = null;

        // The WEB-INF path gets a trailing separator so that resolveConfigFile can append the bare
        // file name to it.
        String path = application.getRealPath("/WEB-INF");
        if (!path.endsWith(File.separator))
        {
            path += File.separator;
        }
        int currentPage = 1;
        String pageNumber = request.getParameter("pageNumber");
        //获取查询业务表列表的条件
        String[] param = {request.getParameter("alias"),//表的别名
        				  request.getParameter("cnName"),//表的业务名称
        				  request.getParameter("enName")//表的英文名称
                         };

        try
        {
            // Unlike getListTables, a bad pageNumber here goes to the catch and shows an error
            // page.
            if (!(pageNumber == null || "".equals(pageNumber)))
            {
                currentPage = Integer.parseInt(pageNumber, 10);
            }
            //配置文件解析类
            conf = Configuration.getConfigFromFile(resolveConfigFile(path, fileName));
            //获取其他数据库连接
            _conn = ConnectionManager.getInstance().getConnection(conf);
            //业务表管理类
            TableManager tm = TableManager.getInstance(conf.getDb_Type());
            //设置数据库连接
            tm.setConnection(_conn);
            //获取查询出来的业务表资源
            request.setAttribute("tableList", tm.getTableDefine(currentPage, param));
            // Echoing fileName back lets the listed page send the same config file to
            // ImportTableDefine.pfm.
            request.setAttribute("fileName", fileName);
        }
        catch (Exception ex)
        {
        	next = "Message.view";
        	// A null connection means the failure came before or during connecting, including when
        	// the config file can't be resolved or read, so every such case is reported as a
        	// connection failure.
        	if (_conn == null)
        	{
        		request.setAttribute("message", "数据库连接失败");        		
        	}
        	else
        	{
        		request.setAttribute("message", "获取数据库表定义信息失败<br>" + ex.getMessage());        		
        	}
        	ex.printStackTrace();
        }
        finally
        {
            ConnectionManager.close(_conn);
        }
        return next;
    }

    /**
     * Description:导入业务表定义
     * @param conn Connection
     * @param request HttpServletRequest
     * @param application ServletContext
     * @return String
     */
    private String importTableDefines(Connection conn, HttpServletRequest request, ServletContext application)
    {
        String next = "Message.view";
        String fileName = request.getParameter("fileName");
        String ids = request.getParameter("ids");
        Configuration conf = null;
        Connection _conn = null;
        int method = 0;
        String path = application.getRealPath("/WEB-INF");
        if (!path.endsWith(File.separator))
        {
            path += File.separator;
        }
        String message = null;
        // importMethod is a bit set, and only bit 0 is read. For example, 3 & 1 = 1 turns on
        // keep-id import, 2 & 1 = 0 leaves it off, and a non-integer value counts as 0.
        if (StringTools.isInteger(request.getParameter("importMethod")))
        {
            method = Integer.parseInt(request.getParameter("importMethod"));
        }
        boolean isKeepId = (method & 0x1) == 0x1;
        try
        {
            // Auto-commit is turned off before any work, so the deletes below and the import
            // commit or roll back together.
            ConnectionManager.setAutoCommit(conn, false); //事务开始
            conf = Configuration.getConfigFromFile(resolveConfigFile(path, fileName));
            _conn = ConnectionManager.getInstance().getConnection(conf);
            TableManager _tm = TableManager.getInstance(conf.getDb_Type());
            _tm.setConnection(_conn);

            TableManager tm = TableManager.getInstance();
            tm.setConnection(conn);
            // When ids are kept, the existing local definitions with those ids are deleted first
            // so the imported ones can take the same ids. ids must be a comma-separated list here,
            // since a null value throws and rolls back.
            if (isKeepId)    //高级导入
            {
                String[] temp = ids.split(",");
                for (int i = 0; i < temp.length; i++)
                {
                    tm.delDefineTable(temp[i],null);
                }
            }
            // A null message from the import means nothing went wrong, so the default success text
            // is shown.
            message = tm.importTableFromOtherDefine(ids, _tm, isKeepId);
            ConnectionManager.commit(conn); //事务提交
            if (message == null)
            {
                message = "成功导入数据库表定义";
            }
            request.setAttribute("message", message);
        }
        catch (Exception ex)
        {
            ConnectionManager.rollback(conn);
            if (_conn == null)
            {
            	request.setAttribute("message", "数据连接失败");
            }
            else
            {
                request.setAttribute("message", "数据库表定义信息导入失败<br>" + ex.getMessage());
            }
            ex.printStackTrace();
        }
        finally
        {
            // Auto-commit is restored before perform() closes conn, so the connection is not left
            // in manual-commit mode.
            ConnectionManager.setAutoCommit(conn, true); //恢复自动提交
            ConnectionManager.close(_conn);
        }
        // Set on every path, so the message page always links back to the import screen.
        request.setAttribute("back_url", "ShowImportObjects.pfm?type=2");  //返回地址
        return next;
    }
    /**
     * Turns a caller-supplied file name into a canonical path and rejects any that falls outside
     * the base directory. For example, base "/app/WEB-INF/" with "../web.xml" resolves to
     * "/app/web.xml", which fails the prefix test and throws IOException.
     */
    private static String resolveConfigFile(String path, String fileName) throws IOException
    {
        String basePath = new File(path).getCanonicalPath();
        // The trailing separator keeps a sibling such as "/app/WEB-INF2/x" from passing the prefix
        // test against "/app/WEB-INF".
        if (!basePath.endsWith(File.separator))
        {
            basePath += File.separator;
        }
        String target = new File(path + fileName).getCanonicalPath();
        if (!target.startsWith(basePath))
        {
            throw new IOException("配置文件路径无效");
        }
        return target;
    }

    /**
     * Description:获取业务表资源
     * @param conn Connection
     * @param request HttpServletRequest
     * @return String
     */
    private String getAllTable_Field(Connection conn, HttpServletRequest request)
    {
        String next = "ListTableFieldData.view";
        HttpSession session = request.getSession();
        TreeMap tableMap = null;
        ArrayList fields = null;
        //Iterator and StringBuffer
        Iterator tableVt = null;
        Iterator tableCnNameVt = null;
        StringBuffer tableArray = new StringBuffer();
        StringBuffer tableList = new StringBuffer();
        String[] tempTable = null;
        TableManager tm = TableManager.getInstance();
        tm.setConnection(conn);
        // getTables maps each Integer table id to a String array whose [0] and [1] entries label
        // the table. The field lists come from one getColumns call per table.
        tableMap = tm.getTables();
        tableVt = tableMap.keySet().iterator();
        // The script declares an array sized to the table count, then fills it keyed by "[0]([1])"
        // text rather than by index.
        tableArray.append("\tvar tables = new Array(" + tableMap.size() + ");\n");
        while (tableVt.hasNext())
        {
            Integer tabId = (Integer)tableVt.next();
            //获取每一张Table中的字段
            fields = tm.getColumns(tabId.toString());
            tempTable = (String[])tableMap.get(tabId);
            // The option value is entry [1], and the visible label is "[0]([1])", the same text
            // used as the script key.
            tableList.append("<option value=\"" + tempTable[1] + "\">" + tempTable[0] + "(" + tempTable[1] + ")</option>");
            tableArray.append("\ttables[\"" + tempTable[0] + "("+tempTable[1]+")" + "\"] = [");
            // Writes the field names as a quoted list with a comma after every name but the last.
            // For example, ID and NO give tables["A(B)"] = ["ID","NO"];, and a table with no
            // fields gives [].
            for (int i = 0; i < fields.size(); i++)
            {
                if (i + 1 == fields.size())
                {
                    tableArray.append("\"" + (String)fields.get(i) + "\"");
                }
                else
                {
                    tableArray.append("\"" + (String)fields.get(i) + "\",");
                }
            }
            tableArray.append("];\n");
        }
        session.removeAttribute("tableArray");
        session.setAttribute("tableArray", tableArray.toString());
        session.removeAttribute("tableList");
        // The option markup is stored under "tableMap", the key RefreshDefineInSession.pfm removes
        // and the key any view that reads the options must use.
        session.setAttribute("tableMap", tableList.toString());
        return next;
    }

    /**
     * Description:多选字段
     * @param conn Connection
     * @param request HttpServletRequest
     * @return String
     */
    private String getTabFieldForMultiSelect(Connection conn, HttpServletRequest request)
    {
        String next = "SelectTableFields.view";
        HttpSession session = request.getSession();
        // Any value of imp, even an empty one, switches to the view used from the import template
        // screen.
        if (request.getParameter("imp") != null)   //从导入模板定义转向
        {
            next = "ImpTemplateField.view";
        }
        // The session copy stays in use until RefreshDefineInSession.pfm removes it, so
        // definitions changed in the meantime do not show here until then.
        if (session.getAttribute("tableArray") == null)
        {
            TreeMap tableMap = null;
            ArrayList fields = null;
            //Iterator and StringBuffer
            Iterator tableVt = null;
            Iterator tableCnNameVt = null;
            StringBuffer tableArray = new StringBuffer();
            StringBuffer tableList = new StringBuffer();
            String[] tempTable = null;
            TableManager tm = TableManager.getInstance();
            tm.setConnection(conn);
            tableMap = tm.getTables();
            tableVt = tableMap.keySet().iterator();
            tableArray.append("\tvar tables = new Array(" + tableMap.size() + ");\n");
            while (tableVt.hasNext())
            {
                Integer tabId = (Integer)tableVt.next();
                //获取每一张Table中的字段
                fields = tm.getColumns(tabId.toString());
                tempTable = (String[])tableMap.get(tabId);
                // Uses the same option and key format as getAllTable_Field, so views can read
                // either method's output without knowing which one built it.
                tableList.append("<option value=\"" + tempTable[1] + "\">" + tempTable[0] + "(" + tempTable[1] + ")</option>");
                tableArray.append("\ttables[\"" + tempTable[0] + "("+tempTable[1]+")" + "\"] = [");
                for (int i = 0; i < fields.size(); i++)
                {
                    if (i + 1 == fields.size())
                    {
                        tableArray.append("\"" + (String)fields.get(i) + "\"");
                    }
                    else
                    {
                        tableArray.append("\"" + (String)fields.get(i) + "\",");
                    }
                }
                tableArray.append("];\n");
            }
            session.removeAttribute("tableArray");
            session.setAttribute("tableArray", tableArray.toString());
            session.removeAttribute("tableList");
            // The options again go under "tableMap", which is what the refresh action clears along
            // with "tableArray".
            session.setAttribute("tableMap", tableList.toString());
       }
        return next;
    }
}
