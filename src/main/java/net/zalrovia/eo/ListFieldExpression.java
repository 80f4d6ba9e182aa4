/*
 * Links one query-list column, identified by list id and list field id, to its expression text and
 * a compiled form of that text. The two strings are stored independently, so a call to
 * setExpression does not refresh the compiled form here.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * The expression of a query-list column and its compiled form.
 */
public class ListFieldExpression implements Serializable{

    private static final long serialVersionUID = 1L;
    private int list_Id=0;               //列表ID
    private int listFieldId=0;           //列表字段ID
    private String expression="";        //表达式
    /**
     * Defaults to "", the value an instance holds until setCompileExpression is called.
     */
    private String compileExpression=""; //编译后的表达式
    public ListFieldExpression() {
    }
    public void setList_Id(int list_Id) {
        this.list_Id = list_Id;
    }
    public int getList_Id() {
        return list_Id;
    }
    public void setListFieldId(int listFieldId) {
        this.listFieldId = listFieldId;
    }
    public int getListFieldId() {
        return listFieldId;
    }
    public void setExpression(String expression) {
        this.expression = expression;
    }
    public String getExpression() {
        return expression;
    }
    public void setCompileExpression(String compileExpression) {
        this.compileExpression = compileExpression;
    }
    public String getCompileExpression() {
        return compileExpression;
    }
}
