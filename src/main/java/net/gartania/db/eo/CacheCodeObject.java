/*
 * Pairs a cached list of codes with a flag telling whether the entry was just loaded.
 */
package net.gartania.db.eo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * <p>
 * 代码缓存项：某个代码别名对应的代码列表
 * </p>
 * 首次取出时为新加载(newLoad为true)，以后为false。
 */
public class CacheCodeObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private ArrayList codeObject = null;

	/**
	 * Starts true for a freshly created entry.
	 */
	private boolean newLoad = true;

	public CacheCodeObject() {
	}

	public void setCodeObject(ArrayList codeObject) {
		this.codeObject = codeObject;
	}

	public void setNewLoad(boolean newLoad) {
		this.newLoad = newLoad;
	}
}
