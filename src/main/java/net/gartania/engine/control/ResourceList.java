/*
 * Builds an HTML table showing one resourcedefine row and its direct child rows, picked by an
 * integer id read from a request parameter. setAttribute configures which parameter holds the id,
 * plus the link target. setConnection must supply the connection before doView runs the query.
 * doView returns an empty string when the id is missing or unparseable, or when no rows match.
 */
package net.gartania.engine.control;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.common.I_Component;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;

public abstract class ResourceList implements I_Component{
	private String name = null;
	private String varaible = "";
	private String style = "";
	private String target = "";
	private Connection conn = null;
	public ResourceList(){
		
	}
	public void setName(String name) { this.name = name; }
	
	// Attribute values are taken by position: variable name, style, target
	public void setAttribute(String attrs) throws Exception{
		// Drops the first and last characters (the enclosing brackets), then reads each
		// comma-separated entry by position. For an entry a:"id", the colon is at 1, so
		// substring(3, 5) gives id.
		String temp= attrs.substring(1,attrs.length()-1);
		String[] arrTempValues = temp.split(",");
		int statrPos = 0;
		String value = null;
		for (int i=0;i<arrTempValues.length;i++) {
			statrPos = arrTempValues[i].indexOf(":");
			value = arrTempValues[i].substring(statrPos + 2, arrTempValues[i].length() - 1);
			switch(i) {
			  case 0:
			    varaible = value;
			    break;
			  case 1:
			    style = value;
			    break;
			  case 2:
			    target = value;
			    break;
			  default:
			    break;
			}
		}
	}
	public String doView(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception{
		int id = -1;
		try{
			// A missing parameter or a non-number throws here and leaves id at -1, so the method
			// returns an empty string instead of querying.
			id = Integer.parseInt(request.getParameter(this.varaible), 10);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		if(id==-1){
			return "";
		}
		return this.tableTypeList(request, id);
	}
	private static String escapeAttribute(String value){
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
	private String tableTypeList(HttpServletRequest request, int id){
		StringBuffer out = new StringBuffer();
		String urTarget = null;
		Statement smt = null;
		ResultSet rs = null;
		int stateCode = -1;
		String sql = null;
		int i = 1;
		String url = null;
		String queryString = request.getParameter("querystring");
		if(queryString != null){
		  queryString = "queryString=" + escapeAttribute(queryString);	
		}else{
		  queryString = "";	
		}
		// The union tags the requested row with sortGroup 0 and its children with 1, so the row
		// itself comes first and its children follow in hierarchy order.
		sql = "select id, name, url, 0 as sortGroup, hierarchy from resourcedefine where id ="+id +" union select id, name, url, 1 as sortGroup, hierarchy from resourcedefine where parentId ="+id+" order by sortGroup, hierarchy";
		if(!StringTools.isEmptyString(this.target)){
			urTarget = " target=\"" + this.target + "\"";
		}else {
			urTarget = "";
		}
		try{
			smt = this.conn.createStatement();
			rs = smt.executeQuery(sql);
			while(rs.next()){
				// The matching first row becomes an unnumbered centred heading. Each other row
				// gets a two-digit counter starting at 01, so 9 gives "09" and 10 gives "10".
				if(i ==1 && rs.getInt("id") == id){
					out.append("<tr><td height=\"25\" align=\"center\">");
				}else{
					out.append("<tr><td>");
					out.append((i > 9 ? i+"": "0"+i) + " ");
					i++;
				}
				// The link joins queryString with "&" when url already holds a "?", otherwise with
				// "?". Rows with a blank url show the name as plain text.
				if((url=StringTools.ifNull(rs.getString("url"))) != null && (!url.trim().equals(""))){
					out.append("<a href=\"" + url + (url.indexOf("?") !=-1 ? "&":"?") +  queryString +"\"" + urTarget +">" + StringTools.ifNull(rs.getString("name")) + "</a>");
				}else{
					out.append(StringTools.ifNull(rs.getString("name")));
				}
				out.append("</td></tr>\r\n");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			// Only the statement and result set are closed; the connection stays open for whoever
			// supplied it through setConnection.
			ConnectionManager.close(smt);
			ConnectionManager.close(rs);
		}
		// The table wrapper is added only when at least one row was written, so an empty result
		// yields "".
		if(out.length()>0){
			out.insert(0, "<table class=\"resTab\" cellpadding=\"1\" cellspacing=\"4\">\r\n");
			out.append("</table>\r\n");
		}
		return out.toString();
	}
	public void doPost(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception{
		
	}
	public void setConnection(Connection conn){
		this.conn = conn;
	}
	public String getValidScriptCode(){ return ""; }
	public String getOtherScriptCode(){ return ""; }
	public String getTailHtml(){ return ""; }
	public String getTopHtml(){ return ""; }
}
