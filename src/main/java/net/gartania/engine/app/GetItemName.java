/*
 * Looks up the info_dn column for the row whose Info_Guid matches the request's "guid" parameter
 * and returns the text between the first '=' and the next ','. It queries through the connection
 * stored in the request attribute "connection_save". The result is saved as a request attribute
 * keyed by the guid, so later calls in the same request skip the query. setParameter must run
 * before doView, because doView reads the request it saved.
 */
package net.gartania.engine.app;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.common.I_Component;
import net.gartania.engine.common.I_ExecObject;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;

public class GetItemName implements I_ExecObject {
	
	HttpServletRequest request=null;
	
	public GetItemName(){}
	
	public void setParameter(ServletContext application,HttpServletRequest request,HttpServletResponse response){
		this.request=request;
	}
	
	public String doView() throws Exception{
		String infoguid=request.getParameter("guid");
		String infoname="";
		Connection conn=(Connection)request.getAttribute("connection_save");
		PreparedStatement stmt=null;
		ResultSet rs=null;
		String sql="";
		
		// A missing guid becomes a fixed placeholder, so both the query and the attribute cache
		// still get a non-null key.
		if(infoguid == null)
			infoguid="--guid--";
		
		if(request.getAttribute(infoguid)!=null){
			return (String)request.getAttribute(infoguid);
		}		
		
		try{
			sql="SELECT t.info_dn FROM t_info_nds_service_info t WHERE t.Info_Guid=? ";
			stmt=conn.prepareStatement(sql);
			stmt.setString(1,infoguid);

			rs=stmt.executeQuery();	
			
			if(rs.next()){	
				int begPos=-1,endPos=-1;	
				infoname=rs.getString("info_dn");
				// take the value between the first '=' and the following ','
				if(infoname != null && !infoname.trim().equals("")){
					begPos=infoname.indexOf("=");
					if(begPos != -1)
						endPos=infoname.indexOf(",",begPos);
					
					// For example, "cn=Sales,o=Org" gives begPos 2 and endPos 8, so the result is
					// "Sales". Without an '=' followed by a ',', the whole value is kept.
					if(begPos != -1 && endPos != -1 && endPos > begPos){
						infoname=infoname.substring(begPos+1,endPos);
					}
				}
			}		
		
		}catch(Exception ex){
			throw ex;
		}finally{	
			// Only the statement is closed here; the connection comes from the request and stays
			// open.
			ConnectionManager.close(stmt);
		}
		
		// When no row matches, the empty string set at the start is what gets cached and returned.
		if(request.getAttribute(infoguid)==null){
			request.setAttribute(infoguid,infoname);	
		}
		return StringTools.ifNull(infoname);
	}
	
	public I_Component getComponent(){
		return null;
	}
	
	public void doPost() throws Exception {
		
	}
}
