/*
 * Manages template definitions stored in the TemplateDefine_sys, TemplateFieldDefine_sys and
 * related tables, and generates the page text and client-side scripts built from them. A static
 * factory loads a database-specific subclass by reflection, and that subclass supplies the SQL and
 * the save logic through the abstract methods. Most instance methods run plain JDBC statements on
 * the shared conn connection and swallow failures, returning null, an empty string or -1.
 * makeValidInputScript walks a parser's fields, delegating to getTheValidString,
 * createVerifyScripts and createVerifyScript0, and records the verification rule ids it uses in
 * userVerify for getUserVerify to report. The join-display methods split stored SQL conditions and
 * map alias.field pairs to business names through getRefelectCnName and getSelectHtml.
 */
package net.zalrovia.templatedefine.manager;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.eo.FieldVerify;
import net.zalrovia.eo.TemplateField;
import net.zalrovia.templatedefine.eo.A_TemplateParser;
import net.zalrovia.templatedefine.eo.PermissionBean;
import net.zalrovia.templatedefine.eo.TemplateData;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * 模板管理，按数据库类型加载对应的实现类
 */
public abstract class TemplateDefineManager extends A_DbManager{

    /**
     * Subclasses supply the database-specific SQL and persistence; callers are expected to obtain
     * an instance through getInstance.
     */
    protected TemplateDefineManager()
    {

    }

    public static TemplateDefineManager getInstance()
    {
        return getInstance(null);
    }

    /**
     * Builds a new manager on each call; returns null if the class cannot be loaded or
     * instantiated, after printing the stack trace.
     */
    public static TemplateDefineManager getInstance(String db_Type)
    {
        TemplateDefineManager tdm = null;
        String pkName = db_Type;
        try{
            // A null type falls back to DEFAULT_DATABASE, so the no-argument getInstance always
            // uses the default database package.
            if(pkName == null)
                pkName = DEFAULT_DATABASE;
            // The database type names a sub-package, e.g. "abc" loads
            // net.zalrovia.templatedefine.manager.abc.TemplateDefineManager, which must extend
            // this class and have an accessible no-argument constructor.
            tdm = (TemplateDefineManager)Class.forName("net.zalrovia.templatedefine.manager."+pkName+".TemplateDefineManager").newInstance();
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return tdm;
    }

    /**
     * Returns null when no row matches temp_Id or when any step fails; the caller cannot tell
     * these two cases apart.
     */
    public TemplateData makeTemplateData(int temp_Id,String filePath,String contextPath)
    {
        String sql = null;
        Statement smt = null;
        ResultSet rs = null;
        TemplateData td = null;
        // The three columns are read from the same row, by getComponentDefine, by this method and
        // by getFileContent, so they must all be in this select list.
        sql = "select AccessMethod, ComponentDefine, HtmlContent from TemplateDefine_sys where Temp_Id="+temp_Id;
        try
        {
            smt = conn.createStatement();
            rs = smt.executeQuery(sql);
            if(rs.next())
            {
                td = new TemplateData(temp_Id);
                td.setComponentData(getComponentDefine(rs));
                // Only the first character of AccessMethod is kept as the template type; an empty
                // value would throw here and the method would return null.
                td.setTemplateType(rs.getString("AccessMethod").charAt(0));
                // Passes the open ResultSet positioned on the row, so getFileContent reads the
                // HtmlContent blob before the finally block closes it.
                td.setFileContent(getFileContent(rs,temp_Id,filePath,contextPath));
            }
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return td;
    }

    /**
     * Reads the component definition from the current row of the makeTemplateData query; each
     * subclass decides how the ComponentDefine column is decoded.
     */
    protected abstract String getComponentDefine(ResultSet rs)throws Exception;

    /**
     * @param temp_Id 模板编号
     * @param filePath 文件路径
     * @return 带随机参数的文件名
     */
    public String reMakeTemplateFile(int temp_Id,String filePath,String contextPath)
    {
        String sql = null;
        Statement smt = null;
        ResultSet rs = null;
        String fileName = null;
        sql = "select HtmlContent from TemplateDefine_sys where Temp_Id="+temp_Id;
        try
        {
            smt = conn.createStatement();
            rs = smt.executeQuery(sql);
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);

        }
        // The random "?a=" query parameter makes each returned name differ from the last, e.g.
        // "page.html?a=0.4172".
        return StringTools.ifNull(fileName)+"?a="+Math.random();
    }

    /**
     * 获取模板页面内容
     * @param rs
     * @return 页面字符串内容
     */
    private String getFileContent(ResultSet rs,int temp_Id,String path,String contextPath)
    {
        String iconUrl = contextPath;
        if(!iconUrl.startsWith("/") && !iconUrl.startsWith("http"))
            iconUrl = "/" + iconUrl;
        if(!iconUrl.endsWith("/"))
            iconUrl = iconUrl + "/";
        iconUrl = iconUrl + "sysadmin/templatedefine/images/icon";
        String tempContent = null;
        try
        {
            Blob content = rs.getBlob("HtmlContent");
            if(content != null)
            {
                tempContent = Tools.readFromBlob(content);
                // Script expressions inside attribute values are turned into placeholders first,
                // so the later "<%" to "<!--%" rewrite does not break them.
                tempContent = replaceSpecialChar(tempContent);
                tempContent = tempContent.replaceAll(" type=text\\/css"," type=\"text/css\"");
                tempContent = tempContent.replaceAll(" rel=stylesheet"," rel=\"stylesheet\"");
                // Link, form and closing form tags are turned into HTML comments, keeping their
                // attributes inside the comment text.
                tempContent = tempContent.replaceAll("(?i)<link ([^\\>]+)>","<!--link $1-->");
                tempContent = tempContent.replaceAll("(?i)\\<form(\\s*[^\\>]*)\\>", "<!--form$1-->");
                tempContent = tempContent.replaceAll("(?i)\\<\\/form\\>", "<!--/form-->");
                // A button that directly follows an opening table or tbody tag, or a closing tr
                // tag, is placed in its own row marked rp="1"; the loop below closes that row
                // after the matching button end tag.
                tempContent = tempContent.replaceAll("(?i)(\\<table[^\\>]*>)\\s*<button","$1<tr rp=\"1\"><td><button");
                tempContent = tempContent.replaceAll("(?i)(\\<tbody[^\\>]*>)\\s*<button","$1<tr rp=\"1\"><td><button");
                tempContent = tempContent.replaceAll("(?i)(\\<\\/tr\\>)\\s*<button","$1<tr rp=\"1\"><td><button");
                int pos = 0;
                while((pos = tempContent.indexOf("<tr rp=\"1\"><td><button",pos)) != -1)
                {
                    // Searches a lowercased copy, which keeps the same positions for these ASCII
                    // tags, so "</BUTTON>" is found as well; if no end tag exists, indexOf gives
                    // -1, substring throws, and the catch returns the content as processed up to
                    // that point.
                    pos = tempContent.toLowerCase().indexOf("</button>",pos);
                    // The 9 skipped characters are the length of "</button>", which is replaced by
                    // itself plus the closing cell and row tags; the next search starts from this
                    // position and so moves past the row just closed.
                    tempContent = tempContent.substring(0,pos)+"</button></td></tr>"+tempContent.substring(pos+9);
                }
                if(tempContent.indexOf("----REPLACE_ICON_IMAGE_URL----") != -1)
                    tempContent = tempContent.replaceAll("----REPLACE_ICON_IMAGE_URL----",iconUrl);
                //将Javascript脚本标记转义为字符
                tempContent = tempContent.replaceAll("\\<SCRIPT","&lt;script");
                tempContent = tempContent.replaceAll("\\<\\/SCRIPT","&lt;/script");
                //将Html中的readonly和disabled打上标记
                tempContent = tempContent.replaceAll("(?i)\\sreadonly(\\>|\\s)"," t_readonly=\"true\"$1");
                tempContent = tempContent.replaceAll("(?i)\\sdisabled(\\>|\\s)"," t_disabled=\"true\"$1");
                //将Html中含有显示隐藏处做记录
                tempContent = tempContent.replaceAll("(?i)display:\\s*none","t_display:none");
                tempContent = tempContent.replaceAll("(?i)visibility:\\s*hidden","t_visibility:hidden");
                //将Java脚本转义为注释
                tempContent = tempContent.replaceAll("<%","<!--%").replaceAll("%>","%-->");
                // The final step escapes every remaining angle bracket, including the comment
                // markers added above, so the whole template is returned as entity-escaped text.
                tempContent = tempContent.replaceAll("<","&lt;").replaceAll(">","&gt;");
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        // Returns an empty string when the blob is null or the read fails before any content was
        // assigned.
        return tempContent == null?"":tempContent;
    }

    /**
     *将属性值中的脚本表达式标记替换为占位标记
     * @param str
     * @return ret.
     */
    public String replaceSpecialChar(String str)
    {
         str = str.replaceAll("(?i)(=\"[^\\<|\"]*)\\<%=","$1{script_lt}");
         int index = str.indexOf("{script_lt}");
         int index1 = -1;
         while(index != -1)
         {
             index1 = str.indexOf("%>",index);
             // 11 is the length of "{script_lt}"; each marker must be followed by "%>", otherwise
             // index1 is -1 and substring throws to the caller.
             String s = str.substring(index+11,index1);
             s = s.replaceAll("\\\"","{quot}");
             str = str.substring(0,index+11) + s + "{script_lg}" + str.substring(index1+2);
             // Resumes after the marker just handled, so earlier markers are not processed twice.
             index = str.indexOf("{script_lt}",index+11);
         }
        return str;
    }

    /**
     * 获得字段名称，以待人工排序
     * @param temp_Id
     * @return 每个元素为字段Id和“名称(控件名)”组成的数组，无字段时为null
     */
    public String[][] getFieldsForSort(int temp_Id)
    {
        String[][] fields = null;

        ArrayList list = new ArrayList();
        Statement smt = null;
        ResultSet rs = null;

        String sql = "";
        try {
            smt = conn.createStatement();

            sql = "select Id,DisChinaName,FormCtrlName from TemplateFieldDefine_sys where Temp_id =" + temp_Id +
                    " order by DisplayOrder,Id";

            rs = smt.executeQuery(sql);
            while (rs.next()) {
                String[] eachField = new String[2];
                eachField[0] = rs.getInt("Id") + "";
                // Null names become empty strings, e.g. Id 5 with DisChinaName "Name" and
                // FormCtrlName "txt" gives {"5", "Name(txt)"}.
                eachField[1] = StringTools.ifNull(rs.getString("DisChinaName")) + "(" +
                                StringTools.ifNull(rs.getString("FormCtrlName")) + ")";
                list.add(eachField);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }

        // Returns null, not an empty array, when the template has no fields or the query fails.
        if(list.size() > 0)
        {
            fields = new String[list.size()][2];
            for(int i = 0;i < list.size();i++)
                fields[i] = (String[])list.get(i);
        }

        return fields;
    }

    /**
     * Must select every column readTemplateFieldSetting reads, including Id, Field_Id, FieldAlias,
     * FormCtrlName, FormCtrlType, UseMethod, FieldType, F_Id, PrintCell and the Add_ columns.
     */
    protected abstract String getFieldSettingSql(int temp_Id);

    /**
     * Parses the stored permission text into a map from control name to permission string; every
     * line must contain a space, e.g. "ctl1 abc" maps "ctl1" to "abc", because a line without one
     * makes substring throw out of this method.
     */
    protected HashMap getPermissionMap(int temp_Id)
    {
        HashMap maps = new HashMap();
        String permission = getTemplateFieldPermission(temp_Id);
        if(permission != null)
        {
            int pos = -1;
            // A null permission gives an empty map, so readTemplateFieldSetting then writes an
            // empty permission element for every field.
            String[] temp = permission.split("\r\n");
            for(int i=0;i< temp.length;i++)
            {
                pos = temp[i].indexOf(" ");
                maps.put(temp[i].substring(0,pos),temp[i].substring(pos+1));
            }
        }
        return maps;
    }
    /**
     * 获取模板字段的属性设置
     * @param temp_Id 模板id
     * @return xml格式的模板字段设置信息
     */
    public String readTemplateFieldSetting(int temp_Id)
    {
        StringBuffer strXMLContent = new StringBuffer();
        // The document is declared as GBK; callers must encode the returned string to match, or
        // non-ASCII names inside the CDATA sections will be misread.
        strXMLContent.append("<?xml version=\"1.0\" encoding=\"GBK\"?><root>");

        Statement smt = null;
        ResultSet rs = null;

        String sql = "";
        // Called outside the try block, so a malformed permission line makes this method throw
        // instead of returning partial XML.
        HashMap maps = getPermissionMap(temp_Id);
        try {
            smt = conn.createStatement();

            sql = getFieldSettingSql(temp_Id);

            rs = smt.executeQuery(sql);
            while (rs.next()) {
                // The control name is read once because it is also the key for the field's
                // permission entry.
                String formCtrlName = StringTools.ifNull(rs.getString("FormCtrlName"));
                strXMLContent.append("<Element><id>").append(rs.getInt("Id")).append("</id>").
                        append("<fieldAlias>").append(
                        formatXMLString(StringTools.ifNull(rs.getString("FieldAlias")))).
                        append("</fieldAlias>").append("<disChinaName>").
                        append(formatXMLString(StringTools.ifNull(rs.getString("DisChinaName")))).
                        append("</disChinaName>").append("<fieldId>").append(rs.getInt("Field_Id")).
                        append("</fieldId>").append("<formCtrlName>").
                        append(formatXMLString(formCtrlName)).append("</formCtrlName>").append("<formCtrlType>").
                        append(StringTools.ifNull(rs.getString("FormCtrlType"))).
                        append("</formCtrlType>").append("<operator>").append(formatXMLString(StringTools.ifNull(rs.getString("Operator")))).
                        append("</operator>").append("<displayStyle>").
                        append(formatXMLString(StringTools.ifNull(rs.getString("DisplayStyle")))).append("</displayStyle>").
                        append("<useMethod>").append(rs.getString("UseMethod")).append("</useMethod>").append("<assisAlias>").
                        append(formatXMLString(StringTools.ifNull(rs.getString("AssisAlias")))).append("</assisAlias>").
                        append("<isMustInput>").append(rs.getInt("IsMustInput")).
                        append("</isMustInput>").append("<isparameter>").append(rs.getInt("IsParameter")).append("</isparameter>").
                        append("<example>").append(formatXMLString(StringTools.ifNull(rs.getString("example")))).append(
                        "</example>").append("<add_FieldAlias>").append(formatXMLString(StringTools.ifNull(rs.getString("Add_FieldAlias")))).
                        append("</add_FieldAlias>")
                        .append("<add_Field_Id>").append(rs.getInt("Add_Field_Id")).
                        append("</add_Field_Id>").append("<isCodeItem>").
                        append(rs.getInt("IsCodeItem")).append("</isCodeItem>").append("<fieldType>").
                        append(Tools.getFieldType(StringTools.ifNull(rs.getString("FieldType")))).
                        append("</fieldType>").append("<FId>").append(rs.getInt("F_Id")).append("</FId>").
                        append("<fieldVerify>").append(formatXMLString(StringTools.ifNull(rs.getString("PrintCell")))).append("</fieldVerify>").
                        append("<permission>").append(formatXMLString(StringTools.ifNull((String)maps.get(formCtrlName)))).append("</permission>").
                        append("</Element>");
            }
        }catch(Exception ex)
        {
            ex.printStackTrace();
            // On failure the error text is appended inside root and the closing tag is still added
            // below, so the caller receives a root element either way.
            strXMLContent.append("返回结果失败");
        }
        finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        strXMLContent.append("</root>");
        return strXMLContent.toString();
    }

    /**
     * 保存模板页面的内容
     * @param temp_Id 模板Id
     * @param content 模板内容
     * @exception Exception 保存失败
     */
    public abstract void savePageTemplate(int temp_Id,String content) throws Exception;

    /**
     * 保存模板页面字段的操作权限设置
     * @param temp_Id 模板Id
     * @param permission 权限设置
     * @exception Exception 如果保存失败将抛出异常
     */
    public abstract void saveFieldPermission(int temp_Id,String permission) throws Exception;

    /**
     * Returns true only when at least one TemplateCompile_sys row exists for the template; a
     * failed query reports false.
     */
    protected boolean isExistCompileRecord(int temp_Id)
    {
        Statement smt = null;
        ResultSet rs = null;
        try
        {
                smt = conn.createStatement();
                rs = smt.executeQuery("Select count(*) from TemplateCompile_sys where Temp_Id="+temp_Id);
                if(rs.next())
                    return rs.getInt(1) > 0;
        }catch(Exception ex)
        {
                ex.printStackTrace();
        }
        finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return false;
    }


    /**
     * 获取模板的字段操作权限
     * @param temp_Id 模板Id
     * @return 权限信息
     */
    public abstract String getTemplateFieldPermission(int temp_Id);

    /**
     * 对模板页面进行分析并生成分析器
     * @param temp_Id 模板Id
     * @return 模板分析器
     */
    public abstract A_TemplateParser makeTemplateParser(int temp_Id);

    /**
     * 保存编译结果
     * @param temp_Id 模板Id
     */
    public abstract int saveCompileContent(int temp_Id,String fileName,String htmlContent,String fileDir,byte[] content,int version);

    /**
     * 保存模板对象列表和动作列表到数据库保存
     * @param fieldsValue 模板对象列表
     * @param temp_Id 模板 Id
     * @param componentValues
     * @return 0 - 成功 -1 - 失败
     */
    public int saveTemplateSetting(int temp_Id,String fieldsValue,String componentValues)
    {
        // Expects fieldsValue laid out as "[add]\r\n...[update]\r\n...[delete]\r\n...", e.g.
        // "[add]\r\nA\r\n[update]\r\nB\r\n[delete]\r\nC" yields add "A\r\n", update "B\r\n" and
        // delete "C".
        String addString = "";
        String updateString = "";
        String deleteString = "";

        int pos = 0;
        int posEnd = 0;

        int stateCode = 0;

        //对模板对象进行添加、更新、删除处理
        pos = fieldsValue.indexOf("[add]\r\n");
        posEnd = fieldsValue.indexOf("[update]\r\n");
        // These cuts run before the transaction; if "[add]\r\n", "[update]\r\n" or "[delete]" is
        // missing, substring throws out of the method instead of returning -1.
        addString = fieldsValue.substring(pos+"[add]\r\n".length(),posEnd);
        pos = fieldsValue.indexOf("[update]\r\n");
        posEnd = fieldsValue.indexOf("[delete]");
        updateString = fieldsValue.substring(pos+"[update]\r\n".length(),posEnd);

        pos = fieldsValue.indexOf("[delete]\r\n");
        // The delete segment is taken only when its marker is followed by CRLF; otherwise
        // deleteString stays empty and no deletes run.
        if(pos >= 0)
        {
            posEnd = fieldsValue.length();
            deleteString = fieldsValue.substring(pos+"[delete]\r\n".length(),posEnd);
        }

        try{
            // All four steps share conn with auto-commit off, so they commit or roll back
            // together; the finally block restores auto-commit whichever way the steps end.
            ConnectionManager.setAutoCommit(conn,false);

            // Order matters: components are saved before field additions, then updates, then
            // deletions, all for the same temp_Id.
            if(componentValues != null && !componentValues.trim().equals(""))
                saveComponentDefine(conn,componentValues.trim(),temp_Id);
            if(!addString.equals(""))
                addAction(conn,addString,temp_Id);
            if(!updateString.equals(""))
                updateAction(conn,updateString,temp_Id);
            if(!deleteString.equals(""))
                deleteAction(conn,deleteString,temp_Id);
            ConnectionManager.commit(conn);
        }catch(Exception ex)
        {
            ex.printStackTrace();
            stateCode = -1;
            ConnectionManager.rollback(conn);
        }
        finally{
            ConnectionManager.setAutoCommit(conn,true);
        }

        return stateCode;
    }

    /**
     * 把自定义赋值对象的设置情况转换为xml
     * @param temp_Id
     * @param alias 主表的别名
     * @param variables 用于存储临时变量
     * @return 返回自定义赋值对象的xml字符串
     */
    public abstract String makeAssisInputXml(int temp_Id,String alias,HashMap variables);

    /**
     * Rule ids collected by the latest makeValidInputScript call; null until the first call and
     * replaced at the start of each call.
     */
    protected HashSet userVerify = null;

    /**
     * 获取模板所引用的验证规则,使用于脚本引用的验证规则
     * @return 验证规则Id组成的HashSet
     */
    public HashSet getUserVerify()
    {
        return userVerify;
    }

    /**
     * 生成表单输入框合法验证的js脚本
     * @param parser 模板分析器
     * @return String[] 的第一个元素为提交时的验证脚本，第二个元素为页面底部脚本
     * @exception Exception 生成js脚本过程中如果出现异常
     */
    public String[] makeValidInputScript(A_TemplateParser parser) throws Exception
    {


        StringBuffer validInputScriptBuf = new StringBuffer();
        StringBuffer submitScript = new StringBuffer();
        StringBuffer bottomValidScriptBuffer = new StringBuffer();       
        boolean isCodeItem = false;

        String formCtrlName = "";
        // Controls are addressed through the form named after the template id, e.g. temp 12 gives
        // document.frm_Edit_12.
        String formName = "document.frm_Edit_"+parser.getTemp_Id();
        String formctrltype = "";
        String codeItemObject = "";
        int isMustInput = 0;
        HashMap permission = parser.getFieldPermission();
        PermissionBean pBean = null; 
        try{

            // Reset here because createVerifyScript0 adds the ids of rules used by this parser.
            userVerify = new HashSet();

            //加载非上传的字段
            for(int i = 0;i < parser.length();i++)
            {
                TemplateField field = parser.get(i);
                StringBuffer elementScript = new StringBuffer();
                // Buffer lengths before this field lets the code below wrap only this field's part
                // of the shared buffers in the permission condition.
                int bottomStart = bottomValidScriptBuffer.length();
                int submitStart = submitScript.length();
                // With a permission map, pBean is looked up afresh for every field and may be
                // null; without one it stays null throughout.
                if(permission != null)
                    pBean = (PermissionBean)permission.get(field.getFormCtrlName());
                if(field.isNeedCompileValid())
                {
                    formctrltype = field.getFormCtrlType();
                    // A code-item field that is not a select is validated through its companion
                    // "_code" control unless it is hidden, e.g. document.frm_Edit_12.dept_code for
                    // the control dept.
                    isCodeItem = field.isCodeItem() && !formctrltype.equals("select");
                    formCtrlName = field.getValidCtrlName();
                    isMustInput = field.getIsMustInput();
                    if(isCodeItem && !formctrltype.equals("hidden"))
                        codeItemObject = formName+"."+field.getFormCtrlName()+"_code";
                    else
                        codeItemObject = formName+"."+formCtrlName;
                    //如果是多选或单选按钮
                    if(formctrltype.equals("checkbox") || formctrltype.equals("radio"))
                    {
                        if(isMustInput == 1)
                            elementScript.append("    if(!isChecked(\""+field.getDisChinaName()+"\",").append(formName).append(".").append(formCtrlName).
                                append(")) return false;\r\n");
                    }
                    else
                    {
                        //如果字段设定为非空
                        if(isMustInput == 1 && !formCtrlName.equals(""))
                            elementScript.append("    if(!isNotBlank(\""+field.getDisChinaName()+"\","+codeItemObject+",").append(formName).append(".").append(formCtrlName).
                                    append(")) return false;\r\n");
                        // getTheValidString may append capture statements to submitScript, and
                        // temp[1] holds the blur-time script for the page bottom.
                        String[] temp = getTheValidString(parser,field,submitScript,isCodeItem);
                        elementScript.append(temp[0]);
                        if(!temp[1].equals(""))
                            bottomValidScriptBuffer.append(temp[1]);
                    }
                    if(elementScript.length() > 0)
                    {
                        if(pBean != null)
                            elementScript.insert(0,"<%"+pBean.getWriteIfStatement()+"{%>").append( "<%}%>");
                        validInputScriptBuf.append(elementScript);
                    }
                    if(bottomValidScriptBuffer.length() > bottomStart && pBean != null)
                        bottomValidScriptBuffer.insert(bottomStart,"<%"+pBean.getWriteIfStatement()+"{%>").append("<%}%>");
                    if(submitScript.length() > submitStart && pBean != null)
                        submitScript.insert(submitStart,"<%"+pBean.getWriteIfStatement()+"{%>").append( "<%}%>");

                }
            }

            //获取上传文件的验证脚本

            for(int i = 0;i < parser.fileLength();i++)
            {
                TemplateField field = parser.getFileField(i);
                StringBuffer elementScript = new StringBuffer();
                int bottomStart = bottomValidScriptBuffer.length();
                int submitStart = submitScript.length();
                if(permission != null)
                    pBean = (PermissionBean)permission.get(field.getFormCtrlName());
                formCtrlName = field.getValidCtrlName();
                codeItemObject = formName+"."+formCtrlName;
                isMustInput = field.getIsMustInput();
                // For file fields the required check is skipped when a companion "_status" control
                // exists and is unchecked.
                if(isMustInput == 1 && !formCtrlName.equals(""))
                {
                    elementScript.append("    if((");
                    elementScript.append(formName).append(".").append(formCtrlName).append("_status == null || ").append(formName).append(".").append(formCtrlName).append("_status.checked)");
                    elementScript.append(" && !isNotBlank(\""+field.getDisChinaName()+"\","+codeItemObject+",").append(formName).append(".").append(formCtrlName).
                            append(")) return false;\r\n");
                }
               // File fields never use the code-item control, and getTheValidString does not apply
               // the character-length limit to file controls.
               String[] temp = getTheValidString(parser,field,submitScript,false);
               elementScript.append(temp[0]);
               if(!temp[1].equals(""))
                bottomValidScriptBuffer.append(temp[1]);
               if(elementScript.length() > 0)
                    {
                        if(pBean != null)
                            elementScript.insert(0,"<%"+pBean.getWriteIfStatement()+"{%>").append( "<%}%>");
                        validInputScriptBuf.append(elementScript);
                    }
                    if(bottomValidScriptBuffer.length() > bottomStart && pBean != null)
                        bottomValidScriptBuffer.insert(bottomStart,"<%"+pBean.getWriteIfStatement()+"{%>").append("<%}%>");
                    if(submitScript.length() > submitStart && pBean != null)
                        submitScript.insert(submitStart,"<%"+pBean.getWriteIfStatement()+"{%>").append( "<%}%>");
            }
        }catch(Exception ex)
        {
            throw ex;
        }
        if(submitScript.length() > 0)
        {
            // The captured values are refreshed by __changeElementValues, which is placed in the
            // bottom script, not in the submit checks.
            submitScript.insert(0,"function __changeElementValues()\r\n{").append("\r\n}");
            bottomValidScriptBuffer.append(submitScript);
        }
        return new String[]{validInputScriptBuf.toString(),bottomValidScriptBuffer.toString()};
    }

    /**
     * 获取表的全部字段
     * @param table_Id 自定义表的Id
     * @return 如果失败 返回null
     */
    public String[] getAllTableFields(int table_Id)
    {
        String sql = null;
        Vector fields = new Vector();
        String[] allFields = null;

        Statement smt = null;
        ResultSet rs = null;

        try
        {
            sql = "select FieldName,CnFieldName,FieldType from UserTableField_sys where TableId="+table_Id+" order by Displayorder,Id";
            smt = conn.createStatement();
            rs = smt.executeQuery(sql);
            while(rs.next())
            {
                fields.add("[\""+StringTools.ifNull(rs.getString("FieldName"))+"\""+",\""+StringTools.
                        ifNull(rs.getString("CnFieldName"))+"\",\""+StringTools.ifNull(rs.getString("FieldType"))+"\"]");
            }
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally{
            ConnectionManager.close(smt);
            ConnectionManager.close(rs);
        }

        if(fields.size() > 0)
        {
            allFields = new String[fields.size()];
            allFields = (String[])fields.toArray(allFields);
        }
        return allFields;
    }

    protected abstract String getMakeValidInputScriptSql(int temp_Id);

    /**
     * Called by saveTemplateSetting inside its transaction with the same connection; an exception
     * here rolls back every step of the save.
     */
    protected abstract void saveComponentDefine(Connection conn,String componentValues,int temp_Id) throws Exception;

    protected abstract void addAction(Connection conn,String addString,int temp_Id) throws Exception;

    protected abstract void updateAction(Connection conn,String updateString,int temp_Id) throws Exception;

    protected abstract void deleteAction(Connection conn,String deleteString,int temp_Id) throws Exception;

    public abstract int removeTemplateDefine(int temp_Id);

    /**
     * Non-blank text is wrapped in a CDATA section so markup characters survive in the XML; blank
     * or whitespace-only text is returned unchanged. str must not be null, which is why callers
     * pass it through StringTools.ifNull.
     */
    private String formatXMLString(String str)
    {
        String theFormatString = str;
        if(!str.trim().equals(""))
            theFormatString = "<![CDATA["+str+"]]>";
        return theFormatString;
    }

    /**
     * Returns the type-based checks for one field in element 0 and its blur-time script in element
     * 1; a field with no display name or validation control name yields two empty strings.
     */
    private String[] getTheValidString(A_TemplateParser parser,TemplateField filed,StringBuffer submitScript,boolean isCodeItem)
    {
        String ctrlType = filed.getFormCtrlType();
        String theCnName = filed.getDisChinaName();
        String theCtrlName = filed.getValidCtrlName();
        String formName = "document.frm_Edit_"+filed.getTemp_Id();
        String verify = filed.getPrintCell();
        String theType = filed.getFieldType();
        // getFieldType must not return null here; makeTempFields stores an empty string for a null
        // FieldType.
        String strTheValueType = filed.getFieldType().toLowerCase();
        StringBuffer validString = new StringBuffer();
        String codeItemObject = "";
        int pos = 0;
        int pos2 = 0;
        int percent = 0;
        String theLength = "";
        if(theCnName != null && theCtrlName != null)
        {
            if(isCodeItem && !ctrlType.equals("hidden"))
                codeItemObject = formName+"."+filed.getFormCtrlName()+"_code";
            else
                codeItemObject = formName+"."+theCtrlName;
            //获得字段数据类型长度
            if(strTheValueType.trim().indexOf("char") >= 0 || strTheValueType.trim().indexOf("int") != -1 || strTheValueType.trim().indexOf("float") != -1)
            {
                // The length comes from the declared size minus the decimal places: "varchar(20)"
                // gives 20, "float(10,2)" gives 10 - 2 = 8, and a char, int or float type without
                // a size gives "50".
                pos = theType.indexOf("(");
                if(strTheValueType.trim().indexOf(",") != -1)
                {
                    pos2 = theType.indexOf(",");
                    percent = Integer.parseInt(theType.substring(pos2+1,theType.indexOf(")")));
                } 
                else{
                    pos2 = theType.indexOf(")");
                }
                // Requires at least one character between the parenthesis and the comma or closing
                // parenthesis, so "char()" also falls back to 50.
                if(pos >= 0 && pos2 > 0 && pos2 > pos+1)
                {
                    pos ++;
                    theLength = (Integer.parseInt(theType.substring(pos,pos2))-percent)+"";
                }
                else
                    theLength = "50";
            }
   //判断验证的类型
            if(strTheValueType.trim().indexOf("char") >= 0 && !filed.getFormCtrlType().equals("file")){
                // Large text types, as judged by the subclass's isClob, and a length of 9999 get
                // no length limit.
                if(!isClob(strTheValueType) && !theLength.equals("9999") )
                    validString.append("    if(!limitStringLenth(\""+theCnName+"\","+codeItemObject+",").append(formName).append(".").
                            append(theCtrlName).append(",").append(theLength).append(")) return false;\r\n");
            }
            else if (strTheValueType.trim().indexOf("float") >= 0){
                // The number check gets 1 for float and 0 for int as its third argument, followed
                // by the derived length, e.g. isNumber("Price",...,1,8) for float(10,2).
                validString.append("    if(!isNumber(\""+theCnName+"\","+codeItemObject+",").append(formName).append(".").
                        append(theCtrlName).append(",1,").append(theLength).append(")) return false;\r\n");
            }
            else if (strTheValueType.trim().indexOf("int") >= 0 && strTheValueType.indexOf(",") == -1){
                validString.append("    if(!isNumber(\""+theCnName+"\","+codeItemObject+",").append(formName).append(".").
                        append(theCtrlName).append(",0,").append(theLength).append(")) return false;\r\n");
            }
            else if (strTheValueType.trim().indexOf("date") >= 0){
                validString.append("    if(!isDateFormat(\""+theCnName+"\","+codeItemObject+",").append(formName).append(".").
                        append(theCtrlName).append(")) return false;\r\n");
            }

            String btScript = "";
            // PrintCell holds the field's verification rules; any rule text adds checks to
            // validString and may produce blur-time script.
            if(verify != null && !verify.equals(""))
                btScript = createVerifyScripts(parser,validString,submitScript,filed);

            return new String[]{validString.toString(),btScript};
        }
        else
            return new String[]{"",""};
    }

    /**
     * Splits the rule text on semicolons; the exact token "$10(o)" produces a uniqueness check on
     * blur, and every other token goes to createVerifyScript0, which appends submit-time checks to
     * script.
     */
    private String createVerifyScripts(A_TemplateParser parser,StringBuffer script,StringBuffer submitScript,TemplateField filed)
    {
       String verify = filed.getPrintCell();
       String[] _verify = verify.split(";");
       String formFieldCtrlName = "document.frm_Edit_"+filed.getTemp_Id()+"."+filed.getValidCtrlName();
       StringBuffer btScript = new StringBuffer();//保存失去焦点时执行的脚本
        for(int i=0;i < _verify.length;i++)
        {
            if(_verify[i].equals("$10(o)"))
            {
                // The field's starting value is stored in a global __<control name> variable, and
                // the same capture is added to submitScript so it can be refreshed later.
                btScript.append("var __").append(filed.getFormCtrlName()).append(" = null;\r\n");
                btScript.append("if(").append(formFieldCtrlName).append(" != null) __");
                btScript.append(filed.getFormCtrlName()).append(" = ").append(formFieldCtrlName).append(".value;\r\n");
                submitScript.append("\r\n    if(").append(formFieldCtrlName).append(" != null) __");
                submitScript.append(filed.getFormCtrlName()).append(" = ").append(formFieldCtrlName).append(".value;\r\n");
                btScript.append("function ").append(filed.getFormCtrlName()).append("_onblur()\r\n{\r\n");
                btScript.append("    var __o = __getEvent();\r\n");
                // The server check runs only when the value is non-empty and differs from the
                // captured one, so re-entering the starting value is not reported.
                btScript.append("    if(__").append(filed.getFormCtrlName()).append(" != null && __o.value != __").append(filed.getFormCtrlName()).
                        append(" && __o.value != \"\")\r\n    {\r\n");
                btScript.append("        uniquecheck(__o, ").append(filed.getTemp_Id()).append(", ").append(filed.getId()).append(", \"").
                        append(filed.getDisChinaName()).append("\"").append(");");
                btScript.append("\r\n    }\r\n}\r\n");
                // Uses attachEvent where the browser has it and addEventListener otherwise, and
                // only when the control exists on the page.
                btScript.append("if(").append(formFieldCtrlName).append(" != null) if(document.attachEvent){").append(formFieldCtrlName).
                        append(".attachEvent(\"onblur\",").append(filed.getFormCtrlName()).append("_onblur);}else{").append(formFieldCtrlName).
                        append(".addEventListener(\"blur\", ").append(filed.getFormCtrlName()).append("_onblur, false);}\r\n");
            }
            else
                createVerifyScript0(parser,script,filed.getDisChinaName(),formFieldCtrlName,filed.getFormCtrlType(),_verify[i]);
        }

        return btScript.toString();
    }

    /**
     * A rule token looks like a one-character prefix, a numeric rule id and a parenthesised
     * parameter list, e.g. "$7(v/$3/n)"; tokens without "(" after at least one id character are
     * ignored.
     */
    private void createVerifyScript0(A_TemplateParser parser,StringBuffer script,String name,String ctrlName,String ctrlType,String verify)
    {
        int pos = verify.indexOf("(");
        int id = -1;
        if(pos < 2)
            return;
        // A non-numeric id leaves id at -1, which is looked up as is; when the cache returns no
        // rule, nothing is generated.
        if(StringTools.isInteger(verify.substring(1,pos)))
            id = Integer.parseInt(verify.substring(1,pos));
        FieldVerify fv = ObjectCache.getInstance().getFieldVerify(id);
        if(fv == null)
            return;
        // Mobile templates report errors with showAlert instead of alert.
        String jsAlert = parser.isMobileTemplate()?"showAlert":"alert";

        if(fv.getRuleType() == 1)//函数验证规则
        {
            String[] para = null;
            String fn = null;
            fn = fv.getFunctionName();
            // Assumes the token ends with ")"; the text between the parentheses is split on "/"
            // and trailing empty parameters are dropped by split.
            para = verify.substring(pos+1,verify.length()-1).split("/");
            for(int i = 0;i < para.length;i++)
            {
                if(StringTools.isBlankStr(para[i]))
                    para[i] = "null";
                else{
                    char c = para[i].charAt(0);
                    // Maps each parameter by its first character: "$" gives a quoted literal, "v"
                    // the control's value expression, "n" the quoted display name, "o" the control
                    // reference; any rest of the parameter is appended. Example "v/$3/n" for a
                    // text control becomes document.frm_Edit_12.age.value, "3", "Age".
                    switch(c)
                    {
                        case '\u0024':
                            para[i] = "\""+para[i].substring(1)+"\"";
                            break;
                        case 'v':
                            para[i] = getSelectValueJs(ctrlName,ctrlType)+para[i].substring(1);
                            break;
                        case 'n':
                            para[i] = "\""+name+"\""+para[i].substring(1);
                            break;
                        case 'o':
                            para[i] = ctrlName + para[i].substring(1);
                            break;

                    }
                }
            }

            // The generated check calls the rule's function, shows the name plus the rule's
            // message, focuses the control when it can take focus and stops the submit by
            // returning false.
            script.append("    if(!").append(fn).append("(").append(StringTools.concate(para,", ")).append("))\r\n");
            script.append("    {\r\n        ");
            if(!StringTools.isBlankStr(fv.getErrorAlertMsg()))
            {
                script.append(jsAlert).append("(\"").append(name).append(fv.getErrorAlertMsg()).append("\"); ");
            }
            if(!ctrlType.equals("") && !ctrlType.equals("file") && !ctrlType.equals("hidden"))
                script.append("try{").append(ctrlName).append(".focus();}catch(e){;}");
             script.append(" return false;\r\n    }\r\n");

             // Non-system rules are recorded in userVerify, and so is the system rule whose
             // getId() is 2; other system rules are not recorded.
             if(!fv.isSystemRule())
                userVerify.add(new Integer(id));
             else
                if(fv.getId() == 2)
                    userVerify.add(new Integer(id));
        }
        else if(fv.getRuleType() == 2 && !StringTools.isBlankStr(fv.getExpression()))//正则表达式验证规则
        {
            // A regular-expression rule is checked only when the value is non-empty, so an empty
            // field passes unless it is also required.
            script.append("    if(").append(getSelectValueJs(ctrlName,ctrlType)).append(" != \"\" && !/").append(fv.getExpression()).append("/.test(").append(
                    getSelectValueJs(ctrlName,ctrlType)).append("))\r\n");
            script.append("    {\r\n        ");
            if(!StringTools.isBlankStr(fv.getErrorAlertMsg()))
                script.append(jsAlert).append("(\"").append(name).append(fv.getErrorAlertMsg()).append("\"); ");
            else
                script.append(jsAlert).append("(\"").append(name).append("格式输入错误\"); ");
            if(!ctrlType.equals("") && !ctrlType.equals("hidden") && !ctrlType.equals("file"))
                script.append("try{").append(ctrlName).append(".focus();}catch(e){;}");
            script.append(" return false;\r\n    }\r\n");
        }
    }

    /**
     * Selects and radio or checkbox groups are read through page helper functions, other controls
     * through .value.
     */
    private String getSelectValueJs(String ctrlName,String ctrlType)
    {
        if(ctrlType.equals("select"))
            return  "getSelectValue("+ctrlName+")";
        else if(ctrlType.equals("radio") || ctrlType.equals("checkbox"))
            return "getRadioCheckedValue("+ctrlName+")";
        else
            return ctrlName+".value";
    }

    /**
     * 设置列表模板所使用的列表
     * @param temp_Id
     * @param listId 列表ID
     * @return 0 操作成功， -1 操作失败
     */
    public int setListSubItem(int temp_Id,int listId){
        Statement smt = null;
        ResultSet rs = null;
        int stateCode = 0;
        
        try{
        	// Updates the template's list mapping when one exists and inserts it otherwise; either
        	// way the template's Status is set to 0 in the same batch.
        	String sql = "select ListId ,Temp_Id from ListTemplate_sys where Temp_Id="+temp_Id;
        	String optSql = null;
        	smt = conn.createStatement();        	
            rs = smt.executeQuery(sql);
            
            if(rs.next())
            	optSql = "update ListTemplate_sys set ListId="+listId+" where Temp_Id="+temp_Id;
            else
            	optSql="insert into ListTemplate_sys (ListId ,Temp_Id) values("+listId+" ,"+temp_Id+")";
            
            // The query result is closed before the same statement is reused for the batch.
            rs.close();
            sql = "update TemplateDefine_sys set Status=0 where Temp_Id="+temp_Id;
            
            smt.addBatch(optSql);
            smt.addBatch(sql);
            
        	smt.executeBatch();        
            
        }catch(Exception ex){
        	ex.printStackTrace();
        	stateCode = -1;
        }finally{
        	ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return stateCode;
    }
    
    /**
     * 对模板字段排序
     * @param orderStr 字段序号串
     * @param temp_Id 模板Id
     * @return 0 操作成功， -1 操作失败
     */
    public int sortTemplateField(String[] orderStr, int temp_Id)
    {
        Statement stmt = null;
        int stateCode = 0;
        try {
            stmt = conn.createStatement();
            // Position in the array becomes DisplayOrder starting at 1, e.g. {"8", " 3"} sets id 8
            // to 1 and id 3 to 2; a non-numeric entry throws before executeBatch, so no update is
            // sent and -1 is returned.
            for(int i = 0; i < orderStr.length; i++)
            {
                String sql = "update TemplateFieldDefine_sys set DisplayOrder="+(i+1)+" where temp_Id="+temp_Id+" and id="+Integer.parseInt(orderStr[i].trim());
                stmt.addBatch(sql);
            }
            stmt.executeBatch();
        } catch (Exception e) {
            stateCode = -1;
            e.printStackTrace();
        } finally{
            ConnectionManager.close(stmt);
        }
        return stateCode;
    }

  /**
   * Callers expect null or an array whose element 0 is a String[] of join conditions and element 1
   * a Boolean outer-join flag.
   */
  protected abstract Object[] getFieldJoin(String relation);
  
  /**
   * 获取字段关系
   * @param temp_Id
   * @param fieldName
   */
  public String getSqlJoinHtml(int temp_Id,String fieldName){
    Statement stmt = null;
    ResultSet rs = null;
    String relation = null;
    String[] arrTemp = null;
    StringBuffer list = new StringBuffer();
    boolean isOuterJoin = false;
    int tempPos = 0;
    Object[] obj = null;
    try{
      stmt = conn.createStatement();
      rs = stmt.executeQuery("select "+fieldName+" from TemplateDefine_sys where Temp_Id="+temp_Id);
      if(rs.next()){
        // Reads the stored rule text from the column named by fieldName, using the subclass's
        // column decoding.
        relation = getDataRuleFromResultSet(rs,fieldName);
      }
      
      obj = getFieldJoin(relation);
      if(obj!= null)
          arrTemp = (String[])obj[0];
    }catch(Exception ex){
      ex.printStackTrace();
    }finally{
      ConnectionManager.close(stmt);
    }
    
    if(arrTemp != null){
      if(obj != null){
          isOuterJoin = ((Boolean)obj[1]).booleanValue();
      }
      for(int i=0;i< arrTemp.length;i++){
        // Join markers are stripped before splitting on "=", so both sides can be matched against
        // alias.field names.
        arrTemp[i] = doFilter(arrTemp[i]);
        if((tempPos = arrTemp[i].indexOf("=")) != -1){
          // Both sides of every condition are collected as CRLF-separated entries so that one
          // union query can resolve all their business names.
          if(list.length() > 0)
            list.append("\r\n");
      list.append(arrTemp[i].substring(0,tempPos).trim());
      list.append("\r\n");
      list.append(arrTemp[i].substring(tempPos+1).trim());
        }
      }
      
      // An outer join is shown by a leading "*"; if no condition contains "=", getRefelectCnName
      // gets no alias.field entries and getSelectHtml returns an empty string.
      return (isOuterJoin?"*":"")+getSelectHtml(arrTemp,getRefelectCnName(list.toString().split("\r\n")));
    }
    return "";
  }
  
  /**
   * 获取数据提取规则
   * @param temp_Id
   */
  public String getDataRetrRuleHtml(int temp_Id){
    return getTableRelation(temp_Id,"DataRetrRule");
  }
  
  /**
   * 获取新增数据提取规则
   * @param temp_Id
   */
  public String getAddDataRetrRuleHtml(int temp_Id){
    return getTableRelation(temp_Id,"AddDataRetrRule");
  }
  /**
   * 获取数据提取规则
   * @param sql
   */
  public String getDataRetrRuleHtml(String sql){
    String[] arrTemp = null;
    int tempPos = 0;
    StringBuffer list = new StringBuffer();
    boolean isOuterJoin = false;
    Object[] obj = null;
    obj = getFieldJoin(sql);
    if(obj!= null)
        arrTemp = (String[])obj[0];
    if(arrTemp != null){
      if(obj != null){
          isOuterJoin = ((Boolean)obj[1]).booleanValue();
      }
      for(int i=0;i< arrTemp.length;i++){
        arrTemp[i] = doFilter(arrTemp[i]);
        if((tempPos = arrTemp[i].indexOf("=")) != -1){
          if(list.length() > 0)
            list.append("\r\n");
      list.append(arrTemp[i].substring(0,tempPos).trim());
      list.append("\r\n");
      list.append(arrTemp[i].substring(tempPos+1).trim());
        }
      }
      return (isOuterJoin?"*":"")+getSelectHtml(arrTemp,getRefelectCnName(list.toString().split("\r\n")));
    }
    return "";
  }
  /**
   * 获取数据表的关系
   */
  private String getTableRelation(int temp_Id,String fieldName){
    Statement stmt = null;
    ResultSet rs = null;
    String relation = null;
    String[] arrTemp = null;
    StringBuffer list = new StringBuffer();
    int tempPos = 0;
    try{
      stmt = conn.createStatement();
      rs = stmt.executeQuery("select "+fieldName+" from TemplateDefine_sys where Temp_Id="+temp_Id);
      if(rs.next()){
        relation = getDataRuleFromResultSet(rs,fieldName);
      }
      // Keeps only the text after " where " and splits it on AND in any letter case, e.g. "...
      // where a.Id=b.PId AND b.K='1'" gives ["a.Id=b.PId", "b.K='1'"]; rule text without " where "
      // yields an empty string.
      if(relation != null && relation.indexOf(" where ") != -1){
        relation = relation.substring(relation.indexOf(" where ")+" where ".length());
        relation = relation.replaceAll("\\s(a|A)(N|n)(D|d)\\s"," And ");
        arrTemp = relation.split(" And ");
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }finally{
      ConnectionManager.close(stmt);
    }
    
    if(arrTemp != null){
      for(int i=0;i< arrTemp.length;i++){
        arrTemp[i] = doFilter(arrTemp[i]);
        if((tempPos = arrTemp[i].indexOf("=")) != -1){
          if(list.length() > 0)
            list.append("\r\n");
      list.append(arrTemp[i].substring(0,tempPos).trim());
      list.append("\r\n");
      list.append(arrTemp[i].substring(tempPos+1).trim());
        }
      }
      
      // Unlike the join variants, no outer-join "*" prefix is added here.
      return getSelectHtml(arrTemp,getRefelectCnName(list.toString().split("\r\n")));
    }
    return "";
  }

  /**
   * 从字段名称组获取选项的HTML
   * @return 选项的HTML
   */
  private String getSelectHtml(String[] fields,HashMap map){
    StringBuffer content = new StringBuffer();
    String tempCnName1 = null;
    String tempCnName2 = null;
    String key1 = null;
    String key2 = null;
    int tempPos = 0;
    if(fields.length == 0 || map.isEmpty())
      return "";
    for(int i =0;i< fields.length;i++){
      if((tempPos = fields[i].indexOf("=")) != -1){
        key1 = fields[i].substring(0,tempPos).trim();
        key2 = fields[i].substring(tempPos+1).trim();;
        tempCnName1 = (String)map.get(key1);
        // A right side with a dot that is not a form. or session. reference is another column and
        // is looked up in the map.
        if(key2.indexOf(".") != -1 && !key2.toLowerCase().startsWith("form.") && !key2.toLowerCase().startsWith("session.") )
          tempCnName2 = (String)map.get(key2);
        else{
          // Otherwise the right side is shown literally without quotes, e.g. "'1'" shows as 1, and
          // a form. reference first loses its last two characters.
          if(key2.toLowerCase().startsWith("form.") && !key2.toLowerCase().startsWith("session."))
            key2 = key2.substring(0,key2.length()-2);
          tempCnName2 = key2.replaceAll("'","");
        }
        if(tempCnName1 != null && tempCnName2 != null){
          if(content.length() > 0)
            content.append("\r\n");
          
          content.append("<option value=\""+fields[i]+"\">"+tempCnName1+"="+tempCnName2+"</option>");
        }
      }
    }
    
    return content.toString();
  }
  
  /**
   * Builds one UNION of parameterised lookups, one for each alias.field entry not starting with
   * "tb1.", and maps "Alias.FieldName" to "BusinessName.CnFieldName"; entries without a dot are
   * skipped and failures leave the map empty.
   */
  private  HashMap getRefelectCnName(String[] fieldList){
    PreparedStatement stmt = null;
    ResultSet rs = null;
    StringBuffer sqlBuf = new StringBuffer();
    ArrayList params = new ArrayList();
    HashMap map = new HashMap();
    int pos = -1;
    try{
      for(int i = 0;i < fieldList.length;i++){
        pos = fieldList[i].indexOf(".");
        if(pos != -1 && !fieldList[i].startsWith("tb1.")){
          if(sqlBuf.length() > 0)
            sqlBuf.append(" union ");

          sqlBuf.append(  "SELECT a.BusinessName, b.CnFieldName, a.Alias, b.FieldName FROM usertabledefine_sys a, usertablefield_sys b " +
                "WHERE a.Alias=? and b.FieldName=? and  a.id=b.tableId AND a.id>0 AND b.id>0");
          // The alias is the text before the first dot and the field name everything after it,
          // bound in the same order as the placeholders.
          params.add(fieldList[i].substring(0,fieldList[i].indexOf(".")));
          params.add(fieldList[i].substring(fieldList[i].indexOf(".")+1));
        }
      }

      stmt = conn.prepareStatement(sqlBuf.toString());
      for(int i = 0;i < params.size();i++)
        stmt.setString(i+1,(String)params.get(i));
      rs = stmt.executeQuery();
      while(rs.next()){
        String key = rs.getString("Alias")+"."+rs.getString("FieldName");
        map.put(key,rs.getString("BusinessName")+"."+rs.getString("CnFieldName"));
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }finally{
      ConnectionManager.close(stmt);
    }
  
    return map;
  }

  /**
   * 去除关系标识
   * @param str
   */
  private String doFilter(String str){
      // Removes the "(+)" and "*" join markers, e.g. "a.Id(+)=b.Id" becomes "a.Id=b.Id".
      str = str.replaceAll("\\(\\+\\)","");
      str = str.replaceAll("\\*","");
      return str;
  }

  /**
   * Used by getTheValidString to exempt large character types from the length check.
   */
  protected abstract boolean isClob(String type);

  protected abstract String getDataRuleFromResultSet(ResultSet rs ,String fieldName)throws Exception;
  
  public abstract void compileHtmlUnit(int id) throws Exception;

  /**
   * 更新模块编译状态
   * @param id
   * @param state
   */
  public void updateHtmlUnitState(int id,int state) throws Exception{
      // Sets State on the HtmlUnit_sys row with this id; exceptions from the statement propagate
      // to the caller.
      String sqlUpdate = "Update HtmlUnit_sys set State=? where Id="+id;
      PreparedStatement smt = null;
      
          smt = conn.prepareStatement(sqlUpdate);
          smt.setInt(1,state);
          smt.execute();
          
          ConnectionManager.close(smt);
  }

  /**
   * Must select every column makeTempFields reads, including Temp_Id, UseMethod, PrintCell and
   * IsCodeItem.
   */
  protected abstract String getMakeTempFields(int temp_Id);
  
  /**
   * Returns the template's fields in the order the subclass's query gives them, or null when there
   * are none or the query fails.
   */
  public TemplateField[] makeTempFields(int temp_Id)
  {
      TemplateField[] fields = null;
      TemplateField aField = null;
      String sql = null;
      Vector vt = new Vector();
      Statement smt = null;
      ResultSet rs = null;
      try
      {
          smt = conn.createStatement();
          sql = getMakeTempFields(temp_Id);
          rs = smt.executeQuery(sql);
          while(rs.next())
          {
              aField = new TemplateField();
              aField.setTemp_Id(rs.getInt("Temp_Id"));
              aField.setId(rs.getInt("Id"));
              aField.setField_Id(rs.getInt("Field_Id"));
              aField.setFieldAlias(rs.getString("FieldAlias"));
              // Only the first character of UseMethod is kept; an empty or null value throws and
              // the method returns null.
              aField.setUseMethod(rs.getString("UseMethod").charAt(0));
              aField.setDisChinaName(rs.getString("DisChinaName"));
              aField.setFormCtrlType(rs.getString("FormCtrltype"));
              aField.setFormCtrlName(rs.getString("FormCtrlName"));
              aField.setDisplayStyle(rs.getString("DisplayStyle"));
              aField.setAssisAlias(rs.getString("AssisAlias"));
              aField.setIsMustInput(rs.getInt("IsMustInput"));
              aField.setIsParameter(rs.getInt("IsParameter"));
              aField.setExample(rs.getString("Example"));
              aField.setRoleId(rs.getString("RoleId"));
              // A null FieldType becomes an empty string because getTheValidString lowercases the
              // type.
              aField.setFieldType(StringTools.ifNull(rs.getString("FieldType")));
              aField.setAddField_Id(rs.getInt("Add_Field_Id"));
              aField.setAddFieldAlias(rs.getString("Add_FieldAlias"));
              aField.setPrintCell(rs.getString("PrintCell"));
              aField.setIsCodeItem(rs.getInt("IsCodeItem"));
              vt.add(aField);
          }
          if(vt.size() > 0)
          {
              fields = new TemplateField[vt.size()];
              fields = (TemplateField[])vt.toArray(fields);
          }
      }
      catch(Exception ex)
      {
          ex.printStackTrace();
      }
      finally{
          ConnectionManager.close(rs);
          ConnectionManager.close(smt);
      }
      return fields;
  }
  
  /**
   * 根据列表ID获取列表中的系统字段项
   * @param listId
   */
  public static String getSystemListField(String listId){
      Connection conn = null;
      Statement smt = null;
      ResultSet rs = null;
      StringBuffer sb = new StringBuffer();
      String sql = null;
      try{
          // A non-numeric listId throws in parseInt and the method returns an empty string.
          sql = "select a.ListFieldId,a.ListItemName from ListitemDefine_sys a, usertablefield_sys b where a.Field_Id=b.Id and a.List_Id="+Integer.parseInt(listId.trim())+" and b.IsSystemField=1";
          conn = ConnectionManager.getInstance().getConnection();
          smt = conn.createStatement();
          rs = smt.executeQuery(sql);
          while(rs.next()){
              if(sb.length() > 0)
                  sb.append("\r\n");
              sb.append(rs.getInt("ListFieldId")).append(",");
              sb.append(rs.getString("ListItemName"));
          }
      }catch(Exception ex){
          ex.printStackTrace();
      }finally{
          ConnectionManager.close(smt);
          ConnectionManager.close(conn);
      }
      return sb.toString();
  }
  
  /**
   * 根据列表ID获取列表中的全部列表项
   * @param listId
   */
  public static String getAllListField(String listId){
      Connection conn = null;
      Statement smt = null;
      ResultSet rs = null;
      StringBuffer sb = new StringBuffer();
      String sql = null;
      try{
          sql = "select a.ListFieldId,a.ListItemName from ListitemDefine_sys a where a.List_Id="+Integer.parseInt(listId.trim());
          conn = ConnectionManager.getInstance().getConnection();
          smt = conn.createStatement();
          rs = smt.executeQuery(sql);
          while(rs.next()){
              if(sb.length() > 0)
                  sb.append("\r\n");
              sb.append(rs.getInt("ListFieldId")).append(",");
              sb.append(rs.getString("ListItemName"));
          }
      }catch(Exception ex){
          ex.printStackTrace();
      }finally{
          ConnectionManager.close(smt);
          ConnectionManager.close(conn);
      }
      return sb.toString();
  }
  
  /**
   * 获取列表模板动作中可用的列表项
   * @param temp_Id 
   * @return 列表项序号, 列表项名称  按显示顺序排列
   */
  public static String getLinkedField(String temp_Id){
      Connection conn = null;
      Statement smt = null;
      ResultSet rs = null;
      StringBuffer sb = new StringBuffer();
      String sql = null;
      try{
          sql = "select a.ListItemName from ListitemDefine_sys a, ListTemplate_sys b where a.List_Id=b.ListId and b.Temp_Id="+Integer.parseInt(temp_Id.trim())+" order by a.DisplayOrder";
          conn = ConnectionManager.getInstance().getConnection();
          smt = conn.createStatement();
          rs = smt.executeQuery(sql);
          int i=0;
          while(rs.next()){
              if(sb.length() > 0)
                  sb.append("\r\n");
              sb.append(i++).append(",");
              sb.append(rs.getString("ListItemName"));
          }
      }catch(Exception ex){
          ex.printStackTrace();
      }finally{
          ConnectionManager.close(smt);
          ConnectionManager.close(conn);
      }
      return sb.toString();
  }
  
  
  /**
   * 把自定义赋值对象的设置情况转换为xml(非固定父子部件用)
   * @param codeAlias 别名集合
   * @param variables 用于存储临时变量
   * @return 返回自定义赋值对象的xml字符串
   */
  public String makeAssisInputXml(ArrayList codeAlias,HashMap variables){
      StringBuffer sqlForUnion = new StringBuffer();      
      ArrayList params = new ArrayList();
      PreparedStatement smt = null;
      ResultSet rs = null;
      StringBuffer htmlBuf = new StringBuffer();
      StringBuffer unique = new StringBuffer();
      try{
          for(int i = 0;i < codeAlias.size();i++){
              String alias = (String)codeAlias.get(i);
              // Every alias is checked by the engine's keyword check before use; an exception
              // there aborts the whole build and the method returns what has been emitted so far.
              net.gartania.engine.common.Tools.checkKeyword(alias);
              String mainAlias = null;
              int pos = alias.indexOf(".");
              if(pos != -1){
                  mainAlias = alias.substring(0, pos);
                  if(unique.indexOf(alias) == -1){
                      String tableName = ObjectCache.getInstance().getCodeMainTable(mainAlias);
                      if(tableName != null){               
                          if(sqlForUnion.length() > 0)
                              sqlForUnion.append(" union ");
                          sqlForUnion.append("Select Alias,MainAlias,XmlUrl From ").append(tableName).append(" where MainAlias=? and Alias=?") ;
                          params.add(mainAlias);
                          params.add(alias.substring(pos + 1));
                          unique.append(mainAlias).append(",");                        
                      }
                  }
              }                            
          }
          if(sqlForUnion.length() > 0)
          {
              smt = conn.prepareStatement(sqlForUnion.toString());
              for(int i = 0;i < params.size();i++)
                  smt.setString(i+1,(String)params.get(i));
              rs = smt.executeQuery();
              while(rs.next())
              {
                  String alias = rs.getString("Alias");
                  String mainAlias = rs.getString("MainAlias");
                  String strXmlUrl = rs.getString("XmlUrl");     
                  if(strXmlUrl != null && !strXmlUrl.trim().equals(""))
                  {       
                      // The last path segment of the URL is the key in variables, e.g.
                      // "/x/dept.xml" gives "dept.xml", so a URL already present in the shared map
                      // is not emitted again across calls.
                      int pos = strXmlUrl.lastIndexOf("/");
                      String _codeAlias = null;
                      if(pos != -1)
                          _codeAlias = strXmlUrl.substring(pos+1);
                      else
                          _codeAlias = strXmlUrl;
                      if(!variables.containsKey(_codeAlias))
                      {
                          variables.put(_codeAlias,strXmlUrl);
                          htmlBuf.append("<xml id=\"Assias_").append(mainAlias).append('_').append(alias).append("\"")                            
                              .append(" src=\"").append(strXmlUrl).append("\"></xml>\r\n");
                      }
                  }                  
              }
          }
      
      }catch(Exception ex){
          ex.printStackTrace();
      }
      finally{
          ConnectionManager.close(rs);
          ConnectionManager.close(smt);
      }
      return htmlBuf.toString();
  }

    /**
     * Maps each list item's FieldAlias to its FieldType and IsMayNull as a string; returns null on
     * any failure, including a duplicate alias, so callers get null rather than an exception.
     */
    public HashMap makeUnfixValidInputScript(int list_Id) throws Exception {
        Statement smt = null;
        ResultSet rs = null;
        HashMap vs  = new HashMap();
        try{
             smt = conn.createStatement();
            String sql = "Select a.FieldAlias,b.FieldType,b.IsMayNull from ListitemDefine_sys a,UsertableField_sys b where a.Field_Id=b.Id and a.List_Id="+list_Id;
            rs = smt.executeQuery(sql);
            while(rs.next()){
                String fieldAlias = rs.getString("FieldAlias");
                String fieldType = rs.getString("FieldType");
                // Rows with a blank alias or type are skipped and so never count as duplicates.
                if(!StringTools.isBlankStr(fieldAlias) && !StringTools.isBlankStr(fieldType)){
                    if(vs.containsKey(fieldAlias))
                    {
                        throw new Exception("不定长部件引用的查询列表中包含重复字段");
                    }
                    vs.put(fieldAlias,new String[]{fieldType,String.valueOf(rs.getInt("IsMayNull"))});
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
            return null;
        }finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return vs;
    }

    /**
   * 删除模板动作定义
   *
   * @param temp_Id int
   */
  public void deleteTemplateAction(int temp_Id)throws Exception{
      
      // Deletes only the action with Id 0, the row addTemplateEnterAction inserts, so deleting
      // first and then adding replaces the entry action.
      String sql = "Delete From TemplateActionDefine_sys where Temp_Id="+temp_Id+" and Id=0";
      Statement smt = null;
      
          smt = conn.createStatement();
          smt.execute(sql);
          ConnectionManager.close(smt);
  }

  /**
   * 设置进入动作项
   * @param tempId 模板Id
   * @param enterClass 进入动作项所属类
   * @throws Exception
   */
  public void addTemplateEnterAction(int tempId,String enterClass)throws Exception{
      // The entry action is stored with Id 0 and Action_Type -1 for the given template, with
      // enterClass as its class.
      String sql = "Insert into TemplateActionDefine_sys(Temp_Id,Id,Action_Type,Class) values(?,?,?,?)";
      PreparedStatement ps = null;
      
          try{
          ps = conn.prepareStatement(sql);
          ps.setInt(1,tempId);
          ps.setInt(2,0);
          ps.setInt(3,-1);
          ps.setString(4,enterClass);
          ps.execute();
          }finally{
          ConnectionManager.close(ps);
          }
  }
}
