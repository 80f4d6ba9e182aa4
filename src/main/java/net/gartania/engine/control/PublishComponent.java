/*
 * Handles a template's static-publish part. At compile time it writes hidden inputs for the system
 * field id, the item field id and a toolkit id, and allows only one such part per template, using
 * the "issue" key in the shared components map as the marker. At view time it keeps the request,
 * and getTailHtml then writes the tkId request parameter into the toolkit_id input through an
 * escaped script literal. doView must therefore run before getTailHtml.
 */
package net.gartania.engine.control;

import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.common.I_Compile;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.util.StringTools;

public class PublishComponent extends BaseComponent implements I_Compile {
	private int sysFieldId=-1;
  private int itemField=-1;
  /**
   * Set only by doView and read by getTailHtml.
   */
  private HttpServletRequest request=null;

	protected void doInitAttribute(String attrs) throws Exception{
		String _sysFieldId = this.getAttribute("sysFieldId");
    if(StringTools.isInteger(_sysFieldId)){
    	this.sysFieldId = Integer.parseInt(_sysFieldId);
    }
    String _itemField = this.getAttribute("itemField");
    if(StringTools.isInteger(_itemField)){
    	this.itemField = Integer.parseInt(_itemField);
    }
	}

	public PublishComponent() {
		super();
	}

	public int getSysFieldId(){
		return this.sysFieldId;
	}

	public int getItemField(){
		return this.itemField;
	}

	public String doView(ServletContext servletContext, HttpServletRequest request, HttpServletResponse response) throws Exception {
		this.request = request;
		return "";
	}

	public void doPost(ServletContext servletContext, HttpServletRequest request, HttpServletResponse response) throws Exception {

	}

	public String getValidScriptCode() {
		return "";
	}

	public String getOtherScriptCode() {
		return "";
	}

	public String getTailHtml() {
		return "<script language=\"JavaScript\">\r\n" +
		  		"<!--\r\n" +
		  		"  document.all[\"toolkit_id\"].value = "+toScriptString(request.getParameter("tkId"))+"\r\n" +
		  		"//-->\r\n" +
		  		"</script>";
	}

	private static String toScriptString(String value) {
		if (value == null) return "null";
		StringBuffer buf = new StringBuffer("\"");
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>'
					|| c == '&' || c == '/' || c == 0x2028 || c == 0x2029) {
				String hex = Integer.toHexString(c);
				buf.append("\\u");
				for (int j = hex.length(); j < 4; j++) buf.append('0');
				buf.append(hex);
			} else {
				buf.append(c);
			}
		}
		return buf.append('"').toString();
	}

	public String getValidJavaScript(HashMap components) throws Exception {
		return "";
	}

	private int formEncodingType = 0;
	public int getFormEncodingType(){
	  return formEncodingType;
	}

	public void setFormEncodingType(int value){
	  this.formEncodingType = value;
	}

	public String getCompileTopHtml(HashMap components) throws Exception {
		return "";
	}

	public FileUpLoad getFileUpload(){
		return this.fileUpload;
	}

	/**
	 * Both ids must be set; either one left at -1 fails compilation. A second publish part in the
	 * same template throws because "issue" is already present.
	 */
	public String getFormElements(HashMap components) throws Exception {
		if (!components.containsKey("issue")) {
			if(sysFieldId==-1) throw new Exception("未定义查询字段对应的系统字段");
			if(itemField==-1) throw new Exception("未定义查询字段对应的栏目字段");

			StringBuffer buf = new StringBuffer();
			buf.append("<input type=\"hidden\" name=\"").append("system_FieldId").append("\" value=\"").append(sysFieldId).append("\">\r\n");
			buf.append("<input type=\"hidden\" name=\"").append("item_FieldId").append("\" value=\"").append(itemField).append("\">");
			buf.append("<input type=\"hidden\" name=\"").append("toolkit_id").append("\" id=\"").append("toolkit_id").append("\">");
			components.put("issue","issue");
			return buf.toString();
		}
		throw new Exception("当前模板最多只能定义一个静态发布部件");
	}

	public String getCompileTailHtml(HashMap components) throws Exception {
		return "";
	}

	public String getCompileAlertMessage() {
		return null;
	}
}
