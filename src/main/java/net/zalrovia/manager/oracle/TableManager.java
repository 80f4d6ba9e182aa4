/*
 * Oracle-specific SQL and DDL for a catalog of user-defined tables, whose definitions live in
 * UserTableDefine_sys and whose fields live in UserTableField_sys. The methods turn those rows
 * into physical Oracle tables, and they also list, page and delete the tables. Insert statements
 * are returned as SQL text with ? placeholders rather than run here. buildTable and
 * addFieldToTable read the definitions back, map field types through the private getFieldType, run
 * DDL on the shared conn and then set the field rows to State=1. Table discovery reads Oracle's
 * tab view, and the session's appId, when present, scopes definitions to one application.
 */
package net.zalrovia.manager.oracle;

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
	 * The id expression is an aggregate, so the INSERT ... SELECT over UserTableDefine_sys yields
	 * exactly one row even on an empty table. A given oid or a positive sequence value becomes the
	 * id. Otherwise the id is max(Id)+1, or 1 when the table is empty or its largest Id is
	 * negative: max 7 gives 8 and max -5 gives 1.
	 */
	@Override
	protected String getAddDefineTableSql(int oid) {
		String sql = null;
		String id = null;
		if (oid != 0) {
			id = id = "NVL(max(" + oid + ")," + oid + ")";
		} else {
			int seq = new SequenceManager("table", conn).getNextSequence();
			if (seq > 0) {
				id = "NVL(max(" + seq + ")," + seq + ")";
			} else {
				id = "decode((sign(NVL(max(Id),0))),-1,1,NVL(max(Id),0)+1)";
			}
		}

		sql = " insert into UserTableDefine_sys "
				+ "(Id ,DbTableName,OldTableName,BusinessName,SqlStatement,Memo,Alias,TabType) "
				+ "select " + id + ",?,?,?,?,?,?,? from UserTableDefine_sys";
		// The request comes from Spring's thread-bound holder, so this must run on a request
		// thread. A non-blank appId other than the text "null" adds the appId column, with its
		// value written into the statement text.
		HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes())
				.getRequest();
		HttpSession session = request.getSession();
		String appId = (String) session.getAttribute("appId");

		if (StringUtils.isNotBlank(appId) && !appId.equals("null")) {
			sql = " insert into UserTableDefine_sys "
					+ "(Id ,DbTableName,OldTableName,BusinessName,SqlStatement,Memo,Alias,TabType,appId) "
					+ "select " + id
					+ ",?,?,?,?,?,?,?,'" + appId + "' from UserTableDefine_sys";
		}
		return sql;
	}

	/**
	 * Uses the same one-row aggregate id scheme, drawing on the field sequence. The statement has
	 * eleven placeholders, in column order from FieldName to DisplayOrder.
	 */
	@Override
	protected String getAddDefineFeildSql() {
		String sql = null;
		int seq = new SequenceManager("field", conn).getNextSequence();
		String id = null;
		if (seq > 0) {
			id = "NVL(max(" + seq + ")," + seq + ")";
		} else {
			id = "decode((sign(NVL(max(Id),0))),-1,1,NVL(max(Id),0)+1)";
		}
		sql = " insert into UserTableField_sys (Id,FieldName,CnFieldName,TableId,FieldType,CheckString,IsSystemField,AddRule,FieldLength,IsMayNull,CodeItem,DisplayOrder) "
				+ "select "
				+ id
				+ ",?,?,?,?,?,?,?,?,?,?,? from usertablefield_sys";
		return sql;
	}

	/**
	 * Any type containing CHAR becomes VARCHAR2 of the given length. It becomes CLOB instead when
	 * a parenthesized size starting at index 7 or later exceeds 4000: VARCHAR2(5000) gives CLOB,
	 * and VARCHAR2(100) with length 100 gives VARCHAR2(100). CHAR(10) has its parenthesis too
	 * early, so only length is used. LONG, INT and NUMBER become INT(length), DOUBLE and FLOAT
	 * become FLOAT(length,2), and other types pass through; matching ignores case.
	 */
	@Override
	protected String getFieldType(String type, int length) {
		if (type.toUpperCase().indexOf("CHAR") != -1) {
			int pos1 = type.indexOf("(");
			int pos2 = type.indexOf(")");
			if (pos2 > pos1 && pos1 >= 7) {
				String temp = type.substring(pos1 + 1, pos2);
				if (Integer.parseInt(temp, 10) > 4000) {
					return "CLOB";
				} else {
					return "VARCHAR2(" + length + ")";
				}
			}
			return "VARCHAR2(" + length + ")";
		} else {
			if (type.toUpperCase().equals("LONG") || type.toUpperCase().equals("INT")
					|| type.toUpperCase().equals("NUMBER")) {
				return "INT(" + length + ")";
			} else if (type.toUpperCase().equals("DOUBLE") || type.toUpperCase().equals("FLOAT")) {
				return "FLOAT(" + length + ",2)";
			} else {
				return type;
			}

		}
	}

	/**
	 * Returns one page of definitions, newest Id first, together with the total count. When param
	 * is non-null it must hold at least three entries: an exact alias, a business-name fragment
	 * and a table-name fragment, each compared in lower case and skipped when blank. The result's
	 * array stays null for an empty page.
	 */
	@Override
	public PageObjectBean getTableDefine(int curPageNum, int curPageSize, String[] param) {
		TableDefine[] tables = null;
		PageObjectBean pob = new PageObjectBean();

		HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes())
				.getRequest();
		HttpSession session = request.getSession();
		String appId = (String) session.getAttribute("appId");

		StringBuffer sqlBuf = new StringBuffer("select b.* from UserTableDefine_sys b where Id>0");
		if (StringUtils.isNotBlank(appId) && !appId.equals("null")) {
			sqlBuf = new StringBuffer("select b.* from UserTableDefine_sys b where Id>0 and appId = '" + appId + "'");
		}
		StringBuffer condition = new StringBuffer();
		String sqlCount = null;
		int startPos = 0;
		Statement smt = null;
		ResultSet rs = null;

		ArrayList roleList = new ArrayList();
		// A non-positive page size falls back to DEFAULT_PAGE_SIZE, and page numbers below 1 start
		// at the first row.
		if (curPageSize <= 0) {
			curPageSize = DEFAULT_PAGE_SIZE;
		}
		if (curPageNum >= 1) {
			startPos = (curPageNum - 1) * curPageSize;
		}
		if (startPos < 0) {
			startPos = 0;
		}
		pob.setCurrentPage(curPageNum);
		pob.setPageSize(curPageSize);

		if (param != null) {

			// single quotes are doubled so search terms stay inside the SQL literals
			if (!StringTools.isBlankStr(param[0])) {
				condition.append(" and Lower(alias)=").append("'").append(param[0].toLowerCase().replace("'", "''")).append("'");
			}

			if (!StringTools.isBlankStr(param[1])) {
				condition.append(" and Lower(BusinessName) like '%").append(param[1].toLowerCase().replace("'", "''")).append("%'");
			}

			if (!StringTools.isBlankStr(param[2])) {
				condition.append(" and Lower(DbTableName) like '%").append(param[2].toLowerCase().replace("'", "''")).append("%'");
			}
		}

		sqlBuf.append(condition);
		// Ordering happens in the innermost query, before ROWNUM is assigned. For example, page 3
		// of size 10 gives startPos 20 and returns rows 21 to 30.
		sqlBuf.insert(0, "select a.* from (select a.*,rowNum as row_Num from (")
				.append(" order by Id desc) a) a where row_Num>").append(startPos)
				.append(" and row_Num<=").append(startPos + curPageSize);

		// The count uses the same filter and appId scope without paging, so the total matches what
		// the pages cover.
		sqlCount = "select count(*) from userTableDefine_sys where Id>0" + condition.toString();
		if (StringUtils.isNotBlank(appId) && !appId.equals("null")) {
			sqlCount = "select count(*) from userTableDefine_sys where Id>0 and appId = '" + appId + "'"
					+ condition.toString();
		}

		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(sqlCount);
			if (rs.next()) {
				pob.setTotalRecordCount(rs.getInt(1));
			}

			// Executing again on the same Statement closes the count's result set.
			rs = smt.executeQuery(sqlBuf.toString());
			while (rs.next()) {
				roleList.add(super.getTableDefineFromResultSet(rs));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}

		if (roleList.size() > 0) {
			tables = new TableDefine[roleList.size()];
			tables = (TableDefine[]) roleList.toArray(tables);
		}
		pob.setListObject(tables);
		return pob;
	}

	/**
	 * Returns the physical table's column names in lower case, each mapped to itself, for
	 * membership tests. The map is empty when the definition row or the Oracle table is missing,
	 * or when a query fails, because errors are only printed.
	 */
	@Override
	public HashMap getExistTableFields(int tableId) {
		HashMap al = new HashMap();
		Statement stmt = null;
		ResultSet rs = null;
		String sql = null;
		String tableName = null;

		try {
			sql = "Select DbTableName from UserTableDefine_sys where Id=" + tableId;
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if (!rs.next()) {
				return al;
			}

			tableName = rs.getString("DbTableName");

			// tab lists current-schema objects under upper-case names, so the stored name is
			// upper-cased first.
			sql = "select * from tab where tname like '" + tableName.toUpperCase() + "'";
			rs = stmt.executeQuery(sql);

			if (!rs.next()) {
				return al;
			}

			// Only column metadata is needed, so at most one row is fetched; an empty table still
			// reports its columns.
			sql = "Select * from " + tableName + " where Rownum=1";
			rs = stmt.executeQuery(sql);
			ResultSetMetaData dt = rs.getMetaData();
			for (int i = 0; i < dt.getColumnCount(); i++) {
				String fieldName = dt.getColumnName(i + 1).toLowerCase();
				al.put(fieldName, fieldName);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return al;
	}

	/**
	 * Maps each lowercase name in tab to its original name and leaves out names that
	 * DataSourceConfiguration reports as system tables.
	 */
	@Override
	public HashMap getDataSourceTableNames() {
		HashMap al = new HashMap();
		Statement stmt = null;
		ResultSet rs = null;
		String sql = "select * from tab";
		String tableName = null;
		DataSourceConfiguration dsf = new DataSourceConfiguration();

		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				tableName = rs.getString("tname");
				if (dsf.isSystemTable(tableName)) {
					continue;
				}
				al.put(tableName.toLowerCase(), tableName);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return al;
	}

	/**
	 * Lists tables and views as ImportTable entries in name order. Flag "0" keeps tables, "1"
	 * keeps views, and any other value keeps both. The connection passed in is closed when the
	 * method ends, so callers must not use it afterwards.
	 */
	@Override
	protected ArrayList getDataSourceTables(Connection conn, String flag, String regExp) {
		ArrayList al = new ArrayList();
		Statement stmt = null;
		ResultSet rs = null;
		String sql = "select * from tab order by tname";
		String tableName = null;

		Pattern pattern = null;
		Matcher match = null;
		String newRegExp = null;

		DataSourceConfiguration dsf = new DataSourceConfiguration();

		// matches() needs a whole-name match, so each unanchored side is padded: abc becomes
		// .*abc.*, ^abc becomes ^abc.*, and abc$ becomes .*abc$.
		if (!StringTools.isBlankStr(regExp)) {
			newRegExp = regExp.toString();
			if (!newRegExp.startsWith("^")) {
				newRegExp = ".*" + newRegExp;
			}
			if (!newRegExp.endsWith("$")) {
				newRegExp = newRegExp + ".*";
			}
			pattern = Pattern.compile(newRegExp);
		}

		try {
			if ("0".equals(flag)) {
				sql = sql + " where tabtype='TABLE'";
			} else if ("1".equals(flag)) {
				sql = sql + " where tabtype='VIEW'";
			}

			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				tableName = rs.getString("tname");
				if (dsf.isSystemTable(tableName)) {
					continue;
				}
				if (pattern != null) {
					match = pattern.matcher(tableName);
					if (!match.matches()) {
						continue;
					}
				}

				al.add(new ImportTable(tableName, getTabType(rs.getString("tabType"))));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
			ConnectionManager.close(conn);
		}
		return al;
	}

	/**
	 * Ignores case and returns 0 for a table, 1 for a view and -1 for any other type.
	 */
	private int getTabType(String type) {
		if (type.toLowerCase().equals("table")) {
			return 0;
		} else if (type.toLowerCase().equals("view")) {
			return 1;
		} else {
			return -1;
		}
	}

	/**
	 * Creates the table from its field rows. It first drops the table under the previously built
	 * name when that table exists. It then stores the new name as OldTableName and sets the fields
	 * to State 1. Returns null on success or when no definition exists; otherwise it returns the
	 * error message followed by the CREATE text.
	 */
	@Override
	public String buildTable(int tableId) throws SQLException {
		StringBuffer createSql = new StringBuffer();
		String dropSql = "drop table ";
		String tableName = "";
		String alterSql = "";
		TableDefine td = null;
		FieldDefine[] fds = null;
		Statement stmt = null;
		StringBuffer primaryKeyfields = new StringBuffer();
		StringBuffer Blob_Ext = new StringBuffer();

		try {
			td = getTableDefineById(tableId);
			if (td != null) {
				fds = searchFieldsByTableId(tableId);
				if (fds != null) {
					// System fields form the primary key, IsMayNull 0 adds not null, and longdate
					// becomes Date. Each blob gets a name_ext varchar2(200) column placed after
					// the regular columns. For example, id (system, INT(10), not nullable) and
					// photo (blob) give create table T(id Number(10) not null ,photo
					// BLOB,photo_ext varchar2(200), primary key(id)).
					for (int i = 0; i < fds.length; i++) {
						if (isBlobExtField(fds, fds[i])) {
							continue;
						}

						if (fds[i].getFieldType().toLowerCase().equals("longdate")) {
							fds[i].setFieldType("Date");
						}

						else if (fds[i].getFieldType().toLowerCase().equals("blob")) {
							fds[i].setFieldType("BLOB");
							if (Blob_Ext.length() > 0) {
								Blob_Ext.append(",");
							}

							Blob_Ext.append(fds[i].getEglFieldName() + "_ext varchar2(200)");
						}

						if (createSql.length() > 0) {
							createSql.append(",");
						}

						createSql.append(fds[i].getEglFieldName() + " " + getFieldType(fds[i].getFieldType()));

						if (fds[i].getIsSysField().equals("1")) {
							if (primaryKeyfields.length() > 0)
								primaryKeyfields.append(",");
							primaryKeyfields.append(fds[i].getEglFieldName());
						}

						if (fds[i].getIsMayNull() == 0) {
							createSql.append(" not null ");
						}
					}

					tableName = td.getEglName();
					createSql.insert(0, tableName + "(");
					createSql.insert(0, "create table ");

					if (!StringTools.isBlankStr(td.getOldTableName())) {
						dropSql = dropSql + td.getOldTableName();
					} else {
						dropSql = null;
					}

					if (Blob_Ext.length() > 0) {
						createSql.append(",");
						createSql.append(Blob_Ext);
					}

					if (primaryKeyfields.length() > 0) {
						primaryKeyfields.insert(0, ", primary key(").append(")");
					}

					createSql.append(primaryKeyfields);
					createSql.append(")");

					// Oracle commits each DDL statement implicitly, so the drop and create stay in
					// effect even if a later update is rolled back.
					conn.setAutoCommit(false);
					stmt = conn.createStatement();
					// A first build, or an old table that no longer exists, skips the drop.
					if (dropSql != null && isExistOldTable(td.getOldTableName())) {
						stmt.execute(dropSql);
					}

					stmt.execute(createSql.toString());
					
					alterSql = "update UsertableDefine_sys set OldTableName='" + td.getEglName() + "' where Id="
							+ tableId;
					stmt.execute(alterSql);
					alterSql = "update UserTableField_sys set State=1 where TableId=" + tableId + " and State<>1";
					stmt.execute(alterSql);
					conn.commit();
				}
			}
		} catch (Exception ex1) {
			ex1.printStackTrace();
			conn.rollback();
			return ex1.getMessage() + "<br> 失败操作语句：" + createSql.toString();
		} finally {
			ConnectionManager.close(stmt);
		}

		return null;
	}

	/*****
	 * 功能：向已存在的表中添加字段
	 */
	@Override
	protected String addFieldToTable(FieldDefine[] fds, int tableId) throws Exception {
		// Collects the given fields that are not yet columns into one ALTER TABLE ... ADD(...),
		// with blob companion columns at the end. When a new field is a system field, the primary
		// key is rebuilt from getAllPrimaryKeyFields. Returns null on success or when fds is null;
		// otherwise it returns the error text.
		StringBuffer modifySql = new StringBuffer();
		String tableName = "";
		Statement stmt = null;
		StringBuffer Blob_Ext = new StringBuffer();
		boolean isAddNewPk = false;
		TableDefine td = null;

		try {
			td = getTableDefineById(tableId);
		} catch (Exception ex) {
			return ex.getMessage();
		}

		if (fds != null) {
			for (int i = 0; i < fds.length; i++) {
				// Existing columns are re-read on every pass, and the last result is kept in
				// tempFields. The map keys are lowercase column names.
				HashMap existFields = getExistTableFields(tableId);
				tempFields = existFields;
				if (isBlobExtField(fds, fds[i])) {
					continue;
				}

				if (!existFields.containsKey(fds[i].getEglFieldName())) {
					if (fds[i].getFieldType().toLowerCase().equals("longdate")) {
						fds[i].setFieldType("Date");
					}

					else if (fds[i].getFieldType().toLowerCase().equals("blob")) {
						fds[i].setFieldType("Blob");

						if (Blob_Ext.length() > 0) {
							Blob_Ext.append(",");
						}

						Blob_Ext.append(fds[i].getEglFieldName() + "_ext varchar2(200)");
					}

					if (modifySql.length() > 0) {
						modifySql.append(",");
					}

					modifySql.append(fds[i].getEglFieldName() + " " + getFieldType(fds[i].getFieldType()));

					if (fds[i].getIsSysField().equals("1")) {
						isAddNewPk = true;
					}

					if (fds[i].getIsMayNull() == 0) {
						modifySql.append(" not null ");
					}
				}
			}

			tableName = td.getEglName();
			if (modifySql.length() > 0) {
				// For example, a (VARCHAR(50)) and b (blob) give alter table T add(a
				// VARCHAR2(50),b Blob,b_ext varchar2(200)).
				modifySql.insert(0, "alter table " + tableName + " add(");
				if (Blob_Ext.length() > 0) {
					modifySql.append(",");
					modifySql.append(Blob_Ext);
				}
				modifySql.append(")");
			}

			try {
				conn.setAutoCommit(false);
				stmt = conn.createStatement();
				if (modifySql.length() > 0)
					stmt.execute(modifySql.toString());

				// A table has only one primary key, so any existing key is dropped before the full
				// key list is added. An empty list leaves the current key in place.
				if (isAddNewPk) {
					isAddNewPk = true;
					String pkFields = getAllPrimaryKeyFields(tableId);
					if (pkFields.length() > 0) {
						if (hasPrimaryKey(tableName))
							stmt.execute("alter table " + tableName + " drop primary key");
						stmt.execute("alter table " + tableName + " add primary key(" + pkFields + ")");
					}
				}

				// Unlike buildTable, this marks every field row of the table, including those
				// already at State 1.
				stmt.execute("update UserTableField_sys set State=1 where TableId=" + tableId);
				conn.commit();
			} catch (Exception ex) {
				conn.rollback();
				ex.printStackTrace();
				return ex.getMessage() + "<br>失败操作语句：" + modifySql.toString();
			} finally {
				ConnectionManager.close(stmt);
			}
		}

		return null;
	}

	/**
	 * Matches the name case-insensitively against objects of type TABLE only. Query errors are
	 * printed and give false.
	 */
	private boolean isExistOldTable(String tableName) {
		boolean exist = false;
		PreparedStatement smt = null;
		ResultSet rs = null;
		try {
			smt = conn.prepareStatement("select count(*) from tab where lower(TName)=? and upper(tabtype)='TABLE'");
			smt.setString(1, tableName.toLowerCase());
			rs = smt.executeQuery();
			if (rs.next() && rs.getInt(1) > 0) {
				exist = true;
			}

			return exist;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}

		return exist;
	}

	/**
	 * Looks only at the connected user's constraints, using the upper-cased name. Unlike
	 * isExistOldTable, errors propagate to the caller.
	 */
	private boolean hasPrimaryKey(String tableName) throws SQLException {
		PreparedStatement smt = null;
		ResultSet rs = null;
		try {
			smt = conn.prepareStatement("select count(*) from user_constraints where table_name=? and constraint_type='P'");
			smt.setString(1, tableName.toUpperCase());
			rs = smt.executeQuery();
			return rs.next() && rs.getInt(1) > 0;
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
	}

	/**
	 * Matches upper-case keywords only. VARCHAR(50) becomes VARCHAR2(50), and a VARCHAR size of
	 * 4000 or more, such as VARCHAR2(4000), becomes CLOB. FLOAT(10,2) becomes Number(10,2) and
	 * INT(10) becomes Number(10), while Date or BLOB pass through unchanged.
	 */
	private String getFieldType(String type) {
		String temp = null;
		int pos1 = 0;
		int pos2 = 0;

		if (type.indexOf("VARCHAR") >= 0) {
			pos1 = type.indexOf("(");
			pos2 = type.indexOf(")");
			if (pos2 > pos1 && pos1 >= 7) {
				temp = type.substring(pos1 + 1, pos2);
				if (Integer.parseInt(temp, 10) >= 4000) {
					return "CLOB";
				}
			}

			if (!type.toUpperCase().startsWith("VARCHAR2")) {
				return type.replaceFirst("\\(", "2\\(");
			} else {
				return type;
			}
		} else if (type.indexOf("FLOAT") >= 0) {
			return type.replaceFirst("FLOAT", "Number");
		} else if (type.indexOf("INT") >= 0) {
			return type.replaceFirst("INT", "Number");
		}

		return type;
	}

	@Override
	protected int getFieldLength(ResultSetMetaData rsmd, int index) throws Exception {
		return rsmd.getPrecision(index);
	}

	/**
	 * Drops the quoted table, then deletes the field rows, then the definition row. Each step uses
	 * its own statement, so a failed drop throws before any metadata is deleted.
	 */
	@Override
	public void delDefineTable(String tableId, String oldTableName) throws Exception {

		Statement stmt = null;
		PreparedStatement pstmt = null;
		String sql = "";
		String tablesql = null;
		String fieldsql = "";

		if (!StringTools.isBlankStr(oldTableName)) {
			tablesql = "drop table " + quoteTableName(oldTableName.toUpperCase());
		}
		fieldsql = "delete from Usertablefield_sys where TableId=?";
		sql = "delete from Usertabledefine_sys where Id=?";

		stmt = conn.createStatement();
		try {
			if (tablesql != null) {
				stmt.execute(tablesql);
			}
		} finally {
			ConnectionManager.close(stmt);
		}

		pstmt = conn.prepareStatement(fieldsql);
		try {
			pstmt.setString(1, tableId);
			pstmt.executeUpdate();
		} finally {
			ConnectionManager.close(pstmt);
		}

		pstmt = conn.prepareStatement(sql);
		try {
			pstmt.setString(1, tableId);
			pstmt.executeUpdate();
		} finally {
			ConnectionManager.close(pstmt);
		}
	}

	/**
	 * Quotes each dot-separated part so the name is used exactly as given. The -1 split limit
	 * keeps empty parts, so SCOTT.EMP gives "SCOTT"."EMP", while SCOTT..EMP, a trailing dot, or a
	 * part containing a double quote throws SQLException.
	 */
	private String quoteTableName(String name) throws SQLException {
		String[] parts = name.trim().split("\\.", -1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i].trim();
			if (part.length() == 0 || part.indexOf('"') >= 0) {
				throw new SQLException("Invalid table name: " + name);
			}
			if (i > 0) {
				sb.append('.');
			}
			sb.append('"').append(part).append('"');
		}
		return sb.toString();
	}
}
