/*
 * Turns a submitted template form into values on a set of database table objects, then saves or
 * deletes those tables and manages the attachment files on disk. A caller builds it with the
 * tables and template and may pass an upload object. It then sets the connection and calls init,
 * doPost and finally doAfterCommit. init reads the plain request or the multipart upload into the
 * table fields, queues fields whose values must be re-derived in reSetFields and CHAR file fields
 * in fileList, and adjusts tables whose key fields stayed empty. doPost re-derives the queued
 * values, reads the file paths stored before an update and hands the tables to UserDataManager,
 * while doAfterCommit removes replaced files and writes new uploads to disk as a separate last
 * step.
 */
package net.gartania.engine;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.common.I_DataOperator;
import net.gartania.engine.common.I_EditOperator;
import net.gartania.engine.manager.UserDataManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.common.PermissionValid;
import net.sylaria.common.RequestObject;
import net.sylaria.common.exception.TemplateMessageException;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.common.upload.UpFile;
import net.sylaria.common.upload.UpRequest;
import net.sylaria.util.Configuration;
import net.sylaria.util.GlobalParameter;
import net.sylaria.util.StringTools;

/**
 * <p>
 * Description: 一般表单提交或附件上传处理实现接口
 * </p>
 */
public class NormalEditDataObject implements I_DataOperator, I_EditOperator
{
    /**
     * Tables whose fields are filled from the form; init changes these same objects and doPost
     * passes them whole to UserDataManager.
     */
    private TableObject[] usingTables = null;
    /**
     * Template whose field definitions decide how each table field gets its value; init rejects a
     * null template.
     */
    private Template template = null;
    /**
     * Connection shared by the permission checker, the stored-file lookup and UserDataManager; it
     * must be set before doPost.
     */
    private Connection conn = null;
    /**
     * Multipart upload handler; when it is set before init, all form values and files are read
     * through it instead of the servlet request.
     */
    private FileUpLoad upload = null;
    /**
     * Request view of the upload. Non-null selects the upload branch in init and the upload source
     * for form-variable defaults in reSetFieldValue.
     */
    private UpRequest upRequest = null;
    /**
     * Servlet context kept from init so web paths can be mapped with getRealPath when no
     * formAttach root is configured.
     */
    private ServletContext context = null;
    /**
     * Web-style directory for saved attachments. The constructor replaces it with the attachdir
     * parameter, strips one trailing slash and appends the template segment, and setFilePath may
     * override it.
     */
    private String filePath = "/WEB-INF/attachment";
    /**
     * Attachment root without the template segment; a path sent by the form is accepted only if it
     * lies below this root.
     */
    private String attachRoot = null;
    /**
     * CHAR file fields whose disk files must be written or removed in doAfterCommit; only
     * doWithFileField adds to it.
     */
    private ArrayList fileList = null;
    // 文件字段修改前记录中保存的文件
    private HashMap storedFiles = new HashMap();
    /**
     * Permission checker built in init from the request and response; reSetFieldValue gives it the
     * shared connection if it has none.
     */
    private PermissionValid permit = null;
    /**
     * Fields whose value is re-derived in doPost: those with a positive modify-value type and
     * those with a write permission. A field can be added twice when both apply.
     */
    private ArrayList reSetFields = null;
    /**
     * Number of distinct tables given state -1 because a key field stayed empty on update or
     * delete. The state is checked before each increment, so each table is counted once.
     */
    private int inValidTableCount = 0;
    /**
     * Submitted action parsed in init and compared with the I_TemplateConstant action constants
     * throughout.
     */
    private int action_Type = 0;

    /**
     * Works out the attachment directory before any request is seen. With attachdir "/data/att/",
     * attachRoot becomes "/data/att" and filePath "/data/att/t12" for template id 12. The
     * template's id is read here, so the template must be non-null.
     */
    public NormalEditDataObject(TableObject[] tables, Template template)
    {
        if (GlobalParameter.getInstance().getParameter("attachdir") != null)
        {
            filePath = GlobalParameter.getInstance().getParameter("attachdir");
        }
        if (filePath.endsWith("/"))
        {
            filePath = filePath.substring(0, filePath.length() - 1);
        }
        // attachRoot is captured before the template segment is appended, so a form-supplied path
        // may point at any folder below the root.
        attachRoot = filePath;
        usingTables = tables;
        this.template = template;
        filePath += "/t" + template.getTemp_Id();
    }

    /**
     * Must be called before init for multipart forms; with a null argument upRequest stays as it
     * was and init reads the plain request.
     */
    public void setUploadObject(FileUpLoad upload)
    {
        this.upload = upload;
        if (upload != null)
        {
            upRequest = upload.getRequest();
        }
    }

    /**
     * 数据库连接
     * 
     * @param conn
     */
    @Override
    public void setConnection(Connection conn)
    {
        // Only stores the connection; nothing here opens, commits or closes it.
        this.conn = conn;
    }

    /**
     * <p>
     * Description:设置上传文件保存路径
     * </p>
     * 
     * @param _fileSavePath
     */
    private void setFilePath(String _fileSavePath)
    {
        // Accepts a form-supplied save path only when it is non-blank, matches the slash-separated
        // name pattern and starts with the attachment root plus a slash; otherwise filePath keeps
        // its constructor value.
        if (_fileSavePath != null && !_fileSavePath.trim().equals(""))
        {
            // The pattern needs a leading slash and segments that begin with a letter or
            // underscore. Only the first segment may contain hyphens, and one trailing slash is
            // allowed. For example "/WEB-INF/attachment/t12/docs" passes when attachRoot is
            // "/WEB-INF/attachment", while "/WEB-INF/attachment/../x" fails on the dots.
            if (Pattern.matches(
                    "\\/[A-Za-z_][A-Za-z_\\-0-9]*(\\/[A-Za-z_][A-Za-z_0-9]*)*(\\/)?", _fileSavePath)
                    && _fileSavePath.startsWith(attachRoot + "/"))
            {
                filePath = _fileSavePath;
            }
        }
    }

    /**
     * Reads the action type and save path from the source chosen by upRequest and copies the
     * submitted values into the table fields. It then fixes up tables whose key fields stayed
     * empty. A missing or non-numeric action_Type raises an exception.
     */
    @Override
    public void init(ServletContext application, HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        context = application;
        String _fileSavePath = null;

        // The checker is built here from this request and used later by reSetFieldValue during
        // doPost.
        permit = new PermissionValid(request, response);
        if (template == null)
        {
            throw new Exception("模板不存在");
        }
        if (upRequest == null)
        {
            /**
             * request\"_fileSavePath"\"action_Type"三个变量通过表单传送HIDDEN类型。
             * action_Type        0 增加；1修改；2删除
             */
            try
            {
                // Radix-10 parsing; a null or non-numeric value throws and is replaced by the
                // generic submit-type error.
                action_Type = Integer.parseInt(request.getParameter("action_Type"), 10);
            }
            catch (Exception e)
            {
                throw new Exception("模板提交类型参数错误！");
            }
            // The submitted path is used only if setFilePath's checks pass.
            _fileSavePath = request.getParameter("_fileSavePath");
            setFilePath(_fileSavePath);

            // Fills every table field, queues reSetFields and counts tables with empty key fields
            // in inValidTableCount.
            setTableValuesFromRequest(request, template, action_Type);
        }
        else
        {
            /**
             * upRequest\"_fileSavePath"\"action_Type"三个变量通过表单传送(POST)。 action_Type 0
             * 增加；1修改；2删除
             */
            try
            {
                // Multipart form: the same parameters are read from the upload request instead of
                // the servlet request.
                action_Type = Integer.parseInt(upRequest.getParameter("action_Type"), 10);
            }
            catch (Exception e)
            {
                throw new Exception("模板提交类型参数错误！");
            }
            _fileSavePath = upRequest.getParameter("_fileSavePath");
            setFilePath(_fileSavePath);

            // Also handles file controls through doWithFileField and appends the generated _ext
            // companion fields to the table they belong to.
            setTableValuesFromUpload(request, template, action_Type);
        }

        // The key-field check never counts on add, so this block acts only on update or delete
        // when at least one table had an empty key.
        if (usingTables.length > 0 && inValidTableCount > 0 && action_Type != I_TemplateConstant.ACTION_TYPE_ADD)
        {
            // 根据无效表数量调整无效表的状态或操作类型
            if (inValidTableCount < usingTables.length)
            {
                // Only some tables lack keys. With three tables and one missing its key on update,
                // that one is switched to an insert; on delete it is set to UNDO instead.
                for (int y = 0; y < usingTables.length; y++)
                {
                    if (usingTables[y].getState() == -1)
                    {
                        if (action_Type == I_TemplateConstant.ACTION_TYPE_DELETE)
                        {
                            usingTables[y].setState(TableObject.UNDO);
                        }
                        else
                        {
                            usingTables[y].setActionType(I_TemplateConstant.ACTION_TYPE_ADD);
                        }
                    }
                }
            }
            else
            {
                // Every table lacked a key, so each is set to NEED_SET_VALUE and keeps its action
                // type.
                for (int y = 0; y < usingTables.length; y++)
                {
                    if (usingTables[y].getState() == -1)
                    {
                        usingTables[y].setState(TableObject.NEED_SET_VALUE);
                    }
                }
            }
        }

    }

    /**
     * Re-derives the queued fields just before saving. A field whose write-permission check fails
     * is nulled and set to UNDO, and one that passes is left as submitted. Other fields follow
     * their table's own action, so a table that init switched to add gets add handling: only
     * constant defaults on add, and session, form, keep or constant defaults otherwise.
     */
    private void reSetFieldValue(HttpServletRequest request) throws Exception
    {

        TableField _field;

        // Wraps the plain request once so that form-variable lookups work when no upload object is
        // used.
        RequestObject _request = new RequestObject(request);

        // Gives the permission checker this operator's connection only if it has none of its own.
        if (permit.getConnection() == null)
        {
            permit.setConection(conn);
        }
        for (int i = 0; i < reSetFields.size(); i++)
        {
            _field = (TableField) reSetFields.get(i);
            TemplateField tField = template.getFieldByName(_field.getFormCtrlName());
            if (tField.getWritePermission() != null)
            {
                if (!permit.isValidAccess(tField.getWritePermission()))
                {
                    _field.setNullValue();
                    _field.setStatus(TableObject.UNDO);
                }
            }
            else if (_field.getTableObject().getActionType() == I_TemplateConstant.ACTION_TYPE_ADD)
            {
                // 新增支持的缺省值类型

                if (_field.getDefaultValueType() == I_TemplateConstant.FIELDVALUE_CONSTANT)
                {
                    // On add only the constant default type is applied; session, form and keep
                    // defaults are ignored here.
                    _field.setFieldValue(_field.getDefaultValue());
                }
            }
            else
            {
                // Only the session and form cases produce a value. It is applied after the switch
                // and only when non-empty, so an empty session or form variable leaves the
                // submitted value unchanged.
                String value = null;
                // 非新增时支持的缺省值类型
                switch (_field.getDefaultValueType())
                {
                case I_TemplateConstant.FIELDVALUE_FROM_SESSION:
                    // 会话变量
                    value = StringTools.getSessionValue(request, _field.getDefaultValue());
                    break;
                case I_TemplateConstant.FIELDVALUE_FROM_FORM:
                    // 表单变量
                    if (upRequest == null)
                    {
                        // Without an upload, form variables are read through the wrapped servlet
                        // request; with one, through the upload's request.
                        value = StringTools.getFormValue(_request, _field.getDefaultValue());
                    }
                    else
                    {
                        value = StringTools.getFormValue(upload.getRequest(), _field.getDefaultValue());
                    }
                    break;
                // Marked UNDO without computing a value; value stays null, so the check after the
                // switch does not touch the field.
                case I_TemplateConstant.FIELDVALUE_KEEP:
                    // 易失性变量不保存
                    _field.setStatus(TableObject.UNDO);
                    break;
                // Sets the constant directly; value stays null, so the check after the switch does
                // not override it.
                case I_TemplateConstant.FIELDVALUE_CONSTANT:
                    // 常量
                    _field.setFieldValue(_field.getDefaultValue());
                    break;
                }
                if (Configuration.getInstance().isDebug())
                {
                    System.out.println("[" + _field.getCnFieldName() + "] reSetValue:" + value);
                }
                if (value != null && !value.equals(""))
                {
                    _field.setFieldValue(value);
                }
            }
        }

    }

    /**
     * Runs after init. It re-derives the queued fields, optionally logs every non-BLOB field and
     * key field, then deletes or saves the tables through the template's UserDataManager. Whatever
     * the manager places in sysFields is exposed to the page as the page_data request attribute.
     */
    @Override
    public void doPost(ServletContext application, HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {

        if (reSetFields != null)
        {
            reSetFieldValue(request);
        }

        int i, n;
        Vector sysFields = new Vector();

        if (Configuration.getInstance().isDebug())
        {
            for (i = 0; i < usingTables.length; i++)
            {
                System.out.print("Log:");
                for (n = 0; n < usingTables[i].length(); n++)
                {
                    if (usingTables[i].get(n).getFieldType() != I_DbConstant.TYPE_BLOB)
                    {
                        System.out.println("第" + (i + 1) + "个表第 " + (n + 1) + "个字段["
                                + usingTables[i].get(n).getCnFieldName() + "]："
                                + usingTables[i].get(n).getFieldName() + "="
                                + usingTables[i].get(n).getFieldValue());
                    }
                }
                for (int k = 0; k < usingTables[i].sysLength(); k++)
                {
                    System.out.println("[" + usingTables[i].getBusinessName() + "]表系统字段:"
                            + usingTables[i].getSysField(k).getFieldName() + "="
                            + usingTables[i].getSysField(k).getFieldValue());
                }
            }
        }
        // 模板数据存取对象

        UserDataManager udm = UserDataManager.getInsByTemplate(template);
        // The manager gets the same connection, so the deletes, the saves and the stored-file
        // lookups below all run on one connection and whatever transaction it carries.
        udm.setConnection(conn);
        if (action_Type == I_TemplateConstant.ACTION_TYPE_DELETE)
        {
            // 模板数据删除
            udm.deleteUserData(usingTables, sysFields);
            if (sysFields.size() > 0)
            {
                request.setAttribute("page_data", sysFields);
            }

        }
        else
        {
            // Each file field's old path must be read before saveUserData overwrites the column;
            // doAfterCommit uses these paths to delete replaced files. getStoredFile returns null
            // for fields whose table is not being updated.
            for (i = 0; fileList != null && i < fileList.size(); i++)
            {
                storedFiles.put(fileList.get(i), getStoredFile((TableField) fileList.get(i)));
            }
            // 模板数据保存
            udm.saveUserData(usingTables, template, sysFields);

            if (sysFields.size() > 0)
            {
                request.setAttribute("page_data", sysFields);
            }
        }
    }

    /**
     * <p>
     * Description:从表单获得数据
     * </p>
     * 
     * @param request
     * @param updateTemplate
     * @param action_Type
     *            0 增加；1修改；2删除
     * @throws Exception
     */
    private void setTableValuesFromRequest(HttpServletRequest request, Template updateTemplate,
            int action_Type) throws Exception
    {
        // Fills fields from a plain servlet request. Unless deleting, each form field goes through
        // these steps in order: queue for reset, session value on add, single parameter, joined
        // multi-values, checkbox or UNDO, BLOB conversion, form-variable fallback. Key fields are
        // then filled the same way, without the BLOB, permission and UNDO steps.
        String tempValue = "";
        String[] arrTempValue = null;
        TemplateField tField = null;
        TableField theField = null;
        RequestObject _request = new RequestObject(request);

        for (int i = 0; i < usingTables.length; i++)
        {
            // Every table gets the submitted action even on delete, where only key fields are
            // read.
            usingTables[i].setActionType(action_Type);
            if (action_Type != I_TemplateConstant.ACTION_TYPE_DELETE)
            {
                for (int j = 0; j < usingTables[i].length(); j++)
                {
                    theField = usingTables[i].get(j);

                    // Table fields with no matching template field are left untouched.
                    tField = updateTemplate.getFieldByName(theField.getFormCtrlName());
                    if (tField != null)
                    {
                        // A positive modify-value type means the value is recomputed in doPost;
                        // the template default is copied onto the table field for reSetFieldValue
                        // to use.
                        if (tField.getModifyValueType() > 0)
                        {
                            if (reSetFields == null)
                            {
                                reSetFields = new ArrayList();
                            }
                            theField.setDefaultValue(tField.getDefaultValue());
                            reSetFields.add(theField);
                        }

                        // 新增(action_Type==0)从会话中取值
                        if (tField.isGetValueFromSession() && action_Type == I_TemplateConstant.ACTION_TYPE_ADD)
                        {
                            // On add a non-empty session value wins, and continue skips every
                            // later step for this field, including write-permission queueing.
                            tempValue = StringTools.getSessionValue(request,
                                    tField.getAddFieldAlias());
                            if (tempValue != null && tempValue.length() > 0)
                            {
                                theField.setFieldValue(tempValue);
                                continue;
                            }
                        }
                        tempValue = request.getParameter(theField.getFormCtrlName());
                        if (tempValue != null)
                        {
                            // 码表处理
                            if (theField.isCodeItem()
                                    && request.getParameter(theField.getFormCtrlName() + "_code") != null)
                            {
                                // For code-table fields, a companion parameter named with the
                                // "_code" suffix replaces the displayed value when it is sent.
                                tempValue = request.getParameter(theField.getFormCtrlName() + "_code");
                            }
                            // Fields with a non-blank write permission are queued so that
                            // reSetFieldValue can discard the value if the check fails.
                            theField.setFieldValue(tempValue);
                            // reset value
                            if (tField.getWritePermission() != null && !"".equals(tField.getWritePermission().trim()))
                            {
                                if (reSetFields == null)
                                {
                                    reSetFields = new ArrayList();
                                }
                                reSetFields.add(theField);
                            }
                        }
                        else
                        {
                            // Joins all values with commas, adding a comma only once something has
                            // been collected: ["a","b"] gives "a,b", ["","b"] gives "b" and
                            // ["a","","c"] gives "a,,c".
                            arrTempValue = request.getParameterValues(theField.getFormCtrlName());
                            if (arrTempValue != null)
                            {
                                tempValue = "";
                                for (int m = 0; m < arrTempValue.length; m++)
                                {
                                    if (tempValue.length() > 0)
                                    {
                                        tempValue += ",";
                                    }
                                    tempValue += arrTempValue[m];
                                }

                                theField.setFieldValue(tempValue);
                                // reset value
                                if (tField.getWritePermission() != null
                                        && !"".equals(tField.getWritePermission().trim()))
                                {
                                    if (reSetFields == null)
                                    {
                                        reSetFields = new ArrayList();
                                    }
                                    reSetFields.add(theField);
                                }

                            }
                            else
                            {
                                // tempValue is still null here, so an unsent checkbox gets a null
                                // value rather than being marked UNDO; any other missing control
                                // is marked UNDO.
                                if (tField.getFormCtrlType().equals("checkbox"))
                                {
                                    /* 未提交的checkbox域置空值 */
                                    theField.setFieldValue(tempValue);
                                    // reset value
                                    if (tField.getWritePermission() != null
                                            && !"".equals(tField.getWritePermission().trim()))
                                    {
                                        if (reSetFields == null)
                                        {
                                            reSetFields = new ArrayList();
                                        }
                                        reSetFields.add(theField);
                                    }
                                }
                                else
                                    // 最后标注无效
                                    theField.setStatus(TableObject.UNDO);
                            }
                        }
                        // 大文本字段
                        if (theField.getFieldType() == I_DbConstant.TYPE_BLOB
                                && tempValue != null && tempValue.length() > 0)
                        {
                            // Text for a BLOB column is converted to bytes with the request's
                            // character encoding, replacing the string value set above.
                            theField.setFieldValue(tempValue.getBytes(request.getCharacterEncoding()));
                        }
                        // 如果本字段为空，从表单变量取值
                        if (theField.isEmptyValue() && tField.isGetValueFromForm())
                        {
                            // If the field is still empty and the template allows it, a form
                            // variable named by the add-field alias supplies the value; an empty
                            // result leaves the field as it was.
                            tempValue = StringTools.getFormValue(_request,
                                    tField.getAddFieldAlias());
                            if (tempValue != null && !tempValue.equals(""))
                            {
                                theField.setFieldValue(tempValue);
                            }
                        }
                    }
                }
            }
            // 针对系统保留字段的赋值
            for (int j = 0; j < usingTables[i].sysLength(); j++)
            {
                // Key fields are read for every action, delete included, because getStoredFile and
                // the invalid-table check rely on them.
                theField = usingTables[i].getSysField(j);
                tField = updateTemplate.getFieldByName(theField.getFormCtrlName());
                if (tField != null)
                {
                    if (tField.getModifyValueType() > 0)
                    {
                        if (reSetFields == null)
                        {
                            reSetFields = new ArrayList();
                        }
                        theField.setDefaultValue(tField.getDefaultValue());
                        reSetFields.add(theField);
                    }
                    // 新增(action_Type==0)从会话中取值
                    if (tField.isGetValueFromSession() && action_Type == I_TemplateConstant.ACTION_TYPE_ADD)
                    {
                        tempValue = StringTools.getSessionValue(request, tField.getAddFieldAlias());
                        if (tempValue != null && !tempValue.equals(""))
                        {
                            theField.setFieldValue(tempValue);
                            continue;
                        }
                    }
                    tempValue = request.getParameter(theField.getFormCtrlName());
                    if (tempValue != null)
                    {
                        // 码表处理
                        if (theField.isCodeItem()
                                && request.getParameter(theField.getFormCtrlName() + "_code") != null)
                        {
                            tempValue = request.getParameter(theField.getFormCtrlName() + "_code");
                        }
                        theField.setFieldValue(tempValue);
                    }

                    // 如果本字段为空，从表单变量取值
                    if (theField.isEmptyValue() && tField.isGetValueFromForm())
                    {
                        tempValue = StringTools.getFormValue(_request, tField.getAddFieldAlias());
                        if (tempValue != null && !tempValue.equals(""))
                        {
                            theField.setFieldValue(tempValue);
                        }
                    }
                    // An empty key on update or delete marks its table with state -1 once and
                    // counts it. init later uses that mark to switch the table to add, UNDO or
                    // NEED_SET_VALUE.
                    if (theField.isEmptyValue() && action_Type != I_TemplateConstant.ACTION_TYPE_ADD
                            && theField.getTableObject().getState() != -1)
                    {
                        theField.getTableObject().setState(-1);
                        inValidTableCount++;
                    }
                }
            }
        }
    }

    /**
     * <p>
     * Description:从上传表单获得数据
     * </p>
     * 
     * @param myRequest
     * @param updateTemplate
     * @param action_Type
     *            0 增加；1修改；2删除
     * @throws Exception
     */
    private void setTableValuesFromUpload(HttpServletRequest myRequest, Template updateTemplate,
            int action_Type) throws Exception
    {
        // Same steps as setTableValuesFromRequest, but parameters come from the upload request and
        // file controls are handed to doWithFileField.
        String tempValue = "";
        String[] arrTempValue = null;
        TemplateField tField = null;

        UpRequest request = upload.getRequest();

        // BLOB text is encoded with the template's "encoding" variable, or with the configured
        // content encoding when the template has none.
        String encoding = template.getVariable("encoding");
        if (encoding == null)
        {
            encoding = Configuration.getInstance().getContentEncoding();
        }

        for (int i = 0; i < usingTables.length; i++)
        {
            // Collects the _ext companion fields created for this table's BLOB file columns. They
            // are appended only after both field loops, so the loops never visit them.
            ArrayList addtionalFields = new ArrayList();
            usingTables[i].setActionType(action_Type);
            if (action_Type != I_TemplateConstant.ACTION_TYPE_DELETE)
            {
                for (int j = 0; j < usingTables[i].length(); j++)
                {
                    TableField theField = usingTables[i].get(j);

                    tField = updateTemplate.getFieldByName(theField.getFormCtrlName());
                    if (tField != null)
                    {
                        // File controls skip the reset, session, permission and form-variable
                        // handling entirely.
                        if (tField.getFormCtrlType().equalsIgnoreCase("file"))
                        {
                            doWithFileField(theField, tField, addtionalFields, action_Type, i);
                        }
                        else
                        {
                            if (tField.getModifyValueType() > 0)
                            {
                                if (reSetFields == null)
                                {
                                    reSetFields = new ArrayList();
                                }
                                theField.setDefaultValue(tField.getDefaultValue());
                                reSetFields.add(theField);
                            }
                            // 新增(action_Type==0)从会话中取值
                            if (tField.isGetValueFromSession() && action_Type == I_TemplateConstant.ACTION_TYPE_ADD)
                            {
                                tempValue = StringTools.getSessionValue(myRequest,
                                        tField.getAddFieldAlias());
                                if (tempValue.length() > 0)
                                {
                                    theField.setFieldValue(tempValue);
                                    continue;
                                }
                            }
                            tempValue = request.getParameter(theField.getFormCtrlName());
                            if (tempValue != null)
                            {
                                // 码表处理
                                if (theField.isCodeItem()
                                        && request.getParameter(theField.getFormCtrlName() + "_code") != null)
                                {
                                    tempValue = request.getParameter(theField.getFormCtrlName() + "_code");
                                }
                                theField.setFieldValue(tempValue);
                                // reset
                                // value
                                if (tField.getWritePermission() != null
                                        && !"".equals(tField.getWritePermission().trim()))
                                {
                                    if (reSetFields == null)
                                    {
                                        reSetFields = new ArrayList();
                                    }
                                    reSetFields.add(theField);
                                }
                            }
                            else
                            {
                                arrTempValue = request.getParameterValues(theField.getFormCtrlName());
                                if (arrTempValue != null)
                                {
                                    tempValue = "";
                                    for (int m = 0; m < arrTempValue.length; m++)
                                    {
                                        if (tempValue.length() > 0)
                                        {
                                            tempValue += ",";
                                        }
                                        tempValue += arrTempValue[m];
                                    }
                                    theField.setFieldValue(tempValue);
                                    // reset value
                                    if (tField.getWritePermission() != null
                                            && !"".equals(tField.getWritePermission().trim()))
                                    {
                                        if (reSetFields == null)
                                        {
                                            reSetFields = new ArrayList();
                                        }
                                        reSetFields.add(theField);
                                    }

                                }
                                else
                                {
                                    if (tField.getFormCtrlType().equals("checkbox"))
                                    {
                                        /* 未提交的checkbox域置空值 */
                                        theField.setFieldValue(tempValue);
                                        // reset value
                                        if (tField.getWritePermission() != null
                                                && !"".equals(tField.getWritePermission().trim()))
                                        {
                                            if (reSetFields == null)
                                            {
                                                reSetFields = new ArrayList();
                                            }
                                            reSetFields.add(theField);
                                        }

                                    }
                                    else
                                        // 最后标注无效
                                        theField.setStatus(TableObject.UNDO);
                                }
                            }
                            // 大文本字段
                            if (theField.getFieldType() == I_DbConstant.TYPE_BLOB
                                    && tempValue != null && tempValue.length() > 0)
                            {
                                theField.setFieldValue(tempValue.getBytes(encoding));
                            }
                            // 如果本字段为空，从表单变量取值
                            if (theField.isEmptyValue() && tField.isGetValueFromForm())
                            {
                                tempValue = StringTools.getFormValue(request,
                                        tField.getAddFieldAlias());
                                if (tempValue != null && !tempValue.equals(""))
                                {
                                    theField.setFieldValue(tempValue);
                                }
                            }
                        }
                    }
                }
            }
            // 针对系统保留字段的赋值
            for (int j = 0; j < usingTables[i].sysLength(); j++)
            {
                TableField theField = usingTables[i].getSysField(j);
                tField = updateTemplate.getFieldByName(theField.getFormCtrlName());
                if (tField != null)
                {
                    if (tField.getModifyValueType() > 0)
                    {
                        if (reSetFields == null)
                        {
                            reSetFields = new ArrayList();
                        }
                        theField.setDefaultValue(tField.getDefaultValue());
                        reSetFields.add(theField);
                    }

                    // 新增(action_Type==0)从会话中取值
                    if (tField.isGetValueFromSession() && action_Type == I_TemplateConstant.ACTION_TYPE_ADD)
                    {
                        tempValue = StringTools.getSessionValue(myRequest,
                                tField.getAddFieldAlias());
                        if (tempValue.length() > 0)
                        {
                            theField.setFieldValue(tempValue);
                            continue;
                        }
                    }
                    tempValue = request.getParameter(theField.getFormCtrlName());
                    if (tempValue != null)
                    {
                        // 码表处理
                        if (theField.isCodeItem()
                                && request.getParameter(theField.getFormCtrlName() + "_code") != null)
                        {
                            tempValue = request.getParameter(theField.getFormCtrlName() + "_code");
                        }
                        theField.setFieldValue(tempValue);
                    }
                    // 如果本字段为空，从表单变量取值
                    if (theField.isEmptyValue() && tField.isGetValueFromForm())
                    {
                        tempValue = StringTools.getFormValue(request, tField.getAddFieldAlias());
                        if (tempValue != null && !tempValue.equals(""))
                        {
                            theField.setFieldValue(tempValue);
                        }
                    }
                    // Same invalid-key marking as the plain-request path.
                    if (theField.isEmptyValue() && action_Type != I_TemplateConstant.ACTION_TYPE_ADD
                            && theField.getTableObject().getState() != -1)
                    {
                        theField.getTableObject().setState(-1);
                        inValidTableCount++;
                    }
                }
            }
            // Each companion field is passed to both add and add2 of its table.
            if (addtionalFields.size() > 0)
            {
                for (int m = 0; m < addtionalFields.size(); m++)
                {
                    usingTables[i].add((TableField) addtionalFields.get(m));
                    usingTables[i].add2((TableField) addtionalFields.get(m));
                }
            }
        }
    }

    /**
     * <p>
     * Description: 处理文件上传字段
     * </p>
     * 
     * @param theField
     * @param tField
     * @param additionalFields
     * @param action_Type
     * @param tableIndex
     * @throws Exception
     */
    private void doWithFileField(TableField theField, TemplateField tField,
            ArrayList additionalFields, int action_Type, int tableIndex) throws Exception
    {
        // For one file control, decides whether the column is left alone, cleared, filled with the
        // uploaded bytes or given a stored file path. CHAR columns are queued in fileList so
        // doAfterCommit can write or remove the disk file.
        String tempValue = null;
        // Stays null; it is the value written to a BLOB column that is being cleared.
        byte[] empty = null;
        UpFile aFile;

        UpRequest request = upload.getRequest();

        // Repeats the caller's check in lowercase, so only file controls go further.
        if (tField.getFormCtrlType().toLowerCase().equals("file"))
        {
            // On delete only CHAR columns are queued, since their files live on disk; nothing else
            // changes.
            if (action_Type == I_TemplateConstant.ACTION_TYPE_DELETE)
            {
                if (theField.getFieldType() == I_DbConstant.TYPE_CHAR)
                {
                    // 去掉文件
                    if (fileList == null)
                    {
                        fileList = new ArrayList();
                    }
                    fileList.add(theField);
                }

                return;
            }

            // A file control must map to a BLOB or CHAR column; any other type is a template
            // definition error.
            if (theField.getFieldType() != I_DbConstant.TYPE_BLOB
                    && theField.getFieldType() != I_DbConstant.TYPE_CHAR)
            {
                throw new Exception("模板定义错误，模板字段" + tField.getDisChinaName()
                        + "为文件上载类型，必须对应BLOB类型字段或文本类型字段");
            }
            aFile = upload.getFiles().getUpFile(theField.getFormCtrlName());
            // A missing or zero-byte upload counts as no file.
            if (aFile == null || aFile.getBytes() == null || aFile.getBytes().length == 0)
            {
                // Adding without a file marks the field UNDO, so nothing is written to the column.
                if (action_Type == I_TemplateConstant.ACTION_TYPE_ADD)
                {
                    theField.setStatus(TableObject.UNDO);
                }
                else if (action_Type == I_TemplateConstant.ACTION_TYPE_UPDATE)
                {
                    // On update, a parameter named with the control name plus "_status" asks to
                    // remove the existing file; without it the field is UNDO and the stored value
                    // is kept.
                    if ((tempValue = request.getParameter(theField.getFormCtrlName()
                            + "_status")) != null)
                    {
                        theField.setStatus(1);
                        if (theField.getFieldType() == I_DbConstant.TYPE_BLOB)
                        {
                            // Clearing a BLOB writes a null value plus an empty _ext companion
                            // column for this table.
                            theField.setFieldValue(empty);
                            TableField tempField = new TableField();
                            tempField.setFieldValue("");
                            tempField.setFieldType(I_DbConstant.TYPE_CHAR);
                            tempField.setTable_Id(usingTables[tableIndex].getId());
                            tempField.setFieldName(theField.getFieldName() + "_ext");
                            additionalFields.add(tempField);

                        }
                        else if (theField.getFieldType() == I_DbConstant.TYPE_CHAR)
                        {
                            // CHAR column set to empty and queued so doAfterCommit can delete the
                            // old file.
                            theField.setFieldValue("");
                            // 去掉文件
                            if (fileList == null)
                            {
                                fileList = new ArrayList();
                            }
                            fileList.add(theField);
                        }
                    }
                    else
                    {
                        theField.setStatus(TableObject.UNDO);
                    }
                }
                return;
            }
            if (theField.getFieldType() == I_DbConstant.TYPE_BLOB)
            {
                theField.setStatus(1);
                theField.setFieldValue(aFile.getBytes());
                TableField tempField = new TableField();
                // The companion _ext column stores the content type and file name separated by
                // CRLF, e.g. "application/pdf\r\nreport.pdf". Its name is the BLOB column name
                // plus "_ext".
                tempField.setFieldValue(aFile.getContentType() + "\r\n" + aFile.getFileName());
                tempField.setFieldType(I_DbConstant.TYPE_CHAR);
                tempField.setTable_Id(usingTables[tableIndex].getId());
                tempField.setFieldName(theField.getFieldName() + "_ext");
                additionalFields.add(tempField);
            }
            else if (theField.getFieldType() == I_DbConstant.TYPE_CHAR)
            {
                if (fileList == null)
                {
                    fileList = new ArrayList();
                }
                // 禁止上传指定类型文件
                String denyExt = GlobalParameter.getInstance().getParameter("deniedExtensionsFile");
                // The extension is lowercased and searched as "|ext|" in deniedExtensionsFile, so
                // "|exe|bat|" rejects "Setup.EXE". Files with no extension are never checked.
                String ext = aFile.getFileExtName().toLowerCase();
                if (denyExt != null && !ext.equals(""))
                {
                    if (denyExt.indexOf("|" + ext + "|") != -1)
                    {
                        throw new TemplateMessageException("不允许上传" + aFile.getFileExtName()
                                + "类型文件");
                    }
                }
                // The column stores the web-style path, not the absolute one: filePath
                // "/WEB-INF/attachment/t12" and name "report(0).pdf" give
                // "/WEB-INF/attachment/t12/report(0).pdf".
                theField.setFieldValue(filePath + (filePath.endsWith("/") ? "" : "/")
                        + getUniqueFileName(aFile, filePath));

                // Queued so doAfterCommit writes the bytes; at this point only the name has been
                // chosen.
                fileList.add(theField);
            }
        }
    }

    /**
     * <p>
     * Description: 确定附件保存路径，服务器存在同名附件文件时调整文件名
     * </p>
     * 
     * @param aFile
     *            上传文件对象
     * @param path
     *            上传文件路径
     * @return 保存用的文件名
     */
    private String getUniqueFileName(UpFile aFile, String path)
    {
        /**
         * 根据全局参数确定附件保存根路径
         */
        String root = GlobalParameter.getInstance().getParameter("formAttach");
        // With formAttach set, the absolute directory is that root plus the web path, with slashes
        // turned into backslashes on Windows. For example, root "D:\files\" and "/att/t12" give
        // "D:\files\att\t12".
        if (root != null)
        {
            if (root.endsWith(File.separator))
            {
                root = root.substring(0, root.length() - 1);
            }

            if (File.separator.equals("\\"))
            {
                path = root + path.replaceAll("/", "\\\\");
            }
            else
            {
                path = root + path;
            }
        }
        else
        {
            // Without formAttach, the filePath field is mapped through the servlet context; the
            // caller passes filePath, so this matches the argument.
            path = context.getRealPath(filePath);
        }

        // Creates the directory tree now so that the later save in doAfterCommit has a target.
        File dir = new File(path);
        if (!dir.exists())
        {
            dir.mkdirs();
        }
        // Remembered for doAfterCommit, which saves every queued upload into this last computed
        // directory.
        absolutePath = path;
        aFile.setSavePath(path);
        File file = new File(path, aFile.getFileName());
        String fileName = null;
        int pos = -1;
        // A file of the same name already on disk triggers a numbered suffix before the extension.
        if (file.exists())
        {
            if ((pos = aFile.getFileName().lastIndexOf(".")) != -1)
            {
                fileName = aFile.getFileName().substring(0, pos);
            }
            else
            {
                fileName = aFile.getFileName();
            }
            int i = 0;
            String _fileName;
            while (true)
            {
                // Counting starts at 0: if "report.pdf" and "report(0).pdf" exist, the upload
                // becomes "report(1).pdf". The check sees only files on disk at this moment,
                // because the upload itself is written later.
                _fileName = fileName + "(" + (i++) + ")." + StringTools.ifNull(aFile.getFileExtName());
                file = new File(path, _fileName);
                if (!file.exists())
                {
                    // The upload object is renamed too, so its later save uses the same name that
                    // is stored in the column.
                    aFile.changeFileName(_fileName);
                    return _fileName;
                }
            }

        }
        else
        {
            return aFile.getFileName();
        }
    }

    /**
     * Absolute directory last produced by getUniqueFileName; it stays null until a CHAR file
     * upload occurs.
     */
    private String absolutePath = null;

    /**
     * <p>
     * Description: 取修改的记录中文件字段保存的文件路径
     * </p>
     * 
     * @param field
     *            文件字段
     * @return 保存的文件路径，不是修改时为null
     * @throws Exception
     */
    private String getStoredFile(TableField field) throws Exception
    {
        // Returns null unless the field's table is being updated and has key fields, so adds and
        // deletes record no old path.
        TableObject table = field.getTableObject();
        if (table.getActionType() != I_TemplateConstant.ACTION_TYPE_UPDATE || table.sysLength() == 0)
        {
            return null;
        }
        // Builds "select COL from TAB where K1=? and K2=?" with one placeholder per key field, in
        // key-field order.
        StringBuffer sql = new StringBuffer("select " + field.getFieldName() + " from " + table.getTableName());
        for (int i = 0; i < table.sysLength(); i++)
        {
            sql.append(i == 0 ? " where " : " and ").append(table.getSysField(i).getFieldName()).append("=?");
        }
        PreparedStatement ps = conn.prepareStatement(sql.toString());
        ResultSet rs = null;
        try
        {
            for (int i = 0; i < table.sysLength(); i++)
            {
                // All key values are bound as strings, in the same order as the placeholders.
                ps.setString(i + 1, table.getSysField(i).getFieldValue());
            }
            rs = ps.executeQuery();
            // Only the first matching row is read; no row gives null.
            return rs.next() ? rs.getString(1) : null;
        }
        finally
        {
            // Result set and statement go to ConnectionManager.close on every path, including when
            // the query throws.
            ConnectionManager.close(rs);
            ConnectionManager.close(ps);
        }
    }

    /**
     * True only when the file's canonical parent equals the canonical save directory, so a stored
     * path pointing into a subfolder or elsewhere is not deleted. Returns false when the directory
     * cannot be mapped.
     */
    private boolean isInSaveDirectory(File file) throws IOException
    {
        String dir = toRealPath(filePath);
        if (dir == null)
        {
            return false;
        }
        // The canonical form resolves ".." segments before the comparison.
        File parent = file.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(new File(dir).getCanonicalFile());
    }

    /**
     * Maps a web-style path to a file-system path with the same root rules as getUniqueFileName,
     * but creates no directories.
     */
    private String toRealPath(String path)
    {
        String root = GlobalParameter.getInstance().getParameter("formAttach");
        if (root == null)
        {
            return context.getRealPath(path);
        }
        if (root.endsWith(File.separator))
        {
            root = root.substring(0, root.length() - 1);
        }
        return root + (File.separator.equals("\\") ? path.replaceAll("/", "\\\\") : path);
    }

    /**
     * Finishes the file work after the data calls. For update or delete, it deletes the old file
     * when the field's "_code" parameter is present and an old path was recorded, then saves each
     * non-empty new upload. A failure is printed per file and does not stop the loop.
     */
    @Override
    public void doAfterCommit()
    {

        // Nothing to do when no CHAR file field was queued. fileList is filled only on the upload
        // path, so upload is non-null past this point.
        if (fileList == null)
        {
            return;
        }
        String temp;
        UpRequest request = upload.getRequest();

        // Prefers the directory computed while naming uploads; otherwise it maps filePath, and it
        // stops if that cannot be mapped.
        String path = absolutePath != null ? absolutePath : toRealPath(filePath);
        if (path == null)
        {
            return;
        }

        for (int i = 0; i < fileList.size(); i++)
        {
            try
            {
                TableField tField = (TableField) fileList.get(i);
                UpFile aFile = upload.getFiles().getUpFile(tField.getFormCtrlName());
                // The action comes from the field's table, which init may have changed, e.g. from
                // update to add.
                int actionType = tField.getTableObject().getActionType();
                if (actionType == I_TemplateConstant.ACTION_TYPE_UPDATE || actionType == I_TemplateConstant.ACTION_TYPE_DELETE)
                {
                    // The old file is removed only when the request carries the field's full-name
                    // "_code" parameter and a stored path was read before saving.
                    if (request.getParameter(tField.getFullNameBy_() + "_code") != null
                            && (temp = (String) storedFiles.get(tField)) != null)
                    {
                        File file = new File(toRealPath(temp));
                        // The stored path must resolve into the current save directory and must
                        // exist before it is deleted.
                        if (isInSaveDirectory(file) && file.exists())
                        {
                            file.delete();
                        }
                    }
                }
                // New bytes are saved only for non-delete actions and non-empty uploads, under the
                // name already made unique.
                if (actionType != I_TemplateConstant.ACTION_TYPE_DELETE && aFile != null)
                {
                    if (aFile.getBytes().length > 0)
                    {
                        aFile.save(path);
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

    }
}
