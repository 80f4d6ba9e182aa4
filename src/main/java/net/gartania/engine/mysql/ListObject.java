/*
 * Builds SQL text for a configurable list. makeQuerySql turns the list's fields and their linked
 * condition fields into a select statement, with its from list, join condition and left outer
 * joins to code tables. getFormCondition turns the values and operators held by table objects into
 * a where-clause fragment joined with " And ". Both rely on dealWithSingleQuote to quote values,
 * and getFormCondition uses quoteInList for in lists. makeQuerySql needs a live connection,
 * because it loads code-table details through TemplateManager and table objects through
 * ResourceBuilder, and it reads the inherited orderFields and deptCode fields.
 */
package net.gartania.engine.mysql;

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
 * <p>
 * Title: 列表对象（此为公用基本类、具体的查询数据库sql语句应该放在相应的数据库包下继承）
 * </p>
 */
public class ListObject extends net.gartania.engine.ListObject {
	private static final long serialVersionUID = -1L;

	/**
	 * 处理特殊的，比如单引号之类的字符
	 * 
	 * @param theOriginalValue  原始值
	 * @param isLikeMatch   是用于like语句么（如果为fase 就用于 等于<》等expression）
	 * @return  处理后的结果
	 */
	protected String dealWithSingleQuote(String theOriginalValue, boolean isLikeMatch) {
		// 先转义反斜杠，避免其与单引号的转义组合后提前结束字符串
		if (isLikeMatch) {
			// Backslashes are doubled and each single quote gets a backslash in front, so O'Brien
			// becomes '%O\'Brien%' here and 'O\'Brien' in the plain branch.
			return "'%" + theOriginalValue.replace("\\", "\\\\").replaceAll("'", "\\\\'") + "%'";
		} else {
			return "'" + theOriginalValue.replace("\\", "\\\\").replaceAll("'", "\\\\'") + "'";
		}
	}

	/**
	 * Builds "select <columns> from <tables> ..." in one buffer: the columns are appended first,
	 * then the from list, and "select " is inserted at the front last. Throws if no field maps to
	 * a database column, if no table alias can be found, or if an order field is not qualified by
	 * a queried table alias.
	 */
	public String makeQuerySql(String joinString, String[] tableAliasName, Connection conn, int joinMethod,
			boolean ignoreLobFields, boolean isIncludeCode) throws Exception {
		ListField listField = null;
		ListLinkObject link = null;
		Vector allFields = new Vector();//保存出现过的字段，避免重复
		Vector codeItemFields = new Vector();//保存需要转译的代码字段，避免重复查询
		Hashtable assisAliasInfo = new Hashtable();//代码表辅助表信息
		// Starts with the non-empty caller aliases and is extended with the prefix before "." of
		// each field alias; its order sets the table order in the from list.
		Vector tableAlias = new Vector();
		StringBuffer sqlBuffer = new StringBuffer();
		int pos = 0;
		String tempTableAlias = "";
		net.gartania.engine.TableObject[] tempTableObjects = null;
		String[] tempAssisInfoArr = new String[3];
		// Counter for the code-table join aliases tb1, tb2, ..., incremented once per translated
		// code field.
		int tabMub = 0;
		String conditionFromCode = "";
		String tableFromCode = "";
		StringBuffer outerJoin  = new StringBuffer();
		if (tableAliasName != null) {
			for (int i = 0; i < tableAliasName.length; i++) {
				if (tableAliasName[i] != null && !tableAliasName[i].equals("")) {
					tableAlias.add(tableAliasName[i]);
				}
			}
		}
		// 先检查是否有代码字段
		for (int i = 0; i < length(); i++) {
			// Code aliases are gathered before the main loop so that a single getInfoByAssisAlias
			// call fetches the code-table info for every field.
			if (get(i).isCodeItem()) {
				if (!codeItemFields.contains(get(i).getCodeAlias())) {
					codeItemFields.add(get(i).getCodeAlias());
				}
			}
		}
		if (codeItemFields.size() > 0) {
			String[] tempArr = new String[codeItemFields.size()];
			tempArr = (String[]) codeItemFields.toArray(tempArr);
			TemplateManager tm = TemplateManager.getInstance();
			tm.setConnection(conn);
			assisAliasInfo = tm.getInfoByAssisAlias(tempArr);
		}
		for (int i = 0; i < length(); i++) {
			listField = get(i);
			//处理列表字段
			if (listField.getField_Id() > 0 && !allFields.contains(listField.getFieldAlias().trim())
					&& !listField.getFieldAlias().trim().equals("")) {
				// A prefix is taken only when the dot is not the first character, so "name" or
				// ".name" adds no table alias.
				pos = listField.getFieldAlias().indexOf(".");
				if (pos > 0) {
					tempTableAlias = listField.getFieldAlias().substring(0, pos).trim();
					if (!tempTableAlias.equals("") && !tableAlias.contains(tempTableAlias)) {
						tableAlias.add(tempTableAlias);
					}
				}
				allFields.add(listField.getFieldAlias().trim());
				if (sqlBuffer.length() > 0)
					sqlBuffer.append(",");
				// 判断是否代码字段,tempAssisInfoArr[0]为代码表辅助表的ID,tempAssisInfoArr[1]为代码表名,tempAssisInfoArr[2]是否支持多部门
				if (listField.isCodeItem()
						&& (tempAssisInfoArr = (String[]) assisAliasInfo.get(listField.getCodeAlias())) != null) {
					// Example for code field e.dept as the first code field: with isIncludeCode
					// the raw value is added as "e.dept as e_dept_code", then "tb1.itemname as
					// e_dept", plus " left outer join <code table> tb1 on e.dept=tb1.code and
					// tb1.id=<assis id>".
					if (isIncludeCode) {
						sqlBuffer.append(listField.getFieldAlias().trim()).append(" as ").append(
								listField.getFieldAlias().trim().replace('.', '_')).append("_code");
						if (sqlBuffer.length() > 0)
							sqlBuffer.append(",");
					}
					sqlBuffer.append("tb").append(++tabMub).append(".itemname").append(" as ");
					sqlBuffer.append(listField.getFieldAlias().trim().replace('.', '_'));
					
					outerJoin.append(" left outer join ").append(tempAssisInfoArr[1].trim()).append(" tb").append(
							tabMub);
					
					outerJoin.append(" on " + listField.getFieldAlias()).append("=tb").append(tabMub).append(".code");
					outerJoin.append(" and tb").append(tabMub).append(".id=").append(tempAssisInfoArr[0]);
					// The deptcode filter is added only when the code table is marked "1" and the
					// inherited deptCode is non-empty; deptCode is placed between quotes without
					// passing through dealWithSingleQuote.
					if (tempAssisInfoArr[2].equals("1") && !deptCode.equals(""))
						outerJoin.append(" and tb" + tabMub + ".deptcode='" + deptCode + "'");
				} else {
					sqlBuffer.append(listField.getFieldAlias().trim());
					sqlBuffer.append(" as ").append(listField.getFieldAlias().trim().replace('.', '_'));
				}
			}
			//处理查询条件字段
			for (int j = 0; j < listField.length(); j++) {
				link = listField.get(j);
				// Condition fields are de-duplicated under a "_para" key, so the same alias can
				// appear once as a list column and once as a parameter column.
				if (!allFields.contains(link.getFieldAlias().trim() + "_para") && !link.getFieldAlias().trim().equals("")) {
					pos = link.getFieldAlias().trim().indexOf(".");
					if (pos > 0) {
						tempTableAlias = link.getFieldAlias().substring(0, pos).trim();
						if (!tempTableAlias.equals("") && !tableAlias.contains(tempTableAlias)) {
							tableAlias.add(tempTableAlias);
						}
					}
					allFields.add(link.getFieldAlias().trim() + "_para");
					// A condition field still registers its table alias even when its field id is
					// not positive; only fields with a positive id become "<alias> as
					// <alias_with_underscores>_para" columns.
					if (link.getField_Id() > 0 && !link.getFieldAlias().trim().equals("")) {
						if (sqlBuffer.length() > 0)
							sqlBuffer.append(",");
						sqlBuffer.append(link.getFieldAlias().trim()).append(" as ").append(link.getFieldAlias().trim().replace('.', '_')).append("_para");
					}
				}
			}
		}
		if (allFields.size() <= 0) {
			throw new Exception("系统定义错误！列表字段至少需对应一个数据库字段");
		} else {
			// If no table alias was found, this branch is skipped and the final "list definition
			// error" exception is thrown.
			if (tableAlias.size() > 0) {
				String[] theTableAlises = new String[tableAlias.size()];
				theTableAlises = (String[]) tableAlias.toArray(theTableAlises);
				tempTableObjects = new ResourceBuilder().createTableObjectByAlias(theTableAlises, conn);
				if (tempTableObjects == null)
					throw new Exception("系统定义错误！");
				// For an outer join with a join string, no from list is written here, and the text
				// from getOuterJionString follows the select list directly.
				if (joinMethod != I_DbConstant.DATABASE_JOIN_OUTER || joinString.trim().equals("")){	
					sqlBuffer.append(" from ");
					for (int i = 0; i < tempTableObjects.length; i++) {
						if (i > 0)
							sqlBuffer.append(",");
						sqlBuffer.append(tempTableObjects[i].getTableName()).append(" ").append(
								tempTableObjects[i].getAlias());
					}	
				}
				
				if (tableFromCode.length() > 0) 
					sqlBuffer.append(",").append(tableFromCode);
				sqlBuffer.insert(0, "select ");
				// The code-table left outer joins must come before " where " in the inner-join
				// case, since join clauses cannot follow a where clause.
				if (!joinString.trim().equals("")) {
					if (joinMethod == I_DbConstant.DATABASE_JOIN_OUTER) {
						sqlBuffer.append(CommonSqlParser.getInstance().getOuterJionString(joinString, tempTableObjects));
						if (outerJoin.length() > 0) {
							sqlBuffer.append(outerJoin);
						}
					} else {
						if (outerJoin.length() > 0) {
							sqlBuffer.append(outerJoin);
						}
						sqlBuffer.append(" where ").append(joinString);
					}
				} else {
					if (outerJoin.length() > 0) {
						sqlBuffer.append(outerJoin);
					}
				}
				if (conditionFromCode.length() > 0) {
					if (sqlBuffer.indexOf("where") > 0)
						sqlBuffer.append(" and ").append(conditionFromCode);
					else
						sqlBuffer.append(" where ").append(conditionFromCode);
				}
				if (orderFields != null && !orderFields.trim().equals("")) {
					// The local array shadows the field. Each comma-separated entry must have the
					// form alias.column, and its alias must be one of the aliases collected above.
					String[] orderFields = this.orderFields.trim().split("\\s*,\\s*");
					//检查排序字段是否在合法范围之内
					for (int i = 0; i < orderFields.length; i++) {
						if (orderFields[i].indexOf(".") == -1) {							
							throw new Exception("非法的排序字段"+orderFields[i]+"！");
						} else if (!tableAlias.contains(orderFields[i].substring(0, orderFields[i].indexOf(".")))) {
							throw new Exception("排序字段"+orderFields[i]+"不在进行查询的范围之内！");
						}
					}			
				}
				return sqlBuffer.toString();
			}
		}
		throw new Exception("查询列表定义错误！");
	}

	/**
	 * 从jsp页面获得查询条件，主要供Web端使用
	 * 
	 * @param tables
	 *            表对象的集合
	 * @return Sql条语句，用于生成查询条语句的where子句
	 * @throws Exception
	 */
	protected String getFormCondition(net.gartania.engine.TableObject[] tables) throws Exception {
		StringBuffer sqlCondition = new StringBuffer();
		TableField theField = null;
		String theValue = "";
		String strOpeartor = "";
		if (tables == null)
			return "";
		// Example: table alias e, char field name, operator like, value abc gives "e.name like
		// '%abc%'"; further conditions are joined with " And ".
		for (int i = 0; i < tables.length; i++) {
			// 处理系统字段
			for (int x = 0; x < tables[i].sysLength(); x++) {
				theField = tables[i].getSysField(x);
				// Fields whose status is UNDO carry no condition and are skipped; empty values are
				// skipped as well.
				if (theField.getStatus() != net.gartania.engine.TableObject.UNDO) {//没有定义查询条件，跳过
					theValue = theField.getFieldValue();
					strOpeartor = theField.getOperator();
					if (!theValue.equals("")) {
						// For system fields, [blank] is reduced to an empty string and like
						// becomes =, so the quoting below yields "=''".
						if (theValue.equals("[blank]")) {
							theValue = "";
							if (strOpeartor.equals("like"))
								strOpeartor = "=";
						}
						if (sqlCondition.length() > 0)
							sqlCondition.append(" And ");
						//防止sql注入攻击
						Tools.checkKeyword(theValue.toLowerCase());
						if (theField.getFieldType() == I_DbConstant.TYPE_CHAR||theField.isDate()) {
							// 当操作符为like时
							if (strOpeartor.equals("like")) {
								// A value that already contains % is taken as the caller's own
								// pattern and is only quoted; without % it is wrapped as %value%.
								if (theValue.indexOf("%") == -1) {
									theValue = dealWithSingleQuote(theValue, true);
								} else
									theValue = dealWithSingleQuote(theValue, false);
								strOpeartor = " " + strOpeartor + " ";
							} else {
								if (!strOpeartor.equals("in")) { // 当字符串含有单引号时
									if (theValue.equals("[blank]"))
										theValue = "''";
									else if (theValue.equals("[null]")) {
										// [null] turns "e.x=" into "e.x is null" and "e.x<>" into
										// "e.x is not null", with the operator reduced to a space.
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
							}
							if (theField.isDate()) {
								// Slashes become dashes after quoting, so 2/3 style input is
								// compared in dash form.
								theValue = theValue.replaceAll("/", "-");
							}
						} else if (!strOpeartor.equals("in")) {
							// Fields that are neither char nor date are still quoted, unless the
							// operator is in.
							theValue = dealWithSingleQuote(theValue, false);
						} // in操作符的后面是括号内的取值列表，所以不需要加一个空格
						if (strOpeartor.equals("in")) {
							strOpeartor = " " + strOpeartor;
							// The operator becomes " in" and the value becomes a parenthesised
							// quoted list, e.g. a|b gives " in('a','b')".
							theValue = "(" + quoteInList(theValue) + ")";
						}
						sqlCondition.append(tables[i].getAlias() + "." + theField.getFieldName() + strOpeartor + theValue);
					}
				}
			}
			// 处理表字段，因为表对象一定会有字段，所以直接通过循环
			for (int y = 0; y < tables[i].length(); y++) {
				theField = tables[i].get(y);
				if (theField.getStatus() != net.gartania.engine.TableObject.UNDO) {
					theValue = theField.getFieldValue();
					strOpeartor = theField.getOperator();
					if (!theValue.equals("")) {						
						if (sqlCondition.length() > 0)
							sqlCondition.append(" And ");
						//防止sql注入攻击
						Tools.checkKeyword(theValue.toLowerCase());
						if (theField.getFieldType() == I_DbConstant.TYPE_CHAR||theField.isDate()) {
							if (strOpeartor.equals("like")) {
								if (theValue.indexOf("%") == -1) {
									theValue = dealWithSingleQuote(theValue, true);
								} else
									theValue = dealWithSingleQuote(theValue, false);
								strOpeartor = " " + strOpeartor + " ";
							} else {
								if (!strOpeartor.equals("in")) { // 当字符串含有单引号时
									// Table fields do not get the earlier [blank] conversion, so
									// [blank] is replaced by '' here; with like it would instead
									// be wrapped as '%[blank]%'.
									if (theValue.equals("[blank]"))
										theValue = "''";
									else if (theValue.equals("[null]")) {
										if (strOpeartor.endsWith("<>")) { // is not null
											strOpeartor = " ";
											theValue = "is not null";
										} else if (strOpeartor.endsWith("=")) { // is null
											strOpeartor = " ";
											theValue = "is null";
										}
									} else {
										theValue = dealWithSingleQuote(theValue, false);
									}
								}
							}
							if (theField.isDate()) {
								theValue = theValue.replaceAll("/", "-");
								//比较日期的问题
								if (strOpeartor.equals("<="))
									if (theValue.indexOf(" ") == -1)
										theValue = theValue.substring(0, theValue.length() - 1) + " 23:59:59'";
							}
						} else if (!strOpeartor.equals("in")) {
							theValue = dealWithSingleQuote(theValue, false);
						} // in操作符的后面是括号内的取值列表，所以不需要加一个空格
						if (strOpeartor.equals("in")) {
							strOpeartor = " " + strOpeartor;
							theValue = "(" + quoteInList(theValue) + ")";
						}
						sqlCondition.append(tables[i].getAlias()).append(".").append(theField.getFieldName()).append(
								strOpeartor).append(theValue);
					}
				}
			}
		}
		return sqlCondition.toString();
	}

	/**
	 * in操作符的取值以|分隔（带引号的取值也可以逗号分隔），每项放入引号内（已带单引号的项先去掉其两端的单引号，其中的两个单引号还原为一个）
	 */
	private String quoteInList(String value) {
		// The value is split on | or on a comma that sits between a closing and an opening quote,
		// so 'x','y' yields 'x' and 'y', while x,y stays one item.
		String[] items = value.split("\\||(?<=')\\s*,\\s*(?=')");
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < items.length; i++) {
			String item = items[i].trim();
			// A quoted item has its outer quotes removed and '' turned into ', so 'it''s' is
			// requoted as 'it\'s'; a lone ' is left as it is and then escaped.
			if (item.length() > 1 && item.startsWith("'") && item.endsWith("'"))
				item = item.substring(1, item.length() - 1).replace("''", "'");
			if (i > 0)
				buf.append(",");
			buf.append(dealWithSingleQuote(item, false));
		}
		return buf.toString();
	}

}
