/*
 * Checks the current user against a permission expression. isValidAccess splits the expression on
 * || and asks the configured I_PermissionAccess about each T[id] term, stopping at the first
 * match. getPermissionObject picks that implementation from the configured class name, through its
 * static getInstance or else a no-argument constructor, and uses the default access when no class
 * is configured. The request and the connection set through setConection are handed on in a
 * PermissionContext.
 */
package net.sylaria.common;

import java.lang.reflect.Method;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.common.I_TemplatePara;
import net.sylaria.util.Configuration;

/**
 * <p>
 * 权限表达式验证：表达式由若干 类型[标识] 以 || 连接，如 G[3]||U[admin]，
 * 类型为 U 用户、O 机构、G 角色、W 工作流，任一项符合即通过
 * </p>
 * 编译后的模板以 per_smartform_permit.isValidAccess("...") 调用本类。
 */
public class PermissionValid {

	private HttpServletRequest request = null;

	private HttpServletResponse response = null;

	private Connection conn = null;

	private I_TemplatePara templatePara = null;

	public PermissionValid(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
	}

	public void setTemplatePara(I_TemplatePara templatePara) {
		this.templatePara = templatePara;
	}

	public void setConection(Connection conn) {
		this.conn = conn;
	}

	public Connection getConnection() {
		return conn;
	}

	/**
	 * 验证当前用户是否符合权限表达式，表达式为空时不通过
	 * 
	 * @param expression
	 *            如 G[3]||U[admin]
	 * @return boolean
	 */
	public boolean isValidAccess(String expression) {
		if (expression == null || expression.trim().equals(""))
			return false;
		I_PermissionAccess access = getPermissionObject();
		if (access == null)
			return false;
		PermissionContext context = new PermissionContext();
		context.setServletRequest(request);
		context.setConncetion(conn);
		// For example, "G[3] || U[admin]" gives the terms G[3] and U[admin]; after trimming, the
		// first character is the type and the text between the brackets is the id, so U[admin]
		// asks about 'U' and "admin".
		String[] els = expression.split("\\|\\|");
		for (int i = 0; i < els.length; i++) {
			String s = els[i].trim();
			// 每项格式为 T[id]
			if (s.length() < 4 || s.charAt(1) != '[' || !s.endsWith("]"))
				continue;
			// The four-character minimum means the id is never empty, so "G[]" is skipped rather
			// than checked.
			if (access.isBelongToObjects(context, s.charAt(0), s.substring(2, s.length() - 1)))
				return true;
		}
		// Reached when no term matched, including when every term was malformed.
		return false;
	}

	/**
	 * 取配置文件中指定的权限验证类(RoleClass)的实例，未指定时使用缺省的权限验证
	 */
	public static I_PermissionAccess getPermissionObject() {
		String permissionClass = Configuration.getInstance().getPermissionClass();
		if (permissionClass == null || permissionClass.trim().equals(""))
			return DefaultPermissionAccess.getInstance();
		try {
			Class c = Class.forName(permissionClass.trim());
			try {
				// getInstance is looked up as a public no-argument method and invoked with a null
				// target, so it must be static.
				Method method = c.getMethod("getInstance", null);
				return (I_PermissionAccess) method.invoke(null, null);
			} catch (NoSuchMethodException ex0) {
				// 没有getInstance方法时直接实例化
				return (I_PermissionAccess) c.newInstance();
			}
		} catch (Exception ex) {
			// Any failure, such as an unknown class, a failing getInstance or an object that is
			// not an I_PermissionAccess, is printed and yields null, which isValidAccess treats as
			// denied.
			ex.printStackTrace();
			return null;
		}
	}
}
