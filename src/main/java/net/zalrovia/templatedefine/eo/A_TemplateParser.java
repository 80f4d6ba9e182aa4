/*
 * Turns a stored HTML form template into page markup mixed with server-side script tags, and
 * builds the client-side scripts that go with the page. Callers register template fields with
 * add(), set options such as access method, edit type, field permissions and component rules, and
 * split the raw page with setHtmlContent(). dowWithTemplateField() then rewrites every element
 * that carries a dataFld attribute into value placeholders, permission checks and event code. It
 * also turns permit tags into conditional blocks. getDynamicHeader(), generateItemFormular() and
 * generateImage() emit the validation, formula and image scripts. Fields must be registered before
 * the body is rewritten, because each bound element is matched to a field by its name; subclasses
 * supply the final assembly and the per-field value policy.
 */
package net.zalrovia.templatedefine.eo;

import java.io.BufferedReader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

import net.gartania.engine.ComponentData;
import net.zalrovia.eo.TemplateField;
import net.sylaria.common.I_HtmlNode;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.util.Configuration;
import net.sylaria.util.SimpleHtmlParser;
import net.sylaria.util.StringTools;

/**
 * Abstract parser state shared by one template compile; subclasses implement generateHTML,
 * getMiddleHtml, setEditType, doWithUpLoad and isRetriveElementValue.
 */
public abstract class A_TemplateParser implements Serializable{
    /**
     * Read once when the class loads; getDynamicHeader uses it to pick localized script file paths
     * for every parser instance.
     */
    private static String _language=Configuration.getInstance().getLanguage();
	protected static final String FIXED_ELEMENT_TEXTAREA = "textarea";
	protected static final String FIXED_ELEMENT_SELECT = "select";
	protected static final String FIXED_ELEMENT_SPAN = "span";
	
	protected static final String INPUT_ELEMENT="input";
	
	protected static final String PERMIT_TAG = "permit";

	
	public static final String EDIT_TYPE_ADD="0";
	public static final String EDIT_TYPE_UPDATE="1";
	public static final String EDIT_TYPE_DELETE="2";
	public static final String BINDSTRING="@#@@#@";

	public static final String INIT_IMG_JSP_URL = "getimagejs.jsp";
	
	/**
	 * When true, getDynamicHeader emits the full script includes and the validInput function; when
	 * false it emits only the data island and assist-input data.
	 */
	protected boolean single=true;

	protected static final String VALID_FUNCTION_NAME = "validInput";
    protected StringBuffer functionScript=new StringBuffer();
    protected int temp_Id;
    protected String templateName = "";
    /**
     * Non-file fields in the order they were added; get(int) and length() index this list.
     */
    protected Vector fields = new Vector();
    /**
     * Fields whose form control type is "file"; they are kept apart from fields and itemFields, so
     * name lookups fall back to a linear scan here.
     */
    protected Vector bolbFields = new Vector();//图片域
    /**
     * Non-file fields keyed by form control name; a later field with the same name replaces the
     * map entry while both stay in fields.
     */
    protected Hashtable itemFields = new Hashtable();
    /**
     * Component definitions keyed by their HTML element name, filled by setComponentDefine.
     */
    protected Hashtable components = new Hashtable();
    protected String htmlBody = "";
    protected String dataRetrRule = "";		// 数据检索逻辑
    protected String addDataRetrRule = "";
    protected String htmlHeader = "";		// HTML头
    protected String htmlBottom = "";		// HTML尾
    /**
     * Holds only the first character of the value given to setAccessMethod and is compared against
     * the I_TemplateConstant template types.
     */
    protected char accessMethod = ' ';
    protected String accessCondition = "";
    protected String queryString = "";		// 模板查询参数配置（附加请求参数）
    /**
     * One of the EDIT_TYPE_* strings; selects the data-binding URL in getDynamicHeader and the
     * value placeholders written by getCustomHtml.
     */
    protected String editType = EDIT_TYPE_ADD;			//"0": 新建  "1": 更新 "2": 删除(附加参数修改)
    protected boolean isUpload = false;		// 是否有文件提交
	protected boolean mobileTemplate = false;//是否为移动应用模板
	protected String parserHtmlContent=null;
    /**
     * Created lazily with the contextPath of the first getDynamicHeader or getValidScript call and
     * then reused, so later context paths are not applied.
     */
    protected DynamicHeader dynamicHeader = null;
    protected String submitTarget;		// 提交表单目标
	protected String formular = "";
	private String componentDefine;
	protected String inputParameter;
	private String appName;
	private String roleId;
	private boolean isNeedLogin;
	private String variableDefine;//变量定义
	/**
	 * Counts added fields with a non-blank add field alias; a non-zero count in add mode makes
	 * getDynamicHeader bind to getresultforadd.jsp.
	 */
	private int addFieldCount = 0;//异表检索的字段计数
    /**
     * Null until initNewFieldPermission; getCustomHtml looks up a PermissionBean by control name,
     * and without one an element is emitted with no permission wrapping.
     */
    HashMap fieldPermission = null;
    protected boolean isDataBinding = Configuration.getInstance().isDataBind();
    /**
     * Compile-time values: setTemp_Id stores "tempId" here, and getDynamicHeader stores a
     * "_pageprint_" marker so the print script is included only once.
     */
    protected HashMap compileVaraibales = new HashMap();
    /**
     * Set by compileComponent and returned by getComplieComponent; null before compileComponent
     * runs.
     */
    protected ComplieComponent cm=null;
    private String enterAction = null;
    
    
	public HashMap getCompileVaraibales() {
		return this.compileVaraibales;
	}


    public String getParserHtmlContent(){
    	return this.parserHtmlContent;
    }

	public void setSingle(boolean single){
		this.single=single;
	}

    
    protected A_TemplateParser()
	{
	}
    
	/**
	 * Stores the three parts as given, without the null-to-empty mapping that setHtmlHeader and
	 * setHtmlBottom apply.
	 */
	protected A_TemplateParser(String htmlHeader,String htmlBody, String htmlBottom)
	{
		this.htmlHeader = htmlHeader;
		this.htmlBody = htmlBody;
		this.htmlBottom = htmlBottom;
	}

    public abstract String generateHTML(String contextPath) throws Exception;
	
    /**
     * Builds a new ComplieComponent around this parser each time it is called, replacing any
     * earlier one.
     */
    protected void compileComponent() throws Exception{//编译组件
    	cm=new ComplieComponent(this);
    }

	/**
	 * Counts only non-file fields; file fields are counted by fileLength().
	 */
	public int length()
	{
		return fields.size();
	}
	
	public String getHtmlBody()
	{
		return this.htmlBody;
	}

	public String getEditType()
	{
		return editType;
	}
	
	protected void setHtmlBody(String htmlBody)
	{
		this.htmlBody = htmlBody;
	}

	/**
	 * Skips components with a null or empty element name; a later component with the same element
	 * replaces the earlier one.
	 */
	private void addComponent(ComponentData component) {
		if (component.getHtmlElement() != null && ! component.getHtmlElement().equals(""))
			components.put(component.getHtmlElement(), component);
	}

	public int getComponentSize() {
		return components.size();
	}

	public Enumeration getComponentNames() {
		return components.keys();
	}

	public ComponentData getComponent(String name) {
		return (ComponentData)components.get(name);
	}

	private String htmlContent = null;
	/**
	 * Null until setHtmlContent receives non-blank content.
	 */
	public String getOriginalHTML(){
		return this.htmlContent;
	}
	
	/**
	 * Splits the page at the first "<body" and the last "</body>", matched case-insensitively; the
	 * body keeps both tags, since 7 is the length of "</body>". For "<html><body>x</body></html>",
	 * x1 is 6 and x2 is 13, giving header "<html>", body "<body>x</body>" and bottom "</html>".
	 * Blank input changes nothing; a missing tag prints a message after storing the content but
	 * leaves header, body and bottom as they were.
	 */
	public void setHtmlContent(String htmlContent){
		int x1=-1,x2=-1;
    	if(htmlContent==null || htmlContent.trim().equals("")){
		return;
		}
		this.htmlContent = htmlContent;
		x1=htmlContent.toLowerCase().indexOf("<body");
		if(x1<0) { //--求 header
			System.out.println("模板中缺少HTML的<body标记");
			return;
		}

		x2=htmlContent.toLowerCase().lastIndexOf("</body>");
		if(x2<0) {
			System.out.println("模板中缺少HTML的</body>标记");
			return;
		}		
		this.setHtmlHeader(htmlContent.substring(0, x1)); //---头
		this.setHtmlBody(htmlContent.substring(x1, x2+7)); //--体
		this.setHtmlBottom(htmlContent.substring(x2+7));
	}

	/**
	 * contextPath is not used; the formula script is rebuilt from the current formular on every
	 * call and placed after the stored bottom.
	 */
	public String getHtmlBottom(String contextPath)	{
		return this.htmlBottom+this.generateItemFormular();
	}
	protected void setHtmlBottom(String htmlBottom){
	  if(htmlBottom==null){
	    this.htmlBottom="";
	  }else{
		this.htmlBottom = htmlBottom;
	  }
	}


	public String getDataRetrRule() {
		return this.dataRetrRule;
	}
    
	public void setDataRetrRule(String dataRetrRule) {
		this.dataRetrRule = dataRetrRule;
	}
	
	/**
	 * File fields go only to bolbFields, and isUpload becomes true once any of them is used in
	 * edit mode. Every other field is indexed by name, appended to fields and, when it has an add
	 * field alias, counted in addFieldCount.
	 */
	public void add(TemplateField aField)
	{
		if(aField.getFormCtrlType().equals("file")){//文件
			this.bolbFields.add(aField);
			if (!this.isUpload && aField.getUseMethod()==I_TemplateConstant.USE_METHOD_EDIT)
				this.isUpload = true;				
			return;
		}
		if ((aField).getAddFieldAlias()!=null&&(aField).getAddFieldAlias().trim().length()>0)
			addFieldCount++;
		itemFields.put(aField.getFormCtrlName(),aField);
	    fields.add(aField);
	}
	
	public int fileLength(){
	    return this.bolbFields.size();
	}
	public TemplateField getFileField(int index){
	    return (TemplateField)bolbFields.get(index);
	}
	/**
	 * Linear scan of file fields that returns the first one whose control name matches, or null.
	 */
	public TemplateField getFileFieldByName(String formCtrlName){
	    for(int i=0;i<bolbFields.size();i++){
	        if(((TemplateField)bolbFields.get(i)).getFormCtrlName().equals(formCtrlName))
	            return (TemplateField)bolbFields.get(i);
	    }
	    return null;
	}
	
	public TemplateField get(int index)
	{
		return (TemplateField)fields.get(index);
	}
	
	/**
	 * Looks in the non-file map first, then the file fields, so a non-file field wins when both
	 * share a name; returns null when neither has it.
	 */
	public TemplateField getFieldByName(String formCtrlName)
	{
	    TemplateField _t=(TemplateField)itemFields.get(formCtrlName);
	    if(_t!=null) return _t;
	    return getFileFieldByName(formCtrlName);
	}	

	public int getTemp_Id() {
		return temp_Id;
	}
	
	/**
	 * Also records the id in compileVaraibales under "tempId" as an Integer.
	 */
	public void setTemp_Id(int temp_Id) {
	    this.temp_Id = temp_Id;
        compileVaraibales.put("tempId",new Integer(this.temp_Id));
	}
    
	public String getTemplateName() {
		return templateName;
	}
    
    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

	public char getAccessMethod() {
		return accessMethod;
	}
	
	/**
	 * Keeps only the first character; an empty string throws StringIndexOutOfBoundsException.
	 */
	public void setAccessMethod(String accessMethod) {
		this.accessMethod = accessMethod.charAt(0);
	}

	/**
	 * contextPath is ignored; the header from setHtmlContent or the constructor is returned
	 * unchanged.
	 */
	public String getHtmlHeader(String contextPath)	{
		return htmlHeader;
	}
	
	protected void setHtmlHeader(String htmlHeader)	{
	  if(htmlHeader==null){
	      this.htmlHeader ="";
	  }else{
	      this.htmlHeader = htmlHeader;
	  }
	}

	public String getAccessConditon() {
		return this.accessCondition;
	}

	public abstract void setEditType(int type);
	
	public void setQueryString(String queryString){
		this.queryString=queryString;
	}
	public void setAccessCondition(String accessCondition) {
		this.accessCondition = (accessCondition == null)?"":accessCondition;
	}

	public String getFormular()
	{
		return formular;
	}
	
	public void setFormular(String formular)
	{
		this.formular = (formular == null)?"":formular;
	}

	
	protected abstract String getMiddleHtml();

	/**
	 * Builds the script and data block placed around the middle HTML. In view mode it returns only
	 * getMiddleHtml(). Otherwise it may add an XML data island that loads bound values, and, when
	 * single is set, library includes and a generated validInput function.
	 */
	protected String getDynamicHeader(String contextPath) {
//        添加xml数据岛
        String systemRequireScript = "";
        String validInputScript = "";
        String strQueryString = "";
        String getResultXmlUrl = "";
        // The query string is passed on to the data-binding URL, e.g. "a=1" becomes
        // "&querystring=a=1".
        if(this.queryString != null && !this.queryString.equals("")){
        	strQueryString = "&querystring=" + this.queryString;
        }
        
        // A data island is emitted only when there are non-file fields and data binding is on. In
        // update mode with temp_Id 12 its src is "getresult.jsp?temp_Id=12" plus the query part;
        // add mode uses getresultforadd.jsp, and only when some field has an add field alias.
        if(this.length()>0 && isDataBinding)
        {
        	if(editType.equals(EDIT_TYPE_UPDATE)){
        		getResultXmlUrl = "<xml id =\"bind_" + temp_Id + "\" " +
        				"src=\"getresult.jsp?temp_Id="+temp_Id+strQueryString+"\"></xml>\r\n";
        	}else if(editType.equals(EDIT_TYPE_ADD)&&addFieldCount>0){//如果新建或更新时包含异表主键信息，则加载获取值的url
        		getResultXmlUrl = "<xml id =\"bind_" + temp_Id + "\" " +
		        		"src=\"getresultforadd.jsp?temp_Id="+temp_Id+strQueryString+"\"></xml>\r\n";
        	}
        }

		// View mode returns before the data island and the scripts are added, so they never appear
		// in view pages.
		if(this.accessMethod == I_TemplateConstant.TEMPLATE_TYPE_VIEW) return this.getMiddleHtml();	//浏览方式

		if (dynamicHeader == null)	//动态头
			dynamicHeader = new DynamicHeader(temp_Id, contextPath, this);
		
		// The validation function is built as: user-defined functions, the header of
		// validInput(mv_), the generated field checks, a guarded call to an optional page function
		// other_Valid, the component check from getOtherValidFunction, then "return true". Any
		// check that fails returns false first.
		if(this.single){
	        validInputScript = dynamicHeader.getInputValidScript(); //根据模板定义随机生成验证脚本
//	        加入自定义脚注函数 start
	        String jsAlert;
	        // Mobile templates report errors through showAlert instead of the browser alert.
	        if(this.isMobileTemplate()){
	        	jsAlert="showAlert";
	        }else{
	        	jsAlert="alert";
	        }
	        validInputScript = "<script language=\"javascript\">\r\n<!--\r\n"
	                        +dynamicHeader.getUserDefineFunction()
	            			+ "function " +  VALID_FUNCTION_NAME + "(mv_)\r\n{\r\n"
	            			+ validInputScript;
	            validInputScript+="    try\r\n    {\r\n        if(typeof("+"other_Valid"
	              	+ ") == \"function\" && !" + "other_Valid()) return false;\r\n    }\r\n    catch(e){"
	           		+jsAlert+"(\""+"other_Valid error:\" + e);return false}\r\n"
	            	+ this.getOtherValidFunction() 
	            	+ "    return true;\r\n}\r\n//-->\r\n</script>\r\n";
	        
	        }
	        if(this.single){
	        	String lang="";
	        	String _langExt="";
	        	// Any configured language other than blank or "zh_cn" switches to localized files;
	        	// for "en" this gives sinc/lang/inputassistance_en.js and
	        	// sinc/lang/validInput_en.js.
	        	if(_language!=null&&!_language.equals("")&&!_language.equals("zh_cn")){
	        		lang="lang/";
	        		_langExt="_"+_language;
	        	}
		        systemRequireScript = "<script language=\"javascript\" src=\"sinc/"+lang+"inputassistance"+_langExt+".js\"></script>\r\n"
		                            + "<script language=\"JavaScript\" src=\"sinc/"+lang+""+VALID_FUNCTION_NAME+""+_langExt+".js\"></script>\r\n";
		        systemRequireScript+= dynamicHeader.getUserIncludeScript();
		        // The print helper is included only when the body calls _doPrint() and the
		        // "_pageprint_" marker is not yet set; the marker stops repeated calls on the same
		        // parser from adding it again.
		        if (this.htmlBody.indexOf("_doPrint()")!=-1 && !compileVaraibales.containsKey("_pageprint_")){
		        	systemRequireScript+= "<script language=\"javascript\" src=\"sinc/pageprint.js\"></script>\r\n";
		        	compileVaraibales.put("_pageprint_","_pageprint_");
		        }
	        }
	        //加入函数结束
		
		return this.single?(systemRequireScript + this.getMiddleHtml()
		        + validInputScript+getResultXmlUrl+dynamicHeader.getAssisInputData())
		        :getResultXmlUrl+dynamicHeader.getAssisInputData(); //根据模板定义随机生成输入辅助代码
	}

	/**
	 * Adds a guarded call to other_ValidForSetting inside validInput only when component rules
	 * were set; otherwise it adds nothing.
	 */
	protected String getOtherValidFunction() {
	    if(!StringTools.isBlankStr(componentDefine))
	    {
	    	String jsAlert;
	        if(this.isMobileTemplate()){
	        	jsAlert="showAlert";
	        }else{
	        	jsAlert="alert";
	        }
	        return "    try\r\n    {\r\n        if(typeof(other_ValidForSetting) == \"function\" && !other_ValidForSetting()) return false;\r\n    }\r\n    catch(e){"
	        		+jsAlert+"(\""+"other_ValidForSetting error:\" + e);return false;}\r\n";
	    }
        return "";
    }
	
	/**
	 * Returns only the generated field checks, without the surrounding validInput function or
	 * script tags.
	 */
	public String getValidScript(String contextPath)
	{
		if (dynamicHeader == null)
			dynamicHeader = new DynamicHeader(temp_Id, contextPath, this);
			
		return dynamicHeader.getInputValidScript(); //根据模板定义随机生成验证脚本
	}
	
	
	public void setAddDataRetrRule(String addDataRetrRule) {
		if(addDataRetrRule == null) {
			this.addDataRetrRule = "";
		} else {
			this.addDataRetrRule = addDataRetrRule;
		}
	}
	
	/**
	 * Only the value 1 sets the flag; any other value leaves it unchanged, so a template once
	 * marked mobile stays mobile.
	 */
	public void setMobileTemplate(int mobile){
		if(mobile==1){
			this.mobileTemplate = true;
		}
	}
	public boolean isMobileTemplate(){
		return this.mobileTemplate;
	}

	public String getSubmitTarget() {
		return this.submitTarget;
	}
	
	public void setSubmitTarget(String submitTarget) {
		this.submitTarget = (submitTarget == null)?"":submitTarget;
	}
	
//	 获取所有图片的切换图片的代码
    protected String generateImage(String contextPath)
    {
        String chgImgScript = "" ;
        String initImgScriptUrl = "";
        String formCtrlName = "";

        String strOperateScript = "<SCRIPT LANGUAGE=\"JavaScript\" src=\"sinc/picButtonScript.js\">\r\n"
        	+ "</SCRIPT>";
        for(int i = 0; i < this.fileLength(); i++)
        {
            formCtrlName = this.getFileField(i).getFormCtrlName();
            // Backslash-escaped quotes because this markup is placed inside a JavaScript string
            // literal in the generated script.
            String picButton = "<a title=\\\"前进\\\" style=\\\"cursor:pointer\\\" onclick=\\\"picForward('"
                + formCtrlName + "')\\\">→</a>&nbsp;&nbsp;<a title=\\\"后退\\\" style=\\\"cursor:pointer\\\" onclick=\\\"picBackward('"
                + formCtrlName + "')\\\">←</a>";
            
            // 获得替换图片代码以及新增辅助按钮代码
            initImgScriptUrl = "\"<SCR\"+\"IPT LANGUAGE=\\\"JavaScript\\\" src=\\\"" + INIT_IMG_JSP_URL + 
            					"?querystring=" + queryString + "&fieldalias=" + this.getFileField(i).getFieldAlias() +
            					"&imageid=" + formCtrlName + "\\\">\\r\\n</SCR\"+\"IPT>\"";     
            
            chgImgScript += "if(document.all[\"" + formCtrlName + "\"].fType == \"image\")\r\n{\r\n";
            // Double quotes are removed from the display style so it cannot end the surrounding
            // JavaScript string.
            chgImgScript += "    document.all[\"" + formCtrlName 
            			+ "\"].outerHTML = \"<table cellpadding=0 cellspacing=0 id=\\\"tab_" + formCtrlName
            			+ "\\\"><tr><td align=\\\"center\\\"><img src=\\\"\\\" id=\\\""
            			+ formCtrlName + "\\\""+this.getFileField(i).getDisplayStyle().replaceAll("\"","")+"><br>" + picButton + "</td></tr></table>\";\r\n";
            chgImgScript += "    document.write(" + initImgScriptUrl + ");\r\n}\r\n";
                    
        }
        // The picButtonScript include and script wrapper are added only when at least one file
        // field exists; otherwise an empty string is returned.
        if(chgImgScript.length() > 0)
        {
            chgImgScript = "\r\n" + strOperateScript + "\r\n" +
            		"<Script language=\"JavaScript\">\r\n<!--\r\n"     
            		+ chgImgScript + "//-->\r\n</Script>\r\n"; 
        }
        return chgImgScript;
    }
    
    protected abstract void doWithUpLoad(StringBuffer content);
    /**
     * 生成项目计算公式
     * @return
     */
    protected String generateItemFormular()
    {
    	TemplateField theField = null;
        String[] arrFormular = null;
        StringBuffer formularBuf = new StringBuffer();
        String fdElement = "";
        String fdFormular = "";
        String interpretation = ""; 
        int pos = 0;

        if(this.getFormular().trim().equals(""))
        {
            return "";
        }
        // Carriage returns are stripped from the stored formular itself, so lines split on "\n"
        // alone whether the text used CRLF or LF endings.
        formular = formular.replaceAll("\r","");
        arrFormular = this.getFormular().split("\n");
        for(int i = 0; i < arrFormular.length; i++)
        {
            pos = arrFormular[i].indexOf("=");
            if(pos != -1)
            {
                fdElement = arrFormular[i].substring(0, pos).trim();
                if(!fdElement.startsWith("FD[") || !fdElement.endsWith("]"))
                {
                    continue;
                }
                // Strips the "FD[" prefix and the "]" suffix: "FD[total]" becomes "total".
                fdElement = fdElement.substring(3, fdElement.length()-1);
                theField = this.getFieldByName(fdElement);
                if(theField == null)
                {
                    continue;
                }
                if(!(theField.getFormCtrlType().equals("hidden") 
                        || theField.getFormCtrlType().equals("text") 
                        || theField.getFormCtrlType().equals("textarea")))
                {
                    continue;
                }
                if(!theField.isCodeItem()&& theField.getFormCtrlType().equals("checkbox")) {
                	continue;
                }
                if(!theField.isCodeItem() && theField.getFormCtrlType().equals("radio"))
                {
                    continue;
                }
                // Everything after the first '=' is the expression; later '=' signs stay part of
                // it.
                fdFormular = arrFormular[i].substring(pos+1);
                interpretation = this.getRightFormular(fdFormular, 0);
                if(interpretation.equals(""))
                {
                	continue;
                }
                if(theField.getFormCtrlType().equals(""))
                {
                    if(formularBuf.length() > 0)
                    {
                    	formularBuf.append("\r\n");
                    }
                    formularBuf.append("    document.all[\"" + fdElement + "\"].setExpression(\"innerText\",\"" + interpretation +"\");\r\n");
                    formularBuf.append("    strTempValue = document.all[\"" + fdElement + "\"].innerText;\r\n");
                    formularBuf.append("    document.all[\"" + fdElement + "\"].dataFld = \"\");\r\n");
                    formularBuf.append("    document.all[\"" + fdElement + "\"].innerText = strTempValue;");
                }
                else
                {
                    if(formularBuf.length() > 0)
                    {
                        formularBuf.append("\r\n");
                    }
                    // The current value is saved before the dynamic expression is attached and
                    // written back afterwards, and dataFld is cleared so the element is no longer
                    // tied to data binding.
                    formularBuf.append("    strTempValue = document.all[\"" + fdElement + "\"].value;\r\n");
                    formularBuf.append("    document.all[\"" + fdElement + "\"].setExpression(\"value\",\"" + interpretation +"\");\r\n");
                    formularBuf.append("    document.all[\"" + fdElement + "\"].dataFld = \"\";\r\n");
                    formularBuf.append("    document.all[\"" + fdElement + "\"].value = strTempValue;\r\n");
                }
                // Code items that are not view-only and not selects also get an expression on
                // their "<name>_code" element, built from code values (type 1); if that expression
                // does not resolve, the code part is skipped but the display part stays.
                if(theField.isCodeItem() &&  theField.getUseMethod()!=I_TemplateConstant.USE_METHOD_VIEW && !theField.getFormCtrlType().equals("select")){
            		interpretation = this.getRightFormular(fdFormular, 1);
            		if(interpretation.equals(""))
            			continue;
            		
            		if(formularBuf.length() > 0)
                    	formularBuf.append("\r\n");
            		//set 代码值
    				formularBuf.append("    strTempValue = document.all[\"" + fdElement + "_code\"].value;\r\n");
	    			formularBuf.append("    document.all[\"" + fdElement + "_code\"].setExpression(\"value\",\"" + interpretation +"\");\r\n");
	    			formularBuf.append("    document.all[\"" + fdElement + "_code\"].dataFld = \"\";\r\n");
	    			formularBuf.append("    document.all[\"" + fdElement + "_code\"].value = strTempValue;");
                }
            }
        }
        if(formularBuf.length() > 0)
        {
            // The statements are wrapped in setStatus() with a shared strTempValue variable only
            // when at least one formula produced output.
            formularBuf.insert(0, "\r\n<Script language=\"JavaScript\">\r\n<!--\r\nfunction setStatus()\r\n{\r\n    var strTempValue = \"\"\r\n");
            formularBuf.append("\r\n}\r\n//-->\r\n</Script>");
        }
        
        return formularBuf.toString();
    }
    
    /**
     * Replaces each FD[name] reference, from left to right, with the script expression for that
     * field. If the expression contains any of + - * / anywhere, every reference is wrapped in
     * toFloat. For "FD[a]+FD[b]" with text fields this gives
     * "toFloat(document.all['a'].value)+toFloat(document.all['b'].value)".
     */
    protected String getRightFormular(String fdFormular, int type)
    {
        int pos1 = 0;
        int pos2 = 0;

        StringBuffer buf1 = new StringBuffer(fdFormular);
        
        String fdElement = "";
        boolean isValidFormular = false;
        String jsElement = ""; 
        boolean isCalculate = false;
        
    	if(fdFormular.indexOf("+") != -1 || 
    			fdFormular.indexOf("-") != -1 || 
    				fdFormular.indexOf("*") != -1 || 
    					fdFormular.indexOf("/") != -1)
    	{
    		isCalculate = true;
    	}
        while(pos1 != -1)
        {
            pos1 = buf1.indexOf("FD[");
            if(pos1 == -1)
            {
                break;
            }
            pos2 = buf1.indexOf("]", pos1);
            if(pos2 == -1)
            {
                break;
            }
            fdElement = buf1.substring(pos1+3, pos2);
            if(isCalculate)
            {
            	jsElement = this.getElementValueByScript(fdElement, type, "MATH");
            }
            else
            {
            	jsElement = this.getElementValueByScript(fdElement, type, "");
            }
            // An unresolved reference stops the replacement; references already replaced stay, and
            // the remaining FD[...] text is left as it was.
            if(jsElement.equals(""))
            {
                break;
            }
            isValidFormular = true;
            buf1.replace(pos1, pos2+1, jsElement);
        }
        
        // Returns an empty string when no reference was replaced, which tells callers to skip the
        // formula line.
        return isValidFormular?buf1.toString().trim():"";
    }
    
    protected boolean validFormular(String fdFormular)
    {
        //本子类不进行判断
        return true;
    }
    
    /**
     * Type 0 gives the displayed value: innerText when the control type is empty, getSelectText
     * for selects, and .value otherwise; the method "MATH" wraps that value in toFloat. Type 1
     * gives the code value: getSelectValue for selects, or the value of the companion
     * "<name>_code" element. It returns an empty string for an unknown field, and for a non-code
     * field asked for type 1.
     */
    protected String getElementValueByScript(String fdElement, int type, String method)
    {
    	TemplateField theField = null;
        String elementValue = "";
       
        theField = this.getFieldByName(fdElement);
        if(theField == null || (!theField.isCodeItem() && type == 1))
        {
            return "";
        }
        if(type == 0)
        {
            if(theField.getFormCtrlType().equals(""))
            {
            	if(method.equals("MATH"))
	                elementValue = "toFloat(document.all['" + fdElement + "'].innerText)";
            	else
            		elementValue = "document.all['" + fdElement + "'].innerText";
            }
            else if(theField.getFormCtrlType().equals("select"))
            {
            	if(method.equals("MATH"))
	                elementValue = "toFloat(getSelectText(document.all['" + fdElement + "']))";
            	else
            		elementValue = "getSelectText(document.all['" + fdElement + "'])";
            }else{	
            	if(method.equals("MATH"))
            		elementValue = "toFloat(document.all['" + fdElement + "'].value)";
            	else
            		elementValue = "document.all['" + fdElement + "'].value";
            }
        }else{
            //代码值
        	if(theField.getFormCtrlType().equals("select"))
                elementValue = "getSelectValue(document.all['" + fdElement + "'])";
        	else
        		elementValue = "document.all['" + fdElement + "_code" + "'].value";
        }

        return elementValue;
    }

    protected String generateItemCheckFormular()
    {
        // 暂无用处
        return "";
    }
    
    @Override
    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch(CloneNotSupportedException e)
        {
            return null;
        }
    }
    
    // 获取组合控件规则
	public String getComponentDefine() {
		return this.componentDefine;
	}
	
	//转化组合控件规则为内存对象
	public void setComponentDefine(String componentDefine) {
		this.componentDefine = componentDefine;
		
		BufferedReader br = null;
		String[] arrComponent = null;
		String name = null;
		String id = null;
		String htmlElement = null;
		String attr = null;

		if(componentDefine == null || componentDefine.trim().equals(""))
		{
			return;
		}
		
		arrComponent = componentDefine.split("\r\n\r\n");
		
		try
		{
			for(int i = 0; i < arrComponent.length; i++)
			{
				br = new BufferedReader(new StringReader(arrComponent[i]));
				name = br.readLine();
				if(name != null && name.length() > 2)
					name = name.substring(1, name.length()-1);
				id = br.readLine();
				if(id == null) id= "";
				htmlElement = br.readLine();
				
				attr = br.readLine();
				if(attr != null)
					attr = attr.replaceAll("--n--e--w--l--i--n--e--", "\\r\\n");
				ComponentData com = new ComponentData(name, id, htmlElement, attr);
				this.addComponent(com);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
	}
	
	public String getInputParameter() {
		return this.inputParameter;
	}
	
	public void setInputParameter(String inputParameter) {
		this.inputParameter = (inputParameter == null)?"":inputParameter;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public boolean isNeedLogin() {
        return isNeedLogin;
    }

    /**
     * Only 1 means login is required; every other value clears the flag.
     */
    public void setIsNeedLogin(int intNeedLogin) {
        isNeedLogin = (intNeedLogin == 1)?true:false;
    }

	public String getVariableDefine() {
		return variableDefine;
	}

	public void setVariableDefine(String variableDefine) {
		this.variableDefine = variableDefine;
	}

	public ComplieComponent getComplieComponent(){
		return this.cm;
	}

	/**
	 * 获得模板字段标签的起止位置
	 * @param content
	 * @param fieldCtrlName
	 * @param pos1
	 * @return
	 */
	protected int[] getFieldEndPosition(StringBuffer content,String fieldCtrlName,int pos1){
		int[] pos = {-1,-1};
		int pos0 = pos1;
		boolean isQuote = false;
		
		if(pos1==-1) return pos;
		pos1=pos1+fieldCtrlName.length()+1;
		pos0--;
		char ch1 = content.charAt(pos0);
		pos1--;
		char ch2 = content.charAt(pos1);
		boolean isFind = false;
		if(ch2!='\''&&ch2!='"'&&ch2!=' '&&ch2!='>'){
			return pos;
		}
		if((ch1=='\''||ch1=='"')&&ch1!=ch2){
			return pos;
		}

		// Case-insensitive match of "name", optional spaces, '=', and an optional quote directly
		// before the name.
		String _regx = "(n|N)(a|A)(m|M)(e|E)\\s*=\\s*(\"|')?"+fieldCtrlName;
		if(ch1=='\''||ch1=='"'){
			pos0--;
		}
		
		// Moves left from the name, toggling the quote state on double quotes. It records where
		// the name attribute pattern first matches, then stops at the first '<' that is not inside
		// quotes.
		for(int i=pos0;i>0;i--){
			ch2 = content.charAt(i);
			if(ch2=='"'){
				if(isQuote){
					isQuote = false;
				}else{
					isQuote = true;
				}
			}
			if(!isFind&&Pattern.matches(_regx,content.substring(i,pos1))){
				isFind=true;
				pos[1]=i;
			}
			if(isFind && !isQuote){
				if(ch2=='<'){
					pos[0]=i;
					break;
				}
			}
		}
		
		if(pos[0]==-1||pos[1]==-1){
			return pos;
		}
		
		// The second scan starts after a closing quote, if there is one, so the quote does not
		// toggle the state, and takes the first '>' outside quotes as the tag end.
		pos[1]=-1;
		isQuote = false;
		ch2 = content.charAt(pos1);
		if(ch2=='\''||ch2=='"')
			pos1++;
		for(int i=pos1;i<content.length();i++){
			ch2 = content.charAt(i);
			if(ch2=='"'){
				if(isQuote){
					isQuote = false;
				}else{
					isQuote = true;
				}
			}
			if(!isQuote){
				if(ch2=='>'){
					pos[1]=i;
					break;
				}
			}
		}
		
		return pos;
	}

	/**
	 * Collects compile messages from the rewrite and parse steps; it is never cleared here, so
	 * messages build up across calls on the same parser.
	 */
	StringBuffer alertMessage =new StringBuffer();
    /**
     * 处理模板字段的检索语句
     * @param content
     * @throws Exception 
     */
	protected void dowWithTemplateField(StringBuffer content ) throws Exception{
		String[] values = null;
		String customHtml = null;
		String tagName = null;
		int customPosition = 0;
		int startPos = -1;
		int[] endPos = null;
		SimpleHtmlParser shp = new SimpleHtmlParser();
		ArrayList list = null;
		int lowerFrom = 0;
		// Runs once per dataFld/datafld attribute. When no "dataFld" is left, the lowercase search
		// runs from index 0, or from just past the last lowercase attribute met. The attribute must be
		// preceded by a space or line break and followed by '=' or whitespace. The loop ends at
		// the first occurrence that is not, and at one found at index 0 or 1.
		while(((customPosition = content.indexOf("dataFld", customPosition))>1 
				|| (customPosition = content.indexOf("datafld", lowerFrom))>1)
				&& (content.charAt(customPosition-1)==' '
					|| content.charAt(customPosition-1)=='\n'
					|| content.charAt(customPosition-1)=='\r')
					&& (content.charAt(customPosition+7)=='=' 
						|| content.charAt(customPosition+7)==' '
						|| content.charAt(customPosition+7)=='\n'
						|| content.charAt(customPosition+7)=='\r')){

			// Only the lowercase match has 'f' at offset 4, so the next lowercase search starts
			// one character past this occurrence.
			if(content.charAt(customPosition+4)=='f') lowerFrom = customPosition+1;
			values = getTagName(content, customPosition);
			if(values==null){
				// No opening '<' before the attribute: move past it and keep scanning.
				customPosition = customPosition+7;
				continue;
			}
			tagName = null;
			if (values[0].equalsIgnoreCase(FIXED_ELEMENT_TEXTAREA)
					|| values[0].equalsIgnoreCase(FIXED_ELEMENT_SELECT)
					|| values[0].equalsIgnoreCase(FIXED_ELEMENT_SPAN)) {
				tagName = values[0];
			}
			
			startPos = Integer.parseInt(values[1]);
			endPos = getEndPosition(content, customPosition, tagName);
			try{
				// A paired tag with no matching closing tag gives an end of -1; the substring then
				// throws, and the catch records the message and moves on.
				list = shp.getElementByTag(content.substring(startPos, endPos[0]),values[0],tagName!=null);
				if (list.size()>0&&endPos[0]>startPos){
					I_HtmlNode node = (I_HtmlNode)list.get(0);
					customHtml=getCustomHtml(node,values[0]);
					if (customHtml!=null) {
						content.replace(startPos,endPos[0],customHtml);
						// The scan resumes just after the inserted markup, so placeholders already
						// generated are not scanned again.
						customPosition = startPos+customHtml.length();
						// The replacement can move text, so the lowercase search point is pulled
						// back to stay inside the rewritten region.
						if(lowerFrom>customPosition) lowerFrom = customPosition;
					}else{
						// getCustomHtml returned null (no name, or no matching field), so the
						// element stays as written and the scan moves past this attribute.
						customPosition = customPosition+7;
					}
					continue;
				}
				customPosition = customPosition+7;
			}catch (Exception ex){
				customPosition = customPosition+7;
				alertMessage.append(ex.getMessage()).append("<br>");
				ex.printStackTrace();
			}
		}
		doWithPermission(content);
	}	
	
	public StringBuffer getCompileAlertMessage()
	{
		return alertMessage;
	}
    /**
     * 处理权限标签<permit exp="">
     */
	protected void doWithPermission(StringBuffer content) throws Exception{
		String[] values = null;
		String tagName = null;
		int customPosition = 0;
		int startPos = -1;
		int[] endPos = null;
		SimpleHtmlParser shp = new SimpleHtmlParser();
		
		ArrayList list = null;
		while((customPosition = content.indexOf("exp", customPosition))>1 
				&& (content.charAt(customPosition-1)==' '
					|| content.charAt(customPosition-1)=='\n'
					|| content.charAt(customPosition-1)=='\r')
					&& (content.charAt(customPosition+3)=='=' 
						|| content.charAt(customPosition+3)==' ')){

			values = getTagName(content, customPosition);
			if(values==null) continue;
			tagName = null;

			if (values[0].equalsIgnoreCase(PERMIT_TAG)) {
				tagName = values[0];
				startPos = Integer.parseInt(values[1]);
				// For permit, index 0 of the result is just past "</permit>" and index 1 is the
				// '>' of the opening tag.
				endPos = getEndPosition(content, customPosition, tagName);
				list = shp.getElementByTag(content.substring(startPos, endPos[1]+1),values[0],tagName==null);
				if (list.size()>0&&endPos[1]>startPos){
					I_HtmlNode node = (I_HtmlNode)list.get(0);
					// Subtracting 9 drops the closing "</permit>", which is 9 characters long, so
					// only the inner content is kept.
					String ifStr = "<%if(per_smartform_permit.isValidAccess(\""+node.getAttribute("exp")+"\")){%>"
						+content.substring(endPos[1]+1,endPos[0]-9)+"<%}%>";
					content.replace(startPos,endPos[0],ifStr);
					customPosition = startPos+ifStr.length();
					continue;
				}else{
					// No element could be parsed, so the scan resumes after the whole permit
					// element.
					customPosition = endPos[0];
				}
			}else{
				customPosition = customPosition+4;
			}
		}
	}
	
    /**
     * Maps a tag and its type attribute to the branch name used by getCustomHtml. An input with a
     * blank type counts as "text"; an input with any type not listed, as well as span and every
     * other tag, gives "UNKNOWN". The span test is case-sensitive, so callers pass a lowercased
     * tag name.
     */
    private static String getFormCtrlType(String tagName,String type) {
    	String _type = type!=null? type.toLowerCase():"";
		if (tagName.equals(FIXED_ELEMENT_SPAN)) {
			return "UNKNOWN";
		}else if (tagName.equalsIgnoreCase(INPUT_ELEMENT)) {
			if (StringTools.isBlankStr(_type)) {
				return "text";// 默认为text
			} else if (_type.equals("text")) {
				return "text";
			} else if (_type.equals("hidden")) {
				return "hidden";
			} else if (_type.equals("password")) {
				return "password";
			} else if (_type.equals("file")) {
				return "file";
			} else if (_type.equals("checkbox")) {
				return "checkbox";
			} else if (_type.equals("radio")) {
				return "radio";
			}
		}else {
			if (tagName.equalsIgnoreCase(FIXED_ELEMENT_TEXTAREA)) {
				return "textarea";
			} else if (tagName.equalsIgnoreCase(FIXED_ELEMENT_SELECT)) {
				return "select";
			}
		}
		return "UNKNOWN";
	}
	
	private void appendHtmlAttribute(StringBuffer htmlContent,I_HtmlNode node,String tagName){
		appendHtmlAttribute(htmlContent,node,tagName,null);
	}
	
	/**
	 * Writes "<tag" and copies the node's attributes without closing the tag, so callers can add
	 * value, condition and event code before the '>'. Binding attributes (dataFld, dataSrc,
	 * mIndex, value, permit, noEditShow) are dropped, and so is isCodeItem on a select in view
	 * mode.
	 */
	private void appendHtmlAttribute(StringBuffer htmlContent,I_HtmlNode node,String tagName,TemplateField field){
		Iterator it = node.getAttributeNames();
		String key = null;
		String value = null;
		htmlContent.append("<").append(tagName);
		while(it.hasNext()){
			key = (String)it.next();
			value = node.getAttribute(key);
			if(key.equalsIgnoreCase("dataFld")
					||key.equalsIgnoreCase("dataSrc")
					||key.equalsIgnoreCase("mIndex")
					|| key.equalsIgnoreCase("value")
					|| key.equalsIgnoreCase("permit")
					|| key.equalsIgnoreCase("noEditShow")
					|| key.equals("isCodeItem") && accessMethod==I_TemplateConstant.TEMPLATE_TYPE_VIEW &&tagName.equalsIgnoreCase(FIXED_ELEMENT_SELECT)){
				continue;
			}
			// With a field given in update mode, fixed checked/selected attributes are dropped so
			// that only the generated condition on the bound value decides the state.
			if(field!=null && editType.equals(EDIT_TYPE_UPDATE)
					&& (key.equalsIgnoreCase("checked") || key.equalsIgnoreCase("selected"))){//低优先级
				continue;
			}
			// A value of "$" followed by the attribute's own name is written as a bare attribute:
			// checked="$checked" becomes " checked".
			if (value.startsWith("$")&& value.substring(1).equals(key)) {
				htmlContent.append(" ").append(key);
			} else {
				htmlContent.append(" ").append(key).append("=\"").append(value).append("\"");
			}
		}
	}
	
	protected abstract  boolean isRetriveElementValue(TemplateField field);
	
	/**
	 * Returns the replacement markup for one bound element, or null to leave it unchanged. Null is
	 * returned for no name attribute, for a "<name>_code" element whose base field is missing or
	 * not a code item, and for an unknown field, which also records a message. When a
	 * PermissionBean exists, the element is wrapped in its read condition, and outside view mode
	 * its not-write condition adds " disabled".
	 */
	private String getCustomHtml(I_HtmlNode node,String tagName) throws Exception{
		StringBuffer htmlContent = new StringBuffer();
		String formCtrlName = node.getAttribute("name");
		if(node.getAttribute("name")==null) return null;
		String typeAttr = node.getAttribute("type");
		String formCtrlValue = node.getAttribute("value");
		PermissionBean pb = null;
		if(fieldPermission!=null){
			pb=(PermissionBean)fieldPermission.get(formCtrlName);
		}
		String formCtrlType = getFormCtrlType(tagName.toLowerCase(),typeAttr);
		TemplateField field = this.getFieldByName(formCtrlName);
		if(field==null){
			if(formCtrlName.endsWith("_code") ){
				// A companion "_code" element binds to its base field, e.g. "sex_code" uses field
				// "sex", but only when that field is a code item.
				field  = this.getFieldByName(formCtrlName.substring(0,formCtrlName.length()-5));
				if(field==null||!field.isCodeItem()) return null;
			}
			if(field==null){
				alertMessage.append("表单元素["+formCtrlName+"]HTML存在字段绑定标记，但没有对应定义的字段<br>");
				return null;
			}
		}
		if(!StringTools.isBlankStr(field.getPrefixHtml())){
			htmlContent.append(field.getPrefixHtml());
		}
		// For a span or an unrecognised control only the value placeholder is written, and only
		// when the subclass retrieves the value; the element's own tag is not reproduced.
		if(formCtrlType.equals("UNKNOWN")) { //--span
			//不进行默认设置
			if(this.isRetriveElementValue(field)){
				if(pb!=null){
					htmlContent.append("<%").append(pb.getReadIfStatement()).append("{%>");
					htmlContent.append("<%F_").append(formCtrlName).append("%>");
					htmlContent.append("<%}%>");
				}else{
					htmlContent.append("<%F_").append(formCtrlName).append("%>");
				}
			}
		}else if (formCtrlType.equals("file")) {/*图文表*/
			// An edit-mode file field is shown as a control when writing is allowed, and otherwise
			// as its value unless noEditShow is set. Char-typed fields also get a hidden input
			// named after the field alias with '.' changed to '_'.
			if(pb!=null){
				if(field.getUseMethod()==I_TemplateConstant.USE_METHOD_EDIT){
					htmlContent.append("<%").append(pb.getWriteIfStatement()).append("{%>");
					appendHtmlAttribute(htmlContent,node,tagName);
					htmlContent.append(">");
					htmlContent.append("<%F_").append(formCtrlName).append("%>");
					if(field.getFieldType().toLowerCase().indexOf("char")!=-1){//修改时重启图表的情况,采用隐藏来保存原始字段值,此时字段为 char类型
						htmlContent.append("<input type=\"hidden\" name=\"")
							.append(field.getFieldAlias().replace('.','_')).append("\">");
					}
					
					htmlContent.append("<%}else ").append(pb.getReadIfStatement()).append("{%>");
					String noEditShow= node.getAttribute("noEditShow");
					if(noEditShow==null){
						htmlContent.append("<%F_").append(formCtrlName).append("%>");
					}
					htmlContent.append("<%}%>");
				}
				if(this.isRetriveElementValue(field)){
					if(field.getUseMethod()==I_TemplateConstant.USE_METHOD_VIEW){
						htmlContent.append("<%").append(pb.getReadIfStatement()).append("{%>");
						htmlContent.append("<%F_").append(formCtrlName).append("%><%}%>");
					}
				}
			}else{
				if(field.getUseMethod()==I_TemplateConstant.USE_METHOD_EDIT){
					appendHtmlAttribute(htmlContent,node,tagName);
					htmlContent.append(">");
					String noEditShow= node.getAttribute("noEditShow");
					if(noEditShow==null){
						htmlContent.append("<%F_"+field.getFormCtrlName()+"%>");
					}
				}
				if(this.isRetriveElementValue(field)){
					if(field.getUseMethod()==I_TemplateConstant.USE_METHOD_VIEW){
						htmlContent.append("<%F_").append(formCtrlName).append("%>");
					}
				}
			}
		}else if(formCtrlType.equalsIgnoreCase("text")||formCtrlType.equalsIgnoreCase("hidden")
				||formCtrlType.equalsIgnoreCase("password")) {
			if(pb!=null){
				htmlContent.append("<%").append(pb.getReadIfStatement()).append("{%>");
				appendHtmlAttribute(htmlContent,node,tagName);
				if(this.isRetriveElementValue(field)){
					// In add mode the value is filled only when writing is allowed. In update
					// mode, a field with an add field alias shows R_ when writing is allowed and
					// F_ when only reading is; every other case always shows F_.
					if(accessMethod==I_TemplateConstant.TEMPLATE_TYPE_EDIT&&editType==EDIT_TYPE_ADD) {
						htmlContent.append("<%").append(pb.getWriteIfStatement()).append("{%>");
						htmlContent.append(" value=\"<%F_")
								.append(formCtrlName).append("%>\"<%}%>");
					}else if(accessMethod==I_TemplateConstant.TEMPLATE_TYPE_EDIT&&editType==EDIT_TYPE_UPDATE
							&&!field.getAddFieldAlias().equals("")) {
						htmlContent.append("<%").append(pb.getWriteIfStatement()).append("{%>");
						htmlContent.append(" value=\"<%=R_").append(formCtrlName).append("%>\"<%}");
						htmlContent.append("else ").append(pb.getReadIfStatement()).append("{%>");
						htmlContent.append(" value=\"<%=F_").append(formCtrlName)
								.append("%>\"<%}%>");
					}else{
						htmlContent.append(" value=\"<%F_").append(formCtrlName).append("%>\"");
					}
				} else{
					if(!StringTools.isBlankStr(formCtrlValue)) {
						htmlContent.append(" value=\"").append(formCtrlValue).append("\"");
					}
				}
				if(accessMethod != I_TemplateConstant.TEMPLATE_TYPE_VIEW){
					htmlContent.append("<%").append(pb.getNotWriteIfStatement()).append("{print(\" disabled\")}%>");
				}
				// Events for text inputs: when insertEvent is 1 the event string goes after the
				// '>' (outside the tag), otherwise it goes inside the tag before the '>'.
				if(formCtrlType.equalsIgnoreCase("text")){
					if(field.getInsertEvent()==1) {
						htmlContent.append(">");
					}
					htmlContent.append(field.getEventString());
					// The event string is cleared once written, so a second element bound to the
					// same field gets no events.
					field.setEventString("");
				}
				if(field.getInsertEvent()!=1) {
					htmlContent.append(">");
				}
				htmlContent.append("<%}%>");
			}else{
				appendHtmlAttribute(htmlContent,node,tagName);
				if(this.isRetriveElementValue(field)){
					htmlContent.append(" value=\"<%F_").append(formCtrlName).append("%>\"");
				} else{
					if(!StringTools.isBlankStr(formCtrlValue)) {
						htmlContent.append(" value=\"").append(formCtrlValue).append("\"");
					}
				}
				if(formCtrlType.equalsIgnoreCase("text")){
					if(field.getInsertEvent()==1) {
						htmlContent.append(">");
					}
					htmlContent.append(field.getEventString());
					field.setEventString("");
				}
				if(field.getInsertEvent()!=1) {
					htmlContent.append(">");
				}
			}
		}else if (formCtrlType.equalsIgnoreCase("textarea")) {
			if(pb!=null){
				htmlContent.append("<%").append(pb.getReadIfStatement()).append("{%>");
				appendHtmlAttribute(htmlContent,node,tagName);
				if(accessMethod != I_TemplateConstant.TEMPLATE_TYPE_VIEW){
					htmlContent.append("<%").append(pb.getNotWriteIfStatement()).append("{print(\" disabled\")}%>");
				}
				if(field.getInsertEvent()==1)	htmlContent.append(">");
				htmlContent.append(field.getEventString());
				field.setEventString("");
				if(field.getInsertEvent()!=1) htmlContent.append(">");
				// The textarea body is the bound value when the subclass retrieves it, using the
				// same add/update permission choice as text inputs; otherwise the original inner
				// HTML is kept.
				if(this.isRetriveElementValue(field)){
					if(accessMethod == I_TemplateConstant.TEMPLATE_TYPE_EDIT &&editType==EDIT_TYPE_ADD){
						htmlContent.append("<%").append(pb.getWriteIfStatement()).append("{%>");
						htmlContent.append("<%F_").append(formCtrlName)	.append("%><%}%>");
					}else if(accessMethod==I_TemplateConstant.TEMPLATE_TYPE_EDIT&&editType == EDIT_TYPE_UPDATE
							&&!field.getAddFieldAlias().equals("")) {
						htmlContent.append("<%").append(pb.getWriteIfStatement()).append("{%>");
						htmlContent.append("<%=R_").append(formCtrlName).append("%><%}");
						htmlContent.append("else ").append(pb.getReadIfStatement()).append("{%>");
						htmlContent.append("<%=F_").append(formCtrlName).append("%><%}%>");
					}else{
						htmlContent.append("<%F_").append(formCtrlName).append("%>");
					}
				}else{
					String innerHtml = node.getInnerHTML();
					if (innerHtml != null) {
						htmlContent.append(innerHtml);
					}
				}
				htmlContent.append("</").append(tagName).append(">");
				htmlContent.append("<%}%>");
			}else{
				appendHtmlAttribute(htmlContent,node,tagName);
				if(field.getInsertEvent()==1)	htmlContent.append(">");
				htmlContent.append(field.getEventString());
				field.setEventString("");
				if(field.getInsertEvent()!=1) htmlContent.append(">");
				if(this.isRetriveElementValue(field)){
					htmlContent.append("<%F_").append(formCtrlName).append("%>");
				}else{
					String innerHtml = node.getInnerHTML();
					if (innerHtml != null) {
						htmlContent.append(innerHtml);
					}
				}
				htmlContent.append("</").append(tagName).append(">");
			}
		}else if(formCtrlType.equalsIgnoreCase("radio")||formCtrlType.equalsIgnoreCase("checkbox")){
			if(pb!=null){
				htmlContent.append("<%").append(pb.getReadIfStatement()).append("{%>");
				appendHtmlAttribute(htmlContent,node,tagName,field);
				if(!StringTools.isBlankStr(formCtrlValue)) htmlContent.append(" value=\"").append(formCtrlValue).append("\"");
				if(field!=null&&this.isRetriveElementValue(field)){//==null即代码项合并的情况
					// Char fields compare as quoted strings, e.g. value "1" gives
					// <%if(F_sex=="1"){print(" checked")}%>. For other field types only numeric
					// values get a condition, passed through doWithConstantValue.
					if(field.getFieldType().toLowerCase().indexOf("char")!=-1){
						htmlContent.append("<%if(").append("F_").append(formCtrlName)
							.append("==\"").append(formCtrlValue)
							.append("\"){print(\" checked\")}%>");
					}else{
						if(StringTools.isNumeric(formCtrlValue)){//排除代码项取代码值时的值为字符串
							htmlContent.append("<%if(").append("F_").append(formCtrlName)
								.append("==").append(this.doWithConstantValue(formCtrlValue,field))
								.append("){print(\" checked\")}%>");
						}
					}
				}
				if(accessMethod != I_TemplateConstant.TEMPLATE_TYPE_VIEW){
					htmlContent.append("<%").append(pb.getNotWriteIfStatement()).append("{print(\" disabled\")}%>");
				}
				htmlContent.append(">");
				htmlContent.append("<%}%>");
			}else{
				appendHtmlAttribute(htmlContent,node,tagName,field);
				if(!StringTools.isBlankStr(formCtrlValue)) htmlContent.append(" value=\"").append(formCtrlValue).append("\"");
				if(field!=null&&this.isRetriveElementValue(field)){//==null即代码项合并的情况						
					if(field.getFieldType().toLowerCase().indexOf("char")!=-1){
						htmlContent.append("<%if(").append("F_").append(formCtrlName)
							.append("==\"").append(formCtrlValue)
							.append("\"){print(\" checked\")}%>");
					}else{
						if(StringTools.isNumeric(formCtrlValue)){//排除代码项取代码值时的值为字符串
							htmlContent.append("<%if(").append("F_").append(formCtrlName)
								.append("==").append(this.doWithConstantValue(formCtrlValue,field))
								.append("){print(\" checked\")}%>");
						}
					}
				}
				htmlContent.append(">");
			}
		}else if(formCtrlType.equalsIgnoreCase("select")){
			if(pb!=null){
				htmlContent.append("<%").append(pb.getReadIfStatement()).append("{%>");
				appendHtmlAttribute(htmlContent,node,tagName);
				if(accessMethod != I_TemplateConstant.TEMPLATE_TYPE_VIEW){
					htmlContent.append("<%").append(pb.getNotWriteIfStatement()).append("{print(\" disabled\")}%>");
				}
				htmlContent.append(">");
				String innerHtml = node.getInnerHTML();
				if (innerHtml != null) {
					// Options are rebuilt so that each one carries a server-side "selected"
					// condition for the bound value.
					htmlContent.append(parseSelectOptions(innerHtml,formCtrlName));
				}
				// An isCodeItem="1" attribute on the select marks the field itself as a code item,
				// which changes how later formula and option code treats it.
				if ("1".equals(node.getAttribute("isCodeItem"))){
					field.setIsCodeItem(1);
				}
				htmlContent.append(doViewSelection(field,innerHtml==null));
				htmlContent.append("</").append(tagName).append(">");
				htmlContent.append("<%}%>");
			}else{
				appendHtmlAttribute(htmlContent,node,tagName);
				htmlContent.append(">");
				String innerHtml = node.getInnerHTML();
				if (innerHtml != null) {
					htmlContent.append(parseSelectOptions(innerHtml,formCtrlName));
				}
				if ("1".equals(node.getAttribute("isCodeItem"))){
					field.setIsCodeItem(1);
				}
				htmlContent.append(doViewSelection(field,innerHtml==null));
				htmlContent.append("</").append(tagName).append(">");
			}
		}
		if(!StringTools.isBlankStr(field.getSuffixHtml())){
			htmlContent.append(field.getSuffixHtml());
		}
		return htmlContent.toString();
	}
	
    /**
     * Returns the field's middle HTML, or an empty string when the field or its middle HTML is
     * null. When the select had no inner HTML, a blank option is first inserted into the field's
     * stored middle HTML, which changes the field for later calls.
     */
    protected String doViewSelection(TemplateField field,boolean isNotHavingOption){
    	if(field!=null &&field.getMiddleHtml()!=null) {
    		if(isNotHavingOption) {
    			field.insertMiddleHtml("<option value=\"\">&nbsp;&nbsp;</option>");
    		}
    		return field.getMiddleHtml();
    	}
		return "";
	}
	
	/**
	 * Normalizes option tags to lowercase with regexes, then rebuilds each option with its
	 * original attributes, its value, and a server-side "selected" condition. The condition uses
	 * the same char/numeric rule as radio and checkbox. If parsing throws, the original options
	 * text is returned unchanged.
	 */
	private String parseSelectOptions(String options,String name){
		String _options = options.replaceAll("\\<(o|O)(p|P)(t|T)(i|I)(o|O)(n|N)","<option");
		_options = _options.replaceAll("(o|O)(p|P)(t|T)(i|I)(o|O)(n|N)\\>","option>");
		SimpleHtmlParser shp = new SimpleHtmlParser();
		StringBuffer sb = new StringBuffer();
		ArrayList list = null;
		TemplateField field;
		String formCtrlValue;
		String innerHtml;
		I_HtmlNode node;
		try{
			list = shp.getElementByTag(_options,"option",true);
			field = this.getFieldByName(name);
			if(list.size()>0){
				for(int i=0;i<list.size();i++){
					node = (I_HtmlNode)list.get(i);
					formCtrlValue = node.getAttribute("value");
					sb.append("\r\n");
					appendHtmlAttribute(sb,node,"option",field);

					if(!StringTools.isBlankStr(formCtrlValue)) sb.append(" value=\"").append(formCtrlValue).append("\"");
					
					if(field!=null&&this.isRetriveElementValue(field)
							&&!StringTools.isBlankStr(formCtrlValue)){//==null即代码项合并的情况
						if(field.getFieldType().toLowerCase().indexOf("char")!=-1){
							sb.append("<%if(").append("F_").append(name)
								.append("==\"").append(formCtrlValue)
								.append("\"){print(\" selected\")}%>");
						}else{
							if(StringTools.isNumeric(formCtrlValue)){
								sb.append("<%if(").append("F_").append(name)
									.append("==").append(this.doWithConstantValue(formCtrlValue,field))
									.append("){print(\" selected\")}%>");
							}
						}
					}					
					sb.append(">");
					innerHtml = node.getInnerHTML();
					if (innerHtml != null) {
						sb.append(innerHtml);
					}
					sb.append("</option>");
				}
			}
			
			return sb.toString();
		}catch(Exception ex){
			ex.printStackTrace();
			return options;
		}
	}
	
	protected String doWithConstantValue(String value,TemplateField field){
		return value;
	}

    /**
     * 获取标签的结束位置
     * @param content 内容
     * @param position 标签的（左）起始位置
     * @param tagName 标签名，如果标签是自封闭标签，置为<code>null</code>
     * @return position 0：为本标签结束的位置，1：为起始标签的结束位置
     * @throws Exception
     */
	protected static int[] getEndPosition(StringBuffer content,int position,String tagName) throws Exception{
		boolean isQuote = false;
		int posEnd = -1;
		char ch = ' ';
		int i=position+1;
		int[] _p = new int[2];
		
		for(;i<content.length();i++){
			ch = content.charAt(i);
			switch(ch){
				case '"':isQuote=!isQuote;break;
				case '>':if(isQuote) break; posEnd = i;break;
			}
			if(posEnd>0) {
				_p[0]=posEnd;
				break;
			}
		}
		if(tagName==null&&posEnd>0){
			_p[0]=posEnd+1;
			return _p;
		}
		
		//若最后一个元素不是自闭标签元素
		if(tagName!=null){
			// The closing tag must be written as '<', then '/' directly after it, then the name up
			// to '>'; any other character after '<' resets the search. With nested tags of the
			// same name, the first closing tag found ends the element.
			int state = 0;//0:开始，1：找到<，2：找到/，3:结束
			posEnd = -1;
			for (;i<content.length();i++){
				ch = content.charAt(i);
				if (ch=='\"') {
					isQuote=!isQuote;
				}else if (!isQuote){
					switch(state){
						case 0:if(ch=='<') state = 1;break;
						case 1:if(ch=='/') {state = 2;posEnd = i+1;}else{state = 0;posEnd=-1;};break;
						case 2:if(ch=='>'){ 
							if(content.substring(posEnd,i).equalsIgnoreCase(tagName)){
								state = 3;posEnd = i+1;
							}else{
								state = 0;posEnd=-1;
							}
						};
						break;
					}
					if(state==3) break;
				}
			}
		}
		
		//--填充
		_p[1]=_p[0];
		_p[0]=posEnd;
		return _p;
	}
	
    /**
     * 获得标签位置
     * @param content 内容
     * @param position 标签的指定查找内的控件字母的位移，此时假设为右起始位置（左起始位置）
     * @return
     */
	private static String[] getTagName(StringBuffer content,int position){
		boolean isQuote = false;
		int posEnd = -1;
		char ch = ' ';
		posEnd=position;
		for(int i=position-1;i>=0;i--){
			ch = content.charAt(i);
			switch(ch){
				case ' ':if(!isQuote) posEnd = i;break;
				case '"':isQuote=!isQuote;break;
				case '<':if(!isQuote){ 
					return new String[]{content.substring(i+1,posEnd),String.valueOf(i)}; 
					}else{
						break;
					}
			}
		}
		return null;
	}

	public void setDataBinding(boolean isDataBinding) {
		this.isDataBinding = isDataBinding;
	}
	
	public boolean isDataBinding(){
		return this.isDataBinding;
	}
	public String getEnterAction(){
		return enterAction;
	}
	
	
	public HashMap getFieldPermission(){
		return this.fieldPermission;
	}
	
	/**
	 * 初始化字段权限
	 */
	public void initNewFieldPermission(){
		if(this.fieldPermission==null){
			this.fieldPermission = new HashMap();
		}
	}
}
