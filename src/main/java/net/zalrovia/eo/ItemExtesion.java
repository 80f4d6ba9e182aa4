/*
 * Carries the publishing settings of one information item: view template id, home page path,
 * images path, file name, page size, page count and last issue time. Values are stored through
 * setters, and getters exist for id and lastIssueTime.
 */
package net.zalrovia.eo;

import java.io.Serializable;
import java.util.Date;

/**
 * One row of ResourceDefine_ext: the publishing settings of an information item.
 */
public class ItemExtesion implements Serializable{

    private static final long serialVersionUID = 1L;
    private int id=0;                //ID
    private int viewTemplateId=0;    //浏览模板ID
    private String itemHomePage="";  //栏目模板地址
    private String imagesPath="";    //样式路径
    private String itemFileName="";  //文件名
    private int pageSize=0;          //每页记录数
    private int pageCount=0;         //页数
    /**
     * The only field without a default: it stays null until setLastIssueTime runs, so
     * getLastIssueTime can return null. java.util.Date is mutable, and the setter and getter pass
     * the same object through without copying it.
     */
    private Date lastIssueTime;      //最后发布时间
    public ItemExtesion() {
    }
    public void setId(int id) {
        this.id = id;
    }
    public int getId() {
        return id;
    }
    public void setViewTemplateId(int viewTemplateId) {
        this.viewTemplateId = viewTemplateId;
    }
    public void setItemHomePage(String itemHomePage) {
        this.itemHomePage = itemHomePage;
    }
    public void setImagesPath(String imagesPath) {
        this.imagesPath = imagesPath;
    }
    public void setItemFileName(String itemFileName) {
        this.itemFileName = itemFileName;
    }
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }
    public void setLastIssueTime(Date lastIssueTime) {
        this.lastIssueTime = lastIssueTime;
    }
    public Date getLastIssueTime() {
        return lastIssueTime;
    }
}
