/*
 * Renders a login form and checks submitted credentials against a table whose table and column
 * names come from component attributes. doView writes a form posting to /engine/procedure.jsp,
 * carrying the current path and query in a hidden url field and showing any message request
 * attribute above it. getOtherScriptCode supplies the validLogin function that the form's onsubmit
 * calls. doPost reads the stored password for the submitted user name and, on a match, puts an
 * Operator in the session under user_Info and optionally redirects. On failure it stores the
 * message in the request and forwards back to the hidden url once isForwardPath accepts it.
 */
package net.gartania.engine.control;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.common.BaseComponent;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.util.StringTools;

public class LoginComponent extends BaseComponent
{
    private String loginTable       =null; //用户表
    private String loginIdField     =null;//登录id
    private String passwordField    =null;//密码字段
    private String deptNameField    =null;//部门名
    private String userCnNameField  =null;//用户中文名字段
    /**
     * Appended to /engine/ for a register button; when blank, a reset button is shown instead.
     */
    private String regLinkField     =null;//注册链接
    /**
     * Redirect target after a successful login; when blank, doPost writes no response itself on
     * success.
     */
    private String successLinkField =null;//成功跳转链接
    private String submitTarget     =null;//登录表单提交目标

    /**
     *从配置文件中读取控件属性值
     *@param attrs String
     */
    @Override
    protected void doInitAttribute(String attrs) throws Exception
    {
        loginTable      =getAttribute("tableName");
        loginIdField    =getAttribute("loginId");
        passwordField   =getAttribute("password");
        userCnNameField =getAttribute("userCnName");
        deptNameField   =getAttribute("deptName");
        regLinkField    =getAttribute("regLink");
        successLinkField=getAttribute("success");
        submitTarget    =getAttribute("target");
    }

    /**
     * doView(...)
     *@param application ServletContext
     *@param request HttpServletRequest
     *@param response HttpServletResponse
     *@return String
     *@throws Exception
     */
    @Override
    public String doView(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        StringBuffer out=new StringBuffer();
        // Echoed back in a hidden field so the posted form carries it; a missing value is written
        // as "null" by escapeAttr.
        String temp_Id = request.getParameter("temp_Id");
        String target = StringTools.isEmptyString(submitTarget)?"":" target=\""+submitTarget+"\"";
        // Set by doPost before it forwards back after a failed login.
        String message = (String)request.getAttribute("message");

        out.append("<table class=\"loginTab\" border=\"0\" cellpadding=\"1\" cellspacing=\"4\" width=\"100%\">\r\n");
        if(message!= null){
            out.append("<tr><td colspan=\"2\" align=\"center\"><font color=\"red\">"+message+"</font></td></tr>\r\n");
        }

        out.append("<form method=\"post\" action=\"/engine/procedure.jsp\" onsubmit=\"return validLogin(this)\""+target+">\r\n");
        out.append("<tr><td>用户名:</td><td><input type=\"text\" class=\"loginInput\" name=\"userName\"></td></tr>\r\n");
        out.append("<tr><td>密&nbsp;&nbsp;码:</td><td><input class=\"loginInput\" type=\"password\" name=\"password\"></td></tr>\r\n");
        out.append("<tr><td colspan=\"2\" align=\"center\"><input type=\"submit\" class=\"loginBtn\" value=\"确 定\">");
        if(!StringTools.isEmptyString(regLinkField))
        {
           out.append("<input class=\"loginBtn\" type=\"button\" value=\"注 册\" onclick=\"location='/engine/"+regLinkField+"'\">");
        }else
        {
           out.append("<input class=\"loginBtn\" type=\"reset\" value=\"重 填\">");
        }
        out.append("</td></tr><input type=\"hidden\" name=\"temp_Id\" value=\""+escapeAttr(temp_Id)+"\">\r\n");
        // The return path is relative to the context, e.g. context /app, URI /app/page.jsp and
        // query a=1 give "/page.jsp?a=1", which doPost later forwards to.
        out.append("<input type=\"hidden\" name=\"url\" value=\""+escapeAttr(request.getRequestURI().substring(request.getContextPath().length())+(request.getQueryString()==null?"":"?"+request.getQueryString()))+"\">");

        out.append("</form></table>\r\n");
        return out.toString();
    }

    /**
     * 转义HTML属性值中的特殊字符
     */
    private static String escapeAttr(String value)
    {
        // String.valueOf turns null into "null"; & is replaced first so the entities added
        // afterwards are not escaped again.
        String s = String.valueOf(value);
        return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;")
                .replace("\"","&quot;").replace("'","&#39;");
    }

    /**
     *doPost(...)
     *@param application ServletContext
     *@param request HttpServletRequest
     *@param response HttpServletResponse
     *@throws Exception
     */
    @Override
    public void doPost(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        PreparedStatement smt=null;
        ResultSet rs=null;
        // Stays -1 unless the password matches, and decides whether doPost forwards back.
        int stateCode=-1;//-1表示登录失败
        String message = "成功登录";
        String userName=request.getParameter("userName");
        String password=request.getParameter("password");

        // Selects the password column plus the optional display-name and department columns; only
        // the user name is bound as a parameter.
        StringBuffer sqlBuf = new StringBuffer("select "+passwordField);
        Operator op = new Operator();

        if(!StringTools.isEmptyString(userCnNameField)) sqlBuf.append(","+userCnNameField);
        if(!StringTools.isEmptyString(deptNameField)) sqlBuf.append(","+deptNameField);

        sqlBuf.append(" from "+loginTable+" where "+loginIdField+"= ?");
        try
        {
           smt=conn.prepareStatement(sqlBuf.toString());
           smt.setString(1,userName);
           rs=smt.executeQuery();

           if(rs.next())
           {
               // Exact string comparison with the stored value; a null stored password never
               // matches.
               if(rs.getString(passwordField)!=null&&rs.getString(passwordField).equals(password))
               {
                  stateCode=0;
                  //设置用户信息
                  op.setIsCheck(true);
                  op.setUserId(userName);
                  op.setLoginTime(System.currentTimeMillis());

                  if(!StringTools.isEmptyString(userCnNameField))
                     op.setUserName(rs.getString(userCnNameField));
                  if(!StringTools.isEmptyString(deptNameField))
                     op.setOrgName(rs.getString(deptNameField));

                  message="成功登录";

                  if(request.getSession()!=null)
                      request.getSession().setAttribute("user_Info",op);


                  //设置了成功链接则跳转
                  if(!StringTools.isEmptyString(successLinkField))
                  {
                      // The connection is closed before redirecting; the finally block closes it
                      // again.
                      ConnectionManager.close(conn);
                      response.sendRedirect(successLinkField);
                  }
               }else
               {
                   message="密码错误";
               }
           }else
           {
               message="当前用户不存在";
           }
        }catch(Exception ex)
        {
           ex.printStackTrace();
           // An exception raised before a match leaves stateCode at -1, so its message is shown on
           // the returned page.
           message=ex.getMessage();
        }
        finally
        {
           ConnectionManager.close(smt);
           ConnectionManager.close(rs);
           ConnectionManager.close(conn);
        }

        // The message is set even when op was never put in the session.
        op.setMessage(message);
        if(stateCode==-1)
        {
            //登录失败返回原页面显示提示
            request.setAttribute("message",message);
            String url = request.getParameter("url");
            // A hidden url that fails the path check gets a 400 response instead of a forward.
            if(!isForwardPath(url))
            {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            // The forwarded page receives the message attribute, which doView displays.
            request.getRequestDispatcher(url).forward(request,response) ;
        }
    }

    /**
     * 判断返回路径是否为应用内可公开访问的页面路径
     */
    static boolean isForwardPath(String url)
    {
        if(url==null) return false;
        int q = url.indexOf('?');
        // The query string is dropped and backslashes become slashes before the path is checked; a
        // path must start with "/".
        String path = (q>=0?url.substring(0,q):url).replace('\\','/');
        if(!path.startsWith("/")) return false;
        String normalized;
        try
        {
            // Normalising resolves "." and "x/.." segments, e.g. "/a/../WEB-INF/x.jsp" becomes
            // "/WEB-INF/x.jsp" and is then rejected below; a leading "/../x" keeps its ".." and is
            // rejected too.
            normalized = new URI(null,null,path,null).normalize().getPath();
        }catch(URISyntaxException ex)
        {
            return false;
        }
        if(normalized==null || !normalized.startsWith("/")) return false;
        for(String segment : normalized.split("/"))
        {
            // Path parameters after ';' are cut from each segment, so "/WEB-INF;x/a.jsp" is still
            // caught; the names are trimmed and matched case-insensitively.
            int p = segment.indexOf(';');
            String name = (p>=0?segment.substring(0,p):segment).trim();
            if(name.equals("..") || name.equalsIgnoreCase("WEB-INF") || name.equalsIgnoreCase("META-INF"))
                return false;
        }
        return true;
    }

    /**
     *getValidScriptCode()
     *@return String
     */
    @Override
    public String getValidScriptCode()
    {
        return "";
    }


    /**
     *getTailHtml()
     *@return String
     */
    @Override
    public String getTailHtml()
    {
        return "";
    }

    /**
     *getOtherScriptCode()
     *@return String
     */
    @Override
    public String getOtherScriptCode()
    {
        StringBuffer fn = new StringBuffer();
        fn.append("  function validLogin(obj)\r\n  {\r\n");
        // Client-side check that rejects an empty user name or one containing a double quote,
        // single quote or percent sign.
        fn.append("      var pattern = new RegExp(\"\\\"|'|%\");\r\n");
        fn.append("      if(obj.userName.value.length ==0){alert(\"请输入用户名\"); obj.userName.focus(); return false;}\r\n");
        fn.append("      if(pattern.test(obj.userName.value)){alert(\"用户名中不能包含\\\",',%等符号\"); obj.userName.focus(); return false;}");
        fn.append("  \r\n      return true;  \r\n}\r\n");

        return fn.toString();
    }
}
