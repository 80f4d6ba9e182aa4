/*
 * Carries one resource definition row as mutable fields. Only setters are exposed, ints default to
 * 0 and strings to null, and each field is filled in separately.
 */
package net.gartania.call.eo;

import java.io.Serializable;

/**
 * <p>
 * 资源定义：ResourceDefine 中的一行
 * </p>
 */
public class ResourceBean implements Serializable {

	/**
	 * A fixed serialVersionUID keeps already serialized instances readable after edits that leave
	 * the fields compatible.
	 */
	private static final long serialVersionUID = 1L;

	private int id = 0;

	private int parentId = 0;

	private int accessMethod = 0;

	private int isApp = 0;

	private String name = null;

	private String url = null;

	/**
	 * Held as an opaque string; nothing here parses or checks it.
	 */
	private String hierarchy = null;

	private String description = null;

	private String systemMark = null;

	private String creator = null;

	/**
	 * The creation time is held as text, not as a date type.
	 */
	private String createTime = null;

	public ResourceBean() {
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public void setAccessMethod(int accessMethod) {
		this.accessMethod = accessMethod;
	}

	public void setIsApp(int isApp) {
		this.isApp = isApp;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setHierarchy(String hierarchy) {
		this.hierarchy = hierarchy;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setSystemMark(String systemMark) {
		this.systemMark = systemMark;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
}
