package net.gartania.engine.common;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>HTML标记用户自定义流输出方法接口，实现此接口，可以在相应的标记位置自行输出特定的HTML流</p>
 */
public interface I_OutputStream {
	
    /**
     * 返回流数据内容
     * @param application
     * @param request
     * @param response
     * @return
     */
    public byte[] getStream(ServletContext application,HttpServletRequest request,HttpServletResponse response)throws Exception;
    
}
