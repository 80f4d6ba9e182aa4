/*
 * Contract for a tag's execution proxy: the caller passes the servlet objects through
 * setParameter, then gets HTML from doView or runs the submit with doPost. The constants name the
 * request attributes that carry the connection and parameter values.
 */
package net.gartania.engine.common;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>实现标签输出的代理对象，开发人员需要根据实际标签类的不同来提供相应的执行代理对象。</p>
 */
public interface I_ExecObject
{
    /**
     * BaseExecObject reads the Connection from this request attribute.
     */
    public static final String CONNECTION_ATTI_NAME ="connection_save";
    
    
    /**
     * BaseExecObject reads the parameter string from this request attribute.
     */
    public static final String PARAMETER_VALUES = "parameter_values";
    
    
	/**
	 * <p>Constant:需要执行的组件对象的参数名称  </p>
	 */
	public static final String EXEC_COMPONENT = "eec_component";
        
    public I_Component getComponent();
    /**
     * <p>设置代理对象的基本参数</p> 
     * @param application
     * @param request
     * @param resp
     */
    public void setParameter(ServletContext application,HttpServletRequest request, HttpServletResponse resp);
	
	/**
	 * <p>获取HTML 输出</p> 
	 * @return
	 * @throws Exception
	 */
	public String doView()throws Exception;
		
	/**
	 * @throws Exception
	 */
	public void doPost() throws Exception;
}
