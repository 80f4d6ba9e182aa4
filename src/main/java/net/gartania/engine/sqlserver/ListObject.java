/*
 * Generates SQL Server query text for a list definition. makeQuerySql builds the select list, from
 * clause, joins and where text from the list's fields. getFormCondition turns the values held in
 * form table fields into conditions joined by ' And '. Code fields are shown by their item names
 * through one left outer join per field on a lookup table, using descriptions fetched once through
 * TemplateManager. Quoted text goes through dealWithSingleQuote, numeric operands through
 * checkNumber, and '|'-separated in values through toInList, while deptCode and orderFields are
 * inherited state read here.
 */
package net.gartania.engine.sqlserver;

import java.sql.Connection;
import java.util.Hashtable;
import java.util.Vector;

import net.gartania.engine.ListField;
import net.gartania.engine.ListLinkObject;
import net.gartania.engine.ResourceBuilder;
import net.gartania.engine.TableField;
import net.gartania.engine.common.Tools;
import net.gartania.engine.manager.TemplateManager;
import net.sylaria.common.I_DbConstant;

/**
 * 说明：列表定义类
 */
public class ListObject extends net.gartania.engine.ListObject{
	private static final long serialVersionUID = -1L;
	/**
	 * 处理字符串，让字符串中的单引号可以在数据库中存储
	 * @param theOriginalValue
	 * @param isLikeMatch
	 * @return
	 */
	@Override
	protected String dealWithSingleQuote(String theOriginalValue, boolean isLikeMatch){
		// Doubling each single quote keeps the value inside one SQL literal: O'Neil becomes
		// 'O''Neil', or '%O''Neil%' for a containment match.
		if(isLikeMatch){
			return "'%"+theOriginalValue.replaceAll("'","''")+"%'";
		}else{
			return "'"+theOriginalValue.replaceAll("'","''")+"'";				
		}
	}
	/**
	 * 以一个列表为基础，生成其对应的SQL查询语句
	 * @param   joinString 连接串(左表.审核标识=右表.审核标识 and 左表.编号=右表.编号)
	 * @param   tableAlias 列表中涉及的所有表的表元名称数组
	 * @param	joinMethod 连接方式,1为左外连接,其它为与并连接
	 * @return	生成的SQL查询语句
	 * @throws  Exception
	 **/
	@Override
	public String makeQuerySql(
			String joinString,
			String[] tableAlias,
			Connection conn, int joinMethod, boolean ignoreLobFields, boolean isIncludeCode)
			throws Exception {
		ListField listField = null;
		ListLinkObject link = null;
		Vector allFields = new Vector();
		//用于存放代码项
		Vector codeItemFields = new Vector();
		//KEY:代码AA14 VALUE:代码信息
		Hashtable assisAliasInfo = new Hashtable();

		Vector tableAlises = new Vector();
		StringBuffer sqlBuffer = new StringBuffer();
		int pos = 0;
		String tempTableAlias = "";
		net.gartania.engine.TableObject[] tempTableObjects = null;
		String[] tempAssisInfoArr = new String[3];
		int tabMub = 0;
		String conditionFromCode = "";
		String tableFromCode = "";
		StringBuffer outerJoin = new StringBuffer();

		// Null or empty alias entries are dropped. More aliases are collected later from the field
		// aliases, so that every table referenced by a selected column reaches the from clause.
		if (tableAlias != null) {
			for (int i = 0; i < tableAlias.length; i++) {
				if (tableAlias[i]!=null && !tableAlias[i].equals("")) {
					tableAlises.add(tableAlias[i]);
				}
			}
		}

		//1:先将所有Code字段加入到Vector，保证其不重复
		for (int i = 0; i < length(); i++) {
			// Each distinct code alias is collected once, so the description lookup below gets no
			// duplicates.
			if (get(i).isCodeItem()) {
				if (!codeItemFields.contains(get(i).getCodeAlias()))
					codeItemFields.add(get(i).getCodeAlias());
			}
		}
		//2:将代码转化为名称的信息
		if (codeItemFields.size() > 0) {
			String[] tempArr = new String[codeItemFields.size()];
			tempArr = (String[]) codeItemFields.toArray(tempArr);
			TemplateManager tm = TemplateManager.getInstance();
			tm.setConnection(conn);
			// Each value is a three-element String array: index 1 names the lookup table, index 0
			// is matched against that table's id column, and index 2 equal to '1' adds a deptcode
			// filter.
			assisAliasInfo = tm.getInfoByAssisAlias(tempArr);
		}

		for (int i = 0; i < length(); i++) {

			listField = get(i);
			//1.处理大列表项的字段
			if (listField.getField_Id() > 0
					&& !allFields.contains(listField.getFieldAlias().trim())
					&& !listField.getFieldAlias().trim().equals("")) {

				// Only fields with a positive id and a new, non-empty alias are selected, and
				// allFields stops the same column from appearing twice. The part before '.' is the
				// table alias, which is added to tableAlises once.
				pos = listField.getFieldAlias().indexOf(".");
				if (pos > 0) {
					tempTableAlias = listField.getFieldAlias().substring(0,
							pos).trim();
					if (!tempTableAlias.equals("")
							&& !tableAlises.contains(tempTableAlias)) {
						tableAlises.add(tempTableAlias);
					}
				}
				allFields.add(listField.getFieldAlias().trim());

				if (sqlBuffer.length() > 0)
					sqlBuffer.append(",");
				//获得代码项的具体信息
				if (listField.isCodeItem()
						&& ((tempAssisInfoArr = (String[]) assisAliasInfo
								.get(listField.getCodeAlias())) != null)) {
					// A code field with a found description is shown as the item name from its own
					// lookup alias tb1, tb2 and so on, and the raw code is optionally kept.
					// Example: if a.sex is the first such field, the select list gets 'a.sex as
					// a_sex_code,tb1.itemname as a_sex', and a left outer join of the index 1
					// table as tb1 is added on a.sex=tb1.code and tb1.id equal to index 0.
					if (isIncludeCode) {
						sqlBuffer
								.append(listField.getFieldAlias().trim())
								.append(" as ")
								.append(
										listField.getFieldAlias().trim()
												.replace('.', '_')).append(
										"_code");
						if (sqlBuffer.length() > 0)
							sqlBuffer.append(",");
					}
					sqlBuffer.append("tb").append(++tabMub).append(".itemname")
							.append(" as ").append(
									listField.getFieldAlias().trim().replace(
											'.', '_'));
					outerJoin.append(" left outer join ").append(
							tempAssisInfoArr[1].trim()).append(" tb").append(
							tabMub);
					outerJoin.append(" on "
							+ listField.getFieldAlias()).append("=tb").append(
							tabMub).append(".code");
					outerJoin
							.append(" and tb").append(tabMub).append(".id=")
							.append(tempAssisInfoArr[0]);
					// deptCode must be non-null here; when it is empty, the lookup join is left
					// without a department filter.
					if (tempAssisInfoArr[2].equals("1")
							&& !deptCode.equals("")) {
						outerJoin
								.append(" and tb" + tabMub + ".deptcode='"
										+ deptCode + "'");
					}
				} else {
					// Dots become underscores in the column label, e.g. a.name as a_name, so the
					// label is a valid column name.
					sqlBuffer.append(listField.getFieldAlias().trim());
					sqlBuffer.append(" as ").append(
							listField.getFieldAlias().trim().replace('.', '_'));
				}
			}
			//2.处理参数字段
			for (int j = 0; j < listField.length(); j++) {
				link = listField.get(j);
				// Parameter links are deduplicated under their alias plus '_para', so they do not
				// clash with the same column selected as a field. Their table alias is always
				// collected, but the column is selected (for example as a_name_para) only when the
				// link has a positive field id.
				if (!allFields.contains(link.getFieldAlias().trim() + "_para")
						&& !link.getFieldAlias().trim().equals("")
						) {
					pos = link.getFieldAlias().trim().indexOf(".");
					if (pos > 0) {
						tempTableAlias = link.getFieldAlias().substring(0, pos)
								.trim();
						if (!tempTableAlias.equals("")
								&& !tableAlises.contains(tempTableAlias)) {
							tableAlises.add(tempTableAlias);
						}
					}
					allFields.add(link.getFieldAlias().trim() + "_para");
					if (link.getField_Id() > 0
							&& !link.getFieldAlias().trim().equals("")) {
						if (sqlBuffer.length() > 0)
							sqlBuffer.append(",");

						sqlBuffer.append(link.getFieldAlias().trim()).append(
								" as ").append(
								link.getFieldAlias().trim().replace('.', '_'))
								.append("_para");
					}
				}
			}
		}

		// Both selected fields and parameter keys count toward this minimum of one.
		if (allFields.size() <= 0) {//allFields中至少需要存在一个字段
			throw new Exception("系统定义错误！列表字段至少需对应一个数据库字段");
		}

		if (tableAlises.size() > 0) {
			String[] theTableAlises = new String[tableAlises.size()];
			theTableAlises = (String[]) tableAlises.toArray(theTableAlises);
			// All collected aliases are resolved to table objects in one call. Their table names
			// and aliases form the plain comma-separated from clause.
			tempTableObjects = new ResourceBuilder().createTableObjectByAlias(
					theTableAlises, conn);

			if (tempTableObjects == null)
				throw new Exception("系统定义错误！");
			// In the outer-join case, no from clause is written here, and the text returned by
			// getOuterJionString is appended directly after the select list.
			if (joinMethod != I_DbConstant.DATABASE_JOIN_OUTER || joinString.trim().equals("")) {
				sqlBuffer.append(" from ");
				for (int i = 0; i < tempTableObjects.length; i++) {
					if (i > 0)
						sqlBuffer.append(",");
					sqlBuffer.append(tempTableObjects[i].getTableName())
							.append(" ").append(tempTableObjects[i].getAlias());
				}
			}
			if (tableFromCode.length() > 0)
				sqlBuffer.append(",").append(tableFromCode);
			// 'select ' is prepended only now because the select list had to be built first.
			sqlBuffer.insert(0, "select ");

			// Code lookup joins go after the outer-join text, or before ' where ' in the inner
			// form, because a join cannot follow a where clause.
			if (!joinString.trim().equals("")) {
				if (joinMethod == I_DbConstant.DATABASE_JOIN_OUTER) {
					sqlBuffer.append(CommonSqlParser.getInstance()
							.getOuterJionString(joinString, tempTableObjects));
					if (outerJoin.length() > 0)
						sqlBuffer.append(outerJoin);
				} else {
					if (outerJoin.length() > 0)
						sqlBuffer.append(outerJoin);
					sqlBuffer.append(" where ").append(joinString);
				}
			} else {
				if (outerJoin.length() > 0)
					sqlBuffer.append(outerJoin);
			}
			
			if(conditionFromCode.length() > 0){
				if(sqlBuffer.indexOf("where")>0)
					sqlBuffer.append(" and ").append(conditionFromCode);
				else
					sqlBuffer.append(" where ").append(conditionFromCode);
			}
			
			//[表别名.字段][,表别名.字段]
			if(orderFields!=null && !orderFields.trim().equals("")){
				// The local array shadows the field of the same name. Each entry, split on commas
				// and their surrounding spaces, must be alias.column, and its alias must be one of
				// the queried tables. These checks only validate the entries; they do not add them
				// to the statement.
				String[] orderFields=this.orderFields.trim().split("\\s*,\\s*");
				for(int i=0;i<orderFields.length;i++){
					if(orderFields[i].indexOf(".")==-1)throw new Exception("非法的排序字段"+orderFields[i]+"！");
					if(!tableAlises.contains(orderFields[i].substring(0,orderFields[i].indexOf("."))))throw new Exception("排序字段"+orderFields[i]+"不在进行查询的范围之内！");
				}			
			}	
			return sqlBuffer.toString();
		} else {
			throw new Exception("查询列表定义错误！");
		}

	}
	
	/**
	 * 依据指定的表单，拼出对应的查询条件语句
	 * 查询条件依据TableField的状态属性决定
	 * @param   tables 进行查询的表单表单数组
	 * @return
	 */
	@Override
	protected  String  getFormCondition(net.gartania.engine.TableObject[] tables) throws Exception
	{

		 StringBuffer sqlCondition= new StringBuffer();
		 TableField theField=null;
		 
		 String theValue="";
		 String strOpeartor="";
		 // Passing no tables yields an empty condition.
		 if(tables==null){
		 	return "";
		 }
		      /***********创建查询条件*******************/
		 for(int i=0;i< tables.length;i++)
		 {   
			 
			 // System fields are handled first, then ordinary fields. Fields marked UNDO and
			 // fields with empty values are skipped, and each kept condition is joined to the
			 // others with ' And '.
			 for(int x=0;x<tables[i].sysLength();x++){
				 theField=tables[i].getSysField(x);
				 if(theField.getStatus()!=net.gartania.engine.TableObject.UNDO){
					 theValue=theField.getFieldValue();
					 strOpeartor=theField.getOperator();
					 if(!theValue.equals("")){
						 // In this loop only, '[blank]' is turned into an empty string up front,
						 // and a like on it becomes '=', which produces alias.field=''.
						 if(theValue.equals("[blank]")){
							 theValue="";
							 if(strOpeartor.equals("like"))strOpeartor="=";
						 }
						if(sqlCondition.length()>0)sqlCondition.append(" And ");
						if(theField.getFieldType()==I_DbConstant.TYPE_CHAR || theField.isDate()){
								// In system fields, char and date values are passed to
								// Tools.checkKeyword before they are quoted.
								Tools.checkKeyword(theValue.toLowerCase()); 
								if(strOpeartor.equals("like")){
									// A like value without '%' is wrapped as '%value%'. A value
									// that already contains '%' is quoted unchanged, so the
									// caller's wildcards decide the match.
									if(theValue.indexOf("%")==-1){
										theValue=dealWithSingleQuote(theValue,true);
									}else{
										theValue=dealWithSingleQuote(theValue,false);
									}
									strOpeartor=" "+strOpeartor+" ";
								}else{
									if(!strOpeartor.equals("in")){
										//[blank]转为空串，[null]转为is null或is not null
										if(theValue.equals("[blank]")){
											theValue="''";
										}else if(theValue.equals("[null]")){
											// '[null]' with an operator ending in '<>' or '='
											// becomes ' is not null' or ' is null', giving e.g.
											// a.memo is null.
											if(strOpeartor.endsWith("<>")){
												strOpeartor=" ";
												theValue="is not null";
											}else if(strOpeartor.endsWith("=")){
												strOpeartor=" ";
												theValue="is null";
											}
										}else{
											theValue=dealWithSingleQuote(theValue,false);
										}
									}
								}
							   if(theField.isDate()){
							   		theValue=theValue.replace('/','-');
							   }
						}
						// An in value stays raw '|'-separated text until this point, where
						// toInList quotes or number-checks each item. Other numeric operands must
						// parse as decimals.
						if(strOpeartor.equals("in")){
							 strOpeartor=" "+strOpeartor;
							 theValue="("+toInList(theValue,theField.getFieldType()==I_DbConstant.TYPE_CHAR || theField.isDate())+")";
						}else if(theField.getFieldType()!=I_DbConstant.TYPE_CHAR && !theField.isDate()){
							 theValue=checkNumber(theValue);
						}
					
						// Only like, in and null tests get padded operators; others are written
						// tight, e.g. a.name='x' or a.age>=18.
						sqlCondition.append(tables[i].getAlias()+"."+theField.getFieldName()+strOpeartor+theValue);
					 }
				 }
			 }	
			 
			 // Ordinary fields follow the same rules as system fields, except that there is no
			 // early '[blank]' rewrite and no keyword check, and day-only dates compared with <=
			 // are extended.
			 for(int y=0;y<tables[i].length();y++){ 
				 theField=tables[i].get(y);
				 if(theField.getStatus()!=net.gartania.engine.TableObject.UNDO){
					 theValue=theField.getFieldValue();
					 strOpeartor=theField.getOperator();
					 if(!theValue.equals("")){
						 if(sqlCondition.length()>0)sqlCondition.append(" And ");
						 if(theField.getFieldType()==I_DbConstant.TYPE_CHAR || theField.isDate()){
							if(strOpeartor.equals("like")){
								if(theValue.indexOf("%")==-1){//左右模糊
									theValue=dealWithSingleQuote(theValue,true);
								}else{
									theValue=dealWithSingleQuote(theValue,false);
								}
								strOpeartor=" "+strOpeartor+" ";
							}else{
								if(!strOpeartor.equals("in")){
									//[blank]转为空串，[null]转为is null或is not null
									if(theValue.equals("[blank]")){
										theValue="''";
									}else if(theValue.equals("[null]")){
										if(strOpeartor.endsWith("<>")){
											strOpeartor=" ";
											theValue="is not null";
										}else if(strOpeartor.endsWith("=")){
											strOpeartor=" ";
											theValue="is null";
										}
									}else{
										theValue=dealWithSingleQuote(theValue,false);
									}
								}
							}
							// Slashes in dates become dashes. For <= with no space in the value
							// (no time part), ' 23:59:59' is inserted before the closing quote so
							// that the whole end day matches.
							if(theField.isDate()){
								theValue=theValue.replace('/','-');
								//如果是小于等于，则要补足
								if(strOpeartor.equals("<=") && theValue.indexOf(" ")==-1){
									//未输入时间时，向结束日期补足23:59:59
									theValue=theValue.substring(0,theValue.length()-1)+" 23:59:59'";
								}
							}
				       }
							
				       if(strOpeartor.equals("in")){
					      strOpeartor=" "+strOpeartor;
					      theValue="("+toInList(theValue,theField.getFieldType()==I_DbConstant.TYPE_CHAR || theField.isDate())+")";
				       }else if(theField.getFieldType()!=I_DbConstant.TYPE_CHAR && !theField.isDate()){
					      theValue=checkNumber(theValue);
				       }
					   
					   sqlCondition.append(tables[i].getAlias()).append(".").append(theField.getFieldName()).append(strOpeartor).append(theValue);					    
										 					  				
					}
				}
			}
		}
	  /*************创建查询条件结束*****************/

		return sqlCondition.toString();
	}

	/**
	 * 将以“|”分隔的取值转为in条件的值列表
	 */
	private String toInList(String value, boolean isText) throws Exception {
		// The -1 limit keeps trailing empty items, so 'a|' gives two items. Example for text:
		// a|'b' gives 'a','b'. Example for numbers: ' 1| 2.5' gives 1,2.5.
		String[] items=value.split("\\|",-1);
		StringBuffer buf=new StringBuffer();
		for(int k=0;k<items.length;k++){
			String item=items[k].trim();
			if(k>0)buf.append(",");
			if(isText){
				// One pair of surrounding quotes is removed first, so a pre-quoted item is not
				// quoted twice.
				if(item.length()>=2 && item.startsWith("'") && item.endsWith("'")){
					item=item.substring(1,item.length()-1);
				}
				buf.append(dealWithSingleQuote(item,false));
			}else{
				buf.append(checkNumber(item));
			}
		}
		return buf.toString();
	}

	/**
	 * 校验数值型查询条件的取值
	 */
	private String checkNumber(String value) throws Exception {
		// A non-empty value must parse as BigDecimal: '12.5' and '1e3' pass, while '12a' raises an
		// exception. Blank input returns an empty string.
		String v=value.trim();
		if(v.length()>0){
			try{
				new java.math.BigDecimal(v);
			}catch(NumberFormatException e){
				throw new Exception("非法的查询条件值"+value+"！");
			}
		}
		return v;
	}
}
