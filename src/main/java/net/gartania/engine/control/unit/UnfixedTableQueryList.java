/*
 * Builds the HTML edit table for a sub-table component. The caller sets the data manager and the
 * list parameters first, since setListObjectPara supplies the listObject. doQueryByNormal then
 * runs the query through the data manager, optionally runs an after-action class, works out each
 * column's control type from permissions, and renders either a default table or a compiled cached
 * unit. While rendering it collects select-initialisation script, which getImmediateScript returns
 * afterwards, so that call must follow doQueryByNormal.
 */
package net.gartania.engine.control.unit;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import net.gartania.db.CodeFactory;
import net.gartania.engine.ListField;
import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectBean;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ListResult;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.MessageObject;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.common.Tools;
import net.gartania.engine.control.UnFixedTable;
import net.gartania.engine.manager.UserDataManager;
import net.gartania.engine.node.DataListHtmlUnit;
import net.gartania.engine.node.NodeUnit;
import net.gartania.engine.node.context.QueryListContext;
import net.sylaria.common.I_CommonConstant;
import net.sylaria.common.I_CustomConstant;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * <p>
 * Title: 表单引擎
 * </p>
 *
 * <p>
 * Description: 不定长数据(子表)的编辑列表输出
 * </p>
 * 每列按ControlStyle输出：-1 不显示，0 只读，大于0 可编辑(3 代码辅助录入，9 代码下拉框，11 文件上载)。
 * 表单元素的名称与UnfixedTableEdit读取时一致：部件名_字段别名(.换为_)，代码辅助录入的代码值加_code，
 * 顺序字段为 部件名_SeqField，删除的行为 部件名_DeleteRow。
 */
public class UnfixedTableQueryList
{
	/**
	 * May be null; the permission checks and the after-action are then skipped.
	 */
	private HttpServletRequest request = null;

	private UnFixedTable component = null;

	/**
	 * Indexed in step with listObject: style[j] and listObject.get(j) describe the same column.
	 */
	private ControlStyle[] style = null;

	/**
	 * 部件名称，用于表单元素的命名
	 */
	private String name = null;

	private String afterActionClass = null;

	/**
	 * 不定长数据编辑单元，-1时输出缺省格式
	 */
	private int unitId = -1;

	/**
	 * 顺序字段的列表字段ID
	 */
	private int sequenceId = -1;

	private UserDataManager udm = null;

	/**
	 * 至少输出的行数
	 */
	private int limitRows = 1;

	private ListObjectPara listObjectPara = null;

	private ListObject listObject = null;

	/**
	 * 本次输出时各列的控件类型(按权限调整后)
	 */
	private int[] controlTypes = null;

	/**
	 * 输出后需要立即执行的脚本(代码下拉框的初始值)
	 */
	private StringBuffer immediateScript = new StringBuffer();

	/**
	 * Read once per instance and passed to the query context.
	 */
	private String encoding = Configuration.getInstance().getContentEncoding();

	public UnfixedTableQueryList(HttpServletRequest request, UnFixedTable component, ControlStyle[] style)
	{
		this.request = request;
		this.component = component;
		this.style = style;
		this.name = component.getComponentName();
	}

	public void setAfterActionClass(String afterActionClass)
	{
		this.afterActionClass = afterActionClass;
	}

	public void setUnitId(int unitId)
	{
		this.unitId = unitId;
	}

	public void setSequenceId(int sequenceId)
	{
		this.sequenceId = sequenceId;
	}

	public void setDataManager(UserDataManager udm)
	{
		this.udm = udm;
	}

	public void setLimitRows(int limitRows)
	{
		this.limitRows = limitRows;
	}

	public void setListObjectPara(ListObjectPara listObjectPara)
	{
		this.listObjectPara = listObjectPara;
		// Must be called before doQueryByNormal, which reads listObject.
		this.listObject = listObjectPara.getListObject();
	}

	/**
	 * 查询并输出编辑列表，出错时状态码为-1，信息为错误内容
	 */
	public MessageObject doQueryByNormal(I_ValuesObject _request)
	{
		MessageObject mo = new MessageObject();
		ListResult listResult = null;
		try
		{
			// The context is attached to the parameters before makeQuery so the query can use it;
			// the result and connection are added after the query.
			QueryListContext context = new QueryListContext(listObject, _request, component.getTemplatePara());
			context.setEncoding(encoding);
			listObjectPara.setContext(context);
			listResult = udm.makeQuery(listObjectPara);
			context.setListResult(listResult);
			context.setConnection(udm.getConnection());
			// Storage is set before the after-action and rendering, so it stays filled even if a
			// later step fails and the code becomes -1.
			mo.setStorage(new Object[] { listObject, listResult });

			// 执行后继动作
			if (afterActionClass != null && request != null)
			{
				// The template's own context is reused when present; otherwise a new one is built
				// from this request and the data manager's connection.
				TemplateContext _context = component.getTemplatePara().getContext();
				// The class needs a usable no-argument constructor and must implement
				// I_TemplateAction; any failure is caught below as code -1.
				I_TemplateAction _action = (I_TemplateAction) Class.forName(afterActionClass).newInstance();
				if (_context == null)
				{
					_context = new TemplateContext(request, null, request.getSession().getServletContext(), component.getTemplatePara());
					_context.setConn(udm.getConnection());
				}
				_context.setListResult(listResult);
				_context.setListObjectPara(listObjectPara);
				_action.execute(_context);
			}

			// Must run after the query and before rendering, because getCellHtml reads
			// controlTypes. Clearing the script keeps repeated calls from piling up initialisation
			// calls.
			initControlTypes();
			immediateScript.setLength(0);
			if (unitId == -1)
				mo.setMessage(showByDefault(listResult).toString());
			else
				mo.setMessage(showByUnit(listResult).toString());
		}
		catch (Exception ex)
		{
			// Any failure gives code -1 with the exception's message, which may be null.
			ex.printStackTrace();
			mo.setCode(-1);
			mo.setMessage(ex.getMessage());
		}
		return mo;
	}

	/**
	 * 输出后需要执行的脚本
	 */
	public String getImmediateScript()
	{
		// Returning "" avoids writing an empty script block.
		if (immediateScript.length() == 0)
			return "";
		return "\r\n<script language=\"JavaScript\">\r\n<!--\r\n" + immediateScript.toString() + "//-->\r\n</script>\r\n";
	}

	/**
	 * 按查看和链接权限调整各列的控件类型：无查看权限的列不显示，无链接权限的列只读
	 */
	private void initControlTypes()
	{
		// A null connection is passed to the permission checks when no data manager is set.
		Connection conn = udm == null ? null : udm.getConnection();
		controlTypes = new int[style.length];
		for (int j = 0; j < style.length; j++)
		{
			controlTypes[j] = style[j].getControlType();
			// Without a request, or for style columns beyond the list object, the configured type
			// is kept.
			if (request == null || j >= listObject.length())
				continue;
			ListField field = listObject.get(j);
			// A denied view sets -1 and hides the column even if it is editable; a denied link
			// only downgrades an editable type to 0, e.g. 9 becomes 0.
			if (field.isViewAccessByRole() && !Tools.isAccessByExpression(field, request, I_CommonConstant.LIST_FIELD_RIGHT_READ, conn))
				controlTypes[j] = -1;
			else if (controlTypes[j] > 0 && field.isLinkAccessByRole() && !Tools.isAccessByExpression(field, request, I_CommonConstant.LIST_FIELD_RIGHT_LINK, conn))
				controlTypes[j] = 0;
		}
	}

	/**
	 * 是否作为隐藏值输出的列(系统字段、顺序字段)
	 */
	private boolean isHiddenColumn(int j)
	{
		// Such columns are written as hidden inputs by getRowHiddenHtml and skipped as table
		// cells.
		return style[j].isSequenceField() || style[j].isSystemField();
	}

	private StringBuffer showByDefault(ListResult listResult) throws Exception
	{
		StringBuffer content = new StringBuffer();
		content.append("<table id=\"").append(name).append("_table\" width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"2\">\r\n");
		if (component.isShowColumnName())
		{
			content.append("<tr>");
			for (int j = 0; j < style.length; j++)
			{
				if (controlTypes[j] == -1 || isHiddenColumn(j))
					continue;
				content.append("<th>").append(StringTools.ifNull(listObject.get(j).getListItemName())).append("</th>");
			}
			// The delete column is always added after the visible columns.
			content.append("<th>删除</th></tr>\r\n");
		}
		int rows = listResult == null ? 0 : listResult.length();
		// Short results are padded: 0 rows with limitRows 1 give one blank row with lob null,
		// empty controls and a disabled delete box.
		int total = Math.max(rows, limitRows);
		for (int i = 0; i < total; i++)
		{
			ListObjectBean lob = (i < rows) ? listResult.get(i) : null;
			content.append("<tr>");
			boolean isFirst = true;
			for (int j = 0; j < style.length; j++)
			{
				if (controlTypes[j] == -1 || isHiddenColumn(j))
					continue;
				content.append("<td>");
				// Hidden values go into the first visible cell, so each row carries them exactly
				// once.
				if (isFirst)
				{
					content.append(getRowHiddenHtml(lob));
					isFirst = false;
				}
				content.append(getCellHtml(lob, j, i)).append("</td>");
			}
			content.append("<td>");
			// If no column was visible, the hidden values go into the delete cell instead.
			if (isFirst)
				content.append(getRowHiddenHtml(lob));
			content.append(getDeleteHtml(lob)).append("</td></tr>\r\n");
		}
		content.append("</table>\r\n");
		content.append(getTailFormHtml());
		return content;
	}

	private StringBuffer showByUnit(ListResult listResult) throws Exception
	{
		String tempConfig = null;
		if (component.getTemplate() != null)
			tempConfig = component.getTemplate().getTempConfig();
		// The unit is looked up in the cache for the template's configuration; a unit of another
		// class fails the cast and ends as code -1.
		DataListHtmlUnit dh = (DataListHtmlUnit) ObjectCache.getInstance(tempConfig, null).getHtmlUnit(unitId);
		StringBuffer content = new StringBuffer();
		if (dh == null)
			throw new Exception("指定的不定长数据编辑单元不存在");
		if (dh.getState() == 0)
			throw new Exception("不定长数据编辑单元[" + dh.getUnitName() + "]未编译");

		// The first tokens are written once, the loop tokens once per row with the same padding as
		// the default layout, and the last tokens once.
		appendTokens(dh.getFirstToken(), null, 0, content);
		int rows = listResult == null ? 0 : listResult.length();
		int total = Math.max(rows, limitRows);
		for (int i = 0; i < total; i++)
		{
			appendTokens(dh.getLoopToken(), (i < rows) ? listResult.get(i) : null, i, content);
		}
		appendTokens(dh.getLastToken(), null, 0, content);
		content.append(getTailFormHtml());
		return content;
	}

	/**
	 * 输出单元的标记：0 文本，4 列，6 变量(v_no 行号，v_editRow 行的隐藏值，v_unfix_delete 删除框，v_title 列标题)
	 */
	private void appendTokens(ArrayList tokens, ListObjectBean lob, int row, StringBuffer content) throws Exception
	{
		if (tokens == null)
			return;
		// y counts the field tokens met so far in this token list and is passed to getIndex.
		int y = 0;
		for (int x = 0; x < tokens.size(); x++)
		{
			NodeUnit nu = (NodeUnit) tokens.get(x);
			switch (nu.getType())
			{
			case I_CustomConstant.CUSTOM_TYPE_HTML:
				content.append(nu.getValue());
				break;
			case I_CustomConstant.CUSTOM_TYPE_FIELD:
				int index = nu.getIndex(y++);
				// An index past the styles, or a column hidden by permission, writes &nbsp; in its
				// place.
				if (index < style.length && controlTypes[index] != -1)
					content.append(getCellHtml(lob, index, row));
				else
					content.append("&nbsp;");
				break;
			case I_CustomConstant.CUSTOM_TYPE_VARIABLE:
				String v = nu.getValue();
				if (v.equalsIgnoreCase(I_CustomConstant.VARIABLE_LIST_SEQUENCE))
					content.append(row + 1);
				else if (v.equalsIgnoreCase(I_CustomConstant.VARIABLE_EDITROW))
					content.append(getRowHiddenHtml(lob));
				else if (v.equalsIgnoreCase(I_CustomConstant.VARIABLE_UNFIX_DELETE_ROW))
					content.append(getDeleteHtml(lob));
				else
					content.append(component.getVariableValue(v));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 行的隐藏值：顺序字段和系统字段
	 */
	private String getRowHiddenHtml(ListObjectBean lob)
	{
		StringBuffer sb = new StringBuffer();
		for (int j = 0; j < style.length; j++)
		{
			if (!isHiddenColumn(j))
				continue;
			// The sequence field gets the fixed name _SeqField; the other hidden columns use the
			// normal control name, and all carry the code value.
			String ctrlName = style[j].isSequenceField() ? name + "_SeqField" : getControlName(j);
			sb.append("<input type=\"hidden\" name=\"").append(ctrlName).append("\" value=\"")
					.append(StringTools.toHtmlElementValue(getValue(lob, j, true))).append("\">");
		}
		return sb.toString();
	}

	private String getDeleteHtml(ListObjectBean lob)
	{
		// Padding rows get a disabled box, so only real rows can be flagged.
		return "<input type=\"checkbox\" name=\"" + name + "_DeleteFlag\"" + (lob == null ? " disabled" : "") + ">";
	}

	/**
	 * 删除的行(由页面脚本填写顺序字段值)和操作类型
	 */
	private String getTailFormHtml()
	{
		return "<input type=\"hidden\" name=\"" + name + "_DeleteRow\" id=\"" + name + "_DeleteRow\" value=\"\">\r\n";
	}

	private String getControlName(int j)
	{
		// For component "sub" and alias "t.amount" this gives "sub_t_amount".
		return name + "_" + listObject.get(j).getFieldAlias().replace('.', '_');
	}

	/**
	 * 取列的值，isCode为true时代码项取代码值
	 */
	private String getValue(ListObjectBean lob, int j, boolean isCode)
	{
		// A padding row (null lob) or a row shorter than the column index gives "".
		if (lob == null || j >= lob.length())
			return "";
		// The code value is used only for code items with a non-blank code; otherwise the original
		// value is used.
		if (isCode && listObject.get(j).isCodeItem() && !StringTools.isBlankStr(lob.get(j).getCodeValue()))
			return lob.get(j).getCodeValue();
		return StringTools.ifNull(lob.get(j).getOriginalValue());
	}

	/**
	 * 输出一个单元格的控件
	 */
	private String getCellHtml(ListObjectBean lob, int j, int row) throws Exception
	{
		int type = controlTypes[j];
		String ctrlName = getControlName(j);
		String cssStyle = StringTools.isBlankStr(style[j].getStyle()) ? "" : " style=\"" + style[j].getStyle() + "\"";
		StringBuffer sb = new StringBuffer();
		if (type == 0)
		{
			// Read-only cells show the display value as it is; a blank value shows as &nbsp;.
			String show = (lob == null || j >= lob.length()) ? "" : lob.get(j).getListFieldValue();
			return StringTools.isBlankStr(show) ? "&nbsp;" : show;
		}
		if (type == I_TemplateConstant.QUERY_CONTROL_TYPE_FILE)
		{
			// A file input cannot be prefilled, so the current value is shown as text above it.
			String value = getValue(lob, j, false);
			if (!value.equals(""))
				sb.append(StringTools.toHtmlString(value)).append("<br>");
			sb.append("<input type=\"file\" name=\"").append(ctrlName).append("\"").append(cssStyle).append(">");
			return sb.toString();
		}
		if (style[j].isCodeItem() && type == I_TemplateConstant.QUERY_CONTROL_TYPE_SELECT && !style[j].isSystemCodeItem())
		{
			String codeItem = style[j].getCodeItem();
			// The code item is split at its first dot into the two aliases passed to
			// getCodeOptionsByAlias, e.g. "a.b" gives "a" and "b".
			int pos = codeItem.indexOf('.');
			CodeFactory cf = new CodeFactory(component.getTemplate() == null ? null : component.getTemplate().getTempConfig());
			cf.setConnection(udm == null ? null : udm.getConnection());
			// When the field saves codes, the code value selects the option; otherwise the
			// original value does.
			String value = getValue(lob, j, style[j].isSaveCode());
			sb.append("<select name=\"").append(ctrlName).append("\"").append(cssStyle).append("><option value=\"\"></option>");
			sb.append(cf.getCodeOptionsByAlias(codeItem.substring(0, pos), codeItem.substring(pos + 1), value, style[j].isSaveCode()));
			sb.append("</select>");
			// A non-empty value adds a call such as initUnfixSelect("sub_x", 2, "01"); to the
			// script that getImmediateScript returns.
			if (!value.equals(""))
				immediateScript.append("initUnfixSelect(\"").append(ctrlName).append("\", ").append(row).append(", \"")
						.append(StringTools.toJavaScript(value)).append("\");\r\n");
			return sb.toString();
		}
		// A code item with a text control shows its display value read-only, while a hidden _code
		// input carries the code value; other text inputs carry the original value.
		boolean isCodeInput = listObject.get(j).isCodeItem() && type == I_TemplateConstant.QUERY_CONTROL_TYPE_TEXT;
		sb.append("<input type=\"text\" name=\"").append(ctrlName).append("\" value=\"")
				.append(StringTools.toHtmlElementValue(isCodeInput ? (lob == null ? "" : lob.get(j).getListFieldValue()) : getValue(lob, j, false)))
				.append("\"").append(cssStyle);
		if (isCodeInput)
			sb.append(" readonly");
		sb.append(">");
		if (isCodeInput)
		{
			sb.append("<input type=\"hidden\" name=\"").append(ctrlName).append("_code\" value=\"")
					.append(StringTools.toHtmlElementValue(getValue(lob, j, true))).append("\">");
		}
		return sb.toString();
	}
}
