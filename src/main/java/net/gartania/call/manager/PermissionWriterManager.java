/*
 * Reads and writes rows of RightMappingDefine_sys and stores permission expressions on list fields
 * and templates. getInstance loads a database-specific subclass by reflection, and its inherited
 * connection must be set before any other method runs. Each method prepares one statement on that
 * connection, binds its values and closes the statement in a finally block; none of them commits
 * or closes the connection.
 */
package net.gartania.call.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import net.gartania.call.eo.RightMappingBean;
import net.gartania.engine.common.Tools;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;

public abstract class PermissionWriterManager extends A_DbManager {
	public static PermissionWriterManager getInstance()
	{
		return getInstance(null);
	}
	
	public static PermissionWriterManager getInstance(String db_Type)
	{
		PermissionWriterManager pwm=null;
		
		String pkName=db_Type;
		
		try{
			if (pkName==null) {
				pkName=DEFAULT_DATABASE;
			}
			// Creates a new instance on each call; a null type falls back to the inherited
			// DEFAULT_DATABASE.
			pwm = (PermissionWriterManager)Class.forName("net.gartania.call.manager."+pkName+".PermissionWriterManager").newInstance();
			
		}catch(Exception ex){
			throw new IllegalStateException("Cannot create PermissionWriterManager for database type: "+pkName, ex);
		}
		
		return pwm;
	}
	
	
	public void addResourceRightMapping(RightMappingBean bean) throws Exception
	{
		String sql="Insert into RightMappingDefine_sys (Guid,ItemId,RightBit,MappingType,MappingKey,MappingKey1)";
		sql+=" values(?,?,?,?,?,?)";
		
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
		int i=1;
		
		// Values are bound 1 to 6 in the column order of the insert.
		ps.setString(i++,bean.getGuid());
		ps.setString(i++,bean.getItemId());
		ps.setInt(i++,bean.getRightBit());
		ps.setInt(i++,bean.getMappingType());
		ps.setString(i++,bean.getMappingKey());
		ps.setString(i,bean.getMappingKey1());

		ps.execute();
		} finally {
		ConnectionManager.close(ps);
		}
		
	}
	
	public ArrayList getRightMappingByItemId(String itemId) throws Exception{
		return getRightMappingByItemId(itemId,-1);
	}
	
	public ArrayList getRightMappingByItemId(String itemId,int exclusiveType)  throws Exception
	{
		// Stays null, not an empty list, when no row matches.
		ArrayList list=null;
		
		Tools.checkKeyword(itemId);
		ResultSet rs=null;
		
		StringBuffer sb=new StringBuffer();
		sb.append("Select * from RightMappingDefine_sys");
		sb.append(" where ItemId=?");
		// -1 means no type filter; any other value is appended as a literal, so 21 adds " and
		// MappingType=21".
		if (exclusiveType!=-1) {
			sb.append(" and MappingType=").append(exclusiveType);
		}
		
		PreparedStatement ps=conn.prepareStatement(sb.toString());
		try {
		ps.setString(1,itemId);
		rs=ps.executeQuery();
		
		while(rs.next()){
			if (list==null) {
				list=new ArrayList();
			}
			RightMappingBean bean=new RightMappingBean();
			
			bean.setGuid(rs.getString("Guid"));
			bean.setItemId(rs.getString("ItemId"));
			bean.setRightBit(rs.getInt("RightBit"));
			bean.setMappingType(rs.getInt("MappingType"));
			bean.setMappingKey(rs.getString("MappingKey"));
			bean.setMappingKey1(rs.getString("MappingKey1"));
			
			list.add(bean);
		}
		
		} finally {
		ConnectionManager.close(ps);
		}
		
		return list;
	}
	
	
	public ArrayList getRightMappingBykey(String key1,String key2,int mappingType) throws Exception
	{
		StringBuffer sqlBuf=new StringBuffer();
		
		ArrayList list=null;
		
		// The where clause gets one condition for each non-null key and one for a type other than
		// -1, joined by and; placeholders are numbered in that order.
		if (key1!=null) {
			sqlBuf.append("MappingKey=?");
		}
		
		if (key2!=null) {
			if (key1!=null) {
				sqlBuf.append(" and ");
			}
			sqlBuf.append("MappingKey1=?");
		}
		
		if (mappingType!=-1) {
			if (key1!=null || key2!=null) {
				sqlBuf.append(" and ");
			}
			sqlBuf.append("MappingType=").append(mappingType);
		}
		
		sqlBuf.insert(0,"Select * from RightMappingDefine_sys where ");
		
		PreparedStatement ps=conn.prepareStatement(sqlBuf.toString());
		try {
		int i=1;
		if (key1!=null) {
			ps.setString(i++,key1);
		}
		if (key2!=null) {
			// i is 1 when key1 is null and 2 otherwise, so with key1=null and key2="k" the query
			// ends "where MappingKey1=?" and "k" binds at 1.
			ps.setString(i,key2);
		}
		ResultSet rs=null;
		
		rs=ps.executeQuery();
		
		while(rs.next()){
			if (list==null) {
				list=new ArrayList();
			}
			
			RightMappingBean bean=new RightMappingBean();
			
			bean.setGuid(rs.getString("Guid"));
			bean.setItemId(rs.getString("ItemId"));
			bean.setRightBit(rs.getInt("RightBit"));
			bean.setMappingType(rs.getInt("MappingType"));
			bean.setMappingKey(rs.getString("MappingKey"));
			bean.setMappingKey1(rs.getString("MappingKey1"));
			
			list.add(bean);
		}
		
		} finally {
		ConnectionManager.close(ps);
		}
		
		return list;
	}
	
	// guid不允许修改
	public void updateResourceRightMapping(RightMappingBean bean) throws Exception
	{
		String sql="Update RightMappingDefine_sys set ItemId=?,RightBit=?,MappingType=?,MappingKey=?,MappingKey1=?";
		sql+=" where Guid=?";
		
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
		int i=1;
		
		ps.setString(i++,bean.getItemId());
		ps.setInt(i++,bean.getRightBit());
		ps.setInt(i++,bean.getMappingType());
		ps.setString(i++,bean.getMappingKey());
		ps.setString(i++,bean.getMappingKey1());
		// Guid is bound last, at 6, because it appears only in the where clause.
		ps.setString(i,bean.getGuid());

		ps.execute();
		} finally {
		ConnectionManager.close(ps);
		}
		
	}
	
	public void deleteResourceRightMapping(String guid) throws Exception
	{
		String sql="Delete From RightMappingDefine_sys where Guid=?";
		
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
		
		ps.setString(1,guid);

		ps.execute();
		} finally {
		ConnectionManager.close(ps);
		}
	}
	

	public void saveListFieldPermission(int listId,int listField,int type,String expression) throws Exception
	{
		String s="";
		// Type 1 writes the LinkRoleId column and any other type writes RoleId; the column name
		// goes into the text because identifiers cannot be bound as parameters.
		if (type==1) {
			s="LinkRoleId";
		}else{
			s="RoleId";
		}
		String sql="Update ListItemDefine_sys set "+s+"=? where List_Id=? and ListFieldId=?";
				
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
		
		ps.setString(1,expression);
		ps.setInt(2,listId);
		ps.setInt(3,listField);

		ps.execute();
		} finally {
		ConnectionManager.close(ps);
		}
	}
	
	public void saveTemplatePermission(int tempId,String expression) throws Exception
	{
		// The expression replaces RoleId on the template whose Temp_Id matches; when nothing
		// matches, no row changes and no error is raised.
		String sql="Update TemplateDefine_sys set RoleId=? where Temp_Id=?";
		
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
		
		ps.setString(1,expression);
		ps.setInt(2,tempId);

		ps.execute();
		} finally {
		ConnectionManager.close(ps);
		}
	}
	
}
