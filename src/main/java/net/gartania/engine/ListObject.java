/*
 * Abstract data list made of ListField columns kept in the order they are added, together with its
 * paging, sorting and display settings. Database-specific subclasses are loaded by package name
 * through getInstance and supply the database-dependent parts: query SQL, form conditions and
 * quoting. add gives each field its position and a back-reference, and merges its statistic flags
 * into the list. getListObjectPara copies the settings, plus one ListFieldPara per field, into a
 * ListObjectPara that ListObjectPara.getQuerySql later uses to build the SQL that is run.
 */
package net.gartania.engine;

import java.io.Serializable;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import net.gartania.engine.common.I_TemplatePara;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.I_TemplateConstant;

//数据列表对象

public abstract class ListObject implements Serializable{
    
    /**
     * Paged output; setListStyle falls back to this style when given 0 or a positive pagination
     * id.
     */
    public static final int LIST_STYLE_PAGE=1;
    
    public static final int LIST_STYLE_DIRECT=2;
    
    public static final int LIST_LINK=0;
    
    public static final int LIST_BUTTON=1;  
    
    /**
     * Bit flags tested against isShowTitleName; they can be combined, e.g. 0x3 shows both the main
     * and the column titles.
     */
    public static final int SHOW_COLUMN_TITLE=0x1;
    
    public static final int SHOW_MAIN_TITLE=0x2;    

    public static final int SHOW_DELETE_MESSAGE=0x100;
    
    /**
     * Token that ListObjectPara.generateSql replaces with deptCode throughout the base SQL.
     */
    public static final String SQL_REPLACE_DEPTCODE = "----SQL_REPLACE_DEPTCODE----";
    
    protected static final String singleQuotes="'";
    
    protected String listName="";
    
    protected int id;
    
    protected int temp_Id=0;
    
    protected String memo;
    
    /**
     * Holds ListField objects; a field's position in this list equals the index add gave it,
     * because add only appends.
     */
    protected ArrayList listFields=new ArrayList();
    
    private int pageSize=0;
    
    protected String deptCode="";
    
    protected int listStyle=0;
    
    protected String orderFields;
    
    private String otherSortField=null;
    
    private String styleSheet;
    
    private int linkButtonStyle=0;
    
    /**
     * Bitmask of the SHOW_* flags, stored as given by setIsShowTitleName.
     */
    private int isShowTitleName=0;

    /**
     * Bitwise OR of getStatMethod over every field added so far, so a bit is set when any field
     * asks for it.
     */
    private int statMethod=0;
    
    private int showSequence=1;

    private String attachHtml;

    /**
     * Next index handed out by add; it starts at 0 and grows by one per field.
     */
    private int index=0;

    private int paginationId=0;
    
    /**
     * Example: with isShowTitleName 0x101 this returns false, while isShowColumnTitle and
     * isShowDeleteMessage return true.
     */
    public boolean isShowMainTitle() {
        return (isShowTitleName & SHOW_MAIN_TITLE)==SHOW_MAIN_TITLE;
    }

    //是否显示列标题
    public boolean isShowColumnTitle() {
        return (isShowTitleName & SHOW_COLUMN_TITLE)==SHOW_COLUMN_TITLE;
    }

    //是否显示列表删除标记
    public boolean isShowDeleteMessage() {
        return (isShowTitleName & SHOW_DELETE_MESSAGE)==SHOW_DELETE_MESSAGE;
    }

    /**
     * A null type makes getInstance use A_DbManager.DEFAULT_DATABASE.
     */
    public static ListObject getInstance(){
        return getInstance(null);
    }
    
    public void setLinkButtonStyle(int button){
        // Values outside LIST_LINK..LIST_BUTTON are ignored and the previous style is kept.
        if(button>LIST_BUTTON || button<LIST_LINK) return;
        linkButtonStyle=button;
    }
    
    public int getLinkButtonStyle(){
        return linkButtonStyle;
    }
    
    /**
     * Loads net.gartania.engine.<db_Type>.ListObject by reflection. Any failure, such as an
     * unknown type, is printed and null is returned, so callers must check the result.
     */
    public static ListObject getInstance(String db_Type){
        ListObject list=null;
        String pkName=db_Type;
        
        try {
            if (pkName==null)
                pkName=A_DbManager.DEFAULT_DATABASE;
            list=(ListObject) Class.forName("net.gartania.engine."+pkName+".ListObject").newInstance();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return list;        
    }

    /**
     * Name-to-field cache built on the first getListFieldByName call. add does not clear it, so it
     * holds only the fields present at that first lookup.
     */
    protected HashMap listFieldsMap=null;
    
    
    /**
     * The index and back-reference are set before the field is appended, so the field can locate
     * itself in this list.
     */
    public void add(ListField theListField){
        theListField.setIndex(index++);
        theListField.setListObject(this);
        listFields.add(theListField);
        statMethod|=theListField.getStatMethod();
    }
    
    
    public ListField getListFieldByName(String name){
        // Synchronized so that concurrent first lookups build the map once. The map is filled
        // locally before it is published. A duplicate item name keeps the last field with that
        // name, and an unknown name returns null.
        synchronized(this){
            if(listFieldsMap==null){
                HashMap map=new HashMap();
                for(int i=0;i<listFields.size();i++){
                    ListField theListField=(ListField)listFields.get(i);
                    map.put(theListField.getListItemName(),theListField);
                }
                listFieldsMap=map;
            }
            return (ListField)listFieldsMap.get(name);
        }
    }
    
    public int getStatMethod(){
        return statMethod;
    }
    
    public ListField get(int index){
        return (ListField)listFields.get(index);
    }

    public int length(){
        return listFields.size();
    }
    
    protected abstract String getFormCondition(TableObject[] tables) throws Exception;

    /**
     * Gathers table aliases in first-seen order: those of the non-null tables first, then the part
     * before the first dot of each field alias and each link alias, skipping empty or repeated
     * ones. Example: tables aliased "t1" with fields "t1.a" and "t2.b" give ["t1","t2"]. Returns
     * null, not an empty array, when nothing is found.
     */
    public String[] getAllTableAlias(TableObject[] tables){
       ListField listField=null;
       ListLinkObject link=null;
       ArrayList tableAlias=new ArrayList();
       String tempTableAlias="";
       int pos=0;
       if(tables!=null){
       	  for(int i=0;i<tables.length;i++){
       	      if(tables[i]!=null) tableAlias.add(tables[i].getAlias());
       	  }
       }
       for(int i=0;i<length();i++){
           listField=get(i);
           pos=listField.getFieldAlias().indexOf(".");
           // pos>0 skips aliases with no dot or with a dot in first place, which have no table
           // part.
           if(pos>0){
           	   tempTableAlias=listField.getFieldAlias().substring(0,pos).trim();
           	   if(!tempTableAlias.equals("")&&!tableAlias.contains(tempTableAlias)) tableAlias.add(tempTableAlias);
           }
           for(int j=0;j<listField.length();j++){
        	   link=listField.get(j);
        	   pos=link.getFieldAlias().indexOf(".");
 	   	       if(pos>0){
	   	   	       tempTableAlias=link.getFieldAlias().substring(0,pos).trim();
	   	   	       if(!tempTableAlias.equals("")&&!tableAlias.contains(tempTableAlias)) tableAlias.add(tempTableAlias);
 	   	       }           	   	
           }
       }        
       String[] theTableAlises=null;

       if(tableAlias.size()>0){
       	  theTableAlises=new String[tableAlias.size()];
       	  theTableAlises=(String[])tableAlias.toArray(theTableAlises);
       }
       return theTableAlises;
    }
    
    
    /**
     * Defaults ignoreLobFields to false; the next overload then defaults includeCodeValue to
     * false.
     */
    public String makeQuerySql(String joinString, String[] tableAliasName, Connection conn, int joinMethod) throws Exception{
        return makeQuerySql(joinString,tableAliasName,conn,joinMethod,false);
    }
    
    public abstract String makeQuerySql(String joinString, String[] tableAliasName, Connection conn, int joinMethod, boolean ignoreLobFields, boolean includeCodeValue) throws Exception;
    
    public String makeQuerySql(String joinString, String[] tableAliasName, Connection conn, int joinMethod, boolean ignoreLobFields) throws Exception{
        return makeQuerySql(joinString,tableAliasName,conn,joinMethod,ignoreLobFields,false);
    }
            
    public String getListName(){
        return listName;
    }
    
    public void setListName(String listName){
        this.listName=listName;
    }
    
    public int getTemp_Id(){
        return temp_Id;
    }
    
    public void setTemp_Id(int temp_Id){
        this.temp_Id=temp_Id;
    }
    
    public String getMemo() {
        return memo;
    }
    
    public void setMemo(String memo) {
        this.memo = memo;
    }
    
    public int getId() {
        return id;
    }
    
    public void setId(int id) {
        this.id = id;
    }

    public void setDeptCode(String deptCode){
        this.deptCode=deptCode;
    }
    
    public int getListStyle(){
    	return listStyle;
    }
    
    /**
     * A listStyle of 0 means paged. Any positive paginationId also forces paged: (2, 5) gives
     * LIST_STYLE_PAGE, while (2, 0) keeps LIST_STYLE_DIRECT.
     */
    public void setListStyle(int listStyle,int paginationId){
    	if (listStyle==0)
    		listStyle=LIST_STYLE_PAGE;
        this.paginationId=paginationId;
    	if (paginationId>0)
    		this.listStyle=LIST_STYLE_PAGE;
    	else
    		this.listStyle=listStyle;
    }
    public String getOrderFields() {
        // Trimmed on read; null reads as "".
        return (this.orderFields!=null)?this.orderFields.trim():"";
    }
    public void setOrderFields(String orderFields) {
        this.orderFields = (orderFields==null)?"":orderFields;
    }
    
    public String getOtherSortField() {
        return (this.otherSortField!=null)?this.otherSortField:"";
    }
    
    public void setOtherSortField(String otherSortField) {
        this.otherSortField = (otherSortField==null)?"":otherSortField;
    }    
    
    /**
     * Returns the value quoted for the target database. ListObjectPara.toSqlText drops the first
     * and last characters of this result when the value sits inside an existing literal, so it
     * relies on one wrapping character at each end.
     */
    protected abstract String dealWithSingleQuote(String fieldValue,boolean keep);
    
    public String getStyleSheet() {
        return (styleSheet==null)?"":styleSheet;
    }
    
    public void setStyleSheet(String styleSheet) {
        this.styleSheet = (styleSheet==null)?"":styleSheet;
    }
    
    public int getIsShowTitleName(){
    	return isShowTitleName;
    }
    public void setIsShowTitleName(int isShowTileName){
    	isShowTitleName=isShowTileName;
    }

    public String getAttachHtml(){
        return attachHtml;
    }
    public void setAttachHtml(String attachHtml){
        this.attachHtml=(attachHtml==null)?"":attachHtml;
    }

    public int getShowSequence(){
        return showSequence;
    }
    
    public void setShowSequence(int showSequence){
        this.showSequence=showSequence;
    }

    public void setPaginationId(int paginationId){
        this.paginationId=paginationId;
    }
    public int getPaginationId() {
        return paginationId;
    }

    public int getPageSize() {
        return pageSize;
    }
    
    public void setPageSize(int pageSize){
        this.pageSize=pageSize;
    }   
    
    /**
     * -1 means no precision. Set from the template's "float" variable, it stays on this object and
     * applies to every later getListObjectPara call.
     */
    private int precision=-1;
    
    /**
     * Only query-type templates set precision, and a non-numeric "float" value throws
     * NumberFormatException. A null para or a blank data retrieval rule throws an Exception.
     */
    public ListObjectPara getListObjectPara(TableObject[] tables,I_TemplatePara para) throws Exception{
    	String originalSql="";
    	if (para!=null){
            if (para.getTemplate().getAccessMethod()==I_TemplateConstant.TEMPLATE_TYPE_QUERY)
                if (para.getTemplate().getVariable("float")!=null)
                    precision=Integer.parseInt(para.getTemplate().getVariable("float"));
            originalSql=para.getDataRetrRule();
                if(originalSql!=null && !originalSql.trim().equals(""))
                    return getListObjectPara(tables,originalSql);
                else
                    throw new Exception("数据提取规则不存在，请在定制中生成！");     		
    	}else{
    		throw new Exception("该模板不存在！");
    	}
    }
    
    public ListObjectPara getListObjectPara(TableObject[] tables,String sql) throws Exception{
        return getListObjectPara(tables,sql,false,false);
    }
    
    public ListObjectPara getListObjectPara(TableObject[] tables,String sql,boolean ignoreLobField) throws Exception{
        return getListObjectPara(tables,sql,ignoreLobField,false); 
    }

    /**
     * Pagination id, style and sort fields are copied now, so later changes on this list do not
     * reach the returned object.
     */
    public ListObjectPara getListObjectPara(TableObject[] tables,String sql,boolean ignoreLobField, boolean includeCodeValue) throws Exception{
        ListObjectPara listPara=new ListObjectPara();
        ListFieldPara []fieldsPara;

        listPara.setPageSize(pageSize);
        listPara.setBaseSql(sql);
        listPara.setTablesObjects(tables);
        listPara.setListObject(this);
        listPara.setPaginationId(paginationId);
        listPara.setListStyle(listStyle);
        listPara.setOrderFields(orderFields);
        listPara.setOtherSortField(otherSortField);
        listPara.setTemp_Id(temp_Id);

        // One ListFieldPara per field, in the same order as listFields, so the indexes of the two
        // match.
        fieldsPara=new ListFieldPara[length()];
        for (int i=0;i<length();i++){
            fieldsPara[i]=new ListFieldPara(this.get(i));
            fieldsPara[i].setIgnoreLobField(ignoreLobField);
            fieldsPara[i].setIncludeCodeValue(includeCodeValue);

            // Precision applies only to fields of type I_DbConstant.TYPE_FLOAT.
            if(precision!=-1 && fieldsPara[i].getListField().getFieldType()==I_DbConstant.TYPE_FLOAT)
                fieldsPara[i].setPrecision(precision);
        }

        listPara.setFieldsPara(fieldsPara);    	
    	return listPara;
    }    

    public int statMethod(){
        return statMethod;
    }
}
