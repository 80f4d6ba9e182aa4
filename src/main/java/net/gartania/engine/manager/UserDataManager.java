/*
 * Persists form data described by a template into database tables and reads it back as XML, maps,
 * string tables or paged list rows, leaving SQL dialect details to a subclass picked by database
 * type name. Saving reorders the tables so the relation master comes first, then sends each table
 * to the abstract add or update step according to its action type. The single-record readers share
 * one sequence: parse the select list of the data rule, call getDataType so that tableAlias holds
 * each column's type and code item, append the request conditions, run the query and convert the
 * first row column by column. All queries run on the connection field conn, and lookups through
 * ObjectCache use the configuration of the template field that getInsByTemplate sets.
 */
package net.gartania.engine.manager;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import net.gartania.engine.FieldDataTypeValue;
import net.gartania.engine.ListField;
import net.gartania.engine.ListFieldBean;
import net.gartania.engine.ListFieldPara;
import net.gartania.engine.ListLinkObject;
import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectBean;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ListResult;
import net.gartania.engine.Pagination;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.gartania.engine.TemplateField;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.Formation;
import net.gartania.engine.common.I_ListItem;
import net.gartania.engine.common.I_TemplatePara;
import net.gartania.engine.control.unit.UnfixedField;
import net.gartania.engine.eo.UniqueFieldBean;
import net.gartania.engine.node.context.QueryListContext;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.common.exception.TemplateInitException;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * Subclasses supply dialect SQL, row insertion and update, clob access and code-table lookups.
 * This base class holds the shared parsing, binding and value-conversion logic.
 */
public abstract class UserDataManager extends A_DbManager {

	/**
	 * Passed to Formation.getString as its second argument whenever a formatted text, clob or blob
	 * column is rendered for a list.
	 */
	private static final String DOT = "...";

	// 字段别名对应的类型与代码项，由getDataType填充
	private Hashtable tableAlias = new Hashtable();

	/**
	 * Set by getInsByTemplate. Its temp config selects which ObjectCache instance resolves table
	 * and code-table names.
	 */
	protected Template template = null;

	/**
	 * Picks the subclass from the template's "dbconfig" variable. When that variable or its
	 * configuration is absent, the default database type is used. In both cases the template is
	 * stored on the new instance.
	 */
	public static UserDataManager getInsByTemplate(Template template) {
		UserDataManager um = null;
		String confFile = null;

		if (null != template) {
			confFile = template.getVariable("dbconfig");
		}
		if (null != confFile) {
			Configuration conf = ConnectionManager.getInstance()
					.getConfiguration(confFile);
			if (null != conf) {
				um = UserDataManager.getInstance(conf.getDb_Type());
				um.template = template;
				return um;
			}
		}

		// 通过默认的配置文件获取
		um = UserDataManager.getInstance(null);
		um.template = template;
		return um;
	}

	/**
	 * 采用默认的数据库实现子类
	 * 
	 * @return UserDataManager
	 */
	public static UserDataManager getInstance() {
		return getInstance(null);
	}

	/**
	 * 根据指定的数据库类型返回对应的实现子类
	 * 
	 * @param db_Type
	 *            java.lang.String
	 * @return UserDataManager
	 */
	public static UserDataManager getInstance(String db_Type) {
		// Loads the subclass reflectively as
		// net.gartania.engine.manager.<db_Type>.UserDataManager, so db_Type "abc" loads
		// net.gartania.engine.manager.abc.UserDataManager. A null type falls back to
		// DEFAULT_DATABASE. Any load or instantiation failure is printed, and null is returned.
		UserDataManager udm = null;
		String pkName = db_Type;
		try {
			if (pkName == null) {
				pkName = DEFAULT_DATABASE;
			}
			udm = (UserDataManager) Class.forName(
					"net.gartania.engine.manager." + pkName
							+ ".UserDataManager").newInstance();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return udm;
	}

	/**
	 * Writes every table in order and returns the same array, which may have been reordered.
	 * sysFields collects the system fields of tables whose data was not filled, so callers can
	 * read generated keys. On failure the identifier values reserved for the last added table are
	 * reset, and the exception is rethrown.
	 */
	public TableObject[] saveUserData(TableObject[] tables, Template template,
			java.util.Vector sysFields) throws Exception {
		String theTableName = null;
		TableObject tempTable = null;
		String[][] relation = null;

		if (null != template) {
			relation = template.getTableRelation();
		}
		// In edit mode, when the first table is being added, the table whose alias prefixes
		// relation[0][0] is swapped to position 0 so it is inserted before its dependants. For
		// example, with relation[0][0] "m.id" and aliases d, m, the tables become m, d.
		if (null != template && tables.length > 1
				&& template.getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_EDIT
				&& tables[0].getActionType() == I_TemplateConstant.ACTION_TYPE_ADD) {

			if (null != relation) {

				TableObject tabObj = null;
				if (null != relation
						&& !relation[0][0].startsWith(tables[0].getAlias() + ".")) {
					tabObj = tables[0];
				}

				if (null != tabObj) {
					for (int x = 1; x < tables.length; x++) {
						if (null != relation
								&& relation[0][0]
										.startsWith(tables[x].getAlias() + ".")) {
							tables[0] = tables[x];
							tables[x] = tabObj;
							break;
						}
					}
				}
			}

		}

		try {

			for (int i = 0; i < tables.length; i++) {
				tempTable = null;
				theTableName = tables[i].getBusinessName() + "("
						+ tables[i].getTableName() + ")";
				// The operation SQL must be built before getState and getOperationSQL are read,
				// because the branches below depend on it.
				tables[i].initTableSQL();
				if (tables[i].getActionType() == I_TemplateConstant.ACTION_TYPE_ADD) {
					if (tables[i].getState() == TableObject.UNDO) { // 数据未被填充,不进行任何操作.不过要提取系统变量
						if (tables[i].sysLength() > 0) {
							storeSysFields(tables[i], sysFields);
						}
					} else {
						// Only tables after the first receive key values copied from the related
						// tables, which are already inserted at that point. This is why the
						// reordering above matters.
						if (template != null && i > 0
								&& template.getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_EDIT) {// 密封模式,将主表的数据给从表相应字段赋值
							setValueFromRelation(relation, tables[i], tables);
						}
						// Remembered so that the catch block knows whose reserved identifiers to
						// release if this insert fails.
						tempTable = tables[i];
						addUserData(conn, tables[i], sysFields);
					}
				} else if (tables[i].getActionType() == I_TemplateConstant.ACTION_TYPE_UPDATE) {
					if (tables[i].getState() == TableObject.UNDO) {
						if (tables[i].sysLength() > 0) {
							storeSysFields(tables[i], sysFields);
						}
					} else {
						updateUserData(conn, tables[i], sysFields);
					}
				} else if (tables[i].getActionType() == I_TemplateConstant.ACTION_TYPE_DELETE) {
					// A lone delete table with no data does nothing. A lone table with an empty
					// operation SQL is refused. With several tables the delete goes straight to
					// updateUserData, which also runs delete statements.
					if (tables.length == 1) {
						if (tables[i].getState() == TableObject.UNDO) {
							continue;// 不执行.数据不做任何改变。
						}
						if (tables[i].getOperationSQL().trim().equals("")) {
							throw new Exception(tables[i].getBusinessName()
									+ "不能执行删除操作!");
						}
					}
					updateUserData(conn, tables[i], sysFields);
				}

			}

			return tables;

		} catch (Exception ex) {
			// Resetting MaxIdValue to 0 under the field's lock releases the identifier taken by
			// addUserData, so the next insert computes a fresh one.
			if (tempTable != null) { // 出现错误时，回收可能已经占用的标识值
				for (int m = 0; m < tempTable.sysLength(); m++) {
					TableField _field = tempTable.getSysField(m)
							.getReferField();
					if (_field != null && _field.getMaxIdValue() > 0) {
						synchronized (_field) {
							_field.setMaxIdValue(0);
						}
					}
				}
			}
			if (!theTableName.equals("")) {
				System.out.println("当前操作表为[模板ID,"
						+ (null == template ? null : template.getTemp_Id()) + "]："
						+ theTableName + "," + ex.getMessage());
			}
			throw ex;
		}

	}

	/**
	 * Debug helper that prints each system field name and value of a table to standard output.
	 */
	private void testShowSystemValue(TableObject table) {
		for (int k = 0; k < table.sysLength(); k++) {
			System.out.println("[" + table.getBusinessName() + "]"
					+ table.getSysField(k).getFieldName() + "="
					+ table.getSysField(k).getFieldValue());
		}
	}

	/**
	 * Each relation pair is two "alias.field" names. If either side belongs to this table, the
	 * other side names the source. For example, pair {"m.id","d.mid"} with table d copies m.id
	 * into d.mid. Empty source values and unresolved names are skipped.
	 */
	private void setValueFromRelation(String[][] relation, TableObject table,
			TableObject[] tables) throws Exception {
		if (relation == null) {
			return;
		}

		int pos = -1;
		for (int j = 0; j < relation.length; j++) {
			String selfField = null;
			String relaField = null;
			TableObject tagetTable = null;
			TableField targetField = null;
			TableField sourceField = null;

			// Both orientations of a pair are accepted, so the relation can list the master or the
			// detail field first.
			if (relation[j][1].startsWith(table.getAlias() + ".")) {
				selfField = relation[j][1];
				relaField = relation[j][0]; // 保存对应字段值
			} else if (relation[j][0].startsWith(table.getAlias() + ".")) {
				selfField = relation[j][0];
				relaField = relation[j][1];
			}
			if (selfField != null) { // 通过别名定位自己的字段
				pos = selfField.indexOf(".");

				targetField = table.getFieldByName(selfField.substring(pos + 1));
				pos = relaField.indexOf(".");
				if (pos != -1) {
					tagetTable = getTableByAlias(tables,
							relaField.substring(0, pos));
					if (tagetTable != null) {
						sourceField = tagetTable.getFieldByName(relaField
								.substring(pos + 1)); // 对应数据表的对应字段
					}
					// 当对应字段值为空时，不处理
					if (sourceField != null && targetField != null
							&& !sourceField.isEmptyValue()) {
						targetField.setFieldValue(sourceField.getFieldValue());
					}
				}
			}
		}
	}

	/**
	 * Linear search by exact alias. Returns null when tables is null or no alias matches.
	 */
	private TableObject getTableByAlias(TableObject[] tables, String alias) {
		if (tables != null) {
			for (int i = 0; i < tables.length; i++) {
				if (alias.equals(tables[i].getAlias())) {
					return tables[i];
				}
			}
		}
		return null;
	}

	/**
	 * Also used by saveUserData for delete actions, so implementations must run whatever operation
	 * SQL the table prepared.
	 */
	abstract protected void updateUserData(Connection conn,
			TableObject theTable, java.util.Vector sysFields) throws Exception;

	/**
	 * Appends every system field of the table to sysFields. A null list is allowed and simply
	 * collects nothing.
	 */
	private void storeSysFields(TableObject theTable, java.util.Vector sysFields) {
		TableField theField;
		for (int k = 0; k < theTable.sysLength(); k++) {
			theField = theTable.getSysField(k);

			if (sysFields != null) {
				sysFields.add(theField); // 存储用户数据
			}

		}

	}

	/**
	 * Inserts one table's row. saveUserData passes the shared sysFields list so generated system
	 * values can be reported back.
	 */
	abstract protected void addUserData(Connection conn, TableObject theTable,
			java.util.Vector sysFields) throws Exception;

	/**
	 * True only for fields whose value this class can generate: check string "addone" on an
	 * integer field, or "guid" on a char field, ignoring case and surrounding spaces. These are
	 * the two rules generateValueByRule supports.
	 */
	protected boolean checkNull(TableField theField) {
		boolean type = false;
		String addMothod = theField.getCheckString().trim().toLowerCase();
		if (addMothod.equals("addone")
				&& theField.getFieldType() == TYPE_INT) { // 数值字段
			type = true;
		}
		if (addMothod.equals("guid")
				&& theField.getFieldType() == TYPE_CHAR) { // guid字段
			type = true;
		}
		return type;
	}

	/**
	 * Runs each table's delete SQL with its system fields bound as parameters. Null tables, tables
	 * without system fields and tables with nothing to do are skipped. Bound fields are appended
	 * to sysFields. If no table executes a delete, an exception is thrown.
	 */
	public void deleteUserData(TableObject[] tables, java.util.Vector sysFields)
			throws Exception {
		int tableDoneNum = 0;
		TableField theField = null;
		java.sql.PreparedStatement ps;
		Hashtable tempTable = new Hashtable();

		for (int i = 0; i < tables.length; i++) {
			if (tables[i] == null) {
				continue;
			}
			if (tables[i].sysLength() == 0) {
				continue;
			}
			if (tables[i].sysLength() == 0) {
				throw new Exception("模板定义中[" + tables[i].getBusinessName()
						+ "]的系统字段为空！");
			}

			// Forces the delete action before initTableSQL so that getOperationSQL returns a
			// delete statement.
			tables[i].setActionType(I_TemplateConstant.ACTION_TYPE_DELETE);
			tables[i].initTableSQL();
			if (tables[i].getState() == TableObject.UNDO) { // 没有操作，不做任何事情
				continue;
			}

			ps = conn.prepareStatement(tables[i].getOperationSQL());
			try {

			for (int k = 0; k < tables[i].sysLength(); k++) {
				theField = tables[i].getSysField(k);
				if (tempTable.contains(theField.getFieldName())) {
					continue;
				}
				// A using index of 0 means the field has no placeholder in the statement, so there
				// is nothing to bind.
				if (theField.getUsingIndex() == 0
						|| theField.getUsingIndex() == 0) {
					continue;
				}
				tempTable.put(theField.getFieldName(), " ");
				// Empty values are left unbound and are not reported in sysFields.
				if (theField.getFieldValue().trim().equals("")) {
					continue;
				}

				if (theField.getFieldType() == TYPE_INT
						|| theField.getFieldType() == TYPE_FLOAT) { // 数值字段
					if (theField.getFieldType() == TYPE_INT) {
						ps.setInt(theField.getUsingIndex(),
								theField.toNumber());
					} else if (theField.getFieldType() == TYPE_FLOAT) {
						ps.setDouble(theField.getUsingIndex(),
								theField.toFloat());
					}
				} else { // 其它字段
					ps.setString(theField.getUsingIndex(),
							theField.getFieldValue());
				}
				sysFields.add(theField); // 存储用户数据

			}

			// The statement is closed in finally even when binding or execution fails.
			// tableDoneNum only counts tables whose delete completed.
			ps.execute();
			} finally {
			ConnectionManager.close(ps);
			}

			tableDoneNum++;

		}

		if (tableDoneNum == 0) {
			throw new Exception("系统错误，没有进行任何删除操作！");
		}

	}

	/**
	 * COUNT columns show the total row count. Column i stores total under "$count_i" in the list
	 * context, so column 2 gets "$count_2".
	 */
	protected void doFieldCount(ListObjectPara paraObject, long total) {
		ListObject listObject = paraObject.getListObject();
		QueryListContext context = paraObject.getContext();
		for (int i = 0; i < listObject.length(); i++) {
			if (listObject.get(i).getStatMethod() == ListField.STATISTIC_METHOD_COUNT) { // 需要统计
				context.put("$count_" + i, new Long(total));
			}
		}
	}

	/**
	 * Recovers the select-list expression behind a column alias so it can be summed. Example:
	 * alias "a.price" becomes "a_price". In "select a.id as a_id, a.price*2 as a_price from t a",
	 * the text after the preceding comma up to " as" is " a.price*2", returned as "a.price*2".
	 * Returns null when the alias or " as" is not found.
	 */
	protected String findStaticFieldName(String fieldAlias, String sql) {
		fieldAlias = fieldAlias.replace('.', '_');
		int pos = sql.indexOf(fieldAlias + ",");
		if (pos == -1) {
			pos = sql.indexOf(fieldAlias + " ");
		}
		if (pos == -1) {
			return null;
		}

		// The expression starts after the previous comma. When there is none, it starts just after
		// a preceding " from ", which is 6 characters long.
		int pos1 = sql.lastIndexOf(",", pos);
		if (pos1 == -1) {
			pos1 = sql.toLowerCase().lastIndexOf(" from ", pos);
			if (pos1 == -1) {
				return null;
			} else {
				pos1 += 6;
			}
		} else {
			pos1++;
		}

		pos = sql.toLowerCase().indexOf(" as", pos1);
		if (pos == -1) {
			return null;
		}

		return sql.substring(pos1, pos).trim();

	}

	/**
	 * Handles statistics when the count SQL contains " union ", which doFieldStatistic cannot wrap
	 * with its own union.
	 */
	abstract protected void doUnionFieldStatistic(ListObjectPara paraObject,
			String sql) throws Exception;

	/*
	 * 如果查询列表中有字段需要统计,那么此处将进行相应的处理
	 */
	protected void doFieldStatistic(ListObjectPara paraObject, String baseSql)
			throws Exception {
		// Each SUM column becomes one branch of a union that returns index, type code and sum.
		// Every branch reuses the FROM and WHERE part of the count SQL, so all sums cover the same
		// rows as the list.
		String tSql = (null == paraObject.getCountSql()) ? baseSql : paraObject
				.getCountSql();

		// 含有UNION查询时要特殊处理
		if (tSql.indexOf(" union ") != -1) {
			doUnionFieldStatistic(paraObject, tSql);
			return;
		}

		// The suffix is taken from the first " from ", so the statement must have a lowercase "
		// from " surrounded by spaces.
		String suffixSql = tSql.substring(tSql.indexOf(" from "));
		StringBuffer sqlBuf = new StringBuffer();
		StringBuffer tempSql = null;
		ListObject listObject = paraObject.getListObject();
		Statement smt = null;
		ResultSet rs = null;
		String fnName;

		boolean isIncFloat = false;
		for (int i = 0; i < listObject.length(); i++) {
			if (listObject.get(i).getStatMethod() == ListField.STATISTIC_METHOD_SUM) { // 需要统计
				fnName = findStaticFieldName(listObject.get(i).getFieldAlias(),
						baseSql);
				// The first float column is moved to the front of the union so the first branch
				// carries a decimal sum. Example: SUM columns 0 (int) and 2 (float) produce
				// "select 2 ... union select 0 ...". If no branch exists yet, the normal append
				// already puts it first.
				if (!isIncFloat
						&& listObject.get(i).getFieldType() == TYPE_FLOAT) {
					isIncFloat = true;
					if (sqlBuf.length() > 0) { // 浮点数要放在前面,将已经生成的SQL移后处理
						if (tempSql == null) {
							tempSql = new StringBuffer();
						} else {
							tempSql.delete(0, tempSql.length());
						}
						tempSql.append("select ").append(i).append(" as idx,")
								.append(listObject.get(i).getFieldType())
								.append(" as tp,sum(").append(fnName).append(
										") as value ").append(suffixSql)
								.append(" union ");
						sqlBuf.insert(0, tempSql);
						continue;
					}

				}

				if (sqlBuf.length() > 0) {
					sqlBuf.append(" union ");
				}
				sqlBuf
						.append("select ")
						.append(i)
						.append(" as idx,")
						.append(listObject.get(i).getFieldType())
						.append(" as tp, sum(")
						.append(fnName)
						.append(") as value ")
						.append(suffixSql);
			}
		}

		if (paraObject.isPrintSql()) {
			System.out.println("模板[ID:" + paraObject.getTemp_Id()
					+ "]部件统计执行的SQL为:" + sqlBuf.toString());
		}
		try {
		smt = conn.createStatement();
		rs = smt.executeQuery(sqlBuf.toString());
		QueryListContext context = paraObject.getContext();
		int type;
		// Results go into the list context under "$count_<idx>": a Long for integer sums and a
		// BigDecimal for float sums. Rows with other type codes are ignored.
		while (rs.next()) {
			type = rs.getInt("tp");
			if (type == TYPE_INT) {
				context.put("$count_" + rs.getInt("idx"), new Long(rs
						.getInt("value")));
			} else if (type == TYPE_FLOAT) {
				context.put("$count_" + rs.getInt("idx"), rs
						.getBigDecimal("value"));
			}
		}
		} finally {
		ConnectionManager.close(rs);
		ConnectionManager.close(smt);
		}
	}

	/**
	 * 进行查询,取得返回结果
	 * 
	 * @param paraObject
	 *            查询列表参数对象
	 */
	public abstract ListResult makeQuery(ListObjectPara paraObject)
			throws Exception;

	/**
	 * 分页查询
	 */
	public abstract ResultSet makeQuery(Pagination page) throws Exception;

	/**
	 * 返回Xml格式的查询结果
	 * 
	 * @param tempPara
	 *            自定义查询对象
	 * @return String 返回xml格式
	 */
	public String makeXmlResult(String deptcode, I_TemplatePara tempPara)
			throws Exception {

		// Builds XML from the first row of the template's data rule, one element per select-list
		// column. Invalid input, or any error while running the query, is returned as an <Error>
		// document rather than thrown. getDataType and the condition checks run before the try and
		// can still throw.
		StringBuffer xmlResultBuffer = new StringBuffer();
		Hashtable fieldCodeItem = new Hashtable(); // Code型的字段列表,key为字段别名,内容为数组,0为别名,1为代码名称,2为当前值
		Statement statement = null;
		ResultSet rs = null;
		TemplateField tField = null;

		if (tempPara == null) {
			return "<Error>模板对象不可为空</Error>";
		}

		if (tempPara.getDataRetrRule() == null
				|| tempPara.getDataRetrRule().equals("")) {
			return "<Error>该模板未定义和生成数据提取规则</Error>";
		}

		if (tempPara.getDataRetrRule().trim().indexOf("select ") == -1
				|| tempPara.getDataRetrRule().trim().indexOf(" from ") == -1) {
			return "<Error>subItem.getDataRetrRule()中的SQL语句不符合规范"
					+ "<Sql>" + formatXMLString(tempPara.getDataRetrRule())
					+ "</Sql></Error>";
		}

		String sqlOriginal = tempPara.getDataRetrRule().trim();
		String strSqlAdd = "";
		String sql = sqlOriginal;
		// Keeps only the text before the first space of each select item, so "a.name as a_name"
		// becomes "a.name". The items stay in select order, and index i maps to result column i+1.
		String xmlResult = sql.substring(sql.indexOf("select ") + 7,
				sql.indexOf(" from ")).trim();
		String[] strArray = xmlResult.split(",");

		for (int i = 0; i < strArray.length; i++) {
			if (strArray[i].trim().indexOf(" ") != -1) {
				strArray[i] = strArray[i].trim().substring(0,
						strArray[i].trim().indexOf(" "));
			}
		}

		// Fills tableAlias, which the type and code-item lookups below read. It must run before
		// the query loop.
		getDataType(conn, strArray, tableAlias);

		strSqlAdd = getQueryStringCondition(tempPara);

		// Request conditions are joined with " and " when the rule already has " where ",
		// otherwise a new " where " clause is started.
		if (sqlOriginal.indexOf(" where ") != -1 && !strSqlAdd.equals("")) {
			sql += " and " + strSqlAdd;
		} else if (!strSqlAdd.equals("")) {
			sql += " where " + strSqlAdd;
		}

		try {

			statement = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			rs = statement.executeQuery(sql);

			int tempIntValue = 0;
			double tempDoubleValue = 0;

			if (rs.next()) {
				for (int i = 0; i < strArray.length; i++) {
					// Result keys use the underscore form of the alias, so "a.name" becomes
					// "a_name", matching the keys getDataType stored in lowercase.
					String tableField = strArray[i].replace('.', '_').trim();
					String fieldType = getTableFieldType(tableField)
							.toLowerCase();
					String tableFieldTag = tableField;
					String codeItem = "";
					String theCodeValue = "";
					String[] strParameter = new String[3];
					boolean isCodeItem = false;
					tField = tempPara.getTemplate().getFieldByName(tableField);

					if (fieldType == null) {
						continue; // 未知的字段
					}
					// Columns with a code item get the tag suffix "_code" and keep their raw value
					// for the later description lookup. Hidden controls are left untranslated.
					if ((codeItem = getTableFieldCodeItem(tableField)).equals(
							"") == false
							&& (tField == null || !tField.getFormCtrlType()
									.equalsIgnoreCase("hidden"))) { // hidden类型的字段不进行自动的翻译
						tableFieldTag += "_code";
						isCodeItem = true;
					}

					xmlResultBuffer.append("<" + tableFieldTag + ">");

					// Type names are matched by substring, so "longdate" must be tested before
					// "date", which it contains. A type with no matching substring produces an
					// empty element.
					if (fieldType.indexOf("char") != -1) { // 字符和Clob类型
						boolean isClob = isClob(fieldType);
						// 对于Clob,不支持取代码值
						if (isCodeItem && !isClob) {
							xmlResultBuffer.append(StringTools
									.ifNull(rs.getString(i + 1)));
							if (isCodeItem) {
								theCodeValue = StringTools.ifNull(rs
										.getString(i + 1));
							}
						} else if (isClob) {
							xmlResultBuffer.append(formatXMLString(getClobValue(
									rs, i + 1)));
						} else {
							xmlResultBuffer.append(formatXMLString(StringTools
									.ifNull(rs.getString(i + 1))));
						}

					} else if (fieldType.indexOf("int") != -1) { // 如果是整数
						tempIntValue = rs.getInt(i + 1);
						if (rs.wasNull()) {
							xmlResultBuffer.append(""); // 空值直接处理
						} else {
							xmlResultBuffer.append(tempIntValue); // 只能这样处理，不能为""
							if (isCodeItem) {
								theCodeValue = Integer.toString(tempIntValue);
							}
						}

					} else if (fieldType.indexOf("longdate") != -1) { // 包含日期精确到秒时

						// For date code items only the code value is kept, so the element body
						// stays empty.
						if (isCodeItem) {
							theCodeValue = StringTools.dateToString(rs, i + 1);
						} else if (tField != null
								&& tField.geDataFormat() != null) {
							xmlResultBuffer.append(StringTools.getDateByFormat(
									rs.getTimestamp(i + 1), tField
											.geDataFormat()));
						} else {
							xmlResultBuffer.append(StringTools.dateToString(rs,
									i + 1));
						}

					} else if (fieldType.indexOf("date") != -1) { // 日期
						if (isCodeItem) {
							theCodeValue = StringTools.dateToString(rs
									.getDate(i + 1), false);
						} else if (tField != null
								&& tField.geDataFormat() != null) {
							xmlResultBuffer.append(StringTools.getDateByFormat(
									rs.getDate(i + 1), tField.geDataFormat()));
						} else {
							xmlResultBuffer.append(StringTools.dateToString(rs
									.getDate(i + 1), false));
						}

					} else if (fieldType.indexOf("float") != -1) {// 如果是浮点数
						tempDoubleValue = rs.getDouble(i + 1);
						if (rs.wasNull()) {
							xmlResultBuffer.append(""); // 空值直接处理
						} else if (isCodeItem) {
							theCodeValue = Double.toString(tempDoubleValue);
						} else if (tField != null
								&& tField.getFolatPrecision() > 0) {
							xmlResultBuffer
									.append(StringTools.getFormatFloatValue(
											String.valueOf(tempDoubleValue),
											tField.getFolatPrecision(), false));
						} else {
							xmlResultBuffer.append(tempDoubleValue);
						}
					} else if (fieldType.indexOf("blob") != -1) {// 如果是长数据字段
						String blobValue = Tools.readFromBlob(rs
								.getBlob(i + 1));
						if (rs.wasNull()) {
							xmlResultBuffer.append(""); // 空值直接处理
						} else {
							xmlResultBuffer.append(blobValue);
						}
					}
					xmlResultBuffer.append("</" + tableFieldTag + ">"); // 结尾标记

					// A code item is queued only once per field, and only when its name has a dot
					// after the first character, such as "m.sex". Names without that form get no
					// description.
					if (isCodeItem) {
						if (!fieldCodeItem.containsKey(tableField)) {
							strParameter[0] = tableField;
							strParameter[1] = codeItem;
							strParameter[2] = theCodeValue; // 当前值
							if (codeItem.indexOf(".") > 0) {
								fieldCodeItem.put(tableField, strParameter);
							}
						}

					}
				} // end for

				// 添加码表答案，为可提供下拉列表的字段添加对应的说明
				if (fieldCodeItem.size() > 0) {
					// The subclass appends description elements for the queued codes, filtered by
					// deptcode.
					xmlResultBuffer.append(getCodeXMLValues(conn,
							fieldCodeItem, deptcode));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return "<Error><Alert>在makeXmlResult()方法中SQL执行有误</Alert>"
					+ "<SourceError>" + formatXMLString(StringTools.ifNull(ex.getMessage()))
					+ "</SourceError><Sql>" + sql + "</Sql>" + "</Error>";
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(statement);
		}
		return xmlResultBuffer.toString();
	}

	/**
	 * 取得map形式的查询结果
	 * 
	 * @param tempPara
	 *            自定义查询对象
	 * @return Map<String,FieldDataTypeValue>
	 */
	public HashMap getResult(I_TemplatePara tempPara) throws Exception {

		// Same parsing and query as makeXmlResult, but returns typed FieldDataTypeValue entries
		// keyed by the underscore alias. Code columns are keyed with "_code", and their
		// descriptions are added under the key returned by the code SQL. Any failure in the query
		// part is printed and rethrown as TemplateInitException.
		HashMap result = new HashMap();// 结果
		Hashtable fieldCodeItem = new Hashtable(); // Code型的字段列表,key为字段别名,内容为数组,0为别名,1为代码名称,2为当前值
		Statement statement = null;
		ResultSet rs = null;

		if (tempPara == null) {
			throw new Exception("模板对象为空");
		}

		if (tempPara.getDataRetrRule() == null
				|| tempPara.getDataRetrRule().equals("")) {
			throw new Exception("该模板未定义和生成数据提取规则");
		}

		if (tempPara.getDataRetrRule().trim().indexOf("select ") == -1
				|| tempPara.getDataRetrRule().trim().indexOf(" from ") == -1) {
			System.out.println("模板[" + tempPara.getTemplate().getTemp_Id()
					+ "]SQL语句不符合规范：" + tempPara.getDataRetrRule());
			throw new TemplateInitException("SQL语句不符合规范");
		}

		String sqlOriginal = tempPara.getDataRetrRule().trim();
		String strSqlAdd = "";
		String sql = sqlOriginal;
		String xmlResult = sql.substring(sql.indexOf("select ") + 7,
				sql.indexOf(" from ")).trim();
		String[] strArray = xmlResult.split(",");

		for (int i = 0; i < strArray.length; i++) {
			if (strArray[i].trim().indexOf(" ") != -1) {
				strArray[i] = strArray[i].trim().substring(0,
						strArray[i].trim().indexOf(" "));
			}
		}

		getDataType(conn, strArray, tableAlias);

		strSqlAdd = getQueryStringCondition(tempPara);

		if (sqlOriginal.indexOf(" where ") != -1 && !strSqlAdd.equals("")) {
			sql += " and " + strSqlAdd;
		} else if (!strSqlAdd.equals("")) {
			sql += " where " + strSqlAdd;
		}

		try {
			// 判断是否打印执行的sql语句
			if (tempPara.isPrintSql()) {
				System.out.println("模板[ID:" + tempPara.getTemplate().getTemp_Id()
						+ "]执行的SQL为:" + sql);
			}

			statement = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
			rs = statement.executeQuery(sql);

			int tempIntValue = 0;

			if (rs.next()) {
				for (int i = 0; i < strArray.length; i++) {
					String tableField = strArray[i].replace('.', '_').trim();
					String fieldType = getTableFieldType(tableField)
							.toLowerCase();
					String codeItem = "";
					String theCodeValue = "";
					String[] strParameter = new String[3];
					boolean isCodeItem = false;

					FieldDataTypeValue dtv = new FieldDataTypeValue();
					if (fieldType == null) {
						continue; // 未知的字段
					}
					if ((codeItem = getTableFieldCodeItem(tableField)).equals("") == false) {
						isCodeItem = true;
					}

					if (fieldType.indexOf("char") != -1) { // 字符和Clob类型
						boolean isClob = isClob(fieldType);
						if (isCodeItem && !isClob) {
							if (isCodeItem) {
								theCodeValue = StringTools.ifNull(rs
										.getString(i + 1));
								dtv.setDataType(TYPE_CHAR);
								dtv.setValue(theCodeValue);
								result.put(tableField + "_code", dtv);
							} else {
								dtv.setDataType(TYPE_CHAR);
								dtv.setValue(rs.getString(i + 1));
								result.put(tableField, dtv);
							}
						} else if (isClob) {
							dtv.setDataType(TYPE_CHAR);
							if (rs.getClob(i + 1) == null) {
								dtv.setValue(null);
							} else {
								dtv.setValue(getClobValue(rs, i + 1));
							}
							result.put(tableField, dtv);
						} else {
							dtv.setDataType(TYPE_CHAR);
							dtv.setValue(rs.getString(i + 1));
							result.put(tableField, dtv);
						}

					} else if (fieldType.indexOf("int") != -1) { // 如果是整数
						// getInt returns 0 for SQL NULL. For plain integers, wasNull leaves the
						// value unset in that case. Code items always store the integer, including
						// 0.
						tempIntValue = rs.getInt(i + 1);
						if (isCodeItem) {
							theCodeValue = Integer.toString(tempIntValue);
							dtv.setDataType(TYPE_INT);
							dtv.setValue(new Integer(tempIntValue));
							result.put(tableField + "_code", dtv);
						} else {
							dtv.setDataType(TYPE_INT);
							if (!rs.wasNull()) {
								dtv.setValue(new Integer(tempIntValue));
							}
							result.put(tableField, dtv);
						}

					} else if (fieldType.indexOf("longdate") != -1) { // 包含日期精确到秒时
						if (isCodeItem) {
							theCodeValue = StringTools.dateToString(rs, i + 1);
							dtv.setDataType(TYPE_LONG_DATETIME);
							dtv.setValue(rs.getTimestamp(i + 1));
							result.put(tableField + "_code", dtv);
						} else {
							dtv.setDataType(TYPE_LONG_DATETIME);
							result.put(tableField, dtv);
							try {
								dtv.setValue(rs.getTimestamp(i + 1));
							} catch (Exception e) {
							}
						}

					} else if (fieldType.indexOf("date") != -1) { // 日期
						if (isCodeItem) {
							theCodeValue = StringTools.dateToString(rs.getDate(i + 1), false);
							dtv.setDataType(TYPE_DATETIME);
							dtv.setValue(rs.getDate(i + 1));
							result.put(tableField + "_code", dtv);
						} else {
							dtv.setDataType(TYPE_DATETIME);
							result.put(tableField, dtv);
							try {
								dtv.setValue(rs.getDate(i + 1));
							} catch (Exception e) {
							}
						}
					} else if (fieldType.indexOf("float") != -1) { // 如果是浮点数
						// Floats are kept as BigDecimal to avoid double rounding. A NULL column
						// stores a null value.
						java.math.BigDecimal _value = rs.getBigDecimal(i + 1);
						if (isCodeItem) {
							dtv.setDataType(TYPE_FLOAT);
							dtv.setValue(_value);
							result.put(tableField + "_code", dtv);
						} else {
							dtv.setDataType(TYPE_FLOAT);
							dtv.setValue(_value);
							result.put(tableField, dtv);
						}
					} else if (fieldType.indexOf("blob") != -1) {// 如果是长数据字段
						// 保存为字符串形式
						String blobValue = Tools.readFromBlob(rs
								.getBlob(i + 1));
						dtv.setDataType(TYPE_CHAR);
						dtv.setValue(blobValue);
						result.put(tableField, dtv);
					}

					if (isCodeItem) {
						if (!fieldCodeItem.containsKey(tableField)) {
							strParameter[0] = tableField;
							strParameter[1] = codeItem;
							strParameter[2] = theCodeValue; // 当前值
							if (codeItem.indexOf(".") > 0) {
								fieldCodeItem.put(tableField, strParameter);
							}
						}
					}
				} // end for

				// 添加码表答案，为可提供下拉列表的字段添加对应的说明
				if (fieldCodeItem.size() > 0) {
					setCodeMapValues(conn, fieldCodeItem, result);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("表单错误：模板[" + tempPara.getTemplate().getTemp_Id()
					+ "]返回结果出错的SQL为--" + sql);
			throw new TemplateInitException("返回结果出错!");
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(statement);
		}
		return result;
	}

	/**
	 * Returns the SQL that yields one row per code with columns "fieldAlias" and "itemname". An
	 * empty string means there is nothing to look up.
	 */
	abstract protected String getCodeXMLValuesSql(Connection conn,
			Hashtable fieldCodeItem, String deptcode) throws Exception;

	/**
	 * Puts each code description into result as a char value under the trimmed fieldAlias column.
	 * An empty deptcode is passed, so no department filter is requested.
	 */
	protected void setCodeMapValues(Connection conn, Hashtable fieldCodeItem,
			HashMap result) throws Exception {

		String sql = getCodeXMLValuesSql(conn, fieldCodeItem, "");

		if (sql.length() > 0) {
			Statement statement = conn.createStatement();
			ResultSet rs = statement.executeQuery(sql);

			while (rs.next()) {
				FieldDataTypeValue dtv = new FieldDataTypeValue();
				dtv.setDataType(TYPE_CHAR);
				dtv.setValue(rs.getString("itemname"));
				result.put(rs.getString("fieldAlias").trim(), dtv);
			}
			ConnectionManager.close(rs);
			ConnectionManager.close(statement);
		}
	}

	/**
	 * 返回码表项说明的XML内容
	 * 
	 * @param conn
	 * @param fieldCodeItem
	 * @param deptcode
	 * @return String
	 */
	abstract protected String getCodeXMLValues(Connection conn,
			Hashtable fieldCodeItem, String deptcode) throws Exception;

	// 取得查询条件
	private String getQueryStringCondition(I_TemplatePara tempPara)
			throws Exception {

		// The query string and limit condition are joined with "@@" and split back into pieces.
		// Each piece passes checkKeyword in lowercase and is kept only if it contains both "=" and
		// ".". Example: "a.id=5@@x@@a.d='01'" becomes "a.id=5 and a.d='01'". With a non-blank
		// query string and a null limit, the trailing "null" piece is dropped because it has no
		// "=".
		String queryString = null;
		String[] arrQueryString;
		if (StringTools.isBlankStr(tempPara.getQueryString())) {
			queryString = tempPara.getLimitCondition();
		} else {
			queryString = tempPara.getQueryString() + "@@"
					+ tempPara.getLimitCondition();
		}
		StringBuffer theCondition = new StringBuffer("");
		if (queryString == null || queryString.trim().equals("")) {
			return "";
		}
		arrQueryString = queryString.split("@@");
		for (int i = 0; i < arrQueryString.length; i++) {
			net.gartania.engine.common.Tools.checkKeyword(arrQueryString[i]
					.toLowerCase());
			if (arrQueryString[i].indexOf("=") >= 0
					&& arrQueryString[i].indexOf(".") >= 0) { // 有时可能会误将获得空的表单值
				if (theCondition.length() > 0) {
					theCondition.append(" and ");
				}
				theCondition.append(arrQueryString[i]);
			}
		}
		return theCondition.toString();
	}

	// 取得所有的数据类型
	public abstract void getDataType(Connection conn, String[] strArray,
			Hashtable tableAlias) throws Exception;

	// 取的字段类型
	private String getTableFieldType(String strArrayField) {
		// tableAlias holds String[]{type, codeItem} keyed by the lowercase underscore alias. A
		// missing entry or null type yields "".
		String[] fieldType = null;
		fieldType = (String[]) tableAlias.get(strArrayField
				.toLowerCase());
		return (fieldType == null || fieldType[0] == null) ? "" : fieldType[0]
				.trim();
	}

	// 取的字段代码项
	private String getTableFieldCodeItem(String strArrayField) {
		// Reads slot 1 of the same entry. "" means the column has no code table.
		String[] codeItem = null;

		codeItem = (String[]) tableAlias.get(strArrayField
				.toLowerCase());
		return (codeItem == null || codeItem[1] == null) ? "" : codeItem[1]
				.trim();
	}

	/**
	 * 通过规则生成字段值
	 * 
	 * @param conn
	 * @param theTable
	 *            处理的数据表
	 * @param theField
	 *            要处理的字段
	 * @return String
	 * @throws Exception
	 */
	protected static String generateValueByRule(Connection conn,
			TableObject theTable, TableField theField) throws Exception {
		// "addone" first regenerates the table SQL, because getNextNumber takes the table's
		// current statement to find the next number. "guid" needs no table state. Any other rule
		// throws. The rule is lowercased but not trimmed.
		String retValue = "";
		String addRule = theField.getCheckString().toLowerCase();
		AddRuleManager arm = AddRuleManager.getInstance();
		if (addRule.equals("addone")) { // 数值递加
			theTable.generateSql();
			retValue = arm.getNextNumber(conn, theField, theTable
					.getSqlStatement());
		} else if (addRule.equals("guid")) { // guid产生字段
			retValue = arm.getNextGUID();
		} else {
			throw new Exception("不支持的数值产生规则");
		}

		return retValue;
	}

	// 规范日期时间
	private String formatFullDate(String strDate) {

		// Pads a date string to full "yyyy-MM-dd HH:mm:ss" shape and turns slashes into dashes. No
		// space gets " 00:00:00", a space but no colon gets ":00:00", and a single colon gets
		// ":00". Blank input gives null.
		if (strDate == null || strDate.trim().equals("")) {
			return null;
		}

		String strNewDate = null;
		int pos = -1;

		if (strDate.indexOf(" ") == -1) {
			strNewDate = strDate + " 00:00:00";
		} else if ((pos = strDate.indexOf(":")) == -1) {
			strNewDate = strDate + ":00:00";
		} else if (strDate.indexOf(":", pos + 1) == -1) {
			strNewDate = strDate + ":00";
		} else {
			strNewDate = strDate;
		}

		strNewDate = strNewDate.replaceAll("/", "-");

		return strNewDate;
	}

	/**
	 * Parses and reformats, so single-digit fields come back zero-padded. SimpleDateFormat is
	 * lenient by default, so out-of-range parts roll over instead of failing. Unparseable text
	 * throws with the original input in the message.
	 */
	protected String formatTheDatetoString(String strDate) throws Exception {

		DateFormat df;
		String strNewDate = formatFullDate(strDate);
		if (strNewDate == null) {
			return null;
		}

		try {
			df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			java.util.Date myDate = df.parse(strNewDate);
			return df.format(myDate);
		} catch (ParseException ex) {
			throw new Exception("时间格式错误(" + strDate + ")！");
		}
	}

	/**
	 * The returned java.sql.Date keeps the full millisecond value, including any time part of the
	 * input.
	 */
	protected java.sql.Date formatTheStringtoDate(String strDate)
			throws Exception {

		DateFormat df;

		String strNewDate = formatFullDate(strDate);
		if (strNewDate == null) {
			return null;
		}

		strNewDate = strNewDate.replaceAll("/", "-");

		try {
			df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			java.util.Date myDate = df.parse(strNewDate);
			return new java.sql.Date(myDate.getTime());
		} catch (ParseException ex) {
			throw new Exception("时间格式错误(" + strDate + ")！");
		}
	}

	/**
	 * Same parsing as formatTheDatetoString, returned as a Timestamp with second precision.
	 */
	protected Timestamp formatTheStringtoTimestamp(String strDate)
			throws Exception {

		DateFormat df;
		String strNewDate = formatFullDate(strDate);
		if (strNewDate == null) {
			return null;
		}

		try {
			df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			java.util.Date myDate = df.parse(strNewDate);
			return new Timestamp(myDate.getTime());
		} catch (ParseException ex) {
			throw new Exception("时间格式错误（" + strDate + "）！");
		}
	}

	/**
	 * 返回Hashtable形式的查询结果
	 * 
	 * @param tempPara
	 *            自定义查询对象
	 * @param deptcode
	 * @return Hashtable
	 */
	public java.util.Hashtable makeQueryInitValue(I_TemplatePara tempPara,
			String deptcode) throws Exception {

		// Returns the first row of the data rule as strings keyed by the original select token,
		// e.g. "a.name" rather than "a_name". Without a query string or rule it returns an empty
		// table. Any query error is printed and also yields an empty table.
		java.util.Hashtable result = new java.util.Hashtable();// 结果
		Statement smt = null;
		ResultSet rs = null;

		if (tempPara.getQueryString() == null
				|| tempPara.getQueryString().equals("")) {
			return result;
		}

		if (tempPara.getDataRetrRule() == null
				|| tempPara.getDataRetrRule().trim().equals("")) {
			return result;
		}

		if (tempPara.getDataRetrRule().trim().indexOf("select ") == -1
				|| tempPara.getDataRetrRule().trim().indexOf(" from ") == -1) {
			throw new Exception("SQL语句不符合规范，可能是手动修改，请重新系统生成模板");
		}

		String sqlOriginal = tempPara.getDataRetrRule().trim();

		String strSqlAdd = "";
		String sql = sqlOriginal;

		String xmlResult = sql.substring(sql.indexOf("select ") + 7,
				sql.indexOf(" from ")).trim();
		String[] strArray = xmlResult.split(",");

		for (int i = 0; i < strArray.length; i++) {
			if (strArray[i].trim().indexOf(" ") != -1) {
				strArray[i] = strArray[i].trim().substring(0,
						strArray[i].trim().indexOf(" "));
			}
		}

		// 取字段的类型
		getDataType(conn, strArray, tableAlias);

		strSqlAdd = getQueryStringCondition(tempPara);

		// Unlike the other readers, this one checks for "where" without surrounding spaces.
		if (sqlOriginal.indexOf("where") != -1 && !strSqlAdd.equals("")) {
			sql += " and " + strSqlAdd;
		} else if (!strSqlAdd.equals("")) {
			sql += " where " + strSqlAdd;
		}

		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			int tempIntValue = 0;
			double tempDoubleValue = 0;

			if (rs.next()) {
				for (int i = 0; i < strArray.length; i++) {
					String tableField = strArray[i].replace('.', '_').trim();
					String fieldType = getTableFieldType(tableField)
							.toLowerCase();
					if (fieldType == null) {
						continue; // 未知的字段
					}
					if (fieldType.indexOf("char") != -1) { // 字符和Clob类型
						result.put(strArray[i], StringTools.ifNull(rs
								.getString(i + 1)));
					} else if (fieldType.indexOf("int") != -1
							&& fieldType.indexOf(",") == -1) { // 如果是整数
						tempIntValue = rs.getInt(i + 1);
						if (rs.wasNull()) {
							result.put(strArray[i], ""); // 空值直接处理
						} else {
							result.put(strArray[i], "" + tempIntValue);
						}

					} else if (fieldType.indexOf("longdate") != -1) { // 包含日期精确到秒时

						result.put(strArray[i], StringTools
								.dateToString(rs, i + 1));

					} else if (fieldType.indexOf("date") != -1) { // 日期

						result.put(strArray[i], StringTools.dateToString(rs
								.getDate(i + 1), false));

					} else if (fieldType.indexOf("float") != -1
							&& fieldType.indexOf(",") != -1) {// 如果是长浮点数
						tempDoubleValue = rs.getDouble(i + 1);
						if (rs.wasNull()) {
							result.put(strArray[i], ""); // 空值直接处理
						} else {
							result.put(strArray[i], "" + tempDoubleValue);
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			result = new java.util.Hashtable();
		} finally {
			ConnectionManager.close(smt);
		}
		return result;

	}

	// 格式化字符串
	protected String formatXMLString(String str1) {
		// Blank strings are returned unchanged. Strings over 150 characters are wrapped in CDATA
		// without escaping. Shorter ones are escaped through StringTools.toXmlString.
		String theFormatString = str1;
		if (str1.trim().equals("")) {
		} else if (str1.length() > 150) {
			theFormatString = "<![CDATA[" + str1 + "]]>";
		} else {
			theFormatString = StringTools.toXmlString(theFormatString);
		}
		return theFormatString;
	}

	/**
	 * 取的列表项值
	 * 
	 * @param rs
	 *            当前的结果集
	 * @param theItem
	 *            当前查询的结果列
	 * @return String 返回取得的代码值
	 */
	protected String getColCodeValue(ResultSet rs, I_ListItem theItem,
			ListFieldPara fieldPara) throws Exception {
		// Reads the code column named by fieldPara, not the display column, by the item's declared
		// type. Other types give "". Numeric reads turn SQL NULL into "0" or "0.0".
		String colValue = null;

		switch (theItem.getFieldType()) {
		case TYPE_INT:
			colValue = String.valueOf(rs.getInt(fieldPara.getDbFieldCodeName()));
			break;
		case TYPE_CHAR:
			colValue = rs.getString(fieldPara.getDbFieldCodeName());
			break;
		case TYPE_FLOAT:
			colValue = String.valueOf(rs.getDouble(fieldPara
					.getDbFieldCodeName()));
			break;
		default:
			colValue = "";
			break;
		}
		return colValue;
	}

	/**
	 * 取的列表项值
	 * 
	 * @param rs
	 *            当前的结果集
	 * @param theItem
	 *            当前查询的结果列
	 * @return String 返回取得的值
	 */
	protected String getColValue(ResultSet rs, I_ListItem theItem,
			ListFieldPara fieldPara) throws Exception {
		// Formats one list cell from the item's using column. Code items are always read as text,
		// because the description replaces the code.
		String colValue = "";
		int fieldType = theItem.getFieldType();
		if (theItem.isCodeItem()) {
			fieldType = TYPE_CHAR; // 代码项一定返回的是字符型
		}
		switch (fieldType) {
		case TYPE_INT:
			// getInt yields 0 for SQL NULL, so NULL and zero both show as "" unless the item asks
			// to show zero values.
			int _value = rs.getInt(theItem.getUsingField());
			if ((String.valueOf(_value).equals(""))
					|| (_value == 0 && !theItem.showZeroValue())) {
				colValue = "";
			} else {
				colValue = String.valueOf(_value);
			}
			break;
		case TYPE_CHAR:
			colValue = rs.getString(theItem.getUsingField());

			// With formatting on, text containing "<" is first converted from HTML to plain text
			// and then passed through the field's Formation.
			if (null != colValue && null != fieldPara && fieldPara.isFormat()) {
				if (colValue.indexOf("<") != -1) {
					colValue = StringTools.htmlToText(colValue);
				}

				Formation _f = fieldPara.getFormation();
				colValue = _f.getString(colValue, DOT);
			}
			break;
		case TYPE_LONG_DATETIME:
			// Date read or format errors are swallowed, leaving the cell "".
			try {
				if (null != fieldPara && fieldPara.isFormat()) { // 是否需要格式化
					Formation _f = fieldPara.getFormation();
					colValue = _f.getDate(rs.getTimestamp(theItem
							.getUsingField()));
				} else {
					colValue = StringTools.dateToString(rs, theItem
							.getUsingField());
				}
			} catch (Exception ex) {
			}
			break;
		case TYPE_DATETIME:
			try {
				if (null != fieldPara && fieldPara.isFormat()) { // 是否需要格式化
					Formation _f = fieldPara.getFormation();
					colValue = _f.getDate(rs.getDate(theItem.getUsingField()));
				} else {
					colValue = StringTools.dateToString(rs.getDate(theItem
							.getUsingField()), false);
				}
			} catch (Exception ex) {

			}
			break;
		case TYPE_FLOAT:
			BigDecimal value = rs.getBigDecimal(theItem.getUsingField());
			// A null decimal, or zero when zero values are hidden, shows as "". Otherwise the
			// BigDecimal's own string form is used.
			if (value == null
					|| (value.doubleValue() == 0 && !theItem.showZeroValue())) {
				colValue = "";
			} else {
				colValue = String.valueOf(value);
			}
			break;
		case TYPE_CLOB:
			colValue = getClobValue(rs, theItem.getUsingField());

			if (null != colValue && null != fieldPara && fieldPara.isFormat()) {
				if (colValue.indexOf("<") != -1) {
					colValue = StringTools.htmlToText(colValue);
				}
				Formation _f = fieldPara.getFormation();
				colValue = _f.getString(colValue, DOT);
			}
			break;
		case TYPE_BLOB:
			// 处理大长文本字段
			if (null != fieldPara && fieldPara.isIgnoreLobField()) {// 如果是忽略大字段，则默认只要内容不为空，则返回标记1
				java.sql.Blob lob = rs.getBlob(theItem.getUsingField());
				colValue = (lob == null || lob.length() == 0) ? "" : "1";
			} else {
				colValue = Tools.readFromBlob(rs.getBlob(theItem
						.getUsingField()));
				if (null != fieldPara && fieldPara.isFormat()) {
					Formation _f = fieldPara.getFormation();
					colValue = _f.getString(colValue, DOT);
				}
			}
			break;

		default:
			// Unknown field types are reported with the list and template ids, and the cell stays
			// "".
			System.out.println("系统定义错误：查询列表[ID："
					+ fieldPara.getListField().getListObject().getId()
					+ ",引用模板ID:"
					+ fieldPara.getListField().getListObject().getTemp_Id()
					+ "]的字段[别名:" + fieldPara.getListField().getFieldAlias()
					+ "]对应的数据库字段定义类型错误");
			break;
		}

		return colValue;
	}

	/**
	 * 返回二进制文件情况
	 * 
	 * @param conn
	 * @param aTemplate
	 * @param tempPara
	 *            自定义查询对象
	 * @return String[][]
	 */
	public String[][] getBinaryContentState(Connection conn,
			Template aTemplate, I_TemplatePara tempPara) {
		// Builds a one-row query for the template's file fields, returning {form control name,
		// value} per included field. Values from the rule's own columns get a "$" prefix. Null is
		// returned when the rule, the conditions or the file fields are missing.
		String queryString = null;
		if (StringTools.isBlankStr(tempPara.getQueryString())) {
			queryString = tempPara.getLimitCondition();
		} else {
			queryString = tempPara.getQueryString() + "@@"
					+ tempPara.getLimitCondition();
		}

		String[] arrCondition = null;
		String sql = tempPara.getDataRetrRule();

		if (null == sql || sql.equals("")) {
			return null;
		}

		StringBuffer sqlBuf = new StringBuffer(); // 存储sql语句
		TemplateField field = null;
		int pos = 0;
		int fieldCount = 0;
		Statement smt = null;
		ResultSet rs = null;
		String[][] values = null; // 结果
		String temp = null;
		String alias = null;

		if (null == queryString || queryString.trim().length() == 0) {
			return null;
		}

		for (int x = 0; x < aTemplate.fileLength(); x++) {
			field = aTemplate.getFileField(x);
			// Fields used only in edit mode are skipped for add requests. The same filter is
			// repeated in the read loop so column positions stay aligned.
			if (tempPara.getEditType() == I_TemplateConstant.ACTION_TYPE_ADD
					&& field.getUseMethod() == I_TemplateConstant.USE_METHOD_EDIT) {
				continue; // 不需要取值的字段
			}
			String _fAlias = " " + field.getFieldAlias().replace('.', '_');

			// A field whose underscore alias appears in the rule is selected as "t_<control>".
			// Otherwise its "_ext" column is selected as "b_<control>". The two-character prefix
			// is stripped again when reading.
			if (sql.indexOf(_fAlias + " ") != -1
					|| sql.indexOf(_fAlias + ",") != -1) { // 导出的字段
				_fAlias = "t_" + field.getFormCtrlName();
				if (sqlBuf.length() > 0) {
					sqlBuf.append(",");
				}
				sqlBuf.append(field.getFieldAlias() + " as " + _fAlias);
			} else {
				_fAlias = "b_" + field.getFormCtrlName(); // 为了兼容查询中的扩展字段
				if (sqlBuf.length() > 0) {
					sqlBuf.append(",");
				}
				sqlBuf.append(field.getFieldAlias() + "_ext as `" + _fAlias
						+ "`");
			}
			fieldCount++;

			if (alias == null) {
				alias = field.getFieldAlias().substring(0,
						field.getFieldAlias().indexOf("."));
			}
		}

		if (sqlBuf.length() > 0) {
			sqlBuf.insert(0, "select ");

			// The table-name fallback uses the template stored on this instance, not aTemplate, to
			// pick the ObjectCache. The table alias comes from the first included field.
			String tempConfig = ((null == template) ? null : template
					.getTempConfig());

			if ((pos = sql.toLowerCase().indexOf(" from ")) != -1) { // 存在数据提取规则
				sqlBuf.append(sql.substring(pos));
			} else {
				sqlBuf.append(" from "
						+ ObjectCache.getInstance(tempConfig, null)
								.getTableNameByAlias(alias) + " " + alias); // 自动生成
			}

			arrCondition = queryString.split("@@");

			// The first condition opens with " where ", or " and " if the statement already has a
			// where clause. The rest are joined with " and ".
			for (int x = 0; x < arrCondition.length; x++) {
				if (x == 0) {
					if (sqlBuf.indexOf(" where ") != -1) {
						sqlBuf.append(" and ");
					} else {
						sqlBuf.append(" where ");
					}
				}
				if (x > 0) {
					sqlBuf.append(" and ");
				}
				sqlBuf.append(arrCondition[x]);
			}

			Connection _conn = conn;
			try {
				// A null connection argument means one is borrowed for this call and closed in
				// finally. A caller's connection is left open.
				if (conn == null) {
					_conn = getConnection(aTemplate);
				}

				smt = _conn.createStatement();

				rs = smt.executeQuery(sqlBuf.toString());

				if (rs.next()) {
					// Entries for empty values or label mismatches stay null. Callers must allow
					// null rows inside the array, and values is null when no row matches.
					values = new String[fieldCount][2];
					ResultSetMetaData rsmd = rs.getMetaData();
					int col = -1;
					for (int x = 0; x < aTemplate.fileLength(); x++) {
						field = aTemplate.getFileField(x);
						if (tempPara.getEditType() == I_TemplateConstant.ACTION_TYPE_ADD
								&& field.getUseMethod() == I_TemplateConstant.USE_METHOD_EDIT) {
							continue; // 不需要取值的字段
						}
						col++;

						String fieldName1 = rsmd.getColumnLabel(col + 1)
								.toLowerCase();
						String fieldName = fieldName1.substring(2);
						if ((temp = StringTools.ifNull(rs.getString(col + 1)))
								.trim().equals("")
								|| fieldName.equalsIgnoreCase(field
										.getFormCtrlName()) == false) {
							continue; // 空值
						} else {
							values[col][0] = field.getFormCtrlName();

							values[col][1] = temp;
							if (fieldName1.startsWith("t_")) {
								values[col][1] = "$" + values[col][1];
							}
						}
					}
				}
			} catch (Exception ex) {
				System.out.println("模版[ID，" + aTemplate.getTemp_Id()
						+ "]返回File字段错误：" + sqlBuf.toString());
				ex.printStackTrace();
			} finally {
				ConnectionManager.close(rs);
				ConnectionManager.close(smt);
				if (conn == null) { // 说明正常从连接池中取得的Connection，不是模版中的。
					ConnectionManager.close(_conn);
				}
			}

		} else {
			return null;
		}
		return values;
	}

	/**
	 * 根据sql语句取得返回结果,second参数为查询条件
	 * 
	 * @param sql
	 * @param queryString
	 */
	public HashMap getSelValues(String sql, String queryString) {
		// Appends queryString, with "@@" turned into " and ", to sql as a where or and clause.
		// Returns the first row keyed by lowercase column label. A blank query string returns an
		// empty map, and errors are logged and yield whatever was collected.
		HashMap values = new HashMap();
		String finalSql = null;
		Statement smt = null;
		ResultSet rs = null;
		ResultSetMetaData rsd = null;
		if (StringTools.isBlankStr(queryString)) {
			return values;
		}
		if (sql.indexOf(" where ") != -1) {
			finalSql = sql + " and " + queryString.replaceAll("@@", " and ");
		} else {
			finalSql = sql + " where " + queryString.replaceAll("@@", " and ");
		}
		try {

			smt = conn.createStatement();

			rs = smt.executeQuery(finalSql);

			if (rs.next()) {
				rsd = rs.getMetaData();
				for (int i = 1; i <= rsd.getColumnCount(); i++) {
					values.put(rsd.getColumnLabel(i).toLowerCase(), getValue(
							i, rs, rsd));
				}
			}
		} catch (Exception ex) {
			if (Configuration.getInstance().isDebug()) {
				ex.printStackTrace();
			} else {
				System.out.println("getSelValues执行出错的SQL为:" + finalSql + ","
						+ ex.getMessage());
			}
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return values;
	}

	private String getValue(int index, ResultSet rs, ResultSetMetaData rsd)
			throws Exception {
		// Converts a column to text by JDBC type. Date, time and timestamp columns break out of
		// the switch and are formatted as dates at the end. Unsupported types throw.
		int type = rsd.getColumnType(index);
		switch (type) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR: {
			return rs.getString(index);
		}
		case Types.NUMERIC:
		case Types.DOUBLE: {
			if (type == Types.NUMERIC) {
				// Whole NUMERIC values print without decimals and fractional ones as doubles.
				// 12.00 gives "12" because compareTo ignores scale, 12.50 gives "12.5", and NULL
				// gives "0".
				BigDecimal num = rs.getBigDecimal(index);
				if (num != null
						&& num.compareTo(new BigDecimal(num.toBigInteger())) != 0) {
					return num.doubleValue() + "";
				}
				return (num == null ? 0 : num.longValue()) + "";
			}
			if (type == Types.INTEGER || type == Types.NUMERIC) {
				return rs.getLong(index) + "";
			} else if (type == Types.DOUBLE || type == Types.FLOAT) {
				return rs.getDouble(index) + "";
			}
			break;
		}
		case Types.INTEGER: {
			return rs.getInt(index) + "";
		}

		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP: {
			break;
		}

		case Types.CLOB: {
			java.sql.Clob clob = rs.getClob(index);
			return clob == null ? null : Tools.readFromClob(clob);
		}

		default:
			throw new Exception("定义的列表字段在限制范围之外");
		}
		return StringTools.dateToString(rs.getDate(index), false);
	}

	// 删除多余数据
	public abstract int delDataByFieldAlias(String tableAlias, String fieldAlias);

	// 是否存在Clob字段
	abstract protected boolean isClob(String fieldType);

	// 取得Clob字段的内容
	abstract protected String getClobValue(ResultSet rs, int index);

	// 取得Clob字段的内容
	abstract protected String getClobValue(ResultSet rs, String fieldName);

	/**
	 * Returns one {form control name, field alias, list field id} triple per matching
	 * assisted-input row for the given id. Null strings become "", and errors are printed and
	 * yield the rows read so far.
	 */
	public ArrayList getQueryAssisInput(String id) {
		ResultSet rs = null;
		PreparedStatement smt = null;
		ArrayList list = new ArrayList();
		String sql = null;
		try {
			sql = "select a.FormCtrlName,b.FieldAlias,c.ListField_Id "
					+ "from templatefielddefine_sys a, ListItemDefine_sys b, QueryAssisInput_sys c "
					+ "where c.Id=?"
					+ " and a.Temp_Id=c.Temp_ID and a.Id=c.TemplateField_Id and b.List_Id=c.List_Id and b.ListFieldId =ListField_Id";
			smt = conn.prepareStatement(sql);
			smt.setString(1, id);
			rs = smt.executeQuery();
			while (rs.next()) {
				list.add(new String[] {
						StringTools.ifNull(rs.getString("FormCtrlName")),
						StringTools.ifNull(rs.getString("FieldAlias")),
						rs.getInt("ListField_Id") + "" });
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(smt);
		}

		return list;
	}

	protected void setQueryObjectValues(ResultSet rs, ListResult listResult,
			ListObjectPara paraObject) throws Exception {
		int i = 0;
		int j;
		// Reads at most page size plus extra result lines from the current cursor position. The
		// caller must position rs at the first row of the page.
		int pageSize = paraObject.getPageSize() + paraObject.getAddResultLine();
		ListObject listObject = paraObject.getListObject();

		while (rs.next() && i < pageSize) {
			ListObjectBean theListBean = new ListObjectBean(i++); // 唯一标识
			ListFieldBean theListFieldBean;
			for (j = 0; j < listObject.length(); j++) {

				theListFieldBean = ListFieldBean.getInstance(listObject.get(j),
						paraObject);

				// Unbound columns, with an id of 0 or less, show their alias text as a literal
				// value.
				if (listObject.get(j).getField_Id() <= 0) { // 字段未绑定
					theListFieldBean.setListFieldValue(listObject.get(j)
							.getFieldAlias());
				} else if (paraObject.get(j).isIncludeCodeValue()) {
					theListFieldBean.setListFieldValue(
							getColValue(rs, listObject.get(j), paraObject.get(j)),
							getColCodeValue(rs, listObject.get(j), paraObject.get(j)));
				} else {
					theListFieldBean.setListFieldValue(getColValue(rs,
							listObject.get(j), paraObject.get(j)));
				}

				if (listObject.get(j).length() > 0) { // 有连接地址
					ListLinkObject theLink;
					String[] _values = new String[listObject.get(j).length()];
					for (int k = 0; k < listObject.get(j).length(); k++) {
						theLink = listObject.get(j).get(k);
						// Link values come from the request when the alias starts with "form.",
						// are literal for other unbound links, and otherwise are read from the row
						// without formatting.
						if (theLink.getField_Id() <= 0) {
							if (theLink.getFieldAlias().startsWith("form.")) {
								if (paraObject.getContext() != null) {
									_values[k] = StringTools
										.getFormValue(paraObject.getContext()
												.getRequestObject(), theLink
												.getFieldAlias());
								}
							} else {
								_values[k] = theLink.getFieldAlias(); // 定制的值
							}
						} else {
							_values[k] = getColValue(rs, theLink, null);

						}
					}
					theListFieldBean.setLinkValue(_values);
				}

				theListBean.add(theListFieldBean);
			}
			listResult.add(theListBean);
		}

	}

	// 取的码表项
	public ArrayList getCodeItems(String alias) {
		return getCodeItems(alias, null);
	}

	/**
	 * Returns {Code, ItemName} pairs for a code alias "main.item", ordered by code and filtered by
	 * uid when one is given. An alias without a dot gives null. Missing code tables give an empty
	 * list, and query errors are printed.
	 */
	public ArrayList getCodeItems(String alias, String uid) {

		// element=0:Code,element=1:ItemName
		ArrayList codeItems = new ArrayList();
		int pos = alias.indexOf(".");
		String mAlias = null;
		String iAlias = null;
		StringBuffer sql = new StringBuffer();
		String tableName = null;
		String itemTableName = null;
		PreparedStatement smt = null;
		ResultSet rs = null;
		String tempConfig = ((null == template) ? null : template
				.getTempConfig());
		ObjectCache cache = ObjectCache.getInstance(tempConfig, null);

		if (pos == -1) {
			return null;
		}
		mAlias = alias.substring(0, pos);
		iAlias = alias.substring(pos + 1);

		// 取得码表项
		tableName = cache.getCodeMainTable(mAlias);

		itemTableName = cache.getCodeItemTable(mAlias);

		if (StringTools.isBlankStr(tableName)
				|| StringTools.isBlankStr(itemTableName)) {
			return codeItems;
		}
		sql.append(
				"select a.Code, a.ItemName from ").append(
				itemTableName).append(" a,")
				.append(tableName).append(
						" b where a.Id=b.Id").append(
						" and b.MainAlias=?").append(" and b.Alias=?");
		if (uid != null) {
			sql.append(" and a.Uid=?");
		}

		sql.append(" order by a.Code");
		try {
			smt = conn.prepareStatement(sql.toString());
			smt.setString(1, mAlias);
			smt.setString(2, iAlias);
			if (uid != null) {
				smt.setString(3, uid);
			}
			rs = smt.executeQuery();
			while (rs.next()) {
				codeItems.add(new String[] { rs.getString("Code"),
						rs.getString("ItemName") });
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(smt);
		}
		return codeItems;

	}

	// 下一个Id,最后一个参数为特殊sql
	public int getNextId(String fieldName, StringBuffer subfixSql)
			throws Exception {
		// Runs the subclass's next-id SQL and reads the column named fieldName from the first row.
		// Returns 0 when no row comes back.
		Statement smt = conn.createStatement();
		String sql = getNextIdSql(fieldName, subfixSql);
		ResultSet rs = smt.executeQuery(sql);
		int id = 0;
		if (rs.next()) {
			id = rs.getInt(fieldName);
		}
		ConnectionManager.close(smt);
		return id;
	}

	// 取的下一个标识Id的sql语句
	public abstract String getNextIdSql(String fieldName, StringBuffer subfixSql);

	/*
	 * 以下内容为处理从表无固定行数据的通用方法
	 */
	abstract public void postUnfixedTableData(UnfixedField[] system,
			UnfixedField userIn, UnfixedField[] _tempField) throws Exception;

	// 本行的值是否空
	protected boolean isUnfixLineAllEmpty(UnfixedField[] fields, int lines) {
		// A line counts as filled only if some visible, non-extension field has a value at that
		// line index.
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getFormControlType() != I_TemplateConstant.QUERY_CONTROL_TYPE_HIDDEN &&
					fields[i].isEmptyValue(lines) == false && !fields[i].isExtendField()) {
				return false;
			}
		}
		return true;
	}

	// 是否包含附件字段
	protected boolean isIncludeUnfixUpload(UnfixedField[] fields) {
		// True as soon as any field uses a file control.
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getFormControlType() == I_TemplateConstant.QUERY_CONTROL_TYPE_FILE) {
				return true;
			}
		}
		return false;
	}

	// 无固定行字段删除
	public void DeleteUnfixedTableUpdate(UnfixedField[] system, String fieldAlias) throws Exception {
		String tempConfig = ((null == template) ? null :
			template.getTempConfig());
		StringBuffer sql0 = new StringBuffer();
		ObjectCache cache = ObjectCache.getInstance(tempConfig, null);
		java.sql.PreparedStatement ps = null;
		String alias = null;
		String tableName = null;
		int pos = -1;

		pos = 	fieldAlias.indexOf(".");
		// 别名有错
		if (pos == -1) {
			throw new Exception("非法的字段别名[" + system[0].getFieldAlias() + "]");
		}

		alias = system[0].getFieldAlias().substring(0, pos);

		tableName = cache.getTableNameByAlias(alias);
		if (tableName == null) {
			throw new Exception("未定义表别名[" + alias + "]对应的数据库表");
		}

		sql0.append(" where ");

		// 取当前记录,通过系统字段查询
		if (system != null) {
			for (int i = 0; i < system.length; i++) {
				if (i > 0) {
					sql0.append(" and ");
				}
				sql0.append(system[i].getFieldName()).append("=?");
			}
		}

		sql0.insert(0, "Delete From " + tableName);
		ps = conn.prepareStatement(sql0.toString());

		// 系统字段赋值
		if (system != null) {
			for (int i = 0; i < system.length; i++) {
				setStatementValue(ps, system[i], i + 1, 0);
			}
		}
		ps.execute();
		ConnectionManager.close(ps);
	}

	// 为PreparedStatement对象赋值
	private void setStatementValue(java.sql.PreparedStatement ps,
			UnfixedField field, int fIndex, int lineIndex) throws Exception {
		// Empty values are bound as SQL NULL. Integers and floats are parsed from the line's text.
		// Field types other than int, char and float bind nothing.
		switch (field.getFieldType()) {
		case TYPE_INT:
			if (field.isEmptyValue(lineIndex)) {
				ps.setNull(fIndex, java.sql.Types.INTEGER);
			} else {
				ps.setInt(fIndex, Integer.parseInt(field.getValue(lineIndex)));
			}
			break;
		case TYPE_CHAR:
			if (field.isEmptyValue(lineIndex)) {
				ps.setNull(fIndex, java.sql.Types.CHAR);
			} else {
				ps.setString(fIndex, field.getValue(lineIndex));
			}
			break;
		case TYPE_FLOAT:
			if (field.isEmptyValue(lineIndex)) {
				ps.setNull(fIndex, java.sql.Types.CHAR);
			} else {
				ps.setDouble(fIndex, Double.valueOf(field.getValue(lineIndex)));
			}
			break;
		}
	}

	// 取的唯一性字段的独特记录的语句
	protected abstract String getUniqueRecordSql(UniqueFieldBean theBean);

	// 存在相同记录时返回提示信息,否则返回null
	public String returnUniqueRecord(UniqueFieldBean theBean, String fieldValue)
			throws Exception {
		// Binds only parameter 1 and treats the first column of the first row as a count. A
		// positive count returns the duplicate message, otherwise null. Non-numeric input for
		// numeric types throws before the query runs.
		PreparedStatement ps = conn
				.prepareStatement(getUniqueRecordSql(theBean));
		String message = null;
		try {

		switch (theBean.getFieldType()) {
		case TYPE_INT:
			if (!StringTools.isNumeric(fieldValue)) {
				throw new Exception("非法的整数类型数据");
			}
			ps.setInt(1, Integer.parseInt(fieldValue));
			break;
		case TYPE_CHAR:
		case TYPE_LONGCHAR:
			ps.setString(1, fieldValue);
			break;
		case TYPE_FLOAT:
			if (!StringTools.isNumeric(fieldValue)) {
				throw new Exception("非法的数值类型数据");
			}
			ps.setDouble(1, Double.parseDouble(fieldValue));
			break;
		default:
			throw new Exception("数据类型匹配错误");
		}
		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			if (rs.getInt(1) > 0) {
				message = "存在相同的数据记录";
			}
		}
		} finally {
		ConnectionManager.close(ps);
		}
		return message;

	}

	/**
	 * Turns a list query into its row-count form for pagination totals.
	 */
	protected abstract String parseToCountSql(String sql);

	// 存储电子签章数据
	public abstract void saveElecStampData(String elecStampIdValue,
			byte[] bytes, String contentType) throws Exception;

	public static void main(String[] args) throws Exception, IOException {
	}

}
