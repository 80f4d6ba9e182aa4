/*
 * Holds one query assistant defined on a function template: its own id, the id of the template it
 * belongs to, a name and a description. Each has a setter and getter and defaults to 0 or "".
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * A query assistant defined on a template.
 */
public class QueryAssisBean implements Serializable{

    private static final long serialVersionUID = 1L;
    private int id=0;              //ID
    /**
     * Stored as a plain int, so 0 is both the default and any value a caller sets explicitly.
     */
    private int tempId=0;          //功能模板ID
    private String assisName="";   //名称
    private String description=""; //描述
    public QueryAssisBean() {
    }
    public void setId(int id) {
        this.id = id;
    }
    public int getId() {
        return id;
    }
    public void setTempId(int tempId) {
        this.tempId = tempId;
    }
    public int getTempId() {
        return tempId;
    }
    public void setAssisName(String assisName) {
        this.assisName = assisName;
    }
    public String getAssisName() {
        return assisName;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public String getDescription() {
        return description;
    }
}
