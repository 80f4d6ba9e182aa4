/*
 * Holds one organization node: ids for itself and its parent, a name, a hierarchy code, a type,
 * contact details and a state marker. getHierarchyLen and getParentHierarchy derive the node's
 * place in the tree from the hierarchy string, so a parent can be found by code as well as by
 * parentId. Nothing here checks that the two agree.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * One row of Organization. The hierarchy code grows by three characters per level, so the parent's
 * code is the own code less its last three characters.
 */
public class Organize implements Serializable{

    /**
     * Serialization version; a different value makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = 1L;
    private int organizeId=0;        //组织ID
    private int parentId=0;          //上级组织ID
    private String name="";          //组织名称
    private String hierarchy="";     //层次码
    private int type=0;              //组织类型
    private String principal="";     //负责人
    private String linkman="";       //联系人
    private String contact="";       //联系方式
    private String address="";       //地址
    private String organLevel="";    //组织级别
    private String description="";   //描述
    /**
     * Starts at 0 for each new instance, and setState stores any int.
     */
    private int state=0;             //生成树时的标记, 1:已输出
    public Organize() {
    }
    public void setOrganizeId(int organizeId) {
        this.organizeId = organizeId;
    }
    public int getOrganizeId() {
        return organizeId;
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
    /**
     * Treats a null hierarchy as length 0 rather than throwing, which lets getParentHierarchy
     * handle a null code.
     */
    public int getHierarchyLen() {
        return hierarchy==null?0:hierarchy.length();
    }
    /**
     * "001002" gives "001"; a top-level code gives "".
     */
    public String getParentHierarchy() {
        // The test is strictly greater than 3, so a three-character code like "001" and an empty
        // or null code all give "". For "001002003" the substring ends at index 6 and gives
        // "001002". A code whose length is not a multiple of three, such as "00100", gives "00".
        return getHierarchyLen()>3?hierarchy.substring(0,hierarchy.length()-3):"";
    }
    public void setType(int type) {
        this.type = type;
    }
    public int getType() {
        return type;
    }
    public void setPrincipal(String principal) {
        this.principal = principal;
    }
    public String getPrincipal() {
        return principal;
    }
    public void setLinkman(String linkman) {
        this.linkman = linkman;
    }
    public String getLinkman() {
        return linkman;
    }
    public void setContact(String contact) {
        this.contact = contact;
    }
    public String getContact() {
        return contact;
    }
    public void setAddress(String address) {
        this.address = address;
    }
    public String getAddress() {
        return address;
    }
    public void setOrganLevel(String organLevel) {
        this.organLevel = organLevel;
    }
    public String getOrganLevel() {
        return organLevel;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public String getDescription() {
        return description;
    }
    public void setState(int state) {
        this.state = state;
    }
    public int getState() {
        return state;
    }
}
