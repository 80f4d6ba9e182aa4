/*
 * Describes one query list: id and class id, name, style and style sheet, rows per page, flags for
 * showing the title and row numbers, sort fields, extra HTML, a memo and a pagination style id.
 * Each value is stored and returned unchanged through a setter and getter pair, and the yes/no
 * settings are ints, not booleans.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * One query list definition.
 */
public class QueryList implements Serializable{

    /**
     * Serialization version; changing it breaks reading instances stored under the old value.
     */
    private static final long serialVersionUID = 1L;
    private int id=0;              //列表ID
    private int classId=0;         //分类ID
    private String listName="";    //列表名称
    private int style=0;           //样式
    private String styleSheet="";  //样式表
    /**
     * Defaults to 0, and the setter accepts zero or negative values without checks.
     */
    private int pageSize=0;        //每页行数
    private int isShowTitleName=0; //是否显示标题
    private int showSequence=0;    //是否显示序号
    /**
     * One String; how several sort fields are separated is not fixed by this class.
     */
    private String sortFields="";  //排序字段
    /**
     * Stored as given, with no escaping, and returned the same way by getAttachHtml.
     */
    private String attachHtml="";  //附加HTML
    private String memo="";        //备注
    private int paginationId=0;    //分页样式ID
    public QueryList() {
    }
    public void setId(int id) {
        this.id = id;
    }
    public int getId() {
        return id;
    }
    public void setClassId(int classId) {
        this.classId = classId;
    }
    public int getClassId() {
        return classId;
    }
    public void setListName(String listName) {
        this.listName = listName;
    }
    public String getListName() {
        return listName;
    }
    public void setStyle(int style) {
        this.style = style;
    }
    public int getStyle() {
        return style;
    }
    public void setStyleSheet(String styleSheet) {
        this.styleSheet = styleSheet;
    }
    public String getStyleSheet() {
        return styleSheet;
    }
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
    public int getPageSize() {
        return pageSize;
    }
    public void setIsShowTitleName(int isShowTitleName) {
        this.isShowTitleName = isShowTitleName;
    }
    public int getIsShowTitleName() {
        return isShowTitleName;
    }
    public void setShowSequence(int showSequence) {
        this.showSequence = showSequence;
    }
    public int getShowSequence() {
        return showSequence;
    }
    public void setSortFields(String sortFields) {
        this.sortFields = sortFields;
    }
    public String getSortFields() {
        return sortFields;
    }
    public void setAttachHtml(String attachHtml) {
        this.attachHtml = attachHtml;
    }
    public String getAttachHtml() {
        return attachHtml;
    }
    public void setMemo(String memo) {
        this.memo = memo;
    }
    public String getMemo() {
        return memo;
    }
    public void setPaginationId(int paginationId) {
        this.paginationId = paginationId;
    }
    public int getPaginationId() {
        return paginationId;
    }
}
