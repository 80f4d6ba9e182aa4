package net.gartania.engine.node;

/**
 * <p>
 * HTML单元接口：数据列表单元、分页单元、栏目单元等编译后的HTML片段
 * </p>
 * 单元内容来自HtmlUnit_sys表（Content、IndexArea、State），由模板管理类创建，
 * 经ObjectCache缓存后由各组件按具体类型使用。
 */
public interface I_HtmlUnit {

	/**
	 * 设置单元内容并解析
	 * 
	 * @param content
	 *            编译后的单元内容
	 * @param indexArea
	 *            标记索引区
	 * @param state
	 *            编译状态，0表示未编译
	 */
	public void setContent(String content, String indexArea, int state)
			throws Exception;

	// 设置单元名称
	public void setUnitName(String unitName);

	// 获取单元名称
	public String getUnitName();

	// 获取编译状态
	public int getState();

	// 设置单元类型
	public void setType(int type);

	// 获取单元类型
	public int getType();

	// 设置单元ID
	public void setId(int id);

	// 获取单元ID
	public int getId();
}
