package net.gartania.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import net.gartania.engine.common.MessageObject;
import net.sylaria.common.ConnectionManager;
import net.zalrovia.action.ConsoleClient;

/**
 * The form engine as the pages under /engine/ call it, on an edit template designed and compiled through the console.
 */
class DataEngineTest {

	private static final String MSG = "/sysadmin/Message.jsp";

	private final MockServletContext app = new MockServletContext("src/main/webapp");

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

	/**
	 * A table (id, title, amount) and an edit template over it, designed and compiled in the console; returns
	 * {temp_Id, tableId}.
	 */
	static int[] designEditTemplate(ConsoleClient c, String name) throws Exception {
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
		c.post("AddNewTable.pfm", "eglName", name, "cnnName", "测试表", "alias", name, "tabType", "0", "describle", "");
		int tableId = queryInt("select Id from UserTableDefine_sys where DbTableName=?", name);
		String[][] fields = { { "id", "编号", "INT", "10", "1", "0" }, { "title", "标题", "VARCHAR", "50", "0", "0" },
				{ "amount", "数量", "INT", "10", "0", "1" } };
		for (String[] f : fields)
			assertEquals(MSG, c.post("AddNewTableField.pfm", "tableId", "" + tableId, "eglFieldName", f[0], "cnFieldName", f[1],
					"fieldType", f[2], "fieldLength", f[3], "precision", "0", "isMayNull", f[4].equals("1") ? "0" : "1",
					"isSysField", f[4], "defaultValue", "", "checkStr", f[4].equals("1") ? "addone" : "", "codeItem", ""));
		assertEquals(MSG, c.post("BuildTable.pfm", "tableId", "" + tableId));

		assertEquals(MSG, c.post("AddTemplate.pfm", "classId", "1", "templateName", name, "accessMethod", "e", "cacheTime", "0"));
		int tempId = queryInt("select max(Temp_Id) from TemplateDefine_sys where TemplateName=?", name);
		c.post("SaveTemplateContent.pfm", "temp_Id", "" + tempId, "permission", "", "templateContent",
				"<html><head><title>t</title></head><body><form>标题<input type=\"text\" name=\"title\">"
						+ "数量<input type=\"text\" name=\"amount\"><input type=\"hidden\" name=\"id\"></form></body></html>");
		StringBuilder def = new StringBuilder("[add]\r\n");
		for (String[] f : fields) {
			int fieldId = queryInt("select Id from UserTableField_sys where TableId=? and FieldName=?", tableId, f[0]);
			// Id,FieldAlias,DisChinaName,Field_Id,FormCtrlName,FormCtrlType,Operator,DisplayStyle,UseMethod,AssisAlias,
			// IsMustInput,IsParameter,Example,Add_FieldAlias,Add_Field_Id,IsCodeItem,PrintCell
			def.append("0,").append(name).append('.').append(f[0]).append(',').append(f[1]).append(',').append(fieldId)
					.append(',').append(f[0]).append(',').append(f[0].equals("id") ? "hidden" : "text").append(",,,2,,")
					.append(f[5]).append(',').append(f[4]).append(",,,,0,\r\n");
		}
		def.append("[update]\r\n[delete]\r\n");
		c.post("SaveTemplateDefine.pfm", "temp_Id", "" + tempId, "fieldDefine", def.toString(), "componentValues", "");
		assertEquals(MSG, c.post("GenerateSystem.pfm", "temp_Id", "" + tempId));
		assertTrue(c.text("message").startsWith("编译成功") || c.text("message").contains("成功"), c.text("message"));
		return new int[] { tempId, tableId };
	}

	MockHttpServletRequest request(String path, String... params) {
		MockHttpServletRequest r = new MockHttpServletRequest(app, "POST", path);
		for (int i = 0; i < params.length; i += 2)
			r.addParameter(params[i], params[i + 1]);
		return r;
	}

	@Test
	void editTemplateJob() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		String name = "t_hp13_" + System.nanoTime() % 1000000;
		int[] ids = designEditTemplate(c, name);
		String tid = "" + ids[0];

		// the form for a new record (gettemplate.jsp)
		MockHttpServletRequest r = request("/engine/gettemplate.jsp", "temp_Id", tid, "edittype", "0");
		MockHttpServletResponse resp = new MockHttpServletResponse();
		TemplateEngine.getInstance().showTemplate(app, r, resp);
		String html = resp.getContentAsString();
		assertTrue(html.contains("postdata.jsp") && html.contains("name=\"title\""), html);

		// two records saved (postdata.jsp)
		DataEngine de = DataEngine.getInstance();
		for (String[] v : new String[][] { { "甲", "3" }, { "乙", "5" } }) {
			MessageObject mo = de.doPost(app, request("/engine/postdata.jsp", "temp_Id", tid, "action_Type", "0", "title", v[0],
					"amount", v[1]), new MockHttpServletResponse());
			assertEquals(0, mo.getCode(), mo.getMessage());
		}
		assertEquals(2, queryInt("select count(*) from " + name));
		int first = queryInt("select min(id) from " + name);

		// one changed, then read back as the form's XML data (getresult.jsp)
		MessageObject mo = de.doPost(app, request("/engine/postdata.jsp", "temp_Id", tid, "action_Type", "1", "id", "" + first,
				"title", "甲改", "amount", "4"), new MockHttpServletResponse());
		assertEquals(0, mo.getCode(), mo.getMessage());
		MockHttpServletRequest xr = request("/engine/getresult.jsp", "temp_Id", tid, "querystring", "id=" + first);
		Template t = de.getTemplate(xr);
		CommonTemplatePara para = new CommonTemplatePara(t);
		para.setEditType(1);
		para.setQueryString("id=" + first);
		Connection conn = DataEngine.getConnection(t);
		String xml;
		try {
			xml = de.readUserXMLData(xr, conn, t, para, null);
		} finally {
			DataEngine.closeConnection(conn);
		}
		assertTrue(xml.contains("甲改") && xml.contains("4"), xml);
		assertEquals(2, queryInt("select count(*) from " + name));
	}

	@Test
	void requiredFieldRefused() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		String name = "t_hp13r_" + System.nanoTime() % 1000000;
		String tid = "" + designEditTemplate(c, name)[0];
		// amount is a must-input field: left empty, the record is refused and nothing is saved
		MessageObject mo = DataEngine.getInstance().doPost(app, request("/engine/postdata.jsp", "temp_Id", tid, "action_Type", "0",
				"title", "丙", "amount", ""), new MockHttpServletResponse());
		assertEquals(-1, mo.getCode());
		assertTrue(mo.getMessage().contains("数量"), mo.getMessage());
		assertEquals(0, queryInt("select count(*) from " + name));
		// no template id
		assertEquals("模板ID错误！", DataEngine.getInstance().doPost(app, request("/engine/postdata.jsp"), new MockHttpServletResponse()).getMessage());
	}
}
