/*
 * Reads business data for one or more templates, named by the comma-separated temp_Id request
 * parameter, and renders it as XML for printing. The constructor opens a connection, loads each
 * template's record and its list components through getTemplateData, then closes it. Field values
 * go into data, keyed "T<templateId>.<formCtrlName>". Rows of each data list component are
 * appended to tablesData, and getXmlWordPrintData joins both into one document. All database work
 * happens during construction.
 */
package net.gartania.db;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.ComponentData;
import net.gartania.engine.FieldDataTypeValue;
import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ListResult;
import net.gartania.engine.ResourceBuilder;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.gartania.engine.TemplateEngine;
import net.gartania.engine.TemplateField;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.I_TemplatePara;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.common.Tools;
import net.gartania.engine.control.io.ComponentParser;
import net.gartania.engine.manager.UserDataManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.RequestObject;
import net.sylaria.common.exception.TemplateInitException;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * 
 * <p>
 * Title:DataRetrieve.java;
 * </p>
 * <p>
 * Description：数据接口，读取多模板业务数据的主接口
 * </p>
 * 
 */
public class DataRetrieve implements Serializable {
	private static final long serialVersionUID = 1L;
	private HttpServletRequest request = null;
	private String[] tempIds = null;
	/**
	 * Insertion order is kept so the print XML lists fields in the order the templates and their
	 * fields were read.
	 */
	private LinkedHashMap data = new LinkedHashMap(); // 业务数据
	/**
	 * Accumulates ready-made XML for every data list component across all templates.
	 */
	private StringBuffer tablesData = new StringBuffer();
	/**
	 * Open only while the constructor runs and null afterwards.
	 */
	private Connection conn = null;
	private UserDataManager um = null;

	/*
	 * 构造方法，初始化DataRetrieve
	 */
	public DataRetrieve(HttpServletRequest request) throws Exception {
		this.request = request;
		String templates = this.request.getParameter("temp_Id");
		if (templates != null) {
			// Ids that are not integers are skipped without error.
			tempIds = templates.split(",");
		}

		try {
			conn = ConnectionManager.getInstance().getConnection();
			if (tempIds != null) {
				for (int i = 0; i < tempIds.length; i++) {
					if (StringTools.isInteger(tempIds[i])) {
						getTemplateData(tempIds[i]);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			// The connection is closed even after a failure, so the object never holds a live
			// connection once construction returns.
			ConnectionManager.close(conn);
			conn = null;
		}
	}

	/**
	 * Runs the template's action class of kind 3, if one is configured. A return value of -1
	 * aborts loading with that action's error message.
	 */
	private void doAction(int temp_Id, TemplateContext _context) throws Exception {
		// 执行action
		String tempconfig = (_context == null || _context.getTemplate() == null) ? null : _context.getTemplate()
				.getTempConfig();
		Template template = ObjectCache.getInstance(tempconfig, null).getTemplate(new Integer(temp_Id));
		I_TemplateAction beforeShowAction;
		String actionClass = template.getActionClass(3);
		if (actionClass != null) {
			beforeShowAction = Tools.getTemplateAction(request, actionClass, 3);
			if (beforeShowAction.execute(_context) == -1)
				throw new TemplateInitException(beforeShowAction.getErrorMessage());
		}
	}

	/*
	 * 生成打印用的XML数据
	 */

	public String getXmlWordPrintData() {
		// Keys such as "T5.name" become element names and values are wrapped in CDATA. tablesData
		// is inserted as it stands, because createTable already escaped its values.
		StringBuffer allData = new StringBuffer();
		Iterator enums = data.keySet().iterator();
		allData.append("<xml id='xmlDoc' version='1.0' encoding='gbk'>\n"); // 开始标签
		allData.append("<root>");
		allData.append("<inputdata>");
		while (enums.hasNext()) {
			String key = (String) enums.next();
			String value = (String) data.get(key);
			allData.append("<").append(key).append("><![CDATA[").append(StringTools.ifNull(value)).append("]]></")
					.append(key).append(">");
		}
		allData.append("</inputdata>"); // 结束标签

		allData.append("<tables>");
		allData.append(tablesData);
		allData.append("</tables>");

		allData.append("</root></xml>");

		return allData.toString();
	}

	/*
	 * 处理模板中的数据列表组件
	 */
	private void createQueryListsByTable(Template template, TemplateContext _context) throws Exception {
		Enumeration enums = template.getComponentIds();
		I_TemplatePara tempPara = _context.getTemplatePara();
		String queryString = request.getParameter("querystring");
		tempPara.setQueryString(queryString);

		if (enums == null) {
			return;
		}
		while (enums.hasMoreElements()) {
			ComponentData cData = template.getComponent((String) enums.nextElement());

			if (cData.getClassName().equalsIgnoreCase("net.gartania.engine.control.DataListComponent")) {

				ComponentParser parser = new ComponentParser();
				Map attris = parser.parseAttribute(cData.getAttr());
				createTable(cData, attris, tempPara);

			}

		}
	}

	/**
	 * Runs the list query for one data list component and appends its rows as XML. For example,
	 * two rows in component "list1" of template 7 give <T7_list1>, with two <row> elements each
	 * starting with <a0> holding its 1-based number, then <a1>, <a2> and so on for the columns.
	 */
	private void createTable(ComponentData cData, Map attris, I_TemplatePara templatePara) throws Exception {

		String beforeActionClass = null;
		int temp_Id = templatePara.getTemplate().getTemp_Id();
		String afterActionClass = null;
		boolean isFormatFloatValue = false;
        String strListId = (String) attris.get("listid");
        String floatValue = (String) attris.get("floatvalue");
		String queryField = (String) attris.get("queryfield");
        String format = (String) attris.get("format");
        String _actionClass = (String) attris.get("actionclass");
        // 默认设置
        int lines = -1; 
        int pos =-1;
        int listId =-1;
        ListObject listObject = null;
		//获取lines参数；
		if (!StringTools.isBlankStr(format)) {
			String[] temp = format.split(";");
			if(StringTools.isInteger(temp[0])){
				lines = Integer.parseInt(temp[0]);
			}
		}
		
        // 获取当前视图中的列表信息;
		if(strListId != null){
			// listid must contain a comma; without one listId stays -1 and that id is passed to
			// the cache.
			pos = strListId.indexOf(",");
			if(pos!=-1){
				if(StringTools.isInteger(strListId.substring(0, pos))){			
					listId = Integer.parseInt(strListId.substring(0, pos), 10); // 取数据集ID			
				}
			}
		}
		if(floatValue!= null && floatValue.equals("1")){
			isFormatFloatValue = true;
		}
       
		// The actionclass text before the comma names the before-query action and the text after
		// it names the after-query action. With no comma, the whole value is the before-query
		// action only.
		if (!StringTools.isBlankStr(_actionClass)) {
			int _pos = _actionClass.indexOf(",");
			if (_pos != -1) {
				if (_pos > 0) {
					beforeActionClass = _actionClass.substring(0, _pos);
				}
				afterActionClass = _actionClass.substring(_pos + 1); // 没有逗号,则是前执行
				// ,有逗号,则2个都要执行
			} else {
				beforeActionClass = _actionClass;
			}
		}
		TableObject[] tables = null;
        listObject = ObjectCache.getInstance(templatePara.getTemplate().getTempConfig(), null).getListObject1(listId);
		        // Query fields are turned into query tables whose values are filled from the
		        // request, so request parameters restrict the list query.
		        if (!StringTools.isBlankStr(queryField)) {
			ResourceBuilder rb = new ResourceBuilder();
			tables = rb.createQueryTableByString(templatePara.getTemplate(), queryField); 
			if (tables == null)
				throw new Exception("系统运行错误，请联系系统管理员");
	        Tools.setQueryTableValues(new RequestObject(request), templatePara, tables, null );
		}
		ListObjectPara listObjectPara = null ;
		listObjectPara = listObject.getListObjectPara(tables, cData.getTagData());

		TemplateContext _context = templatePara.getContext(); 
		listObjectPara.setTemplateContext(_context);
		if (beforeActionClass != null) {

			I_TemplateAction beforeShowAction = (I_TemplateAction) Class.forName(beforeActionClass).newInstance();
			// The before action receives the tables and list parameters through the context and
			// may change them before the query runs.
			_context.setTables(tables);
			_context.setListObjectPara(listObjectPara);
			beforeShowAction.execute(_context);
		}
		// 执行查询;
		um = UserDataManager.getInstance(); 
		// The list query uses the connection opened by the constructor.
		um.setConnection(conn);  

		ListResult listResult;
		if(lines>0) listObjectPara.setPageSize(lines);
		listObjectPara.setFormatFloat(isFormatFloatValue);
		formatField(listObjectPara,format);
		
		//查询业务数据;
		listResult = um.makeQuery(listObjectPara);
		// 执行afterAction;
		if (afterActionClass != null) {
			I_TemplateAction _action = (I_TemplateAction)Class.forName(afterActionClass).newInstance();
			_context.setListResult(listResult);
			_context.setListObjectPara(listObjectPara);

			_action.execute(_context);
		}
		
		tablesData.append("<T").append(temp_Id).append("_").append(cData.getName()).append(">");
		// 填充数据
		for (int i = 0; i < listResult.length(); i++) {
			tablesData.append("<row>\n");
			tablesData.append("<a0>").append((i + 1)).append("</a0>\n");
			for (int j = 0; j < listResult.get(i).length(); j++) {

				// Each cell writes the XML-escaped text of its original value, so a null value
				// appears as "null".
				tablesData.append("<a").append((j + 1)).append(">").append(
						StringTools.toXmlString(String.valueOf(listResult.get(i).get(j).getOriginalValue()))).append("</a").append((j + 1)).append(
						">\n");
			}
			tablesData.append("</row>\n");
		}
		tablesData.append("</T").append(temp_Id).append("_").append(cData.getName()).append(">");
		
	}

	/*
	 * 处理format格式信息
	 */
	private void formatField(ListObjectPara listpara, String format) {
		if (StringTools.isBlankStr(format))
			return;
		String[] temp = format.split(";");
		int type = 0;
		int pos = -1;
		// A format made of only the page-size segment has no field rules.
		if (temp.length <= 1)
			return;
		for (int j = 0; j < listpara.length(); j++) {
			type = listpara.get(j).getListField().getFieldType();
			if (type == I_DbConstant.TYPE_CHAR || type == I_DbConstant.TYPE_CLOB || type == I_DbConstant.TYPE_DATETIME || type == I_DbConstant.TYPE_LONG_DATETIME) {
				for (int i = 1; i < temp.length; i++) {
					pos = temp[i].indexOf(",");
					if (listpara.get(j).getListField().getListFieldId() == Integer
							.parseInt(temp[i].substring(0, pos))) {
						listpara.get(j).setFieldFormat(temp[i].substring(pos + 1));
					}
				}
			} else if (type == I_DbConstant.TYPE_FLOAT) {
				for (int i = 1; i < temp.length; i++) {
					pos = temp[i].indexOf(",");
					if (listpara.get(j).getListField().getListFieldId() == Integer
							.parseInt(temp[i].substring(0, pos))) {
						listpara.get(j).setPrecision(Integer.parseInt(temp[i]
								.substring(pos + 1)));
					}
				}
			}

		}

	}

	/*
	 * 获取模板数据
	 */
	private void getTemplateData(String temp_Id) throws Exception {
		Template template = ObjectCache.getInstance().getTemplate(new Integer(temp_Id));
		if (template == null)
			return;
		I_TemplatePara tempPara = Tools.getTemplatePara(template, false);

		I_ValuesObject values = null;
		if (request != null) {
			values = new RequestObject(request);
		}
		String queryString = request.getParameter("querystring");
		String limitCondition = Tools.getLimitCondition(template, values, false, template.getTemp_Id());

		tempPara.setEditType(I_TemplateConstant.ACTION_TYPE_UPDATE);
		tempPara.setQueryString(queryString);
		if (limitCondition != null)
			tempPara.setLimitCondition(limitCondition);

		HashMap result = new HashMap();
		// The record is fetched only when the template has a data retrieval rule; otherwise result
		// stays empty and no field values are added.
		if (!tempPara.getDataRetrRule().equals("")) {
			// The user data manager is created once and reused for later templates.
			if (um == null) {
				um = UserDataManager.getInstance();
				// 设置数据连接;
				um.setConnection(conn);
			}

			result = um.getResult(tempPara);
		}

		TemplateContext _context = new TemplateContext(request, null, null, tempPara);
		_context.setTemplate(template);
		String encoding = template.getVariable("encoding");
		if (encoding == null) {
			encoding = Configuration.getInstance().getContentEncoding();
		}
		_context.setEncoding(encoding);
		_context.setConn(conn);
		_context.setTemplate(template);
		_context.setContextMap(result);
		TemplateEngine.getXmlNotFromField(template, values, result, tempPara.getEditType());
		
		// 定义一些变量
		_context.put("request", values);

		// 设置变量
		tempPara.setTemplateContext(_context);
        // 执行before action
		doAction(Integer.parseInt(temp_Id), _context);
		// 处理检索条件;
		createQueryListsByTable(template, _context);
		for (int i = 0; i < template.length(); i++) {
			TemplateField field = template.get(i);

			// Result keys use "_" where field aliases use ".", for example "a.name" becomes
			// "a_name".
			String fieldAlias = field.getFieldAlias().replace('.', '_');
			FieldDataTypeValue dtValue = (FieldDataTypeValue) result.get(fieldAlias);
			if (dtValue != null) {
				data.put("T" + template.getTemp_Id() + "." + field.getFormCtrlName(), field
						.getFieldValueByString0(dtValue));
			}
		}

	}

	public void close() {

	}

   	
}
