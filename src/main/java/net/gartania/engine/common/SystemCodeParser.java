/*
 * Turns a system-code alias on a form field into the markup that gives the field a picker. Date
 * and time aliases yield a calendar image tag, or an onclick attribute when the field takes inline
 * attributes. An "assis" alias adds a hidden popup div with an iframe to the field and appends a
 * positioning function to the shared bottom-script buffer. A "grp" alias on a select sets the
 * field's middle HTML to a snippet that prints group options. The assis branch needs both
 * constructor arguments; the grp branch needs the field.
 */
package net.gartania.engine.common;

import net.zalrovia.eo.TemplateField;
import net.sylaria.util.StringTools;

public class SystemCodeParser
{
	private StringBuffer bottomScript = null;
	private TemplateField tField = null;

	public SystemCodeParser(TemplateField tField, StringBuffer bottomScript)
	{
		this.tField = tField;
		this.bottomScript = bottomScript;
	}
	
	public SystemCodeParser()
	{
		
	}

	/**
	 * @param alias 可以"$sys."开头
	 * @return int 1:日期/时间类型 其他:-1
	 */
	public int getSystemCodeType(String alias)
	{
		int type = -1;
		String _alias = alias;
		if (_alias.startsWith("$sys."))
			_alias = _alias.substring( 5);
		if (_alias.endsWith("#")) //排除放入属性中的计算字段
			_alias = _alias.substring(0, _alias.length() - 1);
		
		if (_alias.equals("date") || _alias.equals("time") || _alias.equals("time1") || _alias.equals("time_min")) 
			type = 1;
		return type; 
	}

	/**
	 * Popup size in pixels, shared by the div, the iframe and the script. The outer div is 20
	 * pixels taller than the iframe to fit the close bar.
	 */
	private static int assisWidth = 300,assisHeight = 220; 
	/**
	 * Returns {Boolean isInsert, String text}. When true, the text is an attribute fragment for
	 * inside the control's tag; when false, it is markup for after the control. A trailing '#' or
	 * a textarea control selects the inline form. Unknown aliases give "", and an assis alias with
	 * no '/' after its '#' returns null.
	 */
	public Object[] getSystemCodeSelector(String alias, String ctrlObject)
	{
		String strEventString = null;
		boolean isInsert = false;
		if (alias.endsWith("#")) //排除放入属性中的计算字段
		{
			alias = alias.substring(0, alias.length() - 1);
			isInsert = true;
		}
		else if (tField != null)
		{
			if ("textarea".equals(tField.getFormCtrlType())) 
				isInsert = true;
		} 
		
		if (alias.equals("date"))
		{
			if (! isInsert)
				strEventString = "<img hspace=\"1\" align=\"absbottom\" src=\"simg/calendar.gif\" onclick=\"calendar(" + ctrlObject + ");\">";
			else
				strEventString = " onclick=\"calendar(this);\"";
		}
		else if (alias.equals("time"))
		{
			if (! isInsert)
				strEventString = "<img hspace=\"1\" align=\"absbottom\" src=\"simg/calendar.gif\" onclick=\"calendar(" + ctrlObject + ", 1);\">";
			else
				strEventString = " onclick=\"calendar(this, 1);\"";
		}
		else if (alias.equals("time1"))
		{
			if (! isInsert)
				strEventString = "<img hspace=\"1\" align=\"absbottom\" src=\"simg/calendar.gif\" onclick=\"calendar(" + ctrlObject + ", 2);\">";
			else
				strEventString = " onclick=\"calendar(this, 2);\"";
		}
		else if (alias.equals("time_min"))
		{
			if (! isInsert)
				strEventString = "<img hspace=\"1\" align=\"absbottom\" src=\"simg/calendar.gif\" onclick=\"calTimer(" + ctrlObject + ");\">";
			else
				strEventString = " onclick=\"calTimer(this);\"";
		}
		else if (alias.startsWith("assis"))
		{
			int pos = alias.indexOf("#"); 
			// For alias "assis#12/7" and ctrlObject "frm.F_name", the template id is "12", the
			// assis id is "7" and the handler is click_F_name(this).
			if (pos != -1 && (tField.getFormCtrlType().equals("text") || tField.getFormCtrlType().equals("textarea")))
			{
				String id = alias.substring(pos + 1);
				pos = id.indexOf("/");
				if (pos == -1) return null;
				String tempId = id.substring(0,pos), assisId = id.substring(pos + 1);
				String formCtrlName = ctrlObject.substring(ctrlObject.lastIndexOf(".") + 1);
				
				strEventString =  " onclick=\"click_" + formCtrlName + "(this);\"";
				isInsert = true;
				
				StringBuffer tailScript  = new StringBuffer();
				tailScript.append("<div id=\"_assis_").append(formCtrlName).append("\"") ;
				tailScript.append(" style=\"display:none;position:absolute;border:1px solid #303030;width:").append(assisWidth).append("px;height:").append(assisHeight + 20).append("px\">");
				tailScript.append("<div style=\"cursor:pointer;font-size:13px;padding:3px\" onclick=\"_assis_").append(formCtrlName).append(".style.display='none'\" align=\"right\"><img src=\"simg/del.gif\"></div>");
				tailScript.append("<iframe style=\"width:").append(assisWidth).append("px;height:").append(assisHeight).append("px\" scrolling=\"auto\" frameBorder=\"0\"") ;
				tailScript.append(" src=\"gettemplate.jsp?temp_Id=").append(tempId).append("&assis=").append(assisId).append("\"") ;
				tailScript.append("></iframe></div>");
				tField.addSuffixHtml(tailScript.toString());
				// The buffer is emptied and reused for the script part, so the div markup is not
				// written twice.
				tailScript.delete(0, tailScript.length());
				
				
				// The shared variables are declared only while the marker text is absent, so
				// several assis fields on one form share one _assissForm and _assissDiv, and each
				// field still gets its own click_ function.
				if (bottomScript.indexOf("var _assissDiv = null") == -1) //只加一次
				{					
					tailScript.append("var _assissForm = document.frm_Edit_").append(tField.getTemp_Id()).append(";\r\n");
					tailScript.append("var _assissDiv = null;\r\n");
				}
				tailScript.append("function click_").append(formCtrlName).append("(e)\r\n");
				tailScript.append("{\r\n");
				tailScript.append("    var o = document.getElementById(\"_assis_").append(formCtrlName).append("\").style;if(o.display!=\"none\") return;\r\n");
				tailScript.append("    var t = e.offsetTop,  h = e.clientHeight, l = e.offsetLeft, p = e.type;\r\n");
				tailScript.append("    while (e = e.offsetParent){t += e.offsetTop; l += e.offsetLeft;}\r\n");
				tailScript.append("    var cw = ").append(assisWidth).append(", ch = ").append(assisHeight).append(";\r\n");
				tailScript.append("    var dw = document.body.clientWidth, dl = document.body.scrollLeft, dt = document.body.scrollTop;\r\n");
				// The generated script places the popup below the element when the viewport has
				// room for its height, above it when there is room there, and otherwise still
				// below. It then shifts the popup left to keep its width on screen.
				tailScript.append("    if (document.body.clientHeight + dt - t - h >= ch) o.top = (p==\"textarea\" || p==\"input\")? t + h : t + h + 6;\r\n");
				tailScript.append("    else o.top  = (t - dt < ch) ? ((p==\"textarea\" || p==\"input\")? t + h : t + h + 6) : t - ch;\r\n");
				tailScript.append("    if (dw + dl - l >= cw) o.left = l; else o.left = (dw >= cw) ? dw - cw + dl : dl;\r\n");
				tailScript.append("    o.display = \"\";\r\n    _assissDiv = o;\r\n");
				tailScript.append("}");			
				
				bottomScript.append(tailScript.toString());
			}
		}
		else if (alias.startsWith("grp"))
		{
			int pos = alias.indexOf("#"); 
			if (tField.getFormCtrlType().equals("select") && pos != -1)
			{
				String id = alias.substring(pos + 1);
				// Each '/'-separated part must pass StringTools.isInteger: "5/12" passes and "5/x"
				// does not. A failing id leaves the field unchanged.
				if (validGroupDefine(id))
				{
					StringBuffer paraBuf = new StringBuffer();
					// The snippet is template code between <% and %>, not plain HTML. It creates a
					// FormTools object and prints its group options for the field's F_ variable.
					paraBuf.append("<%").append("grp_").append(tField.getFormCtrlName()).append("=tps.newObject(\"net.sysplat.access.form.FormTools\")\r\n");
					paraBuf.append("print(grp_").append(tField.getFormCtrlName()).append(".getGroupMbOptions(\"");
					paraBuf.append(id).append("\", _context_, F_").append(tField.getFormCtrlName()).append("))%>");
				
					tField.setMiddleHtml(paraBuf.toString());
				}
			}
		}
		if (strEventString == null) strEventString = "";
		return new Object[] {new Boolean(isInsert), strEventString};
	}
	
	private boolean validGroupDefine(String groupDefine)
	{
		String[] arr = groupDefine.split("/");
		for (int i = 0;i < arr.length;i++)
			if (! StringTools.isInteger(arr[i]))
				return false;
		return true;
	}
}
