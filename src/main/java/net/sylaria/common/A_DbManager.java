/*
 * Base for data-access classes: it keeps an optional connection supplied from outside in conn,
 * opens new connections through the ConnectionManager singleton, and builds import source
 * identifiers. A connection from getConnection(Template) is returned to the caller and never
 * stored in conn, so closeConnection does not close it; the caller must close it, for example with
 * ConnectionManager.close.
 */
package net.sylaria.common;

import java.sql.Connection;

import net.gartania.engine.Template;
import net.gartania.engine.common.Tools;
import net.sylaria.util.Configuration;

/**
 * <p>DAO基类：<br>
 * 本类封装了获取数据库连接，关闭数据库连接，检查SQL关键字等操作。</p>
 */
public abstract class A_DbManager implements I_DbConstant{
    /**
     * 定义系统名标识
     */
    public static final String SYSTEMMARK = "smartcms";
	/**
	 * 默认数据库类型：从配置信息中读取数据库类型
	 */
    public static String DEFAULT_DATABASE = Configuration.getInstance().getDb_Type();
    /**
     * 数据库连接
     */
    protected Connection conn = null;
    /**
     * 导入时的数据源标识
     */
    private String importSource = null;
    /**
     * 设置外部传入的数据库连接
     * @param conn 数据库Connection对象
     */
    public void setConnection(Connection conn) {
        // The object is kept by reference, so closeConnection later closes this same connection
        // the caller passed in.
        this.conn = conn;
    }

    /**
     * <p>描述:通过Template模板参数获取数据库连接</p>
     * <p>模板定义了dbconfig变量时使用该配置文件，否则使用缺省配置</p>
     * @param template Template对象
     * @return Connection Connection对象
     * @exception Exception 方法操作中的各种异常
     */
    public Connection getConnection(Template template) throws Exception {
        // This local shadows the field, so the new connection stays apart from conn.
        Connection conn = null;
        String confFile = null;
        if (template != null) {
            confFile = template.getVariable("dbconfig");
        }

        // A null template, or a template with no dbconfig variable, leaves confFile null and falls
        // back to the global default configuration.
        if (confFile != null) {
            conn = ConnectionManager.getInstance().getConnection(confFile);
        }
        else {
            conn = ConnectionManager.getInstance().getConnection();
        }
        return conn;
    }

    /**
     * <p>返回数据库连接</p>
     * <p>注意：使用全局Connection conn时，要注意是否调用了setConnection方法传入了外部Connection，否则，会返回null</p>
     * @return 数据库Connection对象
     */
    public Connection getConnection() {
        // Gives back the field only and opens nothing, so it is null until setConnection has been
        // called.
        return conn;
    }

	/**
	 * <p>检查SQL关键字</p>
	 * @param  keyword 关键字
	 * @exception Exception 方法操作中的各种异常
	 */
    protected void checkKeyword(String keyword) throws Exception {
        Tools.checkKeyword(keyword);
    }
    /**
     * 关闭数据库连接conn
     */
    public void closeConnection() {
        // Does nothing when conn is null, and any error from closing is swallowed.
        ConnectionManager.close(conn);
    }

	/**
	 * 设置导入时的数据源标识
	 * @param importSource 数据源标识
	 */
	public void setImportSource(String importSource) {
		this.importSource = importSource;
	}

	/**
	 * 获得导入时的数据源标识
	 * @return 导入时的数据源标识，未设置时返回空串
	 */
	public String getImportSource(int source_Id) {
   		// With importSource "crm" and source_Id 5 the result is "crm_5"; while importSource is
   		// unset the id is ignored and "" comes back.
   		return (importSource == null) ? "" : (importSource + "_" + source_Id);
	}

    /**
     * 获得导入时的数据源标识，源标识为String类型的source_Id
     * @return 导入时的数据源标识，未设置时返回空串
     */
    public String getImportSource(String source_Id) {
        return (importSource == null) ? "" : (importSource + "_" +source_Id);
    }
}
