/*
 * Links an edit or mixed form template to a workflow instance. Workflow settings are read from
 * template tags; when those are absent, they come from the "wflow" component's attributes and,
 * outside debug mode, are cached back as tags. The instance id comes from the request, can be
 * converted by a static convInstanceId method loaded by reflection, and is counted against the
 * bound table. When a matching row exists, the template parameters switch to edit type 1 with a
 * query string on that field, and the context is refreshed. valid() reads the fieldAlias that
 * execute stored on this instance, so it relies on execute having run first.
 */
package net.gartania.engine.control.action;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.ComponentData;
import net.gartania.engine.FieldDataTypeValue;
import net.gartania.engine.Template;
import net.gartania.engine.TemplateField;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.I_TemplatePara;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.control.io.ComponentParser;
import net.gartania.engine.manager.TemplateManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.common.Operator;
import net.sylaria.common.exception.TemplateInitException;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * <p>
 * Description:工作流关联信息(该Action主要用于实例单据类型的工作流)
 * </p>
 * <p>
 * 设置模板属性_wfComponentId_、_instanceId_、_fieldAlias_ 、_interfaceClass_属性
 * </p>
 * <p>
 * 将工作流组件设定的属性传递给模板定制基类，保证工作流组件生成HTML后，页面在视图转变成编辑模板时，如果
 * 流程实例已经存在，则将实例值写入页面上的单据字段中(根据工作流组件的实例字段的设置项)
 * 如果实现了convInstanceId方法，则将其返回的值作为查询的实例ID
 * </p>
 */
public class WorkflowRelateAction implements I_TemplateAction
{
	/**
	 * Monitor for writing the cached tags; the literal is interned, so every instance locks the
	 * same object.
	 */
	private static final String LOCKED = "locked";
	/**
	 * Table-qualified field such as "t1.INS_ID" that holds the instance id; set by execute and
	 * read by valid.
	 */
	private String fieldAlias = null;
	/**
	 * Never assigned in this class, so getErrorMessage returns null.
	 */
	private String errorMessage = null;

	@Override
	public int execute(TemplateContext context) throws Exception
	{
		I_TemplatePara para = context.getTemplatePara();
		Template template = para.getTemplate();

		//只对单据模板的编辑和添加起作用
		if (template.getAccessMethod() != I_TemplateConstant.TEMPLATE_TYPE_EDIT && template.getAccessMethod() != I_TemplateConstant.TEMPLATE_TYPE_MIXED)
		{
			// Every return in execute yields 1; failures surface only as thrown exceptions.
			return 1;
		}
		// A null _instanceId_ means no earlier run has cached the settings, which triggers the
		// component scan below.
		String wfComponentId = (String) template.getTag("_wfComponentId_");
		String wfInstancePara = (String) template.getTag("_instanceId_");
		String ctlField = (String) template.getTag("_insFieldName_");
		fieldAlias = (String) template.getTag("_fieldAlias_");
		String workflowClass = (String) template.getTag("_interfaceClass_");
		String notValidTempSave = (String) template.getTag("_notValidTempSave_");
		//该标准流程业务字段的数据类型
		Integer fieldType = (Integer) template.getTag("_fieldType_");
		int fieldTypeValue = 0;
		if (fieldType != null)
		{
			fieldTypeValue = fieldType.intValue();
		}

		//wfInstancePara为null，表示之前没有添加组件信息，现从组件中取值
		if (wfInstancePara == null)
		{
			ComponentData cData = null;
			String id = null;
			// Takes the first component whose type id is "wflow"; its HTML element id becomes the
			// prefix of the posted field names.
			Enumeration enums = template.getComponentIds();
			while (enums.hasMoreElements())
			{
				id = (String) enums.nextElement();
				ComponentData otherData = template.getComponent(id);
				//是否工作流组件
				if (otherData.getId().equals("wflow"))
				{
					cData = otherData;
					break;
				}
			}
			if (cData != null)
			{
				ComponentParser cp = new ComponentParser();
				// parseAttribute lower-cases keys, so lookups use lower-case names such as
				// "instanceid".
				Map attributes = cp.parseAttribute(cData.getAttr());
				wfComponentId = cData.getHtmlElement();
				wfInstancePara = (String) attributes.get("instanceid");
				ctlField = (String) attributes.get("instancefield");
				workflowClass = (String) attributes.get("interfaceclass");

				String saveButton = (String) attributes.get("savebutton");
				//如果是通过自定义函数控制是否临时保存

				if (null != saveButton && saveButton.charAt(0) == '$')
				{
					// A savebutton value starting with '$' is treated as function-controlled
					// temporary saving.
					notValidTempSave = "true";
				}

				// The field named by instancefield must be bound in the template, or
				// initialisation fails here.
				TemplateField tField = template.getFieldByName(ctlField);
				if (tField == null)
				{
					throw new TemplateInitException("工作流实例关联的表单字段[" + ctlField + "]不存在，请检查名称或字段的绑定标记");
				}
				fieldAlias = tField.getFieldAlias();
				TemplateManager tm = TemplateManager.getInstance();
				tm.setConnection(context.getConn());
				// The type is looked up in the database by field id and later decides how the
				// query parameter is bound.
				fieldTypeValue = Tools.getFieldType(tm.getFieldTypeById(tField.getField_Id()));

				//如果不是调试状态
				if (wfInstancePara != null && fieldAlias != null && !Configuration.getInstance().isDebug())
				{
					synchronized (LOCKED)
					{
						template.setTag("_wfComponentId_", wfComponentId);
						template.setTag("_interfaceClass_", workflowClass);
						template.setTag("_instanceId_", wfInstancePara);
						template.setTag("_fieldAlias_", fieldAlias);
						template.setTag("_fieldType_", new Integer(fieldTypeValue));

						// Any non-empty value is cached as "true".
						if (null != notValidTempSave && !"".equals(notValidTempSave))
						{
							template.setTag("_notValidTempSave_", "true");
						}
					}
				}
			}
		}

		HttpServletRequest request = context.getRequest();
		String insValue = null;
		// POST reads fields prefixed with the component id; for component "wf1" these are
		// "wf1_Ins_Id", "wf1_Wf_Id" and so on. A POST without a component id leaves insValue null,
		// so the method returns at the blank check.
		if (request.getMethod().equals("POST"))
		{
			if (wfComponentId != null)
			{
				insValue = context.getReqParameter(wfComponentId + "_Ins_Id");
				//如果POST请求中包含流程ID和任务ID，写入请求属性和上下文
				String wfId = context.getReqParameter(wfComponentId + "_Wf_Id");
				String taskId = context.getReqParameter(wfComponentId + "_task_Id");
				if (wfId != null)
				{
					request.setAttribute("P__Wf_Id", wfId);
					context.put("P__Wf_Id", wfId);
				}
				if (taskId != null)
				{
					request.setAttribute("__TASK_ID__", taskId);
					context.put("__TASK_ID__", taskId);
				}
				if (insValue == null)
				{
					// Without a posted instance id, the request parameter named by the instanceid
					// attribute is used, and no transition name is recorded.
					insValue = context.getReqParameter(wfInstancePara);
				}
				else
				{
					// The "$END" transition marks the context as not validating temporary saves
					// only when the template enables that option.
					context.put("__ACTION_NAME__", context.getReqParameter(wfComponentId + "_Transition_Name"));
					//如果是通过事件控制是否临时保存
					if ("$END".equals(context.get("__ACTION_NAME__")) && "true".equals(notValidTempSave))
					{
						context.put("__NOT_VALID_TEMP_SAVE__", "true");
					}
				}
			}
		}
		else
		{
			//获取请求的实例参数
			insValue = context.getReqParameter(wfInstancePara);
		}
		if (wfInstancePara == null || fieldAlias == null)
		{
			return 1;
		}

		//如果实例信息为空，则不存在关联实例
		if (StringTools.isBlankStr(insValue))
		{
			return 1;
		}

		//如果存在实例转换问题
		if (workflowClass != null)
		{
			try
			{
				// convInstanceId must be a public static method taking (String, TemplateContext,
				// Connection) and returning a String. If any exception occurs, including a missing
				// class, it is printed and the unconverted id is kept.
				Class[] paras = new Class[]{String.class, TemplateContext.class, Connection.class};
				Class c = Class.forName(workflowClass);
				Method method = c.getMethod("convInstanceId", paras);
				if (method != null)
				{
					Object[] methodArgs = new Object[]{insValue, context, context.getConn()};
					//如果需要转换则将转换后的换成实例
					insValue = (String) method.invoke(null, methodArgs);
					//记录发生转换
					context.put("__convInstanceId__", "1");
					context.put("convInstanceId", insValue);
					// The conversion flags are already in the context when an empty result ends
					// processing.
					if (insValue == null || insValue.equals(""))
					{
						return 1;
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		int count = 0;
		//取表名
		String tabAlias = fieldAlias.substring(0, fieldAlias.indexOf("."));
		String tableName = ObjectCache.getInstance(template.getTempConfig(), null).getTableNameByAlias(tabAlias);
		// For example: "Select count(*) as num from T_ORDER t1 where t1.INS_ID=?".
		String sql = "Select count(*) as num from " + tableName + " " + tabAlias + " where " + fieldAlias + "=?";
		PreparedStatement ps = context.getConn().prepareStatement(sql);
		ResultSet rs = null;
		try
		{
		// Character types bind as strings; the numeric types first require a numeric string, else
		// a TemplateInitException is thrown.
		switch (fieldTypeValue)
		{
		case I_DbConstant.TYPE_CHAR:
		case I_DbConstant.TYPE_LONGCHAR:
			ps.setString(1, insValue);
			break;

		case I_DbConstant.TYPE_NUMERIC:
			if (!StringTools.isNumeric(insValue))
			{
				throw new TemplateInitException("工作流实例参数必须为数值");
			}
			ps.setDouble(1, Integer.parseInt(insValue));
			break;

		case I_DbConstant.TYPE_FLOAT:
			if (!StringTools.isNumeric(insValue))
			{
				throw new TemplateInitException("工作流实例参数必须为数值");
			}
			ps.setDouble(1, Double.parseDouble(insValue));
			break;
		}

		rs = ps.executeQuery();
		if (rs.next())
		{
			// With no result row, count stays 0 and the template keeps its current edit type.
			count = rs.getInt("num");
		}
		//如果存在单据记录
		if (count > 0)
		{
			//记录状态，根据edittype值判断
			para.setEditType(1);
			// Character ids are quoted with single quotes doubled, so O'B gives t1.INS_ID='O''B'.
			// Numeric ids are inserted as written.
			if (fieldTypeValue == I_DbConstant.TYPE_CHAR || fieldTypeValue == I_DbConstant.TYPE_LONGCHAR)
			{
				//转义单引号，避免SQL注入
				para.setQueryString(fieldAlias + "='" + insValue.replace("'", "''") + "'");
			}
			else
			{
				para.setQueryString(fieldAlias + "=" + insValue);
			}
			//重新初始化上下文
			context.refresh();
		}
		}
		finally
		{
			// The result set and statement are closed even after an exception; the connection
			// belongs to the context and is left open.
			if (rs != null)
			{
				rs.close();
			}
			ConnectionManager.close(ps);
		}
		return 1;
	}

	/**
	 * The context key is fieldAlias with dots turned into underscores, so "t1.INS_ID" becomes
	 * "t1_INS_ID", and it holds a FieldDataTypeValue. When that value is non-null and the raw
	 * query string mentions edittype, the request is logged with the template id, instance id and
	 * operator, then rejected.
	 */
	public void valid(TemplateContext context) throws Exception
	{
		if (fieldAlias == null)
		{
			return;
		}
		Object o = context.get(fieldAlias.replace('.', '_'));
		if (o != null)
		{
			FieldDataTypeValue v = (FieldDataTypeValue) o;
			if (v.getValue() == null)
			{
				return;
			}
			//数据已关联工作流实例时，带编辑类型的请求为非法的请求
			HttpServletRequest request = context.getRequest();
			String queryString = request.getQueryString();
			// This is a plain substring test, so any parameter name or value containing "edittype"
			// counts.
			if (queryString == null || queryString.indexOf("edittype") == -1)
			{
				return;
			}
			else
			{
				String operatorMsg = null;
				// The operator is taken from the "user_Info" session attribute; without one, the
				// log message omits it.
				Operator user = (Operator) context.getRequest().getSession().getAttribute("user_Info");
				if (user != null)
				{
					operatorMsg = "，操作人：" + user.getUserId();
				}
				else
				{
					operatorMsg = "";
				}
				System.out.println("当前数据已经和工作流实例关联，模板[ID:" + context.getTemplate().getTemp_Id() + ",querystring:" + context.getRequest().getQueryString() + "]，流程实例ID：" + ((FieldDataTypeValue) o).getValue() + operatorMsg);
				throw new TemplateInitException("非法的操作，当前数据已经和工作流实例关联");
			}
		}
	}

	@Override
	public String getErrorMessage()
	{
		return errorMessage;
	}
}
