/*
 * Runs a select-from-where query and returns one page of its rows, or every row when the page size
 * is negative. It fills in defaults for the page size and page number, borrows a connection from
 * ConnectionManager when the caller passes none, and hands the work to the database-specific
 * CommonDataProcessManager.
 */
package net.gartania.call;

import java.io.Serializable;
import java.sql.Connection;

import net.gartania.call.manager.CommonDataProcessManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.PageObjectBean;

public class CommonDataProcess  implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * 依据传入的仅含有select,from和where子句的sql查询语句,来获取数据结果分页对象
	 * @param sql 不含有order by子句的sql查询语句
	 * @param pageSize 每页记录数,为0时取12,小于0表示不分页
	 * @param pageNumber 第几页,页码从1开始,0或小于-1时取第1页
	 * @return PageObjectBean
	 */
	public static PageObjectBean getQueryResultBySql(String sql,int pageSize,int pageNumber)
	{	
		return getQueryResultBySql(sql,pageSize,pageNumber,null);
	}
	
	/**
	 * 依据传入的仅包含有select,from和where子句的sql查询语句,来获取数据结果分页对象
	 * @param sql 不含有order by子句的sql查询语句
	 * @param pageSize 每页记录数,为0时取12,小于0表示不分页
	 * @param pageNumber 第几页,页码从1开始,0或小于-1时取第1页
	 * @param conn 当conn参数指定为null时，本方法内部需要自行管理connection对象(get,close)，否则
	 * 表示由调用处管理,connection对象在本方法内部不进行close操作
	 * @return PageObjectBean
	 */
	public static PageObjectBean getQueryResultBySql(String sql,int pageSize,int pageNumber,Connection conn)
	{	
		Connection _conn=conn;
		
		// Zero becomes the default size; a negative size is kept and later skips both the count
		// query and pagination.
		if (pageSize==0) {
			pageSize=I_DbConstant.DEFAULT_PAGE_SIZE;	
		}
		// Of the non-positive page numbers, only -1 passes through unchanged; 0 or -5 become page
		// 1.
		if (pageNumber==0 || pageNumber<-1) {
			pageNumber=1;
		}
		
		try{
			if (conn==null) {
				_conn=ConnectionManager.getInstance().getConnection();
			}
			
			// 获取相关的DbManager
			CommonDataProcessManager cdpm=CommonDataProcessManager.getInstance();
			cdpm.setConnection(_conn);
			return cdpm.getQueryDataLines(sql,pageSize,pageNumber);
		}catch(Exception ex){
			// Any failure is printed and returned as null, so callers must check the result.
			ex.printStackTrace();
			return null;
		}finally{
			// Only a connection opened here is closed; one supplied by the caller stays open.
			if (conn==null) {
				// 关闭数据库联接
				ConnectionManager.close(_conn);
			}
		}
	}
}
