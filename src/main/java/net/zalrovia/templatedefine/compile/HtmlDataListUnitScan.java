/*
 * Compiles a loop template unit. findLoopUnit walks the content once, character by character, and
 * finds each <%...%> marker. It sorts every marker by where it sits relative to the one DO WHILE
 * marker and the one LOOP marker: before the loop, inside it, or after it. When no marker lies
 * inside the loop, findFieldByTd records the end of each table cell there as an F_TD token
 * instead. getTargetContent then writes the three groups as start/end/name lines, split by a
 * boundary string from StringTools.generateBoundary, and renames count variables on the way;
 * setContent must come first, and the scan state kept in the fields carries over between calls.
 */
package net.zalrovia.templatedefine.compile;

import java.util.ArrayList;
import java.util.regex.Pattern;

import net.sylaria.common.I_CustomConstant;
import net.sylaria.util.StringTools;

/**
 * <p>Title: HTML循环单元扫描器</p>
 *
 * <p>Description: 记录定义回复网页模板的循环单元数据</p>
 */
public class HtmlDataListUnitScan implements I_HtmlUnitScan {
    /**
     * Single-use instance: a second getTargetContent call rescans and fails on the loop start,
     * because loopStart is already set from the first scan.
     */
    private final static String strLoopStart = "DO WHILE";
    private final static String strLoopEnd = "LOOP";
    //统计变量定义，如:V_count(44)
    private final static String REG_COUNT_VARIABLE = "\\s*V_count\\(\\s*\\d+\\s*\\)\\s*";
    private int type;
    private String oriContent;
    /**
     * Tokens between the loop markers; filled by findLoopUnit or, when that finds none, by
     * findFieldByTd, and handed out by getToken.
     */
    private ArrayList tokenList = new ArrayList();
    private ArrayList tokenBeforeLoop = new ArrayList();//循环区间之前的记号
    private ArrayList tokenAfterLoop = new ArrayList();//循环区间之后的记号
    /**
     * loopStart and loopEnd are both set by the time findFieldByTd or the output runs, because
     * findLoopUnit throws when either is missing.
     */
    private Token loopStart = null;
    private Token loopEnd = null;

    public void setContent(String content) {
        this.oriContent = content;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * 查找区间中表字段，其中重复表字段以F_TD标记存储
     * @return 返回处理后的模板内容
     * @throws Exception
     */
    public String getTargetContent() throws Exception {
        // Output layout: a 'boundary:' header line, the before-loop tokens, the boundary, the loop
        // start line, the body tokens, the loop end line, the boundary again, then the after-loop
        // tokens, each written as startPos/endPos/name followed by CRLF.
        StringBuffer buf = new StringBuffer();
        String boundary = StringTools.generateBoundary();
        Token temp = null;

        // Empty content is rejected before scanning, so findLoopUnit never works on a null string.
        if ((oriContent == null) || oriContent.equals("")) {
            throw new Exception("\u5185\u5bb9\u4e3a\u7a7a");
        }
        //扫描处理得到循环区间，区分表记录字段和表页内其它记号
        this.findLoopUnit();

        // The cell fallback runs only when no <%...%> marker lies between DO WHILE and LOOP, so a
        // body that has markers never gets F_TD tokens.
        if (tokenList.size() == 0) {
            //表记录区间如果未找到表字段，以单元格内容为值
            this.findFieldByTd();
        }

        //写入分隔标记
        buf.append("boundary:").append(boundary).append("\r\n");

        //循环区间前的表页记号
        for (int i = 0; i < tokenBeforeLoop.size(); i++) {
            temp = (Token) tokenBeforeLoop.get(i);

            // Count variables are renamed in place: the trimmed name 'V_count( 44 )' becomes
            // 'V_count_44'. The Token object itself changes, so anyone reading these lists later
            // sees the new name.
            if ((temp.tokenType == I_CustomConstant.CUSTOM_TYPE_VARIABLE) &&
                Pattern.matches(REG_COUNT_VARIABLE, temp.name)) {
                int _p1 = temp.name.indexOf("(");
                if (_p1 == -1) {
                    throw new Exception("\u7edf\u8ba1\u53d8\u91cf\u5b9a\u4e49\u7f3a\u5c11\u7b26\u53f7(");
                }
                int _p2 = temp.name.indexOf(")", _p1);
                if (_p2 == -1) {
                    throw new Exception("\u7edf\u8ba1\u53d8\u91cf\u5b9a\u4e49\u7f3a\u5c11\u7b26\u53f7)");
                }
                temp.name = "V_count_" + temp.name.substring(_p1 + 1, _p2).trim();
            }
            buf.append(temp.startPos).append("/").append(temp.endPos).
                    append("/").append(temp.name).append("\r\n");
        }
        buf.append(boundary);
        buf.append("\r\n");

        //标记数据循环体起始/结束节点
        buf.append(this.loopStart.startPos).append("/").
                append(this.loopStart.endPos).append("/").
                append(this.loopStart.name).append("\r\n");

        //保存表记录标记
        for (int i = 0; i < tokenList.size(); i++) {
            temp = (Token) tokenList.get(i);

            // Same rename for tokens inside the loop; because tokenList is the list getToken
            // returns, its callers see V_count_N names once this method has run.
            if ((temp.tokenType == I_CustomConstant.CUSTOM_TYPE_VARIABLE) &&
                Pattern.matches(REG_COUNT_VARIABLE, temp.name)) {
                int _p1 = temp.name.indexOf("(");
                if (_p1 == -1) {
                    throw new Exception("\u7edf\u8ba1\u53d8\u91cf\u5b9a\u4e49\u7f3a\u5c11\u7b26\u53f7(");
                }
                int _p2 = temp.name.indexOf(")", _p1);
                if (_p2 == -1) {
                    throw new Exception("\u7edf\u8ba1\u53d8\u91cf\u5b9a\u4e49\u7f3a\u5c11\u7b26\u53f7)");
                }
                temp.name = "V_count_" + temp.name.substring(_p1 + 1, _p2).trim();
            }
            buf.append(temp.startPos).append("/").append(temp.endPos).
                    append("/").append(temp.name).append("\r\n");
        }
        buf.append(this.loopEnd.startPos).append("/").
                append(this.loopEnd.endPos).append("/").
                append(this.loopEnd.name).append("\r\n");

        buf.append(boundary);
        //换行
        buf.append("\r\n");

        // Tokens after LOOP; this last section has no closing boundary.
        for (int i = 0; i < tokenAfterLoop.size(); i++) {
            temp = (Token) tokenAfterLoop.get(i);

            if ((temp.tokenType == I_CustomConstant.CUSTOM_TYPE_VARIABLE) &&
                Pattern.matches(REG_COUNT_VARIABLE, temp.name)) {
                int _p1 = temp.name.indexOf("(");
                if (_p1 == -1) {
                    throw new Exception("\u7edf\u8ba1\u53d8\u91cf\u5b9a\u4e49\u7f3a\u5c11\u7b26\u53f7(");
                }
                int _p2 = temp.name.indexOf(")", _p1);
                if (_p2 == -1) {
                    throw new Exception("\u7edf\u8ba1\u53d8\u91cf\u5b9a\u4e49\u7f3a\u5c11\u7b26\u53f7(");
                }
                temp.name = "V_count_" + temp.name.substring(_p1 + 1, _p2).trim();
            }
            buf.append(temp.startPos).append("/").append(temp.endPos).
                    append("/").append(temp.name).append("\r\n");
        }

        return buf.toString();
    }

    /**
     * Returns the live list of body tokens, either marker tokens or F_TD marks, which stays empty
     * until getTargetContent has scanned.
     */
    public ArrayList getToken() {
        return this.tokenList;
    }

    private void findFieldByTd() throws Exception {
        // The body is lower-cased so '<TD' and '</Td>' match too, and startOffset turns body
        // indices back into oriContent indices.
        String strLoopUnit = this.oriContent.substring(loopStart.endPos + 1,
                loopEnd.startPos).toLowerCase();
        int pointer = 0; //偏移量
        char temp = 0;
        int startOffset = loopStart.endPos + 1;
        boolean isFindTd = false, isFindQuote = false;

        for (int i = 0; i < strLoopUnit.length(); i++) {
            temp = strLoopUnit.charAt(i);

            // A line break outside quotes restarts the match window, so a tag split over lines is
            // not seen; inside quotes the window keeps growing.
            if (!isFindQuote && (temp == '\r' || temp == '\n')) {
                //换行不读取字符
                pointer = i + 1;
                continue;
            } else if (temp == '\"') {
                //匹配引号
                if (isFindQuote) {
                    isFindQuote = false;
                } else {
                    isFindQuote = true;
                }
                pointer = i;
            } else if (!isFindQuote && Pattern.matches(".*<td",
                    strLoopUnit.substring(pointer, i + 1))) {
                //查找td起始标记
                isFindTd = true;
                // Moving pointer to the match keeps the window short, so each regex test only
                // covers text since the last tag or quote.
                pointer = i;
            } else if (!isFindQuote && Pattern.matches(".*</td>",
                    strLoopUnit.substring(pointer, i + 1))) {
                //查找td结束标记
                if (!isFindTd) {
                    // A '</td>' with no open '<td' fails the whole compile.
                    throw new Exception("&lt;/td&gt;\u5355\u5143\u683c\u987a\u5e8f\u9519\u8bef");
                }
                // i is the '>' of '</td>', so i - 4 is its '<'. Example: if the body starts at
                // oriContent index 20 and reads '<td>a</td>', then i is 9 and startPos is 25. The
                // mark never gets a tokenType, so it keeps the int default.
                Token mark = new Token();

                mark.startPos = startOffset + i - 4;
                mark.endPos = mark.startPos;
                mark.name = "F_TD";
                this.tokenList.add(mark);
                isFindTd = false;
                pointer = i;
            }
        }
        // An odd number of quotes, or a cell still open at the end of the body, is an error.
        if (isFindQuote) {
            throw new Exception("\u5faa\u73af\u5355\u5143\u4e2d\u7684\u53cc\u5f15\u53f7\u4e2a\u6570\u4e0d\u5339\u914d");
        }
        if (isFindTd) {
            throw new Exception("<td\u548c</td>\u4e2a\u6570\u4e0d\u5339\u914d");
        }
    }



    /**
     * 检测区间，区分表头/循环区段
     *
     * @throws Exception 异常
     */
    private void findLoopUnit() throws Exception {
        // pointer starts the window that the start and end regexes test, and prePointer holds the
        // index of the '<' of the current '<%'.
        int pointer = 0; //偏移量
        int prePointer = 0; //偏移量
        // Line and column only feed error messages. A CRLF pair counts as one line because the
        // '\n' branch skips a line already counted for the '\r' before it.
        int lineNumber = 1, columnNumber = 1; //当前扫描行列数
        char temp = 0;
        int tokenType = -1;
        boolean isFindToken = false;

        for (int i = 0; i < oriContent.length(); i++) {
            temp = oriContent.charAt(i);
            if (temp == '\r') {
                lineNumber++;
                columnNumber = 1;
                pointer = i + 1;
                continue;
            } else if (temp == '\n') {
                //换行不读取字符
                pointer = i + 1;
                // The i == 0 test avoids reading before the first character.
                if (i == 0 || oriContent.charAt(i - 1) != '\r') {
                    //单独的\n也计为一行
                    lineNumber++;
                    columnNumber = 1;
                }
                continue;
            } else {
                columnNumber++;
            }
            // The window runs from pointer to the current character and never includes a line
            // break, so '<%' and '%>' must each sit on one line.
            String _tmp = oriContent.substring(pointer, i + 1);

            if (Pattern.matches(I_HtmlUnitScan.REGEXP_CUSTOM_START_TOKEN,
                                _tmp)) {
                // A second '<%' before the matching '%>' is an error, so markers cannot nest.
                if (isFindToken) {
                    throw new Exception("\u7b2c" + lineNumber + "\u884c\uff0c\u7b2c" +
                                        columnNumber + "\u5b57\u7b26: \u5b9a\u4e49\u6807\u8bb0<%\u5305\u542b\u9519\u8bef");
                }
                isFindToken = true;
                // pointer moves to the '%' of '<%', so the window that later ends in '%>' starts
                // inside this marker.
                pointer = i;
                prePointer = i - 1;
            } else if (Pattern.matches(I_HtmlUnitScan.REGEXP_CUSTOM_END_TOKEN,
                                       _tmp)) {
                if (!isFindToken) {
                    System.out.println(oriContent.substring(0, i + 1));
                    throw new Exception("\u7b2c" + lineNumber + "\u884c\uff0c\u7b2c" +
                                        columnNumber + "\u5b57\u7b26: \u5b9a\u4e49\u6807\u8bb0%>\u6ca1\u6709\u5339\u914d\u7684<%\u6807\u8bb0");
                }
                isFindToken = false;
                // The name lies between the '%' after '<' and the '%' before '>'. In 'ab<%F_x%>',
                // pointer is 3 and i is 8, which gives the name 'F_x', startPos 2 and endPos 8.
                String _token = oriContent.substring(pointer + 1, i - 1);
                tokenType = getTokenType(_token);
                Token mark = new Token();

                mark.tokenType = tokenType;
                mark.startPos = prePointer;
                mark.endPos = i;
                mark.name = _token.trim();

                // Loop markers take the names loopStart and loopEnd. Every other marker goes to
                // the list for the region the scan is in, decided by which loop markers have been
                // seen so far.
                if (tokenType == 0) {
                    if (this.loopStart != null) {
                        throw new Exception("\u7b2c" + lineNumber + "\u884c\uff0c\u7b2c" +
                                            columnNumber + "\u91cd\u590d\u5b9a\u4e49\u7684\u5faa\u73af\u6807\u8bb0");
                    }
                    mark.name = "loopStart";
                    this.loopStart = mark;
                } else if (tokenType == 1) {
                    // LOOP before DO WHILE is an error, and so is a second LOOP.
                    if (this.loopStart == null) {
                        throw new Exception("\u7b2c" + lineNumber + "\u884c\uff0c\u7b2c" +
                                            columnNumber +
                                            "\u5b57\u7b26: \u5faa\u73af\u6807\u8bb0<%End Do%>\u5728<%Do While%>\u4e4b\u524d");
                    }
                    if (this.loopEnd != null) {
                        throw new Exception("\u7b2c" + lineNumber + "\u884c\uff0c\u7b2c" +
                                            columnNumber + "\u91cd\u590d\u5b9a\u4e49\u7684\u5faa\u73af\u6807\u8bb0");
                    }
                    this.loopEnd = mark;
                    mark.name = "loopEnd";
                } else if (this.loopEnd != null) {
                    this.tokenAfterLoop.add(mark);
                } else if (this.loopStart != null) {
                    this.tokenList.add(mark);
                } else {
                    this.tokenBeforeLoop.add(mark);
                }
                // The next window starts at this '>', so the text after the marker is tested
                // afresh.
                pointer = i;
            }
        }
        // These checks run after the whole text is read, so a missing loop marker or an unclosed
        // '<%' is only reported at the end.
        if (this.loopStart == null) {
            throw new Exception("HTML\u5355\u5143\u672a\u5b9a\u4e49\u5faa\u73af\u8d77\u59cb\u6807\u8bb0<%Do While%>");
        }
        if (this.loopEnd == null) {
            throw new Exception("HTML\u5355\u5143\u672a\u5b9a\u4e49\u5faa\u73af\u7ed3\u675f\u6807\u8bb0<%End Do%>");
        }
        if (isFindToken) {
            throw new Exception("<%\u548c%>\u5339\u914d\u4e2a\u6570\u9519\u8bef");
        }
    }

    private int getTokenType(String value) {
        int type = -1;
        // The value is trimmed, runs of two or more whitespace characters become one space, and
        // the result is upper-cased. ' do   While ' becomes 'DO WHILE' and gives 0, but a single
        // tab between the words is not collapsed, so that form gives 100. The F_ and V_ prefix
        // tests come after the exact keywords.
        String _value = value.trim().replaceAll("\\s{2,}", " ").toUpperCase();

        if (_value.equals(strLoopStart)) {
            type = 0;
        } else if (_value.equals(strLoopEnd)) {
            type = 1;
        } else if (_value.equals("NEXT")) {
            type = I_CustomConstant.CUSTOM_TYPE_NEXT;
        } else if (_value.startsWith("F_")) {
            type = I_CustomConstant.CUSTOM_TYPE_FIELD;
        } else if (_value.startsWith("V_")) {
            type = I_CustomConstant.CUSTOM_TYPE_VARIABLE;
        } else {
            type = 100;
        }
        return type;
    }

    /**
     * Position record for one marker. startPos is the index of its '<' and endPos the index of its
     * '>' in oriContent; for F_TD marks both are the '<' of '</td>'. name is the trimmed marker
     * text or a replacement name.
     */
    class Token {
        int startPos;
        int endPos;
        String name;
        int tokenType;
    }

    private static void testParse() throws Exception {
        // Sets oriContent directly and runs only the loop scan. It prints each marker's span, then
        // the body between them, here '    dgdgjkfldg\r\nfgg 3 4n'.
        String m =
                "\r\n 1<% do   While %>    dgdgjkfldg\r\nfgg 3 4n<%loop%>\r\n";
        HtmlDataListUnitScan hdlus = new HtmlDataListUnitScan();

        hdlus.oriContent = m;
        hdlus.findLoopUnit();

        System.out.println(m.substring(hdlus.loopStart.startPos,
                                       hdlus.loopStart.endPos + 1));
        System.out.println(m.substring(hdlus.loopEnd.startPos,
                                       hdlus.loopEnd.endPos + 1));
        System.out.println(m.substring(hdlus.loopStart.startPos,
                                       hdlus.loopEnd.endPos + 1));
        System.out.println("*********************");
        System.out.println(m.substring(hdlus.loopStart.endPos + 1,
                                       hdlus.loopEnd.startPos));
    }

    public static void main(String[] args) throws Exception {
        testParse();
    }

}
