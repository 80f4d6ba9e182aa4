/*
 * Renders a published template as HTML by copying its stored bytes to an output stream and filling
 * in custom marks along the way. Set the query string and the connection before init, because init
 * reads the file-field count, passes the connection to components and then parses the template
 * header. Parsing the header yields the HTML start offset and, once per template and edit type,
 * the list of custom marks. It also runs every component and replacement mark ahead of time,
 * storing their output in cmpResult along with the collected top, bottom and script snippets.
 * showHTML later walks the same marks in the same order and writes the stored results between the
 * plain HTML segments.
 */
package net.gartania.engine;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.common.I_Component;
import net.gartania.engine.common.I_OutputStream;
import net.gartania.engine.common.I_Parser;
import net.gartania.engine.common.I_TemplatePara;
import net.gartania.engine.common.Tools;
import net.gartania.engine.control.WorkFlowComponent;
import net.gartania.engine.manager.UserDataManager;
import net.sylaria.common.I_CustomConstant;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * Template文本文件解析器 <br>
 * 解析Template，获得相应类型的内容信息。
 */
public class TemplateParser2 implements I_Parser
{
	/** 正常版查询状态 */
	public static final int QUERY_STATE_NORMAL = 0;
	/** 嵌入式查询状态 */
	public static final int QUERY_STATE_HIDDEN = 1;
	/** 没有字段查询 */
	public static final int QUERY_STATE_NOFIELD = 2;
	
	/** 回车换行对 */
	private static final byte[] CRLF =
	{ 13, 10 };

	/** 模板开始位置 */
	private int startOffset = 0;
	/** 模板内容 */
	private byte[] content = null;
	/** 模板信息 */
	private I_TemplatePara tempPara = null;
	/** 原始模板 */
	private Template originalTemplate = null;
	/** application对象 */
	private ServletContext application;
	/** request对象 */
	private HttpServletRequest request;
	/** response对象 */
	private HttpServletResponse response;
	/** 指针位置 */
	private int pointer = 0;
	/** 尾部偏移 */
	private int tail = 0;
	/** 当前连接 */
	private Connection conn = null;
	/** 初始化标记 */
	private boolean isInit = false;

	/** 自定义查询查询有效性处理脚本 */
	private StringBuffer validFunctioin = new StringBuffer();
	/** 自定义查询其他脚本 */
	private StringBuffer otherFunctioin = new StringBuffer();
	/** 自定义查询查需要添加的头部html */
	private StringBuffer addTopHtml = new StringBuffer();
	/** 自定义查询需要添加的尾部html */
	private StringBuffer addBottomHtml = new StringBuffer();
	
	/** 附加字段值[[fieldCntLName,URL]] */
	private String[][] fileFieldValus = null;

	/**
	 * Fetched only when file fields are counted, and used to load the per-control binary state for
	 * the current record.
	 */
	private UserDataManager um = null;
	
	/**
	 * Number of file fields that need showing, set by calFileCount; any value above zero makes a
	 * connection required.
	 */
	private int fieldCount = 0;
	
	/**
	 * Set by setQueryString when file fields exist; combined with the template's own flag in
	 * isNeedConnection.
	 */
	private boolean isNeedConn = false;
	
	/**
	 * Read once per instance from the configured web server name, and used only to choose the
	 * binary-content page suffix.
	 */
	private boolean isWeblogic = Configuration.getInstance().getWebServer().equalsIgnoreCase("weblogic");

	/** 自定义查询自定义部件处理的结果{{自定义部件名称,自定义部件HTML代码}} */
	private Object[][] cmpResult = null;

	/**
	 * 构造函数
	 * 
	 * @param aTemplate
	 *            模板内容
	 * @param editType
	 *            编辑类型
	 */
	TemplateParser2(Template aTemplate, int editType)
	{
		// The original template is kept because it holds the binary content, the fields and the
		// custom marks that are shared across requests.
		originalTemplate = aTemplate;
		tempPara = _getTemplatePara(aTemplate);
		// The edit type decides which custom-mark list is read or stored, and, for edit templates,
		// which section of the content is used.
		tempPara.setEditType(editType);
	}
	
	TemplateParser2(Template aTemplate)
	{
		originalTemplate = aTemplate;
		tempPara = _getTemplatePara(aTemplate);
	}

	/**
	 * @see net.gartania.engine.common.I_Parser#getTemplatePara()
	 */
	public I_TemplatePara getTemplatePara()
	{
		return tempPara;
	}

	/**
	 * @see net.gartania.engine.common.I_Parser#setParameter(java.util.HashMap)
	 */
	public void setParameter(HashMap parameter)
	{

	}

	/**
	 * 获得传入模板参数，准备在生成HTML使用
	 * 
	 * @param aTemplate
	 *            模板内容
	 * @return 模板参数
	 */
	private I_TemplatePara _getTemplatePara(Template aTemplate)
	{
		return Tools.getTemplatePara(aTemplate, false);
	}

	/**
	 * @see net.gartania.engine.common.I_Parser#init(javax.servlet.ServletContext,
	 *      javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, int)
	 */
	public void init(ServletContext application, HttpServletRequest request, HttpServletResponse response, int method) throws Exception
	{

		this.application = application;
		this.request = request;
		this.response = response;

		isInit = true;
		doWithHtmlContent(method);
	}

	/**
	 * @see net.gartania.engine.common.I_Parser#setConnection(java.sql.Connection)
	 */
	public void setConnection(Connection conn)
	{
		this.conn = conn;
	}

	/**
	 * 是否需要连接
	 * 
	 * @return <code>boolean</code> 是否需要连接
	 */
	public boolean isNeedConnection()
	{
		// True when the template needs a view connection itself or when setQueryString found file
		// fields to load.
		return originalTemplate.isNeedViewConn() || isNeedConn;
	}

	/**
	 * 设置查询字符串
	 * 
	 * @param queryString
	 *            查询字符串
	 */
	public void setQueryString(String queryString) {
		tempPara.setQueryString(queryString);
		// Recounting here lets isNeedConnection report the need for a connection before init runs,
		// so the caller can supply one through setConnection.
		calFileCount();
		if(getFileCount()>0)isNeedConn = true;
	}

	/**
	 * 生成HTML内容
	 * 
	 * @param strContextPath
	 *            上下文路径
	 * @return HTML内容
	 */
	public String generateHTML(String strContextPath)
	{
		return "";
	}

	/**
	 * @see net.gartania.engine.common.I_Parser#showHTML(java.io.OutputStream, java.lang.String, java.lang.String)
	 */
	public void showHTML(OutputStream stream, String outPutEncoding, String contextPath) throws Exception
	{
		Vector marks = null;
		ComponentData cd = null;
		CustomMark cm = null;
		// startOffset and tail were set by init; the HTML body is the byte range [startOffset,
		// tail), and the mark positions are relative to startOffset.
		int startPos = startOffset;
		int preStart = startOffset;
		int length = tail - startOffset;
		int start = 0, end = 0;
		int index = 0;
		TemplateField field = null;
		String fieldValue = null;
		Template aTemplate = originalTemplate;
		
		if (!isInit)
		{
			((ServletOutputStream) stream).println("请先进行初始化");
			return;
		}
		//如果没有自定义代码段，直接显示模板
		if (aTemplate.isHaveCustomMark(tempPara.getEditType()) == false)
		{
			// Without marks the whole HTML section is copied as is; no component or field output
			// is needed.
			stream.write(content, startPos, length);
			return;
		}
		
		if(getFileCount()>0){
			um = UserDataManager.getInstance();
			um.setConnection(conn);
			// Each row pairs a file control name with its stored value, and getFileIndex and
			// doWithTemplateField read these rows.
			fileFieldValus = um.getBinaryContentState(conn, originalTemplate, tempPara);
		}
		
		//从模板中取出自定义部件和自定义标记处理
		marks = aTemplate.getCustomMark(tempPara.getEditType());
		for (int i = 0; marks != null && i < marks.size(); i++)
		{
			cm = (CustomMark) marks.get(i);
			// Marks of length 0 or 1 are skipped. Start and end keep the last examined mark's
			// positions, and the checks after the loop use them.
			if (cm != null && (start = cm.getStartPosition()) < (end = cm.getEndPosition()) - 1)
			{
				start += startPos;
				end += startPos;
				//自定义标记前的HTML代码
				stream.write(content, preStart, start - preStart);

				switch (cm.getType())
				{
					case I_CustomConstant.CUSTOM_TYPE_PRE_BODY: {
						if (addTopHtml.length() > 0)
							stream.write(addTopHtml.toString().getBytes(outPutEncoding));
						// For the body and HTML marks the injected code goes in front of the
						// mark's own bytes, so the mark text itself is still written out.
						stream.write(content, cm.getStartPosition() + startPos, cm.getEndPosition() - cm.getStartPosition());
						break;
					}
					case I_CustomConstant.CUSTOM_TYPE_END_BODY: {
						if (addBottomHtml.length() > 0)
							stream.write(addBottomHtml.toString().getBytes(outPutEncoding));
						stream.write(content, cm.getStartPosition() + startPos, cm.getEndPosition() - cm.getStartPosition());
						break;
					}
					case I_CustomConstant.CUSTOM_TYPE_END_HTML: {
						if ((validFunctioin.length() + otherFunctioin.length()) > 0)
						{
							// validFunctioin already holds the complete other_Valid function,
							// built at the end of doWithCustomForView.
							stream.write(("\r\n<script language=\"JavaScript\">\r\n<!--\r\n" + validFunctioin.toString() + otherFunctioin.toString() + "\r\n//-->\r\n</script>\r\n").getBytes(outPutEncoding));
						}
						stream.write(content, cm.getStartPosition() + startPos, cm.getEndPosition() - cm.getStartPosition());
						break;
					}
					case I_CustomConstant.CUSTOM_TYPE_FIELD: {
						//处理信息字段
						field = aTemplate.getFieldByName(cm.getName(), true);
						if (field == null)
							continue;
						//处理字段
						fieldValue = doWithTemplateField(field, tempPara.getQueryString());
						if (!StringTools.isBlankStr(fieldValue))
							stream.write(fieldValue.getBytes(outPutEncoding));
						break;
					}
					case I_CustomConstant.CUSTOM_TYPE_COMPONENT:
					{
						//处理自定义部件
						cd = aTemplate.getComponent(cm.getName());
						if (cd == null)
							continue;
						//处理并显示自定义部件
						Object tempOut = getCmpResult(cm.getName(), index);
						if (tempOut != null)
						{
							if (tempOut instanceof String)
								stream.write(((String) tempOut).getBytes(outPutEncoding));
							else if (tempOut instanceof byte[])
								stream.write((byte[]) tempOut);
						}
						index++;
						break;
					}
					case I_CustomConstant.CUSTOM_TYPE_REPLACE:
					{
						// Replacement results are keyed by the mark's start position as a string,
						// the same key doWithCustomForView stored.
						if (!StringTools.isBlankStr((String) getCmpResult(cm.getStartPosition() + "", index)))
							//显示处理结果
							stream.write(((String) getCmpResult(cm.getStartPosition() + "", index)).getBytes(outPutEncoding));
						index++;
					}
				}
				// The next plain segment starts right after this mark, so the mark's bytes are not
				// copied twice.
				preStart = end;
			}
		}
		// A negative start can only come from the stored positions, so it is treated as a broken
		// template.
		if (start < 0)
			throw new Exception("模板格式错误，模板内容可能被强制修改");
		//输出自定义信息后的HTML代码
		if (end > start)
			stream.write(content, preStart, startPos + length - preStart);
	}

	//如果具备快捷查填功能则重新设置queryString
	private void setQueryStringIncWorkFlow(WorkFlowComponent wf) {
		String wfQueryString = null;
		// Only when a query-string replacement mark was seen does queryStringIndex point at its
		// cmpResult row, so that row can be rewritten.
		if(wfQueryString != null && queryStringIndex != -1)
		{
			tempPara.setQueryString(wfQueryString);
			cmpResult[queryStringIndex][1] = wfQueryString + otherQueryString.toString();
		}
	}

	/**
	 * 由自定义标识得到自定义的内容
	 * 
	 * @param cm
	 *            自定义标记
	 * @param strContextPath
	 *            上下文路径
	 * @return 自定义标记的内容
	 * @throws Exception
	 *             错误的替换标记
	 */
	private String getReplacement(CustomMark cm, StringBuffer sb, String strContextPath, int index) throws Exception
	{
		// The mark positions are relative to the HTML start, so startOffset turns them into
		// absolute indexes into content.
		int startPos = cm.getStartPosition() + startOffset;
		int length = cm.getEndPosition() - cm.getStartPosition();

		// The mark's raw bytes are compared with each known token in turn. The query-string token
		// also records its result row so it can be rewritten later.
		if (compareTwoBytes(content, startPos, length, I_TemplateConstant.BYTES_REPLACE_ITEM_QUERYSTRING))
		{
			queryStringIndex = index;
			// The result is the template query string followed by the other request parameters,
			// each pair written as "&name=value".
			return tempPara.getQueryString() + sb.toString();
		}
		if (compareTwoBytes(content, startPos, length, I_TemplateConstant.BYTES_ADDITIONAL_FORM_ELEMENT))
		{
			return getAddFormElement();
		}
		if (compareTwoBytes(content, startPos, length, I_TemplateConstant.BYTES_REPLACE_CONTEXT_PAHT))
		{
			return strContextPath;
		}
		throw new Exception("错误的替换标记");
	}

	/**
	 * 对比byte数组中指定位置和byte数组内容，是否相同
	 * 
	 * @param desc合乎要求的byte数组
	 * @param startPos目标数组开始位置
	 * @param length数组长度
	 * @param target需要对比的byte数组
	 * @return 对比结果
	 */
	private boolean compareTwoBytes(byte[] desc, int startPos, int length, byte[] target)
	{
		boolean isMatch = true;
		//对比是否一致（编译时替换标记以小写写入，故不分大小写）
		if (desc != null && target != null && length == target.length)
		{
			for (int i = 0; i < length; i++)
			{
				// Each byte is widened to a char and lowercased, so the match ignores case only
				// for ASCII letters.
				if (Character.toLowerCase((char) desc[startPos + i]) != Character.toLowerCase((char) target[i]))
				{
					isMatch = false;
					break;
				}
			}
		}
		else
		{
			isMatch = false;
		}
		return isMatch;
	}

	/**
	 * 获得附加form元素
	 * 
	 * @return html代码
	 */
	private String getAddFormElement()
	{
		String[] arrTemp = null;
		StringBuffer buf = new StringBuffer();
		// Hidden inputs are added only for query templates that list row-right request parameters.
		if (originalTemplate.getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_QUERY
				&& !StringTools.isBlankStr(originalTemplate.getRowRightReqParas()))
		{
			// Each CRLF-separated line names one request parameter. Its current request value,
			// escaped, is carried in a hidden input of the same name and id.
			arrTemp = originalTemplate.getRowRightReqParas().split("\r\n");
			for (int i = 0; i < arrTemp.length; i++)
			{
				buf.append("<input type=\"hidden\" name=\"" + arrTemp[i] + "\" id=\"" + arrTemp[i] + "\" value=\""
						+ escapeHtml(StringTools.ifNull(request.getParameter(arrTemp[i]))) + "\">");
			}
			return buf.toString();
		}
		else
		{
			return "";
		}
	}

	/**
	 * 转义HTML属性值中的特殊字符
	 * 
	 * @param value 原始值
	 * @return 转义后的值
	 */
	private static String escapeHtml(String value)
	{
		// Null becomes an empty string, so a missing request parameter yields value="".
		if (value == null)
			return "";
		StringBuffer buf = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				// The ampersand is handled as its own case, so existing entities are escaped again
				// rather than passed through.
				case '&': buf.append("&amp;"); break;
				case '<': buf.append("&lt;"); break;
				case '>': buf.append("&gt;"); break;
				case '"': buf.append("&quot;"); break;
				case '\'': buf.append("&#39;"); break;
				default: buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * 按请求字符集对查询串的参数名或参数值进行URL编码
	 * 
	 * @param value 原始值
	 * @return 编码后的值
	 */
	private String encodeQueryPart(String value) throws UnsupportedEncodingException
	{
		String encoding = request.getCharacterEncoding();
		// Uses the request's character encoding and falls back to GBK when the request declares
		// none.
		return URLEncoder.encode(StringTools.ifNull(value), encoding == null ? "GBK" : encoding);
	}

	/**
	 * Holds "&name=value" pairs for every request parameter except temp_Id, querystring and
	 * edittype; it is filled in doWithCustomForView.
	 */
	private StringBuffer otherQueryString = new StringBuffer();

	/**
	 * Row in cmpResult holding the query-string replacement, or -1 when the template has no such
	 * mark.
	 */
	private int queryStringIndex = -1;

	/**
	 * 预先处理自定义部件和替换标记，结果存入cmpResult
	 */
	private void doWithCustomForView(Template aTemplate, int startPos, int length, int method) throws Exception
	{
		Vector marks = null;
		ComponentData cd = null;
		CustomMark cm = null;
		int index = 0;
		String contextPath = request.getContextPath();

		// Makes sure the context path ends with "/" before it is used as a replacement value; for
		// example "/app" becomes "/app/".
		String strContextPath = contextPath.endsWith("/") ? contextPath.trim() : contextPath.trim() + "/";
		//如果没有自定义代码段，直接显示模板
		if (aTemplate.isHaveCustomMark(tempPara.getEditType()) == false)
		{
			return;
		}
		
		if(getFileCount()>0){
			um = UserDataManager.getInstance();
			um.setConnection(conn);
			fileFieldValus = um.getBinaryContentState(conn, originalTemplate, tempPara);
		}
		
		//从模板中取出自定义部件和自定义标记处理
		marks = aTemplate.getCustomMark(tempPara.getEditType());

		Enumeration _enum = request.getParameterNames();
		while (_enum.hasMoreElements())
		{
			String pName = (String) _enum.nextElement();
			// These three names are left out because the template query string carries their
			// meaning already, which keeps them from being passed on twice.
			if (!pName.equals("temp_Id") && !pName.equals("querystring") && !pName.equals("edittype"))
				otherQueryString.append("&" + encodeQueryPart(pName) + "=" + encodeQueryPart(request.getParameter(pName)));
		}
		if (marks != null)
		{
			// One row is allocated per mark, but index only counts components and replacements, so
			// the rows near the end may stay null.
			cmpResult = new Object[marks.size()][2];
			for (int i = 0; i < marks.size(); i++)
			{
				cm = (CustomMark) marks.get(i);
				if (cm != null)
				{
					switch (cm.getType())
					{
						case I_CustomConstant.CUSTOM_TYPE_COMPONENT:
						{
							//处理自定义部件
							cd = aTemplate.getComponent(cm.getName());
							if (cd == null)
								continue;
							// With method 1 no component runs, so components get no row and
							// showHTML falls back to the "" that getCmpResult returns.
							if (method != 1)
							{
								//处理并显示自定义部件
								doWithComponent(cd, cm, method, index);
								index++;
							}
							break;
						}
						case I_CustomConstant.CUSTOM_TYPE_REPLACE:
						{
							//写入替换值
							cmpResult[index][0] = cm.getStartPosition() + "";
							// Rows hold [start position as a string, replacement text], the key
							// showHTML uses in its lookup.
							cmpResult[index][1] = getReplacement(cm, otherQueryString, strContextPath, index);
							index++;
						}
					}
				}
			}
			if (validFunctioin.length() > 0)
			{
				// The snippets are wrapped into function other_Valid(){ ... return true; } only
				// after all components have added theirs.
				validFunctioin.append("\r\n    return true;\r\n}\r\n");
				validFunctioin.insert(0, "function other_Valid()\r\n{\r\n");
			}
		}
	}

	private void doWithComponent(ComponentData cd, CustomMark cm, int method, int index) throws Exception
	{
		I_Component currComponent = null;
		if (cd.getClassName() != null)
		{
			// A new component is created by reflection for every mark, from the class name stored
			// in the component data.
			currComponent = (I_Component) Class.forName(cd.getClassName().trim()).newInstance();
			currComponent.setTemplatePara(tempPara, null);
			currComponent.setName(cm.getName());
			currComponent.setCnName(cd.getName());
			// The connection is passed on only for method 0 when one is required, so it must have
			// been set before init.
			if (isNeedConnection() && method == 0)
			{
				currComponent.setConnection(conn);
			}
			//为自定义组件设置属性
			if (cd.getAttr() != null)
			{
				// The second argument is true when the configuration is not in debug mode.
				currComponent.setAttribute(cd.getAttr(), !Configuration.getInstance().isDebug());
			}
			//调用自定义组件显示HTML内容
			try
			{
				// The name is stored before the call, so a failing component still has a row that
				// showHTML can find.
				cmpResult[index][0] = cm.getName();
				if (currComponent instanceof I_OutputStream)
				{
					// Stream components return bytes; the others return the HTML text from doView.
					// showHTML writes either type.
					cmpResult[index][1] = ((I_OutputStream) currComponent).getStream(application, request, response);
				}
				else
				{
					cmpResult[index][1] = currComponent.doView(application, request, response);
				}

				addTopHtml.append(currComponent.getTopHtml());
				addBottomHtml.append(currComponent.getTailHtml());
				// A newline goes in before and after each component's validation code so the
				// snippets stay on separate lines in the generated function.
				if (validFunctioin.length() > 0)
					validFunctioin.append("\r\n");
				validFunctioin.append(currComponent.getValidScriptCode());
				if (validFunctioin.length() > 0)
					validFunctioin.append("\r\n");
				otherFunctioin.append(currComponent.getOtherScriptCode());
			}
			catch (Exception exp)
			{
				// The error message takes the place of the component's output. Snippets after the
				// failing call are not collected.
				cmpResult[index][1] = "<font color=\"red\">部件[<b>" + cd.getName() + "</b>]执行错误！错误信息："
						+ exp.getMessage() + "</font>";
				exp.printStackTrace();
			}
			
			if(currComponent instanceof WorkFlowComponent && tempPara.getEditType() == I_TemplateConstant.ACTION_TYPE_UPDATE)
				setQueryStringIncWorkFlow((WorkFlowComponent)currComponent);
		}
	}

	//判断是否是多Template列
	private boolean isMultiTablePara(String queryString, String fieldAlias)
	{
		String[] temp = queryString.split("@@");
		// The table alias is everything up to and including the first dot; for example "t1.photo"
		// gives "t1.". An alias with no dot gives "", which matches every part.
		String tabAlias = fieldAlias.substring(0, fieldAlias.indexOf(".") + 1);
		boolean isAllMatch = false;
		if (temp.length > 0)
		{
			for (int x = 0; x < temp.length; x++)
			{
				// True only if every "@@"-separated part starts with the alias. For example
				// "t1.id=5@@t1.no=2" gives true, but "t1.id=5@@t2.id=3" gives false.
				if (temp[x].startsWith(tabAlias))
					isAllMatch = true;
				else
				{
					isAllMatch = false;
					break;
				}
			}
		}
		return isAllMatch;
	}

	/**
	 * 处理字段
	 * 
	 * @param field 字段信息
	 * @return HTML数据
	 */
	private String doWithTemplateField(TemplateField field, String queryString)
	{
		int index = -1;
		String showBinaryUrl = null;
		String myQueryString = queryString;
		// Only file controls with a row in fileFieldValus produce output; every other field
		// returns null.
		if(field.getFormCtrlType().equals("file")&& (index = getFileIndex(field.getFormCtrlName()))!=-1)
		{
			String url = null;
			// A value starting with "$" is used directly as the URL once the "$" is removed.
			if(fileFieldValus[index][1].startsWith("$"))
				url = fileFieldValus[index][1].substring(1);
			else{
				if(!isMultiTablePara(queryString, field.getFieldAlias()))
					myQueryString = new ResourceBuilder().getNewQueryString(field,queryString);
				url  = getShowBinaryContent()+"?fieldalias="+field.getFieldAlias()+"&querystring="+myQueryString;
			}

			if (field.getUseMethod() == I_TemplateConstant.USE_METHOD_EDIT)
			{
				// In edit mode a view link is shown next to a checkbox named <control>_status with
				// value 1.
				showBinaryUrl = "<a target=\"_blank\" href=\"" + url + "\">显示</a><input type=\"checkbox\" value=\"1\" name=\""
						+ field.getFormCtrlName() + "_status"  
						+"\">删除";
			}
			else if (field.getUseMethod() == I_TemplateConstant.USE_METHOD_VIEW)
			{
				// The file is shown inline as an image when the stored value starts with "image",
				// or when it is a "$" URL that StringTools accepts as an image file.
				if (fileFieldValus[index][1].startsWith("image")||(fileFieldValus[index][1].startsWith("$")&&StringTools.isImageFile(fileFieldValus[index][1])))
				{
					showBinaryUrl = "<img src=\"" + url + "\""+ field.getDisplayStyle()+">";
				}
				else
				{
					showBinaryUrl = "<a target=\"_blank\" href=\"" + url + "\""+ field.getDisplayStyle()+">文件下载</a>";
				}
			}
		}
		return showBinaryUrl;
	}
	
	private String getShowBinaryContent()
	{
		// The binary-content page name is relative to the current page, and only its suffix
		// depends on the web server.
		if(isWeblogic)
			return "showbinarycontent.show";
		else
			return "showbinarycontent.jsp";
	}
	/**
	 * <p>
	 * 解析发布的模板内容 </br> 格式：</br> 回车换行对 </br> 原始HTML内容开始位置（十进制数字） </br>
	 * 回车换行对 </br> 自定义标记 </br> 回车换行对 </br> 原始的HTML内容 </br>
	 * <p>
	 * 
	 * @throws Exception
	 */
	private void doWithHtmlContent(int method) throws Exception
	{
		int endPos = 0;
		int markStartPos = 0;
		int markEndPos = 0;
		int intOffset = 0;
		String customMark = null;
		content = originalTemplate.getBinaryContent();
		// Edit templates keep two sections in one content array. Update reads the first section up
		// to tempPara's position; other edit types read from the template position to the end,
		// with offsets relative to that position.
		if (originalTemplate.getAccessMethod() == I_TemplateConstant.TEMPLATE_TYPE_EDIT)
		{
			if(tempPara.getEditType()==I_TemplateConstant.ACTION_TYPE_UPDATE){
				tail = tempPara.getPosition();
				intOffset = 0;
			}
			else{
				pointer = originalTemplate.getPosition();
				tail = content.length;
				intOffset = pointer;
			}
		}
		else
		{
			pointer = 0;
			tail = content.length;
			intOffset = pointer;
		}
		try
		{
			// compareByte leaves pointer on the CR it found. Without a leading CRLF the method
			// returns and no components are prepared.
			if (compareByte(CRLF)) //如果发现回车换行符
			{
				// Skips the CR and LF so that startOffset points at the first digit. For example,
				// CRLF at 0 gives pointer 1 and startOffset 2.
				startOffset = ++pointer + (CRLF.length - 1); //模板文件开始位置
				// The second CRLF ends the decimal number; the custom-mark text starts two bytes
				// after it.
				if (compareByte(CRLF))
				{
					endPos = pointer;
					if (endPos > startOffset)
					{
						markStartPos = endPos + CRLF.length;
						// The digits between startOffset and endPos-1 give the HTML start relative
						// to the section, and adding intOffset makes it absolute.
						startOffset = getIntegerValue(startOffset, endPos - 1);
						startOffset = intOffset + startOffset;
						// The mark text ends two bytes before the HTML, which drops the CRLF that
						// separates them.
						markEndPos = startOffset - 2;
						if (!originalTemplate.isHaveCustomMark(tempPara.getEditType()))
						{
							if (markEndPos > markStartPos)
								customMark = new String(content, markStartPos, markEndPos - markStartPos, "GBK");
							//如果自定义标记不为空，表示模板需要根据自定义标记生成新的标记
							if (customMark != null && !customMark.trim().equals(""))
							{
								//自定义标记存储
								synchronized (originalTemplate)
								{
									setCustomMark(customMark, originalTemplate, tempPara.getEditType());
								}
							}
						}
					}
				}
				else
					return;
			}
			else
				return;
		}
		catch (Exception ex)
		{
			// A parse error is only printed, and preparation still runs with whatever offsets were
			// reached.
			ex.printStackTrace();
		}
		doWithCustomForView(originalTemplate, startOffset, tail - startOffset, method);
	}

	/**
	 * 从原始数据中转换出int类型的值
	 * 
	 * @param startPos开始位置
	 * @param endPos结束位置
	 * @return 所需要的int数据
	 */
	private int getIntegerValue(int startPos, int endPos)
	{
		int value = 0;
		for (int i = endPos; i >= startPos; i--)
		{
			// Reads ASCII digits from right to left; for example "123" gives 3*1 + 2*10 + 1*100 =
			// 123.
			value += (content[i] - 48) * ((int) Math.pow(10, endPos - i));
		}
		return value;
	}

	/**
	 * 把自定义标记中的内容放到对象中
	 * 
	 * @param customMark原始自定义标记字符串
	 * @param _template模板对象
	 * @param _editTpe编辑类型
	 */
	private void setCustomMark(String customMark, Template _template, int _editTpe)
	{
		if (_template.isHaveCustomMark(_editTpe))
			return;
		String[] arrCustomMark = customMark.split("\r\n");
		String[] subValus = null;
		CustomMark cm = null;
		Vector vt = new Vector();
		for (int i = 0; i < arrCustomMark.length; i++)
		{
			// Each line has the form start/end/code: two decimal offsets relative to the HTML
			// start, then a type code whose first two characters are dropped to get the name.
			subValus = arrCustomMark[i].split("/");
			cm = new CustomMark();
			cm.setStartPosition(Integer.parseInt(subValus[0], 10));
			cm.setEndPosition(Integer.parseInt(subValus[1], 10));
			cm.setName(subValus[2].substring(2));
			cm.setType(subValus[2]);
			vt.add(cm);
		}
		if (vt.size() > 0)
		{
			// The list is stored only when it is non-empty, so an empty mark text leaves the
			// template without marks and a later call parses it again.
			originalTemplate.setCustomMark(vt, tempPara.getEditType());
		}
	}

	/**
	 *由唯一标识返回对应的组件结果
	 */
	private Object getCmpResult(String id, int index)
	{
		// The fast path checks the row at the expected index; otherwise the first row with a
		// matching id is used. If nothing matches, "" is returned.
		if (cmpResult != null && index < cmpResult.length)
		{
			if (cmpResult[index][0] != null && cmpResult[index][0].equals(id))
				return cmpResult[index][1];
			else
			{
				for (int i = 0; i < cmpResult.length; i++)
				{
					if (cmpResult[i][0] != null && cmpResult[i][0].equals(id))
						return cmpResult[i][1];
				}
			}
		}
		return "";
	}

	/**
	 * 对比内容是否是发布文件头标识符
	 * 
	 * @return 比较结果
	 */
	private boolean compareByte(byte[] target)
	{
		boolean isMatch = false;
		// Searches from the current pointer and leaves it on the match, which lets a second call
		// continue past the first CRLF.
		if (!(content == null || target == null || (tail - pointer) < target.length))
		{
			// The strict bound means a match that would end exactly at tail is not found.
			while (pointer < tail - target.length)
			{
				if (content[pointer] == target[0])
				{
					isMatch = true;
					for (int i = 1; i < target.length; i++)
					{
						if (content[pointer + i] != target[i])
						{
							isMatch = false;
							break;
						}
					}
					if (isMatch)
						return isMatch;
				}
				pointer++;

			}
		}
		else
		{
			isMatch = false;
		}
		return isMatch;
	}

	private int getFileCount()
	{
		return fieldCount;
	}

	private void calFileCount()
	{
		TemplateField field = null;
		int fieldCount = 0;
		// A blank query string returns early and leaves the previous count as it was.
		if (tempPara.getQueryString() == null || tempPara.getQueryString().trim().length() == 0)
			return;

		for (int x = 0; x < originalTemplate.fileLength(); x++)
		{
			field = originalTemplate.getFileField(x);
			// When adding a record, file fields in edit mode are left out because there is no
			// stored file to show yet.
			if (tempPara.getEditType() != I_TemplateConstant.ACTION_TYPE_ADD || field.getUseMethod() != I_TemplateConstant.USE_METHOD_EDIT)
			{
				fieldCount++;
			}
		}
		this.fieldCount = fieldCount;
	}
	
	/**
	 * Linear search that skips rows with blank names and returns the first row whose name matches,
	 * or -1.
	 */
	public int getFileIndex(String name)
	{
		int index = -1;
		if(fileFieldValus == null || fileFieldValus.length<=0)
			return index;
		for (int x = 0; x < fileFieldValus.length; x++)
		{
			if(fileFieldValus[x][0] == null ||  fileFieldValus[x][0].trim().length() == 0)
				continue;
			else
			{
				if(fileFieldValus[x][0].equals(name))
				{
					index = x;
					break;
				}
			}
		}
		return index;
	}

	public int getOutputType()
	{
		return OUTPUT_FULL;
	}
}
