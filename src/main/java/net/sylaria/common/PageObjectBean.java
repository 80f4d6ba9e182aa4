/*
 * Tracks the paging state for one list result: the current page, the page size, the total record
 * and page counts, the list object and a status code with a message. setTotalRecordCount derives
 * totalPage from the page size, and the link helpers and first/last checks compare currentPage
 * against it.
 */
package net.sylaria.common;

import java.io.Serializable;

import net.sylaria.util.StringTools;


public class PageObjectBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private int currentPage = 1;

	private int totalPage;

	private int pageSize = I_DbConstant.DEFAULT_PAGE_SIZE;

	private Object listObject;

	private int code = 0;

	private String message = null;

	int totalCount = 0;

	public PageObjectBean() {
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	/**
	 * The number runs on across pages: with pageSize 20, currentPage 3 and currentSeq 5 it is
	 * 20*2+5=45, giving "45"; values below 10 get a leading zero, so page 1, seq 7 gives "07".
	 */
	public String getSequence(int currentSeq) {
		int intSeq = pageSize * (currentPage - 1) + currentSeq;
		String finalSeq = null;

		if (intSeq < 10) {
			finalSeq = "0" + intSeq;
		} else {
			finalSeq = "" + intSeq;
		}

		return finalSeq;
	}

	/**
	 * Each link helper replaces "#ID" in fnName with the target page number inside an onclick
	 * handler. When the target is the current page, the helper returns html without a link.
	 */
	public String getFirstPageHtml(String html, String fnName) {
		return currentPage <= 1 ? html : "<a href=\"#\" onclick=\""
				+ fnName.replaceAll("#ID", "1") + "; return false;\">" + html
				+ "</a>";
	}

	public String getPreviousPageHtml(String html, String fnName) {
		return currentPage <= 1 ? html : "<a href=\"#\" onclick=\""
				+ fnName.replaceAll("#ID", (currentPage - 1) + "")
				+ "; return false;\">" + html + "</a>";
	}

	/**
	 * On the last page, or when currentPage is past totalPage, html is returned without a link.
	 */
	public String getNextPageHtml(String html, String fnName) {
		return currentPage >= totalPage ? html : "<a href=\"#\" onclick=\""
				+ fnName.replaceAll("#ID", (currentPage + 1) + "")
				+ "; return false;\">" + html + "</a>";
	}

	public String getLastPageHtml(String html, String fnName) {
		return currentPage >= totalPage ? html : "<a href=\"#\" onclick=\""
				+ fnName.replaceAll("#ID", (totalPage) + "")
				+ "; return false;\">" + html + "</a>";
	}

	/**
	 * Also true before setTotalRecordCount is called, because totalPage is still 0.
	 */
	public boolean isLastPage() {
		if (totalPage <= currentPage) {
			return true;
		}
		return false;
	}

	public boolean isFirstPage() {
		if (currentPage <= 1) {
			return true;
		}
		return false;
	}

	public int getTotalPage() {
		return this.totalPage;
	}

	public int getTotalRecordCount() {
		return totalCount;
	}

	/**
	 * Call setPageSize first, since totalPage is computed only here. With pageSize 10: a count of
	 * 25 gives 2 pages plus 1 for the remainder, 3 in all; a count of 20 gives 2; a count of 0
	 * still gives 1. A pageSize of 0 throws ArithmeticException.
	 */
	public void setTotalRecordCount(int count) {
		this.totalCount = count;
		int totalPageNum = totalCount / pageSize;

		if (totalPageNum == 0) {
			totalPageNum++;
		} else if (totalCount % pageSize != 0) {
			totalPageNum++;
		}
		this.totalPage = totalPageNum;
	}

	/**
	 * Does not recompute totalPage, so a later setTotalRecordCount call is needed for the new size
	 * to take effect.
	 */
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public void setMessage(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return this.code;
	}

	public String getMessage() {
		return StringTools.ifNull(this.message);
	}
	
	public int getPageSize(){
		return this.pageSize;
	}

	public Object getListObject() {
		return listObject;

	}

	public void setListObject(Object listObject) {
		this.listObject = listObject;

	}

}
