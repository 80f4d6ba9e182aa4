/*
 * Abstract base for copying table data between databases: a subclass for each database type reads
 * tables into SQLTable objects and writes them through prepared inserts. getInstance loads the
 * subclass by package name, transferTableData drives a source and a target instance row by row,
 * and main reads source, target and table names from a parameter file and copies each table over
 * plain JDBC connections.
 */
package net.gartania.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.Tools;

/**
 * 数据表结构定义类框架,实现不同数据库之间表结构的移植、表数据的导出导入
 */
public abstract class DataBaseTransfer extends A_DbManager{
	/**
	 * 工厂类,使用默认数据库类型
	 * @return
	 */
	public static DataBaseTransfer getInstance(){
		// A null type falls back to DEFAULT_DATABASE.
		return getInstance(null);
	}
	/**
	 * 取得实例方式工厂类
	 * @return
	 */
	public static DataBaseTransfer getInstance(String db_Type){
		DataBaseTransfer transfer = null;
		String pkName=db_Type;
		try{
			if(pkName == null){
				pkName = DEFAULT_DATABASE;
			}
			// The implementation is found by name. For example, "mysql" loads
			// net.gartania.db.mysql.DataBaseTransfer. On failure an unchecked exception is thrown.
			transfer = (DataBaseTransfer)Class.forName("net.gartania.db."+pkName+".DataBaseTransfer").newInstance();
		}catch(Exception ex){
			throw new IllegalStateException("Cannot create DataBaseTransfer for database type: "+pkName, ex);
		}
		return transfer;
	}
	/**
	 * 取得数据库表的列表
	 * @return
	 */
	public abstract String[] getDatabaseTableNames();
	/**
	 * 创建表对象,对表对象的系统字段、用户字段、约束进行填充
	 * @param tableName
	 * @return
	 */
	public abstract SQLTable createTableObjectByName(String tableName);
	/**
	 * 字段类型之间的映射
	 * @param typeName
	 * @return
	 */
	protected abstract int getFieldType(String typeName);
	/**
	 * 忽略表之间的关联关系,可以自由移植表数据,以免外键冲突
	 * @throws Exception
	 */
	public void ignoreForeignKey() throws Exception{}
	/**
	 * 将表对象当前行数据通过插入语句保存
	 * @param ps
	 * @param table
	 */
	public abstract void addTableLineData(PreparedStatement ps,SQLTable table) throws Exception;
	/**
	 * 取得表对象对应的插入语句
	 */
	public abstract PreparedStatement getInsertStatement(SQLTable table) throws Exception;
	/**
	 * 向表对象从数据库中读取数据
	 * @param rs
	 * @throws Exception
	 */
	protected abstract void setResult(SQLTable table,ResultSet rs) throws Exception;
	
	/**
	 * 处理查询时分页参数
	 * @param startPos 起始记录位置
	 * @param count 读取记录条数
	 * @return
	 */
	protected abstract String getTransferPageSQL(String sql,int startPos,int count);
	
	
	public static void transferTableData(DataBaseTransfer source,DataBaseTransfer target,String tableName) throws Exception{
		// A batchCount of -1 reads the whole table in one query; the summary text is discarded.
		transferTableData(source, target, tableName, -1);
	}
	/**
	 * 直接移植表内容
	 * @param source
	 * @param target
	 * @param tableName
	 * @param batchCount--当前表记录过大,在限制内存情况下执行导入的单次最大导入条数,小于等于0时一次性提交所有数据
	 * @throws Exception
	 */
	public static String transferTableData(DataBaseTransfer source,DataBaseTransfer target,String tableName,int batchCount) throws Exception{
		long startTime = System.currentTimeMillis();
		SQLTable table = source.createTableObjectByName(tableName);
		String sql = "select * from "+tableName;
		// Ordering by the system fields keeps row order fixed across pages; for example, system
		// fields Id and Code give "select * from T order by Id,Code".
		if(table.sysLength()>0){
			sql +=" order by ";
			for(int i=0;i<table.sysLength();i++){
				if(i>0){
					sql+=",";
				}
				sql+=table.getSysField(i).getFieldName();
			}
		}
		// Prepared once on the target for all rows and closed in the outer finally, even when
		// reading fails.
		PreparedStatement ps = target.getInsertStatement(table);
		int doCount=0;
		try{
		if(batchCount>0){
			int pointer=0;
			while(true){
				// For batchCount 1000, pointer advances 0, 1000, 2000, and so on; the loop ends at
				// the first page that returns no rows.
				String _sql = source.getTransferPageSQL(sql, pointer, batchCount);
				Statement smt = null;
				try{
					smt = source.getConnection().createStatement();
					ResultSet rs = smt.executeQuery(_sql);
					// The first row is read separately so that an empty page can end the loop.
					if(rs.next()){
						source.setResult(table, rs);
						target.addTableLineData(ps,table);
						doCount++;
						while(rs.next()){
							source.setResult(table, rs);
							target.addTableLineData(ps,table);
							doCount++;
						}
					}else{
						break;//如果没有分页数据,则跳出
					}
				}catch(Exception ex){
					throw ex;
				}finally{
					// Under JDBC rules, closing the statement also closes its result set.
					ConnectionManager.close(smt);
				}
				pointer+=batchCount;
			}
		}else{
			Statement smt = null;
			try{
				smt = source.getConnection().createStatement();
				ResultSet rs = smt.executeQuery(sql);
				while(rs.next()){
					source.setResult(table, rs);
					target.addTableLineData(ps,table);
					doCount++;
				}
			}catch(Exception ex){
				throw ex;
			}finally{
				ConnectionManager.close(smt);
			}
		}
		}finally{
			ConnectionManager.close(ps);
		}
		long totalTime = System.currentTimeMillis()-startTime;
		// Example: 125300 ms gives 125 s, shown as 2分5秒; runs of 1000 ms or less are shown in
		// milliseconds.
		long ses = totalTime/1000;
		long m = ses/60;//计算消耗时间的分钟
		long s = ses%60;//消耗时间的秒
		
		return "表["+tableName+"]导入数据记录"+doCount+"条，耗时："+(totalTime>1000?m+"分"+s+"秒":totalTime+"毫秒");
	}
	
	public static void main(String[] args){
		if(args.length == 0){
			System.out.println("参数传递传递错误");
			return;
		}
		String sourceDb = null;
		String sourceDs = null;
		
		String targetDb = null;
		String targetDs = null;
		ArrayList tableNames = new ArrayList();
		try{
			String parameters = Tools.readTextFile(args[0]);
			// Lines must end with CRLF: source type, source data source, target type, target data
			// source, then table names, with blank lines skipped. A file that uses only LF yields
			// a single line, so no table is found.
			String[] temp = parameters.split("\r\n");
			for(int i=0;i<temp.length;i++){
				switch(i){
					case 0:	sourceDb = temp[i];break;
					case 1:	sourceDs = temp[i];break;
					case 2:	targetDb = temp[i];break;
					case 3:	targetDs = temp[i];break;
					default:
						if(temp[i].equals("")){
							continue;
						}
						tableNames.add(temp[i]);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
			return;
		}
		// With no source type or no table name, nothing is done or printed.
		if(sourceDb == null || sourceDb == null || tableNames.size() ==0){
			return;
		}
		
		Connection sConn = null;
		Connection tConn = null;
		try{
			// Loads the MySQL driver class so that DriverManager can use it for the JDBC URLs
			// below.
			Class.forName("org.gjt.mm.mysql.Driver");
			// A data source line is "url,user,password"; the password may be empty.
			String[] paras0 = sourceDs.split(",", -1);
			DataBaseTransfer source = DataBaseTransfer.getInstance(sourceDb);
			sConn = DriverManager.getConnection(paras0[0],paras0[1], paras0[2]);
			source.setConnection(sConn);
			
			
			DataBaseTransfer target = DataBaseTransfer.getInstance(targetDb);
			String[] paras1 = targetDs.split(",", -1);
			tConn = DriverManager.getConnection(paras1[0],paras1[1], paras1[2]);
			target.setConnection(tConn);
			
			for(int i=0;i<tableNames.size();i++){
				String tName = (String)tableNames.get(i);
				// Tables are copied in file order at 1000 rows per page; an exception stops the
				// remaining tables and is printed.
				System.out.println(transferTableData(source, target, tName,1000));//支持大批量数据之间表的数据导入
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
