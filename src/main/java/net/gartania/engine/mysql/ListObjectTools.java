/*
 * Builds SQL text for list queries and search conditions from the inherited listObject and from
 * TableObject fields. makeQuerySql walks the list fields and their links, gathers the table
 * aliases they name, and fetches code-table lookup data for code item fields so it can add left
 * outer joins. It then puts together the select list, the from or outer-join text and the where
 * text. getFormCondition turns each filled-in field into an alias.field operator value term,
 * joined with " And ". Both methods quote character and date values through dealWithSingleQuote,
 * and getFormCondition hands "in" operands to makeInList.
 */
package net.gartania.engine.mysql;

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

public class ListObjectTools extends A_ListObjectTools {

	private static final long serialVersionUID = -1L;

	public ListObjectTools() {
	}

    /**
     * 转义字符串里的反斜杠(\)和单引号(')为(\')
     * @param theOriginalValue String，原始字符串
     * @param isLikeMatch boolean 是否是模糊匹配
     * @return String
     */
	public String dealWithSingleQuote(String theOriginalValue,boolean isLikeMatch){
		// Backslashes are doubled before quotes are escaped, because the reverse order would
		// double the backslash just added in front of each quote; for example a'b\c becomes
		// a\'b\\c.
		String escapedValue = theOriginalValue.replace("\\", "\\\\").replaceAll("'", "\\\\'");
		if(isLikeMatch){
			// A fuzzy match wraps the value in % on both sides, so ab becomes '%ab%'.
			return "'%"+escapedValue+"%'";
		}
		return "'"+escapedValue+"'";
	}

	/**
	 * 生成查询语句
	 * @param joinString String
	 * @param tableAliasName String[]，用户传入的别名，使用别名生成所有表的信息。内部自动生成关联表的别名
	 * @param conn Connection
	 * @param joinMethod int
	 * @param ignoreLobFields boolean
	 * @param isIncludeCode boolean
	 * @throws Exception
	 * @return String
	 */
	public String makeQuerySql(String joinString,String[] tableAliasName,
	Connection conn,int joinMethod,boolean ignoreLobFields,boolean isIncludeCode) throws Exception{
		ListField listField = null;
		ListLinkObject link = null;
		// Holds every alias already output so that duplicates are dropped; link aliases are stored
		// with a "_para" suffix, so a link can share an alias with a field and still get its own
		// column.
		Vector allFields = new Vector();
	    Vector codeItemFields = new Vector(); //代码项字段
	    // Maps a code alias to a String[] in which index 0 is used as the code table id and index
	    // 1 as the code table name in the joins below.
	    Hashtable assisAliasInfo = new Hashtable();
		// The caller's aliases come first, then any alias found before the dot of a field or link
		// alias, each kept once in the order it is found.
		Vector tableAlias = new Vector();
		StringBuffer sqlBuffer = new StringBuffer();
		int pos = 0;
		String tempTableAlias = "";
		net.gartania.engine.TableObject[] tempTableObjects = null;
		String[] tempAssisInfoArr = new String[3];
		// Pre-incremented before each use, so the first code join table is tb1, the next tb2, and
		// so on.
		int tabMub = 0;  //引用表计数
		String conditionFromCode = ""; //e.g. end code「where e.aa<tb0.aa and tb0.bb = 6」
		String tableFromCode = ""; //e.g. for code「form tablename tb0」

		StringBuffer outerJoin = new StringBuffer();
		if(tableAliasName != null){//Alias的第一个为主表
			for(int i=0; i<tableAliasName.length; i++){
				if(tableAliasName[i] != null && !tableAliasName[i].equals("")){
					tableAlias.add(tableAliasName[i]);
				}
			}
		}
		// Collects each distinct code alias so that the TemplateManager lookup below is made once
		// for all of them.
		for (int i = 0; i < listObject.length(); i++) {
			if (listObject.get(i).isCodeItem() &&
					!codeItemFields.contains(listObject.get(i).getCodeAlias()) ) {
				codeItemFields.add(listObject.get(i).getCodeAlias());
			}
		}
		// The shared TemplateManager instance is given this connection only when there are code
		// item fields to resolve.
		if(codeItemFields.size() > 0){
			String[] tempArr = new String[codeItemFields.size()];
			tempArr = (String [])codeItemFields.toArray(tempArr);
			TemplateManager tm = TemplateManager.getInstance();
			tm.setConnection(conn);
			assisAliasInfo = tm.getInfoByAssisAlias(tempArr);
		}
		for (int i = 0; i < listObject.length(); i++) {
			listField = listObject.get(i);
			// A field adds a column only if its id is positive, its trimmed alias is not blank,
			// and the alias has not been output yet.
			if (listField.getField_Id() > 0 &&
					(!allFields.contains(listField.getFieldAlias().trim()) &&
							!listField.getFieldAlias().trim().equals(""))) {
				pos = listField.getFieldAlias().indexOf(".");
				// pos > 0 requires text before the first dot, so an alias such as ".x" or one with
				// no dot adds no table.
				if (pos > 0) {
					tempTableAlias = listField.getFieldAlias().substring(0,pos).trim();
					if (!tempTableAlias.equals("") && !tableAlias.contains(tempTableAlias)) {
						tableAlias.add(tempTableAlias);
					}
				}
				allFields.add(listField.getFieldAlias().trim());
				if(sqlBuffer.length() > 0){
					sqlBuffer.append(",");
				}
				// A code item whose code alias has lookup data selects the item name from a joined
				// code table instead of the raw code, for example tb1.itemname as e_dept with "
				// left outer join T tb1 on e.dept=tb1.code and tb1.id=N".
				if(listField.isCodeItem() && (tempAssisInfoArr = (String[])assisAliasInfo.get(listField.getCodeAlias())) != null) {
					if(isIncludeCode){
						sqlBuffer.append(listField.getFieldAlias().trim()).append(" as ").append(listField.getFieldAlias().trim().replace('.', '_')).append("_code");
						// The code column has just been appended, so this check always passes and
						// a comma always separates it from the item name column.
						if(sqlBuffer.length() > 0){
							sqlBuffer.append(",");
						}
					}
					sqlBuffer.append("tb").append(++tabMub).append(".itemname").append(" as ").append(listField.getFieldAlias().trim().replace('.', '_'));
					outerJoin.append(" left outer join ").append(tempAssisInfoArr[1].trim()).append(" tb").append(tabMub);
					outerJoin.append(" on " +listField.getFieldAlias()).append("=tb").append(tabMub).append(".code");
					outerJoin.append(" and tb").append(tabMub).append(".id=").append(tempAssisInfoArr[0]);

				} else {
					// Dots become underscores in the column label, so e.name is selected as
					// e_name.
					sqlBuffer.append(listField.getFieldAlias().trim());
					sqlBuffer.append(" as ").append(listField.getFieldAlias().trim().replace('.', '_'));
				}
			}
			// Links are processed for every field, even one that added no column itself.
			for (int j = 0; j < listField.length(); j++) {
				link = listField.get(j);
				if (!allFields.contains(link.getFieldAlias().trim() + "_para") &&
						!link.getFieldAlias().trim().equals("")) {
					pos = link.getFieldAlias().trim().indexOf(".");
					if (pos > 0) {
						tempTableAlias = link.getFieldAlias().substring(0,pos).trim();
						if (!tempTableAlias.equals("") && !tableAlias.contains(tempTableAlias)) {
							tableAlias.add(tempTableAlias);
						}
					}
					// The table alias and the dedup entry are recorded before the id check below,
					// so a link with id <= 0 still brings its table into the from list and counts
					// toward allFields.
					allFields.add(link.getFieldAlias().trim() + "_para");
					if (link.getField_Id() > 0 && !link.getFieldAlias().trim().equals("")) {
						if(sqlBuffer.length() > 0){
							sqlBuffer.append(",");
						}
						sqlBuffer.append(link.getFieldAlias().trim()).append(" as ").append(link.getFieldAlias().trim().replace('.', '_')).append("_para");
					}
				}
			}//end of for(j)
		}//end of for(i)
		// Thrown when neither a field nor a link added anything to allFields.
		if(allFields.size() <= 0){
			throw new Exception("系统定义错误！列表字段至少需对应一个数据库字段");
		}
		if(tableAlias.size() > 0){
			String[] theTableAlises = new String[tableAlias.size()];
			theTableAlises = (String [])tableAlias.toArray(theTableAlises);
			// The collected aliases are resolved to table objects whose names and aliases make up
			// the from list.
			tempTableObjects = new ResourceBuilder().createTableObjectByAlias(theTableAlises, conn);
			if(tempTableObjects == null){
				throw new Exception("系统定义错误！");
			}
            // In outer-join mode with a non-blank join string the comma-separated from list is
            // left out, and the text from getOuterJionString is appended instead.
            if(joinMethod != I_DbConstant.DATABASE_JOIN_OUTER || joinString.trim().equals("")){
                sqlBuffer.append(" from ");
                for(int i=0;i<tempTableObjects.length;i++){
                    if(i > 0){
                        sqlBuffer.append(",");
                    }
                    sqlBuffer.append(tempTableObjects[i].getTableName()).append(" ").append(tempTableObjects[i].getAlias());
                }
            }
			if(tableFromCode.length() > 0){
				sqlBuffer.append(",").append(tableFromCode);
			}
			// "select " is inserted at the front only now, because the column list was built first
			// in the same buffer.
			sqlBuffer.insert(0, "select ");
			// The code-table left joins always come after the from or outer-join text and before
			// any where clause built from joinString.
			if(!joinString.trim().equals("")){
				if(joinMethod == I_DbConstant.DATABASE_JOIN_OUTER){
					sqlBuffer.append(CommonSqlParser.getInstance().getOuterJionString(joinString,tempTableObjects));
					if(outerJoin.length() > 0){
						sqlBuffer.append(outerJoin);
					}
				}else{
					if(outerJoin.length() > 0){
						sqlBuffer.append(outerJoin);
					}
					sqlBuffer.append(" where ").append(joinString);
				}
			} else {
					if(outerJoin.length() > 0){
						sqlBuffer.append(outerJoin);
					}
			}
			if(conditionFromCode.length() > 0){ // end code e.g.「where e.aa<tb0.aa」
				if(sqlBuffer.indexOf("where") > 0){
					sqlBuffer.append(" and ").append(conditionFromCode);
				}else{
					sqlBuffer.append(" where ").append(conditionFromCode);
				}
			}
			// Order fields are only checked here and are not added to the returned SQL. Each
			// comma-separated entry needs a dot, and its prefix must be one of the query's table
			// aliases; "e.name desc" passes when e is queried, while "name" throws.
			if(listObject.getOrderFields() != null && !listObject.getOrderFields().trim().equals("")){
				String[] orderFields = listObject.getOrderFields().split(",");
				for(int i=0;i<orderFields.length;i++){
					orderFields[i] = orderFields[i].trim();
					if(orderFields[i].indexOf(".") == -1){
						throw new Exception("非法的排序字段" + orderFields[i] + "！");
					}
					if(!tableAlias.contains(orderFields[i].substring(0, orderFields[i].indexOf(".")))){
						throw new Exception("排序字段" + orderFields[i] + "不在进行查询的范围之内！");
					}
				}
			}
		}else{
			throw new Exception("查询列表定义错误！");
		}
		return sqlBuffer.toString();
	}
	
    /**
     * Returns "" for null tables. For each table it handles the sys fields first and then the
     * ordinary fields, skips fields with status UNDO or an empty value, and emits alias.fieldName
     * operator value terms joined by " And ".
     */
    public String getFormCondition(net.gartania.engine.TableObject[] tables)throws Exception{
        StringBuffer sqlCondition = new StringBuffer();
        TableField theField = null;
        String theValue = "";
        String strOpeartor = "";
        if(tables == null){
            return "";
        }
        for(int i=0;i<tables.length;i++){
        	
            for(int x=0;x<tables[i].sysLength();x++){
                theField = tables[i].getSysField(x);
                if(theField.getStatus() != net.gartania.engine.TableObject.UNDO){
                    theValue = theField.getFieldValue();
                    strOpeartor = theField.getOperator();
                    if(!theValue.equals("")){
                        // In the sys-field loop "[blank]" becomes an empty value and like becomes
                        // =, so the term ends up as alias.field=''.
                        if(theValue.equals("[blank]")){
                            theValue = "";
                            if(strOpeartor.equals("like")){
                                strOpeartor = "=";
                            }
                        }
                        if(sqlCondition.length()>0){
                            sqlCondition.append(" And ");
                        }
                        if(theField.getFieldType() == I_DbConstant.TYPE_CHAR || theField.isDate()){//进行引号的处理
                            // Only sys fields of character or date type pass their lowercased
                            // value to Tools.checkKeyword, before any quoting; the ordinary-field
                            // loop makes no such call.
                            Tools.checkKeyword(theValue.toLowerCase());
                            if(strOpeartor.equals("like")){
                                // A like value with no % is wrapped as '%v%', while one that
                                // already has % is kept as the user's pattern, for example ab%
                                // becomes 'ab%'.
                                if(theValue.indexOf("%") == -1){
                                    theValue = dealWithSingleQuote(theValue,true);
                                }else{
                                    theValue = dealWithSingleQuote(theValue,false);
                                }
                                // Spaces are added because the term is concatenated with no
                                // separators: e.name like '%ab%'.
                                strOpeartor = " " + strOpeartor + " ";
                            }else if(!strOpeartor.equals("in")){
                            	if(theValue.equals("[blank]")){
                            		theValue = "''";
                            	}else if(theValue.equals("[null]")){
                            		// "[null]" with an operator ending in <> becomes "alias.f is
                            		// not null", and with one ending in = it becomes "alias.f is
                            		// null"; the operator is replaced by a single space.
                            		if(strOpeartor.endsWith("<>")){
                            			strOpeartor = " ";
                            			theValue = "is not null";
                            		}else if(strOpeartor.endsWith("=")){
                            			strOpeartor = " ";
                            			theValue = "is null";
                            		}
                            		
                            	}                                	
                                else{
	                                theValue = dealWithSingleQuote(theValue,false);
                              }
                            }
                            // For date fields, slashes in the already quoted value are turned into
                            // dashes.
                            if(theField.isDate()){
                            	theValue = theValue.replaceAll("/","-");
                            }
                        }else if(!strOpeartor.equals("in") && !StringTools.isNumeric(theValue)){
                        	throw new Exception("非法的数值[" + theValue + "]");
                        }
                        if(strOpeartor.equals("in")){
                        	strOpeartor = " " + strOpeartor;
                        	// For example, with operator in and value 1|2|3 on a numeric field,
                        	// the term becomes alias.f in (1,2,3).
                        	theValue = makeInList(theValue, theField.getFieldType() == I_DbConstant.TYPE_CHAR || theField.isDate());
                        }
                        sqlCondition.append(tables[i].getAlias()+"."+theField.getFieldName()+strOpeartor+theValue);
                    }
                }
            }
            for(int y=0;y<tables[i].length();y++){
                theField = tables[i].get(y);
                if(theField.getStatus() != net.gartania.engine.TableObject.UNDO){
                    theValue = theField.getFieldValue();
                    strOpeartor = theField.getOperator();
                    if(!theValue.equals("")){
                        if(sqlCondition.length()>0){
                            sqlCondition.append(" And ");
                        }
                        if(theField.getFieldType() == I_DbConstant.TYPE_CHAR || theField.isDate()){//进行引号的处理
                            if(strOpeartor.equals("like")){
                                if(theValue.indexOf("%") == -1){
                                    theValue = dealWithSingleQuote(theValue,true);
                                }else{
                                    theValue = dealWithSingleQuote(theValue,false);
                                }
                                strOpeartor = " " + strOpeartor + " ";
                            }else if(!strOpeartor.equals("in")){
                            	if(theValue.equals("[blank]")){
                            		theValue = "''";
                            	}else if(theValue.equals("[null]")){
                            		if(strOpeartor.endsWith("<>")){
                            			strOpeartor = " ";
                            			theValue = "is not null";
                            		}else if(strOpeartor.endsWith("=")){
                            			strOpeartor = " ";
                            			theValue = "is null";
                            		}
                            		
                            	}                                		
                                else{
                                theValue = dealWithSingleQuote(theValue,false);
                              }
                            }
                            if(theField.isDate()){
                            	theValue = theValue.replaceAll("/","-");
                            	// For a date with <= and no time part, the closing quote is cut
                            	// off and " 23:59:59'" is appended, so 'X' becomes 'X 23:59:59';
                            	// this happens only for ordinary fields, not sys fields.
                            	if(strOpeartor.equals("<=") && theValue.indexOf(" ") == -1){//针对日期类型，如果<=且没有指定时分，日期加23:59:59
                            		theValue = theValue.substring(0, theValue.length()-1) + " 23:59:59'";
                            	}
                            }
                        }else if(!strOpeartor.equals("in") && !StringTools.isNumeric(theValue)){
                        	throw new Exception("非法的数值[" + theValue + "]");
                        }
                        if(strOpeartor.equals("in")){
                        	strOpeartor = " " + strOpeartor;
                        	theValue = makeInList(theValue, theField.getFieldType() == I_DbConstant.TYPE_CHAR || theField.isDate());
                        }
                        sqlCondition.append(tables[i].getAlias()).append(".").append(theField.getFieldName()).append(strOpeartor).append(theValue);
                    }
                }
            }
        }
        return sqlCondition.toString();
    }

    /**
     * 生成in运算符的取值列表，多个值以|分隔
     * @param theValue String
     * @param isQuoted boolean 是否为字符型取值
     * @throws Exception
     * @return String
     */
    private String makeInList(String theValue, boolean isQuoted) throws Exception{
        // The -1 limit keeps trailing empty items, so a value ending in | gives one extra empty
        // item.
        String[] items = theValue.split("\\|", -1);
        StringBuffer buf = new StringBuffer();
        for(int k=0;k<items.length;k++){
            String item = items[k];
            String trimmed = item.trim();
            if(isQuoted){
                // For character values, one pair of surrounding quotes is removed and the item is
                // then escaped and quoted; only items that were wrapped in quotes are trimmed, so
                // a|'b'| c gives ('a','b',' c').
                if(trimmed.length() >= 2 && trimmed.startsWith("'") && trimmed.endsWith("'")){
                    item = trimmed.substring(1, trimmed.length()-1);
                }
                item = dealWithSingleQuote(item, false);
            }else{
                // Numeric items are trimmed and must pass isNumeric, otherwise the whole list is
                // rejected.
                if(!StringTools.isNumeric(trimmed)){
                    throw new Exception("非法的数值[" + item + "]");
                }
                item = trimmed;
            }
            if(k > 0){
                buf.append(",");
            }
            buf.append(item);
        }
        return "(" + buf.toString() + ")";
    }
}
