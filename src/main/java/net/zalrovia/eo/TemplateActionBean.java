/*
 * Links one action class, named by a string, to a function template through temp_Id, and carries
 * an actionType and its own id. It is a serializable bean of getter/setter pairs defaulting to 0
 * and "". Nothing here limits how many rows share one temp_Id.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * One row of TemplateActionDefine_sys: an action class bound to a template.
 */
public class TemplateActionBean implements Serializable{

    private static final long serialVersionUID = 1L;
    private int id=0;              //ID
    private int temp_Id=0;         //功能模板ID
    private int actionType=0;      //动作类型
    private String actionClass=""; //动作类
    public TemplateActionBean() {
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
    public void setActionType(int actionType) {
        this.actionType = actionType;
    }
    public int getActionType() {
        return actionType;
    }
    public void setActionClass(String actionClass) {
        this.actionClass = actionClass;
    }
    public String getActionClass() {
        return actionClass;
    }
}
