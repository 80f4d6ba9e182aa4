/*
 * Compiles a pagination block. Each span element from SimpleHtmlParser is checked by its id; spans
 * with a known id are replaced in the copied text by <%name%> placeholders, and the rest of the
 * text is copied unchanged. indexArea collects a start/end/name line for each placeholder, with
 * offsets in the compiled text rather than the original. The result is those lines, a blank line,
 * then the compiled text. Navigation spans keep their inner HTML between an opening placeholder
 * and a '$' closing one, while input and button spans are rebuilt around a formname placeholder by
 * addInnerHTML and getHtml.
 */
package net.zalrovia.templatedefine.compile;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;

import net.sylaria.common.I_HtmlNode;
import net.sylaria.util.SimpleHtmlParser;

/**
 * <p>Title: 网页分页扫描类</p>
 *
 * <p>Description: 扫描/解析网页分页代码</p>
 */
public class HtmlPaginationScan implements I_HtmlUnitScan {
    /**
     * Holds the span nodes found by getTargetContent (I_HtmlNode objects), is empty before that
     * call, and becomes null if the parser returns null.
     */
    private ArrayList tokenList = new ArrayList();
    private int type;
    private String oriContent;


    public void setContent(String content) {
        this.oriContent = content;
    }

    public void setType(int type) {
        this.type = type;
    }

    public ArrayList getToken() {
        return this.tokenList;
    }

    /**
     * 获取页面分页框TARGET内容
     *
     * @return 分页框TARGET内容
     * @throws Exception
     */
    public String getTargetContent() throws Exception {
        // pointer is the oriContent index from which the next unchanged stretch is copied; spans
        // must come in document order without overlap, or substring(pointer, start) throws.
        int pointer = 0; //偏移量
        StringBuffer indexArea = new StringBuffer();
        StringBuffer compileContent = new StringBuffer();
        SimpleHtmlParser shp = new SimpleHtmlParser();

        tokenList = shp.getElementByTag(oriContent, "span", true);
        I_HtmlNode node = null;
        if (tokenList != null) {
            for (int i = 0; i < tokenList.size(); i++) {
                node = (I_HtmlNode) this.tokenList.get(i);
                String tokeName = node.getAttribute("id");

                if (tokeName != null) {
                    if (tokeName.equalsIgnoreCase("totalrecord") ||
                        tokeName.equalsIgnoreCase("currentpage") ||
                        tokeName.equalsIgnoreCase("totalpage")) {
                        //总记录数/当前页号/总页数
                        compileContent.append(oriContent.substring(pointer,
                                node.getStartPos()));
                        // Offsets are compileContent lengths before and after the placeholder. If
                        // two characters come before a totalpage span, the line reads
                        // '2/15/totalpage', because '<%totalpage%>' is 13 characters long.
                        indexArea.append(compileContent.length()).append("/");
                        compileContent.append("<%").append(tokeName).append(
                                "%>");
                        indexArea.append(compileContent.length()).append("/").
                                append(tokeName).append("\r\n");
                    } else if (tokeName.equalsIgnoreCase("first") ||
                               tokeName.equalsIgnoreCase("previous") ||
                               tokeName.equalsIgnoreCase("next") ||
                               tokeName.equalsIgnoreCase("last")) {
                        //首页/上一页/下一页/尾页
                        compileContent.append(oriContent.substring(pointer,
                                node.getStartPos()));
                        indexArea.append(compileContent.length()).append("/");
                        compileContent.append("<%").append(tokeName).append(
                                "%>");
                        indexArea.append(compileContent.length()).append("/").
                                append(tokeName).append("\r\n");
                        // The span's inner HTML is kept between '<%id%>' and '<%id$%>', and the
                        // index line for the closing one carries the name with '$' added.
                        compileContent.append(getInnerHTML(node.getInnerHTML(),
                                tokeName));
                        indexArea.append(compileContent.length()).append("/");
                        compileContent.append("<%").append(tokeName).append(
                                "$%>");
                        indexArea.append(compileContent.length()).append("/").
                                append(tokeName).append("$\r\n");
                    } else if (tokeName.equalsIgnoreCase("input") ||
                               tokeName.equalsIgnoreCase("button")) {
                        //页码跳转输入框/GO按键
                        compileContent.append(oriContent.substring(pointer,
                                node.getStartPos()));
                        // The input or button element is rewritten, not copied, by addInnerHTML.
                        addInnerHTML(node.getInnerHTML(), tokeName, indexArea,
                                     compileContent);
                    } else {
                        // Spans with other ids are skipped without moving pointer, so their text
                        // is copied along with the next stretch.
                        continue;
                    }
                    // Copying resumes at the span's end position, which drops the span's own
                    // markup from the output.
                    pointer = node.getEndPos();
                }
            }
            // node is non-null only when at least one span came back, so only then is the tail
            // copied; with no spans the result is the empty string.
            if (node != null) {
                compileContent.append(oriContent.substring(pointer));
            }
        }
        if (compileContent.length() > 0) {
            return indexArea.append("\r\n").append(compileContent).toString();
        } else {
            return "";
        }
    }

    /**
     * Returns the inner HTML unchanged for the four navigation ids, but throws when it contains
     * '<input ' in any case; any other id yields an empty string.
     */
    private String getInnerHTML(String innerHtml, String tokeName) throws
            Exception {
        SimpleHtmlParser shp = new SimpleHtmlParser();
        ArrayList al = new ArrayList();

        if (tokeName.equalsIgnoreCase("first") ||
            tokeName.equalsIgnoreCase("previous") ||
            tokeName.equalsIgnoreCase("next") ||
            tokeName.equalsIgnoreCase("last")) {
            if (innerHtml.toLowerCase().indexOf("<input ") != -1) {
                throw new Exception("\u6682\u65f6\u4e0d\u652f\u6301\u6309\u94ae\u6837\u5f0f\u5206\u9875");
            } else {
                return innerHtml;
            }
        }
        return "";
    }

    /**
     * For a button span, the first input element, or else the first img, is written again with its
     * attributes except onclick, plus a new onclick calling goPage1 with the formname placeholder;
     * if neither is found nothing is written and the span vanishes. For an input span, the first
     * input is written with id set to '<%formname%>_inputNum', and a span without one is an error.
     */
    private void addInnerHTML(String innerHtml, String tokeName,
                              StringBuffer indexArea,
                              StringBuffer compileContent) throws Exception {
        SimpleHtmlParser shp = new SimpleHtmlParser();
        ArrayList el = new ArrayList();
        if (tokeName.equalsIgnoreCase("button")) {
            if (innerHtml.toLowerCase().indexOf("<input ") != -1) {
                el = shp.getElementByTag(innerHtml, "input", false);
            } else if (innerHtml.toLowerCase().indexOf("<img ") != -1) {
                el = shp.getElementByTag(innerHtml, "img", false);
            }
            if (el.size() > 0) {
                I_HtmlNode node = (I_HtmlNode) el.get(0);

                compileContent.append("<" + node.getTagName() +
                                      getHtml(node, "onclick"));
                compileContent.append(" onclick=\"goPage1('");
                indexArea.append(compileContent.length()).append("/");
                compileContent.append("<%").append(
                        "formname").append(
                        "%>");
                indexArea.append(compileContent.length()).append("/").
                        append("formname").append("\r\n");
                compileContent.append("')\">");
            }
        } else if (tokeName.equalsIgnoreCase("input")) {
            el = shp.getElementByTag(innerHtml, "input", false);
            if (el.size() > 0) {
                I_HtmlNode node = (I_HtmlNode) el.get(0);

                compileContent.append("<" + node.getTagName() +
                                      getHtml(node, "id")).append(" id=\"");
                indexArea.append(compileContent.length()).append("/");
                compileContent.append("<%").append(
                        "formname").append(
                        "%>");
                indexArea.append(compileContent.length()).append("/").
                        append("formname").append("\r\n");
                compileContent.append("_inputNum\">");
            } else {
                throw new Exception("\u8df3\u8f6c\u9875\u7801\u8f93\u5165\u5fc5\u987b\u4e3ainput\u8f93\u5165\u6846");
            }
        }
    }

    /**
     * Builds the attribute text for a rebuilt tag, leaving out expAttrName (case-insensitively)
     * and null values. A value equal to '$' plus the name, such as '$disabled' for disabled, is
     * written as the bare name.
     */
    private String getHtml(I_HtmlNode node, String expAttrName) {
        StringBuffer buf = new StringBuffer();
        Iterator names = node.getAttributeNames();
        String value = null;

        while (names.hasNext()) {
            String name = (String) names.next();

            if (expAttrName.equalsIgnoreCase(name)) {
                continue;
            }
            value = node.getAttribute(name);
            if (value != null) {
                buf.append(" ").append(name);
                if (!value.equals("$" + name)) {
                    buf.append("=\"").append(value).append("\"");
                }
            }
        }


        return buf.toString();
    }

    /**
     * Reads a whole file in 8196-character chunks, compiles it, and prints the result.
     */
    private static void testParse() throws Exception {
        StringBuffer buf = new StringBuffer();
        int len = 0;
        char[] _chs = new char[8196];
        HtmlPaginationScan hps = new HtmlPaginationScan();
        FileReader r = new FileReader("d:\\1.txt");
        String sources = null;

        while ((len = r.read(_chs)) != -1) {
            buf.append(_chs, 0, len);
        }

        r.close();
        sources = buf.toString();
        hps.setContent(sources);
        System.out.println(hps.getTargetContent());
    }

    public static void main(String[] args) throws Exception {
        testParse();
    }

}
