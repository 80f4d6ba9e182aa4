package net.zalrovia.impexp;

import java.io.Serializable;

/**
 * One object offered for export (a table, class, query list, unit or code class) as the export
 * pages list it: id, parent id, name and hierarchy code. Values are kept non-null.
 */
public class ExportObject implements Serializable {

    private static final long serialVersionUID = 1L;
    private String id="";         //对象ID
    private String parentId="";   //上级ID
    private String name="";       //名称
    private String hierarchy="";  //层次码
    public ExportObject() {
    }
    public void setId(String id) {
        this.id = id==null?"":id;
    }
    public String getId() {
        return id;
    }
    public void setParentId(String parentId) {
        this.parentId = parentId==null?"":parentId;
    }
    public String getParentId() {
        return parentId;
    }
    public void setName(String name) {
        this.name = name==null?"":name;
    }
    public String getName() {
        return name;
    }
    public void setHierarchy(String hierarchy) {
        this.hierarchy = hierarchy==null?"":hierarchy;
    }
    public String getHierarchy() {
        return hierarchy;
    }
}
