/*
 * Edit parser that posts to postdata.jsp, reads back element values only for fields with an alias,
 * and inserts hidden inputs built from the access condition lines just before the closing form
 * tag.
 */
package net.zalrovia.templatedefine.eo;

import net.zalrovia.eo.TemplateField;

public class MixedEditTemplateParser extends EditTemplateParser
{
  private static final String EDIT_SUBMIT_ACTION = "postdata.jsp";

  public MixedEditTemplateParser()
  {
  }

	protected String getSubmitAction(String contextPath)
  {
    return "action=\"" + EDIT_SUBMIT_ACTION + "\"";
  }

  protected boolean isRetriveElementValue(TemplateField field)
  {
    // The alias is trimmed, so an alias of spaces alone counts as none.
    if (!field.getAddFieldAlias().trim().equals(""))
    {
      return true;
    }
    return false;
  }

  public String getHtmlBody(String contextPath)
  {
    StringBuffer htmlBodyBuf = new StringBuffer(super.getHtmlBody(contextPath));
    String strTbActionDefine = getTbActionDfValue();
    // Only the first lowercase "</form>" is matched; with no such tag or no settings the body is
    // returned unchanged.
    int pos = htmlBodyBuf.indexOf("</form>");
    if(!strTbActionDefine.equals("") && pos != -1)
    {
      htmlBodyBuf.insert(pos, strTbActionDefine);
    }
    return htmlBodyBuf.toString();
  }

  /**
   * Each CRLF line must be "table,number"; "tb_1,2" gives <input type="hidden"
   * name="action_tb_1_user" value="2">. The first malformed line or non-numeric type makes the
   * whole result a red error message instead, discarding inputs already built.
   */
  private String getTbActionDfValue()
  {
    //tableActions 格式为：
    //tb_1,1
    //tb_1,2
    //tb_2,2
    String tableActions = getAccessConditon();
    StringBuffer actionSettingBuf = new StringBuffer();
    String[] arrTableActions = null;
    String[] theValues = null;
    int actionType = 0;

    if (tableActions == null || tableActions.trim().equals(""))
    {
      return "";
    }

    arrTableActions = tableActions.split("\r\n");
    for (int i = 0; i < arrTableActions.length; i++)
    {
      theValues = arrTableActions[i].split(",");
      if (theValues.length != 2)
      {
        return "<font style=\"color:#FF0000;font-size:20pt\"><b>系统定义错误！</b></font>";
      }

      try
      {
        actionType = Integer.parseInt(theValues[1], 10);
      }
      catch (Exception ex)
      {
        return "<font style=\"color:#FF0000;font-size:20pt\"><b>系统定义错误，定义非法的表操作类型！</b></font>";
      }

      if(actionSettingBuf.length() > 0)
      {
        actionSettingBuf.append("\r\n");
      }

      actionSettingBuf.append("<input type=\"hidden\" name=\"action_" + theValues[0] + "_user\" value=\"" + actionType + "\">");
    }

    return actionSettingBuf.toString();
  }
}
