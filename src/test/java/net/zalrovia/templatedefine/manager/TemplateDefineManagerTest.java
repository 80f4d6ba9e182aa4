/*
 * Builds an edit-template parser with two text fields, gives only f2 a field permission, and
 * checks the bottom script that makeValidInputScript returns at index 1. The opening of f2's write
 * guard must come after f1's onblur function and before f2's, so f1's checks stay outside f2's
 * condition.
 */
package net.zalrovia.templatedefine.manager;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.zalrovia.eo.TemplateField;
import net.zalrovia.templatedefine.eo.EditTemplateParser;
import net.zalrovia.templatedefine.eo.PermissionBean;

/**
 * The input checks that compiling writes into an edit template (makeValidInputScript).
 */
class TemplateDefineManagerTest {

	@Test
	void fieldPermissionGuardsOnlyItsOwnChecks() throws Exception {
		EditTemplateParser parser = new EditTemplateParser();
		parser.setTemp_Id(1);
		parser.add(field("f1"));
		parser.add(field("f2"));
		parser.initNewFieldPermission();
		PermissionBean f2 = new PermissionBean("1{[a]}2{[b]}", "f2");
		// The permission text gives f2 a write condition that the script must wrap around f2's
		// checks.
		parser.getFieldPermission().put("f2", f2);
		String bottom = TemplateDefineManager.getInstance().makeValidInputScript(parser)[1];
		// f1's unique check stays outside the write condition of f2.
		int guard = bottom.indexOf("<%" + f2.getWriteIfStatement() + "{%>");
		// Passing the script as the message prints all of it when the order is wrong.
		assertTrue(guard > bottom.indexOf("function f1_onblur()") && bottom.indexOf("function f2_onblur()") > guard, bottom);
	}

	/**
	 * A text field of template 1, matching the parser's template id, whose name doubles as its
	 * display name.
	 */
	private static TemplateField field(String name) {
		TemplateField f = new TemplateField();
		f.setTemp_Id(1);
		f.setFormCtrlName(name);
		f.setFormCtrlType("text");
		f.setDisChinaName(name);
		f.setFieldType("varchar(20)");
		f.setPrintCell("$10(o)");
		return f;
	}
}
