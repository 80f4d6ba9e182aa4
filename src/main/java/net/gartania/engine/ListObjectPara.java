/*
 * Per-request settings for outputting a list: page, page size, style, sort fields and one
 * ListFieldPara per column, most of them filled by ListObject.getListObjectPara. getQuerySql turns
 * the base SQL into the statement that is run: form. and session. placeholders are replaced with
 * request values, then generateSql inserts the department code and appends the row-right and form
 * conditions. The result is cached in dynamicSql, and baseSql itself is overwritten, so the
 * template context must be set before the first call. setBaseSql after that call does not change
 * the cached result. setTransitionSql skips all of this processing.
 */
package net.gartania.engine;

import net.gartania.engine.common.A_ListObjectTools;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.node.context.QueryListContext;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * 列表对象参数类，根据列表对象生成的与特定模板相关的参数类
 * 该类提供了对于输出列表的相关参数，即页码，页面大小等
 */

public class ListObjectPara{
    private ListObject listObject=null;

    /**
     * Never below 1: setCurrentPage turns 0 or negative pages into 1.
     */
    private int currentPage=1;
    
    private int pageSize=0;

    private boolean isPrintSql=false;

    private boolean isTransition = false;

    private String countSql = null;
    
    private int paginationId=0;
    
    private boolean formatFloat=false;
    
    private String formPrefix;
    
    private ListFieldPara []fPara=null;

    private int listStyle=0;

    private TableObject []tables=null;
    
    private String baseSql=null;
    
    private String orderFields;
    
    private String otherSortField=null;
    
    private int temp_Id=0;

    private String rowRight;

    private String componentName=null;

    private int addResultLine=0;

    private QueryListContext context=null;
    
    private TemplateContext tContext=null;

    public void setContext(QueryListContext context){
        this.context=context;
    }

    public QueryListContext getContext(){
        return this.context;
    }
    
    public void setTemplateContext(TemplateContext tContext){
        this.tContext=tContext;
    }
    
    public TemplateContext getTemplateContext(){
        return tContext;
    }
    
    public int getCurrentPage() {
        return currentPage;
    }
    
    void setTablesObjects(TableObject []tables){
       this.tables=tables;
    }
    
    public TableObject[] getTableObject(){
       return tables;
    }
     
    public void setCurrentPage(int currentPage) {
        if (currentPage<=0) 
            this.currentPage=1;
        else
            this.currentPage = currentPage;
    }
    
    void setFieldsPara(ListFieldPara[] fPara){
        this.fPara=fPara;
    }
    
    public ListFieldPara get(int index){
        return fPara[index];
    }

    public int length(){
        return fPara.length;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize){
        this.pageSize=pageSize;
    }
    
    /**
     * Cached result of getQuerySql; once set, substitution and generateSql do not run again.
     */
    private String dynamicSql=null;
    
    /**
     * A placeholder starts at "form." or "session." (matched in any case) and runs up to the next
     * '#', which is consumed, or to the end of the text. The whole text, prefix included, is
     * passed to StringTools to look up the value. Example: "where a=form.x#" with request value 5
     * gives "where a=5".
     */
    public String getQuerySql() throws Exception{
        int pos=-1;
        int pos1=-1;
        int from=0;
        if(isTransition) return baseSql;

        if (dynamicSql==null) {	
        	// from moves past each inserted value, so text brought in by a form value is not
        	// scanned again.
        	while ((pos=baseSql.toLowerCase().indexOf("form.",from))!=-1)
        	{
        		pos1=baseSql.indexOf("#",pos);
        		if (pos1==-1) pos1=baseSql.length();
        		String v=baseSql.substring(pos,pos1);
        		
        		// A trailing '$' always quotes the value through dealWithSingleQuote; without it,
        		// toSqlText decides from the value and the SQL before it.
        		if (v.endsWith("$")) 
        		{
        			v=v.substring(0,v.length()-1);
        			v=StringTools.getFormValue(tContext.getRequest(),v);
        			// 请求参数按所用数据库的写法放入引号内
        			v=listObject.dealWithSingleQuote(String.valueOf(v),false);
                    // When no '#' was found, nothing follows the value; otherwise the text resumes
                    // just after the '#'.
                    baseSql=baseSql.substring(0,pos)+v+(pos1==baseSql.length()?"":baseSql.substring(pos1+1));
                    from=pos+v.length();
        		}
        		else{
        			// The SQL before the placeholder is passed so toSqlText can tell whether the
        			// value falls inside a quoted literal.
        			v=toSqlText(listObject,StringTools.getFormValue(tContext.getRequest(),v),baseSql.substring(0,pos));
                    baseSql=baseSql.substring(0,pos)+v+(pos1==baseSql.length()?"":baseSql.substring(pos1+1));
                    from=pos+String.valueOf(v).length();
        		}
        	}
        	
        	while ((pos=baseSql.toLowerCase().indexOf("session."))!=-1){
        		pos1=baseSql.indexOf("#",pos);
        		if (pos1==-1) pos1=baseSql.length();
        		String v=baseSql.substring(pos,pos1);
        		
        		if (v.endsWith("$")){
        			v=v.substring(0,v.length()-1);
        			v=listObject.dealWithSingleQuote(String.valueOf(StringTools.getSessionValue(tContext.getRequest(),v)),false);
        			baseSql=baseSql.substring(0,pos)+v+(pos1==baseSql.length()?"":baseSql.substring(pos1+1));
        		}
        		else{
        			v=toSqlText(listObject,StringTools.getSessionValue(tContext.getRequest(),v),baseSql.substring(0,pos));
                    baseSql=baseSql.substring(0,pos)+v+(pos1==baseSql.length()?"":baseSql.substring(pos1+1));
        		}
        	}
        	
        	// Runs on the fully substituted text and fills the cache.
        	dynamicSql=generateSql(tables,baseSql);
        }
        
    	return dynamicSql;
    }
    
    /**
     * 不带$的参数值：位于语句的引号内时按所用数据库转义后原样放入；否则数值（或以逗号分隔的数值）
     * 原样放入，以逗号分隔的带引号取值逐项按所用数据库的写法重新放入引号内，其他值按所用数据库的写法放入引号内
     */
    static String toSqlText(ListObject listObject,String v,String sqlBefore){
        // A null value stays null, and string concatenation in the caller then inserts the text
        // "null".
        if (v==null) return null;
        boolean inQuote=false;
        // Counts single quotes not preceded by a backslash; an odd count means the value sits
        // inside a literal. Example: "name='it''s' and b='" holds five such quotes, so inQuote is
        // true.
        for (int i=0;i<sqlBefore.length();i++){
            if (sqlBefore.charAt(i)=='\\') i++;
            else if (sqlBefore.charAt(i)=='\'') inQuote=!inQuote;
        }
        String quoted=listObject.dealWithSingleQuote(v,false);
        // Inside a literal only the outer quote characters are dropped, keeping the escaping done
        // by dealWithSingleQuote.
        if (inQuote) return quoted.substring(1,quoted.length()-1);
        // Example: "'a', 'b''c'" is a quoted list; each item is unescaped ("b''c" becomes "b'c")
        // and quoted again, and the items are joined with commas.
        if (v.trim().matches("'([^']|'')*'(\\s*,\\s*'([^']|'')*')*")){
            StringBuffer list=new StringBuffer();
            java.util.regex.Matcher m=java.util.regex.Pattern.compile("'((?:[^']|'')*)'").matcher(v);
            while (m.find()) list.append(list.length()>0?",":"").append(listObject.dealWithSingleQuote(m.group(1).replace("''","'"),false));
            return list.toString();
        }
        // Only plain decimals such as "-1, 2.5" pass unquoted; forms such as ".5" or "1e3" are
        // quoted.
        return v.trim().matches("-?\\d+(\\.\\d+)?(\\s*,\\s*-?\\d+(\\.\\d+)?)*")?v:quoted;
    }
    
    public void setFormatFloat(boolean formatFloat){
        this.formatFloat=formatFloat;
    }
    
    public boolean isFormatFloat(){
        return this.formatFloat;
    }

    void setListObject(ListObject listObject){
        this.listObject=listObject;
    }

    public ListObject getListObject(){
        return listObject;
    }
    
    public void setPaginationId(int paginationId){
        this.paginationId=paginationId;
    }
    
    public int getPaginationId() {
        return paginationId;
    }
    
    public void setFormPrefix(String formPrefix){
        this.formPrefix=formPrefix;
    }
    
    public String getFormPrefix(){
        return this.formPrefix;
    }

    public void setListStyle(int listStyle){
        this.listStyle=listStyle;
    }
    
    public int getListStyle(){
        return this.listStyle;
    }

    public void setBaseSql(String baseSql){
        this.baseSql=baseSql;
    }

    public void setTransitionSql(String sql){
        this.baseSql=sql;
        this.isTransition=true;
    }    
        
    public String getBaseSql(){
    	return baseSql;
    }
        
    public int getTemp_Id(){
        return temp_Id;
    }
    
    public void setTemp_Id(int temp_Id){
        this.temp_Id=temp_Id;
    }    
        
    public String getOrderFields() {
        return (this.orderFields!=null)?this.orderFields.trim():"";
    }
    
    void setOrderFields(String orderFields) {
        this.orderFields = (orderFields==null)?"":orderFields;
    }
    
    public String getOtherSortField() {
        return (this.otherSortField!=null)?this.otherSortField:"";
    }
    
    public void setOtherSortField(String otherSortField) {
        this.otherSortField = (otherSortField==null)?"":otherSortField;
    }    

    public String getRowRight(){
        return rowRight;
    }

    public String doWithRowRight(){
        if(StringTools.isBlankStr(rowRight))
            return "";
        else
            return rowRight.replaceAll("@@"," and ");
    }

    public void setRowRight(String rowRight){
        this.rowRight=rowRight;
    }
    
    /**
     * Row-right text is appended before the form condition, so when it adds " where " the form
     * condition follows with " And ". A null sql throws an Exception.
     */
    protected String generateSql(TableObject[] tables,String sql) throws Exception {
    	String theFormTransCondition="";
        StringBuffer totalSql=new StringBuffer();
    	if (sql != null){
    	    // replaceAll reads the token as a regular expression and deptCode as a replacement
    	    // string.
    	    totalSql.append(sql.replaceAll(ListObject.SQL_REPLACE_DEPTCODE, listObject.deptCode));
    	    Template template=(tContext!=null)?tContext.getTemplate():null;
    		String confFile=null;
    		A_ListObjectTools tools=null;
        	// A template "dbconfig" whose database type differs from the default configuration
        	// takes the form condition from A_ListObjectTools for that type; otherwise the list
        	// object builds it.
        	if(template!=null && (confFile=template.getVariable("dbconfig"))!=null){
    	      	Configuration conf=ConnectionManager.getInstance().getConfiguration(confFile);
    	      	if(conf!=null && !conf.getDb_Type().equals(Configuration.getInstance().getDb_Type())){
    	      		tools=A_ListObjectTools.getInstance(conf.getDb_Type());
    	      		tools.setListObject(listObject);
    	      		theFormTransCondition=tools.getFormCondition(tables);
    	      	}
        	}
    		if(tools==null) theFormTransCondition=listObject.getFormCondition(tables);    		
    	    if(!StringTools.isBlankStr(rowRight)){
    	    	// The check finds " where " anywhere past the first character, subqueries
    	    	// included, and needs a space on both sides, so a "where" followed by a line break
    	    	// chooses " where " again.
    	    	if(totalSql.toString().toLowerCase().indexOf(" where ")>0)
    	    	    totalSql.append(" And "+doWithRowRight());
    	    	else
    	    		totalSql.append(" where "+doWithRowRight()); 
    	    }
    	    if(!theFormTransCondition.equals("")){
    	        if(totalSql.toString().toLowerCase().indexOf(" where ")>0)
    	    	    totalSql.append(" And "+theFormTransCondition);
    	        else
    	    		totalSql.append(" where "+theFormTransCondition); 
    	    }
    	} else{
    		throw new Exception("数据提取规则不存在！");
    	}
    	return totalSql.toString();
    }

    public void setAddResultLine(int addResultLine){
        this.addResultLine=addResultLine;
    }

    public int getAddResultLine(){
        return this.addResultLine;
    }

    public void setPrintSql(boolean isPrintSql){
		this.isPrintSql = isPrintSql;
	}

	public boolean isPrintSql(){
		return this.isPrintSql;
	}

    public void setCountSql(String countSql){
        this.countSql = countSql;
    }

    public String getCountSql(){
        return this.countSql;
    }

    public void setComponentName(String componentName){
        this.componentName = componentName;
    }

    public String getComponentName(){
        return this.componentName;
    }

}
