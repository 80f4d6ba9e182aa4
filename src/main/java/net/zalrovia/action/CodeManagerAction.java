/*
 * Handles the code-management screens of a servlet application: perform picks a private handler by
 * the action name, opens one JDBC connection for it and closes that connection in finally. Each
 * handler reads request parameters and hands the connection to CodeManager, CodeManagerController
 * or CodeExpParser. It then stores results, messages, back links or JavaScript snippets as request
 * attributes and returns the name of the view to render. Tree screens get their data as JavaScript
 * array text built here, class pickers get HTML option text, and the XML build writes files under
 * the configured code path. Most handlers catch their own errors and route to Message.view with a
 * message.
 */
package net.zalrovia.action;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.gartania.db.CodeFactory;
import net.zalrovia.eo.AssInputRegister;
import net.zalrovia.eo.CodeClassBean;
import net.zalrovia.eo.CodeDefine;
import net.zalrovia.eo.CodeItem;
import net.zalrovia.impexp.CodeExpParser;
import net.zalrovia.manager.CodeManager;
import net.zalrovia.manager.business.CodeManagerController;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.core.Action;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * 代码管理
 * 
 */
public class CodeManagerAction extends Action
{    
   
    /**
     * Label of the root row (id 0, parent -1) that opens both tree arrays built by getCodeMain and
     * getCodeMainForList.
     */
    private String rootOrganizeName = "代码项列表";
   
    public CodeManagerAction(){
       
    }
   
    /**
     * Compares getName() case-insensitively against each action name in turn; if no name matches,
     * next stays null and the connection is never opened. In the catch block an existing next is
     * kept and only a null next becomes Message.view with the exception text. For example,
     * GetCommonCode.pfm sets BuildXml.view before asking for a connection, so a failure after that
     * still returns BuildXml.view and shows no error message.
     */
    @Override
    public String perform(ServletContext application,HttpServletRequest request, HttpServletResponse response)
    throws Exception
    {
       
        String next = null;
        String actionName = this.getName();
        HttpSession session = request.getSession();
        // The operator stored under user_Info supplies both the department code that the
        // native-code handlers pass to CodeManager and the super-admin flag checked below.
        Operator opt = (Operator) session.getAttribute("user_Info");
        
       
        Connection c_conn = null;
        String deptCode = opt.getUserOrgId();
        String message = null;
        // Read for every request, but only the GetCommonCode.pfm branch uses it.
        String codePath = Configuration.getInstance().getCodePath();
     
       
        // Every action in this class requires a super-admin operator; anyone else gets the message
        // view before any connection is opened.
        if(!opt.isSuperAdminUser()){
            next = "Message.view";
            request.setAttribute("message", "只有超级用户才能操作");
            return next;
        }
       
        // Each branch opens its own connection, and the single finally block closes it, so a
        // handler must never close the connection it is given.
        try{
           /**
             * 代码首页
             */
            if(actionName.equalsIgnoreCase("CodeManage.pfm"))
            {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = this.getCodeMain(c_conn,request,opt);
            }
            
            /**
             * 
             * 列举原生代码项内容
             * 
             */
            else if(actionName.equalsIgnoreCase("ListCode.pfm"))
            {
                c_conn = ConnectionManager.getInstance().getConnection();
                
                String tableName = request.getParameter("tableName");
                String id = request.getParameter("id");
                
                CodeItem[] cis = this.getListCodeItems(c_conn,request,tableName,id,deptCode);
                next = "ListCode.view";
                
                request.setAttribute("cis", cis);
                request.setAttribute("id", id);
                request.setAttribute("tableName", tableName);
            }
            
             /**
             * 
             * 增加代码
             */
            else if(actionName.equalsIgnoreCase("ShowAddCode.pfm")){
                c_conn = ConnectionManager.getInstance().getConnection();
                next = showAddCode(c_conn,request);
            }
            
            else if(actionName.equalsIgnoreCase("AddNewCode.pfm")){
                c_conn = ConnectionManager.getInstance().getConnection();
                next = addNewCode(c_conn,request,deptCode);
            }
            
            /**
             * 
             * 修改代码项
             */
            else if(actionName.equalsIgnoreCase("GetModCode.pfm")){
                c_conn = ConnectionManager.getInstance().getConnection();
                next = showModifyCode(c_conn,request,deptCode);
            }
           
            else if(actionName.equalsIgnoreCase("ModifyCode.pfm")){
                c_conn = ConnectionManager.getInstance().getConnection();
                next = this.modifyCode(c_conn,request,deptCode);
            }
            
            /**
             * 
             * 删除代码
             */
            else if(actionName.equalsIgnoreCase("DeleteCode.pfm")){
                c_conn = ConnectionManager.getInstance().getConnection();
                next = this.delCode(c_conn,request,deptCode);
            }
            
            /**
             * 生成代码
             */
            else if(actionName.equalsIgnoreCase("GetCommonCode.pfm")){
               // A missing or non-directory code path does not stop the page: the definitions are
               // still loaded and shown, and only the message and the disabled flag tell the view
               // to block the build.
               if(codePath == null){
                   message = "未设置通用代码存放的目录路径";
               }else{
                   File file = new File(codePath);
                   if(!file.exists() || !file.isDirectory()){
                       message = "设置的通用代码存放目录路径不存在，请在配置中修改后刷新";
                   }
               }
                if(message != null){
                    request.setAttribute("message", message);
                    request.setAttribute("disabled", "disabled");
                }
                
                // Set before the connection is requested, so the exception handler in this method
                // keeps this view if anything below fails.
                next = "BuildXml.view";
                c_conn = ConnectionManager.getInstance().getConnection();
                
                String tableName = request.getParameter("tableName");
                String itemTableName = request.getParameter("itemTableName");
                String alias = request.getParameter("alias");
                // showCommonCode logs and swallows its own failures, so cds reaches the view as
                // null rather than sending the request to the error page.
                CodeDefine[] cds = this.showCommonCode(c_conn,request);
                
                request.setAttribute("cds", cds);
                request.setAttribute("tableName", tableName);
                request.setAttribute("itemTableName", itemTableName);
                request.setAttribute("alias", alias);
            }
           
           /**
             * 代码维护
             * 
             */
           else if(actionName.equalsIgnoreCase("SelectCode.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();                    
                next = this.getCodeMainForList(c_conn,request,opt);
            }
           
           else if(actionName.equalsIgnoreCase("ListCodeMainItem.pfm")){
               c_conn = ConnectionManager.getInstance().getConnection();
               next = this.getCodeMainItem(c_conn,request,opt);
           }
           
           else if(actionName.equalsIgnoreCase("BuildXml.pfm")){
               c_conn = ConnectionManager.getInstance().getConnection();
               next = this.generateCodeToXml(c_conn,request);
           }
           
           else if(actionName.equalsIgnoreCase("ListCommonCodeMain.pfm")){
               c_conn = ConnectionManager.getInstance().getConnection();
               next = this.listCommonCodeItem(c_conn,request);                   
           }
           
           else if(actionName.equalsIgnoreCase("CodeMaintain.pfm")){
                c_conn = ConnectionManager.getInstance().getConnection();      
                next = this.codeMaintain(c_conn,request);
           }
           
           else if(actionName.equalsIgnoreCase("ShowMainCode.pfm")){
               c_conn = ConnectionManager.getInstance().getConnection();                  
               next = this.showMainCode(c_conn,request);
           }
           
           else if(actionName.equalsIgnoreCase("AddMainCode.pfm")){
               c_conn = ConnectionManager.getInstance().getConnection();                  
               next = this.addMainCode(c_conn,request);
           }
           
           else if(actionName.equalsIgnoreCase("ModifyMainCode.pfm")){
               c_conn = ConnectionManager.getInstance().getConnection();                  
               next = this.modifyMainCode(c_conn,request);
           }
           
           else if(actionName.equalsIgnoreCase("DeleteMainCode.pfm")){
               c_conn = ConnectionManager.getInstance().getConnection();                  
               next = this.deleteMainCode(c_conn,request);
           }           
           
           else if(actionName.equalsIgnoreCase("CodeClassAction.pfm")){
               c_conn = ConnectionManager.getInstance().getConnection();                  
               next = this.codeClassAction(c_conn,request);
           }
           
           else if(actionName.equalsIgnoreCase("ExportCodeByXml.pfm")){
               c_conn = ConnectionManager.getInstance().getConnection();  
               // Returns nothing; the parser object it stores on the request is what
               // ExportCodeByXml.view reads.
               codeParseAction(c_conn,request);
               next = "ExportCodeByXml.view";
           }
           
           else if(actionName.equalsIgnoreCase("ListCodeClassOrder.pfm")){
               c_conn = ConnectionManager.getInstance().getConnection();  
               next = this.getCodeClassList(c_conn,request);
           }
           
           else if(actionName.equalsIgnoreCase("SortCodeClass.pfm")){
               c_conn = ConnectionManager.getInstance().getConnection();  
               next = this.sortCodeClass(c_conn,request);
           }
        }catch(Exception ex){
            // Handlers that return a view name only after their work finishes leave next null when
            // they throw, so this branch gives them the generic failure page.
            if(next == null){
                next = "Message.view";
                request.setAttribute("message", "操作失败<br>"+ex.getMessage());
            }
            ex.printStackTrace();
            return next;
        }finally{
            // Runs on normal return and on the early return from the catch block alike.
            ConnectionManager.close(c_conn);
        }
        
        return next;
    }

    
    
    /**
     * Deletes one native code item identified by table, numeric id, department and code, and
     * always answers with Message.view. A -1 result from deleteNativeCodeItem is shown as failure,
     * and any other value as success. A non-numeric id throws NumberFormatException inside the try
     * and is reported the same way as a failed delete. Every path sets back_url to the list of the
     * same table and id, so the message page can return there.
     */
    private String delCode(Connection conn,HttpServletRequest request,String deptCode){
        String next = "Message.view";
        String tableName = request.getParameter("tableName");
        String id = request.getParameter("id");
        String code = request.getParameter("code");
        
        CodeItem item = new CodeItem();
        
        try{
            
            if(tableName == null || id == null || code == null){
                request.setAttribute("message", "删除代码失败");
                request.setAttribute("back_url", "ListCode.pfm?tableName="+tableName+"&id="+id+"&deptCode="+deptCode);
                return next;
            }
            
           
           item.setId(Integer.parseInt(id, 10));
           // The department code comes from the logged-in operator, not from the request, so only
           // items of the operator's own department are targeted.
           item.setDeptCode(deptCode);
           item.setCode(code);
           CodeManager om = CodeManager.getInstance();
           om.setConnection(conn);
           if(om.deleteNativeCodeItem(item,tableName) == -1){
               request.setAttribute("message", "删除代码失败");
           }else{
               request.setAttribute("message", "删除代码成功");
           }
           
           request.setAttribute("back_url", "ListCode.pfm?tableName="+tableName+"&id="+id+"&deptCode="+deptCode);
            
        }catch(Exception ex){
            
            ex.printStackTrace();
            request.setAttribute("message", "删除代码失败");
            request.setAttribute("back_url", "ListCode.pfm?tableName="+tableName+"&id="+id+"&deptCode="+deptCode);
        
        }
        
        
        
        return next;
    }
    
    
    
    /**
     * Same flow as delCode but also requires itemName and calls updateNativeCodeItem. The item
     * carries id, department, new name and code, and -1 from the update means failure. Missing
     * parameters, parse errors and thrown exceptions all produce the failure message with a back
     * link to the item list.
     */
    private String modifyCode(Connection conn,HttpServletRequest request,String deptCode){
        
        String next = "Message.view";
        String tableName = request.getParameter("tableName");
        String id = request.getParameter("id");
        String itemName = request.getParameter("itemName");
        String code = request.getParameter("code");
        
        CodeItem item = new CodeItem();
        
        try{
           
           if(tableName == null || id == null || itemName == null || code == null){               
               request.setAttribute("message", "修改代码失败");
               request.setAttribute("back_url", "ListCode.pfm?tableName="+tableName+"&id="+id+"&deptCode="+deptCode);
               return next;
           }
           
           
           item.setId(Integer.parseInt(id, 10));
           item.setDeptCode(deptCode);
           item.setItemname(itemName);
           item.setCode(code);
           
           CodeManager om = CodeManager.getInstance();
           om.setConnection(conn);
           
           if(om.updateNativeCodeItem(item,tableName) == -1){
               request.setAttribute("message", "修改代码失败");               
           }else{
               request.setAttribute("message", "修改代码成功");               
           }
           
           request.setAttribute("back_url", "ListCode.pfm?tableName="+tableName+"&id="+id+"&deptCode="+deptCode);
           
        }catch(Exception ex){
           
            ex.printStackTrace();
            request.setAttribute("message", "修改代码失败"); 
            request.setAttribute("back_url", "ListCode.pfm?tableName="+tableName+"&id="+id+"&deptCode="+deptCode);
            
           
        }
        
        return next;
    }
    
    /**
     * Loads one native item for the edit form. It needs tableName, id and code, scoped by the
     * operator's department. A null lookup result, missing parameters or an exception switch the
     * view to Message.view with a back link, and only a found item reaches ModifyCode.view
     * together with its table name.
     */
    private String showModifyCode(Connection conn,HttpServletRequest request,String deptCode){
        String next = "ModifyCode.view";
        
        CodeItem item = null;
        
         String tableName = request.getParameter("tableName");
         String id = request.getParameter("id");
        String code = request.getParameter("code");
        try{
            
            CodeManager om = CodeManager.getInstance();
            om.setConnection(conn);
            
            if(tableName == null || id == null || code == null){
                request.setAttribute("message", "修改代码数据初始化失败");
                request.setAttribute("back_url", "ListCode.pfm?tableName="+tableName+"&id="+id+"&deptCode="+deptCode);
                return "Message.view";
            }
            
            
            item = om.getNativeCodeItem(tableName, id,deptCode,code);
            if(item != null){
                request.setAttribute("tableName", tableName);
                request.setAttribute("item", item);
            }else{
                request.setAttribute("message", "修改代码数据初始化失败");
                next = "Message.view";
                request.setAttribute("back_url", "ListCode.pfm?tableName="+tableName+"&id="+id+"&deptCode="+deptCode);
            }
            
           
        }catch(Exception ex){
            ex.printStackTrace();
            request.setAttribute("message", "修改代码数据初始化失败");
            request.setAttribute("back_url", "ListCode.pfm?tableName="+tableName+"&id="+id+"&deptCode="+deptCode);
            next = "Message.view";
        }
        
        return next;
    }
    
    /**
     * Only echoes tableName and id to the add form; the connection is not used.
     */
    private String showAddCode(Connection conn,HttpServletRequest request){
        String next = "AddNewCode.view";
        
        String tableName = request.getParameter("tableName");
        String id = request.getParameter("id");
       
        
        request.setAttribute("tableName", tableName);
        request.setAttribute("id", id);
        
        return next;
    }
    
    /**
     * Creates a native item from id, department and item name; the request's code parameter is not
     * read here. A -1 result from addNativeCodeItem is reported as failure.
     */
    private String addNewCode(Connection conn,HttpServletRequest request,String deptCode){
       String next = "Message.view";
       String tableName = request.getParameter("tableName");
       String id = request.getParameter("id");
       String itemName = request.getParameter("itemName");
       
       CodeItem item = new CodeItem();
       
       try{
           
           if(tableName == null || id == null || itemName == null){
               request.setAttribute("message", "新增代码数据失败");
               request.setAttribute("back_url", "ListCode.pfm?tableName="+tableName+"&id="+id+"&deptCode="+deptCode);
               return next;
           }
           
           item.setId(Integer.parseInt(id,10));
           item.setDeptCode(deptCode);
           item.setItemname(itemName);
           
           CodeManager om = CodeManager.getInstance();
           om.setConnection(conn);
           
           if(om.addNativeCodeItem(item, tableName) == -1){
               request.setAttribute("message", "新增代码失败");               
           }else{
               request.setAttribute("message", "新增代码成功");         
           }
           
           // After an attempted add, whether it succeeded or returned -1, the back link goes to
           // the add form so another item can be entered; only an exception sends the user back to
           // the list instead.
           request.setAttribute("back_url", "ShowAddCode.pfm?tableName="+tableName+"&id="+id);
           
       }catch(Exception ex){
           ex.printStackTrace();
           request.setAttribute("message", "新增代码失败");
           request.setAttribute("back_url", "ListCode.pfm?tableName="+tableName+"&id="+id+"&deptCode="+deptCode);
       }
       
       return next;
    }
   
    
    /**
     *  获取代码定义
     *  
     * @param conn
     * @param request
     * @param opt
     * @return
     */
    
    private String getCodeMain(Connection conn,HttpServletRequest request,Operator opt){
        
        
        // Builds the CodeTree attribute as a flat JavaScript array of rows, each naming its own id
        // and its parent's id so the view can nest them. Layer values mark the kind of node: 0 for
        // the root and table rows, 1 for native code rows, 2 for common-code tables and 3 for code
        // classes. Native tables hang under root 0, and common tables hang under a synthetic node
        // 100 that is itself a child of root 0.
        String next = "CodeManage.view";
        
        AssInputRegister assInput = null;
        CodeDefine[] codes = null;
        Vector vec = null;
        Vector tempVec = null;
       
        Vector nativeVec = null;
        Vector commonVec = null;
        
        StringBuffer bufOrgJsTree = new StringBuffer();
        
        try{
           
            CodeManager rm = CodeManager.getInstance();
            rm.setConnection(conn);
            
            /**
             * 获取代码分类信息
             */
            HashMap codeClass = rm.getAllCodeClass();
            
            
            
            
            //显示根目录代码信息
            bufOrgJsTree.append("[");
            // Root row: id 0, parent -1, the root label, placeholder table names and layer 0.
            bufOrgJsTree.append("0,");
            bufOrgJsTree.append("-1,");
            bufOrgJsTree.append("\""+rootOrganizeName+"\",");
            bufOrgJsTree.append("\"table\",");
            bufOrgJsTree.append("\"table1\",");
            bufOrgJsTree.append("0,");
            bufOrgJsTree.append("]");
            
            
            //获取原生代码信息
            vec = rm.getAllCodeDefineHierarchy();
            // The hierarchy result holds native groups at index 0 and common registers at index 1;
            // each native group is itself a Vector.
            nativeVec = (Vector)vec.get(0);
            commonVec = (Vector)vec.get(1);
                     
            if(nativeVec != null && nativeVec.size() > 0){
                
                for(int i = 0;i < nativeVec.size();i++){
                    
                    tempVec = (Vector)nativeVec.get(i);
                    
                    if(tempVec != null && tempVec.size() > 0){
                         for(int j = 0;j < tempVec.size();j++){                             
                             // Element 0 of a native group must be its AssInputRegister. The same
                             // assInput is then used for the CodeDefine arrays that follow in that
                             // group, so the code rows point to that table's item table as their
                             // parent.
                             if(j == 0){  
                                 // The buffer already holds the root row, so this test always
                                 // passes and every following row is written with a leading comma.
                                 if(bufOrgJsTree.length() > 0){
                                     bufOrgJsTree.append(",");
                                 }                                 
                                //显示表中表信息
                                 assInput = (AssInputRegister)tempVec.get(j);
                                 bufOrgJsTree.append("[");
                                 bufOrgJsTree.append("\""+assInput.getItemTableName()+"\",");
                                 bufOrgJsTree.append("0,");
                                 // Native labels pass through StringTools.toJavaScript before
                                 // being put between the double quotes of the array text.
                                 bufOrgJsTree.append("\""+StringTools.toJavaScript(assInput.getCnTableName())+"\",");
                                 bufOrgJsTree.append("\""+assInput.getTableName()+"\",");
                                 bufOrgJsTree.append("\""+assInput.getItemTableName()+"\",");
                                 bufOrgJsTree.append("0");                                
                                 bufOrgJsTree.append("]");
                             }else{
                                 //获取不同code信息
                                 codes = (CodeDefine[])tempVec.get(j);
                                
                                 if(codes != null && codes.length > 0){
                                     for(int k = 0;k < codes.length;k++){
                                         if(bufOrgJsTree.length() > 0){
                                             bufOrgJsTree.append(",");
                                         }
                                         bufOrgJsTree.append("[");
                                         // Code rows have five fields: the definition id, the item
                                         // table name as parent, the label, the item table name
                                         // again and layer 1.
                                         bufOrgJsTree.append("\""+codes[k].getId()+"\",");
                                         bufOrgJsTree.append("\""+assInput.getItemTableName()+"\",");
                                         bufOrgJsTree.append("\""+StringTools.toJavaScript(codes[k].getCnName())+"\",");
                                         bufOrgJsTree.append("\""+assInput.getItemTableName()+"\",");                                        
                                         bufOrgJsTree.append("1");                                                                                 
                                         bufOrgJsTree.append("]"); 
                                     }
                                 }
                                 
                             }
                             
                         }
                    }
                    
                    
                }
                
            }
            
            
            //最后显示通用代码项目
            if(opt.isSuperAdminUser()&& commonVec != null && commonVec.size() > 0){
                
                //显示通用代码根节点
                bufOrgJsTree.append(",[");
                // Synthetic parent of all common-code rows: id 100 under root 0, with empty table
                // fields.
                bufOrgJsTree.append("100,");
                bufOrgJsTree.append("0,");
                bufOrgJsTree.append("\"通用代码\",");
                bufOrgJsTree.append("\"\",");
                bufOrgJsTree.append("\"\",");
                bufOrgJsTree.append("0");
                bufOrgJsTree.append("]");
               
               for(int t = 0;t < commonVec.size();t++){                    
                   if(bufOrgJsTree.length() > 0){
                       bufOrgJsTree.append(",");
                   }
                   // Each common register becomes a row keyed by its alias, with parent 100 and
                   // layer 2, so its class rows can point to that alias.
                   assInput = (AssInputRegister)commonVec.get(t);
                   bufOrgJsTree.append("[");
                   bufOrgJsTree.append("\"").append(assInput.getAlias()).append("\",");
                   bufOrgJsTree.append("100,");
                   bufOrgJsTree.append("\"").append(assInput.getCnTableName()).append("\",");
                   bufOrgJsTree.append("\"").append(assInput.getTableName()).append("\",");
                   bufOrgJsTree.append("\"").append(assInput.getItemTableName()).append("\",");
                   bufOrgJsTree.append("2");                                                                                 
                   bufOrgJsTree.append("]");
                   
                   /**
                    * 显示代码分类信息
                    * 
                    */
                   
                   if(codeClass.get(assInput.getAlias()) != null){
                       // getAllCodeClass maps an alias to an ArrayList of CodeClassBean. Each
                       // class becomes a row with the class guid as id, the alias as parent and
                       // layer 3.
                       ArrayList list = (ArrayList)codeClass.get(assInput.getAlias());
                       for(int x = 0;x < list.size();x++){
                           CodeClassBean bean = (CodeClassBean)list.get(x);
                           bufOrgJsTree.append(",");
                           bufOrgJsTree.append("[");
                           bufOrgJsTree.append("\"").append(bean.getGuid()).append("\",");
                           bufOrgJsTree.append("\"").append(bean.getAlias()).append("\",");
                           bufOrgJsTree.append("\"").append(bean.getClassName()).append("\",");
                           bufOrgJsTree.append("\"").append(assInput.getTableName()).append("\",");
                           bufOrgJsTree.append("\"").append(assInput.getItemTableName()).append("\",");
                           bufOrgJsTree.append("3");  //分类layer标志                                                                               
                           bufOrgJsTree.append("]");
                       }
                   }
               }
            }
            
            if(bufOrgJsTree.length() > 0){
                 // Wraps the comma-joined rows into one outer array, for example
                 // [[0,-1,...],["t1",0,...]], which the view reads as the tree.
                 bufOrgJsTree.insert(0, "[").append("]");
            }
           
            request.setAttribute("CodeTree", bufOrgJsTree.toString());
            
        }catch(Exception ex){
            
            // Any failure while building, including a cast error from an unexpected element in the
            // hierarchy, shows the failure message instead of a partial tree.
            request.setAttribute("message", "获取代码管理信息不成功");
            next = "Message.view";
            ex.printStackTrace();
        }
        
        
        
        return next;
    }
    
    /**
     * Returns the native items for one table, id and department. Checked exceptions are rethrown
     * as RuntimeException so perform's catch puts the error text on the message page; the request
     * argument is not used.
     */
    private CodeItem[] getListCodeItems(Connection conn,HttpServletRequest request,String tableName,String id,String deptCode){
        
        CodeManager rm = CodeManager.getInstance();
        rm.setConnection(conn);
        CodeItem[] cis = null;
        try{
            cis = rm.getNativeCodeItems(tableName, id,deptCode);
        }catch(Exception ex){
            ex.printStackTrace();
            throw new RuntimeException(ex.getMessage(), ex);
        }
        return cis;
        
    }
    
    /**
     * Fetches the common code definitions filtered by the tableName, alias and guid parameters. On
     * an exception it logs and returns null, so the caller still renders its view.
     */
    private CodeDefine[] showCommonCode(Connection conn,HttpServletRequest request){
        String tableName = request.getParameter("tableName");
        String alias = request.getParameter("alias");
        String guid = request.getParameter("guid");
       
        CodeManager rm = CodeManager.getInstance();
        rm.setConnection(conn);
        CodeDefine[] cds = null;
        
        try{
            cds = rm.getAllCommCodeDefine(tableName,alias,guid);
            request.setAttribute("tableName", tableName);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        
        return cds;
    }
    
       
    /**
     * Builds the tree for the maintenance screen with four-field rows: id, parent, label and table
     * name. Every register row uses its alias as id and hangs under root 0. A non-super-admin
     * operator switches the view to Message.view, but the tree below is still built.
     */
    private String getCodeMainForList(Connection conn,HttpServletRequest request,Operator opt){
        
        String next = "ListMainCode.view";
        AssInputRegister [] allItems = null;
        
        StringBuffer bufOrgJsTree = new StringBuffer();
        
        //判断用户状态
        
        if(opt == null || !opt.isSuperAdminUser()){
            next = "Message.view";
            request.setAttribute("message", "非超级用户");
        }
        
        try{
            
            CodeManager cm = CodeManager.getInstance();
            cm.setConnection(conn);
            
            //显示根目录代码信息
            bufOrgJsTree.append("[");
            bufOrgJsTree.append("0,");
            bufOrgJsTree.append("-1,");
            bufOrgJsTree.append("\""+rootOrganizeName+"\",");
            bufOrgJsTree.append("\"\"");            
            bufOrgJsTree.append("]");
            
            
            allItems = cm.getAllAssInputRegister();
            
            for(int i = 0;i < allItems.length;i++){
                
                if(bufOrgJsTree.length() > 0){
                    bufOrgJsTree.append(",");
                }
                
                bufOrgJsTree.append("[");
                bufOrgJsTree.append("\""+allItems[i].getAlias()+"\",");
                bufOrgJsTree.append("0,");
                bufOrgJsTree.append("\""+allItems[i].getCnTableName()+"\",");
                bufOrgJsTree.append("\""+allItems[i].getTableName()+"\"");
                bufOrgJsTree.append("]");                
            }
            
            // Any systype parameter adds a "$sys" node for the built-in date and time pickers;
            // getCodeMainItem answers that alias without a database query.
            if(request.getParameter("systype") != null){
                
                if(bufOrgJsTree.length() > 0){
                    bufOrgJsTree.append(",");
                }
                
                bufOrgJsTree.append("[");
                bufOrgJsTree.append("\"$sys\",");
                bufOrgJsTree.append("0,");
                bufOrgJsTree.append("\"系统代码\",");
                bufOrgJsTree.append("\"$table\"");
                bufOrgJsTree.append("]"); 
            }
            
            if(bufOrgJsTree.length() > 0){
                bufOrgJsTree.insert(0, "[").append("]");
            }
            
            request.setAttribute("CodeTree", bufOrgJsTree.toString());
            
        }catch(Exception ex){
            
            request.setAttribute("message", "获取代码管理信息不成功");
            next = "Message.view";
            ex.printStackTrace();
        }
        
        
        
        return next;        
    }
    
    
    /**
     * Lists the code definitions under one main alias for the maintenance list view. The alias
     * "$sys" returns a fixed set of picker definitions before the operator is checked. Any other
     * alias queries getTableCodeDefine with tableName and the alias, and a query failure switches
     * to the message view.
     */
    private String getCodeMainItem(Connection conn,HttpServletRequest request,Operator opt){
      
        String next = "ListCodeMainItem.view";
        String tableName = request.getParameter("tableName");
        String mAlias = request.getParameter("mAlias");      
        String alias = request.getParameter("alias");
        
        CodeManager rm = CodeManager.getInstance();
        rm.setConnection(conn);
        CodeDefine[] cds = null;
        
        
        
        if(mAlias.equals("$sys")){
            
            ArrayList list = null;
            int count = 0;
            String id = request.getParameter("tId");
            // Holds the four fixed picker definitions filled in below.
            cds = new CodeDefine[4+count];
            
            // Each built-in definition has codeType 1 and is identified only by its alias key;
            // none of them has a database id.
            cds[0] = new CodeDefine();
            cds[0].setAlias("date");
            cds[0].setCnName("日期选择");
            cds[0].setCodeType(1);
            cds[1] = new CodeDefine();
            cds[1].setAlias("time");
            cds[1].setCnName("日期时间选择");
            cds[1].setCodeType(1);
            
            cds[2] = new CodeDefine();
            cds[2].setAlias("time1");
            cds[2].setCnName("日期时间选择(分钟)");
            cds[2].setCodeType(1);
            
            cds[3] = new CodeDefine();
            cds[3].setAlias("time_min");
            cds[3].setCnName("时间选择(分钟)");
            cds[3].setCodeType(1);
            
            request.setAttribute("cds", cds);
            
            if(list != null && list.size() > 0){
                for(int x = 0;x < list.size();x++){
                    String[] temp = (String[])list.get(x);
                    cds[3+x] = new CodeDefine();
                    cds[3+x].setAlias("assis#"+temp[1]+"/"+temp[2]);
                    cds[3+x].setCnName(temp[0]+"(辅助输入)");
                    cds[3+x].setCodeType(1);
                }
            }
            
            return next;
        }
        
        //判断用户状态        
        if(opt == null || !opt.isSuperAdminUser()){
            // As in getCodeMainForList, a non-super-admin only changes the view; the query below
            // still runs.
            next = "Message.view";
            request.setAttribute("message", "非超级用户");
        }
        
        try{
            cds = rm.getTableCodeDefine(tableName, mAlias);
            request.setAttribute("cds", cds);
            
        }catch(Exception ex){        
            
            request.setAttribute("message", "获取代码管理信息不成功");
            next = "Message.view";
            ex.printStackTrace();
        }
        
        
        
       return next; 
    }
    
    
    /**
     * Adds, updates or deletes items in a code item table for an inline editor, always replying
     * with Message.view and a JavaScript snippet instead of a message. Validation needs an integer
     * id and a non-blank table and option; update also needs oldCode, and del needs the codes
     * list. An option other than add, update or del changes nothing but still clears the cache and
     * refreshes the parent frame.
     */
    private String codeMaintain(Connection conn,HttpServletRequest request){
        
        String next = "Message.view";
        String tableName = request.getParameter("tableName");
        String id = request.getParameter("id");
        String option = request.getParameter("option");
        String code = request.getParameter("code");
        String oldCode = request.getParameter("oldCode");
        String itemName = request.getParameter("itemName");
        
        CodeManager cm = CodeManager.getInstance();
        CodeItem item = null;
        
        if(!(StringTools.isInteger(id) && !StringTools.isBlankStr(tableName) && !StringTools.isBlankStr(option))){
            request.setAttribute("javascript", "alert(\"参数传递错误\")");
            return next;
        }
        
        if(option.equals("update") && StringTools.isBlankStr(oldCode)){
            request.setAttribute("javascript", "alert(\"修改操作的参数传递错误\")");
            return next;
        }
        
        if(option.equals("del") && StringTools.isBlankStr(request.getParameter("codes"))){
            request.setAttribute("javascript", "alert(\"删除操作的参数传递错误\")");
            return next;
        }
        
        // The connection is attached only after validation, so the early returns above never touch
        // the database.
        cm.setConnection(conn);
        
        item = new CodeItem();
        item.setId(Integer.parseInt(id, 10));
        item.setCode(code);
        item.setItemname(itemName);
        
        
        try{
            
            if(option.equals("add")){                
                cm.addCodeItem(tableName, item);
            }else if(option.equals("update")){
                cm.modifyCodeItem(tableName, item, oldCode);
            }else if(option.equals("del")){
                // Delete works from the id and the raw codes parameter; the CodeItem built above
                // is not passed.
                cm.deleteCodeItem(tableName, Integer.parseInt(id,10), request.getParameter("codes"));
            }
            
            //清除代码缓存
            String mainAlias = request.getParameter("mainAlias");
            String alias = request.getParameter("alias");
            // Runs only after the change succeeded, so cached lookups for this main alias and
            // alias are reloaded; a failed change leaves the cache as it was.
            CodeFactory.clearCacheByAlias(mainAlias,alias);
                
            // On success the editing frame reloads its parent instead of showing a message.
            request.setAttribute("javascript", "parent.refresh();");
            
        }catch(Exception ex){
            ex.printStackTrace();
            if(option.equals("add")){
                request.setAttribute("javascript", "alert(\"添加失败\")");
            }else if(option.equals("update")){
                request.setAttribute("javascript", "alert(\"修改失败\")");
            }else if(option.equals("del")){
                request.setAttribute("javascript", "alert(\"删除失败\")");
            }
        }
        
        return next;
        
    }
    
    /**
     * Adds a code definition under a main alias with codeType fixed at 1. tableName and alias must
     * be non-blank. isExistCode is asked first: a non-null reply is the reason the add is refused
     * and is shown with a link back to the add form. Only a null reply leads to addMainCode.
     */
    private String addMainCode(Connection conn,HttpServletRequest request){
        
        String next = "Message.view";
        String tableName = request.getParameter("tableName");
        String mainAlias = request.getParameter("alias");
        String codeName = request.getParameter("codeName");
        String codeAlias = request.getParameter("codeAlias");
        String classGuid = request.getParameter("classGuid");
        
        CodeDefine item = null;
        
        if(StringTools.isBlankStr(tableName) || StringTools.isBlankStr(mainAlias)){
            request.setAttribute("message", "添加代码错误，参数传递错误");
            return next;
        }
        
        
        CodeManager cm = CodeManager.getInstance();
        cm.setConnection(conn);
        
        item = new CodeDefine();
        item.setCnName(codeName);
        item.setAlias(codeAlias);
        item.setMainAlias(mainAlias);
        item.setClassGuid(classGuid);
        
        item.setCodeType(1);
        
        try{
            
            String msg = cm.isExistCode(tableName, item);
            
            if(msg != null){
                request.setAttribute("message", "添加代码错误:"+msg);
                request.setAttribute("back_url", "ShowAddCommonCode.view?tableName="+tableName+"&alias="+mainAlias);
            }else{
                
                cm.addMainCode(tableName, item);
                request.setAttribute("message", "成功添加代码");
                // Refreshes the window that opened the dialog, if it recorded one, so the new
                // definition shows up without a manual reload.
                request.setAttribute("javascript", "if(top.DIALOG_WIN._caller != null) top.DIALOG_WIN._caller.refresh();");
            }
            
        }catch(Exception ex){
            
            ex.printStackTrace();
            request.setAttribute("message", "添加失败");
        }      
        
        return next;
        
    }
    
    /**
     * Loads one definition for the edit form, with the code class options for its alias. tableName
     * must be non-blank and id an integer. The class lookup runs outside the try, so its
     * exceptions reach perform's handler. codeDefine is set even when loading failed, in which
     * case it is null.
     */
    private String showMainCode(Connection conn,HttpServletRequest request){
       
        String next = "ShowMainCode.view";
        String tableName = request.getParameter("tableName");
        String id = request.getParameter("id");
        String alias = request.getParameter("alias");
        
        CodeDefine item = null;
        
        if(StringTools.isBlankStr(tableName) || !StringTools.isInteger(id)){
            next = "Message.view";
            request.setAttribute("message", "参数传递错误");
            return next;
        }
        
        CodeManager cm = CodeManager.getInstance();
        cm.setConnection(conn);
        
        CodeClassBean[] beans = cm.getCodeClassByAlias(alias);         
        
        try{
            item = cm.getMainCode(tableName, id);
            
            
            // The class whose guid equals the loaded definition's classGuid is pre-selected in the
            // options.
            request.setAttribute("codeClass",getClassOptions(beans,item));
            
            
        }catch(Exception ex){
            ex.printStackTrace();
            next = "Message.view";
            request.setAttribute("message", "获取代码信息失败");
        }
        
        request.setAttribute("codeDefine", item);
        return next;        
    } 
    
    /**
     * 根据代码别名生成分类下拉选项
     * @param alias 代码别名
     * @param guid 选中的分类guid，可为空
     * @return
     */
    public static String getClassOptoinsByAlias(String alias,String guid){
    	
    	// Opens and closes its own connection because it is static and callable from outside a
    	// request handler. If the lookup fails, beans stays null and only the blank option is
    	// returned.
    	Connection conn = null;
        CodeClassBean[] beans = null;
        
         try{
             CodeManager cm = CodeManager.getInstance();
             conn = ConnectionManager.getInstance().getConnection();
             cm.setConnection(conn);
             
             beans = cm.getCodeClassByAlias(alias);         
         }catch(Exception ex){
             ex.printStackTrace();
         }finally{
        	 ConnectionManager.close(conn);
         }
         
         CodeDefine item = null;         
         
         // A null guid leaves item null, so no option is marked selected.
         if(guid != null){
             item = new CodeDefine();
             item.setClassGuid(guid);
         }
         

         return getClassOptions(beans,item);
    }
    
    /**
     * Returns HTML option text starting with a blank option whose value is empty, followed by one
     * option per class with the guid as value and the class name as text. Example: guids g1 and g2
     * with item classGuid g2 give the blank option, g1, then g2 marked selected. A null bean array
     * yields only the blank option.
     */
    private static String getClassOptions(CodeClassBean[] beans,CodeDefine item){
        
        StringBuffer options = new StringBuffer("<option value=\"\">&nbsp;&nbsp;</option>");
        
        for(int i = 0;beans != null && i < beans.length;i++){
            
            options.append("<option value=\"");
            options.append(beans[i].getGuid()).append("\"");
            if(item != null && beans[i].getGuid().equals(item.getClassGuid())){
                options.append(" selected");
            }
            options.append(">");
            options.append(beans[i].getClassName());
            options.append("</option>");
        }
        
        return options.toString();
    }
    
    /**
     * Updates an existing definition by numeric id with the submitted name, alias, main alias and
     * class guid, codeType again fixed at 1. tableName, alias and an integer id are required.
     * Unlike addMainCode, no existence check runs before the update.
     */
    private String modifyMainCode(Connection conn,HttpServletRequest request){
        
        String next = "Message.view";
        String id = request.getParameter("id");
        String tableName = request.getParameter("tableName");
        String mainAlias = request.getParameter("alias");
        String codeName = request.getParameter("codeName");
        String codeAlias = request.getParameter("codeAlias");
        String classGuid = request.getParameter("classGuid");
        
        CodeDefine item = null;
        
        if(StringTools.isBlankStr(tableName) || StringTools.isBlankStr(mainAlias) || !StringTools.isInteger(id)){
            request.setAttribute("message", "参数传递错误");
            return next;
        }
        
        
        CodeManager cm = CodeManager.getInstance();
        cm.setConnection(conn);
        
        item = new CodeDefine();
        item.setId(Integer.parseInt(id,10));
        item.setCnName(codeName);
        item.setAlias(codeAlias);
        item.setMainAlias(mainAlias);
        item.setClassGuid(classGuid);
        
        item.setCodeType(1);
        
        try{            
                cm.modifyMainCode(tableName, item);
                request.setAttribute("message", "成功修改代码");
                request.setAttribute("javascript", "if(top.DIALOG_WIN._caller != null) top.DIALOG_WIN._caller.refresh();");
                
            
        }catch(Exception ex){            
            ex.printStackTrace();
            request.setAttribute("message", "修改代码失败");
        }
        
        return next;       
    }
    
    /**
     * Deletes a definition identified by numeric id and main alias; tableName is not needed. On
     * failure the exception text is appended to the message so the user sees why the delete was
     * refused.
     */
    private String deleteMainCode(Connection conn,HttpServletRequest request){
        
        String next = "Message.view";
        String id = request.getParameter("id");       
        String mainAlias = request.getParameter("alias");
        
        CodeDefine item = null;
        
        if(StringTools.isBlankStr(mainAlias) || !StringTools.isInteger(id)){
            request.setAttribute("message", "参数传递错误");
            return next;
        }
        
        
        CodeManager cm = CodeManager.getInstance();
        cm.setConnection(conn);
        
        item = new CodeDefine();
        item.setId(Integer.parseInt(id,10));        
        item.setMainAlias(mainAlias);
       
        
        try{            
                cm.deleteMainCode(item);
                request.setAttribute("message", "成功删除代码");
                request.setAttribute("javascript", "if(top.DIALOG_WIN._caller != null) top.DIALOG_WIN._caller.refresh();");
                
            
        }catch(Exception ex){            
            ex.printStackTrace();
            request.setAttribute("message", "删除代码失败<br>"+ex.getMessage());
        }
        
        return next;       
    }
   
    
    /**
     * Shows one page of items for a common code definition. Exceptions are not caught here and
     * fall through to perform's handler. id must be an integer and tableName non-blank; pageNumber
     * defaults to 1 and the page size is fixed at 15.
     */
    private String listCommonCodeItem(Connection conn,HttpServletRequest request)throws Exception{
        
        String next = "ListCommonCodeItem.view";
       String itemTableName = request.getParameter("tableName");
       String id = request.getParameter("id");
       String alias = request.getParameter("alias");
       
       int currentPage =1;
       
       CodeManager cm = CodeManager.getInstance();
       
       if(!StringTools.isInteger(id) || StringTools.isBlankStr(itemTableName)){
           next = "Message.view";
           request.setAttribute("message", "参数传递错误");
           return next;
       }
       
       if(!StringTools.isBlankStr(request.getParameter("pageNumber"))){
           // A non-numeric pageNumber throws NumberFormatException, which perform turns into the
           // failure message.
           currentPage = Integer.parseInt(request.getParameter("pageNumber"),10);
       }
       
       cm.setConnection(conn);
       
       // When the alias has its own item view registered, that view replaces the default list
       // view.
       String url = cm.getCodeItemtype(alias);
       
       if(url != null){
           next = url;
       }
       
       String [] tabs = cm.getTablesByMainAlias(alias);
       // The first table name returned for the alias is where the definition itself is looked up.
       CodeDefine codeDefine = cm.getMainCode(tabs[0],id);
       
       PageObjectBean pob = cm.getCodeItem(itemTableName, id, currentPage, 15);
       
       // A page object whose code is -1 signals an error, and its message is shown instead of the
       // list.
       if(pob.getCode() == -1){
           next = "Message.view";
           request.setAttribute("message", "系统错误<br>"+pob.getMessage());
           return next;
       }
       
       request.setAttribute("tableName", itemTableName);
       request.setAttribute("codeDefine", codeDefine);
       request.setAttribute("id", id);
       request.setAttribute("codeList", pob);
      
       return next;
    }
    
    
    /**
     * Writes one XML file per comma-separated alias under the assistance folder of the configured
     * code path. The path must exist and be a directory before anything is written. Files are
     * built in the order the aliases are listed, and the first failure stops the loop while files
     * already written stay on disk. The result is always Message.view with either the success text
     * or the failure text and reason.
     */
    private String generateCodeToXml(Connection conn,HttpServletRequest request){
        
        String codePath = Configuration.getInstance().getCodePath();
        
        String next = "Message.view";
        String message = null;
        CodeDefine[] codeDefines = null;
        String aliases = request.getParameter("aliases");
       
        String tableName = request.getParameter("tableName");
        
        if(codePath == null){
            message = "未设置通用代码存放的目录路径";
        }else{
            File file = new File(codePath);
            if(!file.exists() || !file.isDirectory()){
                message = "设置的通用代码存放目录路径不存在，请核对";
            }
        }
         
        if(message != null){
            request.setAttribute("message", message);
            return next;            
        }        
       
      
        try{
            String [] strArrAlias=aliases.split(",");
            CodeManagerController ctl=new CodeManagerController(conn);
            if(strArrAlias!=null)
            try {
                File assistanceDir = new File(codePath, "assistance");
                for(int i=0;i<strArrAlias.length;i++) {
                    // Example: alias "abc" resolves to <codePath>/assistance/abc.xml and passes;
                    // "../abc" resolves to <codePath>/abc.xml, outside the assistance folder, and
                    // is rejected before any file is made.
                    if(!isInDirectory(assistanceDir, new File(assistanceDir, strArrAlias[i]+".xml"))){
                        throw new Exception("代码别名不合法");
                    }
                    // The target is passed as a path relative to codePath, using the same
                    // assistance/<alias>.xml name that was checked just above.
                    ctl.makeXmlFile(strArrAlias[i], codePath, "assistance/"+strArrAlias[i]+".xml", "");
                }
            }
            catch (Exception E) {
                // Rethrown so the outer handler builds the failure message from it.
                throw E;
            }  
        }
        catch(Exception ex){
            ex.printStackTrace();
            message = "产生代码文件失败<br>"+ex.getMessage();
        }
        
        
       
        
        if(message == null){
            message = "成功产生代码文件";
        }
        request.setAttribute("message", message);
        
        return next;
    }
    
    
    /**
     * Compares canonical paths, which resolve ".." parts and symbolic links, and requires the file
     * to lie strictly below the directory. The added separator stops a sibling that shares the
     * prefix from matching: with base /x/assistance, the path /x/assistance2/a.xml does not start
     * with "/x/assistance/". The directory itself also fails the test.
     */
    private static boolean isInDirectory(File dir, File file) throws IOException{
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base + File.separator);
    }
    
    /**
     * actionType "1" adds a class for the alias, "2" updates the class with the given guid and "3"
     * deletes by guid alone. Any other value changes nothing but still triggers the redirect. On
     * success the parent frame reloads CodeManage.pfm so the tree shows the new classes.
     */
    private String codeClassAction(Connection conn,HttpServletRequest request){
      
        String next = "Message.view";
        String actionType = request.getParameter("actionType");
        String guid = request.getParameter("guid");
        String alias = request.getParameter("alias");
        String className = request.getParameter("className");
        
        CodeManager cm = CodeManager.getInstance();
        cm.setConnection(conn);
        
        try{
           CodeClassBean codeClass = new CodeClassBean();
           codeClass.setAlias(alias);
           codeClass.setClassName(className);
            
            if("1".equals(actionType)){
                cm.addCodeClass(codeClass);
            }else if("2".equals(actionType)){
                codeClass.setGuid(guid);
                cm.updateCodeClass(codeClass);
            }else if("3".equals(actionType)){
                cm.deleteCodeClass(guid);
            }
            
            request.setAttribute("javascript", "parent.location='CodeManage.pfm'");
            
        }catch(Exception ex){            
            ex.printStackTrace();
            request.setAttribute("message", "操作失败");
        }
        
        
        return next;
    }
    
    
    
    /**
     * Passes the raw codeIds and _alias parameters to the parser. Any exception from parsing
     * propagates to perform, which shows the failure page instead of the export view.
     */
    private void codeParseAction(Connection conn,HttpServletRequest request){
        
        CodeExpParser dParser = new CodeExpParser(conn);
        
        
		String codeIds = request.getParameter("codeIds");
		
		String alias = request.getParameter("_alias");
		
		dParser.parseResources(codeIds,alias);
		request.setAttribute("dParser", dParser);
			
       
    }		
    
    /**
	 * 获取指定代码项下的分类列表
	 * @param conn
	 * @param request
	 * @return
	 */
    private String getCodeClassList(Connection conn,HttpServletRequest request){
        // The classes are stored as an array under "list" for the ordering view, in the order
        // getCodeClassByAlias returns them.
        String alias=request.getParameter("alias");
        CodeManager cm = CodeManager.getInstance();
        cm.setConnection(conn);
        request.setAttribute("list", cm.getCodeClassByAlias(alias));
        return "ListCodeClassOrder.view";
    }
    
    /**
	 * 保存代码项下分类排序
	 * @param conn
	 * @param request
	 * @return
	 */
    private String sortCodeClass(Connection conn,HttpServletRequest request){
        // The order parameter is a comma-separated list of class guids; split keeps the submitted
        // sequence, which is passed on as the new order.
        String guids=request.getParameter("order");
        CodeManager cm = CodeManager.getInstance();
        cm.setConnection(conn);
        cm.sortCodeClass(guids.split(","));
        // After saving, the parent frame reloads the code tree so class rows appear in the new
        // order.
        request.setAttribute("javascript", "parent.location='CodeManage.pfm'");
        return "Message.view";
    }
    
}
