/*
 * Renders the result of a list query as HTML for a data-list component, with page links of the
 * form indexFileName_N.htm. doQueryByNormal reads the page number and sort field from the request
 * and runs the query through the UserDataManager. It then picks one of two renderers: a built-in
 * table layout when no unit ID was set, or a compiled DataListHtmlUnit from ObjectCache whose
 * head, loop and tail tokens are filled row by row. Both renderers add pagination unless the
 * component spans multiple areas. setListObjectPara and setDataManager supply the list definition
 * and the query engine that doQueryByNormal dereferences.
 */
package net.gartania.engine.control.unit;

import java.util.ArrayList;

import net.gartania.engine.ListField;
import net.gartania.engine.ListFieldEvent;
import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectBean;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ListResult;
import net.gartania.engine.Template;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.I_QueryListUnit;
import net.gartania.engine.common.MessageObject;
import net.gartania.engine.control.DataListComponent;
import net.gartania.engine.manager.UserDataManager;
import net.gartania.engine.node.DataListHtmlUnit;
import net.gartania.engine.node.NodeUnit;
import net.gartania.engine.node.PaginationHtmlUnit;
import net.gartania.engine.node.context.QueryListContext;
import net.sylaria.common.I_CustomConstant;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

public class HtmlQueryListUnit implements I_QueryListUnit {

    /**
     * Request attribute key under which doQueryByNormal stores the total page count of the query
     * result.
     */
    public static final String TOTAL_PAGE_SIZE = "total_page_size";

    private UserDataManager udm = null;

    /**
     * Always taken from listObjectPara in setListObjectPara, so the two stay paired; its column
     * definitions (alias, title, control type) are indexed by the same position as the fields of
     * each result row.
     */
    ListObject listObject = null;

    ListObjectPara listObjectPara = null;

    private String name = null;

    /**
     * At -1, the default, doQueryByNormal uses the built-in table renderer; any other value is
     * looked up in ObjectCache as a DataListHtmlUnit.
     */
    private int unitId = -1;                    // 数据列表使用的列表单元ID

    private DataListComponent component = null;    // 指向控件主体

    /**
     * When positive, the template renderer pads with the unit's pure loop markup up to this many
     * rows; e.g. limitRows 10 with 7 results adds 3 empty rows.
     */
    private int limitRows = 0;                // 一些页面必须生成固定数量的行

    private StringBuffer tailHtml = new StringBuffer();

    private String encoding = Configuration.getInstance().getContentEncoding();

    /**
     * Base name for every pagination link, so page 3 links to indexFileName + "_3.htm"; it is
     * escaped at construction because it is written inside href attributes.
     */
    private String indexFileName = null;          // 生成页面文件名称

    /**
     * Passed to getStaticHtmlUrl for every plain content cell; it becomes "f" when the request has
     * no indexItemId.
     */
    private String indexItemId = null;

    private Template template = null;

    public HtmlQueryListUnit(I_ValuesObject request, DataListComponent component) {
        this.name = component.getComponentName();
        this.component = component;
        if (component != null && component.getTemplatePara() != null) {
            this.template = component.getTemplatePara().getTemplate();
        }
        // Escaped once here because the pagination code appends it unchanged inside double-quoted
        // href values; a missing parameter stays null.
        this.indexFileName = escapeAttribute(request.getParameter("indexFileName"));

        if (request.getParameter("indexItemId") != null) { // 指定
            this.indexItemId = request.getParameter("indexItemId");
        }
        else {    // 默认
            this.indexItemId = "f";
        }
    }

    @Override
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    @Override
    public void setUnitId(int unitId) {
        this.unitId = unitId;
    }

    @Override
    public StringBuffer getTailHtml() {
        return tailHtml;
    }

    @Override
    public void setLimitRows(int limitRows) {
        this.limitRows = limitRows;
    }

    @Override
    public void setListObjectPara(ListObjectPara listObjectPara) {
        this.listObjectPara = listObjectPara;
        // Passing a null parameter object throws here, because its list object is read at once.
        this.listObject = this.listObjectPara.getListObject();
    }

    @Override
    public void setDataManager(UserDataManager udm) {
        this.udm = udm;
    }

    @Override
    public MessageObject doQueryByNormal(I_ValuesObject request) {
        // Errors from the query or the rendering both yield code -1 with the exception message;
        // storage holds {listObject, listResult} whenever the query itself succeeded.
        MessageObject mo = new MessageObject();
        String currentPage = request.getParameter("currentPage");
        int pageNo = 1;
        ListResult listResult = null;
        String otherSortField = request.getParameter("otherSortField");
        if (StringTools.isBlankStr(otherSortField)) {
            otherSortField = "";
        }

        // A missing or non-integer page keeps pageNo at 1; e.g. "3" gives 3 and "abc" gives 1.
        if (StringTools.isInteger(currentPage)) {
            pageNo = Integer.parseInt(currentPage, 10);
        }

        listObjectPara.setCurrentPage(pageNo);

        try {
            listObjectPara.setOtherSortField(otherSortField);
            // The context is placed on the parameter object before makeQuery runs and receives the
            // result afterwards, so later readers of the context see both.
            QueryListContext context = new QueryListContext(listObject, request, component.getTemplatePara());
            listObjectPara.setContext(context);
            listResult = udm.makeQuery(listObjectPara);
            request.setAttribute(TOTAL_PAGE_SIZE, new Integer(listResult.getTotalPage()));
            context.setListResult(listResult);
            Object obj[] = new Object[2];
            obj[0] = listObject;
            obj[1] = listResult;
            mo.setStorage(obj);

            // A separate try keeps the storage already set when only the rendering fails.
            try {
                if (unitId == -1) {
                    mo.setMessage(showQueryResult(request, listResult).toString());
                }
                else {
                    mo.setMessage(showQueryResultByUnit(request, listResult).toString());
                }
            }
            catch (Exception ex1) {
                ex1.printStackTrace();
                mo.setCode( -1);
                mo.setMessage(ex1.getMessage());
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            mo.setCode( -1);
            mo.setMessage(ex.getMessage());
        }
        return mo;
    }

    private StringBuffer showQueryResultByUnit(I_ValuesObject request,
                                               ListResult listResult) throws Exception {
        // Looks up the unit in the cache of the template's configuration; a missing or uncompiled
        // (state 0) unit produces inline red error markup instead of an exception.
        String tempConfig = (this.template != null ? this.template.getTempConfig() : null);
        ObjectCache cache = ObjectCache.getInstance(tempConfig, null);
        DataListHtmlUnit dh = (DataListHtmlUnit) cache.getHtmlUnit(unitId);
        String currentPage = request.getParameter("currentPage");

        ArrayList _list = null;
        int pageNo = 1;
        StringBuffer content = new StringBuffer();
        int formControl = 0; //0 表示非控件、1 表示单选、2表示多选、3表示文本、4表示隐藏

        if (dh == null) {
            content.append("<font color=\"red\">ERROR: 查询数据列表设置的数据列表单元不存在</font>");
            return content;
        }

        if (dh.getState() == 0) {
            content.append("<font color=\"red\">ERROR: 数据列表单元[<b>").append(dh.getUnitName()).append(
            "</b>]未编译</font>");
            return content;
        }
        // The current page is honoured only for list style 1 and is clamped to at least 1;
        // otherwise numbering starts at 1. It feeds the v_no sequence numbers and the pagination.
        if (StringTools.isInteger(currentPage)
            && listObjectPara.getListStyle() == 1) {
            pageNo = Integer.parseInt(currentPage, 10);
            if (pageNo < 1) {
                pageNo = 1;
            }
        }

        //处理头xxxx
        if (dh.getFirstToken() != null) {
            // Only HTML and variable nodes of the head are written; any other node type is
            // skipped.
            _list = dh.getFirstToken();
            for (int x = 0; x < _list.size(); x++) {
                NodeUnit nu = (NodeUnit) _list.get(x);
                if (nu.getType() == I_CustomConstant.CUSTOM_TYPE_HTML) {
                    content.append(nu.getValue());
                } else if (nu.getType() == I_CustomConstant.CUSTOM_TYPE_VARIABLE) {
                    content.append(getVariableValue(nu.getValue()));
                }
            }
        }

        //处理循环体
        int y = 0;

        for (int i = 0; i < listResult.length(); i++) {
            if (dh.getLoopToken() != null) {
                // y is the cursor into the current row's fields and restarts at 0 each row, so the
                // template's FIELD slots take the query columns in order.
                y = 0;
                ListObjectBean lob = listResult.get(i);
                _list = dh.getLoopToken();
                for (int x = 0; x < _list.size(); x++) {
                    NodeUnit nu = (NodeUnit) _list.get(x);

                    switch (nu.getType()) {
                        case I_CustomConstant.CUSTOM_TYPE_HTML:
                            content.append(nu.getValue());
                            break;
                        case I_CustomConstant.CUSTOM_TYPE_FIELD:
                            // When the template has more field slots than the row has fields, each
                            // extra slot prints a non-breaking space.
                            if (y >= lob.length()) { //如果查询的字段个数不够，补空
                                content.append("&nbsp;");
                            }
                            else {
                                formControl = lob.get(y).getFormControl();
                                // Control codes at or below 0, or 99, mean plain content; any
                                // other code renders an input element.
                                if (formControl <= 0 || formControl == 99) { // 内容
                                    content.append(lob.get(y).getStaticHtmlUrl(this.indexItemId));
                                }
                                else {
                                    showNextFormControl(lob, formControl, content, y);
                                    //如果是隐藏控件，同一节点再处理下一个字段
                                    if (formControl == I_TemplateConstant.QUERY_CONTROL_TYPE_HIDDEN) {
                                        // Stepping x back makes the same FIELD node run again with
                                        // y advanced, so a hidden input takes no template slot;
                                        // e.g. fields (hidden, text) put both inputs in one slot.
                                        x--;
                                    }
                                }
                                y++;
                            }
                            break;
                        case I_CustomConstant.CUSTOM_TYPE_VARIABLE:
                            if (nu.getValue().equalsIgnoreCase("v_no")) { // 序号
                                // Numbering continues across pages: for 20 rows per page on page
                                // 3, the first row shows 0 + 1 + 20 * 2 = 41.
                                content.append( (i + 1) + listObjectPara.getPageSize() * (pageNo - 1));
                            }
                            else {
                                content.append(getVariableValue(nu.getValue()));
                            }
                            break;
                        // Nodes of type 100 are written out unchanged, like HTML.
                        case 100: // NOTE节点的输出
                            content.append(nu.getValue());
                            break;
                    } // 外部switch

                } // 内部for
            }
        } // 外部for

        //如果结果记录数不足，补充空循环
        if (limitRows > 0) {
            // If there are more results than limitRows, p is negative and nothing is added.
            int p = limitRows - (listResult == null ? 0 : listResult.length());
            for (int t = 0; t < p; t++) {
                if (t == 0) {
                    content.append("\r\n");
                }
                content.append(dh.getPureLoopUnit()).append("\r\n");
            }
        }

        //处理尾xxxx
        if (dh.getLastToken() != null) {
            _list = dh.getLastToken();
            for (int x = 0; x < _list.size(); x++) {
                NodeUnit nu = (NodeUnit) _list.get(x);
                if (nu.getType() == I_CustomConstant.CUSTOM_TYPE_HTML) {
                    content.append(nu.getValue());
                } else if (nu.getType() == I_CustomConstant.CUSTOM_TYPE_VARIABLE) {
                    content.append(getVariableValue(nu.getValue()));
                }
            }
        }

        // Multi-area components get no pagination from this unit.
        if (!component.isMultiArea()) {
            showPagination(listResult, content, pageNo);
        }

        return content;
    }

    private void showNextFormControl(ListObjectBean lob, int formControl,
                                     StringBuffer content, int y) {
        // Writes an input whose id is the component name plus "_" + y, and whose name is the
        // column alias with dots turned into underscores plus "_" + y; e.g. component "list",
        // alias "t.price" and y 2 give id list_2 and name t_price_2. The value is HTML-escaped,
        // and the tag is closed here.
        if (y >= lob.length()) { //如果查询的字段个数不够，补空
            return;
        }

        content.append(getFormControlType(formControl));
        content.append(" id=\"").append(name).append("_" + y).append(
            "\" name=\"").append(
            listObject.get(y).getFieldAlias().replace('.', '_') + "_" + y).
            append("\" value=\"").append(StringTools.toHtmlElementValue(String.valueOf(lob.get(y).getListFieldValue()))).append(
            "\"");
        content.append(">");
    }

    private StringBuffer showQueryResult(I_ValuesObject request,
                                         ListResult listResult) throws Exception {

        // Builds a fixed layout: an outer tabOuter table with an optional title row, an inner
        // queryTab table with a header row and one row per result, and then the pagination rows.
        String currentPage = request.getParameter("currentPage");

        int pageNo = 1;
        StringBuffer content = new StringBuffer();
        int formControl = 0; //0 表示非控件、1 表示单选、2表示多选、3表示文本、4表示隐藏
        int tabIndex = 10;
        ListFieldEvent fieldEvent = null;

        if (StringTools.isInteger(currentPage)
            && listObjectPara.getListStyle() == 1) {
            pageNo = Integer.parseInt(currentPage, 10);
            if (pageNo < 1) {
                pageNo = 1;
            }
        }

        // The outer table is closed only after pagination, because the default pagination bar
        // writes its own tr rows, which must sit inside it.
        content.append("<table id=\"tabOuter\" width=\"100%\" height=\"20\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\r\n");

        if (listObject.isShowMainTitle()) {
            //显示主标题，即查询名称
            content.append("  <tr>\r\n");
            content.append("    <td align=\"center\" height=\"25\" class=\"queryTitle\">").append(listObject.getListName()).append("</td>\r\n");
            content.append("  </tr>\r\n");
        }
        content.append("<tr>\r\n");
        content.append("<td>\r\n");

        // With no result, the cell between the title and the pagination stays empty.
        if (listResult != null) {
            //开始数据表格
            content.append("<table id=\"queryTab\" class=\"queryTab\" width=\"100%\" cellpadding=\"4\" cellspacing=\"1\" border=\"0\">\r\n");

            //标题
            content.append("<tr class=\"rsTitle\">").append(listObject.
                getShowSequence() == 1 && listObject.isShowColumnTitle() ?
                "<td noWrap align=\"center\" width=\"32\">序号</td>" : "");
            content.append("\r\n");

            // The header loop ends at once when column titles are off; hidden columns get no
            // header cell, matching data rows where hidden inputs get no td.
            for (int j = 0; listObject.isShowColumnTitle() && (j < listObject.length()); j++) {
                formControl = listObject.get(j).getFormControl();
                if (formControl == I_TemplateConstant.QUERY_CONTROL_TYPE_HIDDEN) {
                    continue;
                } else if (formControl == I_TemplateConstant.QUERY_CONTROL_TYPE_CHECKBOX
                           || formControl == I_TemplateConstant.QUERY_CONTROL_TYPE_RADIO) {
                    content.append("<td")
                        .append(listObject.get(j).getWidthAttribute())
                        .append(" noWrap align=\"center\"");
                } else {
                    content.append("<td").append(listObject.get(j)
                        .getWidthAttribute())
                        .append(" noWrap align=\"center\"");
                }
                // doWithCheckBox supplies the '>' that closes this td tag, followed by the column
                // title.
                content.append(doWithCheckBox(listObject.get(j), j));
                content.append("</td>");
            }
            content.append("</tr>\r\n");

            //数据
            for (int i = 0; i < listResult.length(); i++) {
                // Rows alternate between class rs1 and rs0: the first row (i = 0) gets rs1 and the
                // second gets rs0.
                content.append("<tr").append(" class=\"rs").append( (i + 1) % 2).append("\">");
                if (listObject.getShowSequence() == 1) { //显示序号
                    content.append("<td noWrap>").append( (i + 1) + listObjectPara.getPageSize() * (pageNo - 1)).append("</td>");
                }
                for (int j = 0; j < listResult.get(i).length(); j++) {
                    formControl = listResult.get(i).get(j).getFormControl();
                    if (formControl <= 0 || formControl == 99) { // 内容
                        content.append("<td").append(listResult.get(i).get(j).getNoWrap() == 1 ? " noWrap" : "").append(">").append(listResult.get(i).get(j).getStaticHtmlUrl(this.indexItemId)).append(
                            "</td>");
                    }
                    else { //如果是控件输出
                        // Hidden inputs are written without a td wrapper so they add no visible
                        // column.
                        if (formControl != I_TemplateConstant.QUERY_CONTROL_TYPE_HIDDEN) {
                            content.append("<td>");
                        }
                        content.append(getFormControlType(formControl));
                        content.append(" id=\"").append(name).append("_").append(
                            j).append("\" name=\"");
                        content.append(listObject.get(j).getFieldAlias().replace(
                            '.', '_')).append("_").append(j).append("\"");
                        content.append(" value=\"").append(StringTools.toHtmlElementValue(String.valueOf(listResult.get(i).
                            get(j).getListFieldValue()))).
                            append("\"");
                        if (formControl == I_TemplateConstant.QUERY_CONTROL_TYPE_TEXT) { //文本框输出tab键顺序
                            // tabIndex starts at 10 and rises across every text input of every
                            // row, so tabbing moves left to right, then row by row.
                            content.append(" tabIndex=\"").append(tabIndex++).append("\"");
                        }
                        content.append(">");
                        if (formControl != I_TemplateConstant.QUERY_CONTROL_TYPE_HIDDEN) {
                            content.append("</td>"); //加结束td
                        }
                    }
                }
                content.append("</tr>\r\n");
            }
            content.append("</table>\r\n");
        }

        content.append("   </td>\r\n");
        content.append("</tr>\r\n");

        if (!component.isMultiArea()) {
            showPagination(listResult, content, pageNo);
        }

        content.append("</table>\r\n");

        if (fieldEvent != null) {
            content.append(fieldEvent.getJavaScriptEvent());
        }
        return content;
    }

    /**
     *
     * 处理多选框
     *
     * @return String
     */
    private String doWithCheckBox(ListField field, int index) {
        // For checkbox columns whose title contains "#####", the first occurrence becomes a
        // select-all checkbox that targets name_index, the id given to that column's data inputs;
        // a title of exactly "#####" also gets width 25. The returned text begins with '>' to
        // close the caller's td tag.
        String prefix = ">";
        if (field.getFormControl() == I_TemplateConstant.QUERY_CONTROL_TYPE_CHECKBOX
            && field.getListItemName().indexOf("#####") != -1) {
            if (field.getListItemName().equals("#####")) {
                prefix = " width=\"25\">";
            }
            return prefix + field.getListItemName().replaceFirst("#####",
                "<input type=\"checkbox\" onclick=\"selectAll(document.all['"
                + name + "_" + index + "'], this.checked)\">");
        }
        return prefix + field.getListItemName();
    }

    private void showPagination(ListResult listResult, StringBuffer content,
                                int pageNo) {
        // Only list style 1 is paginated; a pagination ID of 0 or below uses the built-in bar, and
        // a custom unit that is missing or uncompiled yields red error markup.
        if (listObjectPara.getListStyle() == 1) {
            if (listObjectPara.getPaginationId() <= 0) { //如果是系统默认
                _showPagination(listResult, pageNo, content);
            }
            else {
                String tempConfig = (this.template != null ? this.template.
                                     getTempConfig() : null);
                ObjectCache cache = ObjectCache.getInstance(tempConfig, null);
                PaginationHtmlUnit phu = (PaginationHtmlUnit) cache.getHtmlUnit(
                    listObjectPara.getPaginationId());
                if (phu == null) {
                    content.append(
                        "<font color=\"red\">ERROR: 定制的分页样式不存在</font>");
                }
                else if (phu.getState() == 0) {
                    content.append("<font color=\"red\">ERROR: 定制的分页样式[<b>").
                        append(phu.getUnitName()).append("</b>]未编译</font>");
                }
                else {
                    content.append(showPagination(listResult, listObjectPara, phu));
                }
            }
        }
    }

    public String showPagination(ListResult listResult,
                                 ListObjectPara para,
                                 PaginationHtmlUnit pagination) {

        // Walks the compiled tokens: HTML is copied, and any other node's value is matched
        // case-insensitively against the names below. Names that match none print nothing. Each
        // opening name (e.g. "next") and its closing "$" form share one condition, so the a tags
        // stay balanced, and at a boundary both vanish, leaving the enclosed text unlinked. Link
        // decisions use the parameter's current page; the displayed number comes from the result.
        StringBuffer content = new StringBuffer();
        ArrayList token = null;
        int pageNo = para.getCurrentPage();
        token = pagination.getToken();
        for (int i = 0; i < token.size(); i++) {
            NodeUnit node = (NodeUnit) token.get(i);
            if (node.getType() == I_CustomConstant.CUSTOM_TYPE_HTML) {
                content.append(node.getValue());
            }
            else {
                String tokeName = node.getValue();
                if (tokeName.equalsIgnoreCase("totalrecord")) { // 查询到的总记录数
                    content.append(listResult.getTotalRecord());
                }
                else if (tokeName.equalsIgnoreCase("currentpage")) { // 当前页
                    content.append(listResult.getCurrentPage());
                }
                else if (tokeName.equalsIgnoreCase("totalpage")) { // 总页数
                    content.append(listResult.getTotalPage());
                }
                else if (tokeName.equalsIgnoreCase("first")) { // 跳到首页超链接链入
                    // e.g. on page 3 of 5: first links to _1.htm, previous to _2, next to _4 and
                    // last to _5.
                    if (pageNo != 1) {
                        content.append("<a href=\"" + this.indexFileName + "_1.htm\">");
                    }
                }
                else if (tokeName.equalsIgnoreCase("first$")) { // 跳到首页超链接链出
                    if (pageNo != 1) {
                        content.append("</a>");
                    }
                }
                else if (tokeName.equalsIgnoreCase( // 跳到上一页超
                    "previous")) { // 链接链
                    // 入
                    if (pageNo > 1) {
                        content.append("<a href=\"").append(this.indexFileName)
                            .append("_").append(pageNo - 1)
                            .append(".htm\">");
                    }
                }
                else if (tokeName.equalsIgnoreCase("previous$")) { // 跳到上一页超
                    // 链接链出
                    if (pageNo > 1) {
                        content.append("</a>");
                    }
                }
                else if (tokeName.equalsIgnoreCase("next")) { // 跳到下一页超
                    // 链接链入
                    if (pageNo < listResult.getTotalPage()) {
                        content.append("<a href=\"").append(this.indexFileName).append(
                            "_").append(pageNo + 1).append(".htm\">");
                    }
                }
                else if (tokeName.equalsIgnoreCase("next$")) { // 跳到下一页超
                    // 链接链出
                    if (pageNo < listResult.getTotalPage()) {
                        content.append("</a>");
                    }
                }
                else if (tokeName.equalsIgnoreCase("last")) { // 跳到末页超链接
                    // 链入
                    if (pageNo < listResult.getTotalPage()) {
                        content.append("<a href=\"").append(this.indexFileName).append(
                            "_").append(listResult.getTotalPage()).append(
                            ".htm\">");
                    }
                }
                else if (tokeName.equalsIgnoreCase("last$")) { // 跳到末页超链接
                    // 链出
                    if (pageNo < listResult.getTotalPage()) {
                        content.append("</a>");
                    }
                }
            }
        }

        return content.toString();
    }

    /**
     * Writes one row holding "page X / total Y" and four cells for first, previous, next and last,
     * each either a link or plain text. Links follow the pageNo argument, while the displayed page
     * number comes from the result.
     */
    private void _showPagination(ListResult listResult, int pageNo,
                                 StringBuffer content) {
        //分页
        content.append("  <tr>\r\n");
        content.append("    <td>\r\n");
        content.append("     <table width=\"100%\" height=\"20\" border=\"0\" cellpadding=\"1\" cellspacing=\"1\">\r\n");
        content.append("       <tr class=\"rs2\">\r\n");
        content.append("        <td height=\"20\" valign=\"bottom\">\r\n");
        content.append("           第&nbsp;").append(listResult.getCurrentPage()).append(
            "&nbsp;页&nbsp;/&nbsp;共&nbsp;").append(
            listResult.getTotalPage()).append("&nbsp;页\r\n");
        content.append("        </td>\r\n");
        content.append(
            "        <td width=\"52\" valign=\"bottom\">");
        if (pageNo <= 1) {
            content.append("首&nbsp;页");
        }
        else {
            content.append("<a href=\"").append(this.indexFileName).append(
                "_1").append(".htm\">首&nbsp;页</a>");
        }
        content.append("</td>");

        content.append("<td width=\"52\" valign=\"bottom\">");
        if (pageNo <= 1) {
            content.append("上一页");
        }
        else {
            content.append("<a href=\"").append(this.indexFileName).append("_").
                append(pageNo - 1).append(".htm\">上一页</a>");
        }
        content.append("</td>");

        content.append("<td width=\"52\" valign=\"bottom\">");
        // On the last page, or when the result has 0 pages, next and last are plain text.
        if (pageNo >= listResult.getTotalPage()) {
            content.append("下一页");
        }
        else {
            content.append("<a href=\"").append(this.indexFileName).append("_").
                append(pageNo + 1).append(".htm\">下一页</a>");
        }
        content.append("</td>");

        content.append("<td width=\"52\" valign=\"bottom\">");
        if (pageNo >= listResult.getTotalPage()) {
            content.append("末&nbsp;页");
        }
        else {
            content.append("<a href=\"").append(this.indexFileName).append("_").
                append(listResult.getTotalPage()).append(
                ".htm\">末&nbsp;页</a>");
        }
        content.append("</td>");
        content.append("      </tr>");
        content.append("    </table>");
        content.append("   </td>");
        content.append("  </tr>\r\n");
    }

    /**
     * Returns only the opening of the input tag, so callers add id, name, value and the closing
     * '>'; any other control code returns null.
     */
    private String getFormControlType(int type) {
        String typeStr = null;
        switch (type) {
            case I_TemplateConstant.QUERY_CONTROL_TYPE_RADIO:
                typeStr = "<input class=\"rd\" type=\"radio\"";
                break;
            case I_TemplateConstant.QUERY_CONTROL_TYPE_CHECKBOX:
                typeStr = "<input class=\"ck\" type=\"checkbox\"";
                break;
            case I_TemplateConstant.QUERY_CONTROL_TYPE_TEXT:
                typeStr = "<input type=\"text\" class=\"ip\"";
                break;
            case I_TemplateConstant.QUERY_CONTROL_TYPE_HIDDEN:
                typeStr = "<input type=\"hidden\"";
                break;
        }
        return typeStr;
    }

    private String getVariableValue(String name) {
        // Variable names are resolved by the component itself, so head, loop and tail variables
        // share its values.
        return component.getVariableValue(name);
    }

    /**
     * Replaces the five HTML-special characters with entities so the value can sit in a quoted
     * attribute; e.g. a"b&c becomes a&quot;b&amp;c.
     */
    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
