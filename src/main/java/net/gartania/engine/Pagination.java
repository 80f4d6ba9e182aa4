/*
 * Builds the pager for a list page: an HTML navigation bar with first, previous, next and last
 * links plus a page selector, and the SQL that lists the records for the current filters. Query
 * fields given by setQueryField serve twice, as hidden form inputs in the bar and as WHERE
 * conditions in getQuerySql, which evaluates them against the request passed at construction. The
 * bar's links call a goPage script from getScript that writes the target page into a hidden
 * currentPage input and submits a form named from the component name, so the script and the bar
 * must come from the same configured instance. getPageListHtml renders nothing until
 * setPageListPara has been given a non-blank value.
 */
package net.gartania.engine;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.regex.Pattern;

import net.gartania.engine.manager.UserDataManager;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.util.StringTools;

public class Pagination {
    /**
     * Page counts are 1-based; a new instance starts on page 1 of 1.
     */
    private int totalPage = 1;
    private int currentPage = 1;
    private int pageSize = I_DbConstant.DEFAULT_PAGE_SIZE;

    /**
     * Fallback labels for the four navigation slots, index 0 to 3 being first, previous, next and
     * last as getPageListHtml uses them.
     */
    private String[] DEFAULT_LISTSTYLE = {"首&nbsp;页", "上一页", "下一页", "末&nbsp;页"};
    private String listStylePara = "";
    /**
     * Per-slot label overrides written by setPageStyle; a null slot falls back to
     * DEFAULT_LISTSTYLE in getPageStyle.
     */
    private String[] listPageStyle = new String[4];
    private String sortFields;
    private String comName = null;
    private String baseSql;
    private SimpleListField[] fields = null;
    private String showPageLinkStyle = null;
    private I_ValuesObject request = null;
    /**
     * Turned on only by a non-blank setPageListPara; while false getPageListHtml returns an empty
     * string.
     */
    private boolean isListPage = false;
    /**
     * The request kept here is the one getQuerySql hands to each field's condition builder;
     * getPageListHtml takes its own request argument instead.
     */
    private long totalRecord = 0;    public static Pagination getInstance(I_ValuesObject request) {
        return new Pagination(request);
    }    protected Pagination(I_ValuesObject request) {
        this.request = request;
    }

    protected Pagination() {
    }    public void setPageParameter(int totalPage, int currentPage, int pageSize) {
        this.totalPage = totalPage;
        this.currentPage = currentPage;
        this.pageSize = pageSize;
        // Non-positive values are raised to 1, so (0, -3, 20) gives page 1 of 1 with page size 20;
        // currentPage is not capped at totalPage.
        if (this.currentPage <= 0)
            this.currentPage = 1;

        if (this.totalPage <= 0)
            this.totalPage = 1;
    }    public int getTotalPage() {
        return totalPage;
    }    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }    public int getPageSize() {
        return pageSize;
    }    public int getCurrentPage() {
        return currentPage;
    }    public void setPageParameter(int totalPage, int currentPage) {
        // Unlike the three-argument overload this stores both values as given, without raising
        // them to 1, and leaves pageSize unchanged.
        this.totalPage = totalPage;
        this.currentPage = currentPage;
    }    public void setPageListPara(String listStylePara) {
        String[] arrPara = null;
        this.listStylePara = listStylePara;
        if (StringTools.isBlankStr(listStylePara))
            return;

        isListPage = true;
        // The parameter is a comma list: a CSS class or style for the table, then up to four
        // labels for first, previous, next and last. For "pg,first.gif,,Next" the table gets class
        // pg, slot 0 becomes an img tag, slot 1 is blank and gets its default, and slot 2 is Next;
        // slots never reached stay null and also show defaults, and items past the fifth are
        // dropped by setPageStyle.
        arrPara = listStylePara.split(",");
        showPageLinkStyle = arrPara[0];
        for (int i = 1; i < arrPara.length; i++) {
            setPageStyle(i - 1, arrPara[i]);
        }
    }    private String getCssStyle(String cssStyle) {
        if (StringTools.isBlankStr(cssStyle))
            return "";
        // A value containing "style" followed by "=" and more text is taken as a ready attribute
        // and emitted with a leading space; anything else becomes a class attribute, so "pgLink"
        // yields class="pgLink". Matching is done on a lowercased copy.
        if (Pattern.matches("^.*style.*=.+$", cssStyle.toLowerCase()))
            return " " + cssStyle;
        return " class=\"" + cssStyle + "\"";
    }    private String getWidthStyle(String width) {
        return " width=\"100%\"";
    }    private String getFormHead() {
        if (fields == null || fields.length == 0)
            return "";
        // The name must match the one getScript targets; with no component name the form is
        // frmQuery. No form is emitted when there are no query fields.
        String frmName = "frm" + StringTools.ifNull(comName, "Query");
        return "<form method=\"post\" name=\"" + frmName + "\">";
    }    private String getFormTail() {
        if (fields == null || fields.length == 0)
            return "";
        return "</form>";
    }    public String getScript() {        if (fields == null || fields.length == 0)
            return "";
        // The generated goPage sets the hidden currentPage input written by generateForm and
        // resubmits the form, so the post carries the new page together with the field values. It
        // is empty when there are no fields, matching getFormHead, which then emits no form.
        StringBuffer script = new StringBuffer();
        String frmName = "frm" + StringTools.ifNull(comName, "Query");
        script.append("function goPage(page)\r\n");
        script.append("{\r\n");
        script.append("    document." + frmName + "."
                + "currentPage" + ".value = page;\r\n");
        script.append("    document." + frmName + ".submit();\r\n");
        script.append("}\r\n");
        return script.toString();
    }    public String getPageListHtml(I_ValuesObject request, String width) {        if (!isListPage)
            return "";
        StringBuffer content = new StringBuffer();
        String linkStyle = getCssStyle(showPageLinkStyle);
        content.append("     <table" + getWidthStyle(width) + linkStyle
                + " height=\"20\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\r\n");
        // The form opens inside the table before the row and closes in getFormTail after it, so
        // the hidden inputs and the links share one form.
        content.append("     " + getFormHead() + generateForm(request) + "\r\n");
        content.append("       <tr class=\"rs2\">\r\n");
        content.append("        <td height=\"20\" valign=\"bottom\" noWrap>\r\n");
        content.append("           第&nbsp;" + this.currentPage
                + "&nbsp;页&nbsp;/&nbsp;共&nbsp;" + this.totalPage
                + "&nbsp;页\r\n");
        content.append("        </td>\r\n");
        content.append("        <td width=\"52\" valign=\"bottom\" noWrap>");
        // On page 1 or below, first and previous are shown as plain labels; otherwise they link to
        // page 1 and to currentPage - 1.
        if (this.currentPage <= 1) {
            content.append(getPageStyle(0));
        } else {
            content.append("<a class=\"pgLink\" href=\"javascript:goPage(1);\">"
                    + getPageStyle(0) + "</a>");
        }
        content.append("</td>");        content.append("<td width=\"52\" valign=\"bottom\" noWrap>");
        if (this.currentPage <= 1) {
            content.append(getPageStyle(1));
        } else {
            content
                    .append("<a class=\"pgLink\" href=\"javascript:goPage("
                            + (this.currentPage - 1)
                            + ");\">"
                            + getPageStyle(1) + "</a>");
        }
        content.append("</td>");        content.append("<td width=\"52\" valign=\"bottom\" noWrap>");
        // Once currentPage reaches or passes totalPage, next and last are plain labels; on page 3
        // of 5 next goes to 4 and last to 5.
        if (this.currentPage >= this.totalPage) {
            content.append(getPageStyle(2));
        } else {
            content
                    .append("<a class=\"pgLink\" href=\"javascript:goPage("
                            + (this.currentPage + 1)
                            + ");\">"
                            + getPageStyle(2) + "</a>");
        }
        content.append("</td>");        content.append("<td width=\"52\" valign=\"bottom\" noWrap>");
        if (this.currentPage >= this.totalPage) {
            content.append(getPageStyle(3));
        } else {
            content.append("<a class=\"pgLink\" href=\"javascript:goPage("
                    + this.totalPage + ");\">" + getPageStyle(3) + "</a>");
        }
        content.append("</td>");
        content
                .append("<td valign=\"bottom\" noWrap>至<select onchange=\"javascript:goPage(this.options[this.selectedIndex].value);\">");
        // One option per page from 1 to totalPage, the current one preselected; choosing one calls
        // goPage with its value.
        for (int i = 1; i <= this.totalPage; i++) {
            content.append("     <option  value=\"" + i + "\""
                    + (this.currentPage == i ? " selected" : "") + ">" + i
                    + "</option>\r\n");
        }
        content.append("</select>页</td>");
        content.append("      </tr>");
        content.append("      " + getFormTail() + "\r\n");
        content.append("    </table>");
        return content.toString();
    }    private String getPageStyle(int index) {
        // Indexes beyond the four slots render as an empty label.
        if (index >= 4)
            return "";
        return listPageStyle[index] == null ? DEFAULT_LISTSTYLE[index]
                : listPageStyle[index];
    }    private String generateForm(I_ValuesObject request) {
        StringBuffer bufForm = new StringBuffer();
        if (fields == null || fields.length == 0)
            return "";
        for (int i = 0; i < fields.length; i++) {
            // Fields whose default value is non-blank are left out; the others are carried as
            // hidden inputs with name and value escaped.
            if (!fields[i].isIncDefaultValue())
                bufForm.append("<input type=\"hidden\" name=\""
                        + escapeAttribute(fields[i].getFieldName()) + "\" value=\""
                        + escapeAttribute(fields[i].getFieldValue()) + "\">\r\n");
        }
        // Always added, even with no field inputs, so goPage has a currentPage input to set.
        bufForm.append("<input type=\"hidden\" name=\""
                + "currentPage" + "\" value=\""
                + this.currentPage + "\">");
        return bufForm.toString();
    }    private static String escapeAttribute(String value) {
        // Null becomes an empty string; &, <, >, double and single quotes become entities, so
        // a"b<c turns into a&quot;b&lt;c and cannot close the attribute.
        if (value == null)
            return "";
        StringBuffer buf = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&#39;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }

    private void setPageStyle(int index, String strStyle) {
        if (index >= 4)
            return;
        // A blank label stores the default explicitly for that slot.
        if (StringTools.isBlankStr(strStyle)) {
            listPageStyle[index] = DEFAULT_LISTSTYLE[index];
            return;
        }
        // A bare image path becomes an img tag, for example prev.gif becomes <img src="prev.gif"
        // border="0">; other text is used as raw HTML.
        if (isImageUrl(strStyle))
            listPageStyle[index] = "<img src=\"" + strStyle
                    + "\" border=\"0\">";
        else
            listPageStyle[index] = strStyle;
    }    private boolean isImageUrl(String listName) {
        // True when the lowercased text ends in .gif, .jpg, .png or .bmp and holds no <img tag, so
        // icons/Next.PNG is wrapped while a ready <img src="a.gif"> is kept as is.
        return Pattern.matches(".+\\.((gif)|(jpg)|(png)|(bmp))", listName
                .toLowerCase())
                && !Pattern.matches(".*<img.*", listName.toLowerCase());
    }    public String getOrderFields() {
        return StringTools.ifNull(this.sortFields);
    }    public String getQuerySql() throws Exception {
        StringBuffer bufSql = null;
        // Without query fields the base SQL is returned unchanged, null if setBaseSql was never
        // called.
        if (this.fields == null || this.fields.length == 0) {
            return baseSql;
        }
        String condition = null;
        bufSql = new StringBuffer();
        // Non-blank conditions are joined with and; blank ones are skipped.
        for (int i = 0; i < fields.length; i++) {
            condition = fields[i].getSqlConditioin(this.request);
            if (!StringTools.isBlankStr(condition)) {
                if (bufSql.length() > 0)
                    bufSql.append(" and ");
                bufSql.append(condition);
            }
        }
        if (bufSql.length() > 0) {
            // If the lowercased base already contains " where " the conditions are appended with
            // and, otherwise a where clause is started; "select * from t" with conditions a=1 and
            // b=2 becomes "select * from t where a=1 and b=2".
            if (baseSql.toLowerCase().indexOf(" where ") != -1)
                bufSql.insert(0, " and ").insert(0, this.baseSql);
            else
                bufSql.insert(0, " where ").insert(0, this.baseSql);
        } else {
            bufSql.append(this.baseSql);
        }
        return bufSql.toString();
    }    public ResultSet getResultSet(Connection conn) throws Exception {
        // The query is built by UserDataManager from this object; the caller keeps ownership of
        // the connection, which is not closed here.
        UserDataManager udm = UserDataManager.getInstance();
        udm.setConnection(conn);
        return udm.makeQuery(this);
    }    public void setOrderFields(String sortFields) {
        this.sortFields = sortFields;
    }    public void setComponentName(String comName) {
        this.comName = comName;
    }    public void setBaseSql(String baseSql) {
        this.baseSql = baseSql;
    }    public void setQueryField(SimpleListField[] fields) {
        this.fields = fields;
    }    public void setTotalRecord(long totalRecord) {
        this.totalRecord = totalRecord;
    }    public long getTotalRecord() {
        return this.totalRecord;
    }



}
