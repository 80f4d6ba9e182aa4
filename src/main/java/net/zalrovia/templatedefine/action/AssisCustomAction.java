/*
 * Serves the helper pop-ups used while customizing templates: perform picks a handler from the
 * action name, and each handler reads request parameters, queries a manager or the file system,
 * then stores strings, arrays or JavaScript array literals as request or session attributes before
 * returning a view name. A session user who is present but not a super admin is sent to
 * Message.view before any handler runs. Handlers that need the database get a connection opened in
 * perform and closed in its finally block, and hand it to the managers before querying. Tree
 * builders emit rows as [id, parentId, name], starting with a root row [0,-1,...] that unmatched
 * entries point to.
 */
package net.zalrovia.templatedefine.action;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zalrovia.eo.ListItem;
import net.zalrovia.eo.Resource;
import net.zalrovia.eo.TemplateClass;
import net.zalrovia.manager.QueryListManager;
import net.zalrovia.manager.ResourceManager;
import net.zalrovia.manager.TableManager;
import net.zalrovia.manager.TemplateManager;
import net.zalrovia.templatedefine.eo.ResourceFile;
import net.zalrovia.templatedefine.manager.ResourceFileManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * 模板定制中 选项可以使用的Action
 */
public class AssisCustomAction extends Action {
   /**
    * Label of the [0,-1,...] root row in listTemplateMain, so any class written with parent "0"
    * hangs under this node.
    */
   private String rootClassName="模板分类列表"; //模板分类根节点名称
   /**
    * Label of the root row in selectItem; resources without a matching parent attach to it through
    * parent id "0".
    */
   private String rootResourceName="资源列表"; //资源分类根节点名称

   /**
    *
    * @param application ServletContext
    * @param request HttpServletRequest
    * @param response HttpServletResponse
    * @return String
    * @throws Exception
    */
   public String perform(ServletContext application,HttpServletRequest request,HttpServletResponse response) throws Exception{
      // Stays null when the action name matches none of the branches below, so perform then
      // returns null.
      String next=null;
      String actionName=getName();
      HttpSession session =request.getSession();
      // When no user_Info is stored, the permission check below is skipped and dispatch continues.
      Operator opt=(Operator)session.getAttribute("user_Info");
      // Only branches that query the database open it; for preview, AssisListResFile and
      // AssisFormatTemplateField it stays null.
      Connection c_conn=null;

      try {
         if(opt!=null&& opt.isSuperAdminUser()==false){
            next="Message.view";
            // Preview gets its own message pointing to gettemplate.jsp; both denial paths end on
            // Message.view.
            if(actionName.equalsIgnoreCase("TemplatePreview.pfm")){
               request.setAttribute("message","当前用户没有模板定制的预览操作权限，请使用gettemplate.jsp程序调用该模板");
               return next;
            }
            request.setAttribute("message","当前用户没有操作权限");
            return next;
         }

         // Preview returns before any connection is opened.
         if(actionName.equalsIgnoreCase("TemplatePreview.pfm")){
            return doPreviewTemplate(request,response);
         }

         // Names are compared ignoring case, so assisselecttable.pfm dispatches the same as
         // AssisSelectTable.pfm.
         if(actionName.equalsIgnoreCase("AssisSelectTable.pfm")){
            /*选择表*/
            c_conn=ConnectionManager.getInstance().getConnection();
            next=getDbTables(c_conn,request);
         }else if(actionName.equalsIgnoreCase("AssisSelectField.pfm")){
            /*选择字段*/
            c_conn=ConnectionManager.getInstance().getConnection();
            next=getDbTableFields(c_conn,request);
         }else if(actionName.equalsIgnoreCase("AssisSelectTemplate.pfm")){
            /*显示模板列表*/
            c_conn=ConnectionManager.getInstance().getConnection();
            next=listTemplateMain(c_conn,request);
         }else if(actionName.equalsIgnoreCase("AssisSelectResMain.pfm")){
            /*显示资源目录*/
            c_conn=ConnectionManager.getInstance().getConnection();
            next=listResourceMain(c_conn,application,request);
         }else if(actionName.equalsIgnoreCase("AssisListResFile.pfm")){
            /*显示指定目录下的文件*/
            next=listResFiles(application,request);
         }else if(actionName.equalsIgnoreCase("AssisSelectItem.pfm")){
            /*系统资源*/
            c_conn=ConnectionManager.getInstance().getConnection();
            next=selectItem(c_conn,request);
         }else if(actionName.equalsIgnoreCase("AssisFormatListField.pfm")){
            /*指定定制字段的类型，显示对应的格式化列表*/
            c_conn=ConnectionManager.getInstance().getConnection();
            next=showListField(c_conn,request,application);
         }else if(actionName.equalsIgnoreCase("AssisDataItemsList.pfm")){
            /*关联类字段默认代码项列表的引用,显示代码项列表，列表类型由参数决定*/
            c_conn=ConnectionManager.getInstance().getConnection();
            next=showDataListItems(c_conn,request,application);
         }else if(actionName.equalsIgnoreCase("AssisDataUnfItemsList.pfm")){
            /*不存在数据库表对应字段的属性关联类字段代码项的参考*/
            c_conn=ConnectionManager.getInstance().getConnection();
            // Same handler as AssisDataItemsList; only its success view is swapped below, so an
            // error result of Message.view passes through unchanged.
            next=showDataListItems(c_conn,request,application);
            if(next.equals("AssisDataItemsList.view")){
               next="AssisDataUnfItemsList.view";
            }
         }else if(actionName.equalsIgnoreCase("AssisFormatTemplateField.pfm")){
            /*指定模板字段定制的格式*/
            next=getTemplateFieldFormater(request,application);
         }else if(actionName.equalsIgnoreCase("UnfixTableFieldList.pfm")){
            /*指定对应的数据库表字段*/
            c_conn=ConnectionManager.getInstance().getConnection();
            next=showUnfixTableListField(c_conn,request);
         }
      } catch (Exception ex) {
         // Rethrown unchanged; the finally block below still runs before it leaves perform.
         throw ex;
      }
      finally{
         // Runs on every exit, including the early returns above; c_conn is still null here when
         // the chosen branch opened no connection.
         ConnectionManager.close(c_conn);
      }

      return next;
   }

   /**
    * Uses neither argument; it only names the preview frame view.
    */
   private String doPreviewTemplate(HttpServletRequest request,HttpServletResponse response){
      //返回预览框架
      return "TemplatePreview.view";
   }

   /**
    * Builds a JavaScript literal var tab = [[a,b,c],...] from getFullTables, whose values are
    * String arrays of at least three entries; with no tables the literal is var tab = null;
    * instead. The result is a request attribute, so it is rebuilt on every call.
    */
   private String getDbTables(Connection conn,HttpServletRequest request){
      String next="AssisSelectTable.view";
      TreeMap tableMap=null;
      Iterator tableVt=null;
      StringBuffer tableArray=new StringBuffer();
      String[] tempTable=null;

      TableManager tm=TableManager.getInstance();
      tm.setConnection(conn);
      tableMap=tm.getFullTables();

      // TreeMap keys iterate in ascending order, so rows follow table id order.
      tableVt=tableMap.keySet().iterator();
      while(tableVt.hasNext()){
         Integer tabId=(Integer)tableVt.next();
         tempTable=(String[])tableMap.get(tabId);
         // The separator goes before every row but the first, so two tables give [..],[..] with no
         // leading comma.
         if(tableArray.length()>0){
            tableArray.append(",");
         }
         // Double quotes inside each value are backslash-escaped, so a value a"b is written as
         // "a\"b" and stays one string literal.
         tableArray.append("[\""+tempTable[0].replace("\"","\\\"")+"\",\""+tempTable[1].replace("\"","\\\"")+"\",\""+tempTable[2].replace("\"","\\\"")+"\"]");
      }

      if(tableArray.length()>0){
         tableArray.insert(0,"var tab = [").append("]");
      }else{
         tableArray.insert(0,"var tab = null;");
      }
      request.setAttribute("tableArray",tableArray);

      return next;
   }

   /**
    * On the first call it caches two strings in the session: a JavaScript block that fills tables
    * with column-name arrays keyed by name(code), and an HTML option list. While tableArray stays
    * in the session, later calls skip the database and return the view at once.
    */
   private String getDbTableFields(Connection conn,HttpServletRequest request){
      String next="AssisSelectField.view";
      HttpSession session=request.getSession();

      if(session.getAttribute("tableArray")==null){
         TreeMap tableMap=null;
         ArrayList fields=null;
         Iterator tableVt=null;
         StringBuffer tableArray=new StringBuffer();
         StringBuffer tableList=new StringBuffer();
         String[] tempTable=null;

         TableManager tm=TableManager.getInstance();
         tm.setConnection(conn);
         tableMap=tm.getTables();

         tableVt=tableMap.keySet().iterator();
         // tables is declared with a length but filled by string keys, so each entry is set as a
         // named property rather than an indexed slot.
         tableArray.append("	var tables = new Array("+tableMap.size()+");\n");
         while(tableVt.hasNext()){
            Integer tabId=(Integer)tableVt.next();
            // One getColumns query runs per table, keyed by the table id converted to a string.
            fields=tm.getColumns(tabId.toString());
            tempTable=(String[])tableMap.get(tabId);
            // tempTable[1] is the option value and also appears in parentheses after tempTable[0]
            // in the label, the same name(code) text used as the key in tables.
            tableList.append("<option value=\""+tempTable[1]+"\">"+tempTable[0]+"("+tempTable[1]+")</option>");
            tableArray.append("	tables[\""+tempTable[0]+"("+tempTable[1]+")"+"\"] = [");
            for(int i=0;i<fields.size();i++){
               // Only the last column gets no trailing comma; a table with no columns yields an
               // empty array [].
               if((i+1)==fields.size()){
                  tableArray.append("\""+(String)fields.get(i)+"\"");
               }else{
                  tableArray.append("\""+(String)fields.get(i)+"\",");
               }
            }
            tableArray.append("];\n");
         }

         session.removeAttribute("tableArray");
         session.setAttribute("tableArray",tableArray.toString());
         session.removeAttribute("tableList");
         // The option list is stored under the tableMap key.
         session.setAttribute("tableMap",tableList.toString());
      }
      return next;
   }

   /**
    * 列出模板分类的树形列表信息
    * @param conn Connection
    * @param request HttpServletRequest
    * @return String
    */
   private String listTemplateMain(Connection conn,HttpServletRequest request){
      String next="AssisSelectTemplate.view";
      StringBuffer bufQlcJsTree=new StringBuffer();

      try {
         TemplateManager tm=TemplateManager.getInstance();
         tm.setConnection(conn);
         //模板分类的数据信息
         TreeMap tp=tm.getAllTemplateClass();

         // Collects each distinct parent id between commas, e.g. parents 3, 5, 3 give ",3,5,"; the
         // view receives it as check.
         String check="";
         // The root row is written first, so the buffer is never empty and every later row is
         // prefixed by a comma.
         bufQlcJsTree.append("[");
         bufQlcJsTree.append("0,");
         bufQlcJsTree.append("-1,");
         bufQlcJsTree.append("\""+rootClassName+"\"");
         bufQlcJsTree.append("]");

         if(tp!=null&&tp.size()>0){
            Set set=tp.keySet();
            for(Iterator it=set.iterator();it.hasNext();){
               if(bufQlcJsTree.length()>0){
                  bufQlcJsTree.append(",");
               }
               bufQlcJsTree.append("[");
               TemplateClass tc=(TemplateClass)tp.get(it.next());
               // Seeding with a comma on both sides lets each id be searched as ",id,", so parent
               // 1 is not matched inside ",12,".
               if(check.equals("")){
                  check=","+tc.getParentId()+",";
               }else if(check.indexOf(","+tc.getParentId()+",")==-1){
                  check+=tc.getParentId()+",";
               }
               bufQlcJsTree.append(tc.getId()+",");
               // The parent id is looked up as a String key; a class whose parent is not in the
               // map is attached to root id 0.
               if(tp.containsKey(tc.getParentId()+"")){
                  bufQlcJsTree.append("\""+tc.getParentId()+"\",");
               }else{
                  bufQlcJsTree.append("\"0\",");
               }
               // Only the name is passed through StringTools.toJavaScript; the own id is written
               // unquoted and the parent id quoted.
               bufQlcJsTree.append("\""+StringTools.toJavaScript(tc.getName())+"\"");
               bufQlcJsTree.append("]");
            }
         }
         // Always true after the root row, so the result is wrapped as [[...],[...]].
         if(bufQlcJsTree.length()>0){
            bufQlcJsTree.insert(0,"[").append("]");
         }

         request.setAttribute("orgTree",bufQlcJsTree.toString());
         request.setAttribute("check",check);
      } catch (Exception ex) {
         // Any exception from the manager switches to Message.view, and orgTree and check are then
         // not set.
         request.setAttribute("message","获取模板分类信息不成功");
         next="Message.view";
         ex.printStackTrace();
      }

      return next;
   }

   /**
    * 显示资源目录信息
    * @param conn Connection
    * @param application ServletContext
    * @param request HttpServletRequest
    * @return String
    * @throws Exception
    */
   private String listResourceMain(Connection conn,ServletContext application,HttpServletRequest request) throws Exception{
      // The connection is used only for getSysResource; the directory tree comes from the file
      // system. If getDirListJs fails, fileTree is set to null and this view is still returned,
      // while exceptions from getSysResource reach perform.
      String next="AssisSelectResMain.view";
      ResourceFileManager rfm=new ResourceFileManager();
      ArrayList list=null;

      rfm.setConnection(conn);
      list=rfm.getSysResource();
      request.setAttribute("sysResource",getSysresTree(list));
      request.setAttribute("fileTree",getDirListJs(application,request));
      return next;
   }

   /**
    * Each list entry is a String array of at least four values, all written as quoted strings in
    * order, ids included. The root row carries an empty fourth field so every row has four
    * columns.
    */
   private StringBuffer getSysresTree(ArrayList list){
      StringBuffer bufQlcJsTree=new StringBuffer();
      bufQlcJsTree.append("[");
      bufQlcJsTree.append("0,");
      bufQlcJsTree.append("-1,");
      bufQlcJsTree.append("\"系统资源\",\"\"");
      bufQlcJsTree.append("]");

      String[] temp=null;
      if(list!=null&&list.size()>0){
         for(int i=0;i<list.size();i++){
            temp=(String[])list.get(i);
            bufQlcJsTree.append(",[\""+temp[0]+"\",");
            bufQlcJsTree.append("\""+temp[1]+"\",");
            bufQlcJsTree.append("\""+temp[2]+"\",");
            bufQlcJsTree.append("\""+temp[3]+"\"");
            bufQlcJsTree.append("]");
         }
      }
      // Always true after the root row, so the rows are wrapped in an outer array.
      if(bufQlcJsTree.length()>0){
         bufQlcJsTree.insert(0,"[").append("]");
      }
      return bufQlcJsTree;
   }

   /**
    * 返回页面所需填充的目录信息的js
    * @param application ServletContext
    * @param request HttpServletRequest
    * @return StringBuffer
    */
   private StringBuffer getDirListJs(ServletContext application,HttpServletRequest request){
      // Turns the configured app URL into a web path that starts with "/" (null or blank becomes
      // "/"), maps it to a real path, and emits the directories returned by getDirectory as tree
      // rows. Any failure, a missing directory included, yields null instead of a partial tree.
      StringBuffer bufQlcJsTree=new StringBuffer();
      String rootPath=Configuration.getInstance().getAppUrl();
      ResourceFileManager rfm=null;
      ResourceFile[] arrFiles=null;

      if(rootPath==null||rootPath.trim().equals("")){
         rootPath="/";
      }
      rootPath=rootPath.trim();
      if(!rootPath.startsWith("/")){
         rootPath="/"+rootPath;
      }

      try {
         // If getRealPath gives null, new File throws NullPointerException, which the catch below
         // turns into a null result.
         File selectRoot=new File(application.getRealPath(rootPath));
         // A missing directory is reported by throwing, so it reaches the same catch and null
         // result as other failures.
         if(selectRoot==null||selectRoot.exists()==false){
            throw new Exception("当前目录不存在");
         }
         rfm=new ResourceFileManager();
         arrFiles=rfm.getDirectory(selectRoot,0);
         bufQlcJsTree.append("[");
         bufQlcJsTree.append("0,");
         bufQlcJsTree.append("-1,");
         bufQlcJsTree.append("\"目录列表\"");
         bufQlcJsTree.append("]");
         if(arrFiles!=null&&arrFiles.length>0){
            for(int i=0;i<arrFiles.length;i++){
               if(bufQlcJsTree.length()>0){
                  bufQlcJsTree.append(",");
               }
               bufQlcJsTree.append("[");
               bufQlcJsTree.append(arrFiles[i].getId()+",");
               // Parent ids are quoted and ids are not, matching the layout of the template class
               // tree.
               bufQlcJsTree.append("\""+arrFiles[i].getParentId()+"\",");
               bufQlcJsTree.append("\""+arrFiles[i].getName()+"\"");
               bufQlcJsTree.append("]");
            }
         }
         if(bufQlcJsTree.length()>0){
            bufQlcJsTree.insert(0,"[").append("]");
         }
      } catch (Exception ex) {
         ex.printStackTrace();
         // Drops any rows already written, so callers get null rather than an incomplete tree.
         bufQlcJsTree=null;
      }

      return bufQlcJsTree;
   }

   /**
    * 显示制定目录下的文件列表
    * @param application ServletContext
    * @param request HttpServletRequest
    * @return String
    */
   private String listResFiles(ServletContext application,HttpServletRequest request){
      // Lists files under the configured root or one of its subdirectories; e.g. app URL res
      // becomes /res/, and selectedDir img makes /res/img.
      String next="AssisListResFile.view";
      String rootPath=Configuration.getInstance().getAppUrl();
      String subDir=request.getParameter("selectedDir");
      ResourceFileManager rfm=null;
      ResourceFile[] arrFiles=null;

      // A missing selectedDir lists the base directory itself.
      if(subDir==null){
         subDir="";
      }
      if(rootPath==null||rootPath.trim().equals("")){
         rootPath="/";
      }
      rootPath=rootPath.trim();
      if(!rootPath.startsWith("/")){
         rootPath="/"+rootPath;
      }
      // The trailing slash makes the appended subDir a separate path segment, so res plus img
      // gives /res/img rather than /resimg.
      if(!rootPath.endsWith("/")){
         rootPath+="/";
      }
      String basePath=rootPath;
      rootPath+=subDir;

      try {
         File baseDir=new File(application.getRealPath(basePath));
         File selectRoot=new File(application.getRealPath(rootPath));
         // isWithinDir compares canonical paths, so a selectedDir such as ../x that resolves
         // outside the base is refused with the same not-exists message as a missing directory.
         if(selectRoot==null||selectRoot.exists()==false||!isWithinDir(baseDir,selectRoot)){
            next="Message.view";
            request.setAttribute("message","当前目录["+subDir+"]不存在");
            return next;
         }
         rfm=new ResourceFileManager();
         //根目录与子目录使用不同的列表方式
         if(subDir.equals("")){
            arrFiles=rfm.getFiles(selectRoot,0);
         }else{
            arrFiles=rfm.getFiles(selectRoot,1);
         }

         // subDir is echoed back so the view can build further paths relative to the base.
         request.setAttribute("files",arrFiles);
         request.setAttribute("subDir",subDir);
      } catch (Exception ex) {
         // This also catches IOException thrown while resolving canonical paths in isWithinDir.
         request.setAttribute("message","读取文件目录不成功");
         next="Message.view";
         ex.printStackTrace();
      }

      return next;
   }

   /**
    * True when target equals base or lies beneath it after both are canonicalized, which resolves
    * . and .. segments. The separator is appended to base before the prefix test so a sibling
    * /res2 is not taken as inside /res. A canonicalization failure throws IOException to the
    * caller.
    */
   private static boolean isWithinDir(File base,File target) throws IOException{
      String basePath=base.getCanonicalPath();
      String targetPath=target.getCanonicalPath();
      if(targetPath.equals(basePath)){
         return true;
      }
      if(!basePath.endsWith(File.separator)){
         basePath+=File.separator;
      }
      return targetPath.startsWith(basePath);
   }

   /**
    * 显示字段的格式化方式
    * @param conn Connection
    * @param request HttpServletRequest
    * @return String
    */
   private String showListField(Connection conn,HttpServletRequest request,ServletContext application){
      // Requires an integer listId and a non-null date formatter list from Tools.getDateFormater;
      // a null formatter returns Message.view without setting a message here. num counts fields of
      // date or character type, e.g. date, char and number fields give num 2.
      String next="AssisFormatListField.view";
      QueryListManager qm=null;
      String listId=null;
      ListItem[] items=null;
      String dataFormater=null;
      int num=0;

      // A missing or non-integer parameter leaves listId null and ends in the parameter error
      // below.
      if(StringTools.isInteger(request.getParameter("listId"))){
         listId=request.getParameter("listId");
      }
      if(listId==null){
         next="Message.view";
         request.setAttribute("message","参数传递错误");
         return next;
      }

      dataFormater=Tools.getDateFormater(request,application);
      if(dataFormater==null){
         next="Message.view";
         return next;
      }

      qm=QueryListManager.getInstance();
      qm.setConnection(conn);
      try {
         // A failed lookup returns Message.view at once, so num, list and items are not set.
         items=qm.searchOneQueryListFields(listId);
      } catch (Exception ex) {
         ex.printStackTrace();
         request.setAttribute("message","读取查询列表字段出错");
         return "Message.view";
      }

      if(items!=null){
         for(int i=0;i<items.length;i++){
            if(Tools.isDate(items[i].getFieldType())||Tools.isCharacter(items[i].getFieldType())){
               num++;
            }
         }
      }
      request.setAttribute("num",new Integer(num));
      request.setAttribute("list",dataFormater);
      request.setAttribute("items",items);

      return next;
   }

   /**
    * 显示代码项列表供选择
    * @param conn Connection
    * @param request HttpServletRequest
    * @param application ServletContext
    * @return String
    */
   private String showDataListItems(Connection conn,HttpServletRequest request,ServletContext application){
      // Same listId check and lookup as showListField, but only the items are exposed; perform
      // uses it for two actions and renames the view for one.
      String next="AssisDataItemsList.view";
      QueryListManager qm=null;
      String listId=null;
      ListItem[] items=null;

      if(StringTools.isInteger(request.getParameter("listId"))){
         listId=request.getParameter("listId");
      }
      if(listId==null){
         next="Message.view";
         request.setAttribute("message","参数传递错误");
         return next;
      }

      qm=QueryListManager.getInstance();
      qm.setConnection(conn);
      try {
         items=qm.searchOneQueryListFields(listId);
      } catch (Exception ex) {
         ex.printStackTrace();
         request.setAttribute("message","读取查询列表字段出错");
         return "Message.view";
      }

      request.setAttribute("items",items);

      return next;
   }

   /**
    * 显示模板字段的格式化方式
    * @param request HttpServletRequest
    * @param application ServletContext
    * @return String
    */
   private String getTemplateFieldFormater(HttpServletRequest request,ServletContext application){
      // -1 marks a missing or non-integer parameter, and an explicit fieldDataType of -1 takes the
      // same error path. That path sets a javascript attribute that alerts and closes the window
      // instead of a message.
      int fieldDataType=-1;
      String next="AssisFormatTemplateField.view";
      String dataFormater=null;

      if(StringTools.isInteger(request.getParameter("fieldDataType"))){
         fieldDataType=Integer.parseInt(request.getParameter("fieldDataType"),10);
      }
      if(fieldDataType==-1){
         next="Message.view";
         request.setAttribute("javascript","alert(\"获取模板字段数据类型错误\");window.opener=null;window.open('','_self');window.close();");
         return next;
      }

      //按字段数据类型给出可选的格式化方式
      switch (fieldDataType){
         // Character and large-object types share the same three encoding options.
         case I_DbConstant.TYPE_CHAR:
         case I_DbConstant.TYPE_LONGCHAR:
         case I_DbConstant.TYPE_CLOB:
         case I_DbConstant.TYPE_BLOB:{
            dataFormater="<option value=\"#html\">HTML格式化</option>"+
            "<option value=\"#gb2312\">gb2312编码</option>"+
            "<option value=\"#base64\">base64编码</option>";
            break;
         }
         case I_DbConstant.TYPE_DATETIME:
         case I_DbConstant.TYPE_LONG_DATETIME:{
            // Date types reuse the option list that showListField also gets from
            // Tools.getDateFormater.
            dataFormater=Tools.getDateFormater(request,application);
            break;
         }
         case I_DbConstant.TYPE_FLOAT:{
            // Float fields offer option values 1 through 5.
            dataFormater="<option value=\"1\">1位</option>"+
                "<option value=\"2\">2位</option>"+
                "<option value=\"3\">3位</option>"+
                "<option value=\"4\">4位</option>"+
                "<option value=\"5\">5位</option>";
            break;
         }
         // Any other type leaves dataFormater null, so list is set to null while type is still
         // set.
         default:
      }
      request.setAttribute("type",new Integer(fieldDataType));
      request.setAttribute("list",dataFormater);

      return next;
   }

   /**
    * 获取定制字段未对应数据库字段时对应数据库字段的列表
    * @param conn Connection
    * @param request HttpServletRequest
    * @return String
    */
   private String showUnfixTableListField(Connection conn,HttpServletRequest request){
      // Collects every problem into message instead of stopping at the first, then shows
      // Message.view if any text was added, else passes items to the view. It checks that
      // sequenceId and listId are integers, that system fields are not code items and are
      // character or non-float numeric, and that all database-backed fields share one alias
      // prefix.
      String next="UnfixTableFieldList.view";
      QueryListManager qm=null;
      String listId=null;
      int seqId=-1;
      ListItem[] items=null;
      StringBuffer message=new StringBuffer();
      int fieldCount=0;
      String alias=null;

      if(StringTools.isInteger(request.getParameter("listId"))){
         listId=request.getParameter("listId");
      }
      if(StringTools.isInteger(request.getParameter("sequenceId"))){
         seqId=Integer.parseInt(request.getParameter("sequenceId"),10);
      }
      if(seqId==-1){
         message.append("未定义系统顺序字段<br>");
      }
      if(listId==null){
         message.append("参数[listId]传递错误<br>");
      }

      // The query runs even when listId was rejected; an exception from it or from the loop adds a
      // read-error line.
      try {
         qm=QueryListManager.getInstance();
         qm.setConnection(conn);
         items=qm.searchOneQueryListFields(listId);
         for(int i=0;i<items.length;i++){
            // Items with field id 0 or below have no database column and skip both the type checks
            // and the alias count.
            if(items[i].getFieldId()<=0){
               continue;
            }
            if(items[i].isSystemField()){
               //系统字段、序号字段
               if(items[i].isCodeItem()){
                  message.append("["+items[i].getListItemName()+"]是系统字段不能定义代码项<br>");
               }
               // && binds tighter than ||, so this reads (not character and not number) or float,
               // and a float field is reported even though it is numeric.
               if(!Tools.isCharacter(items[i].getFieldType())&&!Tools.isNumber(items[i].getFieldType())||Tools.isFloat(items[i].getFieldType())){
                  message.append("系统/序号字段对应的只能是字符或整数类型<br>");
               }
            }
            if(alias==null){
               // alias is the text up to and including the first dot of the first counted field,
               // e.g. t1.name gives t1.
               alias=items[i].getFieldAlias().substring(0,items[i].getFieldAlias().indexOf(".")+1);
            }
            // With aliases t1.a, t1.b, t2.c, the third fails the prefix test, fieldCount becomes
            // -1 and the loop stops.
            if(fieldCount>0&&!items[i].getFieldAlias().startsWith(alias)){
               fieldCount=-1;
               break;
            }
            fieldCount++;
         }
         // 0 means no database-backed field was found; -1 means fields came from more than one
         // table.
         if(fieldCount<=0){
            if(fieldCount==0){
               message.append("没有定义对应数据库字段的查询列表字段<br>");
            }else if(fieldCount==-1){
               message.append("当前查询列表引用数据库表不能多于一个<br>");
            }else{
               message.append("未知错误<br>");
            }
         }

      } catch (Exception ex) {
         ex.printStackTrace();
         message.append("读取查询列表字段出错<br>");
      }

      // Any collected text, including parameter errors found before the query, selects the message
      // view; items are exposed only when nothing was reported.
      if(message.length()>0){
         next="Message.view";
         request.setAttribute("message",message.toString());
      }else{
         request.setAttribute("items",items);
      }
      return next;
   }

   /**
    * 获取资源表上的全部资源数据信息
    * @param conn Connection
    * @param request HttpServletRequest
    * @return String
    */
   private String selectItem(Connection conn, HttpServletRequest request){
      // Builds the resource tree like listTemplateMain, except that a resource hangs under its
      // parent only when its hierarchy length is over 3 and the map holds its parent hierarchy
      // key; otherwise it attaches to root 0. orgTree is set only inside the final length check,
      // which always holds after the root row.
      String next="AssisSelectItem.view";
      StringBuffer bufOrgJsTree = new StringBuffer();
      try {
         bufOrgJsTree.append("[");
         bufOrgJsTree.append("0,");
         bufOrgJsTree.append("-1,");
         bufOrgJsTree.append("\"" + rootResourceName + "\"");
         bufOrgJsTree.append("]");

         ResourceManager rm = ResourceManager.getInstance();
         rm.setConnection(conn);
         TreeMap tp = rm.getAllResource();
         if (tp != null && tp.size() > 0) {
            Set set = tp.keySet();
            for (Iterator it = set.iterator(); it.hasNext(); ) {
               if (bufOrgJsTree.length() > 0) {
                  bufOrgJsTree.append(",");
               }
               bufOrgJsTree.append("[");
               Resource rc = (Resource)tp.get(it.next());
               bufOrgJsTree.append(rc.getId() + ",");
               // The key looked up is getParentHierarchy, while the value written is getParentId.
               if (rc.getHierarchyLen()>3&&tp.containsKey(rc.getParentHierarchy())) {
                  bufOrgJsTree.append("\"" + rc.getParentId() + "\",");
               } else {
                  bufOrgJsTree.append("\"0\",");
               }
               bufOrgJsTree.append("\"" + StringTools.toJavaScript(rc.getName()) + "\"");
               bufOrgJsTree.append("]");
            }
         }
         if(bufOrgJsTree.length()>0){
            bufOrgJsTree.insert(0,"[").append("]");
            request.setAttribute("orgTree",bufOrgJsTree.toString());
         }
      }catch (Exception ex) {
         // On any exception orgTree is left unset and the message view is shown instead.
         request.setAttribute("message","获取资源信息不成功");
         next="Message.view";
         ex.printStackTrace();
      }

      return next;
   }
}
