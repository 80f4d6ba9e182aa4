/*
 * Generates the client-side JavaScript that checks one form control: an optional not-blank test
 * followed by the custom rules listed in a verify string. The control is addressed by a JavaScript
 * expression supplied by the caller, such as "t0[i]", so the output can be placed inside a row
 * loop. Each rule names a FieldVerify definition fetched from ObjectCache, which supplies either a
 * JavaScript function to call or a regular expression to test.
 */
package net.gartania.engine.compile;

import net.gartania.engine.Template;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.eo.FieldVerify;
import net.sylaria.util.StringTools;

/**
 *<p>Description:委托当前环节已定义的录入项目内容校验策略</p>
 *
 */
public class FieldItemValid
{
   //控件名称
 private String formCtrlName = null;
     //控件中文名称
 private String cnName = null;
 
 //是否是必填项
 private boolean isMustInput = false;
 
 //字段类型
 private int fieldType = -1;
 
 //字段长度
 private int fieldLength = -1;
 
 //自定义校验串
 private String verify = null;
 
 /**
  * Only used to choose the configuration passed to ObjectCache; when null, rules are looked up
  * with a null configuration.
  */
 private Template template = null;
 
  /**
   * formCtrlName is a JavaScript expression inserted directly into the script, and cnName is the
   * label inserted into the alert texts.
   */
  public FieldItemValid(String formCtrlName,String cnName,Template template)
  {
	  this.formCtrlName = formCtrlName;
	  this.cnName = cnName;
	  this.template = template;
  }

  public String getFormCtrlName()
  {
    return formCtrlName;
  }

  public void setMustInput(boolean isMustInput)
  {
    this.isMustInput = isMustInput;
  }

  public void setFieldType(int fieldType)
  {
    this.fieldType = fieldType;
  }

  public void setFieldLength(int fieldLength)
  {
    this.fieldLength = fieldLength;
  }

  public void setVerify(String verify)
  {
    this.verify = verify;
  }


  /**
   * 获取表单控件输入校验JavaScript脚本串
   */
  public String getValidJavaScript()
  {
    StringBuffer elementScript = new StringBuffer();
    // The not-blank check focuses the control and returns false when it fails, and it runs before
    // any custom rule.
    if(isMustInput)
    {
      elementScript.append("if(!isNotBlank(\"").append(cnName).append("\",").append(formCtrlName + ",").append(formCtrlName).append(")){");
      elementScript.append("try{").append(formCtrlName).append(".focus();}catch(e){}");
      elementScript.append("return false;}");
    }

    // Rules are added after the required check, so a blank required value fails before any rule
    // runs.
    if(verify != null && !verify.equals(""))
      createVerifyScripts(elementScript);

    return elementScript.toString();
  }


  //追加自定义的校验条件
  private void createVerifyScripts(StringBuffer script)
  {
    // Several rules are separated by "|" and emitted in the order they appear.
    String[] _verify = verify.split("\\|");
    for(int i=0; i<_verify.length; i++)
      createVerifyScript0(script, _verify[i]);
  }

  //追加单个的自定义校验条件
  private void createVerifyScript0(StringBuffer script, String verify)
  {
    // A rule has the form of one leading character, a numeric id and a parenthesised argument
    // list, so a "(" before index 2 means the rule is skipped.
    int pos = verify.indexOf("(");
    int id = -1;
    
    if(pos < 2)
      return;
    
    // A non-numeric id leaves id at -1, and the rule is dropped if the cache has no definition for
    // it.
    if(StringTools.isInteger(verify.substring(1, pos)))
      id = Integer.parseInt(verify.substring(1, pos));

    String tempconfig = (template != null ? template.getTempConfig() : null);
    FieldVerify fv = ObjectCache.getInstance(tempconfig, null).getFieldVerify(id);

    if(fv == null)
      return;

    //标准校验
    if(fv.getRuleType() == 1)
    {
      String[] para = null;
      String fn = null;

      fn = fv.getFunctionName();
      // Arguments between the brackets are split on "/"; the rule is assumed to end with ")". For
      // example "f3(v/$abc)" on control "t0[i]" becomes fn(t0[i].value, "abc").
      para = verify.substring(pos + 1, verify.length() - 1).split("/");

      for(int i=0; i<para.length; i++)
      {
        if(StringTools.isBlankStr(para[i]))
          para[i] = "null";
        else
        {
          // The first character picks the rewrite: '$' gives a quoted literal, 'n' gives the
          // quoted label, 'v' gives the control's value, 'o' gives the control; the rest of the
          // text is appended, and other arguments stay as written.
          char c = para[i].charAt(0);
          switch(c)
          {
            case '$':para[i] = "\"" + para[i].substring(1) + "\"";break;
            case 'n':para[i] = "\"" + cnName + "\"" + para[i].substring(1);break;
            case 'v':para[i] = formCtrlName + ".value" + para[i].substring(1);break;
            case 'o':para[i] = formCtrlName + para[i].substring(1);break;
          }
        }
      }
      // A false result shows the optional alert, tries to focus the control and makes the whole
      // validation return false.
      script.append("if(!").append(fn).append("(").append(StringTools.concate(para, ", ")).append(")){");
      
      if(!StringTools.isBlankStr(fv.getErrorAlertMsg()))
        script.append("alert(\"").append(cnName).append(fv.getErrorAlertMsg()).append("\");");
      script.append("try{").append(formCtrlName).append(".focus();}catch(e){;}");
      script.append(" return false;}");
    }
    //正则表达式校验
    else if(fv.getRuleType() == 2 && !StringTools.isBlankStr(fv.getExpression()))
    {
      // An empty value passes the regular-expression rule; the alert falls back to a generic
      // format-error message when none is defined.
      script.append("if(").append(formCtrlName).append(".value != \"\" && !/").append(fv.getExpression()).append("/.test(").append(formCtrlName).append(".value)){");
      if(!StringTools.isBlankStr(fv.getErrorAlertMsg()))
        script.append("alert(\"").append(cnName).append(fv.getErrorAlertMsg()).append("\");");
      else
        script.append("alert(\"").append(cnName).append("格式输入错误\");");
      script.append("try{").append(formCtrlName).append(".focus();}catch(e){;}");
      script.append(" return false;}");
    }
  }
 
}
