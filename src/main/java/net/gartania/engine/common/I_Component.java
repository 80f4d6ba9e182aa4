package net.gartania.engine.common;

import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.TableObject;
import net.sylaria.common.upload.FileUpLoad;

/**
 * <p>该接口是规范开发人员开发输出类定义时的接口模型。</p>
 * 功能说明：   欲实现自己的输出类时，都需要实现此接口。使用最多的方式是继承BaseComponent。
 */
public interface I_Component extends I_DataOperator
{
    /**
     * <p>文件上传初始化属性</p> 
     * @param fileUpload
     */
    public void setFileUpload(FileUpLoad fileUpload);
	
    /**
     * <p>设置组件的模版参数属性及组件使用的模板绑定对象。 </p> 
     * @param templatePara
     * @param tables
     */    
    void setTemplatePara(I_TemplatePara templatePara,TableObject[] tables);
	
	/**
	 * <p>初始化模版组件的标记</p> 
	 * @param name
	 */
	public void setName(String name);
	
	
	/**
	 * In BaseComponent, setName and setTemplatePara must come before setAttribute with buffering
	 * on, since the shared map is keyed by name under the template.
	 */
	public void setCnName(String cnName);
    
	/**
	 * <p>组件需要的属性初始化。</p> 
	 * @param attrs 组件属性字符串
	 * @param buffer 组件属性是否需要被缓冲。
	 * @throws Exception
	 */
	public void setAttribute(String attrs,boolean buffer)throws Exception;
	
	
	/**
	 * BaseComponent keeps this reference as given, without copying the map.
	 */
	public void setParameterValues(HashMap parameterValues);
	
	/**
	 * <p>组件的显示</p> 
	 * @param application
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public String doView(ServletContext application,HttpServletRequest request,HttpServletResponse response)throws Exception;
	
	
	/**
	 * <p>获取此标签输入元素的校验脚本字符串</p> 
	 * @return
	 */
	public String getValidScriptCode();
	
	/**
	 * <p>获取此标签的其它脚本代码</p> 
	 * @return
	 */
	public String getOtherScriptCode();
	
	
	/**
	 * <p>获取此标签元素的头部定义</p> 
	 * @return
	 */
	public String getTopHtml();
	
    
	/**
	 * <p>获取此标签元素的尾部定义</p> 
	 * @return
	 */
	public  String getTailHtml();
	
}
