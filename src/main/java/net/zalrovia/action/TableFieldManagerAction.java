/*
 * Lets super-admin users manage the field definitions of business tables: list, add, edit, delete
 * and reorder fields, copy fields in, build the physical table, add missing columns to it and sync
 * field references. perform reads the session operator, picks a handler by the action name, opens
 * a connection for it and returns the name of the view to render. Handlers put results, a
 * "message" and often a "back_url" into request attributes. Handlers that use the TableManager
 * singleton first give it the request's connection through setConnection, and perform closes that
 * connection in its finally block.
 */
package net.zalrovia.action;

import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zalrovia.eo.dbtable.FieldDefine;
import net.zalrovia.eo.dbtable.TableDefine;
import net.zalrovia.manager.TableManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.StringTools;

/**
 * 业务表字段管理功能
 */
public class TableFieldManagerAction extends Action {

	public TableFieldManagerAction() {}

	/**
	 * 业务表字段管理功能
	 */
	@Override
	@SuppressWarnings("unchecked")
	public String perform(ServletContext application,HttpServletRequest request, HttpServletResponse response) throws Exception{
		// Stays null until a branch assigns it; the catch below uses that to tell that no view was
		// chosen, and an action name matching no branch returns null.
		String next =  null;
		String actionName = getName();

		HttpSession session = request.getSession();
		// The logged-in operator is kept in the session under "user_Info"; null is reported to the
		// user as a timed-out login.
		Operator opt = (Operator)session.getAttribute("user_Info");

		// Opened only inside a matched branch, so it stays null when no branch runs; finally
		// passes it to close either way.
		Connection c_conn = null;
		try{
			// Only super-admin operators reach the handlers; everyone else gets Message.view with
			// a reason.
			if (opt!=null&&opt.isSuperAdminUser()) {
				// Names are compared case-insensitively, so "listtablefield.pfm" also selects this
				// branch.
				if(actionName.equalsIgnoreCase("ListTableField.pfm")){
					//业务表字段列表
					c_conn = ConnectionManager.getInstance().getConnection();
					next = "ListTableField.view";
					String tableId = request.getParameter("tableId");
					// A missing or empty tableId gives an error page instead of calling
					// getListTableFields, whose parseInt would fail on it.
					if(tableId!=null&&!"".equals(tableId)){
						FieldDefine[] fields = getListTableFields(c_conn,request,tableId);
						request.setAttribute("fields", fields);
						request.setAttribute("tableId", tableId);
					}else{
						request.setAttribute("message", "业务表Id获取失败！");
						next = "Message.view";
					}
				}else if(actionName.equalsIgnoreCase("ShowAddTableField.pfm")){
					//增加业务表字段页面数据初始化
					c_conn = ConnectionManager.getInstance().getConnection();
					next = ShowAddTableField(c_conn, request);
				}else if(actionName.equalsIgnoreCase("AddNewTableField.pfm")){
					//增加业务表字段
					c_conn = ConnectionManager.getInstance().getConnection();
					next = addNewTableField(c_conn, request);
				}else if(actionName.equalsIgnoreCase("GetModTableField.pfm")){
					//编辑业务表字段页面数据初始化
					c_conn = ConnectionManager.getInstance().getConnection();
					next = showModifyTableField(c_conn, request);
				}else if(actionName.equalsIgnoreCase("ModifyTableField.pfm")){
					//编辑业务表字段
					c_conn = ConnectionManager.getInstance().getConnection();
					next = modifyTable(c_conn, request);
				}else if(actionName.equalsIgnoreCase("DeleteTableField.pfm")){
					//删除业务表字段
					c_conn = ConnectionManager.getInstance().getConnection();
					next = delTableField(c_conn, request);
				}else if(actionName.equalsIgnoreCase("GetOrderTableField.pfm")){
					//业务表字段排序列表
					c_conn = ConnectionManager.getInstance().getConnection();
					// Same data as ListTableField.pfm, but rendered by the ordering view.
					next = "OrderTableField.view";
					String tableId = request.getParameter("tableId");
					if(tableId!=null&&!"".equals(tableId)){
						FieldDefine[] fields = getListTableFields(c_conn,request,tableId);
						request.setAttribute("fields", fields);
						request.setAttribute("tableId", tableId);
					}else{
						request.setAttribute("message", "业务表Id获取失败！");
						next = "Message.view";
					}
				}else if(actionName.equalsIgnoreCase("OrderTableField.pfm")){
					//字段排序
					c_conn = ConnectionManager.getInstance().getConnection();
					next = orderField(c_conn, request);
				}else if(actionName.equalsIgnoreCase("BuildTable.pfm")){
					//生成业务表
					c_conn = ConnectionManager.getInstance().getConnection();
					next = buildTable(c_conn, request);
				}else if(actionName.equalsIgnoreCase("AddFieldToTable.pfm")){
					//字段生成至业务表
					c_conn = ConnectionManager.getInstance().getConnection();
					next = addFieldToTable(c_conn, request);
				}else if(actionName.equalsIgnoreCase("CopyFieldToTable.pfm")){
					//字段复制至业务表
					c_conn = ConnectionManager.getInstance().getConnection();
					next = copyTableField(c_conn, request);
				}else if(actionName.equalsIgnoreCase("SynFieldReference.pfm")){
					//业务表字段关联同步
					c_conn = ConnectionManager.getInstance().getConnection();
					next = synFieldReference(c_conn, request);
				}
			}else {
				// A null operator means no login in the session; a non-null one here is a
				// logged-in user who is not a super admin.
				if(opt==null){
					request.setAttribute("message", "操作超时，请重新登录！");
				}else{
					request.setAttribute("message", "当前用户没有此操作权限！");
				}
				next = "Message.view";
			}
		}catch(Exception ex){
			// Keeps any view already chosen. For example, if ListTableField.pfm throws after next
			// is set to "ListTableField.view", that view is still returned with no error message.
			// A failure in getConnection happens before next is set, so it yields Message.view.
			if(next==null){
				next = "Message.view";
				request.setAttribute("message", "操作失败<br>"+ex.getMessage());
			}
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(c_conn);
		}
		return next;
	}

	/**
	 * 复制字段至业务表
	 */
	private String copyTableField(Connection conn,
			HttpServletRequest request) {
		// On success the list is shown again with the refreshed fields.
		String next = "ListTableField.view";
		String tableId = request.getParameter("tableId");
		String fieldIds = request.getParameter("fieldIds");
		
		TableManager tm = TableManager.getInstance();
		tm.setConnection(conn);
		if(tableId!=null&&!"".equals(tableId)){
			// fieldIds is passed on as the raw parameter string, and -1 means failure. A
			// non-numeric tableId throws NumberFormatException, which is not caught here;
			// perform's catch handles it.
			if(tm.copyTableField(fieldIds, Integer.parseInt(tableId, 10))==-1){
				request.setAttribute("message", "复制业务表字段失败！");
				return next;
			}
			
			// Reloaded after the copy so the list includes the copied fields.
			FieldDefine[] fields = getListTableFields(conn,request,tableId);
			request.setAttribute("fields", fields);
			request.setAttribute("tableId", tableId);
		}else{
			request.setAttribute("message", "业务表Id获取失败！");
			next = "Message.view";
		}
		return next;
	}

	/**
	 * 字段排序
	 */
	private String orderField(Connection conn, HttpServletRequest request) {
		// Always Message.view; success is signalled by a "javascript" attribute instead of a
		// message.
		String next = "Message.view";
		// Declared before the try so the catch can build back_url from it.
		String tableId = "";
		try{
			tableId = request.getParameter("tableId");
			String id = request.getParameter("id");
			String order = request.getParameter("order");
			// Both parameters are split on commas and handed over as two arrays. For example, id
			// "5,7" and order "1,2" give {"5","7"} and {"1","2"}. A missing parameter throws
			// NullPointerException, which lands in the catch below.
			String[] idStr = id.split(",");
			String[] orderStr = order.split(",");
	
			TableManager tm = TableManager.getInstance();
			tm.setConnection(conn);
			// A return of 0 means success and makes the page call parent.doRefresh('s').
			if(tm.orderTableField(idStr,orderStr)==0){
				request.setAttribute("javascript", "parent.doRefresh('s')");
			}else{
				request.setAttribute("message", "字段排序失败");
				request.setAttribute("back_url", "GetOrderTableField.pfm?tableId="+tableId);
			}
		}catch(Exception ex){
			ex.printStackTrace();
			request.setAttribute("message", "字段排序失败");
			request.setAttribute("back_url", "GetOrderTableField.pfm?tableId="+tableId);
		}
		return next;
	}
	/**
	 * 生成业务表
	 */
	private String buildTable(Connection conn, HttpServletRequest request) {
		String next = "Message.view";
		String tableId = "";
		String message = null;
		try{
			tableId = request.getParameter("tableId");
		
			TableManager tm = TableManager.getInstance();
			tm.setConnection(conn);
			// buildTable returns null on success; otherwise the returned text is appended to the
			// failure message.
			if((message = tm.buildTable(Integer.parseInt(tableId)))==null){
				request.setAttribute("message", "业务表生成成功");
			}else{
				request.setAttribute("message", "业务表生成失败<br>"+message);
			}
			// Both outcomes link back to the field list of the same table.
			request.setAttribute("back_url", "ListTableField.pfm?tableId="+tableId);
		}catch(Exception ex){
			ex.printStackTrace();
			request.setAttribute("message", "业务表生成失败<br>"+ex.getMessage());
			request.setAttribute("back_url", "ListTableField.pfm?tableId="+tableId);
		}
		return next;
	}
	/**
	 * 字段生成至业务表
	 */
	private String addFieldToTable(Connection conn, HttpServletRequest request) {
		String next = "Message.view";
		String tableId = "";
		String messge = null;
		try{
			tableId = request.getParameter("tableId");
		
			TableManager tm = TableManager.getInstance();
			tm.setConnection(conn);
			// Like buildTable, a null return means success and any other string is error text to
			// show.
			if((messge = tm.addFieldToTable(Integer.parseInt(tableId)))==null){
				request.setAttribute("message", "修改表结构成功");
			}else{
				request.setAttribute("message", "修改表结构失败<br>"+messge);
			}
			request.setAttribute("back_url", "ListTableField.pfm?tableId="+tableId);
		}catch(Exception ex){
			ex.printStackTrace();
			request.setAttribute("message", "修改表结构失败<br>"+ex.getMessage());
			request.setAttribute("back_url", "ListTableField.pfm?tableId="+tableId);
		}
		return next;
	}
	/**
	 * 删除业务表字段
	 */
	private String delTableField(Connection conn, HttpServletRequest request) {
		String next = "Message.view";
		String tableId = "";
		try{
			tableId = request.getParameter("tableId");
			String id = request.getParameter("id");

			TableManager tm = TableManager.getInstance();
			tm.setConnection(conn);
			// id must parse as an integer; a missing or non-numeric id reaches the catch.
			if(tm.delDefineField(Integer.parseInt(id))){
				request.setAttribute("javascript", "parent.doRefresh('d')");
			}else{
				request.setAttribute("message", "删除业务表字段失败");
				// A refused delete links back to that field's edit page, while an exception links
				// back to the table's field list.
				request.setAttribute("back_url", "GetModTableField.pfm?id="+id+"&tableId="+tableId);
			}
		}catch(Exception ex){
			ex.printStackTrace();
			request.setAttribute("message", "删除业务表字段失败");
			request.setAttribute("back_url", "ListTableField.pfm?tableId="+tableId);
		}
		return next;
	}
	
	/**
	 * 编辑业务表字段信息
	 */
	private String modifyTable(Connection conn, HttpServletRequest request) {
		String next = "Message.view";
		// Created before the try so the catch can still read its id and tableId for back_url.
		FieldDefine field = new FieldDefine();
		String tableId = "";
		try{
			tableId = request.getParameter("tableId");
			String id = request.getParameter("id");
			String isSysField=request.getParameter("isSysField");
			String fieldLength=request.getParameter("fieldLength");//长度
			String precision = request.getParameter("precision");//精度
			String isMayNull = request.getParameter("isMayNull");
			String defaultValue = request.getParameter("defaultValue");//默认值
			// The default value is stored as the add rule, and only when non-empty.
			if(defaultValue!=null&&!defaultValue.equals("")){
				field.setAddRule(defaultValue);
			}
			String fieldType = "";
			
			field.setId(Integer.parseInt(id));
			// Builds the column type from type, length and precision. For example, "decimal",
			// "10", "2" gives "decimal(10,2)"; precision "" or "0" gives "decimal(10)"; length ""
			// or "0" gives plain "decimal".
			if(fieldLength!=null&&!"".equals(fieldLength)&&!"0".equals(fieldLength)){
				if(precision!=null&&!"".equals(precision)&&!"0".equals(precision)){
					fieldType = request.getParameter("fieldType")+"("+fieldLength+","+precision+")";
				}else{
					fieldType = request.getParameter("fieldType")+"("+fieldLength+")";
				}
			}else{
				fieldType = request.getParameter("fieldType");
			}
			
			field.setTableId(Integer.parseInt(tableId));
			field.setEglFieldName(StringTools.ifNull(request.getParameter("eglFieldName")));
			field.setCnFieldName(StringTools.ifNull(request.getParameter("cnFieldName")));
			field.setFieldType(fieldType);
			// The length is parsed on its own, so the form must send a number here, e.g. "0" for
			// types without a length. Otherwise NumberFormatException sends control to the catch.
			field.setFieldLength(Integer.parseInt(fieldLength));
			field.setCheckStr(StringTools.ifNull(request.getParameter("checkStr")));

			field.setIsSysField(isSysField);
			// isMayNull must be an integer string, or the update ends in the catch.
			field.setIsMayNull(Integer.parseInt(isMayNull));
			field.setCodeItem(StringTools.ifNull(request.getParameter("codeItem")));
			
			TableManager tm = TableManager.getInstance();
			tm.setConnection(conn);
			
			// The duplicate-name check passes this field's own id, so saving a field under its
			// unchanged name is not reported as a duplicate.
			if(tm.isExistField(field.getEglFieldName(),field.getTableId(),field.getId())){
				request.setAttribute("message","错误操作，存在重复的字段["+field.getEglFieldName()+"]");
				request.setAttribute("back_url", "GetModTableField.pfm?id="+field.getId()+"&tableId="+field.getTableId());
				return next;
			}
			// Success makes the page call parent.doRefresh('m'); a refused update links back to
			// the edit page.
			if(tm.updateDefineField(field)){
				request.setAttribute("javascript", "parent.doRefresh('m')");
			}else{
				request.setAttribute("message", "修改业务表字段失败");
				request.setAttribute("back_url", "GetModTableField.pfm?id="+field.getId()+"&tableId="+field.getTableId());
			}
		}catch(Exception ex){
			ex.printStackTrace();
			request.setAttribute("message", "修改业务表字段失败");
			request.setAttribute("back_url", "GetModTableField.pfm?id="+field.getId()+"&tableId="+field.getTableId());
		}
		return next;
	}

	/**
	 * 编辑业务表字段页面数据初始化
	 */
	private String showModifyTableField(Connection conn, HttpServletRequest request) {
		// The edit view is used only when the field is found; every failure path switches to
		// Message.view with a link to the list.
		String next = "ModifyTableField.view";
		FieldDefine field = null;
		String tableId = "";
		try{
			String id = request.getParameter("id");
			tableId = request.getParameter("tableId");
			TableManager tm = TableManager.getInstance();
			tm.setConnection(conn);
			if(id!=null&&!"".equals(id)){
				// A null result is treated like a missing id: the field cannot be edited.
				field = tm.getFieldsById(Integer.parseInt(id));
				if(field!=null){
					request.setAttribute("field", field);
					request.setAttribute("tableId", tableId);
				}else{
					request.setAttribute("message", "修改业务表字段数据初始化失败");
					next = "Message.view";
					request.setAttribute("back_url", "ListTableField.pfm?tableId="+tableId);
				}
			}else{
				request.setAttribute("message", "修改业务表字段数据初始化失败");
				next = "Message.view";
				request.setAttribute("back_url", "ListTableField.pfm?tableId="+tableId);
			}
		}catch(Exception ex){
			ex.printStackTrace();
			request.setAttribute("message", "修改业务表字段数据初始化失败");
			next = "Message.view";
			request.setAttribute("back_url", "ListTableField.pfm?tableId="+tableId);
		}
		return next;
	}
	
	/**
	 * 增加业务表字段页面数据初始化
	 */
	private String ShowAddTableField(Connection conn,HttpServletRequest request) {
		// Only passes tableId through to the add form; no database call is made.
		String next = "AddTableField.view";
		String tableId = request.getParameter("tableId");
		request.setAttribute("tableId", tableId);
		return next;
	}

	/**
	 * 增加业务表字段
	 */
	private String addNewTableField(Connection conn, HttpServletRequest request) {
		String next = "Message.view";
		FieldDefine field = new FieldDefine();
		String tableId = "";
		try{
			tableId = request.getParameter("tableId");
			String isSysField=request.getParameter("isSysField");
			String fieldLength=request.getParameter("fieldLength");//长度
			String precision = request.getParameter("precision");//精度
			String isMayNull = request.getParameter("isMayNull");
			String defaultValue = request.getParameter("defaultValue");//默认值
			if(defaultValue!=null&&!defaultValue.equals("")){
				field.setAddRule(defaultValue);
			}
			String fieldType = "";
			if(fieldLength!=null&&!"".equals(fieldLength)&&!"0".equals(fieldLength)){
				if(precision!=null&&!"".equals(precision)&&!"0".equals(precision)){
					fieldType = request.getParameter("fieldType")+"("+fieldLength+","+precision+")";
				}else{
					fieldType = request.getParameter("fieldType")+"("+fieldLength+")";
				}
			}else{
				fieldType = request.getParameter("fieldType");
			}
			
			field.setTableId(Integer.parseInt(tableId));
			field.setEglFieldName(StringTools.ifNull(request.getParameter("eglFieldName")));
			field.setCnFieldName(StringTools.ifNull(request.getParameter("cnFieldName")));
			field.setFieldType(fieldType);
			field.setFieldLength(Integer.parseInt(fieldLength));
			field.setCheckStr(StringTools.ifNull(request.getParameter("checkStr")));

			field.setIsSysField(isSysField);
			field.setIsMayNull(Integer.parseInt(isMayNull));
			field.setCodeItem(StringTools.ifNull(request.getParameter("codeItem")));
			// Every new field starts with display order 999; OrderTableField.pfm can change it
			// afterwards.
			field.setDisplayOrder(999);
			
			TableManager tm = TableManager.getInstance();
			tm.setConnection(conn);
			
			// The name must be unused within this table; unlike the edit check, no own id is
			// excluded.
			if(!tm.isExistField(field.getEglFieldName(),Integer.parseInt(tableId))){
				// Success makes the page call parent.doRefresh('a'); a refused insert or a
				// duplicate name links back to the add form.
				if(tm.addDefineFeild(field)){
					request.setAttribute("javascript", "parent.doRefresh('a')");
				}else{
					request.setAttribute("message", "新增业务表字段失败");
					request.setAttribute("back_url", "ShowAddTableField.pfm?tableId="+tableId);
				}
			}else{
				request.setAttribute("message","该字段名已经存在，新增业务表字段失败");
				request.setAttribute("back_url", "ShowAddTableField.pfm?tableId="+tableId);
			}
		}catch(Exception ex){
			ex.printStackTrace();
			request.setAttribute("message", "新增业务表字段失败");
			request.setAttribute("back_url", "ShowAddTableField.pfm?tableId="+tableId);
		}
		return next;
	}

	/*
	 * 获得业务表字段
	 */
	@SuppressWarnings("unchecked")
	private FieldDefine[] getListTableFields(Connection conn,HttpServletRequest request,String tableId){
		TableManager tm= TableManager.getInstance();
		tm.setConnection(conn);
		// Stays null if the search throws, and callers then store null as "fields".
		FieldDefine[] fields = null;
		Integer state=null;
		try{
			fields = tm.searchFieldsByTableId(Integer.parseInt(tableId));
			// The map lookup below uses lower-cased field names as keys. When the map is empty, no
			// field is marked and the state comes from getTableFieldState.
			HashMap eFs = tm.getExistTableFields(Integer.parseInt(tableId));
			if(eFs.size()>0){
				for(int i=0;i<fields.length;i++){
					// A defined field with no entry in the map is flagged as not in the table, and
					// state becomes 1.
					if(eFs.get(fields[i].getEglFieldName().toLowerCase())==null){
						fields[i].setInTable(false);
						if(state==null){
							state=new Integer(1);
						}
					}
				}
			}
			// Reached when no field was flagged; the table's field state is then read from
			// TableManager.
			if(state==null){
				state=new Integer(tm.getTableFieldState(Integer.parseInt(tableId)));
			}
			request.setAttribute("state",state);
		
			// Supplies the table's name for the view. A null table throws inside the try, so the
			// fields already loaded are still returned.
			TableDefine table = tm.getTableDefineById(Integer.parseInt(tableId,10));
			request.setAttribute("tableName",table.getEglName());
		}catch(Exception ex){
			ex.printStackTrace();
			// Only sets a message; the caller still renders its own view.
			request.setAttribute("message", "获取业务表字段失败<br>"+ex.getMessage());
		}
		return fields;
	}
	
	/**
	 * 业务表字段关联同步
	 */
	private String synFieldReference(Connection conn,
			HttpServletRequest request) {
		String next = "Message.view";
		String tableId = request.getParameter("tableId");
		// Checked with isInteger first, so the parseInt below does not throw on a bad id.
		if(StringTools.isInteger(tableId)){
			TableManager tm = TableManager.getInstance();
			tm.setConnection(conn);
			
			// -1 means the sync failed; any other value is reported as success.
			int state = tm.updateFieldIdReference(Integer.parseInt(tableId));
			if(state == -1){
				request.setAttribute("message", "字段引用同步失败！");
			}else{
				request.setAttribute("message", "成功进行字段引用同步！");
			}
		}else {
			request.setAttribute("message", "业务表Id获取失败！");
		}
		// Set in every case, including an invalid tableId, so the message page always links back
		// to the field list.
		request.setAttribute("back_url", "ListTableField.pfm?tableId="+tableId);
		return next;
	}

}
