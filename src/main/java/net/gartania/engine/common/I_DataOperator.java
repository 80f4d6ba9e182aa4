package net.gartania.engine.common;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>数据操作接口定义</p>
 */
public interface I_DataOperator {

	/**
     * <p>设置相应的JDBC连接对象</p> 
     * @param conn
     */
    public void setConnection(Connection conn);
    
    
    /**
     * <p>该标签上的提交按钮被执行时，标签对应的后台事件被触发。</p> 
     * @param application
     * @param request
     * @param response
     */
    public void doPost(ServletContext application,HttpServletRequest request,HttpServletResponse response)throws Exception;
}
