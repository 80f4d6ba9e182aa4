/*
 * Carries one stamp or signature row, including the raw file bytes and the submit time, as plain
 * mutable fields.
 */
package net.gartania.db.eo;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * <p>
 * 电子印章或手写签名：ElectronicStamp_sys 或 PictureSign_sys 中的一行
 * </p>
 */
public class ElecStamp implements Serializable {

	private static final long serialVersionUID = 1L;

	private String guid = null;

	private String stampName = null;

	private String owner = null;

	private String creator = null;

	/**
	 * The setter keeps the caller's array itself, so later changes to that array show through this
	 * object. It stays null when no content was read.
	 */
	private byte[] fileContent = null;

	private Timestamp submitTime = null;

	public ElecStamp() {
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getStampName() {
		return stampName;
	}

	public void setStampName(String stampName) {
		this.stampName = stampName;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public byte[] getFileContent() {
		return fileContent;
	}

	public void setFileContent(byte[] fileContent) {
		this.fileContent = fileContent;
	}

	public void setSubmitTime(Timestamp submitTime) {
		this.submitTime = submitTime;
	}
}
