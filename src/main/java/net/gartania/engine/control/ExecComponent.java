/*
 * Runs an application class named by the className attribute as an I_ExecObject and delegates form
 * handling, view output and compile-time HTML and script to it. init() builds a new instance for
 * each call and hands it the attribute values, this component and, when needConn is "0", the
 * connection through request attributes before calling setParameter. A className prefixed with "#"
 * runs doPost during attribute setup when the template is in post state, and the later doPost call
 * then does nothing. The compile hooks use a separate cached instance that never goes through
 * init().
 */
package net.gartania.engine.control;

import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.TableObject;
import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.common.BaseExecObject;
import net.gartania.engine.common.I_Compile;
import net.gartania.engine.common.I_ExecObject;
import net.gartania.engine.common.TemplateContext;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.util.StringTools;

/**
 * 应用程序组件
 */
public class ExecComponent extends BaseComponent implements I_Compile {
	/**
	 * 需要处理的类名
	 */
	private String className = null;

	/**
	 * Set when needConn is "0". init() then stores conn in the request under "connection_save".
	 */
	private boolean isNeedConn = false;

	// 定义可以传递的参数值
	private String paraValue = null;

	private String paraValue2 = null;

	private String paraValue3 = null;

	private String paraValue4 = null;

	public String getName() {
		return name;
	}

	/**
	 * True only when className had a "#" prefix and the template was posting at setup time.
	 */
	private boolean isBeforeSubmit = false;

	/**
	 * 参数的初始化
	 * 
	 * @exception Exception
	 */
	protected void doInitAttribute(String attrs) throws Exception {

		String needConn = null;
		className = getAttribute("className");
		paraValue = getAttribute("paraValue");

		paraValue2 = getAttribute("para2");

		paraValue3 = getAttribute("para3");

		paraValue4 = getAttribute("para4");

		needConn = getAttribute("needConn");

		if (!StringTools.isBlankStr(needConn) && needConn.equals("0")) {
			isNeedConn = true;
		}

		// The "#" is stripped whether or not the template is posting.
		if (className != null && className.charAt(0) == '#') {// BeforeSubmit执行的程序

			if (templatePara != null && templatePara.isPost()) {
				isBeforeSubmit = true;
			}

			className = className.substring(1);
		}

		// This early run passes a null ServletContext, so the object's setParameter receives no
		// application.
		if (isBeforeSubmit) {

			I_ExecObject exec = null;
			TemplateContext context = templatePara.getContext();
			int right = getPermitAccess(context.getRequest());

			if (right == 0) {
				return;
			}

			exec = init(null, context.getRequest(), context.getResponse());
			// 调用接口方法处理数据
			exec.doPost();

		}

	}

	/**
	 * 处理FORM提交数据
	 * 
	 * @param application ServletContext
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 */
	public void doPost(ServletContext application,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		// Skips this call so the early run is not repeated.
		if (isBeforeSubmit) {
			return;
		}

		I_ExecObject exec = null;
		int right = getPermitAccess(request);

		// 没有权限处理程序
		if (right == 0) {
			return;
		}

		exec = init(application, request, response);
		// 调用接口方法处理数据
		exec.doPost();

	}

	/**
	 * 输出表单
	 * 
	 * @param application ServletContext
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return String
	 */
	public String doView(ServletContext application,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		I_ExecObject exec = null;
		String content = null;

		int right = getPermitAccess(request);
		// 没有权限处理程序
		if (right == 0) {
			// The object is not created and "&nbsp;" is returned when permission is 0. A null view
			// result becomes "".
			return "&nbsp;";
		}

		exec = init(application, request, response);
		// 调用接口方法处理数据
		content = exec.doView();

		return content == null ? "" : content;
	}

	/**
	 * 根据传递参数初始化对象
	 * 
	 * @param application
	 *            ServletContext
	 * @param request
	 *            HttpServletRequest
	 * @param response
	 *            HttpServletResponse
	 * @return I_ExecObject
	 * @exception Exception
	 *                Exception
	 */
	private I_ExecObject init(ServletContext application,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		I_ExecObject exec = null;

		try {
			// Only a bad cast or a missing class is turned into a message. Other reflective
			// failures propagate unchanged.
			exec = (I_ExecObject) Class.forName(className).newInstance();
		} catch (ClassCastException ex1) {
			throw new Exception("\u7c7b"
					+ className
					+ "\u5fc5\u9700\u5b9e\u73b0[net.gartania.engine.common.I_ExecObject]\u63a5\u53e3");
		} catch (ClassNotFoundException ex2) {
			throw new Exception("\u4e0d\u80fd\u627e\u5230\u7c7b[" + className + "]");
		}

		if (exec == null) {
			throw new Exception("\u5b9e\u4f8b\u5316\u7c7b[" + className + "]\u53d1\u751f\u9519\u8bef");
		}

		// 设置传递的参数
		if (this.isNeedConn) {
			request.setAttribute("connection_save", conn);
		}

		// 参数传递方式
		Object parameters = null;

		// 使用多参数传递
		if (StringTools.isBlankStr(paraValue2)
				&& StringTools.isBlankStr(paraValue3)
				&& StringTools.isBlankStr(paraValue4)) {
			parameters = paraValue;
		} else {
			parameters = new String[] { paraValue, paraValue2, paraValue3,
					paraValue4 };
		}

		// These attributes are set before setParameter so that the object can read them there.
		request.setAttribute("parameter_values", parameters);
		request.setAttribute("eec_component", this);

		if (exec instanceof BaseExecObject) {
			BaseExecObject bexec = (BaseExecObject) exec;
			// Gives BaseExecObject subclasses a link back to this component for its tables, upload
			// and script.
			bexec.setExecComponent(this);
		}

		exec.setParameter(application, request, response);

		return exec;
	}

	// 附加脚本处理
	private StringBuffer bufScript = null;

	/**
	 * 附加脚本内容定义
	 * 
	 * @param script
	 *            String
	 */
	public void addScriptCode(String script) {
		// Scripts build up in call order in a buffer created lazily. getOtherScriptCode returns ""
		// when nothing was added.
		if (bufScript == null) {
			bufScript = new StringBuffer();
		}
		bufScript.append(script);
	}

	/**
	 * 提供应用程序获取模板对象
	 * 
	 * @return TableObject[]
	 */
	public TableObject[] getTableObject() {
		return templateTables;
	}

	/**
	 * 提供应用程序获取上载对象
	 * 
	 * @return FileUpload
	 */
	public FileUpLoad getFileUpload() {
		return fileUpload;
	}

	/**
	 * 获取组件附加脚本代码
	 */
	public String getOtherScriptCode() {
		if (bufScript != null) {
			return bufScript.toString();
		}
		return "";
	}

	/**
	 * Created on first use by getExecObject and reused by every compile hook.
	 */
	private I_ExecObject nativeExec = null;

	/**
	 * 获取实现的程序
	 * 
	 * @return I_ExecObject
	 */
	private I_ExecObject getExecObject() throws Exception {

		I_ExecObject exec = nativeExec;

		try {
			if (exec == null) {
				exec = (I_ExecObject) Class.forName(className).newInstance();
				nativeExec = exec;
			}
			return exec;
		} catch (ClassCastException ex1) {
			throw new Exception("\u7c7b"
					+ className
					+ "\u5fc5\u9700\u5b9e\u73b0[net.gartania.engine.common.I_ExecObject]\u63a5\u53e3");
		}

	}

	/**
	 * 获取JavaScript代码
	 * 
	 * @param components
	 *            HashMap
	 * @return String
	 * @exception Exception
	 */
	public String getValidJavaScript(HashMap components) throws Exception {

		I_ExecObject exec = getExecObject();

		if (exec instanceof I_Compile) {

			// The first component registered for a class name is kept. A null result from the
			// delegate becomes "", and so does an object that is not an I_Compile.
			if (components.get(className) == null) {
				components.put(className, this);
			}

			String t = ((I_Compile) exec).getValidJavaScript(components);

			if (t != null) {
				return t;
			}
		}

		return "";

	}

	/**
	 * 获取编译Header部分的HTML源代码
	 * 
	 * @return String
	 */
	public String getCompileTopHtml(HashMap components) throws Exception {

		I_ExecObject exec = getExecObject();

		if (exec instanceof I_Compile) {

			if (components.get(className) == null) {
				components.put(className, this);
			}

			String t = ((I_Compile) exec).getCompileTopHtml(components);

			if (t != null) {
				return t;
			}
		}

		return "";
	}

	/**
	 * 获取编译尾部的HTML源代码
	 * 
	 * @return String
	 */
	public String getCompileTailHtml(HashMap components) throws Exception {

		I_ExecObject exec = getExecObject();

		if (exec instanceof I_Compile) {

			if (components.get(className) == null) {
				components.put(className, this);
			}

			String t = ((I_Compile) exec).getCompileTailHtml(components);

			if (t != null) {
				return t;
			}
		}

		return "";
	}

	/**
	 * 获取编译界面的FORM表单参数对应的HTML源代码
	 * 
	 * @return String
	 */
	public String getFormElements(HashMap components) throws Exception {

		I_ExecObject exec = getExecObject();

		if (exec instanceof I_Compile) {

			if (components.get(className) == null) {
				components.put(className, this);
			}

			String t = ((I_Compile) exec).getFormElements(components);

			if (t != null) {
				return t;
			}
		}

		return "";
	}

	/**
	 * 是否存在文件上载
	 * 
	 * @return int
	 */
	public int getFormEncodingType() {
		// Always 0, whatever the delegated object does.
		return 0;
	}

	/**
	 * 返回警告提示信息
	 * 
	 * @return String
	 */
	public String getCompileAlertMessage() {
		return null;
	}

}
