/*
 * Base for template tag components. It holds the name, connection, template parameters and upload
 * handler set by the caller, parses the attribute string into a map, and checks the permission
 * attribute against the user in the session. setName and setTemplatePara must be called before a
 * buffered setAttribute, because the parsed map is cached on the template under name + "_Attr".
 * setAttribute reads the permission attribute and then hands off to the subclass's
 * doInitAttribute. The script and HTML getters return empty strings unless a subclass overrides
 * them.
 */
package net.gartania.engine.common;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.sylaria.common.Operator;
import net.sylaria.common.PermissionValid;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * <p>实现模板标签的基类。Component的Java类需要继承此类来实现特定的输出组件。</p>
 * 功能说明：   本类实现了I_Component接口的大部分方法。子类需要实现doInitAttribute、doView和doPost方法。
 *              基类中提供对权限属性的解析，并使用权限对象判定访问权限是否可用。
 *              如需特殊的初始化，可参考基类中setAttribute方法自行实现。 
 */
public abstract class BaseComponent implements I_Component
{        
	protected FileUpLoad fileUpload = null;
        
    protected Map attrMap = null;
    
    protected HashMap parameterValues = null;
    
    protected String name = null;
    
    protected String cnName = null;
    
    protected String permission = null;
    
    protected Connection conn = null;
    
    /**
     * Read from the configuration once, when each instance is constructed.
     */
    protected boolean isDebug =Configuration.getInstance().isDebug();
    
    protected I_TemplatePara templatePara = null;
    
    protected TableObject[] templateTables = null;

    protected BaseComponent()
    {
        
    }

    public void setCnName(String cnName){
        this.cnName = cnName;
    }
    
    public String getCnName(){
        return cnName;
    }
    
    /**
     * <p>实现组件的具体参数初始化 </p> 
     * @param attrs 组件属性字符串
     * @throws Exception
     */
    protected abstract void doInitAttribute(String attrs) throws Exception;
    
    /**
     * <p>组件参数的初始化: 解析属性串并读取权限属性，然后调用doInitAttribute。
     * 缓冲时属性表保存在模板中，可能被多个线程同时引用。  </p> 
     * @param attrs String 属性表示符串
     * @param isBuffered  boolean 此属性是否需要被缓冲
     */
    public void setAttribute(String attrs, boolean isBuffered) throws Exception
    {
        if(isBuffered)
        {
            Template template = templatePara.getTemplate();
            // Components with the same name on one template share one cached map, so only the
            // first of them parses the string.
            attrMap = (Map)template.getTag(name + "_Attr") ;
            if(attrMap ==null)
            {
                synchronized(template) //防止多个线程同时对attrMap 进行赋值
                {
                    // setAttribute0 builds the map and stores it on the template for later
                    // components with the same name.
                    setAttribute0(attrs,isBuffered );
                }
            }
        }
        else
        {
            setAttribute0(attrs,isBuffered);
        }
        
        // Read only after the map is filled, so getPermitAccess sees the permission attribute;
        // keys are lowercase, so the attribute name is matched case-insensitively.
        permission = this.getAttribute("permission");
        
        doInitAttribute(attrs);
    }
    
    public void setParameterValues(HashMap parameterValues){
        this.parameterValues =parameterValues;
    }
    
    /**
     * Scans a string such as {"a":"x","b":"y"} with a four-state machine, checking the text from
     * pointer to i against one pattern per state. In the example, {" moves to state 1 at i=1; a":
     * at i=4 yields the name a; :" at i=5 starts the value; x"} at i=8 ends it, so a maps to x. A
     * value ends at the first quote followed by a comma or closing brace.
     */
    protected void setAttribute0(String attrs, boolean isBuffered)
    {
        //模板属性的分析：
        Pattern p1 = Pattern.compile("[\\{|\\,]\"$"); //对象起始 
        Pattern p2 = Pattern.compile(".*\":$"); //对属性的匹配,通过属性和值的分隔符对属性名称分离。
        Pattern p3 = Pattern.compile(".*:\"$");
        Pattern p4 = Pattern.compile(".*\"[\\,|\\}]$"); //对一个属性的值进行匹配
        
        int state = 0; //字符串执行当前DFA(确定性有穷自动机)的状态,分区0，1，2，3，0:对应对象的起始
                       //1:属性名称起始，2:属性名称结束，3：属性值起始
        int pointer = 0; //对字符串的分析游标，保存的是表示当前分析串的起始点。
        String attrName = null;
        if(attrs !=null && !attrs.equals(""))
        {
            // Parses only when no map is set yet; a map taken from the template cache or from an
            // earlier call is kept as it is.
            if(attrMap == null)
            {
                attrMap = new HashMap();
                for(int i= 0; i < attrs.length(); i ++)
                {
                    switch(state)
                    {
                        case 0:
                            Matcher mc1 = p1.matcher(attrs.substring(pointer,i+1));                    
                            if(mc1.matches())
                            {
                                state = 1;
                                pointer = i +1;
                            }
                            break;                    
                        case 1 : //一个属性名称的开始
                            Matcher mc2 = p2.matcher(attrs.substring(pointer,i+1));
                            if(mc2.matches())
                            {
                                state = 2;
                                // Ending at i - 1 leaves the closing quote and colon out of the
                                // name, and the name is lowercased.
                                attrName = attrs.substring(pointer,i - 1).toLowerCase(); //到达属性的结束
                                // pointer stays on the colon, so state 2 sees the colon and
                                // opening quote together.
                                pointer = i; 
                            }
                            break;         
                        case 2 : //一个属性值的开始
                            Matcher mc3 = p3.matcher(attrs.substring(pointer,i +1));
                            if(mc3.matches())
                            {
                                state = 3;
                                pointer = i + 1;
                            }
                            break;                    
                        case 3 : //一个属性值的结束
                            Matcher mc4 = p4.matcher(attrs.substring(pointer,i +1));
                            if(mc4.matches())
                            {
                                state = 0;
                                // An entry with a blank name is dropped, but an empty value is
                                // still stored.
                                if(!StringTools.isBlankStr(attrName))
                                {
                                    // Ending at i - 1 leaves out the closing quote and the comma
                                    // or brace.
                                    String vValue = fileterString(attrs.substring(pointer,i-1));
                                    attrMap.put(attrName,vValue);
                                }
                                // pointer stays on the comma or brace, so state 0 can match it
                                // with the next quote as the start of the next pair.
                                pointer = i ;
                            }
                            break;
                    }
                }
                
                if(isBuffered)
                {
                    // The map is stored on the template only after the whole string has been
                    // parsed.
                    templatePara.getTemplate().setTag(name + "_Attr",attrMap);
                }
            }
        }                
    }
    
    private static String fileterString(String str){
        // Turns the encoded newline marker into CRLF and the encoded quote marker into a double
        // quote; newlines are replaced first.
        return str.replaceAll("--n--e--w--l--i--n--e--","\r\n").replaceAll("--q--u--o--t--e--","\"");
    }

    public void setName(String name)
    {
        this.name = name;
    }    
    
    /**
     * <p>简化获取属性   </p> 
     * @param name 需要获得的属性名。
     * @return 属性的值，如果没有值返回NULL
     */
    protected String getAttribute(String name)
    {
        // Gives null for a null name or when no attributes were parsed.
        if(name == null || this.attrMap == null)
        {
            return null;
        }
        // Keys were lowercased during parsing, so the lookup name is lowercased too.
        return (String)this.attrMap.get(name.toLowerCase());
    }    

    public void setConnection(Connection conn){
        this.conn = conn;
    }
	
	public  String getTailHtml() {
		return "";
	}
	
	
	public  String getValidScriptCode() {
		return "";
	}
	
	public  String getOtherScriptCode() {
		return "";
	}
	
	
	public  String getTopHtml() {
		return "";
	}

	public void setTemplatePara(I_TemplatePara templatePara,TableObject[] tables) {
		this.templatePara = templatePara;
		this.templateTables = tables;
	}
	
	public I_TemplatePara getTemplatePara(){
		return templatePara;
	}

	public void setFileUpload(FileUpLoad fileUpload) {
		this.fileUpload = fileUpload;
	}
    
    /**
     * <p>获取标签中style 的合法定义格式 </p> 
     * @param css
     * @return 格式化后的串
     */
    protected  String getCommomCssStyle(String css)
    {
        // A blank value gives an empty string, so nothing is added to the tag.
        if(StringTools.isBlankStr(css))
        {
            return "";
        }
        // A value that looks like an assignment containing style after lowercasing is inserted
        // with a leading space; anything else is treated as a class name, so "box" gives
        // class="box".
        if(Pattern.matches("^.*style.*=.+$", css.toLowerCase()))
        {
          return " " + css ;
        }
        return " class=\"" + css +"\"";
    }
    
	/**
	 * <p>返回用户访问的权限信息 </p> 
	 * @param request	HttpServletRequest
	 * @return 未设置权限属性或通过单一权限校验时返回-1，无权限返回0，否则按位返回：1.第一类权限  2.第二类权限。
	 */
	protected int getPermitAccess(HttpServletRequest request){             
	    if(!StringTools.isBlankStr(this.permission)) {
			Operator opt = null;
			// opt is always null at this point, so the user_Info session attribute is always read.
			if(opt == null) {
				opt = (Operator)request.getSession().getAttribute("user_Info");
			}
			if(opt == null) {
				return 0; //没有登录用户，直接返回无权限。
			}
	        
	        PermissionValid valid = new PermissionValid(request,null);
	        valid.setTemplatePara(templatePara);
	        valid.setConection(conn);
			
			int pos1 = this.permission.indexOf("1{");
			int pos2 = this.permission.indexOf("2{");
			// With no 1{ or 2{ marker, the whole string is one rule: passing gives -1 and failing
			// gives 0.
			if(pos1 == -1 && pos2 == -1) 
			{
				if (valid.isValidAccess(this.permission)){
					return -1;
				}
				else{
					return 0;
				}
			}
			String[] temp = new String[2];
			int right = 0;
			// The last character is taken as the brace that closes the final group.
			int len = this.permission.length() - 1;
			if(pos1 != -1){
				if(pos2 == -1){
					temp[0] = this.permission.substring(pos1 +2, len);
				}
				else if((pos1 +2) <= pos2){
					// Ending at pos2 - 1 drops the brace that closes group 1. For "1{A}2{B}",
					// pos1=0, pos2=4 and len=7, so temp[0]="A" and temp[1]="B".
					temp[0] = this.permission.substring(pos1 +2, pos2 - 1);
				}
			}
			if(pos2 != -1){
				temp[1] = this.permission.substring(pos2+2, len);
			}
			if(temp[0] != null && valid.isValidAccess(temp[0])){
				right = 1;
			}
			if(temp[1] != null && valid.isValidAccess(temp[1])){
				// Group 2 sets bit 1, so the result ranges from 0 to 3, and 3 means both groups
				// passed.
				right = right | (1<<1);
			}
			return right;			
		}
		// A blank permission means no restriction and gives -1.
		return -1;
	}
}
