/*
 * Shows and saves workflow signing opinions for one form component. doInitAttribute parses the
 * component attributes first. doView then reads the signed task-instance rows of the current
 * process instance from the jbpm task tables and renders them through a compiled data-list unit,
 * sometimes adding one extra row where a stamp can be placed. It also sets context flags such as
 * name_START, _isSignStamp_ and _isExistStamp_. The compile methods (getValidJavaScript,
 * getCompileTopHtml, getCompileTailHtml) emit server-side conditional blocks that test those same
 * flags, so their output depends on what doView stored. doPost reads the submitted opinion and the
 * uploaded stamp file and writes them back to jbpm_taskinstance_ext.
 */
package net.gartania.engine.control;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.gartania.call.CommonDataProcess;
import net.gartania.call.eo.DataLineObject;
import net.gartania.call.eo.FieldDataObject;
import net.gartania.db.OfficeManager;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.gartania.engine.TemplateField;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.common.I_Compile;
import net.gartania.engine.compile.CompileMediator;
import net.gartania.engine.control.unit.TemplateFieldSign;
import net.gartania.engine.manager.UserDataManager;
import net.gartania.engine.node.DataListHtmlUnit;
import net.gartania.engine.node.NodeUnit;
import net.garvolor.y9.util.Y9Base64;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_CustomConstant;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.I_PermissionAccess;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.common.PermissionContext;
import net.sylaria.common.PermissionValid;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.common.upload.UpFile;
import net.sylaria.common.upload.UpRequest;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * <p>Description: 关联工作流，查询流转流程的历史签名信息</p>
 */

public class SignComponent extends BaseComponent implements I_Compile {

    /**
     * Context key under which doPost leaves the submitted opinion text when no task instance id is
     * known, instead of writing it to the database.
     */
    public static final String TASK_SIGN_CONTENT = "_TASK_SIGN_CONTENT_";

    /**
     * 当前设置的签名控件显示在面板上的ID
     */
    private static final String SIGN_STAMP_ID = "sign_stamp_id_";

    /**
     * 印章占位签名意见的保存格式
     */
    private static final Pattern SIGN_STAMP_CONTENT = Pattern.compile("^<div id=\"" + SIGN_STAMP_ID + "[\\w-]*\" style=\"height:120px;width:165px(;padding-top:60px;)?\">(?:[^<>]|<br\\s*/?>)*</div>$",
                                                                      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Each row is {number, label, column expression, type}. findIndex looks rows up by the number,
     * not by position, and getResult aliases the column as "f" plus that number. So the row {"3",
     * ..., "a.ActorId_"} becomes column f3, which getFormatValue turns into a signature image.
     * Positions 0, 1 and 3 are also referenced directly as task name, opinion and sign time.
     */
    public static final String[][] WORKFLOW_SIGN_FIELD = new String[][] {
                                                                         { "1", "任务名称", "a.Name_", "Varchar(50)" },
                                                                         { "5", "签名意见", "b.SignContent_", "Varchar(4000)" },
                                                                         { "2", "签名人", "b.SignName_", "Varchar(30)" },
                                                                         { "4", "签名时间", "b.SignTime_", "LongDate" },
                                                                         { "3", "签名图片", "a.ActorId_", "Varchar(50)" } };

    /**
     * getFormatValue places this prefix after the request context path and appends the
     * Base64-encoded actor id after "id=".
     */
    private String signImgUrl = "/engine/showsignimg.jsp?id=";

    /**
     * 查询结果输出的格式
     */
    private String listView = null;

    /**
     * 输出流程结果的模板单元
     */
    private int unitId = -1;

    /**
     * 选择任务节点标识
     */
    private String processNodeTask = null;

    /**
     * 签名意见输入框配置：元素名,提示信息,单元号
     */
    private String singInput = null;

    /**
     * 流程实例编号字段
     */
    private String instanceId = null;

    /**
     * 是否显示签名下拉列表菜单
     */
    private String showmenu = null;

    /**
     * 抄送记录的请求参数名
     */
    private String copyto = null;

    /**
     * 无签名结果时显示的空白文件
     */
    private String blankfile = null;

    /**
     * 任务节点选择标志　0：不签名的节点　１：签名的节点
     */
    private int taskPermitMethod = -1;

    /**
     * 当前节点是否允许签名
     */
    private boolean isCanSign = true;

    /**
     * 是否使用WEB页面印章
     */
    private boolean isUseWebSign = false;

    /**
     * 当前任务节点是否有权限签名
     */
    private boolean isSignStamp = false;

    /**
     * 当前是否存在印章
     */
    private boolean isExistStamp = false;

    /**
     * 字段签名控件，是否使用表单签名，如果使用之，设置了属性指定的值，不为空
     */
    private String signTemplateFields = null;

    /* (non-Javadoc)
     * @see net.gartania.engine.common.BaseComponent#doInitAttribute(java.lang.String)
     */
    protected void doInitAttribute(String attrs) throws Exception {
        // listView is a semicolon-separated list of WORKFLOW_SIGN_FIELD numbers, and only the
        // sign-time entry may carry a date format after a comma, e.g. "1;2;4,yyyy-MM-dd;5".
        this.listView = getAttribute("listView");
        String _unitId = getAttribute("unitId");
        // A missing or non-integer unitId leaves -1. doView then skips both the query and the list
        // output unless a later unit from singInput replaces it.
        if (StringTools.isInteger(_unitId)) {
            this.unitId = Integer.parseInt(_unitId);
        }
        this.singInput = getAttribute("singInput");
        this.instanceId = getAttribute("instanceId");
        this.showmenu = getAttribute("showmenu");
        this.copyto = getAttribute("copyto");
        this.blankfile = getAttribute("blankfile");

        String _useProcessNode = getAttribute("processNodeTask");
        String useWebSign = getAttribute("useWebSign");
        // "1" turns on page stamping. Any other non-empty value is kept as a comma-separated list
        // of form control names for field stamping, which getValidJavaScript wraps with
        // TemplateFieldSign output.
        if ("1".equals(useWebSign)) {
            this.isUseWebSign = true;
        } else if (useWebSign != null && !useWebSign.equals("")) {
            // 在此间接的获取签名值(实例表单签名控件的)
            this.signTemplateFields = useWebSign;
        }

        // The value needs at least three "|"-separated parts: the first is the permit method and
        // the third the task ids. For "1|x|3,5" the method is 1 and processNodeTask becomes
        // ",3,5,". The added commas let doView test ",5,", so task 5 does not also match 15.
        if (_useProcessNode != null && !"".equals(_useProcessNode)) {
            String[] temp = _useProcessNode.split("\\|");
            this.taskPermitMethod = Integer.parseInt(temp[0]);
            this.processNodeTask = "," + temp[2] + ",";
        }
    }

    private StringBuffer otherScriptCode = null;

    /**
     * 进行页面设计显示，生成查询结果界面
     * 
     * @param application
     *            ServletContext
     * @param request
     *            HttpServletRequest
     * @param response
     *            HttpServletResponse
     * @return String
     */
    public String doView(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // _SignFileUrl-关联的字段
        this.templatePara.getContext().put("_SignFileUrl", name);

        // 当前任务不执行签名
        if (this.processNodeTask != null && !this.processNodeTask.equals("")) {
            // With a node filter set but no current task id, nothing is rendered: the method
            // returns null before the query, the stamp checks, the copy-to update and the flag
            // settings. Method 1 lets only the listed tasks sign, method 0 excludes them, and any
            // other method leaves isCanSign unchanged.
            String taskId = (String) this.templatePara.getContext().get("__TASK_ID__");
            if (taskId == null) {
                return null;
            }
            // 允许输入签名意见
            if (this.taskPermitMethod == 1) {
                // 当前任务有权签名意见
                if (this.processNodeTask.indexOf("," + taskId + ",") == -1) {
                    this.isCanSign = false;
                }
            }
            // 不允许输入签名意见
            else if (this.taskPermitMethod == 0) {
                // 当前任务无权限签名意见
                if (this.processNodeTask.indexOf("," + taskId + ",") != -1) {
                    this.isCanSign = false;
                }
            }

            // 不允许签名时，改用签名意见配置中指定的单元输出
            if (!this.isCanSign) {
                // singInput is "element,prompt,unit". When signing is refused, a numeric third
                // part switches to another list unit, e.g. "opinion,Please write,12" renders
                // through unit 12. Otherwise the configured unitId stays.
                String[] temp = this.singInput.split(",");
                if (temp.length > 2 && StringTools.isInteger(temp[2])) {
                    this.unitId = Integer.parseInt(temp[2]);
                }
            }
        }

        ArrayList result = null;
        // Only a positive unit id triggers the query. getResult also stores name_START, which the
        // output step below reads.
        if (this.unitId > 0) {
            result = getResult();
        }

        // validSignByWorkflow may set isSignStamp. Only then is an editable row appended to
        // result, so the list shows one row more than there are signed records.
        if (this.isUseWebSign) {
            // 基于仅在WEB页面的印章签名

            // 验证当前用户是否有权印章签名
            this.validSignByWorkflow();
            if (this.isSignStamp) {
                // 如果有权签名，把签名控件加入查询结果中
                this.addSignButton(result);
            }
        } else if (this.signTemplateFields != null && !"".equals(this.signTemplateFields)) {
            // 验证当前用户是否有权印章签名
            this.validSignByWorkflow();

            // Field stamping counts elecstampdata_sys rows for the form record key. That key is
            // the context value of the first template field flagged as a system field; if none is
            // flagged, the query runs with a null guid.
            if (!this.isExistStamp) {
                Template template = this.templatePara.getTemplate();
                String guid = null;
                for (int i = 0; i < template.length(); i++) {
                    if (template.get(i).isSystemField()) {
                        guid = (String) this.templatePara.getContext().get("F_" + template.get(i).getFormCtrlName());
                        break;
                    }
                }

                // 从数据库中查找当前是否存在印章
                String sqlStamp = "Select count(*) from elecstampdata_sys where guid=?";
                PreparedStatement ps = this.conn.prepareStatement(sqlStamp);
                ps.setString(1, guid);
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    this.isExistStamp = rs.getInt(1) > 0;
                }
                ConnectionManager.close(ps);
            }
        }

        String content = null;
        if (this.unitId > 0) {
            // 有签名结果或配置了签名意见框时按单元输出，否则输出空白文件
            if (!this.templatePara.getContext().get(this.name + "_START").equals("0") && (result.size() != 0 || !StringTools.isBlankStr(this.singInput))) {
                content = showResultByUnit(result).toString();
            } else if (this.blankfile != null) {
                String filePath = application.getRealPath(this.blankfile);
                content = Tools.readTextFile(filePath);
            } else {
                content = "";
            }
        }

        // Read marking runs only on GET, so submitting the form does not repeat it. The update
        // only touches rows still marked 'N', so the first read time is kept.
        if (this.copyto != null && request.getMethod().equals("GET")) {
            // 更新抄送阅读状态
            String guid = request.getParameter(this.copyto);
            if (!StringTools.isBlankStr(guid)) {
                Operator operator = (Operator) request.getSession().getAttribute("user_Info");
                this.updateCopyToStatus(operator, guid);
            }
        }

        // These keys are the flags tested by the server-side conditions emitted in
        // getCompileTopHtml and getCompileTailHtml. _incStampJs_ pulls in the stamp scripts, and
        // _isSignStamp_ and _isFieldSignStamp_ enable the stamping functions. _submit_javascript_
        // carries a call to this component's _saveToServer function.
        if (this.isSignStamp) {
            // 需要使用印章控件
            this.templatePara.getContext().put("_incStampJs_", "1");
            if (this.isUseWebSign) {
                this.templatePara.getContext().put("_isSignStamp_", "1");
                this.templatePara.getContext().put("_submit_javascript_", "            " + this.name + "_saveToServer();return;\r\n");
            }
            // 这个变量作为使用印章的标识，有可能当前签名控件是使用同一张表单的字段签名控件
            this.templatePara.getContext().put("_isFieldSignStamp_", "1");
        }

        // isExistStamp can come from the elecstampdata_sys count above or from getFormatValue
        // finding a stamp placeholder in a rendered opinion, so this check must follow
        // showResultByUnit.
        if (this.isExistStamp) {
            // 是否已经存在印章
            this.templatePara.getContext().put("_isExistStamp_", "1");
        }

        return content;
    }

    /**
     * Returns the buffered script text, or an empty string while the buffer is null.
     */
    public String getOtherScriptCode() {
        return (otherScriptCode != null) ? otherScriptCode.toString() : "";
    }

    /**
     * 将抄送记录设置为已读
     * 
     * @throws Exception
     */
    private void updateCopyToStatus(Operator operator, String guid) throws Exception {
        // Matching on both Guid and the viewer's user id limits the update to that user's own copy
        // record.
        PreparedStatement ps = this.conn.prepareStatement("Update DataCopyto_user set IsRead='Y',ReadTime=? where Guid=? and Recipient=? and IsRead='N'");
        ps.setTimestamp(1, new Timestamp(Calendar.getInstance().getTimeInMillis()));
        ps.setString(2, guid);
        ps.setString(3, operator.getUserId());
        ps.execute();
        ConnectionManager.close(ps);
    }

    /**
     * getResult sets this from the sign-time entry of listView, and getFormatValue reads it for
     * Timestamp values. It stays null when no format suffix is given.
     */
    private String dateFormat = null;

    /**
     * 格式化输出
     * 
     * @param fieldObject
     * @return
     * @throws Exception
     */
    private String getFormatValue(FieldDataObject fieldObject) throws Exception {
        Object o = fieldObject.getFieldValue();
        String fieldName = fieldObject.getFieldName();
        StringBuffer img = null;
        // 日期数据格式化
        if (o instanceof Timestamp) {
            // Timestamps use the format captured in getResult. HTML-typed values, such as the
            // opinion cell built by addSignButton, are returned without escaping.
            return StringTools.getDateByFormat((Timestamp) o, this.dateFormat);
        } else if (fieldObject.getFieldType() == I_DbConstant.TYPE_HTML) {
            return (String) o;
        }

        // 构建新的签名图片
        if (fieldName.equals("f3")) {
            // The f3 column holds a.ActorId_. Its '+' characters are replaced by '|' before Base64
            // encoding, and the result becomes the id parameter of the signature image URL.
            img = new StringBuffer();
            img.append("<img src=\"").append(this.templatePara.getContext().getRequest().getContextPath()).append(this.signImgUrl).append(Y9Base64.encode(((String) o).replace('+', '|'))).append("\">");
            return img.toString();
        }

        String v = (String) o;
        // 内容为印章占位格式时原样输出
        if (v != null && SIGN_STAMP_CONTENT.matcher(v).matches()) {
            if (!this.isExistStamp) {
                this.isExistStamp = true;
            }

            return (String) o;
        } else {
            return StringTools.toHtmlString(v);
        }
    }

    /**
     * 获取关联的列表数据
     * 
     * @throws Exception
     */
    private ArrayList getResult() throws Exception {
        // The process instance id comes from convInstanceId in the context. If that is empty, it
        // falls back to the form field named by instanceId, stored under "F_" plus that name.
        String processInsId = (String) this.templatePara.getContext().get("convInstanceId");
        // 上下文中没有实例号时，从实例表单字段中获取
        if (processInsId == null || processInsId.equals("")) {
            Object o = this.templatePara.getContext().get("F_" + this.instanceId);
            if (o != null) {
                processInsId = String.valueOf(o);
            }
        }

        if (processInsId == null || processInsId.equals("")) {
            // name_START "0" tells doView and the emitted page checks that no process instance
            // exists yet. doView tests this flag before it touches the null result.
            this.templatePara.getContext().put(this.name + "_START", "0");
            return null;
        }

        // 记录已经开始
        this.templatePara.getContext().put(this.name + "_START", "1");
        StringBuffer sql = new StringBuffer("select ");

        // For example, "1;2;4,yyyy-MM-dd" produces "select a.Name_ as f1,b.SignName_ as
        // f2,b.SignTime_ as f4" and sets dateFormat to "yyyy-MM-dd". The format is taken after the
        // last comma and the number before the first comma. An unknown number makes findIndex
        // throw.
        String[] temp = this.listView.split(";");
        int pos = -1;
        for (int i = 0; i < temp.length; i++) {
            if (i > 0) {
                sql.append(",");
            }

            // 签名时间可附带日期格式
            if (temp[i].startsWith(WORKFLOW_SIGN_FIELD[3][0] + ",")) {
                pos = temp[i].lastIndexOf(",");
                this.dateFormat = temp[i].substring(pos + 1);
                pos = temp[i].indexOf(",");
                temp[i] = temp[i].substring(0, pos);
            }

            int index = this.findIndex(temp[i]);
            sql.append(WORKFLOW_SIGN_FIELD[index][2]).append(" as f").append(WORKFLOW_SIGN_FIELD[index][0]);
        }

        // Each task instance is joined to its extension row by Id_. The SignName_ filter is why
        // doStampSign writes a single space as the signer.
        sql.append(" from jbpm_taskinstance a,jbpm_taskinstance_ext b where a.Id_=b.Id_ and a.Procinst_=").append(processInsId);
        // 仅显示已签名的记录
        sql.append(" and b.SignName_ is not Null");

        PageObjectBean pob = CommonDataProcess.getQueryResultBySql(sql.toString(), -1, 1);

        return (ArrayList) pob.getListObject();
    }

    /**
     * Sets isSignStamp from the Jbpm_TaskSetting row of the current task. When IsPermitSign is 1,
     * a non-empty SignObjects list is checked against the current user through the permission
     * object. A missing task id, a missing setting row or an IsPermitSign other than 1 leaves
     * isSignStamp as it was.
     */
    private void validSignByWorkflow() throws Exception {
        String taskId = (String) this.templatePara.getContext().get("__TASK_ID__");
        // 预开始流程不校验
        if (taskId != null) {
            // 获取当前任务节点是否有权限签名设置
            String sqlPermission = "Select IsPermitSign,SignObjects from Jbpm_TaskSetting where TaskId_=" + taskId;
            Statement st = this.conn.createStatement();
            try {
                ResultSet rs = st.executeQuery(sqlPermission);
                if (rs.next() && rs.getInt(1) == 1) {
                    // 有权限签名，判断当前登录用户是不有权限签名
                    String signObjects = rs.getString("SignObjects");
                    if (signObjects != null && !"".equals(signObjects)) {
                        String[] arr = signObjects.split(",");
                        I_PermissionAccess access = PermissionValid.getPermissionObject();
                        PermissionContext context = new PermissionContext();
                        context.setServletRequest(this.templatePara.getContext().getRequest());
                        context.setConncetion(this.conn);
                        this.isSignStamp = access.isUserInPermission(arr, context);
                    } else {
                        // 任务节点中明确指定有权限签名，但未指定签名用户，允许所
                        // 有人进行签名
                        this.isSignStamp = true;
                    }
                }
                rs.close();
            } finally {
                st.close();
            }
        }
    }

    /**
     * 根据序号查找签名字段定义的位置
     * 
     * @param index
     * @return
     */
    private int findIndex(String index) throws Exception {
        // Linear search on the number column, e.g. "4" returns position 3. Unknown numbers throw
        // instead of returning -1.
        for (int i = 0; i < WORKFLOW_SIGN_FIELD.length; i++) {
            if (WORKFLOW_SIGN_FIELD[i][0].equals(index)) {
                return i;
            }
        }

        throw new Exception("错误的序号");
    }

    /**
     * 构建签名DIV控件的HTML内容，作为新的一行加入查询结果
     */
    private void addSignButton(ArrayList result) {
        // The new row's opinion div id and the hidden _signIndex both use result.size(), the
        // position the row takes in the list. With two signed rows the id is sign_stamp_id_2 and
        // _signIndex is 2. doPost reuses that index, so the saved placeholder div carries the same
        // id the stamp was placed on.
        DataLineObject line = new DataLineObject(result.size());
        String[] temp = this.listView.split(";");
        for (int i = 0; i < temp.length; i++) {
            FieldDataObject field = new FieldDataObject();
            // Field names here are the bare listView entries, not the "f" aliases used by the
            // query, so getFormatValue's image branch does not apply. Only entries "1" and "5" get
            // content; every other column is left empty.
            field.setFieldName(temp[i]);
            // 任务名称
            if (temp[i].equals(WORKFLOW_SIGN_FIELD[0][0])) {
                field.setFieldType(I_DbConstant.TYPE_CHAR);
                try {
                    field.setFieldValue((String) this.templatePara.getContext().get("__TASK_NAME__"));
                } catch (Exception e) {
                }
            } else if (temp[i].equals(WORKFLOW_SIGN_FIELD[1][0])) {
                // 签名意见位置放置印章选择与签章链接
                HttpSession session = this.templatePara.getContext().getRequest().getSession();
                Operator op = (Operator) session.getAttribute("user_Info");

                // The HTML type makes getFormatValue return this markup as built. The link passes
                // the div id and the escaped user name to the generated _addSecSign function. The
                // generated _saveToServer script fills the _IsNew field.
                field.setFieldType(I_DbConstant.TYPE_HTML);
                StringBuffer v = new StringBuffer();
                v.append("<div id=\"").append(SIGN_STAMP_ID).append(result.size()).append("\" style=\"height:120px;width:165px;\">")
                        .append(this.getSignStamps(op)).append("&nbsp;").append("<a onclick=\"_addSecSign(this.parentNode.id, '").append(TemplateFieldSign.jsEscape(op.getUserName())).append("')\" style=\"cursor:pointer;color:blue\">签 章</a></div>")
                        .append("<input type=\"hidden\" name=\"").append(this.name).append("_signIndex\" value=\"").append(result.size()).append("\">")
                        .append("<input type=\"hidden\" name=\"").append(this.name).append("_IsNew\" id=\"").append(this.name).append("_IsNew\">");

                field.setFieldValue(v.toString());
            } else {
                field.setFieldType(I_DbConstant.TYPE_CHAR);
                field.setFieldValue("");
            }

            // 添加数据
            line.add(field);
        }

        // 把签名行加入结果
        result.add(line);
    }

    /**
     * 为用户设置的电子印章集合
     * 
     * @param op
     *            Operator
     * @return String
     */
    private String getSignStamps(Operator op) {
        StringBuffer sb = new StringBuffer();
        // Each list entry is a String array: its first element builds the stamp file URL and its
        // second is the escaped display name.
        ArrayList list = new OfficeManager().getElecStampByOwner(op.getUserId(), this.templatePara.getContext().getConn());

        // _addSecSign reads the select with this id. Its leading empty option is index 0, which
        // _addSecSign rejects.
        sb.append("<select id=\"").append(this.name).append("_SignFileUrl\">").append("<option value=\"\" selected>---请选择---</option>");
        String[] temp = null;
        for (int i = 0; i < list.size(); i++) {
            temp = (String[]) list.get(i);
            sb.append("<option value=\"").append(this.templatePara.getContext().getRequest().getContextPath()).append("/innet/admin/ntko/showfile.jsp?guid=").append(temp[0]).append("\">").append(StringTools.toHtmlString(temp[1])).append("</option> ");
        }
        sb.append("</select>");

        return sb.toString();
    }

    private Object getVariableValue(String value, ArrayList listResult, int line) throws Exception {
        // A variable token names a context key, optionally with a case-insensitive "v_" prefix, so
        // "v_taskName" reads the key "taskName".
        if (value.toLowerCase().startsWith("v_")) {
            value = value.substring(2);
        }

        return this.getTemplatePara().getContext().get(value);
    }

    private StringBuffer showResultByUnit(ArrayList listResult) throws Exception {
        String tempConfig = null;
        if (this.templatePara != null && this.templatePara.getTemplate() != null) {
            tempConfig = this.templatePara.getTemplate().getTempConfig();
        }

        // Loads the compiled data-list unit by unitId from the cache for this template's
        // configuration. A missing unit, or one whose state is 0, yields a red error message
        // instead of rows.
        ObjectCache cache = ObjectCache.getInstance(tempConfig, null);
        DataListHtmlUnit dh = (DataListHtmlUnit) cache.getHtmlUnit(this.unitId);
        ArrayList _list = null;
        StringBuffer content = new StringBuffer();
        int index = 0;

        if (dh == null) {
            content.append("<font color=\"red\">ERROR: 指定的数据列表单元不存在</font>");
            return content;
        }

        if (dh.getState() == 0) {
            content.append("<font color=\"red\">ERROR: 数据列表单元[<b>").append(dh.getUnitName()).append("</b>]未编译</font>");
            return content;
        }

        // 首行变量输出
        if (dh.getFirstToken() != null) {
            // First tokens are emitted once, before any row. Only text and variable tokens produce
            // output; other token types are ignored here and in the last tokens.
            _list = dh.getFirstToken();
            for (int x = 0; x < _list.size(); x++) {
                NodeUnit nu = (NodeUnit) _list.get(x);
                switch (nu.getType()) {
                    // 文本内容
                    case I_CustomConstant.CUSTOM_TYPE_HTML:
                        content.append(nu.getValue());
                        break;

                    // 变量
                    case I_CustomConstant.CUSTOM_TYPE_VARIABLE:
                        content.append(this.getVariableValue(nu.getValue(), listResult, x));
                        break;
                }
            }
        }

        // y counts the fields already emitted for the current record, and nu.getIndex(y) uses it
        // to pick the column. r is the record's position within a group of getNextCount() records
        // that one loop pass can consume through NEXT tokens.
        int y = 0;
        // 存储行的序号
        int r = 1;
        loop_end:
        // 逐一输出结果
        for (int i = 0; listResult != null && i < listResult.size(); i++) {
            // 循环单元部分
            if (dh.getLoopToken() != null) {
                y = 0;
                DataLineObject lob = (DataLineObject) listResult.get(i);
                _list = dh.getLoopToken();
                for (int x = 0; x < _list.size(); x++) {
                    NodeUnit nu = (NodeUnit) _list.get(x);
                    switch (nu.getType()) {
                        // 文本内容
                        case I_CustomConstant.CUSTOM_TYPE_HTML:
                            content.append(nu.getValue());
                            break;

                        // 输出内容
                        case I_CustomConstant.CUSTOM_TYPE_FIELD:
                            // A field index past the record's length prints a non-breaking space
                            // and does not advance y.
                            index = nu.getIndex(y);
                            if (index >= lob.length()) {
                                content.append("&nbsp;");
                            } else {
                                content.append(this.getFormatValue(lob.get(index)));
                                y++;
                            }
                            break;

                        // 变量
                        case I_CustomConstant.CUSTOM_TYPE_VARIABLE:
                            // v_no prints the 1-based record number, e.g. the third record prints
                            // 3.
                            if (nu.getValue().equalsIgnoreCase("v_no")) {
                                // 输出序号
                                content.append(i + 1);
                            } else {
                                content.append(this.getVariableValue(nu.getValue(), listResult, i));
                            }
                            break;

                        // 进行分行操作
                        case I_CustomConstant.CUSTOM_TYPE_NEXT:
                            // NEXT moves to the following record within the same loop pass, and r
                            // wraps back to 1 when it reaches getNextCount(). When records run
                            // out, r is still advanced before leaving the loop, so the padding
                            // step below knows how much of the group is missing.
                            i++;
                            if (i >= listResult.size()) {
                                r++;
                                break loop_end;
                            } else {
                                y = 0;
                                lob = (DataLineObject) listResult.get(i);

                                // 需要调整行间分隔符的格式，增加了分行的动作
                                r++;
                                if (r == dh.getNextCount()) {
                                    r = 1;
                                }
                            }

                            break;

                        // 输出任意的信息
                        case 100:
                            // Tokens of type 100 are emitted as they are, like text.
                            content.append(nu.getValue());
                            break;
                    }
                }
            }
        }

        // 输出行间隔中的多余显示的填空项目
        if (dh.getNextCount() > 1 && r > 1) {
            // With getNextCount() 3 and a single record, the first NEXT finds no record, r becomes
            // 2 and the loop stops. Padding then appends pure next units 1 and 2 to complete the
            // group.
            while (r <= dh.getNextCount()) {
                content.append(dh.getPureNextUnit(r - 1));
                r++;
            }
        }

        // 末行变量输出
        if (dh.getLastToken() != null) {
            _list = dh.getLastToken();
            for (int x = 0; x < _list.size(); x++) {
                NodeUnit nu = (NodeUnit) _list.get(x);
                switch (nu.getType()) {
                    // 文本内容
                    case I_CustomConstant.CUSTOM_TYPE_HTML:
                        content.append(nu.getValue());
                        break;

                    // 输出变量值
                    case I_CustomConstant.CUSTOM_TYPE_VARIABLE:
                        content.append(this.getVariableValue(nu.getValue(), listResult, 1));
                        break;
                }
            }
        }

        return content;
    }

    /**
     * 对表单输出数据进行后期处理，取得需要保存在数据表中的字段值
     * 
     * @param application
     *            ServletContext
     * @param request
     *            HttpServletRequest
     * @param response
     *            HttpServletResponse
     */
    public void doPost(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Saving happens only when an action name is present and it is not "$END".
        String t = (String) this.templatePara.getContext().get("__ACTION_NAME__");

        // 运转结束时不保存签名
        if (t != null && !t.equals("$END")) {
            String value = null;
            FileUpLoad upload = this.fileUpload;
            if (upload != null) {
                // For a multipart upload, the parameters are read from the upload request, both by
                // getRequestValue and by the _IsNew check.
                this.upRequest = upload.getRequest();
            }

            if (this.singInput != null && !this.singInput.trim().equals("")) {
                String[] temp = this.singInput.split(",");
                String elementName = null;
                elementName = temp[0];

                // The opinion text comes from the element named by the first part of singInput.
                value = getRequestValue(request, elementName);
            }

            // 保存印章签名文件
            this.saveElecStampData(request);

            // 用来标识是否新增印章
            boolean isAddStamp = false;
            if (this.upRequest != null) {
                // _IsNew is "1" only when the generated _saveToServer script found a newly added
                // stamp. It is read only when an upload request exists.
                isAddStamp = "1".equals(this.templatePara.getContext().getReqParameter(this.name + "_IsNew"));
            }
            // 保存数据时的印章序号
            String _signIndex = this.templatePara.getContext().getReqParameter(this.name + "_signIndex");

            if (value == null || value.trim().equals("")) {
                // Without opinion text, only a new page stamp is saved: an empty placeholder div
                // built from _signIndex, so it matches the div the stamp was placed on. Without a
                // task instance id nothing is written.
                if (this.isUseWebSign && isAddStamp) {
                    String taskInsStr = (String) this.templatePara.getContext().get("_TASK_INSTANCE_ID_");
                    if (taskInsStr != null && !taskInsStr.trim().equals("")) {
                        // 没有填写意见时，也有印章的操作

                        // 以SIGN_STAMP_ID构建印章占位ID，保存在签名意见内容中
                        String signHTML = "<div id=\"" + SIGN_STAMP_ID + _signIndex + "\" style=\"height:120px;width:165px\"></div>";
                        doStampSign(this.conn, taskInsStr, signHTML);
                    }
                }

                return;
            }

            String taskInsStr = (String) this.templatePara.getContext().get("_TASK_INSTANCE_ID_");
            if (taskInsStr == null || taskInsStr.trim().equals("")) {
                // Without a task instance id, the text is left in the context under
                // TASK_SIGN_CONTENT and nothing is written here.
                this.templatePara.getContext().put(TASK_SIGN_CONTENT, value);
                return;
            } else {
                // 新增印章时，以SIGN_STAMP_ID构建印章占位ID，与签名意见一同保存
                long taskInsId = -1;
                Operator op = (Operator) request.getSession().getAttribute("user_Info");
                taskInsId = Long.parseLong(taskInsStr);
                // With a new page stamp, the escaped text is wrapped in the placeholder div,
                // padded so the text sits below the stamp area. getFormatValue recognises this
                // form and prints it unescaped.
                if (isAddStamp && this.isUseWebSign) {
                    value = "<div id=\"" + SIGN_STAMP_ID + _signIndex + "\" style=\"height:120px;width:165px;padding-top:60px;\">" + StringTools.toHtmlString(value) + "</div>";
                }

                doTaskSign(this.conn, op, taskInsId, value);
            }
        }
    }

    /**
     * 保存客户端提交的印章签名数据
     * 
     * @throws Exception
     */
    private boolean saveElecStampData(HttpServletRequest request) throws Exception {
        // 客户端签名提交数据
        FileUpLoad upload = this.fileUpload;
        // Returns true only when a non-empty SIGNSFILE upload was stored against the form record
        // key. SIGNSFILE is the field name used by SaveToURL in the generated script.
        if (upload == null || upload.getFiles().length() == 0) {
            return false;
        }

        UpFile file = upload.getFiles().getUpFile("SIGNSFILE");
        if (file == null || file.getBytes().length == 0) {
            return false;
        }

        // 根据实例表单字段确定所属表的别名
        TemplateField filed = this.templatePara.getTemplate().getFieldByName(this.instanceId);
        if (filed == null) {
            return false;
        }

        // The table alias is the part of the instance field's alias before the first dot, e.g.
        // "t1.INSID" gives "t1". An alias without a dot makes substring throw.
        String alias = filed.getFieldAlias().substring(0, filed.getFieldAlias().indexOf("."));

        // 获取对应表的线索号
        String guid = null;
        TableObject[] tables = this.templatePara.getContext().getTables();
        for (int i = 0; i < tables.length; i++) {
            if (tables[i].getAlias().equals(alias)) {
                // The first system field of the matching table supplies the record key that doView
                // also uses for the elecstampdata_sys count.
                guid = tables[i].getSysField(0).getFieldValue();
                break;
            }
        }

        if (guid != null) {
            UserDataManager um = UserDataManager.getInstance();
            um.setConnection(this.conn);

            Operator operator = (Operator) request.getSession().getAttribute("user_Info");
            um.saveElecStampData(guid, file.getBytes(), operator.getUserName());
            return true;
        }

        return false;
    }

    /**
     * 核心签名函数
     * 
     * @param conn
     *            Connection
     * @param op
     *            Operator
     * @param taskInsId
     *            long
     * @param value
     *            String
     * @throws Exception
     */
    public static void doTaskSign(Connection conn, Operator op, long taskInsId, String value) throws Exception {
        // Writes the signer name, the current time and the content onto one task instance's
        // extension row. A non-matching id updates no rows.
        String sql = "Update jbpm_taskinstance_ext set SignName_=?,SignTime_=?,SignContent_=? where Id_=?";
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setString(1, op.getUserName());
        ps.setTimestamp(2, StringTools.getCurrentSqlTime());
        ps.setString(3, value);
        ps.setLong(4, taskInsId);

        ps.execute();
        ConnectionManager.close(ps);
    }

    /**
     * 专门用于处理印章的保存
     * 
     * @param conn
     *            Connection
     * @param taskInsId
     *            String
     * @param value
     *            String
     * @throws Exception
     */
    public static void doStampSign(Connection conn, String taskInsId, String value) throws Exception {
        // Unlike doTaskSign, this leaves SignTime_ untouched. A non-numeric id throws
        // NumberFormatException before anything runs.
        String sql = "Update jbpm_taskinstance_ext set SignContent_=?,SignName_=? where Id_=?";
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setString(1, value);
        // 签名人不能为空，否则查询签名记录时会被过滤
        ps.setString(2, " ");
        ps.setLong(3, Long.parseLong(taskInsId));

        ps.execute();
        ConnectionManager.close(ps);
    }

    /**
     * doPost sets this from the component's file upload; it stays null when there is no upload.
     */
    private UpRequest upRequest = null;

    private String getRequestValue(HttpServletRequest request, String fieldName) {
        // When doPost has set an upload request, its parameters take the place of the servlet
        // request's.
        if (this.upRequest != null) {
            return upRequest.getParameter(fieldName);
        }

        return request.getParameter(fieldName);
    }

    /**
     * 返回当前控件的脚本代码
     * 
     * @param components
     *            HashMap
     * @return String
     * @throws Exception
     */
    public String getValidJavaScript(HashMap components) throws Exception {
        // 使用页面签章或字段签章时必须设置实例表单字段
        if ((this.instanceId == null || this.instanceId.equals("")) && (this.isUseWebSign || (this.signTemplateFields != null && !this.signTemplateFields.equals("")))) {
            // Page and field stamping both need the instance field, because saveElecStampData and
            // the stamp display script locate the form record through it.
            throw new Exception("表单签名定制错误：设置了页面签章，需同时设置实例表单字段");
        }

        // A unitId still at -1 means no list unit was configured to hold the editable stamp row.
        if (this.isUseWebSign && this.unitId == -1) {
            // 设置了列表签章，但没有设置列表显示单元
            throw new Exception("表单签名定制错误：设置了列表签章，需同时设置列表显示格式");
        }

        // 表单方式签名
        if (this.signTemplateFields != null && !this.signTemplateFields.equals("")) {
            // Each control name gets a wrapper div "s_" plus the name and a server-side block.
            // That block creates a TemplateFieldSign and prints its show output when
            // _isFieldSignStamp_ is "1". ctrlBuf is cleared so each name gets its own prefix,
            // which is passed with the closing div to CompileMediator.setFieldPre_SufHtml.
            String[] arr = this.signTemplateFields.split(",");
            StringBuffer ctrlBuf = new StringBuffer();

            for (int i = 0; i < arr.length; i++) {
                String ctrlName = arr[i];

                if (ctrlBuf.length() > 0) {
                    ctrlBuf.delete(0, ctrlBuf.length());
                }

                // 在字段前输出字段签名控件的显示代码
                ctrlBuf.append("<div id=\"s_").append(ctrlName).append("\">").append("<%if(_isFieldSignStamp_ == \"1\"){p_").append(ctrlName).append(" = tps.newObject(\"net.gartania.engine.control.unit.TemplateFieldSign\")\r\n").append("print(p_").append(ctrlName).append(".show(_context_,\"").append(ctrlName).append("\"))}%>");

                // 这里可以对此定义脚本样式信息，现在不需要
                String s2 = "</div>";

                // 字段签名控件在模板下显示的输出代码，签名位置同字段后的输出位置一致
                CompileMediator.setFieldPre_SufHtml(ctrlName, components, ctrlBuf.toString(), s2);
            }
        }

        // 签名意见框必填校验
        if (this.singInput != null && !this.singInput.trim().equals("")) {
            StringBuffer sb = new StringBuffer();
            String elementName = null;
            String alertMsg = null;

            // With no comma, the whole singInput is the element name and a default prompt is used.
            // Otherwise the first two parts give the element name and the prompt.
            String[] temp = this.singInput.split(",");
            if (temp.length <= 1) {
                elementName = this.singInput;
                alertMsg = "请填写意见";
            } else {
                elementName = temp[0];
                alertMsg = temp[1];
            }

            boolean isMobile = CompileMediator.isMobileTemplate(components);
            String jsAlert = isMobile ? "showAlert" : "alert";

            // mv_ 为 1 时不检查输入
            sb.append("<%if(").append(this.name).append("_START==\"1\"){%>").append("    if(").append("mv_").append("!= 1 && ");
            // The check is emitted only when name_START is "1" at render time, meaning a process
            // instance was found. When the box exists and is empty, it alerts, focuses the box on
            // non-mobile templates and returns false.
            sb.append("document.getElementById(\"").append(elementName).append("\") != null && document.getElementById(\"").append(elementName).append("\").value == \"\"){").append(jsAlert).append("(\"").append(alertMsg).append("\");");

            if (!isMobile) {
                // 非移动端设置焦点
                sb.append("document.getElementById(\"").append(elementName).append("\").focus();");
            }

            sb.append("return false;}\r\n").append("<%}%>");

            return sb.toString();
        } else {
            return "";
        }
    }

    /**
     * 返回在表单未结束前对控件的编译内容
     * 
     * @return String
     * @throws Exception
     */
    public String getCompileTopHtml(final HashMap components) throws Exception {
        StringBuffer sb = new StringBuffer();

        // 印章脚本仅输出一次；保存函数按控件名称，每个控件都输出
        if (!components.containsKey("_uniquesign_")) {
            // components is shared by all components compiled for the template, so the
            // _uniquesign_ key limits the stamp script includes to the first component. The
            // functions below are emitted for every component.
            sb.append("<%if(_incStampJs_ == \"1\" || _isSignStamp_ == \"1\" || _isExistStamp_ == \"1\"){%>");
            sb.append("<script type=\"text/javascript\" src=\"websigncontrol/NtkoAddSecSign.js\"></script>\r\n");
            // 融合系统自动安装控件
            sb.append("<script type=\"text/javascript\" src=\"websigncontrol/NtkoGenObj.js\"></script>\r\n<%}%>");
        }

        sb.append("<%if(_isSignStamp_ == \"1\" || _isFieldSignStamp_ == \"1\"){%><script language=\"JavaScript\">\r\n");
        // 增加附加证书信息的方法
        sb.append("var secSignObj = null;\r\n");
        sb.append("function _addSecSign(id, userName)\r\n");
        sb.append("{\r\n");
        // _addSecSign reads this component's stamp select. Index 0 is the empty placeholder, so
        // the user must pick a stamp first.
        sb.append("    var selObj = document.getElementById(\"").append(this.name).append("_SignFileUrl\")\r\n");
        sb.append("    if(selObj.selectedIndex <= 0){alert(\"请选择印章!\");selObj.focus();return;}\r\n");
        sb.append("    var ntkoobj = document.getElementById(\"NTKO_SECSIGN_OCX\");\r\n");

        // 附加信息。
        // WebSignInfo属性用于为插入的印章对象附加上扩展信息，例如：附加上业务系统数据的主键值等。WebSignInfo属性支持任何格式的字符串。
        sb.append("    var WebSignInfo =  \"test=guid\";\r\n");
        sb.append("    secSignObj = ntkoobj.AddSecSignOcx(\"xx\",-60, -40);\r\n");

        sb.append("    \r\n");
        sb.append("    secSignObj.WebSignInfo = WebSignInfo;\r\n");
        // The new stamp is positioned on the element whose id is passed in, i.e. the
        // sign_stamp_id_ div built by addSignButton.
        sb.append("    secSignObj.PositionTagId = id; \r\n");
        sb.append("    secSignObj.ReSetHTMLPosition();\r\n");
        sb.append("    secSignObj.UserData = Math.random() * 10000;\r\n");
        sb.append("    \r\n");
        sb.append("    ntkoobj.AddSecSignFromURL(secSignObj, userName, selObj.options[selObj.selectedIndex].value);\r\n");
        sb.append("}\r\n");

        sb.append("\r\nfunction ").append(this.name).append("_saveToServer()\r\n");
        sb.append("{\r\n");
        sb.append("    var ntkoobj = document.getElementById(\"NTKO_SECSIGN_OCX\");\r\n");

        // 有新加印章时设置新增标识
        if (this.isUseWebSign) {
            // For page stamping, a stamp with a non-empty SignName marks _IsNew, which tells
            // doPost to write or wrap the placeholder div.
            sb.append("    if(secSignObj != null && secSignObj.SignName != null && secSignObj.SignName != \"\")\r\n");
            sb.append("    {\r\n");
            sb.append("        document.getElementById(\"").append(this.name).append("_IsNew\").value = 1;\r\n");
            sb.append("    }\r\n");
        }

        // SaveToURL posts the stamp data under the field name SIGNSFILE, which saveElecStampData
        // reads. Its return string is then posted in a hidden field of a temporary form to
        // blank.jsp.
        sb.append("    var retstr = ntkoobj.SaveToURL(\"postdata.jsp\", \"SIGNSFILE\",  \"\", \"ntkowebsigns.info\", 0);\r\n").append("\r\n");
        // 需要动态创建FORM
        sb.append("    var frm = document.createElement(\"FORM\");\r\n");
        sb.append("    frm.action = \"blank.jsp\";\r\n");
        sb.append("    frm.style.display = \"none\";\r\n");
        sb.append("    frm.method = \"post\";\r\n");
        sb.append("    document.body.appendChild(frm);\r\n");

        // 把保存结果通过隐藏域提交
        sb.append("    var el = document.createElement(\"INPUT\");\r\n");
        sb.append("    el.name = \"content\";\r\n");
        sb.append("    el.type = \"hidden\";\r\n");
        sb.append("    el.value = retstr;\r\n");
        sb.append("    frm.appendChild(el);\r\n");
        sb.append("    frm.submit();\r\n");
        sb.append("}\r\n");

        sb.append("</script><%}%>");
        // Set after the first call so that later components skip the script includes above.
        components.put("_uniquesign_", "1");
        return sb.toString();
    }

    /**
     * 返回在表单未结束后，对该控件的编译内容
     * 
     * @param components
     *            the HashMap
     * @return String
     * @throws Exception
     */
    public String getCompileTailHtml(HashMap components) throws Exception {
        StringBuffer sbStamp = new StringBuffer();
        // 使用实例表单签名，需显示印章
        if (this.isUseWebSign || (this.signTemplateFields != null && !this.signTemplateFields.equals(""))) {
            // CompileMediator writes the stamp display script for the instance field into sbStamp.
            // The script wrapper is added only when it wrote something, and the whole block
            // renders only when _isExistStamp_ is "1".
            CompileMediator.getShowStampScript(this.instanceId, components, sbStamp);
        }

        if (sbStamp.length() > 0) {
            sbStamp.insert(0, "\r\n<script language=\"javascript\">\r\n<!--\r\n");
            sbStamp.append("\r\n//-->\r\n</script>\r\n");

            // 仅在存在印章时输出
            sbStamp.insert(0, "<%if(_isExistStamp_ == \"1\"){%>").append("<%}%>");
        }

        // 签名意见下拉菜单
        if ("1".equals(this.showmenu) && this.singInput != null) {
            // The opinion menu needs showmenu "1" and a singInput, whose first part names the
            // input the menu attaches to. It renders only when name_START is "1".
            StringBuffer menu = new StringBuffer();
            String menuName = this.name + "_menu";

            String[] temp = this.singInput.split(",");
            String elementName = temp[0];
            menu.append("<%if(").append(this.name).append("_START==\"1\"){%>");
            menu.append("<div id=\"").append(menuName).append("\" style=\"width:300px;height:220px;display:none;position:absolute;border:1px solid #303030;font-size:13px;cursor:default\">\r\n");
            menu.append("<iframe style=\"width:300px;height:220px;\" frameborder=\"0\" src=\"listsign.jsp?p=<%=P__Wf_Id%>\"></iframe>");
            menu.append("</div>\r\n");
            menu.append("<script language=\"javascript\">\r\n");
            menu.append("<!--\r\n");

            // __signMenu is declared once per template through the shared _signcomponent_ key.
            // Each component's _showInput stores its own menu id there.
            if (!components.containsKey("_signcomponent_")) {
                components.put("_signcomponent_", "_signcomponent_");
                menu.append("var __signMenu = null;\r\n");
            }
            menu.append("function ").append(this.name).append("_showInput(show)\r\n");
            menu.append("{\r\n");
            menu.append("    __signMenu =\"").append(menuName).append("\"\r\n");
            menu.append("    var e = document.getElementById(\"").append(elementName).append("\");\r\n");
            // Positions are computed only while the menu is hidden. The loop below sums offsets up
            // the offsetParent chain to get page coordinates.
            menu.append("    var o = document.getElementById(\"").append(menuName).append("\").style;").append("if(o.display!=\"none\") return;\r\n");
            menu.append("    var t = e.offsetTop,  h = e.clientHeight, l = e.offsetLeft, p = e.type;\r\n");
            menu.append("    while (e = e.offsetParent){t += e.offsetTop; l += e.offsetLeft;}\r\n");
            menu.append("    if(!show) o.display = \"\";\r\n");
            menu.append("    var cw = 300, ch = 220;\r\n");
            menu.append("    var dw = document.body.clientWidth, dl = document.body.scrollLeft, dt = document.body.scrollTop;\r\n");

            // The menu goes below the input if it fits in the visible area, otherwise above if
            // there is room above, otherwise below anyway; textareas get no extra 6px.
            // Horizontally it aligns with the input unless it would overflow. For example, dw
            // 1000, dl 0 and l 800 leave 200 < 300, so left becomes 700.
            menu.append("    if (document.body.clientHeight + dt - t - h >= ch) o.top = ((p==\"textarea\")? t + h : t + h + 6) + \"px\";\r\n");
            menu.append("    else o.top  = ((t - dt < ch) ? ((p==\"textarea\")? t + h : t + h + 6) : t - ch) + \"px\";\r\n");
            menu.append("    if (dw + dl - l >= cw) o.left = l + \"px\"; else o.left = ((dw >= cw) ? dw - cw + dl : dl) + \"px\";\r\n");
            menu.append("}\r\n");
            menu.append("\r\n");
            menu.append("function ").append(this.name).append("_setAssign(obj)\r\n");
            menu.append("{\r\n");
            // Copies the clicked entry's text into the opinion input and hides the menu.
            menu.append("    document.getElementById(\"").append(elementName).append("\").value = (obj.innerText)?obj.innerText:obj.innerHTML;\r\n");
            menu.append("    document.getElementById(\"").append(menuName).append("\").style.display = \"none\";\r\n");
            menu.append("}\r\n");
            menu.append("if(document.getElementById(\"").append(elementName).append("\") != null)\r\n{\r\n");
            // Clicking the input opens the menu. A document-level click handler hides it for
            // clicks elsewhere, using attachEvent where present and addEventListener otherwise.
            menu.append("    try{document.getElementById(\"").append(elementName).append("\").onclick = function(){").append(this.name).append("_showInput(null);}}catch(e){}\r\n");
            menu.append("    if(document.attachEvent){");
            // 点击输入框以外的地方时隐藏菜单
            menu.append("try{document.attachEvent(\"onclick\",function(){if(__getEvent()==document.getElementById(\"").append(elementName).append("\"))return;").append("document.getElementById(\"").append(menuName).append("\").style.display = \"none\";})}catch(e){}}");
            menu.append("else{try{document.addEventListener(\"click\",function(){" + "if(__getEvent()==document.getElementById(\"").append(elementName).append("\"))return;").append("document.getElementById(\"").append(menuName).append("\").style.display = \"none\";},false)}catch(e){}");
            menu.append("}\r\n");
            // Called with true at load, it positions the menu without making it visible.
            menu.append("    ").append(this.name).append("_showInput(true);\r\n");
            menu.append("}\r\n");
            menu.append("//-->\r\n</script>\r\n");
            menu.append("<%}%>");
            menu.append(sbStamp.toString());
            return menu.toString();
        }

        return sbStamp.toString();
    }

    /**
     * 签名是没有任何记录信息的控件，故输出的提交HTML没有任何元素
     * 
     * @return String
     * @throws Exception
     */
    public String getFormElements(HashMap components) throws Exception {
        // No form elements are added here. doPost reads the opinion from the element named by
        // singInput and the stamp data from the upload.
        return "";
    }

    public int getFormEncodingType() {
        return 0;
    }

    public String getCompileAlertMessage() {
        return null;
    }
}
