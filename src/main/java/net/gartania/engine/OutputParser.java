/*
 * Renders one template into an HTML page. The constructors build the template's parameter table
 * and decide whether a database connection is needed. init builds the TemplateContext, runs the
 * template's enter action, loads record data and file-field markup, and prepares custom-mark
 * components. showHTML then renders the cached execution node to a stream or writer and runs any
 * after-show action. setConnection, setQueryString and, when there is no request, setParameter
 * must come before init, and init must come before showHTML.
 */
package net.gartania.engine;

import java.io.OutputStream;
import java.io.Writer;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.common.I_Component;
import net.gartania.engine.common.I_OutputStream;
import net.gartania.engine.common.I_Parser;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.I_TemplatePara;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.common.Tools;
import net.gartania.engine.control.action.WorkflowRelateAction;
import net.gartania.engine.manager.UserDataManager;
import net.gartania.engine.node.el.SimpleNode;
import net.sylaria.common.EngineTools;
import net.sylaria.common.I_CustomConstant;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.LanguageInfo;
import net.sylaria.common.MapObject;
import net.sylaria.common.PermissionValid;
import net.sylaria.common.RequestObject;
import net.sylaria.common.exception.TemplateInitException;
import net.sylaria.common.exception.TemplateMessageException;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * 
 * <p>
 * Title: 页面生成的主要模块
 * </p>
 * 
 * <p>
 * Description: 通过该类来把模板表示的页面生成字节流
 * </p>
 */
public class OutputParser implements I_Parser {
	/**
	 * Built from the template in the constructor; the edit type, limit condition, query string and
	 * context are set on it later, and data loading and file-field code read them from it.
	 */
	private I_TemplatePara tempPara = null;

	private Template originalTemplate = null;

	/**
	 * Created in init and holds every value used for rendering: request values, record data,
	 * file-field markup, component output and the ^B, $B and $H entries.
	 */
	private TemplateContext context = null;

	/*
	 * 传递过来的数据库连接，生成的过程中使用的数据库的连接也是这一个
	 */
	private Connection conn = null;

	private javax.servlet.ServletContext application;

	private HttpServletRequest request;

	private HttpServletResponse response;

	/**
	 * Set at the end of init; init returns at once when it is true, so each parser initializes at
	 * most once.
	 */
	private boolean isInit = false;

	/*
	 * 校验代码
	 */
	private StringBuffer validFunctioin = new StringBuffer();

	/*
	 * 其他脚本代码
	 */
	private StringBuffer otherFunctioin = new StringBuffer();

	/*
	 * 增加的文件头部的html标记
	 */
	private StringBuffer addTopHtml = new StringBuffer();

	/*
	 * 增加的文件尾部的html标记
	 */
	private StringBuffer addBottomHtml = new StringBuffer();

	/*
	 * 文件型字段及其状态
	 */
	private String[][] fileFieldValus = null;

	/**
	 * Created lazily in getResult the first time record data or file states are needed, using the
	 * connection held at that moment.
	 */
	private UserDataManager um = null;

	/*
	 * 文件型字段个数
	 */
	private int fieldCount = 0;

	/*
	 * 参数表
	 */
	private HashMap parameter = null;

	/*
	 * 解析前缓存模板执行部分的语法树
	 */
	private SimpleNode executeNode = null;

	/*
	 * 是否需要数据库连接，缺省为不需要
	 */
	private boolean isNeedConn = false;

	/**
	 * Read once per instance at construction; it decides which binary-content page
	 * getShowBinaryContent returns.
	 */
	private boolean isWeblogic = Configuration.getInstance().getWebServer()
			.equalsIgnoreCase("weblogic");

	/**
	 * 构造函数，必须提供用户的界面操作要求的操作类型，根据AbstractTemplate#EDIT_XXXX来提供
	 */
	public OutputParser(Template aTemplate, int editType) {
		originalTemplate = aTemplate;
		tempPara = _getTemplatePara(aTemplate);
		tempPara.setEditType(editType);

		// A retrieval rule or a before-show action both make getResult use the connection;
		// isNeedConnection also adds the template's own view requirement.
		if (!tempPara.getDataRetrRule().equals("")
				|| aTemplate.getActionClass(I_TemplateAction.ACTION_BEFORE_TEMPLATE_SHOW) != null) {
			isNeedConn = true;
		}
	}

	/**
	 * OutputParser为Smartform提供
	 */
	OutputParser(Template aTemplate) {
		// Same setup as the public constructor except that no edit type is stored, so the table
		// keeps the one Tools.getTemplatePara gave it.
		originalTemplate = aTemplate;

		tempPara = _getTemplatePara(aTemplate);

		if (!tempPara.getDataRetrRule().equals("")
				|| aTemplate.getActionClass(I_TemplateAction.ACTION_BEFORE_TEMPLATE_SHOW) != null) {
			isNeedConn = true;
		}
	}

	/**
	 * 获得当前的输入参数表
	 */
	@Override
	public I_TemplatePara getTemplatePara() {
		return tempPara;
	}

	/**
	 * 设置用来取数据的参数表
	 */
	@Override
	public void setParameter(HashMap parameter) {
		this.parameter = parameter;
	}

	/**
	 * 通过当前模板来初始化输入参数表
	 */
	private I_TemplatePara _getTemplatePara(Template aTemplate) {
		return Tools.getTemplatePara(aTemplate, false); // 获得输入参数表
	}

	/**
	 * 初始化模板的输入参数表、上下文环境，调用相关的组件，生成得到为了输出的所有的完整的数据 参数 application
	 * ServletContext
	 * request HttpServletRequest
	 * response HttpServletResponse
	 * method int 初始化的方式 0-调用获取数据的方法 1-不获取数据
	 */
	@Override
	public void init(javax.servlet.ServletContext application,
			javax.servlet.http.HttpServletRequest request,
			javax.servlet.http.HttpServletResponse response, int method)
			throws Exception {

		if (isInit)
			return;

		String limitCondition = null;

		this.application = application;
		this.request = request;
		this.response = response;

		context = new TemplateContext(request, response, application, tempPara);
		context.setTemplate(originalTemplate);

		// The template's own "encoding" variable wins over the configured content encoding;
		// doWithFileField uses the chosen value to URL-encode file query strings.
		String encoding = originalTemplate.getVariable("encoding");// 设置了编码格式
		if (encoding == null) {
			encoding = Configuration.getInstance().getContentEncoding();
		}
		context.setEncoding(encoding);
		tempPara.setTemplateContext(context);

		try {
			I_ValuesObject values = null;
			// Values come from the HTTP request when there is one, otherwise from the map passed
			// to setParameter, so generation without a request needs setParameter first.
			if (request != null) {
				values = new RequestObject(request);
				context.put("request", values);
			} else {
				values = new MapObject(parameter);
				context.put("request", values);
			}

			// 是否需要加入限定条件
			limitCondition = Tools.getLimitCondition(originalTemplate, values,
					false, originalTemplate.getTemp_Id());
		} catch (net.sylaria.common.exception.TemplateMessageException tme) {
			// Message and init exceptions pass through unchanged; any other exception is printed
			// and then rethrown.
			throw tme;
		} catch (net.sylaria.common.exception.TemplateInitException tie) {
			throw tie;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}

		// A null limit condition leaves the table's existing value in place.
		if (limitCondition != null) {
			tempPara.setLimitCondition(limitCondition);
		}

		// 加入额外的Form Element, 目前针对的是查询模板需要把查询模板的入口查询条件加上(只是可见，实际上不可改的)
		// 这样，就和总体架构中的有一个限定条件相匹配了(只是限定条件不是SQL)
		if (originalTemplate.getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_QUERY) {
			context.put("ADDITIONAL_FORM_ELEMENT", getAddFormElement());
		}

		// The connection is copied into the context here, so the enter action and later steps only
		// see it if setConnection ran before init.
		context.setConn(conn);

		I_TemplateAction enterAction = null;
		if (originalTemplate.getEnterAction() != null) {

			// The enter action is created through its no-argument constructor; a FAILURE state
			// stops init only when the action also gives an error message.
			enterAction = (I_TemplateAction) Class.forName(
					originalTemplate.getEnterAction()).newInstance();

			int state = enterAction.execute(context);
			if (state == I_TemplateAction.FAILURE && enterAction.getErrorMessage() != null) {
				throw new Exception(enterAction.getErrorMessage());
			}
		}

		// 获取相应的数据
		if (method == 0) {
			// Method 0 loads data; method 1 skips data loading here and component building in
			// preDoWithComponent.
			getResult();
		}
		
		// Workflow validation runs after getResult, so the record values are already in the
		// context when it runs.
		if (enterAction != null && enterAction instanceof WorkflowRelateAction) {
			((WorkflowRelateAction)enterAction).valid(context);
		}

		// 找到执行流的入口节点
		executeNode = originalTemplate.getExecuteNode(tempPara.getEditType());

		preDoWithComponent(originalTemplate, method);

		// Reached only when every step above finished without throwing.
		isInit = true;
	}

	/**
	 * 为查询条件模板提供的获得额外元素生成的方法
	 */
	private String getAddFormElement() {
		String[] arrTemp = null;
		StringBuffer buf = new StringBuffer();

		if (originalTemplate.getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_QUERY) {
			// The blank check is on the input parameter, but the names written come from the
			// row-right request parameters, one per CRLF-separated line. Each non-empty name
			// becomes a hidden input carrying that request parameter, HTML-escaped. Example:
			// "year" with request year=2020 gives a hidden input named year with value 2020.
			if (!StringTools.isBlankStr(originalTemplate.getInputParameter())) {
				arrTemp = originalTemplate.getRowRightReqParas().split("\r\n");
				for (int i = 0; i < arrTemp.length; i++) {
					if (arrTemp[i] != null && !arrTemp[i].equals("")) {
						buf.append("<input type=\"hidden\" name=\""
								+ arrTemp[i] + "\" id=\"" + arrTemp[i]
								+ "\" value=\""
								+ escapeHtml(StringTools.ifNull(request.getParameter(arrTemp[i])))
								+ "\">");
					}
				}
				return buf.toString();
			} else {
				return "";
			}
		} else {
			return "";
		}
	}

	/**
	 * 对写入HTML属性的值进行转义
	 */
	private String escapeHtml(String value) {
		if (value == null) {
			return "";
		}
		// "&" is replaced first so the entities produced by the later replacements are not escaped
		// again. For example, "a<b" becomes "a&lt;b", not "a&amp;lt;b".
		return value.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	/**
	 * 获取数据并放入上下文
	 */
	private void getResult() throws Exception {
		// 获取数据
		HashMap result = new HashMap();
		// Without a retrieval rule the result starts empty and holds only values gathered from the
		// request or parameter map.
		if (!tempPara.getDataRetrRule().equals("")) {
			if(um == null) {
				um = UserDataManager.getInsByTemplate(originalTemplate);
				um.setConnection(conn);
			}
			result = um.getResult(tempPara);
		}

		// With a request, form values come through TemplateEngine.getXmlNotFromField; otherwise
		// they come from the parameter map; with neither, only retrieved data is used.
		if (request != null) {
			TemplateEngine.getXmlNotFromField(originalTemplate,
					new RequestObject(request), result,
					tempPara.getEditType());
		} else if (parameter != null) {
			TemplateEngine.getFormValueFromMap(originalTemplate, result,
					parameter);
		}

		String actionClass = originalTemplate.getActionClass(I_TemplateAction.ACTION_BEFORE_TEMPLATE_SHOW);
		if (actionClass != null) {
			// 模板显示编辑前处理的Action类中需要放置请求参数表的值
			I_TemplateAction beforeShowAction = Tools.getTemplateAction(
					request, actionClass, I_TemplateAction.ACTION_BEFORE_TEMPLATE_SHOW);

			// The before-show action gets its own context whose map is this result map, so its
			// changes reach the main context in putMap below; a FAILURE aborts with the action's
			// message as a TemplateMessageException.
			TemplateContext _context = new TemplateContext(request, response,
					application, tempPara);
			_context.setConn(conn);
			_context.setTemplate(originalTemplate);
			_context.setContextMap(result);

			if (beforeShowAction.execute(_context) == I_TemplateAction.FAILURE) {
				// 异常退出
				throw new net.sylaria.common.exception.TemplateMessageException(
						beforeShowAction.getErrorMessage());
			}

		}

		// An empty result leaves the context untouched.
		if (result.size() > 0)
			context.putMap(result);

		// calFileCount marks itself done only when a query string exists, so without one it is
		// tried again on each call.
		if (!isCalFileCount) {
			calFileCount();
		}

		// With no query string, a non-empty limit condition still identifies a record, so every
		// file field of the template is counted.
		if (fieldCount == 0 && tempPara.getQueryString().equals("")
				&& !tempPara.getLimitCondition().equals("")) {
			fieldCount = originalTemplate.fileLength();
		}

		// Each row of fileFieldValus pairs a form control name (column 0) with a state string
		// (column 1), which getFileIndex and doWithFileField read.
		if (fieldCount > 0) {
			if(um == null) {
				um = UserDataManager.getInsByTemplate(originalTemplate);
				um.setConnection(conn);
			}
			
			fileFieldValus = um.getBinaryContentState(conn, originalTemplate,
					tempPara);

			// Each counted file field gets a data-type-2 value holding its
			// generated HTML, which may be null.
			for (int i = 0; i < originalTemplate.fileLength(); i++) {
				// Fields are skipped only when calFileCount left some out. Example: three file
				// fields, one of them edit-use, in add mode with a query string, give fieldCount
				// 2, so the edit-use field gets no context value.
				if (fieldCount < originalTemplate.fileLength()
						&& tempPara.getEditType() == I_TemplateConstant.ACTION_TYPE_ADD
						&& originalTemplate.getFileField(i).getUseMethod() == I_TemplateConstant.USE_METHOD_EDIT) {
					continue;
				}
				// Stored under the field's form control name; the value is null when
				// doWithFileField builds no markup.
				String fVariable = originalTemplate.getFileField(i)
						.getFormCtrlName();
				String url = doWithFileField(originalTemplate.getFileField(i),
						tempPara);
				FieldDataTypeValue dtv = new FieldDataTypeValue();
				dtv.setDataType(I_DbConstant.TYPE_CHAR);
				dtv.setValue(url);
				context.put(fVariable, dtv);
			}
		}
	}

	/**
	 * 设置数据库连接
	 */
	@Override
	public void setConnection(Connection conn) {
		// Must be called before init, which copies the connection into the context and into the
		// UserDataManager it creates.
		this.conn = conn;
	}

	/**
	 * 返回是否获取数据库的联结
	 */
	@Override
	public boolean isNeedConnection() {
		return (originalTemplate.isNeedViewConn() || isNeedConn);
	}

	/**
	 * Recounts file fields for the new query string; any counted field requires a connection,
	 * because getResult then reads file states from the database.
	 */
	@Override
	public void setQueryString(String queryString) {
		tempPara.setQueryString(queryString);

		calFileCount();
		if (fieldCount > 0) {
			isNeedConn = true;
		}
	}

	/**
	 * 生成HTML字节流的方法
	 */
	@Override
	public String generateHTML(String contextPath) {
		// Always returns an empty string; page output is written only by the showHTML overloads.
		return "";
	}
	
	
	/**
	 * 显示HTML的方式
	 */
	@Override
	public void showHTML(OutputStream stream, String outPutEncoding,
			String contextPath) throws Exception {

		// The encoding is resolved the same way as in init.
		String encoding = originalTemplate.getVariable("encoding");// 设置了编码格式

		if (encoding == null) {
			encoding = Configuration.getInstance().getContentEncoding();
		}
		
		// executeNode is set by init; without init nothing is rendered, but the after-show action
		// below still runs.
		if (executeNode != null)
			executeNode.render(context, stream, encoding);
		
		// The after-show action shares the main context's map; its return state is not checked, so
		// it cannot stop output that has already been written.
		String actionClass = originalTemplate.getActionClass(I_TemplateAction.ACTION_AFTER_TEMPLATE_SHOW);
		if (actionClass != null) {
			I_TemplateAction afterShowAction = Tools.getTemplateAction(request,
					actionClass, I_TemplateAction.ACTION_AFTER_TEMPLATE_SHOW);

			TemplateContext _context = new TemplateContext(request, response,
					application, tempPara);
			_context.setConn(conn);
			_context.setTemplate(originalTemplate);
			_context.setContextMap(context.getContextMap());

			afterShowAction.execute(_context);
		}
	}
	/**
	 * 以字符方式输出
	 */
	public void showHTML(Writer writer, String outPutEncoding,
			String contextPath) throws Exception {

		// Same steps as the stream overload, but characters are rendered to the writer instead.
		String encoding = originalTemplate.getVariable("encoding");// 设置了编码格式
		
		if (encoding == null) {
			encoding = Configuration.getInstance().getContentEncoding();
		}
		
		if (executeNode != null)
			executeNode.render(context, writer, encoding);
		
		String actionClass = originalTemplate.getActionClass(I_TemplateAction.ACTION_AFTER_TEMPLATE_SHOW);
		if (actionClass != null) {
			I_TemplateAction afterShowAction = Tools.getTemplateAction(request,
					actionClass, I_TemplateAction.ACTION_AFTER_TEMPLATE_SHOW);

			TemplateContext _context = new TemplateContext(request, response,
					application, tempPara);
			_context.setConn(conn);
			_context.setTemplate(originalTemplate);
			_context.setContextMap(context.getContextMap());

			afterShowAction.execute(_context);
		}
	}


	/**
	 * 生成Component
	 */
	private void preDoWithComponent(Template aTemplate, int method)
			throws Exception {
		Vector marks = null;
		ComponentData cd = null;
		CustomMark cm = null;

		// Without custom marks for this edit type, no component runs and none of ^B, $B or $H is
		// put.
		if (!aTemplate.isHaveCustomMark(tempPara.getEditType())) {
			return;
		}
		marks = aTemplate.getCustomMark(tempPara.getEditType());
		// 建立，主要是为了按预渲染和其他的区分开来，不进行下面动作
		if (method == 1) {
			// Returning here also skips putting ^B, $B and $H.
			return;
		}

		if (marks != null) {
			I_Component c = null;
			ArrayList components = new ArrayList();
			// The first pass creates a component for each component-type mark that has
			// ComponentData; marks of other types, marks without data and components without a
			// class name are dropped.
			for (int i = 0; i < marks.size(); i++) {
				cm = (CustomMark) marks.get(i);
				if (cm == null) {
					continue;
				}

				switch (cm.getType()) {
				case I_CustomConstant.CUSTOM_TYPE_COMPONENT:
					cd = aTemplate.getComponent(cm.getName());
					if (cd == null) {
						continue;
					}
					c = initComponent(cd, cm);
					Object[] coms = {c, cd, cm};
					if (c != null)
						components.add(coms);
					continue;
				default:
					break;
				}

			}
			// The second pass renders only components whose HTML element does not begin with '$';
			// the rest are created but put nothing into the context here.
			for (int i = 0; i < components.size(); i++) {
				Object[] oo = (Object[]) components.get(i);
				if (((ComponentData) oo[1]).getHtmlElement().charAt(0) != '$')
					doWithComponent((I_Component) oo[0],
							(ComponentData) oo[1], (CustomMark) oo[2]);
			}

			// Once all components have run, the collected validation snippets are wrapped into one
			// other_Valid() function that returns true if no snippet returned earlier.
			if (validFunctioin.length() > 0) {
				validFunctioin.append("\r\n    return true;\r\n}\r\n");
				validFunctioin.insert(0, "function other_Valid()\r\n{\r\n");
			}
		}

		// ^B and $B hold the components' combined top and tail HTML; $H is one script block with
		// the validation code followed by the other script code.
		if (addTopHtml.length() > 0)
			context.put("^B", addTopHtml.toString());

		if (addBottomHtml.length() > 0)
			context.put("$B", addBottomHtml.toString());

		if (validFunctioin.length() + otherFunctioin.length() > 0)
			context
					.put(
							"$H",

							"\r\n<script language=\"JavaScript\">\r\n<!--\r\n"
									+ validFunctioin.toString()
									+ otherFunctioin.toString()
									+ "\r\n//-->\r\n</script>\r\n");
	}

	/**
	 * 创建组件
	 */
	private I_Component initComponent(ComponentData cd, CustomMark cm)
			throws Exception {
		I_Component currComponent = null;
		// With no class name this returns null, and the caller drops the mark.
		if (cd.getClassName() != null) {
			currComponent = (I_Component) Class.forName(
					cd.getClassName().trim()).newInstance();
			currComponent.setTemplatePara(tempPara, null); // 设置参数表
			currComponent.setName(cm.getName());
			currComponent.setCnName(cd.getName());
			currComponent.setParameterValues(parameter);
			// The component gets the connection only when the parser itself needs one.
			if (isNeedConnection()) {
				currComponent.setConnection(conn);
			}
			if (cd.getAttr() != null) {
				// The second argument is true when debug mode is off.
				currComponent.setAttribute(cd.getAttr(), !Configuration
						.getInstance().isDebug());
			}
		}
		return currComponent;
	}

	/**
	 * 处理Component
	 */
	private void doWithComponent(I_Component currComponent, ComponentData cd,
			CustomMark cm) throws Exception {
		try {
			Object outContent = null;
			// Components implementing I_OutputStream supply a stream object instead of doView's
			// result; either value is stored under the mark's name.
			if (currComponent instanceof I_OutputStream) {
				outContent = ((I_OutputStream) currComponent).getStream(
						application, request, response);
				context.put(cm.getName(), outContent);
			} else {
				outContent = (currComponent.doView(application,
						request, response));
				context.put(cm.getName(), outContent);
			}

			addTopHtml.append(currComponent.getTopHtml());
			addBottomHtml.append(currComponent.getTailHtml());
			// A CRLF separates each component's validation code from the code collected before it.
			if (validFunctioin.length() > 0) {
				validFunctioin.append("\r\n");
			}
			validFunctioin.append(currComponent.getValidScriptCode());
			if (validFunctioin.length() > 0) {
				validFunctioin.append("\r\n");
			}
			otherFunctioin.append(currComponent.getOtherScriptCode());
		} catch (net.sylaria.common.exception.TemplateMessageException msgEx) {
			throw msgEx;
		} catch (Exception exp) {
			int index = LanguageInfo.getIndex();

			String outContent = "<font color=\"red\">"
					+ LanguageInfo.TEMPLATE_ENGINE[index][0] + "[<b>"
					+ cd.getName() + "</b>]" + exp.getMessage()
					+ "</font>";
			context.put(cm.getName(), outContent);
			exp.printStackTrace();
		}
	}

	/**
	 * 判断字符串是否是多表参数
	 */
	private boolean isMultiTablePara(String queryString, String fieldAlias) {
		// True only when every "@@"-separated condition starts with the field's table alias, dot
		// included. Example: alias "a.pic" gives prefix "a."; "a.id=1@@a.ver=2" is true and
		// "a.id=1@@b.id=3" is false. An alias without a dot gives an empty prefix, which every
		// condition matches.
		String[] temp = queryString.split("@@");
		String tabAlias = fieldAlias.substring(0, fieldAlias.indexOf(".") + 1);
		boolean isAllMatch = false;
		if (temp.length > 0) {
			for (int x = 0; x < temp.length; x++) {
				if (temp[x].startsWith(tabAlias)) {
					isAllMatch = true;
				} else {
					isAllMatch = false;
					break;
				}
			}
		}

		return isAllMatch;
	}

	/**
	 * 得到文件状态
	 */
	private String doWithFileField(TemplateField field, I_TemplatePara tempPara)
			throws Exception {
		int index = -1;
		String showBinaryUrl = null;
		String myQueryString = null;

		// 拼装查询条件
		if (StringTools.isBlankStr(tempPara.getQueryString())) {
			myQueryString = tempPara.getLimitCondition();
		} else {
			if (StringTools.isBlankStr(tempPara.getLimitCondition())) {
				myQueryString = tempPara.getQueryString();
			} else {
				myQueryString = tempPara.getQueryString() + "@@"
						+ tempPara.getLimitCondition();
			}
		}

		// Markup is built only for "file" controls that have a state row; in every other case null
		// is returned.
		if (field.getFormCtrlType().equals("file")) {
			if ((index = getFileIndex(field.getFormCtrlName())) != -1) {
				String url = null;
				// A state starting with '$' holds a direct URL after that character; if
				// EngineTools fails to encode it, the stripped URL is used as it is.
				if (fileFieldValus[index][1].startsWith("$")) {
					url = fileFieldValus[index][1].substring(1);
					try {
						//如果是url，也需要进行url encoding
						url = new EngineTools(context).urlEncoding(url);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					// Otherwise the link points at the binary-content page with the field alias
					// and query string. ResourceBuilder rewrites the query first unless every
					// condition already names the field's table.
					if (!isMultiTablePara(myQueryString, field.getFieldAlias()))
						myQueryString = (new ResourceBuilder())
								.getNewQueryString(field, myQueryString);
					url = getShowBinaryContent() + "?fieldalias="
							+ field.getFieldAlias() + "&querystring="
							+ URLEncoder.encode(myQueryString, context.getEnconding());
				}
				//判断用户是否有权限写
				boolean isWritePermit = true;
				// A declared write permission is checked against the PermissionValid held in the
				// context under "per_smartform_permit"; with none declared the field counts as
				// writable.
				if (field.getWritePermission() != null) {
					PermissionValid permit = (PermissionValid) context
							.get("per_smartform_permit");
					isWritePermit = permit.isValidAccess(field
							.getWritePermission());

				}

				// An editable, writable field gets a show link plus a checkbox named
				// <control>_status for deletion; with write permission, use methods other than
				// edit or view produce null.
				if (field.getUseMethod() == I_TemplateConstant.USE_METHOD_EDIT && isWritePermit) {
					showBinaryUrl = "<a target=\"_blank\" href=\"" + url
							+ "\">显示</a>"
							+ "<input type=\"checkbox\" value=\"1\" name=\""
							+ field.getFormCtrlName() + "_status\""
							+ ">删除";
					if (field.getWritePermission() != null) {
						;
					}
				} else if (field.getUseMethod() == I_TemplateConstant.USE_METHOD_VIEW || !isWritePermit) {

					// The state counts as an image when it starts with "image", or when it is a
					// '$' URL that StringTools.isImageFile accepts; anything else gets a download
					// link.
					if (!fileFieldValus[index][1]
							.startsWith("image")
							&& (!fileFieldValus[index][1]
									.startsWith("$") || !StringTools
									.isImageFile(fileFieldValus[index][1]))) {
						// The link text is the text after the first CRLF when that CRLF is past
						// position 0, else the text after the last '/', else a fixed download
						// label.
						int pos = fileFieldValus[index][1]
								.indexOf("\r\n");
						String fileName = null;
						if (pos > 0) {
							fileName = fileFieldValus[index][1]
									.substring(pos + 2);
						} else if ((pos = fileFieldValus[index][1]
								.lastIndexOf("/")) != -1) {
							fileName = fileFieldValus[index][1]
									.substring(pos + 1);
						} else {
							fileName = "文件下载";
						}
						showBinaryUrl = "<a target=\"_blank\" href=\"" + url
								+ "\"" + field.getDisplayStyle() + ">"
								+ fileName + "</a>";
					} else {
						showBinaryUrl = "<img src=\"" + url + "\""
								+ showOriginalImgage((field.getDisplayStyle()))
								+ ">";
					}
				}
			}
		}
		return showBinaryUrl;
	}

	/**
	 * 显示图片原始大小
	 */
	private String showOriginalImgage(String style) {
		// Puts cursor:pointer at the start of an existing style attribute (matched
		// case-insensitively, spaces around '=' allowed) and appends a title and an onclick that
		// opens the image in a new window; a blank style gives "", so plain images get no click
		// handling.
		if (style != null && !style.trim().equals("")) {
			return style.replaceAll("(?i)style(\\s)*=(\\s)*\"",
					"style=\"cursor:pointer;")
					+ " title=\"点击显示原图\" onclick=\"window.open(this.src,'_blank')\"";
		} else {
			return "";
		}
	}

	/**
	 * 
	 * @return 根据服务器的不同获得不同的显示附件URL
	 */
	private String getShowBinaryContent() {
		// Chosen by the web-server setting read when the parser was built.
		if (isWeblogic) {
			return "showbinarycontent.show";
		} else {
			return "showbinarycontent.jsp";
		}
	}

	/**
	 * True once calFileCount has run with a non-empty query string.
	 */
	private boolean isCalFileCount = false;

	/**
	 * 第一次调用时需要给文件赋初值用
	 */
	private void calFileCount() {
		TemplateField field = null;
		int fieldCount = 0;
		// Without a query string it returns and leaves both fieldCount and the done flag
		// unchanged.
		if (tempPara.getQueryString() == null
				|| tempPara.getQueryString().trim().length() == 0) {
			return;
		}
		// Counts file fields but leaves out edit-use fields in add mode, the same rule getResult's
		// loop uses to skip them; the local count hides the field until the assignment below.
		for (int x = 0; x < originalTemplate.fileLength(); x++) {
			field = originalTemplate.getFileField(x);
			// 如果是增加NUll, 那么文件型字段不允许增加
			if (tempPara.getEditType() == I_TemplateConstant.ACTION_TYPE_ADD
					&& field.getUseMethod() == I_TemplateConstant.USE_METHOD_EDIT) {
				continue;
			}
			fieldCount++;
		}
		this.fieldCount = fieldCount;
		isCalFileCount = true;
	}

	/**
	 * 得到文件索引
	 */
	public int getFileIndex(String name) {
		int index = -1;
		// A linear search on column 0 that skips blank names; the first match wins, and -1 means
		// no match or no states loaded.
		if (fileFieldValus == null || fileFieldValus.length <= 0) {
			return index;
		}
		for (int x = 0; x < fileFieldValus.length; x++) {
			if (fileFieldValus[x][0] == null
					|| fileFieldValus[x][0].trim().length() == 0) {
				continue;
			}
			if (fileFieldValus[x][0].equals(name)) {
				index = x;
				break;
			}
		}
		return index;
	}
	@Override
	public int getOutputType(){
	    return OUTPUT_FULL;
	}
}
