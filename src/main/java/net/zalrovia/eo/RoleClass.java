package net.zalrovia.eo;

import java.io.Serializable;

/**
 * One row of roleclassdefine. The hierarchy code grows by three characters per level.
 */
public class RoleClass implements Serializable{

    private static final long serialVersionUID = 1L;
    private int id=0;            //分类ID
    private int parentId=0;      //上级分类ID
    private String name="";      //分类名称
    private String hierarchy=""; //层次码
    private String resId="";     //关联资源
    private int state=0;         //生成树时的标记, 1:已输出
    public RoleClass() {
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
    public void setResId(String resId) {
        this.resId = resId;
    }
    public String getResId() {
        return resId;
    }
    public void setState(int state) {
        this.state = state;
    }
    public int getState() {
        return state;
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
