/*
 * Contract shared by the template unit scanners: content and type are set, then getTargetContent
 * returns the compiled text and getToken the collected tokens.
 */
package net.zalrovia.templatedefine.compile;

import java.util.ArrayList;

/**
 * <p>Title: HTML单元扫描器</p>
 *
 * <p>Description:扫描HTML文本中的特殊字符</p>
 */
public interface I_HtmlUnitScan {
    /**
     * Matches a scan window ending in '<%'; the end rule matches one ending in '%>'.
     */
    public final static String REGEXP_CUSTOM_START_TOKEN = ".*<\\%";
    /**
     * 自定义标记规则
     */
    public final static String REGEXP_CUSTOM_END_TOKEN = ".*\\%>";

    /**
     * 字段名规则
     */
    public final static String REGEXP_VARIABLE_NAME =
            "[a-zA-Z][a-zA-Z0-9_]*\\.?([a-zA-Z][a-zA-Z0-9_]*)*";

    /**
     * 页面组件名称
     */
    public final static String REGEXP_COMPONENT = "(c|C)_.+";


    public void setContent(String content);

    public void setType(int type);

    public String getTargetContent() throws Exception;


    public ArrayList getToken();
}
