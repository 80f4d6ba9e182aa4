/*
 * Turns a stored edit template into a finished add or update form page. generateHTML compiles the
 * component, then builds the bottom script first, because that pass can append helper markup to
 * htmlBody and attach event strings to fields. It then builds the header and the body, and finally
 * drops the dynamic header's bottom script into the --INNERSCRIPT-- placeholder. The body pass
 * names the form frm_Edit_<id>, points it at postdata.jsp, turns <btn> wrappers and CustomButton
 * attributes into confirmSubmit/confirmDelete buttons, and adds hidden inputs before </form>. File
 * fields and permission guards become JSP scriptlet fragments, and the edit type set by
 * setEditType steers the button, file-field and binding output.
 */
package net.zalrovia.templatedefine.eo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;

import net.gartania.engine.common.SystemCodeParser;
import net.zalrovia.eo.TemplateField;
import net.sylaria.common.I_HtmlNode;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.util.SimpleHtmlParser;
import net.sylaria.util.StringTools;

public class EditTemplateParser extends A_TemplateParser
{
    private static final long serialVersionUID = -1;
    /**
     * Attribute name that marks a tag for getContentByCustomButton1 and getCustomButtonHtml; it is
     * matched case-sensitively and only when a space precedes it.
     */
    private static final String CUSTOM_BUTTON = "CustomButton";
    /**
     * Relative target written into the form's action attribute, so it resolves against the page's
     * own URL rather than the context path.
     */
    private static final String EDIT_SUBMIT_ACTION = "postdata.jsp";
    /**
     * Labels of the default buttons, padded with spaces inside the value attribute.
     */
    private static final String SUBMIT_BUTTON_NAME = " 保存 ";
    private static final String DELETE_BUTTON_NAME = " 删除 ";
    /**
     * Indent put in front of generated script lines so they read as if nested inside
     * window.onload.
     */
    private static final String JAVASCRIPT_SPACE =  "    ";

    /**
     * Fields whose add alias is non-empty, collected by add() and read only by
     * addDynamicBindScript.
     */
    private Vector needAddFields = new Vector();
    /**
     * Set when either custom-button pass emits a button; while true, getHtmlBody inserts no
     * default save/delete buttons.
     */
    protected boolean isHaveCustomButton = false;
    protected String bindSource = "";
    /**
     * Script tags collected by generateAssisInitScript, currently only the calendar include, and
     * exposed through getMiddleHtml.
     */
    private StringBuffer middleScript = new StringBuffer();
    /**
     * Cleared by getHtmlBody when compileVaraibales holds "isNotShowSaveButton", which suppresses
     * the default buttons.
     */
    private boolean isNeedSaveButton = true;
    
    /**
     * True when the field has a non-blank add alias or the parser is in update mode as assigned by
     * setEditType.
     */
    protected boolean isRetriveElementValue(TemplateField field)
    {
        if(!field.getAddFieldAlias().trim().equals("")) return true;
        if(editType==EDIT_TYPE_UPDATE) return true;
        return false;
    }

    /**
     * Default centred button whose onclick submits the form named frm_Edit_<temp_Id>, so that form
     * name must match the one getHtmlBody writes.
     */
    protected String getSubmit_Button_Html()
    {
        return "\r\n<div align=\"center\"><input type=\"button\" id=\"button\" value=\""+getSumitButtonName()+"\""+ getBtnActionScript() +"></div>";
    }
    
    /**
     * Leading space lets the result be appended straight after another attribute or tag name, as
     * the custom-button passes do.
     */
    protected String getBtnActionScript()
    {
    	return " onclick=\"confirmSubmit(document.frm_Edit_"+temp_Id+")\"";
    }
    private String getBtnDelActionScript()
    {
    	return " onclick=\"confirmDelete(document.frm_Edit_"+temp_Id+")\"";
    }

    /**
     * Hash-prefixed id used as dataSrc on the hidden _code inputs; it matches the "#bind_<id>"
     * source passed to initSelElement.
     */
    protected String getBindSource()
    {
        return "#bind_"+temp_Id;
    }
    
    /**
     * Appended verbatim right after the action attribute's closing quote, so any value must begin
     * with a space.
     */
    protected String submitEventScript = "";
    //提交
    protected String getSubmitAction(String contextPath)
    {
        // Gives action="postdata.jsp" plus submitEventScript plus the enctype attribute when
        // uploads apply. The contextPath argument is not used here.
        return "action=\""+EDIT_SUBMIT_ACTION+"\""+submitEventScript+getFormEncoding();
    }
    
    /**
     * Override point for the plain save button; getHtmlBody uses it except in edit-access update
     * mode, which gets save plus delete.
     */
    protected String getSumitButtonHTml()
    {
    	return getSubmit_Button_Html();
    }
    
    protected String getSumitButtonName(){
        return SUBMIT_BUTTON_NAME;        
    }
    
    /**
     * The base class stores every field; fields with a non-empty add alias are also queued for the
     * add-mode binding script. A whitespace-only alias is queued but later skipped by the trimmed
     * check in addDynamicBindScript.
     */
    public void add(TemplateField aField)
    {
        super.add(aField);
        if(!aField.getAddFieldAlias().equals(""))
        {
            needAddFields.add(aField);
        }
    }
    
    private String getFormEncoding()
    {
        // Multipart is chosen when isUpload is set or when a non-null cm reports the multipart
        // posting type; otherwise no enctype is written.
        if(!isUpload&&!(((cm!=null)&&cm.getFormEncodingType()==I_TemplateConstant.INT_POST_UPLOAD_MULTIPART)))
        {
            return "";
        }
        
        return " enctype=\"multipart/form-data\"";
    }

    /**
     * Update mode reads existing data with dataRetrRule; every other mode uses addDataRetrRule.
     */
    public String getDataRetrRule()
    {
        if(editType.equals(EDIT_TYPE_UPDATE))
            return dataRetrRule;
        return addDataRetrRule;
    }

    /**
     * Any action type other than ACTION_TYPE_UPDATE, including unknown values, selects add mode.
     */
    public void setEditType(int intType)
    {
        if(intType==I_TemplateConstant.ACTION_TYPE_UPDATE) editType = EDIT_TYPE_UPDATE;
        else editType = EDIT_TYPE_ADD;
    }

    public String getHtmlHeader(String contextPath)
    {
    	String strDynamicHeader = getDynamicHeader(contextPath);
    	// The line break is added only when the dynamic header has visible content, so a blank
    	// header adds nothing.
    	if(!strDynamicHeader.trim().equals("")) strDynamicHeader = "\r\n"+strDynamicHeader;
    	return htmlHeader+strDynamicHeader;
    }
    
    /**
     * Builds the trailing script block and records in isHaveBootomScript whether a script element
     * was opened. It must run before generateHTML wraps the dynamic header script, and it leaves
     * the --INNERSCRIPT-- placeholder for that script.
     */
    public String getHtmlBottom(String contextPath)
    {
    	StringBuffer bufBottom = new StringBuffer();
    	String finalScript = "";
    	// Besides returning the per-field init script, this call can write system-code selector
    	// output into bufBottom and can extend htmlBody.
    	String originnalScript=generateAssisInitScript(bufBottom);

        // In single mode a non-empty init script runs inside window.onload. The hideSubmitButton
        // call is placed before that function, at the top level of the script.
        if(single&&!"".equals(originnalScript))
        {
            if(isDataBinding)
            {
            	bufBottom.append(JAVASCRIPT_SPACE+"hideSubmitButton();\r\n");
            }
            bufBottom.append("\r\nwindow.onload = function()\r\n{\r\n");
        }
        
        // The init script is kept only when the buffer already holds something. With single set
        // this is always the case, because the onload header was just appended.
        if(bufBottom.length()>0)
        	bufBottom.append(originnalScript+"\r\n");


        // Binding functions, enabledButton output and the guarded initPage call follow the init
        // script, still inside window.onload when it was opened.
        if(single&&bufBottom.length()>0)
        {
            bufBottom.append(getScriptFunction());
            bufBottom.append(enabledButton());
            if(isDataBinding)
            {
            	bufBottom.append(JAVASCRIPT_SPACE+"try\r\n"+JAVASCRIPT_SPACE+"{\r\n"+JAVASCRIPT_SPACE+"    initPage();\r\n"+JAVASCRIPT_SPACE+"}\r\n"+JAVASCRIPT_SPACE+"catch(e){;}\r\n");
            }
            // The closing brace is written only when the window.onload opener was written under
            // the same condition.
            if(!"".equals(originnalScript))
	            bufBottom.append("}\r\n");
            // Stays true for later calls on this instance, and tells generateHTML not to wrap the
            // dynamic header script a second time.
            isHaveBootomScript = true;
        }
        
        // This literal must equal INNERSCRIPT, since generateHTML replaces its first occurrence.
        // When a script element was opened, the placeholder sits inside it before the closing
        // comment marker.
        bufBottom.append("--INNERSCRIPT--");
        if(isHaveBootomScript)
        {
	        bufBottom.insert(0,"\r\n<script language=\"javascript\">\r\n<!--\r\n");
	        bufBottom.append("//-->\r\n");
	        bufBottom.append("</script>\r\n");
        }
        
        finalScript = bufBottom.toString(); 

        // Formula script from generateItemFormular and the static bottom HTML follow the script
        // block.
        return finalScript+generateItemFormular()+"\r\n"+htmlBottom;
    }
    
    private boolean isHaveBootomScript = false;
    
    /**
     * Placeholder that generateHTML swaps for the dynamic header's bottom script.
     */
    private static final String INNERSCRIPT = "--INNERSCRIPT--";
    
    /**
     * Hook whose script lands inside window.onload in single mode; empty here.
     */
    protected String enabledButton()
    {
    	return "";
    }
    
    /**
     * Rewrites each <btn>...</btn> wrapper into its inner <input tag with a confirm handler added.
     * For example, <btn><input type="button" value="Go"></btn> becomes <input type="button"
     * value="Go" onclick="confirmSubmit(document.frm_Edit_7)">. Tag matching ignores case, and the
     * body is rescanned from the start after each rewrite.
     */
    private String getContentByCustomButton(String oriContent)
    {
        int btnPos1 = 0;
        int btnPos2 = 0;
        String contentBody = oriContent;
        // Every pass looks for the first remaining "<btn"; a successful rewrite removes that
        // wrapper, so the next pass finds the following one.
        while((btnPos1 = contentBody.toLowerCase().indexOf("<btn"))!=-1)
        {
            btnPos2 = contentBody.toLowerCase().indexOf("</btn>",btnPos1);
            int pos0 = btnPos1;
            if(btnPos2!=-1&&btnPos2>btnPos1)
            {
                String btnString =null;
                // Outside edit access every wrapper gets the submit handler; under edit access a
                // wrapper written as <btn del> gets the delete handler.
                if(!(getAccessMethod()==I_TemplateConstant.TEMPLATE_TYPE_EDIT))
                {
                    // Moves to the "<" of the inner element that follows the "<btn" opener.
                    btnPos1 = contentBody.indexOf("<",btnPos1+1);
                    if(btnPos1!=-1&&btnPos1+1<btnPos2)
                    {
                        btnString = contentBody.substring(btnPos1,btnPos2).trim();
                        // Drops the last character, expected to be the inner tag's ">", so the
                        // handler can be added before a new ">".
                        btnString = btnString.substring(0,btnString.length()-1);
                        if(btnString.toLowerCase().indexOf("<input ")==-1)
                        {
                            continue;
                        }
                        // The content from "<btn" through "</btn>" (6 characters) is replaced by
                        // the inner tag plus handler.
                        contentBody = contentBody.substring(0,pos0)+btnString+ this.getBtnActionScript() +">"+contentBody.substring(btnPos2+6);
                        isHaveCustomButton = true;
                    }
                }
                else
                {
                    btnString = contentBody.substring(btnPos1,btnPos2-1);
                    // The wrapper text runs from "<btn" to just before "</btn>", so " del>"
                    // matches an opener such as <btn del>.
                    if(btnString.toLowerCase().indexOf(" del>")>0)
                    {
                        btnPos1 = contentBody.indexOf("<",btnPos1+1);
                        if(btnPos1!=-1&&btnPos1+1<btnPos2)
                        {
                            btnString = contentBody.substring(btnPos1,btnPos2).trim();
                            btnString = btnString.substring(0,btnString.length()-1);
                            if(btnString.toLowerCase().indexOf("<input ")==-1)
                            {
                                continue;
                            }
                            // In update mode the inner input gets the delete handler. In add mode
                            // the whole wrapper is dropped, because there is nothing to delete
                            // yet.
                            contentBody = contentBody.substring(0,pos0)+(editType.equals(EDIT_TYPE_UPDATE)?btnString+this.getBtnDelActionScript() +">":"")+contentBody.substring(btnPos2+6);
                            isHaveCustomButton = true;
                        }
                    }
                    else
                    {
                        btnPos1 = contentBody.indexOf("<",btnPos1+1);
                        if(btnPos1!=-1&&btnPos1+1<btnPos2)
                        {
                            btnString = contentBody.substring(btnPos1,btnPos2).trim();
                            btnString = btnString.substring(0,btnString.length()-1);
                            if(btnString.toLowerCase().indexOf("<input ")==-1)
                            {
                                continue;
                            }
                            contentBody = contentBody.substring(0,pos0)+btnString+this.getBtnActionScript() +">"+contentBody.substring(btnPos2+6);
                            isHaveCustomButton = true;
                        }
                    }
                }
            }
            else
            {
                // An opener with no later "</btn>" loses only its four "<btn" characters; for
                // example, "<btn x>" becomes " x>".
                contentBody = contentBody.substring(0,btnPos1)+contentBody.substring(btnPos1+4);
            }
        }
        return contentBody;
    }
       
    /**
     * Second pass for tags that carry a CustomButton attribute. Each tag's span is found, the tag
     * is parsed with SimpleHtmlParser, and the span is replaced by getCustomButtonHtml's output
     * while the text between spans is copied as is.
     */
    private String getContentByCustomButton1(String oriContent)
    {
    	ArrayList list = new ArrayList();
        // The leading space keeps the match to an attribute name rather than text that merely ends
        // in CustomButton.
        int pos = oriContent.indexOf(" "+CUSTOM_BUTTON);
        int pointer = 0;
        while(pos!=-1)
        {
        	int[] position = new int[2];
        	// Scans back from the match to the tag's "<" and forward past the attribute name to
        	// its ">", skipping brackets inside quoted values.
        	position[0] = findChar(oriContent,'<',pos,-1);
        	// Spans that cannot be bounded, or whose ends are out of order, are not collected.
        	position[1] = findChar(oriContent,'>',pos+CUSTOM_BUTTON.length()+1,1);
        	if(position[0]!=-1&&position[1]!=-1&&position[1]>position[0])
    			list.add(position);
        	// Resumes inside the matched word, which cannot start another match, so each
        	// occurrence is found once.
        	pos = oriContent.indexOf(" "+CUSTOM_BUTTON,pos+CUSTOM_BUTTON.length());
        }
        
        if(list.size()>0)
        {
        	SimpleHtmlParser shp=new SimpleHtmlParser();
        	StringBuffer bufContent = new StringBuffer();
        	for(int i=0;i<list.size();i++)
        	{
        		int[] position = (int[])list.get(i);
        		String elementHtml = oriContent.substring(position[0],position[1]+1);
        		I_HtmlNode htmlNode = shp.parseElement(elementHtml);
        		// A tag that fails to parse is left untouched: pointer does not advance past it,
        		// so it is copied with the surrounding text.
        		if(htmlNode!=null)
        		{
        			bufContent.append(oriContent.substring(pointer,position[0]));
        			bufContent.append(getCustomButtonHtml(htmlNode));
        			pointer=position[1]+1;
        		}
        		// After the last span the remaining tail of the document is copied once.
        		if(i==list.size()-1)
        		{
        			bufContent.append(oriContent.substring(pointer));
        		}
        	}
        	return bufContent.toString();
        }
        return oriContent;
    }
    	
	/**
	 * Rebuilds a tag from its parsed attributes, in the order the node yields them. Any existing
	 * onclick is dropped in favour of the confirm handler. For example, permit="p1" type="button"
	 * CustomButton="save" yields <%if(per_smartform_permit.isValidAccess("p1")){%><input
	 * type="button" onclick="confirmSubmit(...)"><%}%>.
	 */
	private String getCustomButtonHtml(I_HtmlNode node)
	{   
		StringBuffer htmlBuf = new StringBuffer();
		Iterator it = node.getAttributeNames();
		String permitStr = "";
		while(it.hasNext())
		{
			String name = (String)it.next();
			String value = node.getAttribute(name);
			// Null values, empty names and onclick are skipped so the button carries only the
			// generated handler.
			if(value!=null&&!name.equals("")&&!name.equalsIgnoreCase("onclick"))
			{
				if(name.equals(CUSTOM_BUTTON))
				{
					if(value.equals("del"))
					{
						// A delete button makes sense only for an existing record, so in add mode
						// the whole element, including any permit guard, becomes an empty string.
						if(!editType.equals(EDIT_TYPE_UPDATE))
			        	{
							return "";
			        	}
						htmlBuf.append(this.getBtnDelActionScript());
					}
					else
					{
			        	htmlBuf.append(this.getBtnActionScript());
					}
		        	if(!isHaveCustomButton) isHaveCustomButton = true;
				} 
				else if(name.equals("permit"))
				{
					// The permit value becomes a JSP access check that wraps the finished tag.
					permitStr="<%if(per_smartform_permit.isValidAccess(\""+value+"\")){%>";
				}
				else
				{
					htmlBuf.append(" ").append(name);
					// A value written as "$" plus the attribute's own name, such as
					// disabled="$disabled", is emitted as the bare attribute name.
					if(value.equals("$"+name)) continue;
					htmlBuf.append("=\"").append(value).append("\"");
				}
			}
		}
		
		// An element with no attributes kept produces no tag at all.
		if(htmlBuf.length()>0)
		{
			htmlBuf.insert(0,"<"+node.getTagName()).append(">");
		}
		
		// The guard is added last so it encloses the whole rebuilt tag.
		if(!permitStr.equals(""))
		{
			htmlBuf.insert(0,permitStr).append("<%}%>");
		}
        
        return htmlBuf.toString();
    }
       
    /**
     * Steps from startPos in direction -1 or 1 and returns the first index holding find, or -1 if
     * there is none. Backward scans reach index 0 and forward scans the last character; a find
     * inside double quotes is passed over.
     */
    private int findChar(String content, char find, int startPos,int direction)
    {
    	char temp = 0;
    	boolean isQuote=false;
    	// The loop ends at index -1 when scanning backward and at content.length() when scanning
    	// forward.
    	for(int i=startPos;(direction==-1?i!=-1:i!=content.length());i+=direction)
    	{
    		temp = content.charAt(i);
    		// Quote state is tracked from startPos, so the scan assumes it starts outside a quoted
    		// value.
    		if(temp=='"')
    		{
    			isQuote=!isQuote;
    		}
    		else if(temp==find && !isQuote) 
    		{
    			return i;
    		}
    	}
    	return -1;
    }
    
    /**
     * Assembles the form body. Markers are stripped, custom buttons are rewritten, the form's
     * opening tag is renamed and given an action, hidden inputs go before </form>, and default
     * buttons go before </body>. Then come file-field handling, field substitution and permission
     * parsing. It relies on generateAssisInitScript having already run through getHtmlBottom.
     */
    public String getHtmlBody(String contextPath)
    {
    	// The flag only needs to be present in compileVaraibales; its value is not read.
    	if(compileVaraibales.get("isNotShowSaveButton")!=null)
    	{
    		isNeedSaveButton=false;
    	}
    	
        // Trims the path and removes one trailing slash, so "/app/" becomes "/app".
        String strContextPath = contextPath.trim().endsWith("/")?contextPath.trim().substring(0,contextPath.trim().length()-1):contextPath.trim();

        String strFormAction = getSubmitAction(strContextPath);

        // replaceAll takes a regular expression, but this marker has no special characters, so
        // every literal occurrence is removed.
        String contentBody = htmlBody.replaceAll("@#@@#@","");
        
        String strItemId = "<input type=\"hidden\" name=\"temp_Id\" value=\""+getTemp_Id()+"\">";

        String strActionType    = "<input type=\"hidden\" name=\"action_Type\" value=\""+editType+"\">";
                
        String strTarget = submitTarget.trim().equals("")?"":" target=\""+submitTarget+"\"";

        // The <btn> pass runs first; the attribute pass then runs only if some " CustomButton"
        // text remains.
        contentBody = getContentByCustomButton(contentBody);
        
        if(contentBody.indexOf(" "+CUSTOM_BUTTON)!=-1)
        {
        	contentBody = getContentByCustomButton1(contentBody);
        }

        // Matches "<form " or a bare "<form>" in any case; a tag such as "<form\n" is not found.
        int posForm = contentBody.toLowerCase().indexOf("<form ");

        if(posForm==-1) posForm = contentBody.toLowerCase().indexOf("<form>");
        // A form tag at index 0 fails this test and keeps its original attributes.
        if(posForm>0)
        {
            strFormAction = " "+strFormAction+" method=\"post\"";
        }
        
        StringBuffer theHtmlBody = new StringBuffer(contentBody);

        String strSubmitButton = this.getSubmit_Button_Html();
        // The default buttons are built only when no custom button was emitted and the save button
        // was not suppressed.
        if(!isHaveCustomButton&&isNeedSaveButton)
        {
        	// Edit-access pages in update mode get both a save and a delete button; all other
        	// cases use getSumitButtHTml.
        	if(this.getAccessMethod()==I_TemplateConstant.TEMPLATE_TYPE_EDIT&&editType==EDIT_TYPE_UPDATE)
        	{
        		strSubmitButton = "\r\n<div align=\"center\"><input type=\"button\"  id=\"button\" value=\""+this.getSumitButtonName() +"\""+this.getBtnActionScript()+"><input type=\"button\"  id=\"button\" value=\""+DELETE_BUTTON_NAME +"\""+ this.getBtnDelActionScript() +"></div>";
        	}
        	else{
        		strSubmitButton = this.getSumitButtonHTml();
        	}
        }
        if(posForm>0)
        {
            // Replaces only the five characters "<form" and keeps the original attributes. For
            // example, <form id="f"> becomes <form name="frm_Edit_7" action="postdata.jsp"
            // method="post" id="f">, which is the name the confirm handlers reference.
            theHtmlBody.replace(posForm,posForm+"<form".length(),"<form name=\"frm_Edit_"+getTemp_Id()+"\""+strFormAction+strTarget);
        }
        
    	posForm = theHtmlBody.indexOf("</form>");
        if(posForm==-1) posForm = theHtmlBody.indexOf("</FORM>");
        
        // Only all-lowercase or all-uppercase closing tags are found; other casings get no hidden
        // inputs.
        posForm = theHtmlBody.indexOf("</form>");
        if(posForm==-1) posForm = theHtmlBody.indexOf("</FORM>");
        if(posForm>0)
        {
            // Inserts the hidden temp_Id input, the _code inputs and cm form elements, the
            // action_Type input and any additional replacement just before the closing tag.
            theHtmlBody.replace(posForm,posForm+"</form>".length(),strItemId+"\r\n"+generateCodeItemCtrl()+strActionType+getAdditionalReplacement()+"\r\n</form>");
        }
        
        // The same condition as above, so the buttons are inserted only when they were built.
        if(!isHaveCustomButton&&isNeedSaveButton)
        {
            posForm = theHtmlBody.indexOf("</body>");
            if(posForm==-1)posForm = theHtmlBody.indexOf("</BODY>");           
            if(posForm>0)
            {
                theHtmlBody.insert(posForm,strSubmitButton);
            }
        }
        
        
        // File controls are rewritten before dowWithTemplateField so that its field processing
        // sees the JSP fragments they receive.
        if(fileLength()>0) doWithUpLoad(theHtmlBody);
        
        // Field substitution is skipped when data binding is on.
        if(!isDataBinding)
        {
        	try
        	{
        		// A failure here is printed and rethrown, so no partially processed body is returned.
        		dowWithTemplateField(theHtmlBody);
        	}
        	catch(Exception ex)
        	{
        		ex.printStackTrace();
        		throw new RuntimeException(ex);
        	}
        }
        
        // Subclass hook applied to the finished body; the base version returns it unchanged.
        String htmlContent = doWithField(theHtmlBody.toString());
        
        // The check is a plain substring test, so any occurrence of "permit", even in ordinary
        // text, sends the body through HtmlPermission.
        if(htmlContent.indexOf("permit")!=-1)
        	htmlContent = new HtmlPermission().getParseContent(htmlContent);
        
        return htmlContent;
    }
    
    protected String getAdditionalReplacement()
    {
    	return "";
    }
    
    protected String doWithField(String content)
    {
    	return content;
    }
    
    /**
     * Rewrites each file field's control in place. In add mode, a control with a permission bean
     * is wrapped in its write check. In update mode, a value placeholder <%F_name%> is appended.
     * In view mode, the control is replaced by the placeholder. Controls containing dataSrc are
     * left alone in add and update modes.
     */
    protected void doWithUpLoad(StringBuffer content)
    {
        for(int i=0;i<fileLength();i++)
        {
            TemplateField field = getFileField(i);
            // getFieldEndPosition's pair is used as the element's first and last character
            // indexes, with -1 in the second slot when no element was found at that occurrence.
            if(field.getUseMethod()==I_TemplateConstant.USE_METHOD_EDIT)
            {
                // Only fields with a permission bean are touched in add mode.
                if(editType.equals(EDIT_TYPE_ADD))
                {
                	PermissionBean pb = null;
                    String formCtrlName = field.getFormCtrlName();
                	// Permission beans are keyed by form control name.
                	if(fieldPermission!=null)
                		pb = (PermissionBean)fieldPermission.get(formCtrlName);
                	if(pb!=null)
                	{
	                    int pos = content.indexOf(field.getFormCtrlName());
	                    int[] x =null;
	                    // Tries each occurrence of the control name until one resolves to an
	                    // element; if none does, x keeps the last failed pair, or stays null when
	                    // the name never occurs.
	                    while(pos!=-1)
	                    {
	                        x = getFieldEndPosition(content,field.getFormCtrlName(),pos);
	                        if(x[1]!=-1)
	                        {
	                            break;
	                        }
	                        pos = content.indexOf(field.getFormCtrlName(),pos+field.getFormCtrlName().length());
	                    }
	                    // Only the element's text before its final character is checked for a
	                    // dataSrc attribute.
	                    String fileHtml = (x!=null&&x[1]!=-1)?content.substring(x[0] ,x[1]):"";
	                    if(x!=null&&x[1]!=-1&&fileHtml.indexOf("dataSrc")==-1)
	                    {
                			// The closing scriptlet is inserted after the element first, so the
                			// earlier start index x[0] stays valid for the second insert.
                			content.insert(x[1]+1,"<%}%>");
                			content.insert(x[0],"<%"+pb.getWriteIfStatement()+"{%>");
	                    }
                	}
                }
                else if(editType.equals(EDIT_TYPE_UPDATE))
                {
                    // Update mode uses the same occurrence search as add mode, but applies it with
                    // or without a permission bean.
                    int pos = content.indexOf(field.getFormCtrlName());
                    int[] x =null;
                    while(pos!=-1)
                    {
                        x = getFieldEndPosition(content,field.getFormCtrlName(),pos);
                        if(x[1]!=-1)
                        {
                            break;
                        }
                        pos = content.indexOf(field.getFormCtrlName(),pos+field.getFormCtrlName().length());
                    }
                    if(x!=null&&x[1]!=-1)
                    {
	                    // The span is tested for dataSrc; bound controls get no value placeholder.
	                    String fileHtml = content.substring(x[0] ,x[1]);
	                    if(x!=null&&x[1]!=-1&&fileHtml.indexOf("dataSrc")==-1)
                		{
                    		String el = null;
                    		PermissionBean pb = null;
                    		String formCtrlName = field.getFormCtrlName();
                    		if(fieldPermission!=null)
                    		{
                    			pb = (PermissionBean)fieldPermission.get(formCtrlName);
                    		}
                    		// With a bean the result reads <%write{%>E<%F_n%><%}else
                    		// read{%><%F_n%><%}%>, so a writable user sees the control plus its
                    		// current value, a read-only user sees only the value, and others see
                    		// nothing.
                    		if(pb!=null)
		                    {
	                    		el = "<%F_"+field.getFormCtrlName()+"%><%}else "+pb.getReadIfStatement()+"{%><%F_"+field.getFormCtrlName()+"%><%}%>";
		                    }
		                    else
		                    {
		                        el = "<%F_"+field.getFormCtrlName()+"%>";
		                    }
		                    // Both inserts use x[1]+1, so the hidden _code input inserted next
		                    // ends up between the element and this placeholder.
		                    content.insert(x[1]+1,el);
		                    // Field types containing "char" get a hidden <alias>_code input, with
		                    // dots in the alias turned into underscores.
		                    if(field.getFieldType().toLowerCase().indexOf("char")!=-1)
		                    {
		                    	content.insert(x[1]+1,"<input type=\"hidden\" name=\""+field.getFieldAlias().replace('.','_')+"_code\">");
		                    }
	                        // The write check is inserted last, at the unchanged start index x[0].
	                        if(pb!=null)
	                          content.insert(x[0],"<%"+pb.getWriteIfStatement()+"{%>");
	                    }
                    }
                }
            }
            else if(field.getUseMethod()==I_TemplateConstant.USE_METHOD_VIEW)
            {
                // View mode needs a non-empty span, because the element itself is deleted.
                int pos = content.indexOf(field.getFormCtrlName());
                int[] x =null;
                while(pos!=-1)
                {
                    x = getFieldEndPosition(content,field.getFormCtrlName(),pos);
                    if(x[1]!=-1)
                    {
                        break;
                    }
                    pos = content.indexOf(field.getFormCtrlName(),pos+field.getFormCtrlName().length());
                }
                if(x!=null&&x[0]!=-1&&x[1]!=-1&&x[1]>x[0])
                {
                    // Removes the control through its last character so that only the value
                    // placeholder remains.
                    content.delete(x[0],x[1]+1);
                    PermissionBean pb = null;
                    String formCtrlName = field.getFormCtrlName();
                    if(fieldPermission!=null)
                    {
                    	pb = (PermissionBean)fieldPermission.get(formCtrlName);
                    }
                    String el = null;
                    if(pb!=null)
                    {
                    	el = "<%"+pb.getReadIfStatement()+"{%><%F_"+field.getFormCtrlName()+"%><%}%>";
                    }
                    else
                    {
                    	el = "<%F_"+field.getFormCtrlName()+"%>";
                    }
                    // Without a bean the value is always shown; with one it is shown only when the
                    // read check passes.
                    content.insert(x[0],el);
                }
            }
        }
    }
    
    /**
     * Call order matters here. compileComponent runs first, then the bottom is built before the
     * body so the body sees the helper markup and event strings it adds. The header is built in
     * between, and the body last.
     */
    public String generateHTML(String contextPath)
    throws Exception
    {
        compileComponent();
        String strHtmlBottom = getHtmlBottom(contextPath);
        String strHeader = getHtmlHeader(contextPath);
        String script = "";
        if(dynamicHeader!=null)
        {
        	script = dynamicHeader.getBottomScript();
        	if(script.length()>0) script +="\r\n";
        	// The dynamic header script gets its own script element only when getHtmlBottom opened
        	// none. Otherwise it fills the placeholder already inside that element. The length
        	// test counts the CRLF added above.
        	if(script.length()>2&&!isHaveBootomScript)
        	{
        		StringBuffer sb = new StringBuffer(script);
		        sb.insert(0,"\r\n<script language=\"javascript\">\r\n<!--\r\n");
		        sb.append("//-->\r\n");
		        sb.append("</script>\r\n");
		        script = sb.toString(); 
        	}
        }
        // quoteReplacement keeps any "$" or "\" in the script from being read as group references
        // by replaceFirst.
        parserHtmlContent = strHeader+getHtmlBody(contextPath)+strHtmlBottom.replaceFirst(INNERSCRIPT,Matcher.quoteReplacement(script));
        return parserHtmlContent;
    }
    
    private int addLength()
    {
        return needAddFields.size();
    }

    private TemplateField getAddFiled(int index)
    {
        return (TemplateField)needAddFields.get(index);
    }
    
    /**
     * Produces option markup for a select field. A blank assist alias gives "". Otherwise the
     * field's middle HTML is used, led by a blank option when isNotHavingOption is set, or a JSP
     * expression is emitted when the alias is not a system code.
     */
    protected String doViewSelection(TemplateField field,boolean isNotHavingOption)
    {
    	if(StringTools.isBlankStr(field.getAssisAlias())) return "";
    	StringBuffer html = new StringBuffer();

        // insertMiddleHtml changes the field itself, so each call with isNotHavingOption set
        // inserts another blank option.
        if(field!=null&&field.getMiddleHtml()!=null)
        {
        	if(isNotHavingOption)
        	{
        		field.insertMiddleHtml("<option value=\"\">&nbsp;&nbsp;</option>");
        	}
        	html.append(field.getMiddleHtml());
        }
        else
        {
        	// A type of -1 means the alias is not a known system code; for any other type nothing
        	// is emitted.
        	int type = new SystemCodeParser().getSystemCodeType(field.getAssisAlias()); 
	       	if(type==-1)
	       	{
	       		// For example, a code item with alias "dept.name" and control "dept", with
	       		// isNotHavingOption false, gives <%=A_1dept_name$F_dept_apd%>.
	       		html.append("<%=A_").append(field.isCodeItem()?"1":"0").append(field.getAssisAlias().replace('.','_')).append("$F_").append(field.getFormCtrlName());
	       		if(!isNotHavingOption) html.append("_apd");
	       		html.append("%>");
	       	}
        }
        return html.toString();
    }
        
    /**
     * Walks every field that has an assist alias and a visible control. It builds
     * select-initialisation calls, or attaches focus/keyup assist handlers to text inputs through
     * setEventString. It records which shared resources, the calendar script and the assist
     * iframe, are needed, using compileVaraibales so each is added only once.
     */
    private String generateAssisInitScript(StringBuffer bufBottom)
    {
        PermissionBean pBean = null;

        TemplateField itemField = null;
        StringBuffer strScript = new StringBuffer("");
        String formFieldCtrlName = "";

        boolean inputAssistance = false;
        String strEventString=null;
        
        // Works on a copy of htmlBody; the copy is written back only if it grew.
        StringBuffer content = new StringBuffer(htmlBody);
        
        boolean isIncCalendarJs  = false;
        
        for(int i =0;i<length();i++)
        {
            itemField = get(i);
            formFieldCtrlName = "document.frm_Edit_"+itemField.getTemp_Id()+"."+itemField.getFormCtrlName();
            // Hidden controls and fields lacking an alias or a control name get no assistance.
            if(!itemField.getAssisAlias().trim().equals("")&&!itemField.getFormCtrlName().trim().equals("")&&!itemField.getFormCtrlType().toLowerCase().equals("hidden"))
            {
                String xmlId = "Assias_"+ itemField.getAssisAlias().replace('.','_');

                if(itemField.getFormCtrlType().equals("select"))
                {
                    // System-code selects are handled by SystemCodeParser, which is given
                    // bufBottom to write into; its return value is ignored here.
                    if(itemField.isSystemCode())
                    {
                    	String alias = itemField.getAssisAlias().substring(itemField.getAssisAlias().indexOf(".")+1);;                    	
                    	new SystemCodeParser(itemField,bufBottom).getSystemCodeSelector(alias,formFieldCtrlName);
                    	
                    }
                    else
                    {
                        String bindSource="bind_" + itemField.getTemp_Id();
                        // initSelElement is passed the assist XML element, the control, the
                        // "#bind_<id>" source and the bound column. Code items bind the alias_code
                        // column and pass true.
                        if(isDataBinding)
                        {
                        	if(itemField.isCodeItem())
                        	{
		                        strScript.append(JAVASCRIPT_SPACE+"initSelElement(document.getElementById(\"").append(xmlId)
		                        .append("\"),").append(formFieldCtrlName).append(",\"#").append(bindSource)
		                        .append("\",\"").append(itemField.getFieldAlias().replace('.','_'))
		                        .append("_code\",true);\r\n");
                        	}
                        	else
                        	{
		                        strScript.append(JAVASCRIPT_SPACE+"initSelElement(document.getElementById(\"").append(xmlId)
		                        .append("\"),").append(formFieldCtrlName).append(",\"#").append(bindSource)
		                        .append("\",\"").append(itemField.getFieldAlias().replace('.','_'))
		                        .append("\",false);\r\n");
                        	}
                        }
                        else if(fieldPermission!=null)
                        {
                        	pBean = (PermissionBean)fieldPermission.get(itemField.getFormCtrlName());
                        }
                    }
                }
                else if((itemField.getFormCtrlType().equals("text")||itemField.getFormCtrlType().equals("textarea"))&&!itemField.getAssisAlias().equals(""))
                {
                    // Reset for each field so a previous field's handlers are never reused.
                    strEventString=null;
                    boolean isInsert = true;
                    // System-code text fields take both their handlers and the insert mode from
                    // the selector. They also mark the calendar script as needed.
                    if(itemField.isSystemCode())
                    {
                        if(!(itemField.getFormCtrlType().equals("text")||itemField.getFormCtrlType().equals("textarea"))) continue;

                    	String alias = itemField.getAssisAlias().substring(itemField.getAssisAlias().indexOf(".")+1);;                    	
                    	Object[] temp = new SystemCodeParser(itemField,bufBottom).getSystemCodeSelector(alias,formFieldCtrlName);
                    	strEventString = (String)temp[1];
                    	isInsert = ((Boolean)temp[0]).booleanValue();
                    	isIncCalendarJs = true;

                        // An assist alias ending in "#" skips the permission wrapper. Otherwise
                        // the handlers run only when the field's write check passes.
                        if(fieldPermission!=null&&!itemField.getAssisAlias().trim().endsWith("#"))
                        {
	                        pBean = (PermissionBean)fieldPermission.get(itemField.getFormCtrlName());
	                        if(pBean!=null)
	                        {
	                            strEventString="<%"+pBean.getWriteIfStatement()+"{%>"+strEventString+"<%}%>";
	                        }
                        }

                    } else if(itemField.isCodeItem())
                    {
                        // Code items pass the hidden <control>_code input so the assist can fill
                        // the code; plain text fields pass null.
                        strEventString =" onfocus=\"setInputAssis(document.getElementById('"+xmlId
                        	+"'),this,"+formFieldCtrlName+"_code)\" onkeyup=\"getInputAssis(document.getElementById('"+xmlId+"'),this,"+formFieldCtrlName+"_code)\" onclick=\"event.cancelBubble=true;\"";
                    	inputAssistance = true;
                    }
                    else
                    {
                        strEventString =" onfocus=\"setInputAssis(document.getElementById('"+xmlId
                        	+"'),this,null)\" onkeyup=\"getInputAssis(document.getElementById('"+xmlId+"'),this,null)\" onclick=\"event.cancelBubble=true;\"";
                        
                    	inputAssistance = true;
                    }
                    
                    if(strEventString!=null)
                    {
                    	// The insert mode is 2 when the selector asked for insertion, and 1
                    	// otherwise; non-system-code fields keep the default of 2.
                    	itemField.setInsertEvent(isInsert?2:1);
                    	itemField.setEventString(strEventString);
                    }

                }
            }
        }

        // Appended unindented after the per-field lines, and only in data-binding mode.
        if(isDataBinding) strScript.append("    document.onclick=doClick;");
        
        // When the header or body already includes a calendar script, the flag is recorded and the
        // automatic include is cancelled.
        if(htmlHeader.indexOf("sinc/calendar.js")!=-1||htmlHeader.indexOf("sysplat/js/calendar.js")!=-1||htmlBody.indexOf("sinc/calendar.js")!=-1||htmlBody.indexOf("sysplat/js/calendar.js")!=-1)
        {
        	compileVaraibales.put("calendar_javascript","calendar_javascript");
        	isIncCalendarJs = false;
        }
        
        // The include goes to middleScript once; later calls see the flag and add nothing.
        if(isIncCalendarJs&&!compileVaraibales.containsKey("calendar_javascript"))
        {
        	middleScript.append("<script language=\"javascript\" src=\"sinc/calendar.js\"></script>\r\n");
        	compileVaraibales.put("calendar_javascript","calendar_javascript");
        }
        
        // The shared assist popup, a hidden div holding the iframe, is appended to the end of the
        // body once.
        if(inputAssistance&&!compileVaraibales.containsKey("InputAssistance"))
        {
        	content.append("<div id=\"textInputAssistance\" style=\"display:none;position:absolute;")
        	.append("background:#E0E0E0;\"><iframe id=\"textinput\" name=\"textinput\" src=\"framecontent.htm\"")
        	.append(" frameborder=\"0\"></iframe></div>");
        	compileVaraibales.put("InputAssistance","InputAssistance");
        }
        
        if(htmlBody.length()!=content.length())
        {
        	htmlBody = content.toString();
        }
        
        return strScript.toString();
    }

	/**
	 * Returns the scripts gathered by generateAssisInitScript, so it holds content only after
	 * getHtmlBottom has run.
	 */
	protected String getMiddleHtml()
	{
		return middleScript.toString();
	}
	
    /**
     * In add mode with data binding, appends try/catch blocks to functionScript that set dataFld
     * on each queued add field's control, and on its _code twin for code items. For example,
     * control "dept" with alias "form.dept" gets document.all["dept"].dataFld = "form_dept";.
     */
    private void addDynamicBindScript()
    {
        TemplateField aField = null;
        String theSpaces = "";
        // In single mode these lines sit inside window.onload, so they take an extra indent.
        if(single)
        {
            theSpaces = JAVASCRIPT_SPACE;
        }
        if(editType.equals(EDIT_TYPE_ADD)&&isDataBinding)
        {
            for(int i=0;i<addLength();i++)
            {
                aField = getAddFiled(i);
                if(aField==null) continue;
                
                // Skips blank aliases, and also skips fields with no add field id unless the alias
                // refers to form. or session. values.
                if(aField.getAddFieldAlias().trim().equals("")||aField.getAddField_Id()==0&&aField.getAddFieldAlias().indexOf("form.")==-1&&aField.getAddFieldAlias().indexOf("session.")==-1) continue;
                functionScript.append(theSpaces+"try\r\n"+theSpaces+"{\r\n");
                // Checkbox and radio names can resolve to one element or to a collection, so they
                // get the branch below.
                if(!(aField.getFormCtrlType().toLowerCase().equals("checkbox")||aField.getFormCtrlType().toLowerCase().equals("radio")))
                {
                    if(!aField.getFormCtrlType().equals("select"))
                    {
                        functionScript.append(theSpaces+"    document.all[\"")
                            .append(aField.getFormCtrlName().trim())
                            .append("\"].dataFld = \"")
                            .append(aField.getAddFieldAlias().replace('.','_'))
                            .append("\";\r\n");
                    }
                    else
                    {
                        // A code-item select binds its own value to the alias_code column, because
                        // the option values are codes.
                        functionScript.append(theSpaces+"    document.all[\"")
                            .append(aField.getFormCtrlName().trim())
                            .append("\"].dataFld = \"")
                            .append(aField.getAddFieldAlias().replace('.','_'))
                            .append(aField.isCodeItem()?"_code\"":"\"")
                            .append(";\r\n");
                    }
                    
                    // Text-like code items also bind their hidden <control>_code input; select,
                    // hidden and file controls have no such twin.
                    if(aField.isCodeItem()&&!aField.getFormCtrlType().equals("select")&&!aField.getFormCtrlType().equals("hidden")&&!aField.getFormCtrlType().equals("file"))
                    {
                        functionScript.append(theSpaces+"    document.all[\"")
                        .append(aField.getFormCtrlName().trim())
                        .append("_code\"].dataFld = \"")
                        .append(aField.getAddFieldAlias().replace('.','_'))
                        .append("_code\";\r\n");
                    }
                }
                else
                {
                    // A null length means the name resolved to a single element rather than a
                    // collection.
                    functionScript.append(theSpaces+"    if(document.all[\"")
                        .append(aField.getFormCtrlName().trim())
                        .append("\"].length==null)\r\n"+theSpaces+theSpaces+"{\r\n");

                functionScript.append(theSpaces+"        document.all[\"")
                        .append(aField.getFormCtrlName().trim())
                        .append("\"].dataFld = \"")
                        .append(aField.getAddFieldAlias().replace('.','_'))
                        .append("\";\r\n");
                        
                    if(aField.isCodeItem())
                    {
                        functionScript.append(theSpaces+"        document.all[\"")
                        .append(aField.getFormCtrlName().trim())
                        .append("_code\"].dataFld = \"")
                        .append(aField.getAddFieldAlias().replace('.','_'))
                        .append("_code\";\r\n");
                    }

                    // The collection branch binds every element of the group to the same column.
                    functionScript.append(theSpaces+"    }\r\n");
                    functionScript.append(theSpaces+"    else\r\n"+theSpaces+"{\r\n");
                    functionScript.append(theSpaces+"        for(var i=0; i<document.all[\"")
                        .append(aField.getFormCtrlName().trim())
                        .append("\"].length; i++)\r\n"+theSpaces+theSpaces+theSpaces+"{\r\n");
                    functionScript.append(theSpaces+"            document.all[\"")
                        .append(aField.getFormCtrlName().trim())
                        .append("\"][i].dataFld = \"")
                        .append(aField.getAddFieldAlias().replace('.','_'))
                        .append("\";\r\n");

                    if(aField.isCodeItem())
                    {
                        functionScript.append(theSpaces+"            document.all[\"")
                        .append(aField.getFormCtrlName().trim())
                        .append("_code\"][i].dataFld = \"")
                        .append(aField.getAddFieldAlias().replace('.','_'))
                        .append("_code\";\r\n");
                    }

                    functionScript.append(theSpaces+"        }\r\n");
                    functionScript.append(theSpaces+"    }\r\n");
                }
                functionScript.append(theSpaces+"}\r\n"+theSpaces+"catch(e)\r\n"+theSpaces+"{;}\r\n");
            }
        }
    }



   /**
     * Appends the dynamic data binding script and returns the collected function script.
     *
     * @return String
     */

    private String getScriptFunction()
    {
        // functionScript is appended to on every call and not cleared here, so each call adds the
        // binding blocks again.
        addDynamicBindScript();
        return functionScript.toString();
    }
    /**
     * Builds the hidden "_code" inputs for code item text fields plus the component's form elements.
     *
     * @return String
     */
    private String generateCodeItemCtrl()
    {

        // For example, control "dept" with field alias "t.dept" and add alias "01" gives <input
        // type="hidden" name="dept_code" id="dept_code" value="01" dataSrc="#bind_7"
        // dataFld="t_dept_code">.
        StringBuffer codeItemCtrl = new StringBuffer();
        TemplateField theItemField = null;
        String strFormCtrlType = "";
        String addFieldAlias = "";

        for(int i=0;i<length();i++)
        {
            theItemField = get(i);
            // Only code items with a stored field id and a text control get a hidden _code input;
            // select controls carry the code themselves.
            if(theItemField.isCodeItem()&&!theItemField.getFormCtrlType().equals(""))
            {
                strFormCtrlType = theItemField.getFormCtrlType().toLowerCase();
                if(theItemField.getField_Id()>0&&strFormCtrlType.equals("text"))
                {
                    if(codeItemCtrl.length() > 0){ codeItemCtrl.append("\r\n");}
                    codeItemCtrl.append("<"+"input type=\"hidden\" name=\""+theItemField.getFormCtrlName()+"_code\"");
                    codeItemCtrl.append(" id=\""+theItemField.getFormCtrlName()+"_code\"");
                        // The add alias is written as a literal default value only when no add
                        // field id is set and it names neither a form. nor a session. value.
                        if(theItemField.getAddField_Id()==0&&!(addFieldAlias=theItemField.getAddFieldAlias()).equals("")&&(addFieldAlias.indexOf("session.")==-1&&addFieldAlias.indexOf("form.")==-1))
                            codeItemCtrl.append(" value=\""+addFieldAlias+"\"");
                        // Every hidden _code input is bound to the same "#bind_<id>" source that
                        // getBindSource gives.
                        codeItemCtrl.append(" dataSrc=\""+getBindSource()+"\"");

                            codeItemCtrl.append(" dataFld=\""+theItemField.getFieldAlias().replace('.','_')+"_code\">");
                }
            }
        }

		// cm's form elements are always appended after the _code inputs.
		codeItemCtrl.append(cm.getFormElements());
		
        return codeItemCtrl.toString();
    }
	
    /**
     * In add mode, a field whose non-blank add alias has no add field id is treated as a constant,
     * so the value is wrapped in double quotes; for example, abc becomes "abc". All other values
     * pass through unchanged.
     */
    protected String doWithConstantValue(String value,TemplateField field)
    {
        if(editType.equals(EDIT_TYPE_ADD)&&field!=null)
        {
        	String initValue = field.getAddFieldAlias();
        	if(!StringTools.isBlankStr(initValue)&&field.getAddField_Id()<=0)
        	{
        		return "\""+value+"\"";
        	}
        	
            return value;
        }
        
        return value;
    }
}
