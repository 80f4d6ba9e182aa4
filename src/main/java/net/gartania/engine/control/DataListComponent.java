/*
 * Renders a template list component as HTML and saves rows edited in it. Attributes read in
 * doInitAttribute set the list id, paging, formatting, area grid, node factory and display
 * actions. doView then calls init, which loads the cached list definition and fills the query
 * tables. doView then builds the base SQL, picks a query unit from the request type and runs
 * either one query or one query per child node laid out as a table grid. The compile methods turn
 * the dataItem attribute into validation and line-formula JavaScript. That script is appended to
 * shared buffers that getValidJavaScript fills and getCompileTailHtml returns, so
 * getValidJavaScript must run first. getTailHtml works only after doView has created the query
 * unit.
 */
package net.gartania.engine.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.ComponentData;
import net.gartania.engine.ListField;
import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ResourceBuilder;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.common.I_Compile;
import net.gartania.engine.common.I_Component;
import net.gartania.engine.common.I_ItemNodeFactory;
import net.gartania.engine.common.I_OutputStream;
import net.gartania.engine.common.I_QueryListUnit;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.ItemNode;
import net.gartania.engine.common.MessageObject;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.common.Tools;
import net.gartania.engine.compile.CompileMediator;
import net.gartania.engine.compile.FieldItemValid;
import net.gartania.engine.control.unit.HtmlQueryListUnit;
import net.gartania.engine.control.unit.QueryDataItemsEdit;
import net.gartania.engine.control.unit.QueryListUnit;
import net.gartania.engine.manager.UserDataManager;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.I_FetchValue;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.MapObject;
import net.sylaria.common.RequestObject;
import net.sylaria.common.exception.TemplateInitException;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

public class DataListComponent extends BaseComponent implements I_Compile, I_FetchValue
{
    /**
     * List definition fetched from the object cache by listId; loaded by init, doPost, or lazily
     * by compileInit when still null.
     */
    private ListObject listObject = null;

    /**
     * Query condition tables parsed from the queryField attribute; stays null when queryField is
     * blank, and then no query values are set and the context receives null tables.
     */
    private TableObject[] tables = null;

    /**
     * Query unit created in doView, so getTailHtml and formatField depend on doView having run
     * first.
     */
    private I_QueryListUnit qlu = null;

    private String filter = null;// 附加选择条件

    private String dataItems = null; // 编辑字段项

    private String queryField = null; // 查询项定义

    /**
     * Pagination definition id; when it is not -1 and the view is not multi-area, doView also
     * forces the page list style.
     */
    private int pagenitionId = -1;// 分页定义索引

    /**
     * Set only when the listId attribute contains a comma and the text before it is an integer:
     * "12,x" gives 12, while "12" alone leaves -1 and makes init and doPost throw.
     */
    private int listId = -1; // 扩展列表定义索引

    private int unitId = -1; // 元素集定义索引

    private String baseSqlStatement = null;// 初始SQL DML语句定义

    private UserDataManager udm = null;

    /**
     * Page size taken from the first format segment by formatField; doView reads it before calling
     * formatField, so there it holds a value from an earlier formatField call on this instance.
     */
    private int lines = 0; // 分页

    private String format = null; // 格式化

    private boolean isFormatFloatValue = false;// 是否格式化浮点类型的字段值

    private ItemNode topNode = null;// 分区项顶层分区定义节点

    private String factoryClass = null;// 节点接口数据提取类

    private String nodId = null;// 节点索引值

    private String areaField = null;// 映射数据表分区字段定义

    /**
     * Stored as the rows attribute plus one, so "2" gives 3; a result of 9 or more becomes 100,
     * which shows the whole page.
     */
    private int area_Rows = 1;// 分区显示行数

    /**
     * Stored as the columns attribute plus one, so "2" gives 3 columns; doView divides 100 by it
     * for the cell width.
     */
    private int area_Columns = 1; // 分区显示列数

    /**
     * True only when areaField is exactly "$" and rows or columns makes its stored value differ
     * from 1; attributes of "0" keep the value at 1 and leave single-list mode.
     */
    private boolean isMultiArea = false;// 是否多区显示的数据记录

    /**
     * Name of a request parameter whose non-blank value replaces nodId in initResourceFactory.
     */
    private String itemMarkId = null;// 获取当前分区项ID

    private String itemName = null;// 当前分区项名称

    /**
     * Current area node id; init sets it to "-1" for a variable area field, getFieldSqlValue
     * updates it per node, and getVariableValue returns it for v_itemid.
     */
    private String itemId = null;// 当前分区项标识

    /**
     * Class run before the query in doView; split from actionClass at the first comma, so "A,B"
     * gives A here and B for the after action, ",B" sets only the after action, and "A" sets only
     * this one.
     */
    private String beforeActionClass = null;// 显示前加载对象事件

    private String afterActionClass = null;// 显示后加载对象事件

    /**
     * 输入请求参数
     */
    private I_ValuesObject _request = null;

    /**
     * 当前元素缓存
     */
    private ObjectCache cache = null;
    /**
     * Registers this component in the template context under "o_" plus its cn name so other code
     * can look it up. It then obtains the cache for the template's configuration and parses every
     * attribute into the fields above.
     */
    @Override
    protected void doInitAttribute(String attrs) throws Exception {
        if (templatePara != null && templatePara.getContext() != null)
            templatePara.getContext().put("o_" + cnName, this); // 保存本部件到上下环境中
        String tempConfig = null;
        if (templatePara != null)
            tempConfig = templatePara.getTemplate().getTempConfig();
        // tempConfig stays null when there is no template parameter object.
        cache = ObjectCache.getInstance(tempConfig, null);
        String strListId = getAttribute("listId");
        String strUnitId = this.getAttribute("unitId");
        String _pagePara = getAttribute("pagePara");
        String floatValue = getAttribute("floatValue");
        String _actionClass = getAttribute("actionClass");
        int pos = -1;

        dataItems = getAttribute("dataItem");
        queryField = getAttribute("queryField");
        this.filter = this.getAttribute("filter");
        this.format = this.getAttribute("format");

        // The text before the first comma is read as the list id; anything after the comma is
        // ignored here.
        if (strListId != null) {
            pos = strListId.indexOf(",");
            if (pos != -1) {
                if (StringTools.isInteger(strListId.substring(0, pos)))
                    this.listId = Integer.parseInt(strListId.substring(0, pos),
                            10);
            }
        }
        if (StringTools.isInteger(strUnitId))
            unitId = Integer.parseInt(strUnitId, 10);
        if (floatValue != null && floatValue.equals("1"))
            isFormatFloatValue = true;
        if (StringTools.isInteger(_pagePara))
            pagenitionId = Integer.parseInt(_pagePara, 10);
        String _rows = getAttribute("rows");
        String _columns = getAttribute("columns");
        // Rows is only replaced when the attribute is an integer; otherwise the default of 1 row
        // stays.
        if (StringTools.isInteger(_rows)) {
            this.area_Rows = Integer.parseInt(_rows, 10) + 1;
            if (this.area_Rows >= 9)
                this.area_Rows = 100;// 全页面显示
        }
        if (StringTools.isInteger(_columns))
            this.area_Columns = Integer.parseInt(_columns, 10) + 1;
        this.factoryClass = getAttribute("factoryClass");
        nodId = this.getAttribute("nodId");
        this.areaField = getAttribute("areaField");// 对应数据表列字段名称或列字段变量名称

        itemMarkId = getAttribute("itemMarkId");

        // Multi-area mode needs both a grid larger than one cell and the literal "$" area field.
        if ((this.area_Columns != 1 || this.area_Rows != 1)
                && "$".equals(this.areaField))
            isMultiArea = true;

        // 显示事件定义
        if (!StringTools.isBlankStr(_actionClass)) {
            // A leading comma leaves the before action null; the after action is everything after
            // the first comma.
            int _pos = _actionClass.indexOf(",");
            if (_pos != -1) {
                if (_pos > 0)
                    this.beforeActionClass = _actionClass.substring(0, _pos);
                this.afterActionClass = _actionClass.substring(_pos + 1);
            } else
                this.beforeActionClass = _actionClass;
        }
    }

    /**
     * Wraps the input as a RequestObject when a servlet request exists, returning method 0.
     * Otherwise it uses a MapObject over parameterValues and returns method 1, a value that is
     * passed on to the node factory. It throws when the list id is unset or not cached. It builds
     * the query tables, resolves a variable area field to a node, and copies request values into
     * the tables.
     */
    private int init(ServletContext application, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        ResourceBuilder rb = null;
        int method = 0;

        if (request != null)
            _request = new RequestObject(request);
        else {
            _request = new MapObject(parameterValues,null);
            method = 1;
        }

        if (this.listId == -1)
            throw new Exception("查询列表Id传递错误");

        listObject = cache.getListObject1(listId);

        if (listObject == null)
            throw new Exception("关联的查询列表不存在");

        if (!StringTools.isBlankStr(queryField)) {
            // A null table result means the queryField definition could not be parsed; the
            // template id is logged and a generic init error is thrown.
            rb = new ResourceBuilder();
            tables = rb.createQueryTableByString(templatePara.getTemplate(),
                    queryField);
            if (tables == null) {
                System.out.println("表单运行错误：模板[ID:"
                        + templatePara.getTemplate().getTemp_Id()
                        + "]定义的查询[" + cnName + "]条件解析错误");
                throw new TemplateInitException("系统运行错误，请联系系统管理员");
            }
        }

        // 试验分区参数是否为变量
        if (areaField != null && areaField.startsWith("$")) {
            // Default item id used for v_itemid when no node is resolved below.
            this.itemId = "-1";

            // 检查分区字段查询条件是否使用参数变量
            boolean isIncVariable = false;

            // The outer loop stops as soon as one field's default value starts with "$"; the inner
            // break leaves the current table.
            if (tables != null)
                for (int i = 0; !isIncVariable && i < tables.length; i++) {
                    for (int j = 0; j < tables[i].length(); j++) {
                        TableField theField = tables[i].get(j);
                        String defaultValue = theField.getDefaultValue();
                        if (defaultValue != null && defaultValue.startsWith("$")) {
                            isIncVariable = true;
                            break;
                        }
                    }
                }

            // The text after "$" is a one-based position: areaField "$2" gives index 1, the second
            // child of the top node. A bare "$" skips this step.
            if (isIncVariable && this.areaField.length() > 1) {
                int index = Integer.parseInt(this.areaField.substring(1)) - 1;
                // Without a servlet request the application context passed in is used for the node
                // factory lookup.
                initResourceFactory(_request, request != null ? request.getSession()
                        .getServletContext() : application, method);
                // An index past the last child leaves itemId at "-1" and itemName unchanged.
                if (this.topNode != null && this.topNode.length() > index) {
                    this.itemId = this.topNode.get(index).getNodeId();
                    this.itemName = this.topNode.get(index).getName();
                }
            }
        }

        // 设置查询参数
        if (tables != null)
            Tools.setQueryTableValues(_request, templatePara, tables, this);

        return method;
    }

    /**
     * 按格式定义设置分页行数及字段格式、精度
     * 
     * @param listpara
     */
    private void formatField(ListObjectPara listpara) {
        // Format is a ";"-separated list. In "20;3,yyyy-MM-dd;5,2" the first segment sets page
        // size 20 on both the list parameters and the query unit. Each later "fieldId,value"
        // segment is matched against every list field by id. Char, clob and date fields take the
        // value as their format string. Float fields parse it as precision, and other types ignore
        // it.
        if (StringTools.isBlankStr(format))
            return; // none format
        String[] temp = format.split(";");
        int type = 0;
        int pos = -1;
        if (StringTools.isInteger(temp[0])) {
            lines = Integer.parseInt(temp[0]);
            listpara.setPageSize(lines);
            qlu.setLimitRows(lines);
        }

        // A format holding only a page size needs no per-field work.
        if (temp.length <= 1)
            return;

        for (int j = 0; j < listpara.length(); j++) {
            type = listpara.get(j).getListField().getFieldType();
            if (type == I_DbConstant.TYPE_CHAR || type == I_DbConstant.TYPE_CLOB || type == I_DbConstant.TYPE_DATETIME || type == I_DbConstant.TYPE_LONG_DATETIME) {
                // Every segment is tested against the field, so a later segment with the same
                // field id overrides an earlier one.
                for (int i = 1; i < temp.length; i++) {
                    pos = temp[i].indexOf(",");
                    if (listpara.get(j).getListField().getListFieldId() == Integer
                            .parseInt(temp[i].substring(0, pos))) {
                        listpara.get(j).setFieldFormat(temp[i].substring(pos + 1));
                    }
                }
            } else if (type == I_DbConstant.TYPE_FLOAT) {
                for (int i = 1; i < temp.length; i++) {
                    pos = temp[i].indexOf(",");
                    if (listpara.get(j).getListField().getListFieldId() == Integer
                            .parseInt(temp[i].substring(0, pos))) {
                        listpara.get(j).setPrecision(Integer.parseInt(temp[i].substring(pos + 1)));
                    }
                }
            }
        }
    }
    @Override
    public String getTailHtml() {
        // Throws if called before doView has created the query unit.
        return qlu.getTailHtml().toString();
    }

    /**
     * Built by doView for each view and shared with the query unit and the template context; null
     * before the first view.
     */
    private ListObjectPara listObjectPara =  null;
    
    /**
     * 获取扩展列表参数对象
     * @return
     */
    public ListObjectPara getListObjectPara() {
        return listObjectPara;
    }
    /**
     * Runs init, then appends the filter to the component's stored SQL. It creates the query unit
     * and data manager and configures the list parameters and template context. After any before
     * action it renders either one list or a grid with one list per area node. A query result with
     * code -1 is rethrown with its message.
     */
    @Override
    public String doView(ServletContext application,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        StringBuffer content = null;
        MessageObject mo = null;

        // Looked up by the HTML element name; when absent, init has still run before the exception
        // at the end.
        ComponentData cd = templatePara.getTemplate().getComponent(name);

        int method = init(application, request, response);

        content = new StringBuffer();

        if (cd != null) {
            baseSqlStatement = cd.getTagData();
            // Plain substring test: "select * from t" with filter "a=1" becomes "select * from t
            // where a=1", while SQL already containing " where" gets " and a=1".
            if (!StringTools.isBlankStr(this.filter)) {// 设置附加查询条件
                if (baseSqlStatement.indexOf(" where") != -1)
                    baseSqlStatement += " and " + this.filter;
                else
                    baseSqlStatement += " where " + this.filter;
            }

            // One data manager per template, bound to this component's connection before the unit
            // uses it.
            udm = UserDataManager.getInsByTemplate(templatePara.getTemplate());
            udm.setConnection(this.conn);

            // Servlet requests use QueryListUnit with the template's "encoding" variable or the
            // configured content encoding; map input uses the HTML unit, and only the servlet unit
            // receives the after action class.
            if (_request.getType() == I_ValuesObject.TYPE_REQUEST) {
                qlu = new QueryListUnit(_request, this);
                String encoding = templatePara.getTemplate().getVariable("encoding");
                if (encoding == null)
                    encoding = Configuration.getInstance().getContentEncoding();
                
                qlu.setEncoding(encoding);
                
                if (afterActionClass != null)
                    ((QueryListUnit) qlu).setAfterActionClass(afterActionClass);
            } else
                qlu = new HtmlQueryListUnit(_request, this);

            if (unitId != -1)
                qlu.setUnitId(unitId);

            qlu.setDataManager(udm);
            // List parameters combine the list definition with the filled query tables and the
            // filtered SQL.
            listObjectPara = listObject.getListObjectPara(tables, baseSqlStatement);
            listObjectPara.setComponentName(this.cnName);
            listObjectPara.setTemp_Id(templatePara.getTemplate().getTemp_Id());
            
            if (lines > 0)
                listObjectPara.setPageSize(lines);
            listObjectPara.setFormatFloat(isFormatFloatValue);

            // Runs after the unit exists because it also sets the unit's row limit, and it may
            // replace the page size set just above.
            formatField(listObjectPara);

            qlu.setListObjectPara(listObjectPara);

            // SQL printing needs both the template's debug variable and global debug mode.
            if (templatePara.getTemplate().getVariable("debug") != null && Configuration.getInstance().isDebug())
                listObjectPara.setPrintSql(true);

            TemplateContext _t = this.getTemplatePara().getContext();
            TemplateContext _context = null;
            // A new context needs request.getSession(), so this branch needs a servlet request; an
            // existing context is reused and then receives this component's tables and list
            // parameters.
            if (_t == null) {
                _context = new TemplateContext(request, response, request
                        .getSession().getServletContext(), templatePara);
                _context.setConn(this.conn);
                _context.setTemplate(templatePara.getTemplate());
                templatePara.setTemplateContext(_context);
            } else {
                _context = _t;
            }
            _context.setTables(tables);
            _context.setListObjectPara(listObjectPara);

            listObjectPara.setTemplateContext(_context);

            String currentPage = _context.getReqParameter("currentPage");
            int pageNo = 1;
            // currentPage applies only to page-style lists; "0" or negative values become page 1,
            // and non-integers are ignored.
            if (StringTools.isInteger(currentPage))
                if (listObjectPara.getListStyle() == ListObject.LIST_STYLE_PAGE) {
                    pageNo = Integer.parseInt(currentPage, 10);
                    if (pageNo < 1)
                        pageNo = 1;
                    listObjectPara.setCurrentPage(pageNo);
                }

            // The before action is created by reflection on each view and runs with the context
            // before any query, so it can change context values the query reads.
            if (this.beforeActionClass != null) {
                I_TemplateAction beforeShowAction = (I_TemplateAction) Class
                        .forName(beforeActionClass).newInstance();
                beforeShowAction.execute(_context);
            }

            if (!isMultiArea) {
                if (pagenitionId != -1)
                {
                    listObjectPara.setPaginationId(pagenitionId);
                    listObjectPara.setListStyle(ListObject.LIST_STYLE_PAGE);
                }
                mo = qlu.doQueryByNormal(_request);
                if (mo.getCode() == -1)
                    throw new Exception(mo.getMessage());
                content.append(mo.getMessage());
            } else {
                //分区显示操作
                boolean isAreaEnd = false;
                // Width is an integer percentage per cell: 3 columns give 33.
                int y = 0;
                int width = 100 / this.area_Columns;
                int j = 0;
                // Each cell shows its rows directly, with no paging, and topNode must be loaded
                // before the loop reads its children.
                listObjectPara.setListStyle(ListObject.LIST_STYLE_DIRECT);
                initResourceFactory(_request, application, method);

                // j walks the top node's children in order across rows; the loops stop once every
                // child has a cell or the row count is reached.
                for (int x = 0; x < area_Rows && !isAreaEnd; x++) {
                    content.append("<tr>");
                    for (y = 0; y < area_Columns; y++) {
                        if (j >= this.topNode.length())
                            isAreaEnd = true;
                        if (isAreaEnd)
                            break;
                        if (this.topNode.get(j).length() > 0) {
                        }

                        content.append("<td valign=\"top\" width=\"" + width
                                + "%\" style=\"padding-bottom:12px\">");
                        // itemName and, through getFieldSqlValue, itemId are set before the cell's
                        // query so v_title and v_itemid resolve to this node.
                        itemName = this.topNode.get(j).getName();
                        // The base SQL is rebuilt from the unfiltered-by-node statement each time,
                        // so cells never accumulate each other's node conditions.
                        listObjectPara.setBaseSql(getSelectSql(this.baseSqlStatement, getFieldSqlValue(this.topNode.get(j++))));

                        mo = qlu.doQueryByNormal(_request);
                        if (mo.getCode() == -1)
                            throw new Exception(mo.getMessage());
                        content.append(mo.getMessage());
                        content.append("</td>");
                    }
                    // Rows after the first are padded with empty cells: 3 columns and 4 nodes give
                    // a full first row and a second row with one cell plus two padding cells. A
                    // short first row gets no padding.
                    if (x > 0 && y < area_Columns)
                    {
                        for (; y < area_Columns; y++)
                            content.append("<td>&nbsp;</td>");
                    }

                    content.append("</tr>\r\n");
                }
                // The header is inserted at the front only after every row exists, so the rows are
                // wrapped in one table.
                content.insert(0,"<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\">\r\n").append("\r\n</table>");
            }
            return content.toString();
        } else
            throw new Exception("数据提取规则不存在");
    }

    /**
     * Returns the element name, not the cn name used for the context key.
     */
    public String getComponentName() {
        return this.name;
    }

    /**
     * 获取变量表达式V$...值
     * 
     * @param varibleName
     *            变量名称
     * @return
     */
    @Override
    public String getVariableValue(String varibleName) {
        // 针对当前分区项的系统变量
        if (varibleName.equalsIgnoreCase("v_title"))
            return this.itemName;
        else if (varibleName.equalsIgnoreCase("v_itemid"))
            return this.itemId;
        // 添加解析组件名称
        else if (varibleName.startsWith("V_C_")) {
            // "V_C_" is matched case-sensitively; the rest names a component whose rendered output
            // becomes the variable value, and any failure returns the exception message as the
            // value.
            try {
                ComponentData cd = templatePara.getTemplate()
                        .getComponentByCnName(varibleName.substring(4));
                if (cd == null)
                    return "";

                if (cd == null)
                    return "";

                // Builds and renders a fresh component instance on each lookup.
                I_Component c = initComponent(cd, cd.getHtmlElement());

                return doWithComponent(c, cd);
            } catch (Exception ex) {
                ex.printStackTrace();
                return ex.getMessage();
            }
        }

        TemplateContext context = templatePara.getContext();
        if (context != null) {
            Object o = null;
            try {
                // A "v_" prefix in any case is dropped before the context lookup, so "V_user"
                // reads "user"; lookup errors and missing entries both yield "".
                if (varibleName.toLowerCase().startsWith("v_")) {
                    varibleName = varibleName.substring(2);
                }
                o = context.get(varibleName);
            } catch (Exception e) {
            }
            if (o != null)
                return String.valueOf(o);
        }
        return "";
    }
    /**
     * 初始化指定部件对象
     * @param cd
     * @param htmlElement
     * @return
     * @throws Exception
     */
    private I_Component initComponent(ComponentData cd, String htmlElement)
            throws Exception {
        // Instantiates the configured class by reflection and gives it this template, names and
        // connection. Attributes are applied with the second flag true outside debug mode. A null
        // class name returns null.
        I_Component currComponent = null;
        if (cd.getClassName() != null) {
            currComponent = (I_Component) Class.forName(
                    cd.getClassName().trim()).newInstance();
            currComponent.setTemplatePara(templatePara, null);
            currComponent.setName(htmlElement);
            currComponent.setCnName(cd.getName());
            currComponent.setConnection(conn);
            if (cd.getAttr() != null)
                currComponent.setAttribute(cd.getAttr(), !Configuration
                        .getInstance().isDebug());
        }
        return currComponent;
    }
    /**
     * 内容输出字符串编码,默认使用保存时使用编码
     */
    private String encoding = Configuration.getInstance().getSaveEncoding();

    /**
     * 执行指定部件,返回响应内容
     * @param currComponent
     * @param cd
     * @return
     * @throws Exception
     */
    private String doWithComponent(I_Component currComponent, ComponentData cd)
            throws Exception {
        // Stream-producing components are rendered through the context's servlet objects and their
        // bytes decoded with the save encoding; a null stream gives "". Other components return
        // their doView output.
        if (currComponent instanceof I_OutputStream) {
            byte[] outContent = ((I_OutputStream) currComponent).getStream(
                    templatePara.getContext().getServletContext(),
                    templatePara.getContext().getRequest(), templatePara
                            .getContext().getResponse());
            return (outContent == null ? "" : new String(outContent, encoding));
        } else {
            String outContent = currComponent.doView(templatePara.getContext()
                    .getServletContext(), templatePara.getContext().getRequest(),
                    templatePara.getContext().getResponse());

            return outContent;
        }
    }

    /**
     * 获取查询SQL语句
     * 
     * @param sql
     *            原始SQL语句
     * @param id
     *            动态条件参数
     * @return String 查询SQL语句
     */
    private String getSelectSql(String sql, String id) {
        // Adds areaField = id, joined with " and " when the SQL contains " where " and with "
        // where " otherwise; a null id returns the SQL unchanged.
        if (id != null) {
            if (sql.indexOf(" where ") != -1)
                return sql + " and " + this.areaField + "=" + id;
            else
                return sql + " where " + this.areaField + "=" + id;
        }
        return sql;
    }

    /**
     * 是否需要分区模式显示
     * 
     * @return boolean
     */
    public boolean isMultiArea() {
        return isMultiArea;
    }

    /**
     * 解析当前分区点的查询参数
     * 
     * @return String
     */
    private String getFieldSqlValue(ItemNode _node) {
        // Also records the node id as the current item id. CHAR and VARCHAR ids are quoted, so
        // "A01" becomes "'A01'", while other types pass as is, such as 12.
        this.itemId = _node.getNodeId();
        if (_node.getNodeIdDataType() == java.sql.Types.CHAR
                || _node.getNodeIdDataType() == java.sql.Types.VARCHAR)
            return "'" + _node.getNodeId() + "'";
        else
            return _node.getNodeId();
    }

    /**
     * 初始化节点资源工厂
     * 
     * @param request
     *            I_ValuesObject
     * @param application
     *            ServletContext
     * @param method
     *            int
     * @throws Exception
     */
    private void initResourceFactory(I_ValuesObject request,
            ServletContext application, int method) throws Exception {
        // Loads topNode in this order: a node saved in request attributes under "save_item_node_"
        // plus nodId, then the application-wide SERVICE_ITEMS factory by id and then by tag, and
        // finally a new instance of factoryClass. Only the last result is saved back into the
        // request.
        I_ItemNodeFactory i_fNode = null;
        if (StringTools.isBlankStr(this.areaField))
            throw new Exception("分区标记字段未设置");
        if (StringTools.isBlankStr(this.factoryClass))
            throw new Exception("没有设置节点工厂类");
        // The trimmed class name must be dot-separated Java identifiers: "a.b.C" passes, while
        // "a..C" or names with spaces fail before any class loading.
        this.factoryClass = this.factoryClass.trim();
        // 校验类名是否为合法的Java标识符序列
        if (!Pattern.matches(
                "[A-Za-z_][A-Za-z_0-9]*(\\.[A-Za-z_][A-Za-z_0-9]*)*",
                this.factoryClass))
            throw new Exception("节点工厂类[" + factoryClass + "]格式非法");

        // A non-blank request value for itemMarkId permanently replaces nodId on this instance.
        if (!StringTools.isBlankStr(this.itemMarkId)
                && !StringTools.isBlankStr(request.getParameter(itemMarkId)))
            this.nodId = request.getParameter(itemMarkId);

        // A null nodId skips the request lookup, yet a factory result is still stored under
        // "save_item_node_null".
        if (this.nodId != null && request.getAttribute("save_item_node_" + this.nodId) != null) {
            this.topNode = (ItemNode) request.getAttribute("save_item_node_"
                    + this.nodId);
            return;
        }

        I_ItemNodeFactory ifc = null;
        // 从服务器全局中获取对象
        if ((ifc = (I_ItemNodeFactory) application
                .getAttribute("SERVICE_ITEMS")) != null) {
            ItemNode _temp = ifc.getNodeById(this.nodId);
            if (_temp == null)
                _temp = ifc.getNodeByTag(this.nodId);
            if (_temp != null) {
                this.topNode = _temp;
                return;
            }
        }

        try {
            i_fNode = (I_ItemNodeFactory) Class.forName(this.factoryClass).newInstance();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new Exception("节点工厂类[" + factoryClass + "]初始化失败");
        }
        try {
            i_fNode.setConnection(this.conn);
            // The factory receives the node id, the input values, the init method (0 servlet, 1
            // map) and the constant 2.
            this.topNode = i_fNode.getTopNode(this.nodId, request, method,
                    2);
            request.setAttribute("save_item_node_" + this.nodId, this.topNode);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new Exception("调用节点工厂类[" + factoryClass + "]getTopNode()方法失败");
        }
    }

    /**
     * 行记录表单数据更新 <br>
     * 
     * @throws Exception
     */
    @Override
    public void doPost(ServletContext application, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // The edit definition is the first ";;" segment of dataItem; when it is blank, no database
        // work is done.
        if (dataItems == null || dataItems.trim().equals(""))
            return;

        String[] arr = dataItems.split(";;");
        if (arr[0] == null || arr[0].trim().equals(""))
            return;

        if (listId == -1)
            throw new Exception("查询列表Id传递错误");

        listObject = cache.getListObject1(listId);

        if (listObject == null)
            throw new Exception("关联的查询列表不存在");

        // Reads the edited rows from the template context using the list definition and the edit
        // definition; zero lines means nothing is written.
        QueryDataItemsEdit itemsEdit = new QueryDataItemsEdit(listObject, arr[0],templatePara.getContext());

         if (itemsEdit.getDataLines() == 0)
             return;

        itemsEdit.doPost(conn);

    }

    /**
     * 设置编译提交表单脚本
     */
    private StringBuffer validJavaScript = new StringBuffer();

    /**
     * Each call runs compileInit, which appends to both the validation buffer and the tail buffer,
     * so repeated calls repeat the script.
     */
    @Override
    public String getValidJavaScript(HashMap components) throws Exception
    {
        compileInit(components);
        return validJavaScript.toString();
    }

    /**
     * 表单编码类型
     */
    private int formEncodingType = 0;

    /**
     * Returns 0 unless setFormEncodingType has changed it.
     */
    @Override
    public int getFormEncodingType() {
        return formEncodingType;
    }

    /**
     * 设置表单编码类型
     * 
     * @param formEncodingType
     *            int
     */
    public void setFormEncodingType(int formEncodingType) {
        this.formEncodingType = formEncodingType;
    }

    /**
     * Emits the view script tag once per compile: it returns "" for templates that are not view
     * type 'v' or when the shared map already has "queryJs". A language such as "en" selects
     * "sinc/lang/scriptForView_en.js", while blank or "zh_cn" uses "sinc/scriptForView.js".
     */
    @Override
    public String getCompileTopHtml(HashMap components) throws Exception
    {
        if (!CompileMediator.validTemplateType(components,
                'v'))
            return "";

        if (components.containsKey("queryJs"))
            return "";

        String _language = Configuration.getInstance().getLanguage();
        String lang = "";
        String _langExt = "";

        if (_language != null && !_language.equals("")
                && !_language.equals("zh_cn")) {
            lang = "lang/";
            _langExt = "_" + _language;
        }
        components.put("queryJs", "queryJs");
        return "<script language=\"javascript\" src=\"sinc/" + lang
                + "scriptForView" + _langExt + ".js\"></script>\r\n";
    }

    /**
     * 获取文件上传对象
     * 
     * @return FileUpLoad
     */
    public FileUpLoad getFileUpload() {
        // Returns the upload object held by the base class.
        return this.fileUpload;
    }
    @Override
    public String getFormElements(HashMap components) throws Exception{
        return "";
    }

    /**
     * Holds only what compileInit has appended, so it is empty until getValidJavaScript runs.
     */
    @Override
    public String getCompileTailHtml(HashMap components) throws Exception
    {
        return this.tailHtml.toString();
    }

    @Override
    public String getCompileAlertMessage()
    {
        return null;
    }

    /**
     * Accumulates the formula script built by compileInit; it is never cleared.
     */
    private StringBuffer tailHtml = new StringBuffer();

    /**
     * 根据列标识获取列
     * 
     * @param index
     *            int
     * @return ListField
     */
    private ListField findListField(int index) {
        // Linear search by list field id; returns null when no field matches.
        for (int i = 0; i < listObject.length(); i++) {
            if (listObject.get(i).getListFieldId() == index)
                return listObject.get(i);
        }
        return null;
    }

    /**
     * 编译明细项校验脚本及行公式脚本
     * 
     * @throws Exception
     */
    private void compileInit(HashMap components) throws Exception
    {
        // dataItem holds up to three ";;" segments: row validation, line formula and sum
        // definitions. For validation, rows are separated by ";" as
        // "fieldId,controlName,mark[,verify]". For example, "3,qty,*,int" makes field 3 required
        // with verify rule "int" on controls named qty.
        if (dataItems == null || dataItems.trim().equals(""))
            return;

        StringBuffer sb = new StringBuffer();

        String[] arr = dataItems.split(";;");
        if (!arr[0].trim().equals(""))
        {
            String[] lines = arr[0].split(";");

            ArrayList list = new ArrayList();
            StringBuffer validDefine = new StringBuffer();

            for (int i = 0; i < lines.length; i++)
            {
                String[] parameters = lines[i].split(",");
                // Rows with fewer than three comma parts are skipped; the list definition is
                // loaded only when a row needs it.
                if (parameters.length > 2)
                {
                    // 通过字段标识查找
                    if (listObject == null)
                    {
                        listObject = cache.getListObject1(listId);
                        if (listObject == null)
                            throw new Exception("关联的查询列表不存在");
                    }

                    ListField listField = findListField(Integer
                            .parseInt(parameters[0]));
                    if (listField == null)
                        throw new Exception("部件[" + this.cnName
                                + "]定义错误,指定的列不存在，请检查[数据明细处理]定义");

                    // System fields get no validation script.
                    if (listField.isSystemField())
                        continue;

                    String cnName = listField.getListItemName();
                    // The "[__pp]" suffix indexes the element array inside the generated per-row
                    // loop.
                    String ctrlName = name + "_" + parameters[1] + "_S[__pp]";

                    Template template = null;
                    if (templatePara != null)
                        template = templatePara.getTemplate();
                    FieldItemValid field = new FieldItemValid(ctrlName, cnName, template);

                    if (parameters[2].equals("*"))
                        field.setMustInput(true);

                    if (parameters.length > 3)
                        field.setVerify(parameters[3]);

                    list.add(field);

                    validDefine.append("    var ").append(name).append("_").append(
                            parameters[1]).append("_S = document.getElementsByName(\"")
                            .append(parameters[1]).append("\");\r\n");

                    // The first field's element count sets the row count; each later field
                    // supplies it only while the count is still zero.
                    if (list.size() == 1)
                        validDefine.append("    var ").append(name).append(
                            "_length = ").append(name).append("_").append(
                            parameters[1]).append("_S.length;\r\n");
                    else if (list.size() > 1)
                        validDefine.append("    if(").append(name).append(
                                "_length == 0)").append(name).append(
                                "_length = ").append(name).append("_").append(
                                parameters[1]).append("_S.length;\r\n");
                }
            }

            // One loop over all rows checks each field whose element array exists.
            if (list.size() > 0)
            {
                validDefine.append("    for(var __pp=0; __pp<").append(name).append(
                        "_length; __pp++)\r\n");
                validDefine.append("    {\r\n");
                for (int i = 0; i < list.size(); i++)
                {
                    FieldItemValid field = (FieldItemValid) list.get(i);
                    validDefine.append("        if(").append(
                            field.getFormCtrlName()).append(" != null){").append(
                            field.getValidJavaScript()).append("}\r\n");
                }

                validDefine.append("    }");
            }

            if (validDefine.length() > 0)
                this.validJavaScript.append(validDefine);
        }

        if (arr.length > 1)
        {
            // The formula segment is "formula,precision,event". A blank or missing precision
            // writes the literal null, and a missing event writes the text null inside quotes.
            String[] mytemp = arr[1].split(",");
            String formula = mytemp[0];
            String precision = "null";
            String fireEventName = null;
            String objName = "line_" + this.name;

            if (mytemp.length > 1 && !mytemp[1].equals(""))
                precision = mytemp[1];

            if (mytemp.length > 2 && !mytemp[2].equals(""))
                fireEventName = mytemp[2];

            sb.append("var ").append(objName).append(
                    " = new LineFormula(\"");
            sb.append(formula).append("\"");
            sb.append(",").append(precision).append(",\"").append(
                    fireEventName).append("\");\r\n");
            sb.append(objName).append(".name = \"script_").append(name).append("\";\r\n");
            sb.append(objName).append(".init();\r\n");

            // The sum segment is "a,b[,p]#c,d[,p];default": the sums come from the part before the
            // first ";". A sum without an integer precision uses the default after that ";". So
            // "amt,total#qty,cnt,0;2" makes sum_name_0 with precision 2 and sum_name_1 with 0.
            if (arr.length > 2 && arr[2] != null && !arr[2].trim().equals(""))
            {
                String[] temp0 = arr[2].split(";");
                String[] temp = temp0[0].split("#");
                for (int i = 0; i < temp.length; i++)
                {
                    String[] _data = temp[i].split(",");
                    String subObjName = "sum_" + this.name + "_" + i;
                    String _precision1 = null;
                    if (_data.length > 2 && StringTools.isInteger(_data[2]))
                        _precision1 = _data[2];
                    else
                        _precision1 = temp0[1];

                    sb.append("var ").append(subObjName).append(
                            " = new sumFormula(\"").append(_data[0]).append("\",\"").append(
                            _data[1]).append("\",").append(_precision1)
                            .append(");\r\n");

                    sb.append(objName).append(".addSum(").append(subObjName).append(
                            ")\r\n");
                }
            }
            // Computes every line once the sums are attached.
            sb.append(objName).append(".calculateAll();");
        }

        if (sb.length() > 0)
        {
            // Validation script goes to validJavaScript, not here; this buffer only holds the
            // formula script.
            sb.insert(0, "\r\n<script language=\"javascript\">\r\n");
            sb.append("\r\n</script>");
            // The shared listitems.js include is added only for the first component in the compile
            // that has a formula segment, tracked by the "datalist_bottom_html" key.
            if (arr.length > 1 && !components.containsKey("datalist_bottom_html"))
            {
                sb.insert(0, "\r\n<script language=\"javascript\" src=\"sinc/listitems.js\"></script>");
                components.put("datalist_bottom_html", "datalist_bottom_html");
            }
        }

        if (sb.length() > 0)
            tailHtml.append(sb);

    }
}
