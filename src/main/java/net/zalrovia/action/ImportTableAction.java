/*
 * Lets admins holding right bit 0x02 browse configured external data sources and import a chosen
 * table's fields, in steps that must run in order because each stores state in the session for the
 * next. Listing data sources builds a DataSourceConfiguration and keeps it in the session as
 * "dataconfig"; listing tables picks a data source by dbName from it, keeps that source as "ds"
 * and reads its tables; listing fields reads "ds" to get the columns of one table. Importing uses
 * a pooled connection and passes the chosen fields to TableManager, reporting the result through a
 * JavaScript alert.
 */
package net.zalrovia.action;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zalrovia.eo.DataSource;
import net.zalrovia.eo.dbtable.FieldDefine;
import net.zalrovia.manager.TableManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.DataSourceConfiguration;

/**
 * 导入数据源表及字段
 *
 */
public class ImportTableAction extends Action {

    /*
     * @see net.sylaria.core.Action#perform(javax.servlet.ServletContext, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public String perform(ServletContext context, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String next = null;
        String actionName = this.getName();
        HttpSession session = request.getSession();
        Operator opt = (Operator)session.getAttribute("user_Info");
        Connection c_conn = null;
        try{
            // The mask test needs bit 0x02 exactly, e.g. 0x03 passes and 0x01 is refused.
            if(opt==null  ||  !opt.isAdminUser() || (opt.getAdminRightBit()&0x02) != 0x02){
                next = "Message.view";
                request.setAttribute ("message", "当前用户没有操作权限");
                return next;
            }
            if(actionName.equalsIgnoreCase("ListDataSource.pfm")){//列出数据源
            	// A new configuration is built on each listing and replaces any earlier one in the
            	// session.
            	DataSourceConfiguration dataconfig = new DataSourceConfiguration();
            	session.removeAttribute("dataconfig");
            	session.setAttribute("dataconfig", dataconfig);
            	request.setAttribute("dataSource", dataconfig);
            	next = "ListDataSource.view";
            }else if(actionName.equalsIgnoreCase("ListSourceTable.pfm")){//列出数据源中的表
            	next = this.getSourceTable(request);
            }else if(actionName.equalsIgnoreCase("ListSourceTableField.pfm")){//列出数据源中某个表中的字段
            	next = this.getSourceTableField(request);
            }else if(actionName.equalsIgnoreCase("ImportSourceTable.pfm")) {
                // Only the import step uses the pooled connection; the listing steps open their
                // own connections to the external data source.
                c_conn = ConnectionManager.getInstance().getConnection();
                next = importSourceTable(request,c_conn);
            }
        }catch(Exception ex){
            throw ex;
        }finally{
            ConnectionManager.close(c_conn);
        }
        return next;
    }
    /**
     * 根据数据库名得到数据源配置项对象中的对应的表
     * @param request
     * @return
     */
    private String getSourceTable(HttpServletRequest request) {
    	String next = "ListSourceTable.view";
    	HttpSession session = request.getSession();
    	DataSourceConfiguration dataconfig = (DataSourceConfiguration) session.getAttribute("dataconfig");
    	Vector vec = null;
    	DataSource ds = null;
    	ArrayList al = null;
    	TableManager tm = null;
    	String dbName = request.getParameter("dbName");
    	// dbName must be present and non-empty, and the session must hold the configuration from
    	// the data-source listing step.
    	if(dbName==null || "".equals(dbName)){
    		next = "Message.view";
    		request.setAttribute("message", "参数传递错误");
    		return next;
        }
    	if(dataconfig==null){
    		next = "Message.view";
    		request.setAttribute("message", "未能读取数据源配置信息");
    		return next;
    	}else{
    		vec = dataconfig.getVec();
    	}
    	// An empty configuration is not an error: the table view is shown without the sTable
    	// attribute.
    	if(vec==null || vec.size()<=0){
    		return next;
    	}else{
    		for(int i=0;i<vec.size();i++){
    			ds = (DataSource) vec.get(i);
    			if(ds!=null && dbName.equals(ds.getDb_name())){//如果有数据源满足要求
    				break;
    			}
    		}
    		if(ds!=null){//要是有符合数据源
    			Connection conn = null;
                try {
                    conn = DataSourceConfiguration.getConnection(ds);
                } catch (Exception ex) {//没有能连接数据库
                    ex.printStackTrace();               
                    next = "Message.view";
                    request.setAttribute("message","不能连接指定的数据源");
                    // Besides the message, the page receives a script that blanks the field frame,
                    // so columns from an earlier source are not left on screen.
                    request.setAttribute("javascript", "parent.frames(\"dsfield\").location = \"about:blank\";");
                    return next;
                }
                //将该数据源进行session保留，以便后面进行表的字段提取
                session.removeAttribute("ds");
                // Stored before the tables are read so the field listing step can reconnect to the
                // same source.
                session.setAttribute("ds",ds);
                //得到数据源表
                if(conn!=null){
                	// The table reader is chosen by the data source's type in lower case, and
                	// tables are filtered by the source's table type and regular expression.
                	tm = TableManager.getInstance(ds.getDb_Type().toLowerCase());
                	al = tm.getdsTables(conn, ds.getTabType(), ds.getRegExp_Filter());
                }
                request.setAttribute("sTable", al);
                ConnectionManager.close(conn);
    		}
    	}
    	return next;
    }
    
    /**
     * 根据表名的到表对应字段
     * @param request
     * @return
     */
    private String getSourceTableField(HttpServletRequest request){
    	String next = "ListSourceTableField.view";
    	HttpSession session = request.getSession();
    	// The data source comes only from the session; without it the field view is returned with
    	// neither sField nor tbName set.
    	DataSource ds = (DataSource) session.getAttribute("ds");
    	ArrayList al = null;
    	TableManager tm = null;
    	FieldDefine fd = null;
    	String tbName = request.getParameter("tbName");
    	if(tbName==null || "".equals(tbName)){
    		next = "Message.view";
    		request.setAttribute("message", "参数传递错误");
    		return next;
        }
    	if(ds!=null){
    		Connection conn = null;
            try {
                conn = DataSourceConfiguration.getConnection(ds);
            } catch (Exception ex) {//没有能连接数据库
                ex.printStackTrace();               
                next = "Message.view";
                request.setAttribute("message","不能连接指定的数据源");
                return next;
            }
            //得到数据源表
            if(conn!=null){
            	tm = TableManager.getInstance(ds.getDb_Type().toLowerCase());
            	// Fields are read for the named table through the same type-specific manager used
            	// for table listing.
            	al = tm.getDsFieldsByTable(conn, tbName);
            }
            request.setAttribute("sField", al);
            request.setAttribute("tbName", tbName);//用于在后面判断选择的表跟当前表是否一样，来决定是否对已经导入的字段进行显示并设置不可选
            ConnectionManager.close(conn);
    	}
    	return next;
    }
    /**
     * 进行导入表结构的工作
     * @param request
     * @param conn
     * @return
     */
    private String importSourceTable(HttpServletRequest request,Connection conn) {
    	String next = "Message.view";
        String message = null;
    	try{
        	String tbName = request.getParameter("tbName");
        	String fields = request.getParameter("fields");
        	
        	//--- 为表单导入功能增加设置
        	String cnTabName = request.getParameter("cnTabName");
        	String tabAlias = request.getParameter("tabAlias");
        	String isMayNull = request.getParameter("isMayNull");
        	//---导入表单信息
        	TableManager tm = TableManager.getInstance();
            tm.setConnection(conn);
            // A null return is taken as success; any other text is treated as the error to show.
            message = tm.impTableFields(tbName, fields,cnTabName,tabAlias,isMayNull);
            
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    	
        if(message==null){
            message = "导入成功";
        }else{
            // 转义后放入脚本字符串
            message = "导入失败\\r\\n" + message.replace("\\", "\\\\").replace("\"", "\\\"")
                    .replace("\r", "\\r").replace("\n", "\\n").replace("</", "<\\/");
        }
      //---将导入的错误结果用提示框进行提示显示
      request.setAttribute("javascript", "alert(\"" + message + "\")");
    	return next;
    }
  
}
