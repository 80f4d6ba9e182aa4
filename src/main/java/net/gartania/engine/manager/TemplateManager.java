/*
 * Loads form-template, table, list and validation metadata from the *_sys catalog tables into
 * engine objects such as TemplateField, TableObject, TableField, ListField and FieldVerify.
 * Callers get a database-specific subclass through getInstance, which loads a class by package
 * name. The subclass supplies the pieces that differ per database, such as type-code mapping, list
 * SQL, assist-input SQL and CLOB reading. Every query runs on the inherited conn field, which must
 * be open before any method is called. Most array readers return null rather than an empty array
 * when nothing matches, and several print exceptions and return what they have instead of
 * throwing.
 */
package net.gartania.engine.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import net.gartania.engine.ListField;
import net.gartania.engine.ListLinkObject;
import net.gartania.engine.ListObject;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.gartania.engine.TemplateField;
import net.gartania.engine.eo.FieldVerify;
import net.gartania.engine.eo.UniqueFieldBean;
import net.gartania.engine.node.I_HtmlUnit;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

public abstract class TemplateManager extends A_DbManager {

	/**
	 * Protected so that instances come from getInstance's reflective load of a subclass.
	 */
	protected TemplateManager() {
		super();
	}

	/**
	 * Passing null makes getInstance use A_DbManager.DEFAULT_DATABASE as the package name.
	 */
	public static TemplateManager getInstance() {
		return getInstance(null);
	}

	/**
	 * @Description:获取模板管理器的实例
	 */
	public static TemplateManager getInstance(String db_Type) {
		// The database type is used verbatim as a subpackage name: for type "x", the class
		// net.gartania.engine.manager.x.TemplateManager is loaded and created through its
		// no-argument constructor. Any failure, such as a missing class, a wrong type or a
		// constructor error, is printed and null is returned, so callers must check for null.
		TemplateManager tm = null;
		String pkName = db_Type;

		try {
			if (pkName == null)
				pkName = A_DbManager.DEFAULT_DATABASE;

			tm = (TemplateManager) Class.forName(
					"net.gartania.engine.manager." + pkName
							+ ".TemplateManager").newInstance();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return tm;
	}

	/**
	 * @Description: 根据模板ID生成模板对象
	 */
	public abstract Template makeTemplate(int tempId);

	/**
	 * @Description: 根据模板ID生成模板字段对象
	 */
	public TemplateField[] makeTempFields(int temp_Id) {
		// Returns null, not an empty array, when the template has no field rows. Any exception
		// while reading also leaves fields null, so one bad row discards the rows already read.
		TemplateField[] fields = null;
		TemplateField aField = null;
		String sql = null;
		ArrayList list = new ArrayList();

		Statement smt = null;
		ResultSet rs = null;
		try {
			smt = conn.createStatement();
			// Rows come back sorted by DisplayOrder, with id breaking ties, and that order is kept
			// in the returned array.
			sql = "select * from TemplateFieldDefine_sys where Temp_Id = "
					+ temp_Id + " order by DisplayOrder,id";

			rs = smt.executeQuery(sql);

			while (rs.next()) {
				aField = new TemplateField();
				aField.setTemp_Id(rs.getInt("Temp_Id"));
				aField.setField_Id(rs.getInt("Field_Id"));
				aField.setFieldAlias(rs.getString("FieldAlias"));
				// Only the first character of UseMethod is kept. An empty or null value throws
				// here and, through the catch below, makes the whole method return null.
				aField.setUseMethod(rs.getString("UseMethod").charAt(0));
				aField.setDisChinaName(rs.getString("DisChinaName"));
				aField.setFormCtrlType(rs.getString("FormCtrltype"));
				aField.setFormCtrlName(rs.getString("FormCtrlName"));

				aField.setDisplayStyle(rs.getString("DisplayStyle"));
				aField.setAssisAlias(rs.getString("AssisAlias"));

				// 是否必输
				aField.setIsMustInput(rs.getInt("IsMustInput"));

				// 示例
				aField.setExample(rs.getString("Example"));

				aField.setRoleId(rs.getString("RoleId"));

				// 新字段的ID
				aField.setAddField_Id(rs.getInt("Add_Field_Id"));

				// 新字段的别名
				aField.setAddFieldAlias(rs.getString("Add_FieldAlias"));

				// 是否是代码项
				aField.setIsCodeItem(rs.getInt("IsCodeItem"));

                //是否是系统字段
                aField.setSystemField(rs.getInt("IsParameter") == 1 ? true : false);

				list.add(aField);
			}

			if (list.size() > 0) {
				fields = new TemplateField[list.size()];
				fields = (TemplateField[]) list.toArray(fields);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return fields;
	}

	public abstract String getTemplateFieldPermission(int tempId)
			throws Exception;

	/**
	 * Action classes are returned in an array indexed by Action_Type minus one. Rows with type -1
	 * set the template's enter action, and any other type at or below zero is skipped. Exceptions
	 * propagate to the caller.
	 */
	public String[] getTemplateActionClass(Template template) throws Exception {
		String sql = "Select Action_Type, Class From TemplateActionDefine_sys where Temp_Id="
				+ template.getTemp_Id() + " Order by Action_Type Desc";
		Statement smt = null;
		ResultSet rs = null;
		String[] javaClass = null;

		try {
		smt = conn.createStatement();

		rs = smt.executeQuery(sql);

		while (rs.next()) {
			int type = rs.getInt("Action_Type");
			if (type <= 0) {
				if (type == -1) {
					template.setEnterAction(rs.getString("Class"));
				}
				continue;
			}// 程序类型小于0则是系统级的动作处理类

			// Sorting by Action_Type descending makes the first positive row the largest type, so
			// it sizes the array once. Example: types 3, 1 and -1 give an array of length 3 with
			// slots 2 and 0 filled and slot 1 null, and the -1 class goes to setEnterAction. With
			// no positive types the result is null.
			if (javaClass == null) {
				javaClass = new String[type];
			}
			javaClass[type - 1] = rs.getString("Class");
		}
		} finally {
			// Only the statement is closed; under JDBC, closing a Statement also closes its
			// current ResultSet.
			ConnectionManager.close(smt);
		}

		return javaClass;
	}

	/**
	 * Looks up the catalog column whose ID equals the template field's Field_Id. Returns null when
	 * there is no such row or the query fails, and the failure is printed.
	 */
	public TableField getTableFieldByTemplateField(TemplateField field) {
		TableField tField = null;
		Statement smt = null;
		try {
			smt = conn.createStatement();
			ResultSet rs = smt
					.executeQuery("Select * from UserTableField_sys where ID="
							+ field.getField_Id());
			if (rs.next()) {
				tField = new TableField();

				tField.setFieldName(rs.getString("fieldName"));
				tField.setFieldType(getFieldType(StringTools.ifNull(rs
						.getString("fieldType"))));
				// The form control name is copied from the passed template field, not read from
				// UserTableField_sys.
				tField.setFormCtrlName(field.getFormCtrlName());
				tField.setIsSystemField(rs.getInt("IsSystemField"));
				tField
						.setAddRule(StringTools.ifNull(rs.getString("ADDRULE")));
				tField.setFieldLength(rs.getInt("FIELDLENGTH"));
				tField.setCheckString(StringTools.ifNull(rs
						.getString("CHECKSTRING")));
				tField.setTable_Id(rs.getInt("tableId"));
				tField.setCnFieldName(StringTools.ifNull(rs
						.getString("CNFIELDNAME")));
				tField.setCodeAlias(StringTools.ifNull(rs.getString("CodeItem")));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(smt);
		}
		return tField;
	}

	public TableObject[] makeSimpleTableObject(String fieldName)
			throws Exception {
		// Expects fieldName as "tableAlias.column" and returns a one-element array holding that
		// table with its system fields plus the named column. Text without a dot makes substring
		// throw before any query runs. An unknown alias throws an Exception with a message, and
		// any other failure is rethrown.
		TableObject[] tables = new TableObject[1];
		TableField field;
		int tableId = -1;
		String sqlTab = "SELECT a.id,a.dbTableName,a.businessName,a.alias FROM usertabledefine_sys a where a.alias='"
				+ fieldName.substring(0, fieldName.indexOf(".")) + "'";
		// Everything after the first dot is the column name, so "emp.NAME" gives alias "emp" and
		// column "NAME".
		String _fieldName = fieldName.substring(fieldName.indexOf(".") + 1);

		String sqlFields = null;
		ResultSet rs = null;
		Statement statement = null;
		try {
			statement = conn.createStatement();
			rs = statement.executeQuery(sqlTab);

			if (rs.next()) {
				tableId = rs.getInt("id");
				tables[0] = TableObject.getInstance();
				tables[0] = TableObject.getInstance();
				tables[0]
						.setAlias(StringTools.ifNull(rs.getString("ALIAS")));
				tables[0]
						.setBusinessName(StringTools.ifNull(rs
								.getString("BUSINESSNAME")));
				tables[0].setTable_Id(rs.getInt("ID"));
				tables[0].setTableName(StringTools.ifNull(rs
						.getString("DBTABLENAME")));

			} else {
				throw new Exception("指定的数据库表不存在");
			}

			sqlFields = "select * from usertablefield_sys where tableId="
					+ tableId + " and (IsSystemField=1 or FieldName='"
					+ _fieldName + "')";
			// Running a second query on the same statement closes the first result set, which is
			// no longer needed once tableId has been read.
			rs = statement.executeQuery(sqlFields);
			while (rs.next()) {
				field = new TableField();
				field.setFieldName(rs.getString("fieldName"));
				field.setFieldType(getFieldType(StringTools.ifNull(rs
						.getString("fieldType"))));
				field.setIsSystemField(rs.getInt("IsSystemField"));
				field
						.setAddRule(StringTools.ifNull(rs.getString("ADDRULE")));
				field.setFieldLength(rs.getInt("FIELDLENGTH"));
				field.setCheckString(StringTools.ifNull(rs
						.getString("CHECKSTRING")));
				field.setTable_Id(rs.getInt("tableId"));
				field.setCnFieldName(StringTools.ifNull(rs
						.getString("CNFIELDNAME")));
				field.setCodeAlias(StringTools.ifNull(rs.getString("CODEITEM")));

				// System fields go to the table's system list and the others to its main list,
				// while add2 receives every field regardless.
				if (field.isSystemField()) {
					tables[0].addSysField(field);
				} else {
					tables[0].add(field);
				}

				tables[0].add2(field);
			}

		} catch (Exception ex) {
			throw ex;
		}finally{
			ConnectionManager.close(statement);
		}

		return tables;
	}

	/**
	 * @Description:根据模板ID生成对应的数据表对象数组
	 */
	public TableObject[] makeTableObject(int temp_Id, int type)
			throws Exception {
		// Returns the distinct tables that a template's fields point to, or null when none match.
		// Which template column links to the tables depends on type.
		TableObject[] itemTableObjects = null;
		TableObject itemTableObject = null;
		String sql = null;
		Vector vt = new Vector();

		Statement smt = null;
		ResultSet rs = null;

		try {
		smt = conn.createStatement();

		// 如果是新增和修改则需求查询出新增字段对应的数据表
		if (type == I_TemplateConstant.TABLE_OBJECT_TYPE_ADD
				|| type == I_TemplateConstant.TABLE_OBJECT_TYPE_MIXED_COMPILE) {
			// For ADD and MIXED_COMPILE the join goes through Add_Field_Id, so the tables are the
			// ones the new-record fields map to.
			sql = "SELECT distinct a.id,a.dbTableName,a.businessName,a.alias FROM usertabledefine_sys a, usertablefield_sys b, TemplateFieldDefine_sys c "
					+ "WHERE a.id = b.tableId AND b.id = c.Add_Field_Id AND c.Temp_Id = "
					+ temp_Id
					+ " AND c.Add_Field_Id > 0 AND c.Id > 0";
		} else {
			// 判断模板类型来查询出不同于新增/修改操作的对应的数据表
			if (type == I_TemplateConstant.TABLE_OBJECT_TYPE_SUBMIT) {
				// SUBMIT joins through Field_Id but leaves out fields whose UseMethod is '1'.
				// Every other type uses Field_Id without that filter.
				sql = "SELECT distinct a.id,a.dbTableName,a.businessName,a.alias FROM usertabledefine_sys a, usertablefield_sys b, TemplateFieldDefine_sys c "
						+ "WHERE a.id = b.tableId AND b.id = c.Field_Id AND c.Temp_Id = "
						+ temp_Id + " AND c.Field_Id > 0 AND c.Id>0 and c.UseMethod<>'1'";
			} else {
				sql = "SELECT distinct a.id,a.dbTableName,a.businessName,a.alias FROM usertabledefine_sys a, usertablefield_sys b, TemplateFieldDefine_sys c "
						+ "WHERE a.id = b.tableId AND b.id = c.Field_Id AND c.Temp_Id = "
						+ temp_Id + " AND c.Field_Id > 0 AND c.Id>0";
			}
		}

		rs = smt.executeQuery(sql);

		while (rs.next()) {
			itemTableObject = TableObject.getInstance();
			itemTableObject
					.setAlias(StringTools.ifNull(rs.getString("ALIAS")));
			itemTableObject.setBusinessName(StringTools.ifNull(rs
					.getString("BUSINESSNAME")));
			itemTableObject.setTable_Id(rs.getInt("ID"));
			itemTableObject.setTableName(StringTools.ifNull(rs
					.getString("DBTABLENAME")));

			vt.add(itemTableObject);
		}// while

		if (vt.size() > 0) {
			itemTableObjects = new TableObject[vt.size()];
			itemTableObjects = (TableObject[]) vt.toArray(itemTableObjects);
		}

		} finally {
			ConnectionManager.close(smt);
		}

		return itemTableObjects;
	}// method

	public TableField[] makeTableField(int temp_Id, TableObject table)
			throws Exception {
		// The two-argument form reads fields as for TABLE_OBJECT_TYPE_UPDATE, which means only
		// fields with UseMethod '2' or '3'.
		return makeTableField(temp_Id, table, I_TemplateConstant.TABLE_OBJECT_TYPE_UPDATE);
	}

	/**
	 * Maps the catalog's FieldType text to the int code stored in TableField, ListField and
	 * ListLinkObject; each database subclass supplies it.
	 */
	protected abstract int getFieldType(String fieldType);

	/**
	 * @Description:根据模板ID、数据表ID数组生成对应的数据表字段对象数组 是否是表单的字段不在这个方法中判断了,这个方法就直接查询出所有需要的字段
	 * @param:type-模板类型
	 */
	public TableField[] makeTableField(int temp_Id, TableObject table, int type)
			throws Exception {
		// The table's id narrows the catalog columns to that table, and its alias is used further
		// down to check each form field's alias. Each branch below joins UserTableField_sys (a) to
		// TemplateFieldDefine_sys (b) differently by type, and a type not listed leaves sql null.
		int table_Id = table.getId();
		TableField[] itemTableFields = null;
		TableField itemTableField = null;
		String sql = null;
		Vector vt = new Vector();

		if (type == I_TemplateConstant.TABLE_OBJECT_TYPE_ADD) {
			// ADD links catalog columns through Add_Field_Id and leaves out file controls. The "is
			// null" arm is needed because <> against a null control type is not true in SQL, so
			// such rows would otherwise drop. MIXED_COMPILE below is the same query without the
			// file filter.
			sql = "select a.*, b.ismustinput,b.operator,b.formctrlname,b.disChinaName,b.FormCtrltype,b.FieldAlias"
					+ " from usertablefield_sys a, TemplateFieldDefine_sys b "
					+ "where b.Temp_Id = "
					+ temp_Id
					+ " and a.id= b.Add_Field_Id and (b.formctrltype<>'file' or b.formctrltype is null) and a.tableId="
					+ table_Id + " and a.id>0";
		} else if (type == I_TemplateConstant.TABLE_OBJECT_TYPE_MIXED_COMPILE) {
			sql = "select a.*, b.ismustinput,b.operator,b.formctrlname,b.disChinaName,b.FormCtrltype,b.FieldAlias"
					+ " from usertablefield_sys a, TemplateFieldDefine_sys b "
					+ "where b.Temp_Id = "
					+ temp_Id
					+ " and a.id= b.Add_Field_Id and a.tableId=" + table_Id + " and a.id>0";
		} else if (type == I_TemplateConstant.TABLE_OBJECT_TYPE_VIEW) {
			// VIEW and VIEW_COMPILE link through field_id instead, again with and without the
			// file-control filter.
			sql = "select a.*, b.ismustinput,b.operator,b.FormCtrlName,b.disChinaName,b.FormCtrltype,b.FieldAlias"
					+ " from usertablefield_sys a, TemplateFieldDefine_sys b "
					+ "where b.Temp_Id = "
					+ temp_Id
					+ " and (b.formctrltype<>'file' or b.formctrltype is null) and a.id= b.field_id and a.tableId="
					+ table_Id + " and a.id>0";
		} else if (type == I_TemplateConstant.TABLE_OBJECT_TYPE_VIEW_COMPILE) {
			sql = "select a.*, b.ismustinput,b.operator,b.FormCtrlName,b.disChinaName,b.FormCtrltype,b.FieldAlias"
					+ " from usertablefield_sys a, TemplateFieldDefine_sys b "
					+ "where b.Temp_Id = "
					+ temp_Id
					+ " and a.id= b.field_id and a.tableId=" + table_Id + " and a.id>0";
		} else if (type == I_TemplateConstant.TABLE_OBJECT_TYPE_QUERY) {
			// QUERY also limits rows to UseMethod '2' or '3' and drops file controls. It
			// additionally selects add_fieldalias and add_field_id, which only this type reads
			// below for default values.
			sql = "select a.*, b.ismustinput,b.operator,b.FormCtrlName,b.disChinaName,b.FormCtrltype,b.FieldAlias,b.add_fieldalias,b.add_field_id "
					+ " from usertablefield_sys a, TemplateFieldDefine_sys b "
					+ "where b.Temp_Id = "
					+ temp_Id
					+ " and a.id= b.field_id and a.tableId="
					+ table_Id
					+ " and (b.usemethod='2' or b.usemethod='3') and (b.formctrltype<>'file' or b.formctrltype is null) and a.id>0";
		} else if (type == I_TemplateConstant.TABLE_OBJECT_TYPE_UPDATE
				|| type == I_TemplateConstant.TABLE_OBJECT_TYPE_SUBMIT) {
			// UPDATE and SUBMIT share this query: it links through Field_Id, limits rows to
			// UseMethod '2' or '3', and keeps file controls.
			sql = "select a.*, b.ismustinput,b.operator,b.FormCtrlName,b.disChinaName,b.FormCtrltype,b.FieldAlias"
					+ " from usertablefield_sys a, TemplateFieldDefine_sys b "
					+ "where b.Temp_Id = "
					+ temp_Id
					+ " and a.id= b.field_id and a.tableId="
					+ table_Id
					+ " and (b.usemethod='2' or b.usemethod='3') and a.id>0";
		}

		Statement statement = null;
		ResultSet rs = null;
		// Holds the candidate default value across rows; it is reassigned before each use.
		String tempValue = "";
		try {
			statement = conn.createStatement();
			rs = statement.executeQuery(sql);
			// Collects one warning per form field whose alias does not match its catalog column.
			// The warning is printed, never thrown, so the fields are still returned.
			StringBuffer alertMessage = new StringBuffer();
			while (rs.next()) {
				itemTableField = new TableField();

				itemTableField.setFieldName(rs.getString("fieldName"));
				itemTableField.setFieldType(getFieldType(StringTools.ifNull(rs
						.getString("fieldType"))));
				itemTableField.setFormCtrlName(StringTools.ifNull(rs
						.getString("FORMCTRLNAME")));
				itemTableField.setIsSystemField(rs.getInt("IsSystemField"));
				itemTableField.setAddRule(StringTools.ifNull(rs
						.getString("ADDRULE")));
				itemTableField.setFieldLength(rs.getInt("FIELDLENGTH"));
				itemTableField.setCheckString(StringTools.ifNull(rs
						.getString("CHECKSTRING")));
				itemTableField.setTable_Id(rs.getInt("tableId"));
				// Receives both the catalog's CNFIELDNAME and the template's disChinaName. The
				// latter is passed without ifNull, so it may be null.
				itemTableField.setCnFieldName(StringTools.ifNull(rs
						.getString("CNFIELDNAME")), rs
						.getString("disChinaName"));
				itemTableField.setOperator(StringTools.ifNull(rs
						.getString("OPERATOR")));
				itemTableField.setCodeAlias(StringTools.ifNull(rs
						.getString("CodeItem")));

				// 设置字段的默认值
				if (type == I_TemplateConstant.TABLE_OBJECT_TYPE_QUERY) {
					// wasNull is checked after getInt because getInt returns 0 for SQL NULL. Both
					// a zero and a null Add_Field_Id mean the row has no linked new field, and
					// only then is add_fieldalias taken as a literal default.
					if (rs.getInt("add_field_id") == 0 || rs.wasNull()) {
						tempValue = StringTools
								.ifNull(rs.getString("add_fieldalias"));
						// Text containing "session" or "form" anywhere is not used as a default.
						// For example, "0" becomes the default while "session.userId" is skipped.
						if (!tempValue.equals("")
								&& tempValue.indexOf("session") == -1
								&& tempValue.indexOf("form") == -1) {
							itemTableField.setDefaultValue(tempValue);
						}
					}
				}

				// 是否必输
				if (rs.getInt("IsMustInput") == 1) {
					// A required flag is honoured only for system fields or controls that are not
					// hidden. A required, non-system hidden control leaves isMustInput at whatever
					// TableField starts with, whereas any IsMustInput other than 1 sets it to
					// false explicitly.
					if (itemTableField.isSystemField()
							|| (!"hidden".equals(rs.getString("FormCtrltype")))) {
						itemTableField.setIsMustInput(true);
					}
				} else {
					itemTableField.setIsMustInput(false);
				}
				vt.add(itemTableField);
				String fieldAlias = rs.getString("FieldAlias");

				// The expected alias is the table alias, a dot and the column name. For alias
				// "emp" and column "NAME", a FieldAlias of "emp.name" passes because case is
				// ignored, while "dept.name" adds a warning.
				String trueFieldAlias = table.getAlias() + "."
						+ itemTableField.getFieldName();
				// ADD and MIXED_COMPILE are exempt because their rows were joined through
				// Add_Field_Id, while FieldAlias is the template field's own alias, so it need not
				// name this column.
				if (type != I_TemplateConstant.TABLE_OBJECT_TYPE_MIXED_COMPILE
						&& type != I_TemplateConstant.TABLE_OBJECT_TYPE_ADD) {
					if (!trueFieldAlias.equalsIgnoreCase(fieldAlias)) {
						if (alertMessage.length() > 0) {
							alertMessage.append(",");
						}
						alertMessage.append("表单字段[")
								.append(rs.getString("disChinaName")).append(
										"]实际关联的数据库字段错误");
					}
				}
			}

			if (vt.size() > 0) {
				itemTableFields = new TableField[vt.size()];
				itemTableFields = (TableField[]) vt.toArray(itemTableFields);
			}
			if (alertMessage.length() > 0) {
				// The template id is prepended so that the printed warning identifies the
				// template; output goes to standard out.
				alertMessage.insert(0, "表单运行错误警告：" + "模板[ID:" + temp_Id
						+ "]");
				System.out.println(alertMessage.toString());
			}
		} catch (Exception e) {
			// Because the array is built only after the loop, an exception in the middle of the
			// loop is printed and the method returns null.
			e.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(statement);
		}
		return itemTableFields;
	}// method

	public TableObject[] makeTableObjectbyAlias(String aliases) {

		// aliases goes into the IN clause unchanged, so it must already be a comma-separated list
		// of quoted literals such as "'emp','dept'". Null or empty input returns null without
		// querying, and no match or a failure also gives null.
		TableObject[] tables = null;
		TableObject theTable = null;
		ArrayList list = new ArrayList();

		Statement smt = null;
		ResultSet rs = null;

		if (aliases == null || aliases.equals("")) {
			return tables;
		}

		try {
			smt = conn.createStatement();
			String sql = "select id,dbTableName,businessName,alias from userTableDefine_sys where"
					+ " alias in("
					+ aliases
					+ ")"
					+ " and id>0";
			rs = smt.executeQuery(sql);
			while (rs.next()) {
				theTable = TableObject.getInstance();
				theTable.setAlias(StringTools.ifNull(rs.getString("alias")));
				theTable.setBusinessName(StringTools.ifNull(rs
						.getString("businessName")));
				theTable.setTable_Id(rs.getInt("id"));
				theTable.setTableName(StringTools.ifNull(rs
						.getString("dbTableName")));
				list.add(theTable);

				// The array is rebuilt after every row, so after the loop it holds all matched
				// tables in result order.
				if (list.size() > 0) {
					tables = new TableObject[list.size()];
					tables = (TableObject[]) list.toArray(tables);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return tables;
	}// method

	/**
	 * Each database subclass builds the ListObject for a list id.
	 */
	public abstract ListObject makeListObject(int listId) throws Exception;

	public abstract ListObject makeListObject1(int listId) throws Exception;

	public ListField[] makeListField(int listId) throws Exception {
		// Reads one ListField per row of the subclass's list-field SQL, keeping the query's row
		// order. Returns null when there are no rows, and exceptions propagate.
		ListField[] listFields = null;
		ListField listField = null;
		ArrayList list = new ArrayList();
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;

		sql = getListFieldSql(listId);
		try {
		smt = conn.createStatement();

		rs = smt.executeQuery(sql);

		while (rs.next()) {
			listField = new ListField();

			// 字段ID
			listField.setField_Id(rs.getInt("Field_Id"));

			// 链接目标
			listField.setLinkTarget(rs.getString("LinkTarget"));

			// 字段别名
			listField.setFieldAlias(rs.getString("FieldAlias"));

			// 列宽
			listField.setColumnWidth(StringTools.ifNull(rs
					.getString("ColumnWidth")));

			// 字段类型
			listField
					.setFieldType(getFieldType(StringTools.ifNull(rs
							.getString("FieldType"))));
			// FieldType is set twice, first as the int code from getFieldType and then as the raw
			// text, through the int and String forms of the setter.
			listField.setFieldType(StringTools.ifNull(rs
					.getString("FieldType")));

			// 列表项名称
			listField.setListItemName(rs.getString("ListItemName"));

			// 是否格式化
			listField.setFormControl(rs.getInt("FormControl"));

			// 是否自动换行
			listField.setNoWrap(rs.getInt("NoWrap"));

			// 是否显示0值
			listField.SetShowZeroValue(rs.getInt("ShowZeroValue"));

			// 链接URL,值NN_NN_N页面名称_参数名_参数顺序
			listField.setUrl(rs.getString("Url"));

			// 对象模板的ID
			listField.setList_Id(rs.getInt("List_Id"));

			// 对象列字段的ID
			listField.setListFieldId(rs.getInt("ListFieldId"));

			// 列权限，可以链接到哪个列权限的列表中，空白表示所有角色都可以让他链接
			listField.setRoleId(rs.getString("RoleId"));
			listField.setLinkRoleId(rs.getString("LinkRoleId"));

			// 统计方法，
			// （1=汇总，2=最大，3=最小，4=平均，5=列表项个数小于2则为框架，6=统计条目，7=结论）
			listField.setStatMethod(rs.getInt("StatMethod"));

			// 代码项别名
			listField.setCodeAlias(rs.getString("CodeItem"));
			
			//是否是系统字段
			if(rs.getInt("IsSystemField")==1){
				// Only IsSystemField equal to 1 sets the flag; other values leave ListField's
				// initial setting.
				listField.setSystemField(true);
			}

			list.add(listField);
		}

		if (list.size() > 0) {
			listFields = new ListField[list.size()];
			listFields = (ListField[]) list.toArray(listFields);
		}
		} finally {
			ConnectionManager.close(smt);
		}

		return listFields;
	}// method

	/**
	 * The subclass supplies the SELECT whose columns makeListField reads by name, from Field_Id
	 * through IsSystemField.
	 */
	protected abstract String getListFieldSql(int listId);

	public ListLinkObject[] makeListLinkObject(int listId, int listFieldId)
			throws Exception {
		// Builds the link parameters for one list column, one object per row of the subclass's
		// SQL. Returns null when there are no rows, and exceptions propagate.
		ListLinkObject[] listLinkObjects = null;
		ListLinkObject listLinkObject = null;
		Vector vt = new Vector();
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;

		sql = getListFieldLinkSql(listId, listFieldId);
		try {
		smt = conn.createStatement();

		rs = smt.executeQuery(sql);

		while (rs.next()) {
			listLinkObject = new ListLinkObject();

			// 字段ID
			listLinkObject.setField_Id(rs.getInt("Field_Id"));

			// 列表的ID
			listLinkObject.setList_Id(rs.getInt("List_Id"));

			// 列表字段ID 用于对应列对象
			listLinkObject.setListFieldId(rs.getInt("ListFieldId"));

			// 链接值字段的ID
			listLinkObject.setLinkId(rs.getInt("LinkId"));

			// 字段别名
			listLinkObject.setFieldAlias(rs.getString("FieldAlias"));

			// 字段类型
			listLinkObject.setFieldType(getFieldType(StringTools.ifNull(rs
					.getString("fieldType"))));

			// 列表参数名称
			listLinkObject.setListParamName(rs.getString("ListParamName"));

			// 参数类型 1:链接值 2:静态参数
			listLinkObject.setParaType(rs.getInt("ParaType"));

			vt.add(listLinkObject);
		}// while(rs.next())

		if (vt.size() > 0) {
			listLinkObjects = new ListLinkObject[vt.size()];
			listLinkObjects = (ListLinkObject[]) vt.toArray(listLinkObjects);
		}

		} finally {
			ConnectionManager.close(smt);
		}

		return listLinkObjects;
	}// method

	/**
	 * Returns the SQL whose rows makeListLinkObject reads, selected by list id and list column id.
	 */
	protected abstract String getListFieldLinkSql(int listId, int listFieldId);

	/**
	 * @Description:根据一组辅助项别名获取与之关联的数据表名称、项表名称、别名
	 */
	public Hashtable getInfoByAssisAlias(String[] assisAlias) {
		// Works in two stages. First, every registered assist-input entry is loaded into allTables
		// keyed by its alias. Then one subclass query per requested alias is joined with union and
		// run once. The result maps each row's first column to a three-element array of data
		// table, item table and alias. An exception is printed and whatever was collected is
		// returned.
		Hashtable allTables = new Hashtable();
		Hashtable assisAliasInfo = new Hashtable();
		String sql = "select Tablename, ItemTableName, Alias,ISDEPTRELATIVE from AssisInputRegister_sys";
		StringBuffer sqlBuf = new StringBuffer();

		Statement stmt = null;
		ResultSet rs = null;
		String sqlPart = "";

		try {
			stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			rs = stmt.executeQuery(sql);

			while (rs.next()) {
				// Stored as comma-joined text "table,item ,alias,deptFlag" so it can be split
				// again below; the item-table part keeps the space written before its comma.
				allTables
						.put(rs.getString("alias"),
								rs.getString("tablename")
										+ ","
										+ rs.getString("itemtablename")
										+ " ,"
										+ rs.getString("alias")
										+ ","
										+ rs
												.getInt("ISDEPTRELATIVE"));
			}

			String tempParam;
			String tempArr[];
			for (int i = 0; i < assisAlias.length; i++) {
				// Only the part before the first dot picks the registration, so "dept.name" uses
				// the entry registered as "dept". An alias without a dot throws, which ends the
				// method with an empty result. Unregistered prefixes are skipped.
				tempParam = (String) allTables.get(assisAlias[i].substring(0,
						assisAlias[i].indexOf(".")));

				if (tempParam == null) {
					continue;
				}
				tempArr = tempParam.split(",");
				sqlPart = this.getSqlOfArr(tempArr, assisAlias[i]);

				if (sqlPart != null) {
					if (sqlBuf.length() > 0) {
						sqlBuf.append(" union ");
					}
					sqlBuf.append(sqlPart);
				}
			}

			// With no usable alias no second query runs, and the empty table is returned.
			if (sqlBuf.length() == 0) {
				return assisAliasInfo;
			}

			// Running the union on the same statement closes the first result set, which is no
			// longer needed once allTables is filled. A duplicate first-column value keeps the
			// last row.
			rs = stmt.executeQuery(sqlBuf.toString());
			String[] tempStrArr;
			while (rs.next()) {
				tempStrArr = new String[3];
				/**
				 * rs.getString(2) 数据表名称
				 * rs.getString(3) 项表名称
				 * rs.getString(4) 别名 */
				tempStrArr[0] = rs.getString(2);
				tempStrArr[1] = rs.getString(3);
				tempStrArr[2] = rs.getString(4);
				assisAliasInfo.put(rs.getString(1), tempStrArr);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return assisAliasInfo;
	}// method

	/**
	 * For one alias and its split registration entry, the subclass returns a SELECT whose first
	 * four columns match what getInfoByAssisAlias reads, or null to skip the alias.
	 */
	protected abstract String getSqlOfArr(String[] tempArr, String assisAlias);

	/**
	 * @Description:生成新增时的字段与显示字段的映射集合
	 */
	public Hashtable makeAddFieldReflect(int temp_Id) throws Exception {
		// Maps each hidden control's FieldAlias to its Add_FieldAlias for one template, only where
		// both aliases are set and field_id is positive. A repeated FieldAlias keeps the last row,
		// and failures are printed with the partial map returned.
		Hashtable fdReflect = new Hashtable();
		ResultSet rs = null;
		Statement smt = null;
		try {
			smt = conn.createStatement();
			String sql = "select Add_FieldAlias,FieldAlias from TemplateFieldDefine_sys t where Temp_Id="
					+ temp_Id
					+ " and FormCtrlType='hidden' and Add_FieldAlias is not null"
					+ " and field_id>0 and FieldAlias is not null";
			rs = smt.executeQuery(sql);
			while (rs.next()) {
				fdReflect.put(rs.getString("FieldAlias"), rs
						.getString("Add_FieldAlias"));
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(smt);
		}
		return fdReflect;
	}// method

	/**
	 * @Description:根据字段ID获取字段类型
	 */
	public String getFieldTypeById(int fieldId) throws Exception {
		// Returns the raw FieldType text for a catalog column id, without the conversion that
		// getFieldType does. Returns null when the id is unknown or the query fails.
		ResultSet rs = null;
		Statement smt = null;
		try {
			smt = conn.createStatement();
			String sql = "select FieldType from UserTableField_sys where Id="
					+ fieldId;
			rs = smt.executeQuery(sql);
			if (rs.next()) {
				return rs.getString("FieldType");
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(smt);
		}
		return null;
	}// method

	/**
	 * @param field -
	 *            列表项字段对象
	 * @param queryString -
	 *            前台传送过来的链接值(实际上是主键值)
	 * @return 修改后的queryString ,假如是引用类型且存在分享字段则从分享字段查出新的 queryString
	 * @throws Exception
	 */
	public String getNewQueryString(TemplateField field, String queryString)
			throws Exception {
		// Rewrites a link value into the identifying values of the referenced row. It returns ""
		// when the template has no DataRetrRule1 SQL and null when queryString is blank, checked
		// in that order. Otherwise it selects the system fields of the field's table using the
		// rule's FROM part plus the given conditions. It formats the first row in the same
		// "alias.field=value" form, joined by "@@".
		StringBuffer sqlBuf = new StringBuffer();
		StringBuffer newQueryString = new StringBuffer();

		String sql = field.getTemplate().getDataRetrRule1();
		String sql1 = null;
		Statement smt = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if (StringTools.isBlankStr(sql)) {
				return "";
			}

			// The table alias is the template field alias up to its first dot; an alias without a
			// dot throws, and the method returns "".
			String alias = field.getFieldAlias().substring(0,
					field.getFieldAlias().indexOf("."));
			String fieldList = null;
			// i counts the system fields; after the loop it is the number of name/value pairs to
			// read from the result.
			int i = 0;

			if (StringTools.isBlankStr(queryString)) {
				return null;
			}

			// 查询出字段所关联的数据库字段名称
			sql1 = "select b.FieldName as FieldName from UserTableField_sys a, UserTableField_sys b where a.Id="
					+ field.getField_Id()
					+ " and a.TableId=b.TableId and b.IsSystemField=1";
			smt = conn.createStatement();
			rs = smt.executeQuery(sql1);

			while (rs.next()) {
				fieldList = alias + "." + rs.getString("FieldName");
				if (i > 0) {
					sqlBuf.append(",");
				}

				// Each system field adds two columns, its quoted name as a literal and its value.
				// For alias "emp" with system fields ID and ORG the list is 'emp.ID' as f_0,
				// emp.ID,'emp.ORG' as f_1, emp.ORG.
				sqlBuf.append("'" + fieldList + "' as f_" + (i++) + ", "
						+ fieldList);

			}

			int j;
			// 条件为以@@分隔的“表别名.字段=值”，值（去掉两端的单引号）作为参数传入
			String[] conditions = queryString.split("@@");
			StringBuffer condition = new StringBuffer();
			for (int k = 0; k < conditions.length; k++) {
				int eq = conditions[k].indexOf('=');
				// The left side must consist of letters, digits, underscores or dots before it
				// goes into the SQL text. Anything else throws, and the catch below turns that
				// into a "" result.
				if (eq == -1 || !conditions[k].substring(0, eq).trim().matches("[\\w.]+")) {
					throw new Exception("非法的查询条件：" + conditions[k]);
				}
				if (k > 0) {
					condition.append(" and ");
				}
				condition.append(conditions[k].substring(0, eq).trim()).append("=?");
				String v = conditions[k].substring(eq + 1).trim();
				// Values are bound as parameters, so surrounding single quotes are removed and
				// doubled quotes restored: 'O''Brien' becomes O'Brien, while 5 stays 5.
				conditions[k] = (v.length() > 1 && v.startsWith("'") && v.endsWith("'")) ? v.substring(1, v.length() - 1).replace("''", "'") : v;
			}
			if (sqlBuf.length() > 0) {
				// The rule SQL's own select list is replaced: everything from its first " from "
				// is kept, and the new conditions are added with " and " if it contains " where ",
				// or with " where " otherwise. Both searches are case-sensitive and need the
				// surrounding spaces.
				j = sql.indexOf(" where ");

				if (j != -1) {
					j = sql.indexOf(" from ");

					sqlBuf.insert(0, "select ").append(sql.substring(j))
									.append(" and ").append(condition);
				} else {
					j = sql.indexOf(" from ");

					sqlBuf.insert(0, "select ").append(sql.substring(j))
									.append(" where ").append(condition);
				}
			}

			
			// When the table has no system fields nothing is queried and "" is returned.
			if (sqlBuf.length() > 0) {
				ps = conn.prepareStatement(sqlBuf.toString());
				// Placeholders appear in the same order as the conditions, one each, so parameter
				// k+1 takes condition k.
				for (int k = 0; k < conditions.length; k++) {
					ps.setString(k + 1, conditions[k]);
				}
				rs = ps.executeQuery();
				if (rs.next()) {
					ResultSetMetaData rsd = rs.getMetaData();

					// Column 2y-1 holds the literal name and column 2y the value, so the example
					// above yields a string like emp.ID=5@@emp.ORG='A01'. Only the first row is
					// used, and no row gives "".
					for (int y = 1; y <= i; y++) {
						if (y > 1) {
							newQueryString.append("@@");
						}
						newQueryString.append(rs.getString(y * 2 - 1) + "="
								+ getValue(rsd, rs, y * 2));
					}

				}
			}

		} catch (Exception e) {
			e.printStackTrace();

		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);
			ConnectionManager.close(smt);
		}

		return newQueryString.toString();
	}// method

	/**
	 * 将结果集中指定字段的值转换为适合sql语句的字符串值
	 * 
	 */
	private String getValue(ResultSetMetaData rsd, ResultSet rs, int index)
			throws Exception {
		// Formats one column so it can be written back into a condition. Text types are
		// single-quoted, numeric types are printed as numbers, date types go through
		// StringTools.dateToString, and any other type gives "".
		int type = rsd.getColumnType(index);
		// 01 :CHAR
		// 12 :VARCHAR
		// 08 :DOUBLE
		// 02 :NUMERIC
		// 06 :FLOAT
		// 91 :DATE
		// 92 :TIME
		// 93 :TIMESTAMP
		switch (type) {
		case Types.CHAR:
		case Types.VARCHAR:
			return "'" + rs.getString(index) + "'";

		case Types.NUMERIC:
		case Types.INTEGER:
		case Types.DOUBLE:
		case Types.FLOAT:
			// The inner test covers all four numeric cases, so control never falls through to the
			// date case. INTEGER and NUMERIC go through getLong, and DOUBLE and FLOAT through
			// getDouble.
			if (type == Types.INTEGER || type == Types.NUMERIC) {
				return rs.getLong(index) + "";
			} else if (type == Types.DOUBLE || type == Types.FLOAT) {
				return rs.getDouble(index) + "";
			}

		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			// All three date types are read with getDate.
			return StringTools.dateToString(rs.getDate(index), false);

		default:
			return "";
		}
	}

	/**
	 * @Description:将列表字段的列表项表达式装入集合
	 */
	public Map getListFieldExpression(int list_Id) throws Exception{
		// Maps each list column id, as an Integer, to its expression text for one list. A repeated
		// ListFieldId keeps the last row, and exceptions propagate.
		Map m = new HashMap();
		ResultSet rs = null;
		Statement smt = null;
		
		try {
		smt = conn.createStatement();
		String sql = "select ListFieldId, Expression from ListItemExpression_sys where list_Id ="
				+ list_Id;
		rs = smt.executeQuery(sql);
		while(rs.next()){
			m.put(new Integer(rs.getInt("ListFieldId")), rs.getString("Expression"));
		}
		
		} finally {
			ConnectionManager.close(smt);
		}
		return m;
	}//method
	
	/**
	 * @Description:生成HTMLUnit对象
	 */
	public abstract I_HtmlUnit getHtmlUnit(int id);
	
	/**
	 * Reads a CLOB column as text in whatever way the subclass's database needs;
	 * getFieldVerifyDefine uses it for Expression.
	 */
	protected abstract String getStringFromClobField(ResultSet rs, String columnName) throws Exception;

	/**
	 * @Description:生成字段效验规则
	 */
	public ArrayList getFieldVerifyDefine() throws Exception{
		// Loads every validation rule with no filter, in the order the database returns them.
		// Expression is read through getStringFromClobField rather than getString, and exceptions
		// propagate.
		ArrayList list = new ArrayList();
		String sql = "Select * from FieldVerifyDefine_sys";
		Statement smt = null;
		ResultSet rs = null;
		
		try {
		smt = conn.createStatement();
		rs = smt.executeQuery(sql);
		while(rs.next()){
			FieldVerify fvb = new FieldVerify();
			fvb.setId(rs.getInt("Id"));
			fvb.setRuleType(rs.getInt("RuleType"));
			fvb.setSystemRule(rs.getInt("IsSystemRule") == 1 ? true : false);
			fvb.setErrorAlertMsg(rs.getString("ErrorAlertMsg"));
			fvb.setApplyFieldType(rs.getInt("ApplyFieldType"));
			fvb.setExpression(StringTools
					.ifNull(this.getStringFromClobField(rs, "Expression")));
			fvb.setGrammar(StringTools.ifNull(rs.getString("Grammar")));
			
			list.add(fvb);
		}
		
		} finally {
			ConnectionManager.close(smt);
		}
		return list;
	}//method
	
	public UniqueFieldBean getUniqueFieldBean(int tempId,int fieldId) throws Exception{
		// fieldId is the TemplateFieldDefine_sys row Id, not a catalog column id; the join follows
		// it through Field_Id to the column and its table. Returns null when no row matches.
		UniqueFieldBean uField = null;
		String sql = "Select c.DbTableName,b.FieldName,b.FieldType from TemplateFieldDefine_sys a,usertablefield_sys b,usertabledefine_sys c where a.Temp_Id="+tempId+" and a.Id="+fieldId+" and a.Field_Id=b.Id and b.TableId=c.Id";
		// The statement is created before the try, so if creation fails the exception propagates
		// directly with nothing to close.
		Statement smt = conn.createStatement();
		try {
		ResultSet rs = smt.executeQuery(sql);
		if(rs.next()){
			uField = new UniqueFieldBean();
			uField.setTableName(rs.getString("DbTableName"));
			uField.setFieldName(rs.getString("FieldName"));
			uField.setFieldType(Tools.getFieldType(rs.getString("FieldType")));
			// TYPE_LONGCHAR is reported as TYPE_CHAR, so users of this bean see the plain
			// character type for both. The constants come from a supertype.
			if(uField.getFieldType()==TYPE_LONGCHAR){
				uField.setFieldType(TYPE_CHAR);
			}
		}
		} finally {
			ConnectionManager.close(smt);
		}
		
		return uField;
	}
	
	public static void main(String[] args) throws Exception {
	}

}
