/*
 * Holds the name and kind of a table or view. getCnTabTypeName turns the kind into a Chinese
 * label: 0 gives 表 (table), 1 gives 视图 (view), and any other value gives 未知 (unknown).
 */
package net.zalrovia.eo.dbtable;

import java.io.Serializable;

public class ImportTable implements Serializable{
    private String tabName;
    private int tabType;
    public ImportTable() {
    }
    public ImportTable(String tabName,int tabType){
        this.tabName=tabName;
        this.tabType=tabType;
    }
    /**
     * The property is exposed as tableName, although the field is tabName.
     */
    public String getTableName() {
        return tabName;
    }
    public void setTableName(String tableName) {
        this.tabName = tableName;
    }
    public int getTabType() {
        return tabType;
    }
    public void setTabType(int tabType) {
        this.tabType = tabType;
    }
    public String getCnTabTypeName(){
        if(tabType==0) return "表";
        else if(tabType==1) return "视图";
        else return "未知";
    }
}
