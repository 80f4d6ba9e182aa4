/*
 * Base for tag execution proxies. setParameter keeps the servlet objects and reads the JDBC
 * connection and parameter string from request attributes named by the I_ExecObject constants.
 * setExecComponent attaches the component and, when it has template parameters, takes their
 * context. Subclasses then render or post through these fields.
 */
package net.gartania.engine.common;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>实现输出实际执行组件的基类，用户可以设置相应的标签对象，对标签进行输出或取得相应的处理</p>
 * 功能说明：	本类实现了I_ExecObject的基本部分。例如：
 *              String doExecTag(){
 *                  BaseExecObject exec = new （实际标签类名）ExecObject();
 *                  exec.setParameter(application,request,response);			//设置基本参数
 *                  exec.setExecComponent((BaseComponent)component);            //设置实际的标签对象
 *                  return (exec.doView());   //开始取得标签输出结果
 *              }
 */
public  abstract class BaseExecObject  implements I_ExecObject
{    
    protected Connection conn = null;
    
    protected HttpServletRequest request = null;
    
    protected BaseComponent component = null;
    
    protected ServletContext application = null;
    
    protected HttpServletResponse response = null;
    
    protected TemplateContext templateContext = null;
    
    protected String paraValue = null;

    public void setParameter(ServletContext application,HttpServletRequest req,HttpServletResponse resp)
    {
        // Null when nothing was stored under this attribute; a value of another type makes the
        // cast throw ClassCastException.
        this.conn = (Connection)req.getAttribute(CONNECTION_ATTI_NAME);
        this.application = application;
        this.response = resp;
        this.request = req;
        // Kept for subclasses and returned by getParameterValue.
        this.paraValue = (String)req.getAttribute(PARAMETER_VALUES);
    }
    
    protected String getParameterValue(){
        return this.paraValue;
    }
    
    public BaseComponent getExecComponent()
    {
        return this.component;
    }

    public void setExecComponent(BaseComponent component)
    {
        this.component = component;
        // The component must not be null; without template parameters, templateContext keeps its
        // earlier value.
        if(component.getTemplatePara() != null){
            this.templateContext = component.getTemplatePara().getContext();
        }
    }
}
