/*
 * Singleton that opens JDBC connections according to a Configuration's connection type. Pool mode
 * looks up a DataSource through JNDI, common mode loads the driver class and calls DriverManager,
 * and external mode creates the I_DataBaseConnector class named by the driver setting. The
 * no-argument getConnection uses the global Configuration and keeps the pool DataSource in the
 * static glbDs, which setDataSource fills on first use or when refreshDbPool runs. The file-based
 * overloads cache one Configuration per file name in mapConf. The static close, commit, rollback
 * and setAutoCommit helpers accept null and swallow exceptions.
 */
package net.sylaria.common;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import net.sylaria.util.Configuration;

/**
 * <p>数据库连接管理器:主要实现：1、管理获取数据库连接，2、从连接池管理连接，3、设置数据库连接池数据源，4、关闭数据库连接、语句，结果集<br/>
 * 管理器为单例类</p>
 */
public class ConnectionManager {
    /**
     * 管理器的单例实例
     */
	private static ConnectionManager cm = new ConnectionManager();
	/**
	 * Only when this is true does getInitialContext build explicit context properties for the
	 * WEB_SERVER_WEBLOGIC type; otherwise it uses a default InitialContext.
	 */
	private static boolean isStandAlone = false;//是否独立应用程序
    /**
     * 初始化连接URL
     */
	private final static String url = "t3://localhost:7001";

    /**
     * 全局数据源
     */
    private static DataSource glbDs = null;

    //web容器名
    public static final String WEB_SERVER_TOMCAT  = "tomcat";
    /**
     * Compared with the configured web server name to choose how the JNDI context is created.
     */
    public static final String WEB_SERVER_WEBLOGIC = "weblogic";

	/**
	 * Private, so cm is the only instance and callers reach it through getInstance.
	 */
	private ConnectionManager() {
	}
    /**
     * 从输入流加载配置信息，以当前配置的副本为基础
     * @param in io输入流
     * @return Configuration 配置文件信息对象
     */
    public Configuration getConfiguration(InputStream in){
        // Load is applied to the object returned by clone(), not to the one from getInstance().
        Configuration conf1 = (Configuration)Configuration.getInstance().clone();
        conf1.Load(in);
        return conf1;
    }


    /**
     * 返回连接管理器单例实例
     * @return 管理器本身
     */
	public static ConnectionManager getInstance() {
		return cm;
	}

    /**
     * <p>重新设置数据库连接池:主要应用于系统管理重新加载连接池</p>
     */
	public static void refreshDbPool(){
		//重新加载数据库连接池
 		if (Configuration.getInstance().getConnectionType() == Configuration.CONNECTION_TYPE_DB_POOL)
	        setDataSource();

	}
    /**
     * <p>获得数据库连接:根据连接类型使用连接池、独立连接或{@link I_DataBaseConnector#getConnection()}</p>
     * @return Connection 数据库连接对象实例
     * @exception Exception 可能因存取连接异常等引发的各种异常
     */
    public Connection getConnection() throws Exception{
        Connection conn = null;
        Configuration conf = Configuration.getInstance();
        // Pool and common mode need an exact match of the type value, while the external branch
        // below tests bits.
        if (conf.getConnectionType() == Configuration.CONNECTION_TYPE_DB_POOL) {
        	// Lazy first lookup; setDataSource prints and swallows its errors, so glbDs can still
        	// be null, and the next check turns that into an exception.
        	if(glbDs == null) setDataSource();
            if (glbDs != null) {
                // glbDs is static, so every caller and thread draws from the same DataSource.
                return glbDs.getConnection();
            } else {
                throw new Exception("获取数据库连接池失败");
            }
        } else
        if (conf.getConnectionType() == Configuration.CONNECTION_TYPE_COMMON) { //独立连接
        	// Loading the class by name lets the driver register with DriverManager before the
        	// connection is requested.
        	Class.forName(conf.getDb_Driver());
        	conn = DriverManager.getConnection( conf.getDB_Url(), conf.getDb_User(),conf.getDb_Password());
        } else
        if ((conf.getConnectionType() & Configuration.CONNECTION_TYPE_EXTERNAL) == Configuration.CONNECTION_TYPE_EXTERNAL) { //使用I_DataBaseConnector接口
        	I_DataBaseConnector dbc = null;
        	if (conf.getDb_Driver() == null || conf.getDb_Driver().equals(""))
        		throw new Exception("Configuration.xml中没有定义外部的数据库连接获取类");
        	// The driver setting holds a class name here; the class must have a public no-argument
        	// constructor and implement I_DataBaseConnector, or the cast or instantiation throws.
        	dbc = (I_DataBaseConnector) Class.forName( conf.getDb_Driver()).newInstance();
        	conn = dbc.getConnection();
        }
        // Stays null when the type matches none of the three branches.
        return conn;
    }

    /**
     * 测试数据源
     * 此方法主要用于系统配置时测试数据库连接。
     * 注意：与其它方法的不同之处就是：不使用glbDs变量。
     * @return javax.sql.DataSource
     * @exception java.lang.Exception
     */
    private DataSource getTestDataSource(Configuration conf) throws Exception {
        String concreteJndi = conf.getJndi();

        // Uses the web server of the configuration under test but the fixed url constant, and it
        // never reads or sets glbDs.
        Context initCtx = getInitialContext(conf.getWebServer(), url);
        if ( conf.getWebServer().equals(WEB_SERVER_TOMCAT)){
            // The tomcat container needs the java:comp/env/ prefix; for example, jndi "jdbcName"
            // becomes "java:comp/env/jdbcName".
            concreteJndi = "java:comp/env/"+conf.getJndi(); //tomcat中配置为java:comp/env/jdbcName
        }

        return (DataSource)initCtx.lookup(concreteJndi);
    }

    /**
     * 测试某一配置信息的连接
     * 此方法主要用于系统配置时测试数据库连接。
     * 如果用户输入的配置是有效的,则无异常抛出。否则,将抛出异常。
     * @param testConf net.sylaria.util.Configuration
     * @exception java.lang.Exception
     */
    public void testConnection(Configuration testConf) throws Exception {
        Connection conn = null;
        try {
            // Pool mode only checks that the JNDI lookup succeeds. It opens no connection and uses
            // the web server and JNDI name of testConf.
            if (testConf.getConnectionType() == Configuration.CONNECTION_TYPE_DB_POOL)
            {
                DataSource test = getTestDataSource(testConf);
                if ( test != null){
                     return ;
                }
                else  {
                    throw new Exception("获取数据库连接池失败");
                }
            }
            else
            if (testConf.getConnectionType() == Configuration.CONNECTION_TYPE_COMMON) //独立连接
            {
                    Class.forName( testConf.getDb_Driver() );
                    conn = DriverManager.getConnection( testConf.getDB_Url(), testConf.getDb_User(),testConf.getDb_Password());
            }
            else
            if (testConf.getConnectionType() == Configuration.CONNECTION_TYPE_EXTERNAL) //使用I_DataBaseConnector接口
            {
                   I_DataBaseConnector dbc = null;
                    if (testConf.getDb_Driver() == null || testConf.getDb_Driver().equals(""))
                            throw new Exception("Configuration.xml中没有定义外部的数据库连接获取类");
                    dbc = (I_DataBaseConnector) Class.forName(testConf.getDb_Driver()).newInstance();
                    conn = dbc.getConnection();
            }
        }
        catch (Exception ex){
            throw ex;
        }
        finally{
            // Runs on success and on failure, so a tested connection never stays open; in pool
            // mode conn is still null and nothing is closed.
            close(conn);
        }
    }

    /**
     * Cache of Configuration objects keyed by file name and guarded by locking on the map itself;
     * the shown code never removes entries.
     */
    private HashMap mapConf = new HashMap();

    /**
     * <p>根据配置文件名称获得配置对象</p>
     * <p>配置文件相对于根目录查找，读取后缓存；读取失败时返回null</p>
     *
     * @param fileName 配置文件名称
     * @return Configuration 配置对象
     */
    public Configuration getConfiguration(String fileName)
    {
        if (fileName == null)
            return null;
        Configuration _conf = null;
        // Only the map access is locked; reading the file happens outside the lock.
        synchronized (mapConf){
            _conf = (Configuration)mapConf.get(fileName);
        }
        if (_conf == null)
        {
           try {
               _conf = Configuration.getConfigFromFile(Configuration.getRootPath(this) + fileName);
               synchronized (mapConf){
                   mapConf.put(fileName,_conf);
               }
           }
           catch (Exception ex) {
               // On a read failure the error is printed, nothing is cached and null is returned,
               // so the next call reads the file again.
               ex.printStackTrace();
           }
        }
        return _conf;
    }

    /**
     * <p>根据配置文件获得数据库连接</p>
     *
     * @param fileName 配置文件名称
     * @return 数据库连接对象
     * @exception Exception 可能因存取连接异常等引发的各种异常
     */
    public Connection getConnection(String fileName) throws Exception
    {
        Configuration _conf = null;
        synchronized (mapConf){
            _conf = (Configuration)mapConf.get(fileName);
        }
        if (_conf == null) {
            // Unlike getConfiguration(String), a failure here propagates to the caller instead of
            // returning null.
            _conf = Configuration.getConfigFromFile(Configuration.getRootPath(this) + fileName);
            synchronized (mapConf){
                mapConf.put(fileName,_conf);
            }
        }

        Connection conn = null;
        if (_conf.getConnectionType() == Configuration.CONNECTION_TYPE_DB_POOL) {
            // Pool mode resolves the JNDI name with the global configuration's web server type and
            // URL, not with the ones from this file.
            conn = getConnectionByJndi( _conf.getJndi());
        } else if (_conf.getConnectionType() == Configuration.CONNECTION_TYPE_COMMON) {
            Class.forName(_conf.getDb_Driver());
            conn = DriverManager.getConnection(_conf.getDB_Url(), _conf.getDb_User(), _conf.getDb_Password());
        } else if (_conf.getConnectionType() == Configuration.CONNECTION_TYPE_EXTERNAL) {
            I_DataBaseConnector dbc = null;
            if (_conf.getDb_Driver() == null || _conf.getDb_Driver().equals(""))
                throw new Exception("当前数据库连接配置中,没有定义外部的数据库连接获取类");
            dbc = (I_DataBaseConnector) Class.forName(_conf.getDb_Driver()).newInstance();
            conn = dbc.getConnection();
        }
        // Null when the file's connection type matches no branch.
        return conn;
    }

    /**
     * <p>根据配置信息获得数据库连接</p>
     *
     * @param _conf 配置信息
     * @return 数据库连接对象
     * @exception Exception 可能因存取连接异常等引发的各种异常
     */
    public Connection getConnection(Configuration _conf) throws Exception
    {
        // Same dispatch as getConnection(String), but with the given configuration and without
        // caching.
        Connection conn = null;
        if (_conf.getConnectionType() == Configuration.CONNECTION_TYPE_DB_POOL){
            conn = getConnectionByJndi( _conf.getJndi());
        }
        else
        if (_conf.getConnectionType() == Configuration.CONNECTION_TYPE_COMMON){
            Class.forName(_conf.getDb_Driver());
            conn = DriverManager.getConnection(_conf.getDB_Url(), _conf.getDb_User(), _conf.getDb_Password());
        }
        else
        if (_conf.getConnectionType() == Configuration.CONNECTION_TYPE_EXTERNAL) {
            I_DataBaseConnector dbc = null;
            if (_conf.getDb_Driver() == null || _conf.getDb_Driver().equals(""))
                throw new Exception("当前数据库连接配置中,没有定义外部的数据库连接获取类");
            dbc = (I_DataBaseConnector)Class.forName(_conf.getDb_Driver()).newInstance();
            conn = dbc.getConnection();
        }
        return conn;
    }

    /**
     * <p>通过JNDI获得数据库连接，使用当前配置的WEB容器类型和URL</p>
     *
     * @param jndi 数据源JNDI名称
     * @exception Exception 可能因存取连接异常等引发的各种异常
     */
    public Connection getConnectionByJndi(String jndi) throws Exception {
        Configuration conf = Configuration.getInstance();
        // The global DB_Url is passed as the url; getInitialContext reads it only for a standalone
        // WEB_SERVER_WEBLOGIC setup.
        return getConnectionByJndi(jndi, conf.getWebServer(), conf.getDB_Url());
    }

	/*
	* 根据WebServer和JNDI获得数据库连接
	*
	* @param jndi JNDI属性
	* @param webServerType WEB容器类型
	* @param url URL
	* @return 数据库连接对象
	* @exception Exception 可能因存取连接异常等引发的各种异常
	*/
	public Connection getConnectionByJndi( String jndi, String webServerType, String url ) throws Exception {
		Connection conn = null;
        String concreteJndi = jndi;
        Configuration conf = Configuration.getInstance();
        try {
	        Context initCtx = getInitialContext(webServerType, url);
            // The tomcat prefix follows the webServerType argument.
            if ( WEB_SERVER_TOMCAT.equals(webServerType)){
                concreteJndi = "java:comp/env/" + jndi; //tomcat中配置为java:comp/env/jdbcName
            }
            DataSource ds = (DataSource)initCtx.lookup(concreteJndi);
	        // Each call does a fresh lookup; the DataSource is not cached in glbDs.
	        conn = ds.getConnection();
        }
        catch (  Exception ex){
            // Rethrown unchanged, so failures from the lookup and the connection reach the caller
            // as they are.
            throw ex;
        }
		return conn;
	}

    /**
     * 连接数据源
     * <p>注意：1、获得上下文对象<br/>2、根据上下文lookup数据源</p>
     */
    private static synchronized void setDataSource(){
        // The method is static synchronized, so concurrent first calls from getConnection() run
        // one after another.
        Configuration conf = Configuration.getInstance();
        String concreteJndi = conf.getJndi();
        Context initCtx = null;
        try{
             initCtx = getInitialContext(conf.getWebServer(), url);
            if (conf.getWebServer().equals(WEB_SERVER_TOMCAT)) {
                concreteJndi = "java:comp/env/"+conf.getJndi();   //tomcat中配置为java:comp/env/jdbcName
            }
             // glbDs is assigned only when the lookup succeeds; on failure it keeps its previous
             // value, which is null on first use.
             glbDs = (DataSource)initCtx.lookup(concreteJndi);
        }
        catch(Exception ex){
            // The error is only printed; callers detect the failure by glbDs still being null.
            ex.printStackTrace();
        }
     }

    /**
     * 得到InitialContext，尽量使用缺省值，不设置
     */
    private static Context getInitialContext(String webServerType, String m_url) throws Exception {
        String _url = null;
        String user = null;
        String password = null;
        Configuration conf = Configuration.getInstance();
        Properties properties = null;
        // A null web server type, or any type other than WEB_SERVER_WEBLOGIC, gets the default
        // InitialContext.
        if (webServerType != null) {
            if (conf.isDebug())
                System.out.println("Log: Using " + webServerType + " dataBase connection pool......");
            if (webServerType.equals(WEB_SERVER_WEBLOGIC)) {
                if (isStandAlone)
                {
                    if (m_url.startsWith("t3://"))
                        _url = m_url;
                    else
                        _url = url;
                    user = null;
                    password = null;
                    properties = new Properties();
                    properties.put(Context.INITIAL_CONTEXT_FACTORY, "weblogic.jndi.WLInitialContextFactory");
                    properties.put(Context.PROVIDER_URL, _url);
                    // user was set to null just above, so the security principal and credentials
                    // are not added.
                    if (user != null) {
                        properties.put(Context.SECURITY_PRINCIPAL, user);
                        properties.put(Context.SECURITY_CREDENTIALS,( password == null ? "" : password));
                    }
                    return new InitialContext(properties);
                }
                else {
                    return new InitialContext();
                }
            }
            else {
                return new InitialContext();
            }
        }
        else {
            return new InitialContext();
        }
    }
    /**
     * 关闭JDBC连接
     * @param conn 数据库连接conn
     */
	public static void close(Connection conn) {
		try{
			if (conn != null )
			  conn.close();
			}
		catch(Exception e){;}
	}

    /**
     * 关闭JDBC连接和语句
     * @param conn 数据库连接
     * @param smt Statement对象
     */
	public static void close(Connection conn,Statement smt) {
    	// Each close has its own try, so a failure closing the connection still lets the statement
    	// be closed.
    	try{
			if (conn != null )
			  conn.close();
			}
		catch(Exception e){;}
    	try{
			if (smt != null )
				smt.close();
			}
		catch(Exception e){;}
    }

    /**
     * 关闭JDBC语句
     * @param smt Statement对象
     */
	public static void close(Statement smt) {
    	try{
			if (smt != null )
				smt.close();
			}
		catch(Exception e){;}
    }

    /**
     * 关闭JDBC结果集
     * @param rs ResultSet对象
     */
	public static void close(ResultSet rs) {
    	try{
			if (rs != null )
				rs.close();
			}
		catch(Exception e){;}
    }

    /**
     * 提交当前事务，忽略异常
     * @param conn 数据库连接
     **/
	public static void commit(Connection conn){
    	// Commit errors are swallowed, so callers get no sign that the commit failed.
    	try{
			if (conn != null)
				conn.commit();
    	}
	    catch(Exception e){;}
    }

    /**
     * 回退当前事务，忽略异常
     * @param conn 数据库连接
     **/
	public static void rollback(Connection conn){
    	// Rollback errors are swallowed as well, so this can be called in a catch block without
    	// throwing again.
    	try{
			if (conn != null)
				conn.rollback();
    	}
	    catch(Exception e)
    	{;}
	}

    /**
     * 设置当前连接的自动提交状态，忽略异常
     * @param conn 数据库连接
     * @param state 是否自动提交的标志
     **/
	public static void setAutoCommit(Connection conn,boolean state){
    	try{
			if (conn != null) 
				conn.setAutoCommit(state);
    	}
	    catch(Exception e){;}
	}

	/**
	 * 测试使用
	 */
	public static void main(String[] args) throws Exception {
		// Manual check: loads the driver class and opens a connection to a fixed local database,
		// then discards it; any failure reaches the caller as the thrown exception.
		Class.forName("org.gjt.mm.mysql.Driver");

		DriverManager.getConnection("jdbc:mysql://localhost:3306/test?useUnicode=true&characterEncoding=GBK", "root", "<password>");

	}
}
