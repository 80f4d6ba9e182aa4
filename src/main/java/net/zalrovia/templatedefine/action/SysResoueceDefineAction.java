/*
 * Lists, shows and edits system resource records, choosing one of three handlers by the action
 * name and giving each a fresh connection that perform closes in finally. Handlers read through
 * ResourceFileManager and put nested JavaScript array text (as a StringBuffer) into request
 * attributes for the view to draw as trees. They return a view name, or Message.view with a
 * message on failure. The submit handler writes changes, clears cached resource URLs, then hands
 * off to showSysResMaintain, which reads the "action" request attribute set during submit to
 * decide whether to load one record's detail.
 */
package net.zalrovia.templatedefine.action;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.gartania.engine.cache.ObjectCache;
import net.zalrovia.templatedefine.manager.ResourceFileManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;

public class SysResoueceDefineAction extends Action
{

    public SysResoueceDefineAction()
    {
    }

    public String perform(ServletContext application,HttpServletRequest request,HttpServletResponse response)
    throws java.lang.Exception
    {
        // If the action name matches none of the three branches, next stays null, no connection is
        // opened, and null is returned.
        String next = null;
        String actionName = getName();
        HttpSession session = request.getSession();
        Operator opt = (Operator)session.getAttribute("user_Info");     
    	Connection c_conn=null;
        try
        {
        	if(actionName.equalsIgnoreCase("SysResDefineMain.pfm"))   //系统资源列表
        	{
        		c_conn=ConnectionManager.getInstance().getConnection();
                next = listSysResourceMain(c_conn,request);        		
        	}
        	else if(actionName.equalsIgnoreCase("SysResMaintain.pfm"))   //系统资源维护页面
        	{
        		c_conn=ConnectionManager.getInstance().getConnection();
                next = showSysResMaintain(c_conn,request);
        	}
        	else if(actionName.equalsIgnoreCase("SysResMainSubmit.pfm"))   //系统资源提交
        	{
        		c_conn=ConnectionManager.getInstance().getConnection();
                next = sysResMainSubmit(c_conn,request);
        	}

        }catch(Exception ex)
        {
        	throw ex;
        }
        finally
        {
        	// Runs on every path, including exceptions, and receives c_conn whether or not a
        	// branch assigned it.
        	ConnectionManager.close(c_conn);
        }
        return next;
    }
    
    ////////////////系统资源start
	private String listSysResourceMain(Connection conn, HttpServletRequest request)throws Exception
    {	
    	String next = "SysResDefineMain.view";
    	ResourceFileManager rfm=new ResourceFileManager();    	
    	ArrayList list =null; 

		rfm.setConnection(conn);

    	try
		{
			// A failure in the read or in building the tree switches the view to Message.view with
			// a message instead of propagating the exception.
			list=rfm.getSysResource();	
            request.setAttribute("sysResource",getSysresTree(list));
			
		}
   		catch(Exception ex)
		{
   			request.setAttribute("message","获取系统资源出错");	
			next = "Message.view";
			ex.printStackTrace();
			
		}       
		return next;
    }
    
    private String sysResMainSubmit(Connection conn, HttpServletRequest request)throws Exception
    {
    	String next = "SysResMaintain.view";
    	String actionType=request.getParameter("actionType");
    	ResourceFileManager rfm=new ResourceFileManager();
    	String id=request.getParameter("id");
    	String cnName=request.getParameter("cnName");
    	String className=request.getParameter("className");
    	String url=request.getParameter("url");   	
    	// This order (cnName, className, url) is the one passed to both addSysResource and
    	// updateSysResource.
    	String values[]={cnName,className,url};
    	 ArrayList list =null;     	
    	try
    	{
    		rfm.setConnection(conn);
    		// A missing actionType makes equals throw a NullPointerException, which the catch
    		// turns into Message.view. Any other unknown value writes nothing but still re-reads
    		// the list and clears the cache.
    		if (actionType.equals("add") )
    		{
    			rfm.addSysResource(values);	
    			// Setting the "action" attribute to "add" makes showSysResMaintain skip loading
    			// detail for id. After add or delete the form therefore shows no record, while
    			// update leaves it unset so the updated record is reloaded.
    			request.setAttribute("action","add");
    		}
    		else if (actionType.equals("update") )
    		{
    			rfm.updateSysResource(id,values);	
    		}
    		else if (actionType.equals("delete") )
    		{
    			request.setAttribute("action","add");
    			rfm.deleteSysResource(id);	
    		}
    		
    		// Re-read after the write so sysResource reflects the change.
    		list =rfm.getSysResource();	
    		request.setAttribute("sysResource",getSysresTree(list));
    		
        
			//////从缓存中删除资源信息
			ObjectCache.getInstance().removeResourceUrl();
    	}
 		 catch(Exception ex)
		{
			ex.printStackTrace();
			request.setAttribute("message","数据提交失败");
			next = "Message.view";
			return next;
		}
		return  showSysResMaintain(conn, request);
    	
    }   

	//系统资源树
    private StringBuffer getSysresTree(ArrayList list)
    {
         // Starts with the root entry [0,-1,"系统资源",""], then adds one entry of four quoted,
         // escaped fields per row. Each row must have at least four elements. For example, one row
         // {"5","2","Users","/u"} yields [[0,-1,"系统资源",""],["5","2","Users","/u"]].
         StringBuffer bufQlcJsTree= new StringBuffer();
         bufQlcJsTree.append("[");
         bufQlcJsTree.append("0,");
		 bufQlcJsTree.append("-1,");
		 bufQlcJsTree.append("\"系统资源\",\"\"");
		 bufQlcJsTree.append("]");
         if(list != null && list.size() > 0)
         {
            for(int i=0;i<list.size();i++)
            {
                String[] temp= (String[])list.get(i);
                bufQlcJsTree.append(",["+"\""+toJsString(temp[0])+"\",");
                bufQlcJsTree.append("\""+toJsString(temp[1])+"\",");
                bufQlcJsTree.append("\""+toJsString(temp[2])+"\",");
                bufQlcJsTree.append("\""+toJsString(temp[3])+"\"");
                bufQlcJsTree.append("]");
            }
         }
         // The root entry was always appended, so this test always passes and the outer brackets
         // are always added.
         if(bufQlcJsTree.length() > 0)
         {
             bufQlcJsTree.insert(0,"[").append("]");
         }
         return bufQlcJsTree;
    }
    
    private String showSysResMaintain(Connection conn, HttpServletRequest request)throws Exception
    {
    	String next = "SysResMaintain.view";
		ResourceFileManager rfm=new ResourceFileManager();   
		ArrayList list=null;

		rfm.setConnection(conn);
		   	
	    try
		{
	    	    list =rfm.getSysResourceClass();	
	    	    request.setAttribute("sysClass",getSysResClassTree(list));  
 	    	
	    	// Detail is loaded only when the "action" attribute is not "add" and the id parameter
	    	// is non-empty. The isCanModify marker is set only together with it.
	    	if((request.getAttribute("action")==null||!((String)request.getAttribute("action")).equals("add"))
	    			&&request.getParameter("id")!=null&&!request.getParameter("id").equals(""))
	    	{
	    		request.setAttribute("resDetail",rfm.getSysResDetail(request.getParameter("id")));
	    		request.setAttribute("isCanModify","isCanModify");
	    	}
	    	// Copies an action=add parameter into the attribute for the view. Because this runs
	    	// after the detail check, the parameter alone does not stop detail loading.
	    	if(request.getParameter("action")!=null&&request.getParameter("action").equals("add"))
	    	{
	    		request.setAttribute("action","add");
	    	}
		}
	   	catch(Exception ex)
		{
	   		request.setAttribute("message","获取系统资源分类出错");	
			next = "Message.view";
			ex.printStackTrace();
		}       			       
	    return next;
    }
    
    private StringBuffer getSysResClassTree(ArrayList list)
    {
         StringBuffer bufQlcJsTree= new StringBuffer();
         bufQlcJsTree.append("[");
		 bufQlcJsTree.append("0,");
		 bufQlcJsTree.append("-1,");
		 bufQlcJsTree.append("\"系统资源分类\"");
		 bufQlcJsTree.append("]");
         if(list != null && list.size() > 0)
         {
            for(int i=0;i<list.size();i++)
            {
                // Class names get ids 1..n with parent 0 in list order, and each element must be a
                // String. For example, ["A","B"] yields
                // [[0,-1,"系统资源分类"],["1","0","A"],["2","0","B"]].
                String temp= (String)list.get(i);
                bufQlcJsTree.append(",["+"\""+(i+1)+"\",");
                bufQlcJsTree.append("\"0\",");
                bufQlcJsTree.append("\""+toJsString(temp)+"\"");
                bufQlcJsTree.append("]");
            }
         }
         if(bufQlcJsTree.length() > 0)
         {
             bufQlcJsTree.insert(0,"[").append("]");
         }
         return bufQlcJsTree;
    }

    private static String toJsString(String s)
    {
        // A null input becomes the text "null" rather than throwing.
        String value = String.valueOf(s);
        StringBuffer buf = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char ch = value.charAt(i);
            switch (ch)
            {
                case '\\': buf.append("\\\\"); break;
                case '"': buf.append("\\\""); break;
                case '\'': buf.append("\\'"); break;
                case '\n': buf.append("\\n"); break;
                case '\r': buf.append("\\r"); break;
                default:
                    if (ch < 0x20 || ch == '<' || ch == '>' || ch == '&' || ch == 0x2028 || ch == 0x2029)
                    {
                        buf.append("\\u").append(Integer.toHexString(0x10000 | ch).substring(1));
                    }
                    else
                    {
                        buf.append(ch);
                    }
            }
        }
        return buf.toString();
    }
////////////////系统资源end
        
}
