/*
 * Tests Template's lookups and parsing: action classes picked by type, edit-template content split
 * at a byte offset into a view part and an add part, fields registered with their owner,
 * permission text, input-parameter and variable text, and SQL built from request values. The last
 * two tests check that form values put into SQL become quoted literals with each single quote
 * escaped by a backslash. Every test builds its own objects; only the SQL tests read a mock
 * request, through TemplateContext.
 */
package net.gartania.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class TemplateTest {

	/**
	 * Sets only the control name and type; the type decides whether Template counts the field
	 * among plain fields or file fields.
	 */
	private static TemplateField field(String name, String type) {
		TemplateField f = new TemplateField();
		f.setFormCtrlName(name);
		f.setFormCtrlType(type);
		return f;
	}

	@Test
	void choosesActionClassesByType() {
		Template t = new Template();
		// With no array set yet, a lookup gives null instead of throwing.
		assertNull(t.getActionClass(1));
		// index is Action_Type - 1; blank entries and types past the end give null
		t.setActionClass(new String[] { "a.Before", null, " ", "a.AfterShow" });
		assertEquals("a.Before", t.getActionClass(1));
		assertNull(t.getActionClass(2));
		assertNull(t.getActionClass(3));
		assertEquals("a.AfterShow", t.getActionClass(4));
		assertNull(t.getActionClass(5));
		// Type 0 maps to index -1, which also gives null.
		assertNull(t.getActionClass(0));
		// A blank enter action reads back as null, like the blank entries in the array.
		t.setEnterAction(" ");
		assertNull(t.getEnterAction());
	}

	@Test
	void splitsEditTemplateContentByEditType() throws Exception {
		// Each part starts with a "CM" version header, then lines of extra mark names, then a
		// blank line, then the HTML; the view part lists no names, the add part lists C_btn.
		String view = "CM3.0\r\n\r\n<html><%=C_list%>view</html>";
		String add = "CM3.0\r\nC_btn\r\n\r\n<html><%=F_name%><%=C_btn%><%=contextPath%></html>";
		Template t = new Template();
		t.setAccessMethod('e');
		t.setBinaryContent((view + add).getBytes("UTF-8"));
		// view is plain ASCII, so its character length equals its byte length and the add part
		// starts exactly at this offset.
		t.setPosition(view.length());
		assertEquals(3.0, t.getVersion());

		// edit type 1 reads the part before ItemTypePosition, any other type the part after it
		Vector viewMarks = t.getCustomMark(1);
		assertEquals(1, viewMarks.size());
		assertEquals("list", ((CustomMark) viewMarks.get(0)).getName());
		assertEquals(5, ((CustomMark) viewMarks.get(0)).getType());
		Vector addMarks = t.getCustomMark(0);
		// Two marks come from the add part although its HTML holds three tags; the second is btn.
		assertEquals(2, addMarks.size());
		assertEquals(4, ((CustomMark) addMarks.get(0)).getType());
		assertEquals("btn", ((CustomMark) addMarks.get(1)).getName());
		// Types 0 and 2 get the very same Vector, so every type other than 1 shares one parsed
		// result.
		assertSame(addMarks, t.getCustomMark(2));

		assertNotNull(t.getExecuteNode(1));
		assertSame(t.getExecuteNode(0), t.getExecuteNode(2));
		assertNotSame(t.getExecuteNode(0), t.getExecuteNode(1));

		// a query template without visible query fields holds only the page to forward to
		Template q = new Template();
		q.setAccessMethod('q');
		q.setBinaryContent("systemquery2.jsp".getBytes());
		// Content without a "CM" header is only a page name: state 128 and no execute node.
		assertEquals(128, q.getQueryState());
		assertNull(q.getExecuteNode(0));
		// With a header the state becomes 1 and the version is read from it.
		q.setBinaryContent("CM2.1\r\n12\r\n\r\n<html></html>".getBytes());
		assertEquals(1, q.getQueryState());
		assertEquals(2.1, q.getVersion());
	}

	@Test
	void fieldPermissionAndRowRightParameters() {
		Template t = new Template();
		TemplateField f1 = field("f1", "text");
		TemplateField f2 = field("f2", "file");
		TemplateField f3 = field("f3", "text");
		f3.setRoleId("G[9]");
		TemplateField f4 = field("f4", "text");
		t.add(f1);
		t.add(f2);
		t.add(f3);
		t.add(f4);
		// Four fields were added, but the file field is counted by fileLength() and not by
		// length().
		assertEquals(3, t.length());
		assertEquals(1, t.fileLength());
		assertSame(f2, t.getFieldByName("f2"));
		// The two-argument lookup finds a file field only when its flag is true.
		assertNull(t.getFieldByName("f2", false));
		assertSame(f2, t.getFieldByName("f2", true));
		assertSame(t, f1.getTemplate());

		// Lines read "name 1{...}2{...}", and the write permission is the 2{...} part: f1 gets
		// "G[2]||U[3]", and f2, which has only 1{...}, gets "". The line "bad" has no braces and
		// changes nothing. f3 is not listed and keeps its role id; f4 has none and stays null.
		t.setFieldPermission("f1 1{G[1]}2{G[2]||U[3]}\r\nf2 1{G[1]}\r\nbad");
		assertEquals("G[2]||U[3]", f1.getWritePermission());
		assertEquals("", f2.getWritePermission());
		assertEquals("G[9]", f3.getWritePermission());
		assertNull(f4.getWritePermission());

		// Only form-sourced lines count, with "=" or "$" as separator: "type" and "year", joined
		// by CRLF; the session line is left out.
		t.setInputParameter("t.dept=session.deptId\r\nt.type$form.type\r\nt.y=form.year");
		assertEquals("type\r\nyear", t.getRowRightReqParas());
		// Spaces around "=" are trimmed, so "encoding = GBK" gives "GBK".
		t.setVariableDefine("serial=t.no\r\nencoding = GBK");
		assertEquals("GBK", t.getVariable("encoding"));
		assertEquals("t.no", t.getVariable("serial"));
	}

	@Test
	void listQueryFormValuesStayValues() throws Exception {
		MockHttpServletRequest r = new MockHttpServletRequest();
		r.addParameter("id", "5");
		r.addParameter("name", "O'Brien");
		ListObjectPara p = new ListObjectPara();
		p.setListObject(new net.gartania.engine.mysql.ListObject());
		p.setTemplateContext(new net.gartania.engine.common.TemplateContext(r, null, null, null));
		// form.X# becomes the value of request parameter X: "5" goes in bare, and text goes in
		// quoted with its quote escaped. Inside the like literal the value goes in escaped but
		// with no extra quotes.
		p.setBaseSql("select t.a from t where t.id=form.id# and t.name=form.name# and t.b like '%form.name#%'");
		assertEquals("select t.a from t where t.id=5 and t.name='O\\'Brien' and t.b like '%O\\'Brien%'", p.getQuerySql());
		// A value that is already a quoted list is split into its items, and each item is quoted
		// again: the doubled '' becomes \'.
		r.addParameter("names", "'Smith','O''Brien'");
		p = new ListObjectPara();
		p.setListObject(new net.gartania.engine.mysql.ListObject());
		p.setTemplateContext(new net.gartania.engine.common.TemplateContext(r, null, null, null));
		p.setBaseSql("select t.a from t where t.name in (form.names#)");
		assertEquals("select t.a from t where t.name in ('Smith','O\\'Brien')", p.getQuerySql());
		// a template's data rule takes them the same way
		Template t = new Template();
		t.setDataRetrRule("select t.a from t where t.name=form.name#");
		// CommonTemplatePara wraps the template and puts request values into its data rule.
		CommonTemplatePara tp = new CommonTemplatePara(t);
		tp.setTemplateContext(new net.gartania.engine.common.TemplateContext(r, null, null, null));
		assertEquals("select t.a from t where t.name='O\\'Brien'", tp.getDataRetrRule());
	}

	@Test
	void inOperatorItemsAreQuoted() throws Exception {
		TableField f = new TableField();
		f.setFieldName("name");
		f.setFieldType(net.sylaria.common.I_DbConstant.TYPE_CHAR);
		// For "in", a "|"-separated value becomes a list of quoted items, each one escaped.
		f.setOperator("in");
		f.setFieldValue("Smith|O'Brien");
		TableObject t = new net.gartania.engine.mysql.TableObject();
		t.setAlias("t");
		t.add(f);
		ListObject list = new net.gartania.engine.mysql.ListObject();
		assertEquals("t.name in('Smith','O\\'Brien')", list.getFormCondition(new TableObject[] { t }));
		// An already quoted list gives the same condition as the "|" form.
		f.setFieldValue("'Smith','O''Brien'");
		assertEquals("t.name in('Smith','O\\'Brien')", list.getFormCondition(new TableObject[] { t }));
	}
}
