package net.gartania.engine.common;

/**
 * <p>
 * <code>I_ListItem</code>描述绑定对象字段相关信息的接口(获取绑定字段的信息)
 * </p>
 */
public abstract interface I_ListItem {
	/**
	 * 功能说明:获取表单item 的字段类型。
	 * 
	 * @return 字段类型
	 */
	public int getFieldType();

	/**
	 * Sets the type that getFieldType returns; the only setter in this interface.
	 */
	public void setFieldType(int fieldType);

	/**
	 * 功能说明:获取表单字段的名称。
	 * 
	 * @return item字段的唯一标志
	 * 
	 */
	public String getFieldAlias();
	
	/**
	 * <p>获取该字段所用的绑定字段名称</p> 
	 * @return itemFiled
	 */
	public String getUsingField();
	
	/**
	 * <p>功能说明:该字段是否为代码项</p> 
	 * @return
	 */
	public boolean isCodeItem();
	

	/**
	 * <p>
	 * 功能说明：确定返回值对空值的处理，是否显示零值
	 * 
	 * @return 是否包含"0"值。
	 */
	public boolean showZeroValue();
}
