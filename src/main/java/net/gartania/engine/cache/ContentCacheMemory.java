/*
 * Keeps page content in a static map keyed by request URI plus query string, and publishes that
 * map into the servlet context as "cache_data_2" when content is stored. getContent reads only
 * through that context attribute, so nothing is found until setContent has run. Entries older than
 * cacheTime milliseconds are reported as missing but remain in the map.
 */
package net.gartania.engine.cache;

import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * 页面信息在内存中的缓存处理机制
 */

public class ContentCacheMemory extends ContentCache {

	private static HashMap indexes=new HashMap();

	public ContentCacheMemory(){

	}

	public ContentObject getContent(HttpServletRequest request,ServletContext application,long cacheTime) {
		String uri=request.getRequestURI()+(request.getQueryString()==null?"":"?"+request.getQueryString());
		ContentObject co=null;
		HashMap _index=null;

		if(application.getAttribute(CACHE_DATA+"_2")!=null){
			_index=(HashMap)application.getAttribute(CACHE_DATA+"_2");
			synchronized(_index){
				co=(ContentObject)_index.get(uri);
			}

			//检查是否过时
			if(co!=null){
				// For example, content stored at time 1000 with cacheTime 500 reads as missing at
				// 1600, because 1500 < 1600.
				if (co.getCacheTime()+cacheTime<System.currentTimeMillis()){
					return null;
				}
			}
		}

		return co;
	}

	//destory
	protected void clearCache(ServletContext application) {
		if(application.getAttribute(CACHE_DATA+"_2")!=null){
			synchronized (application.getAttribute(CACHE_DATA+"_2")) {
				application.removeAttribute(CACHE_DATA+"_2");
				// A fresh map replaces the old one; the next setContent publishes it again under
				// the attribute.
				indexes=new HashMap();
			}
		}
	}

	public void setContent(HttpServletRequest request,ServletContext application,Object content) {
		String uri=request.getRequestURI()+(request.getQueryString()==null?"":"?"+request.getQueryString());
		ContentObject co;
		synchronized(indexes){
			co=(ContentObject)indexes.get(uri);
			// Checked on every store, so after clearCache the new map is put back into the
			// context.
			if(application.getAttribute(CACHE_DATA+"_2")==null){
				application.setAttribute(CACHE_DATA+"_2",indexes);
			}
			if(co == null){
				co=new ContentObject();
				co.setName(uri);
				co.setType(2);
				indexes.put(co.getName(),co);
			}
			co.setContent(content);
			co.setCacheTime(System.currentTimeMillis());
		}
	}



}
