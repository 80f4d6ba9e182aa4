/*
 * Abstract base for a table definition from which SQL statements are built. Ordinary fields and
 * system (key) fields are kept in two positional lists, and a map keyed by lower-case field name
 * (allFields), filled by add2 and the clone methods, supplies the column lists of every statement.
 * getInstance picks a database-specific subclass by reflection, and that subclass implements
 * initTableSQL. generateSql writes a select with literal key values into sqlStatement and sets
 * actionType from whether the keys hold values. The delete, insert and update builders write a
 * parameterized statement into operateSQL and number each field's usingIndex to match the ?
 * placeholders. state decides whether a missing key value throws (NEED_SET_VALUE) or silently
 * marks the table UNDO.
 */
package net.gartania.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import net.sylaria.common.A_DbManager;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.util.Configuration;

public abstract class TableObject implements Cloneable,Serializable
{

	public static final int NEED_SET_VALUE = 9;
	/**
	 * Shared with TableField.status: a field or table in this state is skipped when statements are
	 * built.
	 */
	public static final int UNDO = 0;
	
	/**
	 * Initial actionType meaning no action chosen yet; generateSql tests for it before defaulting
	 * to update.
	 */
	public static final int INVALID_SYSFIELD_VALUE = -1;
	/**
	 * 表Id
	 */
	private int id;
	/**
	 * 表别名
	 */
	private String alias = "";
	/**
	 * 表名
	 */
	private String tableName;
	/**
	 * 表的一般字段
	 */
	protected ArrayList fields = new ArrayList();
	/**
	 * 表的系统字段
	 */
	protected ArrayList sysFields = new ArrayList();
	/**
	 * 表的所有字段
	 */
	protected Hashtable allFields = new Hashtable();
	/**
	 * 表操作类型
	 */
	private int operationType = 1;
	/**
	 * 业务名称
	 */
	private String businessName;
	/**
	 * 数据操作类型
	 */
	
	protected int actionType = INVALID_SYSFIELD_VALUE;
	/**
	 * 最终构造出的---SQL语句
	 */
	protected String sqlStatement = "";
	/**
	 * 数据操作SQL语句
	 */
	protected String operateSQL = null;
	
	/**
	 * Set by add2 when a blob field is registered; the clone methods copy it.
	 */
	protected boolean isIncludeBLobField = false;
	
	/**
	 * Copied by the clone methods; add2 sets only the blob flag.
	 */
	protected boolean isIncludeCLobField = false;



	/**
	 * 表的状态
	 */
	protected int state = NEED_SET_VALUE;

	/**
	 * 是否不校验字段值
	 */
	private boolean notValid = false;
	
	/**
	 * Protected no-argument constructor, reached through reflection in getInstance.
	 */
	protected TableObject(){
	}
	
	/**
	 * Uses the default database type.
	 */
	public static TableObject getInstance(){
		return getInstance(null);
	}
	
	/**
	 * Loads "net.gartania.engine.<db>.TableObject" by reflection, and null selects the default
	 * database. On any failure the trace is printed and null is returned.
	 */
	public static TableObject getInstance(String db_Type){
		TableObject table = null;
		String pkName = db_Type;
		try{
		if(pkName == null){
			  pkName = A_DbManager.DEFAULT_DATABASE;
		  }
		table = (TableObject)Class.forName(
				"net.gartania.engine."+pkName+".TableObject").newInstance();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return table;
	}

	public TableObject(int type){
		operationType = type;
	}

	/**
	 * 返回字段数量
	 * @return int
	 */
	public int length() {
		// Counts only ordinary fields; system fields and the name map are counted separately or
		// not at all.
		return fields.size();
	}
	
	/**
	 * 返回表系统字段数量
	 * @return int
	 */
	public int sysLength() {
		return sysFields.size();
	}

	/**
	 * Keeps an existing owner; the field is not entered into allFields here, so it appears in
	 * column lists only if add2 is also called.
	 */
	public void addSysField(TableField tableField) {
		if(tableField.getTableObject() == null){
			tableField.setTableObject(this);
		}
		sysFields.add(tableField);
	}
	
	public TableField getSysField(int index){
		return (TableField) sysFields.get(index);
	}
	
	//一般字段
	public void add(TableField tableField) {
		// Always re-points the owner; like addSysField it does not touch allFields.
		tableField.setTableObject(this);
		fields.add(tableField);
	}
	
	public boolean isHaveBlobField(){
		return isIncludeBLobField;
	}
	
	public boolean isHaveClobField(){
		return isIncludeCLobField;
	}
	
	/**
	 * Keys are lower-cased, so "ID" and "id" collide; the first field registered under a name wins
	 * and later ones are ignored.
	 */
	public void add2(TableField tableField) {
		String name = tableField.getFieldName().toLowerCase();
		if(!allFields.containsKey(name)){
			if(tableField.getFieldType() == I_DbConstant.TYPE_BLOB){
	    		isIncludeBLobField = true;
	    	}
			tableField.setTableObject(this);
			allFields.put(name,tableField);
		}
	}
	
	public TableField getFieldByName(String fieldName){
		// Case-insensitive lookup; returns null when the name was never registered through add2 or
		// a clone.
		return (TableField)allFields.get(fieldName.toLowerCase());
	}
	
	public Enumeration getAllFields(){
		return allFields.elements();
	}
	
	/**
	 * Opens a fresh enumeration on each call, so repeated calls return the same element; returns
	 * null when the map is empty.
	 */
	public TableField nextField(){
		TableField theField = null;
		Enumeration enums = allFields.elements();
		if(enums.hasMoreElements()){
			theField = (TableField)enums.nextElement();
		}
		return theField;
	}
	

	/*
	 * <br>方法说明：根据列号取对应的TableField对象
	 * <br>输入参数： 列号
	 * <br>返回类型： TableField对象
	 */
	public TableField get(int index){
		return (TableField) fields.get(index);
	}

	/**
	 * 检验Table输入是否有效
	 * @return boolean
	 */
	public boolean validInput() {
		// Walks only the ordinary fields: a required field must be non-empty, and an optional
		// field with a value must pass TableField.valid.
		TableField tableField = null;
		for (int i = 0; i < length(); i++){
			tableField = get(i);
			if (tableField.isIsMustInput()){
				if (tableField.getFieldValue() == null||
						tableField.getFieldValue().equalsIgnoreCase("")){
					return false;
				}
			}else if (!tableField.getFieldValue().equalsIgnoreCase("")){
				if (!tableField.valid()){
					return false;
				}
			}
		}
		return true;
	}
	/**
	 * @return 返回 businessName。
	 */
	public String getBusinessName(){
		return businessName;
	}
	/**
	 * @param businessName 要设置的 businessName。
	 */
	public void setBusinessName(String businessName) {
		this.businessName = businessName;
	}
	
	public String getAlias(){
		return alias;
	}
	
	public void setAlias(String alias){
		this.alias = alias;
	}
	
	public int getId() {
		return id;
	}
	public void setTable_Id(int id) {
		this.id = id;
	}
	/**
	 * @return 返回 tableName。
	 */
	public String getTableName(){
		return tableName;
	}
	
	/**
	 * @param tableName 要设置的 tableName。
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	/**
	 * 构造SQL语句
	 */
	public void generateSql()throws Exception{
	    StringBuffer sqlStr = new StringBuffer("");
	    boolean isHaveField = false;
	    Enumeration tableEnum = allFields.elements(); 
	    TableField theField = null; 
	    // Local map that shadows the sysFields list and is used only to detect duplicate key
	    // names.
	    Hashtable sysFields = new Hashtable();
	    
	    // With no fields at all, the select is cleared and actionType is left unchanged.
	    if (sysLength() == 0 && length() == 0 ){
	    	sqlStatement = "";
	    	return;
	    }
	    
	    sqlStr.append("select ");		
	    // No key fields means the row can only be added.
	    if (sysLength() == 0) {
	    	setActionType(I_TemplateConstant.ACTION_TYPE_ADD);
	    }else{
	    	for(int i = 0;i< sysLength();i++){
	    		theField = this.getSysField(i);
	    		if(sysFields.containsKey(theField.getFieldName())){
	    			throw new Exception("系统定义错误，"+this);
	    		}
	    		sysFields.put(theField.getFieldName()," ");
	    		// The first empty key switches to add, unless the table is already in update or
	    		// delete mode, which requires every key to be filled.
	    		if (getSysField(i).getFieldValue().trim().equals("")) {
	    			if(actionType == I_TemplateConstant.ACTION_TYPE_UPDATE
					||actionType == I_TemplateConstant.ACTION_TYPE_DELETE){
	    				throw new Exception("系统错误，修改/删除状态的所有系统字段必须赋值！");
	    			}
	    			//该条SQL应该不执行。
	    			setActionType(I_TemplateConstant.ACTION_TYPE_ADD);
	    			// Stops at the first empty key, so later keys are not checked for duplicates.
	    			break;
	    		}
	    	}
	    	// All keys filled and no action chosen yet means update; an action already set is
	    	// kept.
	    	if (this.actionType == INVALID_SYSFIELD_VALUE){
	    		setActionType(I_TemplateConstant.ACTION_TYPE_UPDATE);
	    	}
	    }
	    
		// Columns come from allFields in Hashtable order, not from the positional lists.
		while(tableEnum.hasMoreElements()){
			theField = (TableField)tableEnum.nextElement();
			if(isHaveField){
				sqlStr.append(",");
			}
			sqlStr.append(theField.getFieldName());
			isHaveField = true;
		}		
		sqlStr.append(" from " + this.getTableName());
		// Only keys with values go into the where clause; keys id=5 and code=A give " where id=5
		// and code='A'".
		int x = 0;
		for (int i = 0; i < this.sysLength(); i++) {
			if (!getSysField(i).getFieldValue().trim().equals("")){
				if(x == 0){
					sqlStr.append(" where "
						+ getSysField(i).getFieldName() + "="
						+ toSqlLiteral(getSysField(i)));
				}else{
					sqlStr.append(" and "
						+ getSysField(i).getFieldName() + "="
						+ toSqlLiteral(getSysField(i)));
				}
				x++;
				
			}
		}
		this.sqlStatement = sqlStr.toString();
	}
	
	/**
	 * Numeric types are checked with valid() and inserted bare; every other type is wrapped in
	 * single quotes with inner quotes doubled, so O'Brien becomes 'O''Brien'.
	 */
	private String toSqlLiteral(TableField field) throws Exception {
		String value = field.getFieldValue();
		int type = field.getFieldType();
		if (type == I_DbConstant.TYPE_INT || type == I_DbConstant.TYPE_NUMERIC || type == I_DbConstant.TYPE_FLOAT) {
			if (!field.valid()) {
				throw new Exception("表[" + getBusinessName() + "]的系统字段["
						+ field.getCnFieldName() + "]数据类型错误");
			}
			return value;
		}
		return "'" + value.replace("'", "''") + "'";
	}
	
	/**
	 * An empty key either throws (NEED_SET_VALUE) or marks the table UNDO and returns "" without
	 * touching operateSQL. Keys id and ver give "delete from t where id=? and ver=?" with
	 * usingIndex 1 and 2.
	 */
	public String getDelStatement() throws Exception {
		StringBuffer sqlBuffer = new StringBuffer();
		int x = 0;
		int index = 0;
		if (sysLength() == 0) {
			return "";
		}
		for (int i = 0; i < this.sysLength(); i++) {
			if (getSysField(i).isEmptyValue()) {
				if(state == NEED_SET_VALUE){
					throw new Exception("表[" + getBusinessName() + "]的系统字段["
								+ getSysField(i).getCnFieldName() + "]未能赋值");
				}else{
					state = UNDO;
					return "";
				}
			}
			if (x == 0) {
				sqlBuffer.append(" where "
						+ getSysField(i).getFieldName() + "=?");
				getSysField(i).setUsingIndex(++index);
			} else {
				sqlBuffer.append(" and "
						+ getSysField(i).getFieldName() + "=?");
				getSysField(i).setUsingIndex(++index);
			}
			x++;
		}
		if (sqlBuffer.length() > 0) {
			sqlBuffer.insert(0,"delete from " + this.getTableName());
		}
		this.operateSQL = sqlBuffer.toString();
		return sqlBuffer.toString();
	}

	public String getSqlStatement(){
		return this.sqlStatement;
	}
	
	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

    public String getOperationSQL(){
		return operateSQL;
	}
	
	/**
	 * Implemented by the database-specific subclass that getInstance loads.
	 */
	public abstract void initTableSQL()throws Exception;
	
    /**
     * Builds "insert into t (a,b) values(?,?)" from the non-UNDO fields in allFields, system
     * fields included when they are in the map, and numbers usingIndex 1..n in column order. The
     * first loop only checks that active keys have distinct names.
     */
    protected void getInsertSQLStatement() throws Exception {
        StringBuffer sqlStr = new StringBuffer("");
        boolean isHaveField = false;
        Enumeration tableEnum = allFields.elements();
        TableField theField = null;
        Hashtable sysFields = new Hashtable();
        int index = 0;

        // With no fields, operateSQL is left as it was.
        if (sysLength() == 0 && length() == 0) {
            return;
        }
        sqlStr.append("insert into " + this.getTableName() + " (");
        for (int i = 0; i < sysLength(); i++) {
            theField = getSysField(i);
            if (theField.getStatus() == UNDO) {
                continue;
            }
            if (sysFields.containsKey(theField.getFieldName())) {
                throw new Exception("系统定义错误，表[" + businessName + "]的系统字段["
                        + theField.getCnFieldName() + "]定义重复");
            }
            sysFields.put(theField.getFieldName(), " ");
        }
        while (tableEnum.hasMoreElements()) {
            theField = (TableField) tableEnum.nextElement();
            if (theField.getStatus() == UNDO) {
                continue;
            }
			if (isHaveField) {
			    sqlStr.append(",");
			}
			sqlStr.append(theField.getFieldName());
			index++;
			theField.setUsingIndex(index);
			isHaveField = true;
        }
        // Kept only when there are more columns than key fields (sysLength counts UNDO keys too).
        // Three columns with two keys give values(?,?,?); otherwise the table is marked UNDO and
        // operateSQL becomes "".
        if(index -  sysLength() > 0){
        	sqlStr.append(") values(");
            // Writes one ? per column, with commas between them.
            for (int x = index ; x > 0; x--) {
                if (x < index){
                    sqlStr.append(",");
                }
                sqlStr.append("?");
            }
            sqlStr.append(")");
        }else{
        	state = UNDO;
           	sqlStr = new StringBuffer();
        }
     	this.operateSQL = sqlStr.toString();
    }
	
    /**
     * Every active key must hold a value first; an empty one throws under NEED_SET_VALUE or marks
     * the table UNDO. The SET list takes non-UNDO, non-system fields from allFields, and
     * where-clause numbering continues after them. Two set columns and one key give "update t set
     * a=?,b=? where id=?" with id at index 3.
     */
    protected void getUpdateSQLStatement()throws Exception {
        StringBuffer sqlStr = new StringBuffer("");
        boolean isHaveField = false;
        Enumeration tableEnum = allFields.elements();
        TableField theField = null;
        Hashtable sysFields = new Hashtable();
        int index = 0;
        
        if (sysLength() == 0 && length() == 0) {
            return;
        }
        sqlStr.append("update " + this.getTableName() + " set ");
        for (int i = 0; i < sysLength(); i++) {
            theField = this.getSysField(i);
            if (theField.getStatus() == UNDO) {
                continue;
            }
            if (sysFields.containsKey(theField.getFieldName())) {
                throw new Exception("系统定义错误，");
            }
            sysFields.put(theField.getFieldName(), " ");
            if (getSysField(i).getFieldValue().trim().equals("")) {
			    if(state == NEED_SET_VALUE){
			    	throw new Exception("表[" + getBusinessName() + "]的系统字段["
			                + getSysField(i).getCnFieldName() + "]未能赋值");
			    }else{
			    	state = UNDO;
			    	return;
			    }
            }
        }
        while (tableEnum.hasMoreElements()) {
            theField = (TableField) tableEnum.nextElement();
            if(theField.getStatus() == UNDO||theField.isSystemField()){
            	continue;
            }
            if (isHaveField) {
                sqlStr.append(",");
            }
            sqlStr.append(theField.getFieldName() + "=?");
            index++;
            theField.setUsingIndex(index);
            if (!isHaveField){
            	isHaveField = true;
			}
        }
        // Nothing to set means the table is marked UNDO, with a log line only in debug mode.
        if (index == 0){
        	if(Configuration.getInstance().isDebug()){
        		System.out.println("Log: 表[" + getBusinessName()+"]没有任何修改字段");
        	}
        	state = UNDO;
        	return;
        }
        
        int x = 0;
        for (int i = 0; i < this.sysLength(); i++) {
            if (!getSysField(i).isEmptyValue()) {
                if (x == 0) {
                    sqlStr.append(" where "
                            + getSysField(i).getFieldName() + "=?");
                    getSysField(i).setUsingIndex(++index);
                } else {
            
                    sqlStr.append(" and " + getSysField(i).getFieldName()
                            + "=?");
                    getSysField(i).setUsingIndex(++index);
                }
                x++;
            }
        }
        this.operateSQL = sqlStr.toString();
    }
	
	/**
	 * The copy is created from the default database type, not this subclass. It takes metadata
	 * through copyAttribute, but not values, state or actionType. System fields are mapped last,
	 * so one sharing a name with an ordinary field replaces it in allFields. Each copied key
	 * refers back to its source field. Any exception, including a null instance, returns null.
	 */
	public Object clone(){
    	TableObject table = null;
    	TableField _field;
    	int x = -1;
    	try{
			table  = getInstance();
			table.setAlias(this.alias);
			table.setBusinessName(this.businessName);
			table.setTable_Id(this.id);
			table.setTableName(this.tableName);
			table.isIncludeBLobField = this.isIncludeBLobField;
			table.isIncludeCLobField = this.isIncludeCLobField;
			table.allFields = new Hashtable();
			if(this.fields.size() > 0){
				for(x = 0;x<length();x++){
					_field = new TableField();
					copyAttribute(get(x),_field);
			    	table.fields.add(_field);
			    	table.allFields.put(_field.getFieldName().toLowerCase(),_field);
			    	_field.setTableObject(table);
				}
			}
			
			if(this.sysFields.size() > 0){
				for(x = 0;x<sysLength();x++){
					_field = new TableField();
					copyAttribute(getSysField(x),_field);
			    	table.sysFields.add(_field);
			    	table.allFields.put(_field.getFieldName().toLowerCase(),_field);
			    	_field.setTableObject(table);
			    	_field.setReferField(getSysField(x));
				}
			}
			return table;
    	}catch(Exception ex){
    		return null;
    	}
    }
	
	/**
	 * Copies only ordinary fields whose name equals fieldName exactly (case-sensitive) plus every
	 * system field. With isCopyValue, values go through setFieldValue, so a value that fails
	 * validation makes the method return null; fields whose operator is "set" are UNDO after
	 * copyAttribute and skip that validation.
	 */
	public Object cloneOneAndSystemField(String fieldName,boolean isCopyValue){
    	TableObject table = null;
    	TableField _field;
    	int x = -1;
    	try{
			table  = getInstance();
			table.setAlias(this.alias);
			table.setBusinessName(this.businessName);
			table.setTable_Id(this.id);
			table.setTableName(this.tableName);
			table.isIncludeBLobField = this.isIncludeBLobField;
			table.isIncludeCLobField = this.isIncludeCLobField;
			table.allFields = new Hashtable();
			table.notValid = false;
			if(this.fields.size() > 0){
				for(x = 0;x<length();x++){
					if(get(x).getFieldName().equals(fieldName)){
						_field = new TableField();
						copyAttribute(get(x),_field);
				    	table.fields.add(_field);
				    	table.allFields.put(_field.getFieldName().toLowerCase(),_field);
				    	_field.setTableObject(table);
				    	if(isCopyValue){
				    		_field.setFieldValue(get(x).getFieldValue());
				    	}
					}
				}
			}
			
			if(this.sysFields.size() > 0){
				for(x = 0;x<sysLength();x++){
					_field = new TableField();
					copyAttribute(getSysField(x),_field);
			    	table.sysFields.add(_field);
			    	table.allFields.put(_field.getFieldName().toLowerCase(),_field);
			    	_field.setTableObject(table);
			    	if(isCopyValue){
			    		_field.setFieldValue(getSysField(x).getFieldValue());
			    	}
					
			    	_field.setReferField(getSysField(x));
				}
			}
			return table;
    	}catch(Exception ex){
    		return null;
    	}
    }
    
    /**
     * Value, byte value, id, usingIndex, maxIdValue and the reference field are not copied. status
     * and defaultValueType are re-derived by setOperator and setDefaultValue.
     */
    private void copyAttribute(TableField sField,TableField tfield){
    	tfield.setFieldName(sField.getFieldName());
    	tfield.setFieldType(sField.getFieldType());
    	tfield.setFormCtrlName(sField.getFormCtrlName());
    	tfield.setIsSystemField(sField.isSystemField()?1:0);
    	tfield.setIsMustInput(sField.isIsMustInput());
    	tfield.setAddRule(sField.getAddRule());
    	tfield.setFieldLength(sField.getFieldLength());
    	tfield.setCheckString(sField.getCheckString());
    	tfield.setTable_Id(sField.getTable_Id());
    	tfield.setCnFieldName(sField.getCnFieldName(),sField.displayName);
    	tfield.setOperator(sField.getOperator());
    	tfield.setCodeAlias(sField.getCodeAlias());
    	tfield.setDefaultValue(sField.getDefaultValue());
    }

	/**
	 * NEED_SET_VALUE makes missing key values throw in the delete and update builders; any other
	 * value lets them mark the table UNDO instead.
	 */
	public void setState(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}
	
	/**
	 * Read by TableField.setFieldValue to skip the required and type checks for this table's
	 * fields.
	 */
	public void setNotValid(boolean notValid){
		this.notValid = notValid;
	}

	public boolean isNotValid() {
		return notValid;
	}
}
