/*
 * Turns the inherited accessCondition text into JavaScript for a frameset page: frame locations,
 * button onclick handlers and data arrays for client-side scripts. Its first line is a separator;
 * each block after it starts with a [type,name] header and then holds one setting per line.
 * getHtmlBottom calls generateInitScript, which fills frameTable and appends a framerefresh.js
 * include to htmlBottom, then wraps the code with a getQueryString helper in one script block.
 * getDefineInitScript parses the same text on its own into arrFrame and arrButton assignments, and
 * getDynamicHeader is overridden to give no header.
 */
package net.zalrovia.templatedefine.eo;

import java.util.Hashtable;

public class FrameTemplateParser extends ViewTemplateParser
{
	/**
	 * Maps a frame name to the JavaScript expression for its URL; filled by generateInitScript and
	 * read back through getFrameLocation for the frametop and framebottom frames.
	 */
	private Hashtable frameTable = new Hashtable();

  public FrameTemplateParser()
  {
  }

  protected String getDynamicHeader(String contextPath)
  {
  	return "";
  }

  public String getHtmlBottom(String contextPath)
  {
  	// This call has to come before htmlBottom is read below, because generateInitScript appends
  	// the framerefresh.js include to htmlBottom.
  	String initScript =  this.generateInitScript();
  	// The helper returns the piece of the page URL from "?querystring" or "&querystring" up to the
  	// next '&' or the end, leading character included; for page.jsp?a=1&querystring=x&b=2 it
  	// returns "&querystring=x", and "" when neither marker is present.
  	String getQSFunction =  "function getQueryString() \r\n" +
		  								"{\r\n" +
		  								"    var queryString = new String(window.location);\r\n" +
		  								"    var pos1 = queryString.indexOf(\"?querystring\");\r\n" +
		  								"    var pos2 = 0;\r\n\r\n" +
		  								"    if(pos1 == -1)\r\n" +
		  								"    pos1 = queryString.indexOf(\"&querystring\");\r\n" +
		  								"    if(pos1 >= 0)\r\n" +
		  								"    {\r\n" +
		  								"        pos2 = queryString.indexOf(\"&\", pos1 + 1);\r\n" +
		  								"        if(pos2 == -1) pos2 = queryString.length;\r\n" +
		  								"        queryString = queryString.substring(pos1, pos2);\r\n" +
		  								"    }\r\n" +
		  								"    else\r\n" +
		  								"    {\r\n" +
		  								"        queryString = \"\";\r\n" +
		  								"    }\r\n\r\n" +
		  								"    return queryString;\r\n" +
		  								"}\r\n";
  	// The script block is emitted only when generateInitScript produced code; otherwise just
  	// htmlBottom is returned.
  	if(!initScript.equals(""))
  	{
  		initScript = "<Script language=\"JavaScript\">\r\n<!--\r\n"+ getQSFunction + "\r\n" + 
  								 initScript +"\r\n//-->\r\n</Script>";
  	}

    return this.htmlBottom + initScript;
  }

  private String generateInitScript()
  {
    //accessCondition 存放元素及事件的定义如：
    // [frame,framemain]
    // - editUrl?action=edit&classid={@classid@}
    // - editUrl?action=edit&classid={@classid@}
    // [button,button1]
    // - save,button,button1
    // [button,button2]
    // - disabled,button,button1
    // - enabled,button,button1
    String sysSpilter = "";
    String[] ObjectDefine = null;
    String[] itemValue = null;
    StringBuffer defineScript = new StringBuffer();
    String elementType = "";
    String elementName = "";

    // Without a line break there is no separator line and so no blocks, so nothing is generated
    // and htmlBottom is left untouched.
    if(this.accessCondition == null || this.accessCondition.trim().equals("") ||
    (this.accessCondition.indexOf("\r\n") == -1))
    {
      return "";
    }

    // The separator is the whole first line plus CRLF, and split reads it as a regular expression;
    // if the first line is "--", text "--\r\n[frame,f1]\r\n- a.jsp" splits into "" and one block,
    // and the loop starts at 1 to skip that leading piece.
    sysSpilter = this.accessCondition.substring(0, this.accessCondition.indexOf("\r\n")) + "\r\n";
    ObjectDefine = this.accessCondition.split(sysSpilter);
    sysSpilter = this.accessCondition.substring(0, this.accessCondition.indexOf("\r\n")) + "\r\n";
    ObjectDefine = this.accessCondition.split(sysSpilter);

    for (int i = 1; i < ObjectDefine.length; i++)
    {
      //防止按行格式化处理
      itemValue = ObjectDefine[i].split("\r\n");
      String btnOnclickScript = "";
      String btnValidAction = "";
      String btnDoAction = "";
      String otherAction = "";
      ButtonAction bt = null;
      //元素的类型
      elementType = itemValue[0].substring(1,itemValue[0].indexOf(","));
      //元素的名称
      elementName = itemValue[0].substring(itemValue[0].indexOf(",")+1,itemValue[0].length() - 1);

      if (itemValue.length > 1)
      {
        for (int j = 1; j < itemValue.length; j++)
        {
          if(elementType.equals("frame"))
          {
            // Each frame line assigns the location with the query string appended; a later line
            // for the same frame wins both in the script and in frameTable, where an about:blank
            // URL (trimmed, any case) is stored without the query string.
            defineScript.append("frames[\"" + elementName + "\"].location = \"" + itemValue[j] + "\" + getQueryString();\r\n");
            if(!itemValue[j].trim().toLowerCase().equals("about:blank"))
            	this.frameTable.put(elementName,"\"" + itemValue[j] + "\" + getQueryString()");
            else
            	this.frameTable.put(elementName,"\"" + itemValue[j] + "\"");
          }
          else
          if(elementType.equals("button"))
          {
            // Each button line is turned into parts by getButtonActionScript; validation parts are
            // joined with &&, while do and other parts are joined with CRLF and indented.
            bt = this.getButtonActionScript(itemValue[j]);
            if(!bt.getValidAction().equals(""))
            {
            	if(btnValidAction.length() > 0) btnValidAction += " && ";
            	btnValidAction += bt.getValidAction();
            }
            if(!bt.getDoAction().equals(""))
            {
            	if(btnDoAction.length() > 0) btnDoAction += "\r\n";
            	btnDoAction += "        " + bt.getDoAction();
            }
            if(!bt.getOtherAction().equals(""))
            {
            	if(otherAction.length() > 0) otherAction += "\r\n";
            	otherAction += "        " + bt.getOtherAction();
            }
          }
        }

        // Frame blocks leave all three parts empty, so only button blocks whose lines produced
        // some action get a handler.
        if(!(btnValidAction + btnDoAction + otherAction).equals(""))
        {
        	// Any failed validation check leaves the handler before any action runs.
        	if(!btnValidAction.equals(""))
        		btnOnclickScript = "if(!(" + btnValidAction + ")) return;\r\n";
        	
		  		if(!btnDoAction.equals(""))
		  		{
		  			if(!otherAction.equals(""))
		  				otherAction = "\r\n" + otherAction;
      			// Unless a do action calls initPrint, the actions sit behind a confirm dialog that
      			// quotes the button's value; "save,frame,fm" gives if(!(frames["fm"].validSave()))
      			// return; followed by if(confirm(...)) { frames["fm"].saveAction(); }.
      			if(btnDoAction.indexOf(".initPrint()") == -1)
      			btnOnclickScript += (btnValidAction.equals("")?"":"    ") + 
      											"if(confirm(\"确认\" + this.value + \"吗？\"))\r\n    {\r\n" +
      											btnDoAction +
      											otherAction + 
      											"    \r\n    }";
      			else
      				btnOnclickScript += btnDoAction.trim() + otherAction;
		  		}
		  		else
		  			btnOnclickScript += otherAction.trim();
		  		
        	// The handler body sits in a try block whose catch does nothing, so a script error
        	// inside it ends the click handler silently.
        	defineScript.append(
        		"document.all[\"" + elementName + "\"].onclick = function(){\r\n" +
        		"try\r\n{\r\n    " + btnOnclickScript + "\r\n}\r\ncatch(e)\r\n{;}\r\n}\r\n");
        }
      }
    }
    
    // The top and bottom frame URLs are exposed as the theFrameTop and theFrameBottom variables
    // only when those frames were defined.
    String theFmTopSrc = getFrameLocation("frametop");
    String theFmBottomSrc = getFrameLocation("framebottom");
    
    if(!theFmTopSrc.equals(""))
    {
    	theFmTopSrc = "\r\nvar theFrameTop = " + theFmTopSrc + ";";
    	defineScript.append(theFmTopSrc);
    }
    
    if(!theFmBottomSrc.equals(""))
    {
    	theFmBottomSrc = "\r\nvar theFrameBottom = " + theFmBottomSrc + ";";
    	defineScript.append(theFmBottomSrc);
    }
    
    this.htmlBottom += "<Script language=\"JavaScript\" src=\"sinc/framerefresh.js\">\r\n" + 
    										"</Script>\r\n";

    return defineScript.toString();
  }

  private String getFrameLocation(String frameName)
  {
  	String strLocation = (String)this.frameTable.get(frameName);
  	return (strLocation == null)?"":strLocation;
  }
  
  /**
   * Reads one "action,targetType,target" setting; anything empty or not splitting into exactly
   * three parts gives an action with all parts empty. Frame targets accept save and delete, which
   * yield a validation call and a do call, and print, which yields only a do call; button targets
   * accept disabled and enabled, which yield an other action. Any other combination also gives all
   * parts empty.
   */
  private ButtonAction getButtonActionScript(String buttonSettingValue)
  {
    //例如：
    //- save,button,button1
    //- disabled,button,button1
    //- enabled,button,button1
    String[] strParameter = null;
    String strScript = "";
    String validScript = "";
    String doScript = "";
    String otherScript = "";

	  if (buttonSettingValue == null || buttonSettingValue.trim().equals(""))
	  {
	    return new ButtonAction("", "", "");
	  }

	  // Double quotes are stripped first, so "\"save\",\"frame\",\"fm\"" is read the same as
	  // save,frame,fm.
	  strParameter = buttonSettingValue.replaceAll("\"","").split(",");

 		if (strParameter.length != 3)
	  {
	    return new ButtonAction("", "", "");
	  }

		if (strParameter[1].equals("frame"))
	  {
	  	if (strParameter[0].equals("save"))
	  	{
	  		validScript = "frames[\"" + strParameter[2] + "\"].validSave()";
	  		doScript = "frames[\"" + strParameter[2] + "\"].saveAction();";
	  	}
	  	else if (strParameter[0].equals("delete"))
	  	{
	  		validScript = "frames[\"" + strParameter[2] + "\"].validDelete()";
	  		doScript = "frames[\"" + strParameter[2] + "\"].deleteAction();";
	  	}
	  	else if (strParameter[0].equals("print"))
	  	{
	  		doScript = "frames[\"" + strParameter[2] + "\"].initPrint();";
	  	}
	  }
	  else
		if (strParameter[1].equals("button"))
	  {
	  	if (strParameter[0].equals("disabled"))
	  	{
	  		otherScript = "document.all[\"" + strParameter[2] + "\"].disabled=1;";
	  	}
	  	else if (strParameter[0].equals("enabled"))
	  	{
	  		otherScript = "document.all[\"" + strParameter[2] + "\"].disabled=0;";
	  	}
	  }

		return new ButtonAction(validScript, doScript, otherScript);
  }

  /**
   * Builds a data view of the same blocks: every button header first creates its arrButton entry,
   * then each button line is pasted verbatim as the ButtonSettingClass constructor arguments, so
   * its text must already be valid JavaScript arguments. Each frame line assigns arrFrame for that
   * name, the last line winning. The collected names become arrFrameName and arrButtonName
   * literals, each written only when at least one name exists.
   */
  public String getDefineInitScript()
  {
    //defineScript 的格式如下：
    //arrFrame["frameMain"] = "viewdata.jsp?classid=123";
    //arrButton["btn_tb1_save"] = new ButtonClass();
    //tempButtonAttr = new ButtonSettingClass("save","frame","frameMain");
    //arrButton["btn_tb1_save"].add(tempButtonAttr);
    //arrFrameName = ["frameMain","frameTop"];
    //arrButtonName = ["btn_tb1_save","btn_tb1_delete"];
    String sysSpilter = "";
    String[] ObjectDefine = null;
    String[] itemValue = null;
    StringBuffer defineScript = new StringBuffer();
    String elementType = "";
    String elementName = "";
    String arrFrameName = "";
    String arrButtonName = "";

    if(this.accessCondition == null || this.accessCondition.trim().equals("") ||
    (this.accessCondition.indexOf("\r\n") == -1))
    {
      return "";
    }

    // Same separator rule as in generateInitScript: the first line plus CRLF, read as a regular
    // expression, with the leading piece skipped.
    sysSpilter = this.accessCondition.substring(0, this.accessCondition.indexOf("\r\n")) + "\r\n";
    ObjectDefine = this.accessCondition.split(sysSpilter);

    for (int i = 1; i < ObjectDefine.length; i++)
    {
      //防止按行格式化处理
      itemValue = ObjectDefine[i].split("\r\n");

      //元素的类型
      elementType = itemValue[0].substring(1,itemValue[0].indexOf(","));
      //元素的名称
      elementName = itemValue[0].substring(itemValue[0].indexOf(",")+1,itemValue[0].length() - 1);

      // 收集 Frame、Button 的名称
      if (elementType.equals("frame"))
      {
        // Names are joined with commas and each is quoted, e.g. "fm1","fm2", ready to go inside
        // the array brackets.
        if (!arrFrameName.equals(""))
        {
          arrFrameName += ",";
        }

        arrFrameName += "\"" + elementName + "\"";
      }
      else if (elementType.equals("button"))
      {
        if (!arrButtonName.equals(""))
        {
          arrButtonName += ",";
        }

        arrButtonName += "\"" + elementName + "\"";
        // 先初始化 Button 数组元素
        defineScript.append("arrButton[\"" + elementName + "\"] = new ButtonClass();\r\n");
      }

      if (itemValue.length > 1)
      {
        for (int j = 1; j < itemValue.length; j++)
        {
          if (elementType.equals("frame"))
          {
            defineScript.append("arrFrame[\"" + elementName + "\"] = \"" + itemValue[j] + "\";\r\n");
          }
          else if (elementType.equals("button"))
          {
            defineScript.append("tempButtonAttr = new ButtonSettingClass(" + itemValue[j] + ");\r\n");
            defineScript.append("arrButton[\"" + elementName + "\"].add(tempButtonAttr);\r\n");
          }
        }
      }
    }

    if (!arrFrameName.equals(""))
    {
      defineScript.append("arrFrameName = [" + arrFrameName + "];\r\n");
    }

    if (!arrButtonName.equals(""))
    {
      defineScript.append("arrButtonName = [" + arrButtonName + "];\r\n");
    }

    return defineScript.toString();
  }
  // 是否新的界面配置与定义方式
  public boolean isNewDefine()
  {
    // Only a null, empty or all-whitespace accessCondition counts as the new definition style.
    if(this.accessCondition == null || this.accessCondition.trim().equals(""))
    {
      return true;
    }
    return false;
  }

  /**
   * 按钮事件实现
   */
  class ButtonAction
  {
  	private String validAction = "";
  	private String doAction = "";
  	private String otherAction = "";

  	ButtonAction(String validAction, String doAction, String otherAction)
  	{
  		this.validAction = validAction;
  		this.doAction = doAction;
  		this.otherAction = otherAction;
  	}

  	String getValidAction()
  	{
  		return this.validAction;
  	}

  	String getDoAction()
  	{
  		return this.doAction;
  	}

  	String getOtherAction()
  	{
  		return this.otherAction;
  	}
  }

  public static void main(String args[])
  {
  }
}
