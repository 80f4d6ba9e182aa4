/*
 * Runs a list query through the data manager and renders the result as HTML. It draws either a
 * built-in table or a compiled list unit taken from the template's object cache, together with
 * pagination and the hidden forms used for paging, sorting and deleting. Callers set the list
 * parameters and the data manager, and optionally a unit id, a row limit, an encoding and a
 * follow-up action class, before calling doQueryByNormal. That call puts the HTML into the
 * returned message, and getTailHtml then returns the hidden forms and scripts gathered while
 * rendering. Field rights computed by validFieldPermission are stored on the parameter fields and
 * read by every renderer.
 */
package net.gartania.engine.control.unit;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.ListField;
import net.gartania.engine.ListFieldEvent;
import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectBean;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ListResult;
import net.gartania.engine.Template;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.I_QueryListUnit;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.MessageObject;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.common.Tools;
import net.gartania.engine.control.DataListComponent;
import net.gartania.engine.manager.UserDataManager;
import net.gartania.engine.node.DataListHtmlUnit;
import net.gartania.engine.node.NodeUnit;
import net.gartania.engine.node.PaginationHtmlUnit;
import net.gartania.engine.node.context.QueryListContext;
import net.sylaria.common.I_CommonConstant;
import net.sylaria.common.I_CustomConstant;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.MapObject;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * <p>
 * Title: 表单引擎
 * </p>
 *
 * <p>
 * Description: 执行查询时数据列表单元的输出
 * </p>
 */
public class QueryListUnit implements I_QueryListUnit
{

	/**
	 * Request kept from construction; generateDelForm stores an attribute on it so the shared
	 * iframe is written once per request, and createQueryAssisUnit and showDirectPagination read
	 * it.
	 */
	private I_ValuesObject myRequest = null;
	/**
	 * 是否需要删除表单
	 */
	private boolean isNeedDeleteForm = false;
	/**
	 * 用于执行查询的数据管理对象
	 */
	private UserDataManager udm = null;
	/**
	 * Field definitions taken from listObjectPara in setListObjectPara, so that setter must run
	 * before any query or rendering method.
	 */
	ListObject listObject = null;
	ListObjectPara listObjectPara = null;
	/**
	 * 查询表单提交的地址
	 */
	private String action = null;
	/**
	 * 部件名称，用于JS代码及表单元素的命名
	 */
	private String name = null;
	/**
	 * 指定输出指定的数据列表单元，为-1时输出默认的数据列表格式
	 */
	private int unitId = -1;
	/**
	 * 数据列表部件
	 */
	private DataListComponent component = null;
	/**
	 * 事件处理句柄
	 */
	private ListFieldEvent fieldEvent = null;
	/**
	 * 将显示的最大行数
	 */
	private int limitRows = 0;
	/**
	 * 扩展输出部分
	 */
	private StringBuffer tailHtml = new StringBuffer();
	/**
	 * 输出时写 response 的编码
	 */
	private String encoding = Configuration.getInstance().getContentEncoding();
	/**
	 * 后继执行动作
	 */
	private String afterActionClass = null;
	/**
	 * 数据列表对应的模板
	 */
	private Template template = null;

	/**
	 * The paging form's action is fixed here from the request's query string; building it also
	 * fills formElements, which generateQueryForm later copies into the hidden query form.
	 */
	public QueryListUnit(I_ValuesObject request, DataListComponent component)
	{
		this.myRequest = request;
		this.name = component.getComponentName();
		this.component = component;
		// Example: a URL query "id=5" plus a posted field "kw=a" gives the action
		// "gettemplate.jsp?id=5" and puts kw into formElements as a hidden input.
		action = "gettemplate.jsp?" + getQueryString(request);
		if (component != null && component.getTemplatePara() != null)
			template = component.getTemplatePara().getTemplate();
	}

	@Override
	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	public void setAfterActionClass(String afterActionClass)
	{
		this.afterActionClass = afterActionClass;
	}

	@Override
	public void setUnitId(int unitId)
	{
		this.unitId = unitId;
	}
	/**
	 * Ensures the assistant's script is appended to tailHtml only once, however often getTailHtml
	 * is called.
	 */
	boolean isAppendOtherTail = false;

	@Override
	public StringBuffer getTailHtml()
	{
		// qaueryAssis is created lazily, only when a v_assis variable is rendered, so calling this
		// before rendering returns the tail without the assistant's script.
		if (qaueryAssis != null && !isAppendOtherTail)
		{
			tailHtml.append("\r\n").append(qaueryAssis.getJsFunction());
			isAppendOtherTail = true;
		}
		return tailHtml;
	}

	@Override
	public void setLimitRows(int limitRows)
	{
		this.limitRows = limitRows;
	}

	/**
	 * A MapObject-backed request is read from its map keys; any other non-null value object is
	 * cast to HttpServletRequest.
	 */
	private String getQueryString(I_ValuesObject request)
	{
		Object obj = request.getValueObject();
		if (obj == null)
			return "";
		if (obj instanceof MapObject)
		{
			return getQueryString1(request);
		}
		else
		{
			return getQueryString0((HttpServletRequest) obj);
		}
	}
	/**
	 * save other form elements
	 */
	private StringBuffer formElements = null;

	/**
	 * Sorts request parameters into two groups: those present in the URL query string go into the
	 * returned string, and the others become hidden inputs in formElements so they are posted
	 * again when paging. totalPage, currentPage and otherSortField are skipped because
	 * generateQueryForm writes them itself.
	 */
	private String getQueryString0(HttpServletRequest request)
	{
		Enumeration enums = request.getParameterNames();
		String pName = null;
		String value = null;
		StringBuffer queryStringBuf = new StringBuffer();
		// The leading "&" lets the search for "&name=" match the first parameter as well, and
		// prevents matching the tail of a longer name; for example, in "&ba=2&a=1" the search for
		// "&a=" skips "ba".
		String temp = "&" + request.getQueryString();

		while (enums.hasMoreElements())
		{
			pName = (String) enums.nextElement();
			if (pName.equals("totalPage") || pName.equals("currentPage") || pName.equals("otherSortField"))
				continue;
			value = request.getParameter(pName);
			// Empty values are dropped, except for year, month, day and week, which are kept even
			// when blank.
			if (value.equals("") && !pName.equals("year") && !pName.equals("month") && !pName.equals("day") && !pName.equals("week"))
				continue;
			if (temp.indexOf("&" + pName + "=") == -1)
			{
				if (formElements == null)
					formElements = new StringBuffer();
				// formElements is an instance field that is never reset, so it keeps everything
				// added by every call on this object.
				formElements.append("<input type=\"hidden\" name=\"").append(StringTools.toHtmlElementValue(pName)).append("\" value=\"").append(StringTools.toHtmlElementValue(request.getParameter(pName))).append("\">\r\n");
				continue;
			}
			if (queryStringBuf.length() > 0)
				queryStringBuf.append("&");
			queryStringBuf.append(StringTools.toHtmlElementValue(pName) + "=" + StringTools.toHtmlElementValue(request.getParameter(pName)));
		}
		return queryStringBuf.toString();
	}

	/**
	 * Map-backed variant: keys absent from the query string are simply skipped and produce no
	 * hidden inputs.
	 */
	private String getQueryString1(I_ValuesObject request)
	{
		HashMap maps = (HashMap) request.getValueObject();
		if (maps == null)
			return "";
		Set keys = maps.keySet();
		Iterator iterator = keys.iterator();
		String pName = null;
		StringBuffer queryStringBuf = new StringBuffer();
		String temp = "&" + request.getQueryString();

		while (iterator.hasNext())
		{
			pName = (String) iterator.next();
			if (temp.indexOf("&" + pName + "=") == -1)
				continue;
			if (queryStringBuf.length() > 0)
				queryStringBuf.append("&");
			queryStringBuf.append(StringTools.toHtmlElementValue(pName) + "=" + StringTools.toHtmlElementValue(request.getParameter(pName)));
		}
		return queryStringBuf.toString();
	}

	@Override
	public void setListObjectPara(ListObjectPara listObjectPara)
	{
		this.listObjectPara = listObjectPara;
		listObject = this.listObjectPara.getListObject();

	}

	@Override
	public void setDataManager(UserDataManager udm)
	{
		this.udm = udm;
	}

	/**
	 * 一般查询
	 *
	 * @param request
	 *            I_ValuesObject
	 * @return MessageObject
	 */
	@Override
	public MessageObject doQueryByNormal(I_ValuesObject request)
	{
		// On success the message holds the HTML and the storage holds {listObject, listResult};
		// any exception yields code -1 with the exception text as the message.
		MessageObject mo = new MessageObject();
		ListResult listResult = null;
		// 其他排序属性
		String otherSortField = request.getParameter("otherSortField");

		if (StringTools.isBlankStr(otherSortField))
			otherSortField = "";

		try
		{
			// The request's sort field is used only when the parameters have none, so a preset
			// sort wins.
			if (listObjectPara.getOtherSortField().equals(""))
				listObjectPara.setOtherSortField(otherSortField);
			// 根据参数对象创建查询上下文
			QueryListContext context = new QueryListContext(listObject, request, component.getTemplatePara());
			// The context is attached to listObjectPara before makeQuery, because showStatisticRow
			// and getVariableValue later read the $count_ entries from
			// listObjectPara.getContext().
			context.setEncoding(encoding);
			listObjectPara.setContext(context);
			// 执行查询，返回查询结果
			listResult = udm.makeQuery(listObjectPara);
			context.setListResult(listResult);
			context.setConnection(udm.getConnection());
			Object[] obj =
			{ listObject, listResult };

			mo.setStorage(obj);
			// Rights are computed once per instance and the event handler is cached; this is done
			// only for servlet requests, since it needs HttpServletRequest.
			if (fieldEvent == null)
			{
				if (request.getType() == I_ValuesObject.TYPE_REQUEST)
					fieldEvent = validFieldPermission((HttpServletRequest) request.getValueObject());
			}
			// 删除，编辑时窗口传入的
			TemplateContext _context = component.getTemplatePara().getContext();
			// 执行后继动作
			if (afterActionClass != null && request.getType() == I_ValuesObject.TYPE_REQUEST)
			{
				// The class is loaded by name and cast to I_TemplateAction; a missing class, a
				// non-public constructor or a wrong type is caught by the outer catch and reported
				// as code -1.
				I_TemplateAction _action = (I_TemplateAction) Class.forName(afterActionClass).newInstance();
				// Without a context passed in from the template parameters, one is built from the
				// servlet request and given the data manager's connection.
				if (_context == null)
				{
					HttpServletRequest req=(HttpServletRequest) request.getValueObject();
					_context = new TemplateContext(req, null, req.getSession().getServletContext(), component.getTemplatePara());
					_context.setConn(this.udm.getConnection());
				}
				_context.setListResult(listResult);
				_context.setListObjectPara(listObjectPara);
				_action.execute(_context);				
			}			
			// Entries that the template context or the follow-up action left in its map are copied
			// into the query context before rendering, so rendering can use them.
			if (_context != null && _context.getContextMap().size() > 0)
			{
				context.putAll(_context.getContextMap());
			}
			try
			{
				// The default unitId of -1 selects the built-in table; any other id selects a
				// cached list unit.
				if (unitId == -1)
					mo.setMessage(this.showQueryResult(request, listResult).toString());
				else
					mo.setMessage(this.showQueryResultByUnit(request, listResult).toString());
			}
			catch (Exception ex1)
			{
				ex1.printStackTrace();
				mo.setCode(-1);
				mo.setMessage(ex1.getMessage());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			mo.setCode(-1);
			mo.setMessage(ex.getMessage());
		}
		return mo;
	}

	/**
	 * Computes a rights value for each field and stores it on listObjectPara field j, where
	 * isHaveViewRight later reads it. It also collects checkbox and radio fields into a
	 * ListFieldEvent and switches on the delete form.
	 */
	private ListFieldEvent validFieldPermission(HttpServletRequest request)
	{
		int[] rightBit = new int[listObject.length()];
		int formControl = 0;
		// 只要存在一个表单控件数据，就可能会有javascript处理函数
		ListFieldEvent fieldEvent = null;

		Connection conn = null;
		if (udm != null)
			conn = udm.getConnection();

		for (int j = 0; j < listObject.length(); j++)
		{
			// Each field starts at 3; a failed link check removes the link right from that value
			// by XOR.
			rightBit[j] = 3;
			if (listObject.get(j).isViewAccessByRole())
			{
				// 不能查看
				if (!Tools.isAccessByExpression(listObject.get(j), request, I_CommonConstant.LIST_FIELD_RIGHT_READ, conn))
				{
					rightBit[j] = 0;
					continue;
				}
			}
			// 是否描述性链接
			if (listObject.get(j).isLinkAccessByRole())
			{
				// 不能链接
				if (!Tools.isAccessByExpression(listObject.get(j), request, I_CommonConstant.LIST_FIELD_RIGHT_LINK, conn))
					rightBit[j] ^= I_CommonConstant.LIST_FIELD_RIGHT_LINK;
			}
			formControl = listObject.get(j).getFormControl();
			// 检查完权限再检查是否表单控件
			if (formControl == I_TemplateConstant.QUERY_CONTROL_TYPE_CHECKBOX || formControl == I_TemplateConstant.QUERY_CONTROL_TYPE_RADIO)
			{
				// The handler is created lazily, so a null result means there are no checkbox or
				// radio columns and no script is written.
				if (fieldEvent == null)
					fieldEvent = new ListFieldEvent();
				fieldEvent.add(listObject.get(j));
			}
			// The first field with a URL operation switches on the delete form and names it
			// frmDel_<name>; after that, fields are not checked again.
			if (!isNeedDeleteForm)
			{
				if (listObject.get(j).getUrlOpration() != null)
				{
					isNeedDeleteForm = true;
					listObjectPara.setFormPrefix("frmDel_" + name);
				}
			}
			listObjectPara.get(j).setRightBit(rightBit[j]);
		}
		return fieldEvent;
	}

	/**
	 * Renders through a compiled DataListHtmlUnit: the first tokens once, the loop tokens for each
	 * row, padding rows up to limitRows, then the last tokens, and a default pager if the unit has
	 * no pagination token. A missing or uncompiled unit returns a red error text and logs to the
	 * console.
	 */
	private StringBuffer showQueryResultByUnit(I_ValuesObject request, ListResult listResult) throws Exception
	{
		String tempConfig = null;
		if (template != null)
			tempConfig = template.getTempConfig();
		ObjectCache cache = ObjectCache.getInstance(tempConfig, null);
		DataListHtmlUnit dh = (DataListHtmlUnit) cache.getHtmlUnit(unitId);
		NodeUnit nu;
		ArrayList _list = null;
		int pageNo = listObjectPara.getCurrentPage();
		StringBuffer content = new StringBuffer();
		int formControl = 0;
		// Paging is shown when the list style is 1 or a pagination unit id is set.
		boolean isShowPagintion = listObject.getListStyle() == 1 || listObjectPara.getPaginationId() > 0;
		int index = 0;
		if (dh == null)
		{
			content.append("<font color=\"red\">ERROR: 指定的数据列表单元不存在</font>");
			System.out.println("表单运行错误：模板[ID:" + component.getTemplatePara().getTemplate().getTemp_Id() + "]查询数据列表部件[" + this.component.getCnName() + "]对应的数据列表单元不存在");
			return content;
		}
		if (dh.getState() == 0)
		{
			content.append("<font color=\"red\">ERROR: 数据列表单元[<b>").append(dh.getUnitName()).append("</b>]未编译</font>");
			System.out.println("表单运行错误：模板[ID:" + component.getTemplatePara().getTemplate().getTemp_Id() + "]查询数据列表部件[" + this.component.getCnName() + "]对应的数据列表单元未编译");
			return content;
		}
		// 处理前面部分
		if (!component.isMultiArea())
		{
			// In a multi-area component no hidden forms are generated here; otherwise the delete
			// form (when needed) and the query form are added to tailHtml.
			if (isNeedDeleteForm)
				generateDelForm(listObject, listObjectPara.getTemp_Id());
			generateQueryForm(listResult, pageNo);
		}
		if (fieldEvent != null)
			content.append(fieldEvent.getJavaScriptEvent());
		if (dh.getFirstToken() != null)
		{
			_list = dh.getFirstToken();
			for (int x = 0; x < _list.size(); x++)
			{
				nu = (NodeUnit) _list.get(x);
				switch (nu.getType())
				{
				case I_CustomConstant.CUSTOM_TYPE_HTML:
					content.append(nu.getValue());
					break;
				case I_CustomConstant.CUSTOM_TYPE_VARIABLE:
					// Head and tail variables are evaluated with line number 1, so a v_or?
					// variable there gives the text after its colon.
					content.append(getVariableValue(nu.getValue(), listResult, 1));
					break;
				case I_CustomConstant.CUSTOM_TYPE_PAGINATION:
					if (isShowPagintion)
						showPagination(listResult, content, pageNo, true);
					break;
				}
			}
		}
		ListObjectBean lob;
		// y counts the field placeholders used so far in the current row and is mapped to a column
		// by nu.getIndex(y); r is the slot within a group of getNextCount() rows that share one
		// pass of the loop tokens.
		int y = 0;
		int r = 1;
		// 跳过不显示的列表行，为了支持v_no变量特别处理，列表不显示值的每个单元前面不显示序号
		int skipLine = 0;
		// The label lets a NEXT token end the whole row loop when the results run out.
		rows:
		for (int i = 0; i < listResult.length(); i++)
		{
			if (dh.getLoopToken() != null)
			{
				y = 0;
				lob = listResult.get(i);
				_list = dh.getLoopToken();
				for (int x = 0; x < _list.size(); x++)
				{
					nu = (NodeUnit) _list.get(x);
					switch (nu.getType())
					{
					case I_CustomConstant.CUSTOM_TYPE_HTML:
						content.append(nu.getValue());
						break;
					case I_CustomConstant.CUSTOM_TYPE_FIELD:
						index = nu.getIndex(y);
						// A placeholder past the row's last column outputs a blank without
						// advancing y.
						if (index >= lob.length())
						{
							content.append("&nbsp;");
							continue;
						}
						// A column without view right still uses up its placeholder, so the
						// columns after it keep their places.
						if (!listObjectPara.get(index).isHaveViewRight())
						{
							content.append("&nbsp;");
							y++;
							continue;
						}
						formControl = lob.get(index).getFormControl();
						// A control value of 0 or less, or 99, prints the link text; other values
						// render an input.
						if (formControl <= 0 || formControl == 99)
							content.append(lob.get(index).getLinkInfo());
						else
						{
							this.showNextFormControl(lob, formControl, content, index);
							// 隐藏控件不占位置，同一节点继续输出下一列
							if (formControl == I_TemplateConstant.QUERY_CONTROL_TYPE_HIDDEN)
								x--;
						}
						// y advances after every field, so when a hidden control re-runs the same
						// node, that node maps to the next column.
						y++;
						break;
					case I_CustomConstant.CUSTOM_TYPE_VARIABLE:
						if (nu.getValue().equalsIgnoreCase("v_no"))
						{
							// Row number across pages, minus the rows shown without one; for
							// example, page size 10, page 3, i=0 and no skipped rows gives 1 + 20
							// = 21.
							if (lob.isShowRowIndex())
								content.append(i + 1 - skipLine + listObjectPara.getPageSize() * (pageNo - 1));
							else
							{
								content.append("&nbsp;");
								skipLine++;
							}
						}
						else
							content.append(getVariableValue(nu.getValue(), listResult, i));
						break;
					case I_CustomConstant.CUSTOM_TYPE_NEXT:
						// Moves to the next result row inside the same pass of the loop tokens,
						// which is how several records share one repeated block; the outer for
						// loop's own i++ then moves past the last row used.
						i++;
						if (i >= listResult.length())
						{
							r++;
							break rows;
						}
						y = 0;
						lob = listResult.get(i);
						r++;
						// r wraps to 1 when it reaches the group size, marking the start of a new
						// group.
						if (r == dh.getNextCount())
							r = 1;
						continue;
					case 100:
						content.append(nu.getValue());
						break;
					}
				}
			}
		}
		// When the rows ended part-way through a group, r is the next free slot, and each
		// remaining slot up to getNextCount() gets the unit's empty markup.
		if (dh.getNextCount() > 1 && r > 1)
		{
			for (; r <= dh.getNextCount(); r++)
			{
				content.append(dh.getPureNextUnit(r - 1));
			}
		}
		// Pads with empty loop units up to limitRows. With groups it counts whole groups: limit 10
		// and group size 3 give 4 groups, 5 rows give 2 groups, so 2 blanks are added. Without
		// groups, limit 10 and 7 rows give 3 blanks. A negative difference adds none.
		if (limitRows > 0)
		{
			int p = 0;
			if (dh.getNextCount() > 1)
			{
				int _x = (limitRows - 1 + dh.getNextCount()) / dh.getNextCount();
				int _y = (listResult.length() - 1 + dh.getNextCount()) / dh.getNextCount();
				p = _x - _y;
			}
			else
			{
				p = limitRows - (listResult == null ? 0 : listResult.length());
			}
			for (int t = 0; t < p; t++)
			{
				if (t == 0)
					content.append("\r\n");
				content.append(dh.getPureLoopUnit()).append("\r\n");
			}
		}
		// 输出最后部分
		if (dh.getLastToken() != null)
		{
			_list = dh.getLastToken();
			for (int x = 0; x < _list.size(); x++)
			{
				nu = (NodeUnit) _list.get(x);
				switch (nu.getType())
				{
				case I_CustomConstant.CUSTOM_TYPE_HTML:
					content.append(nu.getValue());
					break;
				case I_CustomConstant.CUSTOM_TYPE_VARIABLE:
					content.append(getVariableValue(nu.getValue(), listResult, 1));
					break;
				case I_CustomConstant.CUSTOM_TYPE_PAGINATION:
					if (isShowPagintion)
						showPagination(listResult, content, pageNo, true);
					break;
				}
			}
		}
		// When the unit has no pagination token of its own, the pager is appended after everything
		// else.
		if (dh.getPaginationCount() == 0 && isShowPagintion)
		{
			this.showPagination(listResult, content, pageNo, true);
		}
		return content;
	}

	/**
	 * y here is a column index; for alias "t.amount" in column 2 the input gets id "<name>_2" and
	 * name "t_amount_2", with the value HTML-escaped.
	 */
	private void showNextFormControl(ListObjectBean lob, int formControl, StringBuffer content, int y)
	{
		if (y >= lob.length())
			return;
		content.append(this.getFormControlType(formControl));
		content.append(" id=\"").append(name).append("_" + y).append("\" name=\"" + listObject.get(y).getFieldAlias().replace('.', '_') + "_" + y + "\" value=\"").append(StringTools.toHtmlElementValue(String.valueOf(lob.get(y).getListFieldValue()))).append("\"");
		content.append(">");
	}

	/**
	 * Default layout: an outer table with an optional title, and an inner table with a header row,
	 * one row per result and an optional statistics row, followed by the pager. Rights are
	 * computed again into a local handler, so the script written at the end comes from this call
	 * rather than from the cached field.
	 */
	private StringBuffer showQueryResult(I_ValuesObject request, ListResult listResult) throws Exception
	{
		int pageNo = listObjectPara.getCurrentPage();
		StringBuffer content = new StringBuffer();
		int sortMethod = -1;
		int formControl = 0;
		// Text inputs get tab indexes starting at 10 and rising across all rows and columns.
		int tabIndex = 10;// tabIndex的起点
		// 只要存在一个表单控件数据，就可能会有javascript处理函数
		ListFieldEvent fieldEvent = null;
		boolean isShowPagintion = listObject.getListStyle() == 1 || listObjectPara.getPaginationId() > 0;
		content.append("<table id=\"tabOuter\" width=\"100%\" height=\"20\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\r\n");
		// 处理标题
		if (listObject.isShowMainTitle())
		{
			content.append("  <tr>\r\n");
			content.append("    <td align=\"center\" height=\"25\" class=\"queryTitle\">").append(listObject.getListName()).append("</td>\r\n");
			content.append("  </tr>\r\n");
		}
		content.append("<tr>\r\n");
		content.append("<td>\r\n");
		if (listResult != null)
		{
			content.append("<table id=\"queryTab\" class=\"queryTab\" width=\"100%\" cellpadding=\"4\" cellspacing=\"1\" border=\"0\">\r\n");
			content.append("<tr class=\"rsTitle\">").append(listObject.getShowSequence() == 1 && listObject.isShowColumnTitle() ? "<td class=\"csTitle\" noWrap align=\"center\" width=\"32\">序号</td>" : "");
			content.append("\r\n");
			// 初始化表单事件
			if (request.getType() == I_ValuesObject.TYPE_REQUEST)
				fieldEvent = validFieldPermission((HttpServletRequest) request.getValueObject());
			// 处理表头
			for (int j = 0; listObject.isShowColumnTitle() && j < listObject.length(); j++)
			{
				if (!listObjectPara.get(j).isHaveViewRight())// 不能查看
					continue;
				sortMethod = -1;
				formControl = listObject.get(j).getFormControl();
				if (formControl == I_TemplateConstant.QUERY_CONTROL_TYPE_HIDDEN)
					continue;
				// Checkbox and radio columns are never sortable (sortMethod -2), and they switch
				// on the delete form.
				if (formControl == I_TemplateConstant.QUERY_CONTROL_TYPE_CHECKBOX || formControl == I_TemplateConstant.QUERY_CONTROL_TYPE_RADIO)
				{
					isNeedDeleteForm = true;
					sortMethod = -2;
					content.append("<td").append(" class=\"csTitle\"").append(listObject.get(j).getWidthAttribute()).append(" noWrap align=\"center\"");
				}
				else
					content.append("<td").append(" class=\"csTitle\"").append(listObject.get(j).getWidthAttribute()).append(" noWrap align=\"center\"");
				// Only aliases containing a dot can be sorted. When the current sort is on this
				// field, a descending sort shows sort1 and calls reSort without a third argument;
				// otherwise it shows sort0 and passes 1.
				if ((listObject.get(j).getFieldAlias().indexOf(".") != -1) && sortMethod != -2)
				{
					// 看是否匹配字段
					if (this.isIncludeMatch(listObjectPara.getOtherSortField(), listObject.get(j).getFieldAlias()))
					{
						if (listObjectPara.getOtherSortField().toLowerCase().endsWith(" desc"))
						{
							sortMethod = 1;
							content.append(" style=\"cursor:pointer\" onclick=\"reSort('frmQuery_").append(name).append("','").append(listObject.get(j).getFieldAlias()).append("')\"");
						}
						else
						{
							sortMethod = 0;
							content.append(" style=\"cursor:pointer\" onclick=\"reSort('frmQuery_").append(name).append("','").append(listObject.get(j).getFieldAlias()).append("', 1)\"");
						}
					}
					else
					{
						content.append(" style=\"cursor:pointer\" onclick=\"reSort('frmQuery_").append(name).append("','").append(listObject.get(j).getFieldAlias()).append("')\"");
					}
				}
				content.append(this.doWithCheckBox(listObject.get(j), j));
				if (sortMethod >= 0)
					content.append("<img src=\"simg/sort").append(sortMethod).append(".gif\">");
				content.append("</td>");
			}
			content.append("</tr>\r\n");
			for (int i = 0; i < listResult.length(); i++)
			{
				// Row classes alternate by (i+1)%2, so the first row is rs1, the second rs0, and
				// so on.
				content.append("<tr").append(" class=\"rs").append((i + 1) % 2).append("\">");
				if (listObject.getShowSequence() == 1)
					content.append("<td").append(" class=\"cs").append((i + 1) % 2).append("\" noWrap>").append(i + 1 + listObjectPara.getPageSize() * (pageNo - 1)).append("</td>");
				for (int j = 0; j < listResult.get(i).length(); j++)
				{
					if (!listObjectPara.get(j).isHaveViewRight())// 不能查看
						continue;
					formControl = listResult.get(i).get(j).getFormControl();
					if (formControl <= 0 || formControl == 99)
						content.append("<td").append(" class=\"cs").append((i + 1) % 2).append("\"").append(listResult.get(i).get(j).getNoWrap() == 1 ? " noWrap" : "").append(">").append(listResult.get(i).get(j).getLinkInfo()).append("</td>");
					else
					{
						// Hidden inputs get no cell, so each row has the same number of cells as
						// the header, which also skips hidden fields.
						if (formControl != I_TemplateConstant.QUERY_CONTROL_TYPE_HIDDEN)
							content.append("<td").append(" class=\"cs").append((i + 1) % 2).append("\">");
						content.append(this.getFormControlType(formControl));
						content.append(" id=\"").append(name).append("_").append(j).append("\" name=\"");
						content.append(listObject.get(j).getFieldAlias().replace('.', '_')).append("_").append(j).append("\"");
						content.append(" value=\"").append(StringTools.toHtmlElementValue(String.valueOf(listResult.get(i).get(j).getListFieldValue()))).append("\"");
						if (formControl == I_TemplateConstant.QUERY_CONTROL_TYPE_TEXT)
							content.append(" tabIndex=\"").append(tabIndex++).append("\"");
						content.append(">");
						if (formControl != I_TemplateConstant.QUERY_CONTROL_TYPE_HIDDEN)
							content.append("</td>");
					}
				}
				content.append("</tr>\r\n");
			}
			if (listObject.getStatMethod() > 0)
			{
				this.showStatisticRow(content, listResult.length(), listResult.getTotalRecord());
			}
			content.append("</table>\r\n");
		}
		content.append("   </td>\r\n");
		content.append("</tr>\r\n");
		// 处理分页部分
		if (!component.isMultiArea())
		{
			if (isNeedDeleteForm)
				generateDelForm(listObject, listObjectPara.getTemp_Id());
			generateQueryForm(listResult, pageNo);
			if (isShowPagintion)
				showPagination(listResult, content, pageNo, false);
		}
		content.append("</table>\r\n");
		if (fieldEvent != null)
			content.append(fieldEvent.getJavaScriptEvent());
		return content;
	}

	/**
	 * i is the number of result rows, so this row's class continues the alternation. Stat method 1
	 * shows the total record count, method 2 shows the context's $count_j value, and any other
	 * method shows a blank. Hidden and unreadable fields are skipped, as in the header.
	 */
	private void showStatisticRow(StringBuffer content, int i, long totalRecord)
	{
		ListObject listObject = listObjectPara.getListObject();
		QueryListContext context = listObjectPara.getContext();
		content.append("<tr class=\"rs").append((i + 1) % 2).append("\">");
		if (listObject.getShowSequence() == 1)
		{
			content.append("<td").append(" class=\"cs").append((i + 1) % 2).append("\" noWrap>合计</td>");
		}
		for (int j = 0; j < listObject.length(); j++)
		{
			if (!listObjectPara.get(j).isHaveViewRight())// 不能查看
				continue;
			int formControl = listObject.get(j).getFormControl();
			if (formControl == I_TemplateConstant.QUERY_CONTROL_TYPE_HIDDEN)
				continue;
			String value = null;
			if (listObject.get(j).getStatMethod() == 1)
			{
				if (!listObjectPara.get(j).isHaveViewRight())// 不能查看
				{
					value = "&nbsp;";
				}
				else
				{
					value = totalRecord + "";
				}
			}
			else if (listObject.get(j).getStatMethod() == 2)
			{
				Object o = context.get("$count_" + j);
				if (o != null && listObjectPara.get(j).isHaveViewRight())
					value = String.valueOf(o);
				else
					value = "&nbsp;";
			}
			else
				value = "&nbsp;";
			content.append("<td").append(" class=\"cs").append((i + 1) % 2).append("\" noWrap>").append(value).append("</td>");
		}
		content.append("</tr>");
	}

	/**
	 * Builds the hidden POST form named by the form prefix, aimed at the frmQueryDelete iframe. It
	 * carries the list id, the template id and the name of the query form in deleteFormmName, plus
	 * empty fieldAlias and ids inputs for scripts to fill. The request attribute ensures the
	 * iframe is written only once per request.
	 */
	private void generateDelForm(ListObject list, int temp_Id)
	{
		StringBuffer delForm = new StringBuffer();
		delForm.append("<form name=\"").append(listObjectPara.getFormPrefix()).append("\" target=\"frmQueryDelete\" style=\"display:none\"").append(" method=\"post\">\r\n").append("<input type=\"hidden\" name=\"").append("fieldAlias").append("\">").append("<input type=\"hidden\" name=\"").append("list_Id").append("\" value=\"").append(list.getId()).append("\">\r\n");
		delForm.append("<input type=\"hidden\" name=\"").append("temp_Id").append("\" value=\"").append(temp_Id).append("\">\r\n");
		delForm.append("<input type=\"hidden\" name=\"").append("deleteFormmName").append("\" value=\"");
		delForm.append("frmQuery_").append(name).append("\">").append("<input type=\"hidden\" name=\"").append("ids").append("\">").append("</form>");
		if (myRequest.getAttribute("delForm") == null)
		{
			delForm.append("\r\n<iframe src=\"blank.htm\" name=\"frmQueryDelete\" style=\"display:none\"></iframe>");
			myRequest.setAttribute("delForm", "delForm");
		}
		tailHtml.append(delForm.toString());
	}

	/**
	 * Returns the closing ">" of the header cell plus its title. For a checkbox column whose title
	 * contains "#####", the first "#####" becomes a select-all checkbox for the inputs named
	 * <name>_<index>; a title of exactly "#####" also fixes the cell width at 25.
	 */
	private String doWithCheckBox(ListField field, int index)
	{
		String prefix = ">";
		if (field.getFormControl() == I_TemplateConstant.QUERY_CONTROL_TYPE_CHECKBOX)
		{
			if (field.getListItemName().indexOf("#####") != -1)
			{
				if (field.getListItemName().equals("#####"))
					prefix = " width=\"25\">";
				return prefix + field.getListItemName().replaceFirst("#####", "<input type=\"checkbox\" onclick=\"selectAll(document.all['" + this.name + "_" + index + "'], this.checked)\">");
			}
			else
				return prefix + field.getListItemName();
		}
		else
			return prefix + field.getListItemName();
	}

	/**
	 * Used for list style 2: writes a form that carries only the sort field and no page fields. It
	 * is written only for servlet requests, and only when the default layout shows column titles
	 * or a delete form is needed.
	 */
	private void showDirectPagination(ListResult listResult)
	{
		if ((unitId == -1 && listObject.isShowColumnTitle()) || isNeedDeleteForm)
		{
			if (myRequest.getType() == I_ValuesObject.TYPE_REQUEST)
			{
				tailHtml.append("<form name=\"frmQuery_").append(name).append("\" style=\"display:none\" method=\"post\" action=\"").append(action).append("\"").append(">\r\n");
				tailHtml.append("<input type=\"hidden\" name=\"otherSortField\" value=\"").append(StringTools.toHtmlElementValue(listObjectPara.getOtherSortField())).append("\">\r\n");
				tailHtml.append("</form>\r\n");
			}
		}
	}

	/**
	 * A pagination id of 0 or less uses the built-in pager; otherwise the cached
	 * PaginationHtmlUnit is rendered by Tools.showPagination against frmQuery_<name> and the
	 * stored action.
	 */
	private void showPagination(ListResult listResult, StringBuffer content, int pageNo, boolean addHtmlTable)
	{
		if (listObjectPara.getPaginationId() <= 0)
			this._showPagination(listResult, pageNo, content, addHtmlTable);
		else
		{
			String tempConfig = null;
			if (template != null)
				tempConfig = template.getTempConfig();
			ObjectCache cache = ObjectCache.getInstance(tempConfig, null);
			PaginationHtmlUnit phu = (PaginationHtmlUnit) cache.getHtmlUnit(listObjectPara.getPaginationId());
			if (phu == null)
				content.append("<font color=\"red\">ERROR: 指定的分页样式不存在</font>");
			else if (phu.getState() == 0)
				content.append("<font color=\"red\">ERROR: 指定的分页样式[<b>").append(phu.getUnitName()).append("</b>]未编译</font>");
			else
				content.append(Tools.showPagination(listResult, listObjectPara, phu, "frmQuery_" + name, action));
		}
	}

	/**
	 * Hidden form frmQuery_<name>, named by the pager and sort links, that posts to the stored
	 * action with the total page, the current page, the sort field and the carried-over posted
	 * parameters.
	 */
	private void generateQueryForm(ListResult listResult, int pageNo)
	{
		if (listObjectPara.getListStyle() == 2)
		{
			this.showDirectPagination(listResult);
		}
		else
		{
			tailHtml.append("<form name=\"frmQuery_").append(name).append("\" style=\"display:none\" method=\"post\" action=\"").append(action).append("\"").append(">\r\n");
			tailHtml.append("<input type=\"hidden\" name=\"totalPage\" value=\"").append(listResult.getTotalPage()).append("\">\r\n");
			tailHtml.append("<input type=\"hidden\" name=\"currentPage\" value=\"").append(pageNo).append("\">\r\n");
			tailHtml.append("<input type=\"hidden\" name=\"otherSortField\" value=\"").append(StringTools.toHtmlElementValue(listObjectPara.getOtherSortField())).append("\">\r\n");
			if (formElements != null)
				tailHtml.append(formElements);
			tailHtml.append("</form>\r\n");
		}
	}

	/**
	 * addHtmlTable wraps the pager in its own table when it is not already inside the outer table
	 * of showQueryResult. First and previous are plain text when pageNo is 1 or less, next and
	 * last when pageNo has reached the total; the select lists pages 1 to the total.
	 */
	private void _showPagination(ListResult listResult, int pageNo, StringBuffer content, boolean addHtmlTable)
	{
		if (addHtmlTable)
			content.append("<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\r\n");
		content.append("  <tr>\r\n");
		content.append("    <td>\r\n");
		content.append("     <table width=\"100%\" height=\"20\" border=\"0\" cellpadding=\"1\" cellspacing=\"1\">\r\n");
		content.append("       <tr class=\"rs2\">\r\n");
		content.append("        <td height=\"20\" valign=\"bottom\">\r\n");
		content.append("           第&nbsp;").append(listResult.getCurrentPage()).append("&nbsp;页&nbsp;/&nbsp;共&nbsp;").append(listResult.getTotalPage()).append("&nbsp;页\r\n");
		content.append("        </td>\r\n");
		content.append("        <td width=\"52\" valign=\"bottom\">");
		if (pageNo <= 1)
			content.append("首&nbsp;页");
		else
			content.append("<a href=\"javascript:goPage('frmQuery_").append(name).append("',1);\">首&nbsp;页</a>");
		content.append("</td>");
		content.append("<td width=\"52\" valign=\"bottom\">");
		if (pageNo <= 1)
			content.append("上一页");
		else
			content.append("<a href=\"javascript:goPage('frmQuery_").append(name).append("',").append(listResult.getCurrentPage() - 1).append(");\">上一页</a>");
		content.append("</td>");
		content.append("<td width=\"52\" valign=\"bottom\">");
		if (pageNo >= listResult.getTotalPage())
			content.append("下一页");
		else
			content.append("<a href=\"javascript:goPage('frmQuery_").append(name).append("',").append(listResult.getCurrentPage() + 1).append(");\">下一页</a>");
		content.append("</td>");
		content.append("<td width=\"52\" valign=\"bottom\">");
		if (pageNo >= listResult.getTotalPage())
			content.append("末&nbsp;页");
		else
			content.append("<a href=\"javascript:goPage('frmQuery_").append(name).append("',").append(listResult.getTotalPage()).append(");\">末&nbsp;页</a>");
		content.append("</td>");
		content.append("<td valign=\"bottom\">至");
		content.append("<select onchange=\"javascript:goPage('frmQuery_").append(name).append("',this.options[this.selectedIndex].value);\">");
		for (int i = 1; i <= listResult.getTotalPage(); i++)
		{
			content.append("     <option  value=\"").append(i).append("\"").append(pageNo == i ? " selected" : "").append(">").append(i).append("</option>\r\n");
		}
		content.append("</select>页</td>");
		content.append("      </tr>");
		content.append("    </table>");
		content.append("   </td>");
		content.append("  </tr>\r\n");
		if (addHtmlTable)
			content.append("\r\n</table>");
	}

	/**
	 * Returns an unclosed input tag; the callers add id, name and value attributes and then close
	 * it.
	 */
	private String getFormControlType(int type)
	{
		String typeStr = null;
		switch (type)
		{
		case I_TemplateConstant.QUERY_CONTROL_TYPE_RADIO:
			typeStr = "<input class=\"rd\" type=\"radio\"";
			break;
		case I_TemplateConstant.QUERY_CONTROL_TYPE_CHECKBOX:
			typeStr = "<input class=\"ck\" type=\"checkbox\"";
			break;
		case I_TemplateConstant.QUERY_CONTROL_TYPE_TEXT:
			typeStr = "<input type=\"text\" class=\"ip\"";
			break;
		case I_TemplateConstant.QUERY_CONTROL_TYPE_HIDDEN:
			typeStr = "<input type=\"hidden\"";
			break;
		}
		return typeStr;
	}

	/**
	 * True when the sort string starts with the alias and the alias ends exactly at the first
	 * space or at the end: "t.name desc" matches "t.name" (6 and 6), but "t.names" does not.
	 */
	private boolean isIncludeMatch(String otherSortField, String fieldAlias)
	{
		if (otherSortField.equals(""))
			return false;
		int len = fieldAlias.length();
		int index = otherSortField.indexOf(" ");
		if (index == -1)
			index = otherSortField.length();
		if (otherSortField.startsWith(fieldAlias))
			return len == index;
		else
			return false;
	}

	private boolean isAssisInit = false;
	private QueryAssisUnit qaueryAssis = null;

	/**
	 * The assistant is looked up from the "assis" request parameter; isAssisInit is set even when
	 * that parameter is blank, so the lookup runs at most once.
	 */
	private void createQueryAssisUnit(ListResult result)
	{
		String assisId = this.myRequest.getParameter("assis");
		if (!StringTools.isBlankStr(assisId))
		{
			qaueryAssis = QueryAssisUnit.getQueryAssisUnit(this.listObject, result, this.udm, assisId);
			if (qaueryAssis != null)
				qaueryAssis.listObjectPara = this.listObjectPara;
		}
		isAssisInit = true;
	}

	/**
	 * Resolves V_total, v_count_N, v_or?a:b and v_assis here, and passes any other name to the
	 * component. For "v_or?x:y", an odd line number gives "y" and an even one gives "x"; row loops
	 * pass the 0-based row index, so the first row gets "x".
	 */
	private String getVariableValue(String name, ListResult result, int lineNumber)
	{
		if (name.equalsIgnoreCase("V_total"))
			return result.getTotalRecord() + "";
		if (name.toLowerCase().startsWith("v_count_"))
		{
			QueryListContext context = listObjectPara.getContext();
			// The text after "v_count_" is parsed as a column index; a non-numeric suffix throws
			// NumberFormatException, which doQueryByNormal reports as code -1.
			int index = Integer.parseInt(name.substring(8));
			Object o = context.get("$count_" + index);
			if (o != null && listObjectPara.get(index).isHaveViewRight())
			{
				return StringTools.getFormatFloatValue(String.valueOf(o), listObjectPara.get(index).getPrecision(), listObjectPara.get(index).isShowByThousand());
			}
			return "&nbsp;";
		}
		else if (name.toLowerCase().startsWith("v_or?"))
		{
			int pos1 = name.indexOf("?");
			int pos2 = name.indexOf(":");
			if ((pos1 == -1) || (pos2 == -1) || (pos2 < pos1))
				return "";
			int o = lineNumber % 2;
			return o == 1 ? name.substring(pos2 + 1) : name.substring(pos1 + 1, pos2);
		}
		else if (name.toLowerCase().startsWith("v_assis"))
		{
			if (!isAssisInit)
				createQueryAssisUnit(result);
			if (qaueryAssis == null)
				return "<font color=\"red\">错误：指定的查询辅助输入映射未定义</font>";
			return qaueryAssis.getAssisValueString(lineNumber);
		}
		else
			return component.getVariableValue(name);
	}
}
