/*
 * MySQL-specific subclass of the base table manager that generates SQL for the table and field
 * definition tables (usertabledefine_sys, usertablefield_sys), creates or alters physical tables
 * to match those definitions, lists database tables, and pages through definitions. Every method
 * runs on the inherited connection except getDataSourceTables, which uses and closes the
 * connection passed to it. buildTable and addFieldToTable turn off auto-commit and commit
 * themselves. getAllFieldName fills the allFieldName cache, which getPreFieldName reads to place
 * new columns. When the session holds an appId, new definitions and listings are tied to it.
 */
package net.zalrovia.manager.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.zalrovia.eo.dbtable.FieldDefine;
import net.zalrovia.eo.dbtable.ImportTable;
import net.zalrovia.eo.dbtable.TableDefine;
import net.zalrovia.manager.SequenceManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.DataSourceConfiguration;
import net.sylaria.util.StringTools;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class TableManager extends net.zalrovia.manager.TableManager {
	/**
	 * Field names of one table in DisplayOrder,id order, used to place added columns. It is filled
	 * only while null, so later calls on the same instance reuse the first table's list.
	 */
	private String[] allFieldName = null;

	/**
	 * The select draws from usertabledefine_sys with an aggregate, so it yields exactly one row
	 * even on an empty table, and the insert adds one record. For oid 7 the id is
	 * IFNULL(max(7),7), which is 7.
	 */
	@Override
	protected String getAddDefineTableSql(int oid)
	{
		String sql = null;  
		String id = null;
		
		if(oid != 0)
		{
			id = id="IFNULL(max("+oid+"),"+oid+")";
		}
		else
		{
			// A sequence value of 0 or less falls back to max(id)+1, forced up to 1. An empty
			// table gives 1, and a max id of -3 gives -2, which also becomes 1.
			int seq = new SequenceManager("table",this.conn).getNextSequence();
			if(seq>0)
			{
				id="IFNULL(max("+seq+"),"+seq+")";
			}
			else
			{
				id="If((IFNULL(max(id),0)+1)<=0,1,(IFNULL(max(id),0)+1))";
			}
		}
		sql = "Insert into usertabledefine_sys (id ,dbTableName,oldTableName,businessName,sqlStatement,memo,alias,tabType) select "+id+",?,?,?,?,?,?,? from usertabledefine_sys";
	
		//获取当前用户的appId
		ServletRequestAttributes requestAttributes=(ServletRequestAttributes)RequestContextHolder.getRequestAttributes();
		// Spring's getRequestAttributes returns null off a request thread, so this method must run
		// while a request is being handled.
		HttpServletRequest request=requestAttributes.getRequest();
		HttpSession session = request.getSession();
		String appId = (String) session.getAttribute("appId");
		// The literal text "null" is treated the same as a missing appId.
		if(StringUtils.isNotBlank(appId) && !appId.equals("null")){
			sql = "Insert into usertabledefine_sys (id ,dbTableName,oldTableName,businessName,sqlStatement,memo,alias,tabType,appId) select "+id+",?,?,?,?,?,?,?,'"+appId+"' from usertabledefine_sys";
		}
		return sql;
	}
	
	@Override
	protected String getAddDefineFeildSql()
	{
		String sql = null;  
		// Uses the "field" sequence, with the same one-row aggregate trick and the same fallback
		// as table ids.
		int seq = new SequenceManager("field",this.conn).getNextSequence();
		String id = null;
		if(seq>0)
		{
			id="IFNULL(max("+seq+"),"+seq+")";
		}
		else
		{
			id="If((IFNULL(max(id),0)+1)<=0,1,(IFNULL(max(id),0)+1))";
		}
		sql="Insert into usertablefield_sys (id ,fieldName,cnFieldName,tableId,fieldType,checkString,isSystemField,addRule,fieldLength,isMayNull,codeItem,displayOrder) select "+id+",?,?,?,?,?,?,?,?,?,?,? from Usertablefield_sys";
		return sql;
	}
	/**
	 * Matches the type name case-insensitively, and any name containing CHAR matches. For example
	 * ("nvarchar",50) gives VARCHAR(50), ("NUMBER",10) gives INT(10), ("double",12) gives
	 * FLOAT(12,2), DATETIME gives DATE, and other types pass through unchanged.
	 */
	@Override
	protected String getFieldType(String type,int length)
	{
		
		if(type.toUpperCase().indexOf("CHAR")!=-1)
		{
			return "VARCHAR("+length+")";
		}
		else if(type.toUpperCase().equals("LONG") || type.toUpperCase().equals("INT") || type.toUpperCase().equals("NUMBER"))
		{
			return "INT("+length+")";
		}
		else if(type.toUpperCase().equals("DOUBLE") || type.toUpperCase().equals("FLOAT"))
		{
			return "FLOAT("+length+",2)";
		}
		else if(type.toUpperCase().equals("DATETIME"))
		{
			return "DATE";
		}
		else
			return type;
	}
	
		
	/**
	 * Returns a map from each lower-cased column name to itself. The map is empty when the
	 * definition row is missing, the physical table does not exist, or any exception occurs,
	 * because exceptions are only printed.
	 */
	@Override
	public HashMap getExistTableFields(int tableId)
	{
		HashMap fieldNames = new HashMap();
		Statement stmt = null;
		ResultSet rs = null;
		String sql = null;
		String tableName = null;
		
		try
		{
			sql = "Select DbTableName from UserTableDefine_sys where Id="+tableId;
			stmt = this.conn.createStatement();
			rs = stmt.executeQuery(sql);
			if(rs.next())
			{
				tableName = rs.getString("DbTableName");
			}
			else
			{
				return fieldNames;
			}
			sql = "show tables like '"+tableName+"'";
			// Running a new query on the same Statement closes the previous ResultSet, so it is
			// safe to reassign rs here.
			rs = stmt.executeQuery(sql);
			if(rs.next())
			{
				// limit 0,0 returns no rows, but the metadata still describes every column.
				sql = "Select * from "+tableName+" limit 0,0";
				rs = stmt.executeQuery(sql);
				ResultSetMetaData metaData = rs.getMetaData();
				for(int i=0;i<metaData.getColumnCount();i++)
				{
					String fieldName = metaData.getColumnName(i+1).toLowerCase();
					fieldNames.put(fieldName,fieldName);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		
		return fieldNames;
	}
	@Override
	public HashMap getDataSourceTableNames()
	{
		// The map's key is the lower-cased name and its value is the name as MySQL reports it.
		// Tables that DataSourceConfiguration flags as system tables are left out.
		HashMap tableNames = new HashMap();
		Statement stmt = null;
		ResultSet rs = null;
		String sql = "show tables";
		DataSourceConfiguration dsf = new DataSourceConfiguration();
		try	{
			stmt = this.conn.createStatement();
			rs = stmt.executeQuery(sql);
			while(rs.next())
			{
				String tableName = rs.getString(1);
				if(dsf.isSystemTable(tableName))
					continue;
				tableNames.put(tableName.toLowerCase(),tableName);
			}
		}
		catch(Exception ex)	{
			ex.printStackTrace();
		}
		finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return tableNames;
	}
	@Override
	protected ArrayList getDataSourceTables(Connection conn,String flag,String regExp)
	{
		ArrayList tableList = new ArrayList();
		Statement stmt = null;
		ResultSet rs = null;
		String sql = "show tables";
		Pattern pattern = null;
		Matcher match = null;
		String newRegExp = null;
		DataSourceConfiguration dsf = new DataSourceConfiguration();

		// An unanchored pattern is padded so it acts as a contains-match. "user" becomes
		// ".*user.*" and matches "sys_user_log", while "^user" becomes "^user.*".
		if(!StringTools.isBlankStr(regExp)) {
			newRegExp  = regExp.toString();
			if(!newRegExp.startsWith("^"))
				newRegExp = ".*"+newRegExp;
			if(!newRegExp.endsWith("$"))
				newRegExp = newRegExp+".*";
			pattern = Pattern.compile(newRegExp);
		}
		// Flag "2" returns an empty list before any query runs.
		if("2".equals(flag))
			return tableList;
		try	{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while(rs.next()) {
				String tableName = rs.getString(1);
				if(dsf.isSystemTable(tableName))
					continue;
				if(pattern!=null) {
					match = pattern.matcher(tableName);
					if(!match.matches())
						continue;
				}
				tableList.add(new ImportTable(tableName,0));
			}
		}
		catch(Exception ex)	{
			ex.printStackTrace();
		}
		finally	{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
			// Closes the caller's connection, so the caller must not use it after this call.
			ConnectionManager.close(conn);
		}
		
		return tableList;
	}
	@Override
	public PageObjectBean getTableDefine(int curPageNum,int curPageSize,String[] param)
	{
		TableDefine[] tables = null;
		PageObjectBean pob = new PageObjectBean();
		String sql = null;
		String sqlCount = null;
		int startPos = 0;
		Statement smt = null;
		ResultSet rs = null;
		ArrayList roleList = new ArrayList();
		StringBuffer condition = new StringBuffer();
		
		// With page 3 and size 20, startPos is 40 and the query uses limit 40,20. A page number
		// below 1 keeps startPos at 0.
		if(curPageSize<=0)
			curPageSize = DEFAULT_PAGE_SIZE;  
		if(curPageNum>=1)
			startPos = (curPageNum-1)* curPageSize;
		if(startPos<0)
			startPos=0;
		pob.setCurrentPage(curPageNum);
		pob.setPageSize(curPageSize);
		// A non-null param must have at least three entries: alias (exact match), business name
		// (contains) and database table name (contains). All three comparisons are lower-cased.
		if(param!=null)
		{
			if(!StringTools.isBlankStr(param[0]))
				condition.append(" and Lower(alias)='").append(escapeSqlLiteral(param[0].toLowerCase())).append("'");
			if(!StringTools.isBlankStr(param[1]))
				condition.append(" and Lower(BusinessName) like '%").append(escapeSqlLiteral(param[1].toLowerCase())).append("%'");
			if(!StringTools.isBlankStr(param[2]))
				condition.append(" and Lower(DbTableName) like '%").append(escapeSqlLiteral(param[2].toLowerCase())).append("%'");
	    }
		sql = " select * from userTableDefine_sys where Id>0 "+condition.toString()+" order by Id desc limit "+startPos+","+curPageSize;
		sqlCount = "select count(*) from userTableDefine_sys where id>0"+condition.toString();
		//获取当前用户的appId
		ServletRequestAttributes requestAttributes=(ServletRequestAttributes)RequestContextHolder.getRequestAttributes();
		HttpServletRequest request=requestAttributes.getRequest();
		HttpSession session = request.getSession();
		String appId = (String) session.getAttribute("appId");
		if(StringUtils.isNotBlank(appId) && !appId.equals("null")){
			sql = " select * from userTableDefine_sys where Id>0 and appId = '"+appId+"' "+condition.toString()+" order by Id desc limit "+startPos+","+curPageSize;
			sqlCount = "select count(*) from userTableDefine_sys where id>0 and appId = '"+appId+"'"+condition.toString();
		}
		try
		{
			smt = this.conn.createStatement();	
			// The count and page queries share one Statement, and the count runs first.
			rs = smt.executeQuery(sqlCount);
			if(rs.next())
				pob.setTotalRecordCount(rs.getInt(1));
			rs = smt.executeQuery(sql);
			while(rs.next())
				roleList.add(super.getTableDefineFromResultSet(rs));
		}
		catch(Exception ex){
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
		finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		// When no rows match, tables stays null, so the page holds null rather than an empty
		// array.
		if(roleList.size()>0)
		{
			tables = new TableDefine[roleList.size()];
			tables = (TableDefine[])roleList.toArray(tables);			
		}
		pob.setListObject(tables);
		return pob;
	}
	
	// 转义字符串字面量中的反斜杠和单引号
	private static String escapeSqlLiteral(String value)
	{
		// Backslashes are doubled before quotes, so the second replace adds no backslashes. O'B\
		// becomes O''B\\.
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	/**
	 * Returns null on success or when there is no definition or no fields. On failure it returns
	 * the error message followed by the create statement. The old physical table named in
	 * OldTableName is dropped, the table is rebuilt from every field, and the fields are marked
	 * State=1.
	 */
	@Override
	public String buildTable(int tableId) throws SQLException
	{
		StringBuffer createSql = new StringBuffer();
		String dropSql = "drop table IF EXISTS ";
		String notNull = " not null ";
		String tableName="";
		String alterSql = "";
		TableDefine td = null;
		FieldDefine[] fds = null;
		Statement stmt = null;
		StringBuffer primaryKeyfields = new StringBuffer();
		StringBuffer Blob_Ext = new StringBuffer();
		
		try
		{
			td = this.getTableDefineById(tableId);
			if(td != null)
			{
				fds = this.searchFieldsByTableId(tableId);
				if(fds != null)
				{
					for(int i=0;i<fds.length;i++)
					{
						// Fields that isBlobExtField identifies are skipped. For each blob field,
						// a companion <name>_ext varchar(200) column is added at the end instead.
						if(isBlobExtField(fds,fds[i]))
							continue;	
						if (fds[i].getFieldType().toLowerCase().equals("longdate")) {
							fds[i].setFieldType("DateTime");
						} else if (fds[i].getFieldType().toLowerCase().equals("blob")) {
							fds[i].setFieldType("MEDIUMBLOB");
							if(Blob_Ext.length() > 0)
								Blob_Ext.append(",");
							Blob_Ext.append(fds[i].getEglFieldName()+"_ext varchar(200)");
						}
						if(createSql.length()>0)
							createSql.append(",");
						// getFieldType widens the stored type. For example, a field name of type
						// VARCHAR(300) with no default becomes "name text".
						createSql.append(fds[i].getEglFieldName()+" "+getFieldType(fds[i].getFieldType()));
						// Every field whose system flag is "1" joins the composite primary key.
						// Fields (id sys, name) give "..., primary key(id))".
						if(fds[i].getIsSysField().equals("1"))
						{
							if(primaryKeyfields.length()>0)
								primaryKeyfields.append(",");
							primaryKeyfields.append(fds[i].getEglFieldName());
						}
						if(fds[i].getIsMayNull()==0){
							createSql.append(notNull);
						}
						// A default is added for varchar types with any non-empty rule, for int
						// only when the rule is an integer, and for float only when it is numeric.
						// The value is trimmed and quoted.
						if(!fds[i].getAddRule().equals("") && ((fds[i].getFieldType().toLowerCase().startsWith("varchar")) || (fds[i].getFieldType().toLowerCase().startsWith("int") && StringTools.isInteger(fds[i].getAddRule())) || (fds[i].getFieldType().toLowerCase().startsWith("float") && StringTools.isNumeric(fds[i].getAddRule()))))							createSql.append(" default '").append(fds[i].getAddRule().trim()).append("'");
						
					}
					tableName = td.getEglName();
					createSql.insert(0,tableName+"(");
					createSql.insert(0,"create table ");
					if(!StringTools.isBlankStr(td.getOldTableName()))
						dropSql += "`"+td.getOldTableName()+"`";
					else
						dropSql = null;	
					if(Blob_Ext.length() >0 ){
						createSql.append(",");
						createSql.append(Blob_Ext);
					}
					if(primaryKeyfields.length()>0)
					{
						primaryKeyfields.insert(0,", primary key(").append(")");
					}
					createSql.append(primaryKeyfields);
					createSql.append(")");
					// MySQL commits drop and create statements on its own, so only the two updates
					// below wait for the commit.
					conn.setAutoCommit(false);
					stmt = this.conn.createStatement();
					if(dropSql != null)
						stmt.execute(dropSql);
					stmt.execute(createSql.toString());
					// The new physical name is stored as OldTableName, so the next rebuild drops
					// this table.
					alterSql = "update UserTableDefine_sys set OldTableName='"+td.getEglName()+"' where Id="+tableId;
					stmt.execute(alterSql);
					alterSql = "update UserTableField_sys set State=1 where TableId="+tableId+" and State<>1";
					stmt.execute(alterSql);
					conn.commit();
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return ex.getMessage()+"<br> 失败操作语句："+createSql.toString();
		}
		finally
		{
			ConnectionManager.close(stmt);
		}
		return null;
	}
	
	/**
	 * Returns at once when the cache is already filled. If the query finds no rows or fails,
	 * allFieldName stays null.
	 */
	private void getAllFieldName(int tableId) throws Exception{
		ArrayList list = new ArrayList();
		Statement stmt = null;
		ResultSet rs = null;
		String sql = "Select FieldName from UserTableField_sys where TableId="+tableId+" order by DisplayOrder,id";
		if(allFieldName != null){
			return;
		}
		try{			
			stmt = this.conn.createStatement();
			rs = stmt.executeQuery(sql);
			while(rs.next()){
				list.add(rs.getString("FieldName"));
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		if(list.size()>0){
			allFieldName = new String[list.size()];
			allFieldName = (String[])list.toArray(allFieldName);
		}
	}
	
	// 生成 alter table add 的列位置子句（after 前一字段 / first）
	private String getPreFieldName(String fieldName){
		String strPreFieldName = null;
		int i = 0;
		// A linear search. With [id,name,age], "age" gives " after name", "id" gives " first", and
		// a name not in the list gives "".
		for(i=0;i<allFieldName.length;i++){
			if(allFieldName[i].equals(fieldName)){
				break;
			}
		}
		if(i<allFieldName.length && i>0){
			strPreFieldName = " after "+allFieldName[i-1];
		}else if(i==0){
			strPreFieldName = " first";
		}
		if(strPreFieldName == null)
			strPreFieldName = "";

		return strPreFieldName;
	}

	/**
	 * Adds only the fields whose lower-cased name is missing from the physical table, all in one
	 * alter table statement. If any added field is a system field, the primary key is rebuilt from
	 * getAllPrimaryKeyFields. Returns null on success, or the error message and statement after a
	 * rollback.
	 */
	@Override
	protected String addFieldToTable(FieldDefine[] fds,int tableId) throws Exception
	{
		StringBuffer modifySql = new StringBuffer();
		String notNull = " not null ";
		String tableName="";
		Statement stmt = null;
		StringBuffer Blob_Ext = new StringBuffer();
		
		boolean isAddNewPk = false;
		TableDefine td = null;
		try
		{
			td = this.getTableDefineById(tableId);
		}
		catch(Exception ex)
		{
			return ex.getMessage();
		}		
		if(fds != null)
		{
			// Must run before getPreFieldName, which reads the cache this fills.
			getAllFieldName(tableId);
			
			HashMap existFields = this.getExistTableFields(tableId);
			tempFields = existFields; // 设定临时字段
			for(int i=0;i<fds.length;i++)
			{
				if(isBlobExtField(fds,fds[i]))
					continue;	
				if(!existFields.containsKey(fds[i].getEglFieldName().toLowerCase()))
				{
					if (fds[i].getFieldType().toLowerCase().equals("longdate")) {
						fds[i].setFieldType("DateTime");
					} else if (fds[i].getFieldType().toLowerCase().equals("blob")) {
						fds[i].setFieldType("MEDIUMBLOB");
						if(Blob_Ext.length() > 0)
							Blob_Ext.append(",");
						Blob_Ext.append("add "+fds[i].getEglFieldName()+"_ext varchar(200)");
					}
					if(modifySql.length()>0){
						modifySql.append(",");
					}

					modifySql.append("add "+fds[i].getEglFieldName()+" "+getFieldType(fds[i].getFieldType()));
					
					if(!fds[i].getAddRule().equals("") && ((fds[i].getFieldType().toLowerCase().startsWith("varchar")) || (fds[i].getFieldType().toLowerCase().startsWith("int") && StringTools.isInteger(fds[i].getAddRule())) || (fds[i].getFieldType().toLowerCase().startsWith("float") && StringTools.isNumeric(fds[i].getAddRule()))))
						modifySql.append(" default '").append(fds[i].getAddRule().trim()).append("'");
					if(fds[i].getIsSysField().equals("1"))
						isAddNewPk = true;
					// Here the clause order is type, default, not null, then position. buildTable
					// puts not null before default.
					if(fds[i].getIsMayNull()==0){
						modifySql.append(notNull);
					}
					// Blob _ext columns get no position clause, so MySQL appends them at the end.
					modifySql.append(this.getPreFieldName(fds[i].getEglFieldName()));
				}
			}
			tableName = td.getEglName(); 
			if(modifySql.length()>0){
				modifySql.insert(0,tableName+" ");
				modifySql.insert(0,"alter table ");
				if(Blob_Ext.length() >0 ){
					modifySql.append(",");
					modifySql.append(Blob_Ext);
				}
			}
			try
			{
				conn.setAutoCommit(false);
				stmt = this.conn.createStatement();
				// When no columns are new, the fields are still marked State=1 and the work is
				// committed.
				if(modifySql.length()>0)
					stmt.execute(modifySql.toString());

				if(isAddNewPk)
				{
					isAddNewPk = true;
					String pkFields = this.getAllPrimaryKeyFields(tableId);
					if(pkFields.length()>0)
					{
						// MySQL allows only one primary key per table, so an existing key is
						// dropped before the rebuilt key is added.
						if(hasPrimaryKey(tableName))
							stmt.execute("alter table "+tableName+" drop primary key");
						stmt.execute("alter table "+tableName+" add primary key("+pkFields+")");
					}
				}
				stmt.execute("update UserTableField_sys set State=1 where TableId="+tableId);
				conn.commit();
			}
			catch(Exception ex){
				conn.rollback();
				ex.printStackTrace();
				return ex.getMessage()+"<br>失败操作语句："+modifySql.toString();
			}
			finally
			{
				ConnectionManager.close(stmt);
			}
			return null;
		}
		return null;
	}
	private boolean hasPrimaryKey(String tableName) throws SQLException
	{
		PreparedStatement smt = null;
		ResultSet rs = null;
		try
		{
			// database() limits the check to the connection's current schema.
			smt = this.conn.prepareStatement("select count(*) from information_schema.table_constraints where table_schema=database() and table_name=? and constraint_type='PRIMARY KEY'");
			smt.setString(1, tableName);
			rs = smt.executeQuery();
			return rs.next() && rs.getInt(1) > 0;
		}
		finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
	}
	/**
	 * A varchar longer than 255 becomes text; "VARCHAR(300)" gives "text" and "varchar(100)" is
	 * unchanged. A float with precision over 7 becomes DOUBLE, but only uppercase FLOAT is
	 * replaced, so "FLOAT(10,2)" gives "DOUBLE(10,2)". A length that is not a number throws
	 * NumberFormatException.
	 */
	private String  getFieldType(String type){
		String temp = null;
		int pos1=0,pos2=0;
		if(type.toLowerCase().indexOf("varchar")>=0){
			pos1 = type.indexOf("(");
			pos2 = type.indexOf(")");
			// pos1>=7 requires the parenthesis to come after the seven letters of "varchar".
			if(pos2>pos1 && pos1>=7){
				temp = type.substring(pos1+1,pos2);
				if(Integer.parseInt(temp,10)>255){
					return "text";
				}
			}
		}else if(type.toLowerCase().indexOf("float")>=0){
			pos1 = type.indexOf("(");
			pos2 = type.indexOf(",");
			if(pos2>pos1){
				temp = type.substring(pos1+1,pos2);
				if(Integer.parseInt(temp,10)>7)
					type = type.replaceAll("FLOAT","DOUBLE");
			}
		}
		return type;
	}
	/**
	 * Drops the upper-cased physical table, then deletes the field rows, then the definition row.
	 * The method opens no transaction of its own, and exceptions propagate to the caller.
	 */
	@Override
	public void delDefineTable(String tableId,String oldTableName) throws Exception
	{
	
		Statement stmt = null;
		String sql = "";
		String tablesql = null;
		String fieldsql = "";
		if(!StringTools.isBlankStr(oldTableName))
			tablesql = "drop table IF EXISTS "+quoteIdentifier(oldTableName.toUpperCase());
		fieldsql = "Delete from usertablefield_sys where tableId=?";
		sql = "Delete from usertabledefine_sys where id=?";
		stmt = this.conn.createStatement();
		PreparedStatement pstmt = null;
		try
		{
			if(tablesql != null)
				stmt.execute(tablesql);
			pstmt = this.conn.prepareStatement(fieldsql);
			pstmt.setString(1, tableId);
			pstmt.execute();
			ConnectionManager.close(pstmt);
			pstmt = this.conn.prepareStatement(sql);
			pstmt.setString(1, tableId);
			pstmt.execute();
		}
		finally
		{
			ConnectionManager.close(pstmt);
			ConnectionManager.close(stmt);
		}

	}
	
	// 以反引号包裹标识符，并转义其中的反引号
	private static String quoteIdentifier(String name)
	{
		// a`b becomes `a``b`.
		return "`" + name.replace("`", "``") + "`";
	}
	@Override
	protected int  getFieldLength(ResultSetMetaData rsmd,int index)  throws Exception
	{
		// The column's display size stands in for its length.
		return rsmd.getColumnDisplaySize(index);
	}
}
