/*
 * Carries the result of a data operation or query back to the caller as a code, a message and an
 * untyped stored object; each of these keeps its default of 0 or null until set.
 */
package net.gartania.engine.common;

import java.io.Serializable;

/**
 * <p>
 * 数据操作和查询的结果信息
 * </p>
 * 状态码：0 初始状态，-1 错误(信息为错误内容)，其他值为成功或提示(信息为生成的HTML或提示内容)；
 * 查询成功时存储对象为{ListObject, ListResult}。
 */
public class MessageObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private int code = 0;

	private String message = null;

	private Object storage = null;

	public MessageObject() {
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setStorage(Object storage) {
		this.storage = storage;
	}
}
