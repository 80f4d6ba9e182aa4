/*
 * Turns a submitted query into an HTML result table with a paging bar and a hidden form that posts
 * the same criteria again. The constructor requires three integer request parameters: the link
 * column index, the column field index and the toolkit id. Each of the three doQuery methods then
 * loads the list definition from ObjectCache, fills the query table fields from the request, the
 * session or an initial-value query, and runs the query through the UserDataManager singleton with
 * the stored connection. The doQuery methods assign listObjectPara, and the rendering methods read
 * it afterwards, so rendering only works after a query has built it. bufForm collects the hidden
 * inputs that paging and resorting post back to publishlist.jsp.
 */
package net.gartania.engine;

import java.sql.Connection;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.I_TemplatePara;
import net.gartania.engine.common.MessageObject;
import net.gartania.engine.common.Tools;
import net.gartania.engine.manager.UserDataManager;
import net.gartania.engine.node.PaginationHtmlUnit;
import net.gartania.engine.node.context.QueryListContext;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.common.RequestObject;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

public class PublishDataQuery
{
    /**查询结果中每行复选框的名称*/
    public static final String   CHK_QUERYSTRING    = "_queryString";

    /**
     * Request parameter that holds the list column index whose query string fills each row's
     * checkbox. showPagination writes it back into the hidden form so that a repost passes the
     * constructor's check again.
     */
    public static final String   SYSTEM_FIELDID     = "system_FieldId";
    /**
     * Request parameter that holds the list column index whose value goes into each row's hidden
     * ITEM_FIELDNAME input; it is written back on repost like SYSTEM_FIELDID.
     */
    public static final String   ITEM_FIELDID       = "item_FieldId";
    /**
     * Name of the hidden input in every result row that carries the value of the column chosen by
     * ITEM_FIELDID.
     */
    public static final String   ITEM_FIELDNAME     = "item_FieldName";
    public static final String   ALL_QUERY_RESULT   = "all_query_result";
    /**
     * Request parameter that holds the toolkit id. The constructor requires it, and showPagination
     * writes it back into the hidden form.
     */
    public static final String   TOOLKIT_ID         = "toolkit_id";

    private Template template  = null;   //本对象处理的查询模板(也包括组模板)

    /**
     * Connection that every doQuery method hands to the UserDataManager singleton before it runs a
     * query. It is stored as given and is never opened or closed here.
     */
    private Connection conn = null;

    /**
     * Post target of every hidden frmQuery form and of custom pagination, so paging and resorting
     * come back to the same page.
     */
    public static final String ACTION = "publishlist.jsp";

    /**
     * The constructor's request. showQueryResult reads currentPage from it and getAddFormElement
     * reads the row-right parameter values from it, even when a doQuery method was given a
     * different request.
     */
    private HttpServletRequest myRequest = null;
    /**
     * Wraps the constructor's request. It is used for the row-right limit conditions, for the
     * initial values in setQueryHiddenValues and for the temp_Id lookup in doQueryByNormal.
     */
    private RequestObject _request = null;

    /**
     * Both indexes and the toolkit id stay -1 when their parameter is absent or not an integer,
     * and -1 makes the constructor throw.
     */
    private int sysIndex = -1;
    private int itemIndex = -1;

    private int toolKitId = -1;

    /**
     * Query parameters built by the last doQuery call. They stay null until a query runs, and
     * showQueryResult, both hidden-form builders and Tools.showPagination read the current page,
     * page size and sort field from them.
     */
    private ListObjectPara listObjectPara = null;

    public PublishDataQuery(Template template, HttpServletRequest request)
    throws Exception
    {
        this.template = template;
        myRequest = request;
        _request = new RequestObject(myRequest);

        // The isInteger check comes before parseInt, so a non-numeric value such as "abc" leaves
        // the index at -1 instead of throwing NumberFormatException here.
        if(StringTools.isInteger(request.getParameter(SYSTEM_FIELDID)))
        {
            sysIndex = Integer.parseInt( request.getParameter(SYSTEM_FIELDID) );
        }
        if(StringTools.isInteger(request.getParameter(ITEM_FIELDID)))
        {
            itemIndex = Integer.parseInt( request.getParameter(ITEM_FIELDID) );
        }

        if(StringTools.isInteger(request.getParameter(TOOLKIT_ID)))
        {
            toolKitId = Integer.parseInt( request.getParameter(TOOLKIT_ID) );
        }

        // The checks run only after all three parameters are parsed. Each missing value gets its
        // own exception message, and nothing that reads a field can run on an object that failed
        // construction.
        if(sysIndex == -1)
        {
            throw new Exception("未定义查询字段对应的链接字段");
        }
        if(itemIndex == -1)
        {
            throw new Exception("未定义查询字段对应的栏目字段");
        }

        if(toolKitId == -1)
        {
            throw new Exception("未指定查询归属的发布工具箱");
        }
    }

    /**setConnection*/
    public void setConnection(Connection conn)
    {
        this.conn = conn;
    }

    /**
     * 生成行权限请求参数对应的隐藏域
     * @return String
     */
    private String getAddFormElement()
    {
        String[] arrTemp = null;
        StringBuffer buf = new StringBuffer();
        // Emits hidden inputs only for query templates whose input parameter is not blank; all
        // other templates get an empty string. Each name listed in getRowRightReqParas gets one
        // hidden input, whose value is the current request value passed through ifNull and
        // escaped, so row-right parameters survive a repost of frmQuery.
        if(template.getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_QUERY && !StringTools.isBlankStr(template.getInputParameter()))
        {
            // The split is on "\r\n" only. For example, "a\r\nb" yields two inputs named a and b,
            // while names separated by a bare "\n" stay one entry.
            arrTemp = template.getRowRightReqParas().split("\r\n");
            for (int i = 0; i < arrTemp.length; i++)
            {
                if(!StringTools.isBlankStr(arrTemp[i]))
                {
                    buf.append("<input type=\"hidden\" name=\"")
                       .append(arrTemp[i]).append("\" id=\"")
                       .append(arrTemp[i])
                       .append("\" value=\"")
                       .append(escapeHtml(StringTools.ifNull(myRequest.getParameter(arrTemp[i]))))
                       .append("\">");
                }
            }
            return buf.toString();
        }
        else
        {
            return "";
        }
    }

    /**
     * 验证链接字段的有效性
     * @throws Exception
     */
    private void validLinkedSysField(ListObject list, int index) throws Exception
    {
        // Rejects a link column index that is past the list's field count or that points to a
        // field of length 0. For example, a list with 3 fields and index 3 throws, because valid
        // positions are 0 to 2.
        if(list.length() <= index || list.get(index).length() == 0)
        {
            throw new Exception("静态发布查询部件链接字段定义错误");
        }
    }

    /**
     * 按请求中的查询字段值执行查询
     * @param request HttpServletRequest
     * @return MessageObject
     */
    public MessageObject doQueryByNormal(HttpServletRequest request)
    {
        // Runs the query with criteria taken from the submitted form fields. It loads the list
        // definition, validates both column indexes, fills the table fields through
        // setQueryTableValues, builds listObjectPara, applies row rights, queries, and renders the
        // result into the message. Any failure before rendering sets code -1 with the exception
        // message.
        int temp_Id = -1;

        I_TemplatePara para = null;

        MessageObject mo = new MessageObject();

        Template queryTemplate = template;
        TableObject[] itemTables = null;
        String currentPage = request.getParameter("currentPage");
        int pageNo = 1;
        ListObject listObject = null;
        ListResult listResult = null;
        StringBuffer bufForm = new StringBuffer();

        UserDataManager udm = UserDataManager.getInstance();
        //重新排序字段
        String otherSortField = request.getParameter("otherSortField");

        // A blank sort field is normalised to "" because isIncludeMatch calls equals on it and the
        // hidden forms write it out. A null value would break both.
        if(StringTools.isBlankStr(otherSortField))
        {
            otherSortField = "";
        }

        temp_Id = queryTemplate.getTemp_Id();

        // The cache is obtained from this template's configuration, and the list definition, table
        // objects and template lookups all go through it.
        ObjectCache cache = ObjectCache.getInstance(template.getTempConfig(), null);

        para = Tools.getTemplatePara(template, false);

        // The edit type is set to update before the list parameters are built from para.
        para.setEditType(I_TemplateConstant.ACTION_TYPE_UPDATE);
        try
        {
          listObject = cache.getListObject(queryTemplate.getTemp_Id());

          // A missing list definition is reported through the message object with code -1 and does
          // not go through the exception path.
          if(listObject == null)
          {
              mo.setCode(-1);
              mo.setMessage("该查询模板关联的查询列表对象不存在");
              return mo;
          }

          // Checks the link column index against the list definition before the query; each
          // rendered row later reads the query string at this index.
          validLinkedSysField(listObject, sysIndex);

          // Unlike the link column, the item column index is only range-checked here, not tested
          // for an empty field.
          if(itemIndex >= listObject.length())
          {
              throw new Exception("在定义的查询列表字段中未找到指定的栏目字段");
          }

          // This method takes the template id from the request's temp_Id parameter, not from
          // queryTemplate. A non-numeric value makes parseInt throw, which lands in the outer
          // catch as code -1.
          itemTables = cache.getTableObject(Integer.parseInt(_request.getParameter("temp_Id")), I_TemplateConstant.TABLE_OBJECT_TYPE_QUERY);
          // Sets each table field's value from the session or the request, and appends the
          // matching hidden inputs to bufForm for reposting.
          setQueryTableValues(request, itemTables, temp_Id, bufForm);

          // The requested page is honoured only for paged lists, and a parsed value below 1, such
          // as 0, is raised to 1. Every other case keeps page 1.
          if(StringTools.isInteger(currentPage) && listObject.getListStyle() == ListObject.LIST_STYLE_PAGE)
          {
              pageNo = Integer.parseInt(currentPage, 10);
              if(pageNo < 1)pageNo = 1;
          }

          listObjectPara = listObject.getListObjectPara(itemTables, para);
          listObjectPara.setCurrentPage(pageNo);
          listObjectPara.setOtherSortField(otherSortField);

          //设置查询权限集合
          if(!StringTools.isBlankStr(queryTemplate.getInputParameter()))
          {
              listObjectPara
              .setRowRight(Tools.getLimitCondition(queryTemplate, _request, true, temp_Id));
          }

          //获取用户分表数据的查询结果集合
          udm.setConnection(conn);

          // The context wraps this method's request argument. It is attached to listObjectPara
          // before makeQuery and receives the result afterwards, so code reading the context
          // during the query sees no result yet.
          QueryListContext context = new QueryListContext(listObject, new RequestObject(request), para);
          listObjectPara.setContext(context);
          listResult = udm.makeQuery(listObjectPara);
          context.setListResult(listResult);

          // Callers read the storage by position: index 0 is the list definition and index 1 is
          // the result set.
          Object[] obj = new Object[2];
          obj[0] = listObject; //ListObject对象
          obj[1] = listResult; //ListResult对象结果集
          mo.setStorage(obj);
          // A rendering failure is caught on its own. The code stays as it was, the storage still
          // holds the results, and only the message is left unset by this step.
          try
          {
              //显示查询结果
              mo.setMessage(showQueryResult(listObject, listResult, bufForm, udm).toString());
          }
          catch(Exception ex1){ex1.printStackTrace();}
        }
        catch (Exception ex)
        {
            // Lookup, validation, parsing and query errors all end here, with the exception text
            // as the message.
            ex.printStackTrace();
            mo.setCode(-1);
            mo.setMessage(ex.getMessage());
        }

        return mo;
    }

    /**
     * 按隐藏条件执行查询
     * @param request HttpServletRequest
     * @return MessageObject
     */
    public MessageObject doQueryWithHidCondition(HttpServletRequest request)
    {
        // Passing -1 selects this object's own template rather than one looked up by id.
        return doQueryWithHidCondition(request, -1);
    }

    public MessageObject doQueryWithHidCondition(HttpServletRequest request, int theTemp_Id)
    {
        // Runs the query with criteria that come from initial values rather than from form input.
        // When theTemp_Id is not -1, the template with that id is loaded from the cache. Field
        // values are filled by setQueryHiddenValues from the session, from a pre-query keyed by
        // add-field alias, or from defaults. The rest of the path matches doQueryByNormal.
        int temp_Id = -1;

        MessageObject mo = new MessageObject();

        I_TemplatePara para = null;

        Template queryTemplate = null;
        TableObject[] itemTables = null;
        String currentPage = request.getParameter("currentPage");
        int pageNo = 1;
        ListObject listObject = null;
        ListResult listResult = null;
        StringBuffer bufForm = new StringBuffer();

        UserDataManager udm = UserDataManager.getInstance();
        //重新排序字段
        String otherSortField = request.getParameter("otherSortField");

        if(StringTools.isBlankStr(otherSortField))
        {
            otherSortField = "";
        }

        ObjectCache cache = ObjectCache.getInstance(template.getTempConfig(), null);

        try
        {
            // -1 means this object's template; any other id is looked up in the cache.
            if(theTemp_Id == -1)
            {
                queryTemplate = template;
                temp_Id = queryTemplate.getTemp_Id();
            }
            else
            {
                temp_Id = theTemp_Id;
                queryTemplate = cache.getTemplate(new Integer(temp_Id));
            }
        }
        catch(Exception e){}

        // An exception during the lookup is swallowed above, leaving queryTemplate null, so a
        // failed lookup and a missing template both produce this message.
        if(queryTemplate == null)
        {
            mo.setCode(-1);
            mo.setMessage("模板不存在");
            return mo;
        }

        // The template parameters are always built from this object's template, even when
        // theTemp_Id selected a different query template.
        para = Tools.getTemplatePara(template, false);

        try
        {
            listObject = cache.getListObject(queryTemplate.getTemp_Id());

            if(listObject == null)
            {
                mo.setCode(-1);
                mo.setMessage("该查询处理子项未定义列表对象");
                return mo;
            }

            validLinkedSysField(listObject, sysIndex);

            if(itemIndex >= listObject.length())
            {
                throw new Exception("在定义的查询列表字段中未找到指定的栏目字段");
            }

            // The connection is set before setQueryHiddenValues, because that method may call
            // makeQueryInitValue on the same manager.
            udm.setConnection(conn);
            // The table objects come from the resolved temp_Id rather than from a request
            // parameter.
            itemTables = cache.getTableObject(temp_Id, I_TemplateConstant.TABLE_OBJECT_TYPE_QUERY);
            setQueryHiddenValues(para, request, itemTables, temp_Id, udm, bufForm);

            if(StringTools.isInteger(currentPage) && listObject.getListStyle() == ListObject.LIST_STYLE_PAGE)
            {
                pageNo = Integer.parseInt(currentPage, 10);
                if(pageNo < 1)pageNo = 1;
            }

            // The edit type is reset to update here, because setQueryHiddenValues switches para to
            // add mode when it runs the initial-value query.
            para.setEditType(I_TemplateConstant.ACTION_TYPE_UPDATE);
            listObjectPara = listObject.getListObjectPara(itemTables, para);
            listObjectPara.setCurrentPage(pageNo);
            listObjectPara.setOtherSortField(otherSortField);

            //设置查询权限集合
            if(!StringTools.isBlankStr(queryTemplate.getInputParameter()))
            {
                listObjectPara
                .setRowRight(Tools.getLimitCondition(queryTemplate, _request, true, temp_Id));
            }

            //获取用户分表数据的查询结果集合
            QueryListContext context = new QueryListContext(listObject, new RequestObject(request), para);
            listObjectPara.setContext(context);
            listResult = udm.makeQuery(listObjectPara);
            context.setListResult(listResult);

            Object[] obj = new Object[2];
            obj[0] = listObject; //ListObject对象
            obj[1] = listResult; //ListResult对象结果集
            mo.setStorage(obj);
            try
            {
                //显示查询结果
                mo.setMessage(showQueryResult(listObject, listResult, bufForm, udm).toString());
            }
            catch(Exception ex1){ex1.printStackTrace();}
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            mo.setCode(-1);
            mo.setMessage(ex.getMessage());
        }

        return mo;
    }

    /**
     * 执行一个没有查询字段的查询
     * @param request HttpServletRequest
     * @return MessageObject
     */
    public MessageObject doQueryWithNoField(HttpServletRequest request)
    {
        return doQueryWithNoField(request, -1);
    }

    public MessageObject doQueryWithNoField(HttpServletRequest request, int theTemp_Id)
    {
        // Runs the list query with no criteria fields. The list parameters are built with null
        // table objects, so bufForm holds only the ids that showPagination adds. Template
        // resolution, validation and rendering follow doQueryWithHidCondition.
        int temp_Id = -1;

        I_TemplatePara para = null;

        MessageObject mo = new MessageObject();

        Template queryTemplate = null;
        String currentPage = request.getParameter("currentPage");
        int pageNo = 1;
        ListObject listObject = null;
        ListResult listResult = null;
        StringBuffer bufForm = new StringBuffer();

        UserDataManager udm = UserDataManager.getInstance();
        //重新排序字段
        String otherSortField = request.getParameter("otherSortField");

        if(StringTools.isBlankStr(otherSortField))
        {
            otherSortField = "";
        }

        ObjectCache cache = ObjectCache.getInstance(template.getTempConfig(), null);

        try
        {
            if(theTemp_Id == -1)
            {
                queryTemplate = template;
                temp_Id = queryTemplate.getTemp_Id();
            }
            else
            {
                temp_Id = theTemp_Id;
                queryTemplate = cache.getTemplate(new Integer(temp_Id));
            }
        }
        catch(Exception e){}

        if(queryTemplate == null)
        {
            mo.setCode(-1);
            mo.setMessage("模板不存在");
            return mo;
        }

        try
        {
            // The connection is set first, even though the list lookup that follows does not use
            // it.
            udm.setConnection(conn);
            listObject = cache.getListObject(queryTemplate.getTemp_Id());

            if(listObject == null)
            {
                mo.setCode(-1);
                mo.setMessage("该查询处理子项未定义列表对象");
                return mo;
            }

            validLinkedSysField(listObject, sysIndex);

            if(itemIndex >= listObject.length())
            {
                throw new Exception("在定义的查询列表字段中未找到指定的栏目字段");
            }

            // para is built from this object's template regardless of theTemp_Id.
            para = Tools.getTemplatePara(template, false);

            if(StringTools.isInteger(currentPage) && listObject.getListStyle() == ListObject.LIST_STYLE_PAGE)
            {
                pageNo = Integer.parseInt(currentPage, 10);
                if(pageNo < 1)pageNo = 1;
            }

            para.setEditType(I_TemplateConstant.ACTION_TYPE_UPDATE);
            // Null table objects mean no per-field criteria take part in this query.
            listObjectPara = listObject.getListObjectPara(null, para);
            listObjectPara.setCurrentPage(pageNo);
            listObjectPara.setOtherSortField(otherSortField);

            //设置查询权限集合
            if(!StringTools.isBlankStr(queryTemplate.getInputParameter()))
            {
                listObjectPara
                .setRowRight(Tools.getLimitCondition(queryTemplate, _request, true, temp_Id));
            }

            //获取用户分表数据的查询结果集合
            QueryListContext context = new QueryListContext(listObject, new RequestObject(request), para);
            listObjectPara.setContext(context);
            listResult = udm.makeQuery(listObjectPara);
            context.setListResult(listResult);

            Object[] obj = new Object[2];
            obj[0] = listObject; //ListObject对象
            obj[1] = listResult; //ListResult对象结果集
            mo.setStorage(obj);
            try
            {
                //显示查询结果
                mo.setMessage(showQueryResult(listObject, listResult, bufForm, udm).toString());
            }
            catch(Exception ex1){ex1.printStackTrace();}
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            mo.setCode(-1);
            mo.setMessage(ex.getMessage());
        }

        return mo;
    }

    /**
     * 设置查询字段所对应的字段
     * @param request HttpServletRequest
     * @throws Exception
     */
    private void setQueryTableValues(HttpServletRequest request, TableObject[] itemTables, int temp_Id, StringBuffer bufForm)
    throws Exception
    {
        // Walks each table object twice: first the regular fields, then the system fields. Each
        // field is matched to a template field by form control name, and fields without a template
        // match are left untouched. A matched field takes a non-blank session value first, then
        // the request value (or its "_code" variant for code items), then the field default when
        // that value is empty.
        TableField theField = null;//被查询的字段
        TemplateField tField = null;//本次执行查询时模板字段对象
        String[] arrTempValue = null;
        String tempValue = "";

        Template queryTemplate = template;

        // When debug is on, every table's field names and values are printed to standard output
        // after they are set.
        boolean debug = Configuration.getInstance()
                                     .isDebug();

        if(queryTemplate == null)
        {
            throw new Exception("模板不存在");
        }

        //查询模板定制字段
        if(itemTables != null)
        {
            for(int i = 0; i < itemTables.length; i++)
            {
                for(int j = 0; j < itemTables[i].length(); j++)
                {
                    theField = itemTables[i].get(j);

                    tField = queryTemplate.getFieldByName(theField.getFormCtrlName());
                    //构造查询条件
                    if(tField != null)
                    {
                    	//如果可以从session中获取，需要设置查询对象字段的值
                    	if(tField.isGetValueFromSession())
                    	{
                        	// A non-blank session value wins and skips the hidden input, so it is
                        	// never posted back; each request reads it from the session again.
                        	tempValue = StringTools.getSessionValue(request, tField.getAddFieldAlias());
                        	if(!StringTools.isBlankStr(tempValue))
                        	{
                                theField.setFieldValue(tempValue);
                                continue;
                        	}
                    	}
                        tempValue = request.getParameter(theField.getFormCtrlName());

                        // This branch is entered when the plain parameter exists, or when a code
                        // item has a "_code" parameter. For example, for code item dept with only
                        // dept_code=12 submitted, the value becomes "12" and the hidden input is
                        // named dept_code.
                        if(tempValue != null || (theField.isCodeItem() && request.getParameter(theField.getFormCtrlName() + "_code") != null))
                        {
                            if(theField.isCodeItem() && request
                                                        .getParameter(theField.getFormCtrlName() +
                                                                      "_code") !=
                               null)
                            {
                                tempValue = request.getParameter(theField.getFormCtrlName() + "_code");
                            }
                            // Both a missing value and an empty submitted value fall back to the
                            // field's default.
                            if(tempValue == null || tempValue.equals(""))
                            {
                            	tempValue = theField.getDefaultValue();
                            }
                            theField.setFieldValue(tempValue);
                            if(bufForm != null)
                            {
                                // Code items get the "_code" suffix on their hidden input, so a
                                // repost takes the "_code" branch above and yields the same value.
                                bufForm.append("<input type=\"hidden\" name=\"" +
                                               theField.getFormCtrlName() +
                                               (theField.isCodeItem() ? "_code" : "") +
                                               "\" value=\"" + escapeHtml(tempValue) +
                                               "\">");
                            }
                        } else {
                            // Under the Servlet API both getParameter and getParameterValues
                            // return null for an absent parameter, so an absent regular field ends
                            // up with an empty value.
                            arrTempValue = request.getParameterValues(theField.getFormCtrlName());
                            if(arrTempValue == null)
                            {
                                theField.setFieldValue("");
                            }
                        }
                    }
                }//第itemTables[i]表第 j个字段
                // System fields follow the same rules, except that there is no clearing branch, so
                // an absent system field keeps whatever value it already had.
                for(int j = 0; j < itemTables[i].sysLength(); j++)
                {
                    theField = itemTables[i].getSysField(j);

                    tField = queryTemplate.getFieldByName(theField.getFormCtrlName());
                    //构造查询条件
                    if(tField != null)
                    {
                    	//如果可以从session中获取，需要设置查询对象字段的值
                    	if(tField.isGetValueFromSession())
                    	{
                        	tempValue = StringTools.getSessionValue(request, tField.getAddFieldAlias());
                        	if(!StringTools.isBlankStr(tempValue))
                        	{
                                theField.setFieldValue(tempValue);
                                continue;
                        	}
                    	}
                        tempValue = request.getParameter(theField.getFormCtrlName());
                        if(tempValue != null || (theField.isCodeItem() && request.getParameter(theField.getFormCtrlName() + "_code") != null))
                        {
                            if(theField.isCodeItem() && request
                                                        .getParameter(theField.getFormCtrlName() +
                                                                      "_code") !=
                               null)
                            {
                                tempValue = request.getParameter(theField.getFormCtrlName() + "_code");
                            }

                            if(tempValue == null || tempValue.equals(""))
                            {
                                tempValue = theField.getDefaultValue();
                            }
                            theField.setFieldValue(tempValue);
                            if(bufForm != null)
                            {
                                bufForm.append("<input type=\"hidden\" name=\"" +
                                               theField.getFormCtrlName() +
                                               (theField.isCodeItem() ? "_code" : "") +
                                               "\" value=\"" + escapeHtml(tempValue) +
                                               "\">");
                            }
                        }
                    }
                }//第itemTables[i]表第 j个字段
                if(debug)
                {
                    System.out.print("Log: ");
                    for(int n = 0; n < itemTables[i].length(); n++)
                    {
                        System.out.println("第" + (i + 1) + "表" +
                                           " 第 " + (n + 1) +
                                           "个表的字段名称： " +
                                           itemTables[i].get(n).getFieldName() +
                                           "=" +
                                           itemTables[i].get(n).getFieldValue());
                    }
                    for(int k = 0; k < itemTables[i].sysLength(); k++)
                    {
                        System.out.println("itemTable[" + i +
                                           "].getSysField(" + k + ").getFieldName is:" +
                                           itemTables[i].getSysField(k)
                                           .getFieldName() + "=" +
                                           itemTables[i].getSysField(k)
                                           .getFieldValue());
                    }
                }
            }//第itemTables[i]表
        }
    }
    /**
     * 设置查询隐藏域字段所对应的字段
     * @param para I_TemplatePara
     * @param request HttpServletRequest
     * @param temp_Id int
     * @param udm UserDataManager
     * @param bufForm StringBuffer
     * @throws Exception
     */
    private void setQueryHiddenValues(I_TemplatePara para, HttpServletRequest request, TableObject[] itemTables,
                                      int temp_Id, UserDataManager udm, StringBuffer bufForm)
    throws Exception
    {
        // Fills the table fields from initial values instead of form input. If para carries a
        // query string, makeQueryInitValue runs in add mode and returns a map keyed by add-field
        // alias, and Tools.getInitResultNotFromField then merges request-derived entries into that
        // map. Each field takes its value from the session (regular fields only), from the map
        // entry for its alias, or from its default, and a hidden input is written for every field
        // not taken from the session.
        TableField theField = null;//被查询的字段
        TemplateField tField = null;//当前操作的模板字段
        String tempValue = "";
        String keyValue = "";
        Hashtable result = null;
        String queryString = para.getQueryString();

        boolean debug = Configuration.getInstance()
                                     .isDebug();

        // The check goes through para rather than the template field, so it reflects what
        // Tools.getTemplatePara found.
        if(!para.isExistTemplate())
        {
            throw new Exception("模板不存在");
        }

        // request中查询表模板定正字段的初始值
        if(itemTables != null)
        {
            // The map starts empty, so without a query string, lookups simply miss and each field
            // falls back to its default.
            result = new Hashtable();

            if(queryString != null && queryString.trim().length() > 0)
            {
                // The initial-value query runs in add mode, and the caller resets para to update
                // afterwards.
                para.setEditType(I_TemplateConstant.ACTION_TYPE_ADD);
                para.setQueryString(queryString);
                result = udm.makeQueryInitValue(
                         para, "");
            }
            Tools.getInitResultNotFromField(template, _request, result);

            for(int i = 0; i < itemTables.length; i++)
            {
                for(int j = 0; j < itemTables[i].length(); j++)
                {
                    theField = itemTables[i].get(j);

                    tField = template.getFieldByName(theField.getFormCtrlName());
                    //如果可以从session中获取，需要设置查询对象字段的值
                    if(tField != null && tField.isGetValueFromSession() && 
                    		!StringTools.isBlankStr(tempValue = StringTools.getSessionValue(request, tField.getAddFieldAlias())))
                    {
                        theField.setFieldValue(tempValue);
                    }
                    else
                    {
                    	keyValue = getAddFieldAlias(template, theField.getFormCtrlName());
                    	// The short-circuit order gives the default when there is no alias, no map
                    	// entry, or an empty entry. For example, with alias user_name and a map
                    	// holding user_name=abc the value is "abc", and with no such key it is the
                    	// default.
                    	if(keyValue == null || keyValue.trim().equals("") || (tempValue = (String)result.get(keyValue)) == null || tempValue.equals(""))
                    	{
                    		tempValue = theField.getDefaultValue();
                    	}
                        theField.setFieldValue(tempValue);
                        if(bufForm != null)
                        {
                            bufForm.append("<input type=\"hidden\" name=\"" +
                                           theField.getFormCtrlName() +
                                           (theField.isCodeItem() ? "_code" : "") +
                                           "\" value=\"" + escapeHtml(tempValue) + "\">");
                        }
                    }
                } //第itemTables[i]表第 j个字段
                // System fields skip the session check and go straight to the alias map or the
                // default.
                for(int j = 0; j < itemTables[i].sysLength(); j++)
                {
                    theField = itemTables[i].getSysField(j);
                    keyValue = getAddFieldAlias(template, theField.getFormCtrlName());
                	if(keyValue == null || keyValue.trim().equals("") || (tempValue = (String)result.get(keyValue)) == null || tempValue.equals(""))
                	{
                		tempValue = theField.getDefaultValue();
                	}
                    theField.setFieldValue(tempValue);
                    if(bufForm != null)
                    {
                        bufForm.append("<input type=\"hidden\" name=\"" +
                                       theField.getFormCtrlName() +
                                       (theField.isCodeItem() ? "_code" : "") +
                                       "\" value=\"" + escapeHtml(tempValue) + "\">");
                    }
                }

                if(debug)
                {
                    System.out.print("Log:");
                    for(int n = 0; n < itemTables[i].length(); n++)
                    {
                        System.out.println("第" + (i + 1) + "表" +
                                           " 第 " + (n + 1) +
                                           "个表的字段名称： " +
                                           itemTables[i].get(n).getFieldName() +
                                           "=" +
                                           itemTables[i].get(n).getFieldValue());
                    }

                    for(int k = 0; k < itemTables[i].sysLength(); k++)
                    {
                        System.out.println("itemTable[" + i +
                                           "].getSysField(" + k + ").getFieldName is:" +
                                           itemTables[i].getSysField(k)
                                           .getFieldName() + "=" +
                                           itemTables[i].getSysField(k)
                                           .getFieldValue());
                    }
                }
            }
        }
    }

    /**
     * 显示查询结果
     * @param listObject ListObject
     * @param listResult ListResult
     * @param bufForm StringBuffer
     * @param udm UserDataManager
     * @throws Exception
     */
    private StringBuffer showQueryResult(ListObject listObject, ListResult listResult, StringBuffer bufForm, UserDataManager udm)
    throws Exception
    {
    	// Builds the whole result markup: an optional title, a header row with sort links, one row
    	// per result, the paging area, a selectAll script and the list's attached HTML. The page
    	// number is recomputed from the constructor's request with the same rules as the doQuery
    	// methods, and it is used for sequence numbers and the pager.
    	String currentPage = myRequest.getParameter("currentPage");
        int fieldTdColumn = 0;
        int pageNo = 1;
        StringBuffer content = new StringBuffer();
        int sortMethod = -1;
        String selectedRow = "";
        boolean isIncludeForm = false;
        boolean isNeedSelectedRow = false;
        int formControl = 0;
        // Text inputs get consecutive tabIndex values starting at 10, across all rows, so the Tab
        // key moves through them in row order.
        int tabIndex = 10;
        StringBuffer scriptBuf = null;

        if(StringTools.isInteger(currentPage) && listObject.getListStyle() == ListObject.LIST_STYLE_PAGE)
        {
            pageNo = Integer.parseInt(currentPage, 10);
            if(pageNo < 1)pageNo = 1;
        }

        //创建列表表格头
        content.append("<table id=\"tabOuter\" width=\"100%\" height=\"20\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\r\n");
        if(listObject.isShowMainTitle())
        {
            content.append("  <tr>\r\n");
            content.append("    <td align=\"center\" height=\"25\" class=\"queryTitle\">").append(listObject.getListName()).append("</td>\r\n");
            content.append("  </tr>\r\n");
        }
        content.append("<tr>\r\n");
        content.append("<td>\r\n");
        // With a null result, only the outer table, the paging area and the script are written.
        if(listResult != null) //查询器查询的结果不为空
        {
            //创建列表表格头
            content.append("<table id=\"queryTab\" class=\"queryTab\" width=\"100%\" cellpadding=\"4\" cellspacing=\"1\" border=\"0\">\r\n");
            content.append("<tr class=\"rsTitle\"><td noWrap align=\"center\" width=\"32\">");
            // The header checkbox toggles every row checkbox named CHK_QUERYSTRING through the
            // selectAll script emitted at the end.
            if(listObject.isShowColumnTitle())content.append("<input type=\"checkbox\" title=\"全选\"")
                                                     .append(" onclick=\"selectAll(document.all['")
                                                     .append(CHK_QUERYSTRING).append("'], this.checked)\">");
            content.append("</td>\r\n");

            // The header loop runs only when column titles are shown. When they are hidden,
            // isIncludeForm and isNeedSelectedRow stay false, so neither the form nor the
            // row-click handler is emitted.
            for(int j = 0; listObject.isShowColumnTitle() && j < listObject.length(); j++)
            {
                sortMethod = -1;
                //若非自动排序字段,对字段是否定义了排序方法进行判断
                formControl = listObject.get(j).getFormControl();
                // Form control code 99 switches on both the surrounding form and the row-selection
                // handler.
                if(!isIncludeForm && formControl > 0 && formControl == 99)
                {
                    isIncludeForm = true;
                }

                if(!isNeedSelectedRow && formControl == 99)
                {
                    isNeedSelectedRow = true;
                }

                // Hidden-control columns get no header cell, matching the body, where they get no
                // cell either.
                if(formControl != I_TemplateConstant.QUERY_CONTROL_TYPE_HIDDEN)
                {
                    if(formControl != I_TemplateConstant.QUERY_CONTROL_TYPE_CHECKBOX && formControl != I_TemplateConstant.QUERY_CONTROL_TYPE_RADIO)
                    {
                        content.append("<td").append(listObject.get(j).getWidthAttribute()).append(" noWrap align=\"center\"");
                    }
                    else //若这个字段是单选框/多选框，不执行排序操作
                    {
                        // -2 marks checkbox and radio columns as unsortable, so they get neither a
                        // sort link nor an icon.
                        sortMethod = -2;
                        content.append("<td").append(listObject.get(j).getWidthAttribute()).append(" noWrap align=\"center\"");
                    }

                    // A sort link is offered only for aliases that contain a dot, such as t.name.
                    if(listObject.get(j).getFieldAlias().indexOf(".") != -1 && sortMethod != -2)
                    {
                        //判断本次重新排序的结果是否为当前点击的栏目
                        if(isIncludeMatch(listObjectPara.getOtherSortField(), listObject.get(j).getFieldAlias()))
                        {
                            //本栏目作过排序，再次点击进行反向排序
                            if(listObjectPara.getOtherSortField().toLowerCase().endsWith(" desc"))
                            {
                                sortMethod = 1;
                                content.append(" style=\"cursor:pointer\" onclick=\"reSort('").append(listObject.get(j).getFieldAlias()).append("')\"");
                            } else
                            {
                                sortMethod = 0;
                                content.append(" style=\"cursor:pointer\" onclick=\"reSort('").append(listObject.get(j).getFieldAlias()).append("', 1)\"");
                            }
                        } else
                        {
                            content.append(" style=\"cursor:pointer\" onclick=\"reSort('").append(listObject.get(j).getFieldAlias()).append("')\"");
                        }
                    }
                    // doWithCheckBox supplies the ">" that closes this opening td tag, followed by
                    // the header text.
                    content.append(doWithCheckBox(listObject.get(j), j));

                    if(sortMethod >= 0)
                    {
                        //本栏目可以排序
                        content.append("<img src=\"simg/sort").append(sortMethod).append(".gif\">");
                    }
                    content.append("</td>");
                }
            }
            content.append("</tr>\r\n");

            //设置ROW备选状态的处理响应事件
            if(listObject.length() > 10 || isNeedSelectedRow)
            {
                selectedRow = " style=\"cursor:default\" onclick=\"setSelectedRow(this)\"";
            }

            if(isIncludeForm)
            {
                content.append("<form method=\"post\" name=\"frmSubmit\">");
            }

            for(int i = 0; i < listResult.length(); i++)
            {
                // (i + 1) % 2 gives class rs1 to the first row and rs0 to the second, alternating
                // from there.
                content.append("<tr").append(selectedRow).append(" class=\"rs").append((i + 1) % 2).append("\">");
                // The row checkbox carries the query string of the link column, and the hidden
                // ITEM_FIELDNAME input carries the value of the item column.
                content.append("<td noWrap width=20><input type=\"checkbox\" name=\"")
                       .append(CHK_QUERYSTRING).append("\" id=\"")
                       .append(CHK_QUERYSTRING).append("\" value=\"")
                       .append(StringTools.toHtmlElementValue(listResult.get(i).get(sysIndex).getQueryString())).append("\">")
                       .append("<input type=\"hidden\" name=\"")
                       .append(ITEM_FIELDNAME).append("\" id=\"")
                       .append(ITEM_FIELDNAME).append("\" value=\"")
                       .append(StringTools.toHtmlElementValue(String.valueOf(listResult.get(i).get(itemIndex).getListFieldValue()))).append("\">");

                //显示序号
                if(listObject.getShowSequence() == 1)
                {
                    // The sequence number continues across pages. For example, on page 3 with page
                    // size 20, the first row shows 1 + 20 × 2 = 41.
                    content.append(i + 1 +
                                   listObjectPara.getPageSize() * (pageNo - 1));
                    fieldTdColumn ++;
                }

                content.append("</td>");

                for(int j = 0; j < listResult.get(i).length(); j++)
                {
                    formControl = listResult.get(i).get(j).getFormControl();
                    // Positive codes other than 99 render an input control; 0, negative codes and
                    // 99 render the linked cell text instead.
                    if(formControl > 0 && formControl != 99)
                    {
                        if(formControl != I_TemplateConstant.QUERY_CONTROL_TYPE_HIDDEN)
                        {
                            fieldTdColumn ++;
                            content.append("<td>");
                        }
                        content.append(getFormControlType(formControl));
                        // Each input gets id q_id_j in every row, which lets the header checkbox
                        // from doWithCheckBox toggle a whole column. The name replaces dots and
                        // adds the index; for example, alias t.name in column 2 becomes t_name_2.
                        content.append(" id=\"q_id_"+j+"\" name=\"" + listObject.get(j).getFieldAlias().replace('.', '_') +
                                       "_"+j+"\" value=\"" + StringTools.toHtmlElementValue(String.valueOf(listResult.get(i).get(j).getListFieldValue())) + "\"");
                        if(formControl == I_TemplateConstant.QUERY_CONTROL_TYPE_TEXT)
                        {
                            //文本框增加tabIndex属性，以实现tab键的跳转顺序
                            content.append(" tabIndex=\""+(tabIndex++)+"\"");
                        }
                        content.append(">");
                        if(formControl != I_TemplateConstant.QUERY_CONTROL_TYPE_HIDDEN)
                        {
                            content.append("</td>");
                        }
                        if(scriptBuf != null && i == 0 && scriptBuf.indexOf(listResult.get(i).get(j).getListFieldName()) == -1)
                        {
                        	if(scriptBuf.length() > 0) scriptBuf.append(",");
                        	scriptBuf.append("\"").append(listObject.get(j).getFieldAlias()).append("\":\"q_id_").append(j).append("\"");
                        }
                    } else {
                        if(scriptBuf != null && i == 0 && scriptBuf.indexOf(listResult.get(i).get(j).getListFieldName()) == -1)
                        {
                        	if(scriptBuf.length() > 0) scriptBuf.append(",");
                        	scriptBuf.append("\"").append(listObject.get(j).getFieldAlias()).append("\":\"").append(fieldTdColumn++).append("\"");
                        }
                        // Plain cells show getLinkInfo(false) and add noWrap when the field's
                        // noWrap flag is 1.
                        content.append("<td").append(listResult.get(i).get(j).getNoWrap() == 1 ? " noWrap" : "").append(">")
                            .append(listResult.get(i).get(j).getLinkInfo(false)).append("</td>");
                    }
                }
                content.append("</tr>\r\n");
            }
            if(isIncludeForm)
            {
                content.append("</form>");
            }
            content.append("</table>\r\n");
        }

        content.append("   </td>\r\n");
        content.append("</tr>\r\n");
        //显示分页条
        showPagination(listObject, listResult, content, bufForm, pageNo);
        content.append("</table>\r\n");

        //创建客户脚本
        content.append("\r\n<script language=\"JavaScript\">\r\n<!--");
        // The generated selectAll handles three cases: a null target does nothing, a single
        // checkbox (which has no length) is set directly, and a collection is looped over.
        content.append("\r\nfunction selectAll(checkbox, checked)\r\n{\r\n");
        content.append("    if(checkbox==null) return;\r\n");
        content.append("    var checkCount=checkbox.length;\r\n");
        content.append("    if(checkbox!=null && checkCount==null)\r\n");
        content.append("    {\r\n        checkbox.checked = checked;\r\n    }\r\n");
        content.append("    else\r\n    {\r\n        for(i=0; i<checkCount; i++) checkbox[i].checked = checked;\r\n    }\r\n}");
        content.append("//-->\r\n</script>\r\n");
        //附加的HTML
        content.append(listObject.getAttachHtml());
        return content;
    }
    private String doWithCheckBox(ListField field, int index)
    {
    	// Returns the ">" that closes the header cell's opening tag, followed by the header text.
    	// For a checkbox column whose header contains "#####", the first occurrence is replaced by
    	// a checkbox that toggles column index. For example, "Pick#####" at index 3 yields
    	// ">Pick<input … q_id_3 …>", and a header that is exactly "#####" also gets width 25.
    	String prefix = ">";
        if(field.getFormControl() == I_TemplateConstant.QUERY_CONTROL_TYPE_CHECKBOX &&
                field.getListItemName().indexOf("#####") != -1) //若是多选框字段
        {
            if(field.getListItemName().equals("#####"))
            {
                prefix = " width=\"25\">";
            }
            return prefix + field.getListItemName().replaceFirst("#####", "<input type=\"checkbox\" onclick=\"selectAll(document.all['q_id_"+index+"'], this.checked)\">");
        } else {
            return prefix + field.getListItemName();
        }
    }
    /**
     * 生成直接分页方式使用的隐藏表单
     * @param listObject ListObject
     * @param listResult ListResult
     * @param content StringBuffer
     * @param pageNo int
     */
    private void showDirectPagination(ListObject listObject, ListResult listResult, StringBuffer content, StringBuffer bufForm, int pageNo)
    {
        //创建隐藏表单
        content.append("<form name=\"frmQuery\" style=\"display:none\" method=\"post\" action=\"").append(ACTION).append("\"").append(">\r\n");

        content.append(bufForm.toString())
               .append(getAddFormElement());

        content.append("<input type=\"hidden\" name=\"temp_Id\" value=\"")
               .append(listObject.getTemp_Id()).append("\">\r\n");
        content.append("<input type=\"hidden\" name=\"otherSortField\" value=\"")
               .append(escapeHtml(listObjectPara.getOtherSortField())).append("\">\r\n");
        content.append("</form>\r\n");
    }
    /**
     * 显示分页条
     * @param listObject ListObject
     * @param listResult ListResult
     * @param content StringBuffer
     * @param pageNo int
     */
    private void showPagination(ListObject listObject, ListResult listResult, StringBuffer content, StringBuffer bufForm, int pageNo)
    {
        // The two column indexes and the toolkit id are always added first, so every repost of
        // frmQuery satisfies the constructor.
        bufForm.append("<input type=\"hidden\" name=\"").append(SYSTEM_FIELDID).append("\" value=\"").append(sysIndex).append("\">\r\n");
        bufForm.append("<input type=\"hidden\" name=\"").append(ITEM_FIELDID).append("\" value=\"").append(itemIndex).append("\">");
        bufForm.append("<input type=\"hidden\" name=\"").append(TOOLKIT_ID).append("\" value=\"").append(toolKitId).append("\">");

        // Paged lists with link buttons get the built-in pager when the pagination id is 0 or
        // less, and a cached custom unit otherwise. Direct lists get the hidden form only, and any
        // other combination writes no form at all.
        if(listObject.getListStyle() == ListObject.LIST_STYLE_PAGE
         && listObject.getLinkButtonStyle() == ListObject.LIST_LINK)
        {
            if(listObject.getPaginationId() <= 0){
                _showPagination(listObject, listResult, content, bufForm, pageNo);
            } else {
                ObjectCache cache = ObjectCache.getInstance(template.getTempConfig(), null);
                PaginationHtmlUnit phu = (PaginationHtmlUnit)cache.getHtmlUnit(listObject.getPaginationId());

                content.append("  <tr>\r\n");
                content.append("    <td>\r\n");

                // A missing custom unit, or one whose state is 0, is reported inline in red
                // instead of rendering a pager.
                if(phu == null) {
                    content.append("<font color=\"red\">ERROR: 定制的分页样式不存在</font>");
                } else if(phu.getState()==0) {
                    content.append("<font color=\"red\">ERROR: 定制的分页样式[<b>").append(phu.getUnitName()).append("</b>]未编译</font>");
                } else {
                    // For a custom pager, the row-right inputs and temp_Id are added to bufForm,
                    // and the whole buffer becomes the hidden form content passed to
                    // Tools.showPagination.
                    bufForm.append(getAddFormElement())
                           .append("<input type=\"hidden\" name=\"temp_Id\" value=\""+listObject.getTemp_Id()+"\">\r\n");
                    content.append(Tools.showPagination(listResult, listObjectPara,
                                             phu, "frmQuery", ACTION, bufForm.toString()));
                }

                content.append("    </td>\r\n");
                content.append("  </tr>\r\n");
            }
        } else if(listObject.getListStyle() == ListObject.LIST_STYLE_DIRECT)
        {
            showDirectPagination(listObject, listResult, content, bufForm, pageNo);
        }
    }
    private void _showPagination(ListObject listObject, ListResult listResult, StringBuffer content, StringBuffer bufForm, int pageNo)
    {
        //创建隐藏表单
        content.append("<form name=\"frmQuery\" style=\"display:none\" method=\"post\" action=\"").append(ACTION).append("\"").append(">\r\n");
        content.append("<input type=\"hidden\" name=\"totalPage\" value=\"")
               .append(listResult.getTotalPage()).append("\">\r\n");
        content.append(bufForm.toString())
               .append(getAddFormElement());
        content.append("<input type=\"hidden\" name=\"temp_Id\" value=\"")
               .append(listObject.getTemp_Id()).append("\">\r\n");
        content.append("<input type=\"hidden\" name=\"currentPage\" value=\"")
               .append(pageNo).append("\">\r\n");
        content.append("<input type=\"hidden\" name=\"otherSortField\" value=\"")
               .append(escapeHtml(listObjectPara.getOtherSortField())).append("\">\r\n");
        content.append("</form>\r\n");
        content.append("  <tr>\r\n");
        content.append("    <td>\r\n");
        content.append("     <table width=\"100%\" height=\"20\" border=\"0\" cellpadding=\"1\" cellspacing=\"1\">\r\n");
        content.append("       <tr class=\"rs2\">\r\n");
        content.append("        <td height=\"20\" valign=\"bottom\">\r\n");
        content.append("           第&nbsp;").append(listResult.getCurrentPage()).append("&nbsp;页&nbsp;/&nbsp;共&nbsp;").append(listResult.getTotalPage()).append("&nbsp;页\r\n");
        content.append("        </td>\r\n");
        content.append("        <td width=\"52\" valign=\"bottom\">");
        // First and previous are plain text when pageNo is 1 or less, and next and last are plain
        // text when pageNo has reached the total. For example, with 5 pages on page 5, only first
        // and previous are links.
        if(pageNo <= 1) content.append("首&nbsp;页");
        else content.append("<a href=\"javascript:calculateGoPage(1);\">首&nbsp;页</a>");
        content.append("</td>");
        content.append("<td width=\"52\" valign=\"bottom\">");
        if(pageNo <= 1) content.append("上一页");
        else content.append("<a href=\"javascript:calculatePrevPage(").append(listResult.getCurrentPage()).append(");\">上一页</a>");
        content.append("</td>");
        content.append("<td width=\"52\" valign=\"bottom\">");
        if(pageNo >= listResult.getTotalPage()) content.append("下一页");
        else content.append("<a href=\"javascript:calculateNextPage(").append(listResult.getCurrentPage()).append(");\">下一页</a>");
        content.append("</td>");
        content.append("<td width=\"52\" valign=\"bottom\">");
        if(pageNo >= listResult.getTotalPage()) content.append("末&nbsp;页");
        else content.append("<a href=\"javascript:calculateGoPage(").append(listResult.getTotalPage()).append(");\">末&nbsp;页</a>");
        content.append("</td>");
        content.append("<td valign=\"bottom\">至<select onchange=\"javascript:calculateGoPage(this.options[this.selectedIndex].value);\">");
        // The jump list offers pages 1 through the total and preselects the current one. A total
        // of 0 produces an empty list.
        for(int i = 1; i <= listResult.getTotalPage(); i++)
        {
            content.append("     <option  value=\"").append(i).append("\"").append( (pageNo == i ? " selected" : "")).append(">").append(i).append("</option>\r\n");
        }
        content.append("</select>页</td>");
        content.append("      </tr>");
        content.append("    </table>");
        content.append("   </td>");
        content.append("  </tr>\r\n");
    }
    /**
     * 获取表单控件字段所对应的字段的英文名称
     * @param theTemplate Template
     * @param formCtrlName String
     * @return String
     */
    private String getAddFieldAlias(Template theTemplate,  String formCtrlName)
    {
    	// Returns null both for an unknown form control and for a blank alias, and callers treat
    	// either case as "use the default value".
    	TemplateField tField = theTemplate.getFieldByName(formCtrlName);
    	if(tField == null)
    	{
        	return null;
    	}
    	else if(tField.getAddFieldAlias() == null || tField.getAddFieldAlias().trim().length() == 0)
    	{
    		return null;
    	}
    	else
    	{
    		return tField.getAddFieldAlias();
    	}
    }
    /**
     *获取表单控件时根据列中的format值返回不同的控件类型，如：规定type=1时为radio，type=2时为checkbox等
     * @param type int
     * @return String
     */
    private String getFormControlType(int type)
    {
        // Maps the four query control codes to opening input tags. Any other code returns null.
        String typeStr = null;

        switch(type)
        {
         case I_TemplateConstant.QUERY_CONTROL_TYPE_RADIO:
             typeStr = "<input class=\"rd\" type=\"radio\"";
             break;
         case I_TemplateConstant.QUERY_CONTROL_TYPE_CHECKBOX:
             typeStr = "<input class=\"ck\" type=\"checkbox\"";
             break;
         case I_TemplateConstant.QUERY_CONTROL_TYPE_TEXT:
             typeStr = "<input type=\"text\" class=\"ip\"";
             break;
         case I_TemplateConstant.QUERY_CONTROL_TYPE_HIDDEN:
             typeStr = "<input type=\"hidden\"";
             break;
         default:
             break;
        }

        return typeStr;
    }
    /**
     * 判断重新排序字段里是否包含字段名
     * @param sortFields String
     * @param fieldAlias String
     * @return boolean
     */
    private boolean isIncludeMatch(String sortFields, String fieldAlias)
    {
        // Matches only when the sort string starts with the alias and the alias ends exactly at
        // the first space or at the end of the string. For example, "t.name desc" matches t.name
        // but not t.nam, because 5 ≠ 6.
        int len, index;

        // An empty sort string never matches. A null one would throw here, which is why the
        // doQuery methods normalise it to "".
        if(sortFields.equals(""))
        {
            return false;
        }

        len = fieldAlias.length(); //获取本次请求的栏目的长度

        index = sortFields.indexOf(" ");

        if(index == -1)index = sortFields.length();

        if(sortFields.startsWith(fieldAlias))
        {
            return (len == index ? true : false);
        } else {
            return false;
        }
    }
    /**
     * 转义写入HTML属性值中的特殊字符
     * @param value String
     * @return String
     */
    private static String escapeHtml(String value)
    {
        // Null passes through unchanged. Otherwise, the characters &, <, >, " and ' become
        // entities, so for example a"b is returned as a&quot;b.
        if(value == null)
        {
            return null;
        }
        StringBuffer buf = new StringBuffer(value.length());
        for(int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch(c)
            {
             case '&':
                 buf.append("&amp;");
                 break;
             case '<':
                 buf.append("&lt;");
                 break;
             case '>':
                 buf.append("&gt;");
                 break;
             case '"':
                 buf.append("&quot;");
                 break;
             case '\'':
                 buf.append("&#39;");
                 break;
             default:
                 buf.append(c);
                 break;
            }
        }
        return buf.toString();
    }
    /**
     * 获取使用方式为'3'的模板字段对应的隐藏域及在两个表单之间传值的脚本
     * @param temp_Id int
     * @param form0 String
     * @param form1 String
     * @return String[]
     */
    static public String[] getTemplateFields(int temp_Id, String form0, String form1)
    {
        // Static helper that loads a template from the cache with no configuration and, for every
        // field used as a query field, emits a hidden input plus one script line copying that
        // field's value from form1 into document.form0. It returns the inputs at index 0 and the
        // script at index 1.
        StringBuffer elements = new StringBuffer();
        StringBuffer scriptBuf = new StringBuffer();
        Template _template = ObjectCache.getInstance(null, null).getTemplate(new Integer(temp_Id));
        for(int i = 0; i < _template.length(); i++)
        {
            TemplateField theField = _template.get(i);

            if(theField.getUseMethod() == I_TemplateConstant.USE_METHOD_QUERY)
            {
                // Code items get the "_code" suffix on the hidden input name.
                elements.append("<input type=\"hidden\" name=\"" +
                       theField.getFormCtrlName() +
                       (theField.isCodeItem() ? "_code" : "") +
                       "\">");

                    // The copy script refers to the plain form control name in both forms.
                    scriptBuf.append(" document.")
                             .append(form0).append(".")
                             .append(theField.getFormCtrlName())
                             .append(".value = ").append(form1).append(".")
                             .append(theField.getFormCtrlName())
                             .append(".value;\r\n");
            }
        }
        return new String[]{elements.toString(),
                            scriptBuf.toString()};
    }
}
