/*
 * Oracle version of the list object that turns its list-field definitions into a select statement,
 * and the values held in TableObject fields into a where condition. makeQuerySql gathers table
 * aliases from field aliases and looks up code-item tables through TemplateManager. It joins each
 * code table either as a left outer join or through Oracle (+) conditions, depending on joinMethod
 * and joinString. getFormCondition walks each table's fields: it quotes text with
 * dealWithSingleQuote or quoteInList, wraps dates in TO_DATE, checks numbers with checkNumber and
 * joins the pieces with And. deptCode and orderFields are inherited state read by these methods.
 */
package net.gartania.engine.oracle;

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

public class ListObject extends net.gartania.engine.ListObject {
    private static final long serialVersionUID = -1L;

    /**
     * Returns a complete Oracle string literal for the value, with % added at both ends when
     * isLikeMatch is true. A value without quotes is just wrapped, e.g. abc gives 'abc' or
     * '%abc%'. Each inner quote breaks the literal and is joined back as chr(39), so O'Neil gives
     * 'O' || chr(39) || 'Neil'.
     */
    protected String dealWithSingleQuote(String theOriginalValue,
            boolean isLikeMatch) {
        StringBuffer newValue = new StringBuffer(theOriginalValue);
        boolean isHaveStartQuote = false;
        boolean isHaveEndQuote = false;
        int position = -1;

        if (theOriginalValue.indexOf("'") >= 0) {
            // A leading or trailing quote is cut off first and rebuilt as a bare chr(39) outside
            // the literal; the length check below stops a lone ' from counting as both, so ' alone
            // yields '' || chr(39).
            if (theOriginalValue.endsWith("'")) {
                newValue.deleteCharAt(newValue.length() - 1);
                isHaveEndQuote = true;
            }

            if (theOriginalValue.startsWith("'") && theOriginalValue.length()>1) {
                newValue.replace(0, 1, "");
                isHaveStartQuote = true;
            }
            
           newValue = new  StringBuffer( newValue.toString().replaceAll("'","' || chr(39) || '"));

            // With a leading quote and a like match, the % sits in a literal of its own, e.g. 'abc
            // gives '%' || chr(39) || 'abc%'.
            if (isHaveStartQuote) {
                newValue.insert(0, "chr(39) || '");
                newValue.insert(0, isLikeMatch ? "'%' || " : "");
            } else {
                newValue.insert(0, isLikeMatch ? "'%" : "'");
            }

            if (isHaveEndQuote) {
                newValue.append("' || chr(39)");
                newValue.append(isLikeMatch ? " || '%'" : ""); 
            }else
            {
                newValue.append(isLikeMatch ? "%'" : "'");
            }

            return newValue.toString();
        } else {
            return isLikeMatch ? "'%" + theOriginalValue + "%'" : "'"
                    + theOriginalValue + "'";
        }

    }

    /**
     * 根据列表业务数据字典定义拼出查询语句 <br>
     * 
     * @param joinString
     *            多表查询的连接条件
     * @param tableAliasName
     *            查询的业务表别名列表 String [] 
     * @param conn
     *            数据库连接对象
     * @return String sql查询语句
     * @throws Exception
     */
    public String makeQuerySql(String joinString, String[] tableAliasName,
            Connection conn, int joinMethod,boolean ignoreLobFields,boolean isIncludeCode) throws Exception {
        ListField listField = null;
        ListLinkObject link = null;
        Vector allFields = new Vector();
        Vector codeItemFields = new Vector();
        Hashtable assisAliasInfo = new Hashtable();        
        Vector tableAlias = new Vector();
        StringBuffer sqlBuffer = new StringBuffer();
        int pos = 0;
        String tempTableAlias = "";
        net.gartania.engine.TableObject[] tempTableObjects = null;
        String[] tempArr = null;         
        String[] arr = new String[3];
        int tabMub = 0;
        
        String conditionFromCode = "";
        String tabName = "";
        StringBuffer outerJoin = new StringBuffer();

        // Caller-supplied aliases come first; null and empty entries are dropped so they never
        // reach createTableObjectByAlias.
        if (tableAliasName != null) {
            for (int i = 0; i < tableAliasName.length; i++) {
                if (tableAliasName[i] != null
                        && !tableAliasName[i].equals("")) {
                    tableAlias.add(tableAliasName[i]);
                }
            }
        }

        // Distinct code aliases of the code-item fields are gathered so TemplateManager is asked
        // once for all of them.
        for (int i = 0; i < this.length(); i++) {               
            if (this.get(i).isCodeItem()
                    && !codeItemFields.contains(this.get(i).getCodeAlias())) {
                codeItemFields.add(this.get(i).getCodeAlias());
            }
        }
        
        //获取编码项信息
        if (codeItemFields.size() > 0) {
            tempArr = new String[codeItemFields.size()];
            tempArr = (String[]) codeItemFields.toArray(tempArr);
            // The returned table maps a code alias to a String[] that is used below as follows:
            // [0] is compared with tbN.id, [1] is the code table's name, and [2] equals "1" when
            // rows are also filtered by deptCode.
            TemplateManager tm = TemplateManager.getInstance();
            tm.setConnection(conn);        
            assisAliasInfo = tm.getInfoByAssisAlias(tempArr);
        }
        

        for (int i = 0; i < this.length(); i++) {
            listField = this.get(i);                    
            // A field is selected only when its Field_Id is positive and its trimmed alias is
            // non-blank and not yet selected; the link loop below still runs for every field.
            if (listField.getField_Id() > 0
                    && !allFields.contains(listField.getFieldAlias().trim())                    
                    && !listField.getFieldAlias().trim().equals("") ) {
                // The text before the first dot is taken as a table alias, e.g. a.status adds a;
                // an alias that starts with a dot or has none adds nothing.
                pos = listField.getFieldAlias().indexOf(".");
                if (pos > 0) {
                    tempTableAlias = listField.getFieldAlias().substring(0,
                            pos).trim();
                    if (!tempTableAlias.equals("")  && !tableAlias.contains(tempTableAlias)) {
                        tableAlias.add(tempTableAlias);
                    }
                }
                allFields.add(listField.getFieldAlias().trim());  
                if (sqlBuffer.length() > 0) {
                    sqlBuffer.append(",");
                }
                
                // When code info exists, the column shows the code table's itemname under the
                // field's own alias, and with isIncludeCode the raw value is kept as well under
                // the _code suffix, e.g. a.status as the second code field gives a.status as
                // a_status_code,tb2.itemname as a_status.
                if (listField.isCodeItem()){
                    arr = (String[]) assisAliasInfo.get(listField.getCodeAlias());
                    if (arr != null){
                        if (isIncludeCode){
                            sqlBuffer.append(listField.getFieldAlias().trim()).append(" as ").append(listField.getFieldAlias().trim().replace('.', '_')).append("_code");
                           
                            if (sqlBuffer.length() > 0) {
                                sqlBuffer.append(",");
                            }
                        }
                        // tabMub numbers the code tables tb1, tb2, ... in field order, so each
                        // code item gets its own join.
                        sqlBuffer.append("tb").append(++tabMub).append(".itemname").append(" as ").append(listField.getFieldAlias().trim().replace('.', '_'));
                        // 外连接方式下表来自外连接语句，代码表也以外连接加入
                        if (joinMethod == I_DbConstant.DATABASE_JOIN_OUTER && !joinString.trim().equals("")) {
                            outerJoin.append(" left outer join ").append(arr[1]).append(" tb").append(tabMub)
                                    .append(" on tb").append(tabMub).append(".code=").append(listField.getFieldAlias())
                                    .append(" and tb").append(tabMub).append(".id=").append(arr[0]);
                            // deptCode is compared only when arr[2] is "1" and deptCode is
                            // non-empty.
                            if (arr[2].equals("1") && !deptCode.equals("")) {
                                outerJoin.append(" and tb" + tabMub + ".deptcode='" + deptCode + "'");
                            }
                        } else {
                            if (tabName.length()>0){
                                tabName = tabName + ",";
                            }
                        
                            tabName = tabName + arr[1] + " tb" + tabMub;
                        
                            if (conditionFromCode.length()>0){
                                conditionFromCode = conditionFromCode + " and ";
                            }
                        
                            conditionFromCode = conditionFromCode + "tb" + tabMub + ".code(+)=" + listField.getFieldAlias() + " and tb" + tabMub + ".id(+)=" + arr[0];
                   
                            if (arr[2].equals("1") && !deptCode.equals("")) {
                                conditionFromCode = conditionFromCode + " and tb" + tabMub + ".deptcode(+)='" + deptCode + "'";
                            }
                        }
                    }else {
                        // A code item without code info falls back to the plain column.
                        sqlBuffer.append(listField.getFieldAlias().trim()).append(" as ").append(listField.getFieldAlias().trim().replace('.', '_'));
                    }    
                }else{
                    sqlBuffer.append(listField.getFieldAlias().trim()).append(" as ").append(
                            listField.getFieldAlias().trim().replace('.', '_'));    
                }                                                
            }

            // Link fields are keyed by alias plus _para, so one column can appear both as a list
            // field and as a link parameter. Their table alias is recorded even when Field_Id is
            // not positive and nothing is selected.
            for (int j = 0; j < listField.length(); j++) {
                link = listField.get(j);
                if (!allFields.contains(link.getFieldAlias().trim()+"_para") && !link.getFieldAlias().trim().equals("") ) {
                    pos = link.getFieldAlias().trim().indexOf(".");
                    if (pos > 0) {
                        tempTableAlias = link.getFieldAlias().substring(0,
                                pos).trim();
                        if (!tempTableAlias.equals("")  && !tableAlias.contains(tempTableAlias)) {
                            tableAlias.add(tempTableAlias);
                        }
                    }                        
                    allFields.add(link.getFieldAlias().trim()+"_para");  
                    if (link.getField_Id() > 0
                            && !link.getFieldAlias().trim().equals("")) {
                        if (sqlBuffer.length() > 0) {
                            sqlBuffer.append(",");
                        }
                        sqlBuffer.append(link.getFieldAlias().trim() + " as "
                                + link.getFieldAlias().trim().replace('.', '_')+"_para");
                    }
                }
            }
        }
        
        // allFields also counts link entries, so a list whose only entries are link fields passes
        // this check.
        if (allFields.size() <=0 ) {
            throw new Exception("系统定义错误！列表字段至少需对应一个数据库字段");
        }
                        
        if (tableAlias.size() > 0) {
            String[] theTableAlises = new String[tableAlias.size()];

            theTableAlises = (String[]) tableAlias.toArray(theTableAlises);

            // Table objects are built from the collected aliases, and their order sets the order
            // of the from list.
            tempTableObjects = (new ResourceBuilder())
                    .createTableObjectByAlias(theTableAlises, conn);
            if (tempTableObjects == null)//创建失败
            {
                throw new Exception("系统定义错误！");
            }

        } else {
            throw new Exception("查询列表定义错误！");
        }

        // Outside outer-join mode, or when joinString is blank, every table goes into a
        // comma-separated from list, followed by the code tables in tabName.
        if (joinMethod!=I_DbConstant.DATABASE_JOIN_OUTER || joinString.trim().equals("")){
            sqlBuffer.append(" from ");
            for (int i = 0; i < tempTableObjects.length; i++) {
    
                if (i > 0) {
                    sqlBuffer.append(",");
                }
                sqlBuffer.append(tempTableObjects[i].getTableName()).append(" ").append(
                        tempTableObjects[i].getAlias());
            }
        }
        
        if (tabName.length()>0){
            sqlBuffer.append("," + tabName);
        }
        // select is inserted only now because the column list was built first.
        sqlBuffer.insert(0, "select ");

        if (!joinString.trim().equals("")) {
            if (joinMethod == I_DbConstant.DATABASE_JOIN_OUTER){
                // In outer-join mode no from list was written above; the text returned by the
                // mysql parser's getOuterJionString for the raw joinString and the table objects
                // is appended, then the code-table outer joins.
                sqlBuffer.append(net.gartania.engine.mysql.CommonSqlParser.getInstance().getOuterJionString(joinString,
                        tempTableObjects));
                if (outerJoin.length()>0){
                    sqlBuffer.append(outerJoin);
                }
            }else{
                if (outerJoin.length()>0){
                    sqlBuffer.append(outerJoin);
                }        
                // In any other mode, joinString is used as written for the where clause.
                sqlBuffer.append(" where ").append(joinString);
            }
        }else if (outerJoin.length()>0){            
            sqlBuffer.append(outerJoin);
        }

        // 编码项的关联条件
        if (conditionFromCode.length() > 0) {
            // The code-table conditions extend an existing where with and, or else start one; the
            // test looks for a lowercase "where" anywhere past position 0.
            if (sqlBuffer.indexOf("where") > 0) {
                sqlBuffer.append(" and ").append(conditionFromCode);
            } else {
                sqlBuffer.append(" where ").append(conditionFromCode);
            }
        }

        if (this.orderFields != null
                && !this.orderFields.trim().equals("")) {
            // Order fields are only validated here, not appended: each comma-separated entry must
            // hold a dot, and the text before it must be one of the queried table aliases, or an
            // exception names the entry.
            String[] orderFields = this.orderFields.trim().split("\\s*,\\s*");
            for (int i = 0; i < orderFields.length; i++) {
                if (orderFields[i].indexOf(".") == -1) {
                    throw new Exception("非法的排序字段"+orderFields[i]+"！");
                }
                
                if (!tableAlias.contains(orderFields[i].substring(0, orderFields[i].indexOf(".")))){
                    throw new Exception("排序字段"+orderFields[i]+"不在进行查询的范围之内！");
                }
            }

        }
        
        return sqlBuffer.toString();
    }


    /**
     * Builds the condition text without the where keyword, or "" for null tables. Fields with UNDO
     * status or an empty value are skipped; each remaining field adds alias.fieldName, its
     * operator and the rendered value, joined by And.
     */
    protected String getFormCondition(net.gartania.engine.TableObject[] tables) throws Exception {
        StringBuffer sqlCondition = new StringBuffer();
        TableField theField = null;
        String theValue = "";
        String strOpeartor = "";

        if (tables == null) {
            return "";
        }

        for (int i = 0; i < tables.length; i++) {
            // The first loop reads fields through sysLength/getSysField and passes their text
            // through Tools.checkKeyword; the second loop uses length/get and skips that call.
            for (int x = 0; x < tables[i].sysLength(); x++) {
                theField = tables[i].getSysField(x);
                if (theField.getStatus() == net.gartania.engine.TableObject.UNDO) {
                    continue;
                }
                theValue = theField.getFieldValue();
                strOpeartor = theField.getOperator();

                if (!theValue.equals("")) {
                    if (sqlCondition.length() > 0) {
                        sqlCondition.append(" And ");
                    }
                    if ((theField.getFieldType() == I_DbConstant.TYPE_CHAR || theField.isDate())) {
                        Tools
                                .checkKeyword(theValue
                                        .toLowerCase());

                        // like without % gets %...% around the value, while a value that already
                        // holds % is quoted as given, e.g. ab becomes '%ab%' and a%b becomes
                        // 'a%b'; the word operator is padded with spaces.
                        if (strOpeartor.equals("like")) {
                            if (theValue.indexOf("%") == -1) {
                                theValue = dealWithSingleQuote(theValue,
                                        true);
                            } else {
                                theValue = dealWithSingleQuote(theValue,
                                        false);
                            }
                            strOpeartor = " " + strOpeartor + " ";
                        } else if (!strOpeartor.equals("in")) {
                            // [blank] compares with ''. [null] turns an operator ending in = (so
                            // >= and <= as well) into is null, and <> into is not null, with " "
                            // as the operator; for any other operator [null] is left unchanged
                            // here.
                            if (theValue.equals("[blank]")) {
                                theValue = "''";
                            }else if (theValue.equals("[null]")) {
                                if (strOpeartor.endsWith("<>")){
                                    strOpeartor = " ";
                                    theValue = "is not null";
                                }else if (strOpeartor.endsWith("=")){
                                    strOpeartor = " ";
                                    theValue = "is null";
                                }    
                           }else {                                 
                                theValue = dealWithSingleQuote(theValue,
                                        false);
                            }
                        } else {
                            // Each item of an in list is quoted, and date fields get one TO_DATE
                            // call per item.
                            theValue = theField.isDate() ? toDateList(theValue) : quoteInList(theValue);
                        }

                        // A single date value has / turned into - and is wrapped in TO_DATE; in
                        // lists and the is null forms (operator " ") are left alone.
                        if (theField.isDate() && !strOpeartor.equals("in") && !strOpeartor.equals(" ")) {
                            theValue = theValue.replaceAll("/", "-");
                            theValue = "TO_DATE(" + theValue
                                    + ",'yyyy/mm/dd hh24:mi:ss')";
                        }
                    } else {
                        // A numeric field keeps its value as given once every item parses as a
                        // BigDecimal.
                        theValue = checkNumber(theValue, strOpeartor.equals("in"));
                    }

                    // For in, | separators become commas and the list is bracketed, e.g. x|y on a
                    // text field gives a.f in('x','y') and 1|2 on a number gives a.f in(1,2).
                    if (strOpeartor.equals("in")) {
                        strOpeartor = " " + strOpeartor;
                        theValue = "("
                                + theValue.replace('|',
                                        ',') + ")";
                    }
                    
                     // For < or <= against a date-only value of at most 10 characters, the column
                     // is compared minus 1; subtracting 1 from an Oracle date moves it back one
                     // day, so a row timed anywhere on the given day still passes.
                     if (theField.isDate() && strOpeartor.startsWith("<") && !strOpeartor.startsWith("<>") && theField.getFieldValue().length()<=10){
                        sqlCondition.append("(").append(tables[i].getAlias()).append(".").append(theField.getFieldName()).append("-1)").append(strOpeartor).append(theValue);
                     }else{
                        sqlCondition.append(tables[i].getAlias()).append(".").append(theField.getFieldName()).append(strOpeartor).append(theValue);
                     }
                }
            }

            for (int y = 0; y < tables[i].length(); y++) {
                theField = tables[i].get(y);
                if (theField.getStatus() == net.gartania.engine.TableObject.UNDO) {
                    continue;
                }
                theValue = theField.getFieldValue();
                strOpeartor = theField.getOperator();
                if (!theValue.equals("")) {
                    // In this loop [blank] is cleared up front and like becomes =, so the value
                    // ends up as dealWithSingleQuote of "", giving a.f=''.
                    if (theValue.equals("[blank]")) {
                        theValue = "";
                        if (strOpeartor.equals("like"))
                            strOpeartor = "=";
                    }
                    if (sqlCondition.length() > 0) {
                        sqlCondition.append(" And ");
                    }
                    // From here on, values are rendered the same way as in the first loop.
                    if ((theField.getFieldType() == I_DbConstant.TYPE_CHAR || theField.isDate())) {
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
                            }else if (theValue.equals("[null]")) {
                                if (strOpeartor.endsWith("<>")){
                                    strOpeartor = " ";
                                    theValue = "is not null";
                                }else if (strOpeartor.endsWith("=")){
                                    strOpeartor = " ";
                                    theValue = "is null";
                                }    
                           }else {
                                theValue = dealWithSingleQuote(theValue, false);
                            }
                        } else {
                            theValue = theField.isDate() ? toDateList(theValue) : quoteInList(theValue);
                        }

                        if (theField.isDate() && !strOpeartor.equals("in") && !strOpeartor.equals(" ")) {
                            theValue = theValue.replaceAll("/", "-");
                            theValue = "TO_DATE(" + theValue
                                    + ",'yyyy/mm/dd hh24:mi:ss')";
                        }
                    } else {
                        theValue = checkNumber(theValue, strOpeartor.equals("in"));
                    }

                    if (strOpeartor.equals("in")) {
                        strOpeartor = " " + strOpeartor;
                        theValue = "("
                                + theValue.replace('|',
                                        ',') + ")";
                    }
                    
                    if (theField.isDate() && strOpeartor.startsWith("<") && !strOpeartor.startsWith("<>") && theField.getFieldValue().length()<=10){
                         sqlCondition.append("(").append(tables[i].getAlias()).append(".").append(theField.getFieldName()).append("-1)").append(strOpeartor).append(theValue);
                    }else{
                         sqlCondition.append(tables[i].getAlias()).append(".").append(theField.getFieldName()).append(strOpeartor).append(theValue);
                    }
                }
            }
        }

        return sqlCondition.toString();
    }

    /**
     * Splits on | or on a comma lying between two quotes, so 'a','b' and a|b both give two items.
     * A quoted item is unwrapped and its doubled quotes undone, then every item is re-escaped and
     * re-quoted, e.g. 'O''Neil','x' gives 'O''Neil','x'. Unquoted items keep their surrounding
     * spaces.
     */
    private String quoteInList(String value) {
        String[] items = value.split("\\||(?<=')\\s*,\\s*(?=')");
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < items.length; i++) {
            String item = items[i].trim();
            if (item.length() > 1 && item.startsWith("'") && item.endsWith("'")) {
                item = item.substring(1, item.length() - 1).replaceAll("''", "'");
            } else {
                item = items[i];
            }
            if (buf.length() > 0) {
                buf.append(",");
            }
            buf.append("'").append(item.replaceAll("'", "''")).append("'");
        }
        return buf.toString();
    }

    /**
     * Each |-separated item is quoted by quoteInList, has / changed to -, and is wrapped in
     * TO_DATE with the same format used for single date values.
     */
    private String toDateList(String value) {
        String[] items = value.split("\\|");
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < items.length; i++) {
            if (buf.length() > 0) {
                buf.append(",");
            }
            buf.append("TO_DATE(").append(quoteInList(items[i]).replaceAll("/", "-"))
                    .append(",'yyyy/mm/dd hh24:mi:ss')");
        }
        return buf.toString();
    }

    /**
     * Only validates: a list splits on | or comma, and each trimmed item must parse as a
     * BigDecimal, so an empty item such as the middle of 1,,2 fails; the value is returned
     * unchanged for the caller to bracket.
     */
    private String checkNumber(String value, boolean isList) throws Exception {
        String[] items = isList ? value.split("[|,]") : new String[] { value };
        for (int i = 0; i < items.length; i++) {
            try {
                new java.math.BigDecimal(items[i].trim());
            } catch (NumberFormatException e) {
                throw new Exception("非法的数值" + items[i] + "！");
            }
        }
        return value;
    }

    
}
