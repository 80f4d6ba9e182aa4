/*
 * Supplies the MySQL form of the template manager: SQL text builders for template classes,
 * templates, template actions and HTML units, plus methods that map result rows to objects and run
 * inserts and updates on the inherited connection conn. A direct child's hierarchy code is its
 * parent's code plus three characters, and top-level codes are three characters long. New ids come
 * from a SequenceManager when it returns a positive value, and otherwise from the table's current
 * maximum plus one. String values inlined into SQL text are escaped by doubling backslashes and
 * single quotes; the other values are bound as statement parameters.
 */
package net.zalrovia.manager.mysql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.zalrovia.eo.Template;
import net.zalrovia.manager.SequenceManager;
import net.zalrovia.templatedefine.eo.HtmlUnit;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class TemplateManager extends net.zalrovia.manager.TemplateManager {


	@Override
	protected String getChildHierarchySql(int id)
	{
		// The first branch returns the class's own hierarchy. The second returns the largest
		// hierarchy among its direct children, meaning codes that start with the parent's code and
		// are exactly three characters longer. Example: parent 001 with children 001001 and 001002
		// yields rows 001 and 001002. Both branches add a constant 0 column.
		String sql = "select hierarchy, 0 from templateClassDefine_sys where Id=" + id +
		" union select max(a.hierarchy), 0 from templateClassDefine_sys a,templateClassDefine_sys b"
		+ " where b.id=" + id + " and left(a.hierarchy,length(b.hierarchy))=b.hierarchy"
		+ " and length(a.hierarchy)=length(b.hierarchy)+3";
		return sql;
	}
    
    @Override
    protected String getChildHierarchySql1()
    {
        // Largest top-level code, since top-level hierarchies are exactly three characters long.
        String sql = "select max(hierarchy) from TemplateClassDefine_sys where length(hierarchy)=3";
        return sql;
    }
	
    
    @Override
    protected String getAddTemplateClassSql(){
    	// The insert selects from the table itself. An aggregate without GROUP BY returns exactly
    	// one row even when the table is empty, and IFNULL replaces the NULL that max gives on an
    	// empty table. Example: sequence 12 gives IFNULL(max(12),12), which is 12 whatever the row
    	// count; with no sequence the id is the largest Id plus 1, or 1 for an empty table.
    	SequenceManager sqlmgr = new SequenceManager("tclass", conn);
    	int seq = sqlmgr.getNextSequence();
		String id = null;
		if(seq > 0){
			id = "IFNULL(max(" + seq + ")," + seq + ")";
		}else{
			id = "IFNULL(max(Id),0)+1";
		}
		String sql = " insert into TemplateClassDefine_sys(Id ,parentId,name,hierarchy) select " + id + ",?,?,? from templateClassDefine_sys";
		
		// Reads appId from the current HTTP session through Spring's request holder, so this must
		// run on a thread bound to a web request; outside one, getRequestAttributes returns null.
		HttpServletRequest request = ((ServletRequestAttributes)RequestContextHolder.getRequestAttributes()).getRequest();
		HttpSession session = request.getSession();
		String appId = (String)session.getAttribute("appId");
		// A blank appId, or the literal text null, keeps the insert without an appId column. Any
		// other appId is escaped and inlined as a string constant.
		if (StringUtils.isNotBlank(appId) && !appId.equals("null") )
			sql = " insert into TemplateClassDefine_sys(Id ,parentId,name,hierarchy,appId) select " + id + ",?,?,?,'"+escapeLiteral(appId)+"' from templateClassDefine_sys";
		return sql;
	} 
    
    
	@Override
	protected String getNextTemplateActionSql(int temp_Id){
		// Action ids are numbered per template, so the first action of a template gets 1.
		String sql = " select IFNULL(max(Id),0)+1 from TemplateActionDefine_sys where Temp_Id=" + temp_Id;
		return sql;
	}
	
	@Override
	protected String getUpdateTemplateClassSql(String len, String oldHierarchy) {
		
		// len is trimmed and parsed as an int, so non-numeric text throws NumberFormatException.
		// oldHierarchy is expected as items already joined by ',' and this method adds the outer
		// quotes. Each matching class gets a $ prefix on its hierarchy, which is the marker
		// getOrderOneTemplateClass later matches.
		return "update templateClassDefine_sys  set hierarchy = concat('$',hierarchy) where left(hierarchy, "+Integer.parseInt(len.trim())+") in('"+escapeLiteralList(oldHierarchy)+"')";
	}
	
	@Override
	protected String getOrderOneTemplateClass(String resHierarchy, String newHierarchy) {
		// Replaces the marked prefix, $ followed by resHierarchy, with newHierarchy and keeps the
		// rest of the code. Example: resHierarchy 001, newHierarchy 002 and row $001004 give
		// left(...,4) = $001 and substring from position 5 = 004, so the result is 002004.
		return "update templateClassDefine_sys set hierarchy=concat('"+escapeLiteral(newHierarchy)+"',substring(hierarchy," + (resHierarchy.length() + 2) + ")) where left(hierarchy," + (resHierarchy.length() + 1) + ")='$"+escapeLiteral(resHierarchy)+"'";
	}
	
	// 转义反斜杠和单引号，用于拼接到 SQL 字符串常量中
	private static String escapeLiteral(String value) {
		// A null input returns null, which string concatenation then writes as the text null.
		if (value == null) {
			return null;
		}
		// Example: a'b\c becomes a''b\\c.
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	// 逐项转义以 ',' 分隔的多个字符串常量
	private static String escapeLiteralList(String values) {
		if (values == null) {
			return null;
		}
		// The -1 limit keeps trailing empty items, so an input that ends in the separator keeps
		// its item count. Example: 001','002 splits into 001 and 002, and these are rejoined after
		// each is escaped.
		String[] parts = values.split("','", -1);
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < parts.length; k++) {
			if (k > 0) {
				sb.append("','");
			}
			sb.append(escapeLiteral(parts[k]));
		}
		return sb.toString();
	}
	
	/**
	 * 新增模板
	 */
	@Override
	protected String getAddTemplateSql(){
		// Uses the same id scheme as getAddTemplateClassSql, and leaves 14 placeholders after the
		// id to be bound in column order.
		SequenceManager sqlmgr = new SequenceManager("template", conn);
		int seq = sqlmgr.getNextSequence();
		String id = null;
		if(seq > 0){
			id = "IFNULL(max(" + seq + ")," + seq + ")";
		}else{
			id = "IFNULL(max(Temp_Id),0)+1";
		}
		return "Insert into TemplateDefine_sys(Temp_Id ,Class_Id,TemplateName,AccessMethod,"
				+"VariableDefine,InputParameter,CacheTime,AccessCondition,Status,"
				+"isEntrance,SubmitTarget,RoleId,appName,isNeedLogin,BindingMode) select " +id+ ",?,?,?,?,?,?,?,?,?,?,?,?,?,?  from TemplateDefine_sys";
	}



	protected String getComponentDefine(ResultSet rs) throws Exception
	{
		// Returns the raw column value without StringTools.ifNull, so a null column stays null.
		return rs.getString("ComponentDefine");
	}


	/**
	 * Reads only the columns that getHtmlUnitSql selects, so IndexArea and TokenNumber are not set
	 * here; getHtmlUnitFromResultSet0 reads them.
	 */
	@Override
	protected HtmlUnit getHtmlUnitFromResultSet(ResultSet rs) throws Exception{
		HtmlUnit hu = new HtmlUnit();
		hu.setId(rs.getInt("Id"));
		hu.setUnitName(StringTools.ifNull(rs.getString("UnitName")));
		hu.setClassId(rs.getInt("Class_Id"));
		hu.setType(rs.getInt("Type"));
		hu.setContent(StringTools.ifNull(rs.getString("Content")));
		hu.setDescription(StringTools.ifNull(rs.getString("Description")));
		hu.setState(rs.getInt("State"));
		return hu;
	}


	/**
	 * Inserts one HTML unit for an import. The statement is closed here and exceptions propagate
	 * to the caller.
	 */
	@Override
	protected void importNewHtmlUnit(HtmlUnit unit, int classId,boolean isKeepId) throws Exception {
	    String sql = null;
	    SequenceManager seqMgr = new SequenceManager("htmlunit", conn);
		int seq = seqMgr.getNextSequence();
		String id = null;
		if(seq > 0){
			id = "IFNULL(max(" + seq + ")," + seq + ")";
		}else{
			id= "IFNULL(max(Id),0)+1";
		}
		// With isKeepId the unit's own id is bound first and ten placeholders follow. Without it
		// the id comes from the sequence or the table maximum and only nine remain. For that
		// reason the index i advances instead of using fixed positions.
		if(isKeepId){
			sql = "Insert into HtmlUnit_sys(Id,Class_Id,UnitName,Type,Content,IndexArea,TokenNumber,Description,State,ImportSource) " 
	    		+ " values(?,?,?,?,?,?,?,?,?,?)";
		}else{
			sql = "Insert into HtmlUnit_sys(Id,Class_Id,UnitName,Type,Content,IndexArea,TokenNumber,Description,State,ImportSource) " 
	    		+ " select " +id+ ",?,?,?,?,?,?,?,?,? from HtmlUnit_sys";
		}
		
		PreparedStatement ps = null;
		int i = 1;
		try {
		ps = conn.prepareStatement(sql);
		if(isKeepId){
			ps.setInt(i++, unit.getId());
		}
		// A classId of zero or less keeps the unit's own class; a positive one places the unit in
		// that class.
		if(classId <= 0){
			ps.setInt(i++, unit.getClassId());
		}else{
			ps.setInt(i++, classId);
		}
		ps.setString(i++, unit.getUnitName());
		ps.setInt(i++, unit.getType());
		ps.setString(i++, unit.getContent());
		ps.setString(i++, unit.getIndexArea());
		ps.setInt(i++, unit.getTokenNumber());
		ps.setString(i++, unit.getDescription());
		ps.setInt(i++, unit.getState());
		// ImportSource is derived from the unit's incoming id in both modes.
		ps.setString(i, getImportSource(unit.getId()));
		ps.execute();
		} finally {
			ConnectionManager.close(ps);
		}
	}	
	
	
	/**
	 * Full mapping, including IndexArea and TokenNumber, for queries that also select those two
	 * columns.
	 */
	@Override
	protected HtmlUnit getHtmlUnitFromResultSet0(ResultSet rs) throws Exception{
		HtmlUnit hu = new HtmlUnit();
		hu.setId(rs.getInt("Id"));
		hu.setClassId(rs.getInt("Class_Id"));
		hu.setUnitName(StringTools.ifNull(rs.getString("UnitName")));
		hu.setType(rs.getInt("Type"));
		hu.setContent(StringTools.ifNull(rs.getString("Content")));
		hu.setIndexArea(StringTools.ifNull(rs.getString("IndexArea")));
		hu.setTokenNumber(rs.getInt("TokenNumber"));
		hu.setDescription(StringTools.ifNull(rs.getString("Description")));
		hu.setState(rs.getInt("State"));
		return hu;
	}
	
	@Override
	protected String getHtmlUnitSql(int startPos, int pageSize,String name, int classId, int type, int id) {
		StringBuffer sb = new StringBuffer();
		sb.append("select Id,UnitName,Class_Id,Type,Content,Description,State from HtmlUnit_sys");
		// A classId of -1 filters by type instead of class, and the type is compared as a quoted
		// literal.
		if(classId != -1){
			sb.append(" where Class_Id=").append(classId);
		}else{
			sb.append(" where Type='").append(type).append("'");
		}
		// An id other than -1 selects that single unit and ignores name; otherwise a non-blank
		// name adds a substring match.
		if(id != -1){
			sb.append(" and Id=").append(id);
		}else if(!StringTools.isBlankStr(name)){
			// 转义反斜杠和单引号，防止拼接 SQL 出错
			sb.append(" and UnitName like'%").append(name.replace("\\", "\\\\").replace("'", "''")).append("%'");
		}
		// MySQL limit offset,count: startPos 20 with pageSize 10 returns the 21st to 30th units
		// ordered by Id.
		sb.append(" order by Id limit ").append(startPos).append(",").append(pageSize);
		return sb.toString();
	}
	
	/**
	 * Uses the same id scheme as importNewHtmlUnit without a kept id, so the unit's own id is
	 * ignored. Returns 0 on success and -1 on any exception, after printing it.
	 */
	@Override
	public int addHtmlUnit(HtmlUnit unit) {
		int stateCode = 0;
		SequenceManager sqlmgr = new SequenceManager("htmlunit", conn);
		int seq = sqlmgr.getNextSequence();
		String id = null;
		if(seq > 0){
			id = "IFNULL(max(" + seq + ")," + seq + ")";
		}else{
			id= "IFNULL(max(Id),0)+1";
		}
	    String sql = "Insert into HtmlUnit_sys(Id,UnitName,Class_Id,Type,Content,Description,State) " 
	    		+ " select " +id+ ",?,?,?,?,?,? from HtmlUnit_sys";
	    PreparedStatement ps = null;
	    try {
	    	ps = conn.prepareStatement(sql);
	    	ps.setString(1, unit.getUnitName());
	    	ps.setInt(2, unit.getClassId());
	    	ps.setInt(3, unit.getType());
	    	ps.setString(4, unit.getContent());
	    	ps.setString(5, unit.getDescription());
	    	ps.setInt(6, unit.getState());
	    	ps.execute();
	    	ConnectionManager.close(ps);
		} catch (Exception ex) {
			stateCode = -1;
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}	
	
	/**
	 * Overwrites the editable columns of the unit matched by Id and leaves IndexArea and
	 * TokenNumber untouched. An Id with no row updates nothing and still returns 0, and any
	 * exception returns -1.
	 */
	@Override
	public int modifyHtmlUnit(HtmlUnit unit) {
		int stateCode = 0;
	    String sql = "update HtmlUnit_sys set UnitName=?,Class_Id=?,Type=?,Content=?,Description=?,State=? "
	    		+ "where Id=?";
	    PreparedStatement ps = null;
	    try {
	    	ps = conn.prepareStatement(sql);
	    	ps.setString(1, unit.getUnitName());
	    	ps.setInt(2, unit.getClassId());
	    	ps.setInt(3, unit.getType());
	    	ps.setString(4, unit.getContent());
	    	ps.setString(5, unit.getDescription());
	    	ps.setInt(6, unit.getState());
	    	ps.setInt(7, unit.getId());
	    	ps.execute();
	    	ConnectionManager.close(ps);
		} catch (Exception ex) {
			stateCode = -1;
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}	
	

	/**
	 * Reads a BLOB column as a string through Tools.readFromBlob, whereas getStringFromText reads
	 * the column directly as text.
	 */
	@Override
	protected String getStringFromBlob(ResultSet rs, String fieldName) throws Exception{
		return Tools.readFromBlob(rs.getBlob(fieldName));
	}
	
	@Override
	protected String getStringFromText(ResultSet rs, String fieldName) throws Exception{
		return rs.getString(fieldName);
	}
	
	
	/*
	 * isModify:false，新增；true，修改
	 */
	@Override
	protected void doImportTemplate(Template template, boolean isModify) throws Exception {
		// Both statements list Temp_Id last, as the WHERE key of the update and as the final
		// column of the insert, so one binding sequence serves both modes. Text values pass
		// through StringTools.ifNull, while HtmlContent and CompileContent are bound as raw bytes.
		String sql = null;
		if(isModify){
		    sql = "Update TemplateDefine_sys set Class_Id=?,TemplateName=?,AccessMethod=?,HtmlContent=?,DataRetrRule=?,"
	    	    + "ComponentDefine=?,VariableDefine=?,InputParameter=?,CacheTime=?,AccessCondition=?,"
	    	    + "Status=?,AddDataRetrRule=?,IsEntrance=?,SubmitTarget=?,Formular=?,"
	    	    + "ItemTypePosition=?,CompileContent=?,RoleId=?,RowRight=?,AppName=?,IsNeedLogin=?,"
	    	    + "BindingMode=? where Temp_Id=?";
		}else{
			sql = "Insert into TemplateDefine_sys (Class_Id,TemplateName,AccessMethod,HtmlContent,DataRetrRule,"
	    	    + "ComponentDefine,VariableDefine,InputParameter,CacheTime,AccessCondition,"
	    	    + "Status,AddDataRetrRule,IsEntrance,SubmitTarget,Formular,"
	    	    + "ItemTypePosition,CompileContent,RoleId,RowRight,AppName, IsNeedLogin, BindingMode, Temp_Id) " +
	    	    	" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		}
		PreparedStatement ps = null;
		int i = 1;
		try {
	    	ps = conn.prepareStatement(sql);
	    	ps.setInt(i++, template.getClass_Id());
	    	ps.setString(i++, template.getTemplateName());
	    	ps.setString(i++, template.getAccessMethod());
	    	ps.setBytes(i++, template.getHtmlContent());
	    	ps.setString(i++, StringTools.ifNull(template.getDataRetrRule()));
	    	ps.setString(i++, StringTools.ifNull(template.getComponentDefine()));
	    	ps.setString(i++, StringTools.ifNull(template.getVariableDefine()));
	    	ps.setString(i++, StringTools.ifNull(template.getInputParameter()));
	    	ps.setInt(i++, template.getCacheTime());
	    	ps.setString(i++, StringTools.ifNull(template.getAccessCondition()));
	    	ps.setInt(i++, template.getStatus());
	    	ps.setString(i++, StringTools.ifNull(template.getAddDataRetrRule()));
	    	ps.setInt(i++, (template.isMobileTemplate() ? 1 : 0));
	    	ps.setString(i++, StringTools.ifNull(template.getSubmitTarget()));
	    	ps.setString(i++, StringTools.ifNull(template.getFormular()));
	    	ps.setInt(i++, template.getItemTypePosition());
	    	ps.setBytes(i++, template.getCompileContent());
	    	ps.setString(i++, StringTools.ifNull(template.getRoleId()));
	    	ps.setString(i++, StringTools.ifNull(template.getRowRight()));
	    	ps.setString(i++, StringTools.ifNull(template.getAppName()));
	    	ps.setInt(i++, template.getIsNeedLogin());
	    	ps.setInt(i++, (template.isDataBinding() ? 1 : 0));
	    	ps.setInt(i, template.getTemp_Id());
	    	ps.execute();
	    	ConnectionManager.close(ps);
		} catch (Exception ex) {
			// Exceptions are rethrown unchanged; the statement is still closed in finally.
			throw ex;
		}finally{
			ConnectionManager.close(ps);
		}
	}

	@Override
	public int importHtmlUnit(HtmlUnit unit, int type) {
		PreparedStatement ps = null;
		int stateCode = 0;
		try {
			String sql = null;
			// type 0 inserts and type 1 overwrites. Any other value returns 1 without touching the
			// database. Both statements end with Id, so the same nine bindings fit either.
			if(type == 0) {
			    //新增
			    sql = "Insert into HtmlUnit_sys(Class_Id ,UnitName,Type,Content,IndexArea,TokenNumber,Description,State,Id) values(?,?,?,?,?,?,?,?,?)";
			} else if (type == 1) {
			    //覆盖
			    sql = "Update HtmlUnit_sys set Class_Id=? ,UnitName=?,Type=?,Content=?,IndexArea=?,TokenNumber=?,Description=?,State=? where Id=?";
			} else {
				return 1;
			}
			ps = conn.prepareStatement(sql);
			ps.setInt(1, unit.getClassId());
			ps.setString(2, unit.getUnitName());
			// Type is bound as a string rather than an int.
			ps.setString(3, unit.getType() + "");
			ps.setString(4, unit.getContent());
			ps.setString(5, unit.getIndexArea());
			ps.setInt(6, unit.getTokenNumber());
			ps.setString(7, StringTools.ifNull(unit.getDescription()));
			ps.setInt(8, unit.getState());
			ps.setInt(9, unit.getId());
			ps.execute();
			ConnectionManager.close(ps);
			
		}catch(Exception ex) {
		    ex.printStackTrace();
		    stateCode = -1;
		}finally{
			ConnectionManager.close(ps);
		}
		// Returns 0 on success and -1 when preparing or executing fails.
		return stateCode;
	}
	
}
