/*
 * Holds one page of ListObjectBean records read from the database, together with paging figures
 * (current page, page size, total pages, total record count) and a template id. Records sit in an
 * untyped ArrayList and are cast back to ListObjectBean on get. Only the indexed add renumbers
 * rowIndex values. remove also lowers the total record count, while clear leaves it unchanged.
 */
package net.gartania.engine;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 
 * 从数据库中查询出来的记录集
 * 支持分页功能
 */
public class ListResult implements Serializable {

    private static final long serialVersionUID = -1L;

    /**
     * 模版ID
     */
    private int temp_Id = 0;

    private int currentPage = 1;

    private int totalPage = 0;

    private int pageSize = 0;

    private long totalRecord = 0;

    /**
     * Raw list; every element is expected to be a ListObjectBean, since get casts without
     * checking.
     */
    private ArrayList listObjects = new ArrayList();

    public ListResult() {
        super();
    }

    /**
     * Appends without setting rowIndex, so the bean keeps whatever index it already had.
     */
    public void add(ListObjectBean theList) {
        listObjects.add(theList);
    }

    /**
     * Inserting shifts later beans right, so each one from index+1 on gets its rowIndex reset;
     * inserting at 1 into three items gives the old items 1 and 2 the indexes 2 and 3.
     */
    public void add(int index, ListObjectBean theList) {
        listObjects.add(index, theList);

        theList.rowIndex = index;

        for (int i = index + 1; i < listObjects.size(); i++) {
            // 重新设置后面的索引号。
            ((ListObjectBean)listObjects.get(i)).rowIndex = i;
        }
    }
    /**
     * Lowers totalRecord by one but never below zero; totalPage is not recomputed.
     */
    public void remove(int index) {
        listObjects.remove(index);
        if(totalRecord>0){
            totalRecord = totalRecord -1;
        }
    }

    public void clear() {
        listObjects.clear();
    }

    public ListObjectBean get(int index) {
        return (ListObjectBean)listObjects.get(index);
    }

    public int length() {
        return listObjects.size();
    }

    public int getTemp_Id() {
        return temp_Id;
    }

    public void setTemp_Id(int temp_Id) {
        this.temp_Id = temp_Id;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Zero or negative values are stored as 1, so page numbering starts at 1.
     */
    public void setCurrentPage(int currentPage) {
        if (currentPage <= 0) {
            this.currentPage = 1;
        } else {
            this.currentPage = currentPage;
        }
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public void setTotalRecord(long totalRecord) {
        this.totalRecord = totalRecord;
    }

    public long getTotalRecord() {
        return totalRecord;
    }

}
