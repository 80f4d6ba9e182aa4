/*
 * Prepares once, for both tests: a workflow of three nodes and two transitions under a run-unique
 * id, an HTML unit that lays out the document list, and a form with a workflow component and an
 * office component. Then, as the admin, a document is saved for the record's guid, and the form is
 * posted along the first transition. The tests share the static form, the document guid and the
 * open task id, and both read only the state left after that post; the document row is deleted
 * once all tests are done.
 */
package net.gartania.engine.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

import net.gartania.db.OfficeManager;
import net.gartania.engine.TemplateEngineTest;
import net.gartania.engine.common.MessageObject;

/**
 * A workflow form with an office component (method 1): a document saved for the record (office/savefile.jsp), then
 * the record sent on by a transition, which marks the user's documents submitted.
 */
class OfficeControlTest {

	/**
	 * One directory for the whole class, used as the root of the web app that stores the saved
	 * file.
	 */
	@TempDir
	static Path root;
	static FormDesign f;
	static String docGuid, task;

	@BeforeAll
	static void formWithDocument() throws Exception {
		// A multiple of 10, so the ids n + 1 to n + 3 of one run stay clear of the next run's.
		long n = System.nanoTime() % 100000000L * 10;
		String wf = "wfo" + n, unit = "office" + n, mg = "mg" + n;
		// Transitions go from the first node to the second ("送审核", the name the post uses), and
		// from the second to the third.
		FormDesign.update("insert into Stub_WfNode(Id,Wf_Id,Name) values(?,?,'起草'),(?,?,'审核'),(?,?,'办结')", n + 1, wf, n + 2, wf, n + 3, wf);
		FormDesign.update("insert into Stub_WfTransition(FromNode,Name,ToNode) values(?,'送审核',?),(?,'同意',?)", n + 1, n + 2, n + 2, n + 3);
		// The unit id is max + 1, worked out in the insert's own select, and then read back by
		// name.
		FormDesign.update("insert into HtmlUnit_sys(Id,Class_Id,UnitName,Type,Content,State) select coalesce(max(Id),0)+1,0,?,1,?,0 from HtmlUnit_sys",
				unit, "<table><%DO WHILE%><tr><td><%F_1%></td><td><%F_1%></td><td><%F_1%></td></tr><%LOOP%></table>");
		int unitId = FormDesign.queryInt("select Id from HtmlUnit_sys where UnitName=?", unit);
		f = new FormDesign("t_of", new String[] { "insid", "mg" }, "<%C_wf%><%C_of%>",
				"[流程]\r\nwflow\r\nwf\r\n{\"interfaceClass\":\"net.gartania.stub.SimpleWorkFlow\",\"instanceField\":\"insid\",\"wfId\":\"" + wf
						+ "\",\"instanceId\":\"insId\",\"workFlowId\":\"wfId\",\"selectUserUrl\":\"#\"}\r\n\r\n"
						+ "[文档]\r\noffice\r\nof\r\n{\"mguid\":\"mg\",\"method\":\"1\",\"listView\":\"1;2;5\",\"unitId\":\"" + unitId + "\"}");
		// The unit is compiled before the form that uses it.
		f.console.post("CompileHtmlUnit.pfm", "id", "" + unitId);
		f.compile();

		// the office control's SaveToURL for the record to be (its mguid value), as the signed-in admin
		MockServletContext app = TemplateEngineTest.webApp(root);
		// A multipart upload of a 2048-byte file; the session gets the admin's user_Info, so the
		// save runs as the admin.
		MockHttpServletRequest r = TemplateEngineTest.multipart(app, "/engine/office/savefile.jsp",
				new String[] { "fileName", "报告", "fileType", "Word.Document" }, new Object[][] { { "file", "a.doc", new byte[2048] } });
		r.getSession().setAttribute("user_Info", f.session().getAttribute("user_Info"));
		// pguid and tid go both into the query string and into the parameters.
		r.setQueryString("pguid=" + mg + "&tid=" + f.tempId);
		r.addParameter("pguid", mg);
		r.addParameter("tid", "" + f.tempId);
		assertEquals("成功保存文档", new OfficeManager().saveOfficeFile(r, app));
		docGuid = FormDesign.queryString("select Guid from OfficeControl_sys where PGuid=?", mg);

		// action_Type 0 with empty insid and wf_Ins_Id starts a new instance; the task id n + 1 is
		// the first node, and the recipient is admin.
		MessageObject mo = f.post("action_Type", "0", "title", "t", "insid", "", "mg", mg, "wf_Wf_Id", wf, "wf_Ins_Id", "",
				"wf_task_Id", "" + (n + 1), "wf_Transition_Name", "送审核", "wf_Recipients", "admin");
		assertEquals(0, mo.getCode(), mo.getMessage());
		// Takes the open task (End_ is null) of the process instance stored in insid of the form's
		// only record.
		task = FormDesign.queryString("select Id_ from jbpm_taskinstance where Procinst_=? and End_ is null",
				FormDesign.queryString("select insid from " + f.table));
	}

	@AfterAll
	static void removeDocument() throws Exception {
		FormDesign.update("delete from OfficeControl_sys where Guid=?", docGuid);
	}

	@Test
	void documentListedWithOpenLinkAndSize() throws Exception {
		String html = f.show("insId", task);
		// 2048 bytes are shown as "2K", next to a link that opens the edit page for the guid in a
		// 900 by 800 window.
		assertTrue(html.contains("<td><a href=\"javascript:showFileEditPage('office/editoffice.jsp?guid=" + docGuid + "',900,800);\">报告</a></td>"
				+ "<td>2K</td>"), html);
	}

	@Test
	void sendingTheRecordOnMarksTheUsersDocumentSubmitted() throws Exception {
		// Status "1" is read after the post; deleteFile then returns false and the row is still
		// there.
		assertEquals("1", FormDesign.queryString("select FileStatus from OfficeControl_sys where Guid=?", docGuid));
		MockHttpServletRequest del = new MockHttpServletRequest(TemplateEngineTest.webApp(root), "GET", "/engine/office/rfile.jsp");
		del.addParameter("guid", docGuid);
		assertFalse(new OfficeManager().deleteFile(del));
		assertEquals(docGuid, FormDesign.queryString("select Guid from OfficeControl_sys where Guid=?", docGuid));
	}
}
