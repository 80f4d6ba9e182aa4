/*
 * Turns a template's generated HTML into one byte array: a text header indexing rewritten regions,
 * followed by the rewritten page. The constructor gets the HTML from the parser, adjusts the head
 * and html tags and the charset name, and encodes it with the save encoding. getContent then scans
 * those bytes for <%...%>, BUTTON, SELECT and MINDEX= marks and builds a doubly linked Mark list,
 * pairing open and close tags on a stack. It prunes that list, merges in body, html and
 * placeholder marks by position, and walks the result, copying plain bytes and rewriting or
 * dropping each mark. startMark and currentMark are not cleared when scanning starts, so
 * getContent works on a freshly built scanner.
 */
package net.zalrovia.templatedefine.compile;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Stack;

import net.zalrovia.templatedefine.eo.A_TemplateParser;
import net.zalrovia.templatedefine.eo.ComplieComponent;
import net.zalrovia.templatedefine.eo.I_TemplateScanner;
import net.sylaria.util.Configuration;

public class NormalScanner implements I_TemplateScanner {

    /**
     * Read from the Configuration singleton when the scanner is created: whether the page charset
     * becomes a runtime expression, the charset used to turn the page into bytes, and the charset
     * name written into the page.
     */
    private boolean isDynamicEncoding = Configuration.getInstance().isDynamicEncoding();
    private String saveEncoding = Configuration.getInstance().getSaveEncoding();
    private String contentEncoding = Configuration.getInstance().getContentEncoding();

    /**
     * currentMark is the tail while createMarkLinkTable appends; startMark is the head, which
     * doWithLinkTable and insertMark may replace.
     */
    private Mark currentMark = null;
    private Mark startMark = null;
    private A_TemplateParser theParser = null;

    /**
     * Every startPos and endPos in a Mark is a byte offset into this buffer.
     */
    private byte[] originalStream = null;
    /**
     * Shared scan position: getMark reads it as the start of the mark it builds, so it must point
     * at the matched symbol when getMark is called.
     */
    private int pointer = 0;
    /**
     * Byte length of each symbolData row, filled in by the constructor.
     */
    private int[] eachArrLen = new int[symbolData.length];
    /**
     * Upper bound for the compare loops; it stays 0 when no content was loaded, so nothing
     * matches.
     */
    private int totalLength = 0;
    /**
     * Open marks still waiting for their closing tag; doWithLinkTable throws if any remain after
     * scanning.
     */
    private Stack markStack = new Stack();

    /**
     * Row of eachType given to marks found from singleMark; getContent recognises them by this
     * {'9','3'} pair.
     */
    private static final int COMMON_INDEX = 7;

    /**
     * ASCII space, double quote and '>', the bytes that end an attribute value.
     */
    private static final byte BLANK = 32;
    private static final byte DOUBLE_QUOTE = 34;
    private static final byte LG_MARK = 62;
    /**
     * Attribute searched for by geAttrValue inside BUTTON and SELECT tags.
     */
    private static final byte[] BT_NAME = "NAME=".getBytes();

    /**
     * First line of the header; its seven characters are counted in the header length.
     */
    private static final String VERSION_MARK = "CM2.1\r\n"; //标记版本号

    /**
     * Values for Mark.position: a start tag waiting on the stack, or a closing tag.
     */
    private static final int POSITION_BEFORE = 1;
    private static final int POSITION_END = 2;

    //自定义字段类型
    private static final byte CUSTOM_FIELD = 70;
    //自定义变量类型
    private static final byte CUSTOM_VARIABLE = 86;
    //自定义组件类型
    private static final byte CUSTOM_COMPONENT = 67;
    //自定义模板变量类型
    private static final byte CUSTOM_CHANGE = 86;

    //公共标记数组
    private byte[][] singleMark = {
        "<BODY".getBytes(),
        "</BODY>".getBytes(),
        "</HTML>".getBytes(),
        "----REPLACE_CONTEXT_PAHT----".getBytes(), //改动模板路径专用
        "----REPLACE_ITEM_QUERYSTRING----".getBytes(), //改动模板路径QueyString专用
        "----ADDITION_FORM_ELEMENT----".getBytes() //form标签内容
    };

    /**
     * Index code written for the singleMark entry at the same position; entries past the fourth
     * take the last code, so all three placeholders share "S_".
     */
    private String[] strSingleMartk = {"^B","$B","$H","S_"}; //表示模板标记

    //模板定义，前一个字符代表大元素，后一个字符代表类型
    //类型，0--开始标签，1--结束标签，2--自完成
    private char[][] eachType = {
        {'1','0'},
        {'1','1'},
        {'2','0'},
        {'2','1'},
        {'3','0'},
        {'3','1'},
        {'4','2'},
        {'9','3'}
    };

    //标签数组，注意顺序
    private static byte[][] symbolData = {
        "<%".getBytes(),
        "%>".getBytes(),
        "<BUTTON".getBytes(),
        "</BUTTON>".getBytes(),
        "<SELECT".getBytes(), //模板控件，下拉列表菜单的处理
        "</SELECT>".getBytes(),
        "MINDEX=".getBytes()
    };

    /**
     * With a null parser it returns before loading, leaving originalStream null; the finally block
     * sets totalLength only when bytes were produced.
     */
    public NormalScanner(A_TemplateParser parser) throws Exception {
        theParser = parser;
        for(int i=0;i<eachArrLen.length;i++){
          eachArrLen[i] = symbolData[i].length;
        }
        try {
            if(parser == null) return;
            // The parser is handed the context-path placeholder, which is also one of the
            // singleMark patterns.
            String _content = parser.generateHTML("----REPLACE_CONTEXT_PAHT----");
            //完全移动端模板模式下，加入前段头部标签
            if (parser.isMobileTemplate()) {
                // Everything before the first "<head" in any case is replaced by a doctype and an
                // html start tag; pos+5 skips the five characters of "<head", so the rest of that
                // tag follows the new prefix.
                int pos = _content.toLowerCase().indexOf("<head");
                if (pos != -1) _content = "<!DOCTYPE html><html xmlns=\"http://www.w3.org/1999/xhtml\"><head"+_content.substring(pos+5);
                _content = _content.trim();
            }
            else {
                _content = _content.replaceFirst("<HEAD>", "<head>");
            }
            // replaceFirst changes only the first occurrence of each of these texts.
            _content = _content.replaceFirst("<HTML", "<html");
            _content = _content.replaceFirst("</HEAD>", "</head>");
            if (isDynamicEncoding) {
                // The first "gb2312" becomes a <%=...%> expression, which the later scan also sees
                // as a <% mark.
                _content = _content.replaceFirst("gb2312", "<%=_contentEncoding_%>");
            }else {
                 // gbk and gb2312 pages keep the name as written; any other charset replaces the
                 // first "gb2312".
                 if (!contentEncoding.equalsIgnoreCase("gbk") && !contentEncoding.equalsIgnoreCase("gb2312")) {
                     _content = _content.replaceFirst("gb2312", contentEncoding);
                 }
            }
            // From here on, all offsets count bytes in saveEncoding, not characters.
            originalStream = _content.getBytes(saveEncoding);
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            if (originalStream != null) {
                totalLength = originalStream.length;
            }
        }
    }

    /**
     * Writes the given bytes to a fixed local file, replacing what it held.
     */
    private void testSave(byte[] bytes) throws Exception{
        FileOutputStream out = new FileOutputStream("d:\\tt.txt");
        out.write(bytes);
        out.close();
    }

    /**
     * Finds the singleMark entry equal to the bytes; for example "----ADDITION_FORM_ELEMENT----"
     * is entry 5, clamped to 3, giving "S_". It returns null when no entry is equal.
     */
    private String getCommonMark(byte[] marks) {
        int index=-1;
        for(int i=0;i<singleMark.length;i++){
          if (compareTwoBytes(marks, singleMark[i])) {
            index = i;
            break;
          }
        }
        return index == -1 ? null : strSingleMartk[index>=strSingleMartk.length ? strSingleMartk.length-1 : index];
    }

    /**
     * Each rewritten region adds an index line "start/end/name", with offsets counted in the page
     * body. The header is VERSION_MARK, the full header length, CRLF, the index lines and a
     * closing CRLF, and the page body follows it.
     */
    @Override
    public byte[] getContent() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        Mark temp = null;
        Mark previous = null,next=null;
        StringBuffer indexArea = new StringBuffer();
        byte[] content = null;
        int tempLength = 0, tempLength1 = 0;
        // The list and stack must be built before doWithLinkTable prunes them and merges in the
        // common marks.
        createMarkLinkTable();
        doWithLinkTable();
        String strMark=null;

        // wStartPos is the first byte not yet copied; each branch copies [wStartPos, mark start)
        // and then moves it past the mark.
        int wStartPos = 0; //写入流指针
        int wEndPos = 0; //结束指针

        temp = startMark;
        // When this is null, common marks get no top or tail HTML.
        ComplieComponent cct = theParser.getComplieComponent();
        try {
            while (temp != null) {
               //公用变量标记处理
               if(temp.type[0]==eachType[COMMON_INDEX][0] && temp.type[1]==eachType[COMMON_INDEX][1])
               {
                   // Common marks: pending bytes are copied, the start offset is recorded,
                   // optional HTML and the mark text are written, and the end offset and code
                   // complete the index line.
                   strMark = getCommonMark(temp.name);
                   if(strMark!=null){
                     wEndPos = temp.startPos;
                     if ((wEndPos - wStartPos) > 0) {
                         bos.write(originalStream, wStartPos, (wEndPos - wStartPos));
                     }
                     indexArea.append(bos.size());
                     indexArea.append("/");
                     if (cct != null) {
                         String _temp = null;
                         // Top HTML is made to end with CRLF and written before "<body"; tail HTML
                         // is made to start with CRLF and written before "</body>".
                         if (strMark.equals("^B")) {
                             _temp = cct.getCompileTopHtml();
                             if (_temp != null && !_temp.equals("") && !_temp.endsWith("\r\n")) {
                                 _temp += "\r\n";
                             }
                         }
                         else if (strMark.equals("$B")) {
                             _temp = cct.getCompileTailHtml();
                             if (_temp != null && !_temp.equals("") && !_temp.startsWith("\r\n")) {
                                 _temp = "\r\n" + _temp;
                             }
                         }
                         if (_temp != null) bos.write(_temp.getBytes(saveEncoding));
                     }
                     // lname is the lower-cased pattern, so "<BODY" comes out as "<body" and the
                     // placeholders come out in lower case as well.
                     bos.write(temp.lname);
                     indexArea.append(bos.size());
                     indexArea.append("/");
                     indexArea.append(strMark);
                     indexArea.append("\r\n");
                   }
                   // A common mark's endPos is exclusive, so copying resumes right after it.
                   wStartPos = temp.endPos;
                   temp = temp.nextMark;
                   continue;
               }

                //过程判断标识
                if (temp.index == 0) {
                    //前一个是按钮标签且两者都是组件时，跳过当前元素
                    previous = temp.previousMark;
                    // The tests pass when the first name byte has every bit of 'C' set. The
                    // skipped mark leaves wStartPos unchanged, so its text is copied with the
                    // bytes that follow.
                    if(previous!=null
                            && previous.index==2
                            && (previous.name[0] & CUSTOM_COMPONENT)==CUSTOM_COMPONENT
                            && (temp.name[0] & CUSTOM_COMPONENT)==CUSTOM_COMPONENT)
                    {
                         temp = temp.nextMark;
                         continue;
                    }

                    //之前内容压入流
                    wEndPos = temp.startPos;
                    if ((wEndPos - wStartPos) > 0) {
                        bos.write(originalStream, wStartPos, (wEndPos - wStartPos));
                    }
                    //若不是组件或者字段，则不可以当做复合元素
                    if (temp.name != null && temp.name.length >= 2
                        && isExistElement(new String(temp.name, 2, temp.name.length - 2, saveEncoding), temp.name[0])) {
                        // Reached only when the name (a type byte, one skipped byte, then the
                        // element name) is a known field or component. An unknown name writes
                        // nothing, and because wStartPos still moves past it, its text is removed.
                        indexArea.append(bos.size());
                        bos.write(symbolData[0]);
                        bos.write(temp.name);
                        bos.write(symbolData[1]);
                        indexArea.append("/");
                        indexArea.append(bos.size());
                        indexArea.append("/");
                        indexArea.append(new String(temp.name, saveEncoding));
                        indexArea.append("\r\n");
                    }
                    // endPos of a paired mark is the last byte of its closing tag, so writing
                    // resumes one byte later, unless an enclosing button already moved it further.
                    wStartPos = Math.max(wStartPos, temp.endPos + 1);
                }
                //按钮标签后紧跟的<%...%>元素的处理
                if (temp.index == 2) {
                    // Only the mark directly after the button in the list is checked.
                    next = temp.nextMark;
                    // When a named <%...%> lying inside the button is known, it alone is written in
                    // place of the whole button through </BUTTON>. It is then unlinked so the main
                    // loop does not emit it again. Otherwise the button is copied as it stands.
                    if (next != null && next.index == 0 && next.name != null) {
                        //在复合组件内存在
                        if(temp.startPos<next.startPos && temp.endPos>next.endPos)
                        {

                          if (next.name.length >= 2 && isExistElement(new String(next.name, 2, next.name.length - 2, saveEncoding),next.name[0]))
                          {
                              wEndPos = temp.startPos;
                              // Text up to the button is copied; since endPos is the last byte of
                              // </BUTTON>, copying resumes one byte later.
                              bos.write(originalStream, wStartPos, (wEndPos - wStartPos));
                              wStartPos = temp.endPos + 1;
                              indexArea.append(bos.size());
                              bos.write(symbolData[0]);
                              bos.write(next.name);
                              bos.write(symbolData[1]);
                              indexArea.append("/");
                              indexArea.append(bos.size());
                              indexArea.append("/");
                              indexArea.append(new String(next.name, saveEncoding));
                              indexArea.append("\r\n");
                              // delete points temp.nextMark at the mark after next, so the loop
                              // does not visit next again.
                              next.delete();
                          }
                        }
                    }

                }
                else if (temp.index == 6) //对于标签“MINDEX＝”的处理
                 {
                     // MINDEX= and its value are cut along with one preceding space. For example,
                     // in <td MINDEX="3"> the mark starts at 4 and endPos is 14; bytes 0 to 2 give
                     // "<td", copying resumes at 14, and the output is <td>.
                     wEndPos = temp.startPos;
                     if(originalStream[wEndPos-1]==BLANK) wEndPos--;
                     bos.write(originalStream, wStartPos, (wEndPos - wStartPos));
                     wStartPos = temp.endPos;
                 }
                temp = temp.nextMark;
            }
            //流的最后一块内容
            if (wStartPos < 0) {
                // wStartPos only becomes negative from a bad mark offset, so the content is
                // rejected here.
                throw new Exception("模板格式错误，模板内容可能被强制修改");
            }

            // Copies whatever follows the last mark.
            bos.write(originalStream, wStartPos, originalStream.length - wStartPos);

            //生成并写入索引
            if (indexArea.length() > 0) {
                indexArea.append("\r\n");
            }
            // The header length is 7 for VERSION_MARK, plus the index bytes, plus 2 for the CRLF
            // after the number; getHeadLength then adds the digits of the number itself.
            wEndPos = VERSION_MARK.length() + indexArea.toString().getBytes(saveEncoding).length + 2; //前缀
            // The length is inserted first and the version then goes in front of it, giving the
            // order version, length, index.
            indexArea.insert(0, getHeadLength(wEndPos) + "\r\n"); //索引起始位置,回车
            indexArea.insert(0, VERSION_MARK);                    //添加版本
            head.write(indexArea.toString().getBytes(saveEncoding));
            head.close();
            bos.close();
        }
        catch (Exception ex) {
            // A failure is printed and rethrown, so no partial content is returned.
            ex.printStackTrace();
            throw ex;
        }
        // The result is the header bytes followed by the body bytes.
        content = new byte[head.size() + bos.size()];
        tempLength = head.size();
        System.arraycopy(head.toByteArray(), 0, content, 0, tempLength);
        tempLength1 = bos.size();
        System.arraycopy(bos.toByteArray(), 0, content, tempLength, tempLength1);
        return content;
    }

    /**
     * Returns len plus its own digit count, with one extra when adding the digits makes the number
     * longer. For 50 this gives 52; for 98, 100 becomes 101 because the three-digit result adds a
     * third digit.
     */
    private String getHeadLength(int len){
      String len1 = String.valueOf(len);
      int realLen = len1.length()+len;
      String len2 = String.valueOf(realLen);
      int realLen2 = len2.length()+len;
      if(String.valueOf(len).length()<String.valueOf(realLen2).length()) realLen++;
      return String.valueOf(realLen);
    }

    //判断自定义是否存在
    private boolean isExistElement(String name, byte type) {
        // 'F' matches a field by name, or else any file field whose form control name is equal;
        // 'C' matches a component; every other type returns false.
        if (type == CUSTOM_FIELD) {
            boolean isExist = (theParser.getFieldByName(name) != null);
            if (!isExist) {
                //判定是否是上传文件字段
                for (int x = 0; x < theParser.fileLength(); x++) {
                    if (!(theParser.getFileField(x).getFormCtrlName().equals(name))) {
                        continue;
                    }
                    isExist = true;
                    break;
                }
            }
            return isExist;
        }
        else if (type == CUSTOM_COMPONENT) {
            return (theParser.getComponent(name) != null);
        }
        return false;
    }

    //将这些元素摆放到正确的位置
    private void doWithLinkTable() throws Exception {
        Mark temp = null;
        Mark previos = null;
        temp = startMark;
        // Common marks are found in a separate pass over the whole buffer and sorted by position.
        Mark[] commonMarks = getCommonMark();

        //如果temp为空，表示没有元素在模板中，直接用公共标记构造链表
        if (temp == null) {
            // With no scanned marks the list is only the common marks, and it is null when there
            // are fewer than three.
            startMark = createLinkTable1(commonMarks);
            return;
        }

        while (temp != null) {
            // An opener that was never closed keeps endPos -1, so it is rejected here.
            if (temp.endPos <= temp.startPos) {
                throw new Exception("模板格式错误，请核对");
            }
            if (temp.type[1] == '2') //如果是自完成类型的组件
            {
                // A self-closing mark (only MINDEX=) inside the range of the mark before it, such
                // as within a button, is removed.
                previos = temp.previousMark;
                //如果是自完成并处于前面的标识的中间，则去掉
                if (previos != null
                    && temp.startPos > previos.startPos
                    && temp.endPos < previos.endPos) {
                    // delete leaves temp's own links intact, so temp.nextMark still moves the loop
                    // on.
                    temp.delete();
                }
            }
            // Marks without a NAME value are dropped, apart from MINDEX=, which never has one; the
            // head moves forward if it is dropped.
            if (temp.name == null && temp.index!=6) {
                if (temp == startMark) startMark = temp.nextMark;
                temp.delete();
            }
            temp = temp.nextMark;
        }

        if (startMark != null) {
            insertMark(commonMarks,startMark);
        }
        else {
            startMark = createLinkTable1(commonMarks);
        }

        // Any opener left on the stack means a start tag had no closing tag.
        if (!markStack.isEmpty()) {
            throw new Exception("模板中内容标记不匹配，请核对");
        }
    }

    /**
     * Merges the position-sorted common marks into the list by startPos. Each search begins after
     * the previously inserted common mark, and the head field is updated when a common mark goes
     * before it. The parameter hides the startMark field.
     */
    private void insertMark(Mark[] commonMarks,Mark startMark){
      Mark temp=null;Mark tailMark=null;int x=0;
      boolean isCanInsert = false;
      if(commonMarks==null) return;
      for(x=0;x<commonMarks.length; x++){
        if(x==0){temp=startMark;}
        else if(isCanInsert){
          temp=commonMarks[x-1].nextMark;
        }
        isCanInsert=false;
        while(temp!=null){
          // Marks starting at or before the common mark are passed, and tailMark remembers the
          // last one.
          if(commonMarks[x].startPos>=temp.startPos){tailMark=temp;temp=temp.nextMark;continue;}
          if(temp==this.startMark) this.startMark = commonMarks[x];
          Mark tempPre = temp.previousMark;
          commonMarks[x].nextMark=temp;
          if(tempPre!=null) tempPre.nextMark=commonMarks[x];
          temp.previousMark=commonMarks[x];
          isCanInsert=true;break;
        }
        //已经匹配所有未找到可以插入的位置
        if(!isCanInsert) break;
      }
      // Common marks that start after every scanned mark are appended in order after tailMark.
      for(int y=x;y<commonMarks.length; y++){
          commonMarks[y].previousMark=tailMark;tailMark.nextMark=commonMarks[y];tailMark=commonMarks[y];
      }
    }

    /**
     * Chains the common marks in array order and returns the first one.
     */
    private Mark createLinkTable1(Mark[] commonMarks) {
        Mark sMark = null;
        Mark previousMark = null;
        // Fewer than three common marks give no chain, so the output carries no index entries.
        if (commonMarks == null || commonMarks.length<3) {
            return sMark;
        }

        for (int x = 0; x < commonMarks.length; x++) {
            if (x == 0) sMark = commonMarks[x];
            commonMarks[x].previousMark = previousMark;
            if (previousMark != null) previousMark.nextMark = commonMarks[x];
            previousMark = commonMarks[x];
        }
        return sMark;
    }

    //查找所有公共标记的位置，按位置顺序放入数组
    private Mark[] getCommonMark() throws Exception {
        // Every byte offset is tried case-insensitively against singleMark, so the array comes out
        // ordered by position; it is null when nothing is found.
        ArrayList list = new ArrayList();
        int index=-1;
        Mark[] commonMarks = null;

        int tempPoint = 0;
        try {
            while (tempPoint < originalStream.length) {
              index = compareMark(tempPoint, singleMark);
              if(index!=-1){
                // The end is exclusive: start plus the pattern length.
                Mark tempMark = new Mark(eachType[COMMON_INDEX],singleMark[index],tempPoint,tempPoint+singleMark[index].length);
                list.add(tempMark);
              }
              tempPoint++;
            }
        }
        catch (Exception ex) {
            throw ex;
        }
        if (list.size() > 0) {
            commonMarks = new Mark[list.size()];
            commonMarks = (Mark[]) list.toArray(commonMarks);
        }
        return commonMarks;
    }

    /**
     * Walks every byte offset; closing tags only complete their opener on the stack and are never
     * linked, so the list holds openers and self-closing marks in start order.
     */
    private void createMarkLinkTable() throws Exception {
        int index = -1;
        Mark tempMark = null;

        try {
            // Reset because getMark reads this field.
            pointer = 0;
            while (pointer < originalStream.length) {
                index = compareByte(pointer);
                if (index != -1) {
                    tempMark = getMark(index);
                    if (tempMark != null && tempMark.type[1] != '1') {
                        if (startMark == null) {
                            startMark = tempMark;
                            currentMark = tempMark;
                        }
                        else {
                            currentMark.nextMark = tempMark;
                            tempMark.previousMark = currentMark;
                            currentMark = tempMark;
                        }
                    }
                }
                pointer++;
            }
        }
        catch (Exception ex) {
            // After a failure the head is cleared so no half-built list is used.
            startMark = null;
            throw ex;
        }

    }

    //查询标签的内容
    private Mark getMark(int index) throws Exception {
        // Builds a mark at pointer: openers are pushed, closers pop and complete their opener, and
        // MINDEX= gets its value range.
        Mark aMark = null;
        Mark tempMark = null;
        int y = 0;
        byte[] name = null;

        // endPos stays -1 for an opener until its closing tag is found.
        aMark = new Mark(eachType[index], null, pointer, -1);
        aMark.index = index;

        if (aMark.type[1] == '0') //需要等待匹配的标签
         {
            aMark.position = POSITION_BEFORE;
            markStack.push(aMark);
        }
        else if (aMark.type[1] == '1') //结束标签
         {
            aMark.position = POSITION_END; //结束位置
            if (markStack.size() > 0) {
                tempMark = (Mark) markStack.pop();
                if (tempMark != null && tempMark.position == POSITION_BEFORE) {
                    if (tempMark.type[0] != aMark.type[0]) {
                        throw new Exception("模板匹配错误!");
                    }
                    // endPos is the last byte of the closing tag; for example "</BUTTON>" starting
                    // at 40 gives 40+9-1=48.
                    tempMark.endPos = aMark.startPos + eachArrLen[index] - 1;
                    //获取属性NAME的值
                    name = geAttrValue(tempMark.index,
                                       (tempMark.startPos + eachArrLen[tempMark.index]),
                                       aMark.startPos, BT_NAME, originalStream);
                    tempMark.name = name;
                }
                else {
                    throw new Exception("模板匹配错误!");
                }
            }
            else {
                throw new Exception("模板匹配错误!");
            }
        }
        else if (aMark.type[1] == '2') //获取自写完的标签的VALUE的位置--如果是"xxx"，注意他的范围
         {
            int tempEndPos = 0;
            // y is the first byte after "MINDEX=".
            y = aMark.startPos + eachArrLen[index];
            if (originalStream[y] == DOUBLE_QUOTE) {
                for (tempEndPos = y + 1; tempEndPos < originalStream.length; tempEndPos++) {
                    if (originalStream[tempEndPos] == DOUBLE_QUOTE) {
                       // For MINDEX= the closing quote is included, so the end lies just past it.
                       if(aMark.type[0]=='4')  tempEndPos++;
                        break;
                    }
                }
            }
            else { //不考虑中间有回车换行符的情况
                for (tempEndPos = y; tempEndPos < originalStream.length; tempEndPos++) {
                    if (originalStream[tempEndPos] == BLANK ||
                        originalStream[tempEndPos] == LG_MARK) {
                        break;
                    }
                }
            }

            // Unlike paired marks, this end is exclusive.
            aMark.endPos = tempEndPos;
        }

        return aMark;
    }

    //提取标签范围内的字符，已知属性,对于模式或HTML标签，属性是第一个字符紧连着<%，index=0
    private byte[] geAttrValue(int index, int intStartPos, int intEndPos, byte[] desc, byte[] target) {
        // For <% marks (index 0) it returns the raw bytes between <% and %>; for tags it returns
        // the NAME= value, or null when the attribute is absent or the range is empty.
        byte[] btName = null;
        boolean isMatch = false;
        int i = 0;
        int j = 0;
        int tempLength = desc.length;
        int intEndValuePos = 0;

        if (intEndPos <= intStartPos) {
            return null;
        }

        if (index != 0) { //标签属性NAME比较
            // The bound leaves room to read the byte right after the matched pattern.
            for (i = intStartPos, j = 0; i < intEndPos - tempLength - 1; i++, j++) { //减1是因为后面+1
                // A stream byte matches when it has every bit of the pattern byte, so lower-case
                // letters match the upper-case pattern.
                if ( (target[i] & desc[0]) == desc[0]) {
                    isMatch = true;
                    for (int x = 1; x < desc.length; x++) {
                        if ( (target[i + x] & desc[x]) != desc[x]) {
                            isMatch = false;
                            break;
                        }
                    }
                    if (isMatch) {
                        break;
                    }
                }
            }
            if (isMatch) {
                i = i + desc.length;
                // A quoted value runs to the next quote; an unquoted value ends at a space or '>'.
                // Both searches may run past intEndPos up to the end of the buffer.
                if (target[i] == DOUBLE_QUOTE) { //获取对应的字符
                    i++;
                    for (intEndValuePos = i; intEndValuePos < target.length; intEndValuePos++) {
                        if (target[intEndValuePos] == DOUBLE_QUOTE) {
                            break;
                        }
                    }
                } //获取对应的字符,分模式或HTML标签处理
                else {
                    for (intEndValuePos = i; intEndValuePos < target.length; intEndValuePos++) {
                        if (target[intEndValuePos] == BLANK ||
                            target[intEndValuePos] == LG_MARK) {
                            break;
                        }
                    }
                }
                btName = new byte[intEndValuePos - i];
                System.arraycopy(target, i, btName, 0, intEndValuePos - i);
            }

        }
        else {
            // For example, "<%F_x%>" yields the bytes F_x.
            btName = new byte[intEndPos - intStartPos];
            System.arraycopy(target, intStartPos, btName, 0, intEndPos - intStartPos);
        }
        return btName;
    }

    //如果是标记，返回其标记：index：标记索引 -1：没有标记,不区分大小写
    private int compareByte(int startPos) {
        // Lower-case ASCII in the page is upper-cased before comparing with the uppercase symbols,
        // and a match reaching totalLength fails.
        int index = -1;
        boolean isMatch = false;
        int j = 0;
        int tempByte = -1;
        for (int i = 0; i < symbolData.length; i++) {
            isMatch = true;
            for (j = 0; j < eachArrLen[i]; j++) {
                if (startPos + j >= totalLength) {
                    isMatch = false;
                    break;
                }
                tempByte = originalStream[startPos + j];
                if (tempByte >= 97 && tempByte <= 122) {
                    tempByte = tempByte - 32;
                }
                if (tempByte != symbolData[i][j]) {
                    isMatch = false;
                    break;
                }
            }
            if (isMatch) {
                index = i;
                break;
            }
        }
        return index;
    }

    //比较两个字节数组是否相同
    private boolean compareTwoBytes(byte[] desc, byte[] target) {
        // Exact, case-sensitive equality; a null array or a length mismatch gives false.
        boolean isMatch = true;
        if (desc == null || target == null || desc.length != target.length) {
            return false;
        }
        for (int i = 0; i < desc.length; i++) {
            if (desc[i] != target[i]) {
                isMatch = false;
                break;
            }
        }
        return isMatch;
    }

    //如果是标记，返回其标记：index：标记索引 -1：没有标记,不区分大小写
    private int compareMark(int startPos, byte[][] bts) {
        // Same case-insensitive test as compareByte, but against the given pattern table.
        int index = -1;
        boolean isMatch = false;
        int j = 0;
        int tempByte = -1;
        for (int i = 0; i < bts.length; i++) {
            isMatch = true;
            for (j = 0; j < bts[i].length; j++) {
                if (startPos + j >= totalLength) {
                    isMatch = false;
                    break;
                }
                tempByte = originalStream[startPos + j];
                if (tempByte >= 97 && tempByte <= 122) {
                    tempByte = tempByte - 32;
                }
                if (tempByte != bts[i][j]) {
                    isMatch = false;
                    break;
                }
            }
            if (isMatch) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * A node of the mark list, holding its byte range in originalStream and its links.
     */
    class Mark {

        int index = -1; //标签数组中索引
        /**
         * Shares the eachType row rather than copying it.
         */
        char[] type = null;
        int position = 0; //1:开始标签，2:结束标签
        byte[] name = null; //标记名称,大小写敏感
        /**
         * Filled only from a name passed to the constructor; setting name later leaves this null.
         */
        byte[] lname = null; //小写标记名称
        int startPos = 0; //标签相对于整个流的起始位置
        int endPos = 0; //标签相对于整个流的终止位置
        Mark previousMark = null; //前一个标签
        Mark nextMark = null; //后一个标签

        /**
         * A–Z bytes are lower-cased by adding 32; other bytes are copied as they are.
         */
        Mark(char[] type, byte[] name, int startPos, int endPos) {
            this.type = type;
            this.name = name;
            if (name != null) {
                lname = new byte[name.length];
                for (int i = 0; i < name.length; i++) {
                    if (name[i] >= 65 && name[i] <= 90) {
                        lname[i] = (byte) (name[i] + 32);
                    }
                    else {
                        lname[i] = name[i];
                    }
                }
            }
            this.startPos = startPos;
            this.endPos = endPos;
        }

        /**
         * Unlinks this mark from its neighbours but keeps its own links, so a loop positioned on
         * it can still step forward.
         */
        void delete() {
            Mark prevois = previousMark;
            Mark next = nextMark;
            if (prevois != null) {
                prevois.nextMark = next;
            }
            if (next != null) {
                next.previousMark = prevois;
            }
        }}

    /**
     * Runs the scanner with no parser and prints the resulting bytes as a string in the default
     * charset.
     */
    public static void main(String[] args) throws Exception {
        NormalScanner sp = null;
        Mark temp = null;
        int i = 0;
        byte[] name = null;
        sp = new NormalScanner(null);

        System.out.println(new String(sp.getContent()));
    }}
