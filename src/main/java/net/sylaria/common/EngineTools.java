/*
 * Serves template pages as a helper that issues serial numbers kept in the Sequence_sys table,
 * builds showfile.jsp links for stored files, maps file names to content types, and reads values
 * and objects from the bound TemplateContext. Each serial method reads one row by id, works out
 * the next value, and writes it back together with a comma-separated list of the template ids that
 * used it. The read and the update run inside a static lock: getIncreaseSerial has its own lock,
 * while the date, month and year serials share one. When no connection is passed in, a serial
 * method opens its own from ConnectionManager and closes it afterwards. urlEncoding and getSaveUrl
 * share the static saveUrl map, so an id written into a link can later be turned back into its
 * directory prefix.
 */
package net.sylaria.common;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.node.context.TemplateContext;
import net.garvolor.y9.util.Y9Base64;
import net.sylaria.util.Configuration;
import net.sylaria.util.GUID;
import net.sylaria.util.GlobalParameter;
import net.sylaria.util.StringTools;

public class EngineTools implements I_SeqTools {
	/**
	 * Within this class it is only used as the monitor for the one-time method lookup in
	 * getOnline.
	 */
	private static String saveEncoding = Configuration.getInstance().getSaveEncoding();

	/**
	 * Stays null after the no-argument and boolean constructors. In that case getObject caches
	 * nothing, the serial methods record no template id, and isNull and isNotNull both return
	 * false.
	 */
	private TemplateContext context = null;

	/**
	 * Holds -1 until setType is called. getPrefixMsg compares it with CALL_FOR_VIEW and
	 * CALL_FOR_POST to pick the log prefix.
	 */
	private int type = -1;

	/**
	 * When true, urlEncoding puts "/engine/" in front of each showfile.jsp link.
	 */
	private boolean showPdf = false;

	@Override
	public void setType(int type) {
		this.type = type;
	}

	public EngineTools() {

	}

	/**
	 * Template rendering turns the prefix off, and any other use turns it on.
	 */
	public EngineTools(boolean isTemplate) {
		this.showPdf = !isTemplate;
	}

	/**
	 * The prefix is on when no request can be reached through the context, or when the request
	 * carries a SHOW_PDF attribute. A non-null context must return a non-null template parameter
	 * here.
	 */
	public EngineTools(TemplateContext context) {
		this.context = context;
		HttpServletRequest request = null;
		if (context != null && context.getTemplatePara().getContext() != null) {
			request = context.getTemplatePara().getContext().getRequest();
		}
		if (request == null || request.getAttribute("SHOW_PDF") != null) {
			this.showPdf = true;
		}
	}

	/**
	 * 返回一个高效唯一标识符
	 * 
	 * @return String
	 */
	public String guid() {
		return new GUID().toString();
	}

	// ///////////////////////////////////////////////////////////////////////

	public Object newObject(String className) {

		// Builds the object with its no-argument constructor. A created EngineTools inherits this
		// instance's context. On any failure it prints the stack trace and returns null.
		Object obj = null;
		try {
			// 取得指定名称的类
			obj = Class.forName(className).newInstance();

			if (obj instanceof EngineTools) {
				((EngineTools) obj).context = context;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return obj;
	}

	/**
	 * The class name is also the cache key in the context, so repeated calls within one context
	 * return the same instance. Without a context, every call creates a new one.
	 */
	public Object getObject(String className) {
		Object obj = null;

		try {

			if (context != null) {
				obj = context.get(className);
			}

			if (obj == null) {
				// 取得指定名称的类
				obj = Class.forName(className).newInstance();

				if (context != null) {
					try {
						// The setter is optional. If the class lacks setTemplateContext, the
						// failure is only printed, and the object is still cached and returned.
						Method method = obj.getClass().getMethod("setTemplateContext",
								new Class[] { TemplateContext.class });
						method.invoke(obj, new Object[] { context });
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					context.put(className, obj);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return obj;
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// ------------------------------计算唯一流水号-------------------

	private static String dateSerialLock = "1";

	/**
	 * The date, month and year serials share one lock, so they also wait for each other. Static
	 * fields make the locks cover every instance in the JVM.
	 */
	private static String increaseSerialLock = "1";

	/**
	 * Passing a null connection makes the full method open and close its own.
	 */
	public String dateSerial(int number, int len) {
		return dateSerial(null, number, len);
	}

	/**
	 * A length of 0 means the counter is stored without zero padding.
	 */
	public String getIncreaseSerial(int number) {

		return getIncreaseSerial(null, number, 0);
	}

	public String getIncreaseSerial(Connection conn, int number) {

		return getIncreaseSerial(conn, number, 0);
	}

	public String getIncreaseSerial(int number, int len) {
		return getIncreaseSerial(null, number, len);
	}

	/**
	 * Returns null when the row is missing or any step throws. Example with len 4: stored "0042"
	 * becomes 43 and is saved as "0043". Stored "42" does not match the length, so it is reset to
	 * "0" and the result is "0001".
	 */
	@Override
	public String getIncreaseSerial(Connection conn, int number, int len) {

		synchronized (increaseSerialLock) {
			String serialNumber = null;

			int currentNumber = 0;

			// _conn is the connection actually used. The finally block closes it only when this
			// method opened it, so a caller's connection stays open.
			Connection _conn = conn;
			int _l = 1;
			Statement smt = null;

			try {

				if (conn == null) {
					_conn = ConnectionManager.getInstance().getConnection();
				}
				smt = _conn.createStatement();

				ResultSet rs = smt
						.executeQuery("Select SerialNumber as num,Description from Sequence_sys where Id=" + number);

				// 寻找序列号
				if (rs.next()) {
					// 获得引用的模板
					String desc = rs.getString("Description");
					// The current template id is merged into Description, so the row records which
					// templates have drawn from this sequence.
					String tid = (context != null) ? (context.getTemplatePara().getTemplate().getTemp_Id() + "") : null;

					// 设置新描述
					desc = setDescription(desc, tid);

					serialNumber = rs.getString("num");

					// 判断序列号是否为空或长度是否大
					if (!StringTools.isBlankStr(serialNumber)) {
						if (len > 0) {
							// 长度不符合制定的,所有续号均被重置
							if (serialNumber.length() != len) {
								// The counter restarts, and the warning names the templates
								// recorded so far.
								serialNumber = "0";
								System.out.println(
										getPrefixMsg() + "序列号生成警告:存在的序列号[ID:" + number + "]被重置为1,引用过模板ID["
												+ desc + "]");
							}
						}
					} else {
						serialNumber = "0";
					}
					// 序列号加1
					currentNumber = Integer.parseInt(serialNumber) + 1;

					if (len > 0) {
						// Left-pads with zeros to len digits. Example: currentNumber 7 with len 3
						// gives "007".
						_l = (currentNumber + "").length();
						serialNumber = StringTools.repeatString("0", len - _l) + currentNumber;
					} else {
						serialNumber = currentNumber + "";
					}

					// 修改序列号
					PreparedStatement ps = _conn
							.prepareStatement("Update Sequence_sys set SerialNumber=?,Description=? where Id=" + number);
					ps.setString(1, serialNumber);
					ps.setString(2, desc);
					ps.execute();
					ps.close();
				} else {

					System.out.println(getPrefixMsg() + "序列号生成错误:定义的序列号[ID:" + number + "]不存在");

				}

			}

			catch (Exception ex) {
				ex.printStackTrace();
			}

			finally {
				// The statement is always closed here. The connection is closed only if it was
				// obtained above.
				ConnectionManager.close(smt);
				if (conn == null) {
					ConnectionManager.close(_conn);
				}
			}

			return serialNumber;
		}
	}

	// 生成日期流水号
	@Override
	public String dateSerial(Connection conn, int number, int len) {
		// Example with len 3, where D is today's 8-digit stamp: stored "D007" becomes "D008". A
		// value from another day, or one of the wrong length, restarts at "D001".
		synchronized (dateSerialLock) {
			Calendar cal = Calendar.getInstance();

			int year = cal.get(Calendar.YEAR);

			int month = cal.get(Calendar.MONTH) + 1;

			int day = cal.get(Calendar.DATE);

			Connection _conn = conn;

			// Month and day are zero-padded, so the stamp is always yyyyMMdd, 8 characters for a
			// four-digit year.
			String strData = year + (month < 10 ? ("0" + month) : (month + "")) + (day < 10 ? ("0" + day) : (day + ""));

			String serialNumber = null;

			int currentNumber = 0;

			try {
				if (conn == null) {
					_conn = ConnectionManager.getInstance().getConnection();
				}

				Statement smt = _conn.createStatement();

				ResultSet rs = smt
						.executeQuery("Select SerialNumber as num,Description from Sequence_sys where Id=" + number);

				// 寻找序列号
				if (rs.next()) {
					String s = rs.getString("num");

					// 获得引用的模板
					String desc = rs.getString("Description");

					String tid = (context != null) ? (context.getTemplatePara().getTemplate().getTemp_Id() + "") : null;

					// 设置新描述
					desc = setDescription(desc, tid);

					// The length check guarantees that substring(8) holds exactly the len-digit
					// counter. The prefix check makes the counter restart each day.
					if (!StringTools.isBlankStr(s) && s.startsWith(strData) && s.length() == (8 + len)) {

						serialNumber = rs.getString("num");

						// 序列号加1
						currentNumber = Integer.parseInt(serialNumber.substring(8));
						currentNumber++;

						serialNumber = strData + StringTools.repeatString("0", len - (currentNumber + "").length())
								+ currentNumber;
					} else {
						// 存在序列号不是空
						if (!StringTools.isBlankStr(s)) {
							// 形式不正确重置为1
							if (s.length() != (8 + len)) {
								// Only a wrong length is reported. A correctly sized value left
								// over from an earlier day restarts without a warning.
								System.out.println(getPrefixMsg() + "序列号生成警告:存在的序列号[ID:" + number
										+ "]被重置,引用过的模板ID[" + desc + "]");
							}
						}
						// The restart value is 1 padded to len digits, for example "001" for len
						// 3.
						serialNumber = strData + StringTools.repeatString("0", len - 1) + "1";
					}

					// 修改序列号
					PreparedStatement ps = _conn
							.prepareStatement("Update Sequence_sys set SerialNumber=?,Description=? where Id=" + number);
					ps.setString(1, serialNumber);
					ps.setString(2, desc);
					ps.execute();
					ps.close();
				} else {

					System.out.println(getPrefixMsg() + "序列号生成错误:定义的序列号[ID:" + number + "]不存在");

				}

			}

			catch (Exception ex) {
				ex.printStackTrace();
			}

			finally {
				// A connection supplied by the caller is left open.
				if (conn == null) {
					ConnectionManager.close(_conn);
				}

			}

			return serialNumber;
		}
	}

	/**
	 * Treats desc as a comma-separated set of template ids. Wrapping both sides in commas stops
	 * "12" from matching inside "112". Example: with desc "3,12", tid "1" gives "3,12,1" and tid
	 * "12" leaves it unchanged. A null desc with a null tid gives "".
	 */
	private static String setDescription(String desc, String tid) {

		if (tid == null) {
			return (desc == null) ? "" : desc;
		} else {

			if (desc == null || desc.equals("")) {
				return tid;
			} else {

				if (("," + desc + ",").indexOf(("," + tid + ",")) == -1) {

					return desc + "," + tid;
				} else {
					return desc;
				}
			}
		}
	}

	/**
	 * Returns an empty prefix when there is no context or type is neither view nor post.
	 */
	private String getPrefixMsg() {
		if (context == null) {
			return "";
		} else if (type == CALL_FOR_VIEW) {
			return "模板[ID:" + context.getTemplatePara().getTemplate().getTemp_Id() + "]显示时";
		} else if (type == CALL_FOR_POST) {
			return "模板[ID:" + context.getTemplatePara().getTemplate().getTemp_Id() + "]数据提交时";
		} else {
			return "";
		}
	}

	public String monthSerial(int number, int len) {
		return monthSerial(null, number, len);

	}

	// 生成月流水号
	@Override
	public String monthSerial(Connection conn, int number, int len) {
		// Works like dateSerial, but with a 6-digit yyyyMM stamp, so the counter restarts each
		// month. It takes the same lock as the date and year serials.
		synchronized (dateSerialLock) {
			Calendar cal = Calendar.getInstance();

			int year = cal.get(Calendar.YEAR);

			int month = cal.get(Calendar.MONTH) + 1;

			Connection _conn = conn;

			String strData = year + (month < 10 ? ("0" + month) : (month + ""));

			String serialNumber = null;

			int currentNumber = 0;

			try {
				if (conn == null) {
					_conn = ConnectionManager.getInstance().getConnection();
				}

				Statement smt = _conn.createStatement();

				ResultSet rs = smt
						.executeQuery("Select SerialNumber as num,Description from Sequence_sys where Id=" + number);

				// 寻找序列号
				if (rs.next()) {
					String s = rs.getString("num");

					// 获得引用的模板
					String desc = rs.getString("Description");
					String tid = (context != null) ? (context.getTemplatePara().getTemplate().getTemp_Id() + "") : null;

					// 设置新描述
					desc = setDescription(desc, tid);

					// Here the counter follows the 6-character stamp, so the expected length is 6
					// + len.
					if (!StringTools.isBlankStr(s) && s.startsWith(strData) && s.length() == (6 + len)) {

						serialNumber = rs.getString("num");

						// 序列号加1
						currentNumber = Integer.parseInt(serialNumber.substring(6));
						currentNumber++;

						serialNumber = strData + StringTools.repeatString("0", len - (currentNumber + "").length())
								+ currentNumber;
					} else {
						// 存在序列号不是空
						if (!StringTools.isBlankStr(s)) {
							// 形式不正确重置为1
							if (s.length() != (6 + len)) {
								System.out.println(getPrefixMsg() + "序列号生成警告:存在的序列号[ID:" + number
										+ "]被重置,引用过模板ID[" + desc + "]");
							}
						}
						serialNumber = strData + StringTools.repeatString("0", len - 1) + "1";
					}

					// 修改序列号
					PreparedStatement ps = _conn
							.prepareStatement("Update Sequence_sys set SerialNumber=?,Description=? where Id=" + number);
					ps.setString(1, serialNumber);
					ps.setString(2, desc);
					ps.execute();
					ps.close();
				} else {

					System.out.println(getPrefixMsg() + "序列号错误:定义序列号[" + number + "]不存在");

				}
			}

			catch (Exception ex) {
				ex.printStackTrace();
			}

			finally {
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

	// 生成年流水号
	@Override
	public String yearSerial(Connection conn, int number, int len) {
		// Works like dateSerial, but with the 4-digit year as the stamp, so the counter restarts
		// each year.
		synchronized (dateSerialLock) {
			Calendar cal = Calendar.getInstance();

			int year = cal.get(Calendar.YEAR);

			Connection _conn = conn;

			String strData = year + "";

			String serialNumber = null;

			int currentNumber = 0;

			try {
				if (conn == null) {
					_conn = ConnectionManager.getInstance().getConnection();
				}

				Statement smt = _conn.createStatement();

				ResultSet rs = smt
						.executeQuery("Select SerialNumber as num,Description from Sequence_sys where Id=" + number);

				// 寻找序列号
				if (rs.next()) {
					String s = rs.getString("num");

					// 获得引用的模板
					String desc = rs.getString("Description");
					String tid = (context != null) ? (context.getTemplatePara().getTemplate().getTemp_Id() + "") : null;

					// 设置新描述
					desc = setDescription(desc, tid);

					// Here the counter follows the 4-character year, so the expected length is 4 +
					// len.
					if (!StringTools.isBlankStr(s) && s.startsWith(strData) && s.length() == (4 + len)) {

						serialNumber = rs.getString("num");

						// 序列号加1
						currentNumber = Integer.parseInt(serialNumber.substring(4));
						currentNumber++;

						serialNumber = strData + StringTools.repeatString("0", len - (currentNumber + "").length())
								+ currentNumber;
					} else {
						// 存在序列号不是空
						if (!StringTools.isBlankStr(s)) {
							// 形式不正确重置为1
							if (s.length() != (4 + len)) {
								System.out.println(getPrefixMsg() + "序列号生成警告:存在的序列号[ID:" + number
										+ "]被重置,引用过模板ID[" + desc + "]");
							}
						}
						serialNumber = strData + StringTools.repeatString("0", len - 1) + "1";
					}

					// 修改序列号
					PreparedStatement ps = _conn
							.prepareStatement("Update Sequence_sys set SerialNumber=?,Description=? where Id=" + number);
					ps.setString(1, serialNumber);
					ps.setString(2, desc);
					ps.execute();
					ps.close();
				} else {

					System.out.println(getPrefixMsg() + "序列号错误:定义序列号[" + number + "]不存在");

				}
			}

			catch (Exception ex) {
				ex.printStackTrace();
			}

			finally {
				if (conn == null) {
					ConnectionManager.close(_conn);
				}

			}

			return serialNumber;
		}
	}

	// ///////////////////////////////////////////////////////////////////////

	// 文件处理

	public String urlEncoding(String s) throws Exception {
		// Builds one of two link forms. A path under the default attachment directory gets t=0 and
		// its remainder encoded. Any other path is split at its last '/', and the prefix is
		// registered in saveUrl under a numeric id passed as t. A path that is not under the
		// default directory and has no '/' yields "".
		if (s == null) {
			return "";
		}

		StringBuffer sb = new StringBuffer();

		int pos = -1;
		if (s != null && s.startsWith(DEFAULT_ATTACHMENT_PATH)) {
			pos = DEFAULT_ATTACHMENT_PATH.length();
			// 是否使用预览插件
			if (showPdf) {
				sb.append("/engine/");
			}
			// Base64 output may contain '+', which a query string reads as a space, so it is
			// swapped for '|'.
			sb.append("showfile.jsp?t=0&f=").append(Y9Base64.encode(s.substring(pos)).replace('+', '|'));

			return sb.toString();
		}
		pos = s.lastIndexOf("/");
		if (pos != -1) {
			String prefix = s.substring(0, pos + 1);

			String id = null;
			// The map stores each prefix in both directions, prefix to id and id to prefix, so its
			// size grows by two per new prefix. Example: it starts at size 1, so the first new
			// prefix gets id "1", the size becomes 3, and the next prefix gets "3".
			if ((id = (String) saveUrl.get(prefix)) == null) {
				synchronized (saveUrl) {
					id = saveUrl.size() + "";

					saveUrl.put(prefix, id);
					saveUrl.put(id, prefix);
				}
			}

			// 是否使用预览插件
			if (showPdf) {
				sb.append("/engine/");
			}

			sb.append("showfile.jsp?t=").append(id).append("&f=")
					.append(Y9Base64.encode(s.substring(pos + 1)).replace('+', '|'));
		}

		return sb.toString();
	}

	/**
	 * Process-wide and shared by every instance. Nothing in this class removes entries from it.
	 */
	private static HashMap saveUrl = new HashMap();
	private static final String DEFAULT_ATTACHMENT_PATH = "/WEB-INF/attachment/";
	static {
		// Seeds id "0" so that t=0 links from the default-path branch resolve back to that
		// directory.
		saveUrl.put("0", DEFAULT_ATTACHMENT_PATH);
	}

	/**
	 * Returns null for an id that was never issued.
	 */
	public static String getSaveUrl(String id) {
		return (String) saveUrl.get(id);
	}

	/**
	 * Keys are lowercase extensions without the dot. The lookup is linear and the first match
	 * wins.
	 */
	private static final String[][] CONTENT_TYPE = { { "doc", "application/msword" },
			{ "xls", "application/msexcel" },
			{ "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" },
			{ "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" },
			{ "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation" },

			{ "jar", "application/x-java-archive" }, { "jnlp", "application/x-java-jnlp-file" },
			{ "pdf", "application/pdf" }, { "jar", "application/x-java-archive" },
			{ "ppt", "application/vnd.ms-powerpoint" }

	};

	private static final String[] IMAGEFILE_EXT = { ".gif", ".jpg", ".bmp", ".png" };

	/**
	 * Takes the text after the last dot and lowercases it. Example: "Report.DOCX" gives the Word
	 * document type, while "a.tar.gz" looks up "gz" and falls back to application/octet-stream. A
	 * null name, or one without a dot, also gets application/octet-stream.
	 */
	public static String getContentTypeByFileName(String fileName) {

		int pos = -1;
		if (fileName != null) {
			pos = fileName.lastIndexOf(".");
		}
		if (pos == -1) {
			return "application/octet-stream";
		}

		String ext = fileName.substring(pos + 1).toLowerCase();

		for (int i = 0; i < CONTENT_TYPE.length; i++) {
			if (ext.equals(CONTENT_TYPE[i][0])) {
				return CONTENT_TYPE[i][1];
			}
		}

		return "application/octet-stream";
	}

	/**
	 * Returns 0 for a null or empty URL, 1 when it ends in an image extension, and 2 otherwise.
	 * The match ignores case, so "x.JPG" gives 1.
	 */
	public int getFileType(String url) {
		if (url == null || url.equals("")) {
			return 0;
		}

		String _url = url.toLowerCase();
		for (int i = 0; i < IMAGEFILE_EXT.length; i++) {
			if (_url.endsWith(IMAGEFILE_EXT[i])) {
				return 1;
			}

		}

		return 2;
	}

	/**
	 * Returns the whole string when it contains no '/'.
	 */
	public String getFileName(String url) {
		if (url == null || url.equals("")) {
			return "";
		}

		int pos = url.lastIndexOf("/");

		return url.substring(pos + 1);
	}

	/**
	 * Any exception, including a missing context, yields false. So without a context, isNull and
	 * isNotNull can both be false.
	 */
	public boolean isNull(String var) {
		try {
			return (context.get(var) == null);
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isNotNull(String var) {
		try {
			return (context.get(var) != null);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads the PermissionValid object stored under per_smartform_permit and returns 1 for
	 * allowed. It returns 0 when access is denied or when any step throws, for example when that
	 * object is absent.
	 */
	public int isPermit(String expression) {
		try {

			PermissionValid permit = (PermissionValid) context.get("per_smartform_permit");

			if (context != null) {
				permit.setTemplatePara(context.getTemplatePara());
			}

			boolean r = permit.isValidAccess(expression);

			return r ? 1 : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Expects a global parameter of the form "type,value". Type 0 returns value as the URL. Type 1
	 * treats value as an I_UrlSelector class name, creates a new instance on each call, and asks
	 * it for the URL using this context. A missing parameter or any other type returns null.
	 */
	public String getSelectorUrl(String name) throws Exception {

		String para = GlobalParameter.getInstance().getParameter(name);

		if (para == null) {
			return null;
		}

		int pos = para.indexOf(",");

		String type = para.substring(0, pos);
		String url = para.substring(pos + 1);

		if ("0".equals(type)) {
			return url;
		} else if ("1".equals(type)) {
			I_UrlSelector selctor = (I_UrlSelector) Class.forName(url).newInstance();

			return selctor.getUrlSelector(context);
		} else {
			return null;
		}
	}

	/**
	 * Cached reflective handle for the online check. It stays null while the lookup keeps failing,
	 * so every call retries the lookup.
	 */
	private static Method onlineMethod = null;

	/**
	 * Calls the static getOnline(String) of the named class and returns its integer status. It
	 * returns -1 when the class or method cannot be found or the call throws.
	 */
	public static int getOnline(String loginId) {

		if (onlineMethod == null) {
			synchronized (saveEncoding) {
				try {

					Class[] paramTypes = new Class[1];

					paramTypes[0] = String.class;

					Class judgeClass = Class.forName("net.sysplat.access.external.UserOnlineJudge");

					onlineMethod = judgeClass.getMethod("getOnline", paramTypes);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		if (onlineMethod != null) {
			try {

				Integer status = (Integer) onlineMethod.invoke(null, loginId);

				return status.intValue();
			} catch (Exception e) {
				return -1;
			}
		} else {
			return -1;
		}
	}

	/**
	 * Returns 1 whenever a winmode parameter exists, whatever its value, and 0 when it is absent.
	 */
	public int getWinMode() {

		String para = GlobalParameter.getInstance().getParameter("winmode");

		return (para != null) ? 1 : 0;
	}

}
