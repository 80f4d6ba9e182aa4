/*
 * Renders an FCKeditor rich-text editor for one stored column (saveField) and saves the posted
 * HTML back to the database. doInitAttribute reads the tag attributes into fields that every later
 * call depends on, so it must run first. doView either returns the editor or, when the user may
 * only read, the stored value wrapped in a table. Both paths find the row by its system fields,
 * taken from the query string, the relation expression, the template's data retrieval rule or the
 * template context. doPost writes the field through UserDataManager and shares system field values
 * with other components through the request attribute "page_data". The compile methods emit the
 * page's JavaScript, and the element name "txt_"+name ties the editor, the posted parameter and
 * the scripts together.
 */
package net.gartania.engine.control;

import com.fredck.FCKeditor.FCKeditor;

import java.math.BigDecimal;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.FieldDataTypeValue;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.common.I_Compile;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.common.Tools;
import net.gartania.engine.manager.TemplateManager;
import net.gartania.engine.manager.UserDataManager;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.common.upload.UpRequest;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * <p>页面组件***网络编辑控件</p>
 * <p>提供网络编辑控件的存取功能,可以存取系统字段</p>
 */

public class WebEditComponent
    extends BaseComponent implements I_Compile
{
	/**
	 * Style sheet path, emitted as the JavaScript variable css_txt_<name> by getCompileTopHtml; it
	 * is prefixed with the context path when it starts with "/".
	 */
	private String editCssStyle = null;
    private String previewPage = null;
    /**
     * Stays -1 unless blankNum is given; it is only emitted when above zero, as that many "&nbsp;"
     * in padding_txt_<name>.
     */
    private int paraghBlankNum = -1;//段前空格数
    /**
     * Width and height go to FCKeditor unchanged as strings; both default to 300.
     */
    private String width = "300";
    private String height = "300";
    /**
     * Read in doPost as alias.field: the part after the first dot is the field name, and the whole
     * string is the select list in getContent.
     */
    private String saveField = null;
    private String formField = null;
    /**
     * "0" shows the editor and emits the edit scripts; "1" makes doPost return without saving.
     */
    private String method = null;//存取方式
    /**
     * Semicolon-separated pairs "left=right", where the left side names this table's system field
     * and the right side the field that supplies its value.
     */
    private String relation = null;//构成表达式
    /**
     * Only "1" turns on the server-side and client-side non-empty checks.
     */
    private String valid = "0";
    private TemplateManager tm = TemplateManager.getInstance();
    private UserDataManager udm = UserDataManager.getInstance();
    /**
     * Filled by saveRelation and stays null when no relation is set; it maps the lower-cased right
     * side of each pair to its left side.
     */
    private HashMap mapRelation = null;
    /**
     * Set in doPost when an upload is present; getRequestValue then reads parameters from it
     * instead of the plain request.
     */
    private UpRequest upRequest = null;

    /**
     * 获取模板本对象引用的页面标签的属性
     * @throws Exception
     */
    protected void doInitAttribute(String attrs) throws Exception
    {
        editCssStyle = getAttribute("editCssStyle");
        previewPage = getAttribute("previewPage");
        String _blNum = getAttribute("blankNum");
        String _width = getAttribute("width");
        String _height = getAttribute("height");
        String _valid = null;

        _valid = getAttribute("valid");
        // The stored count is one more than the attribute, so blankNum=2 emits three "&nbsp;"; a
        // non-numeric value makes parseInt throw.
        if(!StringTools.isBlankStr(_blNum))paraghBlankNum = Integer.parseInt(_blNum) + 1;//加上一个FCKeditor自带的空格
        if(!StringTools.isBlankStr(_width)) width = _width;
        if(!StringTools.isBlankStr(_height)) height = _height;
        saveField = getAttribute("saveField");
        formField = getAttribute("formField");
        method = getAttribute("method");
        relation = getAttribute("relation");
        if(!StringTools.isBlankStr(_valid)) valid = _valid;
        // The relation map is only built when a relation is given, which keeps mapRelation null
        // otherwise.
        if(!StringTools.isBlankStr(relation))saveRelation();
    }

    /**
     * 根据模板当前引擎对象已经赋值的值在组件标签中新增加的字段,如果是混编模板则只对采取与存储字段相同的数据库表
     *
     */
    private boolean setSysFieldValue(HttpServletRequest request, TableObject table, Vector sysFields)
        throws Exception
    {
        // Same copy without mixed-edit handling, so the table's action type is left as it is.
        return setSysFieldValue(request, table, sysFields, false);
    }

    /**
     * 根据模板当前引擎对象已经赋值的值在组件标签中新增加的字段,如果是混编模板则只对采取与存储字段相同的数据库表
     *
     * @param isMixedEdit boolean 如果为true,对于是混编模板,在定义同一张表的情况下,保持引擎的ActionType
     */
    private boolean setSysFieldValue(HttpServletRequest request, TableObject table,
                                     Vector sysFields, boolean isMixedEdit) throws Exception
    {
        // Copies values from the shared fields into the table's system fields and reports whether
        // any shared field belongs to a table with the same alias; doPost uses that result to pick
        // its action.
        boolean isExistSameTable = false;
        TableField field = null;
        // With no shared fields nothing is copied and false is returned.
        if (sysFields.size() == 0)return isExistSameTable;
        int _actionType = -999;

        for (int i = 0; i < sysFields.size(); i++)
        {
            field = (TableField) sysFields.get(i);
            for (int j = 0; j < table.sysLength(); j++)
            {
                if(!StringTools.isBlankStr(relation))
                {
                    // With a relation, a system field takes a shared field's value when the text
                    // "tableAlias.sysField=fieldAlias.field" occurs in the relation, e.g.
                    // "t.id=u.tid" copies u.tid into t.id.
                    if(relation.indexOf(table.getAlias() + "." + table.getSysField(j).getFieldName() + "=" + (field.getTableObject().getAlias() +
                        "." + field.getFieldName())) != -1)
                        table.getSysField(j).setFieldValue(field.getFieldValue());
                }
                else
                {
                    // Without a relation, the values are matched by identical full alias names.
                    if (table.getSysField(j).getFullAliasName().equals(field.getFullAliasName()))
                    {
                        table.getSysField(j).setFieldValue(field.getFieldValue());
                    }
                }
            }
            // Only the first shared field of the same alias sets the flag, so the action parameter
            // is read at most once per call.
            if(!isExistSameTable && table.getAlias().equals(field.getTableObject().getAlias()))
            {
                isExistSameTable = true;
                if(isMixedEdit)
                {
                    // The action comes from the parameter "action_<tableName>_user"; if it is
                    // missing, parseInt throws.
                    _actionType = Integer.parseInt(getRequestValue(request,
                        ("action_" + table.getTableName() + "_user")), 10);
                    // ADD and UPDATE both become UPDATE and DELETE stays DELETE; any other value
                    // leaves the action type unchanged.
                    switch(_actionType)
                    {
                        case I_TemplateConstant.ACTION_TYPE_ADD:
                        case I_TemplateConstant.ACTION_TYPE_UPDATE:
                            table.setActionType(I_TemplateConstant.ACTION_TYPE_UPDATE);
                            break;
                        case I_TemplateConstant.ACTION_TYPE_DELETE:
                            table.setActionType(I_TemplateConstant.ACTION_TYPE_DELETE);
                            break;
                    }
                }
            }
        }
        // A false result is handled by the caller: doPost throws for mixed templates and saves or
        // deletes normally for edit templates.
        return isExistSameTable;//由外层处理没有同名表的情况
    }

    /**
     * 从模板的上下文中获取当前存储字段的系统字段的值,如果是Lob字段类型则值为该字段的盖饭类型,如果为其他类型则为原始值
     * ,本组件的创建为该组件所在页面的显示规则已经执行完成，所以其他存取组件对应的字段在其上下文中已经存在
     */
    private TableObject getSysValueFromContext() throws Exception
    {
        // The system field values must already be in the template context under each field's
        // getFullNameBy_ key; a missing one throws.
        TemplateContext _context = templatePara.getContext();
        TableObject[] tables = null;
        TableField field = null;
        FieldDataTypeValue value = null;

        if (_context == null)throw new Exception("不能获取模板环境上下文");
        tm.setConnection(conn);
        // Only the first table object built from saveField is used, here and in the other lookups.
        tables = tm.makeSimpleTableObject(saveField);
        for (int y = 0; y < tables[0].sysLength(); y++)
        {
            field = tables[0].getSysField(y);
            value = (FieldDataTypeValue) _context.get(field.getFullNameBy_());
            if (value == null)throw new Exception("未能获取系统字段值");
            // The context value is converted with String.valueOf so every system field holds text,
            // as getContent expects.
            field.setFieldValue(String.valueOf(value.getValue()));
        }
        return tables[0];
    }

    /**
     * 从模板的QueryString中获取当前存储字段的系统字段的值
     */
    private TableObject getSysValueFromQueryString(HttpServletRequest request)
        throws Exception
    {
        String queryString = templatePara.getQueryString();
        String[] attr = null;
        TableObject[] tables = null;
        TableField field = null;
        HashMap sysValues = null;
        boolean isSetValue = false;//标志从QueryString中是否成功获取了系统字段值
        String sql = null;
        int pos = -1;

        tm.setConnection(conn);
        tables = tm.makeSimpleTableObject(saveField);
        if (StringTools.isBlankStr(queryString))throw new Exception("错误的URL请求");
        if (tables[0].sysLength() == 0)throw new Exception("[" + tables[0].getBusinessName() +
            "+,别名" + tables[0].getAlias() + "]未定义系统字段");
        // The query string holds "@@"-separated "alias.field=value" entries; each entry is tried
        // against every system field.
        attr = queryString.split("@@");
        for (int x = 0; x < attr.length; x++)
        {
            if(!StringTools.isBlankStr(relation))
            {//如果定义了表达式
                // The OR keeps isSetValue true once any entry has matched.
                isSetValue = setRelationFieldValue(attr[x], tables[0]) || isSetValue;
            }
            else
            {
                for (int y = 0; y < tables[0].sysLength(); y++)
                {
                    field = tables[0].getSysField(y);
                    // The name match is case-insensitive and needs "=" right after the full alias
                    // name.
                    if (attr[x].toLowerCase().startsWith(field.getFullAliasName().toLowerCase() + "="))
                    {
                        if (field.getFieldType() == I_DbConstant.TYPE_CHAR)
                        {
                            // For CHAR fields the first and last characters of the value are
                            // dropped, so "t.name='abc'" gives abc.
                            field.setFieldValue(attr[x].substring(attr[x].indexOf("=") + 2,
                                                                  attr[x].length() -
                                                                  1));
                        }
                        else
                        {
                            field.setFieldValue(attr[x].substring(attr[x].indexOf("=") + 1));
                        }
                        if (!isSetValue)isSetValue = true;
                    }
                }
            }
        }

        // If no entry matched, the values come from the template's data retrieval rule instead.
        if (!isSetValue)
        { //如果URL中没有传值通过数据规则获取
            sql = templatePara.getDataRetrRule();
            if (!StringTools.isBlankStr(sql))
            {
                pos = sql.indexOf(" from "); //规则是以 select 开始,一定不只包含系统字段
                // Everything before " from " is replaced by the system field list, so "select x
                // from t where ..." becomes "select <fields> from t where ..."; the query string
                // is then passed to getSelValues with that SQL.
                sql = "select " + getSqlFieldsList(tables[0]) + sql.substring(pos); //没有设置条件不并错误
                udm.setConnection(conn);
                sysValues = udm.getSelValues(sql, queryString);
                for (int j = 0; j < tables[0].sysLength(); j++)
                {
                    field = tables[0].getSysField(j);
                    // The lower-cased getFullNameBy_ name is the column alias produced by
                    // getSqlFieldsList, so it is the key into the returned map.
                    if (sysValues.get(field.getFullNameBy_().toLowerCase()) != null)
                        field.setFieldValue((String)sysValues.get(field.getFullNameBy_().toLowerCase()));
                }
            }
        }
        return tables[0];
    }

    /**
     * 保存表达式到所两个对象
     */
    private void saveRelation()
    {
        // Pairs without "=" are skipped, and a later pair with the same right side replaces the
        // earlier one.
        String[] arrList = relation.split(";");
        int pos = 0;

        mapRelation = new HashMap();
        for(int i=0; i < arrList.length; i++)
        {
            pos = arrList[i].indexOf("=");
            if(pos != -1) mapRelation.put(arrList[i].substring(pos + 1).toLowerCase(), arrList[i].substring(0, pos));
        }
    }

    /**
     * 在constraint中设置对应的字段的值
     */
    private boolean setRelationFieldValue(String expression, TableObject table) throws Exception
    {
        // Sets the system field that the relation maps to the expression's left side, e.g.
        // relation "t.id=u.tid" with expression "u.tid=5" finds "t.id", strips the alias and sets
        // field id to 5.
        String fName = null;
        int pos = 0;
        pos = expression.indexOf("=");
        String _fullFieldName = expression.substring(0, pos);
        boolean isSetValue = false;
        TableField field = null;

        if(mapRelation != null)
        {
            fName = (String)mapRelation.get(_fullFieldName.toLowerCase());
            // Only the text after the first dot is kept, because getFieldByName is called with a
            // bare field name.
            if(fName != null) fName = fName.substring(fName.indexOf(".") + 1);
        }
        if(fName != null && (field = table.getFieldByName(fName)) != null)
        {
            if (field.getFieldType() == I_DbConstant.TYPE_CHAR)
            {
                // CHAR values drop their first and last characters, as in
                // getSysValueFromQueryString.
                field.setFieldValue(expression.substring(pos + 2,
                                                      expression.length() -
                                                      1));
            }
            else
            {
                field.setFieldValue(expression.substring(pos + 1));
            }
            isSetValue = true;
        }
        return isSetValue;
    }

    /**
     * 获取拼sql语句的字段列表
     */
    private String getSqlFieldsList(TableObject table)
    {
        // Builds the select list for the data retrieval rule: with a relation each pair becomes
        // "right as left", the first dot of the left side becoming "_", so "t.id=u.tid" gives
        // "u.tid as t_id".
        String[] arrList = null;
        StringBuffer sqlFields = new StringBuffer();
        int pos = 0;

        if(!StringTools.isBlankStr(relation))
        {
            arrList = relation.split(";");
            for(int i=0; i<arrList.length; i++)
            {
                pos = arrList[i].indexOf("=");
                // The comma goes before every valid pair except the first, so skipped pairs leave
                // no stray commas.
                if(pos != -1 && sqlFields.length() > 0)sqlFields.append(",");
                if(pos != -1)sqlFields.append(arrList[i].substring(pos + 1)).
                        append(" as ").append(arrList[i].substring(0, pos).replaceFirst("\\.", "_"));
            }
        }
        else
        {
            for (int i = 0; i < table.sysLength(); i++)
            {
                if (i > 0)sqlFields.append(",");
                // Without a relation the list aliases each system field by its getFullNameBy_
                // name, e.g. "a as b, c as d".
                sqlFields.append(table.getSysField(i).getFullAliasName()).append(" as ").
                    append(table.getSysField(i).getFullNameBy_());
            }
        }
        return sqlFields.toString();
    }

    /**
     * 获取页面的参数值
     */
    public String getRequestValue(HttpServletRequest request, String fieldName)
    {
        // When an upload was parsed, the plain request is not used for parameters.
        if (upRequest != null)
        {
            return (upRequest.getParameter(fieldName));
        }
        else
        {
            return (request.getParameter(fieldName));
        }
    }

    /**
     * 判断非空字段的输入
     */
    private boolean validContent(HttpServletRequest request,
                                 String fieldName) throws
        Exception
    {
        // Throws with the component's display name when the check is on and the value is blank;
        // otherwise returns true.
        if (valid.equals("1"))
        {
            if (StringTools.isBlankStr(getRequestValue(request, fieldName)))
                throw new Exception(cnName + "输入不能为空");
        }
        return true;
    }

    /**
     * 获取模板本对象引用的页面返回的参数并写入指定的参数中
     */
    public void doPost(ServletContext application, HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        FileUpLoad upload = this.fileUpload;
        if (upload != null)upRequest = upload.getRequest();
        // Fields that other components of the same post have already filled, shared through this
        // request attribute.
        Vector sysFields = (Vector)request.getAttribute("page_data");
        TableObject[] tables = null;
        // A missing or non-numeric action_Type makes parseInt throw before any permission check.
        int action_Type = Integer.parseInt(getRequestValue(request, "action_Type"), 10);
        int right = getPermitAccess(request);

        // Saving is skipped in mode "1" or when a known permission (not -1) lacks the write bit 2;
        // -1 does not restrict.
        if (method.equals("1") || (right != -1 &&
            (right & 2) != 2))
            return; //只检验写权限
        // The parameter name must match the editor element built in getMethodEdit.
        validContent(request, ("txt_" + name)); //和组件编写相呼应,必须人为规定名称
        tm.setConnection(conn);
        tables = tm.makeSimpleTableObject(saveField);
        if (tables[0].length() <= 0)
            throw new Exception("定义错误，指定的存储字段不存在");
        if (sysFields == null)
            sysFields = new Vector();
        // The field to write is the part of saveField after the first dot.
        TableField field = tables[0].getFieldByName(saveField.
            substring(saveField.indexOf(".") + 1));
        if(field == null) throw new Exception("定义错误，指定的存储字段不存在");
        if(field.getFieldType() == I_DbConstant.TYPE_BLOB)
        {
	        // BLOB columns get the posted text as bytes in the request's character encoding; all
	        // other types get the string.
	        field.setFieldValue(getRequestValue(request, ("txt_" + name)).getBytes(request.getCharacterEncoding()));
        }
        else
        {
        	field.setFieldValue(getRequestValue(request, ("txt_" + name)));
        }
        udm.setConnection(conn);
        // Edit templates use the posted action_Type; mixed templates take the action from the
        // per-table parameter instead.
        if (templatePara.getTemplate().getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_EDIT)
        {
            tables[0].setActionType(action_Type);
            if (action_Type == I_TemplateConstant.ACTION_TYPE_DELETE)
            {
                // If a shared field belongs to the same table alias, this component returns
                // without deleting; otherwise it deletes and shares sysFields again.
                if (setSysFieldValue(request, tables[0], sysFields))return;
                udm.deleteUserData(tables, sysFields);
                if (sysFields.size() > 0)
                {
                    // Putting the vector back lets components that post later see the fields
                    // changed here.
                    request.setAttribute("page_data", sysFields);
                }
            }
            else
            {
                // When the same table is already among the shared fields, the action is forced to
                // UPDATE whatever action_Type said.
                if (setSysFieldValue(request, tables[0], sysFields))
                    tables[0].setActionType(I_TemplateConstant.ACTION_TYPE_UPDATE);
                udm.saveUserData(tables, null, sysFields);
                if (sysFields.size() > 0)
                {
                    request.setAttribute("page_data", sysFields);
                }
            }
        }
        else if (templatePara.getTemplate().getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_MIXED)
        { //混编处理
            // Mixed templates require the save field's table among the shared fields; the action
            // type set by setSysFieldValue then chooses update or delete, and any other type
            // writes nothing.
            if (!setSysFieldValue(request, tables[0], sysFields, true))
                throw new Exception("定义错误，存储字段对应的数据库表必须为混编模板定义的数据库表");
            if (tables[0].getActionType() == I_TemplateConstant.ACTION_TYPE_UPDATE)
            {
                udm.saveUserData(tables, null, sysFields);
            }
            else if (tables[0].getActionType() == I_TemplateConstant.ACTION_TYPE_DELETE)
            {
                udm.deleteUserData(tables, sysFields);
            }

        }
    }

    /**
     * 对象运行的测试参数
     */
    private void showTableValue(TableObject table)
    {
        // Prints each regular field and then each system field to standard output as "display
        // name:value".
        for (int i = 0; i < table.length(); i++)
        {
            System.out.println(table.get(i).getCnFieldName() +
                               ":" + table.get(i).getFieldValue());
        }
        for (int i = 0; i < table.sysLength(); i++)
        {
            System.out.println(table.getSysField(i).getCnFieldName() +
                               ":" + table.getSysField(i).getFieldValue());
        }
    }

    /**
     * Mode "0" returns the editor only when the permission is -1 or has bit 2; other modes return
     * read-only content only when the permission is 0. Mode "0" without write permission therefore
     * returns an empty string.
     */
    public String doView(ServletContext application,
                         HttpServletRequest request,
                         HttpServletResponse response) throws Exception
    {
        int right = getPermitAccess(request);

        if (method.equals("0"))
        {
            if (right == -1 ||
                (right & 2) == 2)
                return (getMethodEdit(application, request));
        }
        else if (right == 0)
        {
            return ("<table cellpadding=\"0\" cellspacing=\"0\"><tr><td>" +
                    getContent(application, request) + "</td></tr></table>");
        }
        return "";
    }

    /**
     * 获取组件对应的内容
     */
    private String getContent(ServletContext application, HttpServletRequest request)
            throws Exception
    {
        // Reads the stored value of saveField for the row identified by the table's system fields.
        TableObject table = null;
        StringBuffer sqlBuf = null;
        TableField field = null;
        PreparedStatement smt = null;
        ResultSet rs = null;


        // A non-blank query string takes precedence; otherwise the values must come from the
        // template context.
        if (!StringTools.isBlankStr(templatePara.getQueryString()))
            table = getSysValueFromQueryString(request);
        else
            table = getSysValueFromContext();
        sqlBuf = new StringBuffer("select ");
        // The query has the form "select <saveField> from <table> <alias> where f1=? and f2=?",
        // with one placeholder per system field.
        sqlBuf.append(saveField).append(" from ").append(table.getTableName()).
            append(" " +
                   table.getAlias());
        if (table.sysLength() > 0) { sqlBuf.append(" where "); }
        for (int i = 0; i < table.sysLength(); i++)
        {
            field = table.getSysField(i);
            if (i > 0)
                sqlBuf.append(" and ");
            // Each value goes through Tools.checkKeyword before the statement is built; the values
            // themselves are bound as parameters below.
            Tools.checkKeyword(field.getFieldValue().toLowerCase());
            sqlBuf.append(field.getFieldName()).append("=?");
        }
        if(sqlBuf.length() > 0)
        {
	        smt = conn.prepareStatement(sqlBuf.toString());
	        try
	        {
	        for (int i = 0; i < table.sysLength(); i++)
	        {
	            field = table.getSysField(i);
	            if (field.getFieldType() != I_DbConstant.TYPE_CHAR)
	            {
	                // Non-CHAR values are bound as BigDecimal after trimming, so a non-numeric
	                // value throws NumberFormatException.
	                smt.setBigDecimal(i + 1, new BigDecimal(field.getFieldValue().trim()));
	            }
	            else
	            {
	                smt.setString(i + 1, field.getFieldValue());
	            }
	        }
			rs = smt.executeQuery();
			// Only the first row is read; no row gives an empty string.
			if(rs.next())
			{
				return (getValue(1, rs));
			}
			else
			{
				return ("");
			}
	        }
	        finally
	        {
	            // The nested finally closes the statement even when closing the result set throws.
	            try
	            {
	                if (rs != null) rs.close();
	            }
	            finally
	            {
	                smt.close();
	            }
	        }
        }
        else
        {
            return "";
        }
    }

    /**
     * 根据字段类型的不同获取出相应的值
     */
    private String getValue(int index, ResultSet rs) throws Exception
    {
    	// Converts the column by its JDBC type: character types directly, BLOB and CLOB as text, a
    	// null LOB as an empty string; any other type throws.
    	ResultSetMetaData rsd = rs.getMetaData();
    	Clob clob = null;
    	Blob blob = null;
        String encoding = null;

        switch(rsd.getColumnType(index))
		{
			case Types.VARCHAR:
            case Types.CHAR:
			case Types.LONGVARCHAR:
				return (rs.getString(index));
			case Types.BLOB:
				blob = rs.getBlob(index);
				if(blob != null)
                {
                    // The template variable "encoding", when set, decides how the BLOB bytes are
                    // decoded; the no-encoding overload is used otherwise.
                    encoding = templatePara.getTemplate().getVariable("encoding");
                    if(encoding != null)
                    {
                        return(net.sylaria.util.Tools.readFromBlob(blob, encoding));
                    }
                    else
                    {
                        return(net.sylaria.util.Tools.readFromBlob(blob));
                    }
                }
				else return("");
			case Types.CLOB:
				clob = rs.getClob(index);
				if(clob != null)return(net.sylaria.util.Tools.readFromClob(clob));
				else return("");
			default:throw new Exception("定义存储字段类型必须为字符类型或LOB类型");
		}
    }

    /**
     * 获取组件为编辑状态对应的输出内容
     */
    private String getMethodEdit(ServletContext application, HttpServletRequest request)
        throws Exception
    {
        // The element name becomes the posted parameter read by doPost and the frame name
        // "txt_<name>___Frame" used by the scripts.
        String _htmlElement = "txt_" + name;
        FCKeditor oFCKeditor = new FCKeditor(request, _htmlElement);
        Template template = templatePara.getTemplate();

        oFCKeditor.setBasePath("FCKeditor/");

        // Existing content is loaded only when the edit type is 1 or the template is mixed;
        // otherwise the editor starts empty.
        if(templatePara.getEditType() == 1 ||
            template.getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_MIXED)
        {
            oFCKeditor.setValue(getContent(application, request));
        }
        oFCKeditor.setWidth(width);
        oFCKeditor.setHeight(height);
        // Uploading is switched on in the editor config.
        oFCKeditor.getConfig().put("Upload", "true"); //设置为可以上传
        return (oFCKeditor.create());
    }

    /**
     * Returns the per-component part of the submit check script; it reaches the editor through its
     * frame and skips all checks when the frame is absent.
     */
    public String getValidJavaScript(HashMap components) throws Exception
    {
        StringBuffer sb = new StringBuffer();

        sb.append("    var obj_").append(name).
                 append(" = frames[\"txt_").append(name).
                 append("___Frame\"];\r\n");
        // In edit mode with a formField, the image URL is copied before validation by calling the
        // function emitted in getCompileTopHtml.
        if(!StringTools.isBlankStr(formField) && method.equals("0"))
        {
            sb.append("    if(obj_").append(name).append(" != null) set_").append(name).append("_ImgUrl();");
        }
        if (valid.equals("1"))
        {
            if (sb.length() > 0)sb.append("\r\n");
            sb.append("    if(obj_").append(name).append(" != null)\r\n    {\r\n");
            sb.append("        var html_").append(name).append(" = obj_").
                append(name).append(
                ".FCK.GetXHTML();\r\n");
            // Empty P or DIV elements holding only &nbsp; are removed, so an editor showing only
            // blank paragraphs still counts as empty.
            sb.append("        html_").append(name).append(" = html_").append(name).
                    append(
                    ".replace(/(<(P|(DIV)))([^>]*>(&nbsp;)*)(<\\/(P|(DIV))>)/gi, \"\");\r\n");
            // An empty editor raises an alert, focuses the editor and returns false, so the submit
            // stops.
            sb.append("        if(html_").append(name).
                append(" == \"\"){alert(\"").append(cnName).
                append(
                    "输入不能为空\");obj_").append(name).append(
                ".FCK.Focus();return false;}\r\n    }");
        }

        return (sb.toString());
    }

    /**
     * Defaults to 0 until setFormEncodingType is called.
     */
    private int formEncodingType = 0;

    /**
     * 获取本组件的提交表单类型
     * @return int
     */
    public int getFormEncodingType()
    {
        return (this.formEncodingType);
    }

    /**
     * 设置本组件的提交表单类型
     * @param formEncodingType int
     */
    public void setFormEncodingType(int formEncodingType)
    {
        this.formEncodingType = formEncodingType;
    }

    /**
     * Only mode "0" emits script; it declares per-editor variables named with the suffix
     * "_txt_<name>" and, with a formField, the image URL helpers.
     */
    public String getCompileTopHtml(HashMap components) throws Exception
    {

    	if (!method.equals("0"))
        {
            return "";
        }
        else
        {
        	StringBuffer sb = new StringBuffer();

            if(!StringTools.isBlankStr(editCssStyle))
            {
                sb.append("\r\nvar ").append("css").
                    append("_txt_").append(name);
                sb.append("=\"");
                // When data binding is off, paths starting with "/" get the JSP expression for the
                // context path prepended.
                if (!Configuration.getInstance().isDataBind() &&
                    editCssStyle.startsWith("/"))
                {
                    sb.append("<%=contextPath%>");
                }
                sb.append(StringTools.toJavaScript(editCssStyle)).append("\";");
            }
            if(!StringTools.isBlankStr(previewPage))
            {
                sb.append("\r\nvar ").append("previewPage").
                    append("_txt_").append(name);
                sb.append("=\"");
                if (!Configuration.getInstance().isDataBind() &&
                    previewPage.startsWith("/"))
                {
                    sb.append("<%=contextPath%>");
                }
                sb.append(StringTools.toJavaScript(previewPage)).append("\";");
            }
            if(paraghBlankNum > 0)
            {
                sb.append("\r\nvar ").append("padding").
                    append("_txt_").append(name).append("=\"");
                sb.append(StringTools.repeatString("&nbsp;", paraghBlankNum)).append("\";");
            }
            if (!StringTools.isBlankStr(formField))
            { //定义这个字段后会自动提交下载的图片的名称
                // The components map records the shared filterUrl function so only one copy is
                // emitted per page, even with several editors.
                if (components.get("filterUrl") == null)
                {
                    sb.append("\r\nfunction filterUrl(url)\r\n");
                    sb.append("{\r\n");
                    sb.append("    var _s = new String(location.host);\r\n");
                    sb.append("    var pos = 0;\r\n");
                    sb.append("\r\n");
                    sb.append("    if((pos=url.indexOf(_s)) != -1)\r\n");
                    sb.append("    {\r\n");
                    sb.append("        return url.substring(pos + _s.length)\r\n");
                    sb.append("    }\r\n");
                    sb.append("    else\r\n");
                    sb.append("    {\r\n");
                    sb.append("        return url;\r\n");
                    sb.append("    }\r\n");
                    sb.append("}\r\n");
                    components.put("filterUrl", "filterUrl");
                }
                sb.append("\r\n");
                sb.append("function set_").append(name).append("_ImgUrl()\r\n").append("{\r\n");
                sb.append("    var imgs = frames[\"txt_").append(name).
                    append("___Frame\"].eEditorArea.document.getElementsByTagName(\"IMG\");\r\n");
                // The form is addressed as frm_Edit_<tempId>, taking tempId from the components
                // map; the field is cleared first so an editor with no image leaves it empty.
                sb.append("    document.frm_Edit_").append(components.get("tempId")).append(".").
                    append(this.formField).append(".value = \"\";\r\n");

                sb.append("    \r\n");
                sb.append("    if(imgs.length > 0)\r\n");
                sb.append("    {\r\n");
                sb.append("        for(i=0;i<imgs.length;i++){\r\n");
                sb.append("           var src =imgs[i].src;\r\n");
                // Images whose src contains "smiley" are skipped; the first other image's filtered
                // src is stored and the loop stops.
                sb.append("           if(src.indexOf('smiley')>0) continue;\r\n");
                sb.append("           document.frm_Edit_").append(components.get("tempId")).append(".").
                    append(this.formField).append(".value = filterUrl(src);\r\n");
                sb.append("           break;\r\n");
                sb.append("        }\r\n");
                sb.append("    }\r\n");
                sb.append("}");
            }
            // The script tag is added only when something was emitted, so an empty result stays
            // empty.
            if(sb.length() > 0)
                sb.insert(0, "<script language=\"javascript\">").
                   append("\r\n</script>");
        	return sb.toString();
        }
    }

    /**
     * Returns the upload object kept by the base component, the same one doPost reads.
     */
    public FileUpLoad getFileUpload()
    {
        return (this.fileUpload);
    }

    /**
     * 取得组件对应的表单元素定义字符串
     * @return String
     * @throws Exception
     */
    public String getFormElements(HashMap components) throws Exception
    {
        return "";
    }

	/**
	 * No tail HTML and no alert message are produced for this component.
	 */
	public String getCompileTailHtml(HashMap components) throws Exception
    {

    	return "";
    }

	public String getCompileAlertMessage()
    {
    	return null;
    }

}
