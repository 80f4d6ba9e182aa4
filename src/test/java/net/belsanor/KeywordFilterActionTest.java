/*
 * Checks that a before-submit action refuses a save. A form is compiled, the keyword action class
 * is registered for it, and a keyword is added. A post whose title holds the keyword must fail
 * with the keyword in its message and write no row, while a plain title saves one row.
 */
package net.belsanor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.gartania.engine.common.MessageObject;
import net.gartania.engine.control.FormDesign;

/**
 * KeywordFilterAction as a form's before-submit action refuses a save whose text holds a keyword.
 */
class KeywordFilterActionTest {

	@Test
	void refusesSaveWithKeyword() throws Exception {
		FormDesign f = new FormDesign("t_kw", new String[0], "", "").compile();
		// Action_Type 1 registers the class to run before submit, so the refusal comes before any
		// row is written.
		FormDesign.update("insert into TemplateActionDefine_sys(Temp_Id,Id,Action_Type,Class) values(?,99,1,?)", f.tempId,
				KeywordFilterAction.class.getName());
		KeywordFilterAction.addKeyword("违禁词");
		MessageObject mo = f.post("action_Type", "0", "title", "含有违禁词的标题");
		assertEquals(-1, mo.getCode());
		assertTrue(mo.getMessage().contains("违禁词"), mo.getMessage());
		// Zero rows proves that the refused post wrote nothing, not just that it reported an
		// error.
		assertEquals(0, FormDesign.queryInt("select count(*) from " + f.table));
		assertEquals(0, f.post("action_Type", "0", "title", "正常标题").getCode());
		assertEquals(1, FormDesign.queryInt("select count(*) from " + f.table));
	}
}
