/*
 * Calls the sub-table's private script builder twice through reflection and checks that each field
 * is prefixed with the table name exactly once and that both builds are identical.
 */
package net.gartania.engine.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/** The calculation script of a sub-table names its fields with the table's own prefix, once. */
class UnFixedTableTest {

	@Test
	void calculationScriptIsTheSameWhenBuiltAgain() throws Exception {
		UnFixedTable t = new UnFixedTable();
		t.setName("tab1");
		t.setAttribute("{\"dataItem\":\"FD[price]*FD[qty],2\"}", false);
		// The builder is private, so it is looked up by its parameter types and made accessible
		// before being invoked.
		Method m = UnFixedTable.class.getDeclaredMethod("addCalcuteJavaScript", HashMap.class, StringBuffer.class);
		m.setAccessible(true);
		StringBuffer first = new StringBuffer(), second = new StringBuffer();
		m.invoke(t, new HashMap(), first);
		// If the second build gained another prefix, such as tab1_tab1_price, the two buffers
		// would differ.
		m.invoke(t, new HashMap(), second);
		// The attribute's FD[price]*FD[qty] must come out with the name tab1 prefixed to both
		// fields.
		assertTrue(first.indexOf("FD[tab1_price]*FD[tab1_qty]") != -1, first.toString());
		assertEquals(first.toString(), second.toString());
	}
}
