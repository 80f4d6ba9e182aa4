/*
 * Fills the tables of a master/detail edit template from an incoming request and saves them. The
 * constructor records the tables, the template and whether any table has a blob field.
 * setUploadObject can supply an upload request that init then reads parameters from. init must run
 * before doPost: it loads the template named by the temp_Id parameter, sets each table's action
 * type and copies session, request or form values into the user and system fields. doPost hands
 * the filled tables to a UserDataManager chosen by the template, using the connection given
 * through setConnection, and publishes any system fields it returns as the "page_data" request
 * attribute.
 */
package net.gartania.engine;

import java.sql.Connection;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.I_DataOperator;
import net.gartania.engine.common.I_EditOperator;
import net.gartania.engine.manager.UserDataManager;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.RequestObject;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.common.upload.UpRequest;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * 主从编辑模版编辑完成后将数据交给该类进行处理。
 * 
 */
public class MixedEditDataObject implements I_DataOperator, I_EditOperator {

    /**
     * 模版中录入数据的实体对象。
     */
    private TableObject[] itemTables = null;

    /**
     * 主从编辑模板的模板实体对象。
     */
    private Template template = null;

    /**
     * Passed to the UserDataManager in doPost, so setConnection has to be called before doPost.
     */
    private Connection conn = null;

    /**
     * 是否需要接受上传文件
     */
    private boolean isNeedFileUpload = false;

    private FileUpLoad upload = null;

    /**
     * When non-null, replaces the servlet request as the parameter source in init.
     */
    private UpRequest upRequest = null;

    /**
     * 构造函数，保存模板中定义的数据表录入对象，
     * 并检查其中是否包含需要上传的字段。
     * 
     * @param tables 模版中定义的数据表录入对象。
     * @param template 模版定义的实体对象
     */
    public MixedEditDataObject(TableObject[] tables, Template template) {
        // Stops at the first table with a blob field; a null array leaves the flag false.
        if (tables != null) {
            for (int i = 0; i < tables.length; i++) {
                if (tables[i].isHaveBlobField()) {
                    isNeedFileUpload = true;
                    break;
                }
            }
        }
        this.itemTables = tables;
        this.template = template;
    }

    public void setUploadObject(FileUpLoad upload) {
        this.upload = upload;
        // A null upload leaves any earlier upRequest in place.
        if (upload != null) {
            this.upRequest = upload.getRequest();
        }
    }

    @Override
    public void setConnection(Connection conn) {
        this.conn = conn;
    }

    @Override
    public void doPost(ServletContext application, HttpServletRequest request,
                       HttpServletResponse response) throws Exception {
        
        // Filled by saveUserData with system field values; published only when it is non-empty.
        Vector sysFields = new Vector();

        UserDataManager udm =
            UserDataManager.getInsByTemplate(template);
        udm.setConnection(this.conn);

        udm.saveUserData(itemTables, template, sysFields);

        if (sysFields.size() > 0) {
            request.setAttribute("page_data", sysFields);
        }

    }

    @Override
    public void doAfterCommit() {
    }

    /**
     * 读取请求中各数据表的操作类型，并将请求（或会话、表单）中的值
     * 填充到模板中定义的相应字段之中。
     */
    @Override
    public void init(ServletContext application, HttpServletRequest request,
                     HttpServletResponse response) throws Exception {
        String tempValue = "";
        String[] arrTempValue = null;
        int temp_Id = 0;
        String actionType = "";
        int intActionType = 0;
        TemplateField tField = null;
        TableField theField = null;
        Template updateTemplate = null;
        I_ValuesObject _request = null;
        // Parameters come from the upload request when one was supplied, otherwise from a wrapper
        // around the servlet request.
        if (upRequest != null) {
            _request = upRequest;
        } else {
            _request = new RequestObject(request);
        }
        try {
            // A missing or non-numeric temp_Id is turned into an exception with a template-ID
            // error message.
            temp_Id = Integer.parseInt(_request.getParameter("temp_Id"), 10);
        } catch (Exception e) {
            throw new Exception("模板ID错误！");
        }
        // Field lookups use the template cached under temp_Id, loaded with this template's
        // configuration, rather than this.template itself.
        updateTemplate = ObjectCache.getInstance(template.getTempConfig(),
                                                 null).getTemplate(new Integer(temp_Id));
        if (updateTemplate == null) {
            throw new Exception("模板不存在");
        }

        // 取出指定增/删/改操作
        for (int i = 0; i < itemTables.length; i++) {
            // For a table named "orders" the parameter read is "action_orders_user".
            actionType =
                    _request.getParameter("action_" + itemTables[i].getTableName() +
                                          "_user");
            // A missing action is an error only when the table has system fields; otherwise the
            // table is skipped and keeps its current action type.
            if (actionType == null) {
                if (itemTables[i].sysLength() > 0) {
                    throw new Exception("<html>系统错误，该模板为混合编辑类型，但“" +
                                        itemTables[i].getBusinessName() +
                                        "”没有指定增/删/改操作类型！</html>");
                }
                continue;
            } else {
                // Only 0, 1 and 2 pass the range check, while a non-numeric value makes parseInt
                // throw NumberFormatException.
                intActionType = Integer.parseInt(actionType, 10);
                if (intActionType > 2 || intActionType < 0) {
                    throw new Exception("系统错误，“" +
                                        itemTables[i].getBusinessName() +
                                        "”操作类型定义错误!");
                }
                itemTables[i].setActionType(intActionType);
            }
        }

        for (int i = 0; i < itemTables.length; i++) {
            for (int j = 0; j < itemTables[i].length(); j++) {
                theField = itemTables[i].get(j);
                // Fields with no matching template field are left untouched.
                tField = updateTemplate.getFieldByName(theField.getFormCtrlName());

                if (tField == null) {
                    continue;
                }
                // A non-empty session value wins and skips every other source for this field.
                if (tField.isGetValueFromSession()) {
                    tempValue =
                            StringTools.getSessionValue(request,
                                                        tField.getAddFieldAlias());
                    if (tempValue != null && tempValue.length() > 0) {
                        theField.setFieldValue(tempValue);
                        continue;
                    }
                }
                if ((tempValue =
                        _request.getParameter(theField.getFormCtrlName())) !=
                    null) {
                    // For code items, a companion "<control>_code" parameter replaces the shown
                    // value; control "dept" with dept_code=12 stores "12".
                    if (theField.isCodeItem())
                        if (_request.getParameter(theField.getFormCtrlName() +
                                                  "_code") != null)
                            tempValue =
                                    _request.getParameter(theField.getFormCtrlName() +
                                                          "_code");

                    theField.setFieldValue(tempValue);
                } else if ((arrTempValue = request.getParameterValues(theField.getFormCtrlName())) !=
                           null) {
                    tempValue = "";
                    for (int m = 0; m < arrTempValue.length; m++) {
                        if (tempValue.length() > 0) {
                            tempValue = tempValue + ",";
                        }
                        tempValue = tempValue + arrTempValue[m];
                    }
                    theField.setFieldValue(tempValue);
                }
                // Used only when the field is still empty after the steps above; a null or empty
                // form value is ignored.
                if (theField.isEmptyValue() && tField.isGetValueFromForm()) {
                    tempValue =
                            StringTools.getFormValue(_request, tField.getAddFieldAlias());
                    if (tempValue != null && !tempValue.equals(""))
                        theField.setFieldValue(tempValue);
                }
            }

            //系统内部字段，如创建时间，标准状态，是否删除等。
            for (int j = 0; j < itemTables[i].sysLength(); j++) {
                theField = itemTables[i].getSysField(j);
                tField =
                        updateTemplate.getFieldByName(theField.getFormCtrlName());

                if (tField == null) {
                    continue;
                }
                if (tField.isGetValueFromSession()) {
                    tempValue =
                            StringTools.getSessionValue(request,
                                                        tField.getAddFieldAlias());
                    if (tempValue != null && tempValue.length() > 0) {
                        theField.setFieldValue(tempValue);
                        continue;
                    }
                }
                if ((tempValue =
                        _request.getParameter(theField.getFormCtrlName())) !=
                    null) {
                    if (theField.isCodeItem())
                        if (_request.getParameter(theField.getFormCtrlName() +
                                                  "_code") != null)
                            tempValue =
                                    _request.getParameter(theField.getFormCtrlName() +
                                                          "_code");
                    theField.setFieldValue(tempValue);

                }
                if (theField.isEmptyValue() && tField.isGetValueFromForm()) {
                    tempValue =
                            StringTools.getFormValue(_request, tField.getAddFieldAlias());
                    if (tempValue != null && !tempValue.equals(""))
                        theField.setFieldValue(tempValue);
                }
            }

            // In debug mode, prints each user and system field name with its value for this table
            // to standard output.
            if (Configuration.getInstance().isDebug()) {
                System.out.print("Log:");
                for (int n = 0; n < itemTables[i].length(); n++) {
                    System.out.println("第" + (i + 1) + "表 第 " + (n + 1) +
                                       "个表的字段名称： " +
                                       itemTables[i].get(n).getFieldName() + "=" +
                                       itemTables[i].get(n).getFieldValue());
                }
                for (int k = 0; k < itemTables[i].sysLength(); k++) {
                    System.out.println("itemTable[" + i + "].getSysField(" + k +
                                       ").getFieldName is:" +
                                       itemTables[i].getSysField(k).getFieldName() +
                                       "=" +
                                       itemTables[i].getSysField(k).getFieldValue());
                }
            }
        }

    }

}
