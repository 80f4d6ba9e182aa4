/*
 * Renders a password-change form and processes its submission against a configurable login table
 * over a JDBC connection. setAttribute fills in the table, id-field, password-field and target
 * settings, and setConnection supplies the connection that doPost queries and then closes, so a
 * new connection must be set before each post. doView builds a form that posts to procedure.jsp
 * and carries the page's own path in a hidden url field. doPost checks the input, compares the
 * stored password with the old one, updates it on a match, and forwards back to that url with a
 * message request attribute.
 */
package net.gartania.engine.control;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.common.I_Component;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.util.StringTools;

/**
 *<p>描述:
 *动态业务组件，修改密码组件。
 */
public abstract class ChangePassword implements I_Component
{
  private String name = null;
  /**
   * Set by setAttribute, and spliced into the SQL that doPost builds.
   */
  private String loginTable = null;
  private String loginIdField = null;
  private String passwordField = null;
  /**
   * Optional: when it is empty, doView emits no target attribute on the form.
   */
  private String submitTarget = null;
  /**
   * Closed in doPost's finally block, so each connection serves one post.
   */
  private Connection conn = null;

  public ChangePassword()
  {
  }

  public void setName(String name)
  {
    this.name = name;
  }
  /**
   * 设置属性
   * 格式
   *      {loginTable:'操作员表', loginIdField:'登录名字段',
   *       passwordField:'口令字段', submitTarget:'登录处理的目标窗口'}
   * @param attrs String
   */
  public void setAttribute(String attrs) throws Exception
  {
    // Drops the first and last characters, which are the braces. Each comma-separated piece is
    // then assigned by its position, so key names are ignored and values must not contain commas.
    String temp = attrs.substring(1, attrs.length()-1);
    String[] arrTempValues = temp.split(",");
    int statrPos = 0;
    String value = null;

    for (int i=0; i<arrTempValues.length; i++)
    {
      statrPos = arrTempValues[i].indexOf(":");
      // Skips the colon and the opening quote after it, and drops the closing quote. For example,
      // "loginTable:'ops'" has its colon at 10, so substring(12, 15) gives ops. A space after the
      // colon would shift the value by one.
      value = arrTempValues[i].substring(statrPos+2,
                                        arrTempValues[i].length()-1);
      // A fifth or later piece is ignored. With fewer than four pieces, the remaining fields keep
      // their previous values.
      switch(i)
      {
        case 0: loginTable = value; break;
        case 1: loginIdField = value; break;
        case 2: passwordField = value; break;
        case 3: submitTarget = value; break;
        default: break;
      }
    }
  }

  public String doView(ServletContext application, HttpServletRequest request,
                      HttpServletResponse response) throws Exception
  {
    StringBuffer out = new StringBuffer();

    String message = null;
    String temp_Id = request.getParameter("temp_Id");
    String target = StringTools.isEmptyString(submitTarget)
                    ? "" : " target=\"" + submitTarget+"\"";
    // Set by doPost before it forwards back here, so the outcome of a post appears above the form.
    message = (String)request.getAttribute("message");
    out.append("<table class=\"loginTab\" border=\"0\" cellpadding=\"1\" " +
               "cellspacing=\"4\" width=\"100%\">\r\n");
    if(message != null)
        out.append("<tr><td colspan=\"2\" align=\"center\"><font color=\"red\">"
                + message + "</font></td></tr>\r\n");
    // validLogin is the client check emitted by getOtherScriptCode.
    out.append("<form method=\"post\" action=\"procedure.jsp\" " +
               "onsubmit=\"return validLogin(this)\""+ target + ">\r\n");
    out.append("<tr><td>原密码:&nbsp;&nbsp;</td><td><input type=\"password\" " +
                 "class=\"loginInput\" name=\"oldPassword\"></td></tr>\r\n");
    out.append("<tr><td>密&nbsp;&nbsp;&nbsp;&nbsp;码:</td><td>" +
      "<input class=\"loginInput\" type=\"password\" name=\"password\"></td></tr>\r\n");
    out.append("<tr><td>确认密码:</td><td><input class=\"loginInput\" " +
                "type=\"password\" name=\"confirmPassword\"></td></tr>\r\n");
    out.append("<tr><td colspan=\"2\" align=\"center\"><input type=\"submit\" " +
               "class=\"loginBtn\" value=\"确 定\">");
    out.append("<input class=\"loginBtn\" type=\"reset\" value=\"重 填\">");
    // escapeHtml turns a missing temp_Id into the text "null".
    out.append("</td></tr><input type=\"hidden\" name=\"temp_Id\" value=\"" +
               escapeHtml(temp_Id) + "\">\r\n");
    String query = request.getQueryString();
    // The path is taken relative to the context and the query string is kept. For example,
    // /app/page.jsp?a=1 under context /app yields /page.jsp?a=1, which doPost forwards to.
    out.append("<input type=\"hidden\" name=\"url\" value=\"" +
               escapeHtml(request.getRequestURI().substring(
               request.getContextPath().length()) +
               (query == null ? "" : "?" + query)) + "\">");
    out.append("</form></table>\r\n");
    return out.toString();
  }

  public void doPost(ServletContext application, HttpServletRequest request,
                     HttpServletResponse response) throws Exception
  {
    PreparedStatement smt = null,smt1 = null;
    ResultSet rs = null;
    int stateCode = 0;
    String message = "成功修改密码";
    String oldPassword = request.getParameter("oldPassword");
    String password = request.getParameter("password");
    String url = request.getParameter("url");
    // Only the password column is selected. The from/where part is appended after the input checks
    // pass.
    StringBuffer sqlBuf = new StringBuffer("select "+passwordField);
    Operator op = (Operator)request.getSession().getAttribute("user_Info");

    // Runs first because url becomes the forward target. A rejected url gets a 400 response with
    // no message.
    if(!LoginComponent.isForwardPath(url))
    {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }

    if(op == null)
    {
      message = "系统可能超时，请重新登录";
      stateCode = -1;
    }
    // Each check runs only if no earlier one failed, so message keeps the first failure. Blank
    // values, or values containing a single quote, are refused.
    if(stateCode != -1 && (oldPassword == null ||
       oldPassword.trim().length() == 0 || oldPassword.indexOf("'")!= -1))
    {
        message = "原密码输入非法";
        stateCode = -1;
    }
    if(stateCode != -1 && (password == null ||
       password.trim().length() == 0 || password.indexOf("'")!= -1))
    {
        message = "新密码输入非法";
        stateCode = -1;
    }
    // On any failure the database is not queried, and the form page is redisplayed with the
    // message.
    if(stateCode == -1)
    {
      request.setAttribute("message", message);
      request.getRequestDispatcher(url).forward(request, response);
      return;
    }
    sqlBuf.append(" from "+loginTable+" where "+loginIdField+"= ?");

    try
    {
      smt = conn.prepareStatement(sqlBuf.toString());
      // The operator's user id, converted to a string, is the key for both the select and the
      // update.
      smt.setString(1, String.valueOf(op.getUserId()));
      rs = smt.executeQuery();
      if(rs.next())
      {
        // Plain string equality with the submitted old password. A null stored value counts as a
        // mismatch.
        if(rs.getString(passwordField) != null &&
           rs.getString(passwordField).equals(oldPassword))
        {
          String sql = "update " +loginTable+ " set " + passwordField +
                       "=? where " + loginIdField + "=?";
          smt1 = conn.prepareStatement(sql);
          smt1.setString(1, password);
          smt1.setString(2, String.valueOf(op.getUserId()));
          smt1.execute();
        }
        else
          message = "原密码错误";
      }
      else
        message = "当前用户不存在";
    }catch(Exception ex){
      // Any exception, including one from the update, replaces the message with the exception's
      // own message.
      ex.printStackTrace();
      message = ex.getMessage();
    }finally{
      ConnectionManager.close(smt);
      // smt1 is still null unless the update branch ran.
      ConnectionManager.close(smt1);
      ConnectionManager.close(rs);
      ConnectionManager.close(conn);
    }
    request.setAttribute("message", message);
    // Forwards in every outcome, so the originating page shows the result.
    request.getRequestDispatcher(url).forward(request, response);
  }

  /**
   * 设置当前的数据库连接
   * @param conn Connection
   */
  public void setConnection(Connection conn)
  {
    // Must be called before each doPost, because doPost closes this connection.
    this.conn =conn;
  }

  /**
   * Escapes the five HTML-special characters so a value stays inside its quoted attribute. For
   * example, a"b becomes a&quot;b.
   */
  private static String escapeHtml(String s)
  {
    if(s == null) return "null";
    StringBuffer buf = new StringBuffer(s.length());
    for(int i=0; i<s.length(); i++)
    {
      char c = s.charAt(i);
      switch(c)
      {
        case '&': buf.append("&amp;"); break;
        case '<': buf.append("&lt;"); break;
        case '>': buf.append("&gt;"); break;
        case '"': buf.append("&quot;"); break;
        case '\'': buf.append("&#39;"); break;
        default: buf.append(c); break;
      }
    }
    return buf.toString();
  }

  public String getValidScriptCode()
  {
    return "";
  }

  public String getTailHtml()
  {
    return "";
  }

  public String getOtherScriptCode()
  {
    StringBuffer fn = new StringBuffer();

    fn.append("  function validLogin(obj)\r\n  {\r\n");
    // The Java escapes yield the regex source "|'|%, which matches a double quote, a single quote
    // or a percent sign.
    fn.append("      var pattern = new RegExp(\"\\\"|'|%\");\r\n");
    fn.append("      if(obj.oldPassword.value.length ==0){alert(\"请输入原密码\"); "+
              "obj.oldPassword.focus(); return false;}\r\n");
    fn.append("      if(obj.password.value.length ==0){alert(\"请输入新密码\"); "+
              "obj.password.focus(); return false;}\r\n");
    fn.append("      if(pattern.test(obj.oldPassword.value)){alert(\"原密码中"+
              "不能包含\\\",',%等符号\"); obj.oldPassword.focus(); return "+
              "false;}\r\n");
    fn.append("      if(pattern.test(obj.password.value)){alert(\"新密码中不"+
              "能包含\\\",',%等符号\"); obj.password.focus(); return false;}\r\n");
    // confirmPassword is compared only here on the client; doPost never reads it.
    fn.append("      if(obj.password.value != obj.confirmPassword.value){alert"+
              "(\"新密码与确认密码输入不一致\"); obj.confirmPassword.focus(); "+
              "return false;}\r\n");
    fn.append("  \r\n      return true;  \r\n}\r\n");
    return fn.toString();
  }

  public String getTopHtml()
  {
    // Contributes no extra markup, like getTailHtml and getValidScriptCode.
    return "";
  }

}
