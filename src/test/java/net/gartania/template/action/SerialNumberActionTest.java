/*
 * Binds SerialNumberAction to a form and checks two things. Each save with an empty sn gets the
 * current date followed by a three-digit counter. A save that already carries an sn keeps it. The
 * sequence row and the serial variable are written before compiling, and the action row after.
 */
package net.gartania.template.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import net.gartania.engine.control.FormDesign;

/**
 * SerialNumberAction bound to a form as its before-submit action (TemplateActionDefine_sys), configured by the
 * template variable serial.
 */
class SerialNumberActionTest {

	@Test
	void eachSaveTakesTheNextNumberOfTheDay() throws Exception {
		FormDesign f = new FormDesign("t_sn", new String[] { "sn" }, "", "");
		// An id derived from the template id gives each form its own sequence row.
		int seq = 100000 + f.tempId;
		FormDesign.update("insert into Sequence_sys(Id,SerialNumber,Description) values(?,null,'测试')", seq);
		// The variable has the form serial=<sequence id>#<table>.sn,3, naming the sequence, the
		// column to fill and, going by the expected values, three digits.
		FormDesign.update("update TemplateDefine_sys set VariableDefine=? where Temp_Id=?", "serial=" + seq + "#" + f.table + ".sn,3", f.tempId);
		f.compile();
		// The action row gets id 99 and type 1.
		FormDesign.update("insert into TemplateActionDefine_sys(Temp_Id,Id,Action_Type,Class) values(?,99,1,?)", f.tempId,
				SerialNumberAction.class.getName());
		for (int i = 0; i < 2; i++)
			assertEquals(0, f.post("action_Type", "0", "title", "t" + i, "sn", "").getCode());
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// Two saves give the date followed by 001 and 002, in id order.
		assertEquals(day + "001," + day + "002", FormDesign.queryString("select group_concat(sn order by id) from " + f.table));
		// a number already given is kept
		assertEquals(0, f.post("action_Type", "0", "title", "t", "sn", "A-7").getCode());
		// Exactly one row keeps the given A-7.
		assertTrue(FormDesign.queryInt("select count(*) from " + f.table + " where sn='A-7'") == 1);
	}
}
