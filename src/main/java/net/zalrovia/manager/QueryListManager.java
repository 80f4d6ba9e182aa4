/*
 * Stores and edits query-list definitions in database tables: hierarchical list categories, the
 * lists, their fields, field hyperlinks and field expressions, plus copying between managers and
 * importing records with fixed ids. Callers get a database-specific subclass from getInstance; the
 * subclass supplies the SQL that differs between databases through the abstract get...Sql methods
 * and some whole operations. Every method runs on the connection field conn, so a manager holds
 * one connection's state, including auto-commit changes made by the batch deletes. Most methods
 * catch their own exceptions and return 0 on success and -1 on failure, or null or an empty result
 * for lookups; the ones declared with throws pass errors to the caller.
 */
package net.zalrovia.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import net.gartania.call.eo.RightMappingBean;
import net.zalrovia.eo.ListFieldExpression;
import net.zalrovia.eo.ListItem;
import net.zalrovia.eo.ListLinkItem;
import net.zalrovia.eo.QueryList;
import net.zalrovia.eo.QueryListClass;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * Abstract base for each database flavour; a concrete class must implement every abstract SQL
 * builder with placeholders in the order the methods below bind them.
 */
public abstract class QueryListManager extends A_DbManager
{		
	/**
	 * Passing null makes the overload fall back to DEFAULT_DATABASE.
	 */
	public static QueryListManager getInstance(){
		return getInstance(null);
	}

	//按数据库类型加载对应的实现类
    public static QueryListManager getInstance(String db_Type){        
        // The implementation is found by reflection: a type value T loads the class
        // net.zalrovia.manager.T.QueryListManager and creates it with its public no-argument
        // constructor. A missing class, a class that is not a QueryListManager
        // (ClassCastException), or a failing constructor is printed and null is returned, so
        // callers must check for null.
        QueryListManager tm = null;
        String pkName= db_Type;
        try{
        	if(pkName==null){
        		pkName= DEFAULT_DATABASE;
        	}        	
        	tm= (QueryListManager )Class.forName("net.zalrovia.manager."+pkName+".QueryListManager").newInstance();
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return tm;
    }
    
	/********************************************************************************
	 * 查询列表分类的管理开始
	 ********************************************************************************/
    
	protected abstract String getAddQueryListClassSql();

	//根据父分类得到新的子分类的层次号
	private  String getChildHierarchy(int id){
		// Works out the hierarchy code for a new child of category id by handing the parent's own
		// code and its current largest child code to StringTools.getHierarchy. Failures are
		// printed, not thrown, so the helper may receive null values.
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;
		String currentNode = null;
		String maxChildNode = null;
		try{
			// Ids 0 and -1 both mean the top level: only the largest first-level code is read and
			// currentNode stays null.
			if (id==-1 || id ==0){
				//得到第一层的最大子节点
				sql = getChildHierarchySql1();
				smt = conn.createStatement();
				rs = smt.executeQuery(sql);				
				if (rs.next()){
					maxChildNode = rs.getString(1);		
				}													
			}else{					
				// The subclass query must return the parent row first and its largest child
				// second; the two rs.next() calls below depend on that order.
				sql = getChildHierarchySql(id);
				smt = conn.createStatement();
				rs = smt.executeQuery(sql);	
				//得到本身节点
				if (rs.next()){						
					currentNode = rs.getString(1);
					// A parent row whose code is null raises an exception that the catch below
					// prints, leaving maxChildNode null as well.
					if (currentNode == null){
						throw new Exception("该查询列表分类已经不存在");				
					}
					
				}
				
				//得到本身节点最大的子节点
				if (rs.next()){					
					maxChildNode = rs.getString(1);	
				}								
				
			}			
			
		}catch(Exception ex){			
			ex.printStackTrace();						
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);											
		}
		
		// With no rows at all both arguments are null; the result is whatever
		// StringTools.getHierarchy gives for that case.
		return StringTools.getHierarchy(currentNode,maxChildNode);
	}
	
	//获取父分类节点和其最大的子节点值
	protected abstract String getChildHierarchySql(int id);
	
	//获取下一个第一层分类的层次号
	protected abstract String getChildHierarchySql1();
	

	/**
	根据模板id获得对应查询列表的id和classId
	*/
	public String[]  getClassIdAndListId(int temp_Id){
		// Joins the template to its list to return { list id, category id } as strings. temp_Id is
		// an int, so only a number is concatenated into the SQL. If the template is missing or the
		// query fails, both entries stay null.
		Statement stmt = null;
		ResultSet rs = null;
		String sql = "select a.Id, a.Class_Id from QueryListDefine_sys a, ListTemplate_sys b where b.Temp_Id="+temp_Id+" and a.id=b.ListId";
		String[] param = new String[2];
		try{
			stmt = conn.createStatement();
			rs= stmt.executeQuery(sql);
			if (rs.next()) {
				param[0] = rs.getInt("Id") + "";
				param[1] = rs.getInt("Class_Id") +"";
			}				
		
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);								
		}		
		return param;
	}	
	
	//返回的是一个TreeMap对象
	public TreeMap getAllQueryListClass(){
		Statement stmt = null;
		ResultSet rs = null;
		// Keys are category ids turned into strings, so the TreeMap sorts them as text: "10" comes
		// before "9".
		TreeMap classMap = new TreeMap();	
		String sql = "select * from QueryListClassDefine_sys";
		QueryListClass tc = null;					
		try {						
				stmt = conn.createStatement();						
				rs= stmt.executeQuery(sql);									
				while (rs.next()) {
					tc = getQueryListClassFromResultSet(rs);
					//				 key-->id  value-->QueryListClassObject
					if (!classMap.containsKey(tc.getHierarchy())) {
						classMap.put(tc.getId() + "", tc);
					}
				}													
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);								
		}
				
		return classMap;
	}
	

	/**
	 * Returns null when no category has this id or the query fails.
	 */
	public QueryListClass getQueryListClassByKey(int id) {
		Statement stmt = null;
		ResultSet rs = null;
		QueryListClass tc = null;
		String sql = "select * from QueryListClassDefine_sys where id="
				+ id;
		
		try {
			stmt = conn.createStatement();
			rs= stmt.executeQuery(sql);			
			if (rs.next()) {				
				tc = getQueryListClassFromResultSet(rs);				
			}													
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);								
		}
		
		return tc;
	}
	

	public int addQueryListClass(QueryListClass tc) {
		// Computes the new category's hierarchy from its parent before inserting, and writes it
		// back into the caller's object tc. A null tc gives -1.
		PreparedStatement ps = null;
		String hierarchy = null;
		int stateCode = 0;
		try {
			if (tc != null) {
				hierarchy= getChildHierarchy(tc.getParentId());
				// A null hierarchy returns 0 without inserting anything.
				if(hierarchy==null){
					return stateCode;							
				}
				tc.setHierarchy(hierarchy);
				// The SQL from getAddQueryListClassSql must take parent id, name and hierarchy, in
				// that order.
				ps= conn.prepareStatement(getAddQueryListClassSql());
				ps.setInt(1,tc.getParentId());
				ps.setString(2, StringTools.ifNull(tc.getName()));
				ps.setString(3, StringTools.ifNull(tc.getHierarchy()));
				ps.execute();				
							
			}else{
				stateCode= -1;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			stateCode= -1;
		}finally{		
			ConnectionManager.close(ps);
		}
		return stateCode;
	}
	
	public int getQueryListCountByClass(String id){
		// Counts lists in one category. The id string is parsed with Integer.parseInt, so a
		// non-numeric id is printed and reported as 0, the same as an empty category.
		int count = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			String sql = "select count(*) as count from QueryListDefine_sys where Class_Id=?";
			ps = conn.prepareStatement(sql);
			ps.setInt(1,Integer.parseInt(id));		
			rs= ps.executeQuery();
			if(rs.next()){
				count= rs.getInt("count");
			}
		} catch (Exception ex) {
			ex.printStackTrace();;
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);
		}				
		return count;
	}	

	/*
	 * 删除队列分类,同时删除其下的队列,删除队列失败时返回-1
	 */
	public int deleteQueryListClass(String id) {
		// Deletes a category together with its lists. The lists go first, through deleteQueryList,
		// and the category row is deleted only when that returns 0; if it returns -1 the category
		// is kept and -1 is returned.
		int stateCode = 0;
		Statement smt = null;		
		try {
			// checkKeyword runs before id is put into the in (...) clause.
			checkKeyword(id);
			String ids = this.getListIdByClassId(id);
			smt = conn.createStatement();
			// An empty id string means the category holds no lists (or the lookup failed), so the
			// category row is deleted directly.
			if(ids != null && !"".equals(ids)){
				if(deleteQueryList(ids)==0){
					smt.execute("delete from QueryListClassDefine_sys where id in ("
							+ id + ")");
				}else{
					stateCode = -1;
				}
			}else {
				smt.execute("delete from QueryListClassDefine_sys where id in ("
						+ id + ")");					
			}
		} catch (Exception ex) {
			stateCode = -1;
			ex.printStackTrace();			
		}finally {
			ConnectionManager.close(smt);			
		}
				
		return stateCode;
	}

	/**
	 * 根据队列分类id得到其下面的list id
	 * 
	 * @param classId
	 * @return
	 */
	private String getListIdByClassId(String classId) {
		// Joins the list ids of one category into a comma string for an in (...) clause: ids 3, 7
		// and 9 give "3,7,9". Returns "" when there are none or the query fails.
		String listId = "";		
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = "select Id from QueryListDefine_sys where Class_Id=?";
			ps = conn.prepareStatement(sql);
			ps.setInt(1, Integer.parseInt(classId));
			rs = ps.executeQuery();			
			while (rs.next()) {				
				if ("".equals(listId)) {					
					listId = rs.getInt("Id") + "";					
				} else {
					listId = listId + "," + rs.getInt("Id");					
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);				
			ConnectionManager.close(ps);
		}
		return listId;
	}
	
	public int updateQueryListClass(QueryListClass aQueryListClass) {
		String sql = "update QueryListClassDefine_sys set parentid=?,name=?,hierarchy=? where id=?";
		PreparedStatement ps = null;
		Statement stmt = null;
		int stateCode = 0;
		// 保存以前的hierarchy值
		String oldHierarchy = aQueryListClass.getHierarchy();
		
		try {
			/*
			 * 当修改了其父节点时,必须重新生成hierarchy字段的值
			 */
			String flag= isOldParent(aQueryListClass.getParentId(), oldHierarchy);
			if (!"0".equals(flag)){
				aQueryListClass.setHierarchy(flag);
				//修改父节点下所有子节点的hierarchy字段值
				int len= oldHierarchy.length();	
				
				// The subclass SQL rewrites the codes of the category's descendants from the old
				// code and its length, for example length 6 when the old code has six characters.
				String sqlo= getUpdateQueryListClassSql(""+len, oldHierarchy);
									
				stmt = conn.createStatement();

				stmt.execute(sqlo);
				
				//对当前分类进行重新排序
				orderOneQueryListClass(oldHierarchy, flag);

			}			
			// The row is written last, with the new code when the parent changed or with the code
			// it arrived with otherwise.
			ps = conn.prepareStatement(sql);

			ps.setInt(1, aQueryListClass.getParentId());
			ps.setString(2, aQueryListClass.getName());
			ps.setString(3, StringTools.ifNull(aQueryListClass.getHierarchy()));
			ps.setInt(4, aQueryListClass.getId());
			ps.execute();
			
						
		} catch (Exception ex) {		
			ex.printStackTrace();
			stateCode = -1;
		} finally {
			ConnectionManager.close(stmt);
			ConnectionManager.close(ps);			
			
		}
		return stateCode;
	}
	
	
	protected abstract String getUpdateQueryListClassSql(String len,String hierarchy);

	/**
	 * Tells whether a category's parent has changed by comparing the old code, minus its last
	 * three characters, with the current code of parentId. Each level therefore adds three
	 * characters: a six-character code belongs under the parent whose code is its first three
	 * characters.
	 */
	private String isOldParent(int parentId, String oldHierarchy) {
		Statement stmt = null;
		ResultSet rs = null;
		String parentHierarchy = "";
		String str = "0";
		String sql = "select hierarchy from QueryListClassDefine_sys"
				+ " where id=" + parentId;
		try {
			stmt = conn.createStatement();
			rs= stmt.executeQuery(sql);

			// Parent found but the code prefix differs: a fresh child code is made under that
			// parent.
			if (rs.next()) {
				parentHierarchy = rs.getString(1);
				if (!oldHierarchy.substring(0,
						oldHierarchy.length() - 3).equals(parentHierarchy)) {
					// 重新生成子节点的第一个最大值
					str = getChildHierarchy(parentId);
				}
			} else if (oldHierarchy.length() > 3) {
				//如果父节点不存在的情况
				str = getChildHierarchy(0);	
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			// Rethrown so updateQueryListClass's catch returns -1; an old code shorter than three
			// characters also ends here, since substring then throws.
			throw new RuntimeException(ex);
		} finally {			
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);			
		}

		return str;
	}
	
	
	protected QueryListClass getQueryListClassFromResultSet(ResultSet rs) throws Exception {		
		// Maps the lowercase columns id, parentid, name and hierarchy; the query must select all
		// four.
		QueryListClass aQueryListClass = new QueryListClass();
		aQueryListClass.setId(rs.getInt("id")); 
		aQueryListClass.setParentId(rs.getInt("parentid")); 
		aQueryListClass.setName(StringTools.ifNull(rs.getString("name")));
		aQueryListClass.setHierarchy(StringTools.ifNull(rs.getString("hierarchy")));
		
		return aQueryListClass;
	}

	//对指定的hierarchy进行重排序
	protected abstract String getOrderOneQueryListClass(String resHierarchy,String newHierarchy);
	
	/**
	 * Runs the subclass's re-ordering SQL for one category moved from resHierarchy to
	 * newHierarchy. Errors are printed, not returned.
	 */
	protected void orderOneQueryListClass(String resHierarchy,String newHierarchy) {
		Statement stmt = null;
		String sql = getOrderOneQueryListClass(resHierarchy, newHierarchy);		
		try {			
			stmt= conn.createStatement();
			stmt.execute(sql);

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(stmt);		
		}
	}	
	/********************************************************************************
	 * 查询列表分类的管理结束
	 ********************************************************************************/
	
	/********************************************************************************
	 * 查询列表管理开始
	 ********************************************************************************/

	protected abstract String getAddQueryListSql();
	
	/**
	 * Inserts one list definition; a null argument returns 0 without inserting. The SQL from
	 * getAddQueryListSql must take 11 placeholders in this order, with AttachHtml at 8 and
	 * StyleSheet at 9; those two are bound as given, while the other strings go through
	 * StringTools.ifNull.
	 */
	public int addQueryList(QueryList queryList){	
		int stateCode= 0;
		PreparedStatement ps = null;
		String sql = "";
		try {
			if (queryList != null) {
				sql= getAddQueryListSql();
				ps= conn.prepareStatement(sql);
				ps.setInt(1, queryList.getClassId());
				ps.setString(2, StringTools.ifNull(queryList.getListName()));
				ps.setInt(3, queryList.getPageSize());
				ps.setInt(4, queryList.getIsShowTitleName());		
				ps.setInt(5, queryList.getShowSequence());					
				ps.setString(6, StringTools.ifNull(queryList.getSortFields()));
				ps.setInt(7, queryList.getStyle());
				ps.setString(8, queryList.getAttachHtml());
				ps.setString(9, queryList.getStyleSheet());
				ps.setString(10, StringTools.ifNull(queryList.getMemo()));
				ps.setInt(11, queryList.getPaginationId());
				ps.execute();										
			}
		} catch (Exception ex) {
			stateCode= -1;
			ex.printStackTrace();
		}finally{		
			ConnectionManager.close(ps);
		}
		
		return stateCode;
	};
	
	//复制查询列表: ids=要复制的查询列表ID,newClassId=复制到哪个分类,isCopyItem=是否要copy查询列表字段
	public abstract int  copyQueryList(String ids,int newClassId,QueryListManager qlm,boolean isCopyItem);	
	
	//将qlm中oldListId的所有队列字段,复制给newListId
	protected int copyListItem(int oldListId,int newListId,QueryListManager qlm){
		// Reads the fields of oldListId through qlm, which may hold another connection, and
		// inserts them on this manager's connection under newListId. ListFieldId and every other
		// column are kept, so the copy keeps the source's field ids.
		int stateCode= 0;		
		PreparedStatement ps = null;
		String sql = "";
		ListItem[] listItems = null;
		try {
			//在qlm中的查询列表的字段
			listItems = qlm.searchOneQueryListFields(""+oldListId);
			// A list with no fields gives null from searchOneQueryListFields, so nothing is
			// inserted and 0 is returned.
			if(listItems!=null && listItems.length>0){
				sql= "Insert into ListItemDefine_sys(List_Id "+
			      ",ListFieldId,Field_Id,FieldAlias,ColumnWidth,ListItemName,FormControl"+				
				  ",NoWrap,ShowZeroValue,Url,LinkTarget,RoleId"+
				  ",LinkRoleId,StatMethod,DisplayOrder) values(?,?,?,?,?,?,?"+
				  ",?,?,?,?,?"+
				  ",?,?,?)"; 				
				ps = conn.prepareStatement(sql);
				// One insert per field with no transaction here: if a row fails, rows already
				// inserted stay and -1 is returned.
				for(int i=0; i<listItems.length; i++){
					ps.setInt(1,newListId);
					ps.setInt(2,listItems[i].getListFieldId());
					ps.setInt(3,listItems[i].getFieldId());
					ps.setString(4,StringTools.ifNull(listItems[i].getFieldAlias()));
					ps.setString(5,StringTools.ifNull(listItems[i].getColumnWidth()));
					ps.setString(6,StringTools.ifNull(listItems[i].getListItemName()));
					ps.setInt(7,listItems[i].getFormControl());
					ps.setInt(8,listItems[i].getNoWrap());
					ps.setInt(9,listItems[i].getShowZeroValue());
					ps.setString(10,StringTools.ifNull(listItems[i].getUrl()));
					ps.setString(11,StringTools.ifNull(listItems[i].getLinkTarget()));
					ps.setString(12,StringTools.ifNull(listItems[i].getRoleId()));
					ps.setString(13,StringTools.ifNull(listItems[i].getLinkRoleId()));
					ps.setInt(14,listItems[i].getStatMethod());
					ps.setInt(15,listItems[i].getDisplayOrder());		
					ps.execute();
				}			
	
			}
		} catch (Exception ex) {					
			stateCode= -1;
			ex.printStackTrace();
		}finally{				
			ConnectionManager.close(ps);
		}		
		return stateCode;
	}
	
	//将qlm中oldListId的所有队列超级连接,复制给newListId
	protected int copyListLinkItem(int oldListId,int newListId,QueryListManager qlm)throws Exception {
		// Copies the link rows of oldListId from qlm to newListId, keeping ListFieldId and LinkId.
		// The lookup runs before the try and any SQL error propagates, so a normal return always
		// gives 0.
		int stateCode= 0;		
		PreparedStatement ps = null;
		String sql = "";
		ListLinkItem[] listLinkItem =qlm.getListLinkItemsByList(oldListId);
		try{
		if(listLinkItem!=null && listLinkItem.length>0){
			sql  = "insert into ListLinkItem_sys(List_Id,ListFieldId,LinkId"+
	         	",Field_Id,FieldAlias,ListParamName,ParaType"+
			 	") values(?,?,?,?,?,?,?)";
	        ps = conn.prepareStatement(sql);
	          
			for(int i = 0; i < listLinkItem.length;i++){
				ps.setInt(1,newListId);
				ps.setInt(2,listLinkItem[i].getListFieldId());
				ps.setInt(3,listLinkItem[i].getLinkId());	
				ps.setInt(4,listLinkItem[i].getFieldId());
				ps.setString(5,StringTools.ifNull(listLinkItem[i].getFieldAlias()));
				ps.setString(6,StringTools.ifNull(listLinkItem[i].getListParamName()));
				ps.setInt(7,listLinkItem[i].getParaType());
				ps.execute();
			}	
		}
		}finally{
			ConnectionManager.close(ps);
		}
		
		return stateCode;
	}	   
	
	//将qlm中List_Id=oldListId的所有队列字段表达式,复制给newListId
	protected int copyListFieldExpression(int oldListId,int newListId,QueryListManager qlm)throws Exception{
	   // Copies the expressions of oldListId from qlm under newListId, keyed by ListFieldId.
	   // Errors propagate to the caller; a normal return always gives 0.
	   int stateCode= 0;		
	   PreparedStatement ps = null;
	   String sql = "";
	   Map maps= qlm.getListFieldExpression(oldListId);	  
	   if(maps.size()>0){
			sql= "Insert into ListItemExpression_sys(List_Id,ListFieldId,Expression) values(?,?,?)";
			ps = conn.prepareStatement(sql);
			Set keys= maps.keySet();
			Object[] fieldIds= keys.toArray();

			for(int i=0; i<fieldIds.length; i++){
				ps.setInt(1,newListId);
				// The keys are the Integer objects put in by getListFieldExpression(int), so this
				// cast and unboxing line up with that map.
				ps.setInt(2,(Integer)fieldIds[i]);
				ps.setString(3,(String)maps.get(fieldIds[i]));
				ps.execute();
			}
	   }
	   ConnectionManager.close(ps);
       return stateCode;	   
	}

	protected abstract String getMaxQueryListIdSql();	
	
	/*
	 * 取得最大的查询列表的值
	 * @return
	 */
	protected int getMaxQueryListId(){
		// Returns the Id column of the first row from getMaxQueryListIdSql, or -1 when there is no
		// row or the query fails; the subclass SQL must name its column Id.
		Statement smt = null;
		ResultSet rs = null;
		int idValue= -1;
		try{		
			smt = conn.createStatement();
			rs = smt.executeQuery(getMaxQueryListIdSql());		
			if(rs.next()){
				idValue= rs.getInt("Id");
			}
		}catch(Exception ex){
			ex.printStackTrace();			
		}finally{
			ConnectionManager.close(smt);
		}
		
		return idValue;
	}
	

	/**
	 * Updates a list definition by id; a null argument returns 0. Here StyleSheet is at 8 and
	 * AttachHtml at 9, the reverse of the add SQL, and both pass through StringTools.ifNull.
	 */
	public int updateQueryList(QueryList queryList){
		int stateCode= 0;
		PreparedStatement ps = null;
		String sql = "update QueryListDefine_sys set Class_Id=?,ListName=?,PageSize=?,IsShowTitleName=?,IsShowSequence=?,"+
				"SortFields=?,Style=?,StyleSheet=?,AttachHtml=?,Memo=?,PaginationId=? where id=?";
		
		try {
			if (queryList != null) {										
				ps = conn.prepareStatement(sql);
				ps.setInt(1, queryList.getClassId());
				ps.setString(2, StringTools.ifNull(queryList.getListName()));
				ps.setInt(3, queryList.getPageSize());
				ps.setInt(4, queryList.getIsShowTitleName());	
				ps.setInt(5, queryList.getShowSequence());	
				ps.setString(6, StringTools.ifNull(queryList.getSortFields()));
				ps.setInt(7, queryList.getStyle());
				ps.setString(8, StringTools.ifNull(queryList.getStyleSheet()));
				ps.setString(9, StringTools.ifNull(queryList.getAttachHtml()));					
				ps.setString(10, StringTools.ifNull(queryList.getMemo()));
				ps.setInt(11, queryList.getPaginationId());
				ps.setInt(12, queryList.getId());
				ps.execute();				
			
			}
		} catch (Exception ex) {
			stateCode= -1;			
			ex.printStackTrace();
		}finally{				
			ConnectionManager.close(ps);
		}
		return stateCode;
	}	
	
	/**
	 * Deletes one or more lists, given as a comma id string such as "5,8", with their fields,
	 * links, template links and expressions in one batch.
	 */
	public int deleteQueryList(String id)throws Exception{
		int stateCode= 0;		
		checkKeyword(id);
		String listSql = "delete from QueryListDefine_sys where id in ("+id+")";
		String fieldSql = "delete from ListItemDefine_sys where List_Id in ("+id+")";
		String linkSql= "delete from ListLinkItem_sys where List_Id in ("+id+")";
			
		//也要将有关此类的模板和其模板的关系删除
		String tempSql = "delete from ListTemplate_sys where ListId in ("+id+")";
		
		//删除字段表达	式
		String expSql= "delete from ListItemExpression_sys where List_Id in ("+id+")";
		
		Statement stmt = null;			
		
		// Transaction handling depends on the caller: with auto-commit on, this method turns it
		// off, commits and turns it back on; with auto-commit already off, the batch joins the
		// caller's transaction and is not committed here.
		boolean isNeedSetCommitFalse= conn.getAutoCommit();
		try {
			if(isNeedSetCommitFalse){
				conn.setAutoCommit(false);
			}	
			stmt = conn.createStatement();
			// Batch order is link rows, field rows, the list rows, template links, then
			// expressions.
			stmt.addBatch(linkSql);
			stmt.addBatch(fieldSql);
			stmt.addBatch(listSql);
			stmt.addBatch(tempSql);
			stmt.addBatch(expSql);
		
			//Delete right mapping defines about item
			boolean isMappingRight= Tools.isEnableItemRightBind();
			// When item right binding is enabled, one extra delete per list id removes its mapping
			// rows of the two list-field mapping types; "5,8" adds two statements.
			if(isMappingRight){
			   String[] temp= id.split(",");
			   for(int i=0; i< temp.length; i++){
			   		String mappingRightSql="Delete from RightMappingDefine_sys where MappingKey='"+
			   		        temp[i]+"' and (MappingType="+RightMappingBean.MAPPINGTYPE_LISTFIELD_LINK+
			   		        " or MappingType="+RightMappingBean.MAPPINGTYPE_LISTFIELD_VIEW+")";	                           
					stmt.addBatch(mappingRightSql);
				}
			}	
			
			stmt.executeBatch();
			if(isNeedSetCommitFalse){
				conn.commit();
			}
			
		} catch (Exception ex) {
			// Any failure rolls back, even a transaction the caller opened, and returns -1.
			if(conn!=null){
		    	conn.rollback();
			}
			stateCode= -1;
			ex.printStackTrace();
		}finally{	
			if(isNeedSetCommitFalse){
				conn.setAutoCommit(true);
			}
			ConnectionManager.close(stmt);
		}
		
		return stateCode;		
	}
	
	
	/**
	 * Returns null when no list has this id or the query fails.
	 */
	public QueryList getQueryListByKey(int id){
		String sql = "select * from QueryListDefine_sys where id="+id;
		Statement stmt = null;
		ResultSet rs = null;	
		QueryList querylist= null;
		try {

			stmt = conn.createStatement();
			rs= stmt.executeQuery(sql);
			if(rs.next()){				
				querylist= getQueryListFromResultSet(rs);
			}			
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(stmt);
			ConnectionManager.close(rs);
		}
		return querylist;
	}
	
	/**
	 * Loads the lists named in a comma id string. Returns null when none match; checkKeyword and
	 * SQL errors propagate.
	 */
	public QueryList[] getQueryListByIds(String id)throws Exception{
		Statement stmt = null;
		ResultSet rs = null;	
		QueryList[] queryLists= null;	
		ArrayList list= new ArrayList();
		checkKeyword(id);
		String sql = "select * from QueryListDefine_sys where id in("+id+")";
		stmt = conn.createStatement();
		rs= stmt.executeQuery(sql);
		while(rs.next()){				
			QueryList queryList= getQueryListFromResultSet(rs);
			list.add(queryList);
		}
		if(list.size()>0){
			queryLists= new QueryList[list.size()];
			queryLists= (QueryList[])list.toArray(queryLists);
		}
		ConnectionManager.close(stmt);
		return queryLists;
	}		
	
	/**
	 * 得到某一类型下的所有队列的定义
	 * @param classId
	 */
	public QueryList[] searchOneClassQueryList(int classId){
		// Returns every list of one category, or null when the category has none or the query
		// fails.
		QueryList[] qls = null;
		ResultSet rs = null;
		Statement stmt = null;
		Vector vec = new Vector();
		String sql="select * from QueryListDefine_sys where Class_Id="+classId;
		try {
			stmt = conn.createStatement();						
			rs= stmt.executeQuery(sql);	
			while (rs.next()) {
				vec.add(getQueryListFromResultSet(rs));				
			}
			if(vec.size()>0){
				qls= new QueryList[vec.size()];
				qls= (QueryList[])vec.toArray(qls);
			}			
		}catch(Exception ex){
			ex.printStackTrace();		
		}finally{
			ConnectionManager.close(stmt);
			ConnectionManager.close(rs);
		}		
		return qls;
	}
	
	/**
	 * Subclasses map a QueryListDefine_sys row to a QueryList; getQueryListByKey,
	 * getQueryListByIds and searchOneClassQueryList share it.
	 */
	protected abstract QueryList getQueryListFromResultSet(ResultSet rs) throws Exception;

	/********************************************************************************
	 * 查询列表管理结束
	 ********************************************************************************/

	/********************************************************************************
	 * 查询列表字段管理开始
	 ********************************************************************************/
	protected abstract String getAddListItemSql(String listId);		
	/**
	 * Inserts one list field with 13 placeholders; ListFieldId and ColumnWidth are not bound, so
	 * any value they get comes from the SQL that getAddListItemSql builds from the list id. A null
	 * argument returns 0.
	 */
	public int addListItem(ListItem listItem){
		int stateCode= 0;		
		PreparedStatement ps = null;
		String sql = "";
		try {
			if (listItem != null) {
				sql= getAddListItemSql(""+listItem.getListId());
				ps= conn.prepareStatement(sql);
				ps.setInt(1,listItem.getListId());
				ps.setInt( 2, listItem.getFieldId());
				ps.setString(3, StringTools.ifNull(listItem.getFieldAlias()));
				ps.setString(4, StringTools.ifNull(listItem.getListItemName()));	
				ps.setInt(5,listItem.getFormControl());						
				ps.setInt(6, listItem.getNoWrap());	
				ps.setInt(7, listItem.getShowZeroValue());	
				ps.setString(8, StringTools.ifNull(listItem.getUrl()));
				ps.setString(9, StringTools.ifNull(listItem.getLinkTarget()));					
				ps.setString(10, StringTools.ifNull(listItem.getRoleId()));									
				ps.setString(11, StringTools.ifNull(listItem.getLinkRoleId()));
				ps.setInt(12, listItem.getStatMethod());	
				ps.setInt(13, listItem.getDisplayOrder());				
				ps.execute();				
			}
		} catch (Exception ex) {
			stateCode= -1;
			ex.printStackTrace();
		}finally{		
			ConnectionManager.close(ps);
		}
		
		return stateCode;
	};	
	
	/*
	 * 更新一个查询列表字段
	 */
	public int updateListItem(ListItem listItem) {		
		// Updates one field found by List_Id and ListFieldId; ColumnWidth is left untouched here
		// and is set by saveListFieldColumnWidth.
		int stateCode = 0;
		PreparedStatement ps = null;	
		String sql = "update ListItemDefine_sys set Field_Id=?,FieldAlias=?,"+
		"ListItemName=?,FormControl=?,NoWrap=?,ShowZeroValue=?,Url=?,LinkTarget=?,"+		
		"RoleId=?,LinkRoleId=?,StatMethod=?,DisplayOrder=? "+
			"where List_Id=? and ListFieldId=?"; 
		try {
			if (listItem != null) {
				ps = conn.prepareStatement(sql);
				ps.setInt(1, listItem.getFieldId());
				ps.setString(2, StringTools.ifNull(listItem.getFieldAlias()));					
				ps.setString(3, StringTools.ifNull(listItem.getListItemName()));	
				ps.setInt(4, listItem.getFormControl());
				ps.setInt(5, listItem.getNoWrap());	
				ps.setInt(6, listItem.getShowZeroValue());	
				ps.setString(7, StringTools.ifNull(listItem.getUrl()));
				ps.setString(8, StringTools.ifNull(listItem.getLinkTarget()));
				// Unlike the other strings, RoleId and LinkRoleId are bound as given, so a null
				// role is stored as null.
				ps.setString(9, listItem.getRoleId());
				ps.setString(10, listItem.getLinkRoleId());
				ps.setInt(11, listItem.getStatMethod());	
				ps.setInt(12, listItem.getDisplayOrder());
				ps.setInt(13,listItem.getListId());
				ps.setInt(14,listItem.getListFieldId());	
							
				ps.execute();				
			}
		} catch (Exception ex) {
			stateCode= -1;
			ex.printStackTrace();
		}finally{		
			ConnectionManager.close(ps);
		}
		
		return stateCode;
	}
	
	/**
	 * 删除一组查询项
	 * 
	 * @param listId
	 * @param ListFieldId
	 */
	public int deleteListItem(String listId,String ListFieldId)throws Exception{
		// Deletes the fields whose ids are in the comma string ListFieldId, such as "2,4", from
		// one list, together with their links and expressions.
		int stateCode= 0;
		String fieldSql = "delete from ListItemDefine_sys where List_Id="+listId+" and ListFieldId in ("+ListFieldId+")";
		String linkSql= "delete from ListLinkItem_sys where List_Id="+listId+" and ListFieldId in ("+ListFieldId+")";
		String expSql= "delete from ListItemExpression_sys where List_Id="+listId+" and ListFieldId in ("+ListFieldId+")";
		Statement stmt = null;
		try {
			// The SQL strings above are only built, not run, until both checks pass.
			checkKeyword(listId);
			checkKeyword(ListFieldId);
		    // Auto-commit is turned off here and back on in finally whatever it was before, so
		    // this method always commits its own batch.
		    conn.setAutoCommit(false);		
			stmt = conn.createStatement();
			stmt.addBatch(linkSql);
			stmt.addBatch(fieldSql);
			stmt.addBatch(expSql);
			
			//Delete right mapping defines about item
			boolean isMappingRight= Tools.isEnableItemRightBind();
			
			if(isMappingRight){
			   String[] temp= ListFieldId.split(",");
			   for(int i=0; i< temp.length; i++){
			   		// Mapping rows are matched on the list id as MappingKey and each field id as
			   		// MappingKey1; "2,4" adds two deletes.
			   		String mappingRightSql="Delete from RightMappingDefine_sys where MappingKey='"+listId+"'"+
			   		                       " and MappingKey1='"+temp[i]+"'";
					stmt.addBatch(mappingRightSql);
				}
			}				
			
			stmt.executeBatch();
			conn.commit();
		
		} catch (Exception ex) {			
			if(conn!=null){
		    	conn.rollback();
			}
			stateCode= -1;
			ex.printStackTrace();
		}finally{
			conn.setAutoCommit(true);
			ConnectionManager.close(stmt);
		}
		return stateCode;
	}		
	
	/*
	 * 根据主键值得到一个查询列表字段
	 * @param listId
	 * @param listFieldId
	 * @return
	 */
	 
	public ListItem getListItemByKey(String listId,String listFieldId){
        // Reads one field by its two keys with type 0, so only the columns of ListItemDefine_sys
        // are needed. Non-numeric keys or a missing row give null.
        PreparedStatement ps = null;
        ResultSet rs = null;
        ListItem listItem= null;
        try{
	       	String sql = "select * from ListItemDefine_sys"+
			" where List_Id=? and ListFieldId=?";
			ps = conn.prepareStatement(sql);
			ps.setInt(1, Integer.parseInt(listId));
			ps.setInt(2, Integer.parseInt(listFieldId));
			rs=ps.executeQuery();
			if(rs.next()){
			  listItem = getListItemFromResultSet(rs,0);		
			}
        }catch(Exception ex){
      	  	ex.printStackTrace();      	  
        }finally{	
        	ConnectionManager.close(ps);          			   			   		  		
			ConnectionManager.close(rs);            	          
        } 
        return listItem;
	}
		
	/**
	 * 根据查询列表ID得到其下面的查询Item信息
	 * 
	 * @param listId
	 * @throws Exception
	 */
	
	public ListItem[] searchOneQueryListFields(String listId) throws Exception {
		// Loads all fields of a list with type 1, so the SQL from getListItemSql must also select
		// the joined columns RealFieldId, FieldName, FieldType, IsSystemField, CodeItem and
		// IsMayNull. Returns null when the list has no fields; errors propagate.
		checkKeyword(listId);
		ListItem[] lis = null;
		ResultSet rs = null;
		Statement stmt = null;
		Vector vec= new Vector();
		
		String sql = getListItemSql(listId);
				
		stmt = conn.createStatement();
		rs = stmt.executeQuery(sql);		
		while (rs.next()) {
			vec.add(getListItemFromResultSet(rs,1));
		}
		if(vec.size()>0){
			lis = new ListItem[vec.size()];
			lis= (ListItem [])vec.toArray(lis);
		}
		
		ConnectionManager.close(stmt);
		return lis;
	}
	
	protected abstract String getListItemSql(String listId);

	/**
	 * 重排序队列字段顺序  
	 * @param listId
	 * @param listFieldId
	 * @return
	 */
	public int sortListItem(String listId,String[] listFieldId){
		// Sets DisplayOrder from the array order, starting at 1: listId "6" with {"12","7"} gives
		// field 12 order 1 and field 7 order 2. A null or empty listId or a null array does
		// nothing and returns 0.
		String sql="";
		Statement stmt=null;
        int stateCode=0;
		try{
			if(listId!=null && listFieldId!=null && !"".equals(listId)){
				checkKeyword(listId);
				stmt=conn.createStatement();			
				for(int i=0;i<listFieldId.length;i++){
					// Each field id is checked before it goes into the concatenated update.
					checkKeyword(listFieldId[i]);
					sql="update listitemdefine_sys set DisplayOrder="+(i+1)+" where List_Id="+listId+
					" and listFieldId="+listFieldId[i];
                    stmt.addBatch(sql);
			   }			   
			   stmt.executeBatch();
			}
		}catch(Exception ex){
            stateCode= -1;
            ex.printStackTrace();
		}finally{
			
			ConnectionManager.close(stmt);
		}
		return stateCode;
	}
	
	/**
	 * Builds a ListItem from a row. type 0 reads only the field table; type 1 also reads the
	 * joined database-field columns and flags mismatches through setErrMessage.
	 */
	private ListItem getListItemFromResultSet(ResultSet rs,int type) throws SQLException{
	    int field_Id=0,pos=0;
	    String fieldName=null;
		ListItem aListItem = new ListItem();
	    aListItem.setDisplayOrder(rs.getInt("DisplayOrder"));
		aListItem.setFieldAlias(StringTools.ifNull(rs.getString("FieldAlias")));
		aListItem.setColumnWidth(StringTools.ifNull(rs.getString("ColumnWidth")));
		aListItem.setFieldId(rs.getInt("Field_Id"));
		aListItem.setLinkTarget(StringTools.ifNull(rs.getString("LinkTarget")));
		aListItem.setListFieldId(rs.getInt("ListFieldId"));
		aListItem.setListId(rs.getInt("List_Id"));		
		aListItem.setListItemName(StringTools.ifNull(rs.getString("ListItemName")));
        aListItem.setFormControl(rs.getInt("FormControl"));       
		aListItem.setRoleId(StringTools.ifNull(rs.getString("RoleId")));
		aListItem.setLinkRoleId(StringTools.ifNull(rs.getString("LinkRoleId")));
		aListItem.setStatMethod(rs.getInt("StatMethod"));
		aListItem.setNoWrap(rs.getInt("NoWrap"));
		aListItem.setShowZeroValue(rs.getInt("ShowZeroValue"));
		aListItem.setUrl(StringTools.ifNull(rs.getString("url")));
		//如果是1的话,还需要读取对应数据库字段的信息
		if(type==1){
		   // rs.getInt returns 0 for a SQL NULL, so an unmatched join gives RealFieldId 0.
		   field_Id= rs.getInt("RealFieldId");
		   fieldName= rs.getString("FieldName");
		   aListItem.setFieldType(StringTools.ifNull(rs.getString("FieldType")));
		   if(rs.getInt("IsSystemField")==1){
		   	 aListItem.setSystemField(true);
		   }
		   aListItem.setCodeItem(StringTools.ifNull(rs.getString("CodeItem")));		   
		   //检查此队列字段对应的数据库字段是否已丢失或改名
		   
		   if(aListItem.getFieldId()!=0 && aListItem.getFieldId()!=field_Id){
		   	  // A field with Field_Id 15 whose joined RealFieldId is 0 or any other value is
		   	  // marked as having lost its database field.
		   	  aListItem.setErrMessage("该列表字段对应的数据库字段已经丢失");		   	  
		   }else if(fieldName!=null){
		   	  //对应的数据库字段名已修改
		   	  pos= aListItem.getFieldAlias().indexOf(".");		   	  
		   	  // Otherwise the alias text after the first dot is compared with the current field
		   	  // name: alias "t.name" against FieldName "title" sets the renamed-field message; an
		   	  // alias without a dot is not checked.
		   	  if(pos!=-1 && !aListItem.getFieldAlias().substring(pos+1).equals(fieldName)){
		   	  	aListItem.setErrMessage("该字段的名称已改变，须同步修改");
			  }   		   	    
		   }	
		   // IsMayNull 0 marks the field as required.
		   aListItem.setMustInput(rs.getInt("IsMayNull")==0);	   
		}                		       
		return aListItem;			
	}
	
	/**
	 * Receives the list and field ids as strings; addListLinkItem binds six placeholders and no
	 * LinkId, so any LinkId comes from this SQL.
	 */
	protected abstract String getAddListLinkItemSql(String listId,String listFieldId);	
	
	/**
	 * 增加一个查询项超级连接
	 * 
	 * @param listLinkItem
	 */

	public int addListLinkItem(ListLinkItem listLinkItem){	
		// Inserts one field link; a null argument returns 0.
		int stateCode= 0;
		PreparedStatement ps = null;
		String sql = "";
		try {
			if (listLinkItem != null) {
				sql= getAddListLinkItemSql(""+ listLinkItem.getListId(),""+listLinkItem.getListFieldId());
				ps= conn.prepareStatement(sql);
				ps.setInt(1,listLinkItem.getListId());
				ps.setInt( 2, listLinkItem.getListFieldId());
				ps.setInt(3,listLinkItem.getFieldId());
				ps.setString(4, StringTools.ifNull(listLinkItem.getFieldAlias()));
				ps.setString(5, StringTools.ifNull(listLinkItem.getListParamName()));					
				ps.setInt(6, listLinkItem.getParaType());	
				ps.execute();				
			}
		} catch (Exception ex) {
			stateCode= -1;
			ex.printStackTrace();
		}finally{		
			ConnectionManager.close(ps);
		}
		
		return stateCode;
	}	
	
	/**
	 * 修改一个查询项超级连接
	 * 
	 * @param listLinkItem
	 */
	public int updateListLinkItem(ListLinkItem listLinkItem){		
		// Updates one link found by List_Id, ListFieldId and LinkId.
		int stateCode = 0;
		PreparedStatement ps = null;	
		String sql = "update ListLinkItem_sys set Field_Id=?,FieldAlias=?,"+
		"ListParamName=?,ParaType=? where List_Id=? and ListFieldId=? and "+
		"LinkId=?"; 
		try {
			if (listLinkItem != null) {
				ps = conn.prepareStatement(sql);
				ps.setInt(1, listLinkItem.getFieldId());
				ps.setString(2, StringTools.ifNull(listLinkItem.getFieldAlias()));					
				ps.setString(3, StringTools.ifNull(listLinkItem.getListParamName()));	
				ps.setInt(4, listLinkItem.getParaType());
				ps.setInt(5,listLinkItem.getListId());
				ps.setInt(6,listLinkItem.getListFieldId());
				ps.setInt(7,listLinkItem.getLinkId());								
				ps.execute();				
			}
		} catch (Exception ex) {
			stateCode= -1;
			ex.printStackTrace();
		}finally{		
			ConnectionManager.close(ps);
		}
		
		return stateCode;
	}	
	
	/**
	 * 删除超级连接项目多项
	 * @param listId
	 * @param ListFieldId
	 * @param linkId
	 * @return
	 */
	public int deleteListLinkItem(String listId,String ListFieldId,String linkId){
		// listId and ListFieldId are single values compared with =, while linkId may be a comma
		// list, so one call removes several links of one field.
		int stateCode= 0;		
		Statement stmt = null;
		try {
			checkKeyword(listId);
			checkKeyword(ListFieldId);
			checkKeyword(linkId);
			String sql= "delete from ListLinkItem_sys where List_Id="+listId+" and ListFieldId ="+ListFieldId+
					" and LinkId in ("+linkId+")";
			stmt= conn.createStatement();
			stmt.execute(sql);
		} catch (Exception ex) {
			stateCode= -1;
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(stmt);
		}
		return stateCode;
	}
	
	/**
	 * 通过关键字得到一个超级连接
	 * @param listId
	 * @param listFieldId
	 * @param linkId
	 * @return
	 */
	public ListLinkItem getListLinkItemByKey(int listId,int listFieldId,int linkId){
		// Returns null when no link has these three keys or the query fails.
		String sql= "select * from ListLinkItem_sys where List_Id="+listId+" and ListFieldId="+listFieldId+							
	          	" and LinkId="+linkId;
		Statement stmt = null;
		ResultSet rs = null;	
		ListLinkItem listLinkItem= null;
		try {			
			stmt = conn.createStatement();
			rs= stmt.executeQuery(sql);
			if(rs.next()){				
				listLinkItem= getListLinkItemFromResultSet(rs);
			}			
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(stmt);
			ConnectionManager.close(rs);
		}
		return listLinkItem;		
	}
	
	/**
	 * Returns all links of a list, or null when there are none; errors are printed and also give
	 * null or a partial result.
	 */
	public ListLinkItem[] getListLinkItemByListId(int listId){
		String sql= "select * from ListLinkItem_sys where List_Id="+listId;
		Statement stmt = null;
		ResultSet rs = null;	
		ListLinkItem[] listLinkItems= null;
		ArrayList list= new ArrayList();
		try {			
			stmt = conn.createStatement();
			rs= stmt.executeQuery(sql);
			while(rs.next()){				
				list.add(getListLinkItemFromResultSet(rs));
			}			
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(stmt);
			ConnectionManager.close(rs);
		}	
		
		if(list.size()>0){
			listLinkItems= new ListLinkItem[list.size()];
			listLinkItems= (ListLinkItem[])list.toArray(listLinkItems);
		}
		ConnectionManager.close(stmt);
		return listLinkItems;	
	}
	
	
	
	
	/**
	 * Reads every expression of a list, including the CompileExpression column; returns null when
	 * there are none.
	 */
	public ListFieldExpression[] getListFieldExpressionByListId(int listId){
		String sql= "select * from ListItemExpression_sys where List_Id="+listId;
		Statement stmt = null;
		ResultSet rs = null;	
		ListFieldExpression[] expressions= null;
		ArrayList list= new ArrayList();
		try {			
			stmt = conn.createStatement();
			rs= stmt.executeQuery(sql);
			while(rs.next()){	
				ListFieldExpression exp= new ListFieldExpression();
				exp.setList_Id(rs.getInt("List_Id"));
				exp.setListFieldId(rs.getInt("ListFieldId"));
				exp.setExpression(rs.getString("Expression"));
				exp.setCompileExpression(rs.getString("CompileExpression"));
				list.add(exp);
			}			
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(stmt);
			ConnectionManager.close(rs);
		}	
		
		if(list.size()>0){
			expressions= new ListFieldExpression[list.size()];
			expressions= (ListFieldExpression[])list.toArray(expressions);
		}		
		return expressions;	
	}	
	
	/**
	 * 得到一个查询列表字段所有的超级链接
	 * @param listId
	 * @param listFieldId
	 * @return
	 */
	public ListLinkItem[] searchOneListLinkItems(int listId,int listFieldId){
		// Returns the links of one list field, or null when it has none.
		ListLinkItem[] lis = null;
		ResultSet rs = null;
		Statement stmt = null;
		Vector vec = new Vector();
		String sql = "select * from ListLinkItem_sys where List_Id="+listId+
					" and ListFieldId="+listFieldId;
		try {
			stmt=conn.createStatement();
			rs= stmt.executeQuery(sql);	
			while (rs.next()) {
				vec.add(getListLinkItemFromResultSet(rs));				
			}
			if(vec.size()>0){
				lis= new ListLinkItem[vec.size()];
				lis= (ListLinkItem[])vec.toArray(lis);
			}			
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(stmt);
			ConnectionManager.close(rs);
		}		
		return lis;
	}	
	
	/**
	 * 根据ListId和字段ID 得到参数值
	 * @param listId 列表ID
	 * @param listFieldId 列表的字段ID
	 * @return
	 */
	
	protected abstract String getListParameterFieldSql(String listId, String listFieldId);

	/**
	 * Returns one String[3] per row: CnFieldName, FieldAlias and the getFieldType code of
	 * FieldType as text. Both ids are checked with the engine Tools.checkKeyword, a different
	 * class from the checkKeyword used elsewhere here. Errors give the rows collected so far.
	 */
	public ArrayList getListParameterField(String listId, String listFieldId) {
		ArrayList list = new ArrayList();
		ResultSet rs=null;
		Statement stmt=null;					
		try{
			net.gartania.engine.common.Tools.checkKeyword(listId);
			net.gartania.engine.common.Tools.checkKeyword(listFieldId);
			
			String sql= getListParameterFieldSql(listId,listFieldId);
			
			stmt= conn.createStatement();
			rs= stmt.executeQuery(sql);			
			while(rs.next()){				
				list.add(new String[] {rs.getString("CnFieldName"), 
									   rs.getString("FieldAlias"),
									   getFieldType(rs.getString("FieldType"))+""});	
				
			}			
		}catch (Exception ex)
		{
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(stmt);
			ConnectionManager.close(rs);			
		}	
		
		return list;
	}
	
	/**
	 * Subclasses turn a database type name into a numeric code; getListParameterField stores it as
	 * a string.
	 */
	public abstract int getFieldType(String fieldType);
	
	/**
	 * 通过列表ID得到超级连接列表
	 * @param listId
	 * @throws Exception
	 */
	private ListLinkItem[] getListLinkItemsByList(int listId)throws Exception{
		// Same query as getListLinkItemByListId, but errors propagate; copyListLinkItem calls it
		// on the source manager so that a failed read stops the copy.
		ListLinkItem[] lis = null;
		ResultSet rs = null;
		Statement stmt = null;
		Vector vec = new Vector();
		String sql = "select * from ListLinkItem_sys where List_Id="+listId;
		try{
		stmt = conn.createStatement();
		rs= stmt.executeQuery(sql);
		while (rs.next()) {
			vec.add(getListLinkItemFromResultSet(rs));			
		}
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		if(vec.size()>0){
			lis= new ListLinkItem[vec.size()];
			lis= (ListLinkItem[])vec.toArray(lis);
		}		
		return lis;
	}
	
	/**
	 * Maps the seven ListLinkItem_sys columns that the copy and import methods also write.
	 */
	private ListLinkItem getListLinkItemFromResultSet(ResultSet rs) throws SQLException {		
		ListLinkItem aListLinkItem = new ListLinkItem();		
		aListLinkItem.setFieldAlias(StringTools.ifNull(rs.getString("FieldAlias")));
		aListLinkItem.setFieldId(rs.getInt("Field_Id"));
		aListLinkItem.setLinkId(rs.getInt("LinkId"));
		aListLinkItem.setListFieldId(rs.getInt("ListFieldId"));
		aListLinkItem.setListId(rs.getInt("List_Id"));
		aListLinkItem.setListParamName(StringTools.ifNull(rs.getString("ListParamName")));
		aListLinkItem.setParaType(rs.getInt("ParaType"));				
		return aListLinkItem;
	}

	/**
	 * 根据字段IDS和列表ID增加队列字段
	 * @param ids
	 * @param listId
	 * @throws Exception
	 */
	public void addListItemByField(String ids,String listId)throws Exception{
		// Adds list fields for the database fields in ids through the statements from
		// getListItemByFieldSql, run as one batch and committed together; a null array adds
		// nothing.
		Statement smt= null;
		try{
			checkKeyword(ids);
			checkKeyword(listId);
			
			String[] sql= getListItemByFieldSql(ids,listId);
			
			if(sql!=null){
				conn.setAutoCommit(false);			
				smt= conn.createStatement();				
				for(int i=0;i<sql.length;i++){
					smt.addBatch(sql[i]);
				}	
								
				smt.executeBatch();				
				conn.commit();
			}		
		}catch(Exception ex){
			ex.printStackTrace();
			// Rollback errors are ignored so that the original exception is the one rethrown.
			try{
				conn.rollback();
			}catch(Exception e){}
			throw ex;
		}finally{
			ConnectionManager.close(smt);			
			// Auto-commit is turned back on even if this call found it off.
			conn.setAutoCommit(true);
		}		
	}
	
	//保存队列字段宽度
	public int saveListFieldColumnWidth(String[] fIds,String[] values,int listId){
		// Saves column widths in one transaction through the ConnectionManager helpers. fIds and
		// values are parallel: values[i] is the width for field fIds[i], parsed in base 10. A
		// values array shorter than fIds throws, rolls back and returns -1.
		int state= 0;
		PreparedStatement ps = null;
		String sql= "update ListItemDefine_sys set ColumnWidth=? where List_Id="+
		            listId+" and ListFieldId=?";
		
		try{			
			ConnectionManager.setAutoCommit(conn, false);			
			ps= conn.prepareStatement(sql);
			for(int i=0; i<fIds.length; i++){				
				ps.setString(1, values[i]);
				ps.setInt(2, Integer.parseInt(fIds[i],10));
				ps.execute();
									
			}			
			ConnectionManager.commit(conn);
		}catch(Exception ex){
			state= -1;
			ex.printStackTrace();			
			ConnectionManager.rollback(conn);
		}finally{			
			ConnectionManager.setAutoCommit(conn, true);
			ConnectionManager.close(ps);
		}		
		
		return state;		
	}
	
	/**
	 * Subclasses return the insert statements for addListItemByField, or null when there is
	 * nothing to add.
	 */
	protected abstract String[] getListItemByFieldSql(String ids,String listId); 
	
	/**
	 * 得到关联的模板ID
	 * @param listId
	 * @return
	 */
	public int[] getRelateListTempId(String listId){
	    // Returns the ids of templates linked to a list, or null when there are none. A count
	    // query sizes the array first; a count of 3 gives int[3], filled in the order the second
	    // query returns rows.
	    int[] temp_Id=null;
	    ResultSet rs=null;
	    Statement stmt=null;
	    int count=0,i=0;
	    try{
	        checkKeyword(listId);
	        
			String sqlCount= "select count(Temp_Id) as Num from ListTemplate_sys " +
					"where ListId="+listId;
		    String sql= "select Temp_Id from ListTemplate_sys " +
		    		"where ListId="+listId;
		    
		    stmt= conn.createStatement();
		    //得到关联的个数
		    rs= stmt.executeQuery(sqlCount);
		    if(rs.next()){
		        count= rs.getInt("Num");
		    }
		    // The result set is closed before the same Statement runs the second query.
		    rs.close();
		    if(count>0){
		        rs=stmt.executeQuery(sql);
		        temp_Id=new int[count];
		        while(rs.next()){
		            temp_Id[i++]=rs.getInt("Temp_Id");
		        }
		    }
	    }catch(Exception ex){
	        ex.printStackTrace();
	    }finally{
	        ConnectionManager.close(stmt);
	        ConnectionManager.close(rs);
	    }
	    return temp_Id;
	}	
	
	/**
	 * Get Expression content,if null, will be empty string
	 * @param listId
	 * @param listFieldId
	 * @return
	 */
	public String getListFieldExpression(String listId,String listFieldId){
		// Returns a field's expression passed through StringTools.toHtmlElementValue, or "" when
		// there is none, an id is not numeric or the query fails.
		PreparedStatement ps= null;
		ResultSet rs=null;
	    String content=null;
	    try{
	        String sql= "Select Expression from ListItemExpression_sys " +
	        		    "where List_Id=? and ListFieldId=?";
	        ps=conn.prepareStatement(sql);
	        ps.setInt(1,Integer.parseInt(listId));
	        ps.setInt(2,Integer.parseInt(listFieldId));
	        rs=ps.executeQuery();
	        if(rs.next()){
	            content= rs.getString(1);
	        }	       
	    }catch(Exception ex){
	    	ex.printStackTrace();
	    }finally{
	        ConnectionManager.close(ps);	        
	    }	    
	    if(content==null){
	        content="";
	    }else{
	        content= StringTools.toHtmlElementValue(content);
	    }
	    
	    return content;
	}	
	
	/**
	 * Remove queryList field expression
	 * @param listId
	 * @param listFieldId
	 * @return
	 */
	public int removeListFieldEspression(String listId,String listFieldId){
	    // Deletes one field's expression; 0 also when no row matched.
	    int state=0;
	    PreparedStatement ps= null;
	    try{
	        String sql= "delete from ListItemExpression_sys where List_Id=? " +
	        		"and ListFieldId=?";
	        ps=conn.prepareStatement(sql);
	        ps.setInt(1,Integer.parseInt(listId));
	        ps.setInt(2,Integer.parseInt(listFieldId));
	        ps.execute();
	    }catch(Exception ex){
	        state=-1;
	        ex.printStackTrace();
	    }
	    ConnectionManager.close(ps);
	    return state;
	}
	
	/**
	 * Save listFieldExpression, 
	 * 目前按照是否存在,save 还是update
	 * @param listId
	 * @param listFieldId
	 * @param content
	 * @return
	 */
	public int saveListFieldEspression(String listId,String listFieldId,String content){
	    // Saves a field's expression by counting its row first and then updating it or inserting a
	    // new one.
	    int state=0;
        PreparedStatement ps=null;
        ResultSet rs= null;
        boolean isExist=false;
        try{        	
	        net.gartania.engine.common.Tools.checkKeyword(listId);
	        net.gartania.engine.common.Tools.checkKeyword(listFieldId);
	        String sql= "Select count(*) from ListItemExpression_sys where List_Id="+
	                    listId+" and ListFieldId="+listFieldId;
	        String isql="Insert into ListItemExpression_sys (" +
	        		"List_Id, ListFieldId,Expression) values(?,?,?)";
	        String usql="Update ListItemExpression_sys set Expression=? where List_Id="+
	                    listId+" and ListFieldId="+listFieldId;	    
	       
	        
	        // The count SQL has the ids concatenated in and no placeholders, so it is prepared and
	        // run without binding.
	        ps= conn.prepareStatement(sql);
	        rs= ps.executeQuery();
	        if(rs.next()){
	            if(rs.getInt(1)>0){
	                isExist=true;
	            }
	        }
        	// The first statement is closed before ps is reused for the write; finally closes only
        	// the second one.
        	ps.close();	        
	        //update or insert
	        if(isExist){
	            // The update's keys are concatenated into the SQL, so the only placeholder is the
	            // expression text.
	            ps=conn.prepareStatement(usql);	            
	            ps.setString(1,content); 	            
	        }else{
	            ps=conn.prepareStatement(isql); 	            
	            ps.setInt(1, Integer.parseInt(listId));
	            ps.setInt(2, Integer.parseInt(listFieldId));
	            ps.setString(3,content);
	        }
	        ps.execute();       
        }catch(Exception ex){
        	state=-1;
        	ex.printStackTrace();
        }finally{
        	ConnectionManager.close(ps);
        }        
        return state;
	}
		
	/************************************************************
	 * 从其他地方导入时需要注意的地方
	 ************************************************************/
	
	/**
	 * 得到一个列表所有的表达式
	 * @param list_Id
	 * @return
	 * @throws Exception
	 */
	public Map getListFieldExpression( int list_Id )throws Exception {
		// Maps Integer ListFieldId to expression text for one list; an empty map means no
		// expressions. Errors propagate; copyListFieldExpression relies on the Integer keys.
		Map m= new HashMap();
		ResultSet rs = null;
		Statement smt= null;
		try{
		smt= conn.createStatement();
		String sql= "select ListFieldId, Expression from ListItemExpression_sys where list_Id =" + list_Id;
		rs= smt.executeQuery(sql);
		while( rs.next() ){
			m.put(new Integer(rs.getInt("ListFieldId")), rs.getString("Expression") );
		}
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return m;
	}	
	
	//得到查询列表的所属类别.没有则返回-1
	public int getQueryListClassId(int list_Id){
        // Returns the list's category id, or -1 when the list does not exist or the query fails.
        int classId=-1;
	    String sql="select Class_Id from QueryListDefine_sys where Id="+list_Id;
	    Statement stmt=null;
	    ResultSet rs=null;
	    try{
	        stmt = conn.createStatement();
	        rs= stmt.executeQuery(sql);
	        if(rs.next()){
	            classId= rs.getInt("Class_Id");
	        }
	    }catch(Exception ex){
	        ex.printStackTrace();
	    }finally{
	    	ConnectionManager.close(rs);
	        ConnectionManager.close(stmt);	        
	    }
	    return classId;
	}
	
	//得到导入的查询列表在本地对应的ID,没有则为null
	public String[][] getImportQueryListIdRelation(String ids)throws Exception{
	        // Maps each id of a comma string to the local list whose ImportSource equals
	        // getImportSource of that id, in a single UNION query.
	        checkKeyword(ids);
	        String[] temp= ids.split(",");
		    StringBuffer sqlBuf=new StringBuffer();
		    String[][] result=new String[temp.length][2];
		    Statement stmt=null;
		    ResultSet rs=null;
		    int x=0;
		    
		    for(int i=0; i<temp.length; i++){
		        if(i>0){
		        	sqlBuf.append(" union ");
		        }
		        // Ids "4,9" give "Select Id,'4' as Oid ... union Select Id,'9' as Oid ...", so
		        // each row carries the id it was matched for.
		        sqlBuf.append("Select Id,'").append(temp[i]).
		               append("' as Oid from QueryListDefine_sys where ImportSource='").
		               append(getImportSource(temp[i])).append("'");
		    }
		    stmt= conn.createStatement();
		    rs= stmt.executeQuery(sqlBuf.toString());
		    // Rows fill the result from the top as pairs { id asked for, local id }; ids with no
		    // local list leave null pairs at the end, in the order the database returns rows.
		    while(rs.next()){
		        result[x][0]=rs.getString("Oid");
		        result[x++][1]=rs.getInt("Id")+"";
		    }
		    ConnectionManager.close(stmt);
		    return result;
	}
	
	/**
	 * 导入列表分类
	 * @param qClass
	 * @param type 0--add; 1--update
	 * @return 1 表示类型不对
	 */
	public int importQueryListClass(QueryListClass qClass,int type){
	    // Writes a category with its own id: type 0 inserts, type 1 updates, and any other type
	    // returns 1 without touching the database.
	    PreparedStatement ps = null;		
		int stateCode = 0;
		try{
		    String sql=null;
		    if(type==0){
		  	    //add fields contain Id 
		        sql="Insert into QueryListClassDefine_sys(ParentId,Name,Hierarchy,Id) values(?,?,?,?)";		    		    	    	
		    }else if(type==1){
		        sql="Update QueryListClassDefine_sys set ParentId=?,Name=?,Hierarchy=? where Id=?";
		    }else{
		        return 1;
		    }
		    
			// Both statements take ParentId, Name, Hierarchy and Id in that order, so one set of
			// bindings serves either.
			ps= conn.prepareStatement(sql);
			ps.setInt(1,qClass.getParentId());
			ps.setString(2, StringTools.ifNull(qClass.getName()));
			ps.setString(3, StringTools.ifNull(qClass.getHierarchy()));			
			ps.setInt(4,qClass.getId());
		    ps.execute();											
		}catch(Exception ex){
		    ex.printStackTrace();
			stateCode=-1;
		}finally{				
			ConnectionManager.close(ps);
		}
		return stateCode;	    
	}
	
	public void importQueryList(QueryList list){
	    // Checks whether a list with this id already exists and lets the subclass's
	    // doImportQueryList update it (true) or insert it (false). Only SQLException is caught.
	    String sql="Select count(*) from QueryListDefine_sys where Id="+list.getId();
	    Statement stmt=null;
	    
	    try{
		    stmt=conn.createStatement();
		    ResultSet rs=stmt.executeQuery(sql);
		    if(rs.next() && rs.getInt(1)>0 ){
		        doImportQueryList(list, true);
		    }else{
		       doImportQueryList(list,false);
		    }
	    }catch(SQLException ex){
	        ex.printStackTrace();
	    }finally{
	        ConnectionManager.close(stmt);
	    }
	}
	
	public abstract void doImportQueryList(QueryList list, boolean isUpdate);
	
	/**
	 * 得到已经存在的ListFieldsID
	 * @param list_Id
	 * @return
	 */
	public HashMap getExistListFieldIds(int list_Id){
	    // Returns the field ids of a list as a map with each id string as both key and value;
	    // deleteListItems deletes every key of such a map.
	    String sql="Select ListFieldId from ListItemDefine_sys where List_Id="+list_Id;
	    Statement stmt=null;
	    HashMap values=new HashMap();
	    try{
		    stmt=conn.createStatement();
		    ResultSet rs=stmt.executeQuery(sql);
		    while(rs.next()){
		        String id=rs.getInt("ListFieldId")+"";
		        values.put(id,id);
		    }
	    }catch(Exception ex){
	        ex.printStackTrace();
	    }finally{
	        ConnectionManager.close(stmt);
	    }
	    return values;
	}
	
	/**
	 * 导入列表字段
	 * @param listItems
	 * @param method
	 * @throws Exception
	 */
	public void importListItems(ArrayList listItems,int method)throws Exception{
	    // Imports fields: method 0 inserts and any other value updates. Both statements end with
	    // List_Id and ListFieldId, and their other placeholders are in the same order, so one
	    // binding sequence fits both. Errors are rethrown.
	    String sql=null;
	    if(method==0){
	        sql="Insert into ListItemDefine_sys(Field_Id,FieldAlias,ColumnWidth,"+
                "ListItemName,FormControl,NoWrap,ShowZeroValue,Url,LinkTarget,"+		
				"RoleId,LinkRoleId,StatMethod,DisplayOrder,"+
					"List_Id,ListFieldId) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	    }else{
	        sql="Update ListItemDefine_sys set Field_Id=?,FieldAlias=?,ColumnWidth=?,"+
            "ListItemName=?,FormControl=?,NoWrap=?,ShowZeroValue=?,Url=?,LinkTarget=?,"+		
			"RoleId=?,LinkRoleId=?,StatMethod=?,DisplayOrder=? "+
				"where List_Id=? and ListFieldId=?"; 
	    }
		int x=1;	    
	    PreparedStatement ps=null;
	    try{
	        ps=conn.prepareStatement(sql);
	        for(int i=0; i<listItems.size(); i++){
	            ListItem listItem=(ListItem)listItems.get(i);
	            // The placeholder index restarts at 1 for each item.
	            x=1;
	            ps.setInt(x++,listItem.getFieldId());
				ps.setString(x++, StringTools.ifNull(listItem.getFieldAlias()));
				ps.setString(x++, StringTools.ifNull(listItem.getColumnWidth()));				
				ps.setString(x++, StringTools.ifNull(listItem.getListItemName()));	
				ps.setInt(x++,listItem.getFormControl());						
				ps.setInt(x++, listItem.getNoWrap());	
				ps.setInt(x++, listItem.getShowZeroValue());	
				ps.setString(x++, StringTools.ifNull(listItem.getUrl()));
				ps.setString(x++, StringTools.ifNull(listItem.getLinkTarget()));					
				ps.setString(x++, StringTools.ifNull(listItem.getRoleId()));									
				ps.setString(x++, StringTools.ifNull(listItem.getLinkRoleId()));
				ps.setInt(x++, listItem.getStatMethod());	
				ps.setInt(x++, listItem.getDisplayOrder());
				ps.setInt(x++,listItem.getListId());
				ps.setInt(x++,listItem.getListFieldId());		            
				ps.execute();	            
	        }	        
	    }catch(Exception ex){
	        throw ex;
	    }finally{
	        ConnectionManager.close(ps);
	    }	    
	}	
	
	public void deleteListItems(int list_Id,HashMap values)throws Exception{
	    // An empty map returns before a statement is prepared.
	    if(values.size()==0){
	    	return;
	    }
	    Iterator its=values.keySet().iterator();
	    String sql="Delete from ListItemDefine_sys where List_Id=? and ListFieldId=?";
	    PreparedStatement ps=null;
	    try{
	        ps=conn.prepareStatement(sql);
	        while(its.hasNext()){
	            String id=(String)its.next();
				ps.setInt(1,list_Id);
	            ps.setInt(2,Integer.parseInt(id));
	            ps.execute();
	        }
	    }catch(Exception ex){
	        throw ex;
	    }finally{
	        ConnectionManager.close(ps);
	    }	    
	}		
	
	//得到已经存在的连接key, key结构 为ListFieldId_LinkId
	public HashMap getExistLinkItemsIds(int list_Id){
	    // Keys join ListFieldId and LinkId with "_": field 3 with link 12 gives "3_12", the form
	    // that deleteLinkItems splits.
	    String sql="Select ListFieldId,LinkId from ListLinkItem_sys where List_Id="+list_Id;
	    Statement stmt=null;
	    HashMap values=new HashMap();
	    try{
		    stmt=conn.createStatement();
		    ResultSet rs=stmt.executeQuery(sql);
		    while(rs.next()){
		        String id=rs.getInt("ListFieldId")+"_"+rs.getInt("LinkId");
		        values.put(id,id);
		    }
	    }catch(Exception ex){
	        ex.printStackTrace();
	    }finally{
	        ConnectionManager.close(stmt);
	    }
	    return values;
	}
	
	
	/**
	 * Imports links: method 0 inserts and any other value updates, both binding Field_Id,
	 * FieldAlias, ListParamName, ParaType, List_Id, ListFieldId and LinkId in that order.
	 */
	public void importLinkItems(ArrayList linkItems,int method)throws Exception{
	    String sql=null;
	    if(method==0){
		    sql="Insert into ListLinkItem_sys(Field_Id,FieldAlias,ListParamName,"+
	     	"ParaType,List_Id,ListFieldId,LinkId) values(?,?,?,?,?,?,?)";
	    }else{
		   sql="Update ListLinkItem_sys set Field_Id=?,FieldAlias=?,ListParamName=?,"+
		       "ParaType=? where List_Id=? and ListFieldId=? and LinkId=?"; 
	    }
	    int x=1;
	    PreparedStatement ps= null;
	    try{
	        ps=conn.prepareStatement(sql);
	        for(int i=0; i<linkItems.size(); i++){
	            x=1;
	            ListLinkItem item=(ListLinkItem)linkItems.get(i);
	            ps.setInt(x++,item.getFieldId());				
				ps.setString(x++, StringTools.ifNull(item.getFieldAlias()));
				ps.setString(x++, StringTools.ifNull(item.getListParamName()));					
				ps.setInt(x++, item.getParaType());				
				ps.setInt(x++,item.getListId());
				ps.setInt(x++,item.getListFieldId());
				// x is already 7 here, the last placeholder, so it is not incremented.
				ps.setInt(x,item.getLinkId());
				ps.execute();
	        }	        
	    }catch(Exception ex){
	        throw ex;
	    }finally{
	        ConnectionManager.close(ps);
	    }	    
	}	
	
	/**
	 * Deletes the links named by "ListFieldId_LinkId" keys; an empty map returns at once.
	 */
	public void deleteLinkItems(int list_Id,HashMap values)throws Exception{
	    if(values.size()==0){
	    	return;
	    }
	    Iterator its=values.keySet().iterator();
	    String sql="Delete from ListLinkItem_sys where List_Id=? and ListFieldId=? and LinkId=?";
	    PreparedStatement ps=null;
	    int pos=-1;
	    try{
	        ps=conn.prepareStatement(sql);
	        while(its.hasNext()){
	            String id=(String)its.next();
				// Splits at the first "_": "3_12" gives field 3 and link 12; a key without "_"
				// makes substring throw, which is rethrown.
				pos=id.indexOf("_");
	            ps.setInt(1,list_Id);
	            ps.setInt(2,Integer.parseInt(id.substring(0,pos)));
	            ps.setInt(3,Integer.parseInt(id.substring(pos+1)));
	            ps.execute();
	        }
	    }catch(Exception ex){
	        throw ex;
	    }finally{
	        ConnectionManager.close(ps);
	    }	    
	}
	
	//Get field expressions which have been existed
	public HashMap getExistFieldExpressionIds(int list_Id){
	    // Returns the field ids that have an expression in the list, each id string as both key
	    // and value, in the form deleteFieldExpression takes.
	    String sql="Select ListFieldId from ListItemExpression_sys where List_Id="+list_Id;
	    Statement stmt=null;
	    HashMap values=new HashMap();
	    try{
		    stmt=conn.createStatement();
		    ResultSet rs=stmt.executeQuery(sql);
		    while(rs.next()){
		        String id=rs.getInt("ListFieldId")+"";
		        values.put(id,id);
		    }
	    }catch(Exception ex){
	        ex.printStackTrace();
	    }finally{
	        ConnectionManager.close(stmt);
	    }
	    return values;
	}
	
	//Import field expressions
	public abstract void importFieldExpression(ArrayList fieldExpressions,int method)throws Exception;
	
	/**
	 * Deletes the expression of every field id key in the map for one list; an empty map returns
	 * at once and errors are rethrown.
	 */
	public void deleteFieldExpression(int list_Id,HashMap values)throws Exception{
	    if(values.size()==0){
	    	return;
	    }
	    Iterator its=values.keySet().iterator();
	    String sql="Delete from ListItemExpression_sys where List_Id=? and ListFieldId=?";
	    PreparedStatement ps=null;
	    try{
	        ps=conn.prepareStatement(sql);
	        while(its.hasNext()){
	            String id=(String)its.next();
	            ps.setInt(1,list_Id);
	            ps.setInt(2,Integer.parseInt(id));
	            ps.execute();
	        }
	    }catch(Exception ex){
	        throw ex;
	    }finally{
	        ConnectionManager.close(ps);
	    }	    
	}
		
}
