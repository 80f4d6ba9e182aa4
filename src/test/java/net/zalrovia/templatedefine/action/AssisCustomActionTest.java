/*
 * Inserts list item rows straight into ListItemDefine_sys under a fresh list id and posts
 * UnfixTableFieldList.pfm through the console client. With one field the designer page opens;
 * after a second field from another table is added, the message page refuses the list. The finally
 * block deletes the inserted rows whatever the outcome.
 */
package net.zalrovia.templatedefine.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.gartania.engine.control.FormDesign;
import net.zalrovia.action.ConsoleClient;

/**
 * The designer's pick of the database fields of a query list (UnfixTableFieldList.pfm): the list's fields must all
 * come from one table.
 */
class AssisCustomActionTest {

	@Test
	void listOfTwoTablesIsRefused() throws Exception {
		String plain = "select min(Id) from UserTableField_sys where IsSystemField=0";
		int a = FormDesign.queryInt(plain);
		// a is the lowest non-system field id, and b the lowest one whose table differs from a's,
		// so the list's fields span two tables.
		int b = FormDesign.queryInt(plain + " and TableId<>(select TableId from UserTableField_sys where Id=?)", a);
		// A list id that changes with the clock, e.g. 2712345 when nanoTime % 100000 is 12345.
		int list = 2700000 + (int) (System.nanoTime() % 100000);
		String add = "insert into ListItemDefine_sys(List_Id,ListFieldId,Field_Id,FieldAlias,ListItemName,DisplayOrder) values(?,?,?,?,?,?)";
		FormDesign.update(add, list, 1, a, "ta.f1", "甲", 1);
		try {
			ConsoleClient c = new ConsoleClient("admin", "admin123");
			assertEquals("/sysadmin/templatedefine/UnfixTableFieldList.jsp",
					c.post("UnfixTableFieldList.pfm", "listId", "" + list, "sequenceId", "1"), c.text("message"));
			FormDesign.update(add, list, 2, b, "tb.f2", "乙", 2);
			assertEquals("/sysadmin/Message.jsp", c.post("UnfixTableFieldList.pfm", "listId", "" + list, "sequenceId", "1"));
			assertEquals("当前查询列表引用数据库表不能多于一个<br>", c.text("message"));
		} finally {
			FormDesign.update("delete from ListItemDefine_sys where List_Id=?", list);
		}
	}
}
