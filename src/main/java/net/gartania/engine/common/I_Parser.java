package net.gartania.engine.common;

import java.io.OutputStream;
import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>模板对象类信息接口
 * 功能说明：   封装具体模板相关对象的基本操作原型</p>
 */
public interface I_Parser
{
    /**
     * <p>Constant:用户解析模板后的结果输出类型  </p>
     *  <p>remark:说明:以字符串的形式进行返回。</p>
     */
    public static final int OUTPUT_STRING = 0;
    
    
    /**
     * <p>Constant:用户解析模板后的结果输出类型  </p>
     *  <p>remark:说明:以流的形式进行返回。</p>
     */
    public static final int OUTPUT_FULL = 1;
    
    
    
    /**
     * Call modes, separate from the OUTPUT_* codes that select the outputType passed to init.
     */
    public static final int CALL_METHOD_NORMAL = 0;
    
    public static final int CALL_METHOD_REINIT = 1;
	
	
    /**
     * <p>设置原始输出的查询串 </p> 
     * @param actionString
     */
    public void setQueryString(String actionString);
    
	/**
	 * <p>设置生成模板HTML的参数。 </p> 
	 * @param parameterValues
	 */
	public void setParameter(HashMap parameterValues);
		
	/**
	 * <p>
	 *  模板的静态生成
	 * </p>
	 * 
	 * @param content String
	 * @return 生成静态内容的结果
	 */
	public String generateHTML(String content);
	
	/**
	 * <p>将模板的输出写入输出流。</p> 
	 * @param os 输出流
	 * @param chartset 字符集
	 * @param docType 文档类型
	 */
	public void showHTML(OutputStream os,String chartset,String docType) throws Exception;
	
	
	
	/**
	 * Supplies the JDBC connection; isNeedConnection tells callers whether one is required.
	 */
	public void setConnection(Connection conn);
	
	/**
	 * <p>指示此标签执行方法，是否需要数据库链接</p> 
	 * @return 是真或是假。
	 */
	public boolean isNeedConnection();
	
	
	/**
	 * Template parameters for this parser, giving its template and context.
	 */
	public I_TemplatePara getTemplatePara();
	
	
	/**
	 * <p>初始化参数，并指定相应的返回模式。</p> 
	 * @param application
	 * @param request
	 * @param response
	 * @param outputType
	 * @throws Exception
	 */
	public void init(ServletContext application,HttpServletRequest request,
			HttpServletResponse response,int outputType) throws Exception;
	
	
	/**
	 * <p>返回该标签的返回方式  </p> 
	 * @return
	 */
	public int getOutputType();
	
}
