/*
 * Copies templates together with their field rows and, when importing, their action rows, reading
 * through one manager's connection and writing through this one's. copyTemplate drives the work:
 * it picks each new Temp_Id, inserts the template through the subclass's copyNewTemplate, then
 * copies the dependent rows with sCopy as the source. When sCopy is this same object the copy
 * stays on one connection; otherwise it is treated as an import. On failure, the templates whose
 * insert succeeded in the run are removed with deleteTemplate. Subclasses, picked by database type
 * in getInstance, supply the insert and the id query.
 */
package net.zalrovia.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Vector;

import net.zalrovia.eo.Template;
import net.zalrovia.eo.TemplateActionBean;
import net.zalrovia.eo.TemplateField;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * 模板复制处理
 */

public abstract class TemplateCopyManager extends A_DbManager {

	/**
	 * 保存内容使用的编码格式
	 */
	private static String saveEncoding = Configuration.getInstance().getSaveEncoding();

	public static TemplateCopyManager getInstance() {
		return getInstance(null);
	}

	/**
	 * Instantiates net.zalrovia.manager.<type>.TemplateCopyManager, using
	 * A_DbManager.DEFAULT_DATABASE for a null type. Returns null after printing any failure, so
	 * callers must check.
	 */
	public static TemplateCopyManager getInstance(String db_Type) {
		TemplateCopyManager tcm = null;
		String pkName = db_Type;
		try {
			if (pkName == null) {
				pkName = A_DbManager.DEFAULT_DATABASE;
			}
			tcm = (TemplateCopyManager) Class.forName("net.zalrovia.manager." + pkName + ".TemplateCopyManager").
					newInstance();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return tcm;
	}

	/**
	 * 复制多个模板,继而复制TemplateFieldDefine_sys表数据
	 * @param ids String
	 * @param temps Template[] 需要复制的待选模板
	 * @param classId int 目标模板所属分类ID
	 * @return int
	 */
	public int copyTemplate(String ids, int classId, Template[] temps,TemplateCopyManager sCopy,boolean isKeepId) {
		// Each Template in temps is changed in place: its Temp_Id, its Class_Id unless classId is
		// -1, and, outside imports, its name gains a suffix. With isKeepId the source Temp_Id is
		// reused; otherwise getMaxTemplateId supplies it, and a value of zero or less stops the
		// run with -1.
		int stateCode = 0;
		boolean isImport = (this!=sCopy); //此处如果是导入传递,classId可以为-1,表示按模板导入默认分类处理。
		int newTempId = 0;
		int oldTempId = 0;
		StringBuffer addIds = new StringBuffer();
		String sql = "Insert Into TemplateDefine_sys (Temp_Id,Class_Id,TemplateName,AccessMethod,HtmlContent,DataRetrRule,ComponentDefine,VariableDefine,InputParameter,AccessCondition,Status,AddDataRetrRule,IsEntrance,SubmitTarget,Formular,ItemTypePosition,CompileContent,RoleId,RowRight,AppName,IsNeedLogin,BindingMode,ImportSource) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		if (temps != null && temps.length > 0) {
			for (int i = 0; i < temps.length; i++) {
				if(isKeepId){ //复制模板并保留ID号
					newTempId = temps[i].getTemp_Id();
				}
				else{
					newTempId = getMaxTemplateId();
					if (newTempId <= 0) {
						stateCode = -1;
						break;
					}
				}
				oldTempId = temps[i].getTemp_Id();
				temps[i].setTemp_Id(newTempId);
				if (classId != -1) {
					temps[i].setClass_Id(classId);
				}
				temps[i].setTemplateName(temps[i].getTemplateName() + (isImport ? "" : "_复制"));
				stateCode = copyNewTemplate(temps[i], sql, oldTempId);
				if (stateCode == -1) {
					break;
				}
				// Ids are collected only after the template's insert succeeds; for example, copies
				// 12 and 13 give "12,13". If a later step fails, deleteTemplate uses this list to
				// remove those templates along with their fields and actions.
				if (addIds.length() > 0) {
					addIds.append(",");
				}
				addIds.append(newTempId);
				// Action rows are copied only for imports, and field rows are copied only if that
				// step did not fail.
				if(isImport){
					stateCode = copyTemplateAction(oldTempId,newTempId,sCopy);
				}
				if (stateCode != -1) {
					stateCode = copyTemplateField(oldTempId, newTempId,sCopy);
				}
				if (stateCode == -1) {
					break;
				}
			}
		}
		//根据模板ID集合删除掉新增模版字符串
		if (stateCode == -1 && addIds.length() > 0) {
			deleteTemplate(addIds.toString());
		}
		return stateCode;
	}

	/**
	 * Returns null both when the template has no action rows and when the read fails, so callers
	 * cannot tell the two apart.
	 */
	private TemplateActionBean[] getTemplateActionBean(int temp_Id){
		TemplateActionBean[] tabs = null;
		String sql = "select * from TemplateActionDefine_sys where Temp_Id="+temp_Id;
		ArrayList list = new ArrayList();
		Statement stmt = null;
		ResultSet rs = null;
		try{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while(rs.next()){
				TemplateActionBean tab = new TemplateActionBean();
				tab.setTemp_Id(rs.getInt("Temp_Id"));
				tab.setId(rs.getInt("Id"));
				tab.setActionType(rs.getInt("Action_Type"));
				tab.setActionClass(StringTools.ifNull(rs.getString("Class")));
				list.add(tab);
			}
			if(list.size()>0){
				tabs = new TemplateActionBean[list.size()];
				tabs = (TemplateActionBean[])list.toArray(tabs);
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return tabs;
	}
	
	/**
	 * 复制模板的一些辅助设定信息(例如:Action处理类等)
	 * @param oldTempId 待复制的模板ID
	 * @param newTempId 复制产生的新模板ID
	 * @return int
	 */
	protected int copyTemplateAction(int oldTempId,int newTempId,TemplateCopyManager sCopy){
		int stateCode = 0;
		// Actions are read through sCopy and written through this manager's connection. Each
		// action keeps its Id, and only Temp_Id changes. A failure part way through leaves the
		// earlier rows inserted and returns -1.
		TemplateActionBean[] tabs = sCopy.getTemplateActionBean(oldTempId);	
		PreparedStatement ps = null;
		try{
			if(tabs!=null){
				String sql1 = "Insert into TemplateActionDefine_sys(Temp_Id,Id,Action_Type,Class) values(?,?,?,?)";
				ps = conn.prepareStatement(sql1);
				for(int i=0;i<tabs.length;i++){
					ps.setInt(1,newTempId);
					ps.setInt(2,tabs[i].getId());
					ps.setInt(3,tabs[i].getActionType());
					ps.setString(4,StringTools.ifNull(tabs[i].getActionClass()));
					ps.execute();
				}
			}
		}
		catch(Exception ex){
			stateCode = -1;
			ex.printStackTrace();
		}
		finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}
	/**
	 * 替换模板文件中的信息
	 * @param content byte[] 模板内容文件字节数组
	 * @param orgTemp_Id int 源模板ID
	 * @param newTemp_Id int 复制模板ID
	 * @return byte[]
	 */
	protected byte[] replaceContent(byte[] content, int orgTemp_Id,
									int newTemp_Id) throws Exception {
		if (content == null || content.length == 0) {
			return content;
		}
		String strContent = new String(content, saveEncoding);
		// The bytes are decoded and re-encoded with the configured saveEncoding. The negative
		// lookahead keeps a longer id from matching: with orgTemp_Id 12 and newTemp_Id 30,
		// "bind_12" becomes "bind_30", while "bind_123" is left alone.
		strContent = strContent.replaceAll("bind_" + orgTemp_Id + "(?!\\d)",
										   "bind_" + newTemp_Id);
		return strContent.getBytes(saveEncoding);
	}

	protected abstract int copyNewTemplate(Template temp, String sql,
											 int oldTempId);

	protected abstract Template getTemplateFromResultSet(ResultSet rs) throws
			Exception;

	protected abstract String getMaxTemplateIdSql();
	/**
	 * 根据模板ID集合来获取模板数组对象
	 * @param Ids String
	 * @return Template[]
	 */
	public Template[] getTemplateByIds(String Ids) {
		Template[] tls = null;
		Vector vec = new Vector();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			checkKeyword(Ids);
			// A list such as "4,8" becomes "in(?,?)" with 4 and 8 bound. Null is returned when
			// nothing matches or any step throws, including on a non-numeric id.
			String[] idArray = Ids.split(",");
			StringBuffer marks = new StringBuffer();
			for (int i = 0; i < idArray.length; i++) {
				if (i > 0) {
					marks.append(",");
				}
				marks.append("?");
			}
			String sql = "select * from TemplateDefine_sys where Temp_Id in(" +
					marks + ")";
			stmt = conn.prepareStatement(sql);
			for (int i = 0; i < idArray.length; i++) {
				stmt.setInt(i + 1, Integer.parseInt(idArray[i].trim()));
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				vec.add(getTemplateFromResultSet(rs));
			}
			if (vec.size() > 0) {
				tls = new Template[vec.size()];
				tls = (Template[])vec.toArray(tls);
			}
		} catch (Exception ex) {
			ex.printStackTrace();

		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return tls;
	}

	/**
	 * 复制TemplateFieldDefine_sys表数据
	 * @param oldTemp_Id int
	 * @param newTemp_Id int
	 * @return int
	 */
	private int copyTemplateField(int oldTemp_Id, int newTemp_Id,TemplateCopyManager sCopy) {
		int stateCode = 0;
		String sql =
				"Insert into TemplateFieldDefine_sys (Temp_Id,Id,Field_Id,Add_Field_Id,DisChinaName,FormCtrltype,FormCtrlName,FieldAlias,Add_FieldAlias,UseMethod,Operator,IsMustInput,IsParameter,IsCodeItem,AssisAlias,DisplayStyle,Example,RoleId,PrintCell,DisplayOrder) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		PreparedStatement ps = null;
		TemplateField[] fields = null;
		// getTemplateFields on the source throws on failure instead of returning null, which lets
		// a read error (returning -1) be told apart from a template with no fields (returning 0).
		try {
			fields = sCopy.getTemplateFields(oldTemp_Id);
		} catch (Exception ex) {
			ex.printStackTrace();
			return -1;
		}
		if (fields == null || fields.length <= 0) {
			return stateCode;
		}
		try {
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < fields.length; i++) {
				// Every column is copied unchanged except Temp_Id, which is set to the new
				// template's id. The UseMethod character is stored as a one-character string.
				fields[i].setTemp_Id(newTemp_Id);
				ps.setInt(1, fields[i].getTemp_Id());
				ps.setInt(2, fields[i].getId());
				ps.setInt(3, fields[i].getField_Id());
				ps.setInt(4, fields[i].getAddField_Id());
				ps.setString(5, fields[i].getDisChinaName());
				ps.setString(6, fields[i].getFormCtrlType());
				ps.setString(7, fields[i].getFormCtrlName());
				ps.setString(8, fields[i].getFieldAlias());
				ps.setString(9, fields[i].getAddFieldAlias());
				ps.setString(10, fields[i].getUseMethod() + "");
				ps.setString(11, fields[i].getOperator());
				ps.setInt(12, fields[i].getIsMustInput());
				ps.setInt(13, fields[i].getIsParameter());
				ps.setInt(14, fields[i].getCodeItem());
				ps.setString(15, fields[i].getAssisAlias());
				ps.setString(16, fields[i].getDisplayStyle());
				ps.setString(17, fields[i].getExample());
				ps.setString(18, fields[i].getRoleId());
				ps.setString(19, fields[i].getPrintCell());
				ps.setInt(20, fields[i].getDisplayOrder());

				ps.execute();
			}
		} catch (Exception ex) {
			stateCode = -1;
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(ps);
		}
		return stateCode;
	}

	/**
	 * 根据一个模板ID号获取模板字段数组对象
	 * @param temp_Id int
	 * @return TemplateField[]
	 */
	protected TemplateField[] getTemplateFields(int temp_Id) {
		Statement smt = null;
		ResultSet rs = null;
		TemplateField[] fields = null;
		Vector vFields = new Vector();
		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(
					"select * from TemplateFieldDefine_sys where Temp_Id=" +
					temp_Id);
			while (rs.next()) {
				TemplateField field = this.getTemplateFieldFromResult(rs);
				vFields.add(field);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		// An empty result gives null, not an empty array.
		if (vFields.size() > 0) {
			fields = new TemplateField[vFields.size()];
			fields = (TemplateField[])vFields.toArray(fields);
		}
		return fields;
	}

	/**
	 * 根据结果集对象获取TemplateField
	 * @param rs ResultSet
	 * @return TemplateField
	 * @throws Exception
	 */
	private TemplateField getTemplateFieldFromResult(ResultSet rs) throws
			Exception {
		TemplateField field = new TemplateField();
		field.setTemp_Id(rs.getInt("Temp_Id"));
		field.setId(rs.getInt("Id"));
		field.setField_Id(rs.getInt("Field_Id"));
		field.setAddField_Id(rs.getInt("Add_Field_Id"));
		field.setDisChinaName(StringTools.ifNull(rs.getString("DisChinaName")));
		field.setFormCtrlType(StringTools.ifNull(rs.getString("FormCtrltype")));
		field.setFormCtrlName(StringTools.ifNull(rs.getString("FormCtrlName")));
		field.setFieldAlias(StringTools.ifNull(rs.getString("FieldAlias")));
		field.setAddFieldAlias(StringTools.ifNull(rs.getString("Add_FieldAlias")));
		// An empty UseMethod makes charAt(0) throw, and getTemplateFields then fails as a whole.
		field.setUseMethod(StringTools.ifNull(rs.getString("UseMethod")).charAt(
				0));
		field.setOperator(StringTools.ifNull(rs.getString("Operator")));
		field.setIsMustInput(rs.getInt("IsMustInput"));
		field.setIsParameter(rs.getInt("IsParameter"));
		field.setIsCodeItem(rs.getInt("IsCodeItem"));
		field.setAssisAlias(StringTools.ifNull(rs.getString("AssisAlias")));
		field.setDisplayStyle(StringTools.ifNull(rs.getString("DisplayStyle")));
		field.setExample(StringTools.ifNull(rs.getString("Example")));
		field.setRoleId(StringTools.ifNull(rs.getString("RoleId")));
		field.setPrintCell(StringTools.ifNull(rs.getString("PrintCell")));
		field.setDisplayOrder(rs.getInt("DisplayOrder"));
		return field;
	}

	/**
	 * The subclass query must return its value in a column named Id, read from the first row. -1
	 * comes back when there is no row or the query fails, and copyTemplate uses any positive
	 * result directly as the new Temp_Id.
	 */
	private int getMaxTemplateId() {
		Statement smt = null;
		ResultSet rs = null;
		int idValue = -1;
		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(getMaxTemplateIdSql());
			if (rs.next()) {
				idValue = rs.getInt("Id");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(smt);
		}
		return idValue;
	}

	/**
	 * 删除大模板(Temp_Id)
	 * @param tempId String
	 * @return int
	 */
	private int deleteTemplate(String tempId) {
		// Every part must pass StringTools.isInteger before the ids are placed in the SQL text;
		// otherwise nothing is deleted and -1 is returned.
		String[] idParts = tempId.split(",");
		for (int i = 0; i < idParts.length; i++) {
			if (StringTools.isInteger(idParts[i]) == false) {
				return -1;
			}
		}
		int stateCode = 0;
		String sql = "delete from TemplateDefine_sys where Temp_Id in(" + tempId +
				")";
		String sql1 = "delete from TemplateFieldDefine_sys where Temp_Id in(" +
				tempId + ")";
		String sql2 = "delete from ListTemplate_sys where Temp_Id in(" +
				tempId + ")";
		String sql3 = "delete from TemplateActionDefine_sys where Temp_Id in(" +
				tempId + ")";
		Statement stmt = null;
		boolean autoCommit = true;
		try {
			// The four deletes run as one transaction: the current auto-commit setting is saved
			// and turned off, and a failure rolls back all four. The saved setting is passed to
			// ConnectionManager.setAutoCommit in finally. If the rollback itself throws, -1 is
			// returned early, but finally still runs.
			autoCommit = conn.getAutoCommit();
			conn.setAutoCommit(false);
			stmt = conn.createStatement();
			stmt.execute(sql);
			stmt.execute(sql1);
			stmt.execute(sql2);
			stmt.execute(sql3);
			conn.commit();
		} catch (Exception ex) {
			stateCode = -1;
			ex.printStackTrace();
			try{
				conn.rollback();
			}
			catch(Exception e){
				return stateCode;
			}
		} finally {
			ConnectionManager.setAutoCommit(conn, autoCommit);
			ConnectionManager.close(stmt);
		}
		return stateCode;
	}
}
