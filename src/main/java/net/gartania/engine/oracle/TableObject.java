/*
 * Builds the Oracle INSERT and UPDATE text for one table's fields and stores it in the inherited
 * operateSQL; initTableSQL picks the statement by actionType. Each bound value gets a placeholder,
 * and its 1-based position is written to the field with setUsingIndex, so positions exist only
 * after the statement is built. BLOB and CLOB columns are written as Empty_Blob() or Empty_Clob()
 * instead of being bound, and add2 records that a CLOB field is present.
 */
package net.gartania.engine.oracle;

import java.util.Enumeration;
import java.util.Hashtable;

import net.gartania.engine.TableField;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.util.Configuration;

public class TableObject extends net.gartania.engine.TableObject
		implements Cloneable{	
	private static final long serialVersionUID = -1L;
	
	/**
	 * 增加一个新的字段
	 * @param tableField TableField：新增加的字段信息
	 */
	public void add2(TableField tableField) {
		if(tableField.getFieldType() == I_DbConstant.TYPE_CLOB) {
			isIncludeCLobField = true;
		}
		super.add2(tableField);
	}
	
	/**
	 * 根据本对象的属性值生成与之相对应的UPDATE SQL语句
	 */
	protected void getUpdateSQLStatement() throws Exception {
		// Produces e.g. update T set a=?,doc=Empty_Clob() where id=?, with a bound at 1 and id at
		// 2; WHERE placeholders continue the numbering after the SET ones.
		StringBuffer sqlStr = new StringBuffer("");
		boolean isHaveField = false;
		Enumeration tableEnum = allFields.elements();
		TableField theField = null;
		Hashtable sysFields = new Hashtable();
		int index = 0;
		
		if (sysLength() == 0 && length() == 0) {
			return;
		}
		
		sqlStr.append("update " + getTableName() + " set ");

		// 系统字段在大于修改状态的操作中不能为空，而且不能修改
		for (int i = 0; i < sysLength(); i++) {
			theField = getSysField(i);
			//在修改状态的时候无法判断状态，因为没有select
			if(theField.getStatus() != UNDO){
				// A second system field with the same name aborts the build.
				if (sysFields.containsKey(theField.getFieldName())) {
					throw new Exception("系统定义错误，");
				}
				sysFields.put(theField.getFieldName(), " ");

				// An empty system value is fatal for update or delete. Any other action type
				// switches to add, and the remaining system fields go unchecked.
				if (getSysField(i).getFieldValue().trim().equals("")) {
					if(actionType == I_TemplateConstant.ACTION_TYPE_UPDATE 
						|| actionType == I_TemplateConstant.ACTION_TYPE_DELETE){
						throw new Exception("系统错误，修改/删除状态的所有系统字段必须赋值！");
					}else{
						setActionType(I_TemplateConstant.ACTION_TYPE_ADD);
						break;
					}
				}
			}
		}

		while (tableEnum.hasMoreElements()) {
			theField = (TableField) tableEnum.nextElement();
			// System fields stay out of SET because they identify the row in WHERE.
			if (theField.getStatus() == UNDO || theField.isSystemField()) {
				continue;
			}

			if (isHaveField) {
				sqlStr.append(",");
			}

			if (theField.getFieldType() == I_DbConstant.TYPE_BLOB) {
				sqlStr.append(theField.getFieldName()).append("=").append("Empty_Blob()");
			}else if (theField.getFieldType() == I_DbConstant.TYPE_CLOB) {
				sqlStr.append(theField.getFieldName()).append("=").append("Empty_Clob()");
			}else{
				sqlStr.append(theField.getFieldName()).append("=").append("?");
				index++;
				theField.setUsingIndex(index);
			}
			isHaveField = true;
		}

		// With no bound column and no LOB column, the table state becomes UNDO.
		if (index == 0
				&& !isHaveBlobField()
				&& !isHaveClobField()) {
			if (Configuration.getInstance().isDebug()) {
				System.out.println("Log: 表[" + getBusinessName() + "]没有任何修改字段");
			}
			state = UNDO;
		}

		// 处理修改的或删除的记录标识字段
		int x = 0;
		/**
		 * 在修改状态下无法判断是否为NULL，自定义字段无法赋值判断
		 */
		for (int i = 0; i < sysLength(); i++) {
			// Each system field with a value joins WHERE, whatever its status.
			if (getSysField(i).isEmptyValue() == false) {
				if (x == 0) {
					sqlStr.append(" where ").append(getSysField(i).getFieldName()).append("=").append("?");
					index++;
					getSysField(i).setUsingIndex(index);
				} else {
					sqlStr.append(" and ").append(getSysField(i).getFieldName()).append("=").append("?");
					index++;
					getSysField(i).setUsingIndex(index);
				}
				x++;
			}
		}
		operateSQL = sqlStr.toString();
	}
	
	
	/**
	 * 根据本对象的属性值生成与之相对应的INSERT SQL语句
	 */
	protected void getInsertSQLStatement() throws Exception {
		// Produces e.g. insert into T (id,a,doc) values(?,?,Empty_Clob()), binding id at 1 and a
		// at 2; here system fields are part of the column list.
		StringBuffer sqlStr = new StringBuffer("");
		boolean isHaveField = false;
		Enumeration tableEnum = allFields.elements();
		TableField theField = null;
		Hashtable sysFields = new Hashtable();
		int index = 0;
		
		//数值处理部份
		StringBuffer insertParameter = new StringBuffer();
		
		if (sysLength() == 0 && length() == 0) {
			//实在无法进行任何的修改或插入动作
			return;
		}
		
		//生成INSERT语句
		sqlStr.append("insert into " + getTableName() + " (");

		// 系统字段在大于修改状态的操作中不能为空，而且不能修改
		for (int i = 0; i < sysLength(); i++) {
			theField = getSysField(i);
			//在修改状态的时候无法判断状态，因为没有select
			if(theField.getStatus() != UNDO){
				if (sysFields.containsKey(theField.getFieldName())) {
					throw new Exception("系统定义错误，");
				}
				sysFields.put(theField.getFieldName(), " ");

				if (getSysField(i).isEmptyValue()) {
					if(actionType == I_TemplateConstant.ACTION_TYPE_UPDATE 
						|| actionType == I_TemplateConstant.ACTION_TYPE_DELETE){
						throw new Exception("系统错误，修改/删除状态的所有系统字段必须赋值！");
					}else{
						setActionType(I_TemplateConstant.ACTION_TYPE_ADD);
						break;
					}
				}
			}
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

			if (isHaveField) {
				insertParameter.append(",");
			}
			if (theField.getFieldType() == I_DbConstant.TYPE_BLOB) {
				insertParameter.append("Empty_Blob()");
			}else if (theField.getFieldType() == I_DbConstant.TYPE_CLOB) {
				insertParameter.append("Empty_Clob()");
			}else{
				insertParameter.append("?");
				index++;
				theField.setUsingIndex(index);
			}
			
			isHaveField = true;
		}

		// With no placeholder written, operateSQL becomes an empty string, even when LOB columns
		// were listed.
		if (index > 0) {
			sqlStr.append(") values(").append(insertParameter);
			sqlStr.append(")");
		} else {
			sqlStr = new StringBuffer();
		}

		operateSQL = sqlStr.toString();
	}

	/**
	 * CHAR values are wrapped in quotes as given, INT and FLOAT go in raw, and any other type,
	 * long char included, is refused as a key.
	 */
	private String getValue(TableField aField) throws Exception {
		if (aField.isLongChar()) {
			throw new Exception(aField.getFieldName()
					+ "的数据类型不能作为主键字段");
		} else if (aField.getFieldType() == I_DbConstant.TYPE_CHAR) {
			return "'" + aField.getFieldValue() + "'";
		} else if (aField.getFieldType() == I_DbConstant.TYPE_INT
				|| aField.getFieldType() == I_DbConstant.TYPE_FLOAT) {
			return aField.getFieldValue();
		} else {
			throw new Exception(aField.getFieldName()
					+ "的数据类型不能作为主键字段");
		}
	}
	
	/**
	 * 根据最原始的基本属性生成与之相对应的INSERT、UPDATE、DELETE SQL语句
	 * @exception Exception
	 */
	public void initTableSQL() throws Exception {
		// Action types other than add, update and delete leave operateSQL unchanged.
		if (actionType == I_TemplateConstant.ACTION_TYPE_ADD) {
			//处理新增记录时的INSERT SQL语句
			getInsertSQLStatement();
		} else if (actionType == I_TemplateConstant.ACTION_TYPE_UPDATE) {
			//处理以前记录进行修改后的Update SQL语句
			getUpdateSQLStatement();
		} else if (actionType == I_TemplateConstant.ACTION_TYPE_DELETE) {
			//处理需要删除的记录时的DELETE SQL语句
			getDelStatement();
		}
	}
}
