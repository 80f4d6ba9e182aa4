/*
 * Picks, once at construction, the scanner that turns a compiled template parser into final page
 * bytes, and passes getContent on to it. View templates and templates without data binding use
 * ViewScanner, and all others use NormalScanner.
 */
package net.zalrovia.templatedefine.eo;

import net.zalrovia.templatedefine.compile.NormalScanner;
import net.zalrovia.templatedefine.compile.ViewScanner;
import net.sylaria.common.I_TemplateConstant;

/**
 * 完成模板解析的入口，根据是否有数据出现来分别处理
 * input:A_TemplateParser解析生成的对象,
 * output:byte[]  替换中间标签并组合为使用的HTML
 */

public class ScanProcess {

    I_TemplateScanner scanner = null;

    public ScanProcess(A_TemplateParser parser) throws Exception {
        //假如为视图标签或没有数据绑定，则可以采用视图解析器进行处理
        if (parser.getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_VIEW || !parser.isDataBinding())
            scanner = new ViewScanner(parser);
        //假如为非视图标签，且有数据绑定，则需要使用普通解析器进行处理
        else
            scanner = new NormalScanner(parser);
    }

    /**
     * 获取解析生成的字节数组
     * @return byte[]
     * @throws Exception
     */
    public byte[] getContent() throws Exception {
        return scanner.getContent();
    }


}
