/*
 * Holds one table's definition: id, English and Chinese names, a previous name, a description, a
 * SQL statement, an alias, a page number, a kind flag and an existence flag. It has no logic
 * beyond getters and setters. Strings default to "", pageNumber to 1, tabType to 0 and
 * isExistTable to false.
 */
package net.zalrovia.eo.dbtable;

import java.io.Serializable;

public class TableDefine implements Serializable{

    private static final long serialVersionUID = 1L;
    private int id=0;            //表ID
    private String eglName="";    //英文名称
    /**
     * Stored apart from eglName. Nothing in this class keeps the two in step.
     */
    private String oldTableName="";
    private String cnnName="";   //中文名称
    private String describle="";  //表描述
    private String sqlStatement="";
    private String alias="";

    /**
     * Starts at 1, not 0.
     */
    private int pageNumber = 1;
    /**
     * No initializer, so a new instance has tabType 0, which the comment lists as a physical
     * table.
     */
    private int tabType;   //0:物理表 1：逻辑视图
    private boolean isExistTable=false;  //是否存在数据库中
    public TableDefine() {
    }
    public void setOldTableName(String oldTableName){
       this.oldTableName=oldTableName;
    }
    public String getOldTableName(){
        return oldTableName;
    }
    public void setSqlStatement(String sqlStatement) {
        this.sqlStatement = sqlStatement;
    }
    public String getSqlStatement() {
        return sqlStatement;
    }
    public int getPageNumber() {
        return pageNumber;
    }
    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }
    public void setAlias(String alias) {
        this.alias = alias;
    }
    public String getAlias() {
        return alias;
    }
    public void setDescrible(String describle) {
        this.describle = describle;
    }
    public String getDescrible() {
        return describle;
    }
    public void setCnnName(String cnnName) {
        this.cnnName = cnnName;
    }
    public String getCnnName() {
        return cnnName;
    }
    public void setId(int id) {
        this.id = id;
    }
    public int getId() {
        return id;
    }
    public void setEglName(String eglName) {
        this.eglName = eglName;
    }
    public String getEglName() {
        return eglName;
    }
    public int getTabType() {
        return tabType;
    }
    public void setTabType(int tabType) {
        this.tabType = tabType;
    }
    public void setExistTable(boolean isExistTable) {
        this.isExistTable = isExistTable;
    }
    public boolean isExistTable() {
        return isExistTable;
    }
}
