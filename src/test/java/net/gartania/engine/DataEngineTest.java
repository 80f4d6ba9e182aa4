/*
 * Exercises the form engine end to end. Console posts create a table, design and compile
 * templates, and set up query lists. The engine's entry points are then called with mock requests
 * shaped like the /engine/ pages. Helpers build the console input, such as field-definition lines
 * and request parameter pairs, and a shared query helper checks the database. The tests cover
 * saving, editing, listing and deleting records, required fields, PDF output, submit actions, a
 * login component, and file and blob fields. They also cover upload folders and filling a PDF
 * form. Table and template names carry a nanoTime suffix so runs do not collide.
 */
package net.gartania.engine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.TextField;

import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.MessageObject;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.control.FormDesign;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.zalrovia.action.ConsoleClient;

/**
 * The form engine as the pages under /engine/ call it, on an edit template designed and compiled through the console.
 */
class DataEngineTest {

	/**
	 * The page console actions forward to on success, which is checked to confirm that a design
	 * step was accepted.
	 */
	private static final String MSG = "/sysadmin/Message.jsp";

	/**
	 * Rooted at the project's web app folder, so engine pages and resources load from the source
	 * tree.
	 */
	private final MockServletContext app = new MockServletContext("src/main/webapp");

	/**
	 * Binds each argument by position with setObject and returns the first column of the first row
	 * as an int. It returns -1 only when there is no row. An aggregate such as max over no rows
	 * still returns one null row, which getInt reads as 0.
	 */
	static int queryInt(String sql, Object... args) throws Exception {
		Connection conn = ConnectionManager.getInstance().getConnection();
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getInt(1) : -1;
			}
		} finally {
			ConnectionManager.close(conn);
		}
	}

	static int fieldId(int tableId, String field) throws Exception {
		return queryInt("select Id from UserTableField_sys where TableId=? and FieldName=?", tableId, field);
	}

	/**
	 * A template designed and compiled in the console: its page (bound elements carry dataFld, as the designer saves
	 * them) and its field lines "alias,name,fieldId,control,type,operator,useMethod,mustInput,isParameter"; returns temp_Id.
	 */
	static int designTemplate(ConsoleClient c, String name, String method, String variables, boolean binding, String body,
			String... fields) throws Exception {
		// When binding is off the flag goes under the name "-", so no dataBinding parameter
		// reaches the action.
		assertEquals(MSG, c.post("AddTemplate.pfm", "classId", "1", "templateName", name, "accessMethod", method, "cacheTime", "0",
				"variableDefine", variables, binding ? "dataBinding" : "-", "1"));
		// max(Temp_Id) picks the newest template of this name, which is the one just added.
		int tempId = queryInt("select max(Temp_Id) from TemplateDefine_sys where TemplateName=?", name);
		c.post("SaveTemplateContent.pfm", "temp_Id", "" + tempId, "permission", "", "templateContent",
				"<html><head><title>t</title><style>body{font-family:\"DejaVu Sans\"}</style></head><body>" + body + "</body></html>");
		// Id,FieldAlias,DisChinaName,Field_Id,FormCtrlName,FormCtrlType,Operator,DisplayStyle,UseMethod,AssisAlias,
		// IsMustInput,IsParameter,Example,Add_FieldAlias,Add_Field_Id,IsCodeItem,PrintCell
		StringBuilder def = new StringBuilder("[add]\r\n");
		for (String f : fields) {
			// A limit of -1 keeps trailing empty values, so every line yields nine values even
			// when the last ones are blank.
			String[] v = f.split(",", -1);
			// Spreads the nine values over the 17 columns listed above, leaving the rest empty and
			// IsCodeItem at 0. For example "t.title,标题,12,title,text,like,3,0,0" becomes
			// "0,t.title,标题,12,title,text,like,,3,,0,0,,,,0,".
			def.append("0,").append(v[0]).append(',').append(v[1]).append(',').append(v[2]).append(',').append(v[3]).append(',')
					.append(v[4]).append(',').append(v[5]).append(",,").append(v[6]).append(",,").append(v[7]).append(',').append(v[8])
					.append(",,,,0,\r\n");
		}
		c.post("SaveTemplateDefine.pfm", "temp_Id", "" + tempId, "fieldDefine", def.append("[update]\r\n[delete]\r\n").toString(),
				"componentValues", "");
		return tempId;
	}

	static void compile(ConsoleClient c, int tempId) throws Exception {
		// GenerateSystem.pfm compiles the template, and the message page must start with the
		// success text.
		assertEquals(MSG, c.post("GenerateSystem.pfm", "temp_Id", "" + tempId));
		assertTrue(c.text("message").startsWith("模板系统生成成功"), c.text("message"));
	}

	/**
	 * A table (id, title, amount) and an edit template over it (edit fields use method 2, the system id is
	 * CHECKSTRING addone, amount must be input), designed and compiled in the console; returns {temp_Id, tableId}.
	 */
	static int[] designEditTemplate(ConsoleClient c, String name, boolean binding) throws Exception {
		// Binds a mock request to the current thread through Spring's RequestContextHolder before
		// the console calls.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
		c.post("AddNewTable.pfm", "eglName", name, "cnnName", "测试表", "alias", name, "tabType", "0", "describle", "");
		int tableId = queryInt("select Id from UserTableDefine_sys where DbTableName=?", name);
		// Each row is {field, caption, SQL type, length, system flag, must-input flag}. Only id is
		// a system field and only amount must be input.
		String[][] fields = { { "id", "编号", "INT", "10", "1", "0" }, { "title", "标题", "VARCHAR", "50", "0", "0" },
				{ "amount", "数量", "INT", "10", "0", "1" } };
		String[] lines = new String[fields.length];
		StringBuilder body = new StringBuilder("<form>");
		for (int i = 0; i < fields.length; i++) {
			String[] f = fields[i];
			// isMayNull is the reverse of the system flag. Only the system field gets the addone
			// check string.
			assertEquals(MSG, c.post("AddNewTableField.pfm", "tableId", "" + tableId, "eglFieldName", f[0], "cnFieldName", f[1],
					"fieldType", f[2], "fieldLength", f[3], "precision", "0", "isMayNull", f[4].equals("1") ? "0" : "1",
					"isSysField", f[4], "defaultValue", "", "checkStr", f[4].equals("1") ? "addone" : "", "codeItem", ""));
			String type = f[0].equals("id") ? "hidden" : "text";
			// Builds the designer line with use method 2 and the empty operator. For amount this
			// gives "<name>.amount,数量,<field id>,amount,text,,2,1,0".
			lines[i] = name + "." + f[0] + "," + f[1] + "," + fieldId(tableId, f[0]) + "," + f[0] + "," + type + ",,2," + f[5] + "," + f[4];
			// dataFld is "<table>_<field>", the form the designer saves for a bound element.
			body.append(f[1]).append("<input type=\"").append(type).append("\" name=\"").append(f[0]).append("\" dataFld=\"")
					.append(name).append('_').append(f[0]).append("\">");
		}
		// BuildTable.pfm creates the physical table, so its field rows must all be added first.
		assertEquals(MSG, c.post("BuildTable.pfm", "tableId", "" + tableId));
		int tempId = designTemplate(c, name, "e", "", binding, body.append("</form>").toString(), lines);
		compile(c, tempId);
		return new int[] { tempId, tableId };
	}

	/**
	 * A query template over the edit template's table: query field qtitle (title like, use method 3) and a query list
	 * of page size 1 with columns title, amount and a delete column (link field id, "&lt;%$del:$%&gt;"); returns temp_Id.
	 */
	static int designQueryTemplate(ConsoleClient c, String name, int tableId) throws Exception {
		c.post("AddQueryListClass.pfm", "parentId", "0", "name", name);
		// Ids are read back with max by name, because the console answers with a page and not with
		// the new id.
		String cls = "" + queryInt("select max(Id) from QueryListClassDefine_sys where Name=?", name);
		c.post("AddQueryList.pfm", "classId", cls, "ListName", name, "style", "1", "pageSize", "1", "isShowTitleName", "1",
				"isShowSequence", "0", "paginationId", "0", "memo", "", "styleSheet", "", "sortFields", "", "attachHtml", "");
		String list = "" + queryInt("select max(Id) from QueryListDefine_sys where ListName=?", name);
		// The third column's url "<%$del:$%>" makes it the delete column, and it is bound to the
		// id field.
		String[][] items = { { "title", "标题", "" }, { "amount", "数量", "" }, { "id", "删除", "<%$del:$%>" } };
		for (String[] it : items)
			c.post("AddListItem.pfm", "listId", list, "classId", cls, "fieldId", "" + fieldId(tableId, it[0]), "fieldAlias",
					name + "." + it[0], "listItemName", it[1], "formControl", "0", "statMethod", "0", "noWrap", "1", "url", it[2]);
		// The delete item's ListFieldId is needed to attach the link parameter that passes the
		// record id.
		String delItem = "" + queryInt("select ListFieldId from ListItemDefine_sys where List_Id=? and FieldAlias=?", list, name + ".id");
		c.post("AddListLinkItem.pfm", "listId", list, "listFieldId", delItem, "classId", cls, "fieldId", "" + fieldId(tableId, "id"),
				"fieldAlias", name + ".id", "listParamName", "id", "paraType", "0");
		// Access method "q" makes a query template. Its one field qtitle filters title with "like"
		// under use method 3.
		int tempId = designTemplate(c, name + "q", "q", "", false, "<form>标题<input type=\"text\" name=\"qtitle\" dataFld=\"t\"></form>",
				name + ".title,标题," + fieldId(tableId, "title") + ",qtitle,text,like,3,0,0");
		c.post("SetTemplateQueryList.pfm", "temp_Id", "" + tempId, "list_Id", list);
		compile(c, tempId);
		return tempId;
	}

	/**
	 * Parameters come as name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException
	 * on the last name.
	 */
	MockHttpServletRequest request(String path, String... params) {
		MockHttpServletRequest r = new MockHttpServletRequest(app, "POST", path);
		for (int i = 0; i < params.length; i += 2)
			r.addParameter(params[i], params[i + 1]);
		return r;
	}

	MockHttpServletResponse show(String... params) throws Exception {
		MockHttpServletResponse resp = new MockHttpServletResponse();
		TemplateEngine.getInstance().showTemplate(app, request("/engine/gettemplate.jsp", params), resp);
		return resp;
	}

	/**
	 * Prepends temp_Id to the field pairs and posts them as postdata.jsp would.
	 */
	MessageObject post(String tid, String... fields) {
		String[] params = new String[fields.length + 2];
		params[0] = "temp_Id";
		params[1] = tid;
		System.arraycopy(fields, 0, params, 2, fields.length);
		return DataEngine.getInstance().doPost(app, request("/engine/postdata.jsp", params), new MockHttpServletResponse());
	}

	/**
	 * Fails the test on any non-zero code and returns the message, which holds the rendered list
	 * page.
	 */
	String query(String qid, String... params) {
		String[] all = new String[params.length + 2];
		all[0] = "temp_Id";
		all[1] = qid;
		System.arraycopy(params, 0, all, 2, params.length);
		MessageObject mo = DataEngine.getInstance().doQuery(app, request("/engine/systemquery.jsp", all), new MockHttpServletResponse());
		assertEquals(0, mo.getCode(), mo.getMessage());
		return mo.getMessage();
	}

	@Test
	void editTemplateJob() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		String name = "t_hp13_" + System.nanoTime() % 1000000;
		int[] ids = designEditTemplate(c, name, false);
		String tid = "" + ids[0];

		// the form for a new record (gettemplate.jsp), with the client check of the must-input field
		String html = show("temp_Id", tid, "edittype", "0").getContentAsString();
		assertTrue(html.contains("postdata.jsp") && html.contains("name=\"title\""), html);
		// The must-input check names the caption "数量" and the form "frm_Edit_<temp_Id>".
		assertTrue(html.contains("if(!isNotBlank(\"数量\",document.frm_Edit_" + tid + ".amount,"), html);

		// two records saved (postdata.jsp)
		for (String[] v : new String[][] { { "甲", "3" }, { "乙", "5" } })
			assertEquals(0, post(tid, "action_Type", "0", "title", v[0], "amount", v[1]).getCode());
		assertEquals(2, queryInt("select count(*) from " + name));
		// Ids come from the addone check, so the smaller id is the first record saved.
		int first = queryInt("select min(id) from " + name);

		// one changed; the edit form shows its values; read back as the form's XML data (getresult.jsp)
		MessageObject mo = post(tid, "action_Type", "1", "id", "" + first, "title", "甲改", "amount", "4");
		assertEquals(0, mo.getCode(), mo.getMessage());
		// querystring selects the record as "<table alias>.id=<value>".
		html = show("temp_Id", tid, "edittype", "1", "querystring", name + ".id=" + first).getContentAsString();
		assertTrue(html.contains("name=\"title\" value=\"甲改\"") && html.contains("name=\"amount\" value=\"4\""), html);
		html = show("temp_Id", tid, "edittype", "1", "querystring", name + ".id=" + queryInt("select max(id) from " + name)).getContentAsString();
		assertTrue(html.contains("name=\"title\" value=\"乙\""), html);
		DataEngine de = DataEngine.getInstance();
		MockHttpServletRequest xr = request("/engine/getresult.jsp", "temp_Id", tid, "querystring", name + ".id=" + first);
		Template t = de.getTemplate(xr);
		// Builds the parameters getresult.jsp would build, as edit type 1 with the same query
		// string. The template's connection is closed in the finally block.
		CommonTemplatePara para = new CommonTemplatePara(t);
		para.setEditType(1);
		para.setQueryString(name + ".id=" + first);
		Connection conn = DataEngine.getConnection(t);
		String xml;
		try {
			xml = de.readUserXMLData(xr, conn, t, para, null);
		} finally {
			DataEngine.closeConnection(conn);
		}
		assertTrue(xml.contains("甲改") && xml.contains("4"), xml);
		// Still two rows, so the change updated in place instead of inserting.
		assertEquals(2, queryInt("select count(*) from " + name));

		// listed by a query template (systemquery.jsp), one record a page, paged, sorted, filtered
		String qid = "" + designQueryTemplate(c, name, ids[1]);
		assertTrue(show("temp_Id", qid).getContentAsString().contains("action=\"systemquery.jsp\""));
		String page = query(qid, "qtitle", "");
		// With page size 1, two records give a total of 2 pages, and the first page shows only the
		// changed record.
		assertTrue(page.contains(">甲改<") && !page.contains(">乙<") && page.contains("name=\"totalPage\" value=\"2\""), page);
		assertTrue(query(qid, "qtitle", "", "currentPage", "2").contains(">乙<"));
		// Sorting by amount descending puts 乙 (5) before 甲改 (4) and marks the column with the sort
		// image.
		page = query(qid, "qtitle", "", "otherSortField", name + ".amount desc");
		assertTrue(page.contains(">乙<") && page.contains("<img src=\"simg/sort1.gif\">"), page);
		// The like filter on title leaves only 乙, so one page.
		page = query(qid, "qtitle", "乙");
		assertTrue(page.contains(">乙<") && page.contains("name=\"totalPage\" value=\"1\""), page);

		// the first deleted from its line (deletelinedata.jsp, posted from the list page: column 2 is the delete link)
		assertTrue(page.contains("deleteLine(2,"), page);
		MockHttpServletRequest d = request("/engine/deletelinedata.jsp", "temp_Id", qid, "fieldAlias", "2", "ids", "" + first);
		// Without a referer the delete is refused as a post from an unknown address. With a
		// referer from systemquery.jsp it goes through.
		assertEquals("非法地址的数据提交", de.deleteLineData(d).getMessage());
		d.addHeader("referer", "http://localhost/engine/systemquery.jsp");
		assertEquals(0, de.deleteLineData(d).getCode());
		assertEquals(1, queryInt("select count(*) from " + name));
		assertEquals(0, queryInt("select count(*) from " + name + " where id=?", first));
	}

	@Test
	void requiredFieldRefused() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		String name = "t_hp13r_" + System.nanoTime() % 1000000;
		String tid = "" + designEditTemplate(c, name, true)[0];
		// amount is a must-input field: left empty, the record is refused and nothing is saved
		MessageObject mo = post(tid, "action_Type", "0", "title", "丙", "amount", "");
		assertEquals(-1, mo.getCode());
		assertTrue(mo.getMessage().contains("数量"), mo.getMessage());
		assertEquals(0, queryInt("select count(*) from " + name));
		// no template id
		assertEquals("模板ID错误！", DataEngine.getInstance().doPost(app, request("/engine/postdata.jsp"), new MockHttpServletResponse()).getMessage());
		// with data binding the edit form loads the record from getresult.jsp
		String html = show("temp_Id", tid, "edittype", "1", "querystring", "id=1").getContentAsString();
		// With data binding the edit form points at getresult.jsp with the same temp_Id and query
		// string instead of printing values.
		assertTrue(html.contains("src=\"getresult.jsp?temp_Id=" + tid + "&querystring=id=1\""), html);
	}

	@Test
	void pdfOfRecord() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		String name = "t_hp13p_" + System.nanoTime() % 1000000;
		int[] ids = designEditTemplate(c, name, false);
		assertEquals(0, post("" + ids[0], "action_Type", "0", "title", "Pdf", "amount", "7").getCode());
		String qs = name + ".id=" + queryInt("select max(id) from " + name);
		// a view template whose pdfFonts variable names a font file of this machine
		int vid = designTemplate(c, name + "v", "v", "pdfFonts=/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf", false,
				"<p>Title: <span name=\"title\" dataFld=\"t\"></span></p>", name + ".title,标题," + fieldId(ids[1], "title") + ",title,,,1,0,0",
				name + ".id,编号," + fieldId(ids[1], "id") + ",id,,,1,0,1");
		compile(c, vid);
		MockHttpServletRequest r = request("/engine/createpdf.jsp", "temp_Id", "" + vid, "querystring", qs);
		MockHttpServletResponse resp = new MockHttpServletResponse();
		TemplateEngine.getInstance().createPdfByTemplate(r, resp);
		// On failure the engine's message attribute is shown as the assertion text.
		assertEquals("application/pdf", resp.getContentType(), (String) r.getAttribute("message"));
		assertTrue(new String(resp.getContentAsByteArray(), 0, 5).equals("%PDF-"));
		// only view templates are output as PDF
		r = request("/engine/createpdf.jsp", "temp_Id", "" + ids[0], "querystring", qs);
		resp = new MockHttpServletResponse();
		TemplateEngine.getInstance().createPdfByTemplate(r, resp);
		assertEquals("message.jsp", resp.getForwardedUrl());
		assertEquals("当前模板内容输出只能是显示模板", r.getAttribute("message"));
	}

	/** An after-submit action that ends the post once the data is saved. */
	public static class EndAction implements I_TemplateAction {
		/**
		 * Returning END stops the post after this after-submit action, and the save must still
		 * succeed.
		 */
		public int execute(TemplateContext context) {
			return END;
		}

		public String getErrorMessage() {
			return null;
		}
	}

	@Test
	void afterActionEndingThePost() throws Exception {
		FormDesign f = new FormDesign("t_end", new String[0], "", "").compile();
		// Action_Type 2 registers the class to run after submit, where the before-submit type is
		// 1.
		FormDesign.update("insert into TemplateActionDefine_sys(Temp_Id,Id,Action_Type,Class) values(?,99,2,?)", f.tempId,
				EndAction.class.getName());
		MessageObject mo = f.post("action_Type", "0", "title", "ended");
		assertEquals(0, mo.getCode(), mo.getMessage());
		// One row shows that ending the post after submit does not undo the saved record.
		assertEquals(1, FormDesign.queryInt("select count(*) from " + f.table));
	}

	@Test
	void loginComponentPost() throws Exception {
		// a user table (login id in title, password in pwd) and a view template holding only a login component
		FormDesign users = new FormDesign("t_i20u", new String[] { "pwd" }, "", null).compile();
		assertEquals(0, users.post("action_Type", "0", "title", "u20", "pwd", "p20").getCode());
		// The body holds only the component tag, so the template has no bound fields and no field
		// lines.
		int vid = designTemplate(users.console, users.table + "v", "v", "", false, "<%C_lg%>");
		// The component section gives a caption, the type login, the name lg matching the tag, and
		// a JSON configuration naming the user table, the login and password columns, and the page
		// shown on success.
		users.console.post("SaveTemplateDefine.pfm", "temp_Id", "" + vid, "fieldDefine", "[add]\r\n[update]\r\n[delete]\r\n",
				"componentValues", "[登录]\r\nlogin\r\nlg\r\n{\"tableName\":\"" + users.table
						+ "\",\"loginId\":\"title\",\"password\":\"pwd\",\"success\":\"/engine/blank.htm\"}");
		compile(users.console, vid);
		// procedure.jsp: a wrong password goes back to the form with the component's message, the right one signs in
		String url = "/engine/gettemplate.jsp?temp_Id=" + vid;
		// url is where a failed sign-in forwards back to, carrying the component's message.
		MockHttpServletRequest r = request("/engine/procedure.jsp", "temp_Id", "" + vid, "userName", "u20", "password", "bad", "url", url);
		MockHttpServletResponse resp = new MockHttpServletResponse();
		DataEngine.getInstance().doPostWithNoField(app, r, resp);
		assertEquals("密码错误", r.getAttribute("message"), resp.getContentAsString());
		assertEquals(url, resp.getForwardedUrl());
		r = request("/engine/procedure.jsp", "temp_Id", "" + vid, "userName", "u20", "password", "p20", "url", url);
		resp = new MockHttpServletResponse();
		DataEngine.getInstance().doPostWithNoField(app, r, resp);
		// A right password redirects to the configured success page and puts an Operator for the
		// user in the session.
		assertEquals("/engine/blank.htm", resp.getRedirectedUrl(), resp.getContentAsString());
		assertEquals("u20", ((Operator) r.getSession().getAttribute("user_Info")).getUserId());
	}

	@Test
	void blobFieldSaved() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		String name = "t_i20b_" + System.nanoTime() % 1000000;
		// A BLOB file field with no length, so the file's bytes go into the row itself.
		String tid = designFileTemplate(c, name, "BLOB", "0");
		// a file posted with a new record (multipart postdata.jsp), then replaced by a change; each shown back byte for byte
		byte[][] files = { { 1, 2, 0, (byte) 255 }, { 9, 8 } };
		for (int i = 0; i < files.length; i++) {
			// The first pass inserts with an empty id (action_Type 0). The second changes the
			// newest record (action_Type 1), so the second file replaces the first.
			String id = i == 0 ? "" : "" + queryInt("select max(id) from " + name);
			MessageObject mo = DataEngine.getInstance().doPost(app, TemplateEngineTest.multipart(app, "/engine/postdata.jsp",
					new String[] { "temp_Id", "" + tid, "action_Type", "" + i, "id", id }, new Object[][] { { "doc", "f" + i + ".bin", files[i] } }),
					new MockHttpServletResponse());
			assertEquals(0, mo.getCode(), mo.getMessage());
			MockHttpServletRequest r = request("/engine/showbinarycontent.jsp", "fieldalias", name + ".doc", "querystring",
					name + ".id=" + queryInt("select max(id) from " + name));
			MockHttpServletResponse resp = new MockHttpServletResponse();
			TemplateEngine.getInstance().showBinaryContent(app, r, resp);
			// The download name is the uploaded file's name, and the body must match the posted
			// bytes exactly, including 0 and 255.
			assertEquals("attachment; filename=\"f" + i + ".bin\"", resp.getHeader("content-disposition"));
			assertArrayEquals(files[i], resp.getContentAsByteArray());
		}
		// One row remains because the second post was a change.
		assertEquals(1, queryInt("select count(*) from " + name));
	}

	/** An edit template over a table (id, doc of the given type) with the file field doc; returns temp_Id. */
	static String designFileTemplate(ConsoleClient c, String name, String docType, String docLength) throws Exception {
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
		c.post("AddNewTable.pfm", "eglName", name, "cnnName", "文件表", "alias", name, "tabType", "0", "describle", "");
		int tableId = queryInt("select Id from UserTableDefine_sys where DbTableName=?", name);
		for (String[] f : new String[][] { { "id", "INT", "10", "1" }, { "doc", docType, docLength, "0" } })
			assertEquals(MSG, c.post("AddNewTableField.pfm", "tableId", "" + tableId, "eglFieldName", f[0], "cnFieldName", f[0],
					"fieldType", f[1], "fieldLength", f[2], "precision", "0", "isMayNull", f[3].equals("1") ? "0" : "1", "isSysField", f[3],
					"defaultValue", "", "checkStr", f[3].equals("1") ? "addone" : "", "codeItem", ""));
		assertEquals(MSG, c.post("BuildTable.pfm", "tableId", "" + tableId));
		// Reloads the table definitions into the console session, so the template design that
		// follows sees the new table.
		c.post("RefreshDefineInSession.pfm");
		int tid = designTemplate(c, name, "e", "", false,
				"<form><input type=\"hidden\" name=\"id\" dataFld=\"i\"><input type=\"file\" name=\"doc\" dataFld=\"d\"></form>",
				name + ".id,编号," + fieldId(tableId, "id") + ",id,hidden,,2,0,1", name + ".doc,文件," + fieldId(tableId, "doc") + ",doc,file,,2,0,0");
		compile(c, tid);
		return "" + tid;
	}

	/**
	 * Posts a multipart save whose file content is the file name's bytes, and fails on any
	 * non-zero code.
	 */
	static void postFile(MockServletContext web, String tid, String file, String... fields) throws Exception {
		String[] all = new String[fields.length + 2];
		all[0] = "temp_Id";
		all[1] = tid;
		System.arraycopy(fields, 0, all, 2, fields.length);
		MessageObject mo = DataEngine.getInstance().doPost(web, TemplateEngineTest.multipart(web, "/engine/postdata.jsp", all,
				new Object[][] { { "doc", file, file.getBytes() } }), new MockHttpServletResponse());
		assertEquals(0, mo.getCode(), mo.getMessage());
	}

	@Test
	void changedFileRemovesTheRecordsOwnFile(@TempDir Path root) throws Exception {
		String name = "t_i31f_" + System.nanoTime() % 1000000;
		String tid = designFileTemplate(new ConsoleClient("admin", "admin123"), name, "VARCHAR", "200");
		MockServletContext web = TemplateEngineTest.webApp(root);
		// Files for this template are stored under WEB-INF/attachment/t<temp_Id>. other.txt stands
		// in for a file owned by another record.
		Path dir = Files.createDirectories(root.resolve("WEB-INF/attachment/t" + tid));
		Files.write(dir.resolve("other.txt"), new byte[] { 1 }); // another record's file in the same folder
		postFile(web, tid, "a.txt", "action_Type", "0", "id", "");
		// a change replacing the file, its hidden code naming the other file: the record's own a.txt goes, other.txt stays
		postFile(web, tid, "b.txt", "action_Type", "1", "id", "" + queryInt("select max(id) from " + name),
				name + "_doc_code", "/WEB-INF/attachment/t" + tid + "/other.txt");
		assertTrue(Files.exists(dir.resolve("other.txt")));
		assertTrue(Files.exists(dir.resolve("b.txt")) && !Files.exists(dir.resolve("a.txt")));
	}

	@Test
	void fileSavePathKeptInAttachmentFolder(@TempDir Path root) throws Exception {
		String name = "t_i31p_" + System.nanoTime() % 1000000;
		String tid = designFileTemplate(new ConsoleClient("admin", "admin123"), name, "VARCHAR", "200");
		MockServletContext web = TemplateEngineTest.webApp(root);
		Files.createDirectories(root.resolve("upload"));
		Files.createDirectories(root.resolve("WEB-INF/attachment/own"));
		// a save path in the attachment folder is taken; one in a served folder of the web app is not
		postFile(web, tid, "a.txt", "action_Type", "0", "id", "", "_fileSavePath", "/WEB-INF/attachment/own");
		assertTrue(Files.exists(root.resolve("WEB-INF/attachment/own/a.txt")));
		// A save path in a folder the web app serves is ignored, and the file falls back to the
		// template's own attachment folder.
		postFile(web, tid, "c.txt", "action_Type", "0", "id", "", "_fileSavePath", "/upload");
		assertTrue(!Files.exists(root.resolve("upload/c.txt")) && Files.exists(root.resolve("WEB-INF/attachment/t" + tid + "/c.txt")));
	}

	@Test
	void pdfFormFilledWithRecord(@TempDir Path root) throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		String name = "t_pdff_" + System.nanoTime() % 1000000;
		int[] ids = designEditTemplate(c, name, false);
		assertEquals(0, post("" + ids[0], "action_Type", "0", "title", "报告 2027", "amount", "7").getCode());
		// engine/template/<temp_Id>.pdf: an AcroForm with a field named after the form field title
		Files.createDirectories(root.resolve("engine/template"));
		Document d = new Document();
		PdfWriter w = PdfWriter.getInstance(d, Files.newOutputStream(root.resolve("engine/template/" + ids[0] + ".pdf")));
		d.open();
		d.add(new Paragraph("form"));
		// The AcroForm field is named "title", matching the form field whose value is filled in.
		w.addAnnotation(new TextField(w, new Rectangle(50, 700, 300, 730), "title").getTextField());
		d.close();
		MockHttpServletRequest r = new MockHttpServletRequest(TemplateEngineTest.webApp(root), "GET", "/engine/showpdffile.jsp");
		r.addParameter("temp_Id", "" + ids[0]);
		r.addParameter("querystring", name + ".id=" + queryInt("select max(id) from " + name));
		MockHttpServletResponse resp = new MockHttpServletResponse();
		TemplateEngine.getInstance().showPdfFile(r.getServletContext(), r, resp);
		assertEquals("application/pdf", resp.getContentType(), (String) r.getAttribute("message"));
		// the flattened field shows the value in the font's encoding UniGB-UCS2-H (UCS-2, big-endian)
		String value = new String("报告 2027".getBytes("UTF-16BE"), "ISO-8859-1");
		PdfReader pdf = new PdfReader(resp.getContentAsByteArray());
		boolean shown = false;
		// Scans every object from 1 to below the xref size and decompresses each stream, because
		// the flattened value may sit in any content stream.
		for (int i = 1; i < pdf.getXrefSize(); i++)
			if (pdf.getPdfObject(i) instanceof PRStream)
				shown |= new String(PdfReader.getStreamBytes((PRStream) pdf.getPdfObject(i)), "ISO-8859-1").contains(value);
		assertTrue(shown);
	}
}
