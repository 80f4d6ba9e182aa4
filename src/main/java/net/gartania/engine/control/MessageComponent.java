/*
 * Renders a message-alert control on a template page and, when the form is submitted, builds a
 * notification and queues it. doInitAttribute reads the component's attributes and resolves the
 * enabled or disabled flags of the shared ALERT_METHOD table from GlobalParameter settings. doView
 * emits checkboxes named name_Message and a hidden name_Recipients input. getCompileTailHtml emits
 * the name_select script, which fills that hidden input from a modal dialog. doPost either stores
 * the component in the context under __MessageComponent__ when a workflow task is active, or calls
 * callPost. callPost reads the two request fields, fills the A_MessageProcess named by
 * messageFactory, and adds it to the MessageQueue singleton, starting that thread if it is not
 * running.
 */
package net.gartania.engine.control;

import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.gartania.engine.TableField;
import net.gartania.engine.TemplateField;
import net.gartania.engine.common.A_MessageProcess;
import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.common.I_Compile;
import net.gartania.engine.common.I_MessageAlert;
import net.gartania.engine.common.MessageQueue;
import net.sylaria.common.Operator;
import net.sylaria.common.upload.UpRequest;
import net.sylaria.util.GlobalParameter;
import net.sylaria.util.StringTools;

/**
 * <p>标题: 消息提醒</p>
 */
public class MessageComponent extends BaseComponent implements I_Compile
{
  //上下文中存在该键时不发送消息
  public static final String NOT_PERTMIT_SEND = "_NOT_PERTMIT_SEND_";

  /**
   * Each row holds a method code, a label and a tag suffix. A "#" in the third column means the
   * value is not yet resolved; doInitAttribute replaces it with "" or " disabled", and doView
   * appends that text verbatim inside the checkbox tag.
   */
  public static String[][] ALERT_METHOD = { {"1", "手机短信", "#"}, {"2", "电子邮件", "#"}, {"3", "系统短消息", ""}};

  /**
   * Only the labels are read from this table. The third column is never updated, and doView takes
   * the disabled flags from ALERT_METHOD for both languages.
   */
  private static String[][] ALERT_METHOD_ZH = { {"1", "手機短信", "#"}, {"2", "電子郵件", "#"}, {"3", "系統短消息", ""}};

  /**
   * Row 1 is used when the operator's language is "zh" and row 0 otherwise. Column 0 is the link
   * text and column 1 is the heading.
   */
  private static final String[][] TITLE_MESSAGE = { {"对象选择", "消息提醒"}, {"對象選擇", "消息提醒"}};

  //消息提醒手段(格式化为1,2，表面支持手机短信、Email)
  private String method = null;

  //消息描述
  private String description = null;

  //提醒对象(Array转换成String，提醒人员之间用\r\n分割)
  private String alertObject = null;

  //指定了流程节点任务，只有这些任务才允许进行消息提醒
  private String processNodeTask = null;

  //当前消息内容指向的视图
  private String viewUrl = null;

  //消息处理类名称
  private String messageFactory = null;

  //消息类型
  private String msgType = null;

  //只在某个交易中才发送消息
  private String[] transName = null;

  //选择消息提醒对象URL
  private String selectUserUrl = null;

  /**
   * Either "width,height" for the selection dialog, or text appended as-is to the showModalDialog
   * call; see getCompileTailHtml.
   */
  private String selectWin = null;

  //是否可以手动选择消息对象
  private boolean isSelectByHand = true;

  /**
   * The value 1 allows only the listed tasks and 0 excludes them. With -1 (no processNodeTask) or
   * any other value, no task check is made.
   */
  private int taskPermitMethod = -1;

  protected void doInitAttribute(String attrs) throws Exception
  {
    method = getAttribute("method");
    description = getAttribute("description");
    alertObject = getAttribute("alertObject");
    selectUserUrl = getAttribute("selectUserUrl");
    selectWin = getAttribute("selectWin");
    String _useProcessNode = getAttribute("processNodeTask");
    viewUrl = getAttribute("viewUrl");
    messageFactory = getAttribute("messageFactory");
    msgType = getAttribute("msgtype");
    String trans = getAttribute("transName");
    if (trans != null && !trans.equals("")) { transName = trans.split(","); }
    // The format is "mode|x|ids" and the middle part is ignored. The ids are wrapped in commas so
    // a containment test matches whole ids only: "1|x|12,15" gives ",12,15,", which does not
    // contain ",1,".
    if (_useProcessNode != null && !"".equals(_useProcessNode)) {
      String[] temp = _useProcessNode.split("\\|");
      taskPermitMethod = Integer.parseInt(temp[0]);
      processNodeTask = "," + temp[2] + ",";
    }
    // Setting selectUserUrl to "#" hides the heading, labels and link, and suppresses the script.
    if (selectUserUrl.trim().equals("#")) { isSelectByHand = false; }
    // Once the flags are resolved this block is skipped. Threads that pass the check at the same
    // time each recompute the same values under the lock.
    if (ALERT_METHOD[0][2].equals("#")) {
      synchronized (ALERT_METHOD) {
        GlobalParameter config = GlobalParameter.getInstance();
        String mobileClassName = config.getParameter("MobileClass");
        boolean isMobileMsg;
        // SMS is enabled only when MobileClass is set and is not the sample class
        // net.sample.TestMobile.
        isMobileMsg = mobileClassName != null && !mobileClassName.equals("net.sample.TestMobile");
        ALERT_METHOD[0][2] = isMobileMsg ? "" : " disabled";
        String mailClassName = config.getParameter("MailSupport");
        boolean isMailConf = mailClassName != null && mailClassName.equals("true");
        ALERT_METHOD[1][2] = isMailConf ? "" : " disabled";
      }
    }
  }

  /**
   * Returns null, which renders nothing, when there is no request, when access level is 0, or when
   * the task filter rejects the current __TASK_ID__.
   */
  public String doView(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws
      Exception
  {
    if (request != null) {
      if (getPermitAccess(request) == 0) { return null; }
    }
    else
      return null;
    if (processNodeTask != null && !processNodeTask.equals("")) {
      String taskId = (String) templatePara.getContext().get("__TASK_ID__");
      if (taskId == null) { return null; }
      if (taskPermitMethod == 1) {
        if (processNodeTask.indexOf("," + taskId + ",") == -1) return null;
      }
      else if (taskPermitMethod == 0) {
        if (processNodeTask.indexOf("," + taskId + ",") != -1) return null;
      }
    }
    HttpSession session = request.getSession();
    Operator opt = (Operator) session.getAttribute("user_Info");
    String[][] alertMSg = null;
    String[] tmpMsg = null;
    // The operator is read from the "user_Info" session attribute. Its language chooses both the
    // label table and the title pair.
    if ("zh".equals(opt.getLanguage())) {
      alertMSg = ALERT_METHOD_ZH;
      tmpMsg = TITLE_MESSAGE[1];
    }
    else {
      alertMSg = ALERT_METHOD;
      tmpMsg = TITLE_MESSAGE[0];
    }
    //计算alertObject
    if (alertObject != null) {
      // A value containing "." is treated as the class name of an I_MessageAlert. The receivers
      // are joined with \r\n, e.g. {"u1","u2"} becomes "u1\r\nu2", and the result overwrites the
      // field itself.
      if (alertObject.indexOf(".") != -1) {
        Object alert = Class.forName(alertObject).newInstance();
        String[] objects = ( (I_MessageAlert) alert).getMessageRecievers(templatePara.getContext());
        if (objects != null) {
          StringBuffer sbObject = new StringBuffer();
          for (int i = 0; i < objects.length; i++) {
            if (i > 0) { sbObject.append("\r\n"); }
            sbObject.append(objects[i]);
          }
          alertObject = sbObject.toString();
        }
        else {
          alertObject = null;
        }
      }
      else if (alertObject.startsWith("F_")) {
        //从模板字段读取消息对象
        Object o = templatePara.getContext().get(alertObject);
        // For an "F_" name, the context value is kept only if it is a String; otherwise there are
        // no recipients.
        alertObject = (o instanceof String) ? (String) o : null;
      }
    }
    StringBuffer sbAlert = new StringBuffer();
    if (isSelectByHand) {
      sbAlert.append("<img src=\"simg/msgalert.gif\">").append(tmpMsg[1]).append(" ：");
    }
    // With method "1,3", one checkbox is rendered for SMS and one for the system message, in the
    // order listed. Codes that are not in the table produce nothing.
    String[] arrMethod = method.split(",");
    for (int i = 0; i < arrMethod.length; i++) {
      for (int j = 0; j < ALERT_METHOD.length; j++) {
        if (arrMethod[i].equals(ALERT_METHOD[j][0])) {
          sbAlert.append("<input type=\"checkbox\" name=\"").append(name).append("_Message").append("\"").
              append(" value=\"").append(ALERT_METHOD[j][0]).append(
              "\"").append(ALERT_METHOD[j][2]);
          // A box is pre-checked only when recipients are already known and the method is not
          // disabled.
          if (alertObject != null && !" disabled".equals(ALERT_METHOD[j][2])) {
            sbAlert.append(" checked");
          }
          // Hidden checkboxes are still submitted when checked, so a preset recipient list posts
          // without any user choice.
          if (!isSelectByHand) {
            sbAlert.append(" style=\"display:none\"");
          }
          sbAlert.append(">");
          if (isSelectByHand) {
            sbAlert.append(alertMSg[j][1]).append("&nbsp;&nbsp;");
          }
        }
      }
    }
    // This field carries the \r\n-separated recipient list, HTML-escaped, and callPost reads it
    // back as name_Recipients.
    sbAlert.append("<input type=\"hidden\" id=\"").append(name).append("_Recipients").append("\" name=\"").
        append(name).append("_Recipients").append("\"");
    if (alertObject != null) {
      sbAlert.append(" value=\"").append(StringTools.toHtmlElementValue(alertObject)).append("\"");
    }
    sbAlert.append(">");
    if (isSelectByHand) {
      // The link is bold when recipients exist. Its onclick calls the name_select function that
      // getCompileTailHtml generates.
      sbAlert.append("[<a style=\"cursor:pointer;color:#003296;")
          .append(alertObject != null ? "font-weight:bold" : "").append(
          "\" id=\"")
          .append(name).append(
          "_sId\" title=\"选择消息提醒对象\" onclick=\"")
          .append(name).append("_select(this)\">").append(tmpMsg[0]).append(
          "</a>]");
    }
    return sbAlert.toString();
  }

  /**
   * When transName is set, nothing happens unless __ACTION_NAME__ equals one of the listed names.
   */
  public void doPost(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws
      Exception
  {
    if (transName != null) {
      String actionName = (String) templatePara.getContext().get("__ACTION_NAME__");
      boolean isInAction = false;
      for (int i = 0; i < transName.length; i++) {
        if (transName[i].equals(actionName)) {
          isInAction = true;
          break;
        }
      }
      if (!isInAction) { return; }
    }
    // Inside a workflow task nothing is sent here; the component is left in the context for
    // whatever reads __MessageComponent__.
    if (templatePara.getContext().get("__TASK_ID__") != null) {
      //在流程中处理
      templatePara.getContext().put("__MessageComponent__", this);
      return;
    }
    //判断是否允许发送
    else if (templatePara.getContext().get(NOT_PERTMIT_SEND) != null) {
      return;
    }
    //非流程消息调用发送方法
    callPost(application, request, response);
  }

  /**
   * Repeats the access check and task filter from doView, because callPost is public and can be
   * invoked from outside doPost.
   */
  public void callPost(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws
      Exception
  {
    if (request != null) {
      if (getPermitAccess(request) == 0) { return; }
    }
    else return;
    if (processNodeTask != null && !processNodeTask.equals("")) {
      String taskId = (String) templatePara.getContext().get("__TASK_ID__");
      if (taskId == null) { return; }
      if (taskPermitMethod == 1) {
        if (processNodeTask.indexOf("," + taskId + ",") == -1) return;
      }
      else if (taskPermitMethod == 0) {
        if (processNodeTask.indexOf("," + taskId + ",") != -1) return;
      }
    }
    // For multipart forms, request parameters are read through the upload parser. Once set, the
    // field keeps that source for this instance.
    if (fileUpload != null) {
      upRequest = fileUpload.getRequest();
    }
    String[] arrMethod = getRequestValues(request, name + "_Message");
    String alertObjects = getRequestValue(request, name + "_Recipients");
    // Nothing is sent without a factory, without a checked method, or with blank recipients.
    if (messageFactory == null || arrMethod == null || StringTools.isBlankStr(alertObjects)) {
      return;
    }
    //取消息描述
    String alertContent = null;
    // Any failure is printed and swallowed, so the message is simply not queued.
    try {
      Object o = Class.forName(messageFactory).newInstance();
      A_MessageProcess messageObject = (A_MessageProcess) o;
      //从当前的session中得到发送者的对象编号
      HttpSession session = request.getSession();
      String sender = null;
      if (session != null) {
        Operator op = (Operator) session.getAttribute("user_Info");
        sender = op.getUserId();
      }
      //解析消息的描述
      if (!StringTools.isBlankStr(description)) {
        //如果describer的名称之间采用了‘+’来连接，则表示多个请求参数的合并
        String _description = null;
        // Accepted forms are "$text" (literal text), "#key" (a context value), or a name looked up
        // as a request parameter first and then as a template field. A "+" combines several forms
        // through getComposeDescription.
        if (description.indexOf("+") == -1) {
          String temp = null;
          if (description.startsWith("$")) {
            //直接的文本内容
            temp = description.substring(1);
          }
          else if (description.startsWith("#")) {
            //可变属性
            temp = (String) templatePara.getContext().get(description.substring(1));
          }
          else {
            //先从request参数中读取，如果没有，则从模板字段读取
            temp = getRequestValue(request, description);
            // In this single-part form only a missing parameter falls back to the field; an empty
            // string is kept.
            if (temp == null) {
              TemplateField _Field = templatePara.getTemplate().getFieldByName(description);
              if (_Field != null) {
                temp = getTableFieldValue(_Field.getFieldAlias());
              }
            }
          }
          _description = temp;
        }
        else {
          _description = getComposeDescription(request);
        }
        alertContent = _description;
      }
      messageObject.parseRecipients(alertObjects, arrMethod); //设置接收人员和方式
      // The format is "url,param,field[,target]". For "12,id,F_NO" with a field value of 7, the
      // numeric url becomes "/engine/gettemplate.jsp?temp_Id=12", which already has "?", giving
      // "...temp_Id=12&id=7".
      if (viewUrl != null && !viewUrl.trim().equals("")) {
        //指定了传输的视图url，格式为url,参数名称,参数对应的模板字段名称
        String[] t = viewUrl.split(",");
        if (t.length > 2) {
          String url = t[0];
          String para = t[1];
          String v = null;
          //从t[2]参数中提取单据编号内容
          TemplateField _Field = templatePara.getTemplate().getFieldByName(t[2]);
          if (_Field != null) {
            v = getTableFieldValue(_Field.getFieldAlias());
            if (StringTools.isInteger(url)) {
              //表单编号
              url = "/engine/gettemplate.jsp?temp_Id=" + url;
            }
            if (v != null) {
              // "?" starts the query only when the url contains neither "?" nor "&".
              if (url.indexOf("?") == -1 && url.indexOf("&") == -1) {
                messageObject.setUrl(url + "?" + para + "=" + v); //设置视图的url
              }
              else {
                messageObject.setUrl(url + "&" + para + "=" + v);
              }
              if (t.length > 3) messageObject.setViewTarget(t[3]);
              // The message type is applied only when a view URL was set, and only if msgtype is
              // an integer.
              if (StringTools.isInteger(msgType)) {
                messageObject.setMsgType(Integer.parseInt(msgType));
              }
            }
          }
        }
      }
      messageObject.setMessageContent(sender, alertContent);
      //加入到消息队列中
      MessageQueue messageQueue = MessageQueue.getInstance();
      messageQueue.addMessageProcess(messageObject);
      //设置消息线程是否启动
      if (!messageQueue.isRun()) {
        synchronized (messageQueue) {
          messageQueue.setRun(true);
          messageQueue.start();
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * 从sql表中提取字段内容
   * @param fieldAlias String
   * @return String
   */
  private String getTableFieldValue(String fieldAlias)
  {
    // The alias must be "TABLE.COLUMN". The first table whose alias matches case-insensitively is
    // searched, and a value is returned only when the field status is 1.
    int pos = fieldAlias.indexOf(".");
    if (pos == -1) { return null; }
    TableField field = null;
    for (int x = 0; x < templateTables.length; x++) {
      if (templateTables[x].getAlias().equalsIgnoreCase(fieldAlias.substring(0, pos))) {
        field = templateTables[x].getFieldByName(fieldAlias.substring(pos + 1));
        break;
      }
    }
    if (field == null) { return null; }
    else {
      if (field.getStatus() == 1) {
        return field.getFieldValue();
      }
      else {
        return null;
      }
    }
  }

  //从request中获取内容，如果没有，则从表字段中提取 aaa+bbb
  private String getComposeDescription(HttpServletRequest request) throws Exception
  {
    // Each part follows the same forms as a single description, e.g. "$No.+F_NO", where F_NO is
    // absent from the request and its table value is 42, gives "No.42". Here an empty request
    // value also falls back to the field. Empty parts are skipped, and null is returned if nothing
    // was appended.
    String[] arr = description.split("\\+");
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < arr.length; i++) {
      if (arr[i].startsWith("$")) {
        sb.append(arr[i].substring(1));
      }
      else if (arr[i].startsWith("#")) {
        String t = (String) templatePara.getContext().get(arr[i].substring(1));
        if (t != null && !t.equals("")) {
          sb.append(t);
        }
      }
      else {
        String temp = getRequestValue(request, arr[i]);
        if (temp == null || temp.equals("")) {
          TemplateField _Field = templatePara.getTemplate().getFieldByName(arr[i]);
          if (_Field != null) {
            temp = getTableFieldValue(_Field.getFieldAlias());
          }
        }
        if (temp != null) {
          sb.append(temp);
        }
      }
    }
    return (sb.length() > 0) ? sb.toString() : null;
  }

  private UpRequest upRequest = null;

  /**
   * Reads through upRequest when it is set; otherwise reads the servlet request.
   */
  private String getRequestValue(HttpServletRequest request, String fieldName)
  {
    if (upRequest != null) {
      return upRequest.getParameter(fieldName);
    }
    else {
      return request.getParameter(fieldName);
    }
  }

  private String[] getRequestValues(HttpServletRequest request, String fieldName)
  {
    if (upRequest != null) {
      return upRequest.getParameterValues(fieldName);
    }
    else {
      return request.getParameterValues(fieldName);
    }
  }

  /**
   * Adds no validation script, top HTML or form elements; encoding type 0 and a null compile
   * message are the defaults this component reports.
   */
  public String getValidJavaScript(HashMap components) throws Exception
  {
    return "";
  }

  public String getCompileTopHtml(HashMap components) throws Exception
  {
    return "";
  }

  /**
   * The JSP expression <%=contextPath%> is written as text, so it is resolved when the generated
   * page runs.
   */
  public String getCompileTailHtml(HashMap variable) throws Exception
  {
    if (!isSelectByHand) { return ""; }
    StringBuffer sb = new StringBuffer();
    String para = null;
    if (StringTools.isBlankStr(selectWin)) {
      para = "";
    }
    else {
      para = selectWin;

      // With selectWin "400,300", the dialog receives the current recipients and the features
      // dialogWidth:400px;dialogHeight:300px.
      int pos = para.indexOf(",");
      if (pos != -1) {
        para = ",document.getElementById(\"" +
            name +
            "_Recipients\").value,\"dialogTop:100px;dialogLeft:200px;dialogWidth:" +
            para.substring(0, pos) + "px;dialogHeight:" + para.substring(pos + 1) +
            "px;help:no;status:no;\"";
      }
    }
    sb.append("function ").append(name).append("_select(obj, _s)\r\n{\r\n");
    sb.append("    var url = \"<%=contextPath%>").append(selectUserUrl).append(
        "\";\r\n");
    sb.append("    if(_s == null) _s = window.showModalDialog(url").append(para).
        append(");\r\n");
    sb.append("    if(_s != null)\r\n");
    sb.append("    {\r\n");
    // The dialog returns lines of "id,label". Only the part before the last comma is kept, and the
    // ids are joined with \r\n.
    sb.append("        var arr = _s.split(\"\\r\\n\");\r\n");
    sb.append("        var ids = \"\";\r\n");
    sb.append("        for(var i=0; i<arr.length; i++)\r\n");
    sb.append("        {\r\n");
    sb.append("            var pos = arr[i].lastIndexOf(\",\");\r\n");
    sb.append("            var id  = arr[i].substring(0, pos);\r\n");
    sb.append(
        "            if(ids != \"\") ids = ids + \"\\r\\n\"; \r\n");
    sb.append("            ids = ids + id;\r\n");
    sb.append("        }\r\n");
    sb.append("        document.getElementById(\"").append(name).append(
        "_Recipients\").value = ids;\r\n");
    // Mirrors doView: the link is bold only when the selection is not empty.
    sb.append("        obj.style.fontWeight = (_s==\"\")?\"\":\"bold\";\r\n");
    sb.append("    }\r\n");
    // The script header is prepended only after the body is built, so the appended closing brace
    // and tag finish the function.
    sb.insert(0, "\r\n<script language=\"javascript\">\r\n<!--\r\n");
    sb.append("}\r\n//-->\r\n</script>\r\n");
    return sb.toString();
  }

  public String getFormElements(HashMap components) throws Exception
  {
    return "";
  }

  public int getFormEncodingType()
  {
    return 0;
  }

  public String getCompileAlertMessage()
  {
    return null;
  }
}
