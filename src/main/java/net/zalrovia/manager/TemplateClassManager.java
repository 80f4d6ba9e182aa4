/*
 * Manages a tree of template classes in templateClassDefine_sys, where each row's hierarchy string
 * marks its place in the tree with three characters per level. Database-specific subclasses,
 * loaded reflectively by getInstance, supply the SQL for finding the next child hierarchy,
 * inserting a class and rewriting hierarchies after a move. addTemplateClass derives a new row's
 * hierarchy from its parent through getChildHierarchy. updateTemplateClass uses isOldParent to
 * detect a parent change, and only then rewrites hierarchies before saving the row. Apart from
 * getTemplateClassByKey, caught errors are printed rather than thrown, and the write methods
 * report them as -1.
 */
package net.zalrovia.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.TreeMap;

import net.gartania.engine.common.Tools;
import net.zalrovia.eo.TemplateClass;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;

/**
 * 数据库模板分类处理类
 */

public abstract class TemplateClassManager extends A_DbManager {

	public static TemplateClassManager getInstance() {
		return getInstance(null);
	}

	/**
	 * Loads the subclass in a package named after the database type, e.g. "x" gives
	 * net.zalrovia.manager.x.TemplateClassManager; null uses A_DbManager.DEFAULT_DATABASE. Any
	 * failure is printed and null is returned, so callers must check.
	 */
	public static TemplateClassManager getInstance(String db_Type) {
		TemplateClassManager tm = null;
		String pkName = db_Type;
		try {
			if (pkName == null) {
				pkName = A_DbManager.DEFAULT_DATABASE;
			}
			tm = (TemplateClassManager) Class.forName("net.zalrovia.manager." + pkName + ".TemplateClassManager").
					newInstance();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return tm;
	}

	protected abstract String getAddTemplateClassSql();

	/**
	 * For a root id (-1 or 0), the first row of the first-level query gives the largest top-level
	 * hierarchy. Otherwise the subclass query is read as two rows: the parent's own hierarchy
	 * first, then its largest existing child. StringTools.getHierarchy combines the two. Because
	 * an exception is only printed, whatever was read before it still goes into that call.
	 */
	private String getChildHierarchy(int id) {
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;
		String currentNode = null;
		String maxChildNode = null;
		try {
			if (id == -1 || id == 0) { //判断是否传递过来的为根节点号(-1或0)
				//查询最大的一级层次号
				sql = getChildHierarchySql1();
				smt = conn.createStatement();
				rs = smt.executeQuery(sql);
				if (rs.next()) {
					maxChildNode = rs.getString(1);
				}
			} else {
				sql = getChildHierarchySql(id);
				smt = conn.createStatement();
				rs = smt.executeQuery(sql);
				if (rs.next()) {
					currentNode = rs.getString(1);
					if (currentNode == null) {
						throw new Exception("该模板分类已经不存在");
					}
				}
				if (rs.next()) {
					maxChildNode = rs.getString(1);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return StringTools.getHierarchy(currentNode, maxChildNode);
	}

	protected abstract String getChildHierarchySql(int id);

	protected abstract String getChildHierarchySql1();

	/**
	 * getAllTemplateClass: 查询所有模板分类
	 * @return  TreeMap : 以层次号为key
	 */
	public TreeMap getAllTemplateClass() {
		Statement stmt = null;
		ResultSet rs = null;
		TreeMap classMap = new TreeMap();
		String sql = "select * from templateClassDefine_sys";
		TemplateClass tc = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				tc = getTemplateClassFromResultSet(rs);				
				// Rows are keyed by hierarchy, and a later row with an already-seen hierarchy is
				// dropped. Because TreeMap orders string keys, a parent such as "001" comes before
				// its child "001001", and both come before "002". On error, whatever was collected
				// so far is returned.
				if (!classMap.containsKey(tc.getHierarchy())) {
					classMap.put(tc.getHierarchy(), tc);					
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
	 * getTemplateClassByKey: ;
	 * @param    id int : 模板分类的主键值
	 * @return  TemplateClass
	 */
	public TemplateClass getTemplateClassByKey(int id) {
		Statement stmt = null;
		ResultSet rs = null;
		TemplateClass tc = null;
		// Returns null when no row has this id; a database error is rethrown as a
		// RuntimeException.
		String sql = "select * from templateClassDefine_sys where id=" + id;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				tc = getTemplateClassFromResultSet(rs);
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return tc;
	}

	/**
	 * addTemplateClass: ;
	 * @param    tc TemplateClass
	 */

	public int addTemplateClass(TemplateClass tc) {
		PreparedStatement ps = null;
		String hierarchy = null;
		int stateCode = 0;
		try {
			if (tc != null) {
				// The hierarchy is computed from the parent before the insert, and the parameters
				// are bound as parentId, name, hierarchy, an order the subclass's insert SQL must
				// follow. A null hierarchy skips the insert but still returns 0; -1 means a null
				// argument or an exception.
				hierarchy = getChildHierarchy(tc.getParentId());
				if(hierarchy!=null){
					tc.setHierarchy(hierarchy);
					ps = conn.prepareStatement(getAddTemplateClassSql());
					ps.setInt(1, tc.getParentId());
					ps.setString(2, StringTools.ifNull(tc.getName()));
					ps.setString(3, StringTools.ifNull(tc.getHierarchy()));
					ps.execute();
				}
				
			}
			else{
				stateCode = -1;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			stateCode = -1;
		} finally {
			ConnectionManager.close(ps);
		}
		return stateCode;
	}

	/**
	 * deleteTemplateClass: 删除模板分类
	 * @param   id String
	 */
	public int deleteTemplateClass(String id) {
		int stateCode = 0;
		PreparedStatement smt = null;
		try {
			checkKeyword(id); 
			// A list such as "3, 7" yields the placeholders "?,?", bound to 3 and 7 after
			// trimming. A part that is not an integer makes parseInt throw, and the method returns
			// -1. Deleting ids that do not exist still returns 0.
			String[] idArray = id.split(",");
			StringBuffer marks = new StringBuffer();
			for (int i = 0; i < idArray.length; i++) {
				if (i > 0) {
					marks.append(",");
				}
				marks.append("?");
			}
			smt = conn.prepareStatement("delete from templateClassDefine_sys where id in (" + marks + ")");
			for (int i = 0; i < idArray.length; i++) {
				smt.setInt(i + 1, Integer.parseInt(idArray[i].trim()));
			}
			smt.execute();
		} catch (Exception ex) {
			stateCode = -1;
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(smt);
		}
		return stateCode;

	}

	/**
	 * The caller must pass the hierarchy currently stored for this row, because isOldParent
	 * compares it with the parent's to decide whether the class moved. On a move, the subclass SQL
	 * built from the old hierarchy and its length runs first. Then orderOneTemplateClass rewrites
	 * old to new, and only after that is the row updated with the new hierarchy.
	 */
	public int updateTemplateClass(TemplateClass aTemplateClass) {
		String sql = "update templateClassDefine_sys set parentid=?,name=?,hierarchy=? where id=?";
		PreparedStatement ps = null;
		Statement stmt = null;
		int stateCode = 0;
		String oldHierarchy = aTemplateClass.getHierarchy();
		try {
			String flag = isOldParent(aTemplateClass.getParentId(), oldHierarchy);
			//如果层次号等于默认值"0"则父级未变，否则使用新生成的层次号
			if (!"0".equals(flag)) {
				aTemplateClass.setHierarchy(flag);
				int len = oldHierarchy.length();

				String sqlo = getUpdateTemplateClassSql("" + len, oldHierarchy);
				stmt = conn.createStatement();
				stmt.execute(sqlo);
				orderOneTemplateClass(oldHierarchy, flag);
			}
			ps = conn.prepareStatement(sql);
			ps.setInt(1, aTemplateClass.getParentId());
			ps.setString(2, aTemplateClass.getName());
			ps.setString(3, StringTools.ifNull(aTemplateClass.getHierarchy()));
			ps.setInt(4, aTemplateClass.getId());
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
	
	
	/**
	 * Type 0 inserts using the id carried by tc, and type 1 updates the row with that id. Both
	 * statements list their columns in the same order, so one binding serves either. Any other
	 * type returns 1 without touching the database.
	 */
	public int importTemplateClass(TemplateClass tc,int type){
		PreparedStatement ps = null;
		int stateCode = 0;
		try{
			String sql = null;
			if(type==0){
				sql = "Insert into TemplateClassDefine_sys(ParentId,Name,Hierarchy,Id) values(?,?,?,?)";
			}
			else if(type==1){
				sql = "Update TemplateClassDefine_sys set ParentId=?,Name=?,Hierarchy=? where Id=?";
			}
			else{
				return 1;
			}
			ps = conn.prepareStatement(sql);
			ps.setInt(1,tc.getParentId());
			ps.setString(2,StringTools.ifNull(tc.getName()));
			ps.setString(3,StringTools.ifNull(tc.getHierarchy()));
			ps.setInt(4,tc.getId());
			ps.execute();
		}
		catch(Exception ex){
			ex.printStackTrace();
			stateCode = -1;
		}
		finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}
	
	protected abstract String getUpdateTemplateClassSql(String len,
			String oldHierarchy);

	/**
	 * Returns "0" when the class stays under the same parent, otherwise the new hierarchy. With
	 * oldHierarchy "001002", dropping the last three characters gives "001"; if the parent's
	 * hierarchy is also "001", nothing moved, otherwise the next child hierarchy under parentId is
	 * computed. When the parent row is missing, a class below the top level becomes a new
	 * top-level one, while a top-level class stays "0".
	 */
	private String isOldParent(int parentId, String oldHierarchy) {
		Statement stmt = null;
		ResultSet rs = null;
		String parentHierarchy = "";
		String hierarchyResult = "0";
		String sql = "select hierarchy from templateClassDefine_sys where id=" +
				parentId;
		try {
			Tools.checkKeyword(oldHierarchy);
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				parentHierarchy = rs.getString(1);
				if (!oldHierarchy.substring(0, oldHierarchy.length() - 3).equals(
						parentHierarchy)) {
					hierarchyResult = getChildHierarchy(parentId);			
				}
			} else if (oldHierarchy.length() > 3) {
				//父节点不存在且原来不是一级分类，则改为一级分类组
				//如果是一级目录,则跟同级目录最后的相加即可,加1
				hierarchyResult = getChildHierarchy(0);				
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return hierarchyResult;
	}

	protected TemplateClass getTemplateClassFromResultSet(ResultSet rs) throws
			Exception {
		TemplateClass aTemplateClass = new TemplateClass();
		aTemplateClass.setId(rs.getInt("id"));
		aTemplateClass.setParentId(rs.getInt("parentid"));
		aTemplateClass.setName(StringTools.ifNull(rs.getString("name")));
		aTemplateClass.setHierarchy(StringTools.ifNull(rs.getString("hierarchy")));
		return aTemplateClass;
	}




	//生成修改分类层次号的SQL
	protected abstract String getOrderOneTemplateClass(String resHierarchy, String newHierarchy);

	/**
	 * Exceptions are only printed, so updateTemplateClass still goes on to update the row itself
	 * if this rewrite fails.
	 */
	protected void orderOneTemplateClass(String resHierarchy, String newHierarchy) {
		Statement stmt = null;
		String sql = getOrderOneTemplateClass(resHierarchy,newHierarchy);
		try {
			stmt = conn.createStatement();
			stmt.execute(sql);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(stmt);
		}
	}
}
