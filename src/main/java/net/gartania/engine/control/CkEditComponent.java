/*
 * Renders a CKEditor rich-text editor bound to one database column, fills it with the stored value
 * and writes the submitted text back on post. doInitAttribute reads the tag attributes once, and
 * when a relation is given it parses it into mapRelation, which later maps query-string names to
 * fields of the stored table. doView and getContent find the row's key values from the query
 * string, the template's data retrieval rule or the template context, then read the column with a
 * parameterized select. doPost builds the same table object, copies key values from the request's
 * "page_data" vector and saves or deletes through UserDataManager. The getCompile* methods emit
 * page script and use the shared components map so that shared pieces are written only once per
 * map.
 */
package net.gartania.engine.control;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.FieldDataTypeValue;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.common.I_Compile;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.common.Tools;
import net.gartania.engine.manager.TemplateManager;
import net.gartania.engine.manager.UserDataManager;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.common.upload.UpRequest;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * Page component for one rich-text field; the stored column is named by the saveField attribute as
 * "alias.field".
 */
public class CkEditComponent extends BaseComponent implements I_Compile
{
	private String previewPage = null; //预览页面
	private String width = "100%"; //宽度
	/**
	 * Kept as a string but parsed as an integer in getMethodEdit, so it must hold a plain number.
	 */
	private String height = "300"; //高度
	private String saveField = null; //保存字段
	private String formField = null; //接收图片地址的表单字段
	/**
	 * Compared as a string: doView shows the editor only for "0", and doPost stores the submitted
	 * text only when the value is not "1".
	 */
	private String method = null; //编辑方法
	/**
	 * Semicolon-separated "left=right" pairs such as "t.id=p.tid", where the left side is a field
	 * of the stored table and the right side is the name used in the query string or in page data.
	 */
	private String relation = null; //字段关联关系
	/**
	 * "1" makes the field required, which is checked on the server in validContent and in the
	 * browser by the script from getValidJavaScript.
	 */
	private String valid = "0"; 
	/**
	 * Shared instance whose connection is reset to this component's conn before each
	 * makeSimpleTableObject call.
	 */
	private TemplateManager tm= TemplateManager.getInstance();
	private UserDataManager udm = null;
	/**
	 * Built by saveRelation as lowercased right side mapped to left side; it stays null when no
	 * relation is set.
	 */
	private HashMap mapRelation = null;
	/**
	 * Set in doPost when a multipart upload is present, and from then on getRequestValue reads
	 * parameters from it instead of the servlet request.
	 */
	private UpRequest upRequest = null;
	
	/**
	 * Blank width, height and valid attributes keep their defaults; the manager is taken per
	 * template when template parameters exist.
	 */
	protected void doInitAttribute(String attrs)throws Exception
	{
		 if(templatePara != null)
		    udm = UserDataManager.getInsByTemplate(templatePara.getTemplate());
		else
			udm = UserDataManager.getInstance();
		
		 previewPage = getAttribute("previewPage");
		 String _width= getAttribute("width");
		 String _height = getAttribute("height");
         String _valid =  getAttribute("valid");		 
		 
		 if(!StringTools.isBlankStr(_width))
		     width = _width;
		 if(!StringTools.isBlankStr(_height))
		     height= _height;  
		 
		 saveField = getAttribute("saveField");
		 formField = getAttribute("formField");
		 method = getAttribute("method");
		 relation=getAttribute("relation");

		 if(!StringTools.isBlankStr(_valid))
			 valid =_valid;
		 
         // saveRelation runs only for a non-blank relation, so setRelationFieldValue sees a null
         // map otherwise.
         if(!StringTools.isBlankStr(relation))
        	 saveRelation();
	}
	
	private boolean setSysFieldValue(HttpServletRequest request,TableObject table, Vector sysFields) throws Exception
	{
			return setSysFieldValue(request,table, sysFields,false);
	}
	
    /**
     * Copies key values from page-data fields onto this table's system fields and reports whether
     * any page field belongs to a table with the same alias. With a relation, a pair matches when
     * the relation string contains "thisAlias.sysField=otherAlias.otherField"; for example
     * "t.id=p.tid" gives t.id the value of p.tid. Without a relation, full alias names must be
     * equal.
     */
    private boolean setSysFieldValue(HttpServletRequest request, TableObject table, Vector sysFields, boolean isMixedEdit) throws Exception
    {
    	boolean isExistSameTable = false;
        // An empty vector changes nothing and yields false.
        if( sysFields.size() == 0)
            return isExistSameTable;

        for (int i=0;i<sysFields.size();i++)
        {
        	TableField field =(TableField)sysFields.get(i);

       	    for (int j=0;j < table.sysLength();j++)
       	    {
       	    	if(!StringTools.isBlankStr(relation))
       	    	{
       	    		if(relation.indexOf(table.getAlias() + "." + table.getSysField(j).getFieldName() + "=" +
       	    		                    field.getTableObject().getAlias() + "." + field.getFieldName()) != -1)
       	            {   table.getSysField(j).setFieldValue(field.getFieldValue());    }   
       	    	}
       	    	else
       	    	 if(table.getSysField(j).getFullAliasName().equals(field.getFullAliasName()))
                    table.getSysField(j).setFieldValue( field.getFieldValue() );
       	    }
            // Only the first page field with the same alias triggers this block; the flag keeps
            // later ones from changing the action type again.
            if(!isExistSameTable && table.getAlias().equals(field.getTableObject().getAlias()))
            {
            	isExistSameTable = true;
            	if(isMixedEdit)
            	{
            		// Mixed editing needs the parameter "action_<tableName>_user" as a decimal
            		// number, or parseInt throws. Add and update both become update, delete stays
            		// delete, and any other value leaves the action type as it was.
            		int _actionType = Integer.parseInt(getRequestValue(request, "action_" + table.getTableName() + "_user"),10);
            		switch(_actionType)
            		{
            			case I_TemplateConstant.ACTION_TYPE_ADD:
            			case I_TemplateConstant.ACTION_TYPE_UPDATE:
            				table.setActionType(I_TemplateConstant.ACTION_TYPE_UPDATE);
            				break;
            			case I_TemplateConstant.ACTION_TYPE_DELETE:
            				table.setActionType(I_TemplateConstant.ACTION_TYPE_DELETE);
            				break;
            		}
            	}
            }
        }

        return isExistSameTable;
    }
	
	/**
	 * Fills every system field of the stored table from the template context, looked up by the
	 * field's getFullNameBy_ name; a missing entry throws.
	 */
	private TableObject getSysValueFromContext() throws Exception
	{
		TemplateContext _context = templatePara.getContext();
		
		if(_context == null)
			throw new Exception("\u4e0d\u80fd\u83b7\u53d6\u6a21\u677f\u73af\u5883\u4e0a\u4e0b\u6587");
		
		TableObject []tables = null; 
		tm.setConnection(conn);
		
	    tables=tm.makeSimpleTableObject(this.saveField);
			
	    for(int y=0;y < tables[0].sysLength();y++)
	    {
	    	TableField field = tables[0].getSysField(y);
	    	FieldDataTypeValue value = (FieldDataTypeValue)_context.get(field.getFullNameBy_());
	    	if(value == null)
	    		throw new Exception("\u672a\u80fd\u83b7\u53d6\u7cfb\u7edf\u5b57\u6bb5\u503c");
	    	
	    	// String.valueOf turns a null inner value into the text "null".
	    	field.setFieldValue(String.valueOf(value.getValue()));
	    }
	    
	    return tables[0];
	}
	
	private TableObject getSysValueFromQueryString(HttpServletRequest request) throws Exception
	{
		String queryString = templatePara.getQueryString();
		String []attr = null;
	    TableObject []tables = null; 
	    tm.setConnection(conn);
	    
	    tables=tm.makeSimpleTableObject(this.saveField);
	    boolean isSetValue = false;
	    
		// This check runs after the table object is built, so a blank query string still costs one
		// makeSimpleTableObject call.
		if(StringTools.isBlankStr(queryString))
		    throw new Exception("\u9519\u8bef\u7684URL\u8bf7\u6c42");
		
		// A table with no system fields has no key to select by, so it is rejected here.
		if(tables[0].sysLength() == 0)
			throw new Exception("[" + tables[0].getBusinessName() + "+,\u522b\u540d" + tables[0].getAlias()
		                        + "]\u672a\u5b9a\u4e49\u7cfb\u7edf\u5b57\u6bb5");
		
		attr = queryString.split("@@");

		for(int x=0;x <attr.length;x++)
		{
			if(!StringTools.isBlankStr(this.relation))
				isSetValue = setRelationFieldValue(attr[x],tables[0]) || isSetValue;
			else
			{
				for(int y=0;y < tables[0].sysLength();y++)
			    {
					TableField field = tables[0].getSysField(y);
					// The prefix test ignores case, so "T.ID=5" matches the field alias "t.id".
					// For a char field "t.code='A1'", the value starts two characters after "="
					// and drops the last character, giving A1.
					if(attr[x].toLowerCase().startsWith(field.getFullAliasName().toLowerCase() + "="))
					{
						// 字符型字段的值带引号，去掉首尾引号
						if(field.getFieldType() == I_DbConstant.TYPE_CHAR)
							field.setFieldValue(attr[x].substring(attr[x].indexOf("=") + 2,attr[x].length() - 1));
						else
				            field.setFieldValue(attr[x].substring(attr[x].indexOf("=") + 1));
						
						if(!isSetValue)
							isSetValue = true;
					}
			    }
			}
		}
	    //从数据检索规则中获得系统字段变量值
		if(isSetValue == false)
		{
		    HashMap sysValues = null;
		    int pos = -1;
			String sql = templatePara.getDataRetrRule();

			if(!StringTools.isBlankStr(sql))
			{
		        // The rule must contain a lowercase " from " with spaces around it; everything
		        // from there on is kept and the select list is replaced, e.g. "select * from tab t
		        // where ..." becomes "select t.id as t_id from tab t where ...".
		        pos = sql.indexOf(" from ");
		        sql = "select " + getSqlFieldsList(tables[0]) + sql.substring(pos);
				udm.setConnection(conn);
				sysValues = udm.getSelValues(sql, queryString);
				
		        for(int j=0;j < tables[0].sysLength();j++)
		     	{
		     		TableField field = tables[0].getSysField(j);
		     		// Result keys are matched in lowercase against the "as" names built by
		     		// getSqlFieldsList; fields with no result keep their value.
		     		if(sysValues.get(field.getFullNameBy_().toLowerCase()) != null)
		     		    field.setFieldValue((String)sysValues.get(field.getFullNameBy_().toLowerCase()));
		     	}
			}
		}
		
	    return tables[0];
	}
	
	/**
	 * For example, "t.id=p.tid;t.type=p.kind" gives {"p.tid":"t.id","p.kind":"t.type"}. Pairs
	 * without "=" are skipped, and a repeated right side keeps the last pair.
	 */
	private void saveRelation()
	{
		String []arrList = relation.split(";");
		int pos = 0;
		
		mapRelation = new HashMap();
		
		for(int i=0;i < arrList.length;i++)
		{
			pos = arrList[i].indexOf("=");
			if(pos != -1)
				mapRelation.put(arrList[i].substring(pos + 1).toLowerCase(),arrList[i].substring(0,pos));
		}
	}
	
	/**
	 * Sets one table field from a "name=value" expression through mapRelation. For example,
	 * "P.TID=5" looks up "p.tid", finds "t.id", and sets the field "id". The expression must
	 * contain "=", and char values lose their surrounding quotes as in the query-string parsing.
	 * It returns false when the name is not mapped or the field does not exist.
	 */
	private boolean setRelationFieldValue(String expression,TableObject table) throws Exception
	{
		String fName = null;
		int pos = expression.indexOf("=");
		String _fullFieldName = expression.substring(0, pos);
		boolean isSetValue = false;
		TableField field = null;
		
		if(mapRelation != null)
		{
			fName = (String)mapRelation.get(_fullFieldName.toLowerCase());
			if(fName != null)
				fName = fName.substring(fName.indexOf(".") + 1);
		}
		
		if(fName != null && (field = table.getFieldByName(fName)) != null)
		{
			if(field.getFieldType() == I_DbConstant.TYPE_CHAR)
				field.setFieldValue(expression.substring(pos + 2,expression.length() - 1));
			else
				field.setFieldValue(expression.substring(pos + 1));

			isSetValue = true;
		}
		
		return isSetValue;
	}
	
	/**
	 * With a relation, each pair "t.id=p.tid" becomes "p.tid as t_id", where only the first dot is
	 * replaced. Otherwise each system field becomes "fullAliasName as fullNameBy_", joined by
	 * commas.
	 */
	private String getSqlFieldsList(TableObject table)
	{
		String []arrList = null;
		StringBuffer sqlFields = new StringBuffer();
		int pos = 0;
		
		if(!StringTools.isBlankStr(this.relation))
		{
			arrList = this.relation.split(";");
			for(int i=0;i < arrList.length;i++)
			{
				pos = arrList[i].indexOf("=");
				
				if(pos != -1)
				{
					if(sqlFields.length() > 0)
						sqlFields.append(",");
				    sqlFields.append(arrList[i].substring(pos + 1)).append(" as ").
				          append(arrList[i].substring(0, pos).replaceFirst("\\.","_"));
				}
			}
		}
		else
		 for(int i=0;i < table.sysLength();i++)
	     {
			 if(i > 0)
				 sqlFields.append(",");
			 
			 sqlFields.append(table.getSysField(i).getFullAliasName()).append(" as ").append(table.getSysField(i).getFullNameBy_());
	     }
		
		return sqlFields.toString();
	}
	
    public String getRequestValue(HttpServletRequest request, String fieldName)
    {
    	  if(upRequest != null)
  		    return upRequest.getParameter(fieldName);
  	      else
  		    return request.getParameter(fieldName);
    }
    
    /**
     * Checks only when valid is "1", throwing a message prefixed with cnName for a blank value;
     * otherwise it returns true.
     */
    private boolean validContent(HttpServletRequest request,String fieldName) throws Exception
    {
    	 if (valid.equals("1"))
         {  
         	 if(StringTools.isBlankStr(getRequestValue(request, fieldName)))
         		throw new Exception(this.cnName + "\u8f93\u5165\u4e0d\u80fd\u4e3a\u7a7a"); 
         }
    	 
    	 return true;
    }
    
    public void doPost(ServletContext application,HttpServletRequest request, HttpServletResponse response)throws Exception
    {
    	 // Without an upload, upRequest keeps whatever value it already held on this instance.
    	 FileUpLoad upload = fileUpload;
 		 if(upload!=null)
 			upRequest = upload.getRequest();
 			
    	 // Key fields collected by other components in the same request; this method may create
    	 // the vector and put it back.
    	 Vector sysFields = (Vector)request.getAttribute("page_data");
         TableObject[] tables = null;
         // The "action_Type" parameter must be a decimal number: the edit path uses it to choose
         // between delete and save.
         int action_Type =  Integer.parseInt(getRequestValue(request, "action_Type"),10);
         
       	 int right = this.getPermitAccess(request);
       	 // Write access means right is -1 or has bit 2 set; e.g. 6 passes (6&2=2) but 4 does not,
       	 // in which case nothing is stored.
       	 if(!method.equals("1") && (right == -1 || (right & 2) == 2))
         { 
        	 validContent(request,"txt_" + this.name);
           
			 tm.setConnection(conn);
		     tables=tm.makeSimpleTableObject(this.saveField);
		     
             if(tables[0].length() > 0)
             {   
            	if(sysFields == null)
                    sysFields = new Vector();

                // The field name is the part after the first dot of saveField, e.g. "t.content"
                // gives "content".
                TableField field = tables[0].getFieldByName(this.saveField.substring(this.saveField.indexOf(".") + 1));
                if(field == null)
                	throw new Exception("\u5b9a\u4e49\u9519\u8bef\uff0c\u6307\u5b9a\u7684\u5b58\u50a8\u5b57\u6bb5\u4e0d\u5b58\u5728");

                //设置业务字段值
                if(field.getFieldType() == I_DbConstant.TYPE_BLOB)
                    field.setFieldValue(getRequestValue(request, "txt_" + this.name).getBytes(request.getCharacterEncoding()));
                else
                    field.setFieldValue(getRequestValue(request, "txt_" + this.name));
                
                udm.setConnection(conn);
                
                if(this.templatePara.getTemplate().getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_EDIT)
                {
                	tables[0].setActionType(action_Type);
                	if (action_Type == I_TemplateConstant.ACTION_TYPE_DELETE)//删除
                    {      
	                  	 // Key values are copied before the check, so a table already present in
	                  	 // page data is skipped before any delete.
	                  	 if (setSysFieldValue(request,tables[0], sysFields)) //该表被系统隐藏 则不做任何处理
	                         return;
	                     udm.deleteUserData(tables, sysFields);
	           	         // Putting the vector back on the request when it is not empty makes a
	           	         // vector created here visible as page_data to code that reads it later.
	           	         if (sysFields.size() > 0)
	                 	     request.setAttribute("page_data", sysFields);
                    }
	              	else //0 新增 1 修改
	       	            {
	              		  if(setSysFieldValue(request,tables[0], sysFields))//该表被系统隐藏 则做插入处理
	                          tables[0].setActionType(I_TemplateConstant.ACTION_TYPE_UPDATE);                         
	              		  
	              		  udm.saveUserData(tables, null, sysFields);
	             	      if (sysFields.size() > 0)
	             		      request.setAttribute("page_data", sysFields);
	                    }
                }
                else if(this.templatePara.getTemplate().getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_MIXED)
                {
                 	// In mixed mode the stored table must appear in page data. Its action type
                 	// comes from the per-table parameter read in setSysFieldValue, and any action
                 	// other than update or delete stores nothing.
                 	if(!setSysFieldValue(request,tables[0], sysFields,true))
                		throw new Exception("\u5b9a\u4e49\u9519\u8bef\uff0c\u5b58\u50a8\u5b57\u6bb5\u5bf9\u5e94\u7684\u6570\u636e\u5e93\u8868\u5fc5\u987b\u4e3a\u6df7\u7f16\u6a21\u677f\u5b9a\u4e49\u7684\u6570\u636e\u5e93\u8868");

                	if(tables[0].getActionType() == I_TemplateConstant.ACTION_TYPE_UPDATE)
              	        udm.saveUserData(tables, null, sysFields);
                	else if(tables[0].getActionType() == I_TemplateConstant.ACTION_TYPE_DELETE)
                		udm.deleteUserData(tables, sysFields);
                }
            }
            else
            {  
            	 throw new Exception("\u5b9a\u4e49\u9519\u8bef\uff0c\u6307\u5b9a\u7684\u5b58\u50a8\u5b57\u6bb5\u4e0d\u5b58\u5728");
            }   
	    }
    }
    
    private void showTableValue(TableObject table)
    {
         for(int i=0;i < table.length();i++)
         {
              System.out.println(table.get(i).getCnFieldName() + ":" + table.get(i).getFieldValue());
         }
         
         for(int i=0;i < table.sysLength();i++)
         {
              System.out.println(table.getSysField(i).getCnFieldName() + ":" + table.getSysField(i).getFieldValue());
         }
    }
	
    /**
     * Shows the editor for method "0" with write access, a read-only table cell for other methods
     * when right is exactly 0, and an empty string otherwise.
     */
    public String doView(ServletContext application,HttpServletRequest request, HttpServletResponse response)throws Exception
    {
    	 int right = this.getPermitAccess(request);
    	 
         if(method.equals("0"))   //宏定义页面编辑
         {
         	if(right == -1 || (right & 2) == 2)
                return getMethodEdit(application,request);
         }
         else  // method 为1不进行使用页面的编辑
         {
           	if(right == 0)     
                return "<table cellpadding=\"0\" cellspacing=\"0\"><tr><td>" + getContent(application,request) + "</td></tr></table>";
         }

         return "";
    }
    
    
    /**
     * Reads the stored column for the row chosen by the key fields, e.g. "select t.content from
     * tab t where id=? and code=?". It uses the query string when one exists and the template
     * context otherwise. Non-char key values are trimmed and bound as BigDecimal, so a non-numeric
     * value throws NumberFormatException. Only the first row is used, and no row yields "".
     */
    private String getContent(ServletContext application,HttpServletRequest request) 
                 throws Exception
    {
	    String t = null;
	    TableObject table = null;
	    if(!StringTools.isBlankStr(this.templatePara.getQueryString()))
	        table = getSysValueFromQueryString(request);
	    else
    	    table = getSysValueFromContext();
	    
	    StringBuffer sqlBuf = new StringBuffer("select ");
	    
        sqlBuf.append(saveField).append(" from ").append(table.getTableName()).append(" " + table.getAlias());
        if(table.sysLength() > 0)
	        sqlBuf.append(" where ");
       
        Vector sqlParams = new Vector();
        for(int i=0;i < table.sysLength();i++)
        {
	      TableField field = table.getSysField(i);
	      if(i > 0)
		      sqlBuf.append(" and ");
		 
	      Tools.checkKeyword(field.getFieldValue().toLowerCase());
	            
	      sqlBuf.append(field.getFieldName()).append("=?");
	      if(field.getFieldType() != I_DbConstant.TYPE_CHAR)
	          sqlParams.add(new BigDecimal(field.getFieldValue().trim()));
          else	 
	          sqlParams.add(field.getFieldValue());
        }

        if(sqlBuf.length() > 0)
        {
	      // The finally block closes the result set and statement whether reading succeeds or
	      // throws.
	      PreparedStatement smt = conn.prepareStatement(sqlBuf.toString());
	      ResultSet rs = null;
	      try
	      {
	      for(int i=0;i < sqlParams.size();i++)
	          smt.setObject(i + 1, sqlParams.get(i));
	      rs = smt.executeQuery();
	      
	      if(rs.next())
	      {
	    	 t=getValue(1,rs);
	         return (t != null) ? t : "";
	      }
	      }
	      finally
	      {
	          if(rs != null)
	              rs.close();
	          smt.close();
	      }
		  
    	  return "";
        }
	      
	    return "";
    }
    
    /**
     * Converts column index of the current row to text by its SQL type. Char types may return
     * null, which getContent turns into "". A null CLOB or BLOB gives "", and any other column
     * type throws.
     */
    private String getValue(int index,ResultSet rs) throws Exception
    {
    	ResultSetMetaData rsd = rs.getMetaData();
    	int type = rsd.getColumnType(index);

    	switch(type)
    	{
    	   	case Types.CHAR:
    	   	case Types.LONGVARCHAR:
    	   	case Types.VARCHAR:
    	   		return rs.getString(index);
    	   	case Types.CLOB:
    	   	{
    	   		 Clob clob=rs.getClob(index);
 	             if(clob!=null)
 	   	           return net.sylaria.util.Tools.readFromClob(clob); 
 	             else
 	                return "";
    	   	}
    	   	case Types.BLOB:
    	   	{
    	   		 Blob blob=rs.getBlob(index);
	             if(blob!= null)
	          	 {
	          		 // The template variable "encoding", when set, is used to decode BLOB bytes;
	          		 // otherwise the library's default overload is used.
	          		 String encoding = templatePara.getTemplate().getVariable("encoding");
	          		 if(encoding != null)
	                     return net.sylaria.util.Tools.readFromBlob(blob,encoding);
	                else
	                	return net.sylaria.util.Tools.readFromBlob(blob);
	          	 }
	             else
	            	 return "";
   	        }
    	   	default:
    	   		throw new Exception("\u5b9a\u4e49\u5b58\u50a8\u5b57\u6bb5\u7c7b\u578b\u5fc5\u987b\u4e3a\u5b57\u7b26\u7c7b\u578b\u6216LOB\u7c7b\u578b");
    	}
    }
    
    /**
     * Emits a textarea named "txt_<name>", the parameter doPost reads, then replaces it with a
     * CKEditor instance. A numeric width gets "px", so "600" becomes 600px while "100%" stays as
     * is. The textarea is height plus 100 pixels, e.g. "300" gives 400px, while the editor itself
     * gets 300. Stored content is loaded only for edit type 1 or a mixed template.
     */
    private String getMethodEdit(ServletContext application,HttpServletRequest request) throws Exception
    {
    	StringBuffer sb = new StringBuffer();

        String _htmlElement = "txt_" + this.name;
        
        Template template = templatePara.getTemplate();
        sb.append("<textarea id=\"").append(_htmlElement).
           append("\" name=\"").append(_htmlElement).
           append("\" style=\"width:").append(width).append(StringTools.isInteger(width) ? "px" : "").
           append(";height:").append(Integer.parseInt(height) + 100).append("px\">");    
            
        if(templatePara.getEditType() == 1 || template.getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_MIXED)
        	sb.append(StringTools.htmlText(getContent(application,request)));
        
        sb.append("</textarea>") 
    	  .append("<script>") 
    	  .append("CKEDITOR.replace(\"").append(_htmlElement).append("\", {width:'").append(width).append("',height:'").append(height).append("'});")
    	  .append("</script>");
        
         return sb.toString();
    }
    
    /**
     * Builds check lines for the form's submit script. When required, the editor's HTML, with "<br
     * />" tags and the line breaks after them removed, must not be empty, or an alert is shown,
     * the editor is focused and the script returns false. With a formField in edit mode, it calls
     * set_<name>_ImgUrl, which getCompileTopHtml defines under the same conditions.
     */
    public String getValidJavaScript(HashMap components)throws Exception
    {
   		StringBuffer sb = new StringBuffer();
   		
   		if(valid.equals("1")) //必须输入
   		{
   			sb.append("    var html_").append(this.name).append(" = ").append("CKEDITOR.instances.txt_").append(this.name).append(".getData();\r\n"); 
   		    sb.append("    html_").append(name).append(" = html_").append(name).append(".replace(/(<br\\s\\/>)(\\r)*(\\n)*/gi, \"\");\r\n");
   			sb.append("    if(html_").append(name).append(" == \"\"){alert(\"").append(this.cnName).append("\u8f93\u5165\u4e0d\u80fd\u4e3a\u7a7a").append("\");");
   			sb.append("CKEDITOR.instances.txt_").append(name).append(".focus();return false;}\r\n");
   		}

        if(!StringTools.isBlankStr(this.formField) && method.equals("0"))
 		    { if(sb.length() > 0)
   			  sb.append("\r\n");
              sb.append("    set_").append(name).append("_ImgUrl();");
   		    }
        
        return sb.toString();
    }
    
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private int formEncodingType = 0;	
	public int getFormEncodingType() {
		return formEncodingType;
	}
	public void setFormEncodingType(int formEncodingType) {
		this.formEncodingType = formEncodingType;
	}
    
    /**
     * Writes head script for edit mode only. The preview page variable, the filterUrl helper and
     * the ckeditor.js include are each written once per components map, guarded by their keys.
     * set_<name>_ImgUrl clears the form field, parses the editor HTML and stores the src of each
     * img whose src lacks "smiley", so the last such image wins. The form is named "frm_Edit_"
     * plus the map's "tempId" entry.
     */
    public String getCompileTopHtml(HashMap components)throws Exception
    { 
      if(method.equals("0"))	
      { 
           StringBuffer sb = new StringBuffer();
           
           if(!StringTools.isBlankStr(this.previewPage) && !components.containsKey("ckeditor_preview"))
           { 
    	     components.put("ckeditor_preview","ckeditor_preview");
    	     sb.append("\r\nvar ").append("__ckeditorPreview=\"");
    	     
             // "<%=contextPath%>" is prefixed to an absolute preview path only when data binding
             // is off.
             if(!Configuration.getInstance().isDataBind() && previewPage.startsWith("/"))
	                sb.append("<%=contextPath%>");
	         sb.append(StringTools.toJavaScript(previewPage)).append("\";");
           }
          
           if(!StringTools.isBlankStr(this.formField))
    	   {
    	       if(components.get("filterUrl") == null)
    	       { 
    		       sb.append("\r\nfunction filterUrl(url)\r\n"); 
    		       sb.append("{\r\n");
    		       sb.append("    var _s = new String(location.host);\r\n"); 
    		       sb.append("    var pos = 0;\r\n"); 
    		       sb.append("\r\n"); 
    		       sb.append("    if((pos=url.indexOf(_s)) != -1)\r\n");
    		       sb.append("    {\r\n");
    		       sb.append("        return url.substring(pos + _s.length)\r\n");
    		       sb.append("    }\r\n"); 
    		       sb.append("    else\r\n"); 
    		       sb.append("    {\r\n"); 
    		       sb.append("        return url;\r\n"); 
    		       sb.append("    }\r\n"); 
    		       sb.append("}\r\n");
    		       
    		       components.put("filterUrl","filterUrl");
    	       } 
    	   
    	       sb.append("\r\nfunction set_").append(name).append("_ImgUrl()\r\n{\r\n"); 
    	       sb.append("    document.frm_Edit_").append(components.get("tempId")).append(".").append(formField).append(".value")
       	         .append(" = \"\";\r\n");
    	       sb.append("    \r\n"); 
    	       sb.append("    var parser = new CKEDITOR.htmlParser(CKEDITOR.instances.txt_").append(name).append(".getData());\r\n");
    	       sb.append("    parser.onTagOpen = function(tagName, attributes, selfClosing )\r\n"); 
    	       sb.append("    {\r\n"); 
    	       sb.append("       if(tagName == \"img\" && attributes[\"src\"].indexOf(\"smiley\")==-1)"); 
    	       sb.append(" document.frm_Edit_").
    	          append(components.get("tempId")).append(".").append(formField).append(".value").append(" = filterUrl(attributes[\"src\"]);\r\n"); 
    	       sb.append("    };\r\n"); 
    	       sb.append("    parser.parse(CKEDITOR.instances.txt_").append(name).append(".getData());\r\n");
    	       sb.append("}");
    	   }
    	   
         // Wrapping happens before the include is inserted, so the ckeditor.js script tag comes
         // before the inline block.
         if(sb.length() > 0)
      	     sb.insert(0,"<script language=\"javascript\">").append("\r\n</script>");
         
         if(!components.containsKey("ckeditor_js"))
         {
        	 sb.insert(0, "<script type=\"text/javascript\" src=\"ckeditor/ckeditor.js\"></script>\r\n");
        	 components.put("ckeditor_js", "ckeditor_js");
         }
             
         return sb.toString();
      }
      else  
         return "";
    }
    
	public FileUpLoad getFileUpload()
	{
		return fileUpload;
	}
  
    public String getFormElements(HashMap components)throws Exception
	{
       return "";
    }
    
    /**
     * Sets the editor language when one is configured other than "zh_cn", and hides the instance's
     * path bar "cke_path_txt_<name>" once it is ready.
     */
    public String getCompileTailHtml(HashMap components)throws Exception
    {
       StringBuffer sb = new StringBuffer();
       
       sb.append("\r\n<script>");
       
       String lg = Configuration.getInstance().getLanguage();
       
       if(lg != null && !lg.equals("") && !lg.equals("zh_cn"))
    	   sb.append("CKEDITOR.config.language='").append(lg).append("';");
       
       sb.append("CKEDITOR.instances[\"txt_").append(name).append("\"].on(\"instanceReady\", function (){")
         .append("document.getElementById(\"cke_path_txt_").append(name).append("\").style.display='none';")
         .append("});</script>");
       
	   return sb.toString();
    }
    
    public String getCompileAlertMessage()
    {
       return null;
    }
    
}
