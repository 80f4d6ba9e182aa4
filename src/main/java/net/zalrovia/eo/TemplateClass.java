/*
 * Holds one template category row as a serializable bean: id, parent id, name and hierarchy code,
 * each behind a plain getter and setter. Unlike Resource, it offers no helper that derives a
 * parent code from the hierarchy.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * One row of the template class table.
 */
public class TemplateClass implements Serializable{

    private static final long serialVersionUID = 1L;
    private int id=0;            //分类ID
    private int parentId=0;      //上级分类ID
    private String name="";      //分类名称
    private String hierarchy=""; //层次码
    public TemplateClass() {
    }
    public void setId(int id) {
        this.id = id;
    }
    public int getId() {
        return id;
    }
    public void setParentId(int parentId) {
        this.parentId = parentId;
    }
    public int getParentId() {
        return parentId;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getName() {
        return name;
    }
    public void setHierarchy(String hierarchy) {
        this.hierarchy = hierarchy;
    }
    public String getHierarchy() {
        return hierarchy;
    }
}
