package net.zalrovia.eo;

import java.io.Serializable;

/**
 * One row of the HTML-unit class table. The hierarchy code grows by three characters per level.
 */
public class HtmlUnitClass implements Serializable{

    private static final long serialVersionUID = 1L;
    private int id=0;            //分类ID
    private int parentId=0;      //上级分类ID
    private String name="";      //分类名称
    private String type="";      //类型
    private String hierarchy=""; //层次码
    public HtmlUnitClass() {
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
    public void setType(String type) {
        this.type = type;
    }
    public String getType() {
        return type;
    }
    public void setHierarchy(String hierarchy) {
        this.hierarchy = hierarchy;
    }
    public String getHierarchy() {
        return hierarchy;
    }
    public int getHierarchyLen() {
        return hierarchy==null?0:hierarchy.length();
    }
    /**
     * The code less its last three characters ("001002" gives "001"); "" for a top-level code.
     */
    public String getParentHierarchy() {
        return getHierarchyLen()>3?hierarchy.substring(0,hierarchy.length()-3):"";
    }
}
