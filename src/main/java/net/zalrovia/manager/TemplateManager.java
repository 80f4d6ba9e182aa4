/*
 * Manages template categories, template definitions, their fields and actions, and HTML units
 * stored in the *_sys tables, all through the inherited conn connection. Callers get a
 * database-specific subclass from getInstance. That subclass supplies the vendor SQL and column
 * readers through the abstract hooks, while this class runs the shared queries. Category rows
 * carry a hierarchy code built by getChildHierarchy, and moving a category recomputes that code
 * through isOldParent before the row is rewritten. Export gathers related ids with
 * getRelateResources; import maps original ids with the getImport...Relation methods and pulls
 * HTML units from a source manager passed in as tm. Many methods catch exceptions, print them and
 * return null, -1 or an empty result instead of throwing.
 */
package net.zalrovia.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.gartania.call.eo.RightMappingBean;
import net.gartania.engine.control.io.ComponentParser;
import net.zalrovia.eo.Template;
import net.zalrovia.eo.TemplateActionBean;
import net.zalrovia.eo.TemplateClass;
import net.zalrovia.eo.TemplateField;
import net.zalrovia.eo.TemplateResource;
import net.zalrovia.templatedefine.eo.HtmlUnit;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 
 * 表示功能模板管理器类，用于对功能模板进行管理
 */
public abstract class TemplateManager extends A_DbManager{

	/**
	 * Delegates with a null name, which the overload replaces with the default database package.
	 */
	public static TemplateManager getInstance(){
		return getInstance(null);
	}
	public static TemplateManager getInstance(String pkName){
		TemplateManager am=null;
		try{
			// A null name falls back to the inherited DEFAULT_DATABASE, so both overloads reach
			// the same lookup.
			if(pkName==null) pkName=DEFAULT_DATABASE;
			// Loads the subclass by naming convention: pkName "abc" resolves to
			// net.zalrovia.manager.abc.TemplateManager. That class needs a public no-argument
			// constructor and must extend this class for the cast to succeed.
			am=(TemplateManager)Class.forName("net.zalrovia.manager." + pkName + ".TemplateManager").newInstance();
		}catch(Exception ex){
			// Any lookup, instantiation or cast failure is only printed, and the method then
			// returns null, so callers must check the result.
			ex.printStackTrace();
		}
		return am;
	}


	/**
	 * 获取增加分类信息的Sql语句
	 */
	protected abstract String getAddTemplateClassSql();
	/**
	 * 获取指定分类下新子节点的层次编码
	 */
	private String getChildHierarchy(int id){
		// Builds the hierarchy code for a new child of category id from the parent's own code and
		// the largest existing child code, combined by StringTools.getHierarchy. Any failure
		// yields null, which addTemplateClass and isOldParent treat as an error.
		String sql=null;
		Statement smt=null;
		ResultSet rs=null;
		String currentNode=null;
		String maxChildNode=null;
		try{
			// Ids -1 and 0 both mean top level. There is no parent code, so currentNode stays null
			// and only the largest top-level code is read.
			if(id==-1 || id==0){
				sql=getChildHierarchySql1();
				smt=conn.createStatement();
				rs=smt.executeQuery(sql);
				if(rs.next()){
					maxChildNode=rs.getString(1);
				}
			}else{
				//获取父节点
				sql=getChildHierarchySql(id);
				// For a real parent the subclass query must return the parent's own code in its
				// first row and, if a child exists, the largest child code in its second row; the
				// two next() calls depend on that row order.
				smt=conn.createStatement();
				rs=smt.executeQuery(sql);
				if(rs.next()){
					currentNode=rs.getString(1);
					// A first row with a null code is reported as a missing category. The
					// exception is caught below and turned into a null result.
					if(currentNode==null){
						throw new Exception("该模板分类已经不存在");
					}
				}
				if(rs.next()) maxChildNode=rs.getString(1);
			}
		}catch(Exception ex){
			ex.printStackTrace();
			return null;
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return StringTools.getHierarchy(currentNode,maxChildNode);
	}
	/**
	 * 读取子节点所在路径
	 */
	protected abstract String getChildHierarchySql(int id);
	/**
	 * 读取当前子节点最大的编号
	 */
	protected abstract String getChildHierarchySql1();

	
	/**
	 * 获取所有模板分类
	 */
	public TreeMap getAllTemplateClass(){
		// Returns every category keyed by its id as a String, so the TreeMap orders keys as text:
		// ids 2, 10 and 1 come out as "1", "10", "2".
		Statement stmt=null;
		ResultSet rs=null;
		TreeMap classMap=new TreeMap();
		String sql="select * from templateClassDefine_sys";
        // Needs a web request bound to the current thread by Spring. This lookup sits outside the
        // try block, so a failure here propagates to the caller instead of yielding an empty map.
        HttpServletRequest request = ((ServletRequestAttributes)RequestContextHolder.getRequestAttributes()).getRequest();
        HttpSession session = request.getSession();
        String appId =(String) session.getAttribute("appId");
        boolean byApp=false;
        // The literal text "null" is handled like a blank appId, so such sessions get the
        // categories of all applications.
        if(StringUtils.isNotBlank(appId) && !appId.equals("null")){
        	sql += " where appId = ?";
        	byApp=true;
        }

		TemplateClass tc=null;
		try{
			PreparedStatement ps=conn.prepareStatement(sql);
			stmt=ps;
			// The appId is bound only when the where clause was appended, which keeps the
			// placeholder and the binding in step.
			if(byApp) ps.setString(1,appId);
			rs=ps.executeQuery();
			while(rs.next()){
				tc=getTemplateClassFromResultSet(rs);
				// If the query returns the same id twice, the first row is kept.
				if(!classMap.containsKey(tc.getId()+"")){
					classMap.put(tc.getId()+"",tc);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return classMap;
	}
	/**
	 * 获取新增动作的下一个可用的ID的Sql语句
	 */
	protected abstract String getNextTemplateActionSql(int temp_Id);

	/**
	 * 获取可以用的动作编号
	 * @param temp_Id 功能模板编号
	 */
	protected int getNextTemplateActionId(int temp_Id){
		// Stays -1 when the subclass query returns no row or fails; addTemplateAction hands that
		// -1 straight back to its caller.
		int id=-1;
		Statement smt=null;
		ResultSet rs=null;
		String sql=getNextTemplateActionSql(temp_Id);
		try{
			smt=conn.createStatement();
			rs=smt.executeQuery(sql);
			if(rs.next()){
				id=rs.getInt(1);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(smt);
		}
		return id;
	}

	/**
	 * 判断在指定功能模板中是否存在指定类型的功能模板动作定义
	 * @param actionBean 功能模板动作bean，包含有功能模板编号和动作类型
	 * @return true：存在，false:不存在
	 */
	public boolean isExistAction(TemplateActionBean actionBean) {
		// Only existence matters. Any row with the bean's template id and action type makes this
		// true, and a query error leaves it false.
		boolean bl=false;
		Statement smt=null;
		ResultSet rs=null;
		String sql="Select Temp_Id from TemplateActionDefine_sys where Temp_Id="+actionBean.getTemp_Id()+" and Action_Type="+actionBean.getActionType();
		try{
			smt=conn.createStatement();
			rs=smt.executeQuery(sql);
			if(rs.next()){
				bl=true;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(smt);
		}
		return bl;
	}


	/**
	 * 为功能模板添加动作
	 * @return 0:增加成功,-1:增加失败
	 */
	public int addTemplateAction(TemplateActionBean actionBean){
		// Returns 0 on success, and -1 when no action id could be obtained or the insert fails.
		int stateCode=0;
		String sql="Insert into TemplateActionDefine_sys(Temp_Id,Id,Action_Type,Class) values(?,?,?,?)";
		PreparedStatement ps=null;
		try{
			// The new Id comes from the subclass query for this template. Action rows are
			// addressed by Temp_Id plus Id throughout this class.
			int id=getNextTemplateActionId(actionBean.getTemp_Id());
			if(id==-1) return id;
			if(actionBean!=null){
				ps=conn.prepareStatement(sql);
				ps.setInt(1,actionBean.getTemp_Id());
				ps.setInt(2,id);
				ps.setInt(3,actionBean.getActionType());
				ps.setString(4,StringTools.ifNull(actionBean.getActionClass()));
				ps.execute();
				// Writes the assigned id back into the bean so the caller can address the new row,
				// for example in deleteTemplateAction.
				actionBean.setId(id);
			}
		}catch(Exception ex){
			stateCode=-1;
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}
	/**
	 * 删除功能模板动作定义信息
	 * @return 0:删除成功,-1:删除失败
	 */
	public int deleteTemplateAction(String temp_Id,int id){
		// temp_Id arrives as text and is concatenated into the statement. Anything that is not an
		// integer is rejected with -1 before the statement is built.
		if(!StringTools.isInteger(temp_Id)) return -1;
		int stateCode=0;
		String sql="Delete From TemplateActionDefine_sys where Temp_Id="+temp_Id+" and Id="+id;
		Statement smt=null;
		try{
			smt=conn.createStatement();
			smt.execute(sql);
		}catch(Exception ex){
			stateCode=-1;
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(smt);
		}
		return stateCode;
	}
	/**
	 * 获取指定功能模板定义的非默认的动作信息
	 * @param temp_Id 功能模板编号
	 */
	public TemplateActionBean[] getTemplateActionBean(int temp_Id){
		// Uses isAll=false, so actions whose type is zero or below are left out.
		return getTemplateActionBean(temp_Id,false);
	}
	/**
	 * 获取指定功能模板定义的动作信息
	 * @param temp_Id 功能模板编号
	 * @param isAll 默认为false,即不包含内部动作
	 */
	public TemplateActionBean[] getTemplateActionBean(int temp_Id,boolean isAll){
		TemplateActionBean[] tabs=null;
		TemplateActionBean tab=null;
		// Without isAll, the filter Action_Type>0 keeps only positive types; with isAll, every
		// action of the template is read.
		String sql="select * from TemplateActionDefine_sys where Temp_Id="+temp_Id+(isAll?"":" and Action_Type>0");
		ArrayList list=new ArrayList();
		Statement stmt=null;
		ResultSet rs=null;
		try{
			stmt=conn.createStatement();
			rs=stmt.executeQuery(sql);
			while(rs.next()){
				tab=new TemplateActionBean();
				tab.setTemp_Id(rs.getInt("Temp_Id"));
				tab.setId(rs.getInt("Id"));
				tab.setActionType(rs.getInt("Action_Type"));
				tab.setActionClass(StringTools.ifNull(rs.getString("Class")));
				list.add(tab);
			}
			// With no matching rows tabs stays null rather than becoming an empty array, so
			// callers must null-check.
			if(list.size()>0){
				tabs=new TemplateActionBean[list.size()];
				tabs=(TemplateActionBean[])list.toArray(tabs);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return tabs;
	}


	/**
	 * 通过编号获取模板分类
	 */
	public TemplateClass getTemplateClassByKey(int id){
		Statement stmt=null;
		ResultSet rs=null;
		TemplateClass tc=null;
		// Returns null when the id does not exist or the query fails.
		String sql="select * from templateClassDefine_sys where id=" + id;
		try{
			stmt=conn.createStatement();
			rs=stmt.executeQuery(sql);
			if(rs.next()){
				tc=getTemplateClassFromResultSet(rs);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return tc;
	}
	/**
	 * 添加模板分类
	 */
	public int addTemplateClass(TemplateClass tc){
		PreparedStatement ps=null;
		String hierarchy=null;
		int stateCode=0;
		try{
			if(tc!=null){
				// The hierarchy code is computed from the parent before the insert and is also
				// stored back on tc. A null code, from a missing parent or a query error, ends
				// with -1 and no row.
				hierarchy=this.getChildHierarchy(tc.getParentId());
				if(hierarchy!=null){
					tc.setHierarchy(hierarchy);
					// The subclass SQL must take three placeholders in the order parentId, name,
					// hierarchy, matching these bindings.
					ps=conn.prepareStatement(getAddTemplateClassSql());
					ps.setInt(1,tc.getParentId());
					ps.setString(2,StringTools.ifNull(tc.getName()));
					ps.setString(3,StringTools.ifNull(tc.getHierarchy()));
					ps.execute();
				}else{
					stateCode=-1;
				}
			}else{
				stateCode=-1;
			}
		}catch(Exception ex){
			ex.printStackTrace();
			stateCode=-1;
		}finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}
	/**
	 * 获取分类下的模板数量
	 */
	public int getTemplateCountByClass(int id) throws Exception{
		int count=0;
		Statement smt=null;
		ResultSet rs=null;
		try{
			smt=conn.createStatement();
			// Counts the templates whose Class_Id equals id. A result set with no row leaves the
			// count at 0.
			rs=smt.executeQuery("select count(*)  as count from TemplateDefine_sys where Class_Id="+id);
			if(rs.next()){
				count=rs.getInt("count");
			}
		}catch(Exception ex){
			ex.printStackTrace();
			// Unlike most readers here, this one rethrows after printing, so a caller cannot
			// mistake an error for a count of zero.
			throw ex;
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return count;
	}
	/**
	 * 删除指定编号的模板分类
	 * @return 0:删除成功,-1:删除失败
	 */
	public int deleteTemplateClass(int id){
		int stateCode=0;
		Statement smt=null;
		try {
			// The delete runs with auto-commit off and is committed explicitly. On failure it is
			// rolled back and -1 is returned.
			ConnectionManager.setAutoCommit(conn,false);
			smt=conn.createStatement();
			// Only the category row with this id is removed; templates carrying this Class_Id are
			// not touched here.
			smt.execute("delete from templateClassDefine_sys where id in (" + id + ")");
			conn.commit();
		}catch(Exception ex) {
			ConnectionManager.rollback(conn);
			stateCode=-1;
			ex.printStackTrace();
		}finally{
			// Auto-commit is set back to true afterwards, whatever it was on entry.
			ConnectionManager.setAutoCommit(conn,true);
			ConnectionManager.close(smt);
		}
		return stateCode;
	}

	/**
     * 更新一个模板分类
     */
	public int updateTemplateClass(TemplateClass aTemplateClass){
		String sql="update templateClassDefine_sys set parentid=?,name=?,hierarchy=? where id=?";
		PreparedStatement ps=null;
		Statement stmt = null;
		int stateCode=0;
		// The hierarchy code the bean holds on entry is taken as the category's current code, and
		// isOldParent compares it with the parent's code.
		String oldHierarchy=aTemplateClass.getHierarchy();
		try{
			String flag=this.isOldParent(aTemplateClass.getParentId(),oldHierarchy);
			// isOldParent returns null on error, "0" when the parent is unchanged, and otherwise
			// the newly computed code.
			if(flag==null) return -1;
			if(!"0".equals(flag)){
				// On a move the bean takes the new code. The old code and its length then go to
				// the subclass statement and to orderOneTemplateClass, and both run before the row
				// itself is rewritten below.
				aTemplateClass.setHierarchy(flag);
				int len = oldHierarchy.length();
				String sqlo = getUpdateTemplateClassSql(""+len,oldHierarchy);
				stmt = conn.createStatement();
				stmt.execute(sqlo);
				this.orderOneTemplateClass(oldHierarchy,flag);
			}
			// Runs in every successful case, moved or not; parentid, name and hierarchy are all
			// overwritten from the bean.
			ps=conn.prepareStatement(sql);
			ps.setInt(1,aTemplateClass.getParentId());
			ps.setString(2,aTemplateClass.getName());
			ps.setString(3,StringTools.ifNull(aTemplateClass.getHierarchy()));
			ps.setInt(4,aTemplateClass.getId());
			ps.execute();
		}catch(Exception ex){
			ex.printStackTrace();
			stateCode=-1;
		}finally{
			ConnectionManager.close(stmt);
			ConnectionManager.close(ps);
		}
		return stateCode;
	}

    /**
     * 获取变更HierarchyID的sql
     */
	protected abstract String getUpdateTemplateClassSql(String length,String hierarchy);

	/**
	 * Decides whether a category keeps its code. The last three characters of a code are treated
	 * as the node's own segment. Old code "001004" under a parent coded "001" therefore returns
	 * "0", unchanged. Under a parent coded "002" it gets a fresh code from
	 * getChildHierarchy(parentId).
	 */
	private String isOldParent(int parentId,String oldHierarchy){
		Statement stmt = null;
		ResultSet rs = null;
		String parentHierarchy = "";
		String str = "0";
		String sql="select hierarchy from templateClassDefine_sys where id=" + parentId;
		try{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if(rs.next()){ //存在原父节点
				parentHierarchy = rs.getString(1);
				if(!oldHierarchy.substring(0,oldHierarchy.length()-3).equals(parentHierarchy)){
					str = this.getChildHierarchy(parentId);
				}
			}else if(oldHierarchy.length()>3){ //阶层最高
				str = this.getChildHierarchy(0);
			}
		}catch(Exception ex){
			ex.printStackTrace();
			// null signals failure to updateTemplateClass, which then returns -1 without writing
			// the row.
			str = null;
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return str;
	}
	/**
	 * Row mapper shared by getAllTemplateClass and getTemplateClassByKey. Both select *, which
	 * supplies the four columns read here.
	 */
	protected TemplateClass getTemplateClassFromResultSet(ResultSet rs) throws Exception{
		TemplateClass aTemplateClass=new TemplateClass();
		aTemplateClass.setId(rs.getInt("id"));
		aTemplateClass.setParentId(rs.getInt("parentid"));
		aTemplateClass.setName(StringTools.ifNull(rs.getString("name")));
		aTemplateClass.setHierarchy(StringTools.ifNull(rs.getString("hierarchy")));
		return aTemplateClass;
	}

	/**
	 * 获取变更HierarchyID的sql
	 */
	protected abstract String getOrderOneTemplateClass(String resHierarchy,String newHierarchy);

	/**
	 * Exceptions are only printed here, so updateTemplateClass goes on with the row update even
	 * when this statement fails.
	 */
	protected void orderOneTemplateClass(String resHierarchy,String newHierarchy){
		Statement stmt = null;
		String sql = getOrderOneTemplateClass(resHierarchy,newHierarchy);
		try{
			stmt = conn.createStatement();
			stmt.execute(sql);
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(stmt);
		}

	}

	/**
	 * 获取增加功能模板的Sql语句
	 */
	protected abstract String getAddTemplateSql();
	/**
	 * 增加功能模板
	 * @return int
	 */
	public int addTemplate(Template template){
		// Returns 0 even when template is null, because in that case nothing is executed.
		int stateCode=0;
		String sql="";
		PreparedStatement ps=null;
		try{
			//增加新的功能模板
			sql=getAddTemplateSql();
			if(template!=null){
				ps=conn.prepareStatement(sql);
				ps.setInt(1,template.getClass_Id());
				ps.setString(2,StringTools.ifNull(template.getTemplateName()));
				ps.setString(3,StringTools.ifNull(template.getAccessMethod()));
				ps.setString(4,StringTools.ifNull(template.getVariableDefine()));
				ps.setString(5,StringTools.ifNull(template.getInputParameter()));
				ps.setInt(6,template.getCacheTime());
				ps.setString(7,StringTools.ifNull(template.getAccessCondition()));
				// The eighth placeholder always receives a fixed 0, whatever the template holds.
				ps.setInt(8,0);
				// The mobile flag is stored as 1 or 0. updateTemplate writes it to IsEntrance, and
				// both row mappers read IsEntrance back through setMobileTemplate.
				ps.setInt(9,template.isMobileTemplate()?1:0);
				ps.setString(10,StringTools.ifNull(template.getSubmitTarget()));
				ps.setString(11,StringTools.ifNull(template.getRoleId()));
				ps.setString(12,StringTools.ifNull(template.getAppName()));
				ps.setInt(13,template.getIsNeedLogin());	
				ps.setInt(14,template.isDataBinding()?1:0);
				ps.execute();
			}
		}catch(Exception ex){
			stateCode=-1;
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}

	/**
	 * 更新功能模板信息
	 * @return int
	 */
	public int updateTemplate(Template template){
		int stateCode=0;
		// Every listed column is overwritten from the bean, keyed by Temp_Id. AccessCondition and
		// the content columns are not part of this statement.
		String sql="update TemplateDefine_sys set templateName=?,Class_Id=?,accessMethod=?,variableDefine=?,inputParameter=?,CacheTime=?,submitTarget=?,roleId=?,appName=?,isNeedLogin=?,BindingMode=?,isEntrance=? where Temp_Id=?";
		PreparedStatement ps=null;
		try {
			ps=conn.prepareStatement(sql);
			ps.setString(1,StringTools.ifNull(template.getTemplateName()));
			ps.setInt(2,template.getClass_Id());
			ps.setString(3,StringTools.ifNull(template.getAccessMethod()));
			ps.setString(4,StringTools.ifNull(template.getVariableDefine()));
			ps.setString(5,StringTools.ifNull(template.getInputParameter()));
			ps.setInt(6,template.getCacheTime());
			ps.setString(7,StringTools.ifNull(template.getSubmitTarget()));
			ps.setString(8,StringTools.ifNull(template.getRoleId()));
			ps.setString(9,StringTools.ifNull(template.getAppName()));
			ps.setInt(10,template.getIsNeedLogin());
			ps.setInt(11,template.isDataBinding()?1:0);
			// The isEntrance column carries the mobile-template flag, matching what the mappers
			// read back.
			ps.setInt(12,template.isMobileTemplate()?1:0);
			ps.setInt(13,template.getTemp_Id());
			ps.execute();
		}catch(Exception ex){
			stateCode=-1;
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}
	/**
	 * 导入功能模板
	 * @param template 功能模板
	 */
	public String importTemplate(Template template) {
		Statement smt=null;
		try {
			boolean isModify=false;
			// Counts rows with this template's id. A count above zero passes isModify=true to
			// doImportTemplate.
			String sql="Select count(*) from TemplateDefine_sys where Temp_Id="+template.getTemp_Id();
			smt=conn.createStatement();
			ResultSet rs=smt.executeQuery(sql);
			if(rs.next()){
				isModify=rs.getInt(1)>0;
			}
			this.doImportTemplate(template, isModify);
			// A null return means success. On failure the exception message is returned rather
			// than thrown, so callers test for a non-null string.
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		} finally {
			ConnectionManager.close(smt);
		}
	}

	/**
	 * 获取指定功能模板已经存在的模板字段，以HashMap的形式返回，其中key、value都为Id,
	 * 以方便在导入时进行判断，提高导入速度
	 * @param temp_Id 功能模板编号
	 */
	public HashMap getExistFieldIdByTemplate(int temp_Id){
		HashMap values=new HashMap();
		StringBuffer sql=new StringBuffer();
		sql.append("select Id from TemplateFieldDefine_sys where Temp_Id=").append(temp_Id);
		Statement smt=null;
		try{
			smt=conn.createStatement();
			ResultSet rs=smt.executeQuery(sql.toString());
			while(rs.next()){
				// Ids are stored as decimal strings, which is the key form that
				// deleteTemplateFields parses back with Integer.parseInt.
				String id=rs.getInt("Id")+"";
				values.put(id,id);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(smt);
		}
		return values;
	}

	/**
	 * 获取指定功能模板已经存在的动作定义，以HashMap的形式返回，其中key、value都为Id,
	 * 以方便在导入时进行判断，提高导入速度
	 * @param temp_Id 功能模板编号
	 */
	public HashMap getExistActionIdByTemplate(int temp_Id){
		HashMap values=new HashMap();
		StringBuffer sql=new StringBuffer();
		sql.append("select Id from TemplateActionDefine_sys where Temp_Id=").append(temp_Id);
		Statement smt=null;
		try{
			smt=conn.createStatement();
			ResultSet rs=smt.executeQuery(sql.toString());
			while(rs.next()){
				// Same key and value form as the field map, so the result fits
				// deleteTemplateActions.
				String id=rs.getInt("Id")+"";
				values.put(id,id);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(smt);
		}
		return values;
	}
	
	//导入模板，isModify 是否更新
	protected abstract void doImportTemplate(Template template, boolean isModify) throws Exception;

	/**
     * 删除一个功能模板
     */
    public int deleteTemplate(String tempIds) throws Exception{
    	int stateCode=0;
		// tempIds is a comma-separated list placed inside in(...), such as "3,7". The statements
		// are only built here and run after checkKeyword has been called on the list.
		String sql0="delete from TemplateFieldDefine_sys where Temp_Id in(" + tempIds + ")";
		String sql1="delete from TemplateDefine_sys where Temp_Id in(" + tempIds + ")";
		String sql2="delete from ListTemplate_sys where Temp_Id in("+tempIds+")";
		String sql3="delete from TemplateActionDefine_sys where Temp_Id in("+tempIds+")";
		Statement stmt=null;
		try{
			this.checkKeyword(tempIds);
			// All deletes go into one batch under a single transaction. Fields, the template row,
			// list templates and actions are therefore removed together or not at all.
			conn.setAutoCommit(false);
			stmt=conn.createStatement();
			stmt.addBatch(sql0);
			stmt.addBatch(sql1);
			stmt.addBatch(sql2);
			stmt.addBatch(sql3);
			boolean isMappingRight=Tools.isEnableItemRightBind();
			if(isMappingRight){
				// With item right binding enabled, each id adds one more delete for its right
				// mapping: "3,7" adds deletes for MappingKey '3' and '7'.
				String[] temp=tempIds.split(",");
				for(int i=0;i<temp.length;i++){
					String mappingRightSql="Delete from RightMappingDefine_sys where MappingType="+RightMappingBean.MAPPINGTYPE_TEMPLATE+" and MappingKey='"+temp[i]+"'";
					stmt.addBatch(mappingRightSql);
				}
			}
			stmt.executeBatch();
			conn.commit();
		}catch(Exception ex){
			// Any failure inside the try, including one raised by checkKeyword, is rolled back and
			// reported as -1 instead of being thrown.
			stateCode=-1;
			ex.printStackTrace();
			try{
				conn.rollback();
			}catch(Exception e){
			}
		}finally{
			// Auto-commit is forced back to true regardless of its state on entry.
			ConnectionManager.setAutoCommit(conn,true);
			ConnectionManager.close(stmt);
		}
		return stateCode;
    }

    /**
     * 获取某个模板分类下的模板信息
     */

    public Template[] getOneClassTemplates(int classId){
    	// A null type means no AccessMethod filter, so every template of the category is returned.
    	return getOneClassTemplates(classId,null);
	}
	/**
	 * 获取某个模板分类下的模板配置接口类型的模板信息
	 * @param classId 模板分类编号
	 * @param templateType 模板配置接口类型,为空时获取所有类型的模板
	 */
	public Template[] getOneClassTemplates(int classId,String templateType){
        Template[] tls = null;
        StringBuffer sqlBuf=new StringBuffer("select * from Templatedefine_sys where Class_Id=").append(classId);
		// templateType is quoted into the query text, and checkKeyword is called on it before the
		// statement runs.
		if(templateType!=null) sqlBuf.append(" and AccessMethod='").append(templateType).append("'");
        // Highest Temp_Id first.
        sqlBuf.append(" Order by Temp_Id desc");
        Vector vec = new Vector();
        Statement stmt=null;
        ResultSet rs=null;
        try{
			if(templateType!=null) this.checkKeyword(templateType);
			stmt=conn.createStatement();
			rs=stmt.executeQuery(sqlBuf.toString());
			while(rs.next()){
				vec.add(getTemplateFromResultSet(rs));
			}
			// The result is null, not an empty array, when the category has no matching templates
			// or the query fails.
			if(vec.size()>0){
				tls = new Template[vec.size()];
				tls = (Template[])vec.toArray(tls);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
        return tls;
    }

    /**
     * 获取某个模板的模板内容
     */
    public Template getTemplateByKey(int id) {
		// Light read: getTemplateFromResultSet skips the HTML, compiled and data-rule content that
		// getFullTemplateByKey also loads.
		Template aTemplate = null;
		String sql="select * from Templatedefine_sys where Temp_Id=" + id;
		Statement stmt=null;
		ResultSet rs=null;
		try{
			stmt=conn.createStatement();
			rs=stmt.executeQuery(sql);
			if (rs.next()) {
			    aTemplate = this.getTemplateFromResultSet(rs);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return aTemplate;
    }
    /**
     * 获取指定编号的功能模板中的功能模板字段的数量
     */
    public int getTempFieldCount(int temp_Id){
    	String sql="select count(*) as num from TemplateFieldDefine_sys where Temp_Id="+temp_Id;
    	Statement stmt=null;
    	ResultSet rs=null;
    	int count=0;
    	try{
    		stmt=conn.createStatement();
    		rs=stmt.executeQuery(sql);
    		if(rs.next()){
    			count=rs.getInt("num");
    		}
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}finally{
    		ConnectionManager.close(rs);
    		ConnectionManager.close(stmt);
    	}
    	return count;
    }
    /**
     * 获取指定模板编号的分类编号
     */
    public int getTemplateClassId(int temp_Id){
		// A return of -1 means the template was not found or the query failed.
		int classId=-1;
		String sql="select Class_Id from Templatedefine_sys where Temp_Id="+temp_Id;
		Statement stmt=null;
		ResultSet rs=null;
    	try {
			stmt=conn.createStatement();
			rs=stmt.executeQuery(sql);
			if(rs.next()){
				classId=rs.getInt("Class_Id");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return classId;
    }
	protected abstract String getStringFromBlob(ResultSet rs, String columnName)
			throws Exception;
    protected abstract String getStringFromText(ResultSet rs, String columnName)
			throws Exception;
    /**
     * 从结果集中获取功能模板信息
     */
    private Template getTemplateFromResultSet(ResultSet rs) throws Exception{
		// Maps the summary columns of a template row. The large content columns are left to
		// getFullTemplateFromResultSet.
		Template aTemplate = new Template();
		aTemplate.setAccessCondition(StringTools.ifNull(rs.getString("AccessCondition")));
		aTemplate.setAccessMethod(StringTools.ifNull(rs.getString("AccessMethod")));
		aTemplate.setAppName(StringTools.ifNull(rs.getString("appName")));
		aTemplate.setClass_Id(rs.getInt("Class_Id"));
		// ComponentDefine is read through the subclass hook getStringFromText rather than plain
		// getString.
		aTemplate.setComponentDefine(StringTools.ifNull(getStringFromText(rs,"ComponentDefine")));
		aTemplate.setFormular(StringTools.ifNull(rs.getString("Formular")));
		aTemplate.setInputParameter(StringTools.ifNull(rs.getString("InputParameter")));
		aTemplate.setCacheTime(rs.getInt("CacheTime"));
		aTemplate.setMobileTemplate(rs.getInt("IsEntrance"));
		// IsNeedLogin is read in its own try. A row set lacking that column still maps, and the
		// template keeps whatever value a new Template holds.
		try{
			aTemplate.setIsNeedLogin(rs.getInt("IsNeedLogin"));
		}catch(Exception e){
		}
		aTemplate.setRoleId(StringTools.ifNull(rs.getString("RoleId")));
		aTemplate.setStatus(rs.getInt("Status"));
		aTemplate.setSubmitTarget(StringTools.ifNull(rs.getString("SubmitTarget")));
		aTemplate.setTemp_Id(rs.getInt("Temp_Id"));
		aTemplate.setTemplateName(StringTools.ifNull(rs.getString("TemplateName")));
		aTemplate.setVariableDefine(StringTools.ifNull(rs.getString("VariableDefine")));
		aTemplate.setClass_Id(rs.getInt("Class_Id"));
		// Only BindingMode 1 counts as data binding; any other value reads as false.
		aTemplate.setDataBinding(rs.getInt("BindingMode")==1);
		return aTemplate;
    }
    /**
     * 获取某个模板的模板内容
     */
    public Template getFullTemplateByKey(int id) {
		// Returns null when no template has this id or the read fails.
		Template aTemplate = null;
		String sql="select * from Templatedefine_sys where Temp_Id=" + id;
		Statement stmt=null;
		ResultSet rs=null;
		try{
			stmt=conn.createStatement();
			rs=stmt.executeQuery(sql);
			if (rs.next()) {
			    aTemplate = this.getFullTemplateFromResultSet(rs);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return aTemplate;
    }

    /**
     * 从结果集合获取功能模板信息,带有模板内容信息
     */
    private Template getFullTemplateFromResultSet(ResultSet rs) throws Exception{
		Template aTemplate = new Template();
		aTemplate.setTemp_Id(rs.getInt("Temp_Id"));
		aTemplate.setClass_Id(rs.getInt("Class_Id"));
		aTemplate.setTemplateName(StringTools.ifNull(rs.getString("TemplateName")));
		aTemplate.setAccessMethod(StringTools.ifNull(rs.getString("AccessMethod")));
		// Blob columns go through the Tools helpers: DataRetrRule via readFromBlob, while
		// HtmlContent and CompileContent go via readBytesFromBlob.
		aTemplate.setDataRetrRule(Tools.readFromBlob(rs.getBlob("DataRetrRule")));
		aTemplate.setHtmlContent(Tools.readBytesFromBlob(rs.getBlob("HtmlContent")));
		// Unlike in the summary mapper, ComponentDefine and AddDataRetrRule are not passed through
		// StringTools.ifNull here.
		aTemplate.setComponentDefine(this.getStringFromText(rs,"ComponentDefine"));
		aTemplate.setVariableDefine(StringTools.ifNull(rs.getString("VariableDefine")));
		aTemplate.setInputParameter(StringTools.ifNull(rs.getString("InputParameter")));
		aTemplate.setCacheTime(rs.getInt("CacheTime"));
		aTemplate.setAccessCondition(StringTools.ifNull(rs.getString("AccessCondition")));
		aTemplate.setStatus(rs.getInt("Status"));
		aTemplate.setAddDataRetrRule(this.getStringFromText(rs,"AddDataRetrRule"));
		aTemplate.setMobileTemplate(rs.getInt("IsEntrance"));

		aTemplate.setSubmitTarget(StringTools.ifNull(rs.getString("SubmitTarget")));
		aTemplate.setFormular(StringTools.ifNull(rs.getString("Formular")));
		aTemplate.setItemTypePosition(rs.getInt("ItemTypePosition"));
		aTemplate.setCompileContent(Tools.readBytesFromBlob(rs.getBlob("CompileContent")));
		aTemplate.setRoleId(StringTools.ifNull(rs.getString("RoleId")));
		aTemplate.setRowRight(StringTools.ifNull(rs.getString("RowRight")));
		aTemplate.setAppName(StringTools.ifNull(rs.getString("appName")));
		try{
			aTemplate.setIsNeedLogin(rs.getInt("IsNeedLogin"));
		}catch(Exception e){
		}
		aTemplate.setDataBinding(rs.getInt("BindingMode")==1);
		return aTemplate;
    }
     /**
     * 对应temp_id的template全的功能模板字段
     * return TemplateField[]
     */
    public TemplateField[] getFullTempFieldsByTempId(int temp_Id){
    	TemplateField[] fields=null;
    	String sql=null;
    	TemplateField aField;
    	Vector vt=new Vector();
    	Statement smt=null;
    	ResultSet rs=null;
    	try{
    		smt=conn.createStatement();
    		sql="Select * from TemplateFieldDefine_sys where Temp_Id="+temp_Id;
    		rs=smt.executeQuery(sql);
    		while(rs.next()){
				aField=new TemplateField();
				aField.setTemp_Id(rs.getInt("Temp_Id"));
				aField.setId(rs.getInt("Id"));
				aField.setField_Id(rs.getInt("Field_Id"));
				aField.setAddField_Id(rs.getInt("Add_Field_Id"));
				aField.setDisChinaName(rs.getString("DisChinaName"));
				aField.setFormCtrlType(rs.getString("FormCtrltype"));
				aField.setFormCtrlName(rs.getString("FormCtrlName"));
				aField.setFieldAlias(rs.getString("FieldAlias"));
				aField.setAddFieldAlias(rs.getString("Add_FieldAlias"));
				// Only the first character of UseMethod is kept. A null or empty value throws, and
				// the catch below then leaves fields null for the whole template.
				aField.setUseMethod(rs.getString("UseMethod").charAt(0));
				aField.setOperator(StringTools.ifNull(rs.getString("Operator")));
				aField.setIsMustInput(rs.getInt("IsMustInput"));
				aField.setIsParameter(rs.getInt("IsParameter"));
				aField.setIsCodeItem(rs.getInt("IsCodeItem"));
				aField.setAssisAlias(rs.getString("AssisAlias"));
				aField.setDisplayStyle(rs.getString("DisplayStyle"));
				aField.setExample(rs.getString("Example"));
				aField.setRoleId(rs.getString("RoleId"));
				aField.setPrintCell(rs.getString("PrintCell"));
				aField.setDisplayOrder(rs.getInt("DisplayOrder"));
				vt.add(aField);
    		}
			// fields stays null when the template has no field rows.
			if(vt.size()>0){
				fields=new TemplateField[vt.size()];
				fields=(TemplateField[])vt.toArray(fields);
			}
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}finally{
    		ConnectionManager.close(rs);
    		ConnectionManager.close(smt);
    	}
    	return fields;
    }

    /**
     * 导入功能模板字段
     * @param method 0:增加（防止Id冲突）,1:修改
     */
    public void importTemplateFields(ArrayList templateFields,int method) throws Exception{

    	String sql=null;
    	// method 0 inserts; any other value updates.
    	if(method==0){
			sql="Insert into TemplateFieldDefine_sys(Field_Id,Add_Field_Id,DisChinaName,FormCtrltype"
				+",FormCtrlName,FieldAlias,Add_FieldAlias,UseMethod,Operator,IsMustInput,IsParameter,IsCodeItem,AssisAlias"
				+",DisplayStyle,Example,RoleId,PrintCell,DisplayOrder,Temp_Id,Id) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    	}else{
			// Both statements list the same columns in the same order, with Temp_Id and Id last.
			// In the update those two form the where key, so one binding sequence below serves
			// both.
			sql="Update TemplateFieldDefine_sys set Field_Id=?,Add_Field_Id=?,DisChinaName=?,FormCtrltype=?"
				+",FormCtrlName=?,FieldAlias=?,Add_FieldAlias=?,UseMethod=?,Operator=?,IsMustInput=?,IsParameter=?,IsCodeItem=?,AssisAlias=?"
				+",DisplayStyle=?,Example=?,RoleId=?,PrintCell=?,DisplayOrder=? where Temp_Id=? and Id=?";
    	}
    	int x=1;
    	PreparedStatement ps=null;
    	try{
    		 ps=conn.prepareStatement(sql);
    		 for(int i=0;i< templateFields.size();i++){
				// x restarts at 1 for each field, and the last binding uses x without incrementing
				// it, as position 20.
				x=1;
				TemplateField tField=(TemplateField)templateFields.get(i);
				ps.setInt(x++,tField.getField_Id());
				ps.setInt(x++,tField.getAddField_Id());
				ps.setString(x++,StringTools.ifNull(tField.getDisChinaName()));
				ps.setString(x++,StringTools.ifNull(tField.getFormCtrlType()));
				ps.setString(x++,StringTools.ifNull(tField.getFormCtrlName()));
				ps.setString(x++,StringTools.ifNull(tField.getFieldAlias()));
				ps.setString(x++,StringTools.ifNull(tField.getAddFieldAlias()));
				ps.setString(x++,tField.getUseMethod()+"");
				ps.setString(x++,StringTools.ifNull(tField.getOperator()));
				ps.setInt(x++,tField.getIsMustInput());
				ps.setInt(x++,tField.getIsParameter());
				ps.setInt(x++,tField.getCodeItem());
				ps.setString(x++,StringTools.ifNull(tField.getAssisAlias()));
				ps.setString(x++,StringTools.ifNull(tField.getDisplayStyle()));
				ps.setString(x++,StringTools.ifNull(tField.getExample()));
				ps.setString(x++,StringTools.ifNull(tField.getRoleId()));
				ps.setString(x++,StringTools.ifNull(tField.getPrintCell()));
				ps.setInt(x++,tField.getDisplayOrder());
				ps.setInt(x++,tField.getTemp_Id());
				ps.setInt(x,tField.getId());
				ps.execute();
    		 }
    	}catch(Exception ex){
    		// Errors propagate to the import caller. This method only closes the statement and
    		// does no rollback.
    		throw ex;
    	}finally{
    		ConnectionManager.close(ps);
    	}
    }

    /**
	 * 删除多个功能模板字段信息
	 */
	public void deleteTemplateFields(int temp_Id,HashMap values) throws Exception{
		// An empty map returns before any statement is prepared.
		if(values.size()==0) return;
		Iterator its=values.keySet().iterator();
		String sql="Delete from TemplateFieldDefine_sys where Temp_Id=? and Id=?";
		PreparedStatement ps=null;
		try{
			ps=conn.prepareStatement(sql);
			while(its.hasNext()){
				String id=(String)its.next();
				ps.setInt(1,temp_Id);
				// Keys must be decimal strings, as getExistFieldIdByTemplate produces. A
				// non-numeric key throws and stops the loop, and rows deleted before it are not
				// undone here.
				ps.setInt(2,Integer.parseInt(id));
				ps.execute();
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			ConnectionManager.close(ps);
		}
	}

	/**
	 * 导入功能模板的动作定义
	 * @param method 0：增加，1：修改
	 */
	public void importTemplateActions(ArrayList templateactions,int method) throws Exception{
		String sql=null;
		if(method==0){
			// Uses the same layout as importTemplateFields: Temp_Id and Id come last in both
			// statements, so they double as the update's key.
			sql="Insert into TemplateActionDefine_sys(Action_Type,Class,Temp_Id,Id) values(?,?,?,?)";
		}else{
			sql="Update TemplateActionDefine_sys set Action_Type=?,Class=? where Temp_Id=? and Id=?";
		}
		int x=1;
		PreparedStatement ps=null;
		try{
			ps=conn.prepareStatement(sql);
			for(int i=0;i<templateactions.size();i++){
				x=1;
				TemplateActionBean action=(TemplateActionBean)templateactions.get(i);
				ps.setInt(x++,action.getActionType());
				// Class is bound as it comes here, whereas addTemplateAction passes it through
				// StringTools.ifNull.
				ps.setString(x++,action.getActionClass());
				ps.setInt(x++,action.getTemp_Id());
				ps.setInt(x,action.getId());
				ps.execute();
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			ConnectionManager.close(ps);
		}
	}

	/**
	 * 删除多个功能模板的动作定义信息
	 */
	public void deleteTemplateActions(int temp_Id,HashMap values) throws Exception{
		if(values.size()==0) return;
		Iterator its=values.keySet().iterator();
		String sql="Delete from TemplateActionDefine_sys where Temp_Id=? and Id=?";
		PreparedStatement ps=null;
		try{
			ps=conn.prepareStatement(sql);
			while(its.hasNext()){
				String id=(String)its.next();
				ps.setInt(1,temp_Id);
				// Keys are parsed as integers, as produced by getExistActionIdByTemplate; a bad
				// key throws and ends the loop.
				ps.setInt(2,Integer.parseInt(id));
				ps.execute();
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			ConnectionManager.close(ps);
		}
	}

	/**
	 * Maps rows from getHtmlUnit's seven-column select and from the subclass page query in
	 * getAllHtmlUnit.
	 */
	protected abstract HtmlUnit getHtmlUnitFromResultSet(ResultSet rs) throws Exception;
	/**
	 * Maps full rows selected with *, as in getFullHtmlUnit and getHtmlUnitByIds.
	 */
	protected abstract HtmlUnit getHtmlUnitFromResultSet0(ResultSet rs) throws Exception;

	/**
    增加HtmlUnit
    * @param htmlUnit
    * @return 0:增加成功,其他:增加失败(重复)
    */
    public abstract int addHtmlUnit(HtmlUnit htmlUnit);
	/**
    修改HtmlUnit
    * @param htmlUnit 
    * @return 0:修改成功,其他:修改失败(重复)
    */
    public abstract int modifyHtmlUnit(HtmlUnit htmlUnit);

	/**
	 * 获取指定编号的html物理构件信息
	 * @param id 功能模板物理构件编号
	 */
	public HtmlUnit getHtmlUnit(int id){
		// Returns null when the id is unknown or the query fails.
		String sql="select Id,UnitName,Class_Id,Type,Content,Description,State from HtmlUnit_sys where Id="+id;
		Statement smt=null;
		ResultSet rs=null;
		HtmlUnit html=null;
		try{
			smt=conn.createStatement();
			rs=smt.executeQuery(sql);
			if(rs.next()){
				html=this.getHtmlUnitFromResultSet(rs);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return html;
	}

	/**
	 * 获取指定编号的html物理构件详细信息
	 * @param id 功能模板物理构件编号
	 */
	public HtmlUnit getFullHtmlUnit(int id){
		String sql="select * from HtmlUnit_sys where Id="+id;
		Statement smt=null;
		ResultSet rs=null;
		HtmlUnit html=null;
		try{
			smt=conn.createStatement();
			rs=smt.executeQuery(sql);
			if(rs.next()){
				html=this.getHtmlUnitFromResultSet0(rs);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return html;
	}

	/**
	 * 删除html物理构件
	 * @return 0:删除成功,-1:删除失败
	 */
	public int deleteHtmlUnit(String[] ids){
		int stateCode=0;

		String sql="delete from HtmlUnit_sys where Id=?";

		PreparedStatement ps=null;
		boolean autoCommit=true;
		try{
			// The caller's auto-commit setting is remembered here and restored in finally.
			autoCommit=conn.getAutoCommit();
			conn.setAutoCommit(false);
			ps=conn.prepareStatement(sql);
			for(int i=0;i<ids.length;i++){
				// Ids are parsed in base 10. With {"4","x"}, the bad id throws after 4 was
				// deleted, the rollback undoes that delete, and the result is -1.
				ps.setInt(1,Integer.parseInt(ids[i],10));
				ps.execute();
			}
			conn.commit();
		}catch(Exception ex){
			stateCode=-1;
			ex.printStackTrace();
			ConnectionManager.rollback(conn);
		}finally{
			ConnectionManager.setAutoCommit(conn,autoCommit);
			ConnectionManager.close(ps);
		}
		return stateCode;
	}
		
	/**
	 * Receives the same filters as the count query in getAllHtmlUnit, plus the start offset and
	 * the page size.
	 */
	protected abstract String getHtmlUnitSql(int startPos, int pageSize, String name, int classId, int type, int id);
	/**
	 * 根据页码，名称，功能模板分类，显示格式类型，编号，获取HMTL资源
	 * @param pageNum 页码
	 * @param pageSize 分页大小
	 * @param name 名称
	 * @param classId 功能模板分类，当不为-1时用于查询，-1不用于此查询
	 * @param type 显示格式类型，当classId=-1时才用于此条件查询，否则不用于查询，使用0来支持重载
	 * @param id 编号，当不为-1时用于此查询，否则用于根据名称进行模糊查询
	 */
	public PageObjectBean getAllHtmlUnit(int pageNum,int pageSize,String name,int classId,int type,int id){
		HtmlUnit[] hus=null;
		PageObjectBean pob=new PageObjectBean();
		String sql=null;
		String sqlCount="select count(*) from HtmlUnit_sys";
		int startPos=0;
		Statement smt=null;
		PreparedStatement psCount=null;
		ResultSet rs=null;
		ArrayList list=new ArrayList();
		boolean byName=false;
		// A classId other than -1 filters by category; otherwise type filters, compared as quoted
		// text.
		if(classId!=-1){
			sqlCount+=" where Class_Id="+classId;
		}else{
			sqlCount+=" where Type='"+type+"'";
		}
		// An exact id takes precedence over the name. Only with id -1 and a non-blank name is a
		// LIKE match added, bound as %name%.
		if(id!=-1){
			sqlCount+=" and Id="+id;
		}else if(!StringTools.isBlankStr(name)){
			sqlCount+=" and UnitName like ?";
			byName=true;
		}
		// A pageSize of zero or less becomes DEFAULT_PAGE_SIZE. pageNum 3 with size 12 starts at
		// row 24, and any pageNum below 1 starts at 0.
		if(pageSize<=0) pageSize=DEFAULT_PAGE_SIZE;
		if(pageNum<1){
			startPos=0;
		}else{
			startPos=(pageNum-1)*pageSize;
		}
		// If (pageNum-1)*pageSize overflows int and wraps negative, the start is clamped to 0.
		if(startPos<0) startPos=0;
		// The page number is recorded as passed, even when it was below 1.
		pob.setCurrentPage(pageNum);
		pob.setPageSize(pageSize);
		try{
			psCount=conn.prepareStatement(sqlCount);
			if(byName) psCount.setString(1,"%"+name+"%");
			rs=psCount.executeQuery();
			if(rs.next()){
				pob.setTotalRecordCount(rs.getInt(1));
			}
			// The count result set is closed before rs is reused for the page query.
			ConnectionManager.close(rs);
			smt=conn.createStatement();
			sql=getHtmlUnitSql(startPos,pageSize,name,classId,type,id);
			rs=smt.executeQuery(sql);
			while(rs.next()){
			  list.add(getHtmlUnitFromResultSet(rs));
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(psCount);
			ConnectionManager.close(smt);
		}
		// The list object is null rather than an empty array when the page is empty or a query
		// failed.
		if(list.size()>0){
			hus= new HtmlUnit[list.size()];
			hus=(HtmlUnit[])list.toArray(hus);
		}
		pob.setListObject(hus);
		return pob;
	}
	/**
	 * 根据页码，功能模板分类，显示格式类型，编号，获取HMTL资源
	 * @param pageNum 页码
	 * @param classId 功能模板分类，当不为-1时用于查询，-1不用于此查询<br/>
	 *       classId=-1分为2种情况(根据编号精确查询id不为-1+根据名称进行模糊查询id=-1)
	 *       而起作用的是if(id!=-1) 这个判断。。。
	 * @param type 显示格式类型，当classId=-1时才用于此条件查询，否则不用于查询，使用0来支持重载
	 * @param id 编号，当不为-1时用于此查询，否则用于根据名称进行模糊查询
	 * @param name 名称
	 */
	public PageObjectBean getAllHtmlUnit(int pageNum,String name,int classId,int type,int id){
		// Fixed page size of 12.
		return getAllHtmlUnit(pageNum,12,name,classId,type,id);
	}
	/**
	 * 根据显示格式类型获取可用的HTML组件资源
	 * @param type 显示格式类型
	 * @param state 状态
	 */
	public HtmlUnit[] getHtmlUnitByType(int type,int state) throws Exception{
		HtmlUnit[] units=null;
		HtmlUnit unit=null;
		ArrayList list=new ArrayList();
		Statement smt=null;
		ResultSet rs=null;
		// Errors propagate to the caller; the finally block only closes resources.
		String sql="Select Id,Class_Id,UnitName,TokenNumber,State from HtmlUnit_sys where Type="+type+" and State="+state;
		try{
		smt=conn.createStatement();
		rs=smt.executeQuery(sql);
		while(rs.next()){
			unit=new HtmlUnit();			
			unit.setId(rs.getInt("Id"));
			unit.setClassId(rs.getInt("Class_Id"));
			unit.setUnitName(StringTools.ifNull(rs.getString("UnitName")));
			unit.setTokenNumber(rs.getInt("TokenNumber"));
			// Type is taken from the argument, since every selected row matched it.
			unit.setType(type);
			unit.setState(rs.getInt("State"));
			list.add(unit);
		}
		if(list.size()>0){
			units=new HtmlUnit[list.size()];
			units=(HtmlUnit[])list.toArray(units);
		}
		return units;
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
	}
	/**
	 * 获取指定编号的HTML组件信息
	 * @param ids HTML组件信息
	 */	  
	protected HtmlUnit[] getHtmlUnitByIds(String ids) throws Exception{
		// ids is a comma-separated list placed inside in(...), so checkKeyword is called on it
		// first.
		this.checkKeyword(ids);
		HtmlUnit[] units=null;
		HtmlUnit unit=null;
		ArrayList list=new ArrayList();
		Statement smt=null;
		ResultSet rs=null;
		String sql="Select * from HtmlUnit_sys where Id in("+ids+")";
		try{
		smt=conn.createStatement();
		rs=smt.executeQuery(sql);
		while(rs.next()){
			unit=this.getHtmlUnitFromResultSet0(rs);
			list.add(unit);
		}
		if(list.size()>0){
			units=new HtmlUnit[list.size()];
			units=(HtmlUnit[])list.toArray(units);
		}
		return units;
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
	}
	/**
	 * 导入单个HTML组件的信息
	 * @param unit html组件
	 * @param classId 分类的编号
	 * @param isKeepId 设定在导入时是否保证HTML组件Id
	 */
	protected abstract void importNewHtmlUnit(HtmlUnit unit,int classId,boolean isKeepId) throws Exception;
	/**
	 * 导入HTML组件的信息
	 * @param ids html组件编号列表,通过逗号分隔
	 * @param classId 分类的编号
	 * @param tm 功能模板管理器
	 * @param isKeepId 设定在导入时是否保证HTML组件Id
	 */
	public void importHtmlUnit(String ids,int classId,TemplateManager tm,boolean isKeepId) throws Exception{
		// Reads the units from tm, which may be a manager for another database, and writes each
		// one through this manager's importNewHtmlUnit. Ids that tm does not know produce no rows,
		// and a null result imports nothing.
		HtmlUnit[] units=tm.getHtmlUnitByIds(ids);
		if(units!=null){
			for(int i=0;i<units.length;i++){
				this.importNewHtmlUnit(units[i],classId,isKeepId);
			}
		}
	}

	/**
	 * 获取指定功能模板中关联的相关资源,主要用于导出功能模板设置时,读取该功能模板的相关资源
	 * @param temp_Id 功能模板编号
	 */
	public TemplateResource getRelateResources(int temp_Id) throws Exception{
		TemplateResource res=new TemplateResource();
		// One Statement serves every query in turn. Under JDBC, running a new query on it closes
		// the previous result set, so each rs is fully consumed before the next query.
		Statement smt=conn.createStatement();
		ResultSet rs=null;
		StringBuffer _sb=new StringBuffer();
		int _id=0;
		try{
		//获取TemplateDefine_sys中的ComponentDefine字段
		String sqlComponent="Select ComponentDefine from TemplateDefine_sys where Temp_Id="+temp_Id;
		rs=smt.executeQuery(sqlComponent);
		if(rs.next()){
			res.setComponentDefine(this.getStringFromText(rs,"ComponentDefine"));
		}
		// Collects the user tables behind the template's fields, from both Field_Id and
		// Add_Field_Id, as one UNION query.
		StringBuffer sqlTableId=new StringBuffer("select Distinct(b.TableId) as TableId from TemplateFieldDefine_sys a,UserTableField_sys b where a.Temp_Id=");
		sqlTableId.append(temp_Id).append(" and a.Field_Id=b.Id and a.Field_Id>0");
		sqlTableId.append(" union ");
		sqlTableId.append("select Distinct(b.TableId) as TableId from TemplateFieldDefine_sys a,UserTableField_sys b where a.Temp_Id=")
			.append(temp_Id).append(" and a.Add_Field_Id=b.Id and a.Add_Field_Id>0");
		int pos=-1;
		// When a component definition exists it is parsed once. The parser, its query list ids and
		// its HTML unit ids are all stored on the result.
		if(!StringTools.isBlankStr(res.getComponentDefine())){
			ComponentParser cp=new ComponentParser();
			cp.parseDefinition(res.getComponentDefine());
			res.setComponentParser(cp);
			String[] listIds=cp.getQueryListId();
			String listId=null;
			res.setListId(listIds);
			res.setHtmlUnit(cp.getHtmlUnitId());
			if(listIds!=null){
				for(int x=0;x<listIds.length;x++){
					// A list id entry may carry extra text after a comma, and only the part before
					// the first comma is used. "12,abc" yields list 12, whose item fields add one
					// more UNION branch.
					if((pos=listIds[x].indexOf(","))!=-1){
						listId=listIds[x].substring(0,pos);
					}else{
						listId=listIds[x];
					}
					sqlTableId.append(" union select Distinct(b.TableId) as TableId from ListItemDefine_sys a,UserTableField_sys b where a.List_Id=")
						.append(listId).append(" and a.Field_Id=b.Id and a.Field_Id>0");
				}
			}
		}
		rs=smt.executeQuery(sqlTableId.toString());
		// A leading comma serves as a sentinel: a table id is appended only if ",id," is not
		// already present, so rows 5, 9, 5 give ",5,9,".
		_sb.append(",");
		while(rs.next()){
			_id=rs.getInt("TableId");
			if(_sb.indexOf(","+_id+",")==-1){
				_sb.append(_id).append(",");
			}
		}
		if(_sb.length()>1){
			// Strips both sentinels; the second deleteCharAt computes its index after the first
			// removal. ",5,9," becomes "5,9" and then {"5","9"}. With no rows the buffer is just
			// "," and tableId stays unset.
			res.setTableId(_sb.deleteCharAt(0).deleteCharAt(_sb.length()-1).toString().split(","));
		}
		//获取指定功能模板定义的功能模板字段定义的校验规则
		String sqlFieldVerify="select Id,PrintCell from TemplateFieldDefine_sys where Temp_Id="+temp_Id;
		rs=smt.executeQuery(sqlFieldVerify);
		ArrayList _list=null;
		// Only fields with a non-blank PrintCell are kept, as pairs of field Id and PrintCell
		// value; when none qualify, fieldVerifyId stays unset.
		while(rs.next()){
			String temp=rs.getString("PrintCell");
			if(!StringTools.isBlankStr(temp)){
				if(_list==null) _list=new ArrayList();
				_list.add(new String[]{rs.getInt("Id")+"",temp});
			}
		}
		if(_list!=null && _list.size()>0){
			String[][] _temp=new String[_list.size()][2];
			for(int i=0;i<_list.size();i++){
				String[] l=(String[])_list.get(i);
				_temp[i][0]=l[0];
				_temp[i][1]=l[1];
			}
			res.setFieldVerifyId(_temp);
		}
		return res;
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
	}

	/**
	 * 根据html构件原Id获取现有值与原Id的对应关系,主要用于导入功能模板时,原Id与导入现有系统后的html构件关系
	 * @param ids 格式为 id1,id2,id3...
	 */
	public String[][] getImportHtmlUnitIdRelation(String ids) throws Exception{
		// checkKeyword is called on the list before each id is quoted into a UNION query.
		this.checkKeyword(ids);
		String[] temp=ids.split(",");
		StringBuffer sqlBuf=new StringBuffer();
		String[][] result=new String[temp.length][2];
		Statement stmt=null;
		ResultSet rs=null;
		int x=0;
		// Each branch tags the matching HtmlUnit_sys rows with the original id as Oid, matching on
		// the ImportSource value from getImportSource; "3,8" builds two branches.
		for(int i=0;i<temp.length;i++){
			if(i>0)sqlBuf.append(" union ");
			sqlBuf.append("Select Id,'").append(temp[i]).append("' as Oid from HtmlUnit_sys where ImportSource='").
				append(this.getImportSource(temp[i])).append("'");
		}
		stmt=conn.createStatement();
		rs=stmt.executeQuery(sqlBuf.toString());
		// result has one slot per input id and is filled in row order. Ids with no match leave
		// trailing null pairs: if only 3 matches, the second entry stays {null,null}.
		while(rs.next()){
			result[x][0]=rs.getString("Oid");
			result[x++][1]=rs.getInt("Id")+"";
		}
		ConnectionManager.close(rs);
		ConnectionManager.close(stmt);
		return result;
	}


	/**
	 * 根据字段校验规则原Id获取现有值与原Id的对应关系,主要用于导入功能模板时,原Id与导入现有系统后的校验规则关系
	 * @param ids 格式为 id1,id2,id3...
	 */
	public String[][] getImportFieldVerifyIdRelation(String ids) throws Exception{
		this.checkKeyword(ids);
		String[] temp=ids.split(",");
		StringBuffer sqlBuf=new StringBuffer();
		String[][] result=new String[temp.length][2];
		Statement stmt=null;
		ResultSet rs=null;
		int x=0;
		for(int i=0;i<temp.length;i++){
			if(i>0)sqlBuf.append(" union ");
			// Same pairing as getImportHtmlUnitIdRelation, looked up in FieldVerifyDefine_sys.
			sqlBuf.append("Select Id,'").append(temp[i]).append("' as Oid from FieldVerifyDefine_sys where ImportSource='").
				append(this.getImportSource(temp[i])).append("'");
		}
		stmt=conn.createStatement();
		rs=stmt.executeQuery(sqlBuf.toString());
		// Filled in row order; unmatched ids leave null pairs at the end of result.
		while(rs.next()){
			result[x][0]=rs.getString("Oid");
			result[x++][1]=rs.getInt("Id")+"";
		}
		ConnectionManager.close(stmt);
		return result;
	}

	public abstract int importHtmlUnit(HtmlUnit htmlUnit,int classId);
	
}
