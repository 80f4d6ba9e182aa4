/*
 * Abstract database manager for electronic stamps, with one concrete subclass per database type.
 * getInstance loads the subclass named net.gartania.db.<type>.ElecStampManager by reflection,
 * using the default database type when none is given. Only the status update is shared SQL;
 * adding, updating and searching stamps or picture signatures is left to the subclass.
 */
package net.gartania.db;

import java.sql.PreparedStatement;

import net.gartania.db.eo.ElecStamp;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;

public abstract class ElecStampManager extends net.sylaria.common.A_DbManager {
    public static ElecStampManager getInstance() {
	return getInstance(null);
    }

    /**
     * 取数据库管理类 根据数据库类型获取不同的管理类实例
     * 
     * @param db_Type
     * @return
     */
    public static ElecStampManager getInstance(String db_Type) {
	ElecStampManager esm = null;
	String pkName = db_Type;
	try {
	    if (pkName == null) {
		pkName = A_DbManager.DEFAULT_DATABASE;
	    }
	    esm = (ElecStampManager) Class.forName(
		    "net.gartania.db." + pkName + ".ElecStampManager")
		    .newInstance();

	} catch (Exception ex) {
	    // A missing or unloadable subclass becomes an unchecked exception that names the database
	    // type it tried.
	    throw new IllegalStateException("Cannot create ElecStampManager for database type: " + pkName, ex);
	}
	return esm;
    }

    public abstract void addElecStamp(ElecStamp es) throws Exception;

    public abstract void updateElecStamp(ElecStamp es) throws Exception;

    /**
     * Runs on the connection field inherited from A_DbManager, so that connection must be set
     * first. Updating an unknown guid changes no rows and raises no error.
     */
    public void changeElecStampStatus(String guid, int status) throws Exception {
	String sql = "Update ElectronicStamp_sys set Status=? where guid=?";
	PreparedStatement ps = conn.prepareStatement(sql);
	try {
	    ps.setInt(1, status);
	    ps.setString(2, guid);
	    ps.execute();
	} finally {
	    ConnectionManager.close(ps);
	}
    }

    public abstract PageObjectBean searchElecStamp(String condition,
	    int pageIndex, int pageSize);

	/**
	 * 增加图片签章对象
	 * @param es
	 * @throws Exception
	 */
	public abstract void addPicturesign(ElecStamp es) throws Exception;
	
	/**
     * 更新图片签章对象
	 * @param es
	 * @throws Exception
	 */
	public abstract void updatePicturesign(ElecStamp es) throws Exception;
}
