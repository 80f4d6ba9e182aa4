/*
 * Runs the copy statements produced by DataCopyFactory in one transaction, on a connection and
 * with a source key and a new key supplied by the caller. Call setConnection and setDataPrimaryKey
 * before executeCopy. Each statement's {O} and {T} placeholders become JDBC parameters bound to
 * those two keys.
 */
package net.gartania.db;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;

import net.sylaria.common.ConnectionManager;

/**
 * <p>
 * Title: 业务数据复制执行器(DataCopyObject)
 * </p>
 * <p>
 * Description: 能够根据参数执行数据复制语句
 * </p>
 *
 */
public class DataCopyObject implements Serializable {
	private static final long serialVersionUID = 1L;
	private Connection conn = null;
	private Object originalValue = null;
	private Object newPkValue = null;
	/**
	 * Filled by DataCopyFactory in the order the statements must run.
	 */
	protected ArrayList executeSql = new ArrayList();

	protected DataCopyObject() {
	};

	public void setConnection(Connection conn) {
		this.conn = conn;
	}

	/**
	 * 设置数据系统主键值
	 * 
	 * @param originalValue
	 * @param newPkValue
	 */
	public void setDataPrimaryKey(Object originalValue, Object newPkValue) {
		this.originalValue = originalValue;
		this.newPkValue = newPkValue;
	}

	/**
	 * 执行所有的复制的insert语句
	 * 
	 * @throws Exception
	 */
	public void executeCopy() throws Exception {
		if (originalValue == null) {
			throw new Exception("没有设置源数据系统主键值");
		}
		if (newPkValue == null) {
			throw new Exception("没有设置复制数据系统主键值");
		}
		try {
			ConnectionManager.setAutoCommit(conn, false);
			for (int i = 0; i < executeSql.size(); i++) {
				String sql = (String) executeSql.get(i);
				PreparedStatement ps = prepareCopy(sql);
				try {
					ps.executeUpdate();
				} finally {
					ConnectionManager.close(ps);
				}
			}
			ConnectionManager.commit(conn);
		} catch (Exception ex) {
			ConnectionManager.rollback(conn);
			throw ex;
		} finally {
			ConnectionManager.setAutoCommit(conn, true);
		}
	}

	/**
	 * Replaces the first {O} and the first {T}, including any quotes around them, with "?" and
	 * binds the keys in the order they appear in the text. For the factory's statements {T} sits
	 * in the select list before {O} in the where clause, so the new key is parameter 1 and the
	 * source key is parameter 2.
	 */
	private PreparedStatement prepareCopy(String sql) throws Exception {
		int oPos = sql.indexOf("{O}");
		int tPos = sql.indexOf("{T}");
		String text = sql.replaceFirst("'?\\{O\\}'?", "?").replaceFirst("'?\\{T\\}'?", "?");
		PreparedStatement ps = conn.prepareStatement(text);
		int index = 1;
		if (tPos >= 0 && (oPos < 0 || tPos < oPos)) {
			ps.setObject(index++, newPkValue);
			if (oPos >= 0) {
				ps.setObject(index++, originalValue);
			}
		} else {
			if (oPos >= 0) {
				ps.setObject(index++, originalValue);
			}
			if (tPos >= 0) {
				ps.setObject(index++, newPkValue);
			}
		}
		return ps;
	}
}
