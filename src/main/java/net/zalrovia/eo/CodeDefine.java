/*
 * Describes one code definition as a serializable value object whose nine data fields are reached
 * only through matching setter and getter pairs, with no logic between them. String fields start
 * as "" and ints as 0, so an instance that was never filled reads back as empty values, not null,
 * unless a setter is given null.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * One code (dictionary) definition.
 */
public class CodeDefine implements Serializable{

    /**
     * Serialization version; instances saved under a different value will not deserialize into
     * this class.
     */
    private static final long serialVersionUID = 1L;
    private int id=0;            //ID
    private String alias="";     //别名
    private String cnName="";    //中文名称
    /**
     * Plain int, and no set of allowed values is enforced here.
     */
    private int modiStatus=0;    //修改状态
    private String xmlUrl="";    //XML地址
    private String className=""; //分类名称
    private String mainAlias=""; //主代码别名
    private int codeType=0;      //代码类型
    /**
     * The setter stores whatever it receives, so null can replace the "" default and getClassGuid
     * then returns null.
     */
    private String classGuid=""; //分类GUID
    public CodeDefine() {
    }
    public void setId(int id) {
        this.id = id;
    }
    public int getId() {
        return id;
    }
    public void setAlias(String alias) {
        this.alias = alias;
    }
    public String getAlias() {
        return alias;
    }
    public void setCnName(String cnName) {
        this.cnName = cnName;
    }
    public String getCnName() {
        return cnName;
    }
    public void setModiStatus(int modiStatus) {
        this.modiStatus = modiStatus;
    }
    public int getModiStatus() {
        return modiStatus;
    }
    public void setXmlUrl(String xmlUrl) {
        this.xmlUrl = xmlUrl;
    }
    public String getXmlUrl() {
        return xmlUrl;
    }
    public void setClassName(String className) {
        this.className = className;
    }
    public String getClassName() {
        return className;
    }
    public void setMainAlias(String mainAlias) {
        this.mainAlias = mainAlias;
    }
    public String getMainAlias() {
        return mainAlias;
    }
    public void setCodeType(int codeType) {
        this.codeType = codeType;
    }
    public int getCodeType() {
        return codeType;
    }
    public void setClassGuid(String classGuid) {
        this.classGuid = classGuid;
    }
    public String getClassGuid() {
        return classGuid;
    }
}
