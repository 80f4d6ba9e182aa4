/*
 * Carries the per-request state a template needs on top of its parent context: the servlet
 * request, response and context, an optional JDBC connection, the template's tables, list paging
 * objects and an optional file upload. Once an upload is set, request parameters are read through
 * its wrapped request instead of the plain one. getCodeAliasHtml builds select options for code
 * aliases and borrows a pooled connection when none has been set.
 */
package net.gartania.engine.common;

import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.db.CodeFactory;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ListResult;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.upload.FileUpLoad;

public class TemplateContext  extends net.gartania.engine.node.context.TemplateContext
{
	private Connection   conn;
	private HttpServletRequest request;
	private HttpServletResponse response;
	private ServletContext servletContext;
	
	private ListObjectPara listObjectPara = null;
	private ListResult listResult = null;
	
	private TableObject[] tables = null;
	
	private FileUpLoad fileUpload = null;

	public TemplateContext(HttpServletRequest  request,
							HttpServletResponse response,
							ServletContext     servletContext,
							I_TemplatePara     tempPara)
	{
		// The parent receives the template parameters and the request. The connection, tables,
		// list objects and upload stay null until their setters run.
		super(tempPara,request);		
		this.request = request;
		this.response = response;
		this.servletContext = servletContext;
	}
	
    public void setTempPara(I_TemplatePara tempPara)
    {
		this.tempPara = tempPara;
	}

	public void setConn(Connection conn)
	{
		this.conn = conn;
	}


	public void setContextMap(HashMap maps)
	{
		this.maps = maps;
	}
	
	public String getReqParameter(String name)
	{
		if(fileUpload!=null)
			return fileUpload.getRequest().getParameter(name);
		return this.request.getParameter(name);
	}
	
	public String[] getReqParameterValues(String name)
	{
		if(fileUpload!=null)
			return fileUpload.getRequest().getParameterValues(name);
		return this.request.getParameterValues(name);
	}	

	public Connection getConn()
	{
		return conn;
	}

	public HttpServletRequest getRequest()
	{
		return request;
	}

	public HttpServletResponse getResponse()
	{
		return response;
	}

	public ServletContext getServletContext()
	{
		return servletContext;
	}

	public void setTemplate(Template template)
	{
		this.template = template;
	}

	public Template getTemplate()
	{
		return template;
	}

	public void setTables(TableObject[] tables)
	{
		this.tables = tables;
	}
	
	CodeFactory codeFac = null;
	/**
	 * The first character is a flag, the text up to the last '_' is the code item alias, and the
	 * rest is the code alias. Example: "1dept_type" gives "dept", "type" and isSaveCode true. A
	 * '_' at index 1 means an empty item alias and returns "". Any exception is printed and also
	 * returns "".
	 */
	protected String getCodeAliasHtml(String alias ,String selectedValue,boolean isAppend) 
	{ 
		// Created once from the template configuration and reused; each call sets its connection
		// again before use.
		if (codeFac == null)
			codeFac = new CodeFactory(tempPara.getTemplate().getTempConfig());	
		Connection _conn = conn;
		int pos = alias.lastIndexOf("_");
		if (pos == 1) return "";
		String mainAlias = alias.substring(1, pos); //编码项别名
		String _alias = alias.substring(pos + 1); //编码别名
		boolean isSaveCode = alias.substring(0, 1).equals("1");
		try
		{
			// A connection taken here is closed in the finally block, but one given through
			// setConn is left open for its owner.
			if (conn == null)
				_conn = ConnectionManager.getInstance().getConnection();
			codeFac.setConnection(_conn);
			// Without isAppend, an empty first option is prepended so the select can show no
			// choice.
			if (isAppend) 
				return codeFac.getCodeOptionsByAlias(mainAlias, _alias, selectedValue,isSaveCode);
			else
				return "<option value=\"\">&nbsp;</option>" + codeFac.getCodeOptionsByAlias(mainAlias, _alias, selectedValue,isSaveCode);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return "";
		}
		finally
		{
			if (conn == null)
				ConnectionManager.close(_conn);
		}
	}	

	public TableObject[] getTables()
	{
		return tables;
	}
	
	public TableField getTableFieldByAlias(String fieldAlias)
	{
		// Splits at the first '.': "t1.name" looks up field "name" in the first table whose alias
		// equals "t1", ignoring case. Null tables, a null alias or no dot give null.
		if (tables == null || fieldAlias == null || fieldAlias.indexOf(".") == -1) return null;
		TableField field = null;
		int pos = fieldAlias.indexOf(".");
		String alias = fieldAlias.substring(0, pos), fieldName = fieldAlias.substring(pos + 1);
		for (int i = 0;i < tables.length;i++)
			if (tables[i].getAlias().equalsIgnoreCase(alias))
			{
				field = tables[i].getFieldByName(fieldName);
				break;
			}
		return field;
	}

	public void setListResult(ListResult listResult)
	{
		this.listResult = listResult;
	}

	public void setListObjectPara(ListObjectPara listObjectPara)
	{
		this.listObjectPara = listObjectPara;
	}

	public ListObjectPara getListObjectPara()
	{
		return listObjectPara;
	}

	public ListResult getListResult()
	{
		return listResult;
	}

	public void setFileUpload(FileUpLoad fileUpload)
	{
		this.fileUpload = fileUpload;
	}

	public FileUpLoad getFileUpload()
	{
		return fileUpload;
	}
}
