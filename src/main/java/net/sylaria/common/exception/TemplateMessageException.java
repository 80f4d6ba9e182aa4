package net.sylaria.common.exception;

/**
 * <p>Description: 给用户的提示性错误（输入不能为空、非法的文件类型等），
 * 由引擎捕获后只把消息显示在 message.jsp 上，不打印堆栈</p>
 */
public class TemplateMessageException extends Exception
{
	public TemplateMessageException(String message)
	{
		super(message);
	}
}
