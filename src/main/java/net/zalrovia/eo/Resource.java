/*
 * Carries one resource row as a serializable bean with defaults of 0 and "": its place in a
 * parent/child tree, access URL and icon, flags and creation details. Only two methods compute
 * anything. getHierarchyLen measures the hierarchy code and counts null as length 0.
 * getParentHierarchy uses that length to drop the last three-character level, so the parent's code
 * comes from the child's own code without reading parentId.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * One row of ResourceDefine. The hierarchy code grows by three characters per level.
 */
public class Resource implements Serializable{

    private static final long serialVersionUID = 1L;
    private int id=0;               //资源ID
    private int parentId=0;         //上级资源ID
    private String name="";         //资源名称
    /**
     * With three characters per level, depth is length divided by three: "001002005" sits three
     * levels down.
     */
    private String hierarchy="";    //层次码
    private String url="";          //访问地址
    private String resourceIcon=""; //图标
    private int accessMethod=0;     //访问方式
    private int isApp=0;            //是否应用
    private String systemMark="";   //系统标识
    private String creator="";      //创建人
    private String createTime="";   //创建时间
    private String description="";  //描述
    public Resource() {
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
    public void setUrl(String url) {
        this.url = url;
    }
    public String getUrl() {
        return url;
    }
    public void setResourceIcon(String resourceIcon) {
        this.resourceIcon = resourceIcon;
    }
    public String getResourceIcon() {
        return resourceIcon;
    }
    public void setAccessMethod(int accessMethod) {
        this.accessMethod = accessMethod;
    }
    public int getAccessMethod() {
        return accessMethod;
    }
    public void setIsApp(int isApp) {
        this.isApp = isApp;
    }
    public int getIsApp() {
        return isApp;
    }
    public void setSystemMark(String systemMark) {
        this.systemMark = systemMark;
    }
    public String getSystemMark() {
        return systemMark;
    }
    public void setCreator(String creator) {
        this.creator = creator;
    }
    public String getCreator() {
        return creator;
    }
    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public String getDescription() {
        return description;
    }
    /**
     * A null code counts as length 0, so getParentHierarchy can rely on this check and never calls
     * substring on null.
     */
    public int getHierarchyLen() {
        return hierarchy==null?0:hierarchy.length();
    }
    /**
     * The code less its last three characters ("001002" gives "001"); "" for a top-level code.
     */
    public String getParentHierarchy() {
        // A length of 3 or less gives "": this covers null, "" and a top-level code such as "001".
        // "001002005" (length 9) keeps its first 6 characters, "001002". A length that is not a
        // multiple of three is cut the same way, by its last three characters.
        return getHierarchyLen()>3?hierarchy.substring(0,hierarchy.length()-3):"";
    }
}
