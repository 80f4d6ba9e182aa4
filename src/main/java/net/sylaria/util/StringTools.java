/*
 * Static helpers shared by the application: blank and number checks, date parsing and formatting,
 * escaping for HTML, XML and JavaScript, hierarchy and sort-order codes, lookups for "session."
 * and "form." keys, HTML and URL splitting, width-based truncation and a password digest. Date
 * parsing runs through parseDate, which turns '-' into '/' and tries each pattern strictly;
 * isDate, stringToTimestamp, stringToDate and the formatting getFormValue all build on it. The
 * escaping methods return "" for null, so request values can be passed straight in.
 */
package net.sylaria.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.Operator;

/**
 * <p>Description: 字符串、日期、HTML/XML/JavaScript转义、层次编码等通用静态工具</p>
 */
public final class StringTools
{
	/** 层次编码每一级的长度 */
	private static final int HIERARCHY_LEN = 3;

	/**
	 * The pattern is used with matches(), so the whole string must be digits: no sign, no blanks,
	 * and "" fails.
	 */
	private static final Pattern INTEGER = Pattern.compile("\\d+");

	/**
	 * It accepts forms such as "12", "-3.", "+.5" and "1.25", and rejects exponents and thousands
	 * separators. isNumeric trims the value before matching.
	 */
	private static final Pattern NUMERIC = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");

	/** 可接受的日期格式：分隔符为'-'或'/'，时间部分可选 */
	private static final String[] DATE_PATTERNS = {"yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd"};

	private static final String[] IMAGE_EXTS = {"jpg", "jpeg", "gif", "png", "bmp", "tif", "tiff", "ico", "svg", "webp"};

	private StringTools()
	{
	}

	/**
	 * null 返回 ""，否则原样返回
	 */
	public static String ifNull(String s)
	{
		return s == null ? "" : s;
	}

	/**
	 * s 为 null 或空白时返回 def
	 */
	public static String ifNull(String s, String def)
	{
		// Unlike the one-argument ifNull, whitespace-only input is also replaced, so ifNull("  ",
		// "x") gives "x".
		return isBlankStr(s) ? def : s;
	}

	/**
	 * null、"" 或只含空白字符时为 true
	 */
	public static boolean isBlankStr(String s)
	{
		return s == null || s.trim().length() == 0;
	}

	/**
	 * null 或 "" 时为 true
	 */
	public static boolean isEmptyString(String s)
	{
		return s == null || s.length() == 0;
	}

	/**
	 * 全部为十进制数字时为 true，长度不限（可超过 int/long 的范围，如17位身份证本体码）
	 */
	public static boolean isInteger(String s)
	{
		return s != null && INTEGER.matcher(s).matches();
	}

	/**
	 * 十进制数（可带正负号和小数部分）时为 true；null 为 false
	 */
	public static boolean isNumeric(String s)
	{
		return s != null && NUMERIC.matcher(s.trim()).matches();
	}

	/**
	 * 日期字符串检查：yyyy-MM-dd 或 yyyy/MM/dd，后面可带 HH:mm 或 HH:mm:ss，日期须真实存在
	 */
	public static boolean isDate(String s)
	{
		return parseDate(s) != null;
	}

	/**
	 * 把日期字符串（格式同 isDate）转成 Timestamp；空白返回 null，格式错误时抛出 IllegalArgumentException
	 */
	public static Timestamp stringToTimestamp(String s)
	{
		if (isBlankStr(s))
		{
			return null;
		}
		Date d = parseDate(s);
		if (d == null)
		{
			throw new IllegalArgumentException("日期格式错误[" + s + "]");
		}
		return new Timestamp(d.getTime());
	}

	/**
	 * 同 stringToTimestamp，返回 java.sql.Date
	 */
	public static java.sql.Date stringToDate(String s)
	{
		Timestamp t = stringToTimestamp(s);
		return t == null ? null : new java.sql.Date(t.getTime());
	}

	private static Date parseDate(String s)
	{
		if (isBlankStr(s))
		{
			return null;
		}
		// Normalizing '-' to '/' lets one set of patterns accept both separators, so "2020-01-02
		// 10:11" becomes "2020/01/02 10:11".
		String v = s.trim().replace('-', '/');
		// 忽略秒后面的小数部分（如数据库返回的 "2020-01-02 10:11:12.0"）
		int dot = v.lastIndexOf('.');
		// The dot is cut only when it comes after the last colon. A dot in a value with no time
		// part stays, and parsing then fails.
		if (dot > 0 && v.indexOf(':') != -1 && dot > v.lastIndexOf(':'))
		{
			v = v.substring(0, dot);
		}
		// The patterns run from longest to shortest. Because a pattern must consume the whole
		// string, "2020/01/02 10:11" fails the seconds pattern and matches the minutes pattern.
		for (int i = 0; i < DATE_PATTERNS.length; i++)
		{
			SimpleDateFormat df = new SimpleDateFormat(DATE_PATTERNS[i]);
			// Strict mode rejects impossible dates such as 2021/02/30 instead of rolling them into
			// March.
			df.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = df.parse(v, pos);
			// Requiring the position to reach the end rejects trailing text: "2020/01/02x" parses
			// a date prefix but is refused.
			if (d != null && pos.getIndex() == v.length())
			{
				return d;
			}
		}
		return null;
	}

	/**
	 * 当前时间
	 */
	public static Timestamp getCurrentSqlTime()
	{
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * 按系统日期格式（Configuration.getDateFormat）输出；java.sql.Date 只输出日期，其它带时间 HH:mm:ss；null 返回 ""
	 */
	public static String dateToString(Date d)
	{
		// java.sql.Date values print as a date only, while a plain Date or a Timestamp also gets
		// the time.
		return dateToString(d, !(d instanceof java.sql.Date));
	}

	/**
	 * 按系统日期格式输出，withTime 为 true 时再加 " HH:mm:ss"；null 返回 ""
	 */
	public static String dateToString(Date d, boolean withTime)
	{
		if (d == null)
		{
			return "";
		}
		// Each call builds its own SimpleDateFormat, so no formatter state is shared between
		// threads.
		String pattern = Configuration.getInstance().getDateFormat();
		if (withTime)
		{
			pattern += " HH:mm:ss";
		}
		return new SimpleDateFormat(pattern).format(d);
	}

	/**
	 * 读取结果集中的时间列并带时间输出；空值返回 ""
	 */
	public static String dateToString(ResultSet rs, int col) throws SQLException
	{
		// getTimestamp keeps the time part, and a SQL NULL comes back as null, which prints as "".
		return dateToString(rs.getTimestamp(col), true);
	}

	public static String dateToString(ResultSet rs, String col) throws SQLException
	{
		return dateToString(rs.getTimestamp(col), true);
	}

	/**
	 * 按指定格式输出日期；null 返回 ""
	 */
	public static String getDateByFormat(Date d, String pattern)
	{
		if (d == null)
		{
			return "";
		}
		return new SimpleDateFormat(pattern).format(d);
	}

	/**
	 * s 重复 n 次；n 小于等于 0 返回 ""
	 */
	public static String repeatString(String s, int n)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
		{
			sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * 用于 HTML 元素属性值：转义 &amp; &lt; &gt; &quot; &#39;；null 返回 ""
	 */
	public static String toHtmlElementValue(String s)
	{
		// The only difference from toXmlString is the replacement for the apostrophe.
		return escapeMarkup(s, "&#39;");
	}

	/**
	 * 转义 &amp; &lt; &gt; &quot;，单引号转为 apos；null 返回 ""
	 */
	private static String escapeMarkup(String s, String apos)
	{
		if (s == null)
		{
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				// The escaping works character by character in one pass, so the '&' of an entity
				// produced here is never escaped again.
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append(apos); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 文本转为 HTML 显示：转义 &amp; &lt; &gt; &quot;，换行转为 &lt;br&gt;；null 返回 ""
	 */
	public static String toHtmlString(String s)
	{
		if (s == null)
		{
			return "";
		}
		// Escaping runs before the <br> tags are inserted, so those tags stay intact. "\r\n" is
		// replaced first so that a Windows line break gives one <br>, not two.
		String v = htmlText(s);
		return v.replace("\r\n", "<br>").replace("\n", "<br>").replace("\r", "<br>");
	}

	/**
	 * 文本转为 HTML 安全文本：转义 &amp; &lt; &gt; &quot;；null 返回 ""
	 */
	public static String htmlText(String s)
	{
		if (s == null)
		{
			return "";
		}
		// '&' must be replaced first; replacing it later would turn "&lt;" into "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * HTML 转为纯文本：&lt;br&gt;、&lt;p&gt; 转为换行，去掉其余标签，还原常用实体
	 */
	public static String htmlToText(String s)
	{
		if (s == null)
		{
			return "";
		}
		// Script and style blocks are removed together with their contents. (?s) lets .*? span
		// lines, and \1 requires the matching closing tag.
		String v = s.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1\\s*>", "");
		v = v.replaceAll("(?i)<br\\s*/?>|</p\\s*>", "\n");
		// Every other tag is removed only after br and </p> have already become line breaks.
		v = v.replaceAll("<[^>]*>", "");
		// &amp; is decoded last, so "&amp;lt;" ends as the literal text "&lt;" instead of "<".
		return v.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
	}

	/**
	 * XML 内容或属性值转义：&amp; &lt; &gt; &quot; &apos;；null 返回 ""
	 */
	public static String toXmlString(String s)
	{
		return escapeMarkup(s, "&apos;");
	}

	/**
	 * JavaScript 字符串常量转义：\\ \" \' 回车 换行；null 返回 ""
	 */
	public static String toJavaScript(String s)
	{
		if (s == null)
		{
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\'': sb.append("\\'"); break;
				// Line breaks become the \r and \n escapes, because a raw line break cannot appear
				// inside a JavaScript string literal.
				case '\r': sb.append("\\r"); break;
				case '\n': sb.append("\\n"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 文件名用于 Content-Disposition 头：按 GBK 取字节，再按 ISO-8859-1 组成字符串
	 */
	public static String u2a(String s)
	{
		if (s == null)
		{
			return "";
		}
		try
		{
			// ISO-8859-1 maps each byte to one char, so the string carries the raw GBK bytes. If
			// GBK is unavailable, the name is returned unchanged.
			return new String(s.getBytes("GBK"), "ISO-8859-1");
		}
		catch (java.io.UnsupportedEncodingException ex)
		{
			return s;
		}
	}

	/**
	 * key 为 "session.xxx"：取第一个'.'后的名称，先从登录用户（会话 user_Info）的属性中取，
	 * user_id/org_id 取用户ID和机构ID，再取会话中同名的字符串属性；取不到返回 null
	 */
	public static String getSessionValue(HttpServletRequest req, String key)
	{
		if (req == null || key == null)
		{
			return null;
		}
		// With no '.' in the key, indexOf gives -1 and the whole key is used as the name.
		String name = key.substring(key.indexOf('.') + 1);
		// getSession(false) keeps a lookup from creating a session; with no session the result is
		// null.
		HttpSession session = req.getSession(false);
		if (session == null)
		{
			return null;
		}
		Operator op = (Operator) session.getAttribute("user_Info");
		if (op != null)
		{
			// A user attribute with the same name wins over the built-in id aliases and over the
			// session attribute.
			String v = op.getAttribute(name);
			if (v != null)
			{
				return v;
			}
			if (name.equalsIgnoreCase("user_id") || name.equalsIgnoreCase("userid") || name.equalsIgnoreCase("loginid"))
			{
				return op.getUserId();
			}
			if (name.equalsIgnoreCase("org_id") || name.equalsIgnoreCase("orgid"))
			{
				return op.getUserOrgId();
			}
		}
		Object o = session.getAttribute(name);
		// A session attribute that is not a String gives null.
		return o instanceof String ? (String) o : null;
	}

	/**
	 * key 为 "form.xxx"：去掉第一个'.'及其前面的部分，取请求参数
	 */
	public static String getFormValue(HttpServletRequest req, String key)
	{
		if (req == null || key == null)
		{
			return null;
		}
		return req.getParameter(key.substring(key.indexOf('.') + 1));
	}

	public static String getFormValue(I_ValuesObject req, String key)
	{
		if (req == null || key == null)
		{
			return null;
		}
		return req.getParameter(key.substring(key.indexOf('.') + 1));
	}

	/**
	 * 同 {@link #getFormValue(I_ValuesObject, String)}；format 为字段的数据格式，值为日期时按该格式输出
	 */
	public static String getFormValue(I_ValuesObject req, String key, String format)
	{
		String value = getFormValue(req, key);
		// Only values that parse as dates are reformatted, so "2020-01-02" with format
		// "dd/MM/yyyy" gives "02/01/2020". Any other value is returned as it is.
		if (format != null && format.length() > 0 && isDate(value))
		{
			return getDateByFormat(stringToTimestamp(value), format);
		}
		return value;
	}

	/**
	 * 新子节点的层次编码。编码每级3位；parentHier 为 null 表示根，maxChildHier 为当前最大的子节点编码，
	 * 没有子节点时为 null，结果为 parentHier+"001"，否则为 parentHier+（最大子编码末级+1，补足3位）
	 */
	public static String getHierarchy(String parentHier, String maxChildHier)
	{
		String parent = ifNull(parentHier);
		int next = 1;
		// Only the last three characters of the largest child are read: parent "001" with largest
		// child "001004" gives "001005". A short or non-numeric largest child restarts at "001".
		if (!isBlankStr(maxChildHier) && maxChildHier.length() >= HIERARCHY_LEN)
		{
			String last = maxChildHier.substring(maxChildHier.length() - HIERARCHY_LEN);
			if (isInteger(last))
			{
				next = Integer.parseInt(last) + 1;
			}
		}
		return parent + padOrder(next);
	}

	/**
	 * 排序时的下一级编码：current 为空时取第 i 个（"001"…），否则 current+1，补足3位
	 */
	public static String getNextOrder(String current, int i)
	{
		// current "007" gives "008"; a blank or non-numeric current falls back to i, so i = 3
		// gives "003".
		int next = isInteger(current) ? Integer.parseInt(current) + 1 : i;
		return padOrder(next);
	}

	private static String padOrder(int n)
	{
		String s = String.valueOf(n);
		// The number is padded to three digits, so 5 gives "005" and 42 gives "042". A longer
		// number is left as it is.
		while (s.length() < HIERARCHY_LEN)
		{
			s = "0" + s;
		}
		return s;
	}

	/**
	 * SQL in() 的内容：'a','b',...；null 返回 ""
	 */
	public static String getStringArr(String[] a)
	{
		if (a == null)
		{
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.length; i++)
		{
			if (i > 0)
			{
				sb.append(',');
			}
			// Each element is wrapped in single quotes as it stands, so {"a","b"} gives 'a','b'.
			// An empty array gives "".
			sb.append('\'').append(a[i]).append('\'');
		}
		return sb.toString();
	}

	/**
	 * 用 sep 连接数组；null 返回 ""
	 */
	public static String concate(String[] a, String sep)
	{
		if (a == null)
		{
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.length; i++)
		{
			if (i > 0)
			{
				sb.append(sep);
			}
			sb.append(a[i]);
		}
		return sb.toString();
	}

	/**
	 * 把 HTML 页面分为三段：{&lt;body&gt;标签前的部分, body 内容, &lt;/body&gt;后的部分}；
	 * 没有 body 标签时整个内容为 body
	 */
	public static String[] splitHtmlContent(String html)
	{
		// By default the whole input counts as the body, and that result is kept when there is no
		// "<body" or it has no closing '>'.
		String[] result = new String[] {"", ifNull(html), ""};
		if (html == null)
		{
			return result;
		}
		String lower = html.toLowerCase();
		int start = lower.indexOf("<body");
		if (start != -1)
		{
			int gt = lower.indexOf('>', start);
			if (gt != -1)
			{
				// lastIndexOf takes the final "</body". If it is absent (-1) or lies before the
				// opening tag's '>', the body runs to the end of the text.
				int end = lower.lastIndexOf("</body");
				if (end < gt)
				{
					end = html.length();
				}
				result[0] = html.substring(0, start);
				result[1] = html.substring(gt + 1, end);
				// The tail starts after the '>' of the closing tag. If there is no closing tag, or
				// that tag has no '>', the tail is "".
				int endGt = end < html.length() ? lower.indexOf('>', end) : -1;
				result[2] = endGt == -1 ? "" : html.substring(endGt + 1);
			}
		}
		return result;
	}

	/**
	 * 取得 HTML 页面 body 中的内容，用于嵌入到其它页面
	 */
	public static String cutHtmlContent(String html)
	{
		return splitHtmlContent(html)[1];
	}

	/**
	 * 分解 URL 的参数为 {名称, 值} 对；第一对为 {"querystring", '?'后的原始参数串}，
	 * 参数中显式给出的 querystring 在其后、会覆盖它
	 */
	public static String[][] splitUrlParameter(String url)
	{
		ArrayList list = new ArrayList();
		if (url != null)
		{
			int q = url.indexOf('?');
			// Without a '?', the whole string is the query only if it contains '='. So "a=1&b"
			// gives querystring "a=1&b", then {a,"1"} and {b,""}, while a plain path gives an
			// empty querystring.
			String query = q == -1 ? (url.indexOf('=') == -1 ? "" : url) : url.substring(q + 1);
			list.add(new String[] {"querystring", query});
			String[] pairs = query.split("&");
			for (int i = 0; i < pairs.length; i++)
			{
				// Empty pieces from "&&" or a leading '&' are skipped. A piece without '=' gets an
				// empty value.
				if (pairs[i].length() == 0)
				{
					continue;
				}
				int eq = pairs[i].indexOf('=');
				if (eq == -1)
				{
					list.add(new String[] {pairs[i], ""});
				}
				else
				{
					list.add(new String[] {pairs[i].substring(0, eq), pairs[i].substring(eq + 1)});
				}
			}
		}
		return (String[][]) list.toArray(new String[list.size()][]);
	}

	/**
	 * 按显示宽度截取：中文等非ASCII字符计1，ASCII字符计 rate（rate&lt;=0 时按1计），
	 * 累计超过 limit 时截断；limit&lt;=0 或不超过时原样返回
	 */
	public static String splitString(String s, int limit, double rate)
	{
		if (s == null || limit <= 0)
		{
			return s;
		}
		double r = rate <= 0 ? 1 : rate;
		double width = 0;
		for (int i = 0; i < s.length(); i++)
		{
			// Characters below 128 add rate and all others add 1. With limit 4 and rate 0.5,
			// "abcdefgh" (width 4) is kept whole, while five CJK characters are cut to four.
			width += s.charAt(i) < 128 ? r : 1;
			if (width > limit)
			{
				// The character that pushes the width past the limit is excluded.
				return s.substring(0, i);
			}
		}
		return s;
	}

	/**
	 * 数值格式化：precision 位小数，thousands 为 true 时加千分位；非数值原样返回
	 */
	public static String getFormatFloatValue(String v, int precision, boolean thousands)
	{
		if (!isNumeric(v))
		{
			return v;
		}
		// "1234.5" with precision 2 and thousands on gives "1,234.50". A precision of 0 or less
		// gives no decimal part.
		StringBuilder pattern = new StringBuilder(thousands ? "#,##0" : "0");
		if (precision > 0)
		{
			pattern.append('.').append(repeatString("0", precision));
		}
		// BigDecimal keeps long inputs exact before formatting. The trim matches the trimmed check
		// in isNumeric.
		return new DecimalFormat(pattern.toString()).format(new java.math.BigDecimal(v.trim()));
	}

	/**
	 * 按扩展名判断是否为图片文件
	 */
	public static boolean isImageFile(String name)
	{
		if (name == null)
		{
			return false;
		}
		int pos = name.lastIndexOf('.');
		if (pos == -1)
		{
			return false;
		}
		// Only the text after the last dot counts, compared in lower case, so "photo.JPG" matches
		// but "a.jpg.txt" does not.
		String ext = name.substring(pos + 1).toLowerCase();
		for (int i = 0; i < IMAGE_EXTS.length; i++)
		{
			if (IMAGE_EXTS[i].equals(ext))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * 随机唯一的分隔标记（32位十六进制）
	 */
	public static String generateBoundary()
	{
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * 密码单向加密：SHA-256( loginId + password )，按 UTF-8 取字节，结果为64位小写十六进制。
	 * null 按 "" 处理
	 */
	public static String encoder(String password, String loginId)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// The loginId comes before the password, so the same password gives different digests
			// for different users. The 32-byte digest becomes 64 hex characters.
			byte[] b = md.digest((ifNull(loginId) + ifNull(password)).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(64);
			for (int i = 0; i < b.length; i++)
			{
				// Character.forDigit yields lowercase a-f, and the 0xF masks drop the sign bits of
				// negative bytes.
				sb.append(Character.forDigit((b[i] >> 4) & 0xF, 16)).append(Character.forDigit(b[i] & 0xF, 16));
			}
			return sb.toString();
		}
		catch (java.security.NoSuchAlgorithmException ex)
		{
			throw new IllegalStateException(ex);
		}
	}
}
