/*
 * Handles administrator requests that compile stored page templates and that build the SQL for
 * list components. perform checks that the session holds an Operator who is a super admin. It then
 * opens a pooled connection for the recognised action name, hands it to one handler and closes it
 * in finally. Handlers read a template or list id from the request and build table and list
 * objects with ResourceBuilder. With at most one table they compile at once through
 * CompileTemplate; with several they forward to a page for defining table relations, and the
 * Compile* handlers read those relations back from theRelations and theAddRelations. Results go
 * back as request attributes plus a view name, and each successful compile evicts the template's
 * ObjectCache entries.
 */
package net.zalrovia.templatedefine.action;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.gartania.engine.ListObject;
import net.gartania.engine.ResourceBuilder;
import net.gartania.engine.TableObject;
import net.gartania.engine.cache.ContentCache;
import net.gartania.engine.cache.ObjectCache;
import net.zalrovia.templatedefine.eo.A_TemplateParser;
import net.zalrovia.templatedefine.eo.CompileTemplate;
import net.zalrovia.templatedefine.eo.ParserBuilder;
import net.zalrovia.templatedefine.manager.TemplateDefineManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

public class CompileTemplateAction extends Action {
    /**
     * Message text that every successful compile path puts first in the message attribute, before
     * any warning.
     */
    private static final String COMPILE_SUCCESS = "模板系统生成成功";
    /**
     * Instance state, not per request: any compile that reports a warning sets it to false, and no
     * method here sets it back to true. Later requests on the same instance then also skip the
     * auto-close attribute and script.
     */
    private boolean isAutoCloseWindow = true;

    /**
     * Returns the view name to render, or null when the action name matches no branch. Failures
     * from the handlers are rethrown unchanged. Each branch opens its own connection only after
     * the session checks pass, so a rejected request never takes one from the pool.
     */
    public String perform(ServletContext application,
                          HttpServletRequest request, HttpServletResponse response) throws Exception {
        String next = null;
        String actionName = getName();
        HttpSession session = request.getSession();
        // The logged-in operator is read from the session attribute "user_Info". A missing
        // attribute is treated as an expired session.
        Operator opt = (Operator) session.getAttribute("user_Info");
        Connection c_conn = null;
        try {

            if (opt == null) {
                next = "Message.view";
                request.setAttribute("message", "系统可能超时，请重新登录访问");
                return next;
            }
            if (opt != null && (!opt.isSuperAdminUser())) {
                next = "Message.view";
                request.setAttribute("message", "当前用户没有操作权限");
                return next;
            }
            // Action names are compared ignoring case, and the first match wins, so exactly one
            // handler runs per request.
            if (actionName.equalsIgnoreCase("GenerateSystem.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = doGenerateSystemMain(c_conn, request);
            } else if (actionName.equalsIgnoreCase("ShowForEditInterface.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = getEditCompileInterface(c_conn, request);
            } else if (actionName.equalsIgnoreCase("ShowForAddInterface.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = getAddCompileInterface(c_conn, request);
            } else if (actionName.equalsIgnoreCase("ShowForQueryInterface.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = getQueryCompileInterface(c_conn, request);
            } else if (actionName.equalsIgnoreCase("CompileViewTemplate.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = compileViewTemplate(c_conn, request);
            } else if (actionName.equalsIgnoreCase("CompileEditTemplate.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = compileEditTemplate(c_conn, request);
            } else if (actionName.equalsIgnoreCase("CompileQueryTemplate.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = compileQueryTemplate(c_conn, request);
            } else if (actionName.equalsIgnoreCase("CompileEdit_MixedTemplate.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = compileEdit_MixedTemplate(c_conn, request);
            } else if (actionName.equalsIgnoreCase("CompileComponentSQL.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = generateSqlForComponent(c_conn, request);
            } else if (actionName.equalsIgnoreCase("GetComponentRelationSQL.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = getRealtionSqlForComponent(c_conn, request);
            }
            // In debug mode the whole ContentCache is cleared after each handled request. When a
            // handler throws, this step is skipped, because the rethrow leaves the try block
            // first.
            if (Configuration.getInstance().isDebug()) {
                ContentCache.removeCache(application);
            }

        } catch (Exception ex) {
            // The exception is rethrown as is; the finally block below still returns the
            // connection, whichever branch opened it.
            throw ex;
        } finally {
            ConnectionManager.close(c_conn);
        }
        return next;
    }

    /**
     * 当多表状态下，获取组件SQL语句
     */
    private String generateSqlForComponent(Connection conn, HttpServletRequest request) {
        String next = "Message.view";
        ResourceBuilder rb = new ResourceBuilder();
        TemplateDefineManager tdm = null;
        String tableArr = "";
        String tableName = "";
        String relationHtml = null;
        String[] tableAliases = null;
        String strListId = request.getParameter("listId");

        String fieldDefine = request.getParameter("queryField");
        String oldSql = request.getParameter("oldSql");
        // new Boolean(String) is true only for "true" in any letter case, so a missing parameter
        // counts as false.
        boolean isIncludeCode = new Boolean(request.getParameter("isIncludeCode"));

        ListObject theList = null;
        String sql = null;
        // The list id must be an integer before it is parsed. The rejected value is echoed inside
        // the script string after backslashes, quotes, CR, LF and angle brackets are removed; for
        // example 12"<x> is shown as 12x.
        if (!StringTools.isInteger(strListId)) {
            request.setAttribute("javascript", "parent.setError(\"非法的查询列表ID["
                    + String.valueOf(strListId).replaceAll("[\\\\\"'\\r\\n<>]", "") + "]！\")");
            return next;
        }
        // This uses the list id from the request, through createListObject1, rather than a
        // template id.
        theList = rb.createListObject1(conn, Integer.parseInt(strListId), true);
        if (theList.length() == 0) {
            request.setAttribute("javascript", "parent.setError(\"该部件对应查询列表没有定义任何列表字段！\")");
            return next;
        }
        TableObject[] updateTable = null;
        try {
            updateTable = rb.createQueryTableByString(null, fieldDefine);
            // Continues when queryField is blank or when it parsed to a non-null table array. For
            // example, a blank queryField with a null result continues, while "a.b=1" giving null
            // reports a parse error.
            if (!(fieldDefine != null && !fieldDefine.trim().equals("")) || updateTable != null) {
            } else {
                request.setAttribute("javascript", "parent.setError(\"该部件对应查询列表条件解析错误！\")");
                return next;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            request.setAttribute("javascript", "parent.setError(\"查询列表SQL语句失败！\\\r\\\n" + ex.getMessage() + "\")");
            return next;
        }
        // Aliases of every table that the list and the query tables touch; they are then resolved
        // to table objects.
        tableAliases = theList.getAllTableAlias(updateTable);
        TableObject[] viewTable = rb.createTableObjectByAlias(tableAliases, conn);
        // A null array or exactly one table means no joins are needed, so the SQL is built
        // directly with an empty join string and join method 0. An empty array or two or more
        // tables go to the relation page instead.
        if ((viewTable == null) || (viewTable.length == 1)) {
            try {
                sql = theList.makeQuerySql("", tableAliases, conn, 0, true, isIncludeCode);
                // Double quotes in the SQL are prefixed with a backslash so the SQL stays inside
                // the double-quoted JavaScript string literal.
                request.setAttribute("javascript", "parent.setSql(\"" + sql.replaceAll("\"","\\\\\"") + "\")");
            } catch (Exception ex) {
                request.setAttribute("javascript", "parent.setError(\"查询列表SQL语句生成失败\\\r\\\n" + ex.getMessage() + "\")");
                ex.printStackTrace();
                return next;
            }
        } else {
            tableAliases = theList.getAllTableAlias(updateTable);
            viewTable = rb.createTableObjectByAlias(tableAliases, conn);

            // Script values describing the tables and their fields, named tableArr, for the
            // relation page to use.
            tableName = CompileTemplate.getTableScriptValue(viewTable);

            try {
                tableArr = CompileTemplate.getFieldScriptValue(conn, viewTable, "tableArr");
            } catch (Exception ex) {
                request.setAttribute("javascript", "parent.setError(\"查询列表SQL语句生成失败\\\r\\\n" + ex.getMessage() + "\")");
                ex.printStackTrace();
                return next;
            }
            // An existing relation is shown only when oldSql is non-blank. Otherwise relationHtml
            // stays null and no isOuterJoin attribute is set.
            if (oldSql != null && !oldSql.trim().equals("")) {
                tdm = TemplateDefineManager.getInstance();
                tdm.setConnection(conn);
                relationHtml = tdm.getDataRetrRuleHtml(oldSql);
                if (relationHtml != null) {
                    // A leading '*' in the rendered relation marks an outer join; the flag is
                    // taken from it and the '*' is stripped. For example, "*<tr>..." gives
                    // isOuterJoin true and "<tr>...".
                    if (relationHtml.startsWith("*")) {
                        request.setAttribute("isOuterJoin", new Boolean(true));
                        relationHtml = relationHtml.substring(1);
                    } else {
                        request.setAttribute("isOuterJoin", new Boolean(false));
                    }
                }
            }
            request.setAttribute("tableName", tableName);
            request.setAttribute("tableArr", tableArr);
            request.setAttribute("relationHtml", relationHtml);
            // In this branch the flag is true unless the resolved array is empty.
            request.setAttribute("viewTable", new Boolean((viewTable != null) && (viewTable.length > 1)));
            request.setAttribute("listId", strListId);

            next = "ListComponentSQLMain.view";
        }
        return next;
    }

    /**
     * 当多表状态下，获取组件SQL语句
     */
    private String getRealtionSqlForComponent(Connection conn, HttpServletRequest request) {
        String next = "Message.view";
        int listId = -1;
        String joinString = request.getParameter("theRelations");
        String fieldDefine = request.getParameter("queryField");
        TableObject[] updateTable = null;
        String sql = null;
        boolean isIncludeCode = new Boolean(request.getParameter("isIncludeCode"));
        boolean isOuterJoin = Boolean.valueOf(request.getParameter("isOuterJoin")).booleanValue();
        // isOuterJoin maps to join method 1 and anything else to 0. Boolean.valueOf gives false
        // for a missing parameter.
        int joinMethod = isOuterJoin ? 1 : 0;
        try {
            // A missing or non-numeric listId leaves -1 because the exception is swallowed, and an
            // explicit "-1" is rejected the same way.
            listId = Integer.parseInt(request.getParameter("listId"), 10);
        } catch (Exception e) {
        }

        if (listId == -1) {
            request.setAttribute("javascript", "parent.setError(\"非法的查询列表ID！\")");
            return next;
        }
        ResourceBuilder rb = new ResourceBuilder();
        try {
            updateTable = rb.createQueryTableByString(null, fieldDefine);
        } catch (Exception ex) {
            ex.printStackTrace();
            request.setAttribute("javascript", "parent.setError(\"生成SQL语句失败！\\\r\\\n" + ex.getMessage() + "\")");
            return next;
        }

        ListObject theList = rb.createListObject1(conn, listId, true);
        String[] tableAliases = theList.getAllTableAlias(updateTable);

        try {
            // Unlike the single-table path in generateSqlForComponent, this passes the user's join
            // string and join method, with false for the fifth argument.
            sql = theList.makeQuerySql(joinString, tableAliases, conn, joinMethod, false, isIncludeCode);
            request.setAttribute("javascript", "parent.setSql(\"" + sql.replaceAll("\"","\\\\\"") + "\")");
        } catch (Exception ex) {
            request.setAttribute("javascript", "parent.setError(\"SQL生成失败\\\r\\\n" + ex.getMessage() + "\")");
            ex.printStackTrace();
            return next;
        }

        return next;
    }

    /**
     * Entry point for compiling a template by temp_Id. A parser for the template decides the path
     * from its access method. Simple templates compile at once and report success or failure in
     * the message attribute. Templates over several tables forward to a Compile*Template view (the
     * relation page), whose own compile action finishes the job.
     */
    private String doGenerateSystemMain(Connection conn, HttpServletRequest request) {
        String next = "Message.view";
        int temp_Id = -1;
        String strTemp = null;
        CompileTemplate ctl = null;
        try {
            // A missing or non-numeric temp_Id leaves -1 and is reported as an illegal template
            // id.
            temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
        } catch (Exception e) {
        }

        if (temp_Id == -1) {
            request.setAttribute("message", "编译错误：非法的模板ID号");
            return next;
        }
        ParserBuilder pb = new ParserBuilder();
        ResourceBuilder rb = new ResourceBuilder();

        A_TemplateParser parser = pb.getTemplateParser(conn, temp_Id);
        if (parser == null) {
            request.setAttribute("message", "编译错误：创建编译分析实例失败");
            return next;
        }
        // Data-binding templates may not carry field permissions. A non-empty permission
        // collection stops the compile before any tables are loaded.
        if (parser.isDataBinding()) {
            if ((parser.getFieldPermission() != null) && (parser.getFieldPermission().size() > 0)) {
                request.setAttribute("message", "编译错误：数据绑定模式模板不支持表单权限，请修改表单属性");
                return next;
            }
        }

        // Set for every later branch, so the relation pages know which template they belong to.
        request.setAttribute("temp_Id", new Integer(temp_Id));
        // The access method selects the path: 'q' query, 'e' edit, 'v' view ('f' frame, 'r' exec alike), 'm' mixed edit. Any
        // other value falls through with next still "Message.view" and no message set.
        if (parser.getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_QUERY || parser.getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_STATISTICS) { // 's' statistics compiles as a query
            String[] tableAliases = null;

            // Query templates get their list by template id, through createListObject. A null list
            // or an empty list is an error.
            ListObject theList = rb.createListObject(conn, temp_Id, true);
            if (theList == null) {
                request.setAttribute("message", "编译错误：该查询模板没有对应查询列表！");
                return next;
            }
            if (theList.length() == 0) {
                request.setAttribute("message", "编译错误：该模板对应查询列表没有定义任何列表字段！");
                return next;
            }
            TableObject[] addTable = rb.createAddTableObject(conn, temp_Id);
            TableObject[] updateTable = rb.createQueryTableObject(conn, temp_Id);

            tableAliases = theList.getAllTableAlias(updateTable);
            TableObject[] viewTable = rb.createTableObjectByAlias(tableAliases, conn);

            // The relation page is needed when either the add tables or the resolved view tables
            // are not (null or exactly one). For example, two add tables and one view table gives
            // addTable true and viewTable false on CompileQueryTemplate.view.
            if (!((addTable == null) || (addTable.length == 1)) || !((viewTable == null) || (viewTable.length == 1))) {
                request.setAttribute("addTable", new Boolean((addTable != null) && (addTable.length > 1)));
                request.setAttribute("viewTable", new Boolean((viewTable != null) && (viewTable.length > 1)));
                next = "CompileQueryTemplate.view";
            } else {
                try {
                    ctl = new CompileTemplate(conn, temp_Id);
                    // CompileTemplate reports construction problems through getErrorMessage, not
                    // by throwing. An empty string means it may go on to generateSystem.
                    if (!(strTemp = ctl.getErrorMessage()).equals("")) {
                        request.setAttribute("message", strTemp);
                        return next;
                    }
                    // The query form of generateSystem takes the list and the table aliases that
                    // were resolved above.
                    ctl.generateSystem(theList, tableAliases);
                    String _m = ctl.getCompileAlertMessage();
                    if (!_m.equals("")) {
                        _m = "<br>编译警告:" + _m;
                        isAutoCloseWindow = false;
                    }
                    // For query templates, any warning follows the success text directly, with no
                    // extra line break.
                    request.setAttribute("message", COMPILE_SUCCESS + _m);
                    // Mask 7 evicts the template, data object and list object entries, since a
                    // query template has all three.
                    clearCache(new Integer(temp_Id), 7);
                } catch (Exception ex) {
                    request.setAttribute("message", "模板系统生成失败<br>" + ex.getMessage());
                    ex.printStackTrace();
                    return next;
                }
            }
        } else if (parser.getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_EDIT) {
            // The edit path calls createAddTableObject with an extra false argument. The table
            // array from createTableObject is used only to check system fields.
            TableObject[] addTable = rb.createAddTableObject(conn, temp_Id, false);
            TableObject[] viewTable = rb.createViewTableObject(conn, temp_Id);
            TableObject[] validTable = rb.createTableObject(conn, temp_Id, true);
            if (!validSysField(validTable, request)) {
                return next;
            }
            // Compiles directly only when both add tables and view tables are null or a single
            // table. An empty array counts like several tables and leads to
            // CompileEditTemplate.view.
            if (!(addTable != null && addTable.length != 1) && !(viewTable != null && viewTable.length != 1)) {
                try {
                    ctl = new CompileTemplate(conn, temp_Id);
                    if (!(strTemp = ctl.getErrorMessage()).equals("")) {
                        request.setAttribute("message", strTemp);
                        return next;
                    }
                    ctl.generateSystem();
                } catch (Exception ex) {
                    request.setAttribute("message", ex.getMessage());
                    ex.printStackTrace();
                    return next;
                }
                String _m = ctl.getCompileAlertMessage();
                if (!_m.equals("")) {
                    _m = "<br>编译警告:" + _m;
                    isAutoCloseWindow = false;
                }
                // With a warning the message reads COMPILE_SUCCESS + "<br>" + "<br>编译警告:" + text,
                // which gives a blank line before the warning.
                request.setAttribute("message", COMPILE_SUCCESS + "<br>" + _m);
                // Mask 3 evicts the template and data object entries, but not the list object
                // entry.
                clearCache(new Integer(temp_Id), 3);
            } else {
                request.setAttribute("addTable", new Boolean((addTable != null) && (addTable.length > 1)));
                request.setAttribute("viewTable", new Boolean((viewTable != null) && (viewTable.length > 1)));
                next = "CompileEditTemplate.view";
            }
        } else if ("vfr".indexOf(parser.getAccessMethod()) != -1) {
            TableObject[] viewTable = rb.createViewTableObject(conn, temp_Id);
            // Covers access methods v, f and r alike. A null array or a single view table compiles
            // directly; otherwise the user picks joins on CompileViewTemplate.view.
            if (viewTable == null || viewTable.length == 1) {
                try {
                    ctl = new CompileTemplate(conn, temp_Id);
                    if (!(strTemp = ctl.getErrorMessage()).equals("")) {
                        request.setAttribute("message", strTemp);
                        return next;
                    }
                    ctl.setTableActions(parser.getAccessConditon()); // a frame template's frames and buttons
                    ctl.generateSystem();
                    String _m = ctl.getCompileAlertMessage();
                    if (!_m.equals("")) {
                        _m = "<br>编译警告:" + _m;
                        isAutoCloseWindow = false;
                    }
                    request.setAttribute("message", COMPILE_SUCCESS + "<br>" + _m);
                    // Mask 1 evicts only the template entry.
                    clearCache(new Integer(temp_Id), 1);
                } catch (Exception ex) {
                    request.setAttribute("message", ex.getMessage());
                    ex.printStackTrace();
                    return next;
                }
            } else {
                String tableArr = "";
                String tableName = "";
                String relationHtml = null;
                // Built with the connection alone; here it only renders the existing DataRetrRule
                // joins and the table script values.
                ctl = new CompileTemplate(conn);
                tableName = CompileTemplate.getTableScriptValue(viewTable);
                relationHtml = ctl.getSqlJoinHtml(temp_Id, "DataRetrRule");
                // A leading '*' marks a saved outer join; it sets isOuterJoin and is stripped
                // before the HTML is shown.
                if (relationHtml.startsWith("*")) {
                    request.setAttribute("isOuterJoin", new Boolean(true));
                    relationHtml = relationHtml.substring(1);
                } else {
                    request.setAttribute("isOuterJoin", new Boolean(false));
                }
                try {
                    tableArr = ctl.getFieldScriptValue(viewTable, "tableArr");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    request.setAttribute("message", "返回字段错误！<br>" + ex.getMessage());
                    return next;
                }
                request.setAttribute("tableName", tableName);
                request.setAttribute("tableArr", tableArr);
                request.setAttribute("relationHtml", relationHtml);

                next = "CompileViewTemplate.view";
            }
        } else if (parser.getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_MIXED) {
            TableObject[] addTable = rb.createAddTableObject(conn, temp_Id);
            // Mixed templates never compile directly from here. They always forward to
            // CompileEdit_MixedTemplate.view with a per-table summary and the action script, and
            // compileEdit_MixedTemplate then does the compile.
            TableObject[] updateTable = rb.createTableObject(conn, temp_Id, true);

            StringBuffer strTableInfo = new StringBuffer("");
            if (updateTable == null) {
                request.setAttribute("message", "没有定义模板字段！");
                return next;
            }
            /* Validate user define fields */
            if (!validSysField(updateTable, request)) {
                return next;
            }
            // Builds a JavaScript array literal with one entry per table: [business name, table
            // name, flag]. The flag is "0" when the table has neither user fields nor system
            // fields, and "1" otherwise. For example, two tables give
            // [["Orders","T_ORDER","1"],["Notes","T_NOTE","0"]].
            for (int i = 0; i < updateTable.length; i++) {
                if (strTableInfo.length() > 0) {
                    strTableInfo.append(",");
                }
                if (!(updateTable[i].length() > 0 || updateTable[i].sysLength() > 0)) {
                    strTableInfo.append("[\"" + updateTable[i].getBusinessName() + "\",\"" + updateTable[i].getTableName() + "\",\"0\"]");
                } else {
                    if (updateTable[i].sysLength() == 0) {
                        request.setAttribute("message", "“" + updateTable[i].getBusinessName() + "”表未定义系统字段！");
                        return next;
                    }
                    strTableInfo.append("[\"" + updateTable[i].getBusinessName() + "\",\"" + updateTable[i].getTableName() + "\",\"1\"]");
                }
            }
            // The outer brackets are added only when at least one entry was written. An empty
            // array of tables leaves an empty buffer.
            if (strTableInfo.length() > 0) {
                strTableInfo.insert(0, "[").append("]");
            }
            request.setAttribute("actionScript", getTableActionScript(parser.getAccessConditon()));
            request.setAttribute("strTableInfo", strTableInfo);
            request.setAttribute("addTable", new Boolean((addTable != null) && (addTable.length > 1)));
            next = "CompileEdit_MixedTemplate.view";
        }
        // Shared by every branch above. When no warning turned the flag off, the message view
        // receives "1000" under autoclosedialog.
        if (isAutoCloseWindow) {
            request.setAttribute("autoclosedialog", "1000");
        }
        return next;
    }

    /**
     * Returns false at the first table that has user fields but no system fields, after putting
     * that table's business name into the message. A null array, or tables that are empty or carry
     * system fields, pass.
     */
    private boolean validSysField(TableObject[] tables, HttpServletRequest request) {
        if (tables != null) {
            for (int i = 0; i < tables.length; i++) {
                if (!(tables[i].sysLength() == 0 && tables[i].length() > 0)) {
                    continue;
                }
                request.setAttribute("message", "系统定义错误，表[" + tables[i].getBusinessName() + "]未定义系统字段");
                return false;
            }
        }
        return true;
    }

    /**
     * Turns the stored action definitions into script that fills the inputs with id t_<key>. It
     * only fills an input when that element exists, where obj is a variable supplied by the page
     * that uses the script.
     */
    private String getTableActionScript(String actionDefine) {
        StringBuffer actions = new StringBuffer();
        String[] arrActions = null;
        int pos = -1;

        if (actionDefine != null && actionDefine.trim().length() > 0) {
            // one action definition per line; the part before the last comma identifies the table element
            arrActions = actionDefine.split("\r\n");
            for (int i = 0; i < arrActions.length; i++) {
                // The key is everything before the last comma, and the whole line is the value.
                // For example, "main,edit,save" gives id t_main,edit with value "main,edit,save".
                // Lines without a comma, including blank ones, produce nothing.
                pos = arrActions[i].lastIndexOf(",");
                if (pos != -1) {
                    actions.append("    if(obj.document.getElementById(\"t_" + arrActions[i].substring(0, pos) + "\") != null) ")
                            .append("obj.document.getElementById(\"t_" + arrActions[i].substring(0, pos) + "\").value = \"" +
                            arrActions[i] + "\";\r\n");
                }
            }
        }
        return actions.toString();
    }

    /**
     * Prepares the view-table relation page for an edit template: table names, field script values
     * and the saved DataRetrRule joins. Any failure while building them becomes a "返回字段错误" message
     * on Message.view.
     */
    private String getEditCompileInterface(Connection conn, HttpServletRequest request) {
        String next = "Message.view";
        int temp_Id = -1;
        String tableArr = "";
        String tableName = "";
        String relationHtml = "";
        CompileTemplate ctl = null;
        TableObject[] viewTable = null;
        try {
            temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
        } catch (Exception e) {
        }

        if (temp_Id == -1) {
            request.setAttribute("message", "非法的模板ID号");
            return next;
        }
        ResourceBuilder rb = new ResourceBuilder();

        try {
            viewTable = rb.createViewTableObject(conn, temp_Id);
            ctl = new CompileTemplate(conn);
            tableName = CompileTemplate.getTableScriptValue(viewTable);
            tableArr = ctl.getFieldScriptValue(viewTable, "tableArr");
            relationHtml = ctl.getSqlJoinHtml(temp_Id, "DataRetrRule");
            // Same '*' convention as elsewhere: the prefix means outer join and is removed before
            // display.
            if (relationHtml.startsWith("*")) {
                request.setAttribute("isOuterJoin", new Boolean(true));
                relationHtml = relationHtml.substring(1);
            } else {
                request.setAttribute("isOuterJoin", new Boolean(false));
            }
            request.setAttribute("tableName", tableName);
            request.setAttribute("tableArr", tableArr);
            request.setAttribute("relationHtml", relationHtml);
        } catch (Exception ex) {
            ex.printStackTrace();
            request.setAttribute("message", "返回字段错误！<br>" + ex.getMessage());
            return next;
        }
        next = "ShowForEditInterface.view";
        return next;
    }

    /**
     * Like getEditCompileInterface, but the tables come from the template's query list. The list's
     * aliases are resolved against the query tables, so the page shows every table the list reads.
     */
    private String getQueryCompileInterface(Connection conn, HttpServletRequest request) {
        String next = "Message.view";
        int temp_Id = -1;
        String tableArr = "";
        String tableName = "";
        String relationHtml = null;
        String[] tableAliases = null;
        CompileTemplate ctl = null;
        TableObject[] updateTable = null;
        TableObject[] viewTable = null;
        try {
            temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
        } catch (Exception e) {
        }
        if (temp_Id == -1) {
            request.setAttribute("message", "非法的模板ID号");
            return next;
        }
        ResourceBuilder rb = new ResourceBuilder();
        try {
            ctl = new CompileTemplate(conn);
            updateTable = rb.createQueryTableObject(conn, temp_Id);
            ListObject theList = rb.createListObject(conn, temp_Id, true);

            if (theList == null) {

                request.setAttribute("message", "对应的查询列表定义不存在");
                return next;
            }
            tableAliases = theList.getAllTableAlias(updateTable);
            viewTable = rb.createTableObjectByAlias(tableAliases, conn);
            tableName = CompileTemplate.getTableScriptValue(viewTable);
            tableArr = ctl.getFieldScriptValue(viewTable, "tableArr");
            relationHtml = ctl.getSqlJoinHtml(temp_Id, "DataRetrRule");
            if (relationHtml.startsWith("*")) {
                request.setAttribute("isOuterJoin", new Boolean(true));
                relationHtml = relationHtml.substring(1);
            } else {
                request.setAttribute("isOuterJoin", new Boolean(false));
            }
            request.setAttribute("tableName", tableName);
            request.setAttribute("tableArr", tableArr);
            request.setAttribute("relationHtml", relationHtml);
        } catch (Exception ex) {
            ex.printStackTrace();
            request.setAttribute("message", "返回字段错误！<br>" + ex.getMessage());
            return next;
        }
        next = "ShowForQueryInterface.view";
        return next;
    }

    /**
     * Prepares the add-table relation page. Without an isMixed parameter, the joins come from
     * getAddDataRetrRuleHtml and no isOuterJoin attribute is set. With the parameter and at least
     * one add table, the joins come from getSqlJoinHtml with the '*' outer-join prefix. With the
     * parameter but no add tables, relationHtml stays "".
     */
    private String getAddCompileInterface(Connection conn, HttpServletRequest request) {
        String next = "Message.view";
        int temp_Id = -1;
        String tableArr = "";
        String tableName = "";
        String relationHtml = "";
        CompileTemplate ctl = null;
        TableObject[] addTable = null;
        try {
            temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
        } catch (Exception e) {
        }
        if (temp_Id == -1) {
            request.setAttribute("message", "非法的模板ID号");
            return next;
        }
        ResourceBuilder rb = new ResourceBuilder();
        try {
            addTable = rb.createAddTableObject(conn, temp_Id);
            ctl = new CompileTemplate(conn);
            if (request.getParameter("isMixed") == null) {
                relationHtml = ctl.getAddDataRetrRuleHtml(temp_Id);
            } else {
                if (addTable != null && addTable.length > 0) {
                    relationHtml = ctl.getSqlJoinHtml(temp_Id);
                    if (relationHtml.startsWith("*")) {
                        request.setAttribute("isOuterJoin", new Boolean(true));
                        relationHtml = relationHtml.substring(1);
                    } else {
                        request.setAttribute("isOuterJoin", new Boolean(false));
                    }
                }
            }

            tableName = CompileTemplate.getTableScriptValue(addTable);
            tableArr = ctl.getFieldScriptValue(addTable, "tableArr");

            request.setAttribute("tableName", tableName);
            request.setAttribute("tableArr", tableArr);
            request.setAttribute("relationHtml", relationHtml);
        } catch (Exception ex) {
            ex.printStackTrace();
            request.setAttribute("message", "返回字段错误！<br>" + ex.getMessage());
            return next;
        }
        next = "ShowForAddInterface.view";
        return next;
    }

    /**
     * Finishes an edit template after the relation page. The posted view and add join strings are
     * applied only when present, then the outer-join flag. The error check runs after these
     * setters and before generateSystem.
     */
    private String compileEditTemplate(Connection conn, HttpServletRequest request) {
        String next = "Message.view";
        String strTemp = "";
        int temp_Id = -1;
        String joinString = request.getParameter("theRelations");
        String addJoinString = request.getParameter("theAddRelations");
        boolean isOuterJoin = Boolean.valueOf(request.getParameter("isOuterJoin")).booleanValue();
        CompileTemplate ctl = null;
        try {
            temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
        } catch (Exception e) {
        }

        if (temp_Id == -1) {
            request.setAttribute("message", "非法的模板ID号");
            return next;
        }
        try {
            ctl = new CompileTemplate(conn, temp_Id);
            if (joinString != null) {
                ctl.setJoinString(joinString);
            }
            if (addJoinString != null) {
                ctl.setAddJoinString(addJoinString);
            }
            ctl.setOuterJion(isOuterJoin);
            if (!(strTemp = ctl.getErrorMessage()).equals("")) {
                request.setAttribute("message", strTemp);
                return next;
            }
            ctl.generateSystem();
        } catch (Exception ex) {
            request.setAttribute("message", ex.getMessage());
            return next;
        }
        String _m = ctl.getCompileAlertMessage();
        if (!_m.equals("")) {
            _m = "<br>编译警告:" + _m;
            isAutoCloseWindow = false;
        }
        request.setAttribute("message", COMPILE_SUCCESS + "<br>" + _m);
        if (isAutoCloseWindow) {
            request.setAttribute("autoclosedialog", "1000");
        }
        clearCache(new Integer(temp_Id), 3);
        return next;
    }

    private String compileQueryTemplate(Connection conn, HttpServletRequest request) {
        String next = "Message.view";
        String strTemp = "";
        int temp_Id = -1;
        // The fixed marker string below is set as the list's department code before the query
        // system is generated.
        String deptCode = "----SQL_REPLACE_DEPTCODE----";
        boolean isOuterJoin = Boolean.valueOf(request.getParameter("isOuterJoin")).booleanValue();
        String joinString = request.getParameter("theRelations");
        String addJoinString = request.getParameter("theAddRelations");

        CompileTemplate ctl = null;
        try {
            temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
        } catch (Exception e) {
        }

        if (temp_Id == -1) {
            request.setAttribute("message", "非法的模板ID号");
            return next;
        }

        ResourceBuilder rb = new ResourceBuilder();
        // These objects are built outside the try block, so an exception here propagates to
        // perform instead of becoming a message.
        TableObject[] updateTable = rb.createQueryTableObject(conn, temp_Id);
        ListObject theList = rb.createListObject(conn, temp_Id, true);
        String[] tableAliases = theList.getAllTableAlias(updateTable);
        try {
            ctl = new CompileTemplate(conn, temp_Id);
            if (joinString != null) {
                ctl.setJoinString(joinString);
            }
            if (addJoinString != null) {
                ctl.setAddJoinString(addJoinString);
            }
            ctl.setOuterJion(isOuterJoin);
            if (!(strTemp = ctl.getErrorMessage()).equals("")) {
                request.setAttribute("message", strTemp);
                return next;
            }
            //设置查询列表的模板部门代码...
            theList.setDeptCode(deptCode);
            ctl.generateSystem(theList, tableAliases);
        } catch (Exception ex) {
            request.setAttribute("message", ex.getMessage());
            return next;
        }
        // The alert text is appended even when empty, with no 编译警告 prefix, and here it never
        // changes isAutoCloseWindow.
        request.setAttribute("message", COMPILE_SUCCESS + "<br>" + ctl.getCompileAlertMessage());
        clearCache(new Integer(temp_Id), 7);
        if (isAutoCloseWindow) {
            // The query path closes the window through a script run on blur instead of through the
            // autoclosedialog attribute.
            request.setAttribute("javascript", "window.onload = function (){ " +
                    "document.body.onblur = function(){window.opener=null;window.open('','_self');window.close();}}");
        }
        return next;
    }

    /**
     * Finishes a view template. Here the error check runs before the join string is applied, and
     * only theRelations is read, with no add-join parameter.
     */
    private String compileViewTemplate(Connection conn, HttpServletRequest request) {
        String next = "Message.view";
        String strTemp = "";
        int temp_Id = -1;
        String joinString = request.getParameter("theRelations");
        boolean isOuterJoin = Boolean.valueOf(request.getParameter("isOuterJoin")).booleanValue();
        CompileTemplate ctl = null;
        try {
            temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
        } catch (Exception e) {
        }
        if (temp_Id == -1) {
            request.setAttribute("message", "非法的模板ID号");
            return next;
        }
        try {
            ctl = new CompileTemplate(conn, temp_Id);
            ctl.setOuterJion(isOuterJoin);
            if (!(strTemp = ctl.getErrorMessage()).equals("")) {
                request.setAttribute("message", strTemp);
                return next;
            }
            if (joinString != null) {
                ctl.setJoinString(joinString);
            }
            ctl.generateSystem();
        } catch (Exception ex) {
            request.setAttribute("message", ex.getMessage());
            return next;
        }
        String _m = ctl.getCompileAlertMessage();
        if (!_m.equals("")) {
            _m = "<br>编译警告:" + _m;
            isAutoCloseWindow = false;
        }
        request.setAttribute("message", COMPILE_SUCCESS + "<br>" + _m);
        clearCache(new Integer(temp_Id), 1);
        if (isAutoCloseWindow) {
            request.setAttribute("autoclosedialog", "1000");
        }
        return next;
    }

    /**
     * Finishes a mixed template, using the join strings and the table action values posted from
     * CompileEdit_MixedTemplate.view.
     */
    private String compileEdit_MixedTemplate(Connection conn, HttpServletRequest request) {
        String next = "Message.view";
        String strTemp = "";
        int temp_Id = -1;
        String joinString = request.getParameter("theRelations");
        String addJoinString = request.getParameter("theAddRelations");
        String tableActions = request.getParameter("tableActionValue");
        boolean isOuterJoin = Boolean.valueOf(request.getParameter("isOuterJoin")).booleanValue();
        CompileTemplate ctl = null;
        try {
            temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
        } catch (Exception e) {
        }
        if (temp_Id == -1) {
            request.setAttribute("message", "非法的模板ID号");
            return next;
        }
        try {
            ctl = new CompileTemplate(conn, temp_Id);
            // The outer-join flag goes to setAddOuterJion here, not setOuterJion as in the other
            // compile handlers.
            ctl.setAddOuterJion(isOuterJoin);
            if (!(strTemp = ctl.getErrorMessage()).equals("")) {
                request.setAttribute("message", strTemp);
                return next;
            }
            if (joinString != null) {
                ctl.setJoinString(joinString);
            }
            if (addJoinString != null) {
                ctl.setAddJoinString(addJoinString);
            }
            // tableActionValue carries the per-line action definitions that getTableActionScript
            // put into the t_ inputs.
            if (tableActions != null) {
                ctl.setTableActions(tableActions);
            }
            ctl.generateSystem();
        } catch (Exception ex) {
            ex.printStackTrace();
            request.setAttribute("message", ex.getMessage());
            return next;
        }
        String _m = ctl.getCompileAlertMessage();
        if (!_m.equals("")) {
            _m = "<br>编译警告:" + _m;
            isAutoCloseWindow = false;
        }
        request.setAttribute("message", COMPILE_SUCCESS + "<br>" + _m);
        clearCache(new Integer(temp_Id), 3);
        if (isAutoCloseWindow) {
            request.setAttribute("autoclosedialog", "1000");
        }
        return next;
    }

    /**
     * 清除模板缓存 (bit 1: template, bit 2: data object, bit 4: list object)
     */
    private void clearCache(Object obj, int type) {
        ObjectCache objCache = ObjectCache.getInstance();
        // type is a bit mask that is checked bit by bit. For example, 3 (binary 011) removes the
        // template and the data object and keeps the list object.
        if ((type & 1) == 1) {
            objCache.removeTemplate(obj);
        }
        if ((type & 2) == 2) {
            objCache.removeDataObject(obj);
        }
        if ((type & 4) == 4) {
            objCache.removeListObject(obj);
        }
    }
}
