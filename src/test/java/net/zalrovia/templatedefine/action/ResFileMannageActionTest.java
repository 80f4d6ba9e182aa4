/*
 * Posts folder delete and rename requests as the admin user through ConsoleClient and checks that
 * the reserved folder name "cvs" is refused both times. Each test makes its folders on disk first
 * and removes them in finally, so a failed check leaves no folder behind; the first test needs
 * "cvs" to be absent beforehand, because mkdir must succeed.
 */
package net.zalrovia.templatedefine.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import net.zalrovia.action.ConsoleClient;

/**
 * The resource-file folders (ResFileMannageAction) under the engine's folder: the system folders of its root
 * (ResourceFileManager.isReserveDir, here "cvs") can be neither deleted nor taken as a new name.
 */
class ResFileMannageActionTest {

	/**
	 * Relative path, so the tests must run from the project root to reach the engine folder.
	 */
	private static final File ROOT = new File("src/main/webapp/engine");

	@Test
	void systemFolderIsNotDeleted() throws Exception {
		File cvs = new File(ROOT, "cvs");
		assertTrue(cvs.mkdir());
		try {
			ConsoleClient c = new ConsoleClient("admin", "admin123");
			// The request still answers with the refresh page, so only the message and the folder
			// that remains show the refusal.
			assertEquals("/sysadmin/templatedefine/RefreshResMain.jsp", c.post("DeleteDirectory.pfm", "selectedDir", "cvs"));
			assertEquals("不能删除系统目录[cvs]", c.text("message"));
			assertTrue(cvs.isDirectory());
		} finally {
			cvs.delete();
		}
	}

	@Test
	void folderIsNotRenamedToASystemFolder() throws Exception {
		// A suffix of at most six digits from nanoTime, such as h27r123456, keeps the name from
		// clashing with an existing folder.
		File dir = new File(ROOT, "h27r" + System.nanoTime() % 1000000);
		File cvs = new File(ROOT, "cvs");
		assertTrue(dir.mkdir());
		try {
			ConsoleClient c = new ConsoleClient("admin", "admin123");
			c.post("RenameDirectory.pfm", "selectedDir", dir.getName(), "newSubDir", "cvs");
			assertEquals("[cvs]为系统目录", c.text("message"));
			assertTrue(dir.isDirectory());
			assertFalse(cvs.exists());
		} finally {
			dir.delete();
			// Also removes "cvs" in case the rename went through.
			cvs.delete();
		}
	}
}
