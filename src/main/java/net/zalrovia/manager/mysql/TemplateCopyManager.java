/*
 * Copies template definitions for MySQL. getTemplateFromResultSet turns a source row into a
 * Template, and getMaxTemplateIdSql builds the query that yields the copy's new Temp_Id.
 * copyNewTemplate then writes the copy through a statement the caller supplies. The new id must
 * already be set on the Template before copyNewTemplate runs, because that method both binds it
 * and uses it to rewrite the HTML content. copyNewTemplate and getMaxTemplateIdSql work on the
 * inherited connection conn.
 */
package net.zalrovia.manager.mysql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;

import net.zalrovia.eo.Template;
import net.zalrovia.manager.SequenceManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

public class TemplateCopyManager extends net.zalrovia.manager.TemplateCopyManager {


	/**
	 * Binds 23 positional parameters to the caller's SQL, so that statement's placeholders must
	 * follow this exact order. Returns 0 on success and -1 on any exception, after printing the
	 * stack trace; the statement is closed in every case.
	 */
	@Override
	protected int copyNewTemplate(Template template, String sql, int orgTemp_Id){
		int stateCode = 0;

		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, template.getTemp_Id());
			ps.setInt(2, template.getClass_Id());
			ps.setString(3, template.getTemplateName());
			ps.setString(4, template.getAccessMethod());
			// The stored HTML goes through replaceContent with both the source id and the copy's
			// id, so the bytes written for the copy are derived from both ids rather than copied
			// unchanged.
			ps.setBytes(5, replaceContent(template.getHtmlContent(), orgTemp_Id, template.getTemp_Id()));
			ps.setString(6, template.getDataRetrRule());
			ps.setString(7, template.getComponentDefine());
			ps.setString(8, template.getVariableDefine());
			ps.setString(9, template.getInputParameter());
			ps.setString(10, template.getAccessCondition());
			// Parameter 11 is always 0 and parameter 17 is bound as SQL NULL, so neither value is
			// taken from the source template.
			ps.setInt(11, 0);
			ps.setString(12, template.getAddDataRetrRule());
			ps.setInt(13, template.isMobileTemplate() ? 1 : 0);
			ps.setString(14, template.getSubmitTarget());
			ps.setString(15, template.getFormular());
			ps.setInt(16, template.getItemTypePosition());
			ps.setNull(17, Types.BLOB);
			ps.setString(18, template.getRoleId());
			ps.setString(19, template.getRowRight());
			ps.setString(20, template.getAppName());
			ps.setInt(21, template.getIsNeedLogin());
			
			ps.setInt(22, template.isDataBinding() ? 1 : 0);
			// The import source is derived from the source template's id, not the copy's.
			ps.setString(23, this.getImportSource(orgTemp_Id));
			  
			ps.execute();
		} catch (Exception ex) {
			stateCode = -1;
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}
	
	/**
	 * Maps one row of the template table to a Template. Most text columns go through
	 * StringTools.ifNull, and the two content columns are read from BLOBs as bytes.
	 */
	@Override
	protected Template getTemplateFromResultSet(ResultSet rs) throws Exception{
		Template template = new Template();
		template.setTemp_Id(rs.getInt("Temp_Id"));
		template.setClass_Id(rs.getInt("Class_Id"));
		template.setTemplateName(StringTools.ifNull(rs.getString("TemplateName")));
		
		String accessmethod = StringTools.ifNull(rs.getString("accessmethod"));
		
		template.setAccessMethod(accessmethod);
		template.setHtmlContent(Tools.readBytesFromBlob(rs.getBlob("HtmlContent")));
		template.setDataRetrRule(StringTools.ifNull(rs.getString("DataRetrRule")));
		template.setComponentDefine(StringTools.ifNull(rs.getString("ComponentDefine")));
		template.setVariableDefine(StringTools.ifNull(rs.getString("VariableDefine")));
		template.setInputParameter(StringTools.ifNull(rs.getString("InputParameter")));
		
		
		
		// Unlike its neighbours, AccessCondition is stored as read, so it can remain null.
		template.setAccessCondition(rs.getString("AccessCondition"));
		template.setStatus(rs.getInt("Status"));			
		template.setAddDataRetrRule(StringTools.ifNull(rs.getString("AddDataRetrRule")));
		// IsEntrance feeds the mobile-template flag.
		template.setMobileTemplate(rs.getInt("IsEntrance"));
		template.setSubmitTarget(StringTools.ifNull(rs.getString("SubmitTarget")));
		template.setFormular(StringTools.ifNull(rs.getString("Formular")));
		
		template.setItemTypePosition(rs.getInt("ItemTypePosition"));
		
		if (rs.getInt("status") != 0){//status 非 0 时才读取编译内容
			template.setCompileContent(Tools.readBytesFromBlob(rs.getBlob("CompileContent")));
		}
		template.setRoleId(StringTools.ifNull(rs.getString("RoleId")));
		template.setRowRight(StringTools.ifNull(rs.getString("RowRight")));
		template.setAppName(StringTools.ifNull(rs.getString("appName")));
		template.setIsNeedLogin(rs.getInt("isNeedLogin"));
		// Data binding is on only when BindingMode equals exactly 1; any other value, including 2,
		// counts as off.
		template.setDataBinding(rs.getInt("BindingMode")==1);
		return template;
	}
	// 获得新模版id的sql
	@Override
	protected String getMaxTemplateIdSql() {
		// A positive value from the "template" sequence is used directly: with 57 the query is
		// select max(57) as Id from TemplateDefine_sys. Otherwise the id is one above the largest
		// Temp_Id, and IfNull makes an empty table yield 1.
		SequenceManager sqlmgr = new SequenceManager("template", conn);
		int seq = sqlmgr.getNextSequence();
		String id = null;
		if(seq > 0){
			id = "max(" +seq + ")";
		}else{
			id = "IfNull(max(Temp_Id), 0)+1";
		}
		return "select " + id + " as Id from TemplateDefine_sys";
	}
}
