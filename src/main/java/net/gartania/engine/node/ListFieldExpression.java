/*
 * Parses the del expressions in a list field's link URL into groups of left=right pairs.
 * getFieldExpression splits the URL at "%>", reads each piece after the "<%$del:" prefix, and
 * builds one ListFieldExpression array per piece, one element per ';'-separated pair.
 * setFieldAlias splits the left side into alias and field name, and setRightExpType classifies the
 * right side. Instances come only from getFieldExpression, through the private constructor.
 */
package net.gartania.engine.node;

import java.util.ArrayList;

import net.gartania.engine.ListField;
import net.sylaria.util.StringTools;

/**
 * <p>Description: 解析列表字段链接地址中的 &lt;%$del:...%&gt; 表达式</p>
 */

public class ListFieldExpression
{
	/**
	 * Kinds of right-hand value, as chosen by setRightExpType.
	 */
	public static final int RIGHT_EXP_TYPE_CHARACTER = 0;
	public static final int RIGHT_EXP_TYPE_FIELD     = 1;
	public static final int RIGHT_EXP_TYPE_NUMERIC   = 2;
	public static final int RIGHT_EXP_TYPE_UNKNOWN   = -1;
	
	private String alias,fieldName;
	private static final String preFixSign = "<%$del:";
	private String fieldAlias;
	private int rightExpType;
	private String value;
	private ListFieldExpression()
	{
		super();
	}
	
	public int getRightExpType()
	{
		return this.rightExpType;
	}
	/**
	 * Defaults to "="; nothing in this class assigns another operator.
	 */
	private String operator = "=";
	
	public String getFieldAlias()
	{
		return this.fieldAlias;
	}
	
	public String getValue()
	{
		return this.value;
	}
  
	
	public String getOperator()
	{
		return this.operator;
	}
	
	/**
	 * Returns null when the field is null or its URL has no "<%"; a malformed piece throws.
	 * Example: "a.jsp?<%$del:NO.ID=CUSTOMER.ID$%>" splits into one piece, as split drops the
	 * trailing empty string, giving alias NO, field name ID and value "CUSTOMER.ID$", which has a
	 * dot and so is of field type.
	 */
	public static ArrayList getFieldExpression(ListField field) throws Exception
	{
	   ListField listField = field;
	   ArrayList list      = null;
	   String[] eachExp    = null;
	   int pos = -1,pos1 = -1;
	   

	   if(listField != null && listField.getUrl().indexOf("<%") != -1)
	   {
	   	  // An empty parameter definition blanks the URL, puts an error text in the alias, zeroes
	   	  // the field id and returns null instead of a list.
	   	  if(listField.length() == 0)
	   	  {
	   	  	listField.setUrl("");
	   	  	listField.setFieldAlias("地址错误!");
	   	  	System.out.print("表单定制错误:查询列表[" + field.getList_Id() +"]的字段["+ field.getListItemName() +"]没有定义链接参数");
	   	  	listField.setField_Id(0);
	   	  	return null;
	   	  }
	   	  
	   	  eachExp = listField.getUrl().split("%>");
	   	  
	   	  list = new ArrayList();
	   	  for(int i = 0; i < eachExp.length; i++)
	   	  {
	   	  	//per url的分析
	   	  	//<%$del:NO.ID=CUSTOMER.ID$%>;<%$del:NO.ID=CUSTOMER.CUSTOMER_ID$%>;<%$del:NO.ID=CUSTOMER.XXXX$%>
	   	  	if(eachExp[i].indexOf(";") != -1)
	   	  	{
	   	  		pos = eachExp[i].indexOf(preFixSign);
	   	  		if(pos == -1)
	   	  		  throw new Exception("["+field.getListItemName()+"]定制格式错误");
	   	  		// Every pair after the prefix in this piece is split by ';' and must contain an
	   	  		// '='.
	   	  		String[] temp = eachExp[i].substring(pos + preFixSign.length()).split(";");
	   	  		//<%$del:NO.ID=CUSTOMER.ID$%>
	   	  		ListFieldExpression[] exp = new ListFieldExpression[temp.length];
	   	  		for(int j = 0; j < temp.length; j++)
	   	  		{
	   	  			pos1 = temp[j].indexOf("=");
	   	  			if(pos1 == -1)
	   	  			  throw new Exception("["+field.getListItemName()+"]定制格式错误");
	   	  			exp[j] = new ListFieldExpression();
	   	  			exp[j].setFieldAlias(temp[j].substring(0, pos1));
	   	  			exp[j].value = temp[j].substring(pos1 + 1);
	   	  			exp[j].setRightExpType();
	   	  		}
	   	  	  list.add(exp);
	   	  	}else
	   	  	{
	   	  	  pos = eachExp[i].indexOf(preFixSign);
	   	  	  if(pos == -1)
	   	  		throw new Exception("["+field.getListItemName()+"]定制格式错误");
	   	  	  // The '=' is searched only after the prefix, so an '=' earlier in the URL is
	   	  	  // ignored.
	   	  	  pos1 = eachExp[i].indexOf("=", pos + preFixSign.length());
	   	  	  if(pos1 == -1)
	   	  	  {
	   	  	  	// A bare "<%$del:$" is the one form allowed without '='; it yields one expression
	   	  	  	// with alias "$", field type and a null value.
	   	  	  	if(!eachExp[i].substring(pos + preFixSign.length(),eachExp[i].length()).equals("$"))
	   	  	  	  throw new Exception("["+field.getListItemName()+"]定制格式错误");
	   	  	  	ListFieldExpression[] exp = new ListFieldExpression[1];
	   	  	  	exp[0] = new ListFieldExpression();
	   	  	  	exp[0].fieldAlias = "$";
	   	  	  	exp[0].rightExpType = RIGHT_EXP_TYPE_FIELD;
	   	  	  	list.add(exp);
	   	  	  }else
	   	  	  {
	   	  	  	ListFieldExpression[] exp = new ListFieldExpression[1];
     	  	  	exp[0] = new ListFieldExpression();
	   	  	  	exp[0].setFieldAlias(eachExp[i].substring(pos + preFixSign.length(),pos1));
	   	  	  	exp[0].value = eachExp[i].substring(pos1 + 1);
	   	  	  	exp[0].setRightExpType();
	   	  	  	list.add(exp);
	   	  	  }
	   	  	}
	   	  }
	   	  return list;
	   }else;
     return null;
	}
	
	public String getAlias()
	{
		return this.alias;
	}
	public String getFieldName()
	{
		return this.fieldName;
	}

	
	private void setFieldAlias(String fieldAlias)
	{
		this.fieldAlias = fieldAlias;
	    int pos = -1;
	    
	    // Splits at the first dot: "A.B.C" gives alias A and field name B.C; with no dot both are
	    // empty.
	    pos = this.fieldAlias.indexOf(".");
	    if(pos != -1)
	    {
	    	this.alias = this.fieldAlias.substring(0,pos);
	    	this.fieldName =  this.fieldAlias.substring(pos + 1);
	    }else
	    {
	    	this.alias = "";
	    	this.fieldName = "";
	    }
	}
	
	private void setRightExpType()
	{
		// Order matters: a dot is checked first, so "$1.5" counts as a field, not a character
		// value; then a leading '$', then an integer as judged by StringTools.isInteger.
		if(this.value.indexOf(".") != -1)
		  this.rightExpType = RIGHT_EXP_TYPE_FIELD;
	    else
	    if(this.value.startsWith("$"))
	      this.rightExpType = RIGHT_EXP_TYPE_CHARACTER;
	    else
	    if(net.sylaria.util.StringTools.isInteger(this.value))
	   	  this.rightExpType = RIGHT_EXP_TYPE_NUMERIC;
	   	else
	   	  this.rightExpType = RIGHT_EXP_TYPE_UNKNOWN;
	}
}
