/*
 * Compiles a stored template, identified by its Id, into generated HTML bytes plus SELECT
 * statements, and saves them through TemplateDefineManager. The constructor that takes an Id calls
 * init, which gets a parser from ParserBuilder, runs validation and builds the add and view
 * TableObject arrays according to the parser's access method. Callers then set join strings,
 * outer-join flags and table actions. They call generateSystem() for edit, mixed and view
 * templates, or generateSystem(ListObject, String[]) for query and statistics templates. Both
 * build SQL from the table arrays, produce content from the parser and store everything with
 * saveCompileContent; problems are read through getErrorMessage and getCompileAlertMessage.
 */
package net.zalrovia.templatedefine.eo;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Hashtable;

import net.gartania.engine.ListObject;
import net.gartania.engine.ResourceBuilder;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.zalrovia.eo.TemplateField;
import net.zalrovia.templatedefine.manager.TemplateDefineManager;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

public class CompileTemplate{
	/**
	 * Charset used to turn generated link text into bytes in the query-type generateSystem; read
	 * once from Configuration when the class loads.
	 */
	private static String saveEncoding = Configuration.getInstance().getSaveEncoding();
	/**
	 * Template Id being compiled; set by init and passed to the ResourceBuilder, ParserBuilder and
	 * TemplateDefineManager calls that need it.
	 */
	private int temp_Id = 0;
	private String addJoinString = "";//添加时的关联条件
	private String joinString = "";//编辑时的关联条件
	/**
	 * Tables for the update SELECT; init fills them only for edit and view access methods and
	 * leaves them null otherwise, and the SQL builders then return an empty string.
	 */
	private TableObject[] itemTables = null;
	/**
	 * Tables for the add-init SELECT; init fills them for edit, mixed, query and statistics access
	 * methods.
	 */
	private TableObject[] itemTablesForAdd = null;

	/**
	 * When true, generateSystem() builds the add SQL with generateOuterJionSql instead of
	 * generateSql.
	 */
	private boolean isAddOuterJion = false;

	/**
	 * When true, the update SQL uses generateOuterJionSql; in the query path it is passed to
	 * makeQuerySql as 1, otherwise as 0.
	 */
	private boolean isOuterJion = false;

	/**
	 * 0 for edit and mixed, 3 for query and statistics, 1 for view; the duplicate system-field
	 * checks in the SQL builders raise errors only when it is 0.
	 */
	private int tableType = 0;

	/**
	 * Collects problems found by init and validEditTypeTable without stopping construction, so
	 * callers must read getErrorMessage to see them.
	 */
	private StringBuffer strErrorMessage = new StringBuffer("");

	/**
	 * Stays null if ParserBuilder returns no parser; both generateSystem methods dereference it,
	 * so init's error message should be checked before calling them.
	 */
	private A_TemplateParser parser = null;

	private ResourceBuilder rb = new ResourceBuilder();

	private ParserBuilder pb = new ParserBuilder();

	/**
	 * Each constructor points this manager at its own connection before any lookup.
	 */
	TemplateDefineManager tdm = null;

	/**
	 * Event constraint text from setTableActions; view and mixed templates pass it to the parser
	 * as the access condition, and generateSystem() saves it with the content.
	 */
	private String tableActions = "";

	private Connection conn =null;

	/**
	 * Accumulates the parser's compile alerts after each successful generateSystem call.
	 */
	private StringBuffer alertMessage = new StringBuffer();

	/**
	 * 以参数conn构造编译类对象
	 * @param conn
	 */
	public CompileTemplate(Connection conn) {
		// This constructor does not call init, so the parser and tables stay null and only the
		// field lookups and HTML getters that go through tdm are usable.
		this.conn = conn;
		tdm = TemplateDefineManager.getInstance();
		tdm.setConnection(conn);
	}

	/**
	 * 设置是否需要把顶层的数据表的添加SQL放入外联中
	 * @param join
	 */
	public void setAddOuterJion(boolean join) {
		isAddOuterJion = join;
	}

	/**
	 * 设置是否需要把顶层的数据表放入外联中
	 * @param join
	 */
	public void setOuterJion(boolean join) {
		isOuterJion = join;
	}

	/**
	 * 编辑指定Id的模板为html内容
	 * @param conn 数据库连接
	 * @param temp_Id 模板Id
	 * @throws Exception
	 */
	public CompileTemplate(Connection conn,int temp_Id)throws Exception {
		this.conn = conn;
		tdm = TemplateDefineManager.getInstance();
		tdm.setConnection(conn);
		// init runs after tdm has the connection because its validation and table building read
		// from conn.
		init(temp_Id);
	}

	/**
	 * 根据模板Id获取不同的模板解析对象
	 * @param temp_Id
	 * @throws Exception
	 */
	private void init(int temp_Id)throws Exception  {
		this.temp_Id = temp_Id;
		// A new parser is built from the database here; generateSystem() builds a second one for
		// the update pass of edit templates.
		parser = pb.getTemplateParser(conn,temp_Id);
		if(parser == null)
		{
			strErrorMessage.append("创建数据表对象失败！可能是没有定义数据存储字段\r\n");
			// Returning here leaves both table arrays null and tableType at 0.
			return ;
		}
		// 'e' builds both view and add tables and checks duplicate edit fields. 'm' builds add
		// tables only, 'q' and 's' build add tables with tableType 3, and 'v' builds view tables with
		// tableType 1. Any other value leaves the tables null.
		switch (parser.getAccessMethod()) {
		case I_TemplateConstant.TEMPLATE_TYPE_EDIT:
			tableType = 0;
			// Only appends to strErrorMessage, so an edit template without system fields still
			// gets its tables built.
			validEditTypeTable();
			itemTables = rb.createViewTableObject1(conn,temp_Id);
			itemTablesForAdd = rb.createAddTableObject(conn,temp_Id);
			// Throws on a duplicated edit field, which aborts the Id constructor.
			validEditTableField();
			break;
		case I_TemplateConstant.TEMPLATE_TYPE_MIXED:
			tableType = 0;
			validEditTypeTable();
			itemTablesForAdd = rb.createAddTableObject1(conn,temp_Id);
			break;
		case I_TemplateConstant.TEMPLATE_TYPE_QUERY:
		case I_TemplateConstant.TEMPLATE_TYPE_STATISTICS:
			tableType = 3;
			itemTablesForAdd = rb.createAddTableObject(conn,temp_Id);
			break;
		case I_TemplateConstant.TEMPLATE_TYPE_VIEW:
			tableType = 1;
			itemTables = rb.createViewTableObject1(conn,temp_Id);
			break;
		}
	}

	/**
	 * 验证当数据库字段相同时，是否使用了同一个控件
	 * @throws Exception
	 */
	private void validEditTableField() throws Exception{
		// Table objects are rebuilt with the true flag rather than taken from itemTables, and each
		// table is checked on its own, so the same column in two different tables is allowed.
		TableObject[] tables = rb.createTableObject(conn,temp_Id,true);
		if(tables == null)
		{
			return;
		}
		for (int i = 0; i < tables.length; i++) {
			HashMap fields = new HashMap();
			for (int j = 0; j < tables[i].length(); j++) {
				// A repeated column is accepted only when both entries use the same form control
				// and the first entry's control, looked up on the parser, is a radio or checkbox;
				// e.g. two radio entries named sex bound to one column pass, while a text box and
				// a radio bound to one column throw.
				if(fields.containsKey(tables[i].get(j).getFieldName()))
				{
					TableField tField =(TableField)fields.get(tables[i].get(j).getFieldName());
					TemplateField field1 = parser.getFieldByName(tField.getFormCtrlName());
					if(!tField.getFormCtrlName().equals(tables[i].get(j).getFormCtrlName()) ||
							(!field1.getFormCtrlType().equals("radio") && !field1.getFormCtrlType().equals("checkbox")))
					{
						throw new Exception("业务表[" + tables[i].getBusinessName() + ",别名" + tables[i].getAlias() + "]定义重复的编辑字段[" + tables[i].get(j).getCnFieldName() + "]" + tables[i].get(j).getFieldName());
					}
				}
				else
				{
					// Only the first entry per column is stored, so each later duplicate is
					// compared with that one.
					fields.put(tables[i].get(j).getFieldName(), tables[i].get(j));
				}
			}
		}
	}

	/**
	 * 获取添加sql所对应的表对象
	 * @return
	 */
	public TableObject[] getAddTables()
	{
		return itemTablesForAdd;
	}

	/**
	 * 获取编辑sql所对应的表对象
	 * @return
	 */
	public TableObject[] getTables()
	{
		return itemTables;
	}

	/**
	 * 设置添加是业务表的连接和连接条件
	 * @param addJoinString
	 */
	public void setAddJoinString(String addJoinString) {
		this.addJoinString = addJoinString;
	}

	/**
	 * 设置编辑时业务表的连接和连接条件
	 * @param joinString
	 */
	public void setJoinString(String joinString) {
		this.joinString = joinString;
	}

	/**
	 * 获取编译提示消息
	 * @return
	 */
	public String getCompileAlertMessage()
	{
		return alertMessage.toString();
	}


	/**
	 * 生成模板所对应系统文件
	 * @throws Exception
	 */
	public void generateSystem() throws Exception
	{
		String sqlForAddInit = "";
		String sql = "";
		byte[] htmlContentForAdd = null;
		byte[] htmlContentForView = null;
		byte[] finalContent = null;
		int  position = 0;
		int  stateCode = 0;
		// This overload handles edit, mixed and view templates; query and statistics templates
		// must go through generateSystem(ListObject, String[]).
		if(parser.getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_QUERY)
		{
			throw new Exception("系统错误，该模板为查询类型！");
		}

		if(parser.getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_STATISTICS)
		{
			throw new Exception("系统错误，该模板为统计类型！");
		}

		// A null itemTablesForAdd, as with view templates, gives an empty add SQL.
		if(isAddOuterJion)
		{
			sqlForAddInit = generateOuterJionSql(itemTablesForAdd,addJoinString,I_TemplateConstant.ACTION_TYPE_ADD);
		}else{
			sqlForAddInit = generateSql(itemTablesForAdd,addJoinString,I_TemplateConstant.ACTION_TYPE_ADD);
		}

		if(isOuterJion)
		{
			sql = generateOuterJionSql(itemTables,joinString,I_TemplateConstant.ACTION_TYPE_UPDATE);
		}else{
			sql = generateSql(itemTables,joinString,I_TemplateConstant.ACTION_TYPE_UPDATE);
		}

		// Edit templates produce content twice, in add mode on the existing parser and in update
		// mode on a freshly built one, and store the update part first followed by the add part.
		if(parser.getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_EDIT)
		{
			parser.setQueryString("----REPLACE_ITEM_QUERYSTRING----");
			parser.setEditType(I_TemplateConstant.ACTION_TYPE_ADD);
			htmlContentForAdd = new ScanProcess(parser).getContent();

			A_TemplateParser aParser = pb.getTemplateParser(conn, temp_Id);
			if(aParser == null)
				throw new Exception("编译错误：创建编译分析实例失败");
			aParser.setEditType(I_TemplateConstant.ACTION_TYPE_UPDATE);
			aParser.setQueryString("----REPLACE_ITEM_QUERYSTRING----");
			htmlContentForView = new ScanProcess(aParser).getContent();

			// position marks where the add part starts: a 1200-byte update part and an 800-byte
			// add part give a 2000-byte array with position 1200, which saveCompileContent stores
			// with the content.
			finalContent = new byte[htmlContentForView.length + htmlContentForAdd.length];
			System.arraycopy(htmlContentForView, 0, finalContent, 0, htmlContentForView.length);
			System.arraycopy(htmlContentForAdd, 0, finalContent, htmlContentForView.length, htmlContentForAdd.length);
			position = htmlContentForView.length;
		}else{

			// Mixed templates use add mode and view templates update mode; unlike the edit path,
			// both get tableActions as the access condition.
			if(parser.getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_MIXED)
				parser.setEditType(I_TemplateConstant.ACTION_TYPE_ADD);
			else
				parser.setEditType(I_TemplateConstant.ACTION_TYPE_UPDATE);

			parser.setAccessCondition(tableActions);
			parser.setQueryString("----REPLACE_ITEM_QUERYSTRING----");

			htmlContentForView = new ScanProcess(parser).getContent();

			// position stays 0 because there is a single part.
			finalContent = htmlContentForView;
		}

		// Template actions are rewritten before the content is saved, so the new enter action is
		// already stored if saveCompileContent then returns -1.
		doWithTemplateAction();

		stateCode = tdm.saveCompileContent(temp_Id, sqlForAddInit, sql, tableActions,finalContent,position);

		// -1 is the only status treated as failure; any other value is accepted.
		if(stateCode == -1)
		{
			throw new Exception("系统生成失败");
		}

		// Alerts are appended, so repeated generateSystem calls accumulate messages.
		this.alertMessage.append(parser.getCompileAlertMessage());
	}

	/**
	 * 进入系统模板事件处理
	 */
	private void doWithTemplateAction() throws Exception
	{
		HashMap _components = parser.getCompileVaraibales();
		String enterAction = (String)_components.get("template_eneter_action");

		// Existing actions are deleted first, so a blank or missing template_eneter_action clears
		// them and a non-blank one replaces them.
		tdm.deleteTemplateAction(temp_Id);
		if(StringTools.isBlankStr(enterAction))
			return ;

		tdm.addTemplateEnterAction(temp_Id, enterAction);
	}

	/**
	 * 生成模板所对应系统文件
	 * @param theList
	 * @param tableAliases
	 * @throws Exception
	 */
	public void generateSystem(ListObject theList,String[] tableAliases) throws Exception
	{
		String sqlForAddInit = "";
		String sql = "";
		byte[] htmlContentForView = null;
		boolean haveQueryField = false;
		boolean isAllHiddenField = true;
		int stateCode = 0;

		// Only query and statistics templates are accepted here.
		if(parser.getAccessMethod() != I_TemplateConstant.TEMPLATE_TYPE_QUERY && parser.getAccessMethod() != I_TemplateConstant.TEMPLATE_TYPE_STATISTICS)
		{
			throw new Exception("系统错误，该模板不为查询类型！");
		}
		// The add SQL here always uses generateSql whatever isAddOuterJion says, and the main SQL
		// comes from the list object rather than from itemTables.
		sqlForAddInit = generateSql(itemTablesForAdd,addJoinString,I_TemplateConstant.ACTION_TYPE_ADD);
		sql =  theList.makeQuerySql(joinString,tableAliases,conn,isOuterJion?1:0);

		// This looks for use method '3' fields and stops at the first one that is not hidden. If
		// there are none, or all are hidden, no form HTML is scanned, except for a statistics
		// template, whose form posts to systemstatis.jsp.
		for(int i=0;i<parser.length();i++)
		{
			if (parser.get(i).getUseMethod() == I_TemplateConstant.USE_METHOD_QUERY) {
				if (!haveQueryField) {
					haveQueryField = true;
				}

				if (!parser.get(i).getFormCtrlType().equals("hidden")) {
					isAllHiddenField = false;
					break;
				}
			}
		}

		if (haveQueryField || parser.getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_STATISTICS)
		{
			// With only hidden query fields no form is produced and the stored content is a link:
			// publishlist.jsp with the compile component's URL parameter, e.g. a=1 gives
			// publishlist.jsp?a=1, or systemquery2.jsp when that parameter is null.
			if (isAllHiddenField && parser.getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_QUERY)
			{
				String content = null;
				((QueryTemplateParser)parser).initCompileComponent();
				if (parser.getComplieComponent().getUrlParameter() != null)
					content = "publishlist.jsp?" + parser.getComplieComponent().getUrlParameter();
				else
					content = "systemquery2.jsp";
				htmlContentForView = content.getBytes(saveEncoding);
			}
			else
			{
				// Templates with visible query fields, and statistics templates, are run through
				// ScanProcess in add mode.
				parser.setEditType(I_TemplateConstant.ACTION_TYPE_ADD);
				parser.setQueryString("----REPLACE_ITEM_QUERYSTRING----");
				htmlContentForView = new ScanProcess(parser).getContent();
			}

		}
		else
		{
			String content = null;
			((QueryTemplateParser)parser).initCompileComponent();
			if(parser.getComplieComponent().getUrlParameter() != null)
				content = "publishlist.jsp?" + parser.getComplieComponent().getUrlParameter();
			else
				content = "systemquery2.jsp";
			// getBytes with a charset name throws UnsupportedEncodingException if the configured
			// encoding is not supported.
			htmlContentForView = content.getBytes(saveEncoding);
		}

		// Query and statistics templates are saved with empty table actions and position 0.
		stateCode = tdm.saveCompileContent(temp_Id, sqlForAddInit, sql, "",htmlContentForView,0);
		if(stateCode == -1)
		{
			throw new Exception("系统生成失败");
		}

		this.alertMessage.append(parser.getCompileAlertMessage());
	}

	/**
	 *从表中获取所有的字段名称
	 * @param table_Id
	 * @return
	 * @throws Exception
	 */
	public String[] getAllTableFields(int table_Id) throws Exception
	{
		return tdm.getAllTableFields(table_Id);
	}

	/**
	 * 获取表Id的对应表中的所有字段名称
	 * @param conn
	 * @param table_Id
	 * @return
	 * @throws Exception
	 */
	public static String[] getAllTableFields(Connection conn,int table_Id) throws Exception
	{
		// Static form for callers without an instance; it sets the manager's connection before the
		// lookup.
		TemplateDefineManager _tdm = TemplateDefineManager.getInstance();
		_tdm.setConnection(conn);
		return _tdm.getAllTableFields(table_Id);
	}

	/**
	 *获取表列表
	 * @param itemTables
	 * @return
	 */
	public static String getTableScriptValue(TableObject[] itemTables)
	{
		// Builds a JavaScript array of [alias, business name] pairs, e.g. alias u/User and d/Dept
		// give [["u","User"],["d","Dept"]]; null or empty input gives an empty string rather than
		// [].
		String tableName = "";
		if(itemTables == null)return "";
		for (int i = 0; i < itemTables.length; i++) {
			if(i>0)
				tableName = tableName + ",";
			tableName = tableName + "[\"" + itemTables[i].getAlias() + "\",\"" + itemTables[i].getBusinessName() + "\"]";
		}
		if(!tableName.equals(""))
			tableName = "[" + tableName + "]";
		return tableName;
	}

	/**
	 *获取javscript的字段列表
	 * @param itemTables
	 * @param arrName
	 * @return javascript
	 * 例如：arrBusFields["bs_user"]=[user_id,user_name]
	 * @throws Exception
	 */
	public String getFieldScriptValue(TableObject[] itemTables,String arrName) throws Exception
	{
		// Writes one assignment per table with unquoted field names, e.g. arrName f, alias u and
		// fields id,name give f["u"]=[id,name]; a null or empty field list gives f["u"]=[].
		StringBuffer theFieldScriptValue = new StringBuffer();
		String[] fieldString = null;
		if(itemTables == null)return "";
		for (int i = 0; i < itemTables.length; i++) {
			fieldString = getAllTableFields(itemTables[i].getId());
			if(fieldString != null){
				// The separator depends only on i, so a CRLF precedes every entry except the first
				// table's.
				if(i>0)
					theFieldScriptValue.append("\r\n");
				theFieldScriptValue.append(arrName + "[\"" + itemTables[i].getAlias() + "\"]=[");
				for (int j = 0; j < fieldString.length; j++) {
					if(j>0)
						theFieldScriptValue.append(",");
					theFieldScriptValue.append(fieldString[j]);
				}
				theFieldScriptValue.append("]");
			}
			else
			{
				if(i>0)
					theFieldScriptValue.append("\r\n");
				theFieldScriptValue.append(arrName + "[\"" + itemTables[i].getAlias() + "\"]=[]");
			}
		}
		return theFieldScriptValue.toString();
	}

	/**
	 *获取javscript的字段列表
	 * @param conn
	 * @param itemTables
	 * @param arrName
	 * @return javascript
	 * 例如：arrBusFields["bs_user"]=[user_id,user_name]
	 * @throws Exception
	 */
	public static String getFieldScriptValue(Connection conn,TableObject[] itemTables,String arrName) throws Exception
	{
		// Same output as the instance method, but the field lookup uses the static
		// getAllTableFields with the given connection.
		StringBuffer theFieldScriptValue = new StringBuffer();
		String[] fieldString = null;
		if(itemTables == null)return "";
		for (int i = 0; i < itemTables.length; i++) {
			fieldString = getAllTableFields(conn,itemTables[i].getId());
			if(fieldString != null){
				if(i>0)
					theFieldScriptValue.append("\r\n");
				theFieldScriptValue.append(arrName + "[\"" + itemTables[i].getAlias() + "\"]=[");
				for (int j = 0; j < fieldString.length; j++) {
					if(j>0)
						theFieldScriptValue.append(",");
					theFieldScriptValue.append(fieldString[j]);
				}
				theFieldScriptValue.append("]");
			}
			else
			{
				if(i>0)
					theFieldScriptValue.append("\r\n");
				theFieldScriptValue.append(arrName + "[\"" + itemTables[i].getAlias() + "\"]=[]");
			}
		}
		return theFieldScriptValue.toString();
	}

	/**
	 *获取模板异常处理消息
	 * @return
	 */
	public String getErrorMessage()
	{
		return strErrorMessage.toString();
	}

	/**
	 * 验证编辑类型模板是否定义了系统字段
	 * @throws Exception
	 */
	private void validEditTypeTable() throws Exception
	{
		TableObject[] updateTables =  rb.createTableObject(conn,temp_Id,true);
		boolean isHaveFieldDefine = false;
		if(updateTables != null)
		{
			// Passes at the first table that has system fields, or that has neither system nor
			// ordinary fields; e.g. if every table has only ordinary fields, the check fails.
			for (int i = 0; i < updateTables.length; i++) {
				if(updateTables[i].sysLength()>0)
				{
					isHaveFieldDefine =true;
					break;
				}else if(updateTables[i].sysLength()==0 && updateTables[i].length()==0)
				{
					isHaveFieldDefine = true;
					break;
				}
			}
		}

		// Failure is only recorded in strErrorMessage, not thrown.
		if(!isHaveFieldDefine || updateTables==null)
		{
			this.strErrorMessage.append("系统定义错误，编辑类型模板需定义系统字段和编辑类型字段！\r\n");
		}
	}

	/**
	 * 模板设置
	 * @return
	 */
	private String generateViewSetting()
	{
		return "";
	}

	private String validSetting(){
		return "";
	}

	/**
	 * 对编辑类型模板定义的数据表合法性验证
	 * 所有业务表都不定义系统字段是非法定义
	 * @throws Exception
	 */
	private void validEditTempplate() throws Exception
	{
		// Reads the itemTables field, not a parameter; it is called only from generateSql for
		// update SQL of edit templates, where init has built that field.
		boolean isDefineSysField = false;

		for (int i = 0; i < itemTables.length; i++) {
			if (itemTables[i].sysLength() > 0 && !isDefineSysField) {
				isDefineSysField = true;
			}
		}
		if(!isDefineSysField)
		{
			throw new Exception("系统定义错误，当前模板为编辑类型，所有表都没有定义可编辑的系统字段");
		}
	}

	/**
	 * 生成数据库查询语句
	 * @param itemTables
	 * @param joinString
	 * @param editType 0：添加，1：编辑
	 * @return
	 * @throws Exception
	 */
	private String generateSql(TableObject[] itemTables,String joinString,int editType) throws Exception
	{
		// Builds select alias.col as alias_col for each system field and then each non-BLOB
		// ordinary field of every table, then from with table-name and alias pairs and a where
		// clause when joinString is non-blank; e.g. bs_user alias u with system field id and field
		// name gives select u.id as u_id,u.name as u_name from bs_user u.
		StringBuffer finalSql = new StringBuffer("");
		StringBuffer tableAlias = new StringBuffer("");
		if (itemTables == null) {
			return "";
		}

		// For edit templates the update SQL requires at least one system field across all tables.
		if(parser.getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_EDIT && editType == I_TemplateConstant.ACTION_TYPE_UPDATE) {
			validEditTempplate();
		}

		for (int i = 0; i < itemTables.length; i++) {

			Hashtable sysFields = new Hashtable();
			Hashtable commonFields = new Hashtable();

			if(tableAlias.length() > 0)
				tableAlias.append(",");
			tableAlias.append(itemTables[i].getTableName() + " " + itemTables[i].getAlias());

			//判断是否列重复，重复表示重复定义了系统字段
			for (int j = 0; j < itemTables[i].sysLength(); j++) {
				// A repeated system field is skipped unless this is update SQL with tableType 0;
				// there it throws if its control's use method is edit and otherwise is added to
				// the select list a second time.
				if(sysFields.containsKey(itemTables[i].getSysField(j).getFieldName()))
				{
					if(tableType != 0 || editType != I_TemplateConstant.ACTION_TYPE_UPDATE)
						continue;
					//修改编辑类型验证
					if(parser.getFieldByName(itemTables[i].getSysField(j).getFormCtrlName()).getUseMethod() == I_TemplateConstant.USE_METHOD_EDIT)
					{
						throw new Exception("系统定义错误，表[" + itemTables[i].getBusinessName() + ",别名" + itemTables[i].getAlias() + "]系统字段定义重复");
					}
				}
				else
					sysFields.put(itemTables[i].getSysField(j).getFieldName()," ");

				if(finalSql.length()>0)
					finalSql.append(",");
				finalSql.append(itemTables[i].getAlias() + "." + itemTables[i].getSysField(j).getFieldName()
					+ " as " + itemTables[i].getAlias() + "_" + itemTables[i].getSysField(j).getFieldName());
			}

			for (int j = 0; j <itemTables[i].length(); j++) {
				// Ordinary fields are deduplicated by name within each table, and BLOB columns are
				// left out of the select list.
				if(!commonFields.containsKey(itemTables[i].get(j).getFieldName()))
				{
					commonFields.put(itemTables[i].get(j).getFieldName()," ");
					if(itemTables[i].get(j).getFieldType() != I_DbConstant.TYPE_BLOB)
					{
						if(finalSql.length()>0)
							finalSql.append(",");
						finalSql.append(itemTables[i].getAlias() + "." + itemTables[i].get(j).getFieldName()
							+ " as " + itemTables[i].getAlias() + "_" + itemTables[i].get(j).getFieldName());
					}
				}
			}
		}

		// With no columns the result is an empty string and the join condition is dropped as well.
		if(finalSql.length()>0){

			finalSql.insert(0,"select ");
			finalSql.append(" from ");
			finalSql.append(tableAlias);

			// trim is called on joinString here, so it must not be null; the field defaults to an
			// empty string.
			if(!joinString.trim().equals(""))
			{
				finalSql.append(" where " + joinString);
			}
		}

		return finalSql.toString();
	}

	/**
	 * @param itemTables
	 * @param joinString
	 * @param typeNumber 0：添加语句，1：编辑语句
	 * @return
	 * @throws Exception
	 */
	private String generateOuterJionSql(TableObject[] itemTables, String joinString,int typeNumber) throws Exception {
		// Builds the same select list as generateSql, except that a repeated system field is never
		// selected twice: it throws for update SQL with tableType 0 and is skipped otherwise;
		// validEditTempplate is not run here.
		StringBuffer finalSql = new StringBuffer("");
		StringBuffer tableAlias = new StringBuffer("");
		String[] arrJion = null;
		if (itemTables == null) {
			return "";
		}

		if(joinString!=null && joinString.trim().length()>0)
		{
			// Splits on the exact text " And ", e.g. "a.x=b.y And b.z=c.w" gives two conditions;
			// other spellings such as "and" or "AND" are not split.
			arrJion = joinString.split(" And ");
		}

		for (int i = 0; i < itemTables.length; i++) {

			Hashtable sysFields = new Hashtable();
			Hashtable commonFields = new Hashtable();

			if(tableAlias.length() > 0)
				tableAlias.append(",");
			tableAlias.append(itemTables[i].getTableName() + " " + itemTables[i].getAlias());

			//判断是否列重复，重复表示重复定义了系统字段
			for (int j = 0; j < itemTables[i].sysLength(); j++) {
				if(sysFields.containsKey(itemTables[i].getSysField(j).getFieldName()))
				{
					if(tableType == 0 && typeNumber==I_TemplateConstant.ACTION_TYPE_UPDATE) {
						throw new Exception("系统定义错误，表[" + itemTables[i].getBusinessName() + ",别名" + itemTables[i].getAlias() + "]系统字段["+itemTables[i].getSysField(j).getCnFieldName()+"]定义重复");
					}
				}else
				{
					sysFields.put(itemTables[i].getSysField(j).getFieldName()," ");
					if(finalSql.length()>0)
						finalSql.append(",");
					finalSql.append(itemTables[i].getAlias() + "." + itemTables[i].getSysField(j).getFieldName()
							+ " as " + itemTables[i].getAlias() + "_" + itemTables[i].getSysField(j).getFieldName());
				}
			}

			for (int j = 0; j <itemTables[i].length(); j++){
				if(!commonFields.containsKey(itemTables[i].get(j).getFieldName())){
					commonFields.put(itemTables[i].get(j).getFieldName()," ");
					if(itemTables[i].get(j).getFieldType() != I_DbConstant.TYPE_BLOB){
						if(finalSql.length() >0)
							finalSql.append(",");
						finalSql.append(itemTables[i].getAlias() + "." + itemTables[i].get(j).getFieldName()
							+ " as " + itemTables[i].getAlias() + "_" + itemTables[i].get(j).getFieldName());
					}
				}
			}
		}

		if(finalSql.length()>0){
			finalSql.insert(0,"select ");
			// arrJion is set only when joinString is non-blank, so the blank check must stay ahead
			// of arrJion.length. The from part comes from getOuterJionString, or from the table
			// list when there is no join condition.
			if(!joinString.trim().equals("") && arrJion.length>0)
			{
				finalSql.append(getOuterJionString(arrJion,itemTables));
			}
			else
			{
				finalSql.append(" from ");
				finalSql.append(tableAlias);
			}
		}

		return finalSql.toString();
	}

	/**
	 * 构造外联表的连接语句
	 * @param jion 外联表的条件数组
	 * @param itemTables 当前模板的所有数据表
	 * @return String 当前以外联的表的连接语句
	 * @throws Exception
	 */
	private String getOuterJionString(String[] jion,TableObject[] itemTables)throws Exception
	{
		// A new OuterJoin is created per call, and its result takes the place of the plain from
		// clause that generateOuterJionSql otherwise appends.
		OuterJoin oj = new OuterJoin();
		return oj.getOuterJionString(jion, itemTables);
	}

	private String generateQuerySetting()
	{
		return "";
	}

	/**
	 * 设置模板的事件约束条件
	 * @param tableActions
	 */
	public void setTableActions(String tableActions)
	{
		this.tableActions = tableActions;
	}

	/**
	 * 获取数据检索条件编辑HTML
	 * @param temp_Id
	 * @return
	 */
	public String getDataRetrRuleHtml(int temp_Id)
	{
		return tdm.getDataRetrRuleHtml(temp_Id);
	}

	/**
	 * 获取(编辑或浏览)事件约束条件编辑HTML
	 * @param temp_Id
	 * @return
	 */
	public String getSqlJoinHtml(int temp_Id)
	{
		// Uses AddDataRetrRule as the default field name.
		return getSqlJoinHtml(temp_Id,"AddDataRetrRule");
	}

	/**
	 * 获取(编辑或浏览)事件约束条件编辑HTML
	 * @param temp_Id
	 * @param dtrlField
	 * @return
	 */
	public String getSqlJoinHtml(int temp_Id,String dtrlField)
	{
		return	tdm.getSqlJoinHtml(temp_Id,dtrlField);
	}

	/**
	 * 获取添加事件约束编辑HTML
	 * @param temp_Id
	 * @return
	 */
	public String getAddDataRetrRuleHtml(int temp_Id)
	{
		return tdm.getAddDataRetrRuleHtml(temp_Id);
	}

	public static void main(String[] args) throws Exception {

	}



}
