package net.gartania.engine.common;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>定义静态化输出元素的操作通信接口（服务器端的操作）</p>
 */
public interface I_EditOperator
{
    /**
     * <p>Constant:AttachMent文件的寻址正则表达式  </p>
     *  <p>remark:说明:  以字母或'_'开头的目录字符串，例如/_aa_vv/bb,  /_cc_aa/bb</p>
     */
    public final static String VIRTUAL_PATH_Pattern = "\\/[A-Za-z_][A-Za-z_\\-0-9]*(\\/[A-Za-z_][A-Za-z_0-9]*)*(\\/)?";
    
    /**
     * <p>Constant:缺省的文件存储目录   </p>
     *  <p>remark:说明: /WEB-INF/attachment</p>
     */
	public final static String DEFAULT_FILE_SAVE_PATH = "/WEB-INF/attachment";
	
    /**
     * <p>静态化网页数据回写前初始化。</p>
     */
    public void init(ServletContext application,HttpServletRequest request,HttpServletResponse response) throws Exception;
    
	/**
	 * <p>在提交完成后的回调处理。</p>
	 */
	public void doAfterCommit();
}
