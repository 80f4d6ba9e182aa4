/*
 * Builds, once in the constructor, the header pieces a template page needs: assist-input data,
 * input validation script, bottom script, script include tags and user-defined check functions;
 * the getters only hand back what was stored. The constructor borrows a pooled connection, gives
 * it to the TemplateDefineManager singleton for all its calls, and closes it in the finally block.
 * If any step throws, only the assist-input data is reset to empty; the other fields keep whatever
 * had been built before the failure.
 */
package net.zalrovia.templatedefine.eo;

import java.sql.Connection;
import java.util.HashSet;
import java.util.Iterator;

import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.eo.FieldVerify;
import net.zalrovia.templatedefine.manager.TemplateDefineManager;
import net.sylaria.common.ConnectionManager;

public class DynamicHeader
{
  private String theAssisInputData = "";

  private String theInputValid = "";

  private TemplateDefineManager tdm = null;

  private StringBuffer includeScript = new StringBuffer();

  private StringBuffer userDefineFunction = new StringBuffer();

  private String theBottomScript = "";

  public DynamicHeader(int temp_Id,String contextPath,A_TemplateParser parser)
  {
    Connection conn = null;

    HashSet verifyId = null;

    try
    {
      conn = ConnectionManager.getInstance().getConnection();
      tdm = TemplateDefineManager.getInstance();
      tdm.setConnection(conn);

      this.theAssisInputData = tdm.makeAssisInputXml(temp_Id,contextPath,parser.getCompileVaraibales());
      // makeValidInputScript returns a pair: index 0 becomes the input validation script and index
      // 1 the bottom script.
      String[] temp = tdm.makeValidInputScript(parser);
      this.theInputValid = temp[0];
      this.theBottomScript = temp[1];

      // 效验脚本如果存在要合并处理
      if(parser != null && parser.cm != null)
      {
        String script = parser.cm.getValidJavaScript();
        if(script != null && !script.equals(""))
        {
          // A leading CRLF is added only when validation text already exists, so the merged script
          // gets a separator without starting with a blank line; the trailing CRLF keeps anything
          // appended later on its own line.
          if(this.theInputValid != null && !this.theInputValid.equals("") &&
            !script.startsWith("\r\n"))
          {
            script = "\r\n" + script;
          }

          if(!script.endsWith("\r\n"))
          {
            script = script + "\r\n";
          }

          this.theInputValid += script;
        }
      }

      verifyId = tdm.getUserVerify();
      // The set holds Integer verify ids; being a set, each id is handled at most once, so the
      // include tag below is appended no more than once.
      if(verifyId.size() > 0)
      {
        Iterator its = verifyId.iterator();
        while(its.hasNext())
        {
          int id = ((Integer)its.next()).intValue();
          FieldVerify fv = ObjectCache.getInstance().getFieldVerify(id);
          if(fv.getId() == 2)
          {
            this.includeScript.append("<script language=\"javascript\" src=\"sinc/verifyscript.js\"></script>\r\n");
          }
          else if(!fv.isSystemRule() && fv.getRuleType() == 1)
          {
            this.userDefineFunction.append(fv.getFunctionScrpt());
            this.userDefineFunction.append("\r\n");
          }
        }
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      // Only the assist data is cleared here, so a caller still gets any validation or bottom
      // script built before the exception.
      this.theAssisInputData = "";
    }
    finally
    {
      ConnectionManager.close(conn);
    }
  }

  String getUserIncludeScript()
  {
    return this.includeScript.toString();
  }

  String getUserDefineFunction()
  {
    return this.userDefineFunction.toString();
  }

  String getInputValidScript()
  {
    return this.theInputValid;
  }

  String getBottomScript()
  {
    return this.theBottomScript;
  }

  String getAssisInputData()
  {
    return this.theAssisInputData;
  }
}
