/*
 * Contract for built-in template actions that run at four points around submit and template
 * display. execute returns a result code, and getErrorMessage explains a failure.
 */
package net.gartania.engine.common;

/**
 * <p>模板内置动作处理方法接口模型</p>
 */
public interface I_TemplateAction {


    /**
     * <p>缺省查询标题属性值</p> 
     */
    public static final String QUERY_DYNAMIC_TITLE = "$_query_dynamic_title";
    
	/**
	 * The four action points are numbered 1 to 4, and SUPPORT_ACTION lists them in that order.
	 */
	public static final int ACTION_BEFORE_SUBMIT = 1;
	
	public static final int ACTION_AFTER_SUBMIT = 2;
    
	public static final int ACTION_BEFORE_TEMPLATE_SHOW = 3;
    
	public static final int ACTION_AFTER_TEMPLATE_SHOW = 4;
	
	/**
	 * execute returns one of these codes: SUCCESS 1, END 10 or FAILURE -1.
	 */
	public static final int SUCCESS = 1;
	
	public static final int END = 10;;
	
	public static final int FAILURE = -1;
    /**
     * <p>支持的所有模板动作  </p> 
     */
    public static final  int[] SUPPORT_ACTION ={ACTION_BEFORE_SUBMIT,ACTION_AFTER_SUBMIT,
    		ACTION_BEFORE_TEMPLATE_SHOW,ACTION_AFTER_TEMPLATE_SHOW};
	
	/**
	 * <p>模板内置动作的处理</p> 
	 * @return 执行结果代码，如SUCCESS、END、FAILURE
	 */
	public int execute(TemplateContext  context) throws Exception;
	
	/**
	 * <p>返回错误信息。该信息描述错误原因。 </p> 
	 * @return
	 */	
	public String getErrorMessage();
}
