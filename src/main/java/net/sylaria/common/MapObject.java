/*
 * Adapts a HashMap to I_ValuesObject so that map data can stand in for request parameters. The
 * constructors pull an optional ServletContext and HttpServletRequest out of the map under the
 * $map_ keys. getParameter reads plain keys, while attributes live in the same map under the $map_
 * prefix.
 */
package net.sylaria.common;

import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * <p>Description: 模拟HashMap传入数据 </p>
 */
 
public class MapObject implements I_ValuesObject
{
	/**
	 * Attributes share the map with parameters, so attribute "x" is stored under "$map_x" and is
	 * kept apart from parameter "x".
	 */
	public final static String ATTRI_PREFIX="$map_";
	public final static String SERVLETCONTEXT="$map_servletcontect";
	public final static String SERVLETREQUEST="$map_servletrequest";

	private HashMap maps = null;
	private String queryString = null;
	private ServletContext context = null;
	private HttpServletRequest servletRequest = null;

	/**
	 * A null queryString becomes the empty string, so getQueryString never returns null.
	 */
	public MapObject(HashMap maps, String queryString)
	{
		this.maps = maps;
		this.queryString = queryString;
		if (this.queryString == null)
		{
			this.queryString = "";
		}
		if (this.maps != null)
		{
			// These casts throw ClassCastException if the keys hold values of another type.
			if (this.maps.containsKey(SERVLETCONTEXT))
			{
				context = (ServletContext) this.maps.get(SERVLETCONTEXT);
			}
			if (this.maps.containsKey(SERVLETREQUEST))
			{
				servletRequest = (HttpServletRequest) this.maps.get(SERVLETREQUEST);
			}
		}
	}

	public MapObject(HashMap maps)
	{
		this.maps = maps;
		queryString = "";
		if (this.maps != null)
		{
			if (this.maps.containsKey(SERVLETCONTEXT))
			{
				context = (ServletContext) this.maps.get(SERVLETCONTEXT);
			}
			if (this.maps.containsKey(SERVLETREQUEST))
			{
				servletRequest = (HttpServletRequest) this.maps.get(SERVLETREQUEST);
			}
		}
	}

	public HttpServletRequest getServletRequest()
	{
		return servletRequest;
	}

	public ServletContext getServletContext()
	{
		return context;
	}

	/**
	 * Casts the raw map value, so a non-String value under this key throws ClassCastException; a
	 * null map yields null.
	 */
	public String getParameter(String name)
	{
		if (maps != null)
		{
			return (String) maps.get(name);
		}
		return null;
	}

	/**
	 * Requires a non-null map; unlike getParameter, there is no null check here.
	 */
	public Object getAttribute(String name)
	{
		return maps.get(ATTRI_PREFIX + name);
	}

	public void setAttribute(String name, Object value)
	{
		maps.put(ATTRI_PREFIX + name, value);
	}

	public String getQueryString()
	{
		return queryString;
	}

	public Object getValueObject()
	{
		return maps;
	}

	public int getType()
	{
		return TYPE_MAP;
	}

	/**
	 * Returns null for every name; multiple values are not read from the map.
	 */
	public String[] getParameterValues(String name)
	{
		return null;
	}
}
