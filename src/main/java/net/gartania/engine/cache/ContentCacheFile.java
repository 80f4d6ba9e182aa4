/*
 * File-backed variant whose methods do nothing: getContent always returns null, so every lookup
 * misses, and setContent and clearCache store and clear nothing.
 */
package net.gartania.engine.cache;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class ContentCacheFile extends ContentCache {


	public ContentCacheFile(){

	}

	public ContentObject getContent(HttpServletRequest request,ServletContext application,long cacheTime) {
		return null;
	}

	public void setContent(HttpServletRequest request,ServletContext application,Object content) {

	}

	protected void clearCache(ServletContext application) {
		
		
	}

}
