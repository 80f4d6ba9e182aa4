/*
 * Routes template-definition requests by action name to handler methods and returns the name of
 * the view to render. perform first rejects sessions with no "user_Info" operator or with a
 * non-super-admin operator, and opens no connection in those cases. For a recognized action it
 * opens one pooled connection, and the handler binds it to the shared TemplateDefineManager
 * singleton. Each handler parses a numeric template id, calls one manager operation and reports
 * results, messages or browser scripts through request attributes. getFileFullPath and getFullUrl
 * derive the disk path and the browser URL of the generated template files that the manager writes
 * under TEMP_FILE_URL.
 */
package net.zalrovia.templatedefine.action;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.gartania.engine.cache.ContentCache;
import net.zalrovia.templatedefine.eo.TemplateData;
import net.zalrovia.templatedefine.manager.TemplateDefineManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

public class TemplateDefineAction extends Action {

  /**
   * Context-relative folder of the generated template files; getFileFullPath prefixes it with
   * "/sysadmin", and getFullUrl appends it without its leading slash.
   */
  private final static String TEMP_FILE_URL = "/templatedefine/temp";
  /**
   * Regex form of the literal "url(/Icon"; the backslash escapes the parenthesis so replaceAll
   * matches it literally.
   */
  private final static String REG_ICON_URL = "url\\(/Icon";

  public TemplateDefineAction() {
    super();
  }

  @Override
  public String perform(ServletContext application, HttpServletRequest request,
                        HttpServletResponse response) throws Exception {

    String next = null;
    String actionName = getName();
    HttpSession session = request.getSession();
    Operator opt = (Operator) session.getAttribute("user_Info");
    Connection c_conn = null;
    // With no operator in the session, the two save actions get the dialog message view and every
    // other action gets the full-page message view.
    if (opt == null) {
      if (actionName.equalsIgnoreCase("SaveTemplateContent.pfm") ||
          actionName.equalsIgnoreCase("SaveTemplateDefine.pfm")) {
        next = "DialogMessage.view";
      }
      else {
        next = "Message.view";
      }
      request.setAttribute("message", "系统可能超时，请重新登录访问");
      return next;
    }
    // Only super-admin operators get past this point; anyone else gets a permission message.
    if (opt!=null&&!opt.isSuperAdminUser()){
      next = "Message.view";
      request.setAttribute("message", "当前用户没有操作权限");
      return next;
    }
    // A connection is opened only inside a matching branch, so an unrecognized action name leaves
    // both next and c_conn null.
    try {
      if (actionName.equalsIgnoreCase("TemplateDefineMain.pfm")) {
        c_conn = ConnectionManager.getInstance().getConnection();
        next = this.getTemplateDefineData(c_conn, application, request);
      }
      else if (actionName.equalsIgnoreCase("GetTemplateFieldDefine.pfm")) {
        c_conn = ConnectionManager.getInstance().getConnection();
        next = this.getTemplateFieldDefine(c_conn, request);
      }
      else if (actionName.equalsIgnoreCase("SaveTemplateContent.pfm")) {
        c_conn = ConnectionManager.getInstance().getConnection();
        next = this.saveTemplateContent(c_conn, application, request);
      }
      else if (actionName.equalsIgnoreCase("SaveTemplateDefine.pfm")) {
        c_conn = ConnectionManager.getInstance().getConnection();
        next = this.saveTemplateDefine(c_conn, request);
      }
      else if (actionName.equalsIgnoreCase("RemoveTemplateDefine.pfm")) {
        c_conn = ConnectionManager.getInstance().getConnection();
        next = this.removeTemplateDefine(c_conn, request, application);
      } 
      else if (actionName.equalsIgnoreCase("SetTemplateQueryList.pfm")){
        c_conn = ConnectionManager.getInstance().getConnection();
        next = this.setTemplateQuery(c_conn, request);
      }
      else if (actionName.equalsIgnoreCase("GetTemplateFieldForSort.pfm")){
        c_conn = ConnectionManager.getInstance().getConnection();
        next = this.getTemplateFieldForSort(c_conn, request);
      }
      else if (actionName.equalsIgnoreCase("SelectTemplateField.pfm")){
        c_conn = ConnectionManager.getInstance().getConnection();
        next = this.getTemplateFields(c_conn, request);
      }
      else if (actionName.equalsIgnoreCase("SortTemplateField.pfm")){
        c_conn = ConnectionManager.getInstance().getConnection();
        next = this.sortTemplateField(c_conn, request);
      }
    }
    catch (Exception ex) {
      throw ex;
    }
    finally {
      // The connection is released here on every outcome; the handlers only pass it to the manager
      // and never close it themselves.
      ConnectionManager.close(c_conn);
    }
    return next;
  }

  //***************************************************************************

  private String getTemplateDefineData(Connection conn,ServletContext context,
                                       HttpServletRequest request) {
    String next = "GetTemplateDefineData.view";
    
    String strFullUrl = null;
    int temp_Id = -1;
    String absolutePath = null;
    try{
      // A missing or non-numeric parameter makes parseInt throw, which leaves -1. The check below
      // turns that into an invalid-id message, and an explicit "-1" is rejected the same way.
      temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
    }
    catch(Exception e){
      ;
    }
    if (temp_Id==-1){
      next = "Message.view";
      request.setAttribute("message", "非法的模板ID号");
      return next;
    }
    TemplateDefineManager tdm = TemplateDefineManager.getInstance();
    TemplateData td = null;
    String userAgents = request.getHeader("user-agent");
    String prefixPath=request.getContextPath();
    if(userAgents!=null&&userAgents.toLowerCase().indexOf("chrome")!=-1){
    	prefixPath=request.getScheme()+"://"+request.getServerName()
    			+(request.getServerPort()==80?"":":"+request.getServerPort())+prefixPath;
    
    }
    // The manager is a singleton, so every handler sets the request's connection on it before
    // calling an operation.
    tdm.setConnection(conn);
    
    
    // getRealPath turns the context-relative folder from getFileFullPath into a filesystem path
    // where the manager builds the template data and its file.
    td = tdm.makeTemplateData(temp_Id,context.getRealPath(this.getFileFullPath(request)),prefixPath);
    request.setAttribute("permitFunction",Tools.getPermitFunction(request, 2));
    request.setAttribute("templateDefine", td);
    return next;
  }
  
  /**
   * The result is a context-relative path that keeps any URI segment between the context path and
   * "/sysadmin". For context "/app" and URI "/app/x/sysadmin/a.pfm", contextPath becomes "/app/",
   * index1=0, index2=6 and substring(4,6)="/x", giving "/x/sysadmin/templatedefine/temp". For
   * "/app/sysadmin/a.pfm" the segment is empty. The URI must contain "/sysadmin" after the context
   * path, or substring throws.
   */
  private String getFileFullPath(HttpServletRequest request){
    String contextPath = request.getContextPath();
    String url = null;
    String uri = request.getRequestURI();
    if (contextPath.equals("")) {
      url = "/sysadmin" + TEMP_FILE_URL;
    }
    else{
      if (!contextPath.endsWith("/")) {
        contextPath = contextPath+"/";
      }
      if (!contextPath.startsWith("/")){
        contextPath = "/"+contextPath;
      }
      int index1 = uri.indexOf(contextPath);
      int index2 = uri.indexOf("/sysadmin",index1+1);
      url = uri.substring(index1+contextPath.length()-1,index2)+"/sysadmin" +
            TEMP_FILE_URL;
    }
    
    return url;
  }

  /**
   *
   * @param request HttpServletRequest
   * @param type int 1:URL中包含上下文路径; 其他:URL中不包含上下文路径
   * @return String
   */
  private String getFullUrl(HttpServletRequest request,int type) {
    if (type == 0){
      return request.getScheme() + "://" + request.getServerName() +
          (request.getServerPort() == 80 ? "" : ":" + request.getServerPort()) +
          TEMP_FILE_URL.substring(1) + "/";
    }
    else{
      return request.getScheme() + "://" + request.getServerName() +
          (request.getServerPort() == 80 ? "" : ":" + request.getServerPort()) +
          (type == 1 ? request.getContextPath()+
          (request.getContextPath().endsWith("/")?"":"/"):"")+
          TEMP_FILE_URL.substring(1) + "/";

    }
  }

  /**
   * Puts the stored field settings for the template into "fieldDefine" for the XML view, or
   * returns the message view for an invalid id.
   */
  private String getTemplateFieldDefine(Connection conn,
                                        HttpServletRequest request) {
    String next = "GetTempFieldDefineByXml.view";
    int temp_Id = -1;
    try {
      temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
    }
    catch (Exception e) {;}
    if (temp_Id==-1){
      next = "Message.view";
      request.setAttribute("message", "非法的模板ID号");
      return next;
    }
    TemplateDefineManager tdm = TemplateDefineManager.getInstance();
    tdm.setConnection(conn);
    request.setAttribute("fieldDefine", tdm.readTemplateFieldSetting(temp_Id));
    return next;
  }
  
  /**
   * Compares the first and last " datafld" attributes with the first "<form" and the first
   * "</form", case-insensitively. A check applies only when both the tag and an attribute are
   * present. For example, "<input datafld=a><form>" has its bind at 6, before the form at 17, and
   * triggers the first message. The method returns "" when nothing is wrong. Otherwise the message
   * is prefixed with "<br>" so callers can append it directly to their own messages.
   */
  private String validContent(String content){
    StringBuffer smsg=new StringBuffer();
    String s=content.toLowerCase();
    int form1=s.indexOf("<form");
    int form2=s.indexOf("</form");
    int firstBindPos=s.indexOf(" datafld");
    int lastBindPos=s.lastIndexOf(" datafld");
    if (form1!=-1 && firstBindPos!=-1 && firstBindPos < form1){
      if (smsg.length()>0) smsg.append("<br>");
      smsg.append("部分表单元素在&lt;form之前");
    }
    if (form2!=-1 && lastBindPos!=-1 && lastBindPos > form2){
      if (smsg.length()>0) smsg.append("<br>");
      smsg.append("部分表单元素在&lt;/form&gt;之后");
    }
    if (smsg.length()>0){
      smsg.insert(0,"<br>模板内容错误：");
    }
    return smsg.toString();
  }

  /**
   * Always answers with the dialog view and reports the outcome only through "message", plus
   * "javascript" and "autoclosedialog" when they apply.
   */
  private String saveTemplateContent(Connection conn,ServletContext context,
                                     HttpServletRequest request) {
    String next = "DialogMessage.view";
    String templateContent = null;
    String permission = null;
    String validMsg=null;
    int temp_Id = -1;
    TemplateDefineManager tdm = null;
    int bodyStartPos = -1;
    int bodyEndPos = -1;
    String refresh = request.getParameter("refresh");
    String iconUrl1 = "url(/Icon";
    String iconUrl2 = request.getContextPath();
    String userAgents = request.getHeader("user-agent");
    String prefixPath=request.getContextPath();
    if(userAgents!=null&&userAgents.toLowerCase().indexOf("chrome")!=-1){
    	prefixPath=request.getScheme()+"://"+request.getServerName()
    	+(request.getServerPort()==80?"":":"+request.getServerPort())+prefixPath;
    }
    // Builds the deployment's icon folder path. Context "/app" gives
    // "/app/sysadmin/templatedefine/images/icon", and an empty context gives
    // "/sysadmin/templatedefine/images/icon".
    if (!iconUrl2.startsWith("/") && !iconUrl2.startsWith("http"))
      iconUrl2 = "/" + iconUrl2;
    if (!iconUrl2.endsWith("/"))
      iconUrl2 = iconUrl2 + "/";
    iconUrl2 = iconUrl2 + "sysadmin/templatedefine/images/icon";

    try {
      temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
    }
    catch (Exception e) {;}
    if (temp_Id == -1) {
      request.setAttribute("message", "非法的模板ID号");
      return next;
    }
    templateContent = request.getParameter("templateContent");
    // Form-placement warnings never block the save; they are only appended to whichever message is
    // shown.
    validMsg=validContent(templateContent);
    permission = request.getParameter("permission");
    // The content must contain "<body" and, after it, a last "</body", matched case-insensitively.
    bodyStartPos = templateContent.toLowerCase().indexOf("<body");
    bodyEndPos = templateContent.toLowerCase().lastIndexOf("</body");
    if (bodyStartPos == -1 || bodyEndPos == -1 || bodyEndPos < bodyStartPos) {
      request.setAttribute("message", "模板内容&lt;body&gt;或&lt;/body&gt;HTML设置不正确"+validMsg);
      return next;
    }
    // Both the root-relative icon form and the deployment icon path are replaced with the same
    // placeholder token, so the stored template does not carry this deployment's icon path.
    if (templateContent.indexOf(iconUrl1) != -1) {
      templateContent = templateContent.replaceAll(REG_ICON_URL,
          "url(----REPLACE_ICON_IMAGE_URL----"); 
    }
    if (templateContent.indexOf(iconUrl2) != -1) {
      templateContent = templateContent.replaceAll(iconUrl2,
          "----REPLACE_ICON_IMAGE_URL----");
    }

    try {
      // Field permissions and page content are saved in one transaction: autocommit is turned off,
      // both writes are committed together, the catch rolls back, and the finally restores
      // autocommit before the connection is released.
      ConnectionManager.setAutoCommit(conn, false);
      tdm = TemplateDefineManager.getInstance();
      tdm.setConnection(conn);
      tdm.saveFieldPermission(temp_Id, permission);
      tdm.savePageTemplate(temp_Id, templateContent);
      ConnectionManager.commit(conn);
      // Only when "refresh" is non-blank is the template file regenerated. The client then gets a
      // script that calls refreshTempFile on the opener or parent window with the file's URL built
      // by getFullUrl type 1.
      if (!StringTools.isBlankStr(refresh)){
        String fileName=tdm.reMakeTemplateFile(temp_Id,context.getRealPath(this.getFileFullPath(request)),prefixPath);
        request.setAttribute("javascript",
                             "try\r\n  {\r\n  var oo=(window.opener)?window.opener:window.parent;if(oo != null)oo."+
                             "refreshTempFile(\"" +
                             this.getFullUrl(request,1) + fileName +
                             "\");\r\n}\r\ncatch(e)\r\n  {;}\r\n");
      }
      request.setAttribute("message", "成功保存数据"+validMsg);
      // The dialog closes on its own after 1000 only when there were no form-placement warnings,
      // so any warnings stay on screen.
      if (validMsg.length()==0){
      	request.setAttribute("autoclosedialog", "1000");
      }
    }
    catch (Exception ex) {
      ConnectionManager.rollback(conn);
      ex.printStackTrace();
      request.setAttribute("message",
                           "保存数据失败<br>" + ex.getMessage());
    }
    finally {
      ConnectionManager.setAutoCommit(conn, true);
    }
    return next;
  }

  /**
   * Reports failure under "errorMsg" instead of "message". The manager's -1 means failure, and any
   * other state code is treated as success and schedules the dialog to close.
   */
  private String saveTemplateDefine(Connection conn,
                                    HttpServletRequest request) {
    String next = "SaveTemplateDefine.view";
    String fieldDefine = null;
    String componentValues = null;
    int temp_Id = -1;
    TemplateDefineManager tdm = null;
    int stateCode = 0;
    try {
      temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
    }
    catch (Exception e) {;}
    if (temp_Id == -1) {
      request.setAttribute("errorMsg", "非法的模板ID号");
      return next;
    }
    fieldDefine = request.getParameter("fieldDefine");
    componentValues = request.getParameter("componentValues");
    tdm = TemplateDefineManager.getInstance();
    tdm.setConnection(conn);
    stateCode = tdm.saveTemplateSetting(temp_Id, fieldDefine, componentValues);
    if (stateCode==-1){
      request.setAttribute("errorMsg", "保存模板定制失败");
    }
    else{
      request.setAttribute("autoclosedialog", "1000");
    }
    return next;
  }
  /**
   * 删除模板定制，成功后清除内容缓存
   * @param conn Connection
   * @param request HttpServletRequest
   * @return String
   */
  private String removeTemplateDefine(Connection conn,
      HttpServletRequest request,
      ServletContext application) {
    String next = "Message.view";
    int temp_Id = -1;
    TemplateDefineManager tdm = null;
    int stateCode = 0;
    int classId = -1;
    try {
      temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
      classId = Integer.parseInt(request.getParameter("classId"), 10);
    }
    catch (Exception e) {;}
    request.setAttribute("back_url","TemplateDefineMain.pfm?classId="+classId+"&temp_Id="+temp_Id);
    if (temp_Id == -1) {
      request.setAttribute("message", "非法的模板ID号");
      return next;
    }
    tdm = TemplateDefineManager.getInstance();
    tdm.setConnection(conn);
    stateCode = tdm.removeTemplateDefine(temp_Id);
    if (stateCode==-1){
      request.setAttribute("message", "删除模板定制失败");
    }
    else{
      ContentCache.removeCache(application);
      request.setAttribute("message", "成功移除模板定制");
    }
    return next;
  }
  
  /**
   * Returns the message view only for an invalid id. Otherwise the sortable fields go into
   * "fields", and temp_Id is echoed as a string for the sort view.
   */
  private String getTemplateFieldForSort(Connection conn,
      HttpServletRequest request){
    String next = "Message.view";
    int temp_Id = -1;
    TemplateDefineManager tdm = null;
    try {
      temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
    }
    catch (Exception e) {;}
    if (temp_Id == -1) {
      request.setAttribute("message", "非法的模板ID号");
      return next;
    }
    tdm = TemplateDefineManager.getInstance();
    tdm.setConnection(conn);
    request.setAttribute("fields",tdm.getFieldsForSort(temp_Id));
    request.setAttribute("temp_Id",temp_Id+"");
    return "GetTemplateFieldForSort.view";
  }
  
  /**
   * Reuses getTemplateFieldForSort's attributes and swaps in the selection view unless that call
   * returned the error view.
   */
  private String getTemplateFields(Connection conn,
      HttpServletRequest request){
    String next = this.getTemplateFieldForSort(conn, request);
    if (!next.equalsIgnoreCase("Message.view")){
      next = "SelectTemplateField.view";
    }
    return next;
  }

  /**
   * Both ids are required. Because temp_Id is parsed first, a bad temp_Id leaves list_Id unparsed
   * at -1. Here a state code of 0 means success, and the script closes the window. Any other code
   * shows a failure message with a link back to the list setup.
   */
  private String setTemplateQuery(Connection conn,
                                  HttpServletRequest request) {
    String next = "Message.view";
    int temp_Id = -1;
    int list_Id = -1;
    TemplateDefineManager tdm = null;
    int stateCode = 0;
    try {
      temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
      list_Id = Integer.parseInt(request.getParameter("list_Id"), 10);
    }
    catch (Exception e) {;}
    if (temp_Id == -1 || list_Id == -1) {
      request.setAttribute("message", "非法的数据");
      return next;
    }
    tdm = TemplateDefineManager.getInstance();
    tdm.setConnection(conn);
    stateCode = tdm.setListSubItem(temp_Id, list_Id);
    if (stateCode==0){
      request.setAttribute("javascript",
                          "  window.opener=null;window.open('','_self');window.close();;");
    }
    else{
      request.setAttribute("back_url","SetQueryList.pfm?temp_Id="+temp_Id);
      request.setAttribute("message", "设置查询列表失败");
    }
    return next;
  }
  
  /**
   * Expects "sortFields" as comma-separated field ids in the desired order. split does not trim,
   * so "3, 5" passes "3" and " 5" to the manager. A state code of 0 means success, and the script
   * refreshes the dialog's caller and then closes the dialog.
   */
  private String sortTemplateField(Connection conn,
      HttpServletRequest request){
    String next = "Message.view";
    int temp_Id = -1;
    TemplateDefineManager tdm = null;
    String sortFields=request.getParameter("sortFields");
    int stateCode = 0;
    String[] idStr = null;
    String script = null;
    try {
      temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
    }
    catch (Exception e) {;}
    if (temp_Id == -1) {
      request.setAttribute("message", "非法的模板ID");
      return next;
    }
    if (sortFields==null||sortFields.trim().length()==0){
      request.setAttribute("message", "没有排序字段");
      return next;
    }
    tdm = TemplateDefineManager.getInstance();
    tdm.setConnection(conn);
    idStr = sortFields.split(",");
    stateCode = tdm.sortTemplateField(idStr,temp_Id);
    if (stateCode!=0){
      request.setAttribute("message", "模板字段排序失败");
    }else{
      request.setAttribute("message", "模板字段排序成功");
      script = "top.DIALOG_WIN._caller.refresh();top.DIALOG_WIN.close();";
      request.setAttribute("javascript",script);
    }
    return next;
  }

}
