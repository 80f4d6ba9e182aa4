/*
 * Turns a stored template's GBK-encoded byte content into an HTML string that callers fetch with
 * generateHTML rather than through an output stream. Call order matters: setQueryString counts the
 * file fields that need database values, then setConnection supplies the connection, then init
 * stores the servlet objects and parses at once. Parsing reads a CRLF-delimited header holding the
 * decimal offset of the HTML body and a list of custom marks. It then copies the body while
 * replacing each mark with a file link or a component's rendered output. Components' top, bottom
 * and script code is gathered in shared buffers, which generateHTML splices into the page before
 * filling the placeholder tokens.
 */
package net.gartania.engine;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.common.I_Component;
import net.gartania.engine.common.I_Parser;
import net.gartania.engine.common.I_TemplatePara;
import net.gartania.engine.common.Tools;
import net.gartania.engine.manager.UserDataManager;
import net.sylaria.common.I_CustomConstant;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * 模板解析类，不通过输出流输出，而是直接将解析出来的HTML文本返回
 */
public class TemplateParser1 implements I_Parser
{

    public static final int QUERY_STATE_NORMAL = 0; // 正常（正常显示查询控件）

    public static final int QUERY_STATE_HIDDEN = 1; // 隐藏（用隐藏控件代替查询控件）

    public static final int QUERY_STATE_NOFIELD = 2; // 将该字段显示为普通文本

    private static final byte[] CRLF =
    { 0x0D, 0x0A }; // 回车换行符号

    /**
     * Whole binary content of the template; only the window from pointer to tail is scanned for
     * the header.
     */
    private byte[] content = null;

    private I_TemplatePara tempPara = null;

    private Template originalTemplate = null;

    private String htmlContent = null;

    /**
     * Scan position used and advanced by compareByte; after a match it rests on the first byte of
     * the match.
     */
    private int pointer = 0;

    /**
     * Exclusive end of the scan window; compareByte never reads at or beyond it.
     */
    private int tail = 0;

    private Connection conn = null;

    private ServletContext application;

    private HttpServletRequest request;

    private HttpServletResponse response;

    private boolean isInit = false;

    /**
     * Collects component validation code, later wrapped into the body of a function named
     * other_Valid and emitted by generateHTML before </html>.
     */
    private StringBuffer validFunctioin = new StringBuffer();

    /**
     * Other component script code, emitted right after the validation function without any
     * wrapping.
     */
    private StringBuffer otherFunctioin = new StringBuffer();

    /**
     * Component top HTML, inserted by generateHTML before the first <body tag.
     */
    private StringBuffer addTopHtml = new StringBuffer();

    /**
     * Component tail HTML, inserted by generateHTML before the first </body> tag.
     */
    private StringBuffer addBottomHtml = new StringBuffer();

    /**
     * Rows loaded from UserDataManager: column 0 is matched against a form control name by
     * getFileIndex and column 1 is tested for an "image" prefix; stays null when no file fields
     * were counted.
     */
    private String[][] fileFieldValus = null;

    private UserDataManager um = null;

    /**
     * Set by calFileCount; it stays 0 if setQueryString is never called, which makes
     * doWithCustomForView skip loading file rows.
     */
    private int fieldCount = 0;

    /**
     * Turned on when setQueryString finds file fields, so isNeedConnection asks for a connection
     * even if the template itself does not.
     */
    private boolean isNeedConn = false;

    /**
     * 判断是WebLogic
     */
    private final static boolean isWeblogic = Configuration.getInstance()
            .getWebServer().equals("weblogic");

    /**
     * 构造函数
     * 
     * @param aTemplate
     *            Template 模板
     * @param editType
     *            int 设置模板查询编辑类型
     */
    TemplateParser1(Template aTemplate, int editType)
    {
        originalTemplate = aTemplate;
        // Parameters come from Tools.getTemplatePara with false as its flag; the given editType
        // then replaces the edit type, which later selects the custom-mark set and the file-count
        // rule.
        tempPara = _getTemplatePara(aTemplate);
        tempPara.setEditType(editType);
    }

    /**
     * 使用默认的查询编辑类型
     * 
     * @param aTemplate
     *            Template
     */
    TemplateParser1(Template aTemplate)
    {
        originalTemplate = aTemplate;
        // Keeps whatever edit type getTemplatePara supplied.
        tempPara = _getTemplatePara(aTemplate);
    }

    /**
     * 获取模板参数
     * 
     * @return I_TemplatePara
     */
    public I_TemplatePara getTemplatePara()
    {
        return this.tempPara;
    }

    /**
     * 设置模板参数（此处不做处理）
     * 
     * @param parameter
     *            HashMap
     */
    public void setParameter(HashMap parameter)
    {
    }

    /**
     * 获取模板其他参数
     * 
     * @param aTemplate
     *            Template
     * @return I_TemplatePara
     */
    private I_TemplatePara _getTemplatePara(Template aTemplate)
    {
        return Tools.getTemplatePara(aTemplate, false);
    }

    /**
     * 初始化上下文信息，在显示前调用
     * 
     * @param application
     *            ServletContext
     * @param request
     *            HttpServletRequest
     * @param response
     *            HttpServletResponse
     * @param method
     *            int
     * @throws Exception
     */
    public void init(ServletContext application, HttpServletRequest request,
            HttpServletResponse response, int method) throws Exception
    {
        this.application = application;
        this.request = request;
        this.response = response;
        isInit = true;
        // Parsing happens here, so the query string and, when isNeedConnection is true, the
        // connection must already be set; a parse failure comes out as a RuntimeException.
        doWithHtmlContent(method);
    }

    /**
     * 设置数据库链接
     * 
     * @param conn
     *            Connection
     */
    public void setConnection(Connection conn)
    {
        this.conn = conn;
    }

    /**
     * 是否需要数据库链接
     * 
     * @return boolean
     */
    public boolean isNeedConnection()
    {

        // True when the template needs a connection for viewing or when setQueryString counted
        // file fields.
        return originalTemplate.isNeedViewConn() || isNeedConn;
    }

    /**
     * 设置查询字符串
     * 
     * @param queryString
     *            String
     */
    public void setQueryString(String queryString)
    {
        tempPara.setQueryString(queryString);
        // The count depends on the query string just stored; a blank query string leaves the
        // previous count untouched.
        calFileCount();
        if (getFileCount() > 0)
        {
            isNeedConn = true;
        }
    }

    /**
     * 显示HTML，此处不做处理
     * 
     * @param stream
     *            OutputStream
     * @param outPutEncoding
     *            String
     * @param contextPath
     *            String
     */
    public void showHTML(OutputStream stream, String outPutEncoding,
            String contextPath) throws Exception
    {
    }

    /**
     * 返回Html文本
     * 
     * @param contextPath
     *            String
     * @return String
     */
    public String generateHTML(String contextPath)
    {
        // Makes the context path end with a slash, e.g. "/app" becomes "/app/", before it replaces
        // the context placeholder.
        String strContextPath = contextPath.endsWith("/") ? contextPath.trim()
                : contextPath.trim() + "/";
        int index = 0;
        StringBuffer otherQueryString = new StringBuffer();
        // Without init there is no parsed htmlContent, so a fixed message string is returned
        // instead of HTML.
        if (!isInit)
            return "请先进行初始化";
        // 在<body之前加入顶部HTML代码
        if (addTopHtml.length() > 0)
        {
            // htmlContent itself is rewritten, so each call splices the buffers in again; if no
            // <body tag exists, indexOf gives -1 and substring throws.
            index = htmlContent.toLowerCase().indexOf("<body");
            htmlContent = htmlContent.substring(0, index)
                    + addTopHtml.toString() + htmlContent.substring(index);
        }
        // 在</body>之前加入底部HTML代码
        if (addBottomHtml.length() > 0)
        {
            index = htmlContent.toLowerCase().indexOf("</body>");
            htmlContent = htmlContent.substring(0, index)
                    + addBottomHtml.toString() + htmlContent.substring(index);
        }

        // 将需要进行内部校验的JavaScript加入</Html>之前

        if ((validFunctioin.length() + otherFunctioin.length()) > 0)
        {
            // Both script buffers share one script block, placed before the first </html>, which
            // must exist whenever either buffer has content.
            index = htmlContent.toLowerCase().indexOf("</html>");
            htmlContent = htmlContent.substring(0, index)
                    + "\r\n<script language=\"JavaScript\">\r\n<!--\r\n"
                    + validFunctioin.toString() + otherFunctioin.toString()
                    + "\r\n//-->\r\n</script>\r\n" + htmlContent.substring(index);
        }
        // Every other request parameter is carried into the querystring placeholder as
        // &name=value; temp_Id, querystring and edittype are left out, and the query string itself
        // comes from tempPara.
        Enumeration _enum = request.getParameterNames();
        while (_enum.hasMoreElements())
        {
            String pName = (String) _enum.nextElement();
            if (!pName.equals("temp_Id") && !pName.equals("querystring")
                    && !pName.equals("edittype"))
            {
                // getParameter returns only the first value of a repeated parameter, and both name
                // and value are attribute-escaped.
                otherQueryString.append("&" + escapeAttribute(pName) + "="
                        + escapeAttribute(request.getParameter(pName)));
            }
        }

        // The three placeholder tokens must match the template text exactly; the querystring token
        // gets the escaped template query string followed by the carried parameters, e.g. q
        // followed by "&page=2".
        return htmlContent.replace("----REPLACE_CONTEXT_PAHT----",
                strContextPath).replace("----REPLACE_ITEM_QUERYSTRING----",
                escapeAttribute(tempPara.getQueryString()) + otherQueryString.toString())
                .replace("----ADDITION_FORM_ELEMENT----",
                        getAddFormElement());

    }

    private String getAddFormElement()
    {
        String[] arrTemp = null;
        StringBuffer buf = new StringBuffer();
        // Hidden inputs are produced only for query-type templates that declare input parameters;
        // each input's value is the current request's value, escaped.
        if (originalTemplate.getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_QUERY
                && !StringTools.isBlankStr(originalTemplate.getInputParameter()))
        {

            // Names come one per CRLF-separated line, so a value "a\r\nb" yields two hidden inputs
            // named a and b.
            arrTemp = originalTemplate.getRowRightReqParas().split("\r\n");

            for (int i = 0; i < arrTemp.length; i++)
            {
                buf.append("<input type=\"hidden\" name=\"" + arrTemp[i]
                        + "\" id=\"" + arrTemp[i] + "\" value=\""
                        + escapeAttribute(StringTools.ifNull(request.getParameter(arrTemp[i])))
                        + "\">");
            }
            return buf.toString();
        }
        return "";
    }

    /**
     * 转义HTML属性值中的特殊字符
     * 
     * @param value
     *            String
     * @return String
     */
    private static String escapeAttribute(String value)
    {
        // Null is returned as null, not turned into an empty string.
        if (value == null)
            return null;
        // & is replaced first so the entities added after it are not escaped again: a<"b" becomes
        // a&lt;&quot;b&quot;.
        return value.replace("&", "&amp;").replace("\"", "&quot;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * 带自定义字段的模板转HTML文本
     * 
     * @param aTemplate
     *            Template
     * @param startPos
     *            int
     * @param length
     *            int
     * @param method
     *            int
     * @return String
     * @throws Exception
     */
    private String doWithCustomForView(Template aTemplate, int startPos,
            int length, int method) throws Exception
    {
        // Copies length body bytes from startPos into binaryContent, with mark positions taken
        // relative to startPos; preStart is the first body byte not yet copied.
        ByteArrayOutputStream binaryContent = null;
        Vector marks = null;
        ComponentData cd = null;
        CustomMark cm = null;
        int preStart = startPos;
        int start = 0;
        int end = 0;
        TemplateField field = null;
        String fieldValue = null;
        if (!aTemplate.isHaveCustomMark(tempPara.getEditType()))
        {

            // With no marks for the current edit type, the body is returned as GBK text unchanged,
            // except in method 1, where the result is empty.
            if (method == 1)
                return "";// 明码格式，自定义字段忽略不算
            else
                return new String(content, startPos, length, "GBK");
        }
        binaryContent = new ByteArrayOutputStream();

        // File rows are loaded only when setQueryString counted file fields, and the manager gets
        // the same connection.
        if (getFileCount() > 0)
        {
            um = UserDataManager.getInstance();
            um.setConnection(conn);
            fileFieldValus = um.getBinaryContentState(conn, originalTemplate,
                    tempPara);
        }

        marks = aTemplate.getCustomMark(tempPara.getEditType());
        if (marks != null)
        {
            for (int i = 0; i < marks.size(); i++)
            {
                cm = (CustomMark) marks.get(i);
                if (cm != null)
                {
                    start = cm.getStartPosition();
                    end = cm.getEndPosition();
                    // 跳过空的自定义标记
                    if(start < end-1){
	                    // Only marks at least two bytes long are handled, e.g. start 10 and end 11
	                    // is skipped; with startPos 500, a mark at 10..40 covers bytes 510..540.
	                    start += startPos;
	                    end += startPos;
	                    // Body text between the previous mark and this one is copied before the
	                    // mark's replacement.
	                    binaryContent.write(content, preStart, start - preStart);
	                    if (cm.getType() == I_CustomConstant.CUSTOM_TYPE_FIELD)
	                    {
	                        // 查询字段或文件上传
	                        field = aTemplate.getFieldByName(cm.getName(), true);
	                        if (field == null)
	                            continue;
	                        fieldValue = doWithTemplateField(field, tempPara
	                                .getQueryString());
	                        // doWithTemplateField returns null for anything but a file field with
	                        // a loaded row, and then nothing replaces the mark.
	                        if (fieldValue != null)
	                            binaryContent.write(fieldValue.getBytes("GBK"));
	
	                    }
	                    else if (cm.getType() == I_CustomConstant.CUSTOM_TYPE_COMPONENT)
	                    {
	                        // 组件
	                        I_Component currComponent = null;
	                        cd = aTemplate.getComponent(cm.getName());
	                        if (cd == null)
	                            continue;
	                        if (cd.getClassName() != null && start < end - 1)
	                        {
	                            // The component class is loaded by name and built with its
	                            // no-argument constructor; a failure here is outside the try below
	                            // and ends parsing through doWithHtmlContent.
	                            currComponent = (I_Component) Class
	                                    .forName(cd.getClassName().trim())
	                                    .newInstance();
	                            // 设置模板参数
	                            currComponent.setTemplatePara(tempPara, null);
	                            // 英文名
	                            currComponent.setName(cm.getName());
	                            // 中文名
	                            currComponent.setCnName(cd.getName());
	                            // 设置数据库链接
	                            if (isNeedConnection() && method == 0)
	                                currComponent.setConnection(conn);
	                            // 设置额外的属性
	                            if (cd.getAttr() != null)
	                                currComponent.setAttribute(cd.getAttr(),
	                                        !Configuration.getInstance()
	                                                .isDebug());
	                            // In method 1 the component is configured but never rendered, so
	                            // doView, its top and tail HTML and its scripts are all skipped; a
	                            // connection is passed only in method 0.
	                            if (method == 1)
	                                continue; // 明码显示，不执行构造工作
	                            try
	                            {
	                                // Component output is encoded as GBK like the template bytes,
	                                // so the final GBK decode keeps it intact.
	                                binaryContent.write(
	                                        currComponent.doView(application,
	                                                request, response).getBytes(
	                                                "GBK"));
	                                // Top and tail HTML from every rendered component accumulate
	                                // in mark order for generateHTML.
	                                addTopHtml.append(currComponent.getTopHtml());
	                                addBottomHtml.append(currComponent.getTailHtml());
	                                // 收集JavaScript验证
	                                if (validFunctioin.length() > 0)
	                                    validFunctioin.append("\r\n");
	                                // CRLF separators keep consecutive components' script code
	                                // from running together.
	                                validFunctioin.append(currComponent
	                                        .getValidScriptCode());
	                                if (validFunctioin.length() > 0)
	                                    validFunctioin.append("\r\n");
	                                otherFunctioin.append(currComponent
	                                        .getOtherScriptCode());
	                            }
	                            catch (Exception exp)
	                            {
	                                // A failing component is shown in the page as a red inline
	                                // message with its display name and the exception text, and
	                                // parsing goes on with the next mark.
	                                binaryContent.write(("<font color=\"red\">部件["
	                                        + "<b>" + cd.getName() + "</b>"
	                                        + "]" + "执行错误！错误信息："
	                                        + exp.getMessage() + "</font>")
	                                        .getBytes("GBK"));
	                                exp.printStackTrace();
	                            }
	                        }
	                    }
	                    // preStart moves past the mark, so the mark's own bytes are not copied
	                    // into the output.
	                    preStart = end;
                    }
                }
            }
            if (validFunctioin.length() > 0)
            {
                // The gathered validation code becomes the body of other_Valid, which falls
                // through to return true.
                validFunctioin.append("\r\n    return true;\r\n}\r\n");
                validFunctioin.insert(0, "function other_Valid()\r\n{\r\n");
            }
        }
        // 模板解析出错
        if (start < 0)
        {
            // start holds the last mark read; a negative value means the mark offsets do not fit
            // this content.
            throw new Exception("模板格式错误，模板内容可能被强制修改");
        }

        // 拷贝最后的数据
        if (end > start)
            binaryContent.write(content, preStart, startPos + length
                    - preStart);
        binaryContent.close();

        // Bytes after the last mark, up to startPos + length, were appended only when the last
        // mark read had end greater than start.
        return new String(binaryContent.toByteArray(), "GBK");
    }

    private boolean isMultiTablePara(String queryString, String fieldAlias)
    {
        String[] temp = queryString.split("@@");
        String tabAlias = fieldAlias.substring(0, fieldAlias.indexOf(".") + 1);
        boolean isAllMatch = false;
        if (temp.length > 0)
        {
            for (int x = 0; x < temp.length; x++)
            {
                if (!temp[x].startsWith(tabAlias))
                {
                    isAllMatch = false;
                    return isAllMatch;
                }
                isAllMatch = true;
            }
            return isAllMatch;
        }
        else
        {
            return isAllMatch;
        }

    }

    /**
     * 处理自定义字段内容
     * 
     * @param field
     *            TemplateField
     * @param queryString
     *            String
     * @return String
     */
    private String doWithTemplateField(TemplateField field, String queryString)
    {
        // Builds markup only for a field whose control type is "file" and whose control name has a
        // row in fileFieldValus.
        int index = -1;
        String showBinaryUrl = null;
        String myQueryString = queryString;
        if (field.getFormCtrlType().equals("file")
                && (index = getFileIndex(field.getFormCtrlName())) != -1)
        {
            // When some query part does not belong to the field's table, ResourceBuilder rebuilds
            // the query string before it goes into the link.
            if (!isMultiTablePara(queryString, field.getFieldAlias()))
            {
                // 单个表查询字段，需要剔除所有已经上传的文件字段名称
                myQueryString = new ResourceBuilder().getNewQueryString(field,
                        queryString);
            }
            // The query string is escaped once, after any rebuilding, because it is placed inside
            // an href or src attribute.
            myQueryString = escapeAttribute(myQueryString);
            // Edit use gives a view link plus a checkbox named <control name>_status with value 1;
            // view use gives an image or a download link.
            if (field.getUseMethod() == I_TemplateConstant.USE_METHOD_EDIT)
            {
                // 文件管理方式内容,需要加一个删除框
                showBinaryUrl = "<a target=\"_blank\" href=\""
                        + getShowBinaryContent() + "?fieldalias="
                        + field.getFieldAlias() + "&querystring="
                        + myQueryString + "\">显示</a>"
                        + "<input type=\"checkbox\" value=\"" + "1"
                        + "\" name=\"" + field.getFormCtrlName()
                        + "_status\">删除";
            }
            else if (field.getUseMethod() == I_TemplateConstant.USE_METHOD_VIEW)
            {
                // 二进制字段内容
                if (fileFieldValus[index][1].startsWith("image"))
                {
                    // 图片显示
                    showBinaryUrl = "<img src=\"" + getShowBinaryContent()
                            + "?fieldalias=" + field.getFieldAlias()
                            + "&querystring=" + myQueryString + "\""
                            + field.getDisplayStyle() + ">";
                }
                else
                {
                    // Rows whose second column does not start with "image" get a download link;
                    // the display style text is put into the tag as given.
                    showBinaryUrl = "<a target=\"_blank\" href=\""
                            + getShowBinaryContent() + "?fieldalias="
                            + field.getFieldAlias() + "&querystring="
                            + myQueryString + "\"" + field.getDisplayStyle()
                            + ">文件下载</a>";
                }
            }
        }
        // Null when the field is not a file field, has no row, or has a use method other than edit
        // or view.
        return showBinaryUrl;
    }

    /**
     * 获取相应中间件显示内容的URL
     * 
     * @return String
     */
    private String getShowBinaryContent()
    {
        // The handler URL is relative and depends only on the web server setting, read once at
        // class load.
        if (isWeblogic)
        {
            return "showbinarycontent.show";
        }
        else
        {
            return "showbinarycontent.jsp";
        }
    }

    /**
     * 将模板的二进制内容转化为HTML内容
     * 
     * @param method
     *            int
     */
    private void doWithHtmlContent(int method)
    {
        // Header layout: the first CRLF is followed by a decimal body offset, ended by a second
        // CRLF; the mark list follows and stops two bytes before the body. E.g. with intOffset 0,
        // CRLF at 0..1, digits "120" at 2..4 and CRLF at 5..6, marks span bytes 7..117 and the
        // body starts at 120.
        int startOffset = 0;
        int endPos = 0;
        int markStartPos = 0;
        int markEndPos = 0;
        int intOffset = 0;
        String customMark = null;
        content = originalTemplate.getBinaryContent();

        // For edit templates, the update case parses from byte 0 up to tempPara's position. Other
        // edit types parse from the template's position to the end, with header offsets relative
        // to that start. Every other template parses the whole content.
        if (originalTemplate.getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_EDIT)
        {
            if (tempPara.getEditType() == I_TemplateConstant.ACTION_TYPE_UPDATE)
            {
                // 模板文件预览
                tail = tempPara.getPosition();
                intOffset = 0;
            }
            else
            {
                pointer = originalTemplate.getPosition();
                tail = content.length;
                intOffset = pointer;
            }
        }
        else
        {
            pointer = 0;
            tail = content.length;
            intOffset = pointer;
        }
        try
        {
            // Without a first CRLF inside the window, parsing stops and htmlContent stays null.
            if (!compareByte(CRLF))
                return;

            // pointer now sits on the LF, so startOffset is the first byte after the CRLF, where
            // the digits begin, and the next search cannot match this CR again.
            startOffset = ++pointer + (CRLF.length - 1); // 自定义字段长度之前也有“回车换行符”

            if (!compareByte(CRLF))
                return;
            // endPos is the CR that ends the digits; an empty digit run leaves htmlContent unset.
            endPos = pointer;
            if (endPos > startOffset)
            {
                markStartPos = endPos + CRLF.length;
                startOffset = getIntegerValue(startOffset, endPos - 1);
                startOffset = intOffset + startOffset;
                // The mark text stops two bytes, the length of CRLF, short of the body start.
                markEndPos = startOffset - 2;
                // Marks are parsed from the header only the first time for this edit type; later
                // parsers reuse the marks stored on the template.
                if (!originalTemplate.isHaveCustomMark(tempPara.getEditType())) // 解析当前模板需要的自定义字段
                {
                    if (markEndPos > markStartPos)
                    {
                        customMark = new String(content, markStartPos,
                                markEndPos - markStartPos, "GBK");
                    }

                    if (customMark != null
                            && !customMark.trim().equals(""))
                    {
                        // Locking on the template, and re-checking inside setCustomMark, means
                        // parsers running at once store the marks only one time.
                        synchronized (originalTemplate)
                        {
                            setCustomMark(customMark, originalTemplate,
                                    tempPara.getEditType());
                        }
                    }
                }
                // The body runs from startOffset up to tail.
                htmlContent = doWithCustomForView(originalTemplate, startOffset,
                        (tail - startOffset), method);
            }

        }
        catch (Exception ex)
        {
            // Any failure here is printed and passed on to the caller with its cause.
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * 取二进制内容中的整数字段
     * 
     * @param startPos
     *            int
     * @param endPos
     *            int
     * @return int
     */
    private int getIntegerValue(int startPos, int endPos)
    {
        // Reads bytes startPos..endPos inclusive as ASCII digits, subtracting 0x30 from each, so
        // "305" sums 5*1 + 0*10 + 3*100 = 305.
        int value = 0;
        for (int i = endPos; i >= startPos; i--)
        {
            value += (content[i] - 0x30) * (int) Math.pow(10.0, endPos - i);
        }
        return value;
    }

    /**
     * 预先读出自定义字段
     * 
     * @param customMark
     *            String
     * @param _template
     *            Template
     */
    private void setCustomMark(String customMark, Template _template,
            int _editTpe)
    {
        // 已有自定义标记则不再设置
        if (_template.isHaveCustomMark(_editTpe))
            return;
        // Each CRLF-separated line is start/end/rest: start and end are decimal, the name is rest
        // without its first two characters, and the whole of rest goes to setType. E.g.
        // "10/40/ABname" gives 10, 40 and name "name". A short line or a non-numeric position
        // throws, and doWithHtmlContent rethrows it as a RuntimeException.
        String[] arrCustomMark = customMark.split("\r\n");
        String[] subValus = null;
        Vector vt = new Vector();
        for (int i = 0; i < arrCustomMark.length; i++)
        {
            subValus = arrCustomMark[i].split("/");

            CustomMark cm = new CustomMark();
            cm.setStartPosition(Integer.parseInt(subValus[0], 10));
            cm.setEndPosition(Integer.parseInt(subValus[1], 10));
            cm.setName(subValus[2].substring(2));
            cm.setType(subValus[2]);
            vt.add(cm);
        }
        // Marks are stored on originalTemplate under tempPara's edit type, and only when at least
        // one line was read.
        if (vt.size() > 0)
            originalTemplate.setCustomMark(vt, tempPara.getEditType());
    }

    /**
     * 从当前位置起查找指定的字节数组
     * 
     * @param target
     *            byte[]
     * @return boolean 匹配成功时pointer指向匹配的起始位置
     */
    private boolean compareByte(byte[] target)
    {
        int i;
        boolean isMatch = false;
        // With fewer bytes left in the window than the target's length there is no match, and
        // pointer is left unchanged.
        if (content == null || target == null
                || tail - pointer < target.length)
            return false;

        // Start positions are tried up to tail - target.length - 1; on a partial match the scan
        // steps one byte and retries.
        while (pointer < tail - target.length)
        {
            // 寻找起始字段
            if (content[pointer] == target[0])
            {
                isMatch = true;
                for (i = 1; i < target.length; i++)
                    if (content[pointer + i] != target[i])
                    {
                        isMatch = false;
                        break;
                    }
                if (!isMatch)
                {
                    pointer++;
                    continue;
                }
                // 返回目标位置
                break;
            }
            pointer++;
        }

        // On failure pointer has advanced to tail - target.length.
        return isMatch;
    }

    /**
     * 返回模板可上传文件字段的数目
     * 
     * @return int
     */
    private int getFileCount()
    {
        return this.fieldCount;
    }

    /**
     * 计算模板需要保存的文件字段
     */
    private void calFileCount()
    {
        TemplateField field = null;
        int fieldCount = 0;
        // A blank query string returns early and keeps the earlier count.
        if (tempPara.getQueryString() == null
                || tempPara.getQueryString().trim().length() == 0)
            return;
        for (int x = 0; x < originalTemplate.fileLength(); x++)
        {
            field = originalTemplate.getFileField(x);
            // During an add, file fields used for editing are not counted, while any other edit
            // type counts every file field; e.g. two edit fields plus one view field during an add
            // give 1.
            if (tempPara.getEditType() != I_TemplateConstant.ACTION_TYPE_ADD
                    || field.getUseMethod() != I_TemplateConstant.USE_METHOD_EDIT)
            { // 编辑类型非0或字段不属于文件管理时参与计数
                fieldCount++;
            }
        }
        this.fieldCount = fieldCount;
    }

    /**
     * 检验模板文件字段的索引
     * 
     * @param name
     *            String
     * @return int
     */
    public int getFileIndex(String name)
    {
        // Returns the first row whose name column is non-blank and equal to name, or -1 when there
        // are no rows or no match.
        int index = -1;
        if (fileFieldValus == null || fileFieldValus.length <= 0)
        {
            return index;
        }
        for (int x = 0; x < fileFieldValus.length; x++)
        {
            if (fileFieldValus[x][0] != null
                    && fileFieldValus[x][0].trim().length() != 0
                    && fileFieldValus[x][0].equals(name))
            {
                index = x;
                break;
            }
        }
        return index;
    }

    public int getOutputType()
    {
        // Tells callers to use generateHTML, since showHTML writes nothing.
        return OUTPUT_STRING;
    }
}
