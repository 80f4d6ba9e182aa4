/*
 * Adapts a servlet request to I_ValuesObject, so callers read parameters and attributes the same
 * way whether they hold a plain request or an upload's UpRequest; every call goes straight to the
 * wrapped request.
 */
package net.sylaria.common;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>Description: 把 HttpServletRequest 包装为 I_ValuesObject，各方法直接委托给请求对象</p>
 */
public class RequestObject implements I_ValuesObject
{
	private HttpServletRequest request = null;

	public RequestObject(HttpServletRequest request)
	{
		this.request = request;
	}

	public String getParameter(String name)
	{
		return request.getParameter(name);
	}

	public String[] getParameterValues(String name)
	{
		return request.getParameterValues(name);
	}

	public Object getAttribute(String name)
	{
		return request.getAttribute(name);
	}

	public void setAttribute(String name, Object value)
	{
		request.setAttribute(name, value);
	}

	public String getQueryString()
	{
		return request.getQueryString();
	}

	/**
	 * 返回被包装的 HttpServletRequest
	 */
	public Object getValueObject()
	{
		return request;
	}

	/**
	 * Lets callers tell this apart from UpRequest, whose value object is a field map, not a
	 * request.
	 */
	public int getType()
	{
		return TYPE_REQUEST;
	}
}
