package net.gartania.engine.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.ComponentData;
import net.gartania.engine.ListField;
import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ListResult;
import net.gartania.engine.ResourceBuilder;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.common.I_Compile;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.common.Tools;
import net.gartania.engine.compile.CompileMediator;
import net.gartania.engine.manager.UserDataManager;
import net.gartania.engine.node.context.QueryListContext;
import net.sylaria.common.I_FetchValue;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.RequestObject;
import net.sylaria.common.exception.TemplateInitException;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.util.StringTools;

public class CodeEditListComponent extends BaseComponent implements I_Compile,I_FetchValue
{
	/**
	 * Matches a listStyle of "width" or "width,height" digits, e.g. "300" or "300,200". Only a
	 * matching value is passed on as extra constructor arguments in getCompileTailHtml.
	 */
	private final static String REG_WIDTH_HEIGHT = "[0-9]+(\\,[0-9]+)?";
	/**
	 * Indexed by editStyle 0 and 1 to give both the input type and the setter function suffix, so
	 * the onclick name_setradio or name_setcheckbox in the markup matches the function written by
	 * getCheckSetterScript.
	 */
	private final static String[] EDIT_STYLE = {"radio","checkbox"};
	
	/**
	 * Query list definition loaded in init from the object cache; after init, nameFieldIndex and
	 * valueFieldIndex are positions within it.
	 */
	private ListObject listObject = null;

	/**
	 * Query tables parsed from queryField in init. For editStyle 4, getDataFromQueryList may
	 * append an equality condition to one of them, or create a one-table array when none were
	 * parsed.
	 */
	private TableObject[] tables = null;
	private String queryField = null;
	
	/**
	 * Stays -1 unless strList contains a comma with an integer before it, e.g. "12,x" gives 12; -1
	 * selects the dictionary path in every data method.
	 */
	private int listId = -1;
    private String strList = null;
    private int column = -1;
    /**
     * Holds the configured field id after doInitAttribute, and init replaces it with a 0-based
     * position in listObject. In dictionary mode init is not run, so it stays a 1-based position
     * into each code item array.
     */
    private int nameFieldIndex = -1;
    /**
     * Keeps the original nameField text because it forms the element name name_usedIndexName,
     * which the markup, the setter script and the validation registration must all share.
     */
    private String usedIndexName = null;
    /**
     * Converted the same way as nameFieldIndex: configured id first, list position after init, or
     * a 1-based code item position in dictionary mode.
     */
    private int valueFieldIndex = -1;
    // 0 radio, 1 checkbox, 2 select, 3 tree, 4 value to name, 5 value to name as checkbox list, 6 assistance menu
    private int editStyle = -1;
    /**
     * "idPosition,parentPosition" as 1-based result positions for the list tree, e.g. "3,4";
     * getValidJavaScript requires the comma.
     */
    private String hierarchy = null;
    private String listStyle = null;
    /**
     * Name of the bound form field. Its current value is read from the context as "F_" +
     * formField, and the generated scripts write into the element with this id.
     */
    private String formField = null;

	/**
	 * Parses the attributes from attrMap into fields; doView, getPureCode and the compile methods
	 * depend on the editStyle, formField and raw field ids set here. Attributes that are not
	 * integers leave the matching index or style at -1.
	 */
	protected void doInitAttribute(String attrs) throws Exception
	{
        String nameField = getAttribute("nameField");
        String valueField = getAttribute("valueField");
        String strColumn = getAttribute("column");
        String strEditStyle = getAttribute("editStyle");
        int pos = -1;
        queryField = getAttribute("queryField");
        hierarchy = getAttribute("hierarchy");
        strList = getAttribute("listId");//数值1,字典名称2,自定义字典项（多个以逗号分隔）
        formField = getAttribute("formField");
        listStyle = getAttribute("listStyle");//显示样式
        
        // A comma marks query list mode. Without a comma, or with a non-numeric prefix, listId
        // stays -1 and the whole strList goes to getCodeItems as the dictionary spec.
        if(strList != null)
        {
            pos = strList.indexOf(",");
            if(pos != -1)
            {
                if(StringTools.isInteger(strList.substring(0,pos)))
                    listId = Integer.parseInt(strList.substring(0,pos),10);
            }
        }

        if(StringTools.isInteger(nameField))
        {
            usedIndexName = nameField;
            nameFieldIndex = Integer.parseInt(nameField,10);
        }

        if(StringTools.isInteger(valueField))
            valueFieldIndex = Integer.parseInt(valueField,10);
        
        if(StringTools.isInteger(strEditStyle))
            editStyle = Integer.parseInt(strEditStyle,10);
        if(StringTools.isInteger(strColumn))
        {
            // The configured value is stored plus one, so column "2" lays out 3 cells per row.
            // When the attribute is absent, column stays -1 and items are written inline,
            // separated by &nbsp;, with no table.
            column = Integer.parseInt(strColumn,10);
            column++;
        }
	}
    /**
     * Appended verbatim to every input and select tag; doView sets it to " disabled" when write
     * permission is missing.
     */
    private String disabled = "";

	/**
	 * Uses the template's configuration name when template data is present, else null, so list and
	 * table lookups go to the matching cache instance.
	 */
	private ObjectCache getObjectCache()
	{
    	String tempConfig = (templatePara != null && templatePara.getTemplate() != null) ? templatePara.getTemplate().getTempConfig() : null;
    	return ObjectCache.getInstance(tempConfig,null);
	}

	/**
	 * Wraps the servlet request for Tools.setQueryTableValues and QueryListContext; only init sets
	 * it.
	 */
	private I_ValuesObject _request = null;
   	/**
   	 * Must run before any list-based fetch. It loads listObject, converts the configured field ids
   	 * into positions within it, and fills the query table values from the request, passing this
   	 * component as the value fetcher (see getVariableValue).
   	 */
   	private void init(HttpServletRequest request) throws Exception
	{
		ResourceBuilder rb = null;
		_request = new RequestObject(request);
		
        listObject = getObjectCache().getListObject1(listId);
        // Throws when the configured id is not among the list fields.
        nameFieldIndex = getListFieldIndexById(nameFieldIndex,"名称字段");
        valueFieldIndex = getListFieldIndexById(valueFieldIndex,"数值字段");

        if(!StringTools.isBlankStr(queryField))
        {
            rb = new ResourceBuilder();
            tables = rb.createQueryTableByString(this.templatePara.getTemplate(),queryField);

            // A null parse result means the condition string could not be resolved. The template
            // id and component name are logged, and a generic init exception is raised.
            if(tables == null)
            {
                System.out.println("表单运行错误：" + "模板[ID:" + this.templatePara.getTemplate().getTemp_Id() + "]定义的格式化编辑["+cnName+"]条件解析错误");
                throw new TemplateInitException("系统运行错误，请联系系统管理员");
            }
            Tools.setQueryTableValues(_request,templatePara,tables,this);
        }
	}

	/**
	 * 
	 * @param attrMap Map
	 * @param request HttpServletRequest
	 * @param cData ComponentData
	 * @return String[][]
	 * @throws Exception
	 */
	public String[][] getPureCode(Map attrMap, HttpServletRequest request, ComponentData cData) throws Exception
	{
    	// Public entry that returns bare [value, name] pairs with no HTML. It reparses the
    	// attributes from the given map first, so the result follows that map rather than earlier
    	// calls.
    	this.attrMap = attrMap;
    	doInitAttribute(null);
    	// Without a valid list id this is the dictionary path, where no list definition is needed.
    	if(listId != -1) init(request);
    	String[][] values = null;
        //数据库编辑
        if(listId != -1) values = getDataFromQueryList(cData);
        //字典表编辑
        else values = getDataFromCode(null);
		return values;
	}
    
	/**
	 * Linear search that maps a list field id to its position, e.g. fields with ids 5, 9 and 12
	 * and index 9 give 1. A missing id throws, with the given label in the message.
	 */
	private int getListFieldIndexById(int index,String name) throws Exception
	{
		for(int i = 0;i < listObject.length();i++)
        {
          if(listObject.get(i).getListFieldId() == index) return i;
        }
		throw new Exception("部件["+cnName + "]" + name + "不在指定查询列表字段内");
	}
    
	/**
	 * Renders the edit control for the current request, choosing the builder by editStyle; unknown
	 * styles return null.
	 */
	public String doView(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
        // The assistance menu has no body markup; its script comes from getCompileTailHtml.
        if(editStyle == 6) return "";
        // 0 hides the control and -1 leaves it editable. Any other value is a bit mask in which
        // bit 2 grants writing, e.g. 1 renders disabled and 3 renders editable.
        int right = getPermitAccess(request);
        if(right == 0) return "";
        if(right != -1) 
        {
            // without write permission the controls are rendered disabled
            if((right & 2) != 2)
            {
                disabled = " disabled";
            }
        }
        // List definition and query conditions are loaded for this render before any builder reads
        // them.
        if(listId != -1) init(request);
        
        switch(editStyle)
        {
            case 0:
            case 1:
            case 2:
                return getNormalEdit();
            case 3:
                if(listId != -1) return createJsTreeFromList();
                return createJsTreeFromCode();
            // Styles 4 and 5 are read-only views of the stored value.
            case 4:
            case 5:
                return showNameByCodeValue();
        }
        return null;

	}

    /**
     * No server-side post handling: the setter scripts copy choices client-side into the formField
     * element.
     */
    public void doPost(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
	}
    
    /**
     * Returns the attribute that marks an option as chosen. For radio and select the string form
     * of fValue is compared. For checkbox styles 1 and 5, fValue must already be a String[], e.g.
     * ["a","b"] marks item "b" checked. Null gives "".
     */
    private String jSelected(Object fValue,String value)
    {
        if(fValue == null) return "";
        switch(editStyle)
        {
        case 0:
            if(String.valueOf(fValue).equals(value)) return " checked";
            break;
        case 1:
        case 5:
            {
                String [] _values = (String [])fValue;
                for(int i = 0;i < _values.length;i++)
                {
                   if(_values[i].equals(value)) return " checked";
                }
            }
            break;
        case 2:
            if(String.valueOf(fValue).equals(value)) return " selected";
            break;
        }
        return "";
    }
    
    /**
     * Read-only display. Style 4 returns the escaped name of the row whose value equals the
     * current field value, or null when no row matches. Style 5 renders every item as a disabled
     * checkbox and ticks those in the comma-separated field value.
     */
    private String showNameByCodeValue() throws Exception
    {
        TemplateContext context = templatePara.getContext();
        String fieldValue = null;
        String[][] values = null;
        if(context != null)
        {
            Object o = context.get("F_" + formField);
            if(o != null) fieldValue = String.valueOf(o);
        }
        
        // When name and value are the same field no lookup is needed, so the stored value itself
        // is escaped and shown.
        if(nameFieldIndex == valueFieldIndex && editStyle == 4) return fieldValue == null ? null : StringTools.toHtmlElementValue(fieldValue);

        if(listId != -1) values = getDataFromQueryList(null);
        else values = getDataFromCode(null);
        
        
        if(editStyle == 4 && values != null)
        {
            for(int i = 0;i < values.length;i++)
            {
                if(values[i][0].equals(fieldValue)) return StringTools.toHtmlElementValue(values[i][1]);
            
            }
        }
        else if(editStyle == 5)
        {
            StringBuffer content = new StringBuffer();
            int px = 0;
            String css = getCommomCssStyle(listStyle);
            // Split into an array because jSelected expects a String[] for style 5.
            String[] temp = fieldValue == null ? null : fieldValue.split(",");

            for(int i = 0;i < values.length;i++)
            {
                // column -1 means inline layout, so each item after the first is preceded by a
                // non-breaking space.
                if(column == -1 && content.length() > 0) content.append("&nbsp;");
               
                if(column > 0)
                {
                    // Grid layout: px counts cells in the current row, so with column 3 and 7
                    // items the rows hold 3, 3 and 1 cells.
                    if(px == 0) content.append("<tr>");
                    content.append("<td class=\"rs1\">");
                }
                content.append("<input type=\"checkbox\" disabled")
                .append(" value=\"").append(StringTools.toHtmlElementValue(values[i][0])).append("\"")
                .append(" name=\"").append(name).append("_").append(usedIndexName).append("\"")
                .append(" id=\"").append(name).append("_").append(usedIndexName).append("\"")
                .append(css)
                .append(jSelected(temp,values[i][0]))
                .append(">").append(StringTools.toHtmlElementValue(values[i][1]));
                
                
                if(column > 0)
                {
                    content.append("</td>");
                    px++;
                    if(px == column)
                    {
                        content.append("</tr>");
                        px = 0;
                    }
                }
            }
            
            if(column > 0)
            {
                // Pads the last partial row so the table stays rectangular, e.g. a row with 1 of 3
                // cells gets 2 empty cells.
                if(px != 0 && px < column)
                {
                    for(;px < column;px++) content.append("<td>&nbsp;</td>");
                }
                // The table wrapper is inserted only after all cells have been written, so the
                // grid rows sit inside it.
                content.insert(0,"<table class=\"rstab\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\">\r\n")
                .append("\r\n</table>");
            }
            return content.toString();
        }
        
        return null;
    }
    
	/**
	 * Builds radio, checkbox or select markup from [value, name] pairs. It marks the option
	 * matching the current field value and wires each control to its setter function from
	 * getCompileTopHtml.
	 */
	private String getNormalEdit() throws Exception
	{
        String[][] values = null;
        StringBuffer content = new StringBuffer();
        String css = getCommomCssStyle(listStyle);
        TemplateContext context = templatePara.getContext();
        Object fieldValue = null;
         if(context != null) fieldValue = context.get("F_" + formField);
         // Checkbox values are stored comma separated, e.g. "a,c" becomes ["a","c"], so jSelected
         // can test each item.
         if(fieldValue != null && editStyle == 1) fieldValue = String.valueOf(fieldValue).split(",");
         
         if(listId != -1) values = getDataFromQueryList(null);
         else values = getDataFromCode(null);
         
        if(values != null)
        switch(editStyle)
        {
        case 0://radio
        // Checkbox shares the radio builder; EDIT_STYLE[editStyle] picks the input type and the
        // setter name.
        case 1:
            {
                int px = 0;
                for(int i = 0;i < values.length;i++)
                {
                    if(column == -1 && content.length() > 0) content.append("&nbsp;");
                   
                    if(column > 0)
                    {
                        if(px == 0) content.append("<tr>");
                        content.append("<td class=\"rs1\">");
                    }
                    // name and id are both name_usedIndexName. getCheckSetterScript collects the checked values by
                    // this name, and getValidJavaScript registers the same name.
                    content.append("<input type=\"").append(EDIT_STYLE[editStyle])
                    .append("\" value=\"").append(StringTools.toHtmlElementValue(values[i][0])).append("\"")
                    .append(" name=\"").append(name).append("_").append(usedIndexName).append("\"")
                    .append(" id=\"").append(name).append("_").append(usedIndexName).append("\"")
                    .append(" onclick=\"").append(name).append("_set").append(EDIT_STYLE[editStyle]).append("()\"")
                    .append(css)
                    .append(jSelected(fieldValue,values[i][0]))
                    .append(disabled).append(">").append(StringTools.toHtmlElementValue(values[i][1]));
                    
                    
                    if(column > 0)
                    {
                        content.append("</td>");
                        px++;
                        if(px == column)
                        {
                            content.append("</tr>");
                            px = 0;
                        }
                    }
                }
                
                if(column > 0)
                {
                    if(px != 0 && px < column)
                    {
                        for(;px < column;px++) content.append("<td>&nbsp;</td>");
                    }
                    content.insert(0,"<table class=\"rstab\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\">\r\n")
                    .append("\r\n</table>");
                }
            }
            break;
        case 2:
            // The leading empty option lets the user choose no value.
            content.append("<select name=\"").append(name).append("_select\"")
            .append(" onchange=\"")
            .append(name).append("_setSelectValue(this)\"")
            .append(css).append(disabled)
            .append("><option></option>");
             for(int i = 0;i < values.length;i++)
             {
                 content.append("<option").append(jSelected(fieldValue,values[i][0])).append(" value=\"").append(StringTools.toHtmlElementValue(values[i][0])).append("\">").append(StringTools.toHtmlElementValue(values[i][1])).append("</option>");
             }
             content.append("</select>");
             break;
        }
        else if(editStyle == 2)
        {
            content.append("<select name=\"").append(name).append("_select\"")
            .append(" onchange=\"")
            .append(name).append("_setSelectValue(this)\"")
            .append(css).append(disabled)
            .append("><option>&nbsp;&nbsp;</option>");
             content.append("</select>");
        }
        
        return content.toString();
	}

    /**
     * Reads dictionary items for strList. Each item is a String[] and the name and value indexes
     * are 1-based positions in it, e.g. valueField 1 and nameField 2 take arr[0] as value and
     * arr[1] as name. An empty list yields null, not an empty array, and callers test for null.
     */
    private String[][] getDataFromCode(String uid)
    {
		String[][] temp = null;
        UserDataManager udm = UserDataManager.getInstance();
		udm.setConnection(conn);
        ArrayList list = udm.getCodeItems(strList,uid);
        if(list.size() > 0)
        {
            temp = new String[list.size()][2];
            for(int i = 0;i < list.size();i++)
            {
                String [] arr = (String[])list.get(i);
                temp[i][0] = arr[valueFieldIndex - 1];
                temp[i][1] = arr[nameFieldIndex - 1];
            }
        }
        return temp;
    }
    
	/**
	 * Runs the component's compiled query (its tag data) over listObject and returns one [value,
	 * name] row per result, read at the positions set by init. A missing component definition
	 * throws; an empty result logs a warning and returns null.
	 */
	private String[][] getDataFromQueryList(ComponentData cd) throws Exception
    {
		String[][] temp = null;
        // getPureCode passes its own data; the render paths pass null and look the component up by
        // name.
        if(cd == null) cd = templatePara.getTemplate().getComponent(name);
        UserDataManager udm = null;
		String baseSqlStatement = null;
		ListResult listResult = null;
		ListObjectPara listObjectPara = null;
		if(cd != null)
		{
			udm = UserDataManager.getInsByTemplate(templatePara.getTemplate());
			udm.setConnection(conn);
			baseSqlStatement = cd.getTagData();
			udm = UserDataManager.getInstance();
			udm.setConnection(conn);
			Object fieldValue = null;
            // For the name lookup only the row whose value equals the current field value is
            // needed, so an equality condition is added on the value field.
            if(editStyle == 4)
            {
                // restrict the query to the row matching the current form value
                ListField item = listObject.get(valueFieldIndex);
                // The alias has the form table.field, e.g. "t.code" gives table alias "t" and
                // field name "code".
                String fieldAlias = item.getFieldAlias();
                int posInt = fieldAlias.indexOf(".");
                TableField tField = new TableField();
                tField.setOperator("=");
                tField.setFieldName(fieldAlias.substring(posInt + 1));
                tField.setFieldType(item.getFieldType());
                
                TemplateContext context = templatePara.getContext();
                if(context != null) fieldValue = context.get("F_" + formField);
                
                // Without a current value there is nothing to filter on, so this throws. The
                // logged message adds a hint when the template has an input parameter and the
                // request carries querystring.
                if(fieldValue == null)
                {
                	String errorMsg = "获取当前格式化编辑关联字段值错误";
                	if(!templatePara.getTemplate().getInputParameter().equals("") && this.templatePara.getContext().getRequest().getParameter("querystring") != null)
                		errorMsg += "，可能是模板设置了条件限制，但使用querystring重复调用";
                	System.out.println("表单错误：" + errorMsg);
                	throw new Exception("获取当前格式化编辑关联字段值错误");
                }

                tField.setFieldValue(String.valueOf(fieldValue));
                String alias = fieldAlias.substring(0,posInt);
                // The condition joins the parsed table whose alias matches, ignoring case; when
                // none matches it is not added. Without parsed tables, a one-element array is
                // built from the cache entry for the alias.
                if(tables != null)
                {
                    for(int i = 0;i < tables.length;i++)
                    {
                            if(tables[i].getAlias().equalsIgnoreCase(alias))
                            {
                                tables[i].add(tField);
                                break;
                            }
                    }
                }
                else
                {
                    tables = new TableObject[1];
                    tables[0] = getObject(alias);
                    tables[0].add(tField);
                }
            }
			listObjectPara = listObject.getListObjectPara(tables,baseSqlStatement);
			listObjectPara.setTemp_Id(templatePara.getTemplate().getTemp_Id());
			listObjectPara.setTemplateContext(templatePara.getContext());
			listObjectPara.setPageSize(0);
			listObjectPara.setListStyle(ListObject.LIST_STYLE_DIRECT);
			listResult = udm.makeQuery(listObjectPara);
			if(listResult.length() > 0)
			{
				temp = new String[listResult.length()][2];
				// The query context is built over the result and attached to the parameters before
				// any field value is read.
				QueryListContext context = new QueryListContext(listObject,_request,templatePara);
				context.setListResult(listResult);
				context.setConnection(conn);
				listObjectPara.setContext(context);
				
				for(int i = 0;i < listResult.length();i++)
				{
					listResult.get(i).get(valueFieldIndex).getListFieldValue();
					listResult.get(i).get(nameFieldIndex).getListFieldValue();
					
					temp[i][0] = listResult.get(i).get(valueFieldIndex).getOriginalValue();
					temp[i][1] = listResult.get(i).get(nameFieldIndex).getOriginalValue();
				}
			}
			else
			{
				System.out.println("表单运行警告：" + "模板[ID号:" + templatePara.getTemplate().getTemp_Id() + "]的格式化编辑["+cnName+"]关联值["+fieldValue+"]对应的数据字典不存在");
			}
		}
		else throw new Exception("部件[" + cnName +"]数据提取规则不存在，请重新编译保存");
        return temp;
    }
	
	/**
	 * Builds a table object from the cache entry for an alias, where element 0 is the table name
	 * and element 1 the business name. Returns null when the alias is unknown.
	 */
	private TableObject getObject(String alias)
	{
		TableObject table = null;
		String [] temp = null;
		temp = getObjectCache().getTableByAlias(alias);

		if(temp != null)
		{
			table = TableObject.getInstance();
			table.setAlias(alias);
			table.setTableName(temp[0]);
			table.setBusinessName(temp[1]);
		}
		return table;
	}

    /**
     * Builds a dTree script from the query list, using hierarchy to link each row to its parent
     * under a root node 0 labelled with cnName. The row matching the current field value is
     * highlighted and stored in selected_<name>, so the click handler from getCompileTopHtml can
     * clear it later.
     */
    private String createJsTreeFromList() throws Exception
    {
        StringBuffer js = new StringBuffer();
        ComponentData cd = templatePara.getTemplate().getComponent(name);
        UserDataManager udm = null;
        String baseSqlStatement = null;
        ListResult listResult = null;
        ListObjectPara listObjectPara = null;
        String [] ids = hierarchy.split(",");
        String setObjectJs = null;
        if(cd != null)
        {
            udm = UserDataManager.getInsByTemplate(templatePara.getTemplate());
            udm.setConnection(conn);
            baseSqlStatement = cd.getTagData();
            TemplateContext context = templatePara.getContext();
            Object fieldValue = null;
            if(context != null) fieldValue = context.get("F_" + formField);
            // hierarchy holds 1-based result positions, so "3,4" reads the id at position 2 and
            // the parent id at position 3. Unlike valueFieldIndex, these are not mapped through
            // listObject.
            int id = Integer.parseInt(ids[0],10) - 1;
            int pid = Integer.parseInt(ids[1],10) - 1;

            if(udm == null)
            {
                udm = UserDataManager.getInsByTemplate(templatePara.getTemplate());
                udm.setConnection(conn);
            }

            listObjectPara = listObject.getListObjectPara(tables,baseSqlStatement);
            listObjectPara.setTemp_Id(templatePara.getTemplate().getTemp_Id());
            listObjectPara.setTemplateContext(context);
            listResult = udm.makeQuery(listObjectPara);
            // Columns per row: record id, parent id, hidden value, label and tree node number. Row
            // 0 is the root with id "0" and node 0; result row i becomes node i + 1.
            String[][] temp = new String[listResult.length() + 1][5];
            HashMap values = new HashMap();
            temp[0][0] = "0";//ID 标识
            temp[0][1] = "-1";//当前ID 父ID
            temp[0][2] = "";//隐藏值
            temp[0][3] = cnName;//显示值
            temp[0][4] = "0";//树ID
            values.put(temp[0][0],temp[0]);

            for(int i = 0; i < listResult.length();i++)
            {
                temp[i + 1][0] = listResult.get(i).get(id).getOriginalValue();
                temp[i + 1][1] = listResult.get(i).get(pid).getOriginalValue();
                temp[i + 1][2] = listResult.get(i).get(valueFieldIndex).getOriginalValue();
                temp[i + 1][3] = listResult.get(i).get(nameFieldIndex).getOriginalValue();
                temp[i + 1][4] = String.valueOf(i + 1);
                // Only the first row with a given record id is registered for parent lookup. Later
                // duplicates still become nodes, but they cannot act as parents and are never
                // highlighted.
                if(!values.containsKey(temp[i + 1][0]))
                {
                    values.put(temp[i + 1][0],temp[i + 1]);
                    // Column 0 is reused for the style attribute once the id has been registered.
                    // Parent lookup reads only column 4 of the mapped array, so the overwrite does
                    // not change it.
                    if(String.valueOf(fieldValue).equals(temp[i + 1][0]))
                    {
                        temp[i + 1][0] = " style=\\\"background:#000000; color:#FFFFFF\\\"";
                        setObjectJs = "selected_" + name + " = document.getElementById(\"" + this.name + "_" + temp[i + 1][4] + "\");\r\n";
                    }
                    else temp[i + 1][0] = "";
                }
                else temp[i + 1][0] = "";
            }

            js.append("var ").append("d_").append(this.name)
            .append(" = new dTree(\"").append("d_").append(this.name).append("\", \"simg/treeimg\");\r\n");

            // The root is highlighted when the current value is "0", the id given to it.
            if(String.valueOf(fieldValue).equals(temp[0][0]))
            {
                setObjectJs = "selected_" + this.name + " = document.getElementById(\"" + this.name + "_0\");\r\n";
                temp[0][0] = " style=\\\"background:#000000; color:#FFFFFF\\\"";
            }
            else temp[0][0] = "";
            
            js.append("d_").append(this.name).append(".add(").append("0,-1")
            .append(",\"<span class=\\\"pd\\\" id=\\\"").append(this.name).append("_0\\\" onclick=\\\"return ").append(name).append("_setValue('0',this)\\\"").append(temp[0][0]).append(">").append(cnName).append("</span>\");\r\n");

            for(int i = 1;i < temp.length;i++)
            {
                // An unknown parent id attaches the node to the root. For example, pid "7" with
                // record 7 at node 3 gives add(n,3,...), while an unknown pid gives add(n,0,...).
                String[] _temp = (String[])values.get(temp[i][1]);//pid
                String _pId = _temp == null ? "0" : _temp[4];
                js.append("d_").append(this.name).append(".add(").append(temp[i][4]).append(",").append(_pId)
                .append(",\"<span id=\\\"").append(this.name).append("_").append(temp[i][4]).append("\\\" class=\\\"pd\\\" onclick=\\\"return ").append(name).append("_setValue('").append(StringTools.toJavaScript(temp[i][2]))
                .append("',this)\\\"").append(temp[i][0]).append(">").append(StringTools.toJavaScript(StringTools.toHtmlElementValue(temp[i][3]))).append("</span>\");\r\n");
            }
            
            if(setObjectJs == null) setObjectJs = "";
            js.append("document.write(").append("d_").append(this.name).append(");");
            js.insert(0,"\r\n<script language=\"javascript\">\r\n<!--\r\n")
            .append(setObjectJs)
            .append("\r\n//-->\r\n</script>");
        }
        else throw new Exception("部件[" + cnName + "]数据提取规则不存在，请重新编译保存");

        return js.toString();
    }
    
    /**
     * Builds a flat dTree from dictionary items, with every item a child of root node 0, numbered
     * from 1 in list order. Clicking an item sets the form field to the item value; clicking the
     * root sets it to "".
     */
    private String createJsTreeFromCode() throws Exception
    {
        StringBuffer js = new StringBuffer();
        String[][] temp = getDataFromCode(null);
        String setObjectJs = null;
        String[] style = null;
        TemplateContext context = templatePara.getContext();
        Object fieldValue = null;
        if(context != null) fieldValue = context.get("F_" + formField);
        // A null dictionary result becomes an empty array, so only the root is drawn.
        if(temp == null) temp = new String[0][2];
        style = new String[temp.length + 1];
        
        js.append("var ").append("d_").append(this.name)
        .append(" = new dTree(\"").append("d_").append(this.name).append("\", \"simg/treeimg\");\r\n");

        // String.valueOf turns a null field value into the text "null", so only an empty stored
        // value highlights the root.
        if(String.valueOf(fieldValue).equals(""))
        {
            setObjectJs = "selected_" + this.name + " = document.getElementById(\"" + this.name + "_0\");\r\n";
            style[0] = " style=\\\"background:#000000; color:#FFFFFF\\\"";
        }
        else style[0] = "";

        js.append("d_").append(this.name).append(".add(").append("0,-1")
        .append(",\"<span class=\\\"pd\\\" onclick=\\\"return ").append(name).append("_setValue('',this)\\\"").append(style[0]).append(">").append(cnName).append("</span>\");\r\n");

        for(int i = 0;i < temp.length;i++)
        {
            if(String.valueOf(fieldValue).equals(temp[i][0]))
            {
                setObjectJs = "selected_" + this.name + " = document.getElementById(\"" + this.name + "_" + (i + 1) + "\");\r\n";
                style[i] = " style=\\\"background:#000000; color:#FFFFFF\\\"";
            }
            else style[i] = "";
            js.append("d_").append(this.name).append(".add(").append(i + 1).append(",0")
             .append(",\"<span id=\\\"").append(this.name).append("_").append(i + 1).append("\\\" class=\\\"pd\\\" onclick=\\\"return ").append(name).append("_setValue('").append(StringTools.toJavaScript(temp[i][0]))
             .append("',this)\\\"").append(style[i]).append(">").append(StringTools.toJavaScript(StringTools.toHtmlElementValue(temp[i][1]))).append("</span>\");\r\n");
        }
        
        js.append("document.write(").append("d_").append(this.name).append(");\r\n");
        js.insert(0,"\r\n<script language=\"javascript\">\r\n<!--\r\n")
        .append(setObjectJs)
        .append("\r\n//-->\r\n</script>");
        return js.toString();

    }
	
	/**
	 * Value callback passed to Tools.setQueryTableValues in init. It returns the context entry
	 * only when that entry is a String; a missing context, a lookup exception or any other type
	 * gives "".
	 */
	public String getVariableValue(String varibleName)
	{
		TemplateContext context = templatePara.getContext();
		if(context != null)
		{
			Object o = null;
			try {o = context.get(varibleName);}catch(Exception e){}
			if(o != null && (o instanceof String)) return (String)o;
		}
		return "";
	}
	
	/**
	 * Compile-time check of the settings. Styles 0 to 2 register the rendered control with the
	 * bound field so validation targets it: name_usedIndexName as radio or checkbox, and
	 * name_select as select. Returns "" when the settings pass.
	 */
	public String getValidJavaScript(HashMap components) throws Exception
    {
        if(editStyle == -1) throw new Exception("部件[" + cnName+"]编辑方式设置不能为空");
        //listId == -1 表示不是指定为关联数据字典
        if(editStyle == 3 && listId != -1)
        {
            // A tree over a query list needs both an id position and a parent position.
            if(StringTools.isBlankStr(hierarchy)) throw new Exception("部件[" + cnName+"]使用查询列表编辑方式设置为目录树时，层次码设置不能为空");
            if(hierarchy.indexOf(",") == -1) throw new Exception("层次码只支持当前Id/父Id模式");
        }
        
        // formField must name a field present in the template components; otherwise the compile
        // fails with a message naming this component.
        if(!StringTools.isBlankStr(formField) && CompileMediator.isExitTemplateField(formField,components))
        {
            if(editStyle != -1 && editStyle < 3)
            {
                String newElName = null;
            	String ctrlType = null;
            	if(editStyle < 2)
            	{
            		newElName = this.name + "_" + usedIndexName;
                    ctrlType = editStyle == 0 ? "radio" : "checkbox";
            	} else if(editStyle == 2)
            	{
            		newElName = this.name + "_select";
            		ctrlType = "select";
            	}
            	CompileMediator.setTemplateFieldValid(formField,cnName,components,newElName,ctrlType,this.permission);
            }
            return "";
        } else throw new Exception("部件[" + cnName + "]指定关联的表单存储字段不存在，请检查名称或字段的绑定标记");
    }
	
    private int formEncodingType = 0;
	public int getFormEncodingType()
    {
        return formEncodingType;
    }

    public void setFormEncodingType(int formEncodingType)
    {
        this.formEncodingType = formEncodingType;
    }
    
    /**
     * Scripts for radio / checkbox editing
     * @return String
     */
    private String getCheckSetterScript(HashMap components)
    {
        // The shared helper getCheckValueByDeli is written only once per page, and the components
        // map records that it was emitted. The per-component setter then writes the checked
        // values, comma joined, into the formField element, e.g. checked "a" and "c" give "a,c".
        StringBuffer js = new StringBuffer();
        if(components.get("getCheckValueByDeli") == null)
        {
            components.put("getCheckValueByDeli","getCheckValueByDeli");
         js.append("function getCheckValueByDeli(checkObj ,delimiter)\r\n")
         .append("{\r\n")
         .append("    var retValus = \"\";\r\n")
         .append("    \r\n")
         .append("    if(checkObj != null)\r\n")
         .append("    {\r\n")
         .append("        if(checkObj.length==null)\r\n")
         .append("        {\r\n")
         .append("            if(checkObj.checked)\r\n")
         .append("            {\r\n")
         .append("                retValus = checkObj.value;\r\n")
         .append("            }\r\n")
         .append("        }\r\n")
         .append("        else\r\n")
         .append("        {\r\n")
         .append("            for(var i=0; i<checkObj.length; i++)\r\n")
         .append("            {\r\n")

         .append("                if(checkObj[i].checked)\r\n")
         .append("                {\r\n")
         .append("                    if(retValus != \"\") retValus = retValus + delimiter\r\n")
         .append("                    retValus = retValus + checkObj[i].value;\r\n")
         .append("                }\r\n")
         .append("            }\r\n")
         .append("        }\r\n")

         .append("    }\r\n")
         .append("    \r\n")
         .append("    return retValus;\r\n")
         .append("}\r\n");
        }
         // The function name matches the onclick written in getNormalEdit, e.g. name_setcheckbox.
         // It does nothing when no element named formField exists.
         js.append("function ").append(name).append("_set").append(EDIT_STYLE[editStyle]).append("()\r\n{\r\n")
         .append("    if(document.getElementsByName(\"").append(formField).append("\").length  > 0) document.getElementById(\"").append(formField)
         .append("\").value=getCheckValueByDeli(")
         .append("document.getElementsByName(\"").append(name).append("_").append(usedIndexName).append("\"),\",\");\r\n");
         js.append("}");
         return js.toString();
    }
    
    /**
     * Script for select editing
     * @return String
     */
    private String getSelectSetterScript(HashMap components)
    {
        // Copies the value of the chosen option into the formField element when that element
        // exists; the function name matches the select's onchange.
        StringBuffer js = new StringBuffer();
        js.append("function ").append(name).append("_setSelectValue(obj)\r\n{\r\n")
         .append("    if(document.getElementById(\"").append(formField)
         .append("\") != null) document.getElementById(\"").append(formField)
         .append("\").value = obj.options[obj.selectedIndex].value;\r\n");
        js.append("}");
        return js.toString();
    }
	
    /**
     * Collects compile warnings returned by getCompileAlertMessage; it is created only when a
     * warning occurs.
     */
    private StringBuffer alertMessage = null;
    /**
     * Emits the scripts placed before the component: setter functions for styles 0 to 2, the tree
     * click handler for style 3, and includes that the components map limits to one per page.
     */
    public String getCompileTopHtml(HashMap components) throws Exception
    {
        StringBuffer js = new StringBuffer();
        // When name and value are the same field, style 4 only echoes the stored value (see
        // showNameByCodeValue), so a warning is recorded.
        if(nameFieldIndex == valueFieldIndex && editStyle == 4)
        {
            if(alertMessage == null) alertMessage = new StringBuffer();
            alertMessage.append("名称和数值相同且不是复选显示，建议使用一般字段直接显示");
        }
        
        if(editStyle < 2)
        {
        	js.append(getCheckSetterScript(components));
        }
        else if(editStyle == 2)
        {
        	js.append(getSelectSetterScript(components));
        }
        else if(editStyle == 3)
        {
            // Tree click handler: it writes the node value into the form field, resets the colours
            // of the previously selected span, highlights the clicked span and stops the event
            // from bubbling to enclosing elements.
            js.append("var selected_").append(name).append(" = null;\r\n");
            js.append("function ").append(name).append("_setValue(value, obj)\r\n");
            js.append("{\r\n");
            js.append("    document.getElementById(\"").append(formField).append("\").value = value;\r\n");
            js.append("    if(selected_").append(name).append(" != null)\r\n");
            js.append("    {\r\n");
            js.append("        selected_").append(name).append(".style.background = \"\";\r\n");
            js.append("        selected_").append(name).append(".style.color = \"#000000\";\r\n");
            js.append("    }\r\n");
            js.append("    selected_").append(name).append(" = obj;\r\n");
            js.append("    selected_").append(name).append(".style.background = \"#000000\";\r\n");
            js.append("    selected_").append(name).append(".style.color = \"#FFFFFF\";\r\n");
            js.append("    event.cancelBubble = true;\r\n");
            js.append("    return false;\r\n");
            js.append("}");
        }

        // Only the inline code is wrapped in a script tag; the includes below are inserted in
        // front of it.
        if(js.length() > 0)
        {
            js.insert(0,"<script language=\"javascript\">\r\n<!--\r\n")
            .append("\r\n//-->\r\n</script>");
        }
        if(editStyle == 3)
        {
            // Both inserts go to position 0, so the stylesheet link ends up before the dtree.js
            // script tag. The "dree" key keeps them to one copy per page.
            if(components.get("dree") == null) 
            {
                js.insert(0,"\r\n<script language=\"JavaScript\" src=\"sinc/dtree.js\"></script>\r\n");
                js.insert(0,"<link rel=\"stylesheet\" href=\"scss/dtree.css\" type=\"text/css\">");
                components.put("dree","dree");
            }
        }
        else if(editStyle == 6)
        {
        	// Adds the formcode.js include for style 6 once per page, tracked by the "formcode"
        	// key.
        	if(components.get("formcode") == null)
        	{
        		js.insert(0,"\r\n<script language=\"JavaScript\" src=\"sinc/formcode.js\"></script>\r\n");
        		components.put("formcode","formcode");
        	}
        }
		return js.toString();
    }

	public FileUpLoad getFileUpload() { return fileUpload; }
	
	public String getFormElements(HashMap components) throws Exception
	{
		return "";
	}

	/**
	 * Emits the script placed after the component; only the assistance menu (style 6) produces any
	 * output.
	 */
	public String getCompileTailHtml(HashMap components) throws Exception
    {
		if(editStyle == 6)
		{
			int temp_Id = CompileMediator.getTemplateId(components);
			StringBuffer js = new StringBuffer();
			js.append("var a_").append(name).append(" = new Assistance(\"a_").append(name)
			  .append("\", \"fn_").append(name).append("\"");
			// A listStyle such as "300,200" becomes extra constructor arguments, giving new
			// Assistance("a_x", "fn_x",300,200) for a component named x.
			if(listStyle != null && Pattern.matches(REG_WIDTH_HEIGHT, listStyle)) js.append(",").append(listStyle);
			
			js.append(");\r\n");
			// The base parameters carry the template id as tid and the component name as cid.
			js.append("a_").append(name).append(".setBasePara(\"tid=").append(temp_Id).append("&cid=").append(name).append("\");\r\n");
			
			js.append("a_").append(name).append(".createMenu(\"").append(formField).append("\"");
			js.append(");\r\n\r\n");
			
			// Callback named in the constructor above: it writes v into the form field, then calls
			// _setSignValue when that function is defined, and ignores any error it raises.
			js.append("function fn_").append(name).append("(n, v)\r\n");
			js.append("{\r\n");
			js.append("    document.getElementById(\"").append(formField).append("\").value = v;\r\n");
			js.append("    try{_setSignValue(n, v, ").append("document.getElementById(\"").append(formField).append("\"))}catch(e){};\r\n");
			js.append("}");
			js.insert(0,"<script language=\"javascript\">\r\n<!--\r\n").append("\r\n//-->\r\n</script>");
			
			return js.toString();
		}
		return "";
    }

	public String getCompileAlertMessage()
	{
        // Null when no warning was recorded during compilation.
        return alertMessage == null ? null : alertMessage.toString();
	}
}
