package net.sylaria.core;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the console actions. The front controller (ActionServlet) makes a new instance for every
 * request, sets the action name (the last path segment of the URL, e.g. "CodeManage.pfm") and calls
 * perform, which returns the next view ("X.view[?query]") or action ("Y.pfm[?query]").
 */
public abstract class Action {

	private String name;

	public Action() {
		super();
	}

	/**
	 * @return the action name the request came in under, e.g. "CodeManage.pfm"
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Does the work of the action.
	 * 
	 * @return the next view ("X.view[?query]") or action ("Y.pfm[?query]")
	 */
	public abstract String perform(ServletContext application, HttpServletRequest request,
			HttpServletResponse response) throws Exception;
}
