/*
 * Loads and saves template definitions, along with their field rows, field permissions and HTML
 * units, through the inherited conn or a connection passed in. makeTemplateParser reads one
 * TemplateDefine_sys row and builds a parser subclass from it. addAction, updateAction and
 * deleteAction change TemplateFieldDefine_sys rows from CRLF-separated text, one row per line.
 * Several protected methods only return SQL text or read one column, using IfNull, isNull, instr
 * and concat. Errors are handled in two ways: some methods rethrow them, while others print the
 * stack trace and return null or -1.
 */
package net.zalrovia.templatedefine.manager.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import net.gartania.engine.CommonSqlParser;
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

public class TemplateDefineManager extends net.zalrovia.templatedefine.manager.TemplateDefineManager {

	/**
	 * Read once, when the class loads; savePageTemplate encodes the HTML into bytes with this
	 * value.
	 */
	private static String saveEncoding=Configuration.getInstance().getSaveEncoding();
	
	/**
	 * No row count is checked, so an unknown temp_Id updates nothing without any error; a null
	 * htmlContent throws NullPointerException at getBytes.
	 */
	public void savePageTemplate(int temp_Id,String htmlContent) throws Exception{
		PreparedStatement ps=null;
		String sql="update TemplateDefine_sys set HtmlContent=? where Temp_Id="+temp_Id;
		try{
		ps=this.conn.prepareStatement(sql);
		ps.setBytes(1, htmlContent.getBytes(saveEncoding));
		ps.execute();
		}finally{
		ConnectionManager.close(ps);
		}
	}
	
	/**
	 * Returns null if no row matches or if any exception occurs, since the catch only prints the
	 * exception.
	 */
	public A_TemplateParser makeTemplateParser(int temp_Id) {
		A_TemplateParser parser=null;
		String sql=null;
		Statement smt=null;
		ResultSet rs=null;
		char accessmethod=' ';
		try{
			smt=this.conn.createStatement();			
			sql="select Temp_Id,TemplateName,AccessMethod,HtmlContent,DataRetrRule,ComponentDefine,VariableDefine,InputParameter,AccessCondition,AddDataRetrRule,isEntrance,SubmitTarget,Formular," +
				"RoleId,appName,isNeedLogin,BindingMode from TemplateDefine_sys where Temp_Id="+temp_Id;
			rs=smt.executeQuery(sql);
			if (rs.next()){
			  	accessmethod = rs.getString("accessmethod").charAt(0);
				if(I_TemplateConstant.TEMPLATE_TYPE_QUERY==accessmethod)
					parser = new QueryTemplateParser();
				else if(I_TemplateConstant.TEMPLATE_TYPE_EDIT==accessmethod)
					parser = new EditTemplateParser();
				else if(I_TemplateConstant.TEMPLATE_TYPE_VIEW==accessmethod)
					parser = new ViewTemplateParser();
				else if(I_TemplateConstant.TEMPLATE_TYPE_STATISTICS==accessmethod)
					parser = new StatisTemplateParser();
				else if(I_TemplateConstant.TEMPLATE_TYPE_FRAME==accessmethod)
					parser = new FrameTemplateParser();
				else if(I_TemplateConstant.TEMPLATE_TYPE_MIXED==accessmethod)
					parser = new MixedEditTemplateParser();
				else if(I_TemplateConstant.TEMPLATE_TYPE_EXECUTE == accessmethod)
					parser = new ExecuteTemplateParser();
				
				// JDBC column labels are case-insensitive, so "HTMLContent" reads the HtmlContent
				// column selected above.
				parser.setHtmlContent(StringTools.ifNull(Tools.readFromBlob(rs.getBlob("HTMLContent"))));
				parser.setTemplateName(rs.getString("TemplateName"));
				parser.setTemp_Id(rs.getInt("Temp_Id"));
				parser.setDataRetrRule(StringTools.ifNull(rs.getString("DataRetrRule")));
                parser.setAddDataRetrRule(StringTools.ifNull(rs.getString("AddDataRetrRule")));					
				parser.setAccessMethod(rs.getString("AccessMethod"));
				parser.setComponentDefine(StringTools.ifNull(rs.getString("ComponentDefine")));
				parser.setInputParameter(StringTools.ifNull(rs.getString("InputParameter")));
				parser.setVariableDefine(StringTools.ifNull(rs.getString("VariableDefine")));
				// AccessCondition, SubmitTarget, Formular, appName and RoleId are passed on as
				// read, possibly null, unlike the columns wrapped in StringTools.ifNull.
				parser.setAccessCondition(rs.getString("AccessCondition"));
				// The isEntrance column is what feeds setMobileTemplate.
				parser.setMobileTemplate(rs.getInt("isEntrance"));
				parser.setSubmitTarget(rs.getString("SubmitTarget"));
				parser.setFormular(rs.getString("Formular"));
				parser.setAppName(rs.getString("appName"));
				parser.setRoleId(rs.getString("RoleId"));
				parser.setIsNeedLogin(rs.getInt("isNeedLogin"));
				// Only BindingMode 1 turns data binding on; any other value, including 0, turns it
				// off.
				parser.setDataBinding(rs.getInt("BindingMode")==1);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return parser;
	}

	/**
	 * Inserts one field row per CRLF line. The Id is the largest Id already under this temp_Id
	 * plus one, or 1 when there is none: existing Ids 3 and 7 give 8. Lines inserted before a
	 * failing line are not undone here.
	 */
	protected void addAction(Connection conn,String addString,int temp_Id) throws Exception {
		String sql=null;
		PreparedStatement stmt=null;
		int j=0;
		// The split is only on "\r\n", so lines ending in a bare "\n" stay joined. An empty
		// addString gives one empty line, and reading its index 1 throws.
		String [] addArrValue=addString.split("\r\n");
		try{
			sql="Insert into TemplateFieldDefine_sys (Id,FieldAlias,DisChinaName,Field_Id, FormCtrlName, FormCtrlType, Operator, DisplayStyle,"+
			"UseMethod, AssisAlias, IsMustInput, IsParameter,Example,Add_FieldAlias,Add_Field_Id,IsCodeItem,Temp_Id,PrintCell) "+
			"select IfNull(max(Id),0)+1,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? from TemplateFieldDefine_sys where temp_Id="+temp_Id;
			stmt=conn.prepareStatement(sql);
			for (int i=0;i<addArrValue.length;i++){
				// The limit of 17 keeps any commas inside the last field, PrintCell. Java
				// evaluates ++j before updateVolume[j], so parameter n takes index n. Index 0 is
				// not bound because the Id is generated.
				String [] updateVolume=addArrValue[i].split(",",17);//新加字段
				j=0;
				stmt.setString(++j, updateVolume[j]);//FieldAlias
				stmt.setString(++j, updateVolume[j]);//DisChinaName
				// Field_Id has no empty check, so it must be an integer.
				stmt.setInt(++j, Integer.parseInt(updateVolume[j]));//Field_Id
				stmt.setString(++j, updateVolume[j]);//FormCtrlName
				stmt.setString(++j, updateVolume[j]);//FormCtrlType
				stmt.setString(++j, updateVolume[j]);//Operator
				stmt.setString(++j, updateVolume[j]);//DisplayStyle
				stmt.setString(++j, updateVolume[j]);//UseMethod
				stmt.setString(++j, updateVolume[j]);//AssisAlias
				// An empty string for any of the four flag fields becomes 0; a non-numeric value
				// throws NumberFormatException.
				if (updateVolume[++j].equalsIgnoreCase(""))//IsMustInput
					stmt.setInt(j,0);
				else
					stmt.setInt(j, Integer.parseInt(updateVolume[j]));
				if (updateVolume[++j].equalsIgnoreCase(""))//IsParameter
					stmt.setInt(j,0);
				else
					stmt.setInt(j, Integer.parseInt(updateVolume[j]));//IsParameter
				stmt.setString(++j, updateVolume[j]);   //Example
				stmt.setString(++j, updateVolume[j]);   //Add_FieldAlias
				if (updateVolume[++j].equalsIgnoreCase(""))//Add_Field_Id
					stmt.setInt(j,0);
				else
					stmt.setInt(j, Integer.parseInt(updateVolume[j]));//Add_Field_Id
				if (updateVolume[++j].equalsIgnoreCase(""))//IsCodeItem
					stmt.setInt(j,0);
				else
					stmt.setInt(j, Integer.parseInt(updateVolume[j]));//IsCodeItem
				// Parameter 16 is always temp_Id, so PrintCell moves to parameter 17 and takes
				// index 16 (j goes from 15 to 16).
				stmt.setInt(16,temp_Id);
				stmt.setString(17, updateVolume[++j]);//PrintCell
				stmt.execute();
			}
		}catch(Exception ex){
			// Callers get only the message text, not the original exception type.
			throw new Exception(ex.getMessage());
		}finally{
			ConnectionManager.close(stmt);
		}
	}

	/**
	 * Uses the same 17-field line layout as addAction, but here index 0 is the existing Id matched
	 * in the WHERE clause, together with temp_Id. Example: "8,code,..." updates row 8 of this
	 * template only.
	 */
	protected void updateAction(Connection conn,String updateString,int temp_Id) throws Exception {
		String sql=null;
		String [] updateArrValue;
		updateArrValue=updateString.split("\r\n");
		PreparedStatement stmt=null;
		int j=0;
		try{
			//修改字段信息
			sql="update TemplateFieldDefine_sys set FieldAlias=?,DisChinaName=?,Field_Id=?,FormCtrlName=?,FormCtrlType=?,Operator=?,DisplayStyle=?,UseMethod=?,AssisAlias=?,IsMustInput=?,IsParameter=?,Example=?,Add_FieldAlias=?,Add_Field_Id=?,IsCodeItem=?,PrintCell=? where Id=? and Temp_Id = "+temp_Id;
			stmt=conn.prepareStatement(sql);
			for (int i=0;i<updateArrValue.length;i++){
				// Indexes 1 to 16 bind to parameters 1 to 16 in column order, with PrintCell last.
				String [] updateVolume=updateArrValue[i].split(",",17);
				j=0;
				stmt.setString(++j, updateVolume[j]);//FieldAlias
				stmt.setString(++j, updateVolume[j]);//DisChinaName
				stmt.setInt(++j, Integer.parseInt(updateVolume[j]));//Field_Id
				stmt.setString(++j, updateVolume[j]);//FormCtrlName
				stmt.setString(++j, updateVolume[j]);//FormCtrlType
				stmt.setString(++j, updateVolume[j]);//Operator
				stmt.setString(++j, updateVolume[j]);//DisplayStyle
				stmt.setString(++j, updateVolume[j]);//UseMethod
				stmt.setString(++j, updateVolume[j]);//AssisAlias
				if ("".equalsIgnoreCase(updateVolume[++j]))//IsMustInput
					stmt.setInt(j,0);
				else
					stmt.setInt(j, Integer.parseInt(updateVolume[j]));
				if ("".equalsIgnoreCase(updateVolume[++j]))//IsParameter
					stmt.setInt(j,0);
				else
					stmt.setInt(j, Integer.parseInt(updateVolume[j]));
				stmt.setString(++j, updateVolume[j]);//Example
				stmt.setString(++j, updateVolume[j]);   //Add_FieldAlias
				if (updateVolume[++j].equalsIgnoreCase(""))//Add_Field_Id
					stmt.setInt(j,0);
				else
					stmt.setInt(j, Integer.parseInt(updateVolume[j]));//Add_Field_Id
				if (updateVolume[++j].equalsIgnoreCase(""))//IsCodeItem
					stmt.setInt(j,0);
				else
					stmt.setInt(j, Integer.parseInt(updateVolume[j]));//IsCodeItem
				stmt.setString(++j, updateVolume[j]);//PrintCell
				// j is 16 after PrintCell, so the Id from index 0 binds to parameter 17, the WHERE
				// Id.
				stmt.setInt(++j, Integer.parseInt(updateVolume[0]));//where Id
				stmt.execute();
			}
		}catch(Exception ex){
			throw new Exception(ex.getMessage());
		}finally{
			ConnectionManager.close(stmt);
		}
	}

	/**
	 * Each CRLF line must be an integer Id. String.split drops trailing empty strings, so a final
	 * CRLF is harmless, but an empty line in the middle or an empty deleteString throws
	 * NumberFormatException.
	 */
	protected void deleteAction(Connection conn,String deleteString,int temp_Id) throws Exception {
		PreparedStatement stmt=null;
		String sql=null;
		int j=0;
		String [] deleteArrValue=deleteString.split("\r\n");
		try{
			sql="delete from TemplateFieldDefine_sys where Temp_Id="+temp_Id+" and Id=?";
			stmt=conn.prepareStatement(sql);
			for (int i=0;i<deleteArrValue.length;i++){
				stmt.setInt(1, Integer.parseInt(deleteArrValue[i]));
				stmt.execute();
				j++;
			}
		}catch(Exception ex){
			throw new Exception(ex.getMessage());
		}finally{
			ConnectionManager.close(stmt);
		}
  	}

	/**
	 * Selects input fields whose UseMethod is 2 or 3 and whose control type is not null, file or
	 * hidden. Only fields linked to a user table field with a positive id are included, ordered by
	 * DisplayOrder and then Id.
	 */
	protected String getMakeValidInputScriptSql(int temp_Id) {
		return "select a.DisChinaName,a.FormCtrlName,a.FormCtrltype,a.IsMustInput,a.IsCodeItem,a.PrintCell,b.FieldType from TemplateFieldDefine_sys a,usertablefield_sys b where a.Field_Id = b.id and b.id>0 "+
			"and (a.UseMethod='2' or a.UseMethod='3') and a.FormCtrltype<>'file' and a.FormCtrltype <>'hidden' and isNull(a.FormCtrltype)=0 and " +
			"a.Temp_Id="+temp_Id+" order by a.DisplayOrder, a.Id";
	}

	/**
	 * The literal "NONE" is stored as an empty string; a null componentValus throws and is
	 * rethrown.
	 */
	protected void saveComponentDefine(Connection conn,String componentValus,int temp_Id)throws Exception{
		PreparedStatement ps=null;
		String sql="update TemplateDefine_sys set ComponentDefine=? where Temp_Id="+temp_Id;
		try{
			ps=conn.prepareStatement(sql);
			if (componentValus.equals("NONE"))
				ps.setString(1, "");
			else
				ps.setString(1, componentValus);
			ps.execute();
		}catch (Exception ex){
			throw new Exception(ex.getMessage());
		}finally{
			ConnectionManager.close(ps);
		}
	}

	/**
	 * Deletes every field row of the template, then resets the definition row: both blobs become
	 * null, the rules are cleared, and Status and ItemTypePosition become 0. It returns 0 on
	 * success or -1 on error. The deletion stays if the update step fails.
	 */
	public int removeTemplateDefine(int temp_Id){
		String sql=null;
		PreparedStatement ps=null;
		int stateCode=0;
		try{
		    sql="delete from TemplateFieldDefine_sys where Temp_Id="+temp_Id;
		    ps=this.conn.prepareStatement(sql);	    	
	        ps.execute();
	        // The delete statement is closed here because ps is reassigned next; the finally block
	        // only sees the second statement.
	        ConnectionManager.close(ps);
	        sql="update TemplateDefine_sys set HtmlContent=?,CompileContent=?,DataRetrRule='',ComponentDefine='',AddDataRetrRule='',Status=0,ItemTypePosition=0 where Temp_Id = "+temp_Id;
	        ps=this.conn.prepareStatement(sql);
	        ps.setNull(1, Types.BLOB);//HtmlContent
			ps.setNull(2, Types.BLOB);//CompileContent
			ps.execute();
		}catch(Exception ex){
			ex.printStackTrace();
			stateCode=-1;
		}finally{
			ConnectionManager.close(ps);
		}

		return stateCode;
	}

	/**
	 * Finds registry tables whose alias equals the part of a field's AssisAlias before the first
	 * dot. It then builds one select per table and joins them with union. Example: AssisAlias
	 * "dept.code" matches registry alias "dept", and the second query finds rows in that table
	 * with alias "code". If an exception occurs, the union text built so far is still passed on.
	 */
	public String makeAssisInputXml(int temp_Id,String contextPath,HashMap variables){
		String strTablealias = "";	
		String strTableName="";
		String sqlForUnion="";
		String strContextPath=(contextPath.endsWith("/")?contextPath.trim().substring(0,contextPath.trim().length()-1):contextPath.trim());
		Statement smt=null;
		ResultSet rs=null;
		ArrayList existElement=new ArrayList();
		try{
			smt=this.conn.createStatement();
			String sql="SELECT distinct a.tablename, a.alias from AssisInputRegister_sys a, TemplateFieldDefine_sys b " +
					"where isNull(b.AssisAlias)=0 AND b.Temp_Id = "+temp_Id+" AND b.FormCtrltype <> 'hidden' AND b.FormCtrltype <> 'file' and isNull(b.FormCtrltype)=0 and " +
							" a.alias = substring(b.AssisAlias, 1, instr(b.AssisAlias, '.')- 1)";
			rs=smt.executeQuery(sql);
			while(rs.next()) {
				strTablealias=rs.getString(2);
				if(rs.wasNull())
				   continue;
				// The alias is recorded before its table name is checked, so a later row with the
				// same alias is skipped even when that row's table name is usable.
				if (existElement.contains(strTablealias))
					continue;
				existElement.add(strTablealias);
				strTableName=rs.getString(1);
				if(rs.wasNull())
				   continue;
				if(strTableName.trim().equals("")||strTablealias.trim().equals(""))
				   continue;
			    // The " union " separator goes only between parts, never before the first one.
			    if(!sqlForUnion.equals(""))
			    	sqlForUnion=sqlForUnion+" union ";
			    // Only text and textarea controls produce entries.
			    sqlForUnion=sqlForUnion+"select distinct b.AssisAlias,a.xmlUrl from " +strTableName+" a,TemplateFieldDefine_sys b "+
			    					"where concat('"+strTablealias+".', a.alias) =b.AssisAlias and b.Temp_Id ="+temp_Id+" and (b.FormCtrltype='text' or b.FormCtrltype='textarea')";
			}
		 }catch(Exception ex){
			 ex.printStackTrace();
		 }finally{
			 ConnectionManager.close(rs);
			 ConnectionManager.close(smt);
		 }
		return makeAssisInputXml0(sqlForUnion,variables);
	}
	
	/**
	 * Emits one xml element per distinct file name and records each new name in variables, which
	 * the caller passed in and which this method changes. A name already in variables is skipped,
	 * which lets a shared map suppress repeats across calls. On exception the partial output is
	 * dropped and an empty string is returned.
	 */
	private String makeAssisInputXml0(String sqlForUnion,HashMap variables){
		StringBuffer strAliasXml=new StringBuffer("");
		Statement smt=null;
		ResultSet rs=null;
		try{
			smt=this.conn.createStatement();
			// With an empty union text no query runs, and the result is an empty string.
			if(!sqlForUnion.trim().equals("")){			    
			    rs=smt.executeQuery(sqlForUnion);
				while(rs.next()) {
					String alias=rs.getString(1);
					if(rs.wasNull())
					   continue;
					String strXmlUrl=rs.getString(2);
					if(rs.wasNull())
					   continue;
					if(alias.trim().equals("")||strXmlUrl.trim().equals(""))
			 	       continue;
					// The text after the last '/' is the key: "/codes/dept.xml" gives "dept.xml",
					// and a URL with no '/' is used whole.
					int pos=strXmlUrl.lastIndexOf("/");
					String codeAlias=strXmlUrl;
					if(pos!=-1)
						codeAlias=strXmlUrl.substring(pos+1);
					else
						codeAlias=strXmlUrl;
					if(!variables.containsKey(codeAlias)){
						variables.put(codeAlias, strXmlUrl);
						// Dots in the alias become underscores in the id: "dept.code" gives id
						// "Assias_dept_code".
						strAliasXml.append("<xml id=\"Assias_"+alias.replace('.','_')+"\" src=\""+strXmlUrl+"\"></xml>\r\n");						
					}
				}
			}    
		}catch(Exception ex){
			ex.printStackTrace();
			strAliasXml=new StringBuffer();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return strAliasXml.toString();
	}
	
	/**
	 * Stores the compile outputs and sets Status to 1, the opposite of the reset in
	 * removeTemplateDefine. It returns 0 on success or -1 on error.
	 */
	public int saveCompileContent(int temp_Id,String sqlForAdd,String sqlForEdit,String accessCondition,byte[] htmlContent,int position){
		String sql="update TemplateDefine_sys set AddDataRetrRule=?,DataRetrRule=?,AccessCondition=?,ItemTypePosition="+position+",CompileContent=?,Status=1 where Temp_Id="+temp_Id;
		PreparedStatement ps=null;
		int stateCode=0;
		try{
			ps=this.conn.prepareStatement(sql);
			ps.setString(1, sqlForAdd);
			ps.setString(2, sqlForEdit);
			ps.setString(3, accessCondition);
			ps.setBytes(4, htmlContent);
			ps.execute();
		}catch(Exception ex){
			ex.printStackTrace();
			stateCode=-1;
		}finally{
			ConnectionManager.close(ps);
		}

		return stateCode;
	}

	/**
	 * The left join keeps fields with no UserTableField_sys match; their FieldType is null.
	 */
	protected String getMakeTempFields(int temp_Id) {
		return "select a.*,b.FieldType from TemplateFieldDefine_sys a left outer join UserTableField_sys b on a.Field_Id=b.Id where a.Temp_Id = "+temp_Id+" order by a.DisplayOrder,a.id";
	}

	protected String getDataRuleFromResultSet(ResultSet rs,String fieldName)throws Exception{
		return rs.getString(fieldName);
	}

	/**
	 * Always false here, so no field type is treated as a CLOB.
	 */
	protected boolean isClob(String fieldType){
		return false;
	}

	protected String getComponentDefine(ResultSet rs)throws Exception{
		return rs.getString("ComponentDefine");
	}

   // Returns the join conditions in obj[0] and in obj[1] whether the relation has no where clause.
    protected Object[] getFieldJoin(String relation){  // relation字符串如 defineTable.a1=temp1.a1 And defineTable.a2=temp1.a1
		// A null relation returns both elements null. Without " where ", the text goes to
		// splitRelation; with it, the text after the first " where " is split on " And ". Example:
		// "... where a.x=t.x And a.y=t.y" gives ["a.x=t.x", "a.y=t.y"]. The split is
		// case-sensitive, so " and " is not split.
		Object[] obj=new Object[2];
		String[] arrTemp=null;
		String tempJoinSql=null;
		ArrayList oldKeyFileds=new ArrayList();
		if (relation!=null){
			obj[1]= new Boolean(relation.indexOf(" where ")==-1);
			if (((Boolean)obj[1]).booleanValue()){//From子句的情况
		        arrTemp=CommonSqlParser.getInstance().splitRelation(relation);
				obj[0]=arrTemp;
			}else if (relation.indexOf(" where ")!=-1){//Where子句的情况,字符串如defineTable.x=temp1.x And defineTable.y=temp1.y
				relation=relation.substring(relation.indexOf(" where ")+" where ".length());
			    arrTemp=relation.split(" And ");
				obj[0]=arrTemp;
			}
		}
		return obj;
	}

	/**
	 * Reads the unit's Content and type and picks a scanner by type. It then stores the scanner's
	 * target content as IndexArea and its token count as TokenNumber, and sets State to 1. A
	 * missing row or an unsupported type throws.
	 */
	public void compileHtmlUnit(int id) throws Exception {

		I_HtmlUnitScan hus=null;
		String sql="select Content, type from HtmlUnit_sys where Id="+id;
		String sqlUpdate="Update HtmlUnit_sys set IndexArea=?,TokenNumber=?,State=1 where Id="+id;
		PreparedStatement smt=null;
		ResultSet rs=null;
		String indexArea=null;
		int type=0;

		// This prepare is outside the try, so if it fails nothing is closed.
		smt = this.conn.prepareStatement(sql);
		try{
		rs=smt.executeQuery();
		if (rs.next()) {
			type=rs.getInt("Type");
			if(type==I_CustomConstant.HTML_UNIT_DATALIST || type==I_CustomConstant.HTML_UNIT_UNFIXED_EDIT){
				hus=new HtmlDataListUnitScan();
			}else if (type==I_CustomConstant.HTML_UNIT_PAGINATION){
				hus=new HtmlPaginationScan();
			}

			if (hus!=null){
				hus.setType(type);
				hus.setContent(rs.getString("Content"));
			}


			if (hus==null)
				throw new Exception("不支持的HTML单元类型");

			indexArea=hus.getTargetContent();
			// The select is closed before smt is reassigned to the update statement.
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);

			/* 更新索引区域 */
			smt=this.conn.prepareStatement(sqlUpdate);
		    smt.setString(1, indexArea);
		    smt.setInt(2, hus.getToken().size());
		    smt.execute();
		    ConnectionManager.close(smt);
		}else
			throw new Exception("当前记录不存在");
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
	}

    /**
     * Fields with no match in UserTableField_sys get F_Id -1000 instead of null.
     */
    protected String getFieldSettingSql(int temp_Id){
    	return "select a.Id,DisChinaName,Field_Id,FormCtrlName,FormCtrlType,Operator,DisplayStyle,UseMethod,AssisAlias,a.PrintCell,IsMustInput,Example,"+
        "IsParameter,FieldAlias,Add_FieldAlias,Add_Field_Id,IsCodeItem,b.FieldType,IfNull(b.Id, -1000) as F_Id from TemplateFieldDefine_sys a left outer join UserTableField_sys b on a.Field_Id=b.Id "+
        "where Temp_id="+temp_Id+" order by a.DisplayOrder,a.id";
    }
    
    //将模板特有的字段权限设置信息保存到数据库中
   	public void saveFieldPermission(int temp_Id,String permission)throws Exception{
		   	
		   PreparedStatement smt=null;
		   // The existing record and the permission text decide the action. With no record, blank
		   // text does nothing and other text inserts. With a record, other text updates and blank
		   // text deletes, where "blank" is judged by StringTools.isBlankStr.
		   boolean _is=isExistCompileRecord(temp_Id);
		   String sql0=null;
		   String sql1=null;
		   if (!_is){
			  if (StringTools.isBlankStr(permission))
				  return;

		      sql0="Insert Into TemplateCompile_sys(Temp_Id,Permission) values("+temp_Id+",?)";
		   }else{
			   if (!StringTools.isBlankStr(permission)){
				   sql0="update TemplateCompile_sys set Permission=? where Temp_Id="+temp_Id;
			   }else
				   sql1="Delete from TemplateCompile_sys where Temp_Id="+temp_Id;
		   }

		   try{
		   // The delete path returns early; the finally block still closes the statement.
		   if (sql1!=null){
			 smt=this.conn.prepareStatement(sql1);
			 smt.execute();
			return;
		   }
			   
		   smt=this.conn.prepareStatement(sql0);
		   smt.setString(1, permission);
		   smt.execute();
		   }finally{
		   ConnectionManager.close(smt);
		   }
	}
   
   	/**
   	 * Returns null when no row exists, when the column is null, or when an exception was printed.
   	 */
   	public String getTemplateFieldPermission(int temp_Id){
   		Statement smt=null;
   		ResultSet rs=null;
   		String permission=null;
   		try{
   			smt=this.conn.createStatement();
   			rs=smt.executeQuery("Select Permission from TemplateCompile_sys where Temp_Id="+temp_Id);
   			if (rs.next())
   				permission=rs.getString("Permission");
   		}catch(Exception ex){
   			ex.printStackTrace();
   		}finally{
   			ConnectionManager.close(rs);
   			ConnectionManager.close(smt);
   		}
   		return permission;
   	}
}
