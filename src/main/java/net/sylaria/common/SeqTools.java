/*
 * Generates serial numbers that start with a date prefix, taken from a template record, and end
 * with a zero-padded counter. The two-argument constructor resolves the record's date field to
 * yyyyMMdd text and the target character field. The day, month and year methods then take the
 * largest stored value that starts with the 8-, 6- or 4-character prefix and increment its suffix.
 * All three share one static lock, so callers from any instance are serialised. A caller-supplied
 * connection is left open; a connection fetched here is closed before returning.
 */
package net.sylaria.common;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.TableField;
import net.gartania.engine.node.context.TemplateContext;
import net.sylaria.util.StringTools;

public class SeqTools implements I_SeqTools {
	private TemplateContext context = null;
	private int type = -1;

	public SeqTools() {
	}

	public void setType(int type) {
		this.type = type;
	}

	private String inpDate = null;
	private TableField tableField = null;

	/**
	 * When context or its request context is null, nothing is set and no exception is thrown, so
	 * inpDate stays null and the serial methods fail when they read it.
	 */
	public SeqTools(TemplateContext context, String fieldAlias)
			throws Exception {
		String date = null;
		this.context = context;
		HttpServletRequest request = null;
		if (context != null && context.getTemplatePara().getContext() != null) {
			request = context.getTemplatePara().getContext().getRequest();
			String usedate = context.getTemplatePara().getTemplate()
					.getVariable("usedate");

			// The template variable "usedate" names the alias of the field whose value supplies
			// the date for the prefix.
			TableField tableField0 = ((net.gartania.engine.common.TemplateContext) context)
					.getTableFieldByAlias(usedate);
			if (tableField0 != null) {
				date = tableField0.getFieldValue();
			}

			if (date == null || date.trim().equals("")) {
				System.out.println("模板[ID,"
						+ context.getTemplatePara().getTemplate().getTemp_Id()
						+ "]表别名[" + usedate + "]对应的时间字段不存在");
				throw new Exception("指定日期字段的为空");
			}
			// The date text is parsed to a timestamp and re-formatted, so inpDate is always eight
			// digits in yyyyMMdd order.
			inpDate = StringTools.getDateByFormat(
					StringTools.stringToTimestamp(date), "yyyyMMdd");

			tableField = ((net.gartania.engine.common.TemplateContext) context)
					.getTableFieldByAlias(fieldAlias);

			// The target field must exist and be of type TYPE_CHAR, since the serial is stored as
			// text and matched with LIKE.
			if (tableField == null) {
				throw new Exception("模板[ID,"
						+ context.getTemplatePara().getTemplate().getTemp_Id()
						+ "]表别名[" + fieldAlias + "]对应的表单字段不存在");
			} else if (tableField.getFieldType() != I_DbConstant.TYPE_CHAR) {
				throw new Exception("模板[ID,"
						+ context.getTemplatePara().getTemplate().getTemp_Id()
						+ "]表别名[" + fieldAlias + "]对应的表单字段不是字符类型");
			}
		}
	}

	/**
	 * Static, so dateSerial, monthSerial and yearSerial calls from every SeqTools instance run one
	 * at a time within this class.
	 */
	private static String dateSerialLock = "1";

	public String dateSerial(int number, int len) {
		return dateSerial(null, number, len);
	}

	/**
	 * Finds the largest stored value that starts with the prefix, using the database's string
	 * ordering. This matches the highest counter only when the stored serials have the same width.
	 */
	private String getSQL(String value) {
		StringBuffer sql = new StringBuffer();

		sql.append("select max(").append(tableField.getFieldName()).append(
				") as num from ").append(
				tableField.getTableObject().getTableName());
		sql.append(" where ").append(tableField.getFieldName())
				.append(" like '").append(value).append("%'");

		return sql.toString();
	}

	/**
	 * number is not read; len is the width of the counter after the 8-character day prefix.
	 */
	public String dateSerial(Connection conn, int number, int len) {
		synchronized (dateSerialLock) {
			Connection _conn = conn;
			String strData = inpDate.substring(0, 8);
			String serialNumber = null;
			int currentNumber = 0;
			Statement smt = null;
			try {

				// Only a connection obtained here is closed in the finally block; a connection
				// passed in stays open for the caller.
				if (conn == null) {
					_conn = ConnectionManager.getInstance().getConnection();
				}

				smt = _conn.createStatement();
				ResultSet rs = smt.executeQuery(getSQL(strData));
				if (rs.next()) {
					String s = rs.getString("num");
					if (!StringTools.isBlankStr(s)) {
						serialNumber = s;
						// The suffix after the prefix is parsed and incremented: with a stored
						// suffix of 0041 and len 4, currentNumber is 42, which gets 2 zeros of
						// padding, giving prefix + "0042".
						currentNumber = Integer.parseInt(serialNumber
								.substring(8)) + 1;
						serialNumber = strData
								+ StringTools.repeatString("0", len
										- ((currentNumber + "").length()))
								+ currentNumber;
					} else {
						// When no row matches, the sequence starts at 1, so len 4 gives prefix +
						// "0001".
						serialNumber = strData
								+ StringTools.repeatString("0", len - 1) + "1";
					}
				} else {
					serialNumber = strData
							+ StringTools.repeatString("0", len - 1) + "1";
				}
			} catch (Exception ex) {
				// On any failure, such as a non-numeric suffix, the trace is printed and the
				// method returns null.
				ex.printStackTrace();
			} finally {
				ConnectionManager.close(smt);

				if (conn == null) {
					ConnectionManager.close(_conn);
				}
			}
			return serialNumber;
		}
	}

	private static String setDescription(String desc, String tid) {
		if (tid == null) {
			return desc == null ? "" : desc;
		}

		if (desc == null || desc.equals("")) {
			return tid;
		} else {
			if (("," + desc + ",").indexOf("," + tid + ",") == -1) {
				return desc + "," + tid;
			} else {
				return desc;
			}
		}
	}

	private String getPrefixMsg() {
		if (context == null) {
			return "";
		}
		if (type == CALL_FOR_VIEW) {
			return "模板[ID:" + context.getTemplatePara().getTemplate().getTemp_Id()
					+ "]显示时";
		} else if (type == CALL_FOR_POST) {
			return "模板[ID:" + context.getTemplatePara().getTemplate().getTemp_Id()
					+ "]数据提交时";
		}
		return "";
	}

	public String monthSerial(int number, int len) {
		return monthSerial(null, number, len);
	}

	public String monthSerial(Connection conn, int number, int len) {
		synchronized (dateSerialLock) {
			Connection _conn = conn;

			// Same as dateSerial with a 6-character year-month prefix, so the counter is parsed
			// from offset 6 onward.
			String strData = inpDate.substring(0, 6);
			String serialNumber = null;
			int currentNumber = 0;
			Statement smt = null;
			try {

				if (conn == null) {
					_conn = ConnectionManager.getInstance().getConnection();
				}

				smt = _conn.createStatement();
				ResultSet rs = smt.executeQuery(getSQL(strData));
				if (rs.next()) {
					String s = rs.getString("num");
					String tid = context == null ? null : context
							.getTemplatePara().getTemplate().getTemp_Id()
							+ "";

					if (!StringTools.isBlankStr(s)) {
						serialNumber = s;
						currentNumber = Integer.parseInt(serialNumber
								.substring(6)) + 1;
						serialNumber = strData
								+ StringTools.repeatString("0", len
										- ((currentNumber + "").length()))
								+ currentNumber;
					} else {
						serialNumber = strData
								+ StringTools.repeatString("0", len - 1) + "1";
					}
				} else {
					serialNumber = strData
							+ StringTools.repeatString("0", len - 1) + "1";
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				ConnectionManager.close(smt);

				if (conn == null) {
					ConnectionManager.close(_conn);
				}
			}
			return serialNumber;
		}
	}

	public String yearSerial(int number, int len) {
		return yearSerial(null, number, len);
	}

	public String yearSerial(Connection conn, int number, int len) {

		synchronized (dateSerialLock) {
			Connection _conn = conn;
			// Same as dateSerial with a 4-character year prefix, so the counter is parsed from
			// offset 4 onward.
			String strData = inpDate.substring(0, 4);
			String serialNumber = null;
			int currentNumber = 0;
			Statement smt = null;
			try {

				if (conn == null) {
					_conn = ConnectionManager.getInstance().getConnection();
				}

				smt = _conn.createStatement();
				ResultSet rs = smt.executeQuery(getSQL(strData));
				if (rs.next()) {
					String s = rs.getString("num");
					String tid = context == null ? null : context
							.getTemplatePara().getTemplate().getTemp_Id()
							+ "";

					if (!StringTools.isBlankStr(s)) {
						serialNumber = s;
						// For example, with a stored suffix of 099 and len 3, currentNumber is
						// 100, which needs no padding, giving prefix + "100".
						currentNumber = Integer.parseInt(serialNumber
								.substring(4)) + 1;
						serialNumber = strData
								+ StringTools.repeatString("0", len
										- ((currentNumber + "").length()))
								+ currentNumber;
					} else {
						serialNumber = strData
								+ StringTools.repeatString("0", len - 1) + "1";
					}
				} else {
					serialNumber = strData
							+ StringTools.repeatString("0", len - 1) + "1";
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				ConnectionManager.close(smt);

				if (conn == null) {
					ConnectionManager.close(_conn);
				}
			}
			return serialNumber;
		}
	}

	public String getIncreaseSerial(Connection conn, int number, int len) {
		return null;
	}

}
