package net.sylaria.common.exception;

/**
 * <p>Description: 模板初始化或运行时的错误（非法参数、SQL不规范、配置错误等），
 * 由引擎捕获后把消息显示在 message.jsp 上，并打印堆栈</p>
 */
public class TemplateInitException extends Exception
{
	public TemplateInitException(String message)
	{
		super(message);
	}
}
