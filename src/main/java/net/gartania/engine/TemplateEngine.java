/*
 * Renders stored page templates for servlet requests and serves related binary content: files,
 * database blobs, signature images, uploads and PDF output. A request usually follows one path: a
 * template is looked up by id in an object cache, checked by validTemplate, and handed to a parser
 * chosen by template version. The parser then gets a connection when it needs one, is initialised,
 * and writes HTML to a writer, stream or response. Connections the engine opens are closed in
 * finally blocks, while connections passed in by a caller are left open. The default instance and
 * the per-configuration instances are shared, and their tempConfig/dataConfig values decide which
 * object cache and connection pool are used.
 */
package net.gartania.engine;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.SocketException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;

import net.gartania.engine.cache.ContentCache;
import net.gartania.engine.cache.ContentObject;
import net.gartania.engine.cache.MultiObjectCache;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.I_Component;
import net.gartania.engine.common.I_OutputStream;
import net.gartania.engine.common.I_Parser;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.I_TemplatePara;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.common.Tools;
import net.gartania.engine.eo.UniqueFieldBean;
import net.gartania.engine.eo.UpLoadResult;
import net.gartania.engine.manager.AppDataManager;
import net.gartania.engine.manager.TemplateManager;
import net.gartania.engine.manager.UserDataManager;
import net.garvolor.y9.util.Y9Base64;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.EngineTools;
import net.sylaria.common.I_CustomConstant;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.LanguageInfo;
import net.sylaria.common.Operator;
import net.sylaria.common.PermissionValid;
import net.sylaria.common.RequestObject;
import net.sylaria.common.exception.TemplateInitException;
import net.sylaria.common.exception.TemplateMessageException;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.common.upload.UpFile;
import net.sylaria.common.upload.UpRequest;
import net.sylaria.util.Configuration;
import net.sylaria.util.GUID;
import net.sylaria.util.GlobalParameter;
import net.sylaria.util.StringTools;

import org.xhtmlrenderer.pdf.ITextFontResolver;
import org.xhtmlrenderer.pdf.ITextRenderer;

/**
 * One instance serves many requests at once, so methods keep per-request data in locals and
 * request attributes rather than fields. The only instance fields are the two configuration names,
 * fixed at construction, and the cache threshold.
 */
public class TemplateEngine {

	// 模板解析引擎：启动时创建
	private static TemplateEngine templateEngine = new TemplateEngine();

	/**
	 * Values for the method argument of showBinaryContent, which decide the content-disposition
	 * header. With BINARY_DEFAULT, an "image/png" blob is sent with only a filename, and any
	 * non-image type is sent as an attachment.
	 */
	public static final int BINARY_DEFAULT = 0;

	public static final int BINARY_SHOWFILE = 1;

	public static final int BINARY_DOWNLOAD = 2;

	/**
	 * Read once at class load, so a change to the configured encoding takes effect only after a
	 * restart. It is the default output encoding and the encoding used to read request parameters.
	 */
	private static String contnetEncoding = Configuration.getInstance()
			.getContentEncoding();

	/**
	 * Built from the same configured encoding and sent as the content type of every HTML page that
	 * showTemplate renders.
	 */
	private static String contentType = "text/html; charset="
			+ Configuration.getInstance().getContentEncoding();

	/**
	 * Localised messages indexed by the state codes of validTemplate: 1 for a missing template, 2
	 * when login is required, 3 when access is denied, and 4 for empty content. Index 0 means
	 * success and is never shown.
	 */
	private static String[] ErrorMessage = null;

	/**
	 * Row of the language tables chosen at class load. It is used both for ErrorMessage and for
	 * the LanguageInfo.TEMPLATE_ENGINE texts in the error fragments.
	 */
	private static int messageIndex = 0;

	/**
	 * Threshold, in milliseconds, for page caching in showTemplate. The cache time is added to
	 * currentTimeMillis, so a template with a cache time of 60000 is cached, while one with 10000
	 * is always rendered fresh.
	 */
	private long minimumTime = 30000;

	/**
	 * Name of the template configuration. It is the key in MultiObjectCache, selects the
	 * ObjectCache in the instance methods, and names the connection used to read template metadata
	 * in isUniqueRecord.
	 */
	private String tempConfig = null;

	/**
	 * Name of the data connection configuration. It stays null for the default, in which case the
	 * default pool connection is used.
	 */
	private String dataConfig = null;

	static {
		// The language index must be set before ErrorMessage is read, because the index picks the
		// row.
		messageIndex = LanguageInfo.getIndex();
		ErrorMessage = LanguageInfo.ErrorMessage[messageIndex];
	}

	/**
	 * Used only for the shared default instance, whose configuration names stay null, so the
	 * default caches and connections are used.
	 */
	private TemplateEngine() {
	}

	private TemplateEngine(String tempConfig, String dataConfig) {
		this.tempConfig = tempConfig;
		// "configuration.xml" is treated the same as no data configuration, so such instances use
		// the default pool connection.
		if (dataConfig != null && !"configuration.xml".equals(dataConfig)) {
			this.dataConfig = dataConfig;
		}
	}

	public void refresh() {
	}

	/**
	 * Returns the default engine created at class load. Use the two-argument form to get an engine
	 * bound to a specific template configuration.
	 */
	public static TemplateEngine getInstance() {
		return templateEngine;
	}

	// 模板引擎根据的模板配置文件根文件名为键缓存
	public static TemplateEngine getInstance(String tempConfig,
			String dataConfig) {
		// One engine is kept per template configuration name, and a null name is mapped to
		// "configuration.xml". The lookup is repeated inside the lock so that two requests racing
		// on a new name create and register only one engine.
		MultiObjectCache mCahce = MultiObjectCache.getInstance();
		if (tempConfig == null) {
			tempConfig = "configuration.xml";
		}
		TemplateEngine tEngine = mCahce.getTemplateEngine(tempConfig);
		if (tEngine == null) {
			// 同步解决并发问题
			synchronized (mCahce) {
				tEngine = mCahce.getTemplateEngine(tempConfig);
				if (tEngine == null) {
					tEngine = new TemplateEngine(tempConfig, dataConfig);
					mCahce.putTemplateEngine(tempConfig, tEngine);
				}
			}
		}
		return tEngine;
	}

	/**
	 * A template variable "dbconfig" names a connection configuration. Without it, or with no
	 * template, the default pool connection is used. The caller owns the connection and must pass
	 * it to closeConnection.
	 */
	public static Connection getConnection(Template template) throws Exception {
		Connection conn = null;
		String confFile = null;
		if (template != null)
			confFile = template.getVariable("dbconfig");

		if (confFile != null) {
			conn = ConnectionManager.getInstance().getConnection(confFile);
		} else {
			conn = ConnectionManager.getInstance().getConnection();
		}
		return conn;
	}

	public static void closeConnection(Connection conn) {
		ConnectionManager.close(conn);
	}

	/**
	 * The parser class is chosen from the template's compiled version. For example, 1.4 selects
	 * TemplateParser1, 2.5 selects TemplateParser2, and 3 or above selects OutputParser. A version
	 * below 1 matches no branch and falls back to TemplateParser2.
	 */
	public static I_Parser getParser(Template aTemplate, int editType)
			throws Exception {
		I_Parser parser = null;
		double version = aTemplate.getVersion();
		if (version >= 1 && version < 2) {
			parser = new TemplateParser1(aTemplate, editType);
		} else if (version >= 2 && version < 3) {
			parser = new TemplateParser2(aTemplate, editType);
		} else if (version >= 3) {
			parser = new OutputParser(aTemplate, editType);
		}
		if (parser == null) {
			parser = new TemplateParser2(aTemplate, editType);
		}
		return parser;
	}

	/**
	 * Maps a state code to its message. Code 0 (success), negative codes and codes past the table
	 * all give an empty string, so callers use this only after seeing a non-zero code.
	 */
	public String getErrorMessage(int stateCode) {
		if (stateCode < ErrorMessage.length && stateCode > 0) {
			return ErrorMessage[stateCode];
		} else {
			return "";
		}
	}

	/**
	 * Checks run in a fixed order and stop at the first failure: 1 for a null template, 4 for
	 * empty content, 2 when login is needed and the session has no "user_Info", 3 when the role
	 * expression rejects the user, and 0 otherwise. The session user fetched for the login check
	 * is reused by the role check.
	 */
	public int validTemplate(HttpServletRequest request, Template aTemplate) {
		int stateCode = 0;
		Operator opt = null;
		if (aTemplate == null) {
			return 1;
		} else if (aTemplate.isEmptyContent()) {
			return 4;
		}
		/* 普通用户访问模板的权限判断 */
		if (aTemplate.isNeedLogin()) {
			opt = (Operator) request.getSession().getAttribute("user_Info");
			if (opt == null) {
				stateCode = 2;
				return stateCode;
			}
		}
		/* 系统管理用户或者其它特殊用户访问模板的权限判断 */
		if (aTemplate.isAccessByExpression()) {
			if (opt == null) {
				opt = (Operator) request.getSession().getAttribute("user_Info");
			}
			if (opt == null) {
				stateCode = 2;
				return stateCode;
			}
			PermissionValid valid = new PermissionValid(request, null);
			if (!valid.isValidAccess(aTemplate.getRoleId())) {
				return 3;
			}
		}
		return stateCode;
	}

	/**
	 * Static lookup in the default ObjectCache. Unlike the instance method below, it ignores this
	 * engine's configuration.
	 */
	public static Template getTemplate(int temp_Id) {
		Template template = ObjectCache.getInstance().getTemplate(
				new Integer(temp_Id));
		return template;
	}

	public Template getTemplate(HttpServletRequest request) {
		int temp_Id = -1;

		try {
			// A missing or non-numeric temp_Id leaves -1, which is still looked up in the cache
			// instead of being rejected here.
			temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
		} catch (Exception ex) {
		}
		return ObjectCache.getInstance(tempConfig, dataConfig).getTemplate(
				new Integer(temp_Id));
	}

	/**
	 * Renders a view template (version 3 or above) to a byte stream without any servlet request.
	 * The checks throw before any connection is opened, and the connection opened for the parser
	 * is closed in finally.
	 */
	public static void output(int temp_Id, OutputStream stream,
			String queryString, HashMap parametes) throws Exception {
		Connection conn = null;
		OutputParser parser = null;
		Template template = getTemplate(temp_Id);
		if (template == null) {
			throw new Exception(ErrorMessage[1]);
		} else if (template.isEmptyContent()) {
			throw new Exception(ErrorMessage[4]);
		}
		if (template.getAccessMethod() != I_TemplateConstant.TEMPLATE_TYPE_VIEW) {
			throw new Exception("静态内容输出只能是显示模板");
		}
		if (template.getVersion() < 3) {
			throw new Exception("不支持的输出格式，重新当前编译");
		}
		// Static output always uses update mode with OutputParser, whatever the template's own
		// edit type.
		parser = new OutputParser(template, I_TemplateConstant.ACTION_TYPE_UPDATE);
		parser.setParameter(parametes);
		if (queryString != null && !queryString.trim().equals("")) {
			parser.setQueryString(queryString);
		}
		try {
			if (parser.isNeedConnection()) {
				conn = getConnection(template);
				parser.setConnection(conn);
			}
			// No servlet context, request or response is passed, so the template must not rely on
			// request data here. Values reach it only through setParameter and the query string.
			parser.init(null, null, null, 0);
			parser.showHTML(stream, contnetEncoding, null);
		} catch (Exception ex) {
			throw ex;
		} finally {
			closeConnection(conn);
		}
	}

	public static String[] outputTemplate(HttpServletRequest request, String url)
			throws Exception {
		return outputTemplate(request, url, null);
	}

	/**
	 * Splits the URL into name/value pairs. The pair "querystring" becomes the parser's query
	 * string, and "temp_Id" sets the template when its value is an integer; a non-integer value
	 * leaves -1. Every other pair becomes a parser parameter, and pairs with a null name are
	 * skipped.
	 */
	public static String[] outputTemplate(HttpServletRequest request,
			String url, Connection conn) throws Exception {
		int temp_Id = -1;
		String queryString = null;
		HashMap parameters = new HashMap();
		String[][] urlParameters = StringTools.splitUrlParameter(url);
		StringWriter writer = new StringWriter();
		for (int i = 0; i < urlParameters.length; i++) {
			if (urlParameters[i][0] != null) {
				if (urlParameters[i][0].equals("querystring")) {
					queryString = urlParameters[i][1];
				} else if (urlParameters[i][0].equals("temp_Id")) {
					if (StringTools.isInteger(urlParameters[i][1])) {
						temp_Id = Integer.parseInt(urlParameters[i][1]);
					}
				} else {
					parameters.put(urlParameters[i][0], urlParameters[i][1]);
				}
			}
		}
		// Servlet objects are passed as parameters under these two keys, because the writer-based
		// output below calls init without a request.
		parameters.put("$map_servletcontect", request.getSession()
				.getServletContext());
		parameters.put("$map_servletrequest", request);
		output(temp_Id, writer, queryString, parameters, conn);
		// The rendered text is handed to StringTools.splitHtmlContent, and its parts are returned
		// to the caller.
		return StringTools.splitHtmlContent(writer.toString());
	}

	public static String[] outputTemplate(HttpServletRequest request,
			int temp_Id) throws Exception {
		return StringTools.splitHtmlContent(outputTemplate(request, temp_Id,
				null));
	}

	/**
	 * Connection ownership: a connection passed in is used and left open, while one opened here
	 * (only when none was passed and the parser needs one) is closed in finally. The query string
	 * comes from the request parameter "querystring".
	 */
	public static String outputTemplate(HttpServletRequest request, int temp_Id,
			Connection conn) throws Exception {
		Writer writer = new StringWriter();
		String queryString = request.getParameter("querystring");
		boolean isCreateConn = false;
		Connection _conn = conn;
		OutputParser parser = null;
		Template template = getTemplate(temp_Id);
		if (template == null) {
			throw new Exception(ErrorMessage[1]);
		} else if (template.isEmptyContent()) {
			throw new Exception(ErrorMessage[4]);
		}
		if (template.getAccessMethod() != I_TemplateConstant.TEMPLATE_TYPE_VIEW) {
			throw new Exception("当前模板内容输出只能是显示模板");
		}
		if (template.getVersion() < 3) {
			throw new Exception("不支持的输出格式，重新编译当前模板");
		}
		parser = new OutputParser(template, I_TemplateConstant.ACTION_TYPE_UPDATE);
		if (queryString != null && !queryString.trim().equals("")) {
			parser.setQueryString(queryString);
		}
		try {
			if (conn == null && parser.isNeedConnection()) {
				_conn = getConnection(template);
				isCreateConn = true;
			}
			parser.setConnection(_conn);
			parser.init(request.getSession().getServletContext(), request,
					null, 0);
			parser.showHTML(writer, contnetEncoding, null);
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (isCreateConn) {
				closeConnection(_conn);
			}
		}
		return writer.toString();
	}

	public static void output(int temp_Id, Writer writer, String queryString,
			HashMap parametes) throws Exception {
		// Delegates with no connection, so one is opened and closed only if the parser needs it.
		output(temp_Id, writer, queryString, parametes, null);
	}

	/**
	 * Same checks and rendering as the stream variant, but the caller may supply a connection,
	 * which is then not closed here. isCreateConn records whether the connection is owned by this
	 * method.
	 */
	public static void output(int temp_Id, Writer writer, String queryString,
			HashMap parametes, Connection conn) throws Exception {
		Connection _conn = conn;
		OutputParser parser = null;
		boolean isCreateConn = false;
		Template template = getTemplate(temp_Id);
		if (template == null) {
			throw new Exception(ErrorMessage[1]);
		} else if (template.isEmptyContent()) {
			throw new Exception(ErrorMessage[4]);
		}
		if (template.getAccessMethod() != I_TemplateConstant.TEMPLATE_TYPE_VIEW) {
			throw new Exception("静态内容输出只能是显示模板");
		}
		if (template.getVersion() < 3) {
			throw new Exception("不支持的输出格式，重新编译当前模板");
		}
		parser = new OutputParser(template, I_TemplateConstant.ACTION_TYPE_UPDATE);
		parser.setParameter(parametes);
		if (queryString != null && !queryString.trim().equals("")) {
			parser.setQueryString(queryString);
		}
		try {
			if (_conn == null && parser.isNeedConnection()) {
				_conn = getConnection(template);
				isCreateConn = true;
			}
			parser.setConnection(_conn);
			parser.init(null, null, null, 0);
			parser.showHTML(writer, contnetEncoding, null);
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (isCreateConn) {
				closeConnection(_conn);
			}
		}
	}

	public String outputComponent(Template template,
			HttpServletRequest request, String name) {
		// Delegates with no connection. The four-argument form then opens one from the template's
		// configuration.
		return outputComponent(template, request, name, null);
	}

	/**
	 * Prepares a template's data without rendering it. The order is: build the para and context,
	 * apply the limit condition, run the enter action, load the default data, add the form and
	 * session values, run the before-show action, then copy the results into the context. The para
	 * is stored under "__I_TemplatePara__" so that later outputComponent and executeComponent
	 * calls on the same request reuse it.
	 */
	public static void initTemplate(HttpServletRequest request,
			Template template, Connection conn) throws Exception {
		I_TemplatePara tempPara = Tools.getTemplatePara(template, false);
		tempPara.setEditType(I_TemplateConstant.ACTION_TYPE_UPDATE);
		request.setAttribute("__I_TemplatePara__", tempPara);
		String limitCondition = null;
		TemplateContext context = new TemplateContext(request, null, null,
				tempPara);
		context.setTemplate(template);

		// A per-template "encoding" variable overrides the configured encoding for this context.
		String encoding = template.getVariable("encoding");
		if (encoding == null)
			encoding = contnetEncoding;
		context.setEncoding(encoding);
		tempPara.setTemplateContext(context);
		// 设置限制条件
		try {
			I_ValuesObject values = null;
			if (request != null) {
				values = new RequestObject(request);
				context.put("request", values);
			}
			// With a null request the values object is null, so the limit condition is computed
			// without request data.
			limitCondition = Tools.getLimitCondition(template, values, false,
					template.getTemp_Id());
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
		if (limitCondition != null) {
			tempPara.setLimitCondition(limitCondition);
		}
		context.setConn(conn);
		I_TemplateAction enterAction = null;
		// The enter action is created by reflection from its class name. A FAILURE result aborts
		// only when the action also supplies an error message; a silent failure continues.
		if (template.getEnterAction() != null) {
			enterAction = (I_TemplateAction) Class.forName(
					template.getEnterAction()).newInstance();
			int state = enterAction.execute(context);
			if (state == I_TemplateAction.FAILURE && enterAction.getErrorMessage() != null) {
				throw new Exception(enterAction.getErrorMessage());
			}
		}
		HashMap result = new HashMap();
		// 默认数据加载
		if (!tempPara.getDataRetrRule().equals("")) {
			UserDataManager um = UserDataManager.getInsByTemplate(template);
			um.setConnection(conn);
			result = um.getResult(tempPara);
		}
		// Xml配置数据
		if (request != null)
			getXmlNotFromField(template, new RequestObject(request), result,
					tempPara.getEditType());
		// 显示前加载动作
		String actionClass = template.getActionClass(I_TemplateAction.ACTION_BEFORE_TEMPLATE_SHOW);
		if (actionClass != null) {
			I_TemplateAction beforeShowAction = Tools.getTemplateAction(
					request, actionClass, I_TemplateAction.ACTION_BEFORE_TEMPLATE_SHOW);
			TemplateContext _context = new TemplateContext(request, null, null,
					tempPara);
			_context.setConn(conn);
			_context.setTemplate(template);
			_context.setContextMap(result);
			if (beforeShowAction.execute(_context) == I_TemplateAction.FAILURE) {
				throw new TemplateMessageException(beforeShowAction
						.getErrorMessage());
			}
		}
		// 数据加载
		if (result.size() > 0) {
			// Loaded values are copied into the context only when at least one was found.
			context.putMap(result);
		}
	}

	/**
	 * Renders the named component, then returns the context of the para stored on the request. It
	 * returns null when no para is stored there, for example when initTemplate was not called
	 * first and the component was found.
	 */
	public TemplateContext executeComponent(Template template,
			HttpServletRequest request, String name, Connection conn) {
		outputComponent(template, request, name, conn);
		I_TemplatePara tempPara = (I_TemplatePara) request
				.getAttribute("__I_TemplatePara__");
		if (tempPara != null) {
			return tempPara.getContext();
		}
		return null;
	}

	public TemplateContext executeComponent(Template template,
			HttpServletRequest request, String name) {
		return executeComponent(template, request, name, null);
	}

	/**
	 * Returns text in every case: the validation message for a non-zero state code, "" when the
	 * template has no custom marks in the current edit type, the component HTML, or an error
	 * message. Exceptions are caught and their message is returned instead of being thrown.
	 */
	public String outputComponent(Template template,
			HttpServletRequest request, String name, Connection conn) {
		Vector marks = null;
		ComponentData cd = null;
		CustomMark cm = null;
		Connection _conn = conn;
		boolean isCreateConn = false;
		int stateCode = validTemplate(request, template);
		if (stateCode != 0) {
			return getErrorMessage(stateCode);
		}
		I_TemplatePara tempPara = (I_TemplatePara) request
				.getAttribute("__I_TemplatePara__");
		// Reuses the para prepared by initTemplate when one exists. Otherwise a fresh one is
		// built, and its data is not loaded.
		if (tempPara == null)
			tempPara = Tools.getTemplatePara(template, false);
		try {
			template.getExecuteNode(tempPara.getEditType());
		} catch (Exception ex) {
		}
		if (!template.isHaveCustomMark(tempPara.getEditType())) {
			return "";
		}
		marks = template.getCustomMark(tempPara.getEditType());
		try {
			// A template with its own dbconfig always gets a fresh connection, even when the
			// caller passed one. Only a connection opened here is closed in finally.
			if (_conn == null
					|| template.getVariable("dbconfig") != null) { // 当数据库配置不为空，一律重新获取
				_conn = getConnection(template);
				isCreateConn = true;
			}
			if (marks != null) {
				// Only component-type marks are checked, in mark order, and the first component
				// whose name equals the argument is rendered. A component mark with no component
				// data throws, and the message names the requested component rather than the mark.
				for (int i = 0; i < marks.size(); i++) {
					cm = (CustomMark) marks.get(i);
					if (cm != null && cm.getType() == I_CustomConstant.CUSTOM_TYPE_COMPONENT) {
						cd = template.getComponent(cm.getName());
						if (cd == null) {
							throw new Exception("部件名称[" + name + "]对应的部件不存在");
						} else {
							if (cd.getName().equals(name)) {
								return doWithComponent(tempPara, cd, cm,
										request, _conn);
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return ex.getMessage();
		} finally {
			if (isCreateConn) {
				closeConnection(_conn);
			}
		}
		// Reached only when no component matched, because a match returns above. A para built in
		// this call is stored on the request only on this path.
		if (tempPara != null) {
			if (request.getAttribute("__I_TemplatePara__") == null) {
				request.setAttribute("__I_TemplatePara__", tempPara);
			}
		}

		return "部件名称[" + name + "]对应的部件不存在";
	}

	/**
	 * Instantiates the component class by reflection, wires in the para, names, connection and
	 * attributes, then renders it. Stream-producing components are decoded with the template
	 * encoding, or the configured one. A null class name gives null, and a rendering error becomes
	 * a red HTML fragment instead of an exception.
	 */
	private String doWithComponent(I_TemplatePara tempPara, ComponentData cd,
			CustomMark cm, HttpServletRequest request, Connection conn)
			throws Exception {
		I_Component currComponent = null;
		String content = null;
		String encoding = tempPara.getTemplate().getVariable(
				"encoding");
		if (encoding == null)
			encoding = contnetEncoding;
		if (cd.getClassName() != null) {
			// The shared para is switched to update mode here, so it stays in update mode for
			// later users of the same request.
			tempPara.setEditType(I_TemplateConstant.ACTION_TYPE_UPDATE);
			currComponent = (I_Component) Class.forName(cd.getClassName().trim()).newInstance();
			currComponent.setTemplatePara(tempPara, null);
			currComponent.setName(cm.getName());
			currComponent.setCnName(cd.getName());
			currComponent.setConnection(conn);
			if (cd.getAttr() != null) {
				// The second argument is true outside debug mode.
				currComponent.setAttribute(cd.getAttr(), !Configuration
						.getInstance().isDebug());
			}
			try {
				if (currComponent instanceof I_OutputStream) {
					byte[] outContent = ((I_OutputStream) currComponent)
							.getStream(request.getSession()
									.getServletContext(), request, null);
					content = new String(outContent, encoding);
				} else {
					content = currComponent.doView(request.getSession()
							.getServletContext(), request, null);
				}
			} catch (Exception exp) {
				content = "<font color=\"red\">"
						+ LanguageInfo.TEMPLATE_ENGINE[messageIndex][0]
						+ "[<b>"
						+ cd.getName()
						+ "</b>]"
						+ LanguageInfo.TEMPLATE_ENGINE[messageIndex][1]
						+ exp.getMessage() + "</font>";
				exp.printStackTrace();
			}
		}
		return content;
	}

	public void showTemplate(ServletContext application,
			HttpServletRequest request, HttpServletResponse response) {
		// Renders with the configured content encoding.
		showTemplate(application, request, response, contnetEncoding);
	}
	/*
	 * 显示模板
	 */

	public void showTemplate(ServletContext application,
			HttpServletRequest request, HttpServletResponse response,
			String outPutEncoding) {
		// The request encoding must be set before any parameter is read, or non-ASCII parameters
		// decode wrongly. Failures here, such as the encoding already being fixed, are ignored.
		try {
			request.setCharacterEncoding(contnetEncoding);
			response.setContentType(contentType);
		} catch (Exception ex) {
		}
		Connection conn = null;
		I_Parser parser = null;
		Template template = null;
		String strEditType = null;
		String queryString = request.getParameter("querystring");
		int editType = 0;
		int stateCode = 0;
		PrintWriter out = null;
		ServletOutputStream stream = null;
		boolean isCacheMode = false;
		strEditType = request.getParameter("edittype");

		template = getTemplate(request);
		// Validation runs before the try, but its failure is handled inside, where a non-zero code
		// forwards to message.jsp with the localised message.
		stateCode = validTemplate(request, template);
		try {
			Tools.checkUrlQueryString(request);
			if (stateCode != 0) {
				request.setAttribute("message", getErrorMessage(stateCode));
				RequestDispatcher rd = request
						.getRequestDispatcher("message.jsp");
				rd.forward(request, response);
				return;
			}
			/**
			 * 禁止缓存:在模板属性设置中设置
			 */
			if (template.getCacheTime() == -1) {
				// A cache time of -1 marks a page that must not be cached by browsers or proxies.
				// Both header spellings of cache control are sent.
				response.setHeader("Pragma", "no-cache");
				response.setHeader("Expires", "0");
				response.setHeader("CacheControl", "max-age=0");
				response.setHeader("Cache-Control", "no-store");
			}
			// Server-side caching applies only outside debug mode, for non-query templates whose
			// cache time reaches minimumTime. For example, 60000 ms qualifies and 10000 does not.
			if (Configuration.getInstance().isDebug() == false
					&& template.getCacheTime() >= minimumTime
					&& template.getAccessMethod() != I_TemplateConstant.TEMPLATE_TYPE_QUERY) {
				isCacheMode = true;
			}
			// A missing edittype means add mode. A present but non-numeric value leaves 0.
			if (strEditType != null) {
				try {
					editType = Integer.parseInt(strEditType);
				} catch (Exception ex) {
				}
			} else {
				editType = I_TemplateConstant.ACTION_TYPE_ADD;
			}
			parser = getParser(template, editType);
			if (queryString != null && !queryString.trim().equals("")) {
				parser.setQueryString(queryString);
			}
			// 模式判断
			if (template.getAccessMethod() != I_TemplateConstant.TEMPLATE_TYPE_QUERY) {
				// 缓存处理
				if (isCacheMode) {
					ContentCache cc = ContentCache.getInstance(2);
					ContentObject content = cc.getContent(request, application,
							template.getCacheTime());
					// Cached content is fresh while its store time plus the template cache time is
					// still at or after now. Content stored at time T with a cache time of 60000
					// is served until T+60000.
					if (content != null
							&& content.getCacheTime()
									+ template.getCacheTime() >= System
									.currentTimeMillis()) {
						cc.showContent(request, response, content);
					} else {
						// Locking on the template lets one request rebuild an expired page while
						// others for the same template wait. After the lock is taken, the check is
						// repeated so that waiting requests serve the newly stored copy instead of
						// rendering again.
						synchronized (template) {
							if ((content = cc.getContent(request, application,
									template.getCacheTime())) != null
									&& content.getCacheTime()
											+ template.getCacheTime() >= System
											.currentTimeMillis()) {
								cc.showContent(request, response, content);
							} else {
								if (parser.isNeedConnection()) {
									conn = getConnection(template);
									parser.setConnection(conn);
								}
								parser.init(application, request, response, 0);
								String tempContent = parser
										.generateHTML(request.getContextPath());
								// The generated page is stored before it is written, so a client
								// that aborts during the write still leaves a usable cache entry.
								cc.setContent(request, application, tempContent);
								out = response.getWriter();
								out.println(tempContent);
								if (template.isNewLoaded()) {
									template.setNewLoaded(false);
								}
								closeConnection(conn);
							}
						}
					}
				} else { // 非缓存的情况
					if (parser.isNeedConnection()) {
						conn = getConnection(template);
						parser.setConnection(conn);
					}
					parser.init(application, request, response, 0);
					// String output is generated and printed through the writer, and full output
					// is streamed by the parser. Other output types write nothing.
					if (parser.getOutputType() == I_Parser.OUTPUT_STRING) {
						out = response.getWriter();
						out.println(parser.generateHTML(request
								.getContextPath()));
					} else if (parser.getOutputType() == I_Parser.OUTPUT_FULL) {
						stream = response.getOutputStream();
						parser.showHTML(stream, outPutEncoding, request
								.getContextPath());
					}
				}
			} else {
				// 系统查询 先判断每个查询的功能状态
				if (template.getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_QUERY) {
					// 系统查询
					if (template.getQueryState() == I_TemplateConstant.QUERY_STATE_NORMAL) {
						if (parser.isNeedConnection()) {
							conn = getConnection(template);
							parser.setConnection(conn);
						}
						parser.init(application, request, response, 0);
						if (parser.getOutputType() == I_Parser.OUTPUT_STRING) {
							out = response.getWriter();
							out.println(parser.generateHTML(request
									.getContextPath()));
						} else if (parser.getOutputType() == I_Parser.OUTPUT_FULL) {
							stream = response.getOutputStream();
							parser.showHTML(stream, outPutEncoding, request
									.getContextPath());
						}
					} else if (template.getQueryState() == I_TemplateConstant.QUERY_STATE_HIDDEN) {
						// Hidden and no-field queries forward to systemquery.jsp with the current
						// query string re-appended and query_type set, so the JSP knows which
						// variant to show.
						String addQueryString = Tools.getQueryString(request);
						if (!StringTools.isBlankStr(addQueryString)) {
							addQueryString = ("?" + addQueryString);
						} else {
							addQueryString = "";
						}
						request.setAttribute("query_type", new Integer(I_TemplateConstant.QUERY_STATE_HIDDEN));
						RequestDispatcher rd = request
								.getRequestDispatcher("systemquery.jsp"
										+ addQueryString);
						rd.forward(request, response);
					} else if (template.getQueryState() == I_TemplateConstant.QUERY_STATE_NOFIELD) {
						String addQueryString = Tools.getQueryString(request);
						if (!StringTools.isBlankStr(addQueryString)) {
							addQueryString = ("?" + addQueryString);
						} else {
							addQueryString = "";
						}
						request.setAttribute("query_type", new Integer(I_TemplateConstant.QUERY_STATE_NOFIELD));
						RequestDispatcher rd = request
								.getRequestDispatcher("systemquery.jsp"
										+ addQueryString);
						rd.forward(request, response);
					} else if (template.getQueryState() == I_TemplateConstant.QUERY_HTML_ISSUE) {
						String addQueryString = Tools.getQueryString(request);
						// For an HTML-issue query, the stored binary content is the target URL.
						// The query string is appended with '?' or '&', and tkId= is renamed to
						// toolkit_id=. For example, "a.jsp?x=1" with "tkId=5" becomes
						// "a.jsp?x=1&toolkit_id=5".
						String url = new String(template
								.getBinaryContent()); // 二进制地址应该是可见字符
						if (!StringTools.isBlankStr(addQueryString)) {
							url += (url.indexOf('?') == -1 ? "?" : "&")
									+ addQueryString.replaceAll("tkId=",
											"toolkit_id=");
						}
						request.setAttribute("query_type", new Integer(I_TemplateConstant.QUERY_HTML_ISSUE));
						RequestDispatcher rd = request
								.getRequestDispatcher(url);
						rd.forward(request, response);
					}
				}
			}
			// 新加载过的模板，重置
			if (template.isNewLoaded()) {
				// The newly-loaded flag is cleared after the first successful display.
				template.setNewLoaded(false);
			}
		} catch (TemplateMessageException ex0) {
			// reset discards any partly written output, so the forwarded message page is not mixed
			// with template HTML.
			response.reset();
			request.setAttribute("message", ex0.getMessage());
			try {
				RequestDispatcher rd = request
						.getRequestDispatcher("message.jsp");
				rd.forward(request, response);
			} catch (Exception ex1) {
			}
		} catch (TemplateInitException ex1) {
			ex1.printStackTrace();
			response.reset();
			request.setAttribute("message", ex1.getMessage());
			try {
				RequestDispatcher rd = request
						.getRequestDispatcher("message.jsp");
				rd.forward(request, response);
			} catch (Exception ex) {
			}
		} catch (Exception ex) {
			// A client that disconnects is detected by the exception's class-name suffix, so no
			// container class is referenced. Nothing is written back in that case.
			if (ex.getClass().getName().endsWith("ClientAbortException")) {
				return;
			}
			ex.printStackTrace();
			// A response allows either getOutputStream or getWriter, not both, so the error text
			// goes to the channel already obtained, and the writer is opened only when neither
			// was.
			if (stream != null) {
				try {
					stream.print(ex.getMessage());
					stream.println("<html><center>");
					stream.println("<br>"
							+ LanguageInfo.TEMPLATE_ENGINE[messageIndex][1]
							+ "<br>");
					stream.println(ex.getMessage());
					stream.println("</center></html>");
				} catch (Exception exp) {
					exp.printStackTrace();
				}
			} else {
				try {
					if (out == null) {
						out = response.getWriter();
					}
					out.println("<html><center>");
					out.println("<br>"
							+ LanguageInfo.TEMPLATE_ENGINE[messageIndex][1]
							+ "<br>");
					out.println(ex.getMessage());
					out.println("</center></html>");
				} catch (Exception exp) {
				}
			}
		} finally {
			try {
				if (stream != null) {
					// Only the byte stream is flushed and closed here; the writer is left to the
					// container.
					stream.flush();
					stream.close();
				}
			} catch (Exception e) {
			}
			closeConnection(conn);
		}
	}

	/**
	 * Runs a template's initialisation and after-show action without producing output, and returns
	 * the parser's context. Query templates return null before any connection is opened. The
	 * connection is closed in finally, so the returned context must not be used for further
	 * database work.
	 */
	public TemplateContext executeTemplate(int temp_Id,
			ServletContext application, HttpServletRequest request,
			HttpServletResponse response, int editType) throws Exception {
		Connection conn = null;
		I_Parser parser = null;
		Template template = null;
		int stateCode = 0;
		TemplateContext context = null;
		template = getTemplate(temp_Id);
		stateCode = validTemplate(request, template);
		try {
			Tools.checkUrlQueryString(request);
			if (stateCode != 0) {
				throw new Exception(getErrorMessage(stateCode));
			}
			parser = getParser(template, editType);
			if (template.getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_QUERY) {
				return context;
			}
			// 模式判断
			if (parser.isNeedConnection()) {
				conn = getConnection(template);
				parser.setConnection(conn);
			}
			parser.init(application, request, response, 0);
			context = parser.getTemplatePara().getContext();
			String actionClass = template.getActionClass(I_TemplateAction.ACTION_AFTER_TEMPLATE_SHOW);
			if (actionClass != null) {
				I_TemplateAction afterShowAction = Tools.getTemplateAction(
						request, actionClass, I_TemplateAction.ACTION_AFTER_TEMPLATE_SHOW);
				TemplateContext _context = new TemplateContext(request,
						response, application, parser.getTemplatePara());
				_context.setConn(conn);
				_context.setTemplate(template);
				// The after-show action shares the parser context's map, so any value it sets
				// there is visible to the caller through the returned context.
				_context.setContextMap(context.getContextMap());
				afterShowAction.execute(_context);
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			closeConnection(conn);
		}
		return context;
	}

	/*
	 * 显示服务器文件内容
	 */

	public void showBinaryContent(ServletContext application,
			HttpServletRequest request, HttpServletResponse response)
			{
		// Default call: the content type and file name are read from the companion "_ext" column,
		// and the disposition follows the content type.
		showBinaryContent(application, request, response, true,
				BINARY_DEFAULT);
	}

	/**
	 * Has two modes. When "t" is present, it serves a form attachment from disk. Otherwise it
	 * builds a query returning one blob column of a table found by alias. Requests that
	 * Tools.getValidRequest flags end immediately with no output, and every rejected input also
	 * returns silently.
	 */
	public void showBinaryContent(ServletContext application,
			HttpServletRequest request, HttpServletResponse response,
			boolean isIncContentType, int method) {
		if (Tools.getValidRequest(request) != null) {
			return;
		}
		String t = null;
		if ((t = request.getParameter("t")) != null) { // 表单数据对应文件下载
			String url = EngineTools.getSaveUrl(t);
			String fileName = request.getParameter("f");
			try {
				// The file name parameter is Base64 text in which '+' was sent as '|', so it is
				// restored before decoding.
				fileName = Y9Base64.decode(fileName.replace('|', '+'));
				byte[] bt = new byte[65536];
				int readLength = 0;
				response.setContentType(EngineTools
						.getContentTypeByFileName(fileName));
				response.addHeader("Content-Disposition", "filename=\""
						+ StringTools.u2a(fileName) + "\"");
				ServletOutputStream stream = response.getOutputStream();
				String root = GlobalParameter.getInstance().getParameter(
						"formAttach");
				// The save URL from EngineTools is prefixed to the decoded name. With a
				// "formAttach" root, the path is built under that root, and '/' becomes '\' on
				// Windows. Without one, the web application's real path is used.
				fileName = url + fileName;
				String baseDir = null;
				if (root != null) {
					if (root.endsWith(File.separator))
						root = root.substring(0, root.length() - 1);
					if (File.separator.equals("\\")) {
						fileName = root + fileName.replaceAll("/", "\\\\");
						baseDir = root + url.replaceAll("/", "\\\\");
					} else {
						fileName = root + fileName;
						baseDir = root + url;
					}
				} else {
					fileName = application.getRealPath(fileName);
					baseDir = application.getRealPath(url);
				}
				// The resolved file must lie inside the attachment directory. A name such as
				// "../x" resolves outside it and is refused without output.
				if (baseDir == null || fileName == null
						|| !isWithin(baseDir, fileName)) {
					return;
				}
				InputStream in = new FileInputStream(fileName);
				try {
					// Copies in 64 KB chunks until read returns -1. The check inside the loop
					// keeps the final -1 from being written as a length.
					while (readLength != -1) {
						if ((readLength = in.read(bt)) != -1) {
							stream.write(bt, 0, readLength);
						}
					}
				} finally {
					in.close();
				}
				stream.flush();
				stream.close();
			} catch (SocketException ex1) {
			} catch (IllegalStateException ex) {
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return;
		}
		ObjectCache cache = ObjectCache.getInstance(tempConfig, dataConfig);
		Connection conn = null;
		ResultSet rs = null;
		Statement smt = null;
		String fieldAlias = request.getParameter("fieldalias"); // 字段名称
		String queryString = request.getParameter("querystring");
		String tableName = null;
		try {
			// Both parameters must pass the keyword check, or the request is dropped before any
			// SQL is built.
			Tools.checkKeyword(fieldAlias);
			Tools.checkKeyword(queryString);
		} catch (Exception ex) {
			return;
		}
		// The table alias is the text before the first dot, so "p.Photo" gives alias "p". The
		// table name is then looked up by that alias.
		String alias = fieldAlias.substring(0, fieldAlias.indexOf("."));
		String[] arrCondition = null;
		StringBuffer sqlBuf = new StringBuffer();
		if (fieldAlias != null && queryString != null) {
			tableName = cache.getTableNameByAlias(fieldAlias
					.substring(0, fieldAlias.indexOf(".")));
			if (tableName == null) {
				return;
			}
			// Conditions are separated by "@@", and only those starting with the alias and a dot
			// are used, joined with "and". A used condition ending in "?" or "=" stops the
			// request, as does having none. For example, "p.id=5@@q.x=1" with alias p gives
			// "select p.Photo,p.Photo_ext from T p where p.id=5".
			arrCondition = queryString.split("@@");
			sqlBuf.append("select ").append(fieldAlias);
			if (isIncContentType) {
				sqlBuf.append(",").append(fieldAlias).append("_ext");
			}
			sqlBuf.append(" from ").append(tableName).append(" ")
					.append(alias).append(" where ");
			boolean hasCondition = false;
			for (int x = 0; x < arrCondition.length; x++) {
				if (arrCondition[x].startsWith(alias + ".")) {
					if (arrCondition[x].endsWith("?")
							|| arrCondition[x].endsWith("=")) {
						return;
					}
					if (hasCondition) {
						sqlBuf.append(" and ");
					}
					sqlBuf.append(arrCondition[x]);
					hasCondition = true;
				}
			}
			if (!hasCondition) {
				return;
			}
			try {
				if (dataConfig != null) {
					conn = ConnectionManager.getInstance().getConnection(dataConfig);
				} else {
					conn = ConnectionManager.getInstance().getConnection();
				}
				smt = conn.createStatement();
				byte[] bt = new byte[10000];
				int readLength = 0;
				rs = smt.executeQuery(sqlBuf.toString());
				if (rs.next()) {
					if (isIncContentType) {
						int pos = -1;
						// The "_ext" column holds the content type, then "\r\n", then the file
						// name. Without that separator, no content type or disposition header is
						// set at all.
						String contentType = rs.getString(2);
						String fileName = null;
						if (!rs.wasNull() && !contentType.trim().equals("")) {
							/* 必须设置文件类型，也符合HTTP约定,系统二进制文件存储时按原内容类型，文件名，扩展名方式的 */
							pos = contentType.indexOf("\r\n");
							if (pos != -1) {
								fileName = contentType.substring(pos + 2);
								// An empty stored file name is replaced with "temp1" so that the
								// header always has a name.
								if (fileName == null
										|| fileName.trim().length() == 0)
									fileName = "temp1";
								contentType = contentType.substring(0, pos);
								fileName = StringTools.u2a(fileName);
								// method -1:内联
								// method 0：默认值，according to method of
								// contentType
								// method 1: inline 和attachment联合形式
								// method 2:attachment下载方式
								switch (method) {
								// Default disposition: images are sent with only a filename so
								// browsers can show them, and every other type is forced to
								// download as an attachment.
								case BINARY_DEFAULT:
									if (!contentType.startsWith("image")) {
										response
												.addHeader(
														"content-disposition",
														"attachment; filename=\""
																+ fileName
																+ "\"");
									} else {
										response.addHeader("content-disposition", "filename=\"" + fileName + "\"");
									}
									break;
								case BINARY_SHOWFILE:
									response.addHeader("content-disposition", "filename=\"" + fileName + "\"");
								case BINARY_DOWNLOAD:
									response.addHeader("content-disposition","attachment; filename=\"" + fileName + "\"");
									break;
								}
								response.setContentType(contentType);
							}
						}
					} else {
						// Without the companion column, the type is unknown, so generic binary is
						// declared.
						response.setContentType("application/octet-stream");
					}
					ServletOutputStream stream = response.getOutputStream();
					// Only the first row is used. A null blob sends an empty body after the
					// headers.
					Blob blob = rs.getBlob(1);
					if (blob != null) {
						InputStream in = blob.getBinaryStream();
						while (readLength != -1) {
							if ((readLength = in.read(bt)) != -1) {
								stream.write(bt, 0, readLength);
							}
						}
						in.close();
					}
					stream.close();
				}
			} catch (Exception ex) {
				if (ex.getClass().getName().endsWith("ClientAbortException")) {
					return;
				}
				ex.printStackTrace();
			} finally {
				ConnectionManager.close(rs);
				ConnectionManager.close(smt);
				ConnectionManager.close(conn);
			}
		}
	}

	// 显示blob附件内容
	public void showBlobContent(ServletContext application,
			HttpServletRequest request, HttpServletResponse response) {
		// Serves one attachment identified by data key "id", template "tid" and sequence "seq",
		// all of which must be integers or nothing is sent. An optional Base64 "tab" selects a
		// different data table.
		AppDataManager adm = null;
		Connection conn = null;
		ResultSet rs = null;
		String id = request.getParameter("id"); // 数据主键
		String tId = request.getParameter("tid"); // 模板ID
		String seqId = request.getParameter("seq"); // 多附件下，文件ID
		String tableName = request.getParameter("tab"); // 系统数据表名称
		if (StringTools.isInteger(id) == false
				|| StringTools.isInteger(tId) == false
				|| StringTools.isInteger(seqId) == false) {
			return;
		}
		try {
			if (tableName != null) {
				tableName = Y9Base64.decode(tableName);
			}
			adm = AppDataManager.getInstance();
			if (dataConfig != null) {
				conn = ConnectionManager.getInstance().getConnection(dataConfig);
			} else {
				conn = ConnectionManager.getInstance().getConnection();
			}
			adm.setConnection(conn);
			if (tableName != null) {
				adm.setTableName(tableName);
			}
			byte[] bt = new byte[10000];
			int readLength = 0;
			// The result set is read by the column names ContentType, FileName and Content. Only
			// the first row is sent.
			rs = adm.getBlobContent(id, tId, seqId);
			if (rs.next()) {
				String contentType = rs.getString("ContentType");
				String fileName = rs.getString("FileName");
				// Headers are set only when a content type is stored. A blank type sends the bytes
				// with no declared type or file name.
				if (!StringTools.isBlankStr(contentType)) {
					if (fileName == null || fileName.trim().length() == 0)
						fileName = "temp1";
					fileName = StringTools.u2a(fileName);
					response.setContentType(contentType);
					response.addHeader("Content-Disposition",
							"attachment; filename=\"" + fileName + "\"");
				}
				ServletOutputStream stream = response.getOutputStream();
				Blob blob = rs.getBlob("Content");
				if (blob != null) {
					InputStream in = blob.getBinaryStream();
					while (readLength != -1) {
						if ((readLength = in.read(bt)) != -1) {
							stream.write(bt, 0, readLength);
						}
					}
					in.close();
				}
				stream.close();
			}
		} catch (SocketException we) {
		} catch (IllegalStateException e1) {
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(conn);
		}
	}

	// 显示手写签名
	public static void showPictureSign(HttpServletRequest request,
			HttpServletResponse response) {
		// Sends the stored signature image of the owner given by "id", which is Base64 with '|'
		// standing for '+'. Single quotes are removed from the decoded value before it is placed
		// in the SQL text.
		Connection conn = null;
		ResultSet rs = null;
		Statement smt = null;
		try {
			Tools.checkParameter(request);
			String id = request.getParameter("id"); // 用户工号或者是ID
			id = Y9Base64.decode(id.replace('|', '+'));
			byte[] bt = new byte[10000];
			int readLength = 0;
			conn = ConnectionManager.getInstance().getConnection();
			smt = conn.createStatement();
			rs = smt
					.executeQuery(
							"Select FileContent from PictureSign_sys where Owner='"
									+ id.replaceAll("'", "") + "'");
			if (rs.next()) {
				// The image type is declared generically, because the actual format is not stored.
				response.setContentType("image/*");
				ServletOutputStream stream = response.getOutputStream();
				Blob blob = rs.getBlob("FileContent");
				if (blob != null) {
					InputStream in = blob.getBinaryStream();
					while (readLength != -1) {
						if ((readLength = in.read(bt)) != -1) {
							stream.write(bt, 0, readLength);
						}
					}
					in.close();
				}
				stream.close();
			}
		} catch (SocketException we) {
		} catch (IllegalStateException e1) {
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
			ConnectionManager.close(conn);
		}
	}

	/*
	 * 显示配置文件目录配置下的文件内容
	 */
	public void showFileContent(ServletContext application,
			HttpServletRequest request, HttpServletResponse response) {
		// Serves a one-time file from the temp folder under the configured application URL.
		// Parameter "fn" maps to "<dir>temp/_<fn>", so "a.png" reads "_a.png". The file is deleted
		// in finally after any attempt, successful or not.
		String dir = Configuration.getInstance().getAppUrl();
		String fileName = request.getParameter("fn");
		String contentType = "image/*";
		File tempFile = null;
		if (StringTools.isBlankStr(fileName)) {
			return;
		}
		dir = application.getRealPath(dir);
		if (dir == null) {
			return;
		}
		if (!dir.endsWith(File.separator)) {
			dir += File.separator;
		}
		tempFile = new File(dir + "temp" + File.separator + "_" + fileName);
		// A name that resolves outside the temp folder, for example through "..", is refused
		// before any read.
		if (!isWithin(dir + "temp", tempFile.getPath())) {
			return;
		}
		if (tempFile.exists() == false) {
			return;
		}
		try {
			Tools.checkParameter(request);
			// Files are copied in 384 KB chunks.
			byte[] bt = new byte[384 * 1024];
			int readLength = 0;

			response.setContentType(contentType);
			ServletOutputStream stream = response.getOutputStream();
			InputStream in = new FileInputStream(dir + "temp" + File.separator
					+ "_" + fileName);
			while (readLength != -1) {
				if ((readLength = in.read(bt)) != -1) {
					stream.write(bt, 0, readLength);
				}
			}
			in.close();
			stream.flush();
			stream.close();
		} catch (SocketException we) {
		} catch (IllegalStateException e) {
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (tempFile.exists()) {
				tempFile.delete();
			}
		}
	}

	/**
	 * Compares canonical paths, which resolves "." and ".." segments and symbolic links. The
	 * trailing separator keeps a base of "/data/temp" from accepting "/data/temp2/x". Any I/O
	 * error counts as outside.
	 */
	private static boolean isWithin(String base, String path) {
		try {
			String basePath = new File(base).getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return new File(path).getCanonicalPath().startsWith(basePath);
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Saves the uploaded files into the real directory of "upFileURLdefine" under generated names
	 * of the form "smartcms_<GUID>.<ext>". It returns null when no file was sent, and code -1 when
	 * the directory is missing or a file is rejected. Files already written before a rejection
	 * stay on disk.
	 */
	public UpLoadResult uploadFile(final ServletContext application, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		FileUpLoad ful = new FileUpLoad(request);
		UpRequest upRequest = null; // 上传请求
		UpLoadResult ur = null;
		FileOutputStream file = null;
		String saveUrl = null; // 上传保存目录的固定路径
		String dir = null; // 实际路径
		StringBuffer addFileList = new StringBuffer();
		String callWin = null;
		Operator user = null;
		HttpSession session = request.getSession();

		int addedCount = 0; // 限制上传附件统计
		int remainCount = -1;

		upRequest = ful.getRequest();
		try {
			// A missing or invalid remainCount leaves -1, which means no limit, and any value
			// below -1 is treated as -1. A value of 0 stops before the first file.
			remainCount = Integer.parseInt(upRequest.getParameter("remainCount"), 10);
		} catch (Exception ex) {
		}

		if (session != null) {
			user = (Operator) session.getAttribute("user_Info");
		}
		if (ful.fileCount() == 0) {
			return null;
		}
		ur = new UpLoadResult();
		if (remainCount < -1) {
			remainCount = -1;
		}
		saveUrl = upRequest.getParameter("upFileURLdefine");
		callWin = upRequest.getParameter("clallwin");
		ur.setCallWindow(callWin);
		ur.setComponentName(upRequest.getParameter("componentName"));
		dir = application.getRealPath(saveUrl);
		if (new File(dir).exists() == false) {
			ur.setCode(-1);
			ur.setMessage("上载目录不存在");
			return ur;
		}
		if (!dir.endsWith(File.separator)) {
			dir += File.separator;
		}
		try {
			for (int i = 0; i < ful.fileCount(); i++) {
				UpFile uf = ful.getFiles().getUpFile(i);
				String fileName = null;
				byte[] bts = uf.getBytes();
				if (remainCount != -1) {
					if (addedCount >= remainCount) {
						break;
					}
				}
				// Empty files are skipped and do not count toward remainCount.
				if (!(bts == null || bts.length == 0)) {
					fileName = "" + (new GUID().toString());
					String ext = uf.getFileExtName().toLowerCase();
					// The extension is lower-cased before the check, so "JSPX" is refused as well.
					// A refusal throws, which ends the whole upload with code -1.
					if (ext.trim().startsWith("jsp") || ext.trim().equals("xsp"))
						throw new Exception("上载了非法类型的文件");
					if (!StringTools.isBlankStr(uf.getFileExtName())) {
						fileName += ("." + uf.getFileExtName());
					}
					file = new FileOutputStream(dir + "smartcms" + "_"
							+ fileName);
					file.write(bts);
					file.close();
					if (addFileList.length() > 0) {
						// Entries are separated, and fields joined, by the literal characters
						// backslash-r-n, not by real line breaks. Each entry reads: original name,
						// "\r\n", then "URL,size,contentType,userId"; the user is "Anonymous"
						// without a session user.
						addFileList.append("\\r\\n\\r\\n");
					}
					addFileList.append(uf.getFileName() + "\\r\\n");
					addFileList.append(saveUrl
							+ (saveUrl.endsWith("/") ? "" : "/") + fileName);
					if (uf.getBytes() != null) {
						addFileList.append("," + uf.getBytes().length);
					} else {
						addFileList.append(",-1");
					}
					addFileList.append("," + StringTools.ifNull(uf.getContentType()));
					if (user != null) {
						addFileList.append("," + user.getUserId());
					} else {
						addFileList.append(",Anonymous");
					}
					addedCount++;
				}
			}
			ur.setFileList(addFileList.toString());
			if (addFileList.length() != 0) {
				ur.setMessage("文件上载成功");
			} else {
				ur.setMessage("上载文件为空");
			}
			return ur;
		} catch (Exception ex) {
			ur.setCode(-1);
			ur.setMessage(ex.getMessage());
			ex.printStackTrace();
		}
		return ur;
	}

	/**
	 * Fills a PDF form stored at "template/<temp_Id>.pdf" beside the requested URL. Template data
	 * is loaded in update mode and merged with form and session values. Matching fields are set
	 * with a CJK font, and the form is flattened so that the output cannot be edited.
	 */
	public void showPdfFile(final ServletContext application, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		Connection conn = null;
		HashMap result = null;
		I_TemplatePara para = null;
		Template template = null;
		String queryString = request.getParameter("querystring");
		int stateCode = 0;
		UserDataManager udm = null;
		String pdfFile = null;

		template = getTemplate(request);
		stateCode = validTemplate(request, template);
		try {
			Tools.checkParameter(request);
			if (stateCode != 0) {
				request.setAttribute("message", getErrorMessage(stateCode));
				request.getRequestDispatcher("message.jsp").forward(request, response);
				return;
			}
			String pdfFileUrl = request.getRequestURI();
			// The folder is the real path of the request URI up to its last '/', with
			// "template/12.pdf" added for template 12.
			int pos = pdfFileUrl.lastIndexOf("/");
			pdfFile = application.getRealPath(pdfFileUrl.substring(0, pos));
			if (!pdfFile.endsWith(File.separator)) {
				pdfFile += File.separator;
			}
			pdfFile = pdfFile + "template" + File.separator + template.getTemp_Id() + ".pdf";
			File pdf = new File(pdfFile);
			if (!pdf.exists()) {
				request.setAttribute("message", "PDF模板文件[" + template.getTemp_Id() + ".pdf]不存在");
				request.getRequestDispatcher("message.jsp").forward(request, response);
				return;
			} else {
				para = Tools.getTemplatePara(template, false);
				para.setEditType(I_TemplateConstant.ACTION_TYPE_UPDATE);
				para.setQueryString(queryString);
				conn = getConnection(template);
				udm = UserDataManager.getInstance();
				udm.setConnection(conn);
				result = udm.getResult(para);
				getXmlNotFromField(template, new RequestObject(request), result, I_TemplateConstant.ACTION_TYPE_UPDATE);
				response.setContentType("application/pdf");
				response.addHeader("Content-Disposition", "attachment; filename=\"" + StringTools.u2a(template.getTemplateName()) + "\"");
				ServletOutputStream out = response.getOutputStream();
				BaseFont font = BaseFont.createFont("STSongStd-Light", "UniGB-UCS2-H", false);
				PdfReader reader = new PdfReader(pdfFile);
				PdfStamper stamper = new PdfStamper(reader, out);
				AcroFields form1 = stamper.getAcroFields();
				Map map = form1.getFields();
				if (map != null) {
					Iterator iter = map.keySet().iterator();
					while (iter.hasNext()) {
						String key = (String) iter.next();
						// Each PDF field name is matched to a template field, and the value is
						// looked up under the field alias with '.' replaced by '_'. For example,
						// "t.Name" is looked up as "t_Name". Fields without a template field or
						// value are left blank.
						TemplateField field = template.getFieldByName(key, true);
						if (field == null) {
							continue;
						}
						FieldDataTypeValue value = (FieldDataTypeValue) result.get(field.getFieldAlias().replace('.', '_'));
						if (value != null) {
							form1.setFieldProperty(key, "textfont", font, null);
							form1.setField(key, (String) field.getFieldValueByString(value));
						}
					}
				}
				// Flattening turns the filled fields into static page content.
				stamper.setFormFlattening(true);
				stamper.close();
				out.flush();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			request.setAttribute("message", ex.getMessage());
			request.getRequestDispatcher("message.jsp").forward(request, response);
			return;
		} finally {
			ConnectionManager.close(conn);
		}
	}

	/**
	 * Returns the code items matching "id" and/or "code" as "Code,ItemName" lines separated by
	 * "\r\n". With neither parameter it returns "". A non-numeric id makes parseInt throw, which
	 * is caught, so the result is "".
	 */
	public static String getCommonCode(HttpServletRequest request) {
		StringBuffer sb = new StringBuffer();
		String id = request.getParameter("id");
		String code = request.getParameter("code");
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement smt = null;
		String sql = "select Code,ItemName from CommonCodeItem_sys";
		if (id == null && code == null) {
			return "";
		}
		if (id != null) {
			sql += " where id=?";
		}
		if (code != null) {
			// The second condition uses "and" only when a where clause already exists. For
			// example, id=3 with code "A" gives "... where id=? and Code=?".
			sql += ((sql.indexOf(" where ") != -1 ? " and " : " where ")
					+ "Code=?");
		}
		try {
			Tools.checkParameter(request);
			conn = ConnectionManager.getInstance().getConnection();
			smt = conn.prepareStatement(sql);
			int index = 1;
			if (id != null) {
				smt.setInt(index++, Integer.parseInt(id.trim()));
			}
			if (code != null) {
				smt.setString(index++, code);
			}
			rs = smt.executeQuery();
			while (rs.next()) {
				if (sb.length() > 0) {
					sb.append("\r\n");
				}
				sb.append(rs.getString("Code")).append(",").append(
						rs.getString("ItemName"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(smt);
			ConnectionManager.close(conn);
		}
		return sb.toString();
	}

	/**
	 * Copies plain values into the result map for non-database fields (id at or below 0) that have
	 * a control name and a "form." alias, matched without regard to case. For example,
	 * "form.title" with values {title:"x"} stores a char value "x" under "form_title". When an
	 * alias repeats, only its first field is used.
	 */
	public static void getFormValueFromMap(Template template, HashMap result,
			HashMap values) {
		String dataFromName = null;
		TemplateField theField = null;
		Hashtable virtualTable = new Hashtable();
		for (int i = 0; i < template.length(); i++) {
			theField = template.get(i);
			String fieldAlias = theField.getFieldAlias().trim();
			// 防止重复
			if (virtualTable.containsKey(fieldAlias)) {
				continue;
			} else {
				virtualTable.put(fieldAlias, "");
			}
			if (theField.getField_Id() <= 0
					&& !theField.getFormCtrlName().equals("")) {
				// 数据来源必须要有;
				if (fieldAlias.equals("")) {
					continue;
				}
				String bindAlias = fieldAlias.replace('.', '_');
				int pos = fieldAlias.indexOf(".");
				if (pos >= 0) {
					String dataFromType = fieldAlias.substring(0, pos)
							.toLowerCase(); // 数据来源类型
					if (dataFromType.equals("form")) {
						dataFromName = fieldAlias.substring(pos + 1);
						String theValue = (String) values.get(dataFromName);
						if (theValue != null) {
							FieldDataTypeValue fdt = new FieldDataTypeValue();
							fdt.setDataType(I_DbConstant.TYPE_CHAR);
							fdt.setValue(theValue);
							result.put(bindAlias, fdt);
						}
					}
				}
			}
		}
	}

	// 加载非表单字段内容
	public static void getXmlNotFromField(Template template,
			I_ValuesObject request, HashMap result, int editType) {
		TemplateField theField = null;
		HttpSession session1 = null;
		Hashtable virtualTable = new Hashtable();
		int fieldId = -1; // 原始字段ID
		int source = 1; // source == 1 目标字段，source == 0 原字段
		// Mixed templates and add mode read each field's add-side alias and id; otherwise the
		// normal alias and id are used.
		if (template.getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_MIXED || editType == I_TemplateConstant.ACTION_TYPE_ADD) {
			source = 0;
		}
		// The existing session is taken without creating one, so session-sourced fields are
		// skipped for requests that have none.
		if (request.getType() == I_ValuesObject.TYPE_REQUEST) {
			session1 = ((HttpServletRequest) request.getValueObject())
					.getSession(false);
		}
		for (int i = 0; i < template.length(); i++) {
			theField = template.get(i);
			String fieldAlias = null;
			if (source == 0) {
				fieldAlias = theField.getAddFieldAlias().trim();
				fieldId = theField.getAddField_Id();
			} else {
				fieldAlias = theField.getFieldAlias().trim();
				fieldId = theField.getField_Id();
			}
			// 去掉表单字段
			if (fieldId > 0) {
				continue;
			}
			/*
			 * 非表单字段没有控件名称
			 */
			if (theField.getFormCtrlName().equals("")) {
				continue;
			}
			/*
			 * 数据来源必须要有
			 */
			if (fieldAlias.equals("")) {
				continue;
			}
			// The result key always comes from the normal alias, even when the add-side alias was
			// used for the lookup. Code items get "_code" appended, so "t.Dept" becomes
			// "t_Dept_code".
			String bindAlias = theField.getFieldAlias().replace('.', '_');
			if (theField.isCodeItem()) {
				bindAlias = bindAlias + "_code";
			}
			// The first field bound to a key wins. Duplicates are skipped and are logged only in
			// debug mode with the normal alias.
			if (virtualTable.containsKey(bindAlias)) {
				if (Configuration.getInstance().isDebug()) {
					if (source == 1) {
						System.out.println("Log:模板[ID:" + template.getTemp_Id()
								+ "]多个字段重复绑定" + bindAlias.replace('_', '.')
								+ ",可能会导致数据错误");
					}
				}
				continue;
			} else {
				virtualTable.put(bindAlias, "");
			}
			int pos = fieldAlias.indexOf(".");
			if (pos >= 0) {
				String dataFromType = fieldAlias.substring(0, pos)
						.toLowerCase(); // 数据来源类型
				if (dataFromType.equals("form")) {
					String theValue = StringTools.getFormValue(request,
							fieldAlias, theField.geDataFormat()); // 表单值
					// Values containing '<' or '>' are converted to HTML text before storing, so
					// markup is not injected into the rendered page.
					if (theValue != null
							&& (theValue.indexOf("<") != -1
									|| theValue.indexOf(">") != -1)) {
						theValue = StringTools.toHtmlString(theValue);
					}
					if (theValue != null) {
						FieldDataTypeValue fdt = new FieldDataTypeValue();
						// A positive float precision marks the value as a float, so it is
						// formatted as a number instead of text.
						if (theField.getFolatPrecision() > 0) {
							fdt.setDataType(I_DbConstant.TYPE_FLOAT);
						} else {
							fdt.setDataType(I_DbConstant.TYPE_CHAR);
						}
						fdt.setValue(theValue);
						result.put(bindAlias, fdt);
					}
				} else if (dataFromType.equals("session")) {
					if (session1 == null) {
						continue;
					}
					String theValue = null; // 表单值
					Operator user = (Operator) session1
							.getAttribute("user_Info");
					if (user != null) {
						theValue = StringTools.getSessionValue(
								(HttpServletRequest) request.getValueObject(),
								fieldAlias);
						if (theValue != null) {
							FieldDataTypeValue fdt = new FieldDataTypeValue();
							fdt.setDataType(I_DbConstant.TYPE_CHAR);
							fdt.setValue(theValue);
							result.put(bindAlias, fdt);
						}
					}
				}
			}
		}
	}

	/**
	 * Checks a value "v" against the unique-field rule of field "fid" in template "tid". The rule
	 * is read over the template configuration's connection, and the data is queried over the
	 * template's own dbconfig connection when one is set. Errors are returned as message text.
	 */
	public String isUniqueRecord(HttpServletRequest request) {
		String tId = request.getParameter("tid");
		String fId = request.getParameter("fid");
		String value = request.getParameter("v");
		int tempId = Integer.parseInt(tId);
		int fieldId = Integer.parseInt(fId);
		Connection conn = null;
		Connection conn1 = null;
		boolean isCreateNewConn = false;
		try {
			Tools.checkParameter(request);
			if (tempConfig != null) {
				conn = ConnectionManager.getInstance().getConnection(tempConfig);
			} else {
				conn = ConnectionManager.getInstance().getConnection();
			}
			TemplateManager tm = TemplateManager.getInstance();
			tm.setConnection(conn);
			UniqueFieldBean bean = tm.getUniqueFieldBean(tempId, fieldId);
			if (bean == null) {
				return "字段信息定义错误";
			}
			Template template = getTemplate(Integer.parseInt(tId));
			if (template.getVariable("dbconfig") != null) {
				conn1 = getConnection(template);
				isCreateNewConn = true;
			} else {
				conn1 = conn;
			}
			UserDataManager udm = UserDataManager.getInsByTemplate(template);
			udm.setConnection(conn1);
			return udm.returnUniqueRecord(bean, value.trim());
		} catch (Exception ex) {
			ex.printStackTrace();
			return ex.getMessage();
		} finally {
			ConnectionManager.close(conn);
			if (isCreateNewConn) {
				ConnectionManager.close(conn1);
			}
		}
	}

	private Object getD1() {
		return "测试的中文";
	}

	private Object getD2() {
		return (new byte[] { 48, 49, 50, 51, 52 });
	}

	/**
	 * Byte arrays are printed through print(Object) and strings through println, so only the
	 * string entries end with a line break.
	 */
	public void testOutput(JspWriter t) throws Exception {
		Object[] value = new Object[2];
		value[0] = this.getD1();
		value[1] = this.getD2();
		for (int i = 0; i < value.length; i++) {
			if (value[i] instanceof byte[]) {
				t.print(value[i]);
			} else if (value[i] instanceof String) {
				t.println(value[i]);
			}
		}
	}

	/**
	 * Exports a template as a PDF. The page is rendered to HTML, its head is rebuilt keeping only
	 * the first style block, the result is tidied to XHTML and laid out by the xhtmlrenderer
	 * library. Validation failures and errors forward to message.jsp. The connection is closed as
	 * soon as rendering finishes, before the PDF is built.
	 */
	public void createPdfByTemplate(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Connection conn = null;
		Template template = getTemplate(request);
		int stateCode = validTemplate(request, template);
		String msg = null;
		try {
			Tools.checkParameter(request);
			if (stateCode == 0) {
				if (template == null) {
					msg = ErrorMessage[1];
				} else if (template.isEmptyContent()) {
					msg = ErrorMessage[4];
				} else if (template.getVersion() < 3) {
					msg = "不支持的输出格式，重新编译当前模板";
				}
				if (template.getAccessMethod() != I_TemplateConstant.TEMPLATE_TYPE_VIEW) {
					msg = "当前模板内容输出只能是显示模板";
				}
				if (template.getVersion() < 3) {
					msg = "不支持的输出格式，重新编译当前模板";
				}
				if (msg != null) {
					stateCode = -1;
				}
			} else {
				msg = getErrorMessage(stateCode);
			}
			if (stateCode != 0) {
				request.setAttribute("message", msg);
				request.getRequestDispatcher("message.jsp").forward(request,
						response);
				return;
			}
			OutputParser parser = new OutputParser(template, I_TemplateConstant.ACTION_TYPE_UPDATE);
			StringWriter writer = new StringWriter();
			String queryString = request.getParameter("querystring");
			if (queryString != null && !queryString.trim().equals("")) {
				parser.setQueryString(queryString);
			}
			try {
				conn = getConnection(template);
				parser.setConnection(conn);
				// The request carries SHOW_PDF=1 during init and rendering, so template code can
				// tell that this render is for PDF.
				request.setAttribute("SHOW_PDF", "1");
				parser.init(request.getSession().getServletContext(), request,
						null, 0);
				parser.showHTML(writer, contnetEncoding, null);
			} catch (Exception ex) {
				throw ex;
			} finally {
				closeConnection(conn);
			}
			String html = writer.toString();
			String html1 = html.toLowerCase();
			// Searches use a lower-cased copy so that tag case does not matter, while substrings
			// are cut from the original. Without "<body", nothing is written and only a log line
			// is printed.
			int pos1 = html1.indexOf("<body");
			int pos2 = html1.indexOf("<style");
			int pos3 = html1.indexOf("</style");
			if (pos1 == -1) {
				System.out.println("PDF导出，模板[ID"+template.getTemp_Id()+"]缺少<body>");
				return;
			}
			// Only the first style block is kept, and only when it starts after index 0. For
			// example, "<head><style>p{}</style></head><body>x" gives m = "<style>p{}</style>".
			String m = pos2>0 && pos3>0?"<style"+ html.substring(pos2+6,pos3) + "</style>":"";
			html = "<html><head></head>"+ html.substring(pos1);
            // The tidied output is cut again at "<body", and a fresh head with a default font and
            // the kept style is put in front of it.
            String xhtml = net.sylaria.util.Tools.doTidy(html);
            xhtml ="<html><head><style>body{font-family:'SimSun';font-size:11px}</style>"+ m + "</head>" + xhtml.substring(xhtml.indexOf("<body"));
            // The XHTML parser rejects the named HTML entity &nbsp;, so it is replaced with its
            // numeric form.
            xhtml = xhtml.replaceAll("&nbsp;", "&#160;");
            response.setContentType("application/pdf");
            response.addHeader("Content-Disposition", "attachment; filename=\"" + StringTools.u2a(template.getTemplateName()) +".pdf\"");
			ServletOutputStream out = response.getOutputStream();
            ITextRenderer renderer = new ITextRenderer();
            renderer.setDocumentFromString(xhtml);
            ITextFontResolver fontResolver = renderer.getFontResolver();
            String pdfFonts = template.getVariable("pdfFonts");
            // Without a "pdfFonts" template variable, a fixed default font file path is used.
            if(pdfFonts==null){ 
            	pdfFonts = "C:/Windows/Fonts/SIMSUN.TTC";
            }
            // Identity-H encoding embeds glyphs by Unicode, which the CJK text needs.
            fontResolver.addFont(pdfFonts, "Identity-H", false);
            renderer.layout();
            // The base URL of scheme, host, port (omitted for 80) and context path lets relative
            // image and stylesheet links in the page resolve.
            String urlPrefix = request.getScheme()+"://"+request.getServerName()
+(request.getServerPort()==80?"":":"+request.getServerPort())+request.getContextPath(); 
            renderer.getSharedContext().setBaseURL(urlPrefix);
            renderer.layout();
            renderer.createPDF(out);
            out.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			request.setAttribute("message", ex.getMessage());
			request.getRequestDispatcher("message.jsp").forward(request,
					response);
			return;
		} finally {
			ConnectionManager.close(conn);
		}
	}
}
