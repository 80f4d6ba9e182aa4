/*
 * Loads ResourceDefine rows as ResourceBean objects through a database-specific subclass chosen by
 * reflection. The public lookups build SQL, with the child-resource query supplied by the
 * subclass, and pass it to getResource, which maps each row with getResourceFromResultSet. The
 * inherited connection must be set before use.
 */
package net.gartania.call.manager;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import net.gartania.call.eo.ResourceBean;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;

public abstract class ResourceManager extends A_DbManager {

	public static ResourceManager getInstance()
	{
		return getInstance(null);
	}
	
	public static ResourceManager getInstance(String db_Type)
	{
		ResourceManager rm=null;
		
		String pkName=db_Type;
		
		try{
			if (pkName==null) {
				pkName=DEFAULT_DATABASE;
			}
			rm = (ResourceManager)Class.forName("net.gartania.call.manager."+pkName+".ResourceManager").newInstance();
			
		}catch(Exception ex){
			throw new IllegalStateException("Cannot create ResourceManager for database type: "+pkName, ex);
		}
		
		return rm;
	}
	
	
	// 取得从属于parentId的下级资源的查询语句
	protected abstract String getListResourceSqsl(int parentId);
	
	public ResourceBean getResourceById(int id)
	{
		String sql="select * from ResourceDefine where Id="+id;
		ResourceBean[] rbs=getResource(sql);
		// Returns the first matching row, or null when the id matches nothing.
		return rbs==null?null:rbs[0];
	}
	
	public ResourceBean[] getHierarchyResourceById(int id)
	{
		String sql=null;
		// A positive id selects its child resources through the subclass query; zero or a negative
		// id selects the whole table.
		if (id>0) {
			// 取得从属于id的下级资源List
			sql=getListResourceSqsl(id);
			
		}else if (id<=0){
			
			// 取得所有的ResourceDefine表中的记录信息
			sql="select * from ResourceDefine";
		}
		
		if (sql!=null) {
			return getResource(sql);
		}
		
		return null;
	}
	
	
	private ResourceBean[] getResource(String sql)
	{
		Statement stmt=null;
		ResultSet rs=null;
		
		ArrayList list=new ArrayList();
		
		ResourceBean[] rbs=null;
		
		try{
			stmt=conn.createStatement();
			
			rs=stmt.executeQuery(sql);
			
			while(rs.next()){
				
				ResourceBean rb=getResourceFromResultSet(rs);
				
				list.add(rb);
				
			}
		}catch (Exception ex){
			// SQL errors are rethrown unchecked instead of being returned as null.
			throw new IllegalStateException("Failed to query resources", ex);
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		
		// An empty result gives null, not an empty array, and getResourceById relies on this check
		// before it reads [0].
		if (list.size()>0) {
			rbs=new ResourceBean[list.size()];
			rbs=(ResourceBean[])list.toArray(rbs);
		}
		
		return rbs;
	}
	
	// 仅利用rs对象来获取对象,不关闭rs
	protected ResourceBean getResourceFromResultSet(ResultSet rs) throws Exception
	{
		// Every query passed to getResource must return these column labels, because each value is
		// read by name.
		ResourceBean aResource = new ResourceBean();
		
		aResource.setAccessMethod(rs.getInt("AccessMethod"));
		aResource.setCreator(StringTools.ifNull(rs.getString("Creator")));
		aResource.setCreateTime(StringTools.ifNull(rs.getString("CreateTime")));
		aResource.setSystemMark(StringTools.ifNull(rs.getString("Systemmark")));
		aResource.setDescription(StringTools.ifNull(rs.getString("Description")));
		aResource.setHierarchy(StringTools.ifNull(rs.getString("Hierarchy")));
		aResource.setId(rs.getInt("Id"));
		aResource.setIsApp(rs.getInt("Isapp"));
		aResource.setParentId(rs.getInt("ParentId"));
		aResource.setName(StringTools.ifNull(rs.getString("Name")));
		aResource.setUrl(StringTools.ifNull(rs.getString("Url")));
		
		return aResource;
	}

}
