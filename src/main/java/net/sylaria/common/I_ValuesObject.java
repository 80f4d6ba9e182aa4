/*
 * Gives uniform read access to parameters, attributes and the query string, whatever backs them;
 * getType reports which of the three TYPE_ kinds is in use.
 */
package net.sylaria.common;

public interface I_ValuesObject {
	public final static int TYPE_REQUEST = 1;
	public final static int TYPE_MAP = 2;
	public final static int TYPE_UPLOAD = 3;
	
	public String getParameter(String key);
	public String[] getParameterValues(String key);
	public Object getAttribute(String key);
	public void setAttribute(String key,Object value);
	public String getQueryString();
	public Object getValueObject();
	public int getType();
}
