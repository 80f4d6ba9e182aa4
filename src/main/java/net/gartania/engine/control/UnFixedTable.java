/*
 * Renders and saves a variable-length sub-table whose columns come from a cached list definition.
 * doInitAttribute reads the tag attributes first, and every later entry point depends on those
 * values. init then loads the list definition, builds the optional condition tables and makes one
 * ControlStyle per list column, which is cached on the template when not in debug mode. doView
 * passes the styles to UnfixedTableQueryList to produce the table HTML, and doPost passes them to
 * UnfixedTableEdit to submit the rows. The compile methods emit the page-level HTML and
 * JavaScript, using the shared components map so that markup common to several tables is written
 * only once.
 */
package net.gartania.engine.control;

import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.ComponentData;
import net.gartania.engine.ListField;
import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ResourceBuilder;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.common.I_Compile;
import net.gartania.engine.common.MessageObject;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.common.Tools;
import net.gartania.engine.compile.CompileMediator;
import net.gartania.engine.control.unit.ControlStyle;
import net.gartania.engine.control.unit.UnfixedTableEdit;
import net.gartania.engine.control.unit.UnfixedTableQueryList;
import net.gartania.engine.manager.UserDataManager;
import net.sylaria.common.I_FetchValue;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.MapObject;
import net.sylaria.common.RequestObject;
import net.sylaria.common.exception.TemplateInitException;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.util.StringTools;

/**
 * <p>Description: 子表类</p>
 */
public class UnFixedTable extends BaseComponent implements I_Compile, I_FetchValue
{
    /**
     * Default row limit; limitCount starts here and is otherwise set to the configured value plus
     * one.
     */
    private final static int LIMIT_LINES = 1;

    /**
     * List definition loaded from ObjectCache by init on every call; its columns decide the length
     * and order of the style array.
     */
    private ListObject listObject = null;

    /**
     * Created only by doView, so getTailHtml depends on doView having run first.
     */
    private UnfixedTableQueryList utq = null;

    /**
     * Condition tables built from queryField when init is asked for the query box; they stay null
     * when queryField is blank.
     */
    private TableObject[] tables = null;
    /**
     * 列表Id
     */
    private int listId = -1;
    /**
     * 事务处理单元Id
     */
    private int unitId = -1;
    /**
     * 特殊字段的id列表
     */
    private int[] sysFieldList = null;
    /**
     * 序号字段的id
     */
    private int sequenceField = -1;

    /**
     * Semicolon-separated column definitions, each starting with a list field id and a comma, e.g.
     * "5,text;12,select".
     */
    private String styleDefine = null;
    /**
     * 是不是需要标题
     */
    private boolean isNeedTitle = false;

    private String sortField = null;

    boolean isFormatFloatValue = false;

    private String queryField = null;

    private int limitCount = LIMIT_LINES;

    private String afterActionClass = null;

    /**
     * 计算公式定义
     */
    private String dataItems = null;

    /**
     * True only when the isNeedTitle attribute is exactly "0".
     */
    public boolean isShowColumnName() {
        return isNeedTitle;
    }
    /**
     *
     * @return TableObject
     */
    public TableObject[] getTableObject()
    {
        return tables;
    }
    /**
     * 得到模板初始数据值
     * @return TableObject[]
     */
    public TableObject[] getTemplateTableObject()
    {
        return templateTables;
    }

    /**
     *
     * @param attrs String 处理页面自定义的标签
     * @throws Exception
     */
    public void doInitAttribute(String attrs) throws Exception
    {
        // All attributes are read as strings and converted below; an attribute that is absent or
        // not an integer leaves the field's default in place.
        String _listId = getAttribute("listId");
        String _unitId = getAttribute("unitId");
        String _sysFieldList = getAttribute("sysFieldList");
        String _sequenceField = getAttribute("sequenceField");
        String _limitCount = getAttribute("limitCount");
        String floatValue = getAttribute("floatValue");
        String _actionClass = getAttribute("actionClass");
        dataItems = getAttribute("dataItem");

        // Only the part before the first comma is used, so "12,abc" gives listId 12, while "12"
        // without a comma leaves listId at -1 and makes init throw.
        if(_listId != null)
        {
            int pos = _listId.indexOf(",");
            if(pos != -1)
            {
                if(StringTools.isInteger(_listId.substring(0, pos)))
                    listId = Integer.parseInt(_listId.substring(0,pos), 10);
            }
        }
        if(StringTools.isInteger(_unitId))
            unitId = Integer.parseInt(_unitId, 10);
        if(StringTools.isInteger(_sequenceField))
            sequenceField = Integer.parseInt(_sequenceField, 10);
        // Each comma-separated entry must be an integer; an entry such as " 4" or "x" makes
        // parseInt throw NumberFormatException.
        if(_sysFieldList != null && !_sysFieldList.equals(""))
        {
            String[] temp = _sysFieldList.split(",");
            sysFieldList = new int[temp.length];
            for(int i = 0 ; i < temp.length ; i++)
            {
                sysFieldList[i] = Integer.parseInt(temp[i], 10);
            }
        }

        styleDefine = getAttribute("styleDefine");
        isNeedTitle = StringTools.ifNull(getAttribute("isNeedTitle")).
            equals("0");
        sortField = getAttribute("sortField");
        queryField = getAttribute("queryField");
        // One is added to the configured count, so limitCount "3" is stored as 4 and handed to the
        // query unit as its row limit.
        if(StringTools.isInteger(_limitCount))
        {
            limitCount = Integer.parseInt(_limitCount, 10)+1;
        }
        // Float formatting is switched on only by the exact value "1".
        if(floatValue != null && floatValue.equals("1"))
        {
            isFormatFloatValue = true;
        }

        if (!StringTools.isBlankStr(_actionClass))
        {
            afterActionClass = _actionClass;
        }
    }

    /**
     * 得到请求列表对象
     * @return ListObject
     */
    public ListObject getListObject()
    {
        return listObject;
    }

    /**
     * 初始化各种属性
     * @param request HttpServletRequest
     * @param isShowEdit boolean 是不是需要查询框设置
     */
    private ControlStyle[] init(HttpServletRequest request, boolean isShowEdit)
        throws Exception
    {
        // tempConfig stays null when there is no template, and ObjectCache is then asked with a
        // null configuration.
        String tempConfig = null;

        if (templatePara != null && templatePara.getTemplate() != null)
        {
            // Registers this component in the template context under "o_" plus its display name,
            // for example "o_Items".
            templatePara.getContext().put("o_" + cnName, this);
            tempConfig = templatePara.getTemplate().getTempConfig();
        }

        ResourceBuilder rb = null;

        // A missing or unparsable listId stops processing before any cache lookup.
        if (listId == -1)
            throw new Exception("查询列表Id传递错误");

        /***初始化列表的各个配置***/
        listObject = ObjectCache.getInstance(tempConfig, null).getListObject1(listId);

        // Condition tables are only built when the caller asks for the query box and queryField is
        // non-blank; compile-time init passes false.
        if (isShowEdit && !StringTools.isBlankStr(queryField))
        {
            rb = new ResourceBuilder();
            /**初始条件框**/
            tables = rb.createQueryTableByString(templatePara.getTemplate(),
                                                 queryField);
            // A null result means queryField could not be parsed; the template id and component
            // name go to standard output and the user sees a generic message.
            if (tables == null)
            {
                System.out.println("表单运行错误：模板[ID:"+templatePara.getTemplate().getTemp_Id()+ "]定义的不定长["+ cnName + "]条件解析错误" );
                throw new TemplateInitException("系统运行错误，请联系系统管理员");
            }
        }

        /**初始化从客户请求设置条件框信息**/
        if (tables != null)
        {
            // Fills the condition tables from the current request parameters, through this
            // component as the value source.
            Tools.setQueryTableValues(new RequestObject(request), templatePara,
                                      tables, this);

        }

        /*** find style **/
        ControlStyle[] styleObject = null;

        // The cached style array is returned here, after listObject and tables have already been
        // refreshed, so a cache hit skips only the style building below.
        if (!isDebug && templatePara != null)
        {
            styleObject = (ControlStyle[]) templatePara.
                getTemplate().getTag(name + "_style");
            if (styleObject != null)
                return styleObject;
        }

        // One style per list column, in the same order as listObject.
        styleObject = new ControlStyle[listObject.length()];

        // Each define entry is looked up by its leading "id," prefix in findStyleDefine.
        String[] controlDefine = styleDefine.split(";");

        for (int i = 0; i < listObject.length(); i++)
        {
            ListField field = listObject.get(i);
            int id = field.getListFieldId();
            // Columns with no underlying field get a placeholder style whose control type and list
            // field id are both -1.
            if (field.getField_Id() <= 0)
            {
                styleObject[i] = new ControlStyle();
                styleObject[i].setControlType(-1);
                styleObject[i].setListFieldId(-1);
            }
            /*判断是不是序号字段*/
            else if (id == sequenceField)
            {
                // The sequence field is checked before the system-field test, so a field listed in
                // both is treated only as the sequence field.
                int index = findStyleDefine(id, controlDefine);
                if (index != -1)
                {
                    styleObject[i] = ControlStyle.createControlStyle(
                        controlDefine[index],
                        id);
                    /***校正 序号 字段***/
                    styleObject[i].setSequenceField(true);
                    // The sequence column never keeps a code item; it is reset to an empty string.
                    if (styleObject[i].isCodeItem())
                        styleObject[i].setCodeItem("");
                }
                else
                {
                    // Without its own definition the sequence column gets a default style and is
                    // not flagged as the sequence field.
                    styleObject[i] = ControlStyle.createControlStyle(null, id);
                }
            }
            /**判断是不是特殊字段**/
            else if (isSystemField(id) && id != sequenceField)
            {
                // System fields are flagged as such whether or not a style definition exists for
                // them.
                int index = findStyleDefine(id, controlDefine);
                if (index != -1)
                {
                    styleObject[i] = ControlStyle.createControlStyle(
                        controlDefine[index],
                        id);
                    styleObject[i].setSystemField(true);
                }
                else
                {
                    styleObject[i] = ControlStyle.createControlStyle(null, id);
                    styleObject[i].setSystemField(true);
                }
            }

            else
            {
                // Ordinary columns use their definition if one exists, otherwise a default style.
                int index = findStyleDefine(id, controlDefine);
                if (index != -1)
                {
                    styleObject[i] = ControlStyle.createControlStyle(
                        controlDefine[index],
                        id);
                }
                else
                {
                    styleObject[i] = ControlStyle.createControlStyle(null, id);
                }
            }
        }

        // Stores the freshly built array under name plus "_style" so that later non-debug calls
        // return it early.
        if (!isDebug && templatePara != null)
            templatePara.getTemplate().setTag(name + "_style", styleObject);

        return styleObject;

    }

    /**
     * 判断当前字段是否为特殊字段
     * @param listFieldId int
     * @return boolean
     */
    private boolean isSystemField(int listFieldId)
    {
        // sysFieldList must have been set by the sysFieldList attribute; a match that equals the
        // sequence field does not count.
        for (int i = 0; i < sysFieldList.length; i++)
        {
            if (listFieldId == sysFieldList[i] && listFieldId != sequenceField)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * 检查是否存在自定义的字段自定义段
     * @param listFieldId int
     * @param controlDefine String[]
     * @return int 所在位置，不存在时为-1
     */
    private int findStyleDefine(int listFieldId, String[] controlDefine)
    {
        int _index = -1;
        for (int i = 0; i < controlDefine.length; i++)
        {
            // The trailing comma keeps id 12 from matching an entry for 123; for id 12 and defines
            // {"5,text","12,select"} the result is 1, and with duplicates the first entry wins.
            if (controlDefine[i].startsWith(listFieldId + ","))
            {
                _index = i;
                break;
            }
        }
        return _index;
    }

    /**
     * Query parameters built by doView; null until doView has run.
     */
    private ListObjectPara listObjectPara = null;

    /**
     * 得到当前显示的列表对象
     * @return ListObjectPara
     */
    public ListObjectPara getListObjectPara()
    {
        return listObjectPara;
    }

    /**
     *
     * @param application ServletContext
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @throws Exception
     * @return String
     */
    public String doView(ServletContext application,
                         HttpServletRequest request,
                         HttpServletResponse response)
        throws Exception
    {
        // init runs before the component-data check, so its configuration errors are raised first.
        StringBuffer content = new StringBuffer();
        MessageObject mo = null;

        /**获得查询规则**/
        ComponentData cd = templatePara.getTemplate().getComponent(name);
        String baseSqlStatement = null;
        UserDataManager udm = null;
        /*初始化各各配置信息*/
        ControlStyle[] style = init(request, true);

        // The component data holds the base SQL statement; without it the view cannot be built.
        if (cd != null)
        {
            baseSqlStatement = cd.getTagData();
            udm = UserDataManager.getInsByTemplate(templatePara.getTemplate());
            udm.setConnection(conn);
            // The query unit receives the request, this component and the styles built by init.
            utq = new UnfixedTableQueryList(request, this, style);
            if (afterActionClass != null)
                utq.setAfterActionClass(afterActionClass);
            // unitId and sequenceField are passed on only when their attributes were set to
            // something other than -1.
            if (unitId != -1)
            {
                utq.setUnitId(unitId);
            }
            if (sequenceField != -1)
            {
                utq.setSequenceId(sequenceField);
            }
            utq.setDataManager(udm);
            // The limit is already one above the configured count (see doInitAttribute).
            utq.setLimitRows(limitCount);
            // Combines the condition tables with the base SQL.
            listObjectPara = listObject.getListObjectPara(tables,
                baseSqlStatement, true, true);
            listObjectPara.setFormatFloat(isFormatFloatValue);
            listObjectPara.setTemplateContext(templatePara.getContext());
            if (!StringTools.isBlankStr(sortField))
            {
                listObjectPara.setOtherSortField(sortField);
            }
            listObjectPara.setTemp_Id(templatePara.getTemplate().getTemp_Id());
            // A fixed page size of 5000 rows is used.
            listObjectPara.setPageSize(5000);
            utq.setListObjectPara(listObjectPara);
            I_ValuesObject _request = null;
            // Without an HTTP request, parameter values come from the component's parameterValues
            // map.
            if (request != null)
                _request = new RequestObject(request);
            else
                _request = new MapObject(parameterValues);

            // A result code of -1 means failure and its message becomes the exception text;
            // otherwise the message is the HTML that is returned.
            mo = utq.doQueryByNormal(_request);

            if (mo.getCode() == -1)
                throw new Exception(mo.getMessage());

            content.append(mo.getMessage());
        }
        else
        {
            throw new Exception("数据提取规则不存在");
        }

        return content.toString();

    }

    /**
     *
     * @param application ServletContext
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @throws Exception
     */
    public void doPost(ServletContext application,
                       HttpServletRequest request,
                       HttpServletResponse response)
        throws Exception
    {
        UserDataManager udm = null;
        /*初始化各各配置信息*/
        ControlStyle[] style = init(request, true);

        // Submission uses the same init path and styles as the view, so both sides see identical
        // column settings.
        UnfixedTableEdit ute = new UnfixedTableEdit(request, style, this,
            conn);
        udm = UserDataManager.getInsByTemplate(templatePara.getTemplate());
        udm.setConnection(conn);
        ute.submitData(udm, this);
    }

    /**
     * 得到当前模板
     * @return Template
     * @see net.gartania.engine.common.I_FetchValue#getTemplate()
     */
    public Template getTemplate()
    {
        return templatePara.getTemplate();
    }

    /**
     *
     * @return String
     */
    public String getTailHtml()
    {
        // Delegates to the query unit created by doView.
        return utq.getImmediateScript();
    }

    /**
     *
     * @return String
     */
    public String getComponentName()
    {
        return name;
    }

    /**
     * 取得模板上下文变量的值
     * @param varibleName String
     * @return String
     */
    public String getVariableValue(String varibleName)
    {
        // Returns an empty string when there is no context, when the lookup throws, or when the
        // value is not a String.
        TemplateContext context = templatePara.getContext();
        if (context != null)
        {
            Object o = null;
            try
            {
                o = context.get(varibleName);
            }
            catch (Exception e)
            {

            }
            if (o != null && (o instanceof String))
                return (String) o;
        }
        return "";
    }

    /**
     *
     * @param  components HashMap
     * @return String
     * @throws Exception
     */
    public String getValidJavaScript(HashMap components) throws Exception
    {
        // For name "tab1" this yields "    if(!valid_tab1()) return false;" followed by CRLF.
        return "    if(!" + "valid_" + name + "()) return false;\r\n";
    }

    private boolean isInit = false;

    private int formEncodingType = 0;

    /**
     * 得到当前form是否需要特殊的编码
     * @return int
     */
    public int getFormEncodingType()
    {
        return formEncodingType;
    }

    public void setFormEncodingType(int formEncodingType)
    {
        this.formEncodingType = formEncodingType;
    }

    public String getCompileTopHtml(HashMap components) throws Exception
    {
        ControlStyle[] style = null;
        // isInit restricts init to the first call; on later calls style stays null when it is
        // handed to CompileMediator.
        if (!isInit)
        {
            style = init(null, false);
            isInit = true;
        }

        return CompileMediator.getUnfixCompileTopHtml(components, style, this);
    }

    public FileUpLoad getFileUpload()
    {
        return fileUpload;
    }

    public String getFormElements(HashMap components) throws Exception
    {
        // Contributes no extra form elements.
        return "";
    }    

    private void validSetting() throws Exception
    {
    	// Runs when the tail HTML is compiled and requires both the system field list and the
    	// sequence field to be configured.
    	if(sysFieldList == null)
        {
        	throw new Exception("部件["+cnName+"]定义错误,没有设置系统字段");
        }
        if(sequenceField == -1)
        {
        	throw new Exception("部件["+cnName+"]定义错误,没有设置序号字段");
        }
        
        
    	// Every configured system field must exist in the list as a column flagged as a system
    	// field.
    	for (int i = 0; i < sysFieldList.length; i++)
        {
            ListField field =  findListField(sysFieldList[i]);
            if(field == null)
            {
            	throw new Exception("部件["+cnName+"]定义错误,指定的系统字段在查询列表中不存在");
            }
        }
        
        // The sequence field must also be a system-flagged column of the list.
        ListField field = findListField(sequenceField);
        if(field == null)
        {
        	throw new Exception("部件["+cnName+"]定义错误,指定的序号字段在查询列表中不存在");
        }
        
    }

	private ListField findListField(int index)
	{
		// Matches on list field id and accepts only columns flagged as system fields; relies on
		// listObject having been loaded by init.
		for (int i = 0; i < listObject.length(); i++) {
			if(listObject.get(i).getListFieldId() == index
					&& listObject.get(i).isSystemField())
			{
				return listObject.get(i);
			}
		}
		return null;
	}

    public String getCompileTailHtml(HashMap components)
        throws Exception
    {
    	validSetting();
        StringBuffer sb = new StringBuffer();

        // The components map is shared by all components on the page; these marker keys make the
        // assist popup and unfixedtable.js appear only once even with several sub-tables.
        if (!components.containsKey("InputAssistance"))
        {
            sb.append(
                "<div id=\"textInputAssistance\" style=\"display:none;position:absolute;")
                .append(
                    "background:#E0E0E0;\"><iframe id=\"textinput\" name=\"textinput\" src=\"framecontent.htm\"").append(
                    " frameborder=\"0\"></iframe></div>");
            components.put("InputAssistance", "InputAssistance");
        }
        if (!components.containsKey("unfixtable_bottom_html"))
        {
            sb.append(
                "\r\n<script language=\"javascript\" src=\"sinc/unfixedtable.js\"></script>");
            components.put("unfixtable_bottom_html", "unfixtable_bottom_html");
        }

        // Appends the calculation script, if any, after the shared markup.
        addCalcuteJavaScript(components, sb);

        return sb.toString();
    }

    /**
     * 拼写计算脚本
     * @param components HashMap
     * @param sb StringBuffer
     */
    private void addCalcuteJavaScript(HashMap components, StringBuffer sb)
    {
        // Without a dataItem attribute no calculation script is emitted.
        if(dataItems == null || dataItems.trim().equals(""))
            return ;

        String replaceStr = "FD[" + name + "_";
        // Every "FD[" reference gets this component's name as a prefix. For example, "FD[price]"
        // becomes "FD[tab1_price]" when name is "tab1", so that formulas from several tables on
        // one page do not collide. The field itself keeps the unprefixed text.
        String _dataItems = dataItems.replaceAll("FD\\[", replaceStr);       
		// Sections are separated by ";;": the first holds "formula,precision,event" and the
		// optional second holds the sum definitions.
		String[] _cals = _dataItems.split(";;");

        if (!components.containsKey("datalist_bottom_html"))
        {
            sb.append(
                "\r\n<script language=\"javascript\" src=\"sinc/listitems.js\"></script>");
            components.put("datalist_bottom_html", "datalist_bottom_html");
        }

        // Splitting on commas means the formula itself cannot contain a comma; for
        // "FD[tab1_a]*FD[tab1_b],2,onchange" the formula is the first part, the precision is 2 and
        // the event is onchange.
        String[] mytemp = _cals[0].split(",");

        String formula = mytemp[0];
        // A missing precision is written as a bare JavaScript null, while the event name is later
        // wrapped in quotes and so becomes the string "null".
        String precision = "null";
        String fireEventName = "null";
        String objName = "line_" + name;

        if (mytemp.length > 1 && !mytemp[1].equals(""))
            precision = mytemp[1];
        if (mytemp.length > 2 && !mytemp[2].equals(""))
            fireEventName = mytemp[2];

        // With name "tab1" this defines cal_line_tab1 and a function tab1_init that builds a
        // LineFormula, names it "script_tab1", initialises it, adds the sums and calls
        // calculateAll.
        sb.append("\r\n<script language=\"javascript\">\r\n");
        sb.append("var cal_").append(objName).append(" = null;");
        sb.append("\r\nfunction ").append(name).append("_").append(
            "init()\r\n");
        sb.append("{\r\n");
        sb.append("    cal_").append(objName).append(
            " = new LineFormula(\"");
        sb.append(formula).append("\"");
        sb.append(",").append(precision).append(",\"").append(fireEventName)
            .append("\");\r\n");
        sb.append("    cal_").append(objName).append(".name = \"script_").append(
            name).append("\";\r\n");

        sb.append("    cal_").append(objName).append(
            ".init();\r\n");

        // The sum section is optional and is ignored when blank.
        if (_cals.length > 1 && _cals[1] != null &&
            !_cals[1].trim().equals(""))
        {
            // Only the text before the first ";" holds sum entries, and the text after it is the
            // default precision; later parts are ignored.
            String[] temp0 = _cals[1].split(";");

            // Sum entries are separated by "#", each "field,target[,precision]"; an entry with
            // fewer than two parts makes _data[1] throw ArrayIndexOutOfBoundsException.
            String[] temp = temp0[0].split("#");

            for (int i = 0; i < temp.length; i++)
            {
                String[] _data = temp[i].split(",");
                String subObjName = "sum_" + name + "_" + i;
                String _precision = null;
                // An integer third part wins; otherwise the default precision applies, so
                // "total,sumTotal,2#qty,sumQty;0" gives 2 for total and 0 for qty.
                if(_data.length > 2 && StringTools.isInteger(_data[2]))
                {
                    _precision = _data[2];
                }else
                {
                    _precision = (temp0.length > 1) ? temp0[1] : "null";
                }

                // For i = 0 this writes var sum_tab1_0 = new sumFormula("tab1_total","sumTotal",2)
                // and registers it with addSum.
                sb.append("    var ").append(subObjName).append(
                    " = new sumFormula(\"").append(name).append("_").append(
                    _data[0]);
                sb.append("\",\"").append(_data[1]).append("\",").append(
                    _precision).append(");\r\n");
                sb.append("    cal_").append(objName).append(".addSum(").append(
                    subObjName).append(")\r\n");
            }
        }
        sb.append("    cal_").append(objName).append(
            ".calculateAll();\r\n");

        sb.append("}");

        // The insert and delete handlers rebuild the formulas by rerunning init, then call the
        // optional _OnInsertRow_1 or _OnDeleteRow_1 hook, swallowing any error it raises.
        sb.append("\r\n\r\nfunction ").append(name).append("_OnInsertRow()\r\n");
        sb.append("{\r\n");
        sb.append("    ").append(name).append("_init();\r\n");
        sb.append("    try{").append(name).append("_OnInsertRow_1();}catch(e){}\r\n");
        sb.append("}\r\n");

        sb.append("\r\nfunction ").append(name).append("_OnDeleteRow()\r\n");
        sb.append("{\r\n");
        sb.append("    ").append(name).append("_init();\r\n");
        sb.append("    try{").append(name).append("_OnDeleteRow_1();}catch(e){}\r\n");
        sb.append("}\r\n");

        // Calls the init function once as soon as the script is loaded.
        sb.append(name).append("_init();");

        sb.append("\r\n</script>\r\n");

    }

    public String getCompileAlertMessage()
    {
        // This component supplies no compile-time alert message.
        return null;
    }

}
