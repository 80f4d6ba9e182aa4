/*
 * After an approval instance record is added, tells the parent page to switch into update mode for
 * that record. execute finds the sb_approveInstance table, and for an add action stores a script
 * call carrying the escaped Guid in the request attribute "javascript". escapeJsString makes the
 * Guid fit inside the single-quoted argument.
 */
package net.belsanor;

import net.gartania.engine.TableObject;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.TemplateContext;
import net.sylaria.common.I_TemplateConstant;

public class NewApproveAction implements I_TemplateAction
{

	/**
	 * 获取审批业务的主题信息
	 */
	public int execute(TemplateContext context) throws Exception
	{
		TableObject[] tables=context.getTables();
		TableObject sb_approveInstance=null;
		if (tables != null)
		{
			for (int i = 0; i < tables.length; i++) 
			{
				// Table names match case-insensitively and the first match wins.
				if(tables[i].getTableName().equalsIgnoreCase("sb_approveInstance"))
				{
					sb_approveInstance=tables[i];
					break;
				}
			}
			//当表单的动作类型为0时，让前端切换为更新模式
			if (sb_approveInstance!=null && sb_approveInstance.getActionType()==I_TemplateConstant.ACTION_TYPE_ADD)
			{
				String guid=sb_approveInstance.getFieldByName("Guid").getFieldValue();
				//给出引用审批操作js
				context.getRequest().setAttribute("javascript", "parent.setUpdateMode('"+escapeJsString(guid)+"')");
			}
			return 1;
		}
		else
		{
			return 1;
		}
	}
	public String getErrorMessage()
	{	
		return null;
	}

	private static String escapeJsString(String value)
	{
		if (value==null)
		{
			return "";
		}
		StringBuffer sb=new StringBuffer(value.length());
		for (int i=0;i<value.length();i++)
		{
			char c=value.charAt(i);
			if (c=='\\' || c=='\'' || c=='"' || c=='<' || c=='>' || c=='&' || c=='/'
				|| c<0x20 || c==0x7f || c=='\u2028' || c=='\u2029')
			{
				String hex=Integer.toHexString(c);
				sb.append("\\u");
				for (int k=hex.length();k<4;k++)
				{
					sb.append('0');
				}
				sb.append(hex);
			}
			else
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
