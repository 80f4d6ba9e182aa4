/*
 * Hands out ids from the Form_Sequence row whose TableName matches the name given to the
 * constructor. It reads NextId from an active row and then advances it by one, using the
 * connection supplied by the caller, which is left open here.
 */
package net.zalrovia.manager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import net.sylaria.common.ConnectionManager;

public class SequenceManager {
	public static final String SEQUENCE_NAME_TABLE = "table";
	public static final String SEQUENCE_NAME_FIELD = "field";
	public static final String SEQUENCE_NAME_TEMPLATECLASS = "tclass";
	public static final String SEQUENCE_NAME_TEMPLATE = "template";
	public static final String SEQUENCE_NAME_LISTCLASS = "lclass";
	public static final String SEQUENCE_NAME_LIST = "list";
	public static final String SEQUENCE_NAME_HTMLUNIT = "htmlunit";
	public static final String SEQUENCE_NAME_UNITCLASS = "hclass";
	public static final String SEQUENCE_NAME_ASSISTANT = "assis";

	private String tableName = null;
	private Connection conn = null;
	public SequenceManager(String tableName,Connection conn){
		this.tableName = tableName;
		this.conn = conn;
	}

	/**
	 * Returns the NextId read before the increment; for example, a stored 41 yields 41 and leaves
	 * 42. Returns -1 when no active row exists, when NextId is zero or negative, or when any SQL
	 * step throws.
	 */
	public int getNextSequence(){
		int id = -1;
		String sql = "Select NextId from Form_Sequence where TableName=? and IsActive=1";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			ps = conn.prepareStatement(sql);
			ps.setString(1,tableName);
			rs = ps.executeQuery();
			if(rs.next()){
				int nextId = rs.getInt(1);
				if(nextId>0){
					rs.close();
					ps.close();
					ps = conn.prepareStatement("Update Form_Sequence set NextId=NextId+1 where TableName=?");
					ps.setString(1,tableName);
					ps.execute();
					id = nextId;
				}
			}
		}
		catch(Exception ex){
			return -1;
		}
		finally{
			ConnectionManager.close(ps);
		}
		return id;
	}
}
