/*
 * Holds one cell of a rendered list row and turns its value into display text or HTML. Instances
 * come from getInstance, which clones a shared prototype and attaches the column definition
 * (listField) and the per-list parameters (paraObject). Callers then supply the link key values,
 * the cell value through setListFieldValue, and the parent row. When the column has an expression
 * node, output comes from rendering that node against the shared context, after pointing the
 * context at the parent's row index. Otherwise the stored value is HTML-escaped and, where a URL
 * and rights allow, wrapped in an anchor whose address is built from the column's parameters and
 * linkValue.
 */
package net.gartania.engine;

import net.sylaria.common.I_DbConstant;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * <p>Title: 显示输出时实际执行的功能列表项</p> <p>Description: 包裹在某一行中 </p>
 * 
 */
public class ListFieldBean implements java.io.Serializable, Cloneable {

    /**
     * Read once at class load and used as the output encoding when getLinkInfo and
     * getStaticHtmlUrl render expression nodes.
     */
    private static String contentEncoding = Configuration.getInstance().getContentEncoding();

    /**
     * Prototype for getInstance. No code in this class assigns its fields, so every clone starts
     * with null or empty state.
     */
    private static ListFieldBean _instance = new ListFieldBean();

    private static final long serialVersionUID = -1L;

    private String listFieldValue;

    protected ListField listField = null;

    /**
     * Parallel to listField.get(i) for i below length(); each link builder reads linkValue[i] for
     * the parameter at the same position. getUrl and getQueryString tolerate null here, but
     * getLinkString, getFinalName and getUrlOperation index it directly.
     */
    protected String[] linkValue = null;

    private static final char[] ZERO = { '0', '0', '0', '0', '0', '0', '0', '0',
	    '0', '0' };

    protected ListObjectPara paraObject = null;

    private String codeValue = null;

    /**
     * Owning row, which must be set before any expression column is rendered. Its row index
     * positions the shared context, and getFinalName reads sibling cells through get(int).
     */
    ListObjectBean parent;

    private ListFieldBean() {
    }

    public static ListFieldBean getInstance(ListField listField,
	    ListObjectPara paraObject) throws Exception {
	// The clone is shallow; only the column and parameter references are set here, and the value,
	// code and link keys are filled in later by setters.
	ListFieldBean _bean = (ListFieldBean) _instance.clone();
	_bean.listField = listField;
	_bean.paraObject = paraObject;
	return _bean;
    }

    public Object clone() throws CloneNotSupportedException {
	return super.clone();
    }

    public void setLinkValue(String[] linkValue) {
	this.linkValue = linkValue;
    }

    public String getListFieldName() {
	return listField.getListItemName();
    }

    public String getLinkUrl() {
	return listField.getUrl();
    }

    public String getLinkTarget() {
	return listField.getLinkTarget();
    }

    /**
     * For expression columns this renders the node with the context's own encoding and ignores
     * listFieldValue. An exception is printed, and whatever was written before it is returned.
     */
    public String getListFieldValue() {
        // 如果是待处理的标志
        if (listField.getExpressionNode() != null) {
            java.io.StringWriter writer = new java.io.StringWriter();
            try {
                int rowIndex = parent.getRowIndex();
                paraObject.getContext().setDataRows(rowIndex);
                listField
                        .getExpressionNode()
                        .render(paraObject.getContext(), writer,
                                paraObject.getContext().getEnconding());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return writer.toString();
        } else
            return listFieldValue;
    }

    /**
     * Returns the stored value even for expression columns, which getFinalName relies on when it
     * takes a sibling cell's value as a file-name prefix.
     */
    public String getOriginalValue() {
	return listFieldValue;
    }

    public void setOriginalValue(String listFieldValue) {
	this.listFieldValue = listFieldValue;
    }

    /**
     * 对指令标识列的值
     * 
     * @return String
     */
    public String getCodeValue() {
	return codeValue;
    }

    public void setListFieldValue(String listFieldValue) {
	setListFieldValue(listFieldValue, null);
    }

    /**
     * Null value and null code both become "". A float column with an empty value becomes "0" when
     * zeros are shown; otherwise it stays "" and formatting is skipped. Non-empty float values are
     * formatted with the precision and thousands flag of the ListFieldPara at this column's index,
     * while every other type is stored as given.
     */
    public void setListFieldValue(String listFieldValue, String codeValue) {
	this.codeValue = codeValue != null ? codeValue : "";
	if (listFieldValue == null)
	    listFieldValue = "";
	if (listField.getFieldType() == I_DbConstant.TYPE_FLOAT) {
	    if (listFieldValue.equals("")) {
		if (listField.showZeroValue())
		    listFieldValue = "0";
		else {
		    this.listFieldValue = "";
		    return;
		}
	    }
	    this.listFieldValue = StringTools
		    .getFormatFloatValue(listFieldValue, paraObject.get(
			    listField.getIndex()).getPrecision(), paraObject
			    .get(listField.getIndex()).isShowByThousand());
	} else
	    this.listFieldValue = listFieldValue;
    }

    /**
     * Strips trailing zeros after the last dot, and the dot too when nothing else is left.
     * "12.500" finds '5' at 3, so pos becomes 4 and the result is "12.5". "12.000" finds no
     * non-zero digit, so pos stays 2 and the result is "12". A value without a dot is returned
     * unchanged.
     */
    private String getTruncationFloat(String value) {
	int pos = value.lastIndexOf(".");
	if (pos == -1)
	    return value;
	for (int i = value.length() - 1; i > pos; i--) {
	    if (value.charAt(i) != '0') {
		pos = i + 1;
		break;
	    }
	}
	return value.substring(0, pos);
    }

    public int getFormControl() {
	return listField.getFormControl();
    }

    public int getNoWrap() {
	return listField.getNoWrap();
    }

    /**
     * Checks only the link right. Without it, or with an empty URL, the escaped value or "&nbsp;"
     * is returned and no view-right check is made.
     */
    public String getLinkInfo0() {
	String target = getLinkTarget();
	String clickEvent = null;
	boolean isAccessAble = true;

	isAccessAble = paraObject.get(listField.getIndex()).isHaveLinkRight();
	if (isAccessAble && !getLinkUrl().equals("")) {
	    // With form control 99 the anchor still renders, but its onclick returns false, so the
	    // click does not navigate.
	    if (getFormControl() == 99)
		clickEvent = " onclick=\"return false;\"";
	    else
		clickEvent = "";

	    if ((target != null) && (!target.equals("")))
		return "<a href=\"" + StringTools.toHtmlElementValue(getLinkString()) + "\" target=\"" + target
			+ "\"" + clickEvent + ">"
			+ StringTools.toHtmlString(listFieldValue) + "</a>";
	    else
		return "<a href=\"" + StringTools.toHtmlElementValue(getLinkString()) + "\"" + clickEvent + ">"
			+ StringTools.toHtmlString(listFieldValue) + "</a>";
	} else {
	    // "&nbsp;" keeps an empty table cell from collapsing.
	    return StringTools.isBlankStr(listFieldValue) ? "&nbsp;" : StringTools
		    .toHtmlString(listFieldValue);
	}
    }

    public String getLinkInfo() {
	return getLinkInfo(true);
    }

    /**
     * With isByRight false, isAccessAble stays true, so any non-empty URL yields a link and any
     * non-blank value is shown. With isByRight true, an expression column lacking link right shows
     * its plain value when view right holds and "" when it does not. It is not rendered in either
     * case.
     */
    public String getLinkInfo(boolean isByRight) {
	String target = getLinkTarget();
	String clickEvent = null;
	boolean isAccessAble = true;

	// 处理自定义列表的标识和生成
	if (listField.getExpressionNode() != null) {
	    if (isByRight) {
		isAccessAble = paraObject.get(listField.getIndex())
			.isHaveLinkRight();
		if (!isAccessAble) {
		    // 没有权限，验证查看权
		    isAccessAble = paraObject.get(listField.getIndex())
			    .isHaveViewRight();
		    if (!isAccessAble) {
			// 表示用户的权限完全没有
			return "";
		    } else
			return StringTools.isBlankStr(listFieldValue) ? "&nbsp;"
				: StringTools.toHtmlString(listFieldValue);
		}
	    }

	    // Reached for expression columns when rights are not checked or link right holds. Render
	    // failures are printed, and the partial output is returned.
	    java.io.StringWriter writer = new java.io.StringWriter();
	    try {
		int rowIndex = parent.getRowIndex();
		// 设置行号
		paraObject.getContext().setDataRows(rowIndex);
		listField.getExpressionNode().render(paraObject.getContext(),
			writer, contentEncoding);
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }
	    return writer.toString();
	}
	if (isByRight)
	    isAccessAble = paraObject.get(listField.getIndex()).isHaveLinkRight();

	// Both anchor forms escape the href with toHtmlElementValue and the text with toHtmlString.
	// The href comes from getLinkString, which can be "" when the value is blank.
	if (isAccessAble && !getLinkUrl().equals("")) {
	    if (getFormControl() == 99)
		clickEvent = " onclick=\"return false;\"";
	    else
		clickEvent = "";

	    if ((target != null) && (!target.equals("")))
		return "<a href=\"" + StringTools.toHtmlElementValue(getLinkString()) + "\" target=\"" + target
			+ "\"" + clickEvent + ">"
			+ StringTools.toHtmlString(listFieldValue) + "</a>";
	    else
		return "<a href=\"" + StringTools.toHtmlElementValue(getLinkString()) + "\"" + clickEvent + ">"
			+ StringTools.toHtmlString(listFieldValue) + "</a>";
	} else {
	    // Without a link the value is shown only when view right holds, if rights are checked;
	    // otherwise the cell gets "&nbsp;".
	    if (isByRight)
		isAccessAble = paraObject.get(listField.getIndex())
			.isHaveViewRight();
	    // 又要验证是否可查看
	    return ((!StringTools.isBlankStr(listFieldValue)) && isAccessAble) ? StringTools
		    .toHtmlString(listFieldValue) : "&nbsp;";
	}

    }

    /**
     * 生成静态HTML时的链接地址
     * 
     * @param index
     *                文件名前缀或列序号
     * @return String
     */
    public String getStaticHtmlUrl(String index) {
	// Static pages skip all right checks and the onclick guard, and the href points to a generated
	// local file instead of the dynamic URL.
	String target = getLinkTarget();

	if (listField.getExpressionNode() != null) {
	    // 处理自定义列表的标识和生成
	    java.io.StringWriter writer = new java.io.StringWriter();
	    try {
		int rowIndex = parent.getRowIndex();
		// 设置行号
		paraObject.getContext().setDataRows(rowIndex);
		listField.getExpressionNode().render(paraObject.getContext(),
			writer, contentEncoding);
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }
	    return writer.toString();
	}

	if (!getLinkUrl().equals("")) {
	    if ((target != null) && (!target.equals("")))
		return ("<a href=\"" + getStaticHref(index)
			+ "\" target=\"" + target + "\">" + StringTools
			.toHtmlString(listFieldValue)) + "</a>";
	    else
		return ("<a href=\"" + getStaticHref(index) + "\">" + StringTools
			.toHtmlString(listFieldValue)) + "</a>";
	} else {
	    return StringTools.isBlankStr(listFieldValue) ? "&nbsp;" : StringTools
		    .toHtmlString(listFieldValue);
	}
    }

    /**
     * 生成静态HTML时的目标文件名称
     * 
     * @param index
     *                文件名前缀或列序号
     * @return String
     */
    public String getFinalName(String index) {
	// Joins the TEMPLATE-type key values with "_" and hashes the result. An integer index adds the
	// original value of that sibling column and "_" in front; any other index is used directly as
	// a prefix. For keys "A" and "B" with index "2", the result is parent.get(2)'s original value,
	// "_", then the hash of "A_B".
	StringBuffer fieldValue = new StringBuffer();

	// 当定义了Javascript操作，超链接为#号
	if (listField.getUrlOpration() != null)
	    return "#";

	// 在静态HTML页面模块中，文件名由主键参数的值进行组织
	for (int i = 0; i < length(); i++) {
	    if (listField.get(i).getParaType() == I_TemplateConstant.LINK_PARA_TYPE_TEMPLATE) {
		if (fieldValue.length() > 0)
		    fieldValue.append("_");
		fieldValue.append(linkValue[i]);
	    }
	}
	if (StringTools.isInteger(index))
	    return parent.get(Integer.parseInt(index)).getOriginalValue() + "_"
		    + net.sylaria.util.Tools.StringHashValue(fieldValue
			    .toString());
	else
	    return index
		    + net.sylaria.util.Tools.StringHashValue(fieldValue
			    .toString());
    }

    public int length() {
	return listField.length();
    }

    private String getStaticHref(String index) {
	String finalName = getFinalName(index);
	// A "#" name, produced when a URL operation is defined, stays "#". Any other name becomes "F"
	// plus the escaped name plus ".htm".
	return "#".equals(finalName) ? "#" : "F" + StringTools.toHtmlElementValue(finalName) + ".htm";
    }

    /**
     * 获取表格ListField行对应的Javascript方法调用语句
     * 
     * @return String
     */
    private String getUrlOperation() {
	// Builds a deleteLine(index,'formPrefix','k1@@k2',showMessage) call. If any key value is null
	// or empty, an alert call is returned in its place. Single quotes in keys are replaced with
	// the text 0x27 so they cannot end the quoted argument. An exception is printed, and the
	// partial buffer is returned.
	StringBuffer bufValue = new StringBuffer();
	try {
	    bufValue.append("JavaScript:deleteLine(").append(
		    listField.getIndex()).append(",'").append(
		    paraObject.getFormPrefix()).append("','");
	    for (int i = 0; i < length(); i++) {
		if ((linkValue[i] == null) || (linkValue[i].equals("")))
		    return "JavaScript:alert('非法的删除，主键值为空')";
		if (i > 0)
		    bufValue.append("@@");
		bufValue.append(linkValue[i].replaceAll("'", "0x27"));
	    }
	    // 根据参数设置
	    bufValue.append("',").append(
		    String
			    .valueOf(paraObject.getListObject()
				    .isShowDeleteMessage())).append(")");
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
	return bufValue.toString();
    }

    /**
     * When a URL operation is defined and parameters exist, the delete call is returned in place
     * of a URL. A blank value gives "", so no address is built. TEMPLATE parameters are joined
     * with "@@" after a single querystring=, and CHAR ones are single-quoted. ADDITIONAL
     * parameters become ordinary name=value pairs. Example: URL "show.jsp", template CHAR id "7"
     * and additional page "2" give "show.jsp?querystring=id='7'&page=2".
     */
    private String getLinkString() {
	StringBuffer fullLinkString = new StringBuffer("");
	String addParaString = "";
	int j = 0, k = 0;
	if (listField.getUrlOpration() != null && length() > 0)
	    return getUrlOperation();
	if ((listFieldValue == null) || (listFieldValue.trim().equals(""))) {
	    return "";
	} else {
	    fullLinkString.append(getLinkUrl().trim());
	    for (int i = 0; i < length(); i++) {
		if (listField.get(i).getParaType() == I_TemplateConstant.LINK_PARA_TYPE_TEMPLATE) {
		    // Picks "&" or "?" from the configured URL only, once, before the first template
		    // parameter.
		    if (j == 0) {
			if (getLinkUrl().indexOf("?") != -1)
			    fullLinkString.append("&querystring=");
			else
			    fullLinkString.append("?querystring=");
		    }
		    if (j > 0)
			fullLinkString.append("@@");

		    if (listField.get(i).getFieldType() == I_DbConstant.TYPE_CHAR) {
			fullLinkString.append(
				listField.get(i).getListParamName()).append(
				"='").append(linkValue[i]).append("'");
		    } else {
			fullLinkString.append(
				listField.get(i).getListParamName()).append("=")
				.append(linkValue[i]);
		    }
		    j++;
		} else if (listField.get(i).getParaType() == I_TemplateConstant.LINK_PARA_TYPE_ADDITIONAL) {
		    if (k > 0)
			addParaString = addParaString + "&";
		    addParaString = addParaString
			    + listField.get(i).getListParamName() + "="
			    + linkValue[i];
		    k++;
		}
	    }

	    // Additional pairs are joined with "?" when the built string has no "?" yet, or with "&"
	    // when the URL or the querystring part already supplied one.
	    if (!addParaString.equals("")) {
		fullLinkString.append(
			fullLinkString.indexOf("?") == -1 ? "?" : "&").append(
			addParaString);
	    }
	}

	return fullLinkString.toString();
    }

    /**
     * Builds the same address as getLinkString, but without the blank-value check. A null
     * linkValue ends the loop at once, so only the configured URL is returned.
     */
    public String getUrl() {
	StringBuffer fullLinkString = new StringBuffer("");
	String addParaString = "";
	int j = 0, k = 0;
	if (listField.getUrlOpration() != null && length() > 0)
	    return getUrlOperation();

	fullLinkString.append(getLinkUrl().trim());
	for (int i = 0; ((linkValue != null) && (i < length())); i++) {
	    if (listField.get(i).getParaType() == I_TemplateConstant.LINK_PARA_TYPE_TEMPLATE) {
		if (j == 0) {
		    if (getLinkUrl().indexOf("?") != -1)
			fullLinkString.append("&querystring=");
		    else
			fullLinkString.append("?querystring=");
		}
		if (j > 0)
		    fullLinkString.append("@@");

		// 字符类型的字母，要加上''(单引号)
		if (listField.get(i).getFieldType() == I_DbConstant.TYPE_CHAR)
		    fullLinkString.append(listField.get(i).getListParamName())
			    .append("='").append(linkValue[i]).append("'");
		else
		    fullLinkString.append(listField.get(i).getListParamName())
			    .append("=").append(linkValue[i]);
		j++;
	    } else if (listField.get(i).getParaType() == I_TemplateConstant.LINK_PARA_TYPE_ADDITIONAL) {
		if (k > 0)
		    addParaString = addParaString + "&";
		addParaString = addParaString
			+ listField.get(i).getListParamName() + "="
			+ linkValue[i];
		k++;
	    }
	}

	if (!addParaString.equals("")) {
	    fullLinkString.append(fullLinkString.indexOf("?") == -1 ? "?" : "&")
		    .append(addParaString);
	}
	return fullLinkString.toString();
    }

    /**
     * 返回链接的参数部分，仅区别于getUrl，相当于没有定义url的值
     * 
     * @return String
     */
    public String getQueryString() {
	// Builds the same parameters as getUrl, without the base URL or the querystring= prefix. With
	// template CHAR id "7" and additional page "2" the result is "id='7'&page=2"; with only the
	// additional pair it is "page=2".
	StringBuffer fullLinkString = new StringBuffer("");
	String addParaString = "";
	int j = 0, k = 0;

	for (int i = 0; ((linkValue != null) && (i < length())); i++) {
	    if (listField.get(i).getParaType() == I_TemplateConstant.LINK_PARA_TYPE_TEMPLATE) {
		if (j > 0)
		    fullLinkString.append("@@");

		// 字符类型的字母，要加上''(单引号)
		String value = linkValue[i];
		if (listField.get(i).getFieldType() == I_DbConstant.TYPE_CHAR) {
		    value = "'" + value + "'";
		}
		fullLinkString.append(listField.get(i).getListParamName())
			.append("=").append(value);
		j++;
	    } else if (listField.get(i).getParaType() == I_TemplateConstant.LINK_PARA_TYPE_ADDITIONAL) {
		if (k > 0)
		    addParaString = addParaString + "&";
		addParaString = addParaString
			+ listField.get(i).getListParamName() + "="
			+ linkValue[i];
		k++;
	    }
	}

	if (!addParaString.equals("")) {
	    fullLinkString.append((fullLinkString.length() > 0) ? "&" : "")
		    .append(addParaString);
	}
	return fullLinkString.toString();
    }

}
