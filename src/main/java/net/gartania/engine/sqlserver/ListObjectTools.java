/*
 * Builds SQL Server query text for list definitions: it escapes string literals, turns form field
 * values into a WHERE condition, and assembles a full select statement over the list's fields.
 * getFormCondition walks each table's sys fields and then its ordinary fields, joining each
 * rendered condition with " And ". Character and date values are quoted through
 * dealWithSingleQuote, numeric values must pass toNumericValue, and "in" values are split on | by
 * toInList. makeQuerySql reads the inherited listObject, collects column aliases and table
 * aliases, and left-joins code tables for code fields. It then adds the from list and the join
 * condition, and checks the order fields.
 */
package net.gartania.engine.sqlserver;

import java.sql.Connection;
import java.util.Hashtable;
import java.util.Vector;

import net.gartania.engine.ListField;
import net.gartania.engine.ListLinkObject;
import net.gartania.engine.ResourceBuilder;
import net.gartania.engine.TableField;
import net.gartania.engine.common.A_ListObjectTools;
import net.gartania.engine.common.Tools;
import net.gartania.engine.manager.TemplateManager;
import net.sylaria.common.I_DbConstant;
import net.sylaria.util.StringTools;

/**  
 * <p>Title: ListObjectTools</p>     
 * <p>Description: sqlserver实现的列表定义工具类</p>     
 */
public class ListObjectTools extends A_ListObjectTools {
	private static final long serialVersionUID = -1L;

	/**  
	 * SQLSERVER需要两个单引号代替一个单引号
	 * @param theOriginalValue 原字符串
	 * @param isLikeMatch 是否让采用like匹配
	 * @return 返回替换后的字符串
	 */
	@Override
	public String dealWithSingleQuote(String theOriginalValue, boolean isLikeMatch){
		// With like matching, the escaped value is wrapped in % wildcards, so ab'c becomes
		// '%ab''c%'; otherwise it becomes 'ab''c'. A null value throws NullPointerException from
		// replaceAll.
		if (isLikeMatch) {
			return "'%" + theOriginalValue.replaceAll("'", "''") + "%'";
		} else {
			return "'" + theOriginalValue.replaceAll("'", "''") + "'";
		}
	}

	/**
	 * 将以|分隔的值转换为in条件的值列表
	 * @param theValue 以|分隔的值
	 * @param isString 是否为字符（或日期）类型
	 * @param fieldName 字段名
	 * @return 返回带括号的值列表
	 */
	private String toInList(String theValue, boolean isString, String fieldName) throws Exception{
		// The -1 limit keeps trailing empty items, so "a||" yields three items (a and two empty
		// ones), and each becomes its own list entry.
		String[] items = theValue.split("\\|", -1);
		StringBuffer sb = new StringBuffer("(");
		for (int k=0; k<items.length; k++){
			if (k > 0){
				sb.append(",");
			}
			String item = items[k];
			if (isString){
				// An item already wrapped in quotes is unwrapped and its doubled quotes collapsed
				// before it is escaped again, so 'O''Neil' and O'Neil both yield 'O''Neil' instead
				// of doubly escaped quotes.
				if (item.length() >= 2 && item.startsWith("'") && item.endsWith("'")){
					item = item.substring(1, item.length()-1).replaceAll("''", "'");
				}
				sb.append(dealWithSingleQuote(item, false));
			}else{
				// Numeric items are trimmed and validated, so "1| 2" yields (1,2), and a single
				// non-numeric item makes the whole call throw.
				sb.append(toNumericValue(item.trim(), fieldName));
			}
		}
		// For example, a|b as a string list gives ('a','b').
		return sb.append(")").toString();
	}

	/**
	 * 校验数值类型字段的值
	 */
	private String toNumericValue(String theValue, String fieldName) throws Exception{
		// A numeric value is returned unchanged and is later inserted into the SQL without quotes;
		// otherwise the exception message names the field.
		if (!StringTools.isNumeric(theValue)){
			throw new Exception(fieldName + "的数值[" + theValue + "]必需为数值类型");
		}
		return theValue;
	}
	
	/**  
	 * 根据传递过来的条件产生Where部份的查询语句 
	 * 此处主要包括与表单交互的查询
	 * @param tables 表单对象
	 * @return 返回查询的条件
	 * @throws Exception 
	 */
	@Override
	public String getFormCondition(net.gartania.engine.TableObject[] tables) throws Exception{
		StringBuffer sqlCondition=new StringBuffer();
		TableField theField=null;
		String theValue="",strOpeartor="";
		
		// A null array yields an empty condition rather than an exception.
		if (tables == null){
		    return "";
		}
		
		//处理sys属性节点
		for(int i=0;i<tables.length;i++)
		{
			// For each table the sys fields are handled first and then its ordinary fields; every
			// appended condition is prefixed with that table's alias.
			for (int x=0; x<tables[i].sysLength(); x++){
				theField = tables[i].getSysField(x);
				// Fields marked UNDO and fields with an empty value add no condition.
				if (theField.getStatus() == net.gartania.engine.TableObject.UNDO){
				    continue;
				}
				theValue = theField.getFieldValue();
				strOpeartor = theField.getOperator();
				
				if (theValue.equals("")){
				    continue;
				}
				// The [blank] marker means match the empty string. The value is emptied and like
				// is switched to =, so a character field ends up as alias.field=''.
				if (theValue.equals("[blank]")){
				    theValue = "";
				    if (strOpeartor.equals("like")){
				        strOpeartor = "=";
				    }
				}
				// The separator is added only once a condition has been emitted, so skipped fields
				// leave no leading or dangling And.
				if (sqlCondition.length() > 0){
				    sqlCondition.append(" And ");
				}
				if (theField.getFieldType() == I_DbConstant.TYPE_CHAR || theField.isDate()){
					// Character and date values go through Tools.checkKeyword before quoting; only
					// the sys-field loop makes this call.
					Tools.checkKeyword(theValue.toLowerCase());//过滤恶意攻击信息
					if (strOpeartor.equals("like")){
						// A like value without % gets % on both sides, while a value that already
						// contains % is quoted as it stands, so the caller's own wildcards are
						// kept. The spaces added around the operator give alias.field like '%x%'.
						if (theValue.indexOf("%") == -1){
							theValue = dealWithSingleQuote(theValue, true);
						}else{
							theValue = dealWithSingleQuote(theValue, false);
						}
						strOpeartor = " "+strOpeartor+" ";
					}else if (!strOpeartor.equals("in")){
						if (theValue.equals("[blank]")){
							theValue = "''";
						}else if (theValue.equals("[null]")){
							// Operators ending in <> are checked before those ending in =, so <>
							// yields is not null and =, <= or >= yield is null, with the operator
							// reduced to a space.
							if (strOpeartor.endsWith("<>")){
								strOpeartor = " ";
								theValue = "is not null";
							}else if (strOpeartor.endsWith("=")){
								strOpeartor = " ";
								theValue = "is null";
							}
						}else{
							theValue = dealWithSingleQuote(theValue, false);
						}
					}
					//仅对日期进行处理
					if (theField.isDate()){
						// For dates, slashes are replaced by dashes after quoting, so a value
						// written with / separators is sent with - separators.
						theValue = theValue.replaceAll("/", "-");
					}
				}
				// For in, the operator becomes " in" and the raw |-separated value is expanded by
				// toInList, which quotes each item for character and date fields.
				if (strOpeartor.equals("in")){
					strOpeartor = " "+strOpeartor;
					theValue = toInList(theValue, theField.getFieldType() == I_DbConstant.TYPE_CHAR || theField.isDate(), theField.getFieldName());
				}else if (!(theField.getFieldType() == I_DbConstant.TYPE_CHAR || theField.isDate())){
					theValue = toNumericValue(theValue.trim(), theField.getFieldName());
				}
				sqlCondition.append(tables[i].getAlias()+"."+theField.getFieldName()+strOpeartor+theValue);
			}
			
			// Ordinary fields follow the sys-field rules, with two differences: [blank] keeps its
			// operator and becomes '' only when the operator is neither like nor in, and no
			// keyword check is made.
			for (int y=0; y<tables[i].length(); y++){
				theField = tables[i].get(y);
				if (theField.getStatus() == net.gartania.engine.TableObject.UNDO){
				    continue;
				}
				theValue = theField.getFieldValue();
				strOpeartor = theField.getOperator();
				if (theValue.equals("")){
				    continue;
				}
					if (sqlCondition.length() > 0){
					    sqlCondition.append(" And ");
					}
					if (theField.getFieldType() == I_DbConstant.TYPE_CHAR || theField.isDate()){
						if (strOpeartor.equals("like")){
							if (theValue.indexOf("%") == -1){
								theValue = dealWithSingleQuote(theValue, true);
							}else{
								theValue = dealWithSingleQuote(theValue, false);
							}
							strOpeartor = " "+strOpeartor+" ";
						}else if (!strOpeartor.equals("in")) {
							if (theValue.equals("[blank]")){
								theValue = "''";
							}else if(theValue.equals("[null]")){
								if (strOpeartor.endsWith("<>")){
									strOpeartor = " ";
									theValue = "is not null";
								}else if (strOpeartor.endsWith("=")){
									strOpeartor = " ";
									theValue = "is null";
								}
							}else{
								theValue = dealWithSingleQuote(theValue, false);
							}
						}
						if (theField.isDate()){
							theValue = theValue.replaceAll("/", "-");
							//只有日期没有时间时，小于等于取到当天结束
							if (strOpeartor.equals("<=")&&theValue.indexOf(" ")==-1){
								theValue = theValue.substring(0,theValue.length()-1)+" 23:59:59'";
							}
						}
					}
					
					if (strOpeartor.equals("in")) {
						strOpeartor = " "+strOpeartor;
						theValue = toInList(theValue, theField.getFieldType() == I_DbConstant.TYPE_CHAR || theField.isDate(), theField.getFieldName());
					}else if (!(theField.getFieldType() == I_DbConstant.TYPE_CHAR || theField.isDate())) {
						theValue = toNumericValue(theValue.trim(), theField.getFieldName());
					}
					sqlCondition.append(tables[i].getAlias()).append(".").append(theField.getFieldName()).append(strOpeartor).append(theValue);
			}
		}
		return sqlCondition.toString();

	}

	/**  
	 * 产生查询SQL文
	 * @param joinString
	 * @param tableAliasName
	 * @param conn
	 * @param joinMethod
	 * @param ignoreLobFields
	 * @param isIncludeCode 为true时，同时查询代码值和代码名称，false只查询代码名称
	 * @return
	 * @throws Exception 
	 */
	@Override
	@SuppressWarnings("unchecked")
	public String makeQuerySql(String joinString, String[] tableAliasName, Connection conn, int joinMethod, boolean ignoreLobFields, boolean isIncludeCode) throws Exception{
		ListField listField=null;
		ListLinkObject link=null;
		Vector allFields=new Vector();
		Vector codeItemFields = new Vector();//代码字典别名集合
		Hashtable assisAliasInfo = new Hashtable();//String[0]=id  String[1]=tablename
		Vector tableAlias=new Vector(); 
		StringBuffer sqlBuffer = new StringBuffer();
		int pos = 0;
		
		String tempTableAlias = "";
		net.gartania.engine.TableObject[] tempTableObjects = null;
		String[] tempAssisInfoArr = new String[3];//临时辅助表信息
		
		int tabMub = 0;//代码表的别名递增数
		String conditionFromCode = "";//字典表带来的查询条件
		String tableFromCode = "";//字典表带来的from
		StringBuffer outerJoin = new StringBuffer();
		
		// Caller-supplied table aliases come first, skipping null and empty entries; aliases found
		// in field names are appended later without duplicates.
		if (tableAliasName!=null){
			for (int i=0; i<tableAliasName.length; i++){
				if (tableAliasName[i]==null||tableAliasName[i].equals("")){
					continue;
				}
				tableAlias.add(tableAliasName[i]);
			}
		}

		// Distinct code aliases are collected so that the table info for all of them is fetched in
		// a single getInfoByAssisAlias call.
		for(int i=0;i<listObject.length();i++){
			if (listObject.get(i).isCodeItem()){
				if (!codeItemFields.contains(listObject.get(i).getCodeAlias()))
					codeItemFields.add((listObject.get(i).getCodeAlias()));
			}
		}
		if (codeItemFields.size()>0){
		    //转换为数组
		    String[] tempArr = new String[codeItemFields.size()];
		    tempArr = (String[])codeItemFields.toArray(tempArr);
		    
			//加载别名对照表
			TemplateManager tm = TemplateManager.getInstance();
			// The manager is given the caller's connection before the lookup.
			tm.setConnection(conn);
			assisAliasInfo = tm.getInfoByAssisAlias(tempArr);
		}

		for(int i=0;i<listObject.length();i++){
			listField = listObject.get(i);
			// Only fields with a positive Field_Id become select columns. Each alias is added
			// once, and its part before the first dot is recorded as a table alias.
			if (listField.getField_Id()>0){
				if (!allFields.contains(listField.getFieldAlias().trim())&&!listField.getFieldAlias().trim().equals("")){
					pos=listField.getFieldAlias().indexOf(".");
					if(pos>0){
						tempTableAlias=listField.getFieldAlias().substring(0,pos).trim();
						if(!tempTableAlias.equals("")&&!tableAlias.contains(tempTableAlias)){
							tableAlias.add(tempTableAlias);
						}
					}
					allFields.add(listField.getFieldAlias().trim());
					
					if (sqlBuffer.length()>0){
						sqlBuffer.append(",");
					}
					//若为代码字典字段，添加代码表，则join代码表得出中文名称
					if (listField.isCodeItem() && (tempAssisInfoArr = (String[])assisAliasInfo.get(listField.getCodeAlias()))!=null){
						//根据是否显示代码表项来添加查询的字段
						if (isIncludeCode) {
							// With isIncludeCode the raw code value is selected as well, so
							// t.status is also selected as t_status_code.
							sqlBuffer.append(listField.getFieldAlias().trim()).append(" as ").append(listField.getFieldAlias().trim().replace('.', '_')).append("_code");
							if (sqlBuffer.length()>0){
								sqlBuffer.append(",");
							}
						}
						
						// Each code field gets its own numbered alias (tb1, tb2, ...), so the same
						// code table can be joined several times. For example, t.status with table
						// info {5, codes} yields tb1.itemname as t_status and left outer join
						// codes tb1 on t.status=tb1.code and tb1.id=5.
						sqlBuffer.append("tb").append(++tabMub).append(".itemname").append(" as ").append(listField.getFieldAlias().trim().replace('.', '_'));
						outerJoin.append(" left outer join ").append(tempAssisInfoArr[1].trim()).append(" tb").append(tabMub);//代码表采用左连接
						outerJoin.append(" on "+listField.getFieldAlias()).append("=tb").append(tabMub).append(".code");
						outerJoin.append(" and tb").append(tabMub).append(".id=").append(tempAssisInfoArr[0]);
					}else{
						sqlBuffer.append(listField.getFieldAlias().trim());
						// Plain columns are aliased with the dot replaced by an underscore, so
						// t.name is selected as t_name.
						sqlBuffer.append(" as ").append(listField.getFieldAlias().trim().replace('.', '_'));
					}
				}
			}
			// Link fields are tracked with a _para suffix so they cannot collide with a list
			// column of the same alias. Their table alias is recorded either way, but they are
			// selected only when their Field_Id is positive.
			for (int j=0; j<listField.length();j++){
				link = listField.get(j);
				if (!allFields.contains(link.getFieldAlias().trim()+"_para")&&!link.getFieldAlias().trim().equals("")){
					pos=link.getFieldAlias().trim().indexOf(".");
					if(pos>0){
						tempTableAlias=link.getFieldAlias().substring(0,pos).trim();
						if(!tempTableAlias.equals("")&&!tableAlias.contains(tempTableAlias)){
							tableAlias.add(tempTableAlias);
						}
					}
					allFields.add(link.getFieldAlias().trim()+"_para");
					if (link.getField_Id()>0&&!link.getFieldAlias().trim().equals("")){
						if (sqlBuffer.length()>0){
							sqlBuffer.append(",");
						}
						sqlBuffer.append(link.getFieldAlias().trim()).append(" as ").append(link.getFieldAlias().trim().replace('.', '_')).append("_para");
					}
				}
			}
		}
		if(allFields.size()<=0){//如果所有字段集合为空，则抛出系统错误
			throw new Exception("系统定义错误！列表字段至少需对应一个数据库字段");
		}
		
		if (tableAlias.size()>0){
			String[] theTableAlises = new String[tableAlias.size()];
			theTableAlises = (String[])tableAlias.toArray(theTableAlises);
			// The collected aliases are resolved to table objects, which supply the table names
			// for the from list.
			tempTableObjects = new ResourceBuilder().createTableObjectByAlias(theTableAlises, conn);
			if (tempTableObjects==null){
				throw new Exception("系统定义错误！");
			}
			// The plain from list is written unless the join method is outer and a join string is
			// given; in that case the from part is left to the text returned by
			// CommonSqlParser.getOuterJionString.
			if (joinMethod != I_DbConstant.DATABASE_JOIN_OUTER || joinString.trim().equals("")){
				sqlBuffer.append(" from ");
				for (int i=0; i<tempTableObjects.length; i++){
					if (i>0){
					    sqlBuffer.append(",");
					}
					sqlBuffer.append(tempTableObjects[i].getTableName()).append(" ").append(tempTableObjects[i].getAlias());
				}
			}
			if (tableFromCode.length()>0)
				sqlBuffer.append(",").append(tableFromCode);
			//在最前面插入select
			sqlBuffer.insert(0, "select ");
			// The code-table joins must come after the from list or outer join text and before any
			// where clause, so for a non-outer join they are appended ahead of " where " and the
			// join string.
			if (!joinString.trim().equals("")){
				if (joinMethod == I_DbConstant.DATABASE_JOIN_OUTER){
					sqlBuffer.append(CommonSqlParser.getInstance().getOuterJionString(joinString, tempTableObjects));
					if (outerJoin.length()>0)
						sqlBuffer.append(outerJoin);
				}else{
					if (outerJoin.length()>0)
						sqlBuffer.append(outerJoin);
					sqlBuffer.append(" where ").append(joinString);
				}
			}else{ 
				if (outerJoin.length()>0)
					sqlBuffer.append(outerJoin);
			}
			if (conditionFromCode.length() > 0){
				if (sqlBuffer.indexOf("where")>0)
					sqlBuffer.append(" and ").append(conditionFromCode);
				else
					sqlBuffer.append(" where ").append(conditionFromCode);
			}
			// Order fields are only validated here, never appended. Each comma-separated entry
			// must contain a dot, and the part before it must be one of the queried table aliases,
			// or an exception is thrown.
			if (listObject.getOrderFields()!=null && !listObject.getOrderFields().trim().equals("")){
				String[] orderFields = listObject.getOrderFields().trim().split("\\s*,\\s*");
				for(int i=0;i<orderFields.length;i++){
					if (orderFields[i].indexOf(".")==-1){
						throw new Exception("非法的排序字段"+orderFields[i]+"！");
					}else if (!tableAlias.contains(orderFields[i].substring(0,orderFields[i].indexOf(".")))){
						throw new Exception("排序字段"+orderFields[i]+"不在进行查询的范围之内！");
					}
				}
			}
			return sqlBuffer.toString();
		}else{
			// Reached when neither the caller nor the field aliases supplied any table alias.
			throw new Exception("查询列表定义错误！");
		}

	}
}
