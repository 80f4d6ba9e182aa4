/*
 * Drives OfficeManager the way the office pages and browser controls call it. Mock requests carry
 * a session operator and, for uploads, multipart files. Each test follows one record through its
 * life. An office document is saved, shown and deleted with its file. Two documents saved under
 * one PGuid keep separate contents. A new Word document opens the shipped blank file. A stamp and
 * a handwritten signature are saved, shown and removed under permission rules. Rows are checked by
 * direct SQL through a shared helper.
 */
package net.gartania.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

import net.gartania.db.eo.ElecStamp;
import net.gartania.engine.TemplateEngine;
import net.gartania.engine.TemplateEngineTest;
import net.garvolor.y9.util.Y9Base64;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;

/**
 * Office documents, electronic stamps and handwritten signatures as the pages (office/*.jsp, innet/admin/ntko/*.jsp,
 * showsignimg.jsp) and the browser controls' requests reach OfficeManager.
 */
class OfficeManagerTest {

	/**
	 * Puts an Operator under the session key "user_Info". A super administrator gets userType -1
	 * and anyone else gets 0, and the user name is set to the user id.
	 */
	static MockHttpServletRequest asUser(MockHttpServletRequest r, String userId, boolean superAdmin) {
		Operator op = new Operator();
		op.setUserId(userId);
		op.setUserName(userId);
		op.setUserType(superAdmin ? -1 : 0);
		r.getSession().setAttribute("user_Info", op);
		return r;
	}

	/**
	 * Runs a one-parameter query and returns the first column of the first row, or null when no
	 * row matches. Callers use null to check that a row is gone.
	 */
	static String one(String sql, String arg) throws Exception {
		Connection conn = ConnectionManager.getInstance().getConnection();
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, arg);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			ConnectionManager.close(conn);
		}
	}

	@Test
	void officeFileSavedShownAndDeleted(@TempDir Path root) throws Exception {
		MockServletContext app = TemplateEngineTest.webApp(root);
		String pguid = "hp14-" + System.nanoTime();
		byte[] doc = "文档内容".getBytes(StandardCharsets.UTF_8);
		// the office control's SaveToURL (office/savefile.jsp)
		MockHttpServletRequest r = asUser(TemplateEngineTest.multipart(app, "/engine/office/savefile.jsp",
				new String[] { "fileName", "报告", "fileType", "Word.Document" }, new Object[][] { { "file", "a.doc", doc } }), "u1", false);
		// Spring's mock request does not turn the query string into parameters, so pguid and tid
		// are set both as raw query string and as parameters.
		r.setQueryString("pguid=" + pguid + "&tid=-1");
		r.addParameter("pguid", pguid);
		r.addParameter("tid", "-1");
		assertEquals("成功保存文档", new OfficeManager().saveOfficeFile(r, app));
		// The saved row is found by the PGuid given at save time, and its Guid is what the show
		// and delete pages take.
		String guid = one("select Guid from OfficeControl_sys where PGuid=?", pguid);
		assertEquals("报告", one("select DocumentTitle from OfficeControl_sys where PGuid=?", pguid));

		// office/showfile.jsp?guid=
		MockHttpServletRequest show = new MockHttpServletRequest(app, "GET", "/engine/office/showfile.jsp");
		show.addParameter("guid", guid);
		MockHttpServletResponse resp = new MockHttpServletResponse();
		new OfficeManager().showFile(show, resp);
		assertEquals("application/msword", resp.getContentType());
		assertArrayEquals(doc, resp.getContentAsByteArray());

		// office/rfile.jsp?guid=: a document not yet submitted (FileStatus '0', the column's default) goes, row and file
		MockHttpServletRequest del = new MockHttpServletRequest(app, "GET", "/engine/office/rfile.jsp");
		del.addParameter("guid", guid);
		// The stored file lives under temp/uploadOfficeFile/<user id>/, named by the row's
		// DocumentFileName.
		Path file = root.resolve("temp/uploadOfficeFile/u1").resolve(one("select DocumentFileName from OfficeControl_sys where Guid=?", guid));
		assertTrue(Files.exists(file));
		// A successful delete removes both the row and the file on disk.
		assertTrue(new OfficeManager().deleteFile(del));
		assertEquals(null, one("select Guid from OfficeControl_sys where Guid=?", guid));
		assertFalse(Files.exists(file));
		// A second delete of the same guid finds no row and reports false.
		assertFalse(new OfficeManager().deleteFile(del));
		resp = new MockHttpServletResponse();
		// Showing a deleted guid writes no bytes and forwards to the engine's message page
		// instead.
		new OfficeManager().showFile(show, resp);
		assertEquals(0, resp.getContentAsByteArray().length);
		assertEquals("/engine/message.jsp", resp.getForwardedUrl());
	}

	@Test
	void twoNewDocumentsSavedAtOnceKeepTheirOwnFiles(@TempDir Path root) throws Exception {
		MockServletContext app = TemplateEngineTest.webApp(root);
		String pguid = "hp14-" + System.nanoTime();
		// Both saves share one PGuid, so each document can only be told apart afterwards by its
		// title.
		for (String text : new String[] { "一", "二" }) {
			MockHttpServletRequest r = asUser(TemplateEngineTest.multipart(app, "/engine/office/savefile.jsp",
					new String[] { "fileName", text, "fileType", "Word.Document" },
					new Object[][] { { "file", "a.doc", text.getBytes(StandardCharsets.UTF_8) } }), "u1", false);
			r.addParameter("pguid", pguid);
			r.addParameter("tid", "-1");
			assertEquals("成功保存文档", new OfficeManager().saveOfficeFile(r, app));
		}
		for (String text : new String[] { "一", "二" }) {
			MockHttpServletRequest show = new MockHttpServletRequest(app, "GET", "/engine/office/showfile.jsp");
			// The row is picked by its own title, so each show must return exactly the bytes saved
			// under that title.
			show.addParameter("guid", one("select Guid from OfficeControl_sys where DocumentTitle=? and PGuid='" + pguid + "'", text));
			MockHttpServletResponse resp = new MockHttpServletResponse();
			new OfficeManager().showFile(show, resp);
			assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), resp.getContentAsByteArray());
			// The show request already carries the guid parameter, so it is reused to delete the
			// row.
			assertTrue(new OfficeManager().deleteFile(show));
		}
	}

	@Test
	void newWordDocumentOpensTheShippedBlankTemplate() throws Exception {
		// office/showfile.jsp?fileType=word, what the office control opens to start a new document
		MockHttpServletRequest show = new MockHttpServletRequest(TemplateEngineTest.webApp(Path.of("src/main/webapp")), "GET", "/engine/office/showfile.jsp");
		show.addParameter("fileType", "word");
		MockHttpServletResponse resp = new MockHttpServletResponse();
		new OfficeManager().showFile(show, resp);
		byte[] doc = resp.getContentAsByteArray();
		assertArrayEquals(new byte[] { (byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0 }, java.util.Arrays.copyOf(doc, 4)); // a Word 97 file
	}

	@Test
	void stampAndHandwrittenSignatureSavedAndShown(@TempDir Path root) throws Exception {
		MockServletContext app = TemplateEngineTest.webApp(root);
		String owner = "hp14-owner-" + System.nanoTime() % 100000;
		byte[] img = { 'G', 'I', 'F', 8, 9 };
		Object[][] file = { { "stampFile", "s.gif", img } };
		OfficeManager om = new OfficeManager();
		try {
			// innet/admin/ntko/stamp.jsp?act=save: only the super administrator adds stamps
			MockHttpServletRequest r = asUser(TemplateEngineTest.multipart(app, "/innet/admin/ntko/stamp.jsp", new String[0], file), "u1", false);
			r.setQueryString("act=save&owner=" + owner + "&name=seal");
			r.addParameter("owner", owner);
			assertEquals("2", om.saveStampFile(r, app));
			r = asUser(TemplateEngineTest.multipart(app, "/innet/admin/ntko/stamp.jsp", new String[0], file), "admin", true);
			r.setQueryString("act=save&owner=" + owner + "&name=seal");
			r.addParameter("owner", owner);
			// The same upload as a super administrator returns "5" and stores exactly one stamp
			// for the owner.
			assertEquals("5", om.saveStampFile(r, app));
			ArrayList list = om.getElecStampByOwner(owner);
			assertEquals(1, list.size());
			// Each entry of getElecStampByOwner is a String array whose first element is the
			// stamp's guid.
			String guid = ((String[]) list.get(0))[0];

			// innet/admin/ntko/showfile.jsp?guid= (the signature control's AddSecSignFromURL)
			MockHttpServletRequest show = new MockHttpServletRequest(app, "GET", "/innet/admin/ntko/showfile.jsp");
			show.addParameter("guid", guid);
			MockHttpServletResponse resp = new MockHttpServletResponse();
			om.showStampFile(show, resp);
			assertArrayEquals(img, resp.getContentAsByteArray());

			MockHttpServletRequest del = asUser(new MockHttpServletRequest(app, "GET", "/innet/admin/ntko/stamp.jsp"), "u1", false);
			del.addParameter("guid", guid);
			// An ordinary user's remove returns 1, and the stamp must still be there for the
			// administrator's remove below.
			assertEquals(1, om.removeElecStamp(del));
			asUser(del, "admin", true);
			// Only after the super administrator's remove, which returns 0, is the owner's list
			// empty.
			assertEquals(0, om.removeElecStamp(del));
			assertTrue(om.getElecStampByOwner(owner).isEmpty());

			// innet/admin/ntko/picturesign.jsp: the user's handwritten signature, shown by /engine/showsignimg.jsp
			r = asUser(TemplateEngineTest.multipart(app, "/innet/admin/ntko/picturesign.jsp", new String[] { "guid", "", "signName", "sign" },
					new Object[][] { { "signFile", "p.gif", img } }), owner, false);
			assertEquals("5", om.savePicuteSign(r));
			ElecStamp sign = om.getPicuteSign(asUser(new MockHttpServletRequest(), owner, false));
			assertEquals("sign", sign.getStampName());
			MockHttpServletRequest showSign = new MockHttpServletRequest(app, "GET", "/engine/showsignimg.jsp");
			// The showsignimg.jsp id is the owner in Base64 with each '+' replaced by '|'.
			showSign.addParameter("id", Y9Base64.encode(owner).replace('+', '|'));
			resp = new MockHttpServletResponse();
			TemplateEngine.showPictureSign(showSign, resp);
			assertArrayEquals(img, resp.getContentAsByteArray());
			assertFalse(resp.getContentType() == null);
		} finally {
			// Removes both stamp and signature rows for the owner even when an assertion failed.
			Connection conn = ConnectionManager.getInstance().getConnection();
			for (String t : new String[] { "ElectronicStamp_sys", "PictureSign_sys" }) {
				PreparedStatement ps = conn.prepareStatement("delete from " + t + " where Owner=?");
				ps.setString(1, owner);
				ps.execute();
			}
			ConnectionManager.close(conn);
		}
	}
}
