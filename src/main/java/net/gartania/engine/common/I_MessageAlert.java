/*
 * Resolves the message recipients for a page form from its template context.
 */
package net.gartania.engine.common;

/**
 * <p>提供对页面表单中消息提醒动作的处理支持。</p>
 */
public interface I_MessageAlert {

    public String[] getMessageRecievers(TemplateContext context) throws Exception;
}
