/*
 * Database-specific data manager that builds and runs SQL for several jobs: coded-value lookups
 * rendered as XML, inserts and updates of form tables, paged list queries with count and sum
 * statistics, deletes by key list, repeating-row table saves and stamp-file storage. Most methods
 * use the inherited connection conn and close their own statements and result sets, but
 * makeQuery(Pagination) returns its result set still open. List queries go through several steps
 * in order: statistics, a count built by parseToCountSql, ordering, a union rewrite in
 * parseUnionAndOrder, then skipping rows to reach the page. postUnfixedTableData prepares insert
 * and update statements lazily and passes each row to updateUnfixData or addUnfixData, which bind
 * parameters in the same column order that the SQL builders emit.
 */
package net.gartania.engine.manager.sqlserver;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.gartania.engine.ListField;
import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ListResult;
import net.gartania.engine.Pagination;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.control.unit.UnfixedField;
import net.gartania.engine.eo.UniqueFieldBean;
import net.gartania.engine.manager.IntegerSequence;
import net.gartania.engine.node.context.QueryListContext;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.util.GUID;
import net.sylaria.util.StringTools;

public class UserDataManager extends net.gartania.engine.manager.UserDataManager {

	/**
	 * getCodeXMLValuesSql appends this padding only to the literal alias of the first emitted
	 * union branch, so that literal is at least this wide. getCodeXMLValues trims it off again
	 * when it builds tag names.
	 */
	private static final String PADDING = "                      ";

	// 通过独立连接委托给默认实现
	@Override
	public void getDataType(Connection conn, String[] gridAlias, Hashtable resultTable) throws Exception {
		// Delegates to the singleton default manager on a fresh connection from ConnectionManager,
		// so the conn argument is not used. Failures are printed and swallowed, which leaves
		// resultTable as filled so far. The fresh connection is closed in finally in every case.
		net.gartania.engine.manager.UserDataManager um = net.gartania.engine.manager.UserDataManager.getInstance();
		Connection conn1 = null;
		try {
			conn1 = net.sylaria.common.ConnectionManager.getInstance().getConnection();
			um.setConnection(conn1);
			um.getDataType(conn1, gridAlias, resultTable);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			net.sylaria.common.ConnectionManager.close(conn1);
		}
	}

	/**
	 * Returns a union query yielding fieldAlias/itemname pairs, one branch per fixed field that
	 * has a code. It returns "" when fixedTables is empty or no entry matched, and an Error
	 * element when the register table has no rows. Each fixedTables value is an array of output
	 * alias, qualified field (alias.field) and code, copied into columns 2, 3 and 4.
	 */
	@Override
	protected String getCodeXMLValuesSql(Connection conn, Hashtable fixedTables, String deptCode) throws Exception {
		if (fixedTables.size() == 0)
			return "";
		// Column layout per fixed field: 0 main table, 1 item table, 2 output alias, 3 qualified
		// field, 4 code, 5 register alias, 6 department flag.
		String strSqlParams[][] = new String[fixedTables.size()][7];
		String arrTemp[] = null;
		StringBuffer finalSql = new StringBuffer("");
		String deptRelative = "";
		Hashtable allTables = new Hashtable();
		int i = 0;
		int num = 0;
		Enumeration enums = fixedTables.elements();
		while (enums.hasMoreElements()) {
			arrTemp = (String[]) enums.nextElement();
			strSqlParams[i][2] = arrTemp[0];
			strSqlParams[i][3] = arrTemp[1];
			strSqlParams[i][4] = arrTemp[2];
			i++;
		}

		String sql = "select tablename, itemtablename, alias,ISDEPTRELATIVE from ASSISINPUTREGISTER_SYS";
		Statement statement = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

		ResultSet rs = statement.executeQuery(sql);
		while (rs.next()) {
			// Each register row is stored as one comma-joined string keyed by alias, for example
			// "T,TI ,t,1". Below it is split with limit 4, so the trailing space after the item
			// table name stays with that name.
			allTables.put(rs.getString("alias"), rs.getString("tablename") + "," + rs.getString("itemtablename") + " ,"
					+ rs.getString("alias") + "," + rs.getInt("ISDEPTRELATIVE"));
		}

		net.sylaria.common.ConnectionManager.close(rs);
		net.sylaria.common.ConnectionManager.close(statement);
		if (allTables.size() == 0) {
			return "<Error>辅助输入中没有登记的数据库表</Error>";
		}

		for (int x = 0; x < strSqlParams.length; x++) {
			// Fields without a code produce no branch. Column 3 is expected to hold a dot, because
			// its part before the dot is the register lookup key.
			if (!StringTools.isBlankStr(strSqlParams[x][4])) {
				String twoTables = (String) allTables.get(strSqlParams[x][3].substring(0,
						strSqlParams[x][3].indexOf(".")));
				// Aliases absent from the register are skipped without any error.
				if (twoTables == null)
					continue;
				String strArrTemp[] = twoTables.split(",", 4);
				strSqlParams[x][0] = strArrTemp[0];
				strSqlParams[x][1] = strArrTemp[1];
				strSqlParams[x][5] = strArrTemp[2];
				strSqlParams[x][6] = strArrTemp[3];

				// Department filtering applies only when the register flag is "1" and deptCode is
				// non-blank. For example, deptCode "D01" adds " and b.deptcode = 'D01' ". deptCode
				// must be non-null because trim is called on it.
				if (strSqlParams[x][6].equals("1") && !deptCode.trim().equals(""))
					deptRelative = " and b.deptcode = '" + escapeLiteral(deptCode) + "' ";
				else
					deptRelative = "";

				if (finalSql.length() > 0)
					finalSql.append(" union ");

				// num counts emitted branches, not loop positions, so the padding lands on the
				// first branch actually written even if earlier entries were skipped.
				if (num == 0)
					strSqlParams[x][2] = strSqlParams[x][2] + PADDING;
				
				// Example branch for alias "A", field "t.f", code "3", register alias "t", tables
				// T and TI: select 'A' as fieldAlias ,b.itemname from T a ,TI b where a.id=b.id
				// and concat('t' , '.', a.alias) = 't.f' and b.code ='3'.
				finalSql.append("select '" + escapeLiteral(strSqlParams[x][2]) + "' as fieldAlias ,b.itemname from "
						+ strSqlParams[x][0] + " a ," + strSqlParams[x][1] + " b where a.id=b.id and concat('"
						+ escapeLiteral(strSqlParams[x][5]) + "' , '.', a.alias) = '"
						+ escapeLiteral(strSqlParams[x][3]) + "' and b.code ='"
						+ escapeLiteral(strSqlParams[x][4]) + "'" + deptRelative);
				num++;
			}
		}
		sql = finalSql.toString();
		return sql;
	}

	/**
	 * Doubles single quotes so a value can sit inside a SQL string literal, for example O'Brien
	 * becomes O''Brien. A null value is returned as null.
	 */
	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Runs the lookup SQL and emits one element per row. The tag is the trimmed fieldAlias and the
	 * content is itemname passed through formatXMLString. An empty SQL string yields "".
	 */
	@Override
	protected String getCodeXMLValues(Connection conn, Hashtable fixedTables, String deptCode) throws Exception {
		String sql = getCodeXMLValuesSql(conn, fixedTables, deptCode);
		StringBuffer xmlResult = new StringBuffer();
		if (sql.length() > 0) {
			Statement statement = conn.createStatement();
			ResultSet rs = statement.executeQuery(sql);
			while (rs.next()) {
				xmlResult.append("<" + rs.getString("fieldAlias").trim() + ">"
						+ formatXMLString(rs.getString("itemname")) + "</" + rs.getString("fieldAlias").trim() + ">");
			}
			net.sylaria.common.ConnectionManager.close(rs);
			net.sylaria.common.ConnectionManager.close(statement);
		}
		return xmlResult.toString();
	}

	/**
	 * Binds user fields at their getUsingIndex positions in the table's operation SQL, then binds
	 * system fields, then executes. A using index of 0 means the field is not a parameter. When a
	 * field name repeats, only its first occurrence is bound.
	 */
	@Override
	protected void updateUserData(Connection conn, TableObject theTable, Vector sysFields) throws Exception {
		PreparedStatement ps = conn.prepareStatement(theTable.getOperationSQL());
		try {
		Hashtable tempTable = new Hashtable();
		TableField theField = null;
		for (int k = 0; k < theTable.length(); k++) {
			theField = theTable.get(k);
			// tempTable only records names already bound; its values are placeholders.
			if (tempTable.containsKey(theField.getFieldName()) || theField.getUsingIndex() == 0)
				continue;
			tempTable.put(theField.getFieldName(), " ");
			switch (theField.getFieldType()) {
			case TYPE_INT: // integer
				if (theField.isEmptyValue())
					ps.setNull(theField.getUsingIndex(), java.sql.Types.INTEGER);
				else
					ps.setInt(theField.getUsingIndex(), theField.toNumber());
				break;
			case TYPE_BLOB: // binary
				// A blob is bound only when its status is 1; otherwise this loop gives its
				// placeholder no value.
				if (theField.getStatus() == 1) {
					if (theField.isEmptyValue())
						ps.setNull(theField.getUsingIndex(), java.sql.Types.BLOB);
					else
						ps.setBytes(theField.getUsingIndex(), theField.getByteValue());
				}
				break;
			case TYPE_FLOAT: // float
				if (theField.isEmptyValue())
					ps.setNull(theField.getUsingIndex(), java.sql.Types.FLOAT);
				else
					ps.setDouble(theField.getUsingIndex(), theField.toFloat());
				break;
			default:
				// Date fields are reformatted before the empty check, and the field keeps the
				// reformatted value afterwards.
				if (theField.isDate())
					theField.setFieldValue(formatTheDatetoString(theField.getFieldValue()));
				if (theField.isEmptyValue()) {
					if (theField.isDate())
						ps.setNull(theField.getUsingIndex(), java.sql.Types.DATE);
					else
						ps.setNull(theField.getUsingIndex(), java.sql.Types.VARCHAR);
				} else
					ps.setString(theField.getUsingIndex(), theField.getFieldValue());
				break;
			}
		}
		// Non-empty system fields are bound by type, with anything other than int or float bound
		// as a string. An empty system field must pass checkNull, otherwise the update aborts with
		// an exception naming the table, its alias and the field. Every system field is appended
		// to sysFields, when given, in table order.
		for (int k = 0; k < theTable.sysLength(); k++) {
			theField = theTable.getSysField(k);
			if (!theField.isEmptyValue()) {
				if (theField.getFieldType() != TYPE_INT
						&& theField.getFieldType() != TYPE_FLOAT) {
					ps.setString(theField.getUsingIndex(), theField.getFieldValue());
				} else if (theField.getFieldType() == TYPE_INT)
					ps.setInt(theField.getUsingIndex(), theField.toNumber());
				else if (theField.getFieldType() == TYPE_FLOAT)
					ps.setDouble(theField.getUsingIndex(), theField.toFloat());
			} else {
				if (!checkNull(theField))
					throw new Exception("表[" + theTable.getBusinessName() + ",别名" + theTable.getAlias() + "]的系统字段["
							+ theField.getCnFieldName() + "]未能赋值！");
			}
			if (sysFields != null)
				sysFields.add(theField);

		}
		ps.execute();
		} finally {
			// Closed in finally so the statement is released even when binding or execution
			// throws.
			net.sylaria.common.ConnectionManager.close(ps);
		}
	}

	/**
	 * Binds the same way as updateUserData, with one addition. An empty field with a non-blank
	 * check string first gets a value from generateValueByRule, which is done before the duplicate
	 * and zero-index skip, so the value is generated even for fields that are not bound.
	 */
	@Override
	protected void addUserData(Connection conn, TableObject theTable, Vector sysFields) throws Exception {
		TableField theField = null;
		Hashtable tempTable = new Hashtable();
		PreparedStatement ps = conn.prepareStatement(theTable.getOperationSQL());
		try {
		for (int k = 0; k < theTable.length(); k++) {
			theField = theTable.get(k);
			// getCheckString must be non-null here, since trim is called on it.
			if (theField.isEmptyValue() && !theField.getCheckString().trim().equals(""))
				theField.setFieldValue(generateValueByRule(conn, theTable, theField));

			if (tempTable.containsKey(theField.getFieldName()) || theField.getUsingIndex() == 0)
				continue;
			if (theField.getUsingIndex() == 0)
				continue;
			tempTable.put(theField.getFieldName(), " ");
			switch (theField.getFieldType()) {
			case TYPE_INT: // integer
				if (!theField.isEmptyValue())
					ps.setInt(theField.getUsingIndex(), theField.toNumber());
				else
					ps.setNull(theField.getUsingIndex(), java.sql.Types.INTEGER);
				break;
			case TYPE_BLOB: // binary
				if (theField.getStatus() == 1) {
					if (!theField.isEmptyValue())
						ps.setBytes(theField.getUsingIndex(), theField.getByteValue());
					else
						ps.setNull(theField.getUsingIndex(), java.sql.Types.BLOB);
				}
				break;
			case TYPE_FLOAT: // float
				if (!theField.isEmptyValue())
					ps.setDouble(theField.getUsingIndex(), theField.toFloat());
				else
					ps.setNull(theField.getUsingIndex(), java.sql.Types.FLOAT);
				break;
			default:
				if (theField.isDate())
					theField.setFieldValue(formatTheDatetoString(theField.getFieldValue()));
				if (theField.isEmptyValue()) {
					if (theField.isDate())
						ps.setNull(theField.getUsingIndex(), java.sql.Types.DATE);
					else
						ps.setNull(theField.getUsingIndex(), java.sql.Types.VARCHAR);
				} else
					ps.setString(theField.getUsingIndex(), theField.getFieldValue());
				break;
			}
		}
		for (int k = 0; k < theTable.sysLength(); k++) {
			theField = theTable.getSysField(k);
			// System fields get the same rule-based generation before the checkNull test.
			if (theField.isEmptyValue() && !theField.getCheckString().trim().equals(""))
				theField.setFieldValue(generateValueByRule(conn, theTable, theField));
			if (!theField.isEmptyValue()) {
				if (theField.getFieldType() != TYPE_INT
						&& theField.getFieldType() != TYPE_FLOAT) {
					ps.setString(theField.getUsingIndex(), theField.getFieldValue());
				} else if (theField.getFieldType() == TYPE_INT)
					ps.setInt(theField.getUsingIndex(), theField.toNumber());
				else if (theField.getFieldType() == TYPE_FLOAT)
					ps.setDouble(theField.getUsingIndex(), theField.toFloat());
			} else {
				// This message names the table but not its alias, unlike the one in
				// updateUserData.
				if (!checkNull(theField))
					throw new Exception("表[" + theTable.getBusinessName() + "]的系统字段[" + theField.getCnFieldName()
							+ "]未能赋值！");
			}
			if (sysFields != null)
				sysFields.add(theField);

		}
		ps.execute();
		} finally {
			net.sylaria.common.ConnectionManager.close(ps);
		}

	}

	/**
	 * Turns a list query into a count query, matching keywords case-insensitively. Without union
	 * or distinct, everything before the first " from " is replaced, for example "select a,b from
	 * t where x=1" becomes "select count(*) from t where x=1". With union or distinct, the whole
	 * query is wrapped as "select count(*) from (...) x".
	 */
	@Override
	protected String parseToCountSql(String sql) {
		StringBuffer sqlBuf = new StringBuffer();
		int pos = -1;
		boolean isNotIncUnion = (pos = sql.toLowerCase().indexOf(" union ")) == -1;
		boolean isDistinct = (pos = sql.toLowerCase().indexOf(" distinct ")) != -1;

		if (isNotIncUnion) {
			if (isDistinct)
				sqlBuf.append("select count(*) from (").append(sql).append(") x");
			else {
				sqlBuf.append(sql);
				sqlBuf.delete(0, sql.toLowerCase().indexOf(" from "));
				sqlBuf.insert(0, "select count(*)");
			}
		} else
			sqlBuf.append("select count(*) from (").append(sql).append(") x");
		return sqlBuf.toString();
	}

	// 执行查询
	@Override
	public ListResult makeQuery(ListObjectPara paraObject) throws Exception {
		// Runs in this order: optional sum statistics, an optional count (for page style or a
		// count statistic), ordering, the union rewrite, skipping rows to the page, then reading
		// rows with setQueryObjectValues. Both queries share smt, and per JDBC re-executing a
		// Statement closes its earlier result set.
		long t1 = System.currentTimeMillis();
		ListResult listResult = new ListResult();
		int totalRecords = 0;
		int totalPages = 0;
		int startPos = 0;
		String finalSql = null;
		StringBuffer sqlBuf = new StringBuffer(paraObject.getQuerySql());
		Statement smt = conn.createStatement();
		ResultSet rs = null;
		ListObject listObject = paraObject.getListObject();
		listResult.setTemp_Id(listObject.getTemp_Id());
		listResult.setCurrentPage(paraObject.getCurrentPage());
		listResult.setPageSize(listObject.getPageSize());
		try {
			// getStatMethod is a bit mask. The sum bit runs doFieldStatistic on the base SQL
			// before any order by is appended.
			if ((listObject.getStatMethod() & ListField.STATISTIC_METHOD_SUM) == ListField.STATISTIC_METHOD_SUM) { // 总合统计
				doFieldStatistic(paraObject, sqlBuf.toString());
				if (paraObject.isPrintSql()) {
					System.out.println("查询统计耗时:" + (System.currentTimeMillis() - t1) + "毫秒.");
				}
			}
			if (paraObject.getListStyle() == ListObject.LIST_STYLE_PAGE
					|| (listObject.getStatMethod() & ListField.STATISTIC_METHOD_COUNT) == ListField.STATISTIC_METHOD_COUNT) { // 分页或者计数统计
				long t4 = System.currentTimeMillis();
				String cSql = null;
				// A count SQL supplied by the caller takes precedence over the one derived by
				// parseToCountSql.
				if (paraObject.getCountSql() == null) {
					cSql = parseToCountSql(paraObject.getQuerySql());
				} else {
					cSql = paraObject.getCountSql();
				}
				if (paraObject.isPrintSql()) {
					System.out.println("模板[ID:" + paraObject.getTemp_Id() + "]部件["
							+ paraObject.getComponentName() + "]计数统计执行的SQL为:" + cSql);
				}
				rs = smt.executeQuery(cSql);
				// Column 1 is summed over every returned row, so a count query returning several
				// rows adds up. A value that cannot be read as an int is ignored.
				while (rs.next()) {
					try {
						totalRecords += rs.getInt(1);
					} catch (Exception ex) {
					}
				}
				if ((listObject.getStatMethod() & ListField.STATISTIC_METHOD_COUNT) == ListField.STATISTIC_METHOD_COUNT) {
					doFieldCount(paraObject, totalRecords);// 字段计数
				}
				listResult.setTotalRecord(totalRecords);
				if (paraObject.getListStyle() == ListObject.LIST_STYLE_PAGE) {
					// A page size of 0 is replaced before dividing. Example: 25 records with size
					// 10 gives 25 % 10 = 5, so 2 + 1 = 3 pages. Zero records gives 0 pages, which
					// is raised to 1.
					if (paraObject.getPageSize() == 0)
						paraObject.setPageSize(DEFAULT_PAGE_SIZE);
					if (totalRecords % paraObject.getPageSize() == 0) {
						totalPages = totalRecords / paraObject.getPageSize();
					} else
						totalPages = (totalRecords / paraObject.getPageSize()) + 1;
					if (totalPages == 0)
						totalPages = 1;
					listResult.setTotalPage(totalPages);
				}
				if (paraObject.isPrintSql()) {
					System.out.println("计数统计耗时:" + (System.currentTimeMillis() - t4) + "毫秒.");
				}
			}

			String orderStr = null;
			// otherSortField wins over orderFields; only one order by is ever appended.
			if (!paraObject.getOtherSortField().equals("")) {
				orderStr = paraObject.getOtherSortField();
				sqlBuf.append(" order by ").append(paraObject.getOtherSortField());
			} else if (!paraObject.getOrderFields().equals("")) {
				orderStr = paraObject.getOrderFields();
				sqlBuf.append(" order by ").append(paraObject.getOrderFields());
			}
			long t2 = System.currentTimeMillis();

			// parseUnionAndOrder returns the SQL unchanged unless it contains a union and an order
			// string exists.
			finalSql = parseUnionAndOrder(sqlBuf.toString(), orderStr);

			if (paraObject.isPrintSql())
				System.out.println("模板[ID:" + paraObject.getTemp_Id() + "]部件["
						+ paraObject.getComponentName() + "]查询执行的SQL为:"
						+ (finalSql == null ? sqlBuf.toString() : finalSql));

			rs = smt.executeQuery(finalSql);
			// Paging is done by skipping rows on the client. For example, page 3 with size 20
			// skips 40 rows, and the loop stops early at the end of the data.
			if (paraObject.getPageSize() > 0) {
				int x = (paraObject.getCurrentPage() - 1) * (paraObject.getPageSize());
				try {
					for (int i = 0; i < x; i++) {
						if (!rs.next())
							break;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// This runs after the skip, so with no page size setQueryObjectValues reads from the
			// first row and takes up to MAX_PAGE_SIZE rows.
			if (paraObject.getPageSize() == 0) {
				paraObject.setPageSize(MAX_PAGE_SIZE);
			}

			setQueryObjectValues(rs, listResult, paraObject);

			if (paraObject.isPrintSql()) {
				long t3 = System.currentTimeMillis();
				System.out.println("查询耗时:" + (t3 - t2) + "毫秒.");
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("模板[ID:" + paraObject.getTemp_Id() + "]部件["
					+ paraObject.getComponentName() + "]查询出错,查询SQL为:"
					+ (finalSql == null ? sqlBuf.toString() : finalSql));
			// The original exception is only printed; the rethrown one carries a fixed message.
			throw new Exception("查询出错");
		} finally {
			net.sylaria.common.ConnectionManager.close(rs);
			net.sylaria.common.ConnectionManager.close(smt);
		}

		if (paraObject.isPrintSql()) {
			long t2 = System.currentTimeMillis();
			System.out.println("总计耗时:" + (t2 - t1) + "毫秒.");
			System.out.println();
		}

		return listResult;
	}

	/**
	 * Handles each list field whose stat method equals the sum flag exactly, not merely as a set
	 * bit. Each such field wraps baseSql as derived table x and sums the column found by
	 * findStaticFieldName, with dots replaced by underscores. For example, field 2 on a.amt gives
	 * "select <type> as tp, sum(a_amt) as value from (...) x", stored under $count_2.
	 */
	@Override
	protected void doUnionFieldStatistic(ListObjectPara paraObject, String baseSql) throws Exception {
		ListObject listObject = paraObject.getListObject();
		Statement smt = null;
		ResultSet rs = null;
		int poss = -1;

		for (int i = 0; i < listObject.length(); i++) {
			if (listObject.get(i).getStatMethod() == ListField.STATISTIC_METHOD_SUM) {
				int type = -1;
				long lgValue = 0;
				BigDecimal bigValue = new BigDecimal(0);
				StringBuffer sqlBuf = new StringBuffer();
				String fnName = findStaticFieldName(listObject.get(i).getFieldAlias(), baseSql);
				// The field type is selected as a literal column tp so the read loop knows whether
				// to accumulate a long or a BigDecimal.
				sqlBuf.append("select ").append(listObject.get(i).getFieldType());
				sqlBuf.append(" as tp, sum(").append(fnName.replace('.', '_')).append(") as value from (");
				sqlBuf.append(baseSql).append(") x");
				if (sqlBuf.length() != 0) {
					smt = conn.createStatement();
					rs = smt.executeQuery(sqlBuf.toString());
					QueryListContext context = paraObject.getContext();
					while (rs.next()) {
						if (type == -1) {
							type = rs.getInt("tp");
						}
						if (type == TYPE_INT) {
							lgValue += rs.getLong("value");
						} else if (type == TYPE_FLOAT) {
							// A null sum, as with no rows or all nulls, leaves bigValue at 0. For
							// integers, getLong already returns 0 on null.
							if (rs.getBigDecimal("value") != null)
								bigValue = bigValue.add(rs.getBigDecimal("value"));
						}
					}
					net.sylaria.common.ConnectionManager.close(rs);
					net.sylaria.common.ConnectionManager.close(smt);
					// Field types other than int and float put nothing into the context.
					if (type == TYPE_INT)
						context.put("$count_" + i, new Long(lgValue));
					else if (type == TYPE_FLOAT) {
						context.put("$count_" + i, bigValue);
					}
				}
			}
		}
	}

	/**
	 * For a union with an order string, makes every order column available in the union output and
	 * renames it in the order by. It strips any order by, then deletes each where clause up to the
	 * next union, leaving a select/from skeleton. Order columns absent from the skeleton are added
	 * as "col as col_1_..." to every select; present ones are renamed with dots replaced by
	 * underscores.
	 */
	private String parseUnionAndOrder(String sql, String orderStr) {
		if (orderStr == null || sql.toLowerCase().indexOf(" union ") == -1)
			return sql;

		int pos = sql.indexOf(" order by ");
		int pos1 = -1;

		// Drops asc/desc words and all whitespace, for example "a.x desc, b.y" becomes "a.x,b.y".
		String _orderStr = orderStr.replaceAll("(?i)\\s+(?:desc|asc)\\b|\\s", "");
		String arr[] = _orderStr.split(",");
		String arr1[] = new String[arr.length];
		StringBuffer sql0 = new StringBuffer(sql);
		if (pos != -1) {
			sql0.delete(pos, sql0.length());
		}
		// Each pass deletes the " where " it found, so the loop ends once no where clause remains.
		while ((pos = sql0.indexOf(" where ")) != -1) {
			pos1 = sql0.indexOf(" union ", pos);
			if (pos1 != -1)
				sql0.delete(pos, pos1);
			else {
				sql0.delete(pos, sql0.length());
			}
		}

		for (int i = 0; i < arr.length; i++) {
			if (sql0.indexOf(arr[i]) == -1) {
				orderStr = getOrderStr(arr[i]);
				arr1[i] = arr[i].replaceAll("\\.", "_1_");
				// The case-insensitive replaceAll adds the aliased column to every "select " in
				// the query, so each union branch gets it.
				sql = sql.replaceAll("(?i)select ", "select " + orderStr + ",");
			} else {
				arr1[i] = arr[i].replace('.', '_');
			}
		}

		pos1 = -1;
		pos = sql.indexOf(" order by ");
		if (pos != -1) {
			StringBuffer newOrder = new StringBuffer(sql.substring(pos));
			// Replaces the first occurrence of each original column inside the order clause with
			// its new name; asc and desc stay in place.
			for (int i = 0; i < arr.length; i++) {
				pos1 = newOrder.indexOf(arr[i]);
				newOrder.replace(pos1, pos1 + arr[i].length(), arr1[i]);
			}
			sql = sql.substring(0, pos) + newOrder.toString();
		}

		return sql;
	}

	/**
	 * Example: "a.b" gives "a.b as a_1_b", and "a.b,c.d" gives "a.b as a_1_b,c.d as c_1_d".
	 */
	private String getOrderStr(String orderStr) {
		if (orderStr.indexOf(",") == -1) {
			return orderStr + " as " + orderStr.replaceAll("\\.", "_1_");
		} else {
			String[] temp = orderStr.split(",");
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < temp.length; i++) {
				if (i > 0)
					sb.append(",");
				sb.append(temp[i]).append(" as ").append(temp[i].replaceAll("\\.", "_1_"));
			}
			return sb.toString();
		}
	}

	@Override
	protected boolean isClob(String fieldType) {
		return false;
	}

	@Override
	protected String getClobValue(ResultSet rs, int index) {
		try {
			return rs.getString(index);
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	protected String getClobValue(ResultSet rs, String fieldName) {
		try {
			return rs.getString(fieldName);
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	public ResultSet makeQuery(Pagination pagination) throws Exception {
		int totalRecords = 0;
		int totalPages = 0;
		int startPos = 0;
		String sql = pagination.getQuerySql();
		Statement smt = conn.createStatement();
		ResultSet rs = null;

		try {
			sql = parseToCountSql(sql);
			rs = smt.executeQuery(sql);
			if (rs.next()) {
				try {
					totalRecords = rs.getInt(1);
					pagination.setTotalRecord(totalRecords);
				} catch (Exception ex) {
				}
			}
			if (totalRecords % pagination.getPageSize() == 0) {
				totalPages = totalRecords / pagination.getPageSize();
			} else
				totalPages = (totalRecords / pagination.getPageSize()) + 1;
			// With page size -1, 30 records give 30 / -1 = -30 pages, which is clamped to 1, and
			// the skip below is disabled.
			if (totalPages <= 0)
				totalPages = 1;
			pagination.setTotalPage(totalPages);

			sql = pagination.getQuerySql();
			if (!pagination.getOrderFields().equals(""))
				sql += (" order by " + pagination.getOrderFields());
			rs = smt.executeQuery(sql);
			if (pagination.getPageSize() != -1) {
				int x = (pagination.getCurrentPage() - 1) * (pagination.getPageSize());
				try {
					for (int i = 0; i < x; i++) {
						if (!rs.next())
							break;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return rs;
		} catch (Exception ex) {
			net.sylaria.common.ConnectionManager.close(rs);
			net.sylaria.common.ConnectionManager.close(smt);
			throw new Exception(ex);
		}
	}

	@Override
	public int delDataByFieldAlias(String fieldAlias, String ids) {
		int state = 0;
		String tableName = null;
		String pkField = null;
		String alias = null;
		String sql = null;
		PreparedStatement ps = null;

		int pos = fieldAlias.indexOf(".");
		String[] arrDelIds = null;

		if (StringTools.isBlankStr(ids))
			return 0;
		if (pos == -1)
			return -1;
		alias = fieldAlias.substring(0, pos);
		pkField = fieldAlias.substring(pos + 1);
		String tempConfig = template != null ? template.getTempConfig() : null;
		tableName = (ObjectCache.getInstance(tempConfig, null)).getTableNameByAlias(alias);
		if (tableName == null)
			return -1;
		sql = "delete from " + tableName + " where " + pkField + "=?";
		// Ids are comma-separated with no spaces. A quoted id such as 'a1' is bound as the string
		// a1; any other id goes through Integer.parseInt, so " 7" fails and rolls back the whole
		// batch.
		arrDelIds = ids.split(",");
		try {
			// All deletes run in one transaction; auto-commit is restored both after commit and in
			// finally.
			net.sylaria.common.ConnectionManager.setAutoCommit(conn, false);
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < arrDelIds.length; i++) {
				if (arrDelIds[i].startsWith("'") && arrDelIds[i].endsWith("'"))
					ps.setString(1, arrDelIds[i].substring(1, arrDelIds[i].length() - 1));
				else
					ps.setInt(1, Integer.parseInt(arrDelIds[i]));
				ps.execute();
			}
			conn.commit();
			net.sylaria.common.ConnectionManager.setAutoCommit(conn, true);
		} catch (Exception ex) {
			state = -1;
			ex.printStackTrace();
			net.sylaria.common.ConnectionManager.rollback(conn);
		} finally {
			net.sylaria.common.ConnectionManager.close(ps);
			net.sylaria.common.ConnectionManager.setAutoCommit(conn, true);
		}

		return state;
	}

	@Override
	public void postUnfixedTableData(UnfixedField[] systemFields, UnfixedField sequence, UnfixedField[] fields)
			throws Exception {
		// 处理非定长表数据
		boolean isHaveUpload = isIncludeUnfixUpload(fields);
		PreparedStatement psAdd = null;
		PreparedStatement update0 = null;
		PreparedStatement update1 = null;

		String tempConfig = template != null ? template.getTempConfig() : null;
		ObjectCache cache = ObjectCache.getInstance(tempConfig, null);

		String addSql = null;
		String updateSql = null;
		int pos = sequence.getFieldAlias().indexOf(".");
		String alias = null;
		String tableName = null;
		int lines = sequence.valuesLength();
		// The row count comes from the sequence field, and zero rows returns before the alias is
		// validated.
		if (lines == 0)
			return;
		IntegerSequence ints = null;
		if (pos == -1)
			throw new Exception("非法的字段别名[" + sequence.getFieldAlias() + "]");
		alias = sequence.getFieldAlias().substring(0, pos);
		tableName = cache.getTableNameByAlias(alias);
		if (tableName == null)
			throw new Exception("未定义表别名[" + alias + "]对应的数据库表");
		// Integer sequences draw new ids from the cached IntegerSequence. Char sequences get a
		// GUID in addUnfixData and leave ints null.
		if (sequence.getFieldType() == TYPE_INT)
			ints = cache.getIntegerSequence(tableName, sequence.getFieldName());

		for (int i = 0; i < lines; i++) {
			if (!StringTools.isBlankStr(sequence.getValue(i))) {
				// Update语句，此处文件字段不用更新
				if (updateSql == null) {
					// Built once per call. It is "" when every field is a file or extend field, in
					// which case update0 stays null and only upload updates run.
					updateSql = this.getUnfixedTableUpdateSql(systemFields, sequence, fields, tableName);
					if (!StringTools.isBlankStr(updateSql))
						update0 = conn.prepareStatement(updateSql);
				}
				if (update0 != null)
					this.updateUnfixData(update0, systemFields, sequence, fields, i, 2);
				if (isHaveUpload) {
					// Built for each row because which file fields are non-empty varies by row.
					// update1 is closed inside updateUnfixData after executing with type 3.
					String sqlUpload = this
							.getUnfixedTableUploadUpdateSql(systemFields, sequence, fields, tableName, i);
					if (!StringTools.isBlankStr(sqlUpload)) {
						update1 = conn.prepareStatement(sqlUpload);
						if (update1 != null)
							this.updateUnfixData(update1, systemFields, sequence, fields, i, 3);
					}
				}
			} else {
				// 判断是否全部为空
				boolean isAllEmpty = this.isUnfixLineAllEmpty(fields, i);
				if (isAllEmpty)
					continue;
				if (addSql == null) {
					// The insert statement is prepared on the first row that needs one and reused
					// for the rest.
					addSql = this.getUnfixedTableAddSql(systemFields, sequence, fields, tableName);
					psAdd = conn.prepareStatement(addSql);
				}
				this.addUnfixData(psAdd, systemFields, sequence, fields, ints, i);
			}
		}
		net.sylaria.common.ConnectionManager.close(update0);
		net.sylaria.common.ConnectionManager.close(psAdd);
	}

	/**
	 * Type 2 binds the ordinary fields (not file, not extend) that getUnfixedTableUpdateSql emits.
	 * Type 3 binds the non-empty file fields, each followed by its related field, as
	 * getUnfixedTableUploadUpdateSql emits. After those come the system fields and finally the
	 * sequence, matching the where clause. Example: two fields and one system field give
	 * parameters 1-2 for fields, 3 for system, 4 for sequence.
	 */
	private void updateUnfixData(PreparedStatement ps, UnfixedField[] systemFields, UnfixedField sequence,
			UnfixedField[] fields, int index, int type) throws Exception {
		int fIndex = 0;
		int x = 0;

		for (int i = 0; i < fields.length; i++) {
			if (type == 2) {
				if (fields[i].getFormControlType() == I_TemplateConstant.QUERY_CONTROL_TYPE_FILE || fields[i].isExtendField())
					continue;
			} else if (type == 3) {
				if (!(fields[i].getFormControlType() == I_TemplateConstant.QUERY_CONTROL_TYPE_FILE && !fields[i]
						.isEmptyValue(index)))
					continue;
			}
			this.setStatementValue(ps, fields[i], ++fIndex, index);
			if (type == 3 && fields[i].getRelatedField() != null)
				this.setStatementValue(ps, fields[i].getRelatedField(), ++fIndex, index);
			x++;
		}
		// With no field bound there is nothing to set, so nothing is executed.
		if (x == 0)
			return;
		if (systemFields != null) {
			for (int i = 0; i < systemFields.length; i++) {
				this.setStatementValue(ps, systemFields[i], ++fIndex, 0);
			}
		}
		// 序号字段
		fIndex++;
		this.setStatementValue(ps, sequence, fIndex, index);
		ps.execute();
		if (type == 3)
			net.sylaria.common.ConnectionManager.close(ps);
	}

	/**
	 * Binds parameters in the insert column order of getUnfixedTableAddSql: system fields, then
	 * the new sequence value, then every field. Example: one system field and two fields give
	 * parameter 1 for system, 2 for sequence, 3-4 for fields.
	 */
	private void addUnfixData(PreparedStatement ps, UnfixedField[] systemFields, UnfixedField sequence,
			UnfixedField[] fields, IntegerSequence ints, int index) throws Exception {
		int fIndex = 0;

		if (systemFields != null) {
			for (int i = 0; i < systemFields.length; i++) {
				this.setStatementValue(ps, systemFields[i], ++fIndex, 0);
			}
		}
		// 序号字段
		if (sequence.getFieldType() == TYPE_INT) {
			fIndex++;
			// ints must be non-null here; postUnfixedTableData sets it whenever the sequence is an
			// integer.
			ps.setInt(fIndex, ints.getNextId(this));
		} else if (sequence.getFieldType() == TYPE_CHAR) {
			fIndex++;
			ps.setString(fIndex, new GUID().toString());
		} else
			throw new Exception("序号字段只能是整数或字符型");

		for (int i = 0; i < fields.length; i++) {
			this.setStatementValue(ps, fields[i], ++fIndex, index);
		}
		ps.execute();
	}

	/**
	 * Binds one row's value by field type. Integer and float values have thousands separators
	 * stripped, so "1,234" becomes 1234. Date and timestamp values are bound as formatted strings.
	 * A field type not listed binds nothing.
	 */
	private void setStatementValue(PreparedStatement ps, UnfixedField field, int fIndex, int lineIndex)
			throws Exception {
		switch (field.getFieldType()) { // 字段类型设定
		case TYPE_INT: // integer
			if (field.isEmptyValue(lineIndex))
				ps.setNull(fIndex, java.sql.Types.INTEGER);
			else
				ps.setInt(fIndex, Integer.parseInt(field.getValue(lineIndex).replaceAll(",", "")));
			break;
		case TYPE_CHAR: // varchar
			if (field.isEmptyValue(lineIndex))
				ps.setNull(fIndex, java.sql.Types.CHAR);
			else
				ps.setString(fIndex, field.getValue(lineIndex));
			break;
		case TYPE_DATETIME: // date
			if (field.isEmptyValue(lineIndex))
				ps.setNull(fIndex, java.sql.Types.DATE);
			else
				ps.setString(fIndex, formatTheDatetoString(field.getValue(lineIndex)));
			break;
		case TYPE_BLOB: // binary
			if (field.isEmptyValue(lineIndex))
				ps.setNull(fIndex, java.sql.Types.BLOB);
			else {
				byte[] _bt = field.getBytesValue(lineIndex);
				ps.setBytes(fIndex, _bt);
			}
			break;
		case TYPE_LONG_DATETIME: // timestamp
			if (field.isEmptyValue(lineIndex))
				ps.setNull(fIndex, java.sql.Types.TIMESTAMP);
			else
				ps.setString(fIndex, formatTheDatetoString(field.getValue(lineIndex)));
			break;
		case TYPE_FLOAT: // float
			if (field.isEmptyValue(lineIndex))
				ps.setNull(fIndex, java.sql.Types.CHAR);
			else
				ps.setDouble(fIndex, Double.valueOf(field.getValue(lineIndex).replaceAll(",", "")));
			break;
		}
	}

	/**
	 * Example: fields f1 and f2, system field s1, sequence sq, table T give "Update T set
	 * f1=?,f2=? where s1=? and sq=?". Returns "" when no field is updatable.
	 */
	private String getUnfixedTableUpdateSql(UnfixedField[] system, UnfixedField sequence, UnfixedField[] fields,
			String tableName) throws Exception {
		StringBuffer sql = new StringBuffer();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getFormControlType() == I_TemplateConstant.QUERY_CONTROL_TYPE_FILE || fields[i].isExtendField()) {
				continue;
			}
			if (sql.length() > 0)
				sql.append(",");
			sql.append(fields[i].getFieldName()).append("=?");
		}

		if (sql.length() > 0) {
			if (system != null) {
				sql.append(" where ");
				for (int i = 0; i < system.length; i++) {
					if (i > 0)
						sql.append(" and ");
					sql.append(system[i].getFieldName()).append("=?");
				}
			}
			if (sql.indexOf(" where ") != -1)
				sql.append(" and ");
			else
				sql.append(" where ");
			sql.append(sequence.getFieldName()).append("=?");
		}

		if (sql.length() > 0)
			sql.insert(0, "Update " + tableName + " set ");
		return sql.toString();
	}

	/**
	 * Same shape as the ordinary update, but limited to file fields that are non-empty on row
	 * lines, each followed by its related field. Example: "Update T set doc=?,docName=? where s1=?
	 * and sq=?".
	 */
	private String getUnfixedTableUploadUpdateSql(UnfixedField[] system, UnfixedField sequence, UnfixedField[] fields,
			String tableName, int lines) throws Exception {
		StringBuffer sql0 = new StringBuffer();
		for (int i = 0; i < fields.length; i++) {
			if (!(fields[i].getFormControlType() == I_TemplateConstant.QUERY_CONTROL_TYPE_FILE && !fields[i].isEmptyValue(lines)))
				continue;
			if (sql0.length() > 0)
				sql0.append(",");
			sql0.append(fields[i].getFieldName()).append("=?");
			if (fields[i].getRelatedField() != null) {
				sql0.append(",");
				sql0.append(fields[i].getRelatedField().getFieldName()).append("=?");
			}
		}

		if (sql0.length() > 0) {
			if (system != null) {
				sql0.append(" where ");
				for (int i = 0; i < system.length; i++) {
					if (i > 0)
						sql0.append(" and ");
					sql0.append(system[i].getFieldName()).append("=?");
				}
			}
			if (sql0.indexOf(" where ") != -1)
				sql0.append(" and ");
			else
				sql0.append(" where ");
			sql0.append(sequence.getFieldName()).append("=?");
		}

		if (sql0.length() > 0)
			sql0.insert(0, "Update " + tableName + " set ");
		return sql0.toString();
	}

	/**
	 * Example: system field s1, sequence sq, fields f1 and f2 give "Insert into T(s1,sq,f1,f2)
	 * values(?,?,?,?)". fieldCount tracks the columns so the placeholder count matches.
	 */
	private String getUnfixedTableAddSql(UnfixedField[] system, UnfixedField sequence, UnfixedField[] fields,
			String tableName) throws Exception {
		StringBuffer sql = new StringBuffer();
		int fieldCount = 0;
		sql.append("Insert into ").append(tableName).append("(");
		if (system != null) {
			for (int i = 0; i < system.length; i++) {
				if (i > 0)
					sql.append(",");
				sql.append(system[i].getFieldName());
				fieldCount++;
			}
			sql.append(",").append(sequence.getFieldName());
			fieldCount++;
		} else {
			sql.append(sequence.getFieldName());
			fieldCount++;
		}

		for (int i = 0; i < fields.length; i++) {
			sql.append(",").append(fields[i].getFieldName());
			fieldCount++;
		}
		// repeatString yields "?," once per column, and the trailing comma is deleted before the
		// closing parenthesis.
		sql.append(") values(").append(StringTools.repeatString("?,", fieldCount)).deleteCharAt(sql.length() - 1);
		sql.append(")");
		return sql.toString();
	}

	@Override
	public String getNextIdSql(String fieldName, StringBuffer subfixSql) {
		return subfixSql.insert(0, "select isNull(max(" + fieldName + "),0)+1 as " + fieldName).toString();
	}

	@Override
	protected String getUniqueRecordSql(UniqueFieldBean bean) {
		if (bean.getFieldType() == TYPE_CHAR)
			return "Select count(*) from " + bean.getTableName() + " where trim(" + bean.getFieldName() + ")=?";
		else
			return "Select count(*) from " + bean.getTableName() + " where " + bean.getFieldName() + "=?";
	}

	@Override
	public void saveElecStampData(String guid, byte[] fileContent, String description) throws Exception {
		String sql = "Select guid,Memo from ElecStampData_sys where guid=?";
		PreparedStatement query = conn.prepareStatement(sql);
		query.setString(1, guid);
		ResultSet rs = query.executeQuery();

		if (rs.next()) {
			String memo = rs.getString("Memo");
			if (memo != null && !memo.equals("") && memo.indexOf(description) == -1) {
				description = memo + ',' + description;
			}
			sql = "Update ElecStampData_sys set FileContent=?,Memo=? where guid=?";
		} else {
			sql = "Insert into ElecStampData_sys(FileContent,Memo,Guid) values(?,?,?)";
		}
		net.sylaria.common.ConnectionManager.close(rs);
		net.sylaria.common.ConnectionManager.close(query);
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			ps.setBytes(1, fileContent);
			ps.setString(2, description);
			ps.setString(3, guid);
			ps.execute();
		} finally {
			net.sylaria.common.ConnectionManager.close(ps);
		}
	}
}
