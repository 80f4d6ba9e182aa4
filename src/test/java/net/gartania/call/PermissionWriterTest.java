/*
 * Checks that PermissionWriter's writes are what the engine later reads. A template is created
 * through the console, and a query list with one item is inserted directly. The writer then sets
 * role ids on the template and on the list item over a connection the test supplies. After that
 * connection is closed, the values are read back through TemplateEngine and ObjectCache.
 */
package net.gartania.call;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

import net.gartania.engine.ListField;
import net.gartania.engine.TemplateEngine;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.control.FormDesign;
import net.sylaria.common.ConnectionManager;
import net.zalrovia.action.ConsoleClient;

/**
 * PermissionWriter's writes, as another program calls it, read back by the engine's template and list caches.
 */
class PermissionWriterTest {

	@Test
	void writesReadBackByEngine() throws Exception {
		String name = "t_pw" + System.nanoTime() % 1000000;
		new ConsoleClient("admin", "admin123").post("AddTemplate.pfm", "classId", "1", "templateName", name, "accessMethod", "v", "cacheTime", "0");
		int tempId = FormDesign.queryInt("select max(Temp_Id) from TemplateDefine_sys where TemplateName=?", name);
		// Derives the list id from the fresh template id, for example template 42 gives list
		// 900042, so each run uses its own list row.
		int listId = 900000 + tempId;
		FormDesign.update("insert into QueryListDefine_sys(Id,Class_Id,ListName,PageSize) values(?,1,?,10)", listId, name);
		FormDesign.update("insert into ListItemDefine_sys(List_Id,ListFieldId,Field_Id,FieldAlias,ListItemName) values(?,1,0,'a.x','列')", listId);

		PermissionWriter writer = new PermissionWriter();
		Connection conn = ConnectionManager.getInstance().getConnection();
		try {
			writer.setConnection(conn);
			assertTrue(writer.writeTemplatePermission(tempId, "R[3]"));
			// The third argument picks the column: 1 writes the link role and 0 writes the item's
			// own role, as the reads of getLinkRoleId and getRoleId below show.
			assertTrue(writer.writeListFieldPermission(listId, 1, 1, "R[4]"));
			assertTrue(writer.writeListFieldPermission(listId, 1, 0, "R[5]"));
			// A component permission write on this template is expected to report false.
			assertFalse(writer.writeComponentPermission(tempId, "R[6]"));
		} finally {
			ConnectionManager.close(conn);
		}
		// Read after the writer's connection is closed, so the values must come from the database
		// or cache, not from the writer.
		assertEquals("R[3]", TemplateEngine.getTemplate(tempId).getRoleId());
		ListField field = ObjectCache.getInstance().getListObject1(listId).get(0);
		assertEquals("R[4]", field.getLinkRoleId());
		assertEquals("R[5]", field.getRoleId());
	}
}
