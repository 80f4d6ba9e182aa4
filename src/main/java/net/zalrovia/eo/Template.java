/*
 * Holds what is stored for one function template: its id and class, raw and compiled content as
 * byte arrays, text rules and definitions for data retrieval, variables, inputs, access and
 * submission, and numeric settings such as cache time and status. Most members are plain
 * getter/setter pairs defaulting to 0 or "". The two byte arrays are the exception and start as
 * null. The mobile flag is the one value converted on the way in: it is set from an int and read
 * back as a boolean.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * One row of Templatedefine_sys (a function template). The mobile flag is read from the
 * IsEntrance column as an int and kept as a boolean, as is the data-binding mode.
 */
public class Template implements Serializable{

    private static final long serialVersionUID = 1L;
    private int temp_Id=0;                //功能模板ID
    private int class_Id=0;               //分类ID
    private String templateName="";       //模板名称
    private String accessMethod="";       //访问方式
    /**
     * Null until set, unlike the String fields, so readers must allow for a template whose content
     * was never loaded.
     */
    private byte[] htmlContent;           //模板内容
    /**
     * Kept apart from htmlContent and likewise null until set; setting either array never changes
     * the other.
     */
    private byte[] compileContent;        //编译后的内容
    private String dataRetrRule="";       //数据提取规则
    private String addDataRetrRule="";    //附加数据提取规则
    private String componentDefine="";    //组件定义
    private String variableDefine="";     //变量定义
    private String inputParameter="";     //输入参数
    private String accessCondition="";    //访问条件
    private String submitTarget="";       //提交目标
    private String formular="";           //计算公式
    private String roleId="";             //角色
    private String rowRight="";           //行权限
    private String appName="";            //应用名称
    /**
     * Stays 0 unless set; this class fixes no unit for it.
     */
    private int cacheTime=0;              //缓存时间
    private int status=0;                 //状态
    private int itemTypePosition=0;       //栏目类型位置
    private int isNeedLogin=0;            //是否需要登录
    /**
     * Has no boolean setter and changes only through setMobileTemplate(int). A JavaBeans tool
     * pairing isMobileTemplate with a boolean setter therefore sees this property as read-only.
     */
    private boolean mobileTemplate=false; //是否移动模板
    /**
     * Unlike mobileTemplate, this flag has a plain boolean setter, so a caller holding an int must
     * turn it into a boolean first.
     */
    private boolean dataBinding=false;    //是否数据绑定
    public Template() {
    }
    public void setTemp_Id(int temp_Id) {
        this.temp_Id = temp_Id;
    }
    public int getTemp_Id() {
        return temp_Id;
    }
    public void setClass_Id(int class_Id) {
        this.class_Id = class_Id;
    }
    public int getClass_Id() {
        return class_Id;
    }
    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }
    public String getTemplateName() {
        return templateName;
    }
    public void setAccessMethod(String accessMethod) {
        this.accessMethod = accessMethod;
    }
    public String getAccessMethod() {
        return accessMethod;
    }
    /**
     * Stores the caller's array reference, not a copy, so later writes into that array show
     * through getHtmlContent.
     */
    public void setHtmlContent(byte[] htmlContent) {
        this.htmlContent = htmlContent;
    }
    /**
     * Returns the held array itself; writing into it changes this template's content.
     */
    public byte[] getHtmlContent() {
        return htmlContent;
    }
    public void setCompileContent(byte[] compileContent) {
        this.compileContent = compileContent;
    }
    public byte[] getCompileContent() {
        return compileContent;
    }
    public void setDataRetrRule(String dataRetrRule) {
        this.dataRetrRule = dataRetrRule;
    }
    public String getDataRetrRule() {
        return dataRetrRule;
    }
    public void setAddDataRetrRule(String addDataRetrRule) {
        this.addDataRetrRule = addDataRetrRule;
    }
    public String getAddDataRetrRule() {
        return addDataRetrRule;
    }
    public void setComponentDefine(String componentDefine) {
        this.componentDefine = componentDefine;
    }
    public String getComponentDefine() {
        return componentDefine;
    }
    public void setVariableDefine(String variableDefine) {
        this.variableDefine = variableDefine;
    }
    public String getVariableDefine() {
        return variableDefine;
    }
    public void setInputParameter(String inputParameter) {
        this.inputParameter = inputParameter;
    }
    public String getInputParameter() {
        return inputParameter;
    }
    public void setAccessCondition(String accessCondition) {
        this.accessCondition = accessCondition;
    }
    public String getAccessCondition() {
        return accessCondition;
    }
    public void setSubmitTarget(String submitTarget) {
        this.submitTarget = submitTarget;
    }
    public String getSubmitTarget() {
        return submitTarget;
    }
    public void setFormular(String formular) {
        this.formular = formular;
    }
    public String getFormular() {
        return formular;
    }
    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }
    public String getRoleId() {
        return roleId;
    }
    public void setRowRight(String rowRight) {
        this.rowRight = rowRight;
    }
    public String getRowRight() {
        return rowRight;
    }
    public void setAppName(String appName) {
        this.appName = appName;
    }
    public String getAppName() {
        return appName;
    }
    public void setCacheTime(int cacheTime) {
        this.cacheTime = cacheTime;
    }
    public int getCacheTime() {
        return cacheTime;
    }
    public void setStatus(int status) {
        this.status = status;
    }
    public int getStatus() {
        return status;
    }
    public void setItemTypePosition(int itemTypePosition) {
        this.itemTypePosition = itemTypePosition;
    }
    public int getItemTypePosition() {
        return itemTypePosition;
    }
    public void setIsNeedLogin(int isNeedLogin) {
        this.isNeedLogin = isNeedLogin;
    }
    public int getIsNeedLogin() {
        return isNeedLogin;
    }
    /**
     * False until setMobileTemplate is called with exactly 1.
     */
    public boolean isMobileTemplate() {
        return mobileTemplate;
    }
    public void setDataBinding(boolean dataBinding) {
        this.dataBinding = dataBinding;
    }
    public boolean isDataBinding() {
        return dataBinding;
    }
    /**
     * 1 marks a mobile template.
     */
    public void setMobileTemplate(int mobileTemplate) {
        // Only 1 gives true. 0, 2, -1 and every other value give false, so any marker besides 1
        // reads as non-mobile.
        this.mobileTemplate = mobileTemplate==1;
    }
}
