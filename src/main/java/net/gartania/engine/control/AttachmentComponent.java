/*
 * Renders and processes an attachment-list widget for a template form. doInitAttribute reads the
 * configuration from attributes. doView then either prints a read-only table of download links or
 * builds an edit panel: a list of existing files, a multipart upload form, a hidden removal form
 * and an iframe that both forms post into. The edit panel also collects script text that
 * getTopHtml, getTailHtml and getValidScriptCode return later. doPost reads the action type, the
 * posted file list and the sequence ids to delete, resolves the owning record's integer key, and
 * passes them to UpLoadResult to add or delete stored attachments. The record key rec_Id and the
 * three script buffers are instance state shared by these paths, so the getters return content
 * only after the edit view has run.
 */
package net.gartania.engine.control;

import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.TableField;
import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.eo.Attachment;
import net.gartania.engine.eo.UpLoadResult;
import net.gartania.engine.manager.UserDataManager;
import net.garvolor.y9.util.Y9Base64;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * <p>
 * Title: Y9Table
 * </p>
 * <p>
 * Description: 此部件为附件管理部件,具备附件的查看，编辑等功能
 * </p>
 */

public class AttachmentComponent extends BaseComponent {

    /**
     * Pixel width of the button column; it is subtracted from intWidth so the existing-file list
     * and the buttons fit the configured width, e.g. width 400 gives a 385px list.
     */
    private static final int BUTTON_WIDTH = 15;
    private static final String UPLOAD_SUBMIT_PROGRAM = "uploadfile.jsp";
    private static final String REMOVE_UPLOAD_FILE_PROGRAM = "removeuploadfile.jsp";
    private static final String UNIQUE_INCLUDE_JS = "unique_include_js";
    /**
     * Read once when the class loads; it decides which blob-serving page getBlobContentUrl
     * returns.
     */
    private static final boolean isWeblogic =
        Configuration.getInstance().getWebServer().equals("weblogic");

    // 编辑模式：0 = 新建，1 = 编辑，2 = 删除
    private int actionType = 0;
    /**
     * Qualified field name in alias.field form, e.g. "t.id"; it is matched against page_data
     * fields, turned into a "t_id" request parameter, searched for in the query string and used as
     * the selected column in the built SQL.
     */
    private String relation;
    /**
     * "0" selects the read-only view and "1" the edit panel in doView; any other value makes
     * doView throw.
     */
    private String method;
    private String prefixUrl;
    private String attachUrl;
    private String style;
    private String showSize;
    // 对应存储的附件数据实例主键值，默认为-1，暂无此值
    private int rec_Id = -1;
    private int intWidth = 400;
    private int tableId = 1; // 数据存储表主键值
    private String width = "400";
    /**
     * Number of file input rows rendered; the attribute value is stored plus one, and
     * showAttachmentForEdit lowers it to limitCount when a limit applies.
     */
    private int eachUploadCount = 4;
    private int limitCount = 5; // 如果个数为-1，表示不限制个数
    /**
     * Holds the script include that getTopHtml returns; like script and validScript it is only
     * ever appended to, so repeated edit renders on one instance add up.
     */
    private StringBuffer topHtml = new StringBuffer();
    private StringBuffer script = new StringBuffer();
    private StringBuffer validScript = new StringBuffer();
    private String storageTableName = null;
    /**
     * Bit flags from I_TemplateConstant; showAttachment tests the blob bit to choose between a
     * direct file URL and a blob-serving URL.
     */
    private int saveMethod = I_TemplateConstant.ADD_METHOD_FILE;

    /**
     * 初始化部件设置属性之前需要进行的处理，如果不需要进行特定的处理可以什么也不写
     * 
     * @param attrs String 表部件属性
     * @throws Exception 处理异常
     */
    @Override
    protected void doInitAttribute(String attrs) throws Exception {
        // Numeric attributes arrive as strings and replace their defaults only when
        // StringTools.isInteger accepts them, so malformed values keep the defaults.
        String _tableId = getAttribute("tableId");
        String _width = getAttribute("width");
        String _limitCount = getAttribute("limitCount");
        String _eachCount = getAttribute("eachCount");
        String _saveMethod = null;

        relation = getAttribute("relation");
        storageTableName = getAttribute("attachmentTable");
        method = getAttribute("method");
        attachUrl = getAttribute("attachUrl");
        _saveMethod = getAttribute("saveMethod");
        prefixUrl = getAttribute("prefixUrl");
        showSize = getAttribute("showSize");
        style = getAttribute("style");

        // prefixUrl is concatenated in front of file URLs later, so a missing attribute becomes an
        // empty prefix rather than the text "null".
        if (prefixUrl == null) {
            prefixUrl = "";
        }

        // width keeps the raw attribute text for HTML width attributes, while intWidth changes
        // only when the text is an integer, because it feeds pixel arithmetic.
        if (!StringTools.isBlankStr(_width)) {
            width = _width;
        }

        if (StringTools.isInteger(_tableId)) {
            tableId = Integer.parseInt(_tableId, 10);
        }

        if (StringTools.isInteger(_width)) {
            intWidth = Integer.parseInt(_width, 10);
        }

        if (StringTools.isInteger(_limitCount)) {
            // The limit is stored one higher than configured, and anything above 9 means
            // unlimited: "5" becomes 6, while "9" becomes 10 and then -1.
            limitCount = Integer.parseInt(_limitCount, 10) + 1;
            if (limitCount > 9) limitCount = -1;
        }

        if (StringTools.isInteger(_eachCount)) {
            // Example: eachCount "3" yields 4 file input rows.
            eachUploadCount = Integer.parseInt(_eachCount, 10) + 1;
        }

        // 设置保存方式值
        if (StringTools.isInteger(_saveMethod)) {
            // Maps the configured codes 0, 1 and 2 to the file, blob and combined storage
            // constants; other integers are kept as given.
            saveMethod = Integer.parseInt(_saveMethod, 10);
            if (saveMethod == 0)
                saveMethod = I_TemplateConstant.ADD_METHOD_FILE;
            else if (saveMethod == 1)
                saveMethod = I_TemplateConstant.ADD_METHOD_BOLB;
            else if (saveMethod == 2) saveMethod = I_TemplateConstant.ADD_METHOD_ALL;
        }

    }

    /**
     * 根据request中的内容，保存或删除对应的附件数据
     * 
     * @param application ServletContext 获得应用程序参数等内容
     * @param request HttpServletRequest 请求内容
     * @param response HttpServletResponse 响应结果
     * @throws Exception 执行错误信息
     */
    @Override
    public void doPost(ServletContext application, HttpServletRequest request,
                       HttpServletResponse response) throws Exception {
        UpLoadResult ur = null;
        // Both parameters carry the component name as a suffix: txt_ is the hidden textarea and
        // oriSeqIds_ the hidden input that the edit view's script inserts into the edit form.
        String strFileList = request.getParameter("txt_" + name);
        String fileDir = null;
        String delSeqIds = request.getParameter("oriSeqIds_" + name);

        // attachUrl must pass validUrl before getRealPath maps it to a disk directory; a null real
        // path aborts the save.
        if (!validUrl(attachUrl)) {
            throw new Exception("附件存储URL格式设置非法");
        }
        fileDir = application.getRealPath(attachUrl);

        if (fileDir == null) {
            throw new Exception("定义的附件存储目录不存在！");
        }

        // One UpLoadResult per post carries the table name, file list and save method into the add
        // and delete calls below.
        ur = new UpLoadResult();
        if (!StringTools.isBlankStr(storageTableName)) {
            ur.setTableName(storageTableName);
        }
        ur.setFileList(strFileList);
        ur.setSaveMethod(saveMethod);

        // 需要判断actionType 的方式进行处理(0 = Add, 1 = Edit, 2 = Delete)
        try {
            // A missing or non-numeric action_Type parameter ends in the generic mode error
            // instead of a NumberFormatException.
            actionType = Integer.parseInt(
                request.getParameter("action_Type"), 10);
        } catch (Exception e) {
            throw new Exception("系统数据编辑模式定义错误！");
        }

        if (actionType == I_TemplateConstant.ACTION_TYPE_ADD) { // 新建
            String id = null;

            // With nothing to add or remove the method returns before resolving the record key, so
            // such a post needs no key.
            if (StringTools.isBlankStr(ur.getFileList()) &&
                StringTools.isBlankStr(delSeqIds)) return;

            // The key comes first from the page_data field whose alias.field equals relation, then
            // from the posted parameters; setIdValue throws if neither yields an integer.
            id = getTableValue((Vector) request.getAttribute("page_data")); // 先得到将要保存的对应主体数据表主键ID值

            if (StringTools.isBlankStr(id)) {
                id = getIdFromPost(request);
            }
            setIdValue(id);
            // Listed sequence ids are deleted before new files are added, and addAttachement
            // receives the stored limitCount.
            if (!StringTools.isBlankStr(delSeqIds)) {
                ur.deleteAttachFromDb(rec_Id, tableId, delSeqIds, fileDir,
                                      conn);
            }
            if (!StringTools.isBlankStr(ur.getFileList())) {
                ur.addAttachement(rec_Id, tableId, limitCount, fileDir, conn);
            }
        } else if (actionType == I_TemplateConstant.ACTION_TYPE_UPDATE) { // 编辑
            // Same steps as the add branch: early return, key lookup with fallback, deletions,
            // then additions.
            String id = null;
            if (StringTools.isBlankStr(ur.getFileList()) &&
                StringTools.isBlankStr(delSeqIds)) return;
            id = getTableValue((Vector) request.getAttribute("page_data")); // 先得到将要保存的对应主体数据表主键ID值
            if (StringTools.isBlankStr(id)) {
                id = getIdFromPost(request);
            }
            setIdValue(id);

            if (!StringTools.isBlankStr(delSeqIds)) {
                ur.deleteAttachFromDb(rec_Id, tableId, delSeqIds, fileDir,
                                      conn);
            }
            if (!StringTools.isBlankStr(ur.getFileList())) {
                ur.addAttachement(rec_Id, tableId, limitCount, fileDir, conn);
            }
        } else if (actionType == I_TemplateConstant.ACTION_TYPE_DELETE) { // 删除
            String id = getTableValue((Vector) request.getAttribute("page_data")); // 先得到对应主体数据表主键ID值
            if (StringTools.isBlankStr(id)) {
                id = getIdFromPost(request);
            }
            setIdValue(id);

            // This branch ignores the posted delSeqIds and passes null as the sequence list; it
            // has no early return, so a missing key always throws here.
            ur.deleteAttachFromDb(rec_Id, tableId, null, fileDir, conn);
        }

    }

    /**
     * Scans the vector for the field whose alias.field name matches relation case-insensitively; a
     * null or empty vector, no match or a null field value all give "", which sends callers to
     * getIdFromPost.
     */
    private String getTableValue(Vector vec) {
        String value = null;
        TableField theField = null;
        String fullFieldName = null;

        if (vec == null || vec.size() == 0) return "";

        for (int i = 0; i < vec.size(); i++) {
            theField = (TableField) vec.get(i);
            fullFieldName = theField.getTableObject().getAlias() + "." +
                            theField.getFieldName();
            if (fullFieldName.equalsIgnoreCase(relation)) {
                value = theField.getFieldValue();
                break;
            }
        }

        if (value == null) value = "";
        return value;

    }

    /**
     * 根据配置文件在部件处理过程中指定输出目标客户端的html内容，如果不需要进行特定的处理可以什么也不写
     * 
     * @param application ServletContext 获得应用程序参数等内容
     * @param request HttpServletRequest 请求内容
     * @param response HttpServletResponse 响应结果
     * @throws Exception 执行错误信息
     * @return String 需要输出的html数据内容
     */
    @Override
    public String doView(ServletContext application, HttpServletRequest request,
                         HttpServletResponse response) throws Exception {

        // Only the exact strings "0" and "1" are accepted.
        if (method.equals("0")) // view ,如果method值为0,就是查看状态，
        {
            return showAttachmentForView(application, request, response);
        } else if (method.equals("1")) // 编辑状态
        {
            return showAttachmentForEdit(application, request, response);
        } else {
            throw new Exception("使用模式设置错误");
        }
    }

    /**
     * Looks up relation with its first dot turned into an underscore ("t.id" becomes parameter
     * "t_id"), then falls back to "id_" plus the component name, the hidden field the edit script
     * writes when rec_Id was known at render time.
     */
    private String getIdFromPost(HttpServletRequest request) throws Exception {
        String id = null;

        id = request.getParameter(relation.replaceFirst("\\.", "_"));
        if (StringTools.isBlankStr(id)) {
            id = request.getParameter("id_" + name);
        }

        return id;
    }

    /**
     * Only an integer string reaches rec_Id; blank and non-integer keys throw, which aborts
     * doPost.
     */
    private void setIdValue(String id) throws Exception {
        if (StringTools.isBlankStr(id))
            throw new Exception("返回系统主键值错误！");
        else if (!StringTools.isInteger(id))
            throw new Exception("返回系统主键值错误，为非整型数据！");
        else
            rec_Id = Integer.parseInt(id, 10);
    }

    /**
     * Resolves rec_Id for rendering in two stages: first from the "@@"-separated pairs of the
     * template query string, then, if it is still unset, by running the template's data retrieval
     * SQL with its select list replaced by the relation column.
     */
    private void setIdFromQueryString(HttpServletRequest request) {

        String queryString = templatePara.getQueryString();
        String[] attr = null;

        if (StringTools.isBlankStr(queryString))
            return;
        else {
            attr = queryString.split("@@");
        }

        for (int x = 0; x < attr.length; x++) {
            // With query string "t.id=42@@x=1" and relation "t.id" the first pair gives rec_Id 42,
            // and a later matching pair never overrides it; queryString is reused, so afterwards
            // it holds the last matched value, or the whole string if nothing matched.
            if (attr[x].toLowerCase().startsWith(relation.toLowerCase() + "=")) {
                queryString = attr[x].substring(attr[x].indexOf("=") + 1);
                if (rec_Id == -1) {
                    if (StringTools.isInteger(queryString)) {
                        rec_Id = Integer.parseInt(queryString, 10);
                    }
                }
            }
        }

        if (rec_Id == -1) {
            UserDataManager udm = null;
            String value = null;
            int pos = -1;
            String sql = templatePara.getDataRetrRule();

            // 用自定义的语法来获得查询主键值。
            if (StringTools.isBlankStr(sql)) return;
            // Everything from the first " from " onward is kept and a new select list is put in
            // front, e.g. "select a.x from t a where ..." with relation "a.id" becomes "select
            // a.id as a_id from t a where ..."; the text must contain " from " in lowercase with
            // spaces around it.
            pos = sql.indexOf(" from ");
            sql = "select " + relation + " as " +
                  relation.replace('.', '_') + sql.substring(pos);

            udm = UserDataManager.getInstance();
            udm.setConnection(conn);
            // The result map is keyed by the lowercased alias, so "a.id" is read back as "a_id"; a
            // value that StringTools.isInteger rejects leaves rec_Id at -1.
            value = (String) udm.getSelValues(sql, queryString).get(relation.
                    replace('.', '_').toLowerCase());

            if (StringTools.isInteger(value)) rec_Id = Integer.parseInt(value, 10);
        }
    }

    /**
     * Resolves rec_Id, then lists the record's attachments as numbered download links; with no key
     * or a null attachment array the result is empty text.
     */
    private String showAttachmentForView(ServletContext application, HttpServletRequest request,
                                         HttpServletResponse response) throws Exception {

        Attachment[] attas = null;
        UpLoadResult ur = null;
        StringBuffer content = new StringBuffer();

        setIdFromQueryString(request);

        if (rec_Id == -1) return ""; // 没有主体名称信息，无法显示

        ur = new UpLoadResult();
        ur.setSaveMethod(saveMethod);
        if (!StringTools.isBlankStr(storageTableName)) {
            ur.setTableName(storageTableName);
        }
        attas = ur.getAttachment(rec_Id, tableId, conn);
        if (attas != null) {
            content.append("<table width=\"" + width +
                           "\" cellpadding=\"0\" cellspacing=\"0\"" +
                           getCommomCssStyle(style) + ">\r\n");
            for (int m = 0; m < attas.length; m++) {
                // Labels 1 to 9 get an extra space so they line up with two-digit labels; the link
                // and file name are HTML-escaped, and getSize adds the size only when configured.
                content.append("<tr><td>" + "附件" + (m + 1) + ":" +
                               (m < 9 ? "&nbsp;" : "") +
                               "<a href=\"" + escapeHtml(showAttachment(attas[m])) +
                               "\" target=\"_blank\" class=\"download\">" +
                               escapeHtml(attas[m].getFileName()) + "</a>" +
                               getSize(attas[m].getSize()) + "</td></tr>");
            }
            content.append("</table>");
        }
        return content.toString();
    }

    /**
     * When the blob bit of saveMethod is unset, the stored URL is served directly behind
     * prefixUrl; otherwise the link goes to the blob page with id, tid and seq, and for any table
     * other than Attachment_User (compared case-insensitively) the table name is added
     * Base64-encoded as tab.
     */
    private String showAttachment(Attachment atta) throws Exception {

        if ((saveMethod & I_TemplateConstant.ADD_METHOD_BOLB) != I_TemplateConstant.ADD_METHOD_BOLB) {
            return (prefixUrl + atta.getUrl());
        } else if (storageTableName.equalsIgnoreCase("Attachment_User")) {
            return (getBlobContentUrl() + "?id=" + atta.getId() + "&tid=" +
                    atta.getTableId() + "&seq=" + atta.getSeqId());
        } else {
            return (getBlobContentUrl() + "?id=" + atta.getId() + "&tid=" +
                    atta.getTableId() + "&seq=" + atta.getSeqId() + "&tab=" +
                    Y9Base64.encode(storageTableName));
        }

    }

    private String getBlobContentUrl() {
        if (isWeblogic)
            return "showblofield.show";
        else
            return "showblobfield.jsp";
    }

    /**
     * showSize "0" shows the formatted size; any other value, or none, hides it.
     */
    private String getSize(int size) {
        if (showSize != null && showSize.equals("0")) {
            return "(" + convetSize(size) + ")";
        } else
            return "";
    }

    /**
     * 得到已经存在的附件的选项列表,用于页面用户修改时方便用户操作。
     * 
     * @param seqIds StringBuffer 记录系统中已经存在的附件序列
     * @return String
     * @throws Exception
     */
    private String getExistAttachment(StringBuffer seqIds) throws Exception {
        // Builds option tags for the edit list, each valued id,tableId,seqId,fileName, where
        // fileName is the part of the stored URL after its last slash ("unknow" if it has none),
        // and appends every seqId to the caller's buffer comma-separated, e.g. "3,5,8".
        UpLoadResult ur = new UpLoadResult();
        if (!StringTools.isBlankStr(storageTableName)) {
            ur.setTableName(storageTableName);
        }
        Attachment[] attas = ur.getAttachment(rec_Id, tableId, conn);
        StringBuffer options = new StringBuffer();
        String _url = null;
        int pos = -1;
        if (attas != null) {
            options.append("\r\n");
            for (int i = 0; i < attas.length; i++) {
                _url = StringTools.ifNull(attas[i].getUrl());
                pos = _url.lastIndexOf("/");
                if (pos == -1)
                    _url = "unknow";
                else
                    _url = _url.substring(pos + 1);

                if (seqIds.length() > 0) {
                    seqIds.append(",");
                }
                seqIds.append(attas[i].getSeqId());
                options.append(
                        "    <option value=\"" + attas[i].getId() + "," +
                        attas[i].getTableId() + "," + attas[i].getSeqId() +
                        "," + escapeHtml(_url) + "\">" + escapeHtml(attas[i].getFileName()) +
                        "</option>\r\n");
            }
        }
        return options.toString();
    }

    private String showAttachmentForEdit(ServletContext application,
                                         HttpServletRequest request,
                                         HttpServletResponse response) throws
            Exception {

        // Builds a table holding the existing-file list and the remove and upload buttons, a
        // multipart upload form and a hidden removal form, with both forms targeting one hidden
        // iframe so neither action reloads the page.
        StringBuffer editInterface = new StringBuffer();
        String submitTarget = "frm_" + name + "_Submit";

        String delForm = "frm_Del_" + name;
        String temp_Id = request.getParameter("temp_Id");
        StringBuffer oriSeqIds = new StringBuffer(); // 为便在修改时决定删除用，把原记录系统中已经存在的序列号用','分割返回。

        // Rendered rows never exceed the stored limit: limitCount 6 with eachUploadCount 8 gives 6
        // rows, while an unlimited -1 leaves the row count alone; the field itself is changed.
        if (limitCount != -1 && eachUploadCount > limitCount) {
            eachUploadCount = limitCount;
        }

        //从Template的QueryString中得到rec_Id 的值。
        setIdFromQueryString(request);
        if (Configuration.getInstance().isDebug())
            System.out.println("Log: 附件管理部件[" + name + rec_Id +
                               "]的rec_Id 是 " + rec_Id);

        editInterface.append("<table width=\"" + width +
                             "\" cellpadding=\"0\" cellspacing=\"0\">\r\n");
        editInterface.append("<tr><td>");
        editInterface.append(" <table width=\"" + width +
                             "\" cellpadding=\"0\" cellspacing=\"0\">\r\n");
        editInterface.append("  <tr><td>\r\n");
        // 显示已经存在的文件
        editInterface.append("<select style=\"width:" + (intWidth - BUTTON_WIDTH) +
                             "px\" size=\"5\" id=\"" + name +
                             "_attachmentList\">" +
                             getExistAttachment(oriSeqIds) + "</select>\r\n");

        editInterface.append("</td>\r\n");

        // 移除与上载按钮
        editInterface.append("<td width=\"15\">\r\n");
        // The remove button passes the list element, the hidden delete form and the component name
        // to removeFile, which the page loads from sinc/upload.js.
        editInterface.append(
                "<input type=\"button\" class=\"btnUp\" value=\"移除\" onclick=\"removeFile(document.all['" +
                name + "_attachmentList'], document." +
                delForm + "," + "'" + name + "')\">");
        editInterface
                .append(
                        "<br><input type=\"button\" class=\"btnUp\" value=\"上载\" onclick=\"document." +
                        "frm_Attachment_" +
                        name + ".submit()\">\r\n");

        editInterface.append("</td>\r\n");
        editInterface.append("</tr>\r\n");
        editInterface.append("</table>\r\n");
        editInterface.append("</td></tr>");

        // 添加附件选择
        editInterface.append("<tr>");
        // The onsubmit check is attached only when a limit exists, and valid_<name>_count is
        // emitted into script further down under the same condition.
        editInterface.append(
                "<form enctype=\"multipart/form-data\" method=\"post\" name=\"" +
                "frm_Attachment_" + name +
                "\" target=\"" + submitTarget + "\" action=\"" +
                (UPLOAD_SUBMIT_PROGRAM) + "\"" +
                (limitCount != -1 ?
                 " onsubmit=\"return valid_" + name + "_count()\"" : "") +
                ">\r\n");
        editInterface.append("<td>");

        // 定义隐藏域，存放相关上载路径等信息
        editInterface.append("<input type=\"hidden\" name=\"upFileURLdefine\" value=\"" +
                             attachUrl + "\">\r\n");
        // These hidden fields tell the upload page the storage URL, the window to call back, the
        // limit and which component posted.
        editInterface.append(
                "<input type=\"hidden\" name=\"clallwin\" value=\"parent\">");
        editInterface.append("<input type=\"hidden\" name=\"limitCount\" value=\"" +
                             limitCount + "\">");
        editInterface.append("<input type=\"hidden\" name=\"componentName\" value=\"" +
                             name + "\">");
        editInterface.append(
                "<input type=\"hidden\" name=\"remainCount\" value=\"\">");

        // File inputs are named file_<i>_<name>, numbered from 0, so several components on one
        // page post distinct fields.
        for (int i = 0; i < eachUploadCount; i++) {
            editInterface.append("<font" + getCommomCssStyle(style) +
                                 ">附件" + (i + 1) + ":" +
                                 (i < 9 ? "&nbsp;" : "") +
                                 "</font><input class=\"btnUp\" type=\"file\" name=\"file_" +
                                 i + "_" +
                                 name + "\"><br>");
        }

        editInterface.append("</td></form></tr>\r\n");

        // 以下是一些辅助数据，编辑状态时，脚本使用
        editInterface.append(
                "<form style=\"display:none\" name=\"" + delForm +
                "\" method=\"post\" target=\"" + "frm_" + name +
                "_Submit" + "\" action=\"" +
                (REMOVE_UPLOAD_FILE_PROGRAM) + "\">\r\n");
        editInterface.append("<input type=\"hidden\" name=\"upFileURLdefine\" value=\"" +
                             attachUrl + "\">\r\n");
        // fileName, id, tableId and seqIds are emitted empty; this method gives them no value.
        editInterface.append(
                "<input type=\"hidden\" name=\"fileName\" value=\"\">\r\n");
        editInterface.append(
                "<input type=\"hidden\" name=\"id\" value=\"\">\r\n");
        editInterface.append(
                "<input type=\"hidden\" name=\"tableId\" value=\"\">\r\n");
        editInterface.append(
                "<input type=\"hidden\" name=\"seqIds\" value=\"\">\r\n");
        editInterface.append("<input type=\"hidden\" name=\"componentName\" value=\"" +
                             name + "\">");
        editInterface.append(
                "<input type=\"hidden\" name=\"clallwin\" value=\"parent\"></form>");

        //  定义iframe以使上载和移除文件在不加载其它资料的情况下进行刷新
        editInterface.append("<iframe name=\"" + submitTarget +
                             "\" src=\"blank.htm\" style=\"display:none\"></iframe>");

        editInterface.append("</table>\r\n");

        // 以下脚本只需输出一次就行了，如果输出多个模板部件以下内容都放在一个部件输出即可。
        if (request.getAttribute(UNIQUE_INCLUDE_JS) == null) {
            // The request attribute marks upload.js as included, so with several attachment
            // components in one request only the first adds the script tag to its topHtml.
            topHtml.append("<script language=\"javascript\" src=\"sinc/upload.js\"></script>\r\n");
            request.setAttribute(UNIQUE_INCLUDE_JS, "used");
        }

        // 需要动态添加与修改的相关数据库字段值。
        String formRef = "document[\"frm_Edit_" + escapeScript(String.valueOf(temp_Id)) + "\"]";
        // temp_Id comes from the request and is escaped for a double-quoted script string; a
        // missing parameter becomes the text "null".
        script.append("  " + formRef +
                      ".insertAdjacentHTML(\"beforeEnd\",\"<textarea name='txt_" +
                      name + "' id='txt_" + name +
                      "' style='display:none'></textarea>\\r\\n\");\r\n");
        // id_<name> is added only when a key was found, which is the fallback getIdFromPost reads
        // on the next post.
        if (rec_Id != -1) {
            script.append("  " + formRef +
                          ".insertAdjacentHTML(\"beforeEnd\",\"<input type='hidden' name='id_" +
                          name + "' id='id_" + name +
                          "' value='" + rec_Id + "'>\\r\\n\");\r\n");
        }

        // The oriSeqIds_ field is created empty; validScript hands setDeleteSeqIds this field's
        // id, the list id and the original sequence ids, and doPost reads the posted value as the
        // ids to delete.
        script.append("\r\n  " + formRef +
                      ".insertAdjacentHTML(\"beforeEnd\",\"<input type='hidden' name='oriSeqIds_" +
                      name + "' id='oriSeqIds_" + name + "'>\\r\\n\");\r\n");


        //在进行表单数据保存时把原数据库存记录中所有记录在此，用于删除。
        validScript.append("    setDeleteSeqIds(\"" + "oriSeqIds_" + name + "\""
                           + ", \"" + name + "_attachmentList\","
                           + "\"" + oriSeqIds.toString() + "\");");

        if (limitCount != -1) {
            // 限制附件个数的校验函数
            script.append("\r\n  function valid_" +
                          name + "_count()\r\n  {");
            // remainCount receives the limit minus the listed entries, and submission is refused
            // once the list holds limitCount or more options, e.g. limitCount 6 blocks at 6
            // entries.
            script.append("\r\n      document.frm_Attachment_" +
                          name + ".remainCount.value=" +
                          limitCount + "-document.all['" + name +
                          "_attachmentList'].options.length;");
            script.append("\r\n      if(document.all['" +
                          name + "_attachmentList'].options.length>=" +
                          limitCount + ") return false;\r\n");
            script.append("      return true;");
            script.append("  \r\n  }\r\n");
        }

        return editInterface.toString();
    }

    /**
     * 得出的脚本部分要是可以编辑状态下需要添加一段验证处理程序
     * 
     * @return String
     */
    @Override
    public String getValidScriptCode() {
        return validScript.toString();
    }

    /**
     * 此部件的输出在form标签之前显示的内容
     * 
     * @return String
     */
    @Override
    public String getTopHtml() {
        return topHtml.toString();
    }

    /**
     * 此部件的输出在form标签之后显示的内容
     * 
     * @return String
     */
    @Override
    public String getTailHtml() {
        // The collected script is wrapped in a script element only when something was collected,
        // so the view mode adds nothing here.
        if (script.length() > 0)
            return "\r\n<script language=\"JavaScript\">\r\n<!--\r\n" +
                   script.toString() + "\r\n//-->\r\n</script>\r\n";
        else
            return "";
    }

    /**
     * Uses 1024-based units with integer division: 1536 gives "1K", and 5,000,000 gives 5,000,000
     * / 1,048,576 = 4, shown as "4M".
     */
    public static String convetSize(long size) {
        if (size < 1024) { // 小于1K 以 byte 计
            return formatNumber(size) + "Bytes";
        } else if (size < Math.pow(2, 20)) { //  小于 2^20 以 KB 计
            return formatNumber(size / 1024) + "K";
        } else { //以 MB 计
            long newSize = size / (int) Math.pow(2.0, 20);
            return formatNumber(newSize) + "M";
        }
    }

    /**
     * Groups digits by walking them from the right, putting a comma before every third one, then
     * reversing: 1234567 is built as "765,432,1" and returned as "1,234,567"; up to three digits
     * come back unchanged.
     */
    private static String formatNumber(long value) {
        StringBuffer bufValue = new StringBuffer();
        String strValue = value + "";
        int m = strValue.length();

        if (strValue.length() > 3) {
            for (int i = m, n = 0; i > 0; i--, n++) {
                if (n > 0 && n % 3 == 0) {
                    bufValue.append(",");
                }
                bufValue.append(strValue.substring(i - 1, i));
            }
            return bufValue.reverse().toString();
        } else {
            return strValue;
        }
    }

    /**
     * Replaces the five HTML-significant characters, so names and URLs can sit both in text and in
     * double-quoted attributes; null gives an empty string.
     */
    private static String escapeHtml(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String escapeScript(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '"' || c == '\'') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '<' || c == '>' || c == '&'
                       || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Accepts one segment of letters, digits, underscores and dots after a leading slash, with
     * optional trailing slashes: "/upload" and "/upload/" pass, while "/files/upload" and "upload"
     * fail, as does blank input.
     */
    private boolean validUrl(String url) {
        if (StringTools.isBlankStr(url)) return false;

        return Pattern.matches("^\\/([A-Za-z0-9_\\.]+\\/*)$", url);
    }

}
