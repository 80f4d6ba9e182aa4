/*
 * Runs a template-driven list query for one web request and renders the result as an HTML table
 * fragment with paging, sorting and selection controls. Each public doQuery method resolves the
 * template and its list object from the ObjectCache and fills the table fields from session,
 * request or initial values. It then builds a ListObjectPara with page, sort and row-limit
 * settings, runs the before-action, UserDataManager.makeQuery and the after-action, and finally
 * calls showQueryResult to produce markup. The MessageObject it returns holds code -1 and a
 * message on failure; otherwise its storage holds the list object and result, and its message
 * holds the HTML. setConnection should be called before any query, because the connection is
 * handed to UserDataManager and to the field permission checks.
 */
package net.gartania.engine;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.I_TemplatePara;
import net.gartania.engine.common.MessageObject;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.common.Tools;
import net.gartania.engine.manager.UserDataManager;
import net.gartania.engine.node.PaginationHtmlUnit;
import net.gartania.engine.node.context.QueryListContext;
import net.sylaria.common.I_CommonConstant;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.common.RequestObject;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

public class QueryDataObject {
	private Template template = null;
	private Connection conn = null;
	
	/**
	 * Target of the hidden frmQuery forms, so paging and re-sorting post the criteria back to this
	 * page.
	 */
	private static final String QUERY_ACTION = "systemquery.jsp";
	
	/**
	 * The request given to the constructor; the query-parameter lookups for queryCustomPara and
	 * row-limit fields read from it, not from the request passed to each doQuery method.
	 */
	private HttpServletRequest myRequest = null;
	/**
	 * Wrapper of the constructor's request, passed to Tools.getLimitCondition when the template
	 * has an input parameter.
	 */
	private RequestObject _request = null;
	/**
	 * Set by validFieldPermission or the header loop when a column has a URL operation or is a
	 * checkbox or radio; once true, showQueryResult appends the hidden frmDelByJob form. Nothing
	 * in this class resets it.
	 */
	private boolean isNeedDeleteForm = false;
	private String parameter = null;
	/**
	 * Numeric id taken from a queryCustomPara of the form "$assis:<n>", or null; when set,
	 * showQueryResult emits the fieldPos map and the doSetParentFormValue script.
	 */
	private String assisId = null;
	
	/**
	 * Built by each doQuery method before rendering; validFieldPermission, showStatisticRow and
	 * the pagination helpers read it, so they only work after a query has set it.
	 */
	ListObjectPara listObjectPara = null;
	
	/**
	 * Parses queryCustomPara: "$assis:12" gives assisId "12", "$assis:ab" gives null, and any
	 * other value leaves assisId null while parameter keeps the raw text.
	 */
	private void setParameter()
	{
		parameter = myRequest.getParameter("queryCustomPara");
		if(StringTools.isBlankStr(parameter))
			return;
		
		//CUSTOM PARA的情况下
		if(parameter.startsWith("$assis:"))
		{
			assisId = parameter.substring("$assis:".length());
			
			if(!StringTools.isInteger(assisId))
				assisId = null;
		}
		
	}
	
	/**
	 * Shared object cache for the template configuration; supplies list objects, table objects,
	 * templates and pagination units.
	 */
	private ObjectCache cache = null;
	I_TemplateAction beforeAction;/**<查询Action的前置接口>*/
	I_TemplateAction afterAction;/**<查询Action的后置接口>*/
	TemplateContext tContext;/**<查询Action的上下文对象>*/

	/**
	 * Encoding comes from the template's "encoding" variable, falling back to the configured
	 * content encoding; setParameter runs last because it needs myRequest.
	 */
	public QueryDataObject(Template template, HttpServletRequest request) {
		this.template = template;
		this.cache = ObjectCache.getInstance(template.getTempConfig(),null);
		this.myRequest = request;
		this.tContext = new TemplateContext(request,null,null,null);
		String encoding = this.template.getVariable("encoding");
		if(encoding==null)
			encoding = Configuration.getInstance().getContentEncoding();
		this.tContext.setEncoding(encoding);
		this._request = new RequestObject(myRequest);
		this.setParameter();
	}
	
	/**
	 * Stored for later use: each query hands it to the UserDataManager singleton, and
	 * validFieldPermission passes it to Tools.isAccessByExpression.
	 */
	public void setConnection(Connection conn){
		this.conn = conn;
	}
	//用于记录错误信息
	private void executeBeforeAction(TableObject[] tables,MessageObject mo) throws Exception
	{
		// Publishes the tables and the current listObjectPara to the shared context so the action
		// can read or change them before makeQuery runs.
		if(tContext != null)
		{
			tContext.setTables(tables);
			tContext.setListObjectPara(listObjectPara);
		}
		if(beforeAction != null)
		{
			// A FAILURE result is recorded in mo as code -1 plus the action's error text; nothing
			// is thrown, so control returns normally to the caller.
			if(beforeAction.execute(tContext) == I_TemplateAction.FAILURE)
			{
				mo.setCode(-1);
				mo.setMessage("数据查询错误"+"<br>"+StringTools.ifNull(beforeAction.getErrorMessage()));
			}
		}
	}
	
	/**
	 * Same contract as executeBeforeAction but called after makeQuery, by which time tContext
	 * already holds the ListResult.
	 */
	private void executeAfterction(TableObject[] tables,MessageObject mo) throws Exception
	{
		if(tContext != null)
		{
			tContext.setTables(tables);
			tContext.setListObjectPara(listObjectPara);
		}
		if(afterAction != null)
		{
			if(afterAction.execute(tContext) == I_TemplateAction.FAILURE)
			{
				mo.setCode(-1);
				mo.setMessage("数据查询错误"+"<br>"+StringTools.ifNull(afterAction.getErrorMessage()));
			}
		}
	}
	
	/**
	 * Produces one hidden input per line of the row-right request-parameter list, echoing the
	 * HTML-escaped value from the constructor's request; for example "deptId\r\nyear" yields
	 * inputs named deptId and year. It returns "" unless the template is a query type with an
	 * input parameter, and blank lines are skipped.
	 */
	private String getAddFormElement()
	{
		String[] arrTemp = null;
		StringBuffer buf = new StringBuffer();
		if(template.getAccessMethod()!=I_TemplateConstant.TEMPLATE_TYPE_QUERY || StringTools.isBlankStr(template.getInputParameter()))
			return "";
		
		arrTemp = template.getRowRightReqParas().split("\r\n");
		for(int i=0;i<arrTemp.length;i++)
		{
			if(!StringTools.isBlankStr(arrTemp[i]))
			{
				buf.append("<input type=\"hidden\" name=\"").append(arrTemp[i]).append("\" id=\"").append(arrTemp[i]).append("\" value=\"")
					.append(StringTools.toHtmlElementValue(StringTools.ifNull(myRequest.getParameter(arrTemp[i])))).append("\">");
			}
		}
		
		return buf.toString();
	}
	/**
	 * Query path whose criteria come from the visible form: setQueryTableValues reads request or
	 * session values into the table fields, and each value is also echoed as a hidden input in
	 * bufForm so paging reposts it.
	 */
	public MessageObject doQueryByNormal(HttpServletRequest request) {
		int temp_Id = -1; //模板id
		I_TemplatePara para = null;
		MessageObject mo = new MessageObject();
		Template queryTemplate = template; //模板对象
		TableObject[] itemTables = null;//table对象
		String currentPage = request.getParameter("currentPage");//当前页号
		int pageNo = 1;
		ListObject listObject = null;
		ListResult listResult = null;
		StringBuffer bufForm = new StringBuffer();
		UserDataManager udm = UserDataManager.getInstance();
		String otherSortField = request.getParameter("otherSortField");
		if(StringTools.isBlankStr(otherSortField))
			otherSortField = "";
		
		//添加模板搜索的处理对象 变设置TemplatePara
		temp_Id = queryTemplate.getTemp_Id();
		// The template parameter object is linked to the shared context, and stored in it only if
		// no earlier call has stored one.
		para = Tools.getTemplatePara(template,true);
		para.setTemplateContext(this.tContext);
		if(this.tContext.getTemplatePara() == null)
			this.tContext.setTempPara(para);
		
		para.setEditType(I_TemplateConstant.ACTION_TYPE_UPDATE);
		
		try{
			listObject = cache.getListObject(queryTemplate.getTemp_Id());
			if(listObject == null)
			{
				mo.setCode(-1);
				mo.setMessage("该查询模板关联的查询列表对象不存在");
				return mo;
			}
			
			// The table objects come from the cache and their fields are mutated in place by
			// setQueryTableValues.
			itemTables = cache.getTableObject(queryTemplate.getTemp_Id(),I_TemplateConstant.TABLE_OBJECT_TYPE_QUERY);
						
			this.setQueryTableValues(request, itemTables, temp_Id, bufForm);
			if(mo.getCode() == -1)
				return mo;
			
			// Page number is taken only for paged lists: currentPage "3" gives 3, "0" or "-2" is
			// raised to 1, and a non-integer value or any other list style keeps 1.
			if(StringTools.isInteger(currentPage) && listObject.getListStyle()==ListObject.LIST_STYLE_PAGE)
			{
				pageNo = Integer.parseInt(currentPage, 10);
				if(pageNo < 1)
					pageNo = 1;
			}
			//创建ListObjectPara对象
			listObjectPara = listObject.getListObjectPara(itemTables,para);
			listObjectPara.setCurrentPage(pageNo);
			listObjectPara.setTemplateContext(this.tContext);
			// Only when the list definition supplies no default sort is the requested
			// otherSortField used, after getListSortField has checked it against the list's field
			// aliases.
			if(listObjectPara.getOtherSortField().equals(""))
				listObjectPara.setOtherSortField(this.getListSortField(listObject, otherSortField));
			
			// A template input parameter adds a row-limit condition built from the constructor's
			// request.
			if(!StringTools.isBlankStr(queryTemplate.getInputParameter()))
				listObjectPara.setRowRight(Tools.getLimitCondition(queryTemplate, _request, true,template.getTemp_Id()));
			// UserDataManager is a singleton, so its connection is set here just before makeQuery
			// uses it.
			udm.setConnection(this.conn);/**设置connection对象*/
			QueryListContext context =  new QueryListContext(listObject,new RequestObject(request),para);
			String encoding = this.template.getVariable("encoding");
			if(encoding==null)
				encoding = Configuration.getInstance().getContentEncoding();
			context.setEncoding(encoding);
			listObjectPara.setContext(context);
			
			// Values left in the shared context map by earlier steps are copied into the list
			// context so query evaluation can see them.
			if(this.tContext != null && this.tContext.getContextMap().size()>0)
				context.putAll(this.tContext.getContextMap());
			//执行action前置处理对象
			this.executeBeforeAction(itemTables, mo);
			//做查询
			listResult = udm.makeQuery(listObjectPara);
			
			if(this.tContext != null)
				this.tContext.setListResult(listResult);
			
			context.setListResult(listResult);
			
			// Storage layout relied on by callers: index 0 is the ListObject, index 1 is the
			// ListResult.
			Object[] obj = new Object[2];
			obj[0] = listObject;//结果对象集合
			obj[1] = listResult; //结果
			mo.setStorage(obj);
			
			this.executeAfterction(itemTables, mo);
			
			// A rendering failure is only printed; the code already set on mo is kept and the
			// message stays as it was.
			try{
				mo.setMessage(this.showQueryResult(request,listObject, listResult,bufForm,udm).toString());
			}catch(Exception ex){
				ex.printStackTrace();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			mo.setCode(-1);
			mo.setMessage(ex.getMessage());
		}
		
		return mo;
	}
	
	/**
	 * Computes per-column rights and returns the checkbox or radio columns gathered in a
	 * ListFieldEvent, or null when there are none; it needs listObjectPara to have one entry per
	 * list field, since entry j is updated for field j.
	 */
	private ListFieldEvent validFieldPermission(ListObject listObject,HttpServletRequest request)
	{
		int[] rightBit = new int[listObject.length()];
		int formControl = 0;
		ListFieldEvent fieldEvent = null;
		
		for(int j=0;j<listObject.length();j++)
		{	
			// Both rights start granted; the existing comment marks them as the two low bits,
			// 0x03.
			rightBit[j] = 0x03;//0000 0011
			
			if(listObject.get(j).isViewAccessByRole() && !Tools.isAccessByExpression(listObject.get(j), request, I_CommonConstant.LIST_FIELD_RIGHT_READ, conn))
			{
				// A column that fails the read check gets 0 and skips the rest of this loop body,
				// so its listObjectPara entry is not given a right bit here.
				rightBit[j] = 0; //0000 0000
	    	}else{
		        if(listObject.get(j).isLinkAccessByRole() && !Tools.isAccessByExpression(listObject.get(j), request, I_CommonConstant.LIST_FIELD_RIGHT_LINK, conn))
		            rightBit[j] ^= I_CommonConstant.LIST_FIELD_RIGHT_LINK;//0000 0010 -->0000 0000

				formControl = listObject.get(j).getFormControl();
		 		if(formControl==I_TemplateConstant.QUERY_CONTROL_TYPE_CHECKBOX || formControl==I_TemplateConstant.QUERY_CONTROL_TYPE_RADIO)
		 		{
		 			if(fieldEvent == null)
		 				fieldEvent = new ListFieldEvent();
		 			
		 			fieldEvent.add(listObject.get(j));
		 		}
		 		
		 		// The first column with a URL operation switches the form prefix to frmDelByJob;
		 		// later columns leave it alone because the flag is already true.
		 		if(!this.isNeedDeleteForm && listObject.get(j).getUrlOpration()!=null)
		 		{
		 			this.isNeedDeleteForm = true;
		 			this.listObjectPara.setFormPrefix("frmDelByJob");
		 		}
		 		
		 		this.listObjectPara.get(j).setRightBit(rightBit[j]);
	    	}
		}
		return fieldEvent;
	}
	
	
	/**
	 * -1 means use the template given to the constructor.
	 */
	public MessageObject doQueryWithHidCondition(HttpServletRequest request) {
		return doQueryWithHidCondition(request, -1);
	}
	
	/**
	 * Query path for templates whose criteria are hidden: field values come from initial values
	 * and defaults via setQueryHiddenValues, not from the visible form.
	 */
	public MessageObject doQueryWithHidCondition(HttpServletRequest request, int theTemp_Id) {
		
		int temp_Id = -1;
		MessageObject mo = new MessageObject();
		I_TemplatePara para = null;
		Template queryTemplate = null;//模板
		TableObject[] itemTables = null;
		String currentPage = request.getParameter("currentPage");
		int pageNo = 1;
		ListObject listObject = null;
		ListResult listResult = null;
		StringBuffer bufForm = new StringBuffer();
		UserDataManager udm = UserDataManager.getInstance();
		String otherSortField = request.getParameter("otherSortField");
		
		if(StringTools.isBlankStr(otherSortField))
			otherSortField = "";
		
		try {
			// Any other id loads that template from the cache; a lookup exception is swallowed and
			// ends as the not-found result below.
			if(theTemp_Id == -1)
			{
				queryTemplate = template;
				temp_Id = queryTemplate.getTemp_Id();
			}
			else
			{
				temp_Id = theTemp_Id;
				queryTemplate = cache.getTemplate(new Integer(
						temp_Id));
			}

		} catch (Exception e) {
		}

		if (queryTemplate == null) {
			mo.setCode(-1);
			mo.setMessage("模板不存在");
			return mo;
		}
		
		//添加模板搜索的处理对象
		para = Tools.getTemplatePara(template,true);
		para.setTemplateContext(this.tContext);
		if(this.tContext.getTemplatePara() == null)
			this.tContext.setTempPara(para);

		try {
			listObject = cache.getListObject(queryTemplate.getTemp_Id());
			if (listObject == null) {
				mo.setCode(-1);
				mo.setMessage("该查询处理子项未定义列表对象");
				return mo;
			}
			udm.setConnection(conn);/**设置connection对象*/
			itemTables = cache.getTableObject(queryTemplate.getTemp_Id(),I_TemplateConstant.TABLE_OBJECT_TYPE_QUERY);
			
			// Fills the table fields and bufForm; it throws when the template parameter reports no
			// template, which the outer catch turns into code -1.
			this.setQueryHiddenValues(para, request, itemTables, temp_Id,
					udm, bufForm);
			if (mo.getCode() == -1)
				return mo;

			if (StringTools.isInteger(currentPage) && listObject.getListStyle()==ListObject.LIST_STYLE_PAGE) {
				pageNo = Integer.parseInt(currentPage, 10);
				if (pageNo < 1)
					pageNo = 1;
			}

			// Edit type is set to UPDATE after setQueryHiddenValues, which switches it to ADD
			// while loading initial values.
			para.setEditType(I_TemplateConstant.ACTION_TYPE_UPDATE);
			listObjectPara = listObject.getListObjectPara(itemTables,para);
			listObjectPara.setCurrentPage(pageNo);
			// Unlike doQueryByNormal, the validated request sort always replaces the list's
			// default sort here, including with "" when the request gives none.
			listObjectPara.setOtherSortField(this.getListSortField(listObject, otherSortField));
			
			if(!StringTools.isBlankStr(queryTemplate.getInputParameter()))
				listObjectPara.setRowRight(Tools.getLimitCondition(queryTemplate, this._request, true,template.getTemp_Id()));

			QueryListContext context = new QueryListContext(listObject,new RequestObject(request),para);
			String encoding = this.template.getVariable("encoding");
			if(encoding==null)
				encoding = Configuration.getInstance().getContentEncoding();
			context.setEncoding(encoding);
			listObjectPara.setContext(context);

			if(this.tContext != null && this.tContext.getContextMap().size()>0)
				context.putAll(this.tContext.getContextMap());

			//执行action前置处理对象
			this.executeBeforeAction(itemTables, mo);
			listResult = udm.makeQuery(listObjectPara);
			
			if(this.tContext != null)
				this.tContext.setListResult(listResult);

			context.setListResult(listResult);

			Object[] obj = new Object[2];
			obj[0] = listObject;//结果对象集合
			obj[1] = listResult; //结果
			mo.setStorage(obj);

			this.executeAfterction(itemTables, mo);
			// The context map is copied again after the after-action so values it added are
			// visible while the result is rendered.
			if(this.tContext != null)
				context.putAll(this.tContext.getContextMap());
			
			try{
				mo.setMessage(this.showQueryResult(request,listObject, listResult,bufForm,udm).toString());
			}catch(Exception ex1){
				ex1.printStackTrace();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			mo.setCode(-1);
			mo.setMessage(ex.getMessage());
		}
		
		return mo;
	}
	
	/**
	 * -1 means use the template given to the constructor.
	 */
	public MessageObject doQueryWithNoField(HttpServletRequest request) {
		return doQueryWithNoField(request, -1);
	}
	
	/**
	 * Query path with no table objects: no field criteria are read, the ListObjectPara is built
	 * from null tables, and both actions receive null tables.
	 */
	public MessageObject doQueryWithNoField(HttpServletRequest request, int theTemp_Id) {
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
		String otherSortField = request.getParameter("otherSortField");
		
		if(StringTools.isBlankStr(otherSortField))
			otherSortField = "";

		try {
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

		} catch (Exception e) {}
		
		if (queryTemplate == null) {
			mo.setCode(-1);
			mo.setMessage("模板不存在");
			return mo;
		}

		try {
			udm.setConnection(conn);/**设置connection对象*/
			listObject = cache.getListObject(queryTemplate.getTemp_Id());
			
			if (listObject == null) {
				mo.setCode(-1);
				mo.setMessage("该查询处理子项未定义列表对象");
				return mo;
			}
			
			para = Tools.getTemplatePara(template,true);
			para.setTemplateContext(this.tContext);
			if(this.tContext.getTemplatePara() == null)
				this.tContext.setTempPara(para);

			if (mo.getCode() == -1)
				return mo;

			if (StringTools.isInteger(currentPage) && listObject.getListStyle()==ListObject.LIST_STYLE_PAGE) {
				pageNo = Integer.parseInt(currentPage, 10);
				if (pageNo < 1)
					pageNo = 1;
			}

			para.setEditType(I_TemplateConstant.ACTION_TYPE_UPDATE);
			// Null tables mean the list parameters carry no field criteria; sort, page and
			// row-limit conditions still apply.
			this.listObjectPara = listObject.getListObjectPara(null,para);
			this.listObjectPara.setCurrentPage(pageNo);
			this.listObjectPara.setOtherSortField(this.getListSortField(listObject, otherSortField));
			
			if(!StringTools.isBlankStr(queryTemplate.getInputParameter()))
				this.listObjectPara.setRowRight(Tools.getLimitCondition(queryTemplate, this._request, true,template.getTemp_Id()));

			QueryListContext context = new QueryListContext(listObject,new RequestObject(request),para);
			String encoding = this.template.getVariable("encoding");
			if(encoding==null)
				encoding = Configuration.getInstance().getContentEncoding();
			context.setEncoding(encoding);
			this.listObjectPara.setContext(context);

			if(this.tContext != null && this.tContext.getContextMap().size()>0)
				context.putAll(this.tContext.getContextMap());

			//执行action前置处理对象
			this.executeBeforeAction(null, mo);
			listResult = udm.makeQuery(listObjectPara);

			if(this.tContext != null)
				this.tContext.setListResult(listResult);

			context.setListResult(listResult);

			Object[] obj = new Object[2];
			obj[0] = listObject;//结果对象集合
			obj[1] = listResult; //结果
			mo.setStorage(obj);

			this.executeAfterction(null, mo);

			if(this.tContext != null)
				context.putAll(this.tContext.getContextMap());
			
			try{
				mo.setMessage(this.showQueryResult(request,listObject, listResult,bufForm,udm).toString());
			}catch(Exception ex1){
				ex1.printStackTrace();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			mo.setCode(-1);
			mo.setMessage(ex.getMessage());
		}

		return mo;
	}
	//查询数据,页面编辑区包含表字段
	private void setQueryTableValues(HttpServletRequest request,
			TableObject[] itemTables, int temp_Id, StringBuffer bufForm)
			throws Exception {
		TableField theField = null;
		TemplateField tField = null;
		String[] arrTempValue = null;
		String tempValue = "";
		Template queryTemplate = template;

		if (queryTemplate == null)
			throw new Exception("模板不存在");

		if (itemTables != null) {
			for (int i = 0; i < itemTables.length; i++) {
				//表字段	
				for (int j = 0; j < itemTables[i].length(); j++) {
					theField = itemTables[i].get(j);
					
					tField = queryTemplate.getFieldByName(theField
							.getFormCtrlName());
					if (tField == null)
						continue;
					
					if(tField.isGetValueFromSession())
					{
						tempValue = StringTools.getSessionValue(request, tField.getAddFieldAlias());
						if(!StringTools.isBlankStr(tempValue))
						{
							theField.setFieldValue(tempValue);
							continue;
						}
					}
					
					// The value is used if either the plain parameter or, for a code item, its
					// _code parameter is present.
					tempValue = request.getParameter(theField.getFormCtrlName());
					if (tempValue == null && (!theField.isCodeItem() || 
							request.getParameter(theField.getFormCtrlName()+"_code") == null)) {
						arrTempValue = request.getParameterValues(theField.getFormCtrlName());
						if (arrTempValue == null) {

							// A table field with no submitted value is cleared to "" so a previous
							// value does not act as a criterion.
							theField.setFieldValue("");
						}
					} else {
						if(theField.isCodeItem() && request.getParameter(theField.getFormCtrlName()+"_code") != null)
						{
							tempValue = request.getParameter(theField.getFormCtrlName()+"_code");
						}
						
						theField.setFieldValue(tempValue);

						if (bufForm != null)
							bufForm.append("<input type=\"hidden\" name=\"")
									.append(theField.getFormCtrlName())
									.append(theField.isCodeItem()?"_code":"")
									.append("\" value=\"")
									.append(StringTools
											.toHtmlElementValue(tempValue))
									.append("\">");
					}
				}
				//系统字段
				for (int j = 0; j < itemTables[i].sysLength(); j++) {
					theField = itemTables[i].getSysField(j);
					tField = queryTemplate.getFieldByName(theField
							.getFormCtrlName());
					if (tField == null)
						continue;
					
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
					if (tempValue == null && (!theField.isCodeItem() || 
							request.getParameter(theField.getFormCtrlName()+"_code") == null)) {
						// Unlike table fields, a system field with no submitted value keeps
						// whatever value it already had.
						continue;
						}
					else
					{
						if(theField.isCodeItem() && request.getParameter(theField.getFormCtrlName()+"_code") != null)
						{
							tempValue = request.getParameter(theField.getFormCtrlName()+"_code");
						}
						theField.setFieldValue(tempValue);
						
						if (bufForm != null)
							bufForm.append("<input type=\"hidden\" name=\"")
									.append(theField.getFormCtrlName())
									.append(theField.isCodeItem()?"_code":"")
									.append("\" value=\"")
									.append(StringTools
											.toHtmlElementValue(tempValue))
									.append("\">");
					}
				}
				// In debug mode every field name and value of the current table is printed to
				// standard output.
				if(Configuration.getInstance().isDebug())
				{
					System.out.print("Log: ");
					for(int n=0;n<itemTables[i].length();n++) {
						System.out.println("第"+(i+1)+"表 第 "+(n+1)+"个表的字段名称： "+itemTables[i].get(n).getFieldName()+"="+itemTables[i].get(n).getFieldValue());
					} 
					for(int k = 0;k<itemTables[i].sysLength();k++) {
						System.out.println("itemTable["+i+"].getSysField("+k+").getFieldName is:"+itemTables[i].getSysField(k).getFieldName()+"="+itemTables[i].getSysField(k).getFieldValue());
					}
				}
			}
		}
	}

	//通过模板来传递隐藏字段值作为查询条件
	private void setQueryHiddenValues(I_TemplatePara para,
			HttpServletRequest request, TableObject[] itemTables, int temp_Id,
			UserDataManager udm, StringBuffer bufForm) throws Exception {
		TableField theField = null;
		TemplateField tField = null;
		String tempValue = "";
		String keyValue = "";
		Hashtable result = null;

		String queryString = para.getQueryString();
		
		if (!para.isExistTemplate())
			throw new Exception("模板不存在");

		if (itemTables != null) {
			result = new Hashtable();
			// A non-blank query string on the parameter object is run under the ADD edit type to
			// load initial values; without one the table starts empty.
			if (queryString != null && queryString.trim().length() > 0) {
				para.setEditType(I_TemplateConstant.ACTION_TYPE_ADD);
				para.setQueryString(queryString);
				
				result = udm.makeQueryInitValue(para, "");
			}
			// Adds initial values that do not come from fields into the same table before the
			// fields read it.
			Tools.getInitResultNotFromField(template, _request, result);
			for (int i = 0; i < itemTables.length; i++) {
				//表字段	
				for (int j = 0; j < itemTables[i].length(); j++) {
					theField = itemTables[i].get(j);
					tField = template.getFieldByName(theField
							.getFormCtrlName());
					// Unlike setQueryTableValues, a table field with no template field is not
					// skipped; its alias lookup returns null and the default value is used.
					if(tField != null && tField.isGetValueFromSession()){
						tempValue = StringTools.getSessionValue(request, tField.getAddFieldAlias());
						if(!StringTools.isBlankStr(tempValue))
						{
							theField.setFieldValue(tempValue);
							continue;
						}
					}

					keyValue = this.getAddFieldAlias(template,theField
							.getFormCtrlName());
					if (keyValue == null || keyValue.trim().equals(""))
						tempValue = theField.getDefaultValue();
					else if ((tempValue = (String) result.get(keyValue)) == null
							|| tempValue.equals(""))
						tempValue = theField.getDefaultValue();

					theField.setFieldValue(tempValue);

					if (bufForm != null)
						bufForm.append("<input type=\"hidden\" name=\"")
								.append(theField.getFormCtrlName())
								.append(theField.isCodeItem()?"_code":"")
								.append("\" value=\"")
								.append(StringTools
										.toHtmlElementValue(tempValue))
								.append("\">");
				}

				//系统字段
				for (int j = 0; j < itemTables[i].sysLength(); j++) {
					// System fields skip the session check and go straight to the alias lookup and
					// default.
					theField = itemTables[i].getSysField(j);
					keyValue = this.getAddFieldAlias(template,theField
							.getFormCtrlName());
					if (keyValue == null || keyValue.trim().equals(""))
						tempValue = theField.getDefaultValue();
					else if ((tempValue = (String) result.get(keyValue)) == null
							|| tempValue.equals(""))
						tempValue = theField.getDefaultValue();

					theField.setFieldValue(tempValue);

					if (bufForm != null)
						bufForm.append("<input type=\"hidden\" name=\"")
								.append(theField.getFormCtrlName())
								.append(theField.isCodeItem()?"_code":"")
								.append("\" value=\"")
								.append(StringTools
										.toHtmlElementValue(tempValue))
								.append("\">");
				}
				if(Configuration.getInstance().isDebug())
				{
					System.out.print("Log:");
					for(int n=0;n<itemTables[i].length();n++) {
						System.out.println("第"+(i+1)+"表 第 "+(n+1)+"个表的字段名称： "+itemTables[i].get(n).getFieldName()+"="+itemTables[i].get(n).getFieldValue());
					}
					for(int k = 0;k<itemTables[i].sysLength();k++) {
						System.out.println("itemTable["+i+"].getSysField("+k+").getFieldName is:"+itemTables[i].getSysField(k).getFieldName()+"="+itemTables[i].getSysField(k).getFieldValue());
					}
				}
			}
		}
	}
	
	/**
	 * A title starting with "$" is replaced by the context value stored under
	 * "$_query_dynamic_title"; any other title is returned unchanged.
	 */
	private String getTitle(String title) throws Exception
	{
		if(title.startsWith("$") && this.tContext != null)
			return (String)this.tContext.get("$_query_dynamic_title");
		
		return title;
	}
	
	// 返回结果数据加入列表行样式
	private StringBuffer showQueryResult(HttpServletRequest request,
			ListObject listObject, ListResult listResult, StringBuffer bufForm,
			UserDataManager udm) throws Exception {
		String currentPage = request.getParameter("currentPage");
		int fieldTdColumn = 0;
		int pageNo = 1;
		StringBuffer content = new StringBuffer();
		int sortMethod = -1;
		String selectedRow="";
		boolean isIncludeForm = false;
		boolean isNeedSelectedRow = false;
		int formControl = 0;
		int tabIndex = 10;
		ListFieldEvent fieldEvent = null;
		StringBuffer scriptBuf = null;
		
		// The position script is only collected when an assis id was supplied.
		if(this.assisId != null)
			scriptBuf = new StringBuffer();
		
		if (StringTools.isInteger(currentPage) && listObject.getListStyle()==ListObject.LIST_STYLE_PAGE) {
			pageNo = Integer.parseInt(currentPage, 10);
			if (pageNo < 1)
				pageNo = 1;
		}

		content.append("<table id=\"tabOuter\" width=\"100%\" height=\"20\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\r\n");
		
		if (listObject.isShowMainTitle())// 显示列表标题
		{
			content.append("  <tr>\r\n");
			content.append(
					"    <td align=\"center\" height=\"25\" class=\"queryTitle\">")
					.append(this.getTitle(listObject.getListName())).append("</td>\r\n");
			content.append("  </tr>\r\n");
		}
		
		content.append("<tr>\r\n");
		content.append("<td>\r\n");
		if (listResult != null) {
			content.append("<table id=\"queryTab\" class=\"queryTab\" width=\"100%\" cellpadding=\"4\" cellspacing=\"1\" border=\"0\">\r\n");
			// 显示字段标题
			content.append("<tr class=\"rsTitle\">").append(
					(listObject.getShowSequence() == 1 && listObject.isShowColumnTitle()) ? "<td class=\"csTitle\" noWrap align=\"center\" width=\"32\">序号</td>"
							: "");
			content.append("\r\n");
			
			/**
			 * 字段控制权限-------------------------------
			 */
			fieldEvent = this.validFieldPermission(listObject, request);
			
			// Header cells are written only when column titles are shown, but validFieldPermission
			// above still runs for every column.
			for (int j = 0; listObject.isShowColumnTitle() && j < listObject.length(); j++) {

				// -------------字段控制

				if (!listObjectPara.get(j).isHaveViewRight())
					continue;
				// ---------------------

				sortMethod = -1;

				formControl = listObject.get(j).getFormControl();
				
				// 仅仅打开一次-----------------
				if (!isIncludeForm && formControl > 0 && formControl == 99)
					isIncludeForm = true;

				if (!isNeedSelectedRow
						&& formControl == 99)
					isNeedSelectedRow = true;

				if (formControl == I_TemplateConstant.QUERY_CONTROL_TYPE_HIDDEN)
					continue;

				// Checkbox and radio columns are never sortable: sortMethod -2 blocks both the
				// sort link and the sort icon.
				if (formControl == I_TemplateConstant.QUERY_CONTROL_TYPE_CHECKBOX || formControl == I_TemplateConstant.QUERY_CONTROL_TYPE_RADIO) {
					this.isNeedDeleteForm = true;
					sortMethod = -2;
					content.append("<td").append(" class=\"csTitle\"").append(listObject.get(j).getWidthAttribute()).append(" noWrap align=\"center\"");
				} else {
					content.append("<td").append(" class=\"csTitle\"").append(listObject.get(j).getWidthAttribute()).append(" noWrap align=\"center\"");
				}

				// Only aliases containing "." get a reSort link. If the current sort is on this
				// column, the link and icon show the direction: "t.name desc" gives sortMethod 1
				// with reSort('t.name') and sort1.gif; "t.name" gives sortMethod 0 with
				// reSort('t.name', 1) and sort0.gif.
				if (listObject.get(j).getFieldAlias().indexOf(".") != -1
						&& sortMethod != -2) {
					if (this.isIncludeMatch(
									listObjectPara.getOtherSortField(),
									listObject.get(j).getFieldAlias())) {
						if (listObjectPara.getOtherSortField().toLowerCase()
								.endsWith(" desc")) {
							sortMethod = 1;
							content.append(
									" style=\"cursor:pointer\" onclick=\"reSort('")
									.append(listObject.get(j).getFieldAlias())
									.append("')\"");
						} else {
							sortMethod = 0;
							content.append(
									" style=\"cursor:pointer\" onclick=\"reSort('")
									.append(listObject.get(j).getFieldAlias())
									.append("', 1)\"");
						}
					} else {
						content.append(
								" style=\"cursor:pointer\" onclick=\"reSort('")
								.append(listObject.get(j).getFieldAlias())
								.append("')\"");
					}
				}

				content.append(this.doWithCheckBox(listObject.get(j), j));

				if (sortMethod >= 0) {
					content.append("<img src=\"simg/sort").append(sortMethod)
							.append(".gif\">");
				}
				content.append("</td>");
			} // end for
			content.append("</tr>\r\n");
			// More than 10 columns, or any code-99 column, makes every data row clickable for
			// selection.
			if (listObject.length() > 10 || isNeedSelectedRow)// 超过指定的列就开启了行选择
				selectedRow = " style=\"cursor:default\" onclick=\"setSelectedRow(this)\"";

			if (isIncludeForm)
				content.append("<form method=\"post\" name=\"frmSubmit\">");
			
			for (int i = 0; i < listResult.length(); i++) {
				// Row classes alternate rs1, rs0, rs1 from the first row (i=0 gives rs1).
				content.append("<tr").append(selectedRow).append(" class=\"rs").append(((i + 1) % 2)).append("\">");
				
				if (listObject.getShowSequence() == 1) 
				{
					// The number continues across pages: with page size 20 on page 3, the first
					// row shows 1 + 20*2 = 21.
					content.append("<td").append(" class=\"cs").append(((i + 1) % 2)).append("\" noWrap>")
							.append((i + 1 + listObjectPara.getPageSize() * (pageNo - 1))).append("</td>");
					fieldTdColumn++;
				}
				
				for (int j = 0; j < listResult.get(i).length(); j++) {
					// 字段控制

					if (!listObjectPara.get(j).isHaveViewRight())
						continue;

					// ----------------
					formControl = listResult.get(i).get(j).getFormControl();
					if (formControl <= 0 || formControl == 99) // 非表单元素的字段按单元格内容输出
					{
						// On the first row only, each field's column position is recorded in the
						// fieldPos map; the indexOf test keeps a field from being added twice.
						if(scriptBuf != null && i==0 && scriptBuf.indexOf(listResult.get(i).get(j).getListFieldName())==-1)
						{
							if(scriptBuf.length()>0)
								scriptBuf.append(",");
							
							scriptBuf.append("\"").append(listObject.get(j).getFieldAlias()).append(
								"\":\"").append(fieldTdColumn++).append("\"");
						}
						
						content.append("<td").append(" class=\"cs").append(((i + 1) % 2)).append("\"").append((listResult.get(i).get(j).getNoWrap() == 1) ? " noWrap" : "")
								.append(">").append(listResult.get(i).get(j).getLinkInfo()).append("</td>");
					} else {
						// Hidden controls produce no cell and do not advance the column count;
						// every other form control is wrapped in its own cell.
						if (formControl != I_TemplateConstant.QUERY_CONTROL_TYPE_HIDDEN){
							fieldTdColumn++;
							content.append("<td").append(" class=\"cs").append(((i + 1) % 2)).append("\">");
						}
						
						content.append(this.getFormControlType(formControl));
						// Input ids are q_id_<column>, matching the select-all checkbox from
						// doWithCheckBox; names replace dots, so alias t.id in column 2 becomes
						// t_id_2.
						content.append(" id=\""+"q_id_" + j + "\" name=\"").append(listObject.get(j).getFieldAlias().replace('.', '_')).append("_").append(j).append("\" value=\"")
								.append(StringTools.toHtmlElementValue(String.valueOf(listResult.get(i).get(j).getListFieldValue()))).append("\"");
						
						// Text inputs get consecutive tab indexes starting at 10, across all rows.
						if(formControl==I_TemplateConstant.QUERY_CONTROL_TYPE_TEXT)
							content.append(" tabIndex=\"").append(tabIndex++).append("\"");
						
						content.append(">");
						if (formControl != I_TemplateConstant.QUERY_CONTROL_TYPE_HIDDEN)
							content.append("</td>");
						
						if(scriptBuf != null && i == 0 && scriptBuf.indexOf(listResult.get(i).get(j).getListFieldName())==-1)
						{
							if(scriptBuf.length()>0)
								scriptBuf.append(",");
							
							scriptBuf.append("\"").append(listObject.get(j).getFieldAlias()).append(
								"\":\"").append("q_id_" + j).append("\"");
						}
					}
				}
				
				content.append("</tr>\r\n");
			}// end for listResult
			
			// A positive statistic method on the list adds a totals row after the data rows.
			if(listObject.getStatMethod()>0)
			{
				this.showStatisticRow(content, listResult.length(),listResult.getTotalRecord());
			}
			
			if (isIncludeForm)
				content.append("</form>");
			content.append("</table>\r\n");
		}
		content.append("   </td>\r\n");
		content.append("</tr>\r\n");
		
		if(scriptBuf!=null)
		{
			// Wraps the collected entries as a JavaScript object literal named fieldPos, then adds
			// the assis script.
			scriptBuf.insert(0, "var fieldPos = {").append("};\r\n");
			if(this.assisId != null)
				scriptBuf.append(this.getSetParentFormValueScript(this.assisId,udm));
		}

		if(this.assisId != null)
		{
			// The raw queryCustomPara is reposted with paging so assis mode survives a page
			// change.
			bufForm.append("<input type=\"hidden\" name=\"").append("queryCustomPara").append("\" value=\"")
				.append(StringTools.toHtmlElementValue(myRequest.getParameter("queryCustomPara"))).append("\">");
		}
		
		//分页显示
		this.showPagination(listObject, listResult, content, bufForm, pageNo);

		content.append("</table>\r\n");

		// When a field event exists, the position script travels inside its script output;
		// otherwise it is emitted in its own script block.
		if(fieldEvent != null)
		{
			if(scriptBuf != null)
				fieldEvent.setOtherScript(scriptBuf.toString());
			content.append(fieldEvent.getJavaScriptEvent());
		}
		else if(scriptBuf != null)
		{
			content.append("\r\n<script language=\"JavaScript\">\r\n<!--\r\n")
				.append(scriptBuf.toString()).append("//-->\r\n</script>\r\n");
		}
		
		if (this.isNeedDeleteForm)
			content.append(generateDelForm(listObject));
		
		content.append(listObject.getAttachHtml());

		return content;
	}
	
	/**
	 * 显示统计数据行
	 * **/
	private void showStatisticRow(StringBuffer content,int i,long totalRecord)
	{
		ListObject listObject = listObjectPara.getListObject();
		QueryListContext context = listObjectPara.getContext();
		int formControl;
		String value = null;
		Object o;
		
		content.append("<tr class=\"rs").append(((i + 1) % 2)).append("\">");
		
		//显示一列编号
		if (listObject.getShowSequence() == 1) 
		{
			content.append("<td").append(" class=\"cs").append(((i + 1) % 2)).append("\" noWrap>合计</td>");
		}
		
		for (int j = 0; j < listObject.length(); j++) 
		{
			// 字段控制
			if (!listObjectPara.get(j).isHaveViewRight())
				continue;
			formControl = listObject.get(j).getFormControl();
			if (formControl == I_TemplateConstant.QUERY_CONTROL_TYPE_HIDDEN)
				continue;
			
			value = null;
			//count
			if(listObject.get(j).getStatMethod()==ListField.STATISTIC_METHOD_COUNT)
			{
				value = totalRecord+"";
			}
			else if(listObject.get(j).getStatMethod() == ListField.STATISTIC_METHOD_SUM )
			{
				o = context.get("$count_"+j);
				if(o==null)
					value = "&nbsp;";
				else
					value = String.valueOf(o);
			}
			else
			{
				value = "&nbsp;";
			}
			
			content.append("<td").append(" class=\"cs").append((i + 1) % 2).append("\" noWrap>")					
				.append(value).append("</td>");
		}
		
		content.append("</tr>");
	}
	
	/**
	 * Returns the header cell tail starting with ">" to close the open td tag. Only for checkbox
	 * columns whose item name contains "#####" is the first occurrence replaced by a select-all
	 * checkbox targeting q_id_<index>; an item name that is exactly "#####" also fixes the width
	 * at 25.
	 */
	private String doWithCheckBox(ListField field,int index)
	{
		String prefix = ">";

		if (field.getFormControl() != I_TemplateConstant.QUERY_CONTROL_TYPE_CHECKBOX || field.getListItemName().indexOf("#####") == -1)
			return prefix + field.getListItemName();
		
		if (field.getListItemName().equals("#####"))
			prefix = " width=\"25\">";

		return prefix
				+ field
						.getListItemName()
						.replaceFirst(
								"#####",
								"<input type=\"checkbox\" onclick=\"selectAll(document.all['q_id_"+index+"'], this.checked)\">");
	}
	
	/**
	 * Hidden form posting into a hidden iframe; the fieldAlias and ids inputs are left empty, and
	 * only temp_Id is filled.
	 */
	private String generateDelForm(ListObject list)
	{
		return  new StringBuilder()
			.append("\r\n<form name=\"frmDelByJob\" target=\"frmQueryDelete\" style=\"display:none\" method=\"post\">\r\n")
				.append("<input type=\"hidden\" name=\"fieldAlias\"><input type=\"hidden\" name=\"temp_Id\" value=\"").append(list.getTemp_Id()).append("\">")
				.append("<input type=\"hidden\" name=\"").append("ids").append("\"></form>\r\n")
			.append("<iframe src=\"blank.htm\" name=\"frmQueryDelete\" style=\"display:none\"></iframe>")
			.toString();
	}
	
	//追加前一页,追后一页的跳转表单------------------------
	private void showDirectPagination(ListObject listObject, 
			ListResult listResult,StringBuffer content,StringBuffer bufForm,int pageNo)
	{
		content.append("<form name=\"frmQuery\" style=\"display:none\" method=\"post\" action=\"").append(QUERY_ACTION).append("\"").append(">\r\n");
		content.append(bufForm.toString()).append(this.getAddFormElement());
		content.append("<input type=\"hidden\" name=\"temp_Id\" value=\"").append(listObject.getTemp_Id()).append("\">\r\n");
		content.append("<input type=\"hidden\" name=\"otherSortField\" value=\"").append(StringTools.toHtmlElementValue(listObjectPara.getOtherSortField())).append("\">\r\n");
		content.append("</form>\r\n");
	}
	
	/**
	 * Pagination is shown only for paged lists using link buttons: a pagination id of 0 or less
	 * uses the built-in bar, and a positive id renders a cached pagination unit, or a red error if
	 * the unit is missing or has state 0. The direct style gets only the resort form, and other
	 * styles get nothing.
	 */
	private void showPagination(ListObject listObject, 
			ListResult listResult,StringBuffer content,StringBuffer bufForm,int pageNo)
	{
		if(listObject.getListStyle() == ListObject.LIST_STYLE_PAGE && listObject.getLinkButtonStyle()==ListObject.LIST_LINK)
		{
			if(listObject.getPaginationId()<=0)
				this._showPagination(listObject, listResult, content, bufForm, pageNo);
			else
			{
				PaginationHtmlUnit phu = (PaginationHtmlUnit)cache.getHtmlUnit(listObject.getPaginationId());
				
				content.append("  <tr>\r\n");
				content.append("    <td>\r\n");
				
				if(phu==null)
				{
					content.append("<font color=\"red\">ERROR: 定制的分页样式不存在</font>");
				}
				else if(phu.getState() == 0)
				{
					content.append("<font color=\"red\">ERROR: 定制的分页样式[<b>").append(phu.getUnitName()).append("</b>]未编译</font>");
				}
				else
				{
					// The custom unit receives the form fields through bufForm, so the row-limit
					// inputs and temp_Id are appended to it first.
					bufForm.append(this.getAddFormElement()).append("<input type=\"hidden\" name=\"temp_Id\" value=\"").append(listObject.getTemp_Id()).append("\">\r\n");
					content.append(Tools.showPagination(listResult, listObjectPara, phu, "frmQuery",QUERY_ACTION,bufForm.toString()));
				}
				
				content.append("    </td>\r\n");
				content.append("  </tr>\r\n");
			}
		}
		else if(listObject.getListStyle() == ListObject.LIST_STYLE_DIRECT)
		{
			this.showDirectPagination(listObject, listResult, content, bufForm, pageNo);
		}
	}
	
	//分页显示
	private void _showPagination(ListObject listObject, 
			ListResult listResult,StringBuffer content,StringBuffer bufForm,int pageNo
			)
	{
		content.append("<form name=\"frmQuery\" style=\"display:none\" method=\"post\" action=\"").append(QUERY_ACTION).append("\"").append(">\r\n");
		content.append("<input type=\"hidden\" name=\"totalPage\" value=\"").append(listResult.getTotalPage()).append("\">\r\n");
		content.append(bufForm.toString()).append(this.getAddFormElement());
		content.append("<input type=\"hidden\" name=\"temp_Id\" value=\"").append(listObject.getTemp_Id()).append("\">\r\n");
		content.append("<input type=\"hidden\" name=\"currentPage\" value=\"").append(pageNo).append("\">\r\n");
		content.append("<input type=\"hidden\" name=\"otherSortField\" value=\"").append(StringTools.toHtmlElementValue(listObjectPara.getOtherSortField())).append("\">\r\n");
		content.append("</form>\r\n");
		//分页显示
		content.append("  <tr>\r\n");
		content.append("    <td>\r\n");
		content
				.append("     <table width=\"100%\" height=\"20\" border=\"0\" cellpadding=\"1\" cellspacing=\"1\">\r\n");
		content.append("       <tr class=\"rs2\">\r\n");
		content.append("        <td height=\"20\" valign=\"bottom\">\r\n");
		content.append("           第&nbsp;").append(
				listResult.getCurrentPage()).append("&nbsp;页&nbsp;/&nbsp;共&nbsp;").append(
				listResult.getTotalPage()).append("&nbsp;页\r\n");
		content.append("        </td>\r\n");
		content.append("        <td width=\"52\" valign=\"bottom\">");
		if (pageNo <= 1) {
			content.append("首&nbsp;页");
		} else {
			content
					.append(
							"<a href=\"javascript:calculateGoPage(1);\">首&nbsp;页</a>");
		}
		content.append("</td>");
		// 上一页:
		content.append("<td width=\"52\" valign=\"bottom\">");
		if (pageNo <= 1) {
			content.append("上一页");
		} else {
			content.append("<a href=\"javascript:calculatePrevPage(")
					.append(listResult.getCurrentPage()).append(");\">上一页</a>");
		}
		content.append("</td>");
		// 下一页:
		content.append("<td width=\"52\" valign=\"bottom\">");
		if (pageNo >= listResult.getTotalPage()) {
			content.append("下一页");
		} else {
			content.append("<a href=\"javascript:calculateNextPage(")
					.append(listResult.getCurrentPage()).append(");\">下一页</a>");
		}
		content.append("</td>");
		// 末页:
		content.append("<td width=\"52\" valign=\"bottom\">");
		if (pageNo >= listResult.getTotalPage())
			content.append("末&nbsp;页");
		else
			content
					.append("<a href=\"javascript:calculateGoPage(").append(
							listResult.getTotalPage()).append(");\">末&nbsp;页</a>");
		content.append("</td>");

		// 自动下拉页次
		content
				.append("<td valign=\"bottom\">至<select onchange=\"javascript:calculateGoPage(this.options[this.selectedIndex].value);\">");

		// One option per page from 1 to the total; with a total of 0 the list is empty, and next
		// and last are inactive because 1 >= 0.
		for (int i = 1; i <= listResult.getTotalPage(); i++) {
			content.append("     <option  value=\"").append(i).append("\"").append((pageNo == i) ? " selected"
					: "").append(">").append(i).append("</option>\r\n");
		}
		content.append("</select>页</td>");
		content.append("      </tr>");
		content.append("    </table>");
		content.append("   </td>");
		content.append("  </tr>\r\n");
	}
	
	//查找当前模板中ctrName 对应的addFieldAlias
	private String getAddFieldAlias(Template theTemplate, String formCtrlName){
		TemplateField tField = theTemplate.getFieldByName(formCtrlName);
		if(tField == null){
			return null;
		}else{
			if(tField.getAddFieldAlias() == null || tField.getAddFieldAlias().trim().length() == 0){
				return null;
			}
			return tField.getAddFieldAlias();
		}
	}
	
	/**
	 * Maps a query control code to the opening of an input tag, left unclosed so the caller can
	 * add id, name and value; any other code returns null.
	 */
	private String getFormControlType(int type) {
		String typeStr = null;
		switch (type) {
		case I_TemplateConstant.QUERY_CONTROL_TYPE_RADIO: // radio button
			typeStr = "<input class=\"rd\" type=\"radio\"";
			break;
		case I_TemplateConstant.QUERY_CONTROL_TYPE_CHECKBOX: // checkbox 选择框
			typeStr = "<input class=\"ck\" type=\"checkbox\"";
			break;
		case I_TemplateConstant.QUERY_CONTROL_TYPE_TEXT: // text input
			typeStr = "<input type=\"text\" class=\"ip\"";
			break;
		case I_TemplateConstant.QUERY_CONTROL_TYPE_HIDDEN: // hidden
			typeStr = "<input type=\"hidden\"";
			break;
		default:
			break;
		}
		return typeStr;
	}

	// 排序字段须为列表字段别名,可带 asc/desc
	private String getListSortField(ListObject listObject, String sortField) {
		if (StringTools.isBlankStr(sortField))
			return "";
		String field = sortField.trim();
		String direction = "";
		int index = field.indexOf(' ');
		if (index != -1) {
			direction = field.substring(index + 1).trim();
			field = field.substring(0, index);
			if (!direction.equalsIgnoreCase("desc") && !direction.equalsIgnoreCase("asc"))
				return "";
		}
		for (int j = 0; j < listObject.length(); j++) {
			if (field.equals(listObject.get(j).getFieldAlias()))
				return direction.length() > 0 ? field + " " + direction : field;
		}
		return "";
	}

	// 判断orderby的字段别名是否匹配当前字段
	private boolean isIncludeMatch(String str1, String str2) {

		if (str1.equals(""))
			return false;

		int len = str2.length();
		int index = str1.indexOf(" ");

		if (index == -1)
			index = str1.length();

		if (str1.startsWith(str2)) {
			return (len == index);
		}
		return false;
	}
	
	/**
	 * Builds the doSetParentFormValue function from the assis input pairs, each String[]
	 * contributing its first two entries as one ["a","b"] element of _ref passed to
	 * setParentFormValue. With no pairs the function only shows an alert.
	 */
	private String getSetParentFormValueScript(String id,UserDataManager udm)
	{
		ArrayList list = udm.getQueryAssisInput(id);
		StringBuffer script = new StringBuffer();
		String[] temp;
		
		script.append("\r\nfunction doSetParentFormValue(radioObj)\r\n{\r\n");
		
		if(list.size()>0)
		{
			script.append("    var _ref = [");
			
			for(int i=0;i<list.size();i++)
			{
				temp = (String[])list.get(i);
				if(i>0)
					script.append(",");
				script.append("[\"").append(temp[0]).append("\",\"").append(temp[1]).append("\"]");
			}
			
			script.append("]\r\n");
			script.append("    setParentFormValue(radioObj, _ref)\r\n}\r\n");
		}
		else
		{
			script.append("    alert(\"").append("未定义辅助输入映射项").append("\");\r\n}\r\n");
		}
		
		return script.toString();
	}
}
