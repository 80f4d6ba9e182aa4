/*
 * Abstract base for page-content caches. getInstance(1) returns the file variant, and any other
 * type returns the memory variant; the no-argument form picks the memory variant. removeCache
 * builds one of each and clears both. showContent prints a cached object's content as a string to
 * the response.
 */
package net.gartania.engine.cache;

import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class ContentCache {
	
	protected static final String CACHE_DATA="cache_data";
	
	public static ContentCache getInstance(int type){
		ContentCache cc=null;
		if(type ==1)
			cc=new ContentCacheFile();
		else
			cc=new ContentCacheMemory();
		return cc;
	}

	
	
	abstract public ContentObject getContent(HttpServletRequest request,ServletContext application,long cacheTime);

	abstract public void setContent(HttpServletRequest request,ServletContext application,Object content);

	abstract protected void clearCache(ServletContext application);

	public static synchronized void removeCache(ServletContext application){
		ContentCache cc1=getInstance(1);
		ContentCache cc2=getInstance(2);
		
		cc1.clearCache(application);
		cc2.clearCache(application);
	}

	public void showContent(HttpServletRequest request,HttpServletResponse response,ContentObject ob)  throws Exception{
		// Objects of type 1 are not written; memory entries carry type 2, so they are printed.
		if (ob.getType() != 1) {
			java.io.PrintWriter out = response.getWriter();
			out.println((String)ob.getContent());
		}
	}

	public static ContentCache getInstance(){
		return getInstance(2);
	}
}
