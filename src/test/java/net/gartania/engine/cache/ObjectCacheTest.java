/*
 * Checks that ObjectCache builds a separate set of table objects for each purpose from rows
 * written straight into the system tables under one fixed id. clean runs both before and after
 * each test: it deletes those rows and evicts the cached object, so nothing left from an earlier
 * run is read back.
 */
package net.gartania.engine.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_TemplateConstant;

class ObjectCacheTest {

	/**
	 * Used as table id, template id and first field id; the second field uses ID + 1.
	 */
	private static final int ID = 993122;

	/**
	 * Runs all statements on one connection, which is closed in finally even when a statement
	 * fails.
	 */
	private static void update(String... sqls) throws Exception {
		Connection conn = ConnectionManager.getInstance().getConnection();
		try (Statement smt = conn.createStatement()) {
			for (String sql : sqls)
				smt.execute(sql);
		} finally {
			ConnectionManager.close(conn);
		}
	}

	@BeforeEach
	@AfterEach
	void clean() throws Exception {
		update("delete from usertabledefine_sys where Id=" + ID, "delete from usertablefield_sys where TableId=" + ID,
				"delete from TemplateFieldDefine_sys where Temp_Id=" + ID);
		// Evicts the entry keyed by the Integer id, so the next getTableObject rebuilds it from
		// the rows.
		ObjectCache.getInstance().removeDataObject(Integer.valueOf(ID));
	}

	@Test
	void eachTypeOfTableObjectIsBuiltForItself() throws Exception {
		// Two VARCHAR fields, name and doc, each bound to a template field; only doc uses the file
		// control type.
		update("insert into usertabledefine_sys(Id,DbTableName,BusinessName,Alias) values(" + ID + ",'t_oc','t_oc','oc')",
				"insert into usertablefield_sys(Id,TableId,FieldName,CnFieldName,FieldType) values(" + ID + "," + ID
						+ ",'name','名称','VARCHAR'),(" + (ID + 1) + "," + ID + ",'doc','附件','VARCHAR')",
				"insert into TemplateFieldDefine_sys(Temp_Id,Id,Field_Id,FieldAlias,UseMethod,DisChinaName,FormCtrlType,FormCtrlName)"
						+ " values(" + ID + ",1," + ID + ",'oc.name','2','名称','text','name'),(" + ID + ",2," + (ID + 1)
						+ ",'oc.doc','2','附件','file','doc')");
		ObjectCache cache = ObjectCache.getInstance();
		// the form for editing has the file field, the query form leaves it out
		assertEquals(2, cache.getTableObject(ID, I_TemplateConstant.TABLE_OBJECT_TYPE_UPDATE)[0].length());
		assertEquals(1, cache.getTableObject(ID, I_TemplateConstant.TABLE_OBJECT_TYPE_QUERY)[0].length());
	}
}
