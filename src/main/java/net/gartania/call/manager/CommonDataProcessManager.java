/*
 * Chooses a database-specific subclass by reflection and uses it to run a query page by page.
 * getQueryDataLines counts the rows, asks the subclass for the paginated SQL, then turns each row
 * into a DataLineObject through getDataLineObject. The inherited connection must be set before
 * querying.
 */
package net.gartania.call.manager;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import net.gartania.call.eo.DataLineObject;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;

public abstract class CommonDataProcessManager extends A_DbManager{
	
	public static CommonDataProcessManager getInstance()
	{
		return getInstance(null);
	}
	
	public static CommonDataProcessManager getInstance(String db_Type)
	{
		CommonDataProcessManager cdpm=null;
		
		String pkName=db_Type;
		
		try{
			if (pkName==null) {
				pkName=DEFAULT_DATABASE;
			}
			
			// The class name is built from the database type, so type X loads
			// net.gartania.call.manager.X.CommonDataProcessManager; each call creates a new
			// instance.
			cdpm = (CommonDataProcessManager)Class.forName("net.gartania.call.manager."+pkName+".CommonDataProcessManager").newInstance();
			
		}catch(Exception ex){
			throw new IllegalStateException("Cannot create CommonDataProcessManager for database type: "+pkName, ex);
		}
		
		return cdpm;
	}

	// 内部调用的几个抽象的属性获取的接口
	protected abstract  DataLineObject getDataLineObject(ResultSet rs,int rowIndex)throws Exception;
	
	// 取指定页的数据,pageSize大于0时同时获取总记录数
	public PageObjectBean getQueryDataLines(String sql,int pageSize,int pageNumber) throws Exception{
		
		PageObjectBean pob = new PageObjectBean(); 		// 作为返回的整体结果

		Statement smt=conn.createStatement();			// 作为数据库查询条件
		try{

		ResultSet rs=null;
		DataLineObject line=null;
		
		ArrayList list=new ArrayList();
		
		pob.setPageSize(pageSize);
		pob.setCurrentPage(pageNumber);
		
		if (pageSize>0) {
			// 获取总记录数
			int pos=sql.toLowerCase().indexOf(" from ");
			// Everything after the first " from " is kept, so "select a,b from T where c=1" is
			// counted with "Select count(*) from T where c=1".
			String countSql="Select count(*) from "+sql.substring(pos+6);
			
			rs=smt.executeQuery(countSql);
			
			if (rs.next()) {
				pob.setTotalRecordCount(rs.getInt(1));
			}
			
			rs.close();
		}
		
		// 获取数据
		String newSql=null;
		if (pageSize>0) {
			newSql=getPaginationSql(sql,pageSize,pageNumber);
		}else{
			newSql=sql;
		}
		
		rs=smt.executeQuery(newSql);
		
		int i=0;
		while(rs.next()){

			// Row indexes start at 0 on every page.
			line=getDataLineObject(rs,i++);
			list.add(line);
		}
		pob.setListObject(list);
		
		return pob;
		}finally{
			ConnectionManager.close(smt);
		}
	}

	/**
	 * 获取特定数据库的分页sql语句
	 * @param sql 查询语句
	 * @param pageSize 每页记录数
	 * @param pageNumber 第几页
	 * @return
	 */
	protected abstract String getPaginationSql(String sql,int pageSize, int pageNumber) ;

}
