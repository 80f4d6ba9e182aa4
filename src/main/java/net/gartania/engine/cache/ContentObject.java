/*
 * A serializable bean for one page output cache entry: a name, a numeric type, content of any
 * object type and the time it was stored, with no logic of its own.
 */
package net.gartania.engine.cache;

import java.io.Serializable;

/**
 * <p>
 * 页面输出缓存中的一项
 * </p>
 * 类型2为保存在内存中的HTML文本；缓存时间为存入时的时间(毫秒)。
 */
public class ContentObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name = null;

	private int type = 0;

	/**
	 * For the entry to serialize, the object stored here must itself be serializable.
	 */
	private Object content = null;

	private long cacheTime = 0;

	public ContentObject() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Object getContent() {
		return content;
	}

	public void setContent(Object content) {
		this.content = content;
	}

	public long getCacheTime() {
		return cacheTime;
	}

	public void setCacheTime(long cacheTime) {
		this.cacheTime = cacheTime;
	}
}
