/*
 * Renders another view template, chosen by the integer tempId attribute, and splits its output
 * into top, body and tail parts. doView returns the body and keeps the top and tail for getTopHtml
 * and getTailHtml, so those getters reflect only the latest doView call. The template is looked up
 * in a cache keyed by the enclosing template's configuration.
 */
package net.gartania.engine.control;

import java.io.StringWriter;
import java.io.Writer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.OutputParser;
import net.gartania.engine.Template;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.BaseComponent;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.MapObject;
import net.sylaria.common.RequestObject;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

public class TemplateInclude extends BaseComponent{
	private int temp_Id = -1;
	private String topHtml;
	private String tailHtml;
	public TemplateInclude() {
	}
	/**
	 * A tempId that is not an integer leaves temp_Id at -1.
	 */
	protected void doInitAttribute(String attrs) throws Exception{
		String tempId = this.getAttribute("tempId");
		if(StringTools.isInteger(tempId)){
			this.temp_Id = Integer.parseInt(tempId);
		}
	}
	public String doView(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception{
		Writer writer = new StringWriter();
		String queryString = null;
		OutputParser parser = null;
		I_ValuesObject _request = null;
		// With no servlet request, parameters come from parameterValues instead.
		if(request == null){
		  _request = new MapObject(this.parameterValues);
		}else{
		  _request = new RequestObject(request);
		}
		queryString = _request.getParameter("querystring");
		String tempConfig = null;
		// tempConfig stays null when there is no enclosing template.
		if(templatePara != null && templatePara.getTemplate() != null){
			tempConfig = templatePara.getTemplate().getTempConfig();
		}
		Template template = ObjectCache.getInstance(tempConfig, null).getTemplate(new Integer(this.temp_Id));
		// Rendering is refused for a missing template, one whose access method is not the view
		// type, or one whose version is below 3.0.
		if(template == null) throw new Exception("当前模板不存在");
		if(template.getAccessMethod() != I_TemplateConstant.TEMPLATE_TYPE_VIEW){
			throw new Exception("当前模板内容输出只能是显示模板");
		}
		if(template.getVersion() < 3.0){
			throw new Exception("不支持的输出格式，重新编译当前模板");
		}
		parser = new OutputParser(template, 1);
		// The query string is forwarded only when it is non-blank.
		if(queryString != null && (!queryString.trim().equals(""))){
			parser.setQueryString(queryString);
		}
		try{
			parser.setConnection(this.conn);
			parser.setParameter(parameterValues);
			parser.init(application, request, response, 0);
			parser.showHTML(writer, Configuration.getInstance().getContentEncoding(), null);
		}catch(Exception ex){
			throw ex;
		}
		// splitHtmlContent yields three parts, used here as top at index 0, body at 1 and tail at
		// 2.
		String[] content = StringTools.splitHtmlContent(writer.toString());
		this.topHtml = content[0];
		this.tailHtml = content[2];
		return content[1];
	}

	public void doPost(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception{
		
	}
	
	/**
	 * Returns null until doView has run.
	 */
	public String getTailHtml(){ return this.tailHtml; }
	public String getTopHtml(){  return this.topHtml;  }
}
