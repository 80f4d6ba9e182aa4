/*
 * Serves the query-list administration screens. perform checks that the session user is a super
 * administrator, then picks one private handler by action name. Each handler reads request
 * parameters, works through a QueryListManager bound to a JDBC connection, stores results as
 * request attributes and returns the view to render. Several handlers render the category tree as
 * a JavaScript array literal, each built the same way from getAllQueryListClass. The import
 * handlers open a second database described by a configuration file under WEB-INF, resolved
 * through resolveConfigFile, and copy lists from it into the local database in one transaction.
 */
package net.zalrovia.action;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.gartania.engine.cache.ObjectCache;
import net.zalrovia.eo.QueryList;
import net.zalrovia.eo.QueryListClass;
import net.zalrovia.manager.QueryListManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.Configuration;
import net.sylaria.util.MD5;
import net.sylaria.util.StringTools;

/**
 * 查询列表管理
 */

public class QueryListManagerAction extends Action {
    /**
     * Label of the root node, id 0 with parent -1, that heads every category tree handed to the
     * views.
     */
    private String rootOrganizeName = "查询列表分类列表";

    @Override
    public String perform(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Stays null until a branch chooses a view, so the catch block below can tell whether to
        // substitute the generic error page.
        String next = null;

        // Matched case-insensitively against the .pfm names below; a name that matches none leaves
        // next null, and perform returns null.
        String actionName = getName();

        HttpSession session = request.getSession();
        // The logged-in operator comes from the session attribute user_Info; a missing one is
        // treated like a non-administrator.
        Operator opt = (Operator) session.getAttribute("user_Info");

        Connection c_conn = null;

        try {
            // Checked before any connection is opened, so a rejected request never touches the
            // database and goes straight to the message view.
            if (opt == null || !opt.isSuperAdminUser()) {
                String message = "当前用户没有此操作权限！";
                request.setAttribute("message", message);
                return "Message.view";
            }

            // Each branch opens the local connection only when it needs one; the two
            // import-browsing branches leave c_conn null because they connect through a
            // configuration file themselves.
            if (actionName.equalsIgnoreCase("QueryListManage.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = getQueryListMain(c_conn, request);
            } else if (actionName.equalsIgnoreCase("GetAddQueryList.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = showAddQueryList(c_conn, request);
            } else if (actionName.equalsIgnoreCase("AddQueryList.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = addQueryList(c_conn, request);
            } else if (actionName.equalsIgnoreCase("GetModifyQueryList.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = showModifyQueryList(c_conn, request);
            } else if (actionName.equalsIgnoreCase("ModifyQueryList.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = modifyQueryList(c_conn, request);
            } else if (actionName.equalsIgnoreCase("DelQueryList.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = delQueryList(c_conn, request);
            } else if (actionName.equalsIgnoreCase("ListQueryList.pfm")) {
                // next is set before the work, so if getConnection or anything later throws, the
                // catch block keeps this view instead of the error page.
                next = "ListQueryList.view";
                c_conn = ConnectionManager.getInstance().getConnection();
                String classId = request.getParameter("classId");
                if (classId != null && !"".equals(classId)) {
                    // getListRight swallows its own errors and returns null, so the view may
                    // receive a null qls array.
                    QueryList[] qls = getListRight(c_conn, request, classId);
                    request.setAttribute("qls", qls);
                    request.setAttribute("classId", classId);
                } else {
                    String message = "资源ID获取不正常，请重新登录操作！";
                    request.setAttribute("message", message);
                    next = "Message.view";
                }
            } else if (actionName.equalsIgnoreCase("SetQueryList.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                // Reuses the data built for the management page and only swaps the view name,
                // leaving the error view in place when the tree could not be loaded.
                next = getQueryListMain(c_conn, request);
                if (next != null && !next.equals("Message.view")) {
                    next = "SetQueryList.view";
                }
            } else if (actionName.equalsIgnoreCase("GetQueryListForSelect.pfm")) {
                next = "GetQueryListForSelect.view";
                c_conn = ConnectionManager.getInstance().getConnection();
                String classId = request.getParameter("classId");
                if (classId != null && !"".equals(classId)) {
                    QueryList[] qls = getListRight(c_conn, request, classId);
                    request.setAttribute("qls", qls);
                    request.setAttribute("classId", classId);
                } else {
                    String message = "资源ID获取不正常，请重新登录操作！";
                    request.setAttribute("message", message);
                    next = "Message.view";
                }
            } else if (actionName.equalsIgnoreCase("XCopyQueryList.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = copyQuerylistFromSelected(c_conn, request);
            } else if (actionName.equalsIgnoreCase("ImportQueryList.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = importQuerylist(c_conn, request, application);
            } else if (actionName.equalsIgnoreCase("ShowImpQueryListClass.pfm")) {
                // These two branches read from the database named by the fileName parameter, not
                // from the local one.
                next = getImportQueryListClass(request, application);
            } else if (actionName.equalsIgnoreCase("ListImpQueryListItem.pfm")) {
                next = listImportQueryList(request, application);
            } else if (actionName.equalsIgnoreCase("SelectQueryList.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = showQueryListMain(c_conn, request);
            } else if (actionName.equalsIgnoreCase("RefreshQueryList.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = refreshQueryListFromCache(c_conn, request);
            } else if (actionName.equalsIgnoreCase("SearchQueryListById.pfm")) {
                // This branch always answers with the message view; its result reaches the page
                // through the javascript attribute rather than a message.
                next = "Message.view";
                String idStr = request.getParameter("number");
                String fileName = request.getParameter("fileName");
                // Stays -1 when number is not an integer, so the page then receives "-1," as its
                // value.
                int classId = -1;
                if (StringTools.isInteger(idStr)) {
                    QueryListManager qm = null;
                    // Without fileName the lookup runs against the local database; with it,
                    // against the database described by that configuration file, using a manager
                    // for that file's database type.
                    if (StringTools.isBlankStr(fileName)) {
                        qm = QueryListManager.getInstance();
                        c_conn = ConnectionManager.getInstance().getConnection();
                    } else {
                        String path = application.getRealPath("/WEB-INF");
                        if (!path.endsWith(File.separator)) {
                            path = path + File.separator;
                        }
                        Configuration conf = Configuration.getConfigFromFile(resolveConfigFile(path, fileName));
                        c_conn = ConnectionManager.getInstance().getConnection(conf);
                        qm = QueryListManager.getInstance(conf.getDb_Type());
                    }
                    qm.setConnection(c_conn);
                    classId = qm.getQueryListClassId(Integer.parseInt(idStr, 10));
                }
                // Example: number=42 resolving to class 5 yields parent.getValue("5,42");
                // number=abc yields parent.getValue("-1,").
                request.setAttribute("javascript", "parent.getValue(\"" + classId + "," + (StringTools.isInteger(idStr) ? idStr : "") + "\");");
            }
        } catch (Exception ex) {
            // Branches that already set next keep their own view on failure; only a still-null
            // next is replaced by the error page carrying the exception message.
            if (next == null) {
                next = "Message.view";
                request.setAttribute("message", "操作失败<br>" + ex.getMessage());
            }
            ex.printStackTrace();
        } finally {
            // Runs on every path, including the early return of the permission check, when c_conn
            // is still null.
            ConnectionManager.close(c_conn);
        }
        return next;
    }

    /**
     * 删除查询列表
     *
     * @param conn    数据库连接
     * @param request HttpServletRequest对象
     * @return view 删除结果页面
     */
    private String delQueryList(Connection conn, HttpServletRequest request) {
        // The result always goes to the message view; only the message text and back_url differ.
        String next = "Message.view";
        String classId = "";
        String id = "";

        try {
            id = request.getParameter("id");
            classId = request.getParameter("classId");

            QueryListManager qlm = QueryListManager.getInstance();
            qlm.setConnection(conn);

            if (id != null && !"".equals(id)) {
                // The manager reports success with 0 and any other return is shown as a failure.
                // With a missing or empty id no deletion is tried and no message is set.
                if (qlm.deleteQueryList(id) == 0) {
                    request.setAttribute("message", "删除成功");
                } else {
                    request.setAttribute("message", "删除失败");
                }
            }

            // Returns the user to the list page of the same category, for example
            // ListQueryList.pfm?classId=3.
            request.setAttribute("back_url", "ListQueryList.pfm?classId=" + classId);
        } catch (Exception ex) {
            request.setAttribute("message", "删除失败");
            ex.printStackTrace();
            request.setAttribute("back_url", "ListQueryList.pfm?classId=" + classId);
        }

        return next;
    }

    /**
     * 列表修改对应的显示关联组织架构等相关信息
     *
     * @param conn    数据库连接
     * @param request HttpServletRequest对象
     * @return view 结果页面
     */
    private String showModifyQueryList(Connection conn, HttpServletRequest request) {
        // Both classId and id must be present and non-empty; otherwise the error view is returned
        // with a message.
        String next = "ModifyQueryList.view";
        String classId = request.getParameter("classId");
        String id = request.getParameter("id");
        StringBuffer bufQlcJsTree = new StringBuffer();

        if (classId != null && id != null && !"".equals(id) && !"".equals(classId)) {
            QueryListManager qlm = QueryListManager.getInstance();
            qlm.setConnection(conn);

            // A non-numeric id throws NumberFormatException here, which this method does not
            // catch; perform's catch turns it into the generic error page.
            QueryList queryList = qlm.getQueryListByKey(Integer.parseInt(id));

            // The form data is stored only when the list exists; a missing list returns before the
            // category tree is built.
            if (queryList != null) {
                request.setAttribute("queryList", queryList);
                request.setAttribute("classId", classId);
                request.setAttribute("id", id);
            } else {
                request.setAttribute("message", "获取查询列表不成功");
                next = "Message.view";
                return next;
            }

            TreeMap tp = qlm.getAllQueryListClass();

            // check collects the distinct parent ids as a comma-delimited set with a leading and
            // trailing comma, so indexOf matches whole ids only; parents 0, 7, 7 give ",0,7,".
            String check = "";
            // The root entry is written first, so the buffer is never empty afterwards and every
            // class entry below is preceded by a comma.
            bufQlcJsTree.append("[");
            bufQlcJsTree.append("0,");
            bufQlcJsTree.append("-1,");
            bufQlcJsTree.append("\"" + rootOrganizeName + "\"");
            bufQlcJsTree.append("]");

            if (tp != null && tp.size() > 0) {
                Set set = tp.keySet();
                Iterator it = set.iterator();
                // Entries follow the TreeMap's key order; each becomes [id,"parent",name] with the
                // name escaped by StringTools.toJavaScript.
                while (it.hasNext()) {
                    if (bufQlcJsTree.length() > 0) {
                        bufQlcJsTree.append(",");
                    }
                    bufQlcJsTree.append("[");

                    QueryListClass qc = (QueryListClass) tp.get(it.next());

                    if (check.equals("")) {
                        check = "," + qc.getParentId() + ",";
                    } else {
                        if (check.indexOf("," + qc.getParentId() + ",") == -1) {
                            check += (qc.getParentId() + ",");
                        }
                    }
                    bufQlcJsTree.append(qc.getId() + ",");
                    // The parent is looked up in the map as its decimal string; a parent that is
                    // not itself a listed category is written as "0", hanging the node under the
                    // root. Example: class 7 whose parent 3 is absent gives [7,"0","A"], and class
                    // 9 with parent 7 gives [9,"7","B"].
                    if (tp.containsKey(qc.getParentId() + "")) {
                        bufQlcJsTree.append("\"" + qc.getParentId() + "\",");
                    } else {
                        bufQlcJsTree.append("\"0\",");
                    }

                    bufQlcJsTree.append("\"" + StringTools.toJavaScript(qc.getName()) + "\"");
                    bufQlcJsTree.append("]");
                }
            }

            if (bufQlcJsTree.length() > 0) {
                // Wraps the entries into one outer array, e.g. [[0,-1,<root
                // label>],[7,"0","A"],[9,"7","B"]]; because of the root entry this wrap always
                // happens.
                bufQlcJsTree.insert(0, "[").append("]");
            }

            request.setAttribute("orgTree", bufQlcJsTree.toString());
            request.setAttribute("check", check);
        } else {
            request.setAttribute("message", "获取查询列表ID参数不成功");
            next = "Message.view";
        }

        return next;
    }

    /**
     * 修改列表
     *
     * @param conn    数据库连接
     * @param request HttpServletRequest对象
     * @return view 结果页面
     */
    private String modifyQueryList(Connection conn, HttpServletRequest request) {
        // Returns the message view on every path; success is signalled through the javascript
        // attribute instead of a message.
        String next = "Message.view";
        QueryList queryList = new QueryList();
        String classId = "";
        try {
            classId = request.getParameter("classId");

            if (classId != null) {
                // Parse errors in id, classId, style, pageSize or isShowSequence all land in the
                // catch below and are reported as a modification failure.
                queryList.setId(Integer.parseInt(request.getParameter("id"), 10));
                queryList.setClassId(Integer.parseInt(classId, 10));
                queryList.setListName(StringTools.ifNull(request.getParameter("ListName")));
                queryList.setMemo(StringTools.ifNull(request.getParameter("memo")));
                queryList.setStyleSheet(StringTools.ifNull(request.getParameter("styleSheet")));
                queryList.setSortFields(StringTools.ifNull(request.getParameter("sortFields")));
                // style has no blank check like the optional fields, so a value that does not
                // parse as an integer fails the whole update.
                queryList.setStyle(Integer.parseInt(StringTools.ifNull(request.getParameter("style")), 10));
                queryList.setAttachHtml(request.getParameter("attachHtml"));
                // A blank pageSize is stored as 0 here, whereas addQueryList leaves pageSize
                // untouched when blank.
                if (!StringTools.isBlankStr(request.getParameter("pageSize"))) {
                    queryList.setPageSize(Integer.parseInt(request.getParameter("pageSize"), 10));
                } else {
                    queryList.setPageSize(0);
                }

                // When isShowTitleName is blank, the QueryList keeps whatever value it was
                // constructed with.
                if (!StringTools.isBlankStr(request.getParameter("isShowTitleName"))) {
                    queryList.setIsShowTitleName(Integer.parseInt(request.getParameter("isShowTitleName"), 10));
                }

                if (!StringTools.isBlankStr(request.getParameter("isShowSequence"))) {
                    queryList.setShowSequence(Integer.parseInt(request.getParameter("isShowSequence"), 10));
                } else {
                    queryList.setShowSequence(0);
                }

                // paginationId is set only when it is an integer; any other value is ignored
                // rather than treated as an error.
                if (StringTools.isInteger(request.getParameter("paginationId"))) {
                    queryList.setPaginationId(Integer.parseInt(request.getParameter("paginationId"), 10));
                }

                QueryListManager qlm = QueryListManager.getInstance();
                qlm.setConnection(conn);

                // The manager signals failure with -1; any other value counts as success.
                if (qlm.updateQueryList(queryList) == -1) {
                    request.setAttribute("message", "修改失败");
                } else {
                    // On success the script refreshes the page that opened the dialog and then
                    // closes the dialog.
                    request.setAttribute("javascript", "top.DIALOG_WIN._caller.refresh();top.DIALOG_WIN.close();");
                }
            } else {
                request.setAttribute("message", "查询列表分类ID获取失败，请重新登录");
            }
        } catch (Exception ex) {
            request.setAttribute("message", "修改失败");
            ex.printStackTrace();
        }

        return next;
    }

    /**
     * 新增列表中，显示关联的组织架构等相关信息
     *
     * @param conn    数据库连接
     * @param request HttpServletRequest对象
     * @return String 结果页面
     */
    private String showAddQueryList(Connection conn, HttpServletRequest request) {
        // Requires classId; the tree is built as in showModifyQueryList, and classId is passed on
        // so the form can preset the category.
        String next = "AddQueryList.view";
        String classId = request.getParameter("classId");
        StringBuffer bufQlcJsTree = new StringBuffer();

        if (classId != null && !"".equals(classId)) {
            QueryListManager qlm = QueryListManager.getInstance();
            qlm.setConnection(conn);
            TreeMap tp = qlm.getAllQueryListClass();

            String check = "";
            bufQlcJsTree.append("[");
            bufQlcJsTree.append("0,");
            bufQlcJsTree.append("-1,");
            bufQlcJsTree.append("\"" + rootOrganizeName + "\"");
            bufQlcJsTree.append("]");

            if (tp != null && tp.size() > 0) {
                Set set = tp.keySet();
                Iterator it = set.iterator();
                while (it.hasNext()) {
                    if (bufQlcJsTree.length() > 0) {
                        bufQlcJsTree.append(",");
                    }
                    bufQlcJsTree.append("[");

                    QueryListClass qc = (QueryListClass) tp.get(it.next());

                    if (check.equals("")) {
                        check = "," + qc.getParentId() + ",";
                    } else {
                        if (check.indexOf("," + qc.getParentId() + ",") == -1)
                            check += (qc.getParentId() + ",");
                    }
                    bufQlcJsTree.append(qc.getId() + ",");
                    if (tp.containsKey(qc.getParentId() + "")) {
                        bufQlcJsTree.append("\"" + qc.getParentId() + "\",");
                    } else {
                        bufQlcJsTree.append("\"0\",");
                    }

                    bufQlcJsTree.append("\"" + StringTools.toJavaScript(qc.getName()) + "\"");
                    bufQlcJsTree.append("]");
                }
            }

            if (bufQlcJsTree.length() > 0) {
                bufQlcJsTree.insert(0, "[").append("]");
            }

            request.setAttribute("orgTree", bufQlcJsTree.toString());
            request.setAttribute("check", check);
            request.setAttribute("classId", classId);
        } else {
            request.setAttribute("message", "获取查询列表分类ID参数不成功");
            next = "Message.view";
        }

        return next;
    }

    /**
     * 新增列表
     *
     * @param conn    数据库连接
     * @param request HttpServletRequest对象
     * @return view
     */
    private String addQueryList(Connection conn, HttpServletRequest request) {
        // Reads the same fields as modifyQueryList except id, reports failure on a -1 from the
        // manager, and returns the message view in every case.
        String next = "Message.view";
        QueryList queryList = new QueryList();
        String classId = "";
        try {
            classId = request.getParameter("classId");
            if (classId != null) {
                queryList.setClassId(Integer.parseInt(classId, 10));
                queryList.setListName(StringTools.ifNull(request.getParameter("ListName")));
                queryList.setStyleSheet(StringTools.ifNull(request.getParameter("styleSheet")));
                queryList.setMemo(StringTools.ifNull(request.getParameter("memo")));
                queryList.setSortFields(StringTools.ifNull(request.getParameter("sortFields")));
                queryList.setStyle(Integer.parseInt(StringTools.ifNull(request.getParameter("style")), 10));
                queryList.setAttachHtml(request.getParameter("attachHtml"));

                if (!StringTools.isBlankStr(request.getParameter("isShowTitleName"))) {
                    queryList.setIsShowTitleName(Integer.parseInt(request.getParameter("isShowTitleName"), 10));
                }

                if (!StringTools.isBlankStr(request.getParameter("isShowSequence"))) {
                    queryList.setShowSequence(Integer.parseInt(request.getParameter("isShowSequence"), 10));
                } else {
                    queryList.setShowSequence(0);
                }

                // Unlike modifyQueryList, a blank pageSize is not forced to 0.
                if (!StringTools.isBlankStr(request.getParameter("pageSize"))) {
                    queryList.setPageSize(Integer.parseInt(request.getParameter("pageSize"), 10));
                }

                if (StringTools.isInteger(request.getParameter("paginationId"))) {
                    queryList.setPaginationId(Integer.parseInt(request.getParameter("paginationId"), 10));
                }

                QueryListManager qlm = QueryListManager.getInstance();
                qlm.setConnection(conn);
                if (qlm.addQueryList(queryList) == -1) {
                    request.setAttribute("message", "新增失败");
                } else {
                    request.setAttribute("javascript", "top.DIALOG_WIN._caller.refresh();top.DIALOG_WIN.close();");
                }
            } else {
                request.setAttribute("message", "查询列表分类ID获取失败");
            }
        } catch (Exception ex) {
            request.setAttribute("message", "新增失败");
            ex.printStackTrace();
        }

        return next;
    }

    /**
     * 获取指定分类下的查询列表
     *
     * @param conn    数据库连接
     * @param request HttpServletRequest对象
     * @param classId 查询列表分类ID
     * @return 查询列表数组，出错时为null
     */
    private QueryList[] getListRight(Connection conn, HttpServletRequest request,
                                     String classId) {
        // Returns null when classId is not numeric or the manager throws; the error is only
        // printed.
        QueryList[] qls = null;

        try {
            QueryListManager qlm = QueryListManager.getInstance();
            qlm.setConnection(conn);

            qls = qlm.searchOneClassQueryList(Integer.parseInt(classId));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return qls;
    }

    /**
     * 获取查询列表分类的主树结构
     *
     * @param conn    数据库连接
     * @param request HttpServletRequest对象
     * @return view 结果页面
     */
    private String getQueryListMain(Connection conn, HttpServletRequest request) {
        // Builds the same category tree as showModifyQueryList without needing any parameter, and
        // can additionally preselect a list.
        String next = "QueryListManage.view";

        StringBuffer bufQlcJsTree = new StringBuffer();

        try {
            QueryListManager qlm = QueryListManager.getInstance();
            qlm.setConnection(conn);
            TreeMap tp = qlm.getAllQueryListClass();

            String classId = null;
            String check = "";
            bufQlcJsTree.append("[");
            bufQlcJsTree.append("0,");
            bufQlcJsTree.append("-1,");
            bufQlcJsTree.append("\"" + rootOrganizeName + "\"");
            bufQlcJsTree.append("]");

            if (tp != null && tp.size() > 0) {
                Set set = tp.keySet();
                Iterator it = set.iterator();

                while (it.hasNext()) {
                    if (bufQlcJsTree.length() > 0) {
                        bufQlcJsTree.append(",");
                    }
                    bufQlcJsTree.append("[");

                    QueryListClass qc = (QueryListClass) tp.get(it.next());
                    if (check.equals("")) {
                        check = "," + qc.getParentId() + ",";
                    } else {
                        if (check.indexOf("," + qc.getParentId() + ",") == -1) {
                            check += (qc.getParentId() + ",");
                        }
                    }
                    bufQlcJsTree.append(qc.getId() + ",");
                    if (tp.containsKey(qc.getParentId() + "")) {
                        bufQlcJsTree.append("\"" + qc.getParentId() + "\",");
                    } else {
                        bufQlcJsTree.append("\"0\",");
                    }

                    bufQlcJsTree.append("\"" + StringTools.toJavaScript(qc.getName()) + "\"");
                    bufQlcJsTree.append("]");
                }
            }

            if (bufQlcJsTree.length() > 0) {
                bufQlcJsTree.insert(0, "[").append("]");
            }

            request.setAttribute("orgTree", bufQlcJsTree.toString());
            request.setAttribute("check", check);

            // A supplied temp_Id is resolved to its class and list so the page can open with that
            // list selected; a non-numeric value stays -1 and skips the lookup.
            if (request.getParameter("temp_Id") != null) {
                int temp_Id = -1;
                try { 
					temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
				} catch (Exception e) {  }
                if (temp_Id != -1) {
                    // param[0] is stored as id and param[1] as classId; a null result leaves both
                    // unset.
                    String[] param = qlm.getClassIdAndListId(temp_Id);
                    if (param != null) {
                        request.setAttribute("id", param[0]);
                        request.setAttribute("classId", param[1]);
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure while loading the tree, including one from getAllQueryListClass,
            // replaces the view with the error page.
            request.setAttribute("message", "获取查询列表分类信息不成功");
            next = "Message.view";
            ex.printStackTrace();
        }

        return next;
    }

    /**
     * 显示查询列表分类的主树结构
     *
     * @param conn    数据库连接
     * @param request HttpServletRequest对象
     * @return view 结果页面
     */
    private String showQueryListMain(Connection conn, HttpServletRequest request) {
        // Same tree data as the management page, shown through the selection view; the error view
        // passes through unchanged.
        String next = getQueryListMain(conn, request);
        if (!next.equalsIgnoreCase("Message.view")) {
            next = "SelectQueryList.view";
        }
        return next;
    }

    /**
     * 复制查询列表
     *
     * @param conn    数据库连接
     * @param request HttpServletRequest对象
     * @return view 复制结果页面
     */
    private String copyQuerylistFromSelected(Connection conn, HttpServletRequest request) {
        String classId = request.getParameter("classId");
        String ids = request.getParameter("id");
        String next = null;
        // Both classId and the id parameter are required.
        if (StringTools.isBlankStr(classId) || StringTools.isBlankStr(ids)) {
            request.setAttribute("message", "参数传入错误");
            next = "Message.view";
        } else {
            QueryListManager qlm = QueryListManager.getInstance();
            qlm.setConnection(conn);
            // The local manager is passed as both target and source, so lists are copied within
            // the local database into the given category; the last argument is the flag
            // importQuerylist passes as isKeepId, here false.
            int stateCode = qlm.copyQueryList(ids, Integer.parseInt(classId), qlm, false);
            if (stateCode == -1) {
                request.setAttribute("message", "复制查询列表失败");
                next = "Message.view";
            } else {
                // On success the next step is the list action for the target category rather than
                // a view name.
                next = "ListQueryList.pfm?classId=" + classId;
            }
        }
        return next;
    }

    /**
     * 导入指定的查询列表
     *
     * @param conn        数据库连接
     * @param request     HttpServletRequest对象
     * @param application ServletContext对象，用于定位配置文件目录
     * @return view 导入结果页面
     */
    private String importQuerylist(Connection conn, HttpServletRequest request, ServletContext application) {
        // Returns the message view on every path, with message and back_url describing the
        // outcome.
        String next = "Message.view";
        String fileName = request.getParameter("fileName");//配置文件
        String ids = request.getParameter("id");
        int method = 0;
        int classId = -1;
        Configuration conf = null;
        Connection _conn = null;
        // ids is required; classId may be absent, in which case -1 is passed to copyQueryList and
        // used in back_url.
        if (StringTools.isBlankStr(ids)) {
            request.setAttribute("message", "参数传入错误");
            return next;
        }

        if (StringTools.isInteger(request.getParameter("importMethod"))) {
            method = Integer.parseInt(request.getParameter("importMethod"));
        }

        // Bit 0 of importMethod selects keeping the source ids: importMethod=3 gives 3 & 1 = 1, so
        // isKeepId is true, while 2 gives false. A missing or non-integer value leaves method at
        // 0.
        boolean isKeepId = (method & 0x01) == 0x01;

        String path = application.getRealPath("/WEB-INF");
        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }

        if (!StringTools.isBlankStr(request.getParameter("classId"))) {
            classId = Integer.parseInt(request.getParameter("classId"));
        }

        try {
            // Autocommit is switched off first so the delete and copy below commit or roll back
            // together; finally switches it back on whatever the outcome.
            ConnectionManager.setAutoCommit(conn, false);
            // The source database is described by fileName inside WEB-INF; _conn and _qlm read
            // from it while qlm writes through the local connection.
            conf = Configuration.getConfigFromFile(resolveConfigFile(path, fileName));
            _conn = ConnectionManager.getInstance().getConnection(conf);
            QueryListManager _qlm = QueryListManager.getInstance(conf.getDb_Type());
            _qlm.setConnection(_conn);

            QueryListManager qlm = QueryListManager.getInstance();
            // The local manager is tagged with an MD5 digest of the source URL followed by the
            // source user name before it is bound to the local connection.
            qlm.setImportSource(new MD5().getMD5ofStr(conf.getDB_Url() + conf.getDb_User()));
            qlm.setConnection(conn);

            int stateCode = 0;

            // Keeping ids means the local lists with those ids are deleted first; a -1 from the
            // delete rolls back and returns before any copy is attempted.
            if (isKeepId) {
                stateCode = qlm.deleteQueryList(ids);
                if (stateCode == -1) {
                    ConnectionManager.rollback(conn);
                    request.setAttribute("message", "数据导入时删除对应查询列表失败");
                    request.setAttribute("back_url", "ListQueryList.pfm?classId=" + classId);
                    return next;
                }
            }

            // Copies the selected lists from the source manager into category classId of the local
            // database.
            stateCode = qlm.copyQueryList(ids, classId, _qlm, isKeepId);
            if (stateCode == -1) {
                ConnectionManager.rollback(conn);
                request.setAttribute("message", "查询列表导入失败");
            } else {
                request.setAttribute("message", "成功导入指定的查询列表");
            }
            ConnectionManager.commit(conn);
            request.setAttribute("back_url", "ListQueryList.pfm?classId=" + classId);

        } catch (Exception ex) {
            // Any exception, including an unreadable configuration file or a path rejected by
            // resolveConfigFile, rolls back local changes and shows the exception message.
            ConnectionManager.rollback(conn);
            ex.printStackTrace();
            request.setAttribute("message", "模板导入失败<br>" + ex.getMessage());
            request.setAttribute("back_url", "ListQueryList.pfm?classId=" + classId);
            return next;
        } finally {
            // Only the source connection is closed here; the local one is closed by perform.
            ConnectionManager.close(_conn);
            ConnectionManager.setAutoCommit(conn, true);
        }
        return next;
    }

    /**
     * 导入对象的查询列表分类主树结构
     *
     * @param request     HttpServletRequest对象
     * @param application ServletContext对象，用于定位配置文件目录
     * @return view 显示结果页面
     */
    private String getImportQueryListClass(HttpServletRequest request, ServletContext application) {
        // Builds the category tree of the source database named by fileName, in the same format as
        // the local tree, so the user can pick lists to import.
        String next = "ShowQueryListClass.view";
        StringBuffer bufQlcJsTree = new StringBuffer();

        String fileName = request.getParameter("fileName");//配置文件

        Configuration conf = null;
        Connection _conn = null;

        String path = application.getRealPath("/WEB-INF");
        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }

        try {
            conf = Configuration.getConfigFromFile(resolveConfigFile(path, fileName));
            _conn = ConnectionManager.getInstance().getConnection(conf);
            QueryListManager qlm = QueryListManager.getInstance(conf.getDb_Type());
            qlm.setConnection(_conn);

            TreeMap tp = qlm.getAllQueryListClass();

            String check = "";
            bufQlcJsTree.append("[");
            bufQlcJsTree.append("0,");
            bufQlcJsTree.append("-1,");
            bufQlcJsTree.append("\"" + rootOrganizeName + "\"");
            bufQlcJsTree.append("]");

            if (tp != null && tp.size() > 0) {
                Set set = tp.keySet();
                Iterator it = set.iterator();
                while (it.hasNext()) {
                    if (bufQlcJsTree.length() > 0) {
                        bufQlcJsTree.append(",");
                    }
                    bufQlcJsTree.append("[");

                    QueryListClass qc = (QueryListClass) tp.get(it.next());

                    if (check.equals("")) {
                        check = "," + qc.getParentId() + ",";
                    } else {
                        if (check.indexOf("," + qc.getParentId() + ",") == -1) {
                            check += (qc.getParentId() + ",");
                        }
                    }
                    bufQlcJsTree.append(qc.getId() + ",");
                    if (tp.containsKey(qc.getParentId() + "")) {
                        bufQlcJsTree.append("\"" + qc.getParentId() + "\",");
                    } else {
                        bufQlcJsTree.append("\"0\",");
                    }

                    bufQlcJsTree.append("\"" + StringTools.toJavaScript(qc.getName()) + "\"");
                    bufQlcJsTree.append("]");
                }
            }

            if (bufQlcJsTree.length() > 0) {
                bufQlcJsTree.insert(0, "[").append("]");
            }

            request.setAttribute("orgTree", bufQlcJsTree.toString());

            request.setAttribute("check", check);
            // fileName is passed back so that follow-up requests read from the same source.
            request.setAttribute("fileName", fileName);
        } catch (Exception ex) {
            // A null _conn means the failure came before or during connecting, for example a
            // missing configuration file or a rejected path, so it is reported as a connection
            // failure.
            if (_conn == null) {
                request.setAttribute("message", "数据库连接失败");
            } else {
                request.setAttribute("message", "获取查询列表分类信息不成功");
            }
            next = "Message.view";
            ex.printStackTrace();
            return next;
        } finally {
            ConnectionManager.close(_conn);
        }

        return next;
    }

    /**
     * 列出指定分类下面的所有查询列表
     *
     * @param request     HttpServletRequest对象
     * @param application ServletContext对象，用于定位配置文件目录
     * @return view 结果页面
     */
    private String listImportQueryList(HttpServletRequest request, ServletContext application) {
        // Lists the query lists of one category in the source database named by fileName; classId
        // is required.
        String next = "ListImpQueryListItem.view";

        String fileName = request.getParameter("fileName");
        String classId = request.getParameter("classId");
        Configuration conf = null;
        Connection _conn = null;

        String path = application.getRealPath("/WEB-INF");
        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }

        if (classId != null && !"".equals(classId)) {
            try {
                conf = Configuration.getConfigFromFile(resolveConfigFile(path, fileName));
                _conn = ConnectionManager.getInstance().getConnection(conf);
                QueryList[] qls = null;

                QueryListManager qlm = QueryListManager.getInstance(conf.getDb_Type());
                qlm.setConnection(_conn);
                // A non-numeric classId throws here and ends in the error view with the exception
                // message.
                qls = qlm.searchOneClassQueryList(Integer.parseInt(classId));
                request.setAttribute("qls", qls);
            } catch (Exception ex) {
                request.setAttribute("message", "读取查询列表失败<br>" + ex.getMessage());
                next = "Message.view";
                return next;
            } finally {
                // Closes the source connection both on success and on the early error return.
                ConnectionManager.close(_conn);
            }
        } else {
            String message = "查询列表分类ID获取不正常，请重新操作！";
            request.setAttribute("message", message);
            next = "Message.view";
        }

        return next;
    }

    /**
     * Joins fileName onto path, which every caller ends with a separator, and throws IOException
     * when the canonical result is not inside the canonical path. From WEB-INF, "../web.xml"
     * resolves outside and is refused, while "conf/a.xml" is accepted. On success the joined,
     * non-canonical string is returned.
     */
    private static String resolveConfigFile(String path, String fileName) throws IOException {
        File base = new File(path).getCanonicalFile();
        File target = new File(path + fileName).getCanonicalFile();
        // Path.startsWith compares whole name elements, so a sibling directory such as WEB-INF2
        // does not count as being inside WEB-INF.
        if (!target.toPath().startsWith(base.toPath())) {
            throw new IOException("配置文件路径不正确: " + fileName);
        }
        return path + fileName;
    }

    /**
     * Evicts a query list and every template related to it from ObjectCache, then returns the
     * message view with no message set.
     */
    private String refreshQueryListFromCache(Connection conn, HttpServletRequest request) {
        String next = "Message.view";
        String listId = request.getParameter("listId");//查询列表ID
        int[] tempId = null;//模板id
        QueryListManager qlm = QueryListManager.getInstance();
        qlm.setConnection(conn);
        // When no template ids come back (null), only the list itself is evicted.
        tempId = qlm.getRelateListTempId(listId);
        if (tempId != null) {
            for (int i = 0; i < tempId.length; i++) {
                ObjectCache.getInstance().removeListObject(new Integer(tempId[i]));//删除与查询列表关联的所有模板
            }
        }
        // Integer.valueOf throws NumberFormatException for a non-numeric listId, which perform
        // turns into the generic error page.
        ObjectCache.getInstance().removeListObject1(Integer.valueOf(listId));//将查询列表从缓存中删除

        return next;
    }
}
