/*
 * Handles the administrator's pages for the columns ("list items") of a query list: adding,
 * editing, deleting, sorting, setting column widths and compiling per-column output scripts.
 * perform checks the session user and dispatches on the action name, either to a helper method or
 * to an inline branch. Each of these gets the single connection that perform opened and closes in
 * its finally block. The helpers read request parameters and call QueryListManager, plus
 * TableManager, PermissionWriterManager or the script parser where needed. They put their results
 * and messages on the request and return the name of the view to forward to. Only modifyListItem
 * turns off auto-commit, so that the item update and its right mappings commit or roll back
 * together.
 */
package net.zalrovia.action;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.gartania.call.eo.RightMappingBean;
import net.gartania.call.manager.PermissionWriterManager;
import net.gartania.engine.ListObject;
import net.gartania.engine.ResourceBuilder;
import net.gartania.engine.node.ListFieldParser;
import net.zalrovia.eo.ListItem;
import net.zalrovia.eo.dbtable.FieldDefine;
import net.zalrovia.manager.QueryListManager;
import net.zalrovia.manager.TableManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.GUID;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * The warnings are suppressed because the helpers cast elements taken from raw HashMap, ArrayList
 * and Map values, including those returned by the managers.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class ListItemManagerAction extends Action {
    // Returns the view name for the current action. If no branch matches the action name, it
    // returns null. If a branch throws, it returns whatever next held before the failure.
    @Override
    public String perform(ServletContext application, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        String next = null;
        // Every branch below compares this name ignoring case, so "modifylistitem.pfm" and
        // "ModifyListItem.pfm" reach the same code.
        String actionName = getName();

        HttpSession session = request.getSession();
        // The logged-in Operator is kept in the session under "user_Info". A null here means there
        // is no logged-in user in this session.
        Operator opt = (Operator) session.getAttribute("user_Info");

        // Declared outside the try so that the finally block can close it. It stays null for
        // unauthorised requests and for action names that match no branch.
        Connection c_conn = null;
        try {
            //认证
            if (opt == null) {
                // These two actions answer with DialogMessage.view from their own helpers, so the
                // session-timeout message is sent to the same dialog page. Every other action uses
                // Message.view.
                if (actionName.equalsIgnoreCase("SaveListFieldExpression.pfm") ||
                        actionName.equalsIgnoreCase("ModifyListItem.pfm")) {
                    next = "DialogMessage.view";
                } else {
                    next = "Message.view";
                }
                // The message tells the user the session may have timed out and asks them to log
                // in again.
                request.setAttribute("message", "系统可能超时，请重新登录访问");
                return next;
            }

            //认证,是否是超级管理员
            if ((opt == null) || !opt.isSuperAdminUser()) {
                String message = "当前用户没有此操作权限！";
                request.setAttribute("message", message);
                next = "Message.view";
            } else {
                // Each branch opens its connection just before using it, so an unmatched action
                // name never asks ConnectionManager for one.
                if (actionName.equalsIgnoreCase("GetAddListItem.pfm")) {
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = showAddListItem(c_conn, request);
                } else if (actionName.equalsIgnoreCase("AddListItem.pfm")) {
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = addListItem(c_conn, request);
                } else if (actionName.equalsIgnoreCase("GetModifyListItem.pfm")) {
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = showModifyListItem(c_conn, request);
                } else if (actionName.equalsIgnoreCase("ModifyListItem.pfm")) {
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = modifyListItem(c_conn, request);
                } else if (actionName.equalsIgnoreCase("DelListItem.pfm")) {
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = delListItem(c_conn, request);
                } else if (actionName.equalsIgnoreCase("ListListItem.pfm")) {
                    // The view is set first and is replaced by Message.view only when a required
                    // parameter is missing.
                    next = "ListListItem.view";
                    c_conn = ConnectionManager.getInstance().getConnection();
                    String listId = request.getParameter("listId");

                    String classId = request.getParameter("classId");
                    // This branch requires both listId and classId, while the sort and select
                    // branches need only listId. Both checks here set the same message.
                    if ((listId == null) || "".equals(listId)) {
                        String message = "查询列表ID获取不正常，请重新登录操作！";
                        request.setAttribute("message", message);
                        next = "Message.view";
                        return next;
                    } else if ((classId == null) || "".equals(classId)) {
                        String message = "查询列表ID获取不正常，请重新登录操作！";
                        request.setAttribute("message", message);
                        next = "Message.view";
                        return next;
                    }
                    // getListRight also puts the list's output-expression map on the request as
                    // "maps". Here lis is stored even when it is null.
                    ListItem[] lis = getListRight(c_conn, request, listId);
                    request.setAttribute("lis", lis);
                    request.setAttribute("listId", listId);
                    request.setAttribute("classId", classId);

                } else if (actionName.equalsIgnoreCase("GetSortListItem.pfm")) {
                    // classId is optional here and is used only to build the back link when the
                    // field lookup fails.
                    next = "SortListItem.view";
                    c_conn = ConnectionManager.getInstance().getConnection();
                    String listId = request.getParameter("listId");

                    String classId = request.getParameter("classId");
                    if ((listId == null) || "".equals(listId)) {
                        String message = "查询列表ID获取不正常，请重新登录操作！";
                        request.setAttribute("message", message);
                        next = "Message.view";
                        return next;
                    }
                    ListItem[] lis = getListRight(c_conn, request, listId);
                    // getListRight returns null when the manager finds nothing or when its lookup
                    // throws.
                    if (lis == null) {
                        request.setAttribute("message", "排序列表获取不成功，请重新操作");
                        request.setAttribute("back_url",
                                "ListListItem.pfm?listId=" + listId + "&classId=" + classId);
                        next = "Message.view";
                    } else {
                        request.setAttribute("lis", lis);
                        request.setAttribute("listId", listId);
                        request.setAttribute("classId", classId);
                    }
                } else if (actionName.equalsIgnoreCase("SelectQueryListField.pfm")) {
                    next = "SelectQueryListField.view";
                    c_conn = ConnectionManager.getInstance().getConnection();
                    // This branch reads the id from "list_Id" with an underscore. It still
                    // publishes it to the view as "listId", like the other branches.
                    String listId = request.getParameter("list_Id");

                    String classId = request.getParameter("classId");
                    if ((listId == null) || "".equals(listId)) {
                        String message = "查询列表ID获取不正常，请重新登录操作！";
                        request.setAttribute("message", message);
                        next = "Message.view";
                        return next;
                    }
                    // This is the same flow as the sort branch, but it renders the field-selection
                    // view instead.
                    ListItem[] lis = getListRight(c_conn, request, listId);
                    if (lis == null) {
                        request.setAttribute("message", "排序列表获取不成功，请重新操作");
                        request.setAttribute("back_url",
                                "ListListItem.pfm?listId=" + listId + "&classId=" + classId);
                        next = "Message.view";
                    } else {
                        request.setAttribute("lis", lis);
                        request.setAttribute("listId", listId);
                        request.setAttribute("classId", classId);
                    }
                } else if (actionName.equalsIgnoreCase("SortListItem.pfm")) {
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = sortListItem(c_conn, request);
                } else if (actionName.equalsIgnoreCase("CreateListItemByField.pfm")) {
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = createListItemByField(c_conn, request);
                } else if (actionName.equalsIgnoreCase("ShowSetListFieldColumnWidth.pfm")) {
                    //弹出窗口列表设置列宽
                    next = "ShowSetListFieldColumnWidth.view";
                    c_conn = ConnectionManager.getInstance().getConnection();
                    // The column-width popup needs only listId. classId is neither read nor
                    // forwarded here.
                    String listId = request.getParameter("listId");
                    if ((listId == null) || "".equals(listId)) {
                        String message = "查询列表ID获取不正常，请重新登录操作！";
                        request.setAttribute("message", message);
                        next = "Message.view";
                        return next;
                    }
                    // The array is stored even when null, so the popup view receives a null "lis"
                    // if the lookup failed.
                    ListItem[] lis = getListRight(c_conn, request, listId);
                    request.setAttribute("lis", lis);
                    request.setAttribute("listId", listId);
                } else if (actionName.equalsIgnoreCase("SaveListFieldColumnWidth.pfm")) {
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = saveListFieldColumnWidth(c_conn, request);
                } else if (actionName.equalsIgnoreCase("SaveListFieldExpression.pfm")) {
                    c_conn = ConnectionManager.getInstance().getConnection();
                    // The helper's name is spelled "Exprression" and is called as declared.
                    next = compileFieldExprression(c_conn, request);
                } else if (actionName.equalsIgnoreCase("RemoveListFieldEspression.pfm")) {
                    c_conn = ConnectionManager.getInstance().getConnection();
                    // The action name and helper are spelled "Espression" and are matched exactly
                    // as written.
                    next = removeListFieldEspression(c_conn, request);
                }
            }
        } catch (Exception ex) {
            // Exceptions from any branch are printed and swallowed, so the forward still goes to
            // next as it stood when the failure happened.
            ex.printStackTrace();
        } finally {
            // The one connection that a branch opened is closed here, whether the branch returned
            // early, finished or threw.
            ConnectionManager.close(c_conn);
        }
        return next;
    }

    // Deletes one column from a list and reports the result on Message.view. If listId or
    // listFieldId is blank, it returns Message.view with no message set.
    private String delListItem(Connection conn, HttpServletRequest request) {
        String next = "Message.view";
        String listId = "";
        String classId = "";
        String listFieldId = "";
        try {
            listId = request.getParameter("listId");
            classId = request.getParameter("classId");
            listFieldId = request.getParameter("listFieldId");

            QueryListManager qlm = QueryListManager.getInstance();
            qlm.setConnection(conn);

            if ((listId != null) && !"".equals(listId) &&
                    (listFieldId != null) && !"".equals(listFieldId)) {
                // A return value of 0 from deleteListItem counts as success, and any other value
                // counts as failure.
                if (qlm.deleteListItem(listId, listFieldId) == 0) {
                    request.setAttribute("message", "删除成功");
                    // On success the page runs a script that loads the list page again. The ids
                    // are URL-encoded because they are spliced into a quoted location string.
                    request.setAttribute("javascript",
                            "location=\"ListListItem.pfm?listId=" + encodeUrlParam(listId) +
                                    "&classId=" + encodeUrlParam(classId) + "\"");
                } else {
                    request.setAttribute("message", "删除失败");
                    // The failure back link uses the raw, unencoded parameter values.
                    request.setAttribute("back_url",
                            "ListListItem.pfm?listId=" + listId + "&classId=" + classId);
                }
            }
        } catch (Exception ex) {
            request.setAttribute("message", "删除失败");
            ex.printStackTrace();
            request.setAttribute("back_url",
                    "ListListItem.pfm?listId=" + listId + "&classId=" + classId);
        }
        return next;
    }

    // String.valueOf turns a null into the text "null", so a missing classId is encoded as "null".
    // UTF-8 is a charset every Java platform must support, so the empty-string fallback is not
    // expected to run.
    private static String encodeUrlParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return "";
        }
    }

    // Prepares the edit page for one column. It publishes the stored item, its output expression,
    // its field type, an HTML block of links to every sibling column, and any view or link right
    // bindings. It falls back to Message.view if the ids are missing or the item or siblings
    // cannot be loaded.
    private String showModifyListItem(Connection conn, HttpServletRequest request) {
        String next = "ModifyListItem.view";
        String listId = request.getParameter("listId");
        String classId = request.getParameter("classId");

        String listFieldId = request.getParameter("listFieldId");

        if ((listId != null) && (listFieldId != null) && !"".equals(listId) &&
                !"".equals(listFieldId)) {
            QueryListManager qlm = QueryListManager.getInstance();
            qlm.setConnection(conn);
            // The result may be null. That is checked only at the end, after the other attributes
            // have been set.
            ListItem listItem = qlm.getListItemByKey(listId, listFieldId);

            // The sibling columns are used to build the link block below. The call also sets the
            // "maps" attribute on the request.
            ListItem[] lis = getListRight(conn, request, listId);
            if (lis == null) {
                request.setAttribute("message", "获取查询列表不成功");
                request.setAttribute("back_url",
                        "ListListItem.pfm?listId=" + listId + "&classId=" + classId);
                return "Message.view";
            }
            StringBuffer items = new StringBuffer();

            //读取字段的输出条件表达式
            String expression = qlm.getListFieldExpression(listId, listFieldId);
            request.setAttribute("expression", expression);

            // The map holds the latest item seen for each alias. When an alias repeats and the
            // current item has a title that is not blank once &nbsp; is removed, both that item
            // and the earlier one take their titles as aliases. For example, two "t.name" items
            // titled "Name" and "Full name" become aliases "Name" and "Full name".
            HashMap addFieldAliaskey = new HashMap();
            for (int i = 0; i < lis.length; i++) {
                String fieldAlias = lis[i].getFieldAlias();
                if (addFieldAliaskey.containsKey(fieldAlias)) {
                    String itemName = lis[i].getListItemName().replaceAll("&nbsp;", "");
                    if (!itemName.equals("")) {
                        //别名重复时改用标题名称
                        lis[i].setFieldAlias(lis[i].getListItemName());
                        ListItem l = (ListItem)addFieldAliaskey.get(fieldAlias);
                        l.setFieldAlias(l.getListItemName());
                    }
                }
                // The original alias stays the key, so a third duplicate also rewrites the item
                // stored just before it.
                addFieldAliaskey.put(fieldAlias, lis[i]);
            }

            // The field definition is looked up only for a found item with a nonzero field id.
            // fieldType is set only if the definition exists. Failures are printed and the page
            // renders without fieldType.
            if (listItem != null && listItem.getFieldId() != 0) {
                try {
                    TableManager tm = TableManager.getInstance();
                    tm.setConnection(conn);

                    FieldDefine fd = tm.getFieldsById(listItem.getFieldId());
                    if (fd != null) {
                        request.setAttribute("fieldType",
                                new Integer(Tools.getFieldType(fd.getFieldType())));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // For each column this writes a value link (doValue), a reference link (doField), a
            // link entry (doUrl) if the column has a URL, and a plain-text entry (doTextValue) for
            // CLOB columns, then a <br>. The output contains \" sequences rather than bare quotes.
            for (int i = 0; i < lis.length; i++) {
                String itemName = lis[i].getListItemName().replaceAll("&nbsp;", "");
                // The alias used here is the one possibly rewritten by the loop above. Dots become
                // underscores, so "t.name" is passed as "t_name".
                String fieldAlias = lis[i].getFieldAlias().replace('.', '_');
                if (itemName.equals("")) {
                    // A column whose title is blank once &nbsp; is removed is shown by its alias
                    // in brackets, for example "[t_name]".
                    itemName = "[" + lis[i].getFieldAlias().replace('.', '_') + "]";
                }
                items.append("<a title=取值 style=cursor:pointer onclick=\\\"doValue('")
                        .append(fieldAlias).append("')\\\">").append(itemName)
                        .append("</a>&nbsp;&nbsp;").append(
                                "<a style=cursor:pointer onclick=\\\"doField('")
                        .append(fieldAlias).append("')\\\">引用>></a>");
                if (!StringTools.isBlankStr(lis[i].getUrl())) {
                    items.append("&nbsp;&nbsp;").append(
                            "<a style=cursor:pointer onclick=\\\"doUrl('")
                            .append(fieldAlias).append("')\\\">链接</a>");
                }
                if (Tools.isClob(lis[i].getFieldType()))
                    items.append("&nbsp;&nbsp;").append(
                            "<a title=转化html成文本 style=cursor:pointer onclick=\\\"doTextValue('")
                            .append(fieldAlias).append("')\\\">纯文本</a>");
                items.append("<br>");
            }

            // Here "lis" holds the generated HTML string, not the ListItem array that the other
            // views receive.
            request.setAttribute("lis", items.toString());
            // Right bindings are read only when Tools reports item right binding as enabled.
            // Lookup errors are printed and the page still renders.
            if (Tools.isEnableItemRightBind()) {
                try {
                    PermissionWriterManager pwm = PermissionWriterManager.getInstance();
                    pwm.setConnection(conn);
                    ArrayList list = pwm.getRightMappingBykey(listId, listFieldId, -1);
                    RightMappingBean temp = null;
                    // A mapping of the view type becomes "viewBean" and one of the link type
                    // becomes "linkBean". If several share a type, the last one in the list wins.
                    // Other mapping types are ignored.
                    for (int i = 0; (list != null) && i < list.size(); i++) {
                        temp = (RightMappingBean) list.get(i);
                        if (temp.getMappingType() == RightMappingBean.MAPPINGTYPE_LISTFIELD_VIEW) {
                            //查看权限绑定
                            request.setAttribute("viewBean", temp);
                        } else if (temp.getMappingType() ==
                                RightMappingBean.MAPPINGTYPE_LISTFIELD_LINK) {
                            //链接权限绑定
                            request.setAttribute("linkBean", temp);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // If the item itself was not found, the page switches to Message.view, even though the
            // sibling links and expression were already set.
            if (listItem != null) {
                request.setAttribute("listId", listId);
                request.setAttribute("listItem", listItem);
                request.setAttribute("classId", classId);
            } else {
                request.setAttribute("message", "获取查询列表不成功");
                request.setAttribute("back_url",
                        "ListListItem.pfm?listId=" + listId + "&classId=" + classId);
                next = "Message.view";
            }
        } else {
            // Both listId and listFieldId must be present and non-empty to load the edit page.
            request.setAttribute("message", "获取查询列表ID参数不成功");
            next = "Message.view";
        }
        return next;
    }

    // Checks the value after the first '=' of a "table.column=value" term. It accepts a value that
    // starts with '$', a "name.column" reference whose column part has at least two characters, or
    // an integer as judged by StringTools.isInteger. For example "a.b=$x" and "a.b=t.col" pass,
    // and "a.b=t.c" fails. The caller must ensure that at least one character follows the '='.
    private static boolean validRightExp(String _str) {
        String pattern0 = "[A-Za-z][A-Za-z0-9]*\\.[A-Za-z][A-Za-z0-9_]+";
        int pos = -1;
        String str = "";
        pos = _str.indexOf("=");
        if (pos == -1) {
            return false;
        }
        str = _str.substring(pos + 1);
        // Callers pass only terms that match a pattern ending in "=.+", so the text after '=' is
        // never empty and charAt(0) cannot run past it.
        if (str.charAt(0) == '$') {
            return true;
        } else if (str.indexOf(".") != -1) {
            return Pattern.matches(pattern0, str);
        } else if (StringTools.isInteger(str)) {
            return true;
        } else {
            return false;
        }
    }

    // Validates a custom operation URL made of blocks such as "<%$del:t.id=$id%>". Each piece
    // between "%>" markers, once trimmed, must start with "<%$del:". What follows must be a
    // semicolon list of "x.y=value" terms, a single such term, or exactly "$". Each term must also
    // pass validRightExp.
    private static boolean validUrlOperation(String url) {
        String pattern = "[A-Za-z][A-Za-z0-9]*\\.[A-Za-z][A-Za-z0-9_]*\\=.+";
        // split drops trailing empty strings, so a URL ending in "%>" adds no empty piece. Any
        // text after the last "%>" becomes a piece of its own and must also start with "<%$del:".
        String strValue[] = url.split("%>");
        for (int i = 0; i < strValue.length; i++) {
            strValue[i] = strValue[i].trim();
            // The length test runs before substring, so a piece shorter than seven characters is
            // rejected rather than throwing an exception.
            if (strValue[i].length() < 7 ||
                    !strValue[i].substring(0, 7).equals("<%$del:")) {
                return false;
            }
            strValue[i] = strValue[i].substring(7);
            if (strValue[i].indexOf(";") != -1) {
                // A trailing ';' adds no empty term because split drops it, so "t.id=1;" is valid.
                // A lone "$" is accepted only in the single-term branch below.
                String[] arrTemp = strValue[i].split(";");
                for (int x = 0; x < arrTemp.length; x++) {
                    if (!Pattern.matches(pattern, arrTemp[x])
                            || !validRightExp(arrTemp[x])) {
                        return false;
                    }
                }
            } else {
                if (!Pattern.matches(pattern, strValue[i])) {
                    if (!strValue[i].equals("$")) {
                        return false;
                    }
                } else if (!validRightExp(strValue[i])) {
                    return false;
                }
            }
        }
        return true;
    }

    // Updates one column from the edit dialog and always answers with DialogMessage.view.
    // Auto-commit is turned off so that the item update and mappingFieldRight commit together. Any
    // exception, including a NumberFormatException from a missing or non-numeric number field, is
    // caught and rolls both back.
    private String modifyListItem(Connection conn, HttpServletRequest request) {
        String next = "DialogMessage.view";
        ListItem listItem = new ListItem();
        String listId = "";
        String classId = "";
        String listFieldId = "";

        try {
            listFieldId = request.getParameter("listFieldId");
            listId = request.getParameter("listId");
            classId = request.getParameter("classId");
            ConnectionManager.setAutoCommit(conn, false);

            // Only listFieldId is checked here. A missing listId fails in parseInt below and ends
            // in the catch block.
            if (listFieldId != null) {
                listItem.setListId(Integer.parseInt(request.getParameter("listId"),
                        10));
                listItem.setListFieldId(Integer.parseInt(listFieldId, 10));
                listItem.setFieldId(Integer.parseInt(request.getParameter("fieldId")));
                listItem.setFieldAlias(StringTools.ifNull(request.getParameter(
                        "fieldAlias")));
                listItem.setListItemName(StringTools.ifNull(request
                        .getParameter("listItemName")));
                listItem.setFormControl(Integer.parseInt(
                        request.getParameter("formControl"), 10));
                // noWrap and showZeroValue are optional. When they are blank, the new ListItem
                // keeps its own default values.
                if (!StringTools.isBlankStr(request.getParameter("noWrap")))
                    listItem.setNoWrap(Integer.parseInt(request.getParameter("noWrap"),
                            10));
                if (!StringTools.isBlankStr(request.getParameter("showZeroValue")))
                    listItem.setShowZeroValue(Integer.parseInt(
                            request.getParameter("showZeroValue"), 10));
                listItem.setUrl(StringTools.ifNull(request.getParameter("url")));

                // The format check runs only when the URL contains both "<%" and "%>". Plain URLs
                // are stored without it. A rejected URL returns before any database write.
                if (listItem.getUrl().indexOf("<%") != -1 &&
                        listItem.getUrl().indexOf("%>") != -1 &&
                        !validUrlOperation(listItem.getUrl())) {
                    request.setAttribute("message", "操作定制格式非法");
                    request.setAttribute("back_url",
                            "GetModifyListItem.pfm?listId=" + listId + "&classId=" +
                                    classId + "&listFieldId=" + listFieldId);
                    return next;
                }

                listItem.setLinkTarget(StringTools.ifNull(request.getParameter(
                        "linkTarget")));
                listItem.setRoleId(StringTools.ifNull(request.getParameter("roleId")));
                listItem.setLinkRoleId(StringTools.ifNull(request.getParameter(
                        "linkRoleId")));
                listItem.setStatMethod(Integer.parseInt(request.getParameter(
                        "statMethod")));
                // The display order comes from the form here, whereas addListItem always uses a
                // fixed value.
                listItem.setDisplayOrder(Integer.parseInt(
                        request.getParameter("displayOrder"), 10));

                QueryListManager qlm = QueryListManager.getInstance();
                qlm.setConnection(conn);
                // A result of -1 means the update failed, so the transaction is rolled back.
                if (qlm.updateListItem(listItem) == -1) {
                    ConnectionManager.rollback(conn);
                    request.setAttribute("message", "修改列表项失败");
                    request.setAttribute("back_url",
                            "GetModifyListItem.pfm?listId=" + listId + "&classId=" +
                                    classId + "&listFieldId=" + listFieldId);
                } else {
                    // The right mappings are written inside the same transaction. If they throw,
                    // the catch block also rolls back the item update.
                    mappingFieldRight(request, conn, listId, listFieldId);
                    ConnectionManager.commit(conn);
                    request.setAttribute("message", "成功修改列表项");
                    // The "autoclosedialog" value is set only on success. Failures leave the
                    // dialog open with a back link instead.
                    request.setAttribute("autoclosedialog", "1000");
                }
            } else {
                request.setAttribute("message", "查询列表ID获取失败，请重新登录");
            }

        } catch (Exception ex) {
            ConnectionManager.rollback(conn);
            request.setAttribute("message", ("修改列表项失败" + "<br>" + ex.getMessage()));
            ex.printStackTrace();
            request.setAttribute("back_url",
                    "GetModifyListItem.pfm?listId=" + listId + "&classId=" + classId +
                            "&listFieldId=" + listFieldId);
        }
        return next;
    }

    // Synchronises the view and link right bindings of one column. For each kind, a null guid
    // parameter means the kind was not submitted and is skipped. A key has the form
    // "itemId,rightBit", so "abc,4" gives item "abc" and bit 4. An empty guid with a key inserts a
    // mapping under a new GUID, and a changed key updates the existing one. A cleared key whose
    // original was set deletes it. A key without a comma makes substring throw, which propagates
    // to the caller.
    private void mappingFieldRight(HttpServletRequest request, Connection conn,
                                   String listId, String listFieldId) throws Exception {
        String guidView = request.getParameter("guidView");
        String guidLink = request.getParameter("guidLink");

        if (guidView != null) {
            String viewKey = request.getParameter("viewKey");
            String oriViewKey = request.getParameter("oriViewKey");
            int posInt = -1;
            PermissionWriterManager pwm = null;
            if (!StringTools.isBlankStr(viewKey)) {
                // When guidView is not empty, oriViewKey is compared, so the form must send it
                // along with the guid.
                if (guidView.equals("") || !oriViewKey.equals(viewKey)) {
                    pwm = PermissionWriterManager.getInstance();
                    pwm.setConnection(conn);
                    posInt = viewKey.indexOf(",");
                    RightMappingBean bean = new RightMappingBean();
                    bean.setItemId(viewKey.substring(0, posInt));
                    bean.setRightBit(Integer.parseInt(viewKey.substring(posInt + 1)));
                    bean.setMappingType(RightMappingBean.MAPPINGTYPE_LISTFIELD_VIEW);
                    bean.setMappingKey(listId);
                    bean.setMappingKey1(listFieldId);
                    if (guidView.equals("")) {
                        bean.setGuid(new GUID().toString());
                        pwm.addResourceRightMapping(bean);
                    } else if (!oriViewKey.equals(viewKey)) {
                        bean.setGuid(guidView);
                        pwm.updateResourceRightMapping(bean);
                    }
                }
            }

            // The mapping is deleted only when one exists (non-empty guid), the submitted key is
            // now empty and the original key was not.
            if (!guidView.equals("") && viewKey.equals("") &&
                    !oriViewKey.equals("")) {
                pwm = PermissionWriterManager.getInstance();
                pwm.setConnection(conn);
                pwm.deleteResourceRightMapping(guidView);
            }
        }

        // This mirrors the view block above, using linkKey, oriLinkKey and guidLink and the link
        // mapping type.
        if (guidLink != null) {
            String linkKey = request.getParameter("linkKey");
            String oriLinkKey = request.getParameter("oriLinkKey");
            int posInt = -1;
            PermissionWriterManager pwm = null;
            if (!StringTools.isBlankStr(linkKey)) {
                if (guidLink.equals("") || !oriLinkKey.equals(linkKey)) {
                    pwm = PermissionWriterManager.getInstance();
                    pwm.setConnection(conn);
                    posInt = linkKey.indexOf(",");
                    RightMappingBean bean = new RightMappingBean();
                    bean.setItemId(linkKey.substring(0, posInt));
                    bean.setRightBit(Integer.parseInt(linkKey.substring(posInt + 1)));
                    bean.setMappingType(RightMappingBean.MAPPINGTYPE_LISTFIELD_LINK);
                    bean.setMappingKey(listId);
                    bean.setMappingKey1(listFieldId);
                    if (guidLink.equals("")) {
                        bean.setGuid(new GUID().toString());
                        pwm.addResourceRightMapping(bean);
                    } else if (!oriLinkKey.equals(linkKey)) {
                        bean.setGuid(guidLink);
                        pwm.updateResourceRightMapping(bean);
                    }
                }
            }

            if (!guidLink.equals("") && linkKey.equals("") &&
                    !oriLinkKey.equals("")) {
                pwm = PermissionWriterManager.getInstance();
                pwm.setConnection(conn);
                pwm.deleteResourceRightMapping(guidLink);
            }
        }
    }

    // Validates only that listId is present and passes listId and classId through to the add page.
    private String showAddListItem(Connection conn, HttpServletRequest request) {
        String next = "AddListItem.view";
        String listId = request.getParameter("listId");
        String classId = request.getParameter("classId");

        if ((listId != null) && !"".equals(listId)) {
            QueryListManager qlm = QueryListManager.getInstance();
            qlm.setConnection(conn);
            request.setAttribute("listId", listId);
            request.setAttribute("classId", classId);
        } else {
            request.setAttribute("message", "获取查询列表ID参数不成功");
            next = "Message.view";
        }
        return next;
    }

    // Inserts one new column from the add form and answers with Message.view. Unlike
    // modifyListItem, it does not touch auto-commit or right mappings. Parse errors in the numeric
    // fields land in the catch block with a back link to the add page.
    private String addListItem(Connection conn, HttpServletRequest request) {
        String next = "Message.view";
        ListItem listItem = new ListItem();
        String listId = "";
        String classId = "";

        try {
            listId = request.getParameter("listId");
            classId = request.getParameter("classId");
            if (listId != null) {
                listItem.setListId(Integer.parseInt(request.getParameter("listId"),
                        10));
                listItem.setFieldId(Integer.parseInt(request.getParameter("fieldId")));
                listItem.setFieldAlias(StringTools.ifNull(request.getParameter(
                        "fieldAlias")));
                listItem.setListItemName(StringTools.ifNull(request
                        .getParameter("listItemName")));
                listItem.setFormControl(Integer.parseInt(
                        request.getParameter("formControl"), 10));
                if (!StringTools.isBlankStr(request.getParameter("noWrap")))
                    listItem.setNoWrap(Integer.parseInt(request.getParameter("noWrap"),
                            10));
                if (!StringTools.isBlankStr(request.getParameter("showZeroValue")))
                    listItem.setShowZeroValue(Integer.parseInt(
                            request.getParameter("showZeroValue"), 10));
                listItem.setUrl(StringTools.ifNull(request.getParameter("url")));
                listItem.setLinkTarget(StringTools.ifNull(request.getParameter(
                        "linkTarget")));
                listItem.setRoleId(StringTools.ifNull(request.getParameter("roleId")));
                listItem.setLinkRoleId(StringTools.ifNull(request.getParameter(
                        "linkRoleId")));
                listItem.setStatMethod(Integer.parseInt(request.getParameter(
                        "statMethod")));
                // Every new item gets display order 999 rather than a submitted value. The sort
                // action sets the real order later.
                listItem.setDisplayOrder(999);

                QueryListManager qlm = QueryListManager.getInstance();
                qlm.setConnection(conn);
                if (qlm.addListItem(listItem) == -1) {
                    request.setAttribute("message", "新增失败");
                    request.setAttribute("back_url",
                            "GetAddListItem.pfm?listId=" + listId + "&classId=" +
                                    classId);
                } else {
                    // On success, no message is set. Instead, the page calls doRefresh('s') on its
                    // parent window.
                    request.setAttribute("javascript", "parent.doRefresh('s')");
                }
            } else {
                request.setAttribute("message", "查询列表ID获取失败，请重新登录");
            }
        } catch (Exception ex) {
            request.setAttribute("message", "新增失败");
            ex.printStackTrace();
            request.setAttribute("back_url",
                    "GetAddListItem.pfm?listId=" + listId + "&classId=" + classId);
        }
        return next;
    }

    // Reorders a list's columns. listFieldId carries the ids in their new order separated by
    // commas, for example "5,2,9" becomes ["5","2","9"]. A result of -1 from the manager means
    // failure.
    private String sortListItem(Connection conn, HttpServletRequest request) {
        String next = "Message.view";
        String listId = "";
        String classId = "";

        try {
            QueryListManager qlm = QueryListManager.getInstance();
            qlm.setConnection(conn);
            listId = request.getParameter("listId");
            classId = request.getParameter("classId");
            String listFieldId = request.getParameter("listFieldId");

            if ((listId == null) || listId.equals("") || (listFieldId == null) ||
                    listFieldId.equals("")) {
                request.setAttribute("message", "没有排序参数");
            } else {
                String[] str = listFieldId.split(",");
                if (qlm.sortListItem(listId, str) == -1) {
                    request.setAttribute("message", "查询项排序失败");
                } else {
                    request.setAttribute("javascript", "parent.doRefresh('s')");
                }
            }
            // The back link is set on every path, including success and missing parameters.
            request.setAttribute("back_url",
                    "ListListItem.pfm?listId=" + listId + "&classId=" + classId);
        } catch (Exception ex) {
            request.setAttribute("message", "组织排序失败");
            ex.printStackTrace();
            request.setAttribute("back_url",
                    "ListListItem.pfm?listId=" + listId + "&classId=" + classId);
        }
        return next;
    }

    // Adds columns to a list from the selected table fields. The comma-separated "fieldIds" value
    // is passed unchanged to addListItemByField. On failure it switches to Message.view with a
    // back link to the list page.
    private String createListItemByField(Connection conn,
                                         HttpServletRequest request) {
        String next = "AddListItemByField.view";
        String ids = request.getParameter("fieldIds");
        String listId = request.getParameter("listId");
        String classId = request.getParameter("classId");

        try {
            QueryListManager qlm = QueryListManager.getInstance();
            qlm.setConnection(conn);

            qlm.addListItemByField(ids, listId);

            request.setAttribute("listId", listId);
            request.setAttribute("classId", classId);
        } catch (Exception ex) {
            next = "Message.view";
            request.setAttribute("message", "添加查询列表字段失败");
            ex.printStackTrace();
            request.setAttribute("back_url",
                    "ListListItem.pfm?listId=" + listId + "&classId=" + classId);
        }
        return next;
    }

    /**
     * 读取列表字段，标题名称重复的字段在数组对象中标注错误信息
     */
    private ListItem[] getListRight(Connection conn, HttpServletRequest request,
                                    String listId) {
        // Returns the fields with duplicate-title markers, or null if the lookup fails. Both
        // fields that share a title are marked, and titles are compared as stored, including any
        // &nbsp;.
        ListItem[] lis = null;
        try {
            QueryListManager qlm = QueryListManager.getInstance();
            qlm.setConnection(conn);
            // The array comes from the manager and may be null, in which case the duplicate check
            // is skipped.
            lis = qlm.searchOneQueryListFields(listId);
            HashMap validMap = new HashMap();
            if (lis != null) {
                for (int i = 0; i < lis.length; i++) {
                    String titleName = lis[i].getListItemName();
                    // The map keeps the latest item for each title, so a third item with the same
                    // title marks the second one again.
                    if (validMap.containsKey(titleName)) {
                        ListItem ll = (ListItem) validMap.get(titleName);
                        ll.setErrMessage("标题名称重复");
                        lis[i].setErrMessage("标题名称重复");
                    }
                    validMap.put(titleName, lis[i]);
                }
            }
            //获取列表的输出条件表达式的定义
            Map m = qlm.getListFieldExpression(Integer.parseInt(listId));
            request.setAttribute("maps", m);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return lis;
    }

    /**
     * 移除查询列表字段的条件输出定义
     */
    private String removeListFieldEspression(Connection conn,
                                             HttpServletRequest request) {
        // Deletes the output script of one column. Only a -1 result counts as failure. Either way,
        // the message page links back to that column's edit page.
        String next = "Message.view";

        String message = null;
        String listId = request.getParameter("listId");
        String listFieldId = request.getParameter("listFieldId");
        String classId = request.getParameter("classId");

        QueryListManager qlm = QueryListManager.getInstance();
        qlm.setConnection(conn);

        if (qlm.removeListFieldEspression(listId, listFieldId) == -1) {
            message = "移除条件输出脚本定义错误";
        }

        if (message == null) {
            message = "成功移除保存条件输出脚本定义";
        }
        request.setAttribute("message", message);
        request.setAttribute("back_url",
                "GetModifyListItem.pfm?listId=" + listId + "&listFieldId=" +
                        listFieldId + "&classId=" + classId);

        return next;
    }

    /**
     * 编译保存条件输出脚本
     */
    private String compileFieldExprression(Connection conn,
                                           HttpServletRequest request) {
        // Compiles the submitted output script against the list and saves it only if parsing
        // succeeds. A message that is still null marks success. If the scriptContent parameter is
        // missing, toString throws. The exception then reaches perform's catch, and perform
        // returns null.
        String next = "DialogMessage.view";

        String message = null;

        String scriptContent = request.getParameter("scriptContent").toString();
        String listId = request.getParameter("listId");
        String listFieldId = request.getParameter("listFieldId");

        if (scriptContent.equals("")) {
            message = "条件输出脚本定义不能为空";
        } else {
            // The parse needs the list's structure, so the list is built first from listId. A
            // non-numeric listId throws here, before the try block.
            ListObject list = (new ResourceBuilder()).createListObject1(conn,
                    Integer.parseInt(listId), true);
            try {
                (new ListFieldParser()).parse(scriptContent, list, listFieldId);
            } catch (Exception ex) {
                ex.printStackTrace();
                message = "编译条件输出脚本定义错误!<br>" + ex.getMessage();
            }

            if (message == null) {
                QueryListManager qlm = QueryListManager.getInstance();
                qlm.setConnection(conn);
                // A save result of -1 replaces the success path with an error message.
                if (qlm.saveListFieldEspression(listId, listFieldId,
                        scriptContent) == -1) {
                    message = "保存条件输出脚本定义错误";
                }
            }

        }

        if (message == null) {
            message = "成功编译保存条件输出脚本定义";

            // The "autoclosedialog" value is set only when compile and save both succeeded.
            request.setAttribute("autoclosedialog", "1000");
        }

        request.setAttribute("message", message);

        return next;
    }

    /*
     * 弹出层设置列表字段列宽
     */
    private String saveListFieldColumnWidth(Connection conn,
                                            HttpServletRequest request) {
        // Saves the column widths entered in the popup and answers with a script that alerts the
        // user and calls doActionByCode on the parent. The code passed is 0 on success and -1 on
        // any failure.
        String next = "Message.view";
        QueryListManager qlm = null;

        String strColumnWidth = request.getParameter("columnWidth"); //设置列宽参数值（格式：值1,值2,值3）
        String strListFieldId = request.getParameter("listFieldId"); //列表字段列ID（格式：值1,值2,值3）
        String strListId = request.getParameter("listId"); //列表ID
        String[] arrListFieldId = null;
        String[] arrColumnWidth = null;
        int stateCode = 0;

        try {
            // Blank ids end the request at once with a format-error alert. columnWidth is not
            // checked here, so a missing value throws at split and is reported as a save failure.
            if (StringTools.isBlankStr(strListFieldId) ||
                    StringTools.isBlankStr(strListId)) {
                request.setAttribute("javascript",
                        "alert(\"数据提交格式错误\"); parent.doActionByCode(-1)");
                return next;
            }

            arrListFieldId = strListFieldId.split(",");
            if (arrListFieldId.length > 0) {
                // The split limit equals the number of ids, so extra widths stay joined in the
                // last element. For ids "3,4,5" and widths "80,120,60,40" the result is
                // ["80","120","60,40"]. Ids made only of commas, such as ",", split to an empty
                // array, leaving arrColumnWidth null.
                arrColumnWidth = strColumnWidth.split(",", arrListFieldId.length);
            }

            qlm = QueryListManager.getInstance();
            qlm.setConnection(conn);
            // The manager's result becomes the state code. Only 0 is reported as success, and an
            // exception forces -1.
            stateCode = qlm.saveListFieldColumnWidth(arrListFieldId,
                    arrColumnWidth, Integer.parseInt(strListId, 10));
        } catch (Exception ex) {
            ex.printStackTrace();
            stateCode = -1;
        }

        if (stateCode == 0) {
            request.setAttribute("javascript",
                    "alert(\"成功设置\"); parent.doActionByCode(0)");
        } else {
            request.setAttribute("javascript",
                    "alert(\"数据保存失败\"); parent.doActionByCode(-1)");
        }

        return next;
    }

}
