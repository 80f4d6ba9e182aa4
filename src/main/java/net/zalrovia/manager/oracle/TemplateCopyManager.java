/*
 * Copies a template into the TemplateDefine_sys table on Oracle and reads template rows back,
 * working through the inherited connection `conn`. Copying runs in two steps: an INSERT creates
 * the row with empty BLOB placeholders, then the same row is selected for update and each BLOB
 * column is filled through an updatable result set. The BLOB step only runs if the insert
 * succeeded, because it needs the row to exist. `getTemplateFromResultSet` maps a row back into a
 * `Template`, and `getMaxTemplateIdSql` builds the query that yields the next template id.
 */
package net.zalrovia.manager.oracle;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import net.zalrovia.eo.Template;
import net.zalrovia.manager.SequenceManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

public class TemplateCopyManager extends net.zalrovia.manager.TemplateCopyManager {
	/**
	 * Connection type is read from Configuration once, when the class loads, and is passed to
	 * every `Tools.saveOracleBlob` call.
	 */
	private static int oraConnState = Configuration.getInstance()
			.getDataBaseConnType();

	/**
	 * Returns 0 on success and -1 if either the insert or the BLOB write fails; the caller gets
	 * only this code, since exceptions are printed and swallowed.
	 */
	protected int copyNewTemplate(Template template, String sql, int orgTemp_Id) {
		int stateCode = 0;
		PreparedStatement ps = null;
		// The seven LOB columns are set to EMPTY_BLOB() so the row holds BLOB locators that
		// `copyNewTemplate1` can write into; the 18 remaining placeholders are bound in column
		// order below.
		String insertSql="Insert Into TemplateDefine_sys (Temp_Id,Class_Id,TemplateName,AccessMethod,HtmlContent,DataRetrRule,ComponentDefine,VariableDefine,InputParameter,AccessCondition,Status,AddDataRetrRule,IsEntrance,SubmitTarget,Formular,ItemTypePosition,CompileContent,RoleId,RowRight,AppName,IsNeedLogin,BindingMode,ImportSource) values(?,?,?,?,EMPTY_BLOB(),EMPTY_BLOB(),EMPTY_BLOB(),?,?,?,?,EMPTY_BLOB(),?,?,?,?,EMPTY_BLOB(),?,?,?,?,?,?)";
		try {
			ps = conn.prepareStatement(insertSql);
			ps.setInt(1, template.getTemp_Id());
			ps.setInt(2, template.getClass_Id());
			ps.setString(3, template.getTemplateName());
			ps.setString(4, template.getAccessMethod());
			ps.setString(5, template.getVariableDefine());
			ps.setString(6, template.getInputParameter());
			ps.setString(7, template.getAccessCondition());
			// 目的 设置 初始状态为0
			ps.setInt(8, 0);
			// IsEntrance stores the mobile-template flag as 1 or 0; `getTemplateFromResultSet`
			// reads it back from the same column.
			ps.setInt(9, template.isMobileTemplate() ? 1 : 0);
			ps.setString(10, template.getSubmitTarget());
			ps.setString(11, template.getFormular());
			ps.setInt(12, template.getItemTypePosition());
			ps.setString(13,template.getRoleId());
		    ps.setString(14,template.getRowRight());
		    ps.setString(15,template.getAppName());        
			ps.setInt(16, template.getIsNeedLogin());
			ps.setInt(17, template.isDataBinding() ? 1 : 0);
			// ImportSource is derived from the id of the template being copied, not from the new
			// id.
			ps.setString(18, this.getImportSource(orgTemp_Id));
			ps.execute();
		} catch (Exception ex) {
			stateCode = -1;
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(ps);
		}
		if (stateCode != -1)
			stateCode = copyNewTemplate1(template,orgTemp_Id);
		return stateCode;
	}
	protected  int copyNewTemplate1(Template template, int orgTemp_Id) {
		int stateCode = 0;

		Statement smt = null;
		ResultSet rs = null;
		// FOR UPDATE locks the new row, and the scrollable, updatable result set lets the helper
		// write the BLOB contents in place.
		String oracleSql = "select HtmlContent,DataRetrRule,ComponentDefine,AddDataRetrRule,CompileContent from TemplateDefine_sys where Temp_Id="
				+ template.getTemp_Id() + " for update";
		try {
			// Auto-commit is turned off so the row lock lasts until the commit; the finally block
			// turns it back on whether the write succeeds or fails.
			conn.setAutoCommit(false);
			smt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_UPDATABLE);
			rs = smt.executeQuery(oracleSql);
			// If the inserted row cannot be found, the method returns -1 without committing.
			if (rs.next()) {
				// HtmlContent
				Tools.saveOracleBlob(rs, "HtmlContent", this.replaceContent(
						template.getHtmlContent(), orgTemp_Id, template
								.getTemp_Id()), oraConnState);
				// DataRetrRule
				if (null != template.getDataRetrRule()) {
					Tools.saveOracleBlob(rs, "DataRetrRule", template
							.getDataRetrRule(), oraConnState);

				} else {
					rs.updateNull("DataRetrRule");
				}
				// ComponentDefine
				Tools.saveOracleBlob(rs, "ComponentDefine", template
						.getComponentDefine(), oraConnState);
				// AddDataRetrRule
				if (null != template.getAddDataRetrRule()) {
					Tools.saveOracleBlob(rs, "AddDataRetrRule", template
							.getAddDataRetrRule(), oraConnState);
				} else {
					rs.updateNull("AddDataRetrRule");
				}
				// CompileContent is cleared, which matches the Status of 0 set at insert time.
				rs.updateNull("CompileContent");
				rs.updateRow();
				
				conn.commit();
			} else
				stateCode = -1;
		} catch (Exception ex) {
			stateCode = -1;
			ex.printStackTrace();
			// A failure during rollback is ignored, so the original -1 result still stands.
			try {
				conn.rollback();
			} catch (Exception ex1) {
			}
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
			try {
				conn.setAutoCommit(true);
			} catch (Exception ex1) {
			}
		}

		return stateCode;
	}

	protected Template getTemplateFromResultSet(ResultSet rs) throws Exception {
		Template template = new Template();
		template.setTemp_Id(rs.getInt("Temp_Id"));
		template.setClass_Id(rs.getInt("Class_Id"));
		template
				.setTemplateName(StringTools.ifNull(rs.getString("TemplateName")));
		String accessmethod = StringTools.ifNull(rs.getString("accessmethod"));
		template.setAccessMethod(accessmethod);
		template.setHtmlContent(Tools.readBytesFromBlob((rs.getBlob("HtmlContent"))));
		template.setDataRetrRule(Tools.readFromBlob((rs.getBlob("DataRetrRule"))));
		template.setComponentDefine(Tools.readFromBlob((rs.getBlob("ComponentDefine"))));
		
		
		template.setVariableDefine(StringTools.ifNull(rs
				.getString("VariableDefine")));
		template.setInputParameter(
				StringTools.ifNull(rs.getString("InputParameter")));
		// Unlike most text columns here, AccessCondition is not passed through `ifNull`, so it can
		// stay null.
		template.setAccessCondition(rs.getString("AccessCondition"));
		template.setStatus(rs.getInt("Status"));
		template.setAddDataRetrRule(Tools.readFromBlob((rs.getBlob("AddDataRetrRule"))));
		template.setMobileTemplate(rs.getInt("IsEntrance"));
		template.setSubmitTarget(StringTools.ifNull(rs
				.getString("SubmitTarget")));
		template.setFormular(StringTools.ifNull(rs.getString("Formular")));
		template.setItemTypePosition(rs.getInt("ItemTypePosition"));
		/**
		 * 首次配置此表单时,status=0
		 * 非首次配置此表单时,status=1
		 * 
		 */
		if(rs.getInt("status")!=0){
			template.setCompileContent(Tools.readBytesFromBlob((rs.getBlob("CompileContent"))));
		}
		template.setRoleId(StringTools.ifNull(rs.getString("RoleId")));
		template.setRowRight(StringTools.ifNull(rs.getString("RowRight")));
		template.setAppName(StringTools.ifNull(rs.getString("appName")));
		template.setIsNeedLogin(rs.getInt("isNeedLogin"));
		
		// Only a BindingMode of exactly 1 counts as data binding.
		template.setDataBinding(rs.getInt("BindingMode") == 1);
		return template;
	}

	/**
	 * If the sequence returns a positive value such as 57, the query selects max(57); otherwise it
	 * falls back to NVL(max(Temp_Id),0)+1, which gives 42 when the highest id is 41 and 1 when the
	 * table is empty.
	 */
	protected String getMaxTemplateIdSql() {
		SequenceManager sequenceManager = new SequenceManager("template", conn);
		int stat = sequenceManager.getNextSequence();
		String result = null;
		if (stat > 0) {
			result = "max(" + stat + ")";
		} else {
			result="NVL(max(Temp_Id),0)+1";
		}
		return "select " + result + " as Id from TemplateDefine_sys";
	}
}
