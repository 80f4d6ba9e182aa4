/*
 * Describes one field of a function template and, next to its stored columns, carries the pieces
 * built for it during compilation. Those pieces are event text, where that text goes, HTML around
 * and inside the control, and the control name to check. The column setters turn null into "", so
 * those getters never return null and isSystemCode can call startsWith directly. The three HTML
 * pieces start null and grow only by appending or prepending, and each add skips null input.
 */
package net.zalrovia.eo;

import java.io.Serializable;

import net.sylaria.common.I_TemplateConstant;

/**
 * One field of a function template (TemplateFieldDefine_sys), plus the HTML and script pieces the
 * template parsers attach to it while compiling. Text columns are kept non-null; the extra HTML
 * pieces stay null until something is added.
 */
public class TemplateField implements Serializable{

    private static final long serialVersionUID = 1L;
    private int id=0;                       //ID
    private int temp_Id=0;                  //功能模板ID
    private int field_Id=0;                 //字段ID
    private int addField_Id=0;              //附加字段ID
    private String disChinaName="";         //中文名称
    private String formCtrlType="";         //表单控件类型
    private String formCtrlName="";         //表单控件名称
    private String fieldAlias="";           //字段别名
    private String addFieldAlias="";        //附加字段别名
    /**
     * Takes the USE_METHOD_VIEW constant until setUseMethod is called, rather than a blank char.
     */
    private char useMethod=I_TemplateConstant.USE_METHOD_VIEW;             //使用方式 3:查询字段
    private String operator="";             //操作符
    private int isMustInput=0;              //是否必填
    private int isParameter=0;              //是否参数
    private int isCodeItem=0;               //是否代码项
    private String assisAlias="";           //辅助输入别名
    private String displayStyle="";         //显示样式
    private String example="";              //示例
    private String roleId="";               //角色
    private String printCell="";            //打印单元格/校验规则
    private int displayOrder=0;             //显示顺序
    private String fieldType="";            //字段类型
    private String eventString="";          //编译时: 事件字符串
    private int insertEvent=0;              //编译时: 1 事件放在标签后, 2 放在标签内
    /**
     * Null means nothing has been added yet; joining a null getter result in Java would put the
     * text "null" into the output.
     */
    private String prefixHtml;              //编译时: 控件前的HTML
    private String suffixHtml;              //编译时: 控件后的HTML
    private String middleHtml;              //编译时: 控件内的HTML
    private boolean needCompileValid=true;  //编译时: 是否需要编译校验（部件改名的字段由部件重设）
    private String validCtrlName="";        //编译时: 校验控件名称
    public TemplateField() {
    }
    public void setId(int id) {
        this.id = id;
    }
    public int getId() {
        return id;
    }
    public void setTemp_Id(int temp_Id) {
        this.temp_Id = temp_Id;
    }
    public int getTemp_Id() {
        return temp_Id;
    }
    public void setField_Id(int field_Id) {
        this.field_Id = field_Id;
    }
    public int getField_Id() {
        return field_Id;
    }
    public void setAddField_Id(int addField_Id) {
        this.addField_Id = addField_Id;
    }
    public int getAddField_Id() {
        return addField_Id;
    }
    public void setDisChinaName(String disChinaName) {
        // Null becomes "", here and in each setter from here to setFieldType, so the matching
        // getters never return null.
        this.disChinaName = disChinaName==null?"":disChinaName;
    }
    public String getDisChinaName() {
        return disChinaName;
    }
    public void setFormCtrlType(String formCtrlType) {
        this.formCtrlType = formCtrlType==null?"":formCtrlType;
    }
    public String getFormCtrlType() {
        return formCtrlType;
    }
    public void setFormCtrlName(String formCtrlName) {
        this.formCtrlName = formCtrlName==null?"":formCtrlName;
    }
    public String getFormCtrlName() {
        return formCtrlName;
    }
    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias==null?"":fieldAlias;
    }
    public String getFieldAlias() {
        return fieldAlias;
    }
    public void setAddFieldAlias(String addFieldAlias) {
        this.addFieldAlias = addFieldAlias==null?"":addFieldAlias;
    }
    public String getAddFieldAlias() {
        return addFieldAlias;
    }
    public void setUseMethod(char useMethod) {
        this.useMethod = useMethod;
    }
    public char getUseMethod() {
        return useMethod;
    }
    public void setOperator(String operator) {
        this.operator = operator==null?"":operator;
    }
    public String getOperator() {
        return operator;
    }
    public void setIsMustInput(int isMustInput) {
        this.isMustInput = isMustInput;
    }
    public int getIsMustInput() {
        return isMustInput;
    }
    public void setIsParameter(int isParameter) {
        this.isParameter = isParameter;
    }
    public int getIsParameter() {
        return isParameter;
    }
    public void setIsCodeItem(int isCodeItem) {
        this.isCodeItem = isCodeItem;
    }
    public void setAssisAlias(String assisAlias) {
        this.assisAlias = assisAlias==null?"":assisAlias;
    }
    public String getAssisAlias() {
        return assisAlias;
    }
    public void setDisplayStyle(String displayStyle) {
        this.displayStyle = displayStyle==null?"":displayStyle;
    }
    public String getDisplayStyle() {
        return displayStyle;
    }
    public void setExample(String example) {
        this.example = example==null?"":example;
    }
    public String getExample() {
        return example;
    }
    public void setRoleId(String roleId) {
        this.roleId = roleId==null?"":roleId;
    }
    public String getRoleId() {
        return roleId;
    }
    public void setPrintCell(String printCell) {
        this.printCell = printCell==null?"":printCell;
    }
    public String getPrintCell() {
        return printCell;
    }
    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }
    public int getDisplayOrder() {
        return displayOrder;
    }
    public void setFieldType(String fieldType) {
        this.fieldType = fieldType==null?"":fieldType;
    }
    public String getFieldType() {
        return fieldType;
    }
    /**
     * Unlike the column setters, this keeps null as given, so getEventString can return null.
     */
    public void setEventString(String eventString) {
        this.eventString = eventString;
    }
    public String getEventString() {
        return eventString;
    }
    public void setInsertEvent(int insertEvent) {
        this.insertEvent = insertEvent;
    }
    public int getInsertEvent() {
        return insertEvent;
    }
    public String getPrefixHtml() {
        return prefixHtml;
    }
    public String getSuffixHtml() {
        return suffixHtml;
    }
    /**
     * Replaces the whole middle piece, including anything added through insertMiddleHtml; passing
     * null returns it to the unset state.
     */
    public void setMiddleHtml(String middleHtml) {
        this.middleHtml = middleHtml;
    }
    public String getMiddleHtml() {
        return middleHtml;
    }
    public void setNeedCompileValid(boolean needCompileValid) {
        this.needCompileValid = needCompileValid;
    }
    public boolean isNeedCompileValid() {
        return needCompileValid;
    }
    /**
     * No null-to-"" change here: both null and "" make getValidCtrlName fall back to formCtrlName.
     */
    public void setValidCtrlName(String validCtrlName) {
        this.validCtrlName = validCtrlName;
    }
    /**
     * The control the compiled check reads: the form control itself unless a component renamed it.
     */
    public String getValidCtrlName() {
        // With formCtrlName "f1" and validCtrlName null or "", this gives "f1". After
        // setValidCtrlName("f1_v") it gives "f1_v". If neither was set, the result is "".
        return validCtrlName == null || validCtrlName.length() == 0 ? formCtrlName : validCtrlName;
    }
    /**
     * The IsCodeItem value, as written back to the table.
     */
    public int getCodeItem() {
        // Gives the raw stored int, so a value such as 2 is written back unchanged, whereas
        // isCodeItem() reduces it to yes or no.
        return isCodeItem;
    }
    /**
     * True only for exactly 1; 0, 2 and -1 all give false.
     */
    public boolean isCodeItem() {
        return isCodeItem==1;
    }
    /**
     * A system code's assistant alias starts with "$sys." (see SystemCodeParser).
     */
    public boolean isSystemCode() {
        // The prefix test is case-sensitive: "$sys.dept" matches, while "$SYS.dept" and "sys.dept"
        // do not.
        return assisAlias.startsWith("$sys.");
    }
    public void addPrefixHtml(String html) {
        // A null piece is ignored, so these calls never add the text "null".
        if(html==null) return;
        // The first call stores html as is and later calls append: "<b>" then "x" gives "<b>x".
        prefixHtml = prefixHtml==null?html:prefixHtml+html;
    }
    public void addSuffixHtml(String html) {
        if(html==null) return;
        // Follows the same rule as addPrefixHtml: ignore null, store the first piece, then append
        // each later piece after it.
        suffixHtml = suffixHtml==null?html:suffixHtml+html;
    }
    /**
     * Puts html in front of the middle HTML.
     */
    public void insertMiddleHtml(String html) {
        if(html==null) return;
        // Prepends, so the latest piece comes first: with middle "b", insertMiddleHtml("a") gives
        // "ab".
        middleHtml = middleHtml==null?html:html+middleHtml;
    }
}
