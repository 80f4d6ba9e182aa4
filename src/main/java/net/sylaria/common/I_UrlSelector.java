/*
 * Returns a URL string chosen from the given TemplateContext.
 */
package net.sylaria.common;

import net.gartania.engine.node.context.TemplateContext;

/*
 * 实现该接口的类被模版编译器用于选择路径
 */
public interface I_UrlSelector {

    public String getUrlSelector(TemplateContext templateContext);

}
