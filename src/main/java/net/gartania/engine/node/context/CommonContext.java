package net.gartania.engine.node.context;

import java.util.HashMap;

import net.sylaria.util.Configuration;

/**
 * Plain key-value context: every key is stored and read as given, with no prefixes or derived
 * values.
 */
public class CommonContext implements Context{
	private HashMap maps = new HashMap();

	public CommonContext() {
	}
	
	/**
	 * 存入值对
	 * 
	 * @param key
	 *            String
	 * @param value
	 *            Object
	 * @return Object
	 */
	public Object put(String key, Object value) {
		// Always returns null, whatever value the key held before.
		maps.put(key, value);
		return null;
	}

	/**
	 * 存入多个值对
	 * 
	 * @param m
	 *            HashMap
	 */
	public void putMap(HashMap m) {
		maps.putAll(m);
	}

	/**
	 * 获取存于map内的值对
	 * 
	 * @param key
	 *            String
	 * @return Object
	 */
	public Object get(String key) {
		// A null key returns null before the map is consulted.
		if(key==null)return null;
		return maps.get(key);
	}

	/**
	 * 是否存在此键的值
	 * 
	 * @param key
	 *            Object
	 * @return boolean
	 */
	public boolean containsKey(Object key){
		return true;
	}

	/**
	 * 取数据集中的所有可用的数据集键
	 * 
	 * @return Object[]
	 */
	public Object[] getKeys() {
		return maps.keySet().toArray();
	}

	/**
	 * 删除上下文中的键值
	 * 
	 * @param key
	 *            Object
	 */
	public void remove(Object key) {
		maps.remove(key);
	}

	// 编码
	protected String encoding = Configuration.getInstance().getContentEncoding();

	/**
	 * 设置环境编码
	 * 
	 * @param encoding
	 *            字符编码
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * 取环境内的编码
	 * 
	 * @return 字符编码
	 */
	public String getEnconding() {
		return this.encoding;
	}

}
