/*
 * Loads code lists, pairs of code and item name, from tables registered in assisInputRegister_sys
 * and returns them as lookups, maps or HTML option lists. The constructor fills the static
 * tableAlias registry once per configuration name, mapping config_mainAlias to a header table and
 * an item table. getCodeByAlias queries those tables and sets codeLevel, which
 * getCodeOptionsByAlias reads afterwards for indentation. Lists are cached statically in
 * cacheAlias, shared by all instances, and per instance in tempMap.
 */
package net.gartania.db;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import net.gartania.db.eo.CacheCodeObject;
import net.gartania.engine.common.Tools;
import net.sylaria.common.ConnectionManager;

/**
 * 代码工厂
 */
public class CodeFactory implements Serializable {
	//地址引用池
	private static HashMap tableAlias = new HashMap();
	//辅助别名缓存,缓存内容
	private static HashMap cacheAlias = new HashMap();
	private static final long serialVersionUID = 1L;
	/**
	 * When null, each query opens its own connection from ConnectionManager and closes it; when
	 * set, the caller owns the connection and nothing here closes it.
	 */
	protected Connection outerConn = null;
	
	/**
	 * Prefix of every tableAlias key; only initAssisAlias passes it to ConnectionManager, while
	 * the other queries use the default connection.
	 */
	private String tempConfig="configuration.xml";
	
	/**
	 * getCodeByAlias读取代码时是否出错（出错的结果不放入缓存）
	 */
	private boolean loadFailed = false;
	
	/**
	 * 默认构造函数
	 */
	public CodeFactory(){
		//初始化配置文件中配置数据库别名
		
		initAssisAlias();
	}
	
	public CodeFactory(String config){
		if(config !=null){
			tempConfig=config;
		}
		initAssisAlias();
	}
	
	/**
	 * 设置外部数据库连接
	 * 
	 * @param outerConn
	 */
	public void setConnection(Connection outerConn){
		this.outerConn = outerConn;
	}

	/**
	 * Per-instance cache keyed mainAlias_alias; empty lists are not stored, so codes that load
	 * nothing are queried again on each call.
	 */
	private HashMap tempMap = null;
	
	/**
	 * 刷新某种代码数据
	 * @param mainAlias
	 * @param alias
	 */
	public static void clearCacheByAlias(String mainAlias,String alias){
		// The key format matches getCodeByAliasFromCache; per-instance tempMap caches are not
		// affected.
		synchronized(cacheAlias){
			cacheAlias.remove(mainAlias+"."+alias);
		}
	}
	
	public static void clearAllCache(){
		synchronized(cacheAlias){
			cacheAlias.clear();
		}
	}
	/**
	 * 根据代码值获取名称
	 * @param mainAlias
	 * @param alias
	 * @param code
	 * @return
	 */
	public String getNameValueByCode(String mainAlias,String alias,String code){
		ArrayList list = null;
		if(tempMap != null){
			list = (ArrayList) tempMap.get(mainAlias+"_"+alias);
		}
		if(list == null){
			list = getCodeByAlias(mainAlias,alias);
			if(list.size() >0){
				if(tempMap == null){
					tempMap = new HashMap();
				}
				tempMap.put(mainAlias+"_"+alias,list);
			}
		}
		// Linear scan in code order: the first matching code wins, and null is returned when none
		// matches.
		if(list != null && list.size()>0){
			for(int i=0;i<list.size();i++){
				String[] temp = (String[])list.get(i);
				if(temp[0].equals(code)){
					return temp[1];
				}
			}
		}
		return null;
	}
	/**
	 * 根据别名获取系统代码项的集合,从缓存中获取
	 * @param mainAlias-配置文件别名
	 * @param alias 系统代码别名
	 */
	public static CacheCodeObject getCodeByAliasFromCache(String mainAlias,String alias) {
		String fullAlias = mainAlias+"."+alias;
		CacheCodeObject codeObj = null;
		Object o;
		synchronized(cacheAlias){
			o = cacheAlias.get(fullAlias);
		}
		// Lookup and load sit in separate synchronized blocks, so two threads that miss together
		// may both load, with the later put replacing the earlier one.
		if(o == null){//如果不存在则更新缓存
			synchronized(cacheAlias){
				// A fresh instance uses the default configuration and its own connection, whatever
				// settings the caller has.
				CodeFactory cf = new CodeFactory();
				ArrayList list = cf.getCodeByAlias(mainAlias,alias);
				if(cf.loadFailed){//读取出错时不缓存，下次重新读取
					return null;
				}
				if(list != null){
					codeObj = new CacheCodeObject();
					codeObj.setCodeObject(list);
					cacheAlias.put(fullAlias,codeObj);
				}else{
					cacheAlias.put(fullAlias,"NONE");
				}	
			}
		}else if(o instanceof CacheCodeObject){
			codeObj = (CacheCodeObject)o;
			codeObj.setNewLoad(false);
		}
		return codeObj;
	}
	/**
	 * 根据别名获取系统代码项的集合
	 * @param mainAlias
	 * @param alias
	 * @return
	 */
	public ArrayList getCodeByAlias(String mainAlias,String alias) {
		String[] paras = (String[])tableAlias.get(tempConfig+"_"+mainAlias);
		ArrayList list = new ArrayList();
		// An unregistered main alias returns an empty list without querying and without setting
		// loadFailed.
		if(paras == null){
			return list;
		}
		String tableName = paras[0];
		String itemTableName = paras[1];
		StringBuffer sqlBuf = new StringBuffer();
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conn = outerConn;
		Statement stmt = null;
		try {
			Tools.checkKeyword(alias);
			if(outerConn==null){conn = ConnectionManager.getInstance().getConnection();}//没有传入链接时
			//为方便第二个查询需要关闭当前查询的数据
			//取出代码父类id
			StringBuffer sql = new StringBuffer();
			sql.append("Select Id,ModiStatus from ")
			      .append(tableName)
			      .append(" where alias=?");
			ps = conn.prepareStatement(sql.toString());
			ps.setString(1,alias); 
			rs = ps.executeQuery();
			// An alias with no header row leaves id at -1 for the item query and keeps the
			// codeLevel from an earlier call.
			int id = -1;
			if(rs.next()){
				id = rs.getInt("Id");
				codeLevel = rs.getInt("ModiStatus");
			}
			// Closed here because rs is reassigned below; the finally block only sees the second
			// result set.
			rs.close();    
			
			stmt = conn.createStatement();
			//根据父类id读出所有子列表
			sqlBuf.append("select b.Itemname,b.Code from ")
				  .append(itemTableName)
				  .append( " b where b.Id=")
				  .append(id)
				  .append(" order by b.code");
			rs = stmt.executeQuery(sqlBuf.toString());
			while(rs.next()){
				// Each entry is {code, item name}, ordered by code; getNameValueByCode and
				// getCodeOptionsByAlias rely on this index order.
				list.add(new String[]{rs.getString("Code"),rs.getString("Itemname")});
			}
		} catch (Exception ex) {
			// Errors are printed and marked in loadFailed. The caller receives whatever rows were
			// read, possibly none.
			loadFailed = true;
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);
			ConnectionManager.close(stmt);
			if(outerConn==null){ConnectionManager.close(conn);}//自行定义创建时
		}
		return list;
	}

	/**
	 * 查询部分表的代码项,并以LinkedHashMap返回
	 * @param _alias
	 * @return
	 */
	public LinkedHashMap getCodeMapBylias(String _alias){
		// _alias is split at its first dot, so "a.b.c" gives main alias "a" and alias "b.c"; with
		// no dot, or with an unregistered main alias, null is returned.
		int pos=-1;
		if((pos = _alias.indexOf("."))==-1){
			return null;
		}
		String mainAlias = _alias.substring(0,pos);
		String alias = _alias.substring(pos+1);
		String[] paras = (String[])tableAlias.get(tempConfig+"_"+mainAlias);
		if(paras == null){
			return null;
		}
		String tableName = paras[0];
		String itemTableName = paras[1];
		StringBuffer sqlBuf = new StringBuffer();
		ResultSet rs = null;
		LinkedHashMap codes = new LinkedHashMap();
		
		// One join query does what getCodeByAlias does in two; a repeated code keeps its first
		// position but takes the last name read.
		sqlBuf.append("select b.Itemname,b.Code from ")
		.append(tableName)
		.append(" a,")
		.append(itemTableName)
		.append(" b where a.id=b.id and a.alias =?")
		.append(" order by b.code");

		Connection conn = outerConn;
		PreparedStatement ps = null;
		try{
			if(outerConn==null){conn = ConnectionManager.getInstance().getConnection();}//没有传入链接时				
			ps = conn.prepareStatement(sqlBuf.toString());
			ps.setString(1,alias);
			rs = ps.executeQuery();
			while(rs.next()){
				codes.put(rs.getString("Code"),rs.getString("Itemname"));
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);
			if(outerConn==null){ConnectionManager.close(conn);}//自行定义创建时
		}
		return codes;
	}
	
	/**
	 * 根据别名获取option列表, option的value为代码值
	 * 
	 * @param mainAlias
	 * @param alias --别名
	 * @param selectedValue --与其相等的项目置为selected
	 * @return
	 */
	public String getCodeOptionsByAlias(String mainAlias,String alias,String selectedValue) {
		return getCodeOptionsByAlias(mainAlias,alias,selectedValue,true);
	}
	/**
	 * Set from ModiStatus by getCodeByAlias; its decimal digits drive option indentation in
	 * getCodeOptionsByAlias.
	 */
	private int codeLevel=0;
	private static final String[] paddingObj = {"&nbsp;&nbsp;","&nbsp;&nbsp;&nbsp;&nbsp;"};
	/**
	 * 根据别名获取option列表,当isSaveCode为true时,option的value为代码值,否则为代码名称.显示内容均为代码名称.
	 * 
	 * @param mainAlias
	 * @param alias --别名
	 * @param selectedValue --与其相等的项目置为selected
	 * @param isSaveCode --option的value是否为代码值(如果传入参照对象为代码名称,此值为false)
	 * @return
	 */
	public  String getCodeOptionsByAlias(String mainAlias,String alias,String selectedValue, boolean isSaveCode) {
		// This call must come first because it refreshes codeLevel for the alias.
		ArrayList list = getCodeByAlias(mainAlias,alias);
		StringBuffer sb = new StringBuffer();

		int level = 0;	
		level = codeLevel;
		int[] lengthIndex = null;
		// Example: level 224 gives the running sums 2+2=4 and 4+4=8, so lengthIndex is {4, 8};
		// levels of 10 or less add no indentation.
		if(level >10){
			String t = level+"";
			lengthIndex = new int[t.length()-1];
			int curPadding = Integer.parseInt(t.substring(0,1));
			for(int i=1;i<t.length();i++){
				curPadding+=Integer.parseInt(t.substring(i,i+1));
				lengthIndex[i-1] = curPadding;
			}
		}
		for (int i = 0; i < list.size(); i++) {
			String[] temp = (String[])list.get(i);
			
			sb.append("<option value=\"");
			sb.append(isSaveCode ? temp[0] : temp[1]);
			sb.append("\"");
			
			// A null or empty selectedValue selects nothing; otherwise it is compared with the
			// code or the name, matching what the option value holds.
			if (selectedValue != null && !selectedValue.equals("")) {
				if(isSaveCode){
					if (selectedValue.equals(temp[0])) {
						sb.append(" selected");
					}
				}else{
					if (selectedValue.equals(temp[1])) {
						sb.append(" selected");
					}
				}
			}
			sb.append(">");
			if(lengthIndex!=null){
				for(int x=0;x<lengthIndex.length;x++){
					if(lengthIndex[x] == temp[0].length()){
						// A code whose length equals the x-th running sum is indented: x 0 gives
						// two &nbsp;, x 1 four, and x 2 or more 2(x+1), so six for x 2.
						sb.append(x<paddingObj.length?paddingObj[x]:paddingObj[0].repeat(x+1));
					}
				}
			}
			sb.append(temp[1]);
			sb.append("</option>");
		}
		return sb.toString();
	}

	/**
	 * 初始化代码字段别名, 将别名对应的表名和子表名存入tableAlias中
	 */
	private void initAssisAlias() {
		Statement stmt = null;
		ResultSet rs = null;
		synchronized(tableAlias){
			// The tempConfig key itself marks a loaded configuration; it is put only after the
			// query loop completes, so a failed load is retried by the next constructor.
			if(tableAlias.get(tempConfig) != null){
				return;
			}
			Connection conn = outerConn;
			try {
				if(outerConn==null){conn = ConnectionManager.getInstance().getConnection(tempConfig);}//没有传入链接时
				stmt = conn.createStatement();
				
				rs = stmt.executeQuery("select Alias,TableName,ItemTableName from assisInputRegister_sys");
				
				while (rs.next()) {
					String alias = rs.getString("Alias");
					String tableName = rs.getString("TableName");
					String itemTableName = rs.getString("ItemTableName");
					// Rows with any null column are skipped.
					if(alias!=null &&tableName!=null &&itemTableName!=null)
						tableAlias.put(tempConfig+"_"+alias, new String[]{tableName,itemTableName});
				}
				tableAlias.put(tempConfig, tempConfig);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				ConnectionManager.close(stmt);
				if(outerConn==null){ConnectionManager.close(conn);}//自行定义创建时
			}
		}
	}
}
