/*
 * A serializable value object for one row of the attachment storage table, carrying the row's
 * identifiers, file details and submit time through a no-argument constructor and plain accessors;
 * each int starts at 0 and each string at null until set.
 */
package net.gartania.engine.eo;

import java.io.Serializable;

/**
 * <p>
 * 附件：附件存储表(缺省Attachment_User)中的一行
 * </p>
 * 列：Id, TableId, SeqId, FileName, Url, ContentType, FSize, Redact, SubmitTime, Content
 */
public class Attachment implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id = 0;

	private int tableId = 0;

	/**
	 * Position of the attachment among rows sharing the same id and tableId; the MySQL insert
	 * computes it as the current maximum plus one, so a record's first attachment gets 1.
	 */
	private int seqId = 0;

	private String fileName = null;

	/**
	 * Together with id and tableId, this value selects the row whose Content is filled when file
	 * content is written.
	 */
	private String url = null;

	private String contentType = null;

	private int size = 0;

	private String redact = null;

	private String submitTime = null;

	public Attachment() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getTableId() {
		return tableId;
	}

	public void setTableId(int tableId) {
		this.tableId = tableId;
	}

	public int getSeqId() {
		return seqId;
	}

	public void setSeqId(int seqId) {
		this.seqId = seqId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * 文件大小(字节)，-1表示未知
	 */
	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getRedact() {
		return redact;
	}

	public void setRedact(String redact) {
		this.redact = redact;
	}

	public void setSubmitTime(String submitTime) {
		this.submitTime = submitTime;
	}
}
