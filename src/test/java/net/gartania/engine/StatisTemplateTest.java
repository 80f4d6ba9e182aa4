/*
 * Checks that a statistics template (type s) can sum a column of saved rows. It posts two rows
 * with amounts 3 and 5 into a fresh edit template, then builds a query list class, a list and two
 * list items (title plain, amount summed), binds that list to a new statistics template and
 * compiles it. The steps must run in this order: rows exist before the query, the list exists
 * before it is bound, and the template is compiled before it is shown. The test then renders the
 * form and runs the statistics query, expecting both titles and the total 8 in the result.
 */
package net.gartania.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

import net.gartania.engine.common.MessageObject;
import net.zalrovia.action.ConsoleClient;

/**
 * A statistics template (type s) bound to a query list with a sum column, compiled in the console, shown and
 * posted to systemstatis.jsp.
 */
class StatisTemplateTest {

	/**
	 * Web context whose base path is src/main/webapp, so resource lookups by the engine resolve
	 * against that folder.
	 */
	private final MockServletContext app = new MockServletContext("src/main/webapp");

	/**
	 * Parameters come as flat name/value pairs: ("a","1","b","2") adds a=1 and b=2, and an odd
	 * count throws at params[i + 1].
	 */
	private MockHttpServletRequest request(String path, String... params) {
		MockHttpServletRequest r = new MockHttpServletRequest(app, "POST", path);
		for (int i = 0; i < params.length; i += 2)
			r.addParameter(params[i], params[i + 1]);
		return r;
	}

	@Test
	void statisticsTemplateCompiles() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		// The nanoTime suffix has at most six digits, giving each run its own table and list
		// names; the max(Id) lookups by name below still pick the newest row if a name repeats.
		String name = "t_st19_" + System.nanoTime() % 1000000;
		int[] ids = DataEngineTest.designEditTemplate(c, name, false);
		// Amounts 3 and 5 are the inputs to the sum 8 asserted at the end; each post must return
		// code 0.
		for (String[] v : new String[][] { { "甲", "3" }, { "乙", "5" } })
			assertEquals(0, DataEngine.getInstance().doPost(app, request("/engine/postdata.jsp", "temp_Id", "" + ids[0],
					"action_Type", "0", "title", v[0], "amount", v[1]), new MockHttpServletResponse()).getCode());

		// a query list: title, and amount summed (statMethod 2)
		c.post("AddQueryListClass.pfm", "parentId", "0", "name", name);
		// The post does not return the new class id, so it is read back by name.
		String cls = "" + DataEngineTest.queryInt("select max(Id) from QueryListClassDefine_sys where Name=?", name);
		c.post("AddQueryList.pfm", "classId", cls, "ListName", name, "style", "1", "pageSize", "10", "isShowTitleName", "1",
				"isShowSequence", "0", "paginationId", "0", "memo", "", "styleSheet", "", "sortFields", "", "attachHtml", "");
		String list = "" + DataEngineTest.queryInt("select max(Id) from QueryListDefine_sys where ListName=?", name);
		// Each entry is {field, caption, statMethod}: title is listed plainly (0), amount is
		// summed (2).
		for (String[] it : new String[][] { { "title", "标题", "0" }, { "amount", "数量", "2" } })
			c.post("AddListItem.pfm", "listId", list, "classId", cls, "fieldId", "" + DataEngineTest.fieldId(ids[1], it[0]),
					"fieldAlias", name + "." + it[0], "listItemName", it[1], "formControl", "0", "statMethod", it[2], "noWrap", "1", "url", "");

		// the statistics template, bound to the list, compiles and its form posts to systemstatis.jsp
		int sid = DataEngineTest.designTemplate(c, name + "s", "s", "", false,
				"<form>标题<input type=\"text\" name=\"qtitle\" dataFld=\"t\"></form>",
				name + ".title,标题," + DataEngineTest.fieldId(ids[1], "title") + ",qtitle,text,like,3,0,0");
		// The list is bound before compiling, so the compiled form targets the statistics page.
		c.post("SetTemplateQueryList.pfm", "temp_Id", "" + sid, "list_Id", list);
		DataEngineTest.compile(c, sid);
		MockHttpServletResponse resp = new MockHttpServletResponse();
		TemplateEngine.getInstance().showTemplate(app, request("/engine/gettemplate.jsp", "temp_Id", "" + sid), resp);
		String html = resp.getContentAsString();
		assertTrue(html.contains("action=\"systemstatis.jsp\""), html);

		// The test expects both rows in the result, so an empty qtitle does not filter them out.
		MessageObject mo = DataEngine.getInstance().doQuery(app, request("/engine/systemstatis.jsp", "temp_Id", "" + sid,
				"qtitle", ""), new MockHttpServletResponse());
		assertEquals(0, mo.getCode(), mo.getMessage());
		// The >...< checks match cell text between tags; 8 is 3 + 5 from the two posted rows.
		assertTrue(mo.getMessage().contains(">甲<") && mo.getMessage().contains(">乙<") && mo.getMessage().contains(">8<"), mo.getMessage());
	}
}
