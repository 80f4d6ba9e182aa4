/*
 * Process-wide singleton holding template engines, data engines and object caches in one map. Each
 * key is a configuration name with a prefix ("#t_", "#d_", "#o_"), so the same name used for
 * different kinds never collides. Getters return null until the matching put; refresh drops every
 * entry.
 */
package net.gartania.engine.cache;

import java.util.HashMap;

import net.gartania.engine.DataEngine;
import net.gartania.engine.TemplateEngine;

/**
 * MultiObjectCache通常是应用程序级的多对象缓存管理类
 */

public class MultiObjectCache{
	
	private static MultiObjectCache cache=new MultiObjectCache();
	private HashMap objects=new HashMap();
	
	public static MultiObjectCache getInstance(){
		return cache;
	}
	
	public TemplateEngine getTemplateEngine(String conf){
		return (TemplateEngine)objects.get("#t_"+conf);
	}
	
	public void putTemplateEngine(String conf,TemplateEngine tEngine){
		objects.put("#t_"+conf,tEngine);
	}
	
	public DataEngine getDataEngine(String conf){
		return (DataEngine)objects.get("#d_"+conf);
	}
	
	public void putDataEngine(String conf,DataEngine dEngine){
		objects.put("#d_"+conf,dEngine);
	}
	
	public ObjectCache getObjectCache(String conf){
		return (ObjectCache)objects.get("#o_"+conf);
	}
	
	public void putObjectCache(String conf,ObjectCache cache){
		objects.put("#o_"+conf,cache);
	}
	
	public void refresh(){
		if(objects.size()>0){
			objects.clear();
		}
	}

}
