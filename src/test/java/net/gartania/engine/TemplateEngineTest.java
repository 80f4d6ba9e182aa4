/*
 * Exercises the engine code behind the attachment and binary-field pages by feeding it Spring mock
 * requests. The multipart helper builds raw upload bodies, and webApp roots a servlet context at a
 * JUnit temp folder so uploads land on disk where the test can inspect them. The tests share the
 * database through ConnectionManager. Each one removes what it creates in a finally block:
 * attachment rows, a registered user table and the binary table. The upload-rules test also swaps
 * the shared Configuration size limit and restores it afterwards.
 */
package net.gartania.engine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

import net.gartania.engine.common.MessageObject;
import net.gartania.engine.eo.Attachment;
import net.gartania.engine.eo.UpLoadResult;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.Configuration;

/**
 * Attachments and binary fields as the pages under /engine/ call the engine (uploadfile.jsp, removeuploadfile.jsp,
 * showblobfield.jsp, showbinarycontent.jsp).
 */
public class TemplateEngineTest {

	/** A multipart body with the given fields and files ({name, fileName, content}). */
	public static MockHttpServletRequest multipart(MockServletContext app, String uri, String[] fields, Object[][] files) throws Exception {
		// Fixed boundary; it is repeated in the Content-Type header set below, and the multipart
		// parts are split on it.
		String b = "----hp14boundary";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Fields are name/value pairs, each written as a form-data part closed by CRLF.
		for (int i = 0; i < fields.length; i += 2)
			out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n")
					.getBytes(StandardCharsets.UTF_8));
		// Each file entry is {part name, file name, byte[] content}; a non-byte[] third element
		// throws ClassCastException.
		for (Object[] f : files) {
			out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"; filename=\"" + f[1]
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write((byte[]) f[2]);
			// This CRLF belongs to the next delimiter, not to the file content.
			out.write("\r\n".getBytes());
		}
		// The boundary followed by "--" marks the end of the body.
		out.write(("--" + b + "--\r\n").getBytes());
		MockHttpServletRequest r = new MockHttpServletRequest(app, "POST", uri);
		r.setContentType("multipart/form-data; boundary=" + b);
		r.setContent(out.toByteArray());
		return r;
	}

	/**
	 * FileSystemResourceLoader makes context paths resolve to real files under root, so the engine
	 * can read and write folders there.
	 */
	public static MockServletContext webApp(Path root) {
		return new MockServletContext(root.toUri().toString(), new FileSystemResourceLoader());
	}

	@Test
	void attachmentUploadedSavedListedReadAndRemoved(@TempDir Path root) throws Exception {
		// The upload folder must exist beforehand; uploading to a missing folder fails, as the
		// second test shows.
		Files.createDirectories(root.resolve("upload"));
		MockServletContext app = webApp(root);
		byte[] a = { 1, 2, 3, 0, (byte) 255 }, b = "第二个文件".getBytes(StandardCharsets.UTF_8);
		// File parts are named file_<index>_<componentName>, matching componentName att.
		UpLoadResult up = TemplateEngine.getInstance().uploadFile(app, multipart(app, "/engine/uploadfile.jsp",
				new String[] { "upFileURLdefine", "/upload", "clallwin", "parent", "componentName", "att", "remainCount", "" },
				new Object[][] { { "file_0_att", "a.bin", a }, { "file_1_att", "b.txt", b } }), new MockHttpServletResponse());
		assertEquals(0, up.getCode(), up.getMessage());
		assertEquals("att", up.getComponentName());
		// the page hands the list to the form's txt_<name> as script text; the browser posts it back with real line ends
		UpLoadResult ur = new UpLoadResult();
		// The returned list holds \r\n as literal backslash text; replacing it restores the real
		// line ends a browser would send.
		ur.setFileList(up.getFileList().replace("\\r\\n", "\r\n"));
		ur.setSaveMethod(3); // on disk and in the attachment table
		String dir = root.resolve("upload").toString();
		// A high id offset by the clock, so the attachment rows are unlikely to collide; the
		// finally block deletes them.
		int id = 990000 + (int) (System.nanoTime() % 9999);
		Connection conn = ConnectionManager.getInstance().getConnection();
		try {
			// The 7 here is the same value passed as tid and tableId to the pages below.
			ur.addAttachement(id, 7, -1, dir, conn);
			Attachment[] atts = ur.getAttachment(id, 7, conn);
			// Attachments come back in upload order, so atts[1] is b.txt.
			assertEquals(2, atts.length);
			assertEquals("b.txt", atts[1].getFileName());
			// The stored name is the last URL segment. Comparing the bytes, zero and 255 included,
			// shows the file was written unchanged.
			String stored = atts[0].getUrl().substring(atts[0].getUrl().lastIndexOf('/') + 1);
			assertArrayEquals(a, Files.readAllBytes(root.resolve("upload").resolve(stored)));

			MockHttpServletRequest show = new MockHttpServletRequest(app, "GET", "/engine/showblobfield.jsp");
			show.addParameter("id", "" + id);
			show.addParameter("tid", "7");
			show.addParameter("seq", "" + atts[1].getSeqId());
			MockHttpServletResponse resp = new MockHttpServletResponse();
			// Content is looked up by record id, table id and sequence number, and the raw bytes
			// go to the response.
			TemplateEngine.getInstance().showBlobContent(app, show, resp);
			assertArrayEquals(b, resp.getContentAsByteArray());

			MockHttpServletRequest del = new MockHttpServletRequest(app, "POST", "/engine/removeuploadfile.jsp");
			del.addParameter("upFileURLdefine", "/upload");
			del.addParameter("id", "" + id);
			del.addParameter("tableId", "7");
			del.addParameter("seqIds", "" + atts[0].getSeqId());
			del.addParameter("componentName", "att");
			UpLoadResult removed = new UpLoadResult();
			// Removal by sequence id drops both the row and the file on disk, as the two asserts
			// below check.
			removed.deleteAttachFromDb(app, del);
			assertEquals(0, removed.getCode(), removed.getMessage());
			assertEquals(1, ur.getAttachment(id, 7, conn).length);
			assertFalse(new File(dir, stored).exists());
		} finally {
			// Runs even when an assert fails; the files themselves live in the temp folder that
			// JUnit removes.
			PreparedStatement ps = conn.prepareStatement("delete from Attachment_User where Id=?");
			ps.setInt(1, id);
			ps.execute();
			ConnectionManager.close(conn);
		}
	}

	@Test
	void uploadRulesAndRemovingAnUnsavedUpload(@TempDir Path root) throws Exception {
		Files.createDirectories(root.resolve("upload"));
		MockServletContext app = webApp(root);
		TemplateEngine te = TemplateEngine.getInstance();
		// remainCount 1 only matters for the two-file case further down.
		String[] fields = { "upFileURLdefine", "/upload", "componentName", "att", "remainCount", "1" };
		// no file chosen: nothing to answer
		assertNull(te.uploadFile(app, multipart(app, "/engine/uploadfile.jsp", fields, new Object[0][]), new MockHttpServletResponse()));
		// a page file is refused
		UpLoadResult ur = te.uploadFile(app, multipart(app, "/engine/uploadfile.jsp", fields,
				new Object[][] { { "file_0_att", "x.jsp", new byte[] { 1 } } }), new MockHttpServletResponse());
		// Code -1 with a message means the upload was refused.
		assertEquals(-1, ur.getCode());
		assertEquals("上载了非法类型的文件", ur.getMessage());
		// a folder that does not exist
		ur = te.uploadFile(app, multipart(app, "/engine/uploadfile.jsp", new String[] { "upFileURLdefine", "/nowhere" },
				new Object[][] { { "file_0_att", "x.txt", new byte[] { 1 } } }), new MockHttpServletResponse());
		assertEquals("上载目录不存在", ur.getMessage());
		// remainCount 1: only the first of two files is taken; removing it before the form is saved deletes the file
		ur = te.uploadFile(app, multipart(app, "/engine/uploadfile.jsp", fields,
				new Object[][] { { "file_0_att", "1.txt", new byte[] { 1 } }, { "file_1_att", "2.txt", new byte[] { 2 } } }),
				new MockHttpServletResponse());
		// Entries are separated by an escaped double line end; a single entry means the second
		// file was dropped.
		assertEquals(1, ur.getFileList().split("\\\\r\\\\n\\\\r\\\\n").length);
		// The URL is the first comma-separated value on the second escaped line of the list.
		String url = ur.getFileList().split("\\\\r\\\\n")[1].split(",")[0];
		String stored = url.substring(url.lastIndexOf('/') + 1);
		// On disk the file carries a fixed prefix before the URL's last segment.
		assertTrue(new File(root.resolve("upload").toFile(), "smartcms_" + stored).exists());
		MockHttpServletRequest del = new MockHttpServletRequest(app, "POST", "/engine/removeuploadfile.jsp");
		del.addParameter("upFileURLdefine", "/upload");
		// The name to delete is given without the prefix; the engine adds it, as the check below
		// shows.
		del.addParameter("fileName", stored);
		UpLoadResult removed = new UpLoadResult();
		removed.deleteAttachment(app, del);
		assertEquals(0, removed.getCode());
		assertFalse(new File(root.resolve("upload").toFile(), "smartcms_" + stored).exists());
		// A name climbing out of the folder is refused with this message.
		del.setParameter("fileName", "../x.txt");
		removed.deleteAttachment(app, del);
		assertEquals("要删除的文件名不合法", removed.getMessage());

		// the form post that carries the uploads (postdata.jsp) is refused over the configured size (ContentLength, KB)
		Configuration conf = Configuration.getInstance();
		// Configuration is a shared singleton, so the current limit is saved and reloaded in
		// finally; otherwise a 1 KB limit would leak into other tests.
		int limit = conf.getContentLimitLength();
		// Loads a configuration whose only entry is ContentLength, set to 1 KB.
		conf.Load(new ByteArrayInputStream("<Configuration><ContentLength>1</ContentLength></Configuration>".getBytes()));
		try {
			// A 2048-byte file is over the 1 KB limit, so the post fails with code -1 and a
			// message naming the limit.
			MockHttpServletRequest post = multipart(app, "/engine/postdata.jsp", new String[] { "temp_Id", "1", "action_Type", "0" },
					new Object[][] { { "file_0_att", "big.bin", new byte[2048] } });
			MessageObject mo = DataEngine.getInstance().doPost(app, post, new MockHttpServletResponse());
			assertEquals(-1, mo.getCode());
			assertTrue(mo.getMessage().contains("超过指定的大小1KB"), mo.getMessage());
		} finally {
			conf.Load(new ByteArrayInputStream(("<Configuration><ContentLength>" + limit + "</ContentLength></Configuration>").getBytes()));
		}
	}

	@Test
	void uniqueCheckOfAFloatField() throws Exception {
		// uniquecheck.jsp: is the value typed into the float field amount already saved?
		String table = "t_hp14u_" + System.nanoTime() % 1000000;
		int[] ids = DataEngineTest.designEditTemplate(new net.zalrovia.action.ConsoleClient("admin", "admin123"), table, false);
		Connection conn = ConnectionManager.getInstance().getConnection();
		try {
			// The column and its field metadata are both switched to FLOAT, so the check compares
			// float values.
			conn.createStatement().execute("alter table " + table + " modify amount float");
			conn.createStatement().execute("update UserTableField_sys set FieldType='FLOAT' where TableId=" + ids[1] + " and FieldName='amount'");
			conn.createStatement().execute("insert into " + table + " (id, title, amount) values (1, 'a', 2.5)");
		} finally {
			ConnectionManager.close(conn);
		}
		// fid is the template field id from TemplateFieldDefine_sys, not the table field id.
		String fid = "" + DataEngineTest.queryInt("select a.Id from TemplateFieldDefine_sys a, UserTableField_sys b "
				+ "where a.Temp_Id=? and a.Field_Id=b.Id and b.FieldName='amount'", ids[0]);
		// 2.5 matches the saved row and yields the duplicate message; 4 matches nothing and yields
		// null.
		for (String[] v : new String[][] { { "2.5", "存在相同的数据记录" }, { "4", null } }) {
			MockHttpServletRequest r = new MockHttpServletRequest("GET", "/engine/uniquecheck.jsp");
			r.addParameter("tid", "" + ids[0]);
			r.addParameter("fid", fid);
			r.addParameter("v", v[0]);
			assertEquals(v[1], TemplateEngine.getInstance().isUniqueRecord(r));
		}
	}

	@Test
	void binaryFieldShown(@TempDir Path root) throws Exception {
		// Fixed table name and alias; both are removed in finally.
		String table = "t_hp14_bin", alias = "hp14b";
		byte[] pic = { (byte) 0x89, 'P', 'N', 'G', 0 };
		Connection conn = ConnectionManager.getInstance().getConnection();
		try {
			conn.createStatement().execute("create table if not exists " + table + " (id int primary key, pic longblob, pic_ext varchar(255))");
			conn.createStatement().execute("delete from " + table);
			conn.createStatement().execute("delete from UserTableDefine_sys where Alias='" + alias + "'");
			// Registers the table under the alias with the next free id; ifnull gives 1 when the
			// table is empty.
			conn.createStatement().execute("insert into UserTableDefine_sys (Id, DbTableName, BusinessName, Alias) "
					+ "select ifnull(max(Id),0)+1, '" + table + "', '二进制', '" + alias + "' from UserTableDefine_sys");
			// pic_ext holds the content type and the file name joined by CRLF.
			PreparedStatement ps = conn.prepareStatement("insert into " + table + " values (1, ?, ?), (2, ?, ?)");
			ps.setBytes(1, pic);
			ps.setString(2, "image/png\r\n图.png");
			ps.setBytes(3, new byte[] { 7 });
			ps.setString(4, "application/pdf\r\nr.pdf");
			ps.execute();
			// The user table cache is cleared so the newly registered alias is found.
			net.gartania.engine.cache.ObjectCache.removeUserTable();
			MockServletContext app = webApp(root);
			// Each case is {row id, expected type, disposition prefix}: the image has a bare
			// filename= while the pdf is sent as an attachment.
			String[][] cases = { { "1", "image/png", "filename=" }, { "2", "application/pdf", "attachment; filename=" } };
			for (String[] c : cases) {
				MockHttpServletRequest r = new MockHttpServletRequest(app, "GET", "/engine/showbinarycontent.jsp");
				r.addParameter("fieldalias", alias + ".pic");
				r.addParameter("querystring", alias + ".id=" + c[0]);
				MockHttpServletResponse resp = new MockHttpServletResponse();
				TemplateEngine.getInstance().showBinaryContent(app, r, resp);
				assertEquals(c[1], resp.getContentType());
				assertTrue(resp.getHeader("content-disposition").startsWith(c[2]), resp.getHeader("content-disposition"));
				if (c[0].equals("1"))
					assertArrayEquals(pic, resp.getContentAsByteArray());
			}
			// a form over two tables: the query string's first condition is the other table's
			MockHttpServletRequest r = new MockHttpServletRequest(app, "GET", "/engine/showbinarycontent.jsp");
			r.addParameter("fieldalias", alias + ".pic");
			// Conditions are joined by @@; the row is still found when the alias's condition is
			// not the first.
			r.addParameter("querystring", "other.id=9@@" + alias + ".id=1");
			MockHttpServletResponse resp = new MockHttpServletResponse();
			TemplateEngine.getInstance().showBinaryContent(app, r, resp);
			assertArrayEquals(pic, resp.getContentAsByteArray());
			// showbinarycontent0.jsp: without the stored type
			r = new MockHttpServletRequest(app, "GET", "/engine/showbinarycontent0.jsp");
			r.addParameter("fieldalias", alias + ".pic");
			r.addParameter("querystring", alias + ".id=2");
			resp = new MockHttpServletResponse();
			// With false and BINARY_DEFAULT the stored type is ignored and the content is sent as
			// application/octet-stream.
			TemplateEngine.getInstance().showBinaryContent(app, r, resp, false, TemplateEngine.BINARY_DEFAULT);
			assertEquals("application/octet-stream", resp.getContentType());
			assertArrayEquals(new byte[] { 7 }, resp.getContentAsByteArray());
		} finally {
			conn.createStatement().execute("delete from UserTableDefine_sys where Alias='" + alias + "'");
			conn.createStatement().execute("drop table if exists " + table);
			ConnectionManager.close(conn);
		}
	}

	@Test
	void formIncludesLocalPageWithAppendedParameters(@TempDir Path root) throws Exception {
		// The included page is written under root/engine, so its context path is /engine/inc.htm.
		Files.createDirectories(root.resolve("engine"));
		Files.write(root.resolve("engine").resolve("inc.htm"), "<html><body>included page</body></html>".getBytes(StandardCharsets.UTF_8));
		MockServletContext app = webApp(root);
		// The include control points at /engine/inc.htm with appendPara set to 0.
		net.gartania.engine.control.FormDesign f = new net.gartania.engine.control.FormDesign("t_inc", new String[0], "<%C_inc%>",
				"[包含]\r\ncinc\r\ninc\r\n{\"includeUrl\":\"/engine/inc.htm\",\"appendPara\":\"0\"}");
		f.compile();
		MockHttpServletRequest r = new MockHttpServletRequest(app, "GET", "/engine/gettemplate.jsp");
		// The request uses the design's session, and temp_Id is given both as a parameter and in
		// the raw query string.
		r.setSession(f.session());
		r.addParameter("temp_Id", "" + f.tempId);
		r.setQueryString("temp_Id=" + f.tempId);
		MockHttpServletResponse resp = new MockHttpServletResponse();
		TemplateEngine.getInstance().showTemplate(app, r, resp);
		// The local page's body text appears in the rendered form, so the file was read through
		// the context.
		assertTrue(resp.getContentAsString().contains("included page"), resp.getContentAsString());
	}
}
