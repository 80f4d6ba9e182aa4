/*
 * Oracle-specific storage for template definitions. Page HTML, component definitions, compile
 * results, HTML unit indexes and field permissions are written into LOB columns, and field rows in
 * TemplateFieldDefine_sys are added, updated and deleted from CRLF-separated text. Every LOB write
 * follows one order: an UPDATE resets the column to an empty LOB, then a scroll-sensitive,
 * updatable SELECT ... FOR UPDATE reads the row back, Tools fills the LOB, and updateRow stores
 * it. The methods that query directly use the inherited conn field, while the add, update and
 * delete actions use a connection passed in. Several methods turn auto-commit off, commit or roll
 * back, then turn it back on. makeTemplateParser reads one template row back and picks a parser
 * subclass from its AccessMethod character.
 */
package net.zalrovia.templatedefine.manager.oracle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import net.zalrovia.templatedefine.compile.HtmlDataListUnitScan;
import net.zalrovia.templatedefine.compile.HtmlPaginationScan;
import net.zalrovia.templatedefine.compile.I_HtmlUnitScan;
import net.zalrovia.templatedefine.eo.A_TemplateParser;
import net.zalrovia.templatedefine.eo.EditTemplateParser;
import net.zalrovia.templatedefine.eo.ExecuteTemplateParser;
import net.zalrovia.templatedefine.eo.FrameTemplateParser;
import net.zalrovia.templatedefine.eo.MixedEditTemplateParser;
import net.zalrovia.templatedefine.eo.QueryTemplateParser;
import net.zalrovia.templatedefine.eo.StatisTemplateParser;
import net.zalrovia.templatedefine.eo.ViewTemplateParser;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_CustomConstant;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * Overrides the base manager's SQL with Oracle syntax: EMPTY_BLOB()/EMPTY_CLOB(), NVL, FOR UPDATE
 * locking and (+) outer joins.
 */
public class TemplateDefineManager extends net.zalrovia.templatedefine.manager.TemplateDefineManager {

    /**
     * Read once from Configuration when the class loads and passed unchanged to each
     * saveOracleBlob and saveOracleClob call in this class.
     */
    private static int oraConnState = Configuration.getInstance().getDataBaseConnType();

	public TemplateDefineManager() {
		 
	}

    /**
     * \u4fdd\u5b58\u9875\u9762\u6a21\u7248(\u539f\u7801\u6a21\u5f0f)
     * @param temp_Id
     * @param htmlContent
     * @throws Exception
     */
    @Override
    public void savePageTemplate(int temp_Id, String htmlContent) throws Exception {
        Statement smt = null;
        ResultSet rs = null;
        String sql = "select HtmlContent from TemplateDefine_sys where Temp_Id=" + temp_Id + " for update";
        // The column is reset to EMPTY_BLOB() so the locked row read back below holds a LOB
        // locator that saveOracleBlob can write into.
        String sql1 = "update TemplateDefine_sys set HtmlContent=EMPTY_BLOB() where Temp_Id=" + temp_Id;

        try {
        // Scroll-sensitive and updatable so the FOR UPDATE result can be written back in place
        // with updateRow.
        smt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
        // Must run before the select so the select sees the emptied BLOB.
        smt.execute(sql1);
        rs = smt.executeQuery(sql);
        // If no row has this temp_Id, nothing is written and no exception is raised.
        if (rs.next()) {
            Tools.saveOracleBlob(rs, 1, htmlContent, oraConnState);
            rs.updateRow();
        }
        rs.close();
        } finally {
        // No commit is issued here, so the write takes effect according to the connection's
        // auto-commit state as the caller left it.
        ConnectionManager.close(smt);
        }
    }

    /**
     * \u751f\u6210\u5206\u6790\u6a21\u7248\u7684\u5bf9\u8c61
     * @param temp_Id \u6a21\u7248Id
     * @return null \u6216 A_TemplateParser \u5b50\u7c7b\u4e4b\u4e00
     */
    @Override
    public A_TemplateParser makeTemplateParser(int temp_Id) {
			A_TemplateParser parser = null;
			String sql = null;
			Statement smt = null;
            ResultSet rs = null;
			char accessmethod = ' ';
			try {
                smt = conn.createStatement();
				sql = "select Temp_Id,TemplateName,AccessMethod,HtmlContent,DataRetrRule,ComponentDefine,"
                        + "VariableDefine,InputParameter,AccessCondition,AddDataRetrRule,isEntrance,"
                        + "SubmitTarget,Formular,RoleId,appName,isNeedLogin,BindingMode"
                        + " from TemplateDefine_sys where Temp_Id=" + temp_Id;
                rs = smt.executeQuery(sql);
				if(rs.next()){
					// Only the first character of AccessMethod selects the parser class; the full
					// string is still stored through setAccessMethod below.
					accessmethod = rs.getString("accessmethod").charAt(0);
					// The chain compares the character against the seven template-type constants
					// in turn, one parser subclass per constant.
					if(I_TemplateConstant.TEMPLATE_TYPE_QUERY == accessmethod){
						parser = new QueryTemplateParser();
					}else if (I_TemplateConstant.TEMPLATE_TYPE_EDIT == accessmethod){
						parser = new EditTemplateParser();
					}else if (I_TemplateConstant.TEMPLATE_TYPE_VIEW == accessmethod){
						parser = new ViewTemplateParser();
					}else if (I_TemplateConstant.TEMPLATE_TYPE_STATISTICS == accessmethod){
						parser = new StatisTemplateParser();
					}else if (I_TemplateConstant.TEMPLATE_TYPE_FRAME == accessmethod){
						parser = new FrameTemplateParser();
					}else if (I_TemplateConstant.TEMPLATE_TYPE_MIXED == accessmethod) {
                        parser = new MixedEditTemplateParser();
                    } else if (I_TemplateConstant.TEMPLATE_TYPE_EXECUTE == accessmethod) {
                        parser = new ExecuteTemplateParser();
                    }
                    parser.setTemp_Id(rs.getInt("Temp_Id"));
                    // HtmlContent and ComponentDefine are BLOBs wrapped in ifNull; DataRetrRule
                    // and AddDataRetrRule are passed on exactly as readFromBlob returns them.
                    parser.setHtmlContent(StringTools.ifNull(Tools.readFromBlob(rs.getBlob("HTMLContent"))));
					parser.setTemplateName(rs.getString("TemplateName"));
                    parser.setDataRetrRule(Tools.readFromBlob(rs.getBlob("DataRetrRule")));
					parser.setAddDataRetrRule(Tools.readFromBlob(rs.getBlob("AddDataRetrRule")));
					parser.setAccessMethod(rs.getString("AccessMethod"));
                    parser.setComponentDefine(StringTools.ifNull(Tools.readFromBlob(rs.getBlob("ComponentDefine"))));
                    parser.setInputParameter(StringTools.ifNull(rs.getString("InputParameter")));
                    parser.setVariableDefine(StringTools.ifNull(rs.getString("VariableDefine")));
					parser.setAccessCondition(rs.getString("AccessCondition"));
					parser.setMobileTemplate(rs.getInt("isEntrance"));
					parser.setSubmitTarget(rs.getString("SubmitTarget"));
					parser.setFormular(rs.getString("Formular"));
					parser.setAppName(rs.getString("appName"));
					parser.setRoleId(rs.getString("RoleId"));
					parser.setIsNeedLogin(rs.getInt("isNeedLogin"));
                    // BindingMode 1 turns data binding on; any other value turns it off, including
                    // SQL NULL, which getInt reads as 0.
                    boolean isDataBind = rs.getInt("BindingMode") == 1;
                    parser.setDataBinding(isDataBind);
				}
			} catch (Exception ex) {
				// Any failure is only printed. The caller then gets the parser as far as it was
				// filled, or null when no row matched.
				ex.printStackTrace();
			} finally {
                ConnectionManager.close(rs);
				ConnectionManager.close(smt);
			}
			return parser;
	}

    @Override
    protected void addAction(Connection conn, String addString, int temp_Id) throws Exception {
        String sql = null;
        PreparedStatement stmt = null;
        int j = 0;
        // Each CRLF-separated line is one field row of comma-separated values.
        String[] addArrValue = addString.split("\r\n");
        try {
            // Id is not taken from the input. The INSERT ... SELECT computes NVL(max(Id),0)+1 over
            // this template's rows, so the first value of each line is ignored and a template with
            // no rows starts at 1.
            sql = "insert into TemplateFieldDefine_sys (Id,FieldAlias,DisChinaName,Field_Id, "
                    + "FormCtrlName, FormCtrlType, Operator, DisplayStyle,"
                    + "UseMethod, AssisAlias, IsMustInput, IsParameter,"
                    + "Example,Add_FieldAlias,Add_Field_Id,IsCodeItem,Temp_Id,PrintCell) " +
                    "select NVL(max(Id),0)+1,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? from TemplateFieldDefine_sys " +
                    "where temp_Id=" + temp_Id;
            stmt = conn.prepareStatement(sql);
            for (int i = 0; i < addArrValue.length; i++) {
                // Limit 17 keeps any commas after the 16th inside PrintCell, the last value. For
                // "0,alias,Name,12,ctl,text,=,,2,,1,,,,,0,A1", values 1 to 15 bind parameters 1 to
                // 15 (empty numbers become 0), temp_Id fills 16, and "A1" fills 17.
                String[] updateVolume = addArrValue[i].split(",", 17);
                j = 0;
                j++;
                stmt.setString(1, updateVolume[j]);//FieldAlias
                j++;
                stmt.setString(2, updateVolume[j]);//DisChinaName
                j++;
                // Field_Id is parsed without an empty check, so it must be numeric. A
                // NumberFormatException stops the loop, and rows already inserted stay as they
                // are.
                stmt.setInt(3, Integer.parseInt(updateVolume[j]));//Field_Id
                j++;
                stmt.setString(4, updateVolume[j]);//FormCtrlName
                j++;
                stmt.setString(5, updateVolume[j]);//FormCtrlType
                j++;
                stmt.setString(6, updateVolume[j]);//Operator
                j++;
                stmt.setString(7, updateVolume[j]);//DisplayStyle
                j++;
                stmt.setString(8, updateVolume[j]);//UseMethod
                j++;
                stmt.setString(9, updateVolume[j]);//AssisAlias
                j++;
                // Empty numeric values bind 0 instead of being parsed.
                if (updateVolume[j].equalsIgnoreCase("")) {
                    stmt.setInt(10, 0);//IsMustInput
                } else {
                    stmt.setInt(10, Integer.parseInt(updateVolume[j]));//IsMustInput
                }
                j++;
                if (updateVolume[j].equalsIgnoreCase("")) {
                    stmt.setInt(11, 0);//IsParameter
                } else {
                    stmt.setInt(11, Integer.parseInt(updateVolume[j]));//IsParameter
                }
                j++;
                stmt.setString(12, updateVolume[j]);//Example
                j++;
                stmt.setString(13, updateVolume[j]);//Add_FieldAlias
                j++;
                if (updateVolume[j].equalsIgnoreCase("")) {
                    stmt.setInt(14, 0);//Add_Field_Id
                } else {
                    stmt.setInt(14, Integer.parseInt(updateVolume[j]));//Add_Field_Id
                }
                j++;
                if (updateVolume[j].equalsIgnoreCase("")) {
                    stmt.setInt(15, 0);//IsCodeItem
                } else {
                    stmt.setInt(15, Integer.parseInt(updateVolume[j]));//IsCodeItem
                }
                // temp_Id is bound before j advances because the column list puts Temp_Id between
                // IsCodeItem and PrintCell.
                stmt.setInt(16, temp_Id);
                j++;

                stmt.setString(17, updateVolume[j]);//PrintCell
                stmt.execute();
            }
        } catch (Exception ex) {
            // The exception is rethrown as a plain Exception that carries only the message,
            // without its type or cause.
            throw new Exception(ex.getMessage());
        } finally {
            ConnectionManager.close(stmt);
        }
    }


    @Override
    protected void updateAction(Connection conn, String updateString, int temp_Id) throws Exception {
        String sql = null;
        String[] updateArrValue = updateString.split("\r\n");

        PreparedStatement stmt = null;
        int j = 0;
        try {
            // The line layout is the same as in addAction, but index 0 is used here: it is the Id,
            // bound last as parameter 17. PrintCell moves to parameter 16 because Temp_Id sits
            // fixed in the WHERE clause.
            sql = "update TemplateFieldDefine_sys set FieldAlias=?,DisChinaName=?,Field_Id=?,FormCtrlName=?,"
                    + "FormCtrlType=?,Operator=?,DisplayStyle=?,UseMethod=?,AssisAlias=?,IsMustInput=?,IsParameter=?,"
                    + "Example=?,Add_FieldAlias=?,Add_Field_Id=?,IsCodeItem=?,PrintCell=? where Id=? and Temp_Id = " + temp_Id;
            stmt = conn.prepareStatement(sql);
            for (int i = 0; i < updateArrValue.length; i++) {
                // At most 17 pieces, so commas after the 16th stay inside PrintCell.
                String[] updateVolume = updateArrValue[i].split(",", 17);
                j = 0;
                j++;
                stmt.setString(1, updateVolume[j]);//FieldAlias
                j++;
                stmt.setString(2, updateVolume[j]);//DisChinaName
                j++;
                stmt.setInt(3, Integer.parseInt(updateVolume[j]));//Field_Id
                j++;
                stmt.setString(4, updateVolume[j]);//FormCtrlName
                j++;
                stmt.setString(5, updateVolume[j]);//FormCtrlType
                j++;
                stmt.setString(6, updateVolume[j]);//Operator
                j++;
                stmt.setString(7, updateVolume[j]);//DisplayStyle
                j++;
                stmt.setString(8, updateVolume[j]);//UseMethod
                j++;
                stmt.setString(9, updateVolume[j]);//AssisAlias
                j++;
                if("".equalsIgnoreCase(updateVolume[j])){
                    stmt.setInt(10, 0);//IsMustInput
                }else{
                    stmt.setInt(10, Integer.parseInt(updateVolume[j]));//IsMustInput
                }
                j++;
                if("".equalsIgnoreCase(updateVolume[j])){
                    stmt.setInt(11, 0);//IsParameter
                }else{
                    stmt.setInt(11, Integer.parseInt(updateVolume[j]));//IsParameter
                }
                j++;
                stmt.setString(12, updateVolume[j]);//Example
                j++;
                stmt.setString(13, updateVolume[j]);//Add_FieldAlias
                j++;
                if (updateVolume[j].equalsIgnoreCase("")) {
                    stmt.setInt(14, 0);//Add_Field_Id
                } else {
                    stmt.setInt(14, Integer.parseInt(updateVolume[j]));//Add_Field_Id
                }
                j++;
                if (updateVolume[j].equalsIgnoreCase("")) {
                    stmt.setInt(15, 0);//IsCodeItem
                } else {
                    stmt.setInt(15, Integer.parseInt(updateVolume[j]));//IsCodeItem
                }

                j++;
                stmt.setString(16, updateVolume[j]);//PrintCell

                // An Id that matches no row of this template updates nothing and raises no error.
                stmt.setInt(17, Integer.parseInt(updateVolume[0]));//Id
                stmt.execute();
            }
        } catch (Exception ex) {
            // Rows updated before a failing line are not rolled back here. Only the message is
            // passed on.
            throw new Exception(ex.getMessage());
        } finally {
            ConnectionManager.close(stmt);
        }
    }

    @Override
    protected void deleteAction(Connection conn, String deleteString, int temp_Id) throws Exception {
        PreparedStatement stmt = null;
        String sql = null;
        int j = 0;
        // Each line holds one Id. split drops trailing empty strings, so a final CRLF adds
        // nothing, but an empty line in the middle or an empty input fails parseInt.
        String[] deleteArrValue = deleteString.split("\r\n");
        try {
            // Temp_Id in the WHERE clause limits deletions to this template even if an Id belongs
            // to another one.
            sql = "delete from TemplateFieldDefine_sys where Temp_Id=" + temp_Id + " and Id=?";
            stmt = conn.prepareStatement(sql);
            for (int i = 0; i < deleteArrValue.length; i++) {
                j = 0;
                stmt.setInt(1, Integer.parseInt(deleteArrValue[i]));
                stmt.execute();

            }

        } catch (Exception ex) {
            throw new Exception(ex.getMessage());
        } finally {
            ConnectionManager.close(stmt);
        }
    }


    /**
     * \u5f97\u5230\u8fdb\u884c\u8f93\u5165\u9a8c\u8bc1\u7684SQL\u8bed\u53e5
     * @param temp_Id
     * @return
     */
    @Override
    protected String getMakeValidInputScriptSql(int temp_Id) {
        // Picks the fields that get input-validation script: joined to usertablefield_sys for
        // FieldType, limited to UseMethod 2 or 3 and to controls that are not file, hidden or
        // null, and ordered by DisplayOrder, then Id.
        return "select a.DisChinaName,a.FormCtrlName,a.FormCtrltype,a.IsMustInput,a.IsCodeItem," +
                "a.PrintCell,b.FieldType from TemplateFieldDefine_sys a,usertablefield_sys b " +
                "where a.Field_Id = b.id and b.id>0 and (a.UseMethod='2' or a.UseMethod='3') and a.FormCtrltype<>'file' " +
                "and a.FormCtrltype <>'hidden' and not a.FormCtrltype is null "
                + "and a.Temp_Id=" + temp_Id + " order by a.DisplayOrder, a.Id";
    }

    @Override
    protected void saveComponentDefine(Connection conn, String componentValus, int temp_Id) throws Exception {
        String sql = "select ComponentDefine from TemplateDefine_sys where Temp_Id=" + temp_Id + " for update";
        String sql1 = "update TemplateDefine_sys set ComponentDefine=EMPTY_BLOB() where Temp_Id=" + temp_Id;
        Statement smt = null;
        ResultSet rs = null;
        try {
            // Auto-commit and commit act on the field this.conn, while the statements run on the
            // conn parameter. The commit and rollback cover these writes only when both are the
            // same connection.
            ConnectionManager.setAutoCommit(this.conn,false);
            smt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            smt.execute(sql1);
            rs = smt.executeQuery(sql);
            if (rs.next()) {
                Tools.saveOracleBlob(rs, 1, componentValus,oraConnState);
                rs.updateRow();
            }
            rs.close();
            ConnectionManager.commit(this.conn);
        } catch (Exception ex) {
            // Failures are printed, rolled back and then rethrown to the caller.
            ex.printStackTrace();
            ConnectionManager.rollback(this.conn);
            throw ex;
        } finally {
            ConnectionManager.close(smt);
            // Auto-commit is restored whether the save succeeded or failed.
            ConnectionManager.setAutoCommit(this.conn, true);
        }
    }

    /**
	 * \u76ee\u6807\u6a21\u7248\u4fe1\u606f\u6e05\u7a7a 
	 * @param temp_Id \u76ee\u6807\u6a21\u7248ID
	 * @return 0 \u6b63\u5e38\uff1b-1 \u51fa\u9519
	 */    
    @Override
    public int removeTemplateDefine(int temp_Id) {
			String sql = null;
			PreparedStatement ps = null;
			int stateCode = 0;
            try {
				// The delete and the update share one transaction: field rows are removed and the
				// LOB columns cleared together, or neither on failure.
				ConnectionManager.setAutoCommit(conn, false);
                sql = "delete from TemplateFieldDefine_sys where Temp_Id="+ temp_Id;
                ps = conn.prepareStatement(sql);
                ps.execute();
                // The delete statement is closed before ps is reused for the update.
                ConnectionManager.close(ps);
                sql = "update TemplateDefine_sys set HtmlContent=?,CompileContent=?,DataRetrRule=?,ComponentDefine=?," +
                        "AddDataRetrRule=?,Status=0,ItemTypePosition=0 where Temp_Id = " +  temp_Id;
				ps = conn.prepareStatement(sql);
				// Parameters 1 to 5 null HtmlContent, CompileContent, DataRetrRule,
				// ComponentDefine and AddDataRetrRule; Status and ItemTypePosition are reset to 0
				// in the SQL itself.
				ps.setNull(1, Types.BLOB);
				ps.setNull(2, Types.BLOB);
				ps.setNull(3, Types.BLOB);
				ps.setNull(4, Types.BLOB);
  			    ps.setNull(5, Types.BLOB);
				ps.execute();
				ConnectionManager.commit(conn);
			} catch (Exception ex) {
				ex.printStackTrace();
				// -1 tells the caller the reset failed and was rolled back; 0 also covers a
				// temp_Id that matched no rows.
				stateCode = -1;
                ConnectionManager.rollback(conn);
			}finally{
				ConnectionManager.close(ps);
				ConnectionManager.setAutoCommit(conn,   true);
			}
			return stateCode;
	}

    /**
     * \u751f\u6210\u8f85\u52a9\u8f93\u5165\u6807\u8bc6
     * @param temp_Id
     * @param contextPath
     * @param variables
     */
	@Override
	public String makeAssisInputXml(int temp_Id,String contextPath,HashMap variables){
		StringBuffer strAliasXml = new StringBuffer("");
		String strTablealias = "";
		String strTableName = "";
		String sqlForUnion = "";
		Statement smt = null;
		ResultSet rs = null;
		ArrayList existElement = new ArrayList();
		try {
            smt = conn.createStatement();

			// First pass: the registered assist tables whose alias equals the part of a field's
			// AssisAlias before the first dot, for this template's visible, non-file fields.
			String sql = "SELECT distinct a.tablename, a.alias from AssisInputRegister_sys a, TemplateFieldDefine_sys b " +
					"where not b.AssisAlias is null AND b.Temp_Id = " + temp_Id + " AND b.FormCtrltype <> 'hidden' " +
					"AND b.FormCtrltype <> 'file' and not b.FormCtrltype is null and  a.alias = substr(b.AssisAlias, 1, instr(b.AssisAlias, '.')- 1)";
            rs = smt.executeQuery(sql);
            while (rs.next()) {
                strTablealias = rs.getString(2);
                // existElement skips repeated table aliases so each assist table adds only one
                // select to the union.
                if (!rs.wasNull() && !existElement.contains(strTablealias)) {
                    existElement.add(strTablealias);
                    strTableName = rs.getString(1);
                    if (!rs.wasNull() && !strTableName.trim().equals("") && !strTablealias.trim().equals("")) {
                        if (!sqlForUnion.equals("")) {
                            sqlForUnion += " union ";
                        }
                        // Each table adds one select matching the alias prefix plus a row alias.
                        // With table alias 'dept', AssisAlias 'dept.x' matches a row whose alias
                        // is 'x'. Only text, textarea and select controls qualify, and several
                        // tables are joined with ' union ' into one query.
                        sqlForUnion += "select distinct b.AssisAlias,a.xmlUrl from " + strTableName +
                                " a,TemplateFieldDefine_sys b where '" +
                                strTablealias + ".' || a.alias =b.AssisAlias and b.Temp_Id =" + temp_Id +
                                " and (b.FormCtrltype='text' or b.FormCtrltype='textarea' or b.FormCtrltype='select')";
                    }
                }
            }
			if(!sqlForUnion.trim().equals("")){
				rs = smt.executeQuery(sqlForUnion);
				while(rs.next()){
					String alias = rs.getString(1);
					if(!rs.wasNull()){
						String strXmlUrl = rs.getString(2);
						if (!rs.wasNull() && !alias.trim().equals("") && !strXmlUrl.trim().equals("")){
							// The code alias is the last path segment of the URL:
							// '/ctx/xml/dept.xml' gives 'dept.xml'. A URL without '/' is used
							// whole.
							int pos = strXmlUrl.lastIndexOf("/");
							String codeAlias = null;
							if (pos != -1){
								codeAlias = strXmlUrl.substring(pos + 1);
							}else {
								codeAlias = strXmlUrl;
							}
							// variables belongs to the caller and collects the code aliases
							// already emitted, so a URL already recorded in the map under the same
							// code alias produces no second xml element.
							if(!variables.containsKey(codeAlias)){
								variables.put(codeAlias,strXmlUrl);
								// Dots in the alias become underscores in the element id, so
								// 'dept.x' yields id Assias_dept_x.
								strAliasXml.append("<xml id=\"Assias_" + alias.replace('.', '_') +
                                        "\" src=\"" + strXmlUrl + "\"></xml>\r\n");
							}
						}
					}
				}
			}
		}catch (Exception ex) {
			ex.printStackTrace();
			// On any error the partial markup is dropped and an empty string is returned; entries
			// already put into variables remain.
			strAliasXml = new StringBuffer();
		}finally{
            ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return strAliasXml.toString();
	}

    /**
     * \u4fdd\u5b58\u6700\u7ec8\u7f16\u8bd1\u7ed3\u679c
     * @param temp_Id
     * @param sqlForAdd
     * @param sqlForEdit
     * @param accessCondition
     * @param htmlContent
     * @param position
     */
    @Override
    public int saveCompileContent(int temp_Id,String sqlForAdd,String sqlForEdit,String accessCondition,byte[] htmlContent, int position){
		int stateCode = 0;
		Statement statement = null;
        ResultSet rs = null;
        // One update empties all three BLOBs and sets ItemTypePosition and Status=1, so the locked
        // select below gets fresh locators for columns 1, 2 and 4.
        String sql1 = "update TemplateDefine_sys set AddDataRetrRule=EMPTY_BLOB(),DataRetrRule=EMPTY_BLOB(),CompileContent=EMPTY_BLOB()," +
				"ItemTypePosition="+position+",Status=1 where Temp_Id="+temp_Id;
		String sql = "select AddDataRetrRule,DataRetrRule,AccessCondition,CompileContent from TemplateDefine_sys where Temp_Id="+temp_Id+" for update";
		try{
			conn.setAutoCommit(false);
			statement = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			statement.execute(sql1);
			rs = statement.executeQuery(sql);
			if(rs.next()){
				// The two rule texts are saved as strings, and the compiled HTML in column 4 as
				// the given bytes.
				Tools.saveOracleBlob(rs, 1,sqlForAdd, oraConnState);
				Tools.saveOracleBlob(rs, 2,sqlForEdit, oraConnState);
				// AccessCondition, column 3, is a plain string column and is written in the same
				// updateRow.
				rs.updateString(3, accessCondition);
				Tools.saveOracleBlob(rs, 4,htmlContent, oraConnState);
				rs.updateRow();
			}
			rs.close();

			ConnectionManager.commit(conn);
		}catch(Exception ex){
			ex.printStackTrace();
			// -1 signals failure after rollback, which also undoes the Status and ItemTypePosition
			// change; 0 signals success or no matching row.
			stateCode = -1;
            ConnectionManager.rollback(conn);
		}finally{
			ConnectionManager.close(statement);
			ConnectionManager.setAutoCommit(conn, true);
		}
		return stateCode;
	}

    /**
     * \u6839\u636e\u6a21\u7248Id\u83b7\u53d6\u6a21\u7248\u7684\u5b57\u6bb5
     */
    @Override
    protected String getMakeTempFields(int temp_Id){
            // The (+) outer join keeps template fields with no UserTableField_sys row; their
            // FieldType comes back null.
            return "select a.*,b.FieldType from TemplateFieldDefine_sys a ,UserTableField_sys b where a.Temp_Id = " + temp_Id + " and a.Field_Id=b.Id(+) order by a.DisplayOrder,a.id";
    }
    
    /**
     *  \u6839\u636e\u6307\u5b9ars\u5c31\u884c\u6307\u5b9a\u5b57\u6bb5\u5185\u5bb9
     * @param rs
     * @param fieldName
     * @return
     */
    @Override
    protected String getDataRuleFromResultSet(ResultSet rs,String fieldName) throws Exception {
            // The rule columns are BLOBs here, so the named column is read through readFromBlob.
            return Tools.readFromBlob(rs.getBlob(fieldName));
    }

    @Override
    protected String getComponentDefine(ResultSet rs)throws Exception{
    	return Tools.readFromBlob(rs.getBlob("ComponentDefine"));
    }

    @Override
    protected boolean isClob(String fieldType){
    	// Takes the length from a type such as 'VARCHAR2(4001)': the text after the first '('
    	// minus its last character, giving 4001, which is over 4000 and returns true.
    	// 'VARCHAR2(4000)' returns false.
    	if(StringTools.isBlankStr(fieldType)){
        	return false;
        }else{
        	// Without '(' indexOf gives -1 and the whole string is kept, so 'DATE' becomes 'DAT',
        	// which is not an integer and returns false.
        	String type = fieldType.substring(fieldType.indexOf("(")+1);
        	type = type.substring(0,type.length() - 1);
        	// A non-numeric length, such as '10,2' from 'NUMBER(10,2)', returns false.
        	if(!StringTools.isInteger(type))
        		return false ;
        	
        	return Integer.parseInt(type,10) > 4000;
        }
    }

    @Override
    protected Object[] getFieldJoin(String relation){

    	String[] arrTemp = null;
        // Element 0 receives the join conditions as a String[]. Element 1 receives a Boolean
        // telling whether '(+)' occurs before the first ' tb1.', or anywhere when ' tb1.' is
        // absent or starts the string. Both stay null when relation is null or lacks ' where '.
        Object[] obj = new Object[2];
        String tempSql = null;
        if(relation != null && relation.indexOf(" where ")!=-1){
                int pos = relation.indexOf(" tb1.");
                if(pos > 0){
                    obj[1] = new Boolean(relation.substring(0,pos).indexOf("(+)")!=-1);
                }else{
                    obj[1] = new Boolean(relation.indexOf("(+)")!=-1);
                }
                
                tempSql = relation.substring(relation.indexOf(" where ")+" where ".length());
                // The (+) markers are removed, and AND in any letter case between whitespace is
                // normalised so one split gives the conditions. 'x where tb1.a=tb2.b(+) and
                // tb1.c=tb2.d' yields ['tb1.a=tb2.b', 'tb1.c=tb2.d'] and false, because no '(+)'
                // precedes ' tb1.'.
                tempSql = tempSql.replaceAll("\\(\\+\\)","");
                tempSql = tempSql.replaceAll("\\s(a|A)(N|n)(D|d)\\s"," And ");
                arrTemp = tempSql.split(" And ");
        }
        if(arrTemp != null){
    		obj[0] = arrTemp;
        }
    	return obj;
    }

    @Override
    public void compileHtmlUnit(int id)throws Exception{
    	I_HtmlUnitScan hus = null ;

    	// IndexArea is reset to an empty BLOB so the locked select gets a locator to write the new
    	// index into.
    	String sqlUpdate = "update HtmlUnit_sys set IndexArea=empty_blob() where Id=" + id;
    	String sqlSelect = "select Content,type,IndexArea,TokenNumber,State from HtmlUnit_sys where Id="+id+" for update";
    	Statement smt = null;
    	ResultSet rs = null;
        String indexArea = null;
        int type = 0;
        try{
	    	ConnectionManager.setAutoCommit(conn, false);
	    	smt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
	    	smt.execute(sqlUpdate);

            rs = smt.executeQuery(sqlSelect);
            // A missing Id throws, and the catch block rolls back the empty_blob update.
            if(!rs.next()){
            	throw new Exception("当前记录不存在");
            }
            type = rs.getInt("Type");
            // Data-list and unfixed-edit units share HtmlDataListUnitScan, and pagination units
            // use HtmlPaginationScan. Any other type throws below and is rolled back.
            if(type == I_CustomConstant.HTML_UNIT_DATALIST || type == I_CustomConstant.HTML_UNIT_UNFIXED_EDIT){
            	hus = new HtmlDataListUnitScan();
            }else if(type == I_CustomConstant.HTML_UNIT_PAGINATION){
            	hus = new HtmlPaginationScan();
            }
            

            if(hus!=null){
            	hus.setType(type);
            	hus.setContent(
            		Tools.readFromBlob(rs.getBlob("Content")));
            }
            
            if(hus == null)
            	throw new Exception("不支持的HTML单元类型");

            // The scanner's target content becomes IndexArea, its token count goes to TokenNumber,
            // and State becomes 1, all stored by one updateRow.
            indexArea = hus.getTargetContent();

            Tools.saveOracleBlob(rs,"IndexArea",indexArea, oraConnState);
            rs.updateInt("TokenNumber",hus.getToken().size());
            rs.updateInt("State",1);
            rs.updateRow();   
            ConnectionManager.commit(conn);
        }catch(Exception ex){
            // The reset and the partial writes are undone before the exception reaches the caller.
            ConnectionManager.rollback(conn);
            throw ex;
	    }finally{
	    	ConnectionManager.close(smt);
	    	ConnectionManager.setAutoCommit(conn, true);
	    }    	
    }

    /**
     * 覆盖父类的getFieldSettingSql方法，增加PrintCell字段
     */
    @Override
    protected String getFieldSettingSql(int temp_Id){
        // NVL(b.Id,-1000) gives fields with no matching UserTableField_sys row an F_Id of -1000
        // instead of null.
        return "select a.Id,DisChinaName,Field_Id,FormCtrlName,FormCtrlType," +
                "Operator,DisplayStyle,UseMethod,AssisAlias,a.PrintCell,IsMustInput," +
                 "Example,IsParameter,FieldAlias,Add_FieldAlias,Add_Field_Id," +
                 "IsCodeItem,b.FieldType,NVL(b.Id,-1000) as F_Id from TemplateFieldDefine_sys a,UserTableField_sys " +
                 "b where a.Field_Id=b.Id(+) and Temp_id="+ temp_Id+" order by a.DisplayOrder,a.id";
    }

	@Override
	public void saveFieldPermission(int temp_Id,String permission)throws Exception{
		Statement smt0 = null,smt = null;
		ResultSet rs = null;
		// Whether a TemplateCompile_sys row exists and whether permission is blank decide sql0. No
		// row with blank text returns at once, and no row with text inserts a row holding an empty
		// CLOB. An existing row with blank text is deleted; an existing row with text has its CLOB
		// emptied.
		boolean _is = isExistCompileRecord(temp_Id);
        String sql0 = null;
		String sql1 = null;
		if(!_is){
			if(StringTools.isBlankStr(permission))
				return ;
			sql0 = "Insert Into TemplateCompile_sys(Temp_Id,Permission) values(" + temp_Id+", EMPTY_CLOB())";

		}else{
			if(!StringTools.isBlankStr(permission)){
				sql0 = "update TemplateCompile_sys set Permission=EMPTY_CLOB() where Temp_Id=" + temp_Id;
				sql1 = "Select Permission from TemplateCompile_sys where Temp_Id=" + temp_Id + " for update";
				
			}else{
				sql0 = "Delete from TemplateCompile_sys where Temp_Id=" + temp_Id;
			}
		}
		// sql1 is set for every branch, so the locked select always follows sql0. After a delete
		// it finds no row and writes nothing; otherwise the CLOB is filled with permission.
		sql1 = "Select Permission from TemplateCompile_sys where Temp_Id=" + temp_Id + " for update";
		
		try {
		smt0 = conn.createStatement();
		smt0.execute(sql0);
		ConnectionManager.close(smt0);
		if(sql1== null)
			return;

		smt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
		rs = smt.executeQuery(sql1);
        if(rs.next()){
                Tools.saveOracleClob(rs,1,permission,oraConnState);
                rs.updateRow();
        }
        rs.close();
		ConnectionManager.close(smt);
		// commit is called without changing auto-commit here, so whether these statements form one
		// transaction depends on the connection's current mode.
		ConnectionManager.commit(conn);		
		} finally {
			ConnectionManager.close(smt0);
			ConnectionManager.close(smt);
		}
	}

	@Override
	public String getTemplateFieldPermission(int temp_Id){
		Statement smt = null;
		ResultSet rs = null;
		String permission = null;
		try{
			smt = conn.createStatement();
			 // Permission is read from a CLOB. null is returned when no row exists or on an error,
			 // which is only printed.
			 rs = smt.executeQuery("Select Permission from TemplateCompile_sys where Temp_Id=" + temp_Id);
			if (rs.next())
				permission = Tools.readFromClob(rs.getClob("Permission"));
			ConnectionManager.close(smt);
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return permission;
	}
    
}
