/*
 * Checks that AddToolKit.pfm refuses a second toolkit with a name already in use. It posts the
 * same name twice through a console session, expects the success and then the failure message, and
 * counts the stored rows by name. The finally block deletes the rows by name, so the table is
 * cleaned even when an assertion fails.
 */
package net.bradevo.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import net.sylaria.common.ConnectionManager;
import net.zalrovia.action.ConsoleClient;

class PublishManagerActionTest {

	/**
	 * Counts the PublishToolkitDefine rows with the given ToolKitName. It uses its own pooled
	 * connection, which is closed in the finally block.
	 */
	private static int count(String name) throws Exception {
		Connection conn = ConnectionManager.getInstance().getConnection();
		try (PreparedStatement ps = conn.prepareStatement("select count(*) from PublishToolkitDefine where ToolKitName=?")) {
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		} finally {
			ConnectionManager.close(conn);
		}
	}

	@Test
	void toolkitWithANameInUseIsNotAddedAgain() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		// The nanoTime remainder keeps the name to eight digits after "tk", so runs are unlikely
		// to collide with earlier rows.
		String name = "tk" + System.nanoTime() % 100000000L;
		try {
			c.post("AddToolKit.pfm", "toolKitName", name, "belongsSite", "1", "queryURL", "q.jsp", "condition", "");
			assertEquals("新增工具箱成功", c.text("message"));
			c.post("AddToolKit.pfm", "toolKitName", name, "belongsSite", "1", "queryURL", "q.jsp", "condition", "");
			assertEquals("新增工具箱失败", c.text("message"));
			// A count of one shows that the refused second post did not insert a duplicate.
			assertEquals(1, count(name));
		} finally {
			Connection conn = ConnectionManager.getInstance().getConnection();
			try (PreparedStatement ps = conn.prepareStatement("delete from PublishToolkitDefine where ToolKitName=?")) {
				ps.setString(1, name);
				ps.execute();
			} finally {
				ConnectionManager.close(conn);
			}
		}
	}
}
