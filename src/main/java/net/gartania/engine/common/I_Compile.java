package net.gartania.engine.common;

import java.util.HashMap;

/**
 * <p>生成一个静态页面标签时，需要将其编译出对应的JS 及头尾HTML，并提供要处理的表单元素和表单的编码类型。</P>
 */
public interface I_Compile
{   
        
    /**
     * <p>获取此表单相关的校验代码部分。 </p> 
     * 
     * @return javascript 代码。
     * @throws Exception
     */
    public String getValidJavaScript(HashMap parameterValues) throws Exception;
    
    /**
     * <p>获取编译表单放置在表单头的HTML代码</p> 
     * @param parameterValues
     * @return
     * @throws Exception
     */
    public String getCompileTopHtml(HashMap parameterValues) throws Exception;
    
    /**
     * <p>获取表单尾部的HTML </p> 
     * @param parameterValues
     * @return
     * @throws Exception
     */
    public String getCompileTailHtml(HashMap parameterValues) throws Exception;
    
    /**
     * <p>获取组件中包含的FORM对象名称。</p> 
     * @param parameterValues
     * @return Form对象的集合。
     */
    public String getFormElements(HashMap parameterValues)throws Exception;
    
    /**
     * <p>获取FORM的编码类型</p>
     */
    public int getFormEncodingType();
    
    /**
     * <p>获取编译过程中，用于某些提醒的信息的输出。</p> 
     * @return 需要提醒的信息
     */
    public String getCompileAlertMessage();
    
}
