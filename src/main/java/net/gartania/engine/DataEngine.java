/*
 * Serves template-driven form submission, list queries and row deletion for servlet requests,
 * reporting each outcome in a MessageObject (or as written HTML for component-only posts). Each
 * public entry point follows the same path: parse temp_Id, fetch the Template from ObjectCache,
 * check access with validTemplate, open a connection through getConnection, delegate to a data
 * operator, query object or UserDataManager, and close the connection in a finally block. Engines
 * are cached per template configuration name in MultiObjectCache, while the language row of error
 * messages is fixed once at class load. doPost runs a fixed sequence of steps on one connection:
 * enter action, before-submit action, table operator plus custom components, doAfterCommit,
 * after-submit action, then commit.
 */
package net.gartania.engine;

import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.cache.MultiObjectCache;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.I_Component;
import net.gartania.engine.common.I_DataOperator;
import net.gartania.engine.common.I_EditOperator;
import net.gartania.engine.common.I_Parser;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.I_TemplatePara;
import net.gartania.engine.common.MessageObject;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.common.Tools;
import net.gartania.engine.manager.UserDataManager;
import net.gartania.engine.node.ListFieldExpression;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_CommonConstant;
import net.sylaria.common.I_CustomConstant;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.LanguageInfo;
import net.sylaria.common.Operator;
import net.sylaria.common.PermissionValid;
import net.sylaria.common.RequestObject;
import net.sylaria.common.exception.TemplateMessageException;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * 数据访问引擎，主要功能为完成数据的新增、编辑、更新操作
 */

public class DataEngine {

	/**
	 * Read once at class load; the request-handling methods apply it as the request character
	 * encoding before reading parameters.
	 */
	private static String contentEncoding = Configuration.getInstance()
			.getContentEncoding();

	/**
	 * Built from the same configured encoding, e.g. an encoding of UTF-8 gives "text/html;
	 * charset=UTF-8".
	 */
	private static String PcontentType = "text/html; charset="
			+ Configuration.getInstance().getContentEncoding();

	/**
	 * Returned by the no-argument getInstance; it comes from the private no-argument constructor,
	 * so its tempConfig and dataConfig stay null.
	 */
	private static DataEngine engine = new DataEngine();

	/**
	 * Messages indexed by the state codes validTemplate returns; the static block below fills it.
	 */
	private static String[] ErrorMessage = null;
	private static int messageIndex = 0;

	private DataEngine() {
	}

	public static DataEngine getInstance() {
		return engine;
	}

	/**
	 * Passed to ObjectCache.getInstance by most lookups in this class; both are null for the
	 * shared instance.
	 */
	private String tempConfig = null;
	private String dataConfig = null;

	static {
		// Runs after the static field initializers above, so it overwrites their null and zero
		// defaults; the language index selects one row of LanguageInfo.ErrorMessage.
		messageIndex = LanguageInfo.getIndex();
		ErrorMessage = LanguageInfo.ErrorMessage[messageIndex];
	}

	/**
	 * 构造方法
	 * 
	 * @param tempConfig
	 *            模板配置文件
	 * @param dataConfig
	 *            数据字典配置文件
	 */
	private DataEngine(String tempConfig, String dataConfig) {
		this.tempConfig = tempConfig;
		this.dataConfig = dataConfig;

	}

	/**
	 * 创建DataEngine的实例
	 * 
	 * @param tempConfig
	 *            模板文件的配置文件，此文件指向实际的模板和数据字典的存放目录
	 * @param dataConfig
	 *            数据字典的配置文件，此文件指明数据字典所指向的数据库和数据字典路径
	 * @return
	 */
	public static DataEngine getInstance(String tempConfig, String dataConfig) {
		// A null name falls back to "configuration.xml", which is also the cache key, so a call
		// with null and a call with that name share one engine.
		if (tempConfig == null) {
			tempConfig = "configuration.xml";
		}
		// The cache is keyed by tempConfig alone, so a later call with the same tempConfig and a
		// different dataConfig receives the engine built with the first dataConfig.
		MultiObjectCache mCachce = MultiObjectCache.getInstance();
		DataEngine dEngine = mCachce.getDataEngine(tempConfig);
		if (dEngine == null) {
			// The second lookup inside the lock stops two threads that both missed the first,
			// unlocked read from each creating and storing an engine for the same key.
			synchronized (mCachce) {
				dEngine = mCachce.getDataEngine(tempConfig);
				if (dEngine == null) {
					dEngine = new DataEngine(tempConfig, dataConfig);
					mCachce.putDataEngine(tempConfig, dEngine);
				}
			}
		}
		return dEngine;
	}

	public void refresh()  {
	}

	/**
	 * 获取连接,若提供了dbconfig参数,那么连接指定的数据库,否则从连接池中获取数据库连接
	 * 
	 * @param template
	 * @return
	 * @throws Exception
	 */
	public static Connection getConnection(Template template) throws Exception {
		Connection conn = null;
		String confFile = null;
		// doQueryForComponent passes null, so it always takes the default pool branch below.
		if (template != null) {
			confFile = template.getVariable("dbconfig");
		}
		// A template variable "dbconfig" names a configuration that ConnectionManager connects
		// with; without it the default connection source is used.
		if (confFile != null) {
			conn = ConnectionManager.getInstance().getConnection(confFile);
		} else {
			conn = ConnectionManager.getInstance().getConnection();
		}

		return conn;
	}

	/**
	 * 验证模板定义是否正确，所请求的模板是否存在、操作人员登录信息是否存在，是否有权限访问，必须先登录，才能访问
	 * 
	 * @param request
	 * @param aTemplate
	 * @return
	 */
	public int validTemplate(HttpServletRequest request, Template aTemplate) {
		int stateCode = 0;
		Operator opt = null;
		// Checks run in a fixed order and the first failure decides the result: 1 missing
		// template, 4 empty content, 2 no logged-in operator, 3 role expression rejected; 0 grants
		// access.
		if (aTemplate == null) {
			return 1;
		} else if (aTemplate.isEmptyContent()) {
			return 4;
		}
		// 判断是否需要验证权限，如果需要验证权限，则测试当前是否登录
		if (aTemplate.isNeedLogin()) {
			// The session attribute "user_Info" holds the logged-in Operator.
			opt = (Operator) request.getSession().getAttribute("user_Info");
			if (opt == null) {
				stateCode = 2;
				return stateCode;
			}
		}

		// 判断角色权限表达式是否为空
		if (aTemplate.isAccessByExpression()) {
			// Reuses the operator read by the login check if it ran, so a template guarded by a
			// role expression also requires a login even when isNeedLogin is false.
			if (opt == null) {
				opt = (Operator) request.getSession().getAttribute("user_Info");
			}
			if (opt == null) {
				stateCode = 2;
				return stateCode;
			} else {
				// PermissionValid decides access from the request and the template's role id.
				PermissionValid valid = new PermissionValid(request, null);
				boolean isPass = valid.isValidAccess(aTemplate.getRoleId());
				if (!isPass) {
					return 3;
				}
			}
		}
		return stateCode;
	}

	/**
	 * 根据模板ID获取列表CSS Stylesheet
	 * 
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public String getQueryStylesheet(HttpServletRequest request)
			throws Exception {
		int temp_Id = -1;
		ListObject list = null;

		try {
			// A missing or non-numeric temp_Id yields null, while an id that parses but has no
			// cached list throws below.
			temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
		} catch (Exception ex) {
			return null;
		}

		list = ObjectCache.getInstance().getListObject(temp_Id);
		if (list != null) {
			return list.getStyleSheet();
		} else {
			throw new Exception("该查询列表不存在");
		}
	}

	/**
	 * 获取错误信息
	 * 
	 * @param stateCode
	 * @return
	 */
	public String getErrorMessage(int stateCode) {
		// Codes 0, negative or past the table end give an empty string, e.g. code 2 returns
		// ErrorMessage[2] and code 0 returns "".
		if (stateCode < ErrorMessage.length && stateCode > 0) {
			return ErrorMessage[stateCode];
		} else {
			return "";
		}
	}

	/**
	 * 根据数据字典部分节点，返回XML字符文档
	 * 
	 * @param request
	 * @param conn
	 * @param template
	 * @param para
	 * @param deptCode
	 * @return
	 * @throws Exception
	 */
	public String readUserXMLData(HttpServletRequest request, Connection conn,
			Template template, I_TemplatePara para, String deptCode)
			throws Exception {
		Template aTemplate = template;
		String limitCondition = null;
		// Any nonzero code is returned as a <Deny> element carrying that code's message instead of
		// data.
		int stateCode = validTemplate(request, aTemplate);
		if (stateCode != 0) {
			return "<Deny>" + ErrorMessage[stateCode] + "</Deny>";
		}

		UserDataManager udm = UserDataManager.getInsByTemplate(template);

		try {
			I_ValuesObject values = null;
			values = new RequestObject(request);
			// The extra limit condition is built from the request values; if building it throws,
			// an <Error> element with the exception text is returned.
			limitCondition = Tools.getLimitCondition(template, values, false,
					aTemplate.getTemp_Id());
		} catch (Exception ex) {
			ex.printStackTrace();
			return "<Error>" + ex.getMessage() + "</Error>";
		}

		// The condition is merged into the query string: a blank query string is replaced,
		// otherwise "@@" joins them, e.g. "a=1" and "b=2" become "a=1@@b=2".
		if (limitCondition != null) {
			if (StringTools.isBlankStr(para.getQueryString())) {
				para.setQueryString(limitCondition);
			} else {
				para.setQueryString(para.getQueryString() + "@@"
						+ limitCondition);
			}
		}

		if (Configuration.getInstance().isDebug()
				&& para.getQueryString() != null) {
			System.out.println("Log: queryString is " + para.getQueryString());
		}

		// The caller's connection is handed to the manager before building the XML and is not
		// closed here.
		udm.setConnection(conn);
		return udm.makeXmlResult(deptCode, para);
	}

	/**
	 * 获取当前的模板参数
	 * 
	 * @return
	 */
	private I_TemplatePara _getTemplatePara(Template aTemplate) {
		return Tools.getTemplatePara(aTemplate, true);
	}

	/**
	 * 数据操作处理过程
	 * 
	 * @param application
	 * @param request
	 * @param response
	 * @return
	 */
	public MessageObject doPost(ServletContext application,
			HttpServletRequest request, HttpServletResponse response) {
		// 定义局部变量
		MessageObject mo = new MessageObject();
		// Filled first with the operator for the submitted tables and then with each custom
		// component, and run in that order by the loop further down.
		ArrayList optQueue = new ArrayList();
		Connection conn = null;
		TableObject[] tables = null;
		Vector marks = null;
		ComponentData cd = null;
		CustomMark cm = null;
		// Starts true so autocommit is switched off before any writes; near the end it is
		// recomputed from the connection's actual state.
		boolean isNeedTransaction = true;
		FileUpLoad upload = null;
		int temp_Id = -1;

		// 设置请求的属性
		String contentType = request.getContentType();
		Template aTemplate = null;
		int stateCode = 0;
		int editType = 0;
		I_EditOperator _edit = null;
		I_TemplatePara tempPara = null;
		TemplateContext context = null;

		String alertMessage = null;
		String scriptCode = null;
		String backUrl = null;
		String forwardUrl = null;

		// The limit is in KB, and zero or less turns the size check off, e.g. 500 rejects any body
		// longer than 512000 bytes.
		int ll = Configuration.getInstance().getContentLimitLength();
		try {
			request.setCharacterEncoding(contentEncoding);
			response.setContentType(PcontentType);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// getContentLength returns -1 when the length is unknown, so such requests pass this
		// check.
		if (ll > 0 && request.getContentLength() > ll * 1024) {
			mo.setCode(-1);
			mo
					.setMessage("数据提交失败<br>提交的数据内容超过指定的大小" + (ll) + "KB");
			return mo;
		}

		// ctype 1 is an ordinary form and 2 is multipart; multipart parameters are read through
		// FileUpLoad's wrapped request instead of the raw request.
		int ctype = 1;
		if (contentType != null
				&& contentType.indexOf("multipart/form-data") != -1) {
			ctype = 2;
		}

		// 判断需要不需要上传数据
		if (ctype == 2) {
			try {
				// The same KB limit is given to FileUpLoad as a byte cap; a parse failure returns
				// code -1 with the escaped exception message.
				upload = new FileUpLoad(request, (long) ll * 1024);
				// 获取客户端请求的数据列表
				temp_Id = Integer.parseInt(upload.getRequest().getParameter(
						"temp_Id"), 10);
				editType = Integer.parseInt(upload.getRequest().getParameter(
						"action_Type"), 10);
				alertMessage = upload.getRequest().getParameter("_$alertMessage");
				scriptCode = upload.getRequest().getParameter("scriptCode");
				backUrl = upload.getRequest().getParameter("backUrl");
				forwardUrl = upload.getRequest().getParameter("_$forwardUrl");
			} catch (Exception ex) {
				ex.printStackTrace();
				mo.setCode(-1);
				mo.setMessage(StringTools.toHtmlElementValue(ex.getMessage()));
				return mo;
			}
		} else {
			try {
				// 获取客户端请求的数据列表
				temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
				editType = Integer.parseInt(request.getParameter("action_Type"), 10);
				alertMessage = request.getParameter("_$alertMessage");
				scriptCode = request.getParameter("scriptCode");
				backUrl = request.getParameter("backUrl");
				forwardUrl = request.getParameter("_$forwardUrl");
			} catch (Exception e) {
				mo.setCode(-1);
				mo.setMessage("模板ID错误！");
				return mo;
			}
		}

		// 获取配置的Template
		aTemplate = ObjectCache.getInstance(tempConfig, dataConfig)
				.getTemplate(new Integer(temp_Id));

		// 根据模板参数验证模板是否能被访问
		stateCode = validTemplate(request, aTemplate);
		// Any positive validation code is returned unchanged as the MessageObject code together
		// with its language message.
		if (stateCode > 0) {
			mo.setCode(stateCode);
			mo.setMessage(getErrorMessage(stateCode));
			return mo;
		}

		// 创建模板参数及模板上下文
		tempPara = _getTemplatePara(aTemplate);
		context = new TemplateContext(request, response, application, tempPara);
		context.setFileUpload(upload);
		tempPara.setTemplateContext(context);
		tempPara.setEditType(editType);

		// A template variable "encoding" overrides the request encoding; a failure to set it is
		// ignored.
		String encoding = aTemplate.getVariable("encoding");
		if (encoding != null) {
			try {
				request.setCharacterEncoding(encoding);
			} catch (Exception e) {
			}
		}

		if (upload != null) {
			// The template variable "filesize" is a per-file limit in KB; when it is missing or
			// not an integer no file is checked, e.g. 200 gives f = 204800 and a 300000-byte file
			// is rejected by name.
			String _file = aTemplate.getVariable("filesize");
			if (StringTools.isInteger(_file)) {
				if (upload.fileCount() > 0) {
					int f = Integer.parseInt(_file) * 1024;
					for (int i = 0; i < upload.fileCount(); i++) {
						if (upload.getFiles().getUpFile(i).getBytes().length > f) {
							mo.setCode(-1);
							mo.setMessage("数据提交失败<br>提交的文件["
									+ upload.getFiles().getUpFile(i)
											.getFileName() + "]超过指定的大小"
									+ (f / 1024) + "KB");
							return mo;
						}
					}
				}
			}
		}

		// Action class names are read before the transaction starts; null means the template
		// defines no action of that kind.
		String action1 = aTemplate.getActionClass(I_TemplateAction.ACTION_BEFORE_SUBMIT);
		String action2 = aTemplate.getActionClass(I_TemplateAction.ACTION_AFTER_SUBMIT);
		try {
			// For edit templates every action type other than add is treated as update.
			if (aTemplate.getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_EDIT && editType != I_TemplateConstant.ACTION_TYPE_ADD) {
				editType = I_TemplateConstant.ACTION_TYPE_UPDATE;
			}

			conn = getConnection(aTemplate);
			// 控制数据库是否在事务中执行
			if (isNeedTransaction && conn.getAutoCommit()) {
				conn.setAutoCommit(false);
			}

			// The first request after a template is loaded runs reInitTemplate, which initialises
			// the parser and clears the flag so later requests skip it.
			if (aTemplate.isNewLoaded()) {
				reInitTemplate(conn, application, request, response, aTemplate,
						editType);
			}

			marks = aTemplate.getCustomMark(editType);
			if (context != null) {
				context.setConn(conn);
				context.setTemplate(aTemplate);
			}

			// The enter action is created by reflection on each request; FAILURE with a message
			// aborts through the catch block below, while FAILURE without a message lets
			// processing continue.
			if (aTemplate.getEnterAction() != null) {
				I_TemplateAction enterAction = (I_TemplateAction) Class
						.forName(aTemplate.getEnterAction()).newInstance();
				int state = enterAction.execute(context);
				if (state == I_TemplateAction.FAILURE && enterAction.getErrorMessage() != null) {
					throw new Exception(enterAction.getErrorMessage());
				}
			}

			// 获取模板所定义的数据表
			ObjectCache cache = ObjectCache
					.getInstance(tempConfig, dataConfig);

			// Only tables of the submit type for this temp_Id are returned; null means the
			// template submits no tables.
			tables = cache.getTableObject(temp_Id, I_TemplateConstant.TABLE_OBJECT_TYPE_SUBMIT);
			if (tables != null) {

				// 如果在前端事件中如果定义了不需要进行数据验证的表达式，
				// 则转化标志属性，不进行数据验证
				if (context != null
						&& "true".equals(context
								.get("__NOT_VALID_TEMP_SAVE__"))) {
					for (int i = 0; i < tables.length; i++) {
						tables[i].setNotValid(true);
					}
				}

				// The operator class follows the template's access method, and the same object is
				// kept as _edit so that doAfterCommit can be called after all queued work.
				I_DataOperator dataOpt = getDataOperator(aTemplate, tables,
						upload);
				_edit = (I_EditOperator) dataOpt;
				((I_EditOperator) dataOpt).init(application, request, response);
				dataOpt.setConnection(conn);
				if (tables.length > 1) {
					isNeedTransaction = true;
				}
				optQueue.add(dataOpt);
			} else {
				// Having no tables is only allowed when custom marks exist for this edit type;
				// otherwise the code is set before throwing, so the catch block keeps this
				// message.
				if (!aTemplate.isHaveCustomMark(editType)) {
					mo.setCode(-1);
					mo.setMessage(LanguageInfo.DATA_ENGINE[messageIndex][0]);
					throw new TemplateMessageException(
							LanguageInfo.DATA_ENGINE[messageIndex][0]);
				}
			}

			if (context != null) {
				context.setTables(tables);
			}

			if (isNeedTransaction && conn.getAutoCommit()) {
				conn.setAutoCommit(false);
			}

			// FAILURE returns code -1 with the action's escaped message, while END returns the
			// index 2 message without running operators or components.
			if (action1 != null) {
				int _state = 0;
				I_TemplateAction beforeAction = Tools.getTemplateAction(
						request, action1, I_TemplateAction.ACTION_BEFORE_SUBMIT);
				if ((_state = beforeAction.execute(context)) == I_TemplateAction.FAILURE) {
					mo.setCode(-1);
					mo.setMessage(LanguageInfo.DATA_ENGINE[messageIndex][1]
							+ (beforeAction.getErrorMessage() != null ? "<br>"
									+ StringTools.toHtmlElementValue(beforeAction
											.getErrorMessage()) : ""));
					return mo;
				}
				if (_state == I_TemplateAction.END) {
					mo.setMessage(LanguageInfo.DATA_ENGINE[messageIndex][2]
							+ (beforeAction.getErrorMessage() != null ? "<br>"
									+ StringTools.toHtmlElementValue(beforeAction
											.getErrorMessage()) : ""));
					return mo;
				}
			}

			// ---------可定制操作-----------------------------------
			if (marks != null) {
				for (int i = 0; i < marks.size(); i++) {
					cm = (CustomMark) marks.get(i);
					if (cm != null && cm.getType() == I_CustomConstant.CUSTOM_TYPE_COMPONENT) {
						cd = aTemplate.getComponent(cm.getName());
						if (cd != null) {
							I_Component curComponent = null;
							if (cd.getClassName() != null) {
								curComponent = (I_Component) Class.forName(
										cd.getClassName().trim()).newInstance();
								curComponent.setTemplatePara(tempPara, tables);

								if (upload != null) {
									curComponent.setFileUpload(upload);
								}
								curComponent.setName(cm.getName());
								curComponent.setCnName(cd.getName());
								curComponent.setConnection(conn);

								// The flag passed with the attributes is the inverse of the debug
								// setting.
								if (cd.getAttr() != null) {
									curComponent.setAttribute(cd.getAttr(),
											!Configuration.getInstance()
													.isDebug());
								}
								optQueue.add(curComponent);
							}
						}
					}
				}
			}
			// 进行数据处理操作的业务，默认情况下只有一个处理过程
			for (int i = 0; i < optQueue.size(); i++) {
				((I_DataOperator) optQueue.get(i)).doPost(application, request,
						response);
			}

			// This runs after every queued operator has posted but before the commit further down,
			// so the transaction is still open at this point.
			if (_edit != null) {
				_edit.doAfterCommit();
			}

			// FAILURE rolls back and returns code -1; END commits at once, restores autocommit and
			// returns; any other state falls through to the normal commit.
			if (action2 != null) {
				int _state = 0;
				I_TemplateAction afterAction = Tools.getTemplateAction(request,
						action2, I_TemplateAction.ACTION_AFTER_SUBMIT);
				if ((_state = afterAction.execute(context)) == I_TemplateAction.FAILURE) {
					ConnectionManager.rollback(conn);
					mo.setCode(-1);
					mo.setMessage(LanguageInfo.DATA_ENGINE[messageIndex][1]
							+ (afterAction.getErrorMessage() != null ? "<br>"
									+ StringTools.toHtmlElementValue(afterAction
											.getErrorMessage()) : ""));
					return mo;
				}
				if (_state == I_TemplateAction.END) {
					if (!conn.getAutoCommit()) {
						conn.commit();
						conn.setAutoCommit(true);
					}
					mo.setMessage(LanguageInfo.DATA_ENGINE[messageIndex][2]
							+ (afterAction.getErrorMessage() != null ? "<br>"
									+ StringTools.toHtmlElementValue(afterAction
											.getErrorMessage()) : ""));
					return mo;
				}
			}
			// The commit only happens while autocommit is still off, and autocommit is restored
			// before the connection is returned in finally.
			isNeedTransaction = !conn.getAutoCommit();
			if (isNeedTransaction) {
				conn.commit();
				conn.setAutoCommit(true);
			}
			mo.setMessage(LanguageInfo.DATA_ENGINE[messageIndex][2]);
		} catch (Exception ex) {
			// TemplateMessageException carries a configured message and is not printed; the
			// rollback only happens when the recompute above has not already cleared the flag.
			if (!(ex instanceof TemplateMessageException)) {
				ex.printStackTrace();
			}
			if (isNeedTransaction) {
				ConnectionManager.rollback(conn);
			}
			// A code set earlier, such as the missing-tables case, keeps its own message;
			// otherwise a generic failure text and the escaped exception message are used.
			if (mo.getCode() == 0) {
				mo.setCode(-1);
				mo
						.setMessage(LanguageInfo.DATA_ENGINE[messageIndex][1]
								+ "<br>"
								+ StringTools.toHtmlElementValue(ex
										.getMessage()));
			}
		} finally {
			// Runs on every return inside the try block too, including the END and FAILURE returns
			// of both actions.
			ConnectionManager.close(conn);
		}

		// On success a forward URL takes priority, and the message and script attributes are set
		// only when there is no forward URL; back_url is set whenever this point is reached.
		if (mo.getCode() != -1) {
			if (forwardUrl != null) {
				request.setAttribute("forward_url", forwardUrl);
			}
			else {
				if (alertMessage != null) {
					request.setAttribute("message", alertMessage);
				}
				if (scriptCode != null && !scriptCode.trim().equals("")) {
					request.setAttribute("javascript", scriptCode);
				}
				
			}
		}

		if (backUrl != null){
			request.setAttribute("back_url", backUrl);
		}

		return mo;
	}

	/**
	 * 查询模板所定义的列表及表单，底层采用 Servlet方式处理 返回的结果采用MessageObject对象封装
	 * 
	 * @param request
	 *            客户端的请求
	 * @return MessageObject 处理结果
	 */
	public MessageObject doQuery(ServletContext application,
			HttpServletRequest request, HttpServletResponse response) {
		try {
			request.setCharacterEncoding(contentEncoding);
			response.setContentType(PcontentType);
		} catch (Exception e) {
		}

		MessageObject mo = new MessageObject();
		Connection conn = null;
		QueryDataObject qdo = null;
		// The "query_type" request attribute selects the query mode; null means a normal query.
		Integer intQueryState = (Integer) request.getAttribute("query_type");

		int stateCode;
		int temp_Id = -1;
		Template aTemplate = null;

		try {
			temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
		} catch (Exception e) {
			mo.setCode(-1);
			mo.setMessage("模板ID错误！");
			return mo;
		}

		// 获取配置的Template
		ObjectCache cache = ObjectCache
				.getInstance(tempConfig, dataConfig);
		aTemplate = cache.getTemplate(new Integer(temp_Id));
		stateCode = validTemplate(request, aTemplate);
		if (stateCode > 0) {
			mo.setCode(stateCode);
			mo.setMessage(getErrorMessage(stateCode));
			return mo;
		}

		String action1 = aTemplate.getActionClass(I_TemplateAction.ACTION_BEFORE_SUBMIT);
		String action2 = aTemplate.getActionClass(I_TemplateAction.ACTION_AFTER_SUBMIT);

		TemplateContext context = null;
		// A context is built only when a before or after action exists, and it carries no template
		// parameter.
		if (action1 != null || action2 != null) {
			context = new TemplateContext(request, response, application, null);
		}

		try {
			String encoding = aTemplate.getVariable("encoding");
			// Without a template "encoding" variable the configured encoding is used again.
			if (encoding == null) {
				encoding = contentEncoding;
			}
			request.setCharacterEncoding(encoding);

			conn = getConnection(aTemplate);

			if (context != null) {
				context.setEncoding(encoding);
				context.setConn(conn);
				context.setTemplate(aTemplate);
			}

			qdo = new QueryDataObject(aTemplate, request);
			if (context != null) {
				qdo.tContext = context;
			}

			if (action1 != null) {
				qdo.beforeAction = Tools.getTemplateAction(request, action1, I_TemplateAction.ACTION_BEFORE_SUBMIT);
			}

			if (action2 != null) {
				qdo.afterAction = Tools.getTemplateAction(request, action2, I_TemplateAction.ACTION_AFTER_SUBMIT);
			}

			qdo.setConnection(conn);
			// 判断条件是否为隐藏条件
			if (intQueryState == null) {
				mo = qdo.doQueryByNormal(request);
			} else if (intQueryState.intValue() == I_TemplateConstant.QUERY_STATE_HIDDEN
					|| intQueryState.intValue() == I_TemplateConstant.QUERY_HTML_ISSUE) {
				mo = qdo.doQueryWithHidCondition(request);
			} else if (intQueryState.intValue() == I_TemplateConstant.QUERY_STATE_NOFIELD) {
				mo = qdo.doQueryWithNoField(request);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			mo.setCode(-1);
			mo.setMessage(StringTools.toHtmlElementValue(ex.getMessage()));
			return mo;
		} finally {
			ConnectionManager.close(conn);
		}
		return mo;
	}

	/**
	 * 查询模板所定义的列表，是根据发布时的配置表发布的
	 * 
	 * @param request
	 * @return
	 */
	public MessageObject publishQuery(HttpServletRequest request) {
		MessageObject mo = new MessageObject();
		Connection conn = null;
		PublishDataQuery qdo = null;
		Integer intQueryState = (Integer) request.getAttribute("query_type");

		int stateCode;
		int temp_Id = -1;
		Template aTemplate = null;
		// 获取客户端请求的数据列表
		try {
			temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
		} catch (Exception e) {
			mo.setCode(-1);
			mo.setMessage("模板ID错误！");
			return mo;
		}
		// 获取配置的Template
		ObjectCache cache = ObjectCache
				.getInstance(tempConfig, dataConfig);
		aTemplate = cache.getTemplate(new Integer(temp_Id));
		stateCode = validTemplate(request, aTemplate);
		if (stateCode > 0) {
			mo.setCode(stateCode);
			mo.setMessage(getErrorMessage(stateCode));
			return mo;
		}

		// 采用Servlet方式的Template处理过程
		try {
			// Each query branch replaces mo, so this storage only reaches the caller when
			// query_type matches no branch.
			mo.setStorage(new Object[] { String.valueOf(aTemplate.getTemp_Id()) });
			request.setCharacterEncoding(contentEncoding);
			conn = getConnection(aTemplate);
			// 组装数据库操作模块
			qdo = new PublishDataQuery(aTemplate, request);
			qdo.setConnection(conn);
			// 判断条件是否为隐藏条件
			if (intQueryState == null) {
				mo = qdo.doQueryByNormal(request);
			} else if (intQueryState.intValue() == I_TemplateConstant.QUERY_STATE_HIDDEN
					|| intQueryState.intValue() == I_TemplateConstant.QUERY_HTML_ISSUE) {
				mo = qdo.doQueryWithHidCondition(request);
			} else if (intQueryState.intValue() == I_TemplateConstant.QUERY_STATE_NOFIELD) {
				mo = qdo.doQueryWithNoField(request);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			mo.setCode(-1);
			mo.setMessage(StringTools.toHtmlElementValue(ex.getMessage()));
			return mo;
		} finally {
			ConnectionManager.close(conn);
		}
		return mo;
	}

	/**
	 * 在QueryComponent组件中查询数据
	 * 
	 * @param application
	 *            ServletContext
	 * @param request
	 *            HttpServletRequest
	 * @return MessageObject
	 * @param temp_Id
	 *            int
	 * @param intQueryState
	 *            int
	 */
	public MessageObject doQueryForComponent(ServletContext application,
			HttpServletRequest request, HttpServletResponse response,
			int temp_Id, int intQueryState) {
		MessageObject mo = new MessageObject();
		QueryDataObject qdo = null;

		// 定义局部变量
		Connection conn = null;
		// 设置请求的属性
		try {
			request.setCharacterEncoding(contentEncoding);
		} catch (Exception ex) {
			ex.printStackTrace();
			mo.setCode(-1);
			mo.setMessage(StringTools.toHtmlElementValue(ex.getMessage()));
		}

		try {

			// The default connection source is always used, and QueryDataObject gets no template
			// or request; temp_Id is given directly to the query methods instead.
			conn = getConnection(null);
			qdo = new QueryDataObject(null, null);
			qdo.setConnection(conn);

			// 判断条件是否为隐藏条件
			if (intQueryState == I_TemplateConstant.QUERY_STATE_HIDDEN) {
				mo = qdo.doQueryWithHidCondition(request, temp_Id);
			} else if (intQueryState == I_TemplateConstant.QUERY_STATE_NOFIELD) {
				mo = qdo.doQueryWithNoField(request, temp_Id);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			mo.setCode(-1);
			mo.setMessage(StringTools.toHtmlElementValue(ex.getMessage()));
			return mo;
		} finally {
			ConnectionManager.close(conn);
		}
		return mo;
	}

	/**
	 * 根据模板模式，获取操作对象
	 * 
	 * @param theTemplate
	 * @param tables
	 * @param file
	 * @return
	 */
	private static I_DataOperator getDataOperator(Template theTemplate,
			TableObject[] tables, FileUpLoad file) {
		I_DataOperator dataOpt = null;
		// 如果是编辑操作
		if (theTemplate.getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_EDIT) {
			NormalEditDataObject dataOpt1 = new NormalEditDataObject(tables,
					theTemplate);
			dataOpt1.setUploadObject(file);
			dataOpt = dataOpt1;
		} else if (theTemplate.getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_MIXED) {
			MixedEditDataObject dataOpt1 = new MixedEditDataObject(tables,
					theTemplate);
			dataOpt1.setUploadObject(file);
			dataOpt = dataOpt1;
		}
		return dataOpt;
	}

	/**
	 * 针对定制组件，定义了不与表，关联的数据操作逻辑
	 * 
	 * @param application
	 *            ServletContext
	 * @param request
	 *            HttpServletRequest
	 * @param response
	 *            HttpServletResponse
	 */
	public void doPostWithNoField(ServletContext application,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Template aTemplate = null;
		Connection conn = null;
		CustomMark cm = null;
		Vector marks = null;
		ComponentData cd = null;

		// Every outcome of this method is written to the response as a short HTML string instead
		// of being returned.
		PrintWriter out = response.getWriter();

		// 获取配置的Template
		ObjectCache cache = ObjectCache.getInstance(tempConfig,
				dataConfig);
		// A missing temp_Id makes the Integer constructor throw NumberFormatException, which
		// propagates to the caller.
		aTemplate = cache.getTemplate(new Integer(request
				.getParameter("temp_Id")));
		if (aTemplate == null) {
			out.println("<html>模板已经不存在</html>");
			return;
		}
		int stateCode = validTemplate(request, aTemplate);
		if (stateCode > 0) {
			out.println("<html>" + getErrorMessage(stateCode) + "</html>");
			return;
		}

		// Reinitialisation runs with no connection and always uses the add action type.
		if (aTemplate.isNewLoaded()) {
			reInitTemplate(null, application, request, response, aTemplate, I_TemplateConstant.ACTION_TYPE_ADD);
		}

		// 根据数据模板的配置，对每个定制组件发送相应的请求
		marks = aTemplate.getCustomMark(I_TemplateConstant.ACTION_TYPE_ADD);
		try {

			if (marks != null) {
				for (int i = 0; i < marks.size(); i++) {
					cm = (CustomMark) marks.get(i);
					if (cm != null && cm.getType() == I_CustomConstant.CUSTOM_TYPE_COMPONENT) {
						I_Component currComponent = null;
						cd = aTemplate.getComponent(cm.getName());
						if (cd != null) {
							if (cd.getClassName() != null) {
								currComponent = (I_Component) Class.forName(
										cd.getClassName().trim()).newInstance();
								currComponent.setTemplatePara(_getTemplatePara(aTemplate), null);
								currComponent.setName(cm.getName());
								currComponent.setCnName(cd.getName());
								// The connection is opened lazily for the first component and
								// shared by all later ones.
								if (conn == null) {
									conn = getConnection(aTemplate);
								}
								currComponent.setConnection(conn);
								if (cd.getAttr() != null) {
									currComponent.setAttribute(
											cd.getAttr(), !Configuration.getInstance()
													.isDebug());
								}
								// Each component posts immediately with no transaction control
								// here; an exception stops the remaining components and writes the
								// failure page.
								currComponent.doPost(application, request,
										response);
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			out.println("<html>操作失败</html>");
			return;
		} finally {
			ConnectionManager.close(conn);
		}
	}

	/**
	 * 根据模板信息，重新定义
	 * 
	 * @param conn
	 * @param application
	 * @param request
	 * @param response
	 * @param theTemplate
	 * @param editType
	 * @throws Exception
	 */
	private void reInitTemplate(Connection conn, ServletContext application,
			HttpServletRequest request, HttpServletResponse response,
			Template theTemplate, int editType) throws Exception {

		// Repeated calls return at once once the flag has been cleared.
		if (!theTemplate.isNewLoaded()) {
			return;
		} else {
			I_Parser parser = TemplateEngine.getParser(theTemplate, editType);
			parser.setConnection(conn);

			// Parser init runs for non-query templates and for query templates in the normal query
			// state; the flag is cleared in every case, e.g. a hidden-state query template is
			// marked loaded without init.
			if (theTemplate.getAccessMethod() != I_TemplateConstant.TEMPLATE_TYPE_QUERY) {
				parser.init(application, request, response, 1);
			} else if (theTemplate.getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_QUERY
					&& theTemplate.getQueryState() == I_TemplateConstant.QUERY_STATE_NORMAL) {
				parser.init(application, request, response, 1);
			}
			theTemplate.setNewLoaded(false);
		}
	}

	public Template getTemplate(int temp_Id) {
		// Uses the default ObjectCache instance, not this engine's configuration names.
		return ObjectCache.getInstance()
				.getTemplate(new Integer(temp_Id));
	}

	public Template getTemplate(HttpServletRequest request) {
		return ObjectCache.getInstance(null, null).getTemplate(
				new Integer(request.getParameter("temp_Id")));
	}

	private static int getIntValueFromRequst(HttpServletRequest request,
			String name) {
		// A missing or non-numeric parameter yields -1, which callers treat as absent.
		int intValue = -1;
		try {
			intValue = Integer.parseInt(request.getParameter(name), 10);
		} catch (Exception e) {
		}
		return intValue;
	}

	private void validListObject(HttpServletRequest request, ListObject cList,
			int fieldIndex, MessageObject mo) {
		// The result is reported only through mo; callers check for code -1 afterwards.
		if (cList == null) {
			mo.setCode(-1);
			mo.setMessage("当前查询列表不存在");
			return;
		}
		// An index of -1, from a missing or non-numeric request value, is reported as a missing
		// list field.
		if (fieldIndex != -1) {
			ListField field = cList.get(fieldIndex);
			if (field != null) {
				// A view-role rule takes precedence, and the link-role rule is only checked when
				// the field has no view-role rule.
				if (field.isViewAccessByRole()) {
					if (!(Tools.isAccessByExpression(field, request, I_CommonConstant.LIST_FIELD_RIGHT_READ, null))) {
						mo.setCode(-1);
						mo.setMessage("当前用户没有字段访问权限");
					}
				} else {
					if (field.isLinkAccessByRole()) {
						if (!(Tools.isAccessByExpression(field, request, I_CommonConstant.LIST_FIELD_RIGHT_LINK,
								null))) {
							mo.setCode(-1);
							mo.setMessage("当前用户没有字段操作权限");
						}
					}
				}
			}

		} else {
			mo.setCode(-1);
			mo.setMessage("列表字段不存在");
		}
	}

	/**
	 * 根据数据标识删除模板中的数据记录
	 * 
	 * @param request
	 * @return
	 */
	public MessageObject deleteDataByJob(HttpServletRequest request) {
		MessageObject mo = new MessageObject();
		int stateCode = 0;
		Connection conn = null;
		Template aTemplate = null;
		String fieldAlias = null;

		// 获取客户端请求的数据列表
		int fieldIndex = getIntValueFromRequst(request, "fieldAlias");
		String ids = request.getParameter("ids");

		// 从模板配置文件中取出当前需要被操作的模板定义
		ObjectCache cache = ObjectCache
				.getInstance(tempConfig, dataConfig);
		ListObject aList = null;
		int temp_Id = -1;
		// 获取客户端请求的数据列表
		try {
			temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
		} catch (Exception e) {
			mo.setCode(-1);
			mo.setMessage("模板ID错误！");
			return mo;
		}
		aTemplate = cache.getTemplate(new Integer(temp_Id));

		stateCode = validTemplate(request, aTemplate);
		if (stateCode > 0) {
			mo.setCode(stateCode);
			mo.setMessage(getErrorMessage(stateCode));
			return mo;
		}
		aList = cache.getListObject(temp_Id);

		validListObject(request, aList, fieldIndex, mo);
		if (mo.getCode() == -1) {
			return mo;
		}
		fieldAlias = aList.get(fieldIndex).getFieldAlias();
		try {
			conn = getConnection(aTemplate);
			UserDataManager udm = UserDataManager.getInsByTemplate(aTemplate);
			udm.setConnection(conn);
			// A result of -1 from the manager is reported with code 1 and a failure message.
			stateCode = udm.delDataByFieldAlias(fieldAlias, ids);
			if (stateCode == -1) {
				mo.setCode(1);
				mo.setMessage("删除数据失败");
			}
		} catch (Exception ex) {
			mo.setCode(-1);
			mo.setMessage(StringTools.toHtmlElementValue(ex.getMessage()));
			return mo;
		} finally {
			ConnectionManager.close(conn);
		}
		return mo;
	}

	/**
	 * 删除指定查询列表中的一行所代表的信息
	 * 
	 * @param request
	 */
	public MessageObject deleteLineData(HttpServletRequest request) {
		MessageObject mo = new MessageObject();

		// The posting address is checked before any parameter is read.
		if (!Tools.validPostUrl(request)) {
			mo.setCode(-1);
			mo.setMessage("非法地址的数据提交");
			return mo;
		}

		int temp_Id = -1;
		Template aTemplate = null;
		ListObject aList = null;
		int stateCode = -1;
		ListField field = null;
		String[][] values = null;
		// Holds one row's values joined by "@@", in the order of the field's linked list fields.
		String originalValue = request.getParameter("ids");
		boolean isNeedTransaction = false;

		if (StringTools.isBlankStr(originalValue)) {
			mo.setCode(-1);
			mo.setMessage("参数数据传递错误！");
			return mo;
		}

		int fieldIndex = getIntValueFromRequst(request, "fieldAlias");
		int list_Id = getIntValueFromRequst(request, "list_Id");
		// 获取模板ID
		try {
			temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
		} catch (Exception e) {
			mo.setCode(-1);
			mo.setMessage("模板ID错误！");
			return mo;
		}

		ObjectCache cache = ObjectCache
				.getInstance(tempConfig, dataConfig);
		aTemplate = cache.getTemplate(new Integer(temp_Id));

		stateCode = validTemplate(request, aTemplate);
		// Every nonzero validation code is reported as -1 here, with the matching message text.
		if (stateCode != 0) {
			mo.setCode(-1);
			mo.setMessage(ErrorMessage[stateCode]);
			return mo;
		}

		// A list_Id selects a list directly; without one the template's own list is used.
		if (list_Id != -1) {
			aList = cache.getListObject1(list_Id);
		} else {
			aList = cache.getListObject(temp_Id);
		}

		validListObject(request, aList, fieldIndex, mo);
		if (mo.getCode() == -1) {
			return mo;
		}
		field = aList.get(fieldIndex);
		// A field with no linked list fields has no values to delete by, so the request is
		// rejected.
		if (field.length() == 0) {
			mo.setCode(-1);
			mo.setMessage("查询列表[ID:" + aList.getId() + ",引用模板ID："
					+ temp_Id + "]的字段[" + field.getListItemName()
					+ "]未定义链接字段");
			return mo;
		}

		values = storeValues(field, originalValue);

		// 获取对应的表，然后对数据表进行配置
		ArrayList list = field.getUrlOpration();
		TableObject[] tables = new TableObject[list.size()];
		if (list.size() > 0) {
			isNeedTransaction = true;
		}

		ListFieldExpression exps[];
		for (int i = 0; i < list.size(); i++) {
			exps = (ListFieldExpression[]) list.get(i);
			String[] tableName = null;
			String alias = null;
			// A first expression alias of "$" takes the table alias from the field's first linked
			// field and deletes by every linked field sharing that alias.
			if (exps[0].getFieldAlias().equals("$")) {
				// 通过列表字段得到表别名
				alias = field.get(0).getAlias();
			} else {
				alias = exps[0].getAlias();
			}
			// The result holds the database table name first and the business name second.
			tableName = cache.getTableByAlias(alias);
			if (tableName == null) {
				mo.setCode(-1);
				mo.setMessage("删除操作定义错误，表别名[" + alias + "]对应的数据库表不存在");
				return mo;
			}
			tables[i] = TableObject.getInstance();
			tables[i].setAlias(alias);
			// 删除操作
			tables[i].setActionType(I_TemplateConstant.ACTION_TYPE_DELETE);
			tables[i].setTableName(tableName[0]);
			tables[i].setBusinessName(tableName[1]);
			try {
				if (exps[0].getFieldAlias().equals("$")) {
					for (int j = 0; j < field.length(); j++) {
						// 别名相同时，获取对应别名下的所有字段的值
						if (alias.equals(field.get(j).getAlias())) {
							TableField tField = new TableField();
							tField.setIsSystemField(1);
							tField.setFieldName(field.get(j).getFieldName());
							tField.setFieldType(field.get(j).getFieldType());
							tField.setCnFieldName("字段_"
									+ field.get(j).getFieldName());
							tField
									.setFieldValue(getValue(field.get(j)
											.getFieldAlias(), values));
							tables[i].addSysField(tField);
							tables[i].add2(tField);
						}
					}
				} else {
					for (int j = 0; j < exps.length; j++) {
						TableField tField = new TableField();
						int fieldType = -1;
						tField.setIsSystemField(1);
						tField.setFieldName(exps[j].getFieldName());
						// Right-hand type 0 gives a char field and 2 an int field, while 1 looks
						// the type up in the list field; any other type leaves -1 and is rejected.
						if (exps[j].getRightExpType() != 1) {
							if (exps[j].getRightExpType() == 0) {
								fieldType = I_DbConstant.TYPE_CHAR;
							} else if (exps[j].getRightExpType() == 2) {
								fieldType = I_DbConstant.TYPE_INT;
							}
						} else {
							// 右侧为列表字段时，从列表中获取字段类型
							fieldType = getFieldTypeFromListField(exps[j],
									field);
						}
						if (fieldType == -1) {
							mo.setCode(-1);
							mo.setMessage("定制删除[" + exps[j].getFieldAlias()
									+ "]对应的数据类型错误");
							return mo;
						}
						tField.setFieldType(fieldType);

						// getValue resolves list-value references, "$" literals and integers; null
						// aborts the delete.
						String value = getValue(exps[j].getValue(), values);
						if (value == null) {
							mo.setCode(-1);
							mo.setMessage("定制删除["
									+ exps[j].getFieldAlias() + "]获取数据错误");
							return mo;
						}
						tField.setFieldValue(value);

						tField.setCnFieldName("字段_"
								+ exps[j].getFieldName());
						tables[i].addSysField(tField);
						tables[i].add2(tField);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				mo.setCode(-1);
				mo.setMessage(StringTools.toHtmlElementValue(ex.getMessage()));
				return mo;
			}
		}

		Connection _conn = null;
		try {
			_conn = getConnection(aTemplate);

			// Any table to delete starts a transaction, and the before and after actions below
			// also force one.
			if (isNeedTransaction) {
				_conn.setAutoCommit(false);
			}

			TemplateContext context = null;
			String action1 = aTemplate.getActionClass(I_TemplateAction.ACTION_BEFORE_SUBMIT);
			if (action1 != null) {
				if (!isNeedTransaction) {
					isNeedTransaction = true;
					_conn.setAutoCommit(false);
				}

				// One context is built and shared by the before and after actions, with the tables
				// and the delete edit type.
				if (context == null) {
					context = new TemplateContext(request, null, null,
							_getTemplatePara(aTemplate));
					context.setTables(tables);
					context.getTemplatePara().setEditType(I_TemplateConstant.ACTION_TYPE_DELETE);
					context.setConn(_conn);
				}

				I_TemplateAction beforeAction = Tools.getTemplateAction(
						request, action1, I_TemplateAction.ACTION_BEFORE_SUBMIT);
				if (beforeAction.execute(context) == I_TemplateAction.FAILURE) {
					ConnectionManager.rollback(_conn);
					mo.setCode(-1);
					mo.setMessage(LanguageInfo.DATA_ENGINE[messageIndex][1]
							+ "<br>"
							+ StringTools.toHtmlElementValue(beforeAction
									.getErrorMessage()));
					return mo;
				}
			}

			UserDataManager udm = UserDataManager.getInsByTemplate(aTemplate);
			udm.setConnection(_conn);
			// The tables carry the delete action type, so saving them performs the deletes.
			udm.saveUserData(tables, aTemplate, null);

			String action2 = aTemplate.getActionClass(I_TemplateAction.ACTION_AFTER_SUBMIT);
			if (action2 != null) {
				if (!isNeedTransaction) {
					isNeedTransaction = true;
					_conn.setAutoCommit(false);
				}

				if (context == null) {
					context = new TemplateContext(request, null, null,
							_getTemplatePara(aTemplate));
					context.setTables(tables);
					context.getTemplatePara().setEditType(I_TemplateConstant.ACTION_TYPE_DELETE);
					context.setConn(_conn);
				}

				I_TemplateAction afterAction = Tools.getTemplateAction(request,
						action2, I_TemplateAction.ACTION_AFTER_SUBMIT);
				if (afterAction.execute(context) == I_TemplateAction.FAILURE) {
					ConnectionManager.rollback(_conn);
					mo.setCode(-1);
					mo.setMessage(LanguageInfo.DATA_ENGINE[messageIndex][1]
							+ "<br>"
							+ StringTools.toHtmlElementValue(afterAction
									.getErrorMessage()));
					return mo;
				}
			}

			// The commit only runs when a transaction was opened; finally restores autocommit
			// before closing.
			if (isNeedTransaction) {
				_conn.commit();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			if (isNeedTransaction) {
				ConnectionManager.rollback(_conn);
			}
			mo.setCode(-1);
			mo.setMessage(StringTools.toHtmlElementValue(ex.getMessage()));
			return mo;
		} finally {
			if (isNeedTransaction) {
				ConnectionManager.setAutoCommit(_conn, true);
			}
			ConnectionManager.close(_conn);
		}
		return mo;
	}

	/**
	 * 从列表中获取字段的类型，主要用于删除定制的字段类型的获取
	 * 
	 * @param exp
	 * @param field
	 * @return
	 */
	private int getFieldTypeFromListField(ListFieldExpression exp,
			ListField field) {
		// Returns the type of the first linked field whose alias equals the expression's value, or
		// -1 when none matches.
		for (int i = 0; i < field.length(); i++) {
			if (field.get(i).getFieldAlias().equals(exp.getValue())) {
				return field.get(i).getFieldType();
			}
		}

		return -1;
	}

	/**
	 * 主要用删除的关联和常数的取值
	 * 
	 * @param rightExp
	 * @return
	 */
	private String getValue(String rightExp, String[][] _values) {
		String value = null;
		// A value containing "." is looked up in the pairs, e.g. "t.id" with {{"t.id","7"}} gives
		// "7"; "$abc" gives "abc"; "15" gives "15"; anything else is logged and yields null.
		if (rightExp == null) {
			return value;
		} else if (rightExp.indexOf(".") != -1) {
			for (int i = 0; i < _values.length; i++) {
				if (_values[i][0].equals(rightExp)) {
					value = _values[i][1];
					break;
				}
			}
		} else if (rightExp.startsWith("$")) {
			value = rightExp.substring(1);
		} else if (StringTools.isInteger(rightExp)) {
			value = rightExp;
		}
		if (value == null) {
			System.out.println("rightExp:" + rightExp);
		}
		return value;
	}

	private String[][] storeValues(ListField field, String _values) {
		// Pairs the i-th "@@" part with the i-th linked field alias, e.g. "5@@x" with fields a.id
		// and a.name gives {{"a.id","5"},{"a.name","x"}}; rows past the field count stay null.
		String[] values = _values.split("@@");
		String[][] maps = new String[values.length][2];

		for (int i = 0; i < values.length && i < field.length(); i++) {
			maps[i][0] = field.get(i).getFieldAlias();
			// Each occurrence of the text "0x27" in a value is turned back into a single quote.
			maps[i][1] = values[i].replaceAll("0x27","'");
		}
		
		return maps;
	}

	/**
	 * 数据库连接关闭
	 * 
	 * @param conn
	 */

	public static void closeConnection(Connection conn) {
		// Passes the connection to ConnectionManager.close, the same call the request methods use
		// in their finally blocks.
		ConnectionManager.close(conn);
	}
}
