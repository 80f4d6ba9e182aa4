/*
 * Turns a list definition and filled-in table fields into Oracle SQL text. makeQuerySql walks the
 * list's fields and their parameter links to build the select list. It resolves the table aliases
 * they use into a FROM list, and joins a lookup table for each code field, either with left outer
 * joins or with Oracle (+) conditions. getFormCondition builds a WHERE condition from each table's
 * field values and operators, quoting text through dealWithSingleQuote and expanding
 * pipe-separated IN lists through getInValues.
 */
package net.gartania.engine.oracle;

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
 * <p>Description:Oracle数据库的列表信息处理类 </p>
 */
public class ListObjectTools extends A_ListObjectTools {
	private static final long serialVersionUID = -1L;
	private static final String singleQuotes = "'";
	
	/**
	 * 处理记录主键值中，由于值中含有单引号而导致SQL解析出错的问题
	 * @param theOriginalValue 原始值
	 * @param isLikeMatch 是否为使用LIKE匹配进行的值转换
	 * @return　处理后的值
	 */
	public String dealWithSingleQuote(String theOriginalValue, boolean isLikeMatch) {
		// Builds an Oracle string expression in which each embedded quote becomes the
		// concatenation ' || chr(39) || ', so no quote needs doubling: ab'c gives 'ab' || chr(39)
		// || 'c', and with isLikeMatch '%ab' || chr(39) || 'c%'.
		StringBuffer newValue = new StringBuffer(theOriginalValue);
		boolean isHaveStartQuote = false, isHaveEndQuote = false; 
		int position = -1;	
		//如果主键的值中不存在单引号，则不需要做任何的转换处理
		if(theOriginalValue.indexOf(singleQuotes) >= 0) {
			// A leading or trailing quote is stripped and rebuilt afterwards as a bare chr(39)
			// term, because converting it in place would leave an empty '' literal at that end.
			if(theOriginalValue.endsWith(singleQuotes)) {
				newValue.deleteCharAt(newValue.length() - 1);
				isHaveEndQuote = true;
			}
			if(theOriginalValue.startsWith(singleQuotes)) {
				// Covers the lone value ': its only quote was already taken as the trailing one,
				// so the buffer is empty and the result is '' || chr(39).
				if(theOriginalValue.length() > 1) {
					newValue.replace(0, 1, "");
					isHaveStartQuote = true;
				}
			}
			
			// A quote has no special meaning as a regex, so replaceAll matches it literally; each
			// inner quote closes the current literal, appends chr(39) and opens the next literal.
			newValue = new StringBuffer(newValue.toString().replaceAll(singleQuotes, "' || chr(39) || '"));
			if(isHaveStartQuote) {
				// Both inserts go to position 0, so the LIKE prefix lands in front: 'x with
				// isLikeMatch gives '%' || chr(39) || 'x%'.
				newValue.insert(0, "chr(39) || '");
				newValue.insert(0, isLikeMatch ? "'%' || " : "");
			} else {
				newValue.insert(0, isLikeMatch ? "'%" : singleQuotes);
			}
			
			if(isHaveEndQuote) {
				newValue.append("' || chr(39)");
				newValue.append(isLikeMatch ? " || '%'" : "");
			} else {
				newValue.append(isLikeMatch ? "%'" : singleQuotes);
			}
			
			return newValue.toString();
		}
		
		return isLikeMatch ? singleQuotes + "%" + theOriginalValue + "%" + singleQuotes : singleQuotes + theOriginalValue + singleQuotes;
	}
	
	/**
	 * 将以“|”分隔的IN条件值转换为SQL中的值列表
	 */
	private String getInValues(TableField theField, String theValue) throws Exception {
		// The -1 limit keeps empty items, so a|b| yields three items rather than two.
		String[] items = theValue.split("\\|", -1);
		StringBuffer values = new StringBuffer();
		for (int i = 0; i < items.length; i++) {
			String item = items[i];
			String trimmed = item.trim();
			if (values.length() > 0) {
				values.append(",");
			}
			if (theField.getFieldType() == I_DbConstant.TYPE_CHAR || theField.isLongChar() || theField.isDate()) {
				// An item already wrapped in quotes loses them so it is not quoted twice; other
				// text items keep their spaces because the untrimmed item is quoted. For a CHAR
				// field, a|'b' gives 'a','b'.
				if (trimmed.length() >= 2 && trimmed.startsWith(singleQuotes) && trimmed.endsWith(singleQuotes)) {
					item = trimmed.substring(1, trimmed.length() - 1);
				}
				item = dealWithSingleQuote(item, false);
				if (theField.isDate()) {
					// Slashes become dashes inside TO_DATE: 2007/01/05 gives
					// TO_DATE('2007-01-05','yyyy/mm/dd hh24:mi:ss').
					item = "TO_DATE(" + item.replaceAll("/", "-") + ",'yyyy/mm/dd hh24:mi:ss')";
				}
			} else {
				item = trimmed;
				// Numeric items go in unquoted, so each must pass StringTools.isNumeric or the
				// whole condition fails.
				if (!StringTools.isNumeric(item)) {
					throw new Exception(theField.getFieldName() + "的数值[" + item + "]必需为数值类型");
				}
			}
			values.append(item);
		}
		return values.toString();
	}
	
	/**
	 * 根据定义好的列表信息，以及特定查询条件构建SQL语句,<BR>
	 * 特别约定：<BR>
	 * 1、查询所选择出来的字段必须按字段的别名以自然排序进行排列<BR>
	 * 2、参数字段必须跟在与其相关的代码字段后面<BR>
	 * @param joinString String 用于连接多个表的联接关系<BR>
	 * @param tableAliasName String[] 进行查询的表别名<BR>
	 * @param conn Connection 数据库连接<BR>
	 * @param joinMethod int	链接联接的方法，<BR>
	 * 					   	1：ANSI SQL:1999 (SQL99 Style)<BR>
	 * 					    其他：ANSI SQL Standard (SQL92 Style)<BR>	
	 * @return String		构建的查询语句<BR>
	 */
	public String makeQuerySql(String joinString, String[] tableAliasName, Connection conn, 
			int joinMethod, boolean ignoreLobFields, boolean isIncludeCode) throws Exception {
		// The select list is built first, then the FROM part and join text; "select" is inserted
		// at the front only once both are in the buffer. allFields dedupes columns by alias, and
		// every table alias a column uses goes into tableAlias so it can be resolved into a table
		// name. Code fields get lookup tables tb1, tb2 ... in field order, counted by tabMub.
		ListField listField = null;
		ListLinkObject link = null;
		Vector allFields = new Vector(), codeItemFields = new Vector();
		Hashtable assisAliasInfo = new Hashtable();
		Vector tableAlias = new Vector();
		StringBuffer sqlBuffer = new StringBuffer();
		int pos = 0;
		String tempTableAlias = "";
		net.gartania.engine.TableObject[] tempTableObjects = null;
		// Lookup record for one code alias: element 1 is the code table name and element 0 the
		// value its id column must equal.
		String[] tempAssisInfoArr = new String[3];
		int tabMub = 0;
		String conditionFromCode = "";
		String tableFromCode = "";
		// Filled only when joinMethod is outer and joinString is non-empty; otherwise code tables
		// go into tableFromCode and conditionFromCode.
		StringBuffer outerJoin = new StringBuffer();
		
		/**
		 * 列表中查询字段由两部份组成：1、列表字段本身；2、列表字段关联的查询对象
		 * 所选择字段以在数据库修改时获取的字段池一致的原则，自然顺序排列
		 */
		if(tableAliasName != null) {
			for(int i = 0; i < tableAliasName.length; i++) {
				if(tableAliasName[i] != null && !tableAliasName[i].equals("")) {
					tableAlias.add(tableAliasName[i]);
				}
			}
		}
		
		for(int i = 0; i < listObject.length(); i++) {
			//获取代码别名
			if(listObject.get(i).isCodeItem() && !codeItemFields.contains(listObject.get(i).getCodeAlias())) {
				codeItemFields.add(listObject.get(i).getCodeAlias()); 
			}
		}
		
		if(codeItemFields.size() > 0) {
			String[] tempArr = new String[codeItemFields.size()];
			tempArr = (String[])codeItemFields.toArray(tempArr);
			TemplateManager tm = TemplateManager.getInstance();
			// The TemplateManager instance is given this connection before the lookup. Code fields
			// whose alias has no entry in the result are selected as plain columns.
			tm.setConnection(conn);
			assisAliasInfo = tm.getInfoByAssisAlias(tempArr);
		}
		
		for(int i = 0; i < listObject.length(); i++) {
			listField = listObject.get(i);
			// Only fields with a column id above zero and a non-empty alias not yet selected
			// become columns. The part before the first dot names the table: u.name adds u and
			// selects u.name as u_name.
			if(listField.getField_Id() > 0 && !allFields.contains(listField.getFieldAlias().trim()) && !listField.getFieldAlias().trim().equals("")) {
				pos = listField.getFieldAlias().indexOf(".");
				if(pos > 0) {
					tempTableAlias = listField.getFieldAlias().substring(0, pos).trim();
					if(!tempTableAlias.equals("") && !tableAlias.contains(tempTableAlias)) {
						tableAlias.add(tempTableAlias);
					}
				}
				allFields.add(listField.getFieldAlias().trim());
				if(sqlBuffer.length() > 0) {
					sqlBuffer.append(",");
				}
				//是否存在代码
				if(listField.isCodeItem() && (tempAssisInfoArr = (String[])assisAliasInfo.get(listField.getCodeAlias())) != null) {
					//代码
					if(isIncludeCode) {
						// With isIncludeCode the raw code is also selected, e.g. u.dept as
						// u_dept_code, and the looked-up name then takes the plain alias u_dept.
						sqlBuffer.append(listField.getFieldAlias().trim()).append(" as ").append(
							listField.getFieldAlias().trim().replace('.', '_')).append("_code");
						
						if(sqlBuffer.length() > 0) {
							sqlBuffer.append(",");
						}
					}
					// The join clause below must use the same number, so tabMub is read again
					// after this increment.
					sqlBuffer.append("tb").append(++tabMub).append(".itemname").append(" as ").append(
							listField.getFieldAlias().trim().replace('.', '_'));
					
					//生成关联代码
					// 外连接方式下表来自外连接语句，代码表也以外连接加入
					if(joinMethod == I_DbConstant.DATABASE_JOIN_OUTER && !joinString.trim().equals("")) {
						outerJoin.append(" left outer join ").append(tempAssisInfoArr[1]).append(" tb").append(tabMub)
							.append(" on tb").append(tabMub).append(".code=").append(listField.getFieldAlias())
							.append(" and tb").append(tabMub).append(".id=").append(tempAssisInfoArr[0]);
					} else {
						if(tableFromCode.length() > 0) {
							tableFromCode += ",";
						}
						tableFromCode += tempAssisInfoArr[1] + " tb" + tabMub;
						
						if(conditionFromCode.length() > 0) {
							conditionFromCode += " and ";
						}
						// Here the code table is listed in FROM, and the (+) markers on the tb
						// side keep rows whose code has no match: tb1.code(+)=u.dept and
						// tb1.id(+)=<id value>.
						conditionFromCode += "tb" + tabMub + ".code(+)=" + listField.getFieldAlias()
							+ " and tb" + tabMub + ".id(+)=" + tempAssisInfoArr[0];
					}
				} else {
					//无代码，或找不到相关代码
					sqlBuffer.append(listField.getFieldAlias().trim()).append(" as ").append(
							listField.getFieldAlias().trim().replace('.', '_'));
				}
			}
			
			/**
			 * 添加参数字段
			 */
			for(int j = 0; j < listField.length(); j++) {
				link = listField.get(j);
				// Links are tracked with a _para suffix, so one alias can be both a column and a
				// parameter. The table alias is recorded even when the link has no column id, but
				// only links with an id above zero are selected, e.g. u.role as u_role_para.
				if(!allFields.contains(link.getFieldAlias().trim() + "_para") && !link.getFieldAlias().trim().equals("")) {
					pos = link.getFieldAlias().trim().indexOf(".");
					if(pos > 0) {
						tempTableAlias = link.getFieldAlias().substring(0, pos).trim();
						if(!tempTableAlias.equals("") && !tableAlias.contains(tempTableAlias)) {
							tableAlias.add(tempTableAlias);
						}
					}
					allFields.add(link.getFieldAlias().trim() + "_para");
					if(link.getField_Id() > 0 && !link.getFieldAlias().trim().equals("")) {
						if(sqlBuffer.length() > 0) {
							sqlBuffer.append(",");
						}
						sqlBuffer.append(link.getFieldAlias().trim() + " as " + 
								link.getFieldAlias().trim().replace('.','_') + "_para");
					}
				}
			}
		}
		
		/**查询的字段必须包括一个以上的数据库表字段，自然可以根据表的关联关系进行关联查询*/
		if(allFields.size() <= 0) {
			throw new Exception("系统定义错误！列表字段至少需对应一个数据库字段");
		}
		if(tableAlias.size() > 0) {
			String[] theTableAlises = new String[tableAlias.size()];
			theTableAlises = (String[])tableAlias.toArray(theTableAlises);
			ResourceBuilder rb = new ResourceBuilder();
			// The FROM list follows the order of the table objects ResourceBuilder returns; a null
			// result aborts the build.
			tempTableObjects = rb.createTableObjectByAlias(theTableAlises, conn);
			if(tempTableObjects == null) {
				throw new Exception("系统定义错误！");
			}
			
			// In outer mode with a join string, the parser's join text supplies the tables, so the
			// comma FROM list is left out.
			if(joinMethod != I_DbConstant.DATABASE_JOIN_OUTER || joinString.trim().equals("")) {
				sqlBuffer.append(" from ");
				for(int i = 0; i < tempTableObjects.length; i++) {
					if(i > 0) {
						sqlBuffer.append(",");
					}
					sqlBuffer.append(tempTableObjects[i].getTableName()).append(" ").append(tempTableObjects[i].getAlias());
				}
			}
			
			if(tableFromCode.length() > 0) {
				sqlBuffer.append("," + tableFromCode);
			}
			
			sqlBuffer.insert(0, "select ");
			
			/**生成联接语句*/
			if(!joinString.trim().equals("")) {
				if(joinMethod == I_DbConstant.DATABASE_JOIN_OUTER) {
					//ANSI SQL Standard (SQL99 Style)
					sqlBuffer.append(net.gartania.engine.mysql.CommonSqlParser.getInstance().getOuterJionString(joinString, tempTableObjects));
					if(outerJoin.length() > 0) {
						/**
						 * 处理外关联的依赖关系
						 */
						sqlBuffer.append(outerJoin);
					}
				} else {
					if(outerJoin.length() > 0) {
						//生成外关联语句
						sqlBuffer.append(outerJoin);
					}
					
					//ANSI SQL92 Standard (SQL92 Style)
					sqlBuffer.append(" where ").append(joinString);
				}
			} else {
				/**生成外关联语句*/
				if(outerJoin.length() > 0) {
					/**
					 * 处理外关联的依赖关系
					 */
					sqlBuffer.append(outerJoin);
				}
			}
			
			if(conditionFromCode.length() > 0) {
				// Whether "where" already appears decides if the (+) conditions start the WHERE
				// clause or extend the join conditions with and.
				if(sqlBuffer.indexOf("where") > 0) {
					sqlBuffer.append(" and ").append(conditionFromCode);
				} else {
					sqlBuffer.append(" where ").append(conditionFromCode);
				}
			}
	
			String orderMsg = "";
			String[] orderFields = null;
			
			//校验列表的排序字段
			if(listObject.getOrderFields() != null && !listObject.getOrderFields().trim().equals("")) {
				// Order fields are only checked here. Each entry must be alias.column with an
				// alias used by the query; no ORDER BY is added from them.
				orderFields = listObject.getOrderFields().trim().split("\\s*,\\s*");
				for(int i = 0; i < orderFields.length; i++) {
					if(orderFields[i].indexOf(".") == -1) {
						//非法的排序字段
						orderMsg = "非法的排序字段";
						throw new Exception(orderMsg + orderFields[i] + "！");
					}
					
					if(!tableAlias.contains(orderFields[i].substring(0, orderFields[i].indexOf(".")))) {
						orderMsg = "排序字段";
						throw new Exception(orderMsg + orderFields[i] + "不在进行查询的范围之内！");
					}
				}
			}
		} else {
			// No table alias came from the arguments or the field aliases, so no FROM clause can
			// be built.
			throw new Exception("查询列表定义错误！");
		}

		return sqlBuffer.toString();
	}
	
	public String getFormCondition(net.gartania.engine.TableObject[] tables) throws Exception {
		// Emits one condition per field that is not UNDO and has a value, system fields first for
		// each table, qualified by the table alias and joined by And.
		StringBuffer sqlCondition = new StringBuffer();
		TableField theField = null;		
		String theValue = "";
		String strOpeartor =  "";
		
		if(tables == null) {
			return "";
		}
		
		for(int i = 0; i < tables.length; i++) {
			// 处理系统字段
			for(int x = 0; x < tables[i].sysLength(); x++) {
				theField = tables[i].getSysField(x);
				if(theField.getStatus() == net.gartania.engine.TableObject.UNDO) {
					continue;
				}
				theValue = theField.getFieldValue();
				strOpeartor = theField.getOperator();

				if (!theValue.equals("")) {
					if (sqlCondition.length() > 0) {
						sqlCondition.append(" And ");
					}
					// The numeric check is skipped for in, whose pipe list getInValues checks item
					// by item.
					if (theField.getFieldType() != I_DbConstant.TYPE_CHAR && !theField.isDate() && !strOpeartor.equals("in") && !StringTools.isNumeric(theValue)) {
						throw new Exception(theField.getFieldName() + "的数值[" + theValue + "]必需为数值类型");
					}
					if (theField.getFieldType() == I_DbConstant.TYPE_CHAR || theField.isDate()) {
						// Only system fields pass their text and date values through
						// Tools.checkKeyword.
						Tools.checkKeyword(theValue.toLowerCase());
						if (strOpeartor.equals("like")) {
							// A value without its own % is wrapped as '%v%'; one that has a %
							// keeps its wildcards as given.
							if (theValue.indexOf("%") == -1) {
								theValue = dealWithSingleQuote(theValue, true);
							} else {
								theValue = dealWithSingleQuote(theValue, false);
							}
							strOpeartor = " " + strOpeartor + " ";
						} else if (!strOpeartor.equals("in")) {
							// [blank] compares with an empty literal. [null] with an operator
							// ending in = or <> becomes is null or is not null, and the operator
							// shrinks to a single space, which also keeps TO_DATE off.
							if (theValue.equals("[blank]")) {
								theValue = "''";
							} else if (theValue.equals("[null]")) {
								if (strOpeartor.endsWith("<>")) {
									strOpeartor = " ";
									theValue = "is not null";
								} else if (strOpeartor.endsWith("=")) {
									strOpeartor = " ";
									theValue = "is null";
								}
							} else {
								theValue = dealWithSingleQuote(theValue, false);
							}
						}
						if (theField.isDate() && !strOpeartor.equals("in") && !strOpeartor.equals(" ")) {
							theValue = theValue.replaceAll("/", "-");
							theValue = "TO_DATE(" + theValue + ",'yyyy/mm/dd hh24:mi:ss')";
						}
					}
					
					// 是否存在in操作符
					if (strOpeartor.equals("in")) {
						strOpeartor = " " + strOpeartor;
						// in gains a leading space and a parenthesised list: a|b on a text column
						// gives u.col in('a','b').
						theValue = "(" + getInValues(theField, theValue) + ")";
					}
					
					// A date-only value (10 characters or fewer) with < or <= compares the column
					// minus one day. (u.d-1)<=TO_DATE('2007-01-08',...) means u.d up to 2007-01-09
					// 00:00, so all of the 8th is included. The length is read from the field
					// because theValue is already wrapped.
					if (theField.isDate() && strOpeartor.startsWith("<") && !strOpeartor.startsWith("<>") && theField.getFieldValue().length() <= 10) {
						sqlCondition.append("(").append(tables[i].getAlias()).append(".").append(
							theField.getFieldName()).append("-1)").append(strOpeartor).append(theValue);
					} else {
						sqlCondition.append(tables[i].getAlias()).append(".").append(
							theField.getFieldName()).append(strOpeartor).append(theValue);
					}
				}
			}
			
			// 处理自定义字段
			for(int y = 0; y < tables[i].length(); y++) {
				theField = tables[i].get(y);
				if(theField.getStatus() == net.gartania.engine.TableObject.UNDO) {
					continue;
				}
				theValue = theField.getFieldValue();
				strOpeartor = theField.getOperator();
				if (!theValue.equals("")) {
					// For custom fields [blank] is cleared here and like becomes =, so the empty
					// value later quotes as '' and the condition reads u.col=''.
					if (theValue.equals("[blank]")) {
						theValue = "";
						if (strOpeartor.equals("like"))
							strOpeartor = "=";
					}
	
					if (sqlCondition.length() > 0) {
						sqlCondition.append(" And ");
					}
					// Unlike the system-field loop, long-char fields count as text here and are
					// quoted.
					if (theField.getFieldType() != I_DbConstant.TYPE_CHAR && !theField.isLongChar() && !theField.isDate() && !strOpeartor.equals("in") && !StringTools.isNumeric(theValue)) {
						throw new Exception(theField.getFieldName() + "的数值[" + theValue + "]必需为数值类型");
					}
					if (theField.getFieldType() == I_DbConstant.TYPE_CHAR || theField.isLongChar() || theField.isDate()) {
						if (strOpeartor.equals("like")) {
							if (theValue.indexOf("%") == -1) {
								theValue = dealWithSingleQuote(theValue, true);
							} else {
								theValue = dealWithSingleQuote(theValue, false);
							}
							strOpeartor = " " + strOpeartor + " ";
						} else if (!strOpeartor.equals("in")) {
							if (theValue.equals("[blank]")) {
								theValue = "''";
							} else if (theValue.equals("[null]")) {
								if (strOpeartor.endsWith("<>")) {
									strOpeartor = " ";
									theValue = "is not null";
								} else if (strOpeartor.endsWith("=")) {
									strOpeartor = " ";
									theValue = "is null";
								}
							} else {
								theValue = dealWithSingleQuote(theValue, false);
							}
						}
						if (theField.isDate() && !strOpeartor.equals("in") && !strOpeartor.equals(" ")) {
							theValue = theValue.replaceAll("/", "-");
							theValue = "TO_DATE(" + theValue + ",'yyyy/mm/dd hh24:mi:ss')";
						}
					}
					
					// 是否存在in操作符
					if (strOpeartor.equals("in")) {
						strOpeartor = " " + strOpeartor;
						theValue = "(" + getInValues(theField, theValue) + ")";
					}
					
					if(theField.isDate() && strOpeartor.startsWith("<") && !strOpeartor.startsWith("<>") && theField.getFieldValue().length() <= 10){
						sqlCondition.append("(").append(tables[i].getAlias()).append(".").append(
							theField.getFieldName()).append("-1)").append(strOpeartor).append(theValue);
					} else {
						sqlCondition.append(tables[i].getAlias()).append(".").append(
							theField.getFieldName()).append(strOpeartor).append(theValue);
					}
				}
			}
		}
		
		return sqlCondition.toString();
	}
}
