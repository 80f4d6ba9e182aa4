/*
 * Exercises the query assistant and field check rule pages through a logged-in ConsoleClient
 * against the shared database. Names carry a suffix taken from System.nanoTime, so each run looks
 * up rows by names that differ from earlier runs. assistant() and rule() find a row by walking the
 * paged lists. assistantJob adds, edits and deletes assistants, then adds and removes one item
 * tied to a list built with QueryListManagerActionTest's helpers. fieldVerifyJob covers function
 * and pattern rules, their derived grammar, the per-type rule view, deletion, definition errors
 * and import.
 */
package net.zalrovia.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.sylaria.common.PageObjectBean;
import net.zalrovia.eo.CustomTempQueryBean;
import net.zalrovia.eo.FieldVerifyBean;
import net.zalrovia.eo.QueryAssisBean;

/**
 * Query assistants and field check rules (AssistantManagerAction) through the front controller, against the
 * database.
 */
class AssistantManagerActionTest {

	private static final String MSG = "/sysadmin/Message.jsp";

	/**
	 * Requests list pages from 1 upward and returns the first bean whose name matches exactly; a
	 * null array counts as an empty page, and null is returned once the last page has been
	 * searched.
	 */
	static QueryAssisBean assistant(ConsoleClient c, String name) throws Exception {
		for (int page = 1; ; page++) {
			assertEquals("/sysadmin/QueryAssistantList.jsp", c.post("QueryAssistantList.pfm", "pageNumber", "" + page));
			PageObjectBean pob = (PageObjectBean) c.attr("assis");
			QueryAssisBean[] qabs = (QueryAssisBean[]) pob.getListObject();
			for (int i = 0; qabs != null && i < qabs.length; i++)
				if (name.equals(qabs[i].getAssisName()))
					return qabs[i];
			if (pob.isLastPage())
				return null;
		}
	}

	/**
	 * Uses the same paging search as assistant(), over the field check rule list and its
	 * fieldVerifyList attribute.
	 */
	static FieldVerifyBean rule(ConsoleClient c, String name) throws Exception {
		for (int page = 1; ; page++) {
			assertEquals("/sysadmin/ShowFieldVerifyList.jsp", c.post("ListFieldVerifyDefine.pfm", "pageNumber", "" + page));
			PageObjectBean pob = (PageObjectBean) c.attr("fieldVerifyList");
			FieldVerifyBean[] fvs = (FieldVerifyBean[]) pob.getListObject();
			for (int i = 0; fvs != null && i < fvs.length; i++)
				if (name.equals(fvs[i].getRuleName()))
					return fvs[i];
			if (pob.isLastPage())
				return null;
		}
	}

	@Test
	void assistantJob() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		// Keeps up to six digits of the nanosecond clock, for example 1234567890123 % 1000000
		// gives 890123.
		String n = "" + System.nanoTime() % 1000000;
		assertEquals("/sysadmin/DialogMessage.jsp", c.post("AddQueryAssistant.pfm", "assisName", "甲" + n, "description", "d"));
		assertEquals("成功保存数据", c.text("message"));
		c.post("AddQueryAssistant.pfm", "assisName", "乙" + n, "description", "d");
		// The ids are read back from the list by name, since the add responses are not used to get
		// them.
		String a = "" + assistant(c, "甲" + n).getId(), b = "" + assistant(c, "乙" + n).getId();

		assertEquals("/sysadmin/ShowQueryAssistant.jsp", c.post("ShowQueryAssistant.pfm", "id", b));
		c.post("ModifyQueryAssistant.pfm", "id", b, "assisName", "乙改" + n, "description", "e");
		assertEquals("成功修改数据", c.text("message"));
		assertEquals("e", assistant(c, "乙改" + n).getDescription());
		// Deleting answers with a script that reloads the list page rather than with a message.
		c.post("DeleteQueryAssistant.pfm", "id", a);
		assertTrue(c.text("javascript").contains("location = 'QueryAssistantList.pfm'"));
		assertEquals(null, assistant(c, "甲" + n));

		// its items: a template field paired with a list field
		String cls = QueryListManagerActionTest.newClass(c, "助手类" + n);
		String list = QueryListManagerActionTest.newList(c, cls, "助手表" + n);
		// The new item is tied to assistant b and to the list just created.
		c.post("AddCustomTempQueryItem.pfm", "id", b, "tId", "1", "qId", list, "fIds", "7", "qIds", "1");
		assertEquals("parent.refresh()", c.text("javascript"));
		assertEquals("/sysadmin/ListCustomTempQueryItem.jsp", c.post("ListCustomTempQueryItem.pfm", "id", b));
		CustomTempQueryBean[] cqbs = (CustomTempQueryBean[]) c.attr("cqbs");
		assertEquals(1, cqbs.length);
		c.post("RemoveCustomTempQueryItem.pfm", "id", b, "seqId", "" + cqbs[0].getSeqId());
		c.post("ListCustomTempQueryItem.pfm", "id", b);
		// After its only item is removed, the list action sets no cqbs array at all, not an empty
		// one.
		assertEquals(null, c.attr("cqbs"));

		// the ids are checked
		c.post("ModifyQueryAssistant.pfm", "id", "x", "assisName", "x");
		assertEquals("非法的Id号", c.text("message"));
		// An empty template id is refused with an alert script instead of a message page.
		c.post("AddCustomTempQueryItem.pfm", "id", b, "tId", "", "qId", list, "fIds", "7", "qIds", "1");
		assertEquals("alert(\"数据传入错误\");", c.text("javascript"));
		assertEquals(MSG, c.post("ListCustomTempQueryItem.pfm", "id", "x"));
		assertEquals("非法的Id值", c.text("message"));
	}

	@Test
	void fieldVerifyJob() throws Exception {
		ConsoleClient c = new ConsoleClient("admin", "admin123");
		String n = "" + System.nanoTime() % 1000000;
		// Each function parameter is written as a name followed by a $ type; the grammar derived
		// from it later lists the names v and len.
		assertEquals(MSG, c.post("AddFieldVerify.pfm", "ruleName", "长度" + n, "expressionType", "1", "alertMessage", "太长",
				"applyFieldType", "-1", "expression", "function checkLen(v $obj, len $int){ return true; }", "parameterNames", "长度"));
		assertEquals("新增字段校验规则成功", c.text("message"));
		c.post("AddFieldVerify.pfm", "ruleName", "数字" + n, "expressionType", "2", "alertMessage", "", "applyFieldType", "4",
				"expression", "^[0-9]+$", "parameterNames", "");
		FieldVerifyBean len = rule(c, "长度" + n), num = rule(c, "数字" + n);
		// For a function, the grammar joins the parameter names with "/" inside $( ); the pattern
		// rule, which has no parameter names, gets $(v).
		assertEquals("$(v/len)", len.getGrammar());
		assertEquals("$(v)", num.getGrammar());

		assertEquals("/sysadmin/ModifyFieldVerify.jsp", c.post("ShowFieldVerify.pfm", "id", "" + num.getId()));
		c.post("ModifyFieldVerify.pfm", "id", "" + num.getId(), "ruleName", "数字改" + n, "expressionType", "2", "alertMessage", "x",
				"applyFieldType", "4", "expression", "^[0-9]*$", "parameterNames", "");
		assertEquals("修改字段校验规则成功", c.text("message"));
		assertEquals("^[0-9]*$", rule(c, "数字改" + n).getExpression());
		assertEquals("/sysadmin/ShowFieldVerifyDefine.jsp", c.post("ShowFieldVerifyDefine.pfm", "type", "4"));
		// The per-type view for type 4 shows the renamed rule as HTML element text in user, and as
		// a quoted name followed by the type in the f1 script.
		assertTrue(c.text("user").contains(">数字改" + n + "<") && c.text("f1").contains("\"数字改" + n + "\",4,"));

		// Delete takes the parameter Id with a capital I, unlike the lowercase id the other
		// actions use.
		c.post("DeleteFieldVerify.pfm", "Id", "" + len.getId());
		assertEquals("删除字段校验规则成功", c.text("message"));
		assertEquals(null, rule(c, "长度" + n));

		// a function rule needs "function name(p $type, ...)"
		c.post("AddFieldVerify.pfm", "ruleName", "空" + n, "expressionType", "1", "applyFieldType", "-1", "expression", "");
		assertEquals("新增字段校验规则失败<br>函数定义错误，缺少function关键字", c.text("message"));
		// On failure the back link returns to the add form's view.
		assertEquals("AddFieldVerify.view", c.text("back_url"));
		c.post("AddFieldVerify.pfm", "ruleName", "空" + n, "expressionType", "1", "applyFieldType", "-1", "expression", "function f(a, b $int)");
		assertEquals("新增字段校验规则失败<br>未定义函数参数的数据类型", c.text("message"));
		// a tab after the keyword, and no space at all
		c.post("AddFieldVerify.pfm", "ruleName", "制表" + n, "expressionType", "1", "applyFieldType", "-1", "expression", "function\tf(v\t$obj)");
		assertEquals("新增字段校验规则成功", c.text("message"));
		// The rule accepted just above is removed again, found by its name.
		c.post("DeleteFieldVerify.pfm", "Id", "" + rule(c, "制表" + n).getId());

		// import from another database (here the same one), new ids
		assertEquals("/sysadmin/ListImpFieldVerify.jsp", c.post("ListImpFieldVerify.pfm", "fileName", "configuration.xml"));
		// Import reads rules from the database of the named configuration file, which here is the
		// same database, so the copied rule is stored again under a new id.
		c.post("ImportFieldVerify.pfm", "fileName", "configuration.xml", "id", "" + num.getId());
		assertEquals("字段校验规则导入成功", c.text("message"));
		// An empty selection is refused with a message instead of importing nothing.
		c.post("ImportFieldVerify.pfm", "fileName", "configuration.xml", "id", "");
		assertEquals("参数传入错误，导入对象选择为空", c.text("message"));
	}
}
