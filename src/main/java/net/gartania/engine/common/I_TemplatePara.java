package net.gartania.engine.common;

import net.gartania.engine.Template;

/**
 * <p>模板属性处理的接口  </p>
 */
public interface I_TemplatePara
{
    
    /**
     * Edit type is a plain int with no constants declared here.
     */
    public abstract void setEditType(int editType);
    
    public abstract int getEditType();
    
	/**
	 * @param ptr
     */
    public abstract void setQueryString(String ptr);
	
    
    /**
     * <p>设置附加的SQL查询串。</p> 
     * @param limit String
     */
    public abstract void setLimitCondition(String limit);
    /**
     * 返回该模板上下文中的其它限制条件
     */
    public abstract String getLimitCondition();
	
	public abstract String  getQueryString();

	/**
	 * BaseComponent uses this template as both lock and store for buffered attribute maps.
	 */
	public abstract Template getTemplate();
	
	/**
	 * BaseExecObject.setExecComponent reads this to get the component's context.
	 */
	public abstract TemplateContext getContext();
	
	/**
	 * 是否存在有效的模板。
	 * 
	 * @return
	 */
	public abstract boolean isExistTemplate();

	/**
	 * 功能说明:返回挂件在页面上的位置
	 * @return
	 */
	public abstract int getPosition();
    
    /**
     * <p>获取模版上下文中数据绑定的策略描述。 </p> 
     * @return
     */
    public abstract String getDataRetrRule();
    
    /**
     * <p>模板生成时是否进行数据的绑定  </p> 
     * @return true and false
     */
    public abstract boolean  isNeedRetrData();

	/**
	 * <p>获得模板提交处理情况</p> 
	 * @return
	 */
	public abstract boolean isPost();
	
    /**
     * <p>是否对模板数据库操作进行日志跟踪 </p> 
     * @return
     */
    public abstract boolean isPrintSql();

	/**
	 * Replaces the context that getContext returns.
	 */
	public abstract void setTemplateContext(TemplateContext context);
}
