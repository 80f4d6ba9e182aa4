package net.gartania.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

class TemplateFieldTest {

	private static FieldDataTypeValue value(int type, Object v) {
		FieldDataTypeValue dt = new FieldDataTypeValue();
		dt.setDataType(type);
		dt.setValue(v);
		return dt;
	}

	@Test
	void convertsValuesByDataTypeAndFieldFormat() {
		TemplateField plain = new TemplateField();
		Timestamp ts = Timestamp.valueOf("2024-03-05 14:07:09");
		// dates without a field format: date part only for type 8, full time for 128
		assertEquals("2024-03-05", plain.getFieldValue(value(8, java.sql.Date.valueOf("2024-03-05"))));
		assertEquals("2024-03-05 14:07:09", plain.getFieldValue(value(128, ts)));
		// integers and text pass unchanged, an empty value gives null (text form "")
		assertEquals(Integer.valueOf(7), plain.getFieldValue(value(1, Integer.valueOf(7))));
		assertNull(plain.getFieldValue(value(2, null)));
		assertEquals("", plain.getFieldValueByString(value(2, null)));
		assertEquals(new BigDecimal("2.5"), plain.getFieldValue(value(256, new BigDecimal("2.5"))));

		// Example holds the display format: a date pattern or a number of decimals
		TemplateField dated = new TemplateField();
		dated.setExample("yyyy年MM月dd日");
		assertEquals("2024年03月05日", dated.getFieldValue(value(128, ts)));
		assertEquals("2024年03月05日", dated.getFieldValueByString("2024-03-05"));
		assertEquals("not a date", dated.getFieldValueByString("not a date"));
		// the plain text form ignores the field format
		assertEquals("2024-03-05 14:07:09", dated.getFieldValueByString0(value(128, ts)));

		TemplateField money = new TemplateField();
		money.setExample("2");
		assertEquals("3.14", money.getFieldValue(value(256, new BigDecimal("3.14159"))));
		assertEquals("10.00", money.getFieldValue(value(256, "10")));
		assertEquals("1.01", money.getFieldValueByString("1.005"));
	}

	@Test
	void initMethodFollowsTheAddFieldAlias() {
		String[][] cases = { { "", "0" }, { "session.userName", "1" }, { "form.deptId", "2" },
				{ "F_other", "3" }, { "draft", "10" }, { "t.x", "10" } };
		for (String[] c : cases) {
			TemplateField f = new TemplateField();
			f.setAddFieldAlias(c[0]);
			assertEquals(Integer.parseInt(c[1]), f.getInitMethod(), c[0]);
		}
		TemplateField bound = new TemplateField();
		bound.setAddFieldAlias("t.name");
		bound.setAddField_Id(12);
		assertEquals(99, bound.getInitMethod());

		TemplateField session = new TemplateField();
		session.setAddFieldAlias("session.userName");
		assertEquals(true, session.isGetValueFromSession());
		assertEquals(false, session.isGetValueFromForm());
		// once a value has been put for the field it is read from the init alias
		session.clearInitMethod();
		assertEquals(99, session.getInitMethod());
	}
}
