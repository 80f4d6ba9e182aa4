package net.gartania.engine.control;

import java.io.File;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.Pagination;
import net.gartania.engine.SimpleListField;
import net.gartania.engine.common.BaseComponent;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.MapObject;
import net.sylaria.common.RequestObject;
import net.sylaria.util.Configuration;
import net.sylaria.util.GUID;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

public class PicTextManager extends BaseComponent {

	// 预定义常量
	private final static int DEFAULT_LINES = 8; // 默认情况下，每栏的行数
	private final static int DEFAULT_CHAR_SIZE = 30; // 默认情况下，每行字符数的大小

	// 预定义图片对齐定义
	private static final String[] picAlign = { "left", "right", "top",
			"center", "baseline" };
	private static final boolean isWeblogic = Configuration.getInstance()
			.getWebServer().equals("weblogic");

	private int SHOW_NOT_SETTING = 0;
	private int SHOW_FROM_PAGE = 1;
	private int SHOW_FROM_FIELD = 2;

	private Pagination pagination = null;

	// 本组件各种参数定义开始
	private String tableName; // 图文混排中的表名称，该表至少包含一个图片字段和一个文字字段
	private String picFieldList; // 显示的图片字段列表，请注意：多个字段可用逗号分隔，支持字符型和二进制型字段；
									// 二进制字段会于temp临时目录下生成图片的物理文件
	private String pictureAlign; // 配图的默认对齐方式
	private String titleField; // 文字字段列表(单一字段)
	private String filter; // 过滤出符合条件的图和文字字段内容
	private String sortField; // 显示顺序,字段名称 [asc|desc]
	private String showPage; // 显示详细内容使用的URL；如写成 &lt;$字段名$&gt; 则从该字段获取URL
	private String parameter; // 详细连结的参数，用&lt;$ $&gt;的办法带入字段值，例如 p1=&lt;$关键字段1$&gt;&p2=&lt;$关键字段2$&gt;
	// 布局
	private String listParam; // 列表的布局和尺寸等综合参数；[每栏行数,每行栏数,每行字符数,列表外框宽度,列表外框高度,目标窗口]
								// 例如：6,3,80,760,150,mainframe
								// 或：6,3 或：6
	private String title; // 自定义标题，可为图片URL
	private String pictureAttr; // 图片/CSS样式
	private String titleCss; // 列表单元格的CSS样式
	private String scrollParam; // [方向,速度,宽度,高度,边框大小,边线颜色,文字颜色,背景颜色]
	private String more; // [更多URL,更多图片URL,图片放置位置(0:在前;1:在后),文字(#不显示),窗体目标]
	private String moreText = "更多...";
	private String moreTarget = "";
	private String cssStyle; // 整单试图的CSS样式定义
	private String mainStyle; // 标题栏的CSS样式
	private String dataListStyle; // 数据列表的布局描述CSS
	private String queryField = null;
	private String pagePara = null;

	private String paramField = null; // 收集从参数过来的多个字段，目的一次取出，用","号分隔

	private int eachColumnNumber = 1;
	private int lineNumber = DEFAULT_LINES;

	private String[] listStyle = null;
	private String[] fields = null;
	private String[] callParamFromField = null;
	private String showPageField = null; // 从哪个指定字段获取URL

	int showContnetMethod = SHOW_NOT_SETTING; // 点击中间标题所要弹出的页面实现使用何种方式获取

	// 本组件各种参数定义结束

	private ResultSetMetaData rsd = null;

	// 运行时参数变量声明
	int intLimitLineChars = DEFAULT_CHAR_SIZE; // 显示多少字符后截断
	int pAlign = -1; // 配图的对齐方式(picAlign数组下标)
	private String showTarget = ""; // 点击显示的文件，显示的目标窗口名称

	private String appDir = null; // 本系统所在目录

	/**
	 * 
	 * 初始化公共属性和自己的特殊属性
	 */
	@Override
	protected void doInitAttribute(String componentXmlAttribute) throws Exception {

		tableName = getAttribute("tableName"); // 图文混排中的表名称，该表至少包含一个图片字段和一个文字字段
		picFieldList = getAttribute("picFieldList"); // 显示的图片字段列表，请注意：多个字段可用逗号分隔
		pictureAlign = getAttribute("picAlign"); // 配图的对齐方式
		titleField = getAttribute("titleField"); // 文字字段
		filter = getAttribute("filter"); // 过滤出符合条件的图和文字字段内容
		sortField = getAttribute("sortField"); // 显示顺序,字段名称
													// [asc|desc]
		showPage = getAttribute("showPage"); // 详细内容使用的URL，点击是才打开指定URL
		parameter = getAttribute("parameter"); // 详细连结的参数
		listParam = getAttribute("ListParam"); // 列表的布局和尺寸等综合参数；[每栏行数,每行栏数,每行字符数,列表外框宽度,列表外框高度]
		title = getAttribute("title"); // 自定义标题，可为图片URL
		scrollParam = getAttribute("scrollParam"); // 方向,速度,宽度,高度,边框大小,边线颜色,文字颜色,背景颜色
		more = getAttribute("more");

		if (!StringTools.isBlankStr(more)) {
			String[] tempMore = more.split(";");
			more = tempMore[0];
			if (tempMore.length > 3 && !StringTools.isBlankStr(tempMore[3])) {
				if (!tempMore[3].equals("#")) {
					moreText = tempMore[3];
				} else {
					moreText = "";
				}
			}
			if (tempMore.length > 1 && !StringTools.isBlankStr(tempMore[1])) {
				if (moreText.equals("")) {
					moreText = "<img src=\"" + tempMore[1] + "\" border=\"0\">";
				} else {
					boolean isIconLeft = true;
					if (tempMore.length > 2 && tempMore[2].equals("1")) {
						isIconLeft = false;
					}
					if (isIconLeft) {
						moreText = "<img src=\"" + tempMore[1] + "\" border=\"0\">&nbsp;" + moreText;
					} else {
						moreText += "<img src=\"" + tempMore[1] + "\" border=\"0\">";
					}
				}
			}
			if (tempMore.length > 4 && !StringTools.isBlankStr(tempMore[4])) {
				moreTarget = " target=\"" + tempMore[4] + "\"";
			}
		}

		cssStyle = getAttribute("cssStyle");
		mainStyle = getAttribute("mainStyle");
		pictureAttr = getAttribute("pictureAttr");
		titleCss = getAttribute("titleCss");
		dataListStyle = getAttribute("listStyle");
		queryField = getAttribute("queryField");
		pagePara = getAttribute("pagePara");
		if (!StringTools.isBlankStr(dataListStyle)) {
			dataListStyle = getDataListCssStyle();
		}

		if (!StringTools.isBlankStr(listParam)) {
			listStyle = listParam.split(",");
		}
		fields = picFieldList.split(",");

		if (!StringTools.isBlankStr(showPage)) {
			int temp_int1 = -1;
			int temp_int2 = -1;
			temp_int1 = showPage.indexOf("<$");
			temp_int2 = showPage.indexOf("$>");
			if (temp_int1 != -1 && temp_int2 != -1 && temp_int2 > temp_int1) {
				showPageField = showPage.substring(temp_int1 + 2, temp_int2);
				showContnetMethod = SHOW_FROM_FIELD;
			} else {
				showContnetMethod = SHOW_FROM_PAGE;
			}
			if (showContnetMethod == SHOW_FROM_PAGE) {
				callParamFromField = getParamField();
			}
		}
		if (listStyle != null) {
			if (listStyle.length >= 3 && isInteger(listStyle[2], -1)) {
				try {
					this.intLimitLineChars = Integer.parseInt(listStyle[2], 10);
				} catch (Exception erp) {

				}
			}
			if (listStyle.length >= 6 && !StringTools.isBlankStr(listStyle[5])) {
				showTarget = " target=\"" + listStyle[5] + "\"";
			}
		}

		if (!StringTools.isBlankStr(pictureAlign)) {
			try {
				this.pAlign = Integer.parseInt(pictureAlign, 10);
			} catch (Exception erp) {

			}
		}
	}

	private String[] getParamField() {
		StringBuffer fields = new StringBuffer();
		int t1, t2;
		if (StringTools.isBlankStr(parameter)) {
			return null;
		}
		t1 = parameter.indexOf("<$");
		while (t1 >= 0) {
			t2 = parameter.indexOf("$>", t1);
			if (t2 == -1) {
				break;
			}
			if (fields.length() > 0) {
				fields.append("\r\n");
			}
			fields.append(parameter.substring(t1 + 2, t2));
			t1 = parameter.indexOf("<$", t2);
		}
		paramField = fields.toString().replaceAll("\r\n", ",");
		return (fields.length() > 0) ? fields.toString().split("\r\n") : null;
	}

	@Override
	public void doPost(ServletContext application, HttpServletRequest request, HttpServletResponse response)
			throws Exception {

	}

	@Override
	public String doView(ServletContext application, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		StringBuffer content = null;
		ResultSet rsList = null;
		ServletContext _application = null;
		I_ValuesObject _request = null;

		if (request != null) {
			_request = new RequestObject(request);
			_application = application;
		} else {
			_request = new MapObject(parameterValues);
			_application = ((MapObject) _request).getServletContext();
		}

		if (StringTools.isBlankStr(tableName)) {
			throw new Exception("没有设置数据库表");
		}
		if (StringTools.isBlankStr(picFieldList)) {
			throw new Exception("没有设置图片字段");
		}

		appDir = _application.getRealPath(Configuration.getInstance().getAppUrl());
		if (appDir != null && !appDir.endsWith(File.separator)) {
			appDir += File.separator;
		}
		content = new StringBuffer();
		pagination = Pagination.getInstance(_request);
		setPagination(_request, response, pagination);
		rsList = pagination.getResultSet(conn);

		rsd = rsList.getMetaData();
		if (rsList.next()) { // 有记录时按行列输出
			content.append(showMultiLine(_request, rsList));
		} else {
			if (!StringTools.isBlankStr(queryField) && !StringTools.isBlankStr(pagePara)) {
				content.append("<div class=\"noRecord\">没有符合条件的记录");
				content.append(pagination.getPageListHtml(_request, null) + "</div>");
			}
		}

		if (!StringTools.isBlankStr(this.scrollParam)) {
			content.insert(0, this.getMarquee()).append("</Marquee>");
		}
		return content.toString();
	}

	private void setPagination(I_ValuesObject request, HttpServletResponse response, Pagination pagination) {
		int pageSize = 1;
		int intCurrentPage = 1;
		String currentPage = request.getParameter("currentPage");
		if (StringTools.isInteger(currentPage)) {
			intCurrentPage = Integer.parseInt(currentPage, 10);
		}
		if (listStyle != null && !StringTools.isBlankStr(listStyle[0]) && isInteger(listStyle[0], -1)) {
			this.lineNumber = Integer.parseInt(listStyle[0], 10);
		}
		if (listStyle != null && listStyle.length > 1 && !StringTools.isBlankStr(listStyle[1])
				&& isInteger(listStyle[1])) {
			eachColumnNumber = Integer.parseInt(listStyle[1], 10);
		}
		pageSize = this.lineNumber * this.eachColumnNumber;
		pagination.setComponentName(this.name);
		pagination.setPageListPara(pagePara);
		if (!StringTools.isBlankStr(queryField)) {
			String[] arrTemp = queryField.split(";");
			String[] fieldAttr = null;
			SimpleListField[] fields = new SimpleListField[arrTemp.length - 1];
			for (int j = 1; j < arrTemp.length; j++) {
				fieldAttr = arrTemp[j].split(",", 5);
				fields[j - 1] = SimpleListField.getInstance();
				fields[j - 1].setFieldCnName(fieldAttr[0]);
				fields[j - 1].setFieldName(fieldAttr[1]);
				if (StringTools.isInteger(fieldAttr[2])) {
					fields[j - 1].setFieldType(Integer.parseInt(fieldAttr[2], 10));
				}
				fields[j - 1].setOperator(fieldAttr[3]);
				if (!StringTools.isBlankStr(fieldAttr[4])) {
					fields[j - 1].setDefaultValue(fieldAttr[4]);
				}
				if (!StringTools.isBlankStr(fieldAttr[1])) {
					fields[j - 1].setFieldValue(request.getParameter(fieldAttr[1]));
				}
			}
			pagination.setQueryField(fields);
		}
		pagination.setPageParameter(1, intCurrentPage, pageSize);
		pagination.setBaseSql(getSelectSql());
		if (!StringTools.isBlankStr(sortField)) {
			pagination.setOrderFields(sortField);
		}
	}

	private String getMoreString() {
		return (more != null) ? more : "";
	}

	private String getCssStyle() {
		if (StringTools.isBlankStr(cssStyle)) {
			return "";
		}
		if (Pattern.matches("^.*style.*=.+$", cssStyle.toLowerCase())) {
			return " " + cssStyle;
		} else {
			return " class=\"" + cssStyle + "\"";
		}
	}

	private String getMainCssStyle() {
		if (StringTools.isBlankStr(mainStyle)) {
			return "";
		}
		if (Pattern.matches("^.*style.*=.+$", mainStyle.toLowerCase())) {
			return " " + mainStyle;
		} else {
			return " class=\"" + mainStyle + "\"";
		}
	}

	private String getDataListCssStyle() {
		if (StringTools.isBlankStr(dataListStyle)) {
			return "";
		}
		if (Pattern.matches("^.*style.*=.+$", dataListStyle.toLowerCase())) {
			return " " + dataListStyle;
		} else {
			return " class=\"" + dataListStyle + "\"";
		}
	}

	// 得到符合JAVA规范的数据库表字段值
	private String getValue(int index, ResultSet rs) throws Exception {
		int type = rsd.getColumnType(index);
		switch (type) {
		case java.sql.Types.LONGVARCHAR:
		case java.sql.Types.CHAR:
		case java.sql.Types.VARCHAR:
			return rs.getString(index);
		case java.sql.Types.NUMERIC:
			return rs.getLong(index) + "";
		case java.sql.Types.DOUBLE:
			return rs.getDouble(index) + "";
		case java.sql.Types.INTEGER:
			return rs.getInt(index) + "";
		case java.sql.Types.DATE:
		case java.sql.Types.TIME:
		case java.sql.Types.TIMESTAMP:
			return StringTools.dateToString(rs.getDate(index), false);
		case java.sql.Types.CLOB:
			Clob clob = rs.getClob(index);
			if (clob != null) {
				return Tools.readFromClob(clob);
			} else {
				return null;
			}
		default:
			throw new Exception("定义的列表字段在限制范围之外");
		}
	}

	private StringBuffer showMultiLine(I_ValuesObject request, ResultSet rs) throws Exception {
		StringBuffer content = new StringBuffer();

		int columns = 0;
		int x = 0;
		int y = 0;

		boolean isEnd = false;
		int colSpan = 0;

		while (!isEnd) {
			for (x = 0; (this.lineNumber == -1 || x < this.lineNumber); x++) {
				if (isEnd) {
					break;
				}
				content.append("<tr>");
				for (y = 0; y < this.eachColumnNumber; y++) {
					content.append("<td" + getCommomCssStyle(titleCss) + ">");
					content.append(getListTitleHtml(rs));
					content.append("</td>");
					if (!rs.next()) {
						isEnd = true;
						break;
					}
				}
				if (isEnd) {
					if (y < this.eachColumnNumber - 1 && (this.lineNumber > 1 || this.lineNumber == -1)) {
						for (; y < this.eachColumnNumber - 1; y++)
							content.append("<td></td>");
					}
					colSpan = y + 1;
				}
				content.append("</tr>\n");
			}
		}
		if (colSpan == 0) {
			colSpan = this.eachColumnNumber;
		}
		if (content.length() > 0 && !StringTools.isBlankStr(this.more)) {
			if (!StringTools.isBlankStr(title)) {
				content.insert(
						0,
						"<tr><td"
								+ getMainCssStyle()
								+ ((colSpan > 1) ? " colspan=\"" + colSpan + "\"" : "")
								+ "><table cellpadding=\"0\" cellspacing=\"0\"><tr><td noWrap width=\"60%\" class=\"title\">"
								+ getTitleHtml() + "</td><td noWrap valign=\"bottom\" align=\"right\"><a href=\""
								+ getMoreString() + "\"" + moreTarget + " class=\"more\">" + moreText
								+ "</a></td></tr></table></td></tr>\n");
			} else {
				content.append("<tr><td align=\"right\""
						+ ((colSpan > 1) ? (" colspan=\"" + colSpan + "\"") : "")
						+ "><a href=\"" + getMoreString() + "\"" + moreTarget + " class=\"more\">" + moreText
						+ "</a>&nbsp</td></tr>\n");
			}
		} else if (content.length() > 0 && !StringTools.isBlankStr(title)) {
			content.insert(0, "<tr><td" + getMainCssStyle() + ((colSpan > 1) ? " colspan=\"" + colSpan + "\"" : "")
					+ ">" + getTitleHtml() + "</td></tr>\n");
		}
		if (content.length() > 0 && !StringTools.isBlankStr(this.queryField)) {
			content.append("<tr><td" + ((colSpan > 1) ? " colspan=\"" + colSpan + "\"" : "") + ">"
					+ pagination.getPageListHtml(request, null) + "</td></tr>\n");
		}
		content.insert(0, "<table cellpadding=\"0\" cellspacing=\"0\"" + this.getListAreaHtml(1) + getCssStyle()
				+ ">\n").append("</table>");
		return content;
	}

	/**
	 * 获取其它客户机脚本代码
	 * 
	 * @return 其它客户机脚本代码
	 */
	@Override
	public String getOtherScriptCode() {
		if (!StringTools.isBlankStr(this.pagePara)) {// 检测是否采用分页方式
			return pagination.getScript();
		} else {
			return "";
		}
	}

	private String limitCharsNumber(String chars) {
		int count = 0;
		int m = 0;
		int len = 0;
		String content = null;
		if (chars == null) {
			return null;
		}
		if (this.intLimitLineChars != -1 && chars.length() * 2 >= intLimitLineChars) {
			len = chars.length();
			for (; m < len; m++) {
				count += (isChinese(chars.substring(m, m + 1)) ? 2 : 1);
				if (count >= intLimitLineChars) {
					if (count > intLimitLineChars) {
						count--;
					}
					break;
				}
			}
			if (m == len - 1) {
				m++;
			}
			content = (m < len) ? chars.substring(0, m + 1) + "..." : chars;
			return StringTools.toHtmlString(content);
		} else {
			return StringTools.toHtmlString(chars);
		}
	}

	/**
	 * 获取列表区域描述
	 * 
	 * @param listMethod
	 *            0,仅是CSS样式代码方式；1,采用HTML代码方式
	 * @return String 列表区域描述
	 */
	private String getListAreaHtml(int listMethod) {
		String width = null;
		String height = null;
		if (listStyle != null && listStyle.length >= 4 && isInteger(listStyle[3], 0)) {
			if (listMethod == 0) {
				width = "width:" + listStyle[3] + "px;";
			} else if (listMethod == 1) {
				width = " width=\"" + listStyle[3] + "\"";
			}
		}
		if (listStyle != null && listStyle.length >= 5 && isInteger(listStyle[4], 0)) {
			if (listMethod == 0) {
				height = "height:" + listStyle[4] + "px;";
			} else if (listMethod == 1) {
				height = " height=\"" + listStyle[4] + "\"";
			}
		}
		if (width == null) {
			width = "";
		}
		if (height == null) {
			height = "";
		}
		if (listMethod == 0) {
			if (!StringTools.isBlankStr(width + height)) {
				return " style=\"" + width + height + "\"";
			}
		} else if (listMethod == 1) {
			if (!StringTools.isBlankStr(width + height)) {
				return width + height;
			}
		}
		return "";
	}

	private String getTitleHtml() {
		if (!StringTools.isBlankStr(title)) {
			if (Pattern.matches(".+\\.((gif)|(jpg)|(png)|(bmp)).*", title.toLowerCase())
					&& !Pattern.matches(".*<img.*", title.toLowerCase())) {
				return "<img src=\"" + title + "\" border=\"0\">";
			} else {
				return title;
			}
		} else {
			return "";
		}
	}

	private String getListTitleHtml(ResultSet rs) throws Exception {
		String url = null;
		String titleStr = null;
		String imageStr = null;
		String align = null;
		int index;

		if (showContnetMethod > this.SHOW_NOT_SETTING) {
			if (showContnetMethod == SHOW_FROM_FIELD) {
				index = rs.findColumn(showPageField);
				url = encodeAttribute(getValue(index, rs));
				titleStr = getTitleContent(rs, url);
			} else {
				url = StringTools.ifNull(parameter);
				if (callParamFromField != null) {
					for (int j = 0; j < callParamFromField.length; j++) {
						index = rs.findColumn(callParamFromField[j]);
						url = url.replaceFirst("<\\$" + callParamFromField[j] + "\\$>",
								encodeAttribute(StringTools.ifNull(getValue(index, rs))));
					}
				}
				url = showPage + ((url.length() > 0) ? ((showPage.indexOf("?") != -1) ? "&" : "?") + url : "");
				titleStr = getTitleContent(rs, url);
			}
		} else {
			url = null;
			titleStr = getTitleContent(rs, url);
		}

		if (pAlign >= 0) {
			align = picAlign[pAlign];
		} else if (this.intLimitLineChars > 50) {
			align = "left";
		}
		imageStr = this.getImageHtml(rs, align, url).toString();
		return imageStr + titleStr;
	}

	/**
	 * 获取标题内容
	 * 
	 * @param rs
	 *            ResultSet
	 * @param url
	 *            String
	 * @return String
	 * @throws Exception
	 */
	private String getTitleContent(ResultSet rs, String url) throws Exception {
		int index = 0;
		if (StringTools.isBlankStr(this.titleField)) {
			return "";
		}
		index = rs.findColumn(this.titleField);
		if (this.intLimitLineChars > 50) {
			if (StringTools.isBlankStr(this.dataListStyle)) {
				return limitCharsNumber(StringTools.ifNull(getValue(index, rs)));
			} else {
				return "<span" + dataListStyle + ">"
						+ limitCharsNumber(StringTools.ifNull(getValue(index, rs))) + "</span>";
			}
		} else if (url != null) {
			return "<br><a href=\"" + url + "\"" + showTarget + this.dataListStyle + ">"
					+ limitCharsNumber(StringTools.ifNull(getValue(index, rs))) + "</a>";
		} else {
			if (StringTools.isBlankStr(this.dataListStyle)) {
				return "<br>" + limitCharsNumber(StringTools.ifNull(getValue(index, rs)));
			} else {
				return "<br><span" + dataListStyle + ">"
						+ limitCharsNumber(StringTools.ifNull(getValue(index, rs))) + "</span>";
			}
		}
	}

	/**
	 * 获取图片内容，当有多个图片时，这里只是简单把图片进行相连处理
	 * 
	 * @param rs
	 *            ResultSet
	 * @return StringBuffer
	 * @throws Exception
	 *             图片字段只能是字符型及BLOB类型
	 */
	private StringBuffer getImageHtml(ResultSet rs, String align, String url) throws Exception {
		int index = 0;
		int type = 0;

		StringBuffer imgHtml = new StringBuffer();

		for (int x = 0; x < fields.length; x++) {

			index = rs.findColumn(fields[x]);
			type = rsd.getColumnType(index);

			if (type == java.sql.Types.CHAR || type == java.sql.Types.VARCHAR) {
				if (StringTools.isBlankStr(titleField) && url != null) { // 仅有配图的链接方式
					imgHtml.append("<a href=\"" + url + "\"" + showTarget + "><img" + getCommomCssStyle(pictureAttr)
							+ " src=\"" + encodeAttribute(StringTools.ifNull(rs.getString(index))) + "\" border=\"0\""
							+ ((align == null) ? "" : "align=\"" + align + "\"") + "></a>"); // 正常状态配图
																												// ,并加超链
				} else {
					imgHtml.append("<img" + getCommomCssStyle(pictureAttr) + " src=\""
							+ encodeAttribute(StringTools.ifNull(rs.getString(index))) + "\" border=\"0\""
							+ ((align == null) ? "" : "align=\"" + align + "\"") + ">"); // 正常状态配图
				}
			} else if (type == java.sql.Types.BLOB || type == java.sql.Types.LONGVARBINARY) {
				if (StringTools.isBlankStr(titleField) && url != null) { // 仅有配图的链接方式
					imgHtml.append("<a href=\"" + url + "\"" + showTarget + "><img" + getCommomCssStyle(pictureAttr)
							+ " src=\"" + getImageSrc(rs, index) + "\" border=\"0\"" // 将BLOB字段导出到物理文件
							// 目录中，并获取新的URL
							+ ((align == null) ? "" : "align=\"" + align + "\"") + "></a>");
				} else {
					imgHtml.append("<img" + getCommomCssStyle(pictureAttr) + " src=\"" + getImageSrc(rs, index)
							+ "\" border=\"0\"" + ((align == null) ? "" : "align=\"" + align + "\"") + ">");
				}
			} else {
				throw new Exception("图片字段只能是字符型及BLOB类型");
			}
		}
		return imgHtml;
	}

	private String getImageSrc(ResultSet rs, int index) throws Exception {
		String dir = null;
		String fileName = null;
		if (appDir == null) {
			return "";
		}
		dir = appDir + "temp"; // 物理文件名
		File tempDir = new File(dir);
		if (!tempDir.exists() || !tempDir.isDirectory()) {
			tempDir = new File(appDir);
			File newFile = new File(tempDir, "temp");
			newFile.mkdir();
		}
		fileName = new GUID().toString();
		if (Tools.saveBlobToFile(rs.getBlob(index), appDir + "temp\\" + "_" + fileName)) {
			return getFileContentUrl() + "?" + "fn=" + fileName; // 获取新的URL
		} else {
			return "";
		}
	}

	private String encodeAttribute(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&#39;");
	}

	private String getFileContentUrl() {
		if (isWeblogic) {
			return "showfilecontent.show"; // 显示配图内容
		} else {
			return "showfilecontent.jsp"; // 显示配图内容
		}
	}

	private String getSelectSql() {
		StringBuffer sqlBuf = new StringBuffer();
		sqlBuf.append("select "
				+ picFieldList
				+ ((StringTools.isBlankStr(titleField)) ? "" : "," + titleField)
				+ (StringTools.isBlankStr(paramField) ? "" : "," + paramField)
				+ ((StringTools.isBlankStr(showPageField)) ? "" : "," + showPageField) + " from " + tableName);
		if (!StringTools.isBlankStr(filter)) {
			sqlBuf.append(" where " + filter);
		}
		return sqlBuf.toString();
	}

	private String getMarquee() {
		String[] scroll = null;
		StringBuffer marQuee = new StringBuffer("<Marquee onmouseover=\"this.stop()\" onmouseout=\"this.start()\"");
		StringBuffer style = new StringBuffer();
		if (!StringTools.isBlankStr(scrollParam)) { // 建立滚动元素
			scroll = scrollParam.split(",");
			for (int m = 0; m < scroll.length; m++) {
				switch (m) {
				case 0: // left,right,up,down
					if (!StringTools.isBlankStr(scroll[m])) {
						marQuee.append(" direction=\"" + scroll[m] + "\"");
					}
					break;
				case 1: // 毫秒数
					if (!StringTools.isBlankStr(scroll[m])) {
						marQuee.append(" scrollDelay=\"" + scroll[m] + "\"");
					}
					break;
				case 2: // 非负的数字
					if (!StringTools.isBlankStr(scroll[m]) && isInteger(scroll[m], 0)) {
						marQuee.append(" width=\"" + scroll[m] + "\"");
					}
					break;
				case 3: // 非负的数字
					if (!StringTools.isBlankStr(scroll[m]) && isInteger(scroll[m], 0)) {
						marQuee.append(" height=\"" + scroll[m] + "\"");
					}
					break;
				case 4: // 非负的整数
					if (!StringTools.isBlankStr(scroll[m]) && isInteger(scroll[m])) {
						style.append("border-width:" + scroll[m] + "px;border-style:solid;");
					}
					break;
				case 5: // 边框颜色
					if (!StringTools.isBlankStr(scroll[m])) {
						style.append("border-color:" + scroll[m] + ";");
					}
					break;
				case 6: // 文本颜色
					if (!StringTools.isBlankStr(scroll[m])) {
						style.append("color:" + scroll[m] + ";");
					}
					break;
				case 7: // 背景颜色
					if (!StringTools.isBlankStr(scroll[m])) {
						style.append(" background-color:" + scroll[m] + ";");
					}
					break;
				}
			}
			if (style.length() > 0) {
				style.insert(0, " style=\"").append("\"");
			}
		}
		return marQuee.append(style).append(">").toString();
	}

	/**
	 * 判断是否为汉字
	 * 
	 * @param str
	 *            String
	 * @return boolean 是汉字返回true
	 */
	private boolean isChinese(String str) {
		return Pattern.matches("[^\u0000-\u00FF]", str);
	}

	/**
	 * 判断是否为非负整数
	 * 
	 * @param strNumber
	 *            String
	 * @return boolean 是则返回true，否则返回false
	 */
	private boolean isInteger(String strNumber) {
		return Pattern.matches("^\\d+$", strNumber);
	}

	/**
	 * 判断是否为整数(可带%)
	 * 
	 * @param strNumber
	 *            String
	 * @param method
	 *            -1:可为负数;其它:非负数
	 * @return boolean
	 */
	private boolean isInteger(String strNumber, int method) {
		return (method == -1) ? Pattern.matches("^-?\\d+\\%*$", strNumber) : Pattern.matches("^\\d+\\%*$", strNumber);
	}

	// 本组件特殊方法至此

}
