/*
 * Gathers what one function template refers to so it can be handed on together. That is the
 * component definition text and a ComponentParser for it, arrays of query-list, HTML-unit and
 * table ids, and pairs of template field ids with verify rules. Each member is a plain getter and
 * setter. The arrays and the parser start null, while componentDefine starts as "".
 */
package net.zalrovia.eo;

import java.io.Serializable;
import net.gartania.engine.control.io.ComponentParser;

/**
 * What a function template refers to (components, query lists, HTML units, tables, field verify
 * rules); filled by TemplateManager.getRelateResources for export.
 */
public class TemplateResource implements Serializable{

    private static final long serialVersionUID = 1L;
    private String componentDefine="";            //组件定义
    private ComponentParser componentParser;      //组件定义解析器
    private String[] listId;                      //查询列表ID
    private String[] htmlUnit;                    //HTML单元ID
    private String[] tableId;                     //数据表ID
    /**
     * Each row is read as [row][0] for the template field id and [row][1] for the rule, so each
     * row is expected to hold two elements.
     */
    private String[][] fieldVerifyId;             //字段校验规则 {模板字段ID, 规则}
    public TemplateResource() {
    }
    public void setComponentDefine(String componentDefine) {
        this.componentDefine = componentDefine;
    }
    public String getComponentDefine() {
        return componentDefine;
    }
    public void setComponentParser(ComponentParser componentParser) {
        this.componentParser = componentParser;
    }
    public ComponentParser getComponentParser() {
        return componentParser;
    }
    /**
     * Stores the array reference without copying, as do the other array setters, and each getter
     * hands back that same array.
     */
    public void setListId(String[] listId) {
        this.listId = listId;
    }
    public String[] getListId() {
        return listId;
    }
    public void setHtmlUnit(String[] htmlUnit) {
        this.htmlUnit = htmlUnit;
    }
    public String[] getHtmlUnit() {
        return htmlUnit;
    }
    public void setTableId(String[] tableId) {
        this.tableId = tableId;
    }
    public String[] getTableId() {
        return tableId;
    }
    public void setFieldVerifyId(String[][] fieldVerifyId) {
        this.fieldVerifyId = fieldVerifyId;
    }
    public String[][] getFieldVerifyId() {
        return fieldVerifyId;
    }
}
