package net.gartania.engine.node.context;

/**
 * <p>
 * 引擎上下文接口
 * </p>
 * 
 */
public interface Context {
	/**
	 * 设置键值对
	 * 
	 * @param key
	 *            键
	 * @param value
	 *            值
	 */
	public Object put(String key, Object value);

	/**
	 * 取得键对应的数据值
	 * 
	 * @param key
	 *            上下文key
	 * @return 返回值
	 */
	public Object get(String key) throws Exception;

	/**
	 * 上下文是否存在特定的key键
	 * 
	 * @param key
	 *            键
	 * @return 是否存在
	 */
	public boolean containsKey(Object key);

	/**
	 * 取全部的key集合
	 * 
	 * @return key集合
	 */
	public Object[] getKeys();

	/**
	 * 删除某个key上的键值对
	 * 
	 * @param key
	 *            键
	 */
	public void remove(Object key);

	/**
	 * 设置环境编码
	 * 
	 * @param encoding
	 *            字符编码
	 */
	public void setEncoding(String encoding);

	/**
	 * 获取环境编码
	 * 
	 * @return 字符编码
	 */
	public String getEnconding();
}
