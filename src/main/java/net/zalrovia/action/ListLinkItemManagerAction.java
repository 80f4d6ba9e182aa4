/*
 * Handles the super-administrator pages that list, add, edit and delete the link items attached to
 * one field of a query list, plus a lookup of that list's parameter fields. perform checks the
 * session operator and picks a handler by the action name, ignoring case. It opens one connection
 * for that handler and closes it in finally. Each handler reads its ids from request parameters,
 * hands the connection to a QueryListManager or TableManager instance and returns the name of the
 * view to render. Outcomes and errors go back as request attributes such as message, back_url,
 * javascript and lis.
 */
package net.zalrovia.action;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zalrovia.eo.ListLinkItem;
import net.zalrovia.manager.QueryListManager;
import net.zalrovia.manager.TableManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.StringTools;

/**
 * 查询组合框选项链接设置
 */
public class ListLinkItemManagerAction extends Action {

    /**
        * 根据请求的动作名分发查询列表项链接的各项操作
        */
    @Override
    public String perform(ServletContext application, 
            HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        // next stays null if the action name matches none of the branches, and perform then
        // returns null; the catch block also treats a null next as a sign that no handler had
        // chosen a view yet.
        String next = null;
        String actionName = getName();
        HttpSession session = request.getSession();
        Operator opt = (Operator) session.getAttribute("user_Info");
        Connection c_conn = null;

        try {
            // Every action here needs a logged-in super administrator. Any other operator,
            // including a missing session user, gets the no-permission message, and no connection
            // is opened.
            if (opt != null && opt.isSuperAdminUser()) {
                if (actionName.equalsIgnoreCase("GetAddListLinkItem.pfm")) {
                    // Each branch opens its own connection just before the handler that needs it,
                    // so the single close in finally covers whichever branch ran.
                    c_conn = ConnectionManager.getInstance().getConnection();

                    next = showAddListLinkItem(c_conn, request);
                } else if (actionName.equalsIgnoreCase("AddListLinkItem.pfm")) {
                    c_conn = ConnectionManager.getInstance().getConnection();

                    next = addListLinkItem(c_conn, request);
                } else if (actionName.equalsIgnoreCase("GetModifyListLinkItem.pfm")) {
                    c_conn = ConnectionManager.getInstance().getConnection();

                    next = showModifyListLinkItem(c_conn, request);
                } else if (actionName.equalsIgnoreCase("ModifyListLinkItem.pfm")) {
                    c_conn = ConnectionManager.getInstance().getConnection();

                    next = modifyListLinkItem(c_conn, request);
                } else if (actionName.equalsIgnoreCase("DelListLinkItem.pfm")) {
                    c_conn = ConnectionManager.getInstance().getConnection();

                    next = delListLinkItem(c_conn, request);
                } else if (actionName.equalsIgnoreCase("ListListLinkItem.pfm")) {
                    // The view is chosen before the connection is fetched. If getConnection
                    // throws, next is already non-null, so the catch keeps this view without
                    // setting an error message.
                    next = "ListListLinkItem.view";

                    c_conn = ConnectionManager.getInstance().getConnection();

                    ListLinkItem[] lis = null;
                    String listId = request.getParameter("listId");
                    String classId = request.getParameter("classId");
                    String listFieldId = request.getParameter("listFieldId");

                    // All three ids must be present and non-empty, although only listId and
                    // listFieldId are used for the lookup; classId is only echoed back to the
                    // view.
                    if (listId != null && !"".equals(listId) && classId != null && !"".equals(classId) && listFieldId != null && !"".equals(listFieldId)) {
                        lis = getListRight(c_conn, request, listId, listFieldId);
                        // getListRight returns null and sets message only when its lookup throws.
                        // A null result without a message keeps the list view with a null lis.
                        if (lis == null && request.getAttribute("message") != null) {
                            next = "Message.view";
                        }
                        request.setAttribute("lis", lis);
                        request.setAttribute("listId", listId);
                        request.setAttribute("classId", classId);
                        request.setAttribute("listFieldId", listFieldId);
                    } else {
                        String message = "查询列表ID获取不正常，请重新登录操作！";
                        request.setAttribute("message", message);
                        next = "Message.view";
                    }
                } else if (actionName.equalsIgnoreCase("ListParameterField.pfm")) {
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = getListParameterField(c_conn, request);
                }
            } else {
                String message = "当前用户没有此操作权限！";
                request.setAttribute("message", message);
                next = "Message.view";
            }
        } catch (Exception ex) {
            // Exceptions that escape a handler arrive here while next is still null. One example
            // is a NumberFormatException from Integer.parseInt in showModifyListLinkItem. The
            // generic failure view is then shown with the exception text passed through
            // StringTools.toHtmlElementValue.
            if (next == null) {
                next = "Message.view";
                request.setAttribute("message", "操作失败<br>" + StringTools.toHtmlElementValue(ex.getMessage()));
            }

            ex.printStackTrace();
        } finally {
            ConnectionManager.close(c_conn);
        }

        return next;
    }

    /**
        * 删除查询列表项链接
        * @param conn Connection
        * @param request HttpServletRequest
        * @return String
        */
    private String delListLinkItem(Connection conn, HttpServletRequest request) {
        // The method always returns Message.view. On success a javascript attribute sends the
        // browser back to the list; on failure a message is set.
        String next = "Message.view";
        String listId = "";
        String classId = "";
        String listFieldId = "";
        String linkId = "";

        try {
            listId = request.getParameter("listId");
            classId = request.getParameter("classId");
            listFieldId = request.getParameter("listFieldId");
            linkId = request.getParameter("linkId");

            QueryListManager qlm = QueryListManager.getInstance();
            qlm.setConnection(conn);

            // classId is not required here. If listId, listFieldId or linkId is missing or empty,
            // neither javascript nor message is set, and only back_url is filled in below.
            if (listId != null && !"".equals(listId) && listFieldId != null && !"".equals(listFieldId) && linkId != null && !"".equals(linkId)) {
                // deleteListLinkItem must return 0 for success. The redirect URL encodes each id,
                // so a classId of "a b" becomes "a+b".
                if (qlm.deleteListLinkItem(listId, listFieldId, linkId) == 0) {
                    request.setAttribute("javascript", "location='ListListLinkItem.pfm?listId=" + encodeParam(listId) + "&classId=" + encodeParam(classId) + "&listFieldId=" + encodeParam(listFieldId) + "'");
                } else {
                    request.setAttribute("message", "删除失败");
                }
            }

            // back_url is built from the raw parameter values without encodeParam, and a null
            // parameter appears in it as the text null.
            request.setAttribute("back_url", "ListListLinkItem.pfm?listId=" + listId + "&classId=" + classId + "&listFieldId=" + listFieldId);
        } catch (Exception ex) {
            request.setAttribute("message", "删除失败");
            ex.printStackTrace();

            request.setAttribute("back_url", "ListListLinkItem.pfm?listId=" + listId + "&classId=" + classId + "&listFieldId=" + listFieldId);
        }

        return next;
    }

    /**
        * 显示修改查询列表项链接
        * @param conn Connection
        * @param request HttpServletRequest
        * @return String
        */
    private String showModifyListLinkItem(Connection conn, 
            HttpServletRequest request) {
        String next = "ModifyListLinkItem.view";

        String listId = request.getParameter("listId");
        String classId = request.getParameter("classId");
        String listFieldId = request.getParameter("listFieldId");
        String linkId = request.getParameter("linkId");

        // All three ids must be non-empty. They are then parsed with Integer.parseInt, and a
        // non-numeric value throws out of this method into perform's catch.
        if (listId != null && listFieldId != null && linkId != null && !"".equals(listId) && !"".equals(listFieldId) && !"".equals(linkId)) {
            //取查询列表项链接
            QueryListManager qlm = QueryListManager.getInstance();
            qlm.setConnection(conn);

            ListLinkItem linkItem = qlm.getListLinkItemByKey(Integer.parseInt(listId), Integer.parseInt(listFieldId), Integer.parseInt(linkId));

            if (linkItem != null) {
                // The referenced field is checked only when fieldId is positive. A missing field
                // adds a warning message, but the edit view is still returned; a failure in the
                // lookup itself is printed and ignored.
                if (linkItem.getFieldId() > 0) {
                    TableManager tm = TableManager.getInstance();
                    tm.setConnection(conn);

                    try {
                        if (tm.getFieldsById(linkItem.getFieldId()) == null) {
                            request.setAttribute("message", "当前链接参数引用的字段错误，请重新设置保存");
                        }
                    } catch (Exception ex1) {
                        ex1.printStackTrace();
                    }
                }

                request.setAttribute("linkItem", linkItem);
                request.setAttribute("classId", classId);
            } else {
                request.setAttribute("message", "获取查询列表项链接不成功");
                // back_url points to the list page for the same list and list field.
                request.setAttribute("back_url", "ListListLinkItem.pfm?listId=" + listId + "&classId=" + classId + "&listFieldId=" + listFieldId);
                next = "Message.view";
            }
        } else {
            request.setAttribute("message", "获取查询列表ID参数不成功");
            next = "Message.view";
        }

        return next;
    }

    /**
        * 修改查询列表项链接
        * @param conn Connection
        * @param request HttpServletRequest
        * @return String
        */
    private String modifyListLinkItem(Connection conn, HttpServletRequest request) {
        // Like addListLinkItem, this always returns Message.view and reports success through a
        // javascript attribute that calls parent.refresh().
        String next = "Message.view";
        ListLinkItem listLinkItem = new ListLinkItem();
        String listId = "";
        String classId = "";
        String listFieldId = "";
        String linkId = "";

        try {
            listFieldId = request.getParameter("listFieldId");
            listId = request.getParameter("listId");
            classId = request.getParameter("classId");
            linkId = request.getParameter("linkId");

            // Only listFieldId is null-checked. A null or non-numeric listId, linkId, fieldId or
            // paraType makes Integer.parseInt throw NumberFormatException, which the catch turns
            // into the 修改失败 message plus a back_url.
            if (listFieldId != null) {
                listLinkItem.setListId(Integer.parseInt(request.getParameter("listId"), 10));
                listLinkItem.setListFieldId(Integer.parseInt(listFieldId, 10));
                listLinkItem.setLinkId(Integer.parseInt(linkId, 10));
                listLinkItem.setFieldId(Integer.parseInt(request.getParameter("fieldId")));
                listLinkItem.setFieldAlias(StringTools.ifNull(request.getParameter("fieldAlias")));
                listLinkItem.setListParamName(StringTools.ifNull(request.getParameter("listParamName")));
                listLinkItem.setParaType(Integer.parseInt(request.getParameter("paraType")));

                //修改查询列表项链接
                QueryListManager qlm = QueryListManager.getInstance();
                qlm.setConnection(conn);

                // Only -1 from updateListLinkItem counts as failure; any other value is taken as
                // success.
                if (qlm.updateListLinkItem(listLinkItem) == -1) {
                    request.setAttribute("message", "修改失败");
                } else {
                    request.setAttribute("javascript", "parent.refresh();");
                }
            } else {
                request.setAttribute("message", "查询列表ID获取失败，请重新登录");
            }
        } catch (Exception ex1) {
            request.setAttribute("message", "修改失败");
            ex1.printStackTrace();

            request.setAttribute("back_url", "ListListLinkItem.pfm?listId=" + listId + "&classId=" + classId + "&listFieldId=" + listFieldId);
        }

        return next;
    }

    /**
        * 显示新增查询列表项链接
        */
    private String showAddListLinkItem(Connection conn, 
            HttpServletRequest request) {
        String next = "AddListLinkItem.view";

        String listId = request.getParameter("listId");
        String classId = request.getParameter("classId");
        String listFieldId = request.getParameter("listFieldId");

        // Only listId and listFieldId are required. The ids, including classId even when it is
        // null, are stored as request attributes for AddListLinkItem.view.
        if (listId != null && !"".equals(listId) && listFieldId != null && !"".equals(listFieldId)) {
            QueryListManager qlm = QueryListManager.getInstance();
            qlm.setConnection(conn);

            request.setAttribute("listId", listId);
            request.setAttribute("classId", classId);
            request.setAttribute("listFieldId", listFieldId);
        } else {
            request.setAttribute("message", "获取查询列表ID参数不成功");
            next = "Message.view";
        }

        return next;
    }

    /**
        * 增加查询列表项链接
        * @param conn Connection
        * @param request HttpServletRequest
        * @return String
        */
    private String addListLinkItem(Connection conn, HttpServletRequest request) {
        // Always returns Message.view, with the outcome carried by message or javascript. Unlike
        // the modify and delete handlers, this one sets no back_url.
        String next = "Message.view";
        ListLinkItem listLinkItem = new ListLinkItem();
        String listId = "";
        String classId = "";
        String listFieldId = "";

        try {
            listId = request.getParameter("listId");
            listFieldId = request.getParameter("listFieldId");
            classId = request.getParameter("classId");

            // fieldId and paraType are not checked here. If either is missing or non-numeric, a
            // NumberFormatException is thrown and caught below as 新增失败.
            if (listFieldId != null && listId != null) {
                listLinkItem.setListId(Integer.parseInt(request.getParameter("listId"), 10));
                listLinkItem.setListFieldId(Integer.parseInt(listFieldId, 10));
                listLinkItem.setFieldId(Integer.parseInt(request.getParameter("fieldId")));
                listLinkItem.setFieldAlias(StringTools.ifNull(request.getParameter("fieldAlias")));
                listLinkItem.setListParamName(StringTools.ifNull(request.getParameter("listParamName")));
                listLinkItem.setParaType(Integer.parseInt(request.getParameter("paraType")));

                //增加查询列表项链接
                QueryListManager qlm = QueryListManager.getInstance();
                qlm.setConnection(conn);

                // Only -1 from addListLinkItem means failure; any other value is success.
                if (qlm.addListLinkItem(listLinkItem) == -1) {
                    request.setAttribute("message", "新增失败");
                } else {
                    request.setAttribute("javascript", "parent.refresh();");
                }
            } else {
                request.setAttribute("message", "查询列表ID获取失败，请重新登录");
            }
        } catch (Exception ex1) {
            request.setAttribute("message", "新增失败");
            ex1.printStackTrace();
        }

        return next;
    }

    /**
        * 取查询列表的参数字段
        */
    private String getListParameterField(Connection conn, 
            HttpServletRequest request) {
        String next = "ListParameterField.view";
        // The parameter names here are lowercase listid and listfieldid, unlike the camel-case
        // names the other handlers read. The raw strings are passed on without parsing.
        String listId = request.getParameter("listid");
        String listFieldId = request.getParameter("listfieldid");
        ArrayList list = null;

        // If the lookup throws, the exception is only printed: para is left unset and
        // ListParameterField.view is still returned.
        try {
            QueryListManager qlm = QueryListManager.getInstance();
            qlm.setConnection(conn);
            list = qlm.getListParameterField(listId, listFieldId);
            request.setAttribute("para", list);
        } catch (Exception ex1) {
            ex1.printStackTrace();
        }

        return next;
    }

    /**
        * get listlinkItem
        */
    private ListLinkItem[] getListRight(Connection conn, 
            HttpServletRequest request, String listId, String listFieldId) {
        // Returns null both when searchOneListLinkItems returns null and when it throws. Only the
        // thrown case sets message, which perform uses to tell the two apart.
        ListLinkItem[] lis = null;

        try {
            //取查询列表项链接
            QueryListManager qlm = QueryListManager.getInstance();
            qlm.setConnection(conn);

            lis = qlm.searchOneListLinkItems(Integer.parseInt(listId), Integer.parseInt(listFieldId));
        } catch (Exception ex1) {
            request.setAttribute("message", "获取查询列表项链接失败");
            ex1.printStackTrace();
        }

        return lis;
    }

    /**
     * String.valueOf turns a null argument into the text null before encoding. UTF-8 is a charset
     * every Java platform must support.
     */
    private static String encodeParam(String s) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(s), "UTF-8");
    }
}
