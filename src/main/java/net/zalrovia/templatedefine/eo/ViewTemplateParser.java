/*
 * Template parser for read-only view pages. It compiles the components, then joins header, body
 * and bottom into parserHtmlContent. Building the header also runs the helper-script pass. That
 * pass attaches system-code selector events to text fields and queues print and calendar script
 * tags in middleScript, which getMiddleHtml returns. The body pass replaces template fields, then
 * applies HtmlPermission when the text contains "permit". Script includes are guarded by
 * compileVaraibales keys, so repeated generation adds each one at most once.
 */
package net.zalrovia.templatedefine.eo;

import java.io.FileReader;
import java.io.FileWriter;

import net.gartania.engine.common.SystemCodeParser;
import net.zalrovia.eo.TemplateField;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * 经过编译的模板，根据编译规则对模板装入数据和进行访问判断
 */
public class ViewTemplateParser extends A_TemplateParser {
    private static final String EDIT_TYPE_VIEW = "1";

    private static final long serialVersionUID = -1L;
    private StringBuffer middleScript = new StringBuffer();

    public String generateHTML(String contextPath) throws Exception {
        String strHeader = null;
        compileComponent(); //编译控件
        //获取头部代码
        strHeader = getHtmlHeader(contextPath);
        //head应该在控件编译完后执行
        parserHtmlContent = strHeader + getHtmlBody(contextPath) + this.getHtmlBottom(contextPath);
        return parserHtmlContent;
    }

    public void setEditType(int intType) {
        // The argument is ignored, and a view parser is always edit type "1".
        editType = EDIT_TYPE_VIEW;
    }

    public String getHtmlHeader(String contextPath) {
        // Called for its side effects on fields, middleScript and compileVaraibales. Its return
        // value is not used here.
        generateAssisInitScript();
        String strDynamicHeader = getDynamicHeader(contextPath);
        String systemRequireScript = "";
        // For a configured language other than zh_cn, the localized file is used: language "en"
        // gives sinc/lang/scriptForView_en.js. Otherwise the file is sinc/scriptForView.js.
        if (!compileVaraibales.containsKey("queryJs")) {
            String _language = Configuration.getInstance().getLanguage();
            String lang = "";
            String _langExt = "";
            if (_language != null && !_language.equals("") && !_language.equals("zh_cn")) {
                lang = "lang/";
                _langExt = "_" + _language;
            }
            systemRequireScript = "<script language=\"javascript\" src=\"sinc/" + lang + "scriptForView" + _langExt + ".js\"></script>\r\n";
            compileVaraibales.put("queryJs", "queryJs");
        }
        // A non-blank dynamic header starts on a new line after the script tag.
        if (!strDynamicHeader.trim().equals(""))
            strDynamicHeader = "\r\n" + strDynamicHeader;
        return htmlHeader + systemRequireScript + strDynamicHeader;
    }

    public String getHtmlBody(String contentPath) {
        StringBuffer theHtmlBody = new StringBuffer(htmlBody);
        try {
            // A failure here is printed and rethrown, so no partially processed body is returned.
            dowWithTemplateField(theHtmlBody);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
        String htmlContent = theHtmlBody.toString();
        // The permission pass runs only when "permit" appears somewhere in the body.
        if (htmlContent.indexOf("permit") != -1) {
            htmlContent = new HtmlPermission().getParseContent(htmlContent);
        }
        return htmlContent;
    }

    /**
     * 处理上传文件
     * @param content StringBuffer
     */
    protected void doWithUpLoad(StringBuffer content) {
        int pos1 = 0;
        int pos2 = 0;
        for (int i = 0; i < fileLength(); i++) {
            TemplateField field = getFileField(i);
            // Only file fields whose use method is view are replaced.
            if (field.getUseMethod() != I_TemplateConstant.USE_METHOD_VIEW)
                continue;
            /* 查找要替换的位置 */
            pos1 = content.indexOf(" name=" + field.getFormCtrlName() + " ");
            if (pos1 == -1)
                pos1 = content.indexOf(" name=\"" + field.getFormCtrlName() + "\" ");
            //找到定义的位置
            if (pos1 != -1) {
                // pos2 is taken from the attribute position before pos1 moves back to the tag
                // start, so the whole tag is covered. For example, <input type=file name="f1" >
                // becomes <%F_f1%>.
                pos2 = content.indexOf(">", pos1);
                pos1 = content.lastIndexOf("<", pos1);
            }
            /* 内容替换 */
            if (pos1 != -1 && pos2 > pos1) {
                content.delete(pos1, pos2 + 1);
                content.insert(pos1, "<%F_" + field.getFormCtrlName() + "%>");
            }
        }
    }

    private static void testSingle() throws Exception {
        StringBuffer buf = new StringBuffer();
        int len = 0;
        char[] _chs = new char[8196];
        FileReader r = new FileReader("d:\\1.txt");
        while ((len = r.read(_chs)) != -1)
            buf.append(_chs, 0, len);
        r.close();
        System.out.println(buf.substring(0, getEndPosition(buf, 8, null)[0]));
        return;
    }

    /**
     * View pages always read element values.
     */
    protected boolean isRetriveElementValue(TemplateField field) {
        return true;
    }

    /**
     * 生成处理脚本，针对代码
     */
    private String generateAssisInitScript() {
        TemplateField itemField = null;
        StringBuffer strScript = new StringBuffer("");
        String strEventString = null;
        Object[] temp;
        String alias;
        boolean isIncCalendarJs = false;
        boolean isInsert = true;
        StringBuffer content = new StringBuffer(htmlBody);
        for (int i = 0; i < length(); i++) {
            itemField = get(i);
            // Only text controls with a non-empty helper alias are processed.
            if (!itemField.getFormCtrlType().equals("text"))
                continue;
            if (!itemField.getAssisAlias().equals("")) {
                strEventString = null;
                isInsert = true;
                if (itemField.isSystemCode()) {
                    if (!itemField.getFormCtrlType().equals("text")
                        && !itemField.getFormCtrlType().equals("textarea"))
                        continue;
                    // Passes on the alias part after the first dot, so "code.sex" gives "sex".
                    // Without a dot, indexOf gives -1 and the whole alias is used.
                    alias = itemField.getAssisAlias().substring(itemField.getAssisAlias().indexOf(".") + 1);
                    temp = new SystemCodeParser().getSystemCodeSelector(alias, "document.getElementById('" + itemField.getFormCtrlName() + "')");
                    // The selector result holds the event script at index 1 and a Boolean insert
                    // flag at index 0. The flag maps to insert event 2 when true and 1 when false.
                    strEventString = (String) temp[1];
                    isInsert = (Boolean) temp[0];
                    isIncCalendarJs = true;
                }

                if (strEventString != null) {
                    itemField.setInsertEvent(isInsert ? 2 : 1);
                    itemField.setEventString(strEventString);
                }
            }
        }
        if (htmlBody.indexOf("_doPrint()") != -1 && !compileVaraibales.containsKey("_pageprint_")) {
            middleScript.append("<script language=\"javascript\" src=\"sinc/pageprint.js\"></script>\r\n");
            compileVaraibales.put("_pageprint_", "_pageprint_");
        }
       
        // If the header or body already includes a calendar script, the key is set so
        // sinc/calendar.js is never added, even when a system-code field asked for it.
        if (this.htmlHeader.indexOf("sinc/calendar.js") != -1 || this.htmlHeader.indexOf("sysplat/js/calendar.js") != -1 || this.htmlBody.indexOf("sinc/calendar.js") != -1 || this.htmlBody.indexOf("sysplat/js/calendar.js") != -1) {
            isIncCalendarJs = false;
            this.compileVaraibales.put("calendar_javascript", "calendar_javascript");
        }
        if (isIncCalendarJs && !compileVaraibales.containsKey("calendar_javascript")) {
            middleScript.append("<script language=\"javascript\" src=\"sinc/calendar.js\"></script>\r\n");
            compileVaraibales.put("calendar_javascript", "calendar_javascript");
        }
        if (htmlBody.length() != content.length())
            htmlBody = content.toString();
        return strScript.toString();
    }

    protected String getMiddleHtml() {
        return middleScript.toString();
    }

    protected String doViewSelection(TemplateField field, boolean isNotHavingOption) {
        if (StringTools.isBlankStr(field.getAssisAlias()))
            return "";
        // For a code item with alias "code.sex", name "gender" and options present, the tag is
        // <%=A_1code_sex$F_gender_apd%>. A blank alias gives no tag.
        StringBuffer scriptTag = new StringBuffer();
        scriptTag.append("<%=A_").append(field.isCodeItem() ? "1" : "0").append(field.getAssisAlias().replace('.', '_'));
        scriptTag.append("$F_").append(field.getFormCtrlName());
        if (!isNotHavingOption)
            scriptTag.append("_apd");
        scriptTag.append("%>");
        return scriptTag.toString();
    }

    protected String doWithConstantValue(String value, TemplateField field) {
        // An id of zero with an int-like type (matched case-insensitively) stays unquoted.
        // Otherwise an id of zero or less with a non-blank value is wrapped in double quotes, so
        // varchar "abc" becomes "\"abc\"". Positive ids and blank values pass through unchanged.
        if (field.getAddField_Id() == 0 && field.getFieldType().toLowerCase().indexOf("int") != -1)
            return value;
        else if (field.getAddField_Id() <= 0 && !StringTools.isBlankStr(value))
            return "\"" + value + "\"";
        else
            return value;
    }

    /**
     * Reads a whole text file in 8196-char chunks, runs field replacement on it, and writes the
     * result to another file.
     */
    public static void main(String[] args) throws Exception {
        StringBuffer buf = new StringBuffer();
        int len = 0;
        char[] _chs = new char[8196];
        FileReader r = new FileReader("d:\\2.txt");
        while ((len = r.read(_chs)) != -1)
            buf.append(_chs, 0, len);
        r.close();
        new ViewTemplateParser().dowWithTemplateField(buf);
        FileWriter w = new FileWriter("d:\\4.txt");
        w.write(buf.toString());
        w.close();
    }
}
