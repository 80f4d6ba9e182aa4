/*
 * Holds the application settings read from eformconfigs/configuration.xml, in one shared instance
 * that is created when the class is initialised. The private constructor and refresh both run
 * init, which finds the file through getConfigurationFile and passes it to readConfiguration.
 * getConfigFromFile builds a separate instance from a named file, and Load reads any stream into
 * the current instance. readConfiguration sets fields from root attributes and from child
 * elements, and leaves earlier or default values for anything absent. Errors in init and
 * readConfiguration are printed rather than thrown, so getInstance still returns an instance,
 * holding defaults, when the file cannot be read.
 */
package net.sylaria.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sylaria.common.I_DbConstant;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Configuration implements I_DbConstant, Cloneable
{  
	/**
	 * These are bit flags. getDataBaseConnType tests connection_type with &
	 * CONNECTION_TYPE_DB_POOL, so a configured value of 5 (1|4) still counts as pooled.
	 */
	public static final int CONNECTION_TYPE_DB_POOL = 1;
	public static final int CONNECTION_TYPE_COMMON = 2;
	public static final int CONNECTION_TYPE_EXTERNAL = 4;

	public static final String DEFAULT_SUB_DIR = "engine";
	/**
	 * The default for dateFormat. It is replaced only by a DateFormat element whose pattern
	 * SimpleDateFormat accepts.
	 */
	public static final String DATE_TIME_FORMAT = "yyyy/MM/dd";

	private String configName = null;							//用户系统配置名称
	private String saveExt = null;				//输出文件的扩展名
	
    /**
     * With this default of 2, the pool bit is clear, so getDataBaseConnType returns 0 until the
     * configuration sets bit 1.
     */
    private int connection_type = Configuration.CONNECTION_TYPE_COMMON;
    private String db_Type = "mysql";
    private String db_Driver = "org.gjt.mm.mysql.Driver";
    private String db_Url = "jdbc:mysql://localhost:3306/test?useUnicode=true&characterEncoding=GBK";
    private String db_User = "root";
    private String db_Password = "PASSWORD_PLACEHOLDER";
    private String jndi = DEFAULT_JNDI;
    private String webServer = "tomcat";
    private String language="zh_cn";
    
    private String codePath = null;
    private boolean debug = false;
    
    private String appUrl = DEFAULT_SUB_DIR;
    private String dateFormat = DATE_TIME_FORMAT;
    /**
     * Must stay above conf. Static fields are set in textual order, and building conf copies this
     * value into jndi, so placed below conf, jndi would start out null.
     */
    private static String DEFAULT_JNDI = "jdbc/syadmin";    
    private String rootOrganizeName = "组织列表";
    
    //角色定义类
    private String permissionClass = null;
	
    /**
     * Set only from a ContentLength element that StringTools.isInteger accepts. init resets it to
     * 0 first.
     */
    private int contentLength = 0;		//<ContentLength></ContentLength>
    private float dbVersion = 0;
	private boolean isDataBind = false;

	private boolean mobile = false;	
   /**
    * Built during class initialisation, so the first use of Configuration triggers reading
    * configuration.xml.
    */
   private static Configuration conf = new Configuration();
   
    /**
     * Re-reads configuration.xml into the shared instance.
     */    
    public static void refresh(){
     	// init runs under the shared instance's monitor, so two refresh calls cannot overlap.
     	synchronized(conf){
    		conf.init();    		
    	} 	
    }
    
    /**
     * Strips a "file:" URL prefix. On Windows, "file:/C:/x.xml" loses six characters and becomes
     * "C:/x.xml". Elsewhere, "file:/etc/x.xml" loses five and becomes "/etc/x.xml".
     */
    private Configuration(String fileName) throws Exception
    {
    	java.io.FileInputStream cFile = null;
        if (fileName.startsWith("file:/")) {
            int pos = 5;
            if (File.separatorChar == '\\')
                pos = 6;
            fileName = fileName.substring(pos);
        }
    	cFile=new java.io.FileInputStream(fileName);
    	try {
    		readConfiguration(cFile);
    	} finally {
    		cFile.close();
    	}
    }
    
    private Configuration()
    {
    	init();
    }

   /**
    * contentLength is reset because readConfiguration sets it only when a valid element is
    * present. Other fields keep their values from a previous read when their element is gone.
    */
   private void init(){
    	InputStream in = null;
    	try {
    		contentLength = 0;
    		in = getConfigurationFile(this, "configuration.xml");
			this.readConfiguration(in);
		} catch (Exception ex) {
			// Printed for any failure to find or open the file, including a malformed URL built
			// from the class path.
			System.out.println("Error：未能找到配置文件configuration.xml");
		} finally {
			if (in != null) {
				try { in.close(); } catch (Exception e) { }
			}
		}
		
		if(isDebug()) System.out.println("Log: 虚拟机的最大内存为" + Runtime.getRuntime().maxMemory() + "字节"); 
   }
    
    public static Configuration getConfigFromFile(String file) throws Exception
    {
    	return new Configuration(file);
    }

    
    /**
     * Reads only the root's direct child elements and the children of DataBase. Each value is the
     * element's first child node, so an element with no children leaves its field unchanged.
     */
    private void readConfiguration(InputStream stream){
        try
        {
            InputSource xmlInp = new InputSource(stream);
            //XML解析部分
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.
                newInstance();
            // Turns off external entities and leaves entity references unexpanded. A parser that
            // lacks one of these features throws here, and the catch below abandons the whole
            // read.
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder parser = docBuilderFactory.newDocumentBuilder();
            Document doc = parser.parse(xmlInp);
            Element root = doc.getDocumentElement();
            root.normalize();
                        
            NodeList allNodes = root.getChildNodes();
            NodeList dbNodes = null;
            Node tempNode = null;
            
            
            // Under DOM, getAttribute returns "" for a missing attribute, so these fields become
            // "" rather than null, and the null checks below serve only as a fallback.
            configName = root.getAttribute("name");
            saveExt = root.getAttribute("saveExt");
            String _mobile = root.getAttribute("mobile");
            mobile = "true".equals(_mobile);
            
            String _saveEncoding = root.getAttribute("saveEncoding");
            String _contentEncoding = root.getAttribute("contentEncoding");
            
            if (_saveEncoding != null && !"".equals(_saveEncoding))
                this.saveEncoding = _saveEncoding;
            if (_contentEncoding != null && !"".equals(_contentEncoding)){
            	// A leading '#' marks the encoding as dynamic, so "#UTF-8" stores "UTF-8" and sets
            	// dynamicEncoding. Nothing here clears the flag on a later read.
            	if(_contentEncoding.charAt(0) == '#'){
                    _contentEncoding = _contentEncoding.substring(1);
                    this.dynamicEncoding = true;            		
            	}
                this.contentEncoding = _contentEncoding;
            }
            if(this.configName == null)
            	this.configName = "";
            if(this.saveExt == null)
            	this.saveExt = "";
            
            
            
            for (int x = 0; x < allNodes.getLength(); x++)
            {
                tempNode = allNodes.item(x);
                if (tempNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
                {                  
                    // Boolean.valueOf gives true only for "true" in any letter case. Any other
                    // text sets debug to false.
                    if (tempNode.getNodeName().equals("Debug") &&
                        tempNode.getChildNodes().getLength() > 0)
                        this.debug = Boolean.valueOf(tempNode.
                            getChildNodes().
                            item(0).getNodeValue()).booleanValue();
                    else if (tempNode.getNodeName().equals("OrganizeName") &&
                             tempNode.getChildNodes().getLength() > 0)
                        this.rootOrganizeName = tempNode.
                            getChildNodes().
                            item(0).getNodeValue();                
                    else if (tempNode.getNodeName().equals("CodePath") &&
                             tempNode.getChildNodes().getLength() > 0)
                        this.codePath = tempNode.
                            getChildNodes().
                            item(0).getNodeValue();
                    else if (tempNode.getNodeName().equals("WebServer") &&
                             tempNode.getChildNodes().getLength() > 0)
                        this.webServer = tempNode.
                            getChildNodes().
                            item(0).getNodeValue().toLowerCase();
                    else if (tempNode.getNodeName().equals("Language") &&
                             tempNode.getChildNodes().getLength() > 0)
                    {
                    	String lang = tempNode.
                        getChildNodes().
                        item(0).getNodeValue();
                	    if(lang != null && !"".equals(lang))
                	        this.language = lang;
                    }
                    else if (tempNode.getNodeName().equals("ContentLength") &&
                            tempNode.getChildNodes().getLength() > 0)
                    {
                    	String lengthText = tempNode.
                        getChildNodes().
                        item(0).getNodeValue();
                	    if(net.sylaria.util.StringTools.isInteger(lengthText))
                	    	this.contentLength = Integer.parseInt(lengthText);
                    }
                    else if (tempNode.getNodeName().equals("DateFormat") &&
                            tempNode.getChildNodes().getLength() > 0)
                    {
                    	String strDateFormat = tempNode.
                        getChildNodes().
                        item(0).getNodeValue();
                        if (!StringTools.isBlankStr(strDateFormat)){
                            // Tries the pattern by formatting the current time. An invalid pattern
                            // makes SimpleDateFormat throw IllegalArgumentException, which is
                            // printed, and the previous dateFormat stays.
                            try
                            {
                                DateFormat df = new SimpleDateFormat(strDateFormat);
                                Calendar cal = Calendar.getInstance();
                                Date myDate = cal.getTime();
                                df.format(myDate);
                                this.dateFormat = strDateFormat;
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    }
                    else if (tempNode.getNodeName().equals("RoleClass") ){
                    	String strRoleClass = null;
                    	if(tempNode.getChildNodes().getLength() > 0)
                    		strRoleClass = tempNode.getChildNodes().item(0).getNodeValue();
                    	if(!StringTools.isBlankStr(strRoleClass)){
                    		this.permissionClass = strRoleClass;
                    	}
                    	else{
                    		this.permissionClass = "";
                    	}

                    }
                    else if (tempNode.getNodeName().equals("AppSubDir"))
                    {
                    	appUrl = tempNode.getChildNodes().getLength() > 0?tempNode.getChildNodes().
                			item(0).getNodeValue():null;
                    	if(appUrl != null){
                    		appUrl = appUrl.trim();
                    		if(appUrl.equals("") || appUrl.equals("/"))
                    			appUrl = DEFAULT_SUB_DIR;
                    		if(appUrl.toLowerCase().startsWith("http://"))
                    			appUrl = null;
                    		if(appUrl != null)
                    			appUrl = appUrl.replaceAll("\\\\", "/");
                    	}
                    }
                    else if (tempNode.getNodeName().equals("DataBase"))
                    {
                        dbNodes = tempNode.getChildNodes();
                        for (int y = 0; y < dbNodes.getLength(); y++)
                        {
                            tempNode = dbNodes.item(y);
                            if (tempNode.getNodeType() ==
                                org.w3c.dom.Node.ELEMENT_NODE)
                            {
                                if (tempNode.getNodeName().equals(
                                    "DataBase-Type") &&
                                    tempNode.getChildNodes().getLength() > 0)
                                {
                                    db_Type = tempNode.
                                        getChildNodes().
                                        item(0).getNodeValue().toLowerCase();
                                    
                                    // Parsed only when StringTools.isNumeric accepts the version
                                    // attribute; otherwise dbVersion keeps its earlier value.
                                    String version = ((Element)tempNode).getAttribute("version");
                                    if(net.sylaria.util.StringTools.isNumeric(version))
                                    	this.dbVersion = Float.parseFloat(version);                                    
                                }
                                else if (tempNode.getNodeName().equals(
                                    "Connection-Type") &&
                                    tempNode.
                                    getChildNodes().getLength() > 0)
                                    connection_type = Integer.parseInt(tempNode.
                                        getChildNodes().
                                        item(0).getNodeValue(), 10);
                                else if (tempNode.getNodeName().equals("DataBase-Driver") &&
                                    tempNode.getChildNodes().getLength() > 0)
                                    db_Driver = tempNode.getChildNodes().item(0).
                                        getNodeValue();
                                else if (tempNode.getNodeName().equals(
                                    "DataBase-Url") &&
                                    tempNode.getChildNodes().getLength() > 0)
                                    db_Url = tempNode.getChildNodes().item(0).
                                        getNodeValue();
                                else if (tempNode.getNodeName().equals("Jndi") &&
                                    tempNode.getChildNodes().getLength() > 0)
                                    jndi = tempNode.getChildNodes().item(0).
                                        getNodeValue();
                                else if (tempNode.getNodeName().equals("DataBase-User") &&
                                    tempNode.getChildNodes().getLength() > 0)
                                    db_User = tempNode.getChildNodes().item(0).
                                        getNodeValue();
                                else if (tempNode.getNodeName().equals("DataBase-Password"))
                                {
                                    // An empty DataBase-Password element sets the password to ""
                                    // instead of keeping the default.
                                    if (tempNode.getChildNodes().item(0) != null)
                                        db_Password = tempNode.getChildNodes().
                                            item(0).getNodeValue();
                                    else
                                        this.db_Password = "";
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns CONNECTION_TYPE_COMMON for tomcat and CONNECTION_TYPE_DB_POOL for weblogic, but only
     * when bit 1 of connection_type is set. For example, type 1 with server "jboss", or type 2
     * with any server, gives 0.
     */
    public int getDataBaseConnType()
    {
       if ((this.connection_type & CONNECTION_TYPE_DB_POOL) == CONNECTION_TYPE_DB_POOL)
       {
           if (this.webServer.equals("tomcat"))
               return CONNECTION_TYPE_COMMON;
           else if (this.webServer.equals("weblogic"))
               return CONNECTION_TYPE_DB_POOL;
       }
       return 0;
    }
    
    
   
    public static Configuration getInstance()
    {
        return conf;
    }

    /**
     * Reads into this instance without resetting contentLength, so values from earlier reads
     * survive when their elements are absent.
     */
    public void Load(InputStream stream){
        this.readConfiguration(stream);
    }

    public String getJndi()
    {
        return this.jndi;
    }

    public int getConnectionType()
    {
        return this.connection_type;
    }

    public String getDb_Type()
    {
        return this.db_Type;
    }

    public String getDb_Driver()
    {
        return this.db_Driver;
    }

    public String getDB_Url()
    {
        return this.db_Url;
    }

    public String getDb_User()
    {
        return this.db_User;
    }

    public String getDb_Password()
    {
        return this.db_Password;
    }

    public String getRootOrganizeName(){
        return this.rootOrganizeName;
    }

    public String getCodePath()
    {
        return this.codePath;
    }

    public String getWebServer()
    {
        return this.webServer;
    }

    public boolean isDebug()
    {
        return this.debug;
    }

    public String getAppUrl()
    {
        return this.appUrl;
    }

    public String getDateFormat()
    {
        return this.dateFormat;
    }

    public String getPermissionClass()
    {
        return this.permissionClass;
    }

    public float getDbVersion() {
		return dbVersion;
	}    
    
    /**
     * Object.clone copies the fields one by one, so the clone shares the same String objects.
     */
    @Override
    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            return null;
        }
    }
    
    /**
     * Returns the eformconfigs directory as a URL string. For example,
     * "file:/app/WEB-INF/classes/" gives "file:/app/WEB-INF/classes/eformconfigs/". The
     * class-loader root is used only when it contains "/classes"; otherwise the class-path root that
     * holds eformconfigs/, and failing that user.dir as a file URL with '/' separators.
     */
    public static String getRootPath(Object obj) throws Exception {
        String rootClassPath = null;
        try{
        	// getResource("/") returns null in many class loaders. toString then throws
        	// NullPointerException, which is caught, and rootClassPath stays null.
        	rootClassPath =  obj.getClass().getClassLoader().getResource("/").toString();
        	int pos = -1;
        	if((pos = rootClassPath.indexOf("/classes")) == -1)
        		rootClassPath = null;
        }catch(Exception e){
        	
        }
        // A plain JVM class loader (tests) has no "/" resource: take the root that holds eformconfigs/.
        java.net.URL dir = obj.getClass().getClassLoader().getResource("eformconfigs/");
        if (rootClassPath == null && dir != null)
        	rootClassPath = dir.toString().substring(0, dir.toString().length() - "eformconfigs/".length());
        if (rootClassPath == null) {
        	rootClassPath = System.getProperty("user.dir").replaceAll("\\\\","/");
            if (File.separator.equals("\\")) {
            	rootClassPath = "file:///" + rootClassPath;
            } else {
            	rootClassPath = "file:" + rootClassPath;
            }
        }
        if(rootClassPath.length() > 0 && !rootClassPath.endsWith("/"))
        	rootClassPath += "/";
        rootClassPath += "eformconfigs/";
        // Only %20 is turned back into a space; other escapes stay as they are.
        rootClassPath = rootClassPath.replaceAll("%20", " ");
    	return rootClassPath;
    }

    /**
     * Finds the eformconfigs directory with the same steps as getRootPath, appends fileName and
     * opens it as a URL stream that the caller must close. A missing file surfaces as an
     * IOException from openStream.
     */
    public static InputStream getConfigurationFile(Object obj,String fileName)throws Exception {
        String rootClassPath = null;
        try{
        	rootClassPath =  obj.getClass().getClassLoader().getResource("/").toString();
        	// Prints the class-loader root before the "/classes" check, so a root that is later
        	// discarded is still printed.
        	System.out.println("[" + fileName + "]起始class的实际路径：" + rootClassPath);
        	int pos = -1;
        	if((pos = rootClassPath.indexOf("/classes")) == -1)
        		rootClassPath = null;
        }catch(Exception e){
        	
        }
        // A plain JVM class loader (tests) has no "/" resource: take the root that holds eformconfigs/.
        java.net.URL dir = obj.getClass().getClassLoader().getResource("eformconfigs/");
        if (rootClassPath == null && dir != null)
        	rootClassPath = dir.toString().substring(0, dir.toString().length() - "eformconfigs/".length());
        if (rootClassPath == null) {
        	rootClassPath = System.getProperty("user.dir").replaceAll("\\\\","/");
            if (File.separator.equals("\\")) {
            	rootClassPath = "file:///" + rootClassPath;
            } else {
            	rootClassPath = "file:" + rootClassPath;
            }
        }
        if(rootClassPath.length() > 0 && !rootClassPath.endsWith("/"))
        	rootClassPath += "/";
        rootClassPath += "eformconfigs/";
        rootClassPath = rootClassPath.replaceAll("%20", " ");
        rootClassPath += fileName;
        // After the %20 replacement above, this URL holds literal spaces wherever the path has
        // them.
        java.net.URL url = new java.net.URL(rootClassPath);
        return url.openStream();
    }

    public String getLanguage(){
    	return this.language;
    }

    private String saveEncoding = "GBK";
    
    public String getSaveEncoding()
    {
        return saveEncoding;
    }
    
    private String contentEncoding = "GBK";
	
    public String getContentEncoding()
    {
        return contentEncoding;
    }
    

    private boolean dynamicEncoding = false;
    
    
    public boolean isDynamicEncoding() {
		return dynamicEncoding;
	}

	/**
	 * Prints two values from the shared instance, which reads configuration.xml on first use.
	 */
	public static void main(String[] args)
    {
        System.out.println(getInstance().getRootOrganizeName());
        System.out.println(getInstance().getDB_Url());
    }

	public boolean isDataBind() {
		return isDataBind;
	}

	public boolean isMobile() {
		return mobile;
	}
	
	public String getConfigName() {
		return configName;
	}

	public String getSaveExt() {
		return saveExt;
	}

	/**
	 * Returns 0 when no valid ContentLength element was read during the last init.
	 */
	public int getContentLimitLength() {
		return contentLength;
	}
    
    

}
