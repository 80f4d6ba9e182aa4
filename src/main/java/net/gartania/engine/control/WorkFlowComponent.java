/*
 * Connects a template form to a pluggable workflow engine. When attributes are initialised, it
 * loads an I_WorkFlow implementation by class name, uses request parameters to tell a form display
 * from a post, and initialises a new or existing workflow instance. On display it renders
 * transition buttons, either as a default HTML table or through a compiled HTML unit. On post it
 * sets recipients, moves the instance along the chosen transition, then runs any pending message
 * component. At compile time it emits the hidden inputs and client script that fill in those
 * values and submit the form; doView and doPost do nothing while i_wf is still null.
 */
package net.gartania.engine.control;

import java.io.StringWriter;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.TemplateField;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.common.I_Compile;
import net.gartania.engine.common.I_WorkFlow;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.compile.CompileMediator;
import net.gartania.engine.control.unit.ItemHtmlUnit;
import net.gartania.engine.manager.UserDataManager;
import net.gartania.engine.node.context.WorkFlowContext;
import net.gartania.engine.node.el.Node;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.common.Operator;
import net.sylaria.common.upload.UpRequest;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

public class WorkFlowComponent extends BaseComponent implements I_Compile,I_DbConstant{
	/**
	 * Each of these suffixes is joined to the component name with "_" to form a request parameter
	 * name, so a component named "wf1" reads "wf1_Wf_Id", "wf1_Ins_Id" and so on, matching the
	 * hidden inputs written by getFormElements.
	 */
	private static final String WFID_NAME = "Wf_Id";//流程编号参数名
	private static final String TASK_ID = "task_Id";//任务Id
	private static final String INSTANCEID_NAME = "Ins_Id";//实例Id参数名	
	private static final String TRANSITION_NAME = "Transition_Name";//迁移名称	
	private static final String RECIPIENTS = "Recipients";//接收人参数名
	public static final String DESCRIPTION = "description";
	/**
	 * Fully qualified class name instantiated by reflection in initWorkFlow; it is required and
	 * must match a dotted-identifier pattern.
	 */
	protected String interfaceClass = null;
	/**
	 * Template field name whose table column stores the workflow instance id; required both at
	 * runtime and at compile time.
	 */
	protected String instanceField = null;
	/**
	 * -1 selects the default button table in doView; any parsed integer is the id of an
	 * ItemHtmlUnit used to render the buttons instead.
	 */
	protected int unitId = -1;	
	/**
	 * Recipient selection URL; the next node id is appended directly after it, and a leading "/"
	 * gets the context path prepended in doView.
	 */
	protected String selectUserUrl = null;
	/**
	 * Expected as "width,height" for the selection window; set to "" when the attribute is absent.
	 */
	protected String selectWin = null;
	/**
	 * Fallback workflow id, used on display only when neither configured request parameter carries
	 * a workflow or instance id.
	 */
	protected String wfId = null;
	/**
	 * Comma-separated "urlOrTemplateId,paraName,fieldName[,windowParameters]", parsed by
	 * generateUrl.
	 */
	private String viewUrl = null;
	protected String workFlowIdParaName = null;
	/**
	 * Description expression: "$text" is literal, "#var" is a context variable, any other name is
	 * a request parameter or form field, and "+" joins several parts.
	 */
	protected String description = null;
	protected String saveButton = null;	
	protected String instanceIdParaName = null;
	/**
	 * Remains null until initWorkFlow creates it, and doView and doPost return early while it is
	 * null.
	 */
	protected I_WorkFlow i_wf = null;
	/**
	 * Set only when a file upload is present, so that getRequestValue reads parameters from the
	 * upload request rather than the servlet request.
	 */
	private UpRequest upRequest = null;
	
	@Override
	protected void doInitAttribute(String attrs) throws Exception{
		String strUnitId = getAttribute("unitId");
		this.interfaceClass = getAttribute("interfaceClass");
		this.instanceField = getAttribute("instanceField");		
		this.description = getAttribute(DESCRIPTION);
		this.workFlowIdParaName = getAttribute("workFlowId");
		this.instanceIdParaName = getAttribute("instanceId");		
		this.selectUserUrl = getAttribute("selectUserUrl");
		this.selectWin = getAttribute("selectWin");		
		this.viewUrl = getAttribute("viewUrl");
		// With a file upload, form fields must be read through its request wrapper, which is why
		// every parameter read in this class goes through getRequestValue.
		if(fileUpload != null){
			this.upRequest = fileUpload.getRequest();
		}
		if(this.selectWin == null) this.selectWin = "";
		
		this.wfId = getAttribute("wfId");
		this.saveButton = getAttribute("saveButton");
		// A non-integer or missing unitId leaves -1, so the default table rendering is used.
		if(StringTools.isInteger(strUnitId))
			this.unitId =  Integer.parseInt(strUnitId);
		// The workflow is initialised only when template parameters exist; a missing context
		// aborts with an exception telling the user to recompile the template in non-bound mode.
		if(this.templatePara != null){
			if(this.templatePara.getContext() == null)
				throw new Exception("表单环境上下文为空，请将模板设置为非绑定模式后重新编译");		
			HttpServletRequest request = this.templatePara.getContext().getRequest();
			ServletContext application = this.templatePara.getContext().getServletContext();
			initWorkFlow(request, application);
		}
	}
	
	/**
	 * Instance id as received from the request before init; stays null or blank for a new
	 * instance.
	 */
	private String originalInsId = null;	
	public String getOriginalInsId(){return originalInsId;}
	/**
	 * Set in initWorkFlow when no instance id arrives; it decides how setInstanceFieldValue stores
	 * the id and how doPost chooses recipients.
	 */
	private boolean isNewInstance = false;
	
	private void initWorkFlow(HttpServletRequest request,ServletContext application) throws Exception{
		String wf_Id = getRequestValue(request, name + "_" + WFID_NAME);
		String instance_Id = null;
		// The "<name>_Wf_Id" hidden input exists only in the compiled form, so its presence marks
		// a form submission as opposed to a first display.
		boolean isPost = (wf_Id != null);
		if(StringTools.isBlankStr(this.instanceField))
			throw new Exception("未设置存储工作流实例Id的业务表字段");
		if(StringTools.isBlankStr(this.interfaceClass))
			throw new Exception("没有设置工作流接口的实现类");
		// Requires dot-separated Java identifiers, e.g. "a.b.WfImpl" passes while "a..b" or "a-b"
		// is rejected before reflection is attempted.
		if(!Pattern.matches( "[A-Za-z_][A-Za-z_0-9]*(\\.[A-Za-z_][A-Za-z_0-9]*)*", this.interfaceClass))
			throw new Exception("工作流接口的实现类["+this.interfaceClass+"]格式非法");
		// On display, ids come from the configured parameter names, and the wfId attribute fills
		// in only when both of them are blank.
		if(!isPost){
			wf_Id = request.getParameter(this.workFlowIdParaName);
			instance_Id = request.getParameter(this.instanceIdParaName);
			if(StringTools.isBlankStr(wf_Id) && StringTools.isBlankStr(instance_Id)){
				if(!StringTools.isBlankStr(this.wfId)){
					wf_Id = this.wfId;
				}
			}
		}else{			
			// On post, the workflow id stays as read from the hidden field and the instance id
			// also comes from its hidden field.
			instance_Id = getRequestValue(request, name + "_" + INSTANCEID_NAME);
		}
		this.originalInsId = instance_Id;//原始实例Id
		//创建工作流接口的实现类
		try{
			// Any failure inside this try, including description resolution, is reported as one
			// exception naming the class, after its stack trace is printed.
			this.i_wf = (I_WorkFlow)Class.forName(interfaceClass).newInstance();  
			if(isPost && !StringTools.isBlankStr(this.description)){
				//在初始化之前先获取办件信息，否则在接下来的操作中，办件信息已经被初始化
				String _description = null;
				// Single-part form, e.g. "$Leave request" yields "Leave request"; a plain name
				// tries the request parameter first and falls back to the stored table value of
				// the matching template field.
				if(this.description.indexOf("+") == -1){
					String temp = null;
					if(this.description.startsWith("$")){
						temp = this.description.substring(1);
					}else if(this.description.startsWith("#")){
						temp = (String)this.templatePara.getContext().get(this.description.substring(1));
					}else{
						temp = getRequestValue(request, this.description);
						if(temp == null){
							TemplateField _Field = templatePara.getTemplate().getFieldByName(this.description);
							if(_Field != null){
								temp = getTableFieldValue(_Field.getFieldAlias());								
							}
						}
					}		
					_description = temp;
					this.i_wf.setDescription(temp);
				}else{
					_description = getComposeDescription(request);
					this.i_wf.setDescription(_description);				
				}
				// Exposed as the request attribute "description" so later processing of the same
				// request can read the resolved text.
				request.setAttribute(DESCRIPTION, _description);	
			}
		}catch(Exception ex){
			ex.printStackTrace();
			throw new Exception("工作流接口实现类["+this.interfaceClass+"]初始化失败");
		}
		TemplateContext context = this.templatePara.getContext();		
		// The component's connection is shared through the context only if none is set, so the
		// workflow implementation can use the same connection.
		if(context.getConn() == null)
			context.setConn(this.conn);
		//初始化并获取工作流实例
		if(StringTools.isBlankStr(instance_Id)){
			this.isNewInstance = true;
			//迁移名称为$END时仅保存数据, 不初始化流程
			if(isPost){
				String tansitionName = getRequestValue(request, name + "_" + TRANSITION_NAME);
				// Here i_wf has been created but init is skipped; doPost stops at the same "$END"
				// check before any transition.
				if(tansitionName != null && tansitionName.equals("$END"))
					return;				
			}
			this.i_wf.init(context, this, wf_Id, true, isPost);
		}else{
			this.i_wf.init(context, this, instance_Id, false, isPost);
		}
		//根据不同的情况设置实例数据
		if(isPost){//表单自动提交
			// On post the instance field receives the new instance id, or is marked UNDO for an
			// existing instance; see setInstanceFieldValue.
			setInstanceFieldValue(this.i_wf.getInstanceId());
			context.put(name + "_" + WFID_NAME, this.i_wf.getWorkFlowId());
		}else{//Form页面上下文设置
			context.put(name + "_" + WFID_NAME, this.i_wf.getWorkFlowId());
			// "P__Wf_Id" is read back by getDefaultActionHtml when it builds task-node selection
			// URLs.
			context.put("P__Wf_Id", this.i_wf.getWorkFlowId());
			context.getRequest().setAttribute("P__Wf_Id", this.i_wf.getWorkFlowId());
			if(!isNewInstance)
				context.put(name + "_" + INSTANCEID_NAME, instance_Id);
		}
		//再利用实例时设置当前流程实例
		if(instance_Id != null && !instance_Id.trim().equals(""))
			context.put("_TASK_INSTANCE_ID_", instance_Id);
	}
	
	/**
	 * Splits on "+" and resolves each part like the single form, except that an empty request
	 * value also falls back to the table field and empty context values are skipped. Example:
	 * "$No.+#code+title" with code "A7" and request title "Trip" gives "No.A7Trip"; if nothing is
	 * appended the result is null.
	 */
	private String getComposeDescription(HttpServletRequest request) throws Exception{
		String[] arr = this.description.split("\\+");
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < arr.length; i++){
			if(arr[i].startsWith("$")){//非控件类型
				sb.append(arr[i].substring(1));				
			}else if(arr[i].startsWith("#")){//用于模板变量
				String t = (String)this.templatePara.getContext().get(arr[i].substring(1));
				if(t != null && !t.equals(""))
					sb.append(t);
			}else{
				String temp = getRequestValue(request, arr[i]);
				if(temp == null || temp.equals("")){
					TemplateField _Field = templatePara.getTemplate().getFieldByName(arr[i]);
					if(_Field != null){
						temp = getTableFieldValue(_Field.getFieldAlias());			
					}
				}
				if(temp != null)
					sb.append(temp);
			}
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	/**
	 * Ensures loadFieldValueFromDb runs at most once per component across both getTableFieldValue
	 * overloads; it is set even when queries fail or return no row.
	 */
	private boolean isLoadNoPermissionField = false;
	/**
	 * 根据TableField对象获取指定字段的值, 不管字段是否有全选中
	 * @param field
	 */
	public String getTableFieldValue(TableField field){
		if(field == null) return null;
		if(field.getStatus() == 1) return field.getFieldValue();
		if(!this.isLoadNoPermissionField){
			for(int x = 0; x < this.templateTables.length; x++){
				loadFieldValueFromDb(this.templateTables[x]);	
			}
			this.isLoadNoPermissionField = true;
		}
		if(this.noPermissionFieldValues != null)
			return (String)this.noPermissionFieldValues.get(field.getFullAliasName());
		return null;
	}
	
	/**
	 * 根据带有表别名的字段名称去获取表字段的值, 不管字段是否有全选中
	 * @param fieldAlias
	 */
	public String getTableFieldValue(String fieldAlias){
		// Expects "tableAlias.fieldName", split at the first dot; the table alias is matched
		// case-insensitively, and a name without a dot or an unknown alias or field yields null.
		int pos = fieldAlias.indexOf(".");
		if(pos == -1) return null;
		TableField field = null;
		for(int x = 0; x < this.templateTables.length; x++){
			if(this.templateTables[x].getAlias().equalsIgnoreCase(fieldAlias.substring(0, pos))){
				field = this.templateTables[x].getFieldByName(fieldAlias.substring(pos + 1));
				break;
			}
		}
		if(field == null) return null;
		if(field.getStatus() == 1) return field.getFieldValue();
		if(!this.isLoadNoPermissionField){
			for(int x = 0; x < this.templateTables.length; x++){
				loadFieldValueFromDb(this.templateTables[x]);	
			}
			this.isLoadNoPermissionField = true;
		}
		if(this.noPermissionFieldValues != null)
			return (String)this.noPermissionFieldValues.get(field.getFullAliasName());
		return null;
	}
	
	/**
	 * A request parameter from the template context takes priority; otherwise the stored value of
	 * the template field of that name is used, and null is returned for an unknown name.
	 */
	public String getFormCtrlValue(String name){
		String value = getTemplatePara().getContext().getReqParameter(name);
		if(value == null){
			TemplateField filed = templatePara.getTemplate().getFieldByName(name);
			if(filed == null) return null;
			value = getTableFieldValue(filed.getFieldAlias());
		}
		return value;
	}

	/**
	 * Values of fields not loaded with the form, keyed "tableAlias.fieldName"; null until some
	 * table query returns a row.
	 */
	private HashMap noPermissionFieldValues = null;
	/**
	 * 该方法用于获取没有被选中字段的值，此处字段来着同一张表，所取值也是同一表针的值
	 * @param table
	 */
	private void loadFieldValueFromDb(TableObject table){
		StringBuffer sqlBuf = new StringBuffer();
		int x = 0;
		for(int i = 0; i < table.length(); i++){				
			if(table.get(i).getStatus() != 1){
				if(x > 0) sqlBuf.append(",");
				sqlBuf.append(table.get(i).getFieldName());
				x++;
			}
		}
		// When every field is already loaded there is nothing to select, so no query runs.
		if(sqlBuf.length() == 0) return;
		sqlBuf.insert(0, "Select ");
		x = 0;
		sqlBuf.append(" from ").append(table.getTableName());
		List<String> params = new ArrayList<String>();
		for(int i = 0; i < table.sysLength(); i++){
			if(table.getSysField(i).getFieldValue().trim().equals("")){
				continue;
			}else{
				if(x == 0){
					if(table.getSysField(i).getFieldType() == TYPE_CHAR ||
							table.getSysField(i).isDate()){						
						sqlBuf.append(" where " + table.getSysField(i).getFieldName() + "=?");
						params.add(table.getSysField(i).getFieldValue());
					}else{						
						sqlBuf.append(" where " + table.getSysField(i).getFieldName() + "=" + toSqlNumber(table.getSysField(i).getFieldValue(), params));
					}
				}else{
					if(table.getSysField(i).getFieldType() == TYPE_CHAR ||
							table.getSysField(i).isDate()){						
						sqlBuf.append(" and " + table.getSysField(i).getFieldName() + "=?");
						params.add(table.getSysField(i).getFieldValue());
					}else{						
						sqlBuf.append(" and " + table.getSysField(i).getFieldName() + "=" + toSqlNumber(table.getSysField(i).getFieldValue(), params));
					}
				}
				x++;
			}
		}
		PreparedStatement smt = null;
		ResultSet rs = null;
		try{
			smt = conn.prepareStatement(sqlBuf.toString());
			for(int i = 0; i < params.size(); i++)
				smt.setString(i + 1, params.get(i));
			rs = smt.executeQuery();
			// Only the first row is read; with no row the map is left as it was.
			if(rs.next()){
				for(int i = 0; i < table.length(); i++){
					if(table.get(i).getStatus() != 1){
						if(this.noPermissionFieldValues == null)
							this.noPermissionFieldValues = new HashMap();
						this.noPermissionFieldValues.put(table.getAlias() + "." + table.get(i).getFieldName(), getValue(table.get(i).getFieldName(), rs, table.get(i).getFieldType()));
					}
				}
			}
			//在模板的环境上下文中设置表单字段的值，只有表单控件信息
			if(this.noPermissionFieldValues != null)
				this.templatePara.getContext().put("noPermissionFieldValues", this.noPermissionFieldValues);
		}catch(Exception ex){
			// Errors are printed and swallowed, so callers just get null for the affected fields.
			ex.printStackTrace();
		}finally{
			try{ if(rs != null) rs.close(); }catch(Exception ex){ ex.printStackTrace(); }
			try{ if(smt != null) smt.close(); }catch(Exception ex){ ex.printStackTrace(); }
		}
	}
	
	//数值直接写入SQL, 其他值作为绑定参数
	private static String toSqlNumber(String value, List<String> params){
		// A plain decimal such as " -3.5 " is inlined as is; anything else, e.g. "12a", becomes
		// "?" with the value appended to params.
		if(Pattern.matches("\\s*-?\\d+(\\.\\d+)?\\s*", value)) return value;
		params.add(value);
		return "?";
	}
	
	/**
	 * Converts a column to a string by its declared type; per JDBC, getInt and getDouble give "0"
	 * and "0.0" for SQL NULL, and an unsupported type throws, which the caller catches.
	 */
	private Object getValue(String fieldName, ResultSet rs, int type) throws Exception{
		switch (type) {
		case TYPE_INT: return rs.getInt(fieldName) + "";
		case TYPE_CHAR: return StringTools.ifNull(rs.getString(fieldName));
		case TYPE_DATETIME:
		case TYPE_LONG_DATETIME:return StringTools.dateToString(rs.getDate(fieldName), false);
		case TYPE_CLOB:{
			Clob clob = rs.getClob(fieldName);
			if(clob != null)
				return Tools.readFromClob(clob);
			else
				return "";
		}
		case TYPE_BLOB:{
			Blob blob = rs.getBlob(fieldName);
			if(blob != null)
				return Tools.readFromBlob(blob);
			else
				return "";
		}
		case TYPE_FLOAT: return rs.getDouble(fieldName) + "";
		default:
			throw new Exception("不支持字段[" + fieldName + "]的类型");
		}
	}
	
	/**
	 * Reads from the upload request when one exists, otherwise from the servlet request.
	 */
	public String getRequestValue(HttpServletRequest request, String fieldName){
		if(this.upRequest != null)
			return this.upRequest.getParameter(fieldName);
		else
			return request.getParameter(fieldName);
	}	
		
	@Override
	public String doView(ServletContext application,HttpServletRequest request,
                       HttpServletResponse response) throws Exception{
		// The path is absolutised by mutating the field itself, so later uses in the rendered
		// buttons and WorkFlowContext see the full URL.
		if(this.selectUserUrl != null && this.selectUserUrl.startsWith("/"))
			this.selectUserUrl = request.getContextPath() + this.selectUserUrl;
		if(this.i_wf == null) return "";
		if(this.unitId != -1) return getCustomActionHtml(request);
		return getDefaultActionHtml(request);
	}
	
	/**
	 * A "-1" next node id on the first transition marks the current node as terminal, and then no
	 * save button is added. Otherwise a configured save button is prepended at index 0. Example:
	 * transitions [Approve, Reject] with saveButton "Save" render cells Save, Approve, Reject.
	 */
	private String getDefaultActionHtml(HttpServletRequest request) throws Exception{
		StringBuffer sb = new StringBuffer();
		boolean isAddSaveButton = false;
		int tranCount = 0;
		I_WorkFlow.Transition[] trans = this.i_wf.getTransitions();
		//如果当前节点是终止节点，则不需要显示保存按钮
		if(trans == null || trans.length == 0 || !trans[0].getNextNodeId().equals("-1")){
			if(this.saveButton != null && (!this.saveButton.equals(""))){
				isAddSaveButton = true;
				int length = (trans != null) ? trans.length : 0;
				I_WorkFlow.Transition[] trans1 = new I_WorkFlow.Transition[length + 1];
				if(length > 0)
					System.arraycopy(trans, 0, trans1, 1, length);
				trans1[0] = new I_WorkFlow.Transition();
				trans1[0].setName(this.saveButton);
				trans = trans1;
			}
		}
		tranCount = (trans != null) ? trans.length : 0;
		for(int i = 0; i < tranCount; i++){
			sb.append("<td class=\"wfc\" onclick=\"");
			// The save cell submits with an empty transition name and no URL, so the client
			// commits without a confirmation prompt.
			if(isAddSaveButton && i == 0){
				sb.append("submitWorkFlow(null,'").append("','").append(name).append("',true)");
			}else{
				if(trans[i].isTaskNode()){//任务节点
					// The task-node URL is selectUserUrl + nextNodeId + "&" + workflow id
					// parameter name + "=" + P__Wf_Id, opened for recipient selection before
					// submission.
					sb.append("submitWorkFlow('").append(this.selectUserUrl).append(trans[i].getNextNodeId())
					   .append("&").append(this.workFlowIdParaName).append("=")//补充工作流Id
					   .append(this.templatePara.getContext().get("P__Wf_Id"))
					   .append("','").append(trans[i].getName()).append("','").append(name).append("',true)");
				}else if(trans[i].getNextNodeId().equals("-1")){//终止节点,弹出窗口
					// For a terminal transition, the next node name is treated as a path under the
					// context path and opened in a small new window instead of submitting.
					sb.append("window.open('").append(this.templatePara.getContext().getRequest().getContextPath())
					.append(trans[i].getNextNodeName()).append("','_blank','width=100px,height=100px')");
				}else{//其他节点
					sb.append("submitWorkFlow(null,'").append(trans[i].getName()).append("','").append(name).append("',true)");
				}
			}
			sb.append("\">").append(trans[i].getName());					
			sb.append("</td>");				
		}
		sb.insert(0,"<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\"><tr>").append("</tr></table>");
		return sb.toString();
	}

	/**
	 * Looks up the HTML unit in the ObjectCache for the template's config; a missing unit or one
	 * with state 0 (not compiled) is an error. The unit's root node then renders through a
	 * WorkFlowContext.
	 */
	private String getCustomActionHtml(HttpServletRequest request) throws Exception{
		StringWriter writer = new StringWriter();
		String tempConfig = null;
		if((this.templatePara != null) && (this.templatePara.getTemplate() != null))
			tempConfig = this.templatePara.getTemplate().getTempConfig();		
		ObjectCache cache = ObjectCache.getInstance(tempConfig,null);
		ItemHtmlUnit dh = (ItemHtmlUnit)cache.getHtmlUnit(this.unitId);
		WorkFlowContext context= null;
		if(dh == null)
			throw new Exception("指定的工作流操作样式HTML单元不存在");
		if(dh.getState() == 0)
			throw new Exception("工作流操作样式HTML单元["+dh.getUnitName()+"]未编译");
		//执行HTML单元
		String para = null;
		TemplateField tField = this.templatePara.getTemplate().getFieldByName(this.instanceField);
		// When the context holds "F_<instanceField>", it is passed as "&mk=<fieldAlias>=<value>",
		// e.g. "&mk=t.ins_id=42"; an empty value passes nothing.
		if(tField != null){
			Object fieldValue = this.templatePara.getContext().get("F_" + this.instanceField);
			if (fieldValue!=null) para = String.valueOf(fieldValue);	
			if(para != null && (!para.equals(""))){
				para = "&mk=" + tField.getFieldAlias() + "=" + para;
			}
		}
		context = new WorkFlowContext(i_wf, this, name, para);
		context.setOperationUrl(this.selectUserUrl, this.saveButton);		
		Node node = dh.getSimpleNode();
		// The template's "encoding" variable wins, and otherwise the configured content encoding
		// is used.
		String encoding = this.templatePara.getTemplate().getVariable("encoding");
		if(encoding == null)
			encoding = Configuration.getInstance().getContentEncoding();
		context.setEncoding(encoding);
		node.render(context, writer, encoding);
		return writer.toString();
	}
	
	public String getworkFlowIdPara(){return this.workFlowIdParaName;}
		
	/**
	 * Throws when the instance field is not bound to a template table. A new instance writes the
	 * id; an existing instance marks the field UNDO so the stored id is kept.
	 */
	private void setInstanceFieldValue(String instanceId) throws Exception{
		TemplateField tField = this.templatePara.getTemplate().getFieldByName(this.instanceField);
		TableField field = null;
		if(tField != null)
			field = net.gartania.engine.common.Tools.findTableField(this.templateTables, tField.getFieldAlias());
		if(field == null)
			throw new Exception("指定存储实例Id的字段在当前模板中没有定义");
		if(this.isNewInstance)
			field.setFieldValue(instanceId);
		else//再利用实例时不替换为新的实例Id	
			field.setStatus(TableObject.UNDO);
	}
	
	/**
	 * 将业务表中的工作流实例Id字段设置为空值
	 */
	public void resetInstanceId(){
		try{
			TemplateField tField = this.templatePara.getTemplate().getFieldByName(this.instanceField);
			if(tField == null) return ;
			String fieldAlias = tField.getFieldAlias();
			String tAlias = fieldAlias.substring(0, fieldAlias.indexOf("."));
			TableObject table = null;
			for(int i = 0; i < this.templateTables.length; i++){
				if(tAlias.equals(this.templateTables[i].getAlias())){
					table = (TableObject)this.templateTables[i].cloneOneAndSystemField(fieldAlias.substring(fieldAlias.indexOf(".") + 1), true);
					break;
				}
			}
			if(table != null){				
				for(int i = 0; i < table.length(); i++){
					TableField field = table.get(i);
					if(field.getFullAliasName().equals(tField.getFieldAlias())){
						String v = null;
						field.setStatus(1);
						field.setFieldValue(v);
					}else{
						field.setStatus(TableObject.UNDO);
					}
				}
				table.setActionType(I_TemplateConstant.ACTION_TYPE_UPDATE);
				UserDataManager udm = UserDataManager.getInstance();
				udm.setConnection(this.conn);
				udm.saveUserData(new TableObject[]{table}, this.templatePara.getTemplate(),null);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override
	public void doPost(ServletContext application, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		if(this.i_wf == null) return ;
		String insId = getRequestValue(request, name + "_" + INSTANCEID_NAME);
		String tansitionName = getRequestValue(request, name + "_" + TRANSITION_NAME);
		String users = getRequestValue(request, name + "_" + RECIPIENTS);
		if(!this.isNewInstance){
			this.i_wf.setInstanceId(insId);
			this.i_wf.setRecipients(users);	
		}else{
			if(StringTools.isBlankStr(tansitionName)){//没有迁移名称时以当前用户为接收人
				HttpSession session = request.getSession();
				if(session != null){
					Operator op = (Operator)session.getAttribute("user_Info");
					if(op != null)
						this.i_wf.setRecipients("[*]\r\n" + op.getUserId());
				}			
			}else{//发送新任务时的初始化
				this.i_wf.setRecipients(users);	
			}		
		}
		
		//迁移名称为$END时仅保存数据, 不进行流程迁移
		if(tansitionName != null && tansitionName.equals("$END"))
			return;
		
		//设置MessageComponent执行时要用到的url参数
		String[] msgViewUrl = generateUrl();
		if(msgViewUrl != null)
			this.templatePara.getContext().put("__msgViewUrl__", msgViewUrl);
		//流程继续向下迁移
		this.i_wf.transition(tansitionName);
		//完成流程迁移, 执行消息附加
		MessageComponent _message = (MessageComponent)this.templatePara.getContext().get("__MessageComponent__");
		if(_message != null){
			_message.callPost(application, request, response);			
			this.templatePara.getContext().remove("__MessageComponent__");
		}		
	}
	
	/**
	 * Example: viewUrl "105,id,orderNo,width=600" with orderNo stored as "88" gives
	 * ["/engine/gettemplate.jsp?temp_Id=105&id=88", "width=600"]. An all-digit first part becomes
	 * a template URL. It returns null only for a blank viewUrl, and otherwise an array whose
	 * entries stay null when parts or the value are missing.
	 */
	private String[] generateUrl(){
		String[] finalUrl = null;
		if(this.viewUrl != null && !this.viewUrl.trim().equals("")){//拼URL参数
			finalUrl = new String[2];
			String[] t = this.viewUrl.split(",");
			if(t.length > 2){//t[0]=templateId,paraName,fieldName
				String url = t[0];
				String para = t[1];
				String fName = t[2];
				TemplateField _Field = this.templatePara.getTemplate().getFieldByName(fName);
				if(_Field != null){
					String v = getTableFieldValue(_Field.getFieldAlias());
					if(StringTools.isInteger(url))
						url = "/engine/gettemplate.jsp?temp_Id=" + url;
					if(v != null){
						if((url.indexOf("?") == -1) && (url.indexOf("&") == -1))
							finalUrl[0] = url + "?" + para + "=" + v;
						else
							finalUrl[0] = url + "&" + para + "=" + v;
						if(t.length > 3)
							finalUrl[1] = t[3];//t[3]=windowParameters
					}
				}						
			}
		}
		return finalUrl;		
	}
	/**
	 * Defaults to 0 and is changed only through the setter below.
	 */
	private int formEncodingType = 0;
	
	@Override
	public String getValidJavaScript(HashMap variable) throws Exception{
		// Tells the template not to show its own save button, since this component supplies the
		// buttons; no validation script is added.
		variable.put("isNotShowSaveButton", new Boolean(true));		
		return "";
	}
	
	@Override
	public int getFormEncodingType(){return formEncodingType;}
	
	public void setFormEncodingType(int formEncodingType){this.formEncodingType = formEncodingType;};

	@Override
	public String getCompileTopHtml(HashMap variable) throws Exception{
		if(variable.containsKey("_workflow_")){//防止模板绑定多个工作流组件
			throw new Exception("当前模板绑定多于一个的工作流部件");
		}else{
			variable.put("_workflow_", "_workflow_");
		}
		// Registers the workflow action class name for the template under
		// "template_eneter_action".
		variable.put("template_eneter_action", "net.gartania.engine.control.action.WorkflowRelateAction");
		//工作流组件检查关联表单字段的有效性
		if(!CompileMediator.isExitTemplateField(this.instanceField, variable))
			throw new Exception("工作流实例关联的表单字段["+this.instanceField+"]不存在，请检查名称或字段的绑定标记");
		if(CompileMediator.isMobileTemplate(variable))
			return getMobileTopHtml(variable);
		return "";
	}

	@Override
	public String getFormElements(HashMap variable) throws Exception{
		// Hidden inputs named "<name>_<suffix>" carry state between display and post. Their values
		// are JSP expressions over the context keys set in initWorkFlow, such as "<name>_Wf_Id".
		// The transition defaults to "$END", so a plain form submit saves data without moving the
		// workflow.
		StringBuffer sb = new StringBuffer();
		sb.append("<input type=\"hidden\" name=\"").append(name).append("_").append(WFID_NAME).append("\" id=\"").append(name).append("_").append(WFID_NAME)
		  .append("\" value=\"<%=").append(name).append("_").append(WFID_NAME).append("%>\">\r\n");//流程编号值
		sb.append("<input type=\"hidden\" name=\"").append(name).append("_").append(TASK_ID).append("\" id=\"").append(name).append("_").append(TASK_ID)
		  .append("\" value=\"<%=").append("__TASK_ID__").append("%>\">\r\n");//任务Id
		sb.append("<input type=\"hidden\" name=\"").append(name).append("_").append(INSTANCEID_NAME).append("\" id=\"").append(name).append("_").append(INSTANCEID_NAME)
		  .append("\" value=\"<%=").append(name).append("_").append(INSTANCEID_NAME).append("%>\">\r\n");//业务表流程实例
		sb.append("<input type=\"hidden\" name=\"").append(name).append("_").append(TRANSITION_NAME).append("\" id=\"").append(name).append("_").append(TRANSITION_NAME)
		  .append("\" value=\"").append("$END").append("\">\r\n");//工作流操作
		sb.append("<input type=\"hidden\" name=\"").append(name).append("_").append(RECIPIENTS).append("\" id=\"").append(name).append("_").append(RECIPIENTS).append("\">\r\n");//用户Id等
		if(CompileMediator.isMobileTemplate(variable)){
			sb.append("<input type=\"hidden\" name=\"scriptCode\" value=\"parent.removeList()\">\r\n");
		}
		return sb.toString();
	}
	
	/**
	 * Adds the mobile stylesheet and script links that the mobile tail markup relies on.
	 */
	public String getMobileTopHtml(HashMap variable){
		StringBuffer sb = new StringBuffer();
		sb.append("<link href=\"images/mb.css\" rel=\"stylesheet\" type=\"text/css\" />\r\n");
		sb.append("<script src=\"js/mb.js\"></script>\r\n");
		return sb.toString();
	}
	
	/**
	 * Static markup for the mobile confirm, alert and recipient-selection panels, plus a cForm
	 * variable bound to form "frm_Edit_<templateId>".
	 */
	private String getMobileTailHtml(HashMap variable){
		StringBuffer sb = new StringBuffer();
		sb.append("<div id=\"cover\" onclick=\"sOptionMenu(false)\"></div>\r\n");
		sb.append("<div id=\"cover1\"></div>\r\n");
		sb.append("<div id=\"msgConfirm\" class=\"confirmPanel\" align=\"center\">\r\n");
		sb.append("   <table border=\"0\" width=\"200\">\r\n");
		sb.append("      <tr>\r\n");
		sb.append("        <td align=\"center\"><div id=\"cMsg\"></div><br></td>\r\n");
		sb.append("      </tr> \r\n");
		sb.append("      <tr><td height=\"30\" align=\"center\"><input type=\"button\" onclick=\"cForm.submit();\" name=\"submit1\" value=\"确 定\" class=\"btn\">&nbsp;&nbsp;&nbsp;<input type=\"button\" name=\"submit2\" value=\"取 消\" class=\"btn_e\" onclick=\"closeConfirm()\"></td></tr>\r\n");
		sb.append("    </table>\r\n");
		sb.append("</div>\r\n");
		sb.append("<div id=\"msgAlert\" class=\"confirmPanel\" align=\"center\">\r\n");
		sb.append("   <table border=\"0\" width=\"200\">\r\n");
		sb.append("      <tr>\r\n");
		sb.append("        <td align=\"center\"><div id=\"cAlert\"></div><br></td>\r\n");
		sb.append("      </tr> \r\n");
		sb.append("      <tr><td height=\"30\" align=\"center\"><input type=\"button\" onclick=\"closeAlert();\" name=\"submit1\" value=\"确 定\" class=\"btn\"></td></tr>\r\n");
		sb.append("    </table>\r\n");
		sb.append("</div>\r\n");
		sb.append("<div id=\"tUsersPanel\" class=\"tUsersPanel\" align=\"center\"><form>\r\n");
		sb.append("   <div id=\"tName\" style=\"font-weight:bold;padding:8px;\">&nbsp;</div>\r\n");
		sb.append("   <div class=\"taskUsers\" id=\"tUsers\">\r\n");
		sb.append("   </div></form>\r\n");
		sb.append("   <div id=\"alertMsg\" style=\"color:red;font-size:13px;height:22px;\">&nbsp;</div>\r\n");
		sb.append("   <div style=\"padding-bottom:10px;\"><input type=\"button\" onclick=\"submitWf(this)\" name=\"submit1\" value=\"确 定\" class=\"btn\">&nbsp;&nbsp;&nbsp;<input type=\"button\" name=\"submit2\" value=\"取 消\" class=\"btn_e\" onclick=\"closeTUsers()\"></div>\r\n");
		sb.append("</div>\r\n");
		sb.append("<script language=\"javascript\">var cForm = document.frm_Edit_").append(CompileMediator.getTemplateId(variable)).append(";</script>");
		return sb.toString();
	}
	
	@Override
	public String getCompileTailHtml(HashMap variable) throws Exception{
		if(CompileMediator.isMobileTemplate(variable))
			return getMobileTailHtml(variable);
		//若是流程操作按钮，在一个模板页面只需要生成一次代码		
		if(variable.containsKey("__workflow_win__")) return "";
		StringBuffer sb = new StringBuffer();
			
		String para = null;
		String winPara = null;
		// Example: selectWin "500,400" gives dialog features with dialogWidth:500px and
		// dialogHeight:400px, and window features ",width=500,height=400".
		if(StringTools.isBlankStr(this.selectWin)){
			para = "";
			winPara = "";
		}else{
			para = this.selectWin;
			int pos = para.indexOf(",");
			if(pos != -1){
				para = ",self,\"" + "dialogTop:100px;dialogLeft:200px;dialogWidth:" + para.substring(0, pos) + "px;dialogHeight:" + para.substring(pos + 1) + "px;help:no;status:no;" + "\"";
				winPara = ",width=" + this.selectWin.substring(0, pos) + ",height=" + this.selectWin.substring(pos + 1); 
			}				
		}
	
		sb.append("function _getTransName(){return __transName_Id");
		sb.append(";}\r\n");
		// The generated FN__selectObjects keeps the chosen transition. commit writes recipients,
		// asks for confirmation unless the name is blank or "$END", then submits
		// frm_Edit_<templateId>; commit1 submits without asking.
		sb.append("function FN__selectObjects").append("(transName, comId, isCommit)\r\n{\r\n");
		sb.append("    this.transName = transName;\r\n");
		sb.append("    this.comId = comId;\r\n");
		sb.append("    this.isCommit = isCommit;\r\n\r\n");
		sb.append("    this.commit = function(users)\r\n    {\r\n");
		sb.append("        if(users == null) return;\r\n");
		sb.append("        document.getElementById(comId + \"").append("_").append("Recipients").append("\").value = users;\r\n");
		sb.append("        if(isCommit && (transName == \"\" || transName == \"").append("$END").append("\"  || confirm(\"确认\" + transName + \"吗?\")))\r\n");
		sb.append("        {\r\n");
		sb.append("            document.getElementById(comId + \"").append("_").append("Transition_Name").append("\").value = this.transName;\r\n");
		sb.append("            try{__forbidReSubmit();__changeElementValues();}catch(e){;}\r\n"); 
		// JSP placeholder through which extra submit script is inserted at page render time.
		sb.append("<%=").append("_submit_javascript_").append("%>");	
		sb.append("            document.").append("frm_Edit_").append(CompileMediator.getTemplateId(variable)).append(".submit();\r\n");
		sb.append("        }\r\n    }\r\n");
		sb.append("\r\n");	
		sb.append("    this.getTransName = function()\r\n");
		sb.append("    {\r\n");
		sb.append("        return this.transName;\r\n");
		sb.append("    }\r\n");
		sb.append("    this.commit1 = function(users)\r\n");
		sb.append("    {\r\n");
		sb.append("        document.getElementById(comId + \"").append("_").append("Recipients").append("\").value = users;\r\n");
		sb.append("        document.getElementById(comId + \"").append("_").append("Transition_Name").append("\").value = this.transName;\r\n");
			sb.append("        try{__forbidReSubmit();__changeElementValues();}catch(e){;}\r\n"); 
		sb.append("        document.").append("frm_Edit_").append(CompileMediator.getTemplateId(variable)).append(".submit();\r\n");
		sb.append("    }\r\n");
		sb.append("}\r\n\r\n");
		sb.append("var __transName_Id").append(" = null;\r\n");
		sb.append("var __selectObjects_Id").append(" = null;\r\n");
		sb.append("var __userAgentType = \"<%=__userAgentType%>\";\r\n");
		// submitWorkFlow validates input, passing 1 for "$END". With a URL it uses a modal dialog
		// when the user agent type is "0" or "" and showModalDialog exists, and commits the
		// returned users; otherwise it opens a window. Without a URL it commits "" at once.
		sb.append("function submitWorkFlow(url, transName, comId, isCommit)\r\n{\r\n");
		sb.append("    __transName_Id").append(" = transName;").append("\r\n");
		sb.append("    if(isCommit && !validInput((transName==\"").append("$END").append("\")?1:null)) return false;\r\n");
		sb.append("    __selectObjects_Id").append(" = new FN__selectObjects").append("(transName, comId, isCommit);\r\n");
		sb.append("    if(url != null && validInput())\r\n    {\r\n");		
		sb.append("        if((__userAgentType == \"0\" || __userAgentType == \"\") && window.showModalDialog)\r\n        {\r\n");
		sb.append("            var users = window.showModalDialog(url").append(para).append(");\r\n");
		sb.append("            __selectObjects_Id").append(".commit(users);\r\n");
		sb.append("        }else{window.open(url,\"_blank\",\"top=100,left=200").append(winPara).append(",toolbar=no,status=no,location=no\");}\r\n");
		sb.append("    }else{__selectObjects_Id").append(".commit(\"\");}\r\n");
		// The script wrapper is inserted at the front only after the body is built, so that body
		// text can be appended in order.
		sb.insert(0, "\r\n<script language=\"javascript\">\r\n<!--\r\n");
		sb.append("}\r\n//-->\r\n</script>\r\n");
		return sb.toString();
	}
	
	@Override
	public String getCompileAlertMessage() {return null;}

}
