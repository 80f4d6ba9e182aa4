/*
 * Carries one column's publishing settings as plain mutable fields, with a getter and setter for
 * each of its eight fields. Nothing checks the values, so the ints start at 0 and the strings at
 * null until they are set.
 */
package net.bradevo.eo;

import java.io.Serializable;

/**
 * 栏目发布设置: one row of RESOURCEDEFINE_ext, the publishing settings of one resource (column).
 * The id is the id of the ResourceDefine row it extends.
 */
public class ColumnManager implements Serializable {
    private int id;
    private int infoView_id;
    private String stylePath;
    private String itemTemplateUrl;
    private String fileName;
    /**
     * Zero or negative counts are stored as given; no code here limits them.
     */
    private int recordNumber; // 每页记录数
    private int pageNumber; // 发布页数
    /**
     * Kept as text; nothing here parses it or checks its format.
     */
    private String times;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getInfoView_id() {
        return infoView_id;
    }

    public void setInfoView_id(int infoView_id) {
        this.infoView_id = infoView_id;
    }

    public String getStylePath() {
        return stylePath;
    }

    public void setStylePath(String stylePath) {
        this.stylePath = stylePath;
    }

    public String getItemTemplateUrl() {
        return itemTemplateUrl;
    }

    public void setItemTemplateUrl(String itemTemplateUrl) {
        this.itemTemplateUrl = itemTemplateUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getRecordNumber() {
        return recordNumber;
    }

    public void setRecordNumber(int recordNumber) {
        this.recordNumber = recordNumber;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getTimes() {
        return times;
    }

    public void setTimes(String times) {
        this.times = times;
    }
}
