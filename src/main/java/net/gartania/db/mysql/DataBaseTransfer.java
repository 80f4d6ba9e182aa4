/*
 * Lists the tables of the current MySQL catalog and reads each table's columns from JDBC metadata,
 * using the inherited connection conn. createTableObjectByName builds an SQLTable whose field
 * order, key fields first, is followed by getInsertStatement for placeholders, by addTableLineData
 * for binding and by setResult for reading. Rows therefore map value for value between these
 * methods. getTransferPageSQL appends the MySQL limit clause used for paging.
 */
package net.gartania.db.mysql;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;

import net.gartania.db.SQLField;
import net.gartania.db.SQLTable;
import net.sylaria.common.ConnectionManager;

/**
 * MySQL的表结构描述与数据移植实现。表结构从JDBC元数据中读取，主键列作为系统字段；
 * 字段类型统一映射为以下代码，以便不同数据库之间读写：
 * 1整数、2字符、8日期、32长文本、64二进制、128日期时间、256浮点数
 */
public class DataBaseTransfer extends net.gartania.db.DataBaseTransfer {

	public String[] getDatabaseTableNames() {
		ArrayList list = new ArrayList();
		ResultSet rs = null;
		try {
			// Matches every name in the current catalog but only the TABLE type, so views are left
			// out. A catalog with no tables gives an empty array.
			rs = conn.getMetaData().getTables(conn.getCatalog(), null, "%", new String[] { "TABLE" });
			while (rs.next()) {
				list.add(rs.getString("TABLE_NAME"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		} finally {
			ConnectionManager.close(rs);
		}
		return (String[]) list.toArray(new String[list.size()]);
	}

	public SQLTable createTableObjectByName(String tableName) {
		SQLTable table = new SQLTable();
		ResultSet rs = null;
		HashSet keys = new HashSet();
		table.setTableName(tableName);
		try {
			DatabaseMetaData dmd = conn.getMetaData();
			// Primary key columns become the system fields (in column order), the others user fields.
			rs = dmd.getPrimaryKeys(conn.getCatalog(), null, tableName);
			while (rs.next()) {
				// Key names are lowercased and column names are compared lowercased, so a
				// difference in letter case does not stop a key column from matching.
				keys.add(rs.getString("COLUMN_NAME").toLowerCase());
			}
			// The key result set is closed before rs is reused for the column listing, because
			// finally closes only the last one.
			ConnectionManager.close(rs);
			rs = dmd.getColumns(conn.getCatalog(), null, tableName, "%");
			while (rs.next()) {
				SQLField field = new SQLField();
				field.setFieldName(rs.getString("COLUMN_NAME"));
				field.setFieldType(getFieldType(rs.getString("TYPE_NAME")));
				// Only columnNoNulls marks a field as not null; columnNullableUnknown counts as
				// nullable.
				field.setIsNull(rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls);
				field.setSystemField(keys.contains(field.getFieldName().toLowerCase()));
				if (field.isSystemField()) {
					table.addSysField(field);
				} else {
					table.add(field);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		} finally {
			ConnectionManager.close(rs);
		}
		return table;
	}

	protected int getFieldType(String typeName) {
		// The first substring match wins in this order. So longblob maps to TYPE_BLOB, mediumtext
		// to TYPE_CLOB, varchar to TYPE_CHAR, bigint to TYPE_INT and double to TYPE_FLOAT, while
		// only the exact name date gives TYPE_DATETIME. Null, time and any unmatched name fall
		// back to TYPE_CHAR.
		String type = typeName == null ? "" : typeName.toLowerCase();
		if (type.indexOf("blob") != -1 || type.indexOf("binary") != -1) {
			return TYPE_BLOB;
		}
		if (type.indexOf("text") != -1) {
			return TYPE_CLOB;
		}
		if (type.indexOf("char") != -1) {
			return TYPE_CHAR;
		}
		if (type.indexOf("int") != -1 || type.equals("bit")) {
			return TYPE_INT;
		}
		if (type.indexOf("decimal") != -1 || type.indexOf("numeric") != -1
				|| type.indexOf("float") != -1 || type.indexOf("double") != -1
				|| type.indexOf("real") != -1) {
			return TYPE_FLOAT;
		}
		if (type.indexOf("datetime") != -1 || type.indexOf("timestamp") != -1) {
			return TYPE_LONG_DATETIME;
		}
		if (type.equals("date")) {
			return TYPE_DATETIME;
		}
		return TYPE_CHAR;
	}

	/**
	 * 取得表的全部字段：系统字段在前，用户字段在后，与插入语句的参数顺序一致
	 */
	private SQLField[] getAllFields(SQLTable table) {
		// With 1 key field and 3 others the array has 4 entries: index 0 holds the key and 1 to 3
		// hold the others in order.
		SQLField[] fields = new SQLField[table.sysLength() + table.length()];
		for (int i = 0; i < table.sysLength(); i++) {
			fields[i] = table.getSysField(i);
		}
		for (int i = 0; i < table.length(); i++) {
			fields[table.sysLength() + i] = table.get(i);
		}
		return fields;
	}

	public PreparedStatement getInsertStatement(SQLTable table) throws Exception {
		SQLField[] fields = getAllFields(table);
		StringBuffer names = new StringBuffer();
		StringBuffer values = new StringBuffer();
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) {
				names.append(",");
				values.append(",");
			}
			// Backticks let reserved words serve as names; table t with id and name gives insert
			// into `t`(`id`,`name`) values(?,?).
			names.append("`").append(fields[i].getFieldName()).append("`");
			values.append("?");
		}
		return conn.prepareStatement("insert into `" + table.getTableName() + "`(" + names
				+ ") values(" + values + ")");
	}

	public void addTableLineData(PreparedStatement ps, SQLTable table) throws Exception {
		SQLField[] fields = getAllFields(table);
		for (int i = 0; i < fields.length; i++) {
			Object value = fields[i].getFieldValue();
			// JDBC parameters are 1-based, so field i binds to parameter i + 1.
			int index = i + 1;
			// The value must suit the type: a Number for TYPE_INT, BigDecimal, java.sql.Date,
			// Timestamp, byte[] for TYPE_BLOB and String otherwise, or the cast throws
			// ClassCastException. A null value binds as SQL NULL.
			switch (fields[i].getFieldType()) {
			case TYPE_INT:
				if (value == null) ps.setNull(index, Types.BIGINT);
				else ps.setLong(index, ((Number) value).longValue());
				break;
			case TYPE_FLOAT:
				if (value == null) ps.setNull(index, Types.DECIMAL);
				else ps.setBigDecimal(index, (java.math.BigDecimal) value);
				break;
			case TYPE_DATETIME:
				if (value == null) ps.setNull(index, Types.DATE);
				else ps.setDate(index, (java.sql.Date) value);
				break;
			case TYPE_LONG_DATETIME:
				if (value == null) ps.setNull(index, Types.TIMESTAMP);
				else ps.setTimestamp(index, (java.sql.Timestamp) value);
				break;
			case TYPE_BLOB:
				if (value == null) ps.setNull(index, Types.BLOB);
				else ps.setBytes(index, (byte[]) value);
				break;
			default:
				if (value == null) ps.setNull(index, Types.VARCHAR);
				else ps.setString(index, (String) value);
			}
		}
		ps.execute();
	}

	protected void setResult(SQLTable table, ResultSet rs) throws Exception {
		SQLField[] fields = getAllFields(table);
		for (int i = 0; i < fields.length; i++) {
			String name = fields[i].getFieldName();
			Object value = null;
			switch (fields[i].getFieldType()) {
			case TYPE_INT:
				// Integer columns come back as Long whatever their width, which fits the Number
				// cast in addTableLineData.
				value = Long.valueOf(rs.getLong(name));
				break;
			case TYPE_FLOAT:
				value = rs.getBigDecimal(name);
				break;
			case TYPE_DATETIME:
				value = rs.getDate(name);
				break;
			case TYPE_LONG_DATETIME:
				value = rs.getTimestamp(name);
				break;
			case TYPE_BLOB:
				value = rs.getBytes(name);
				break;
			default:
				value = rs.getString(name);
			}
			// wasNull refers to the column just read, so it must follow the getter directly. It
			// turns the 0 that getLong returns for NULL into null.
			fields[i].setFieldValue(rs.wasNull() ? null : value);
		}
	}

	protected String getTransferPageSQL(String sql, int startPos, int count) {
		// startPos is a zero-based row offset: startPos 20 with count 10 returns rows 21 to 30.
		return sql + " limit " + startPos + "," + count;
	}
}
