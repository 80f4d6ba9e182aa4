/*
 * Drives a form through a workflow from end to end, acting as a browser would. It first inserts
 * workflow nodes, transitions and a signature list unit, then builds and compiles a form with
 * workflow, signature and message components. It shows and posts that form twice. After each step
 * it checks the rendered HTML for transition buttons and signature rows. It also checks the
 * database for the open task, the ended instance and the sent message. The second test checks that
 * a workflow component without selectUserUrl still renders its transition.
 */
package net.gartania.engine.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.gartania.engine.common.MessageObject;

/**
 * A form with a workflow component (stand-in engine net.gartania.stub.SimpleWorkFlow), a signature list
 * (SignComponent) and a message component (stand-in net.gartania.stub.MessageRecorder).
 */
class WorkFlowComponentTest {

	@Test
	void recordMovesThroughTwoTransitionsWithSignaturesAndMessage() throws Exception {
		// A per-run number keeps workflow names and node ids apart between runs, and multiplying
		// by ten leaves room for n+1 to n+3. For example, a remainder of 12345 gives n=123450 and
		// node ids 123451 to 123453.
		long n = System.nanoTime() % 100000000L * 10;
		String wf = "wf" + n;
		// Three nodes of one workflow, with ids n+1, n+2 and n+3 in order.
		FormDesign.update("insert into Stub_WfNode(Id,Wf_Id,Name) values(?,?,'起草'),(?,?,'审核'),(?,?,'办结')", n + 1, wf, n + 2, wf, n + 3, wf);
		// The transitions link n+1 to n+2 and n+2 to n+3, so the record takes two posts to reach
		// the last node.
		FormDesign.update("insert into Stub_WfTransition(FromNode,Name,ToNode) values(?,'送审核',?),(?,'同意',?)", n + 1, n + 2, n + 2, n + 3);
		String unit = "sign" + n;
		// The unit id is computed as max(Id)+1 inside the insert, so it is read back by its unique
		// name afterwards.
		FormDesign.update("insert into HtmlUnit_sys(Id,Class_Id,UnitName,Type,Content,State) select coalesce(max(Id),0)+1,0,?,1,?,0 from HtmlUnit_sys",
				unit, "<table><%DO WHILE%><tr><td><%F_1%></td><td><%F_1%></td><td><%F_1%></td></tr><%LOOP%></table>");
		int unitId = FormDesign.queryInt("select Id from HtmlUnit_sys where UnitName=?", unit);
		// Each bracketed section is followed by a type, the short name used in the body's C_
		// placeholder (wf, sg or mg) and JSON attributes. The unit id read above ties the
		// signature list to its unit.
		FormDesign f = new FormDesign("t_wf", new String[] { "insid" }, "<%C_mg%><%C_wf%><%C_sg%>",
				"[流程]\r\nwflow\r\nwf\r\n{\"interfaceClass\":\"net.gartania.stub.SimpleWorkFlow\",\"instanceField\":\"insid\",\"wfId\":\"" + wf
						+ "\",\"instanceId\":\"insId\",\"workFlowId\":\"wfId\",\"selectUserUrl\":\"#\"}\r\n\r\n"
						+ "[签名]\r\nsign\r\nsg\r\n{\"listView\":\"1;5;2\",\"unitId\":\"" + unitId + "\",\"singInput\":\"opinion\",\"instanceId\":\"insid\"}\r\n\r\n"
						+ "[消息]\r\nmsg\r\nmg\r\n{\"method\":\"3\",\"selectUserUrl\":\"#\",\"messageFactory\":\"net.gartania.stub.MessageRecorder\",\"description\":\"title\"}");
		f.console.post("CompileHtmlUnit.pfm", "id", "" + unitId);
		f.compile();

		// a new record: the start node's transition, sent on to admin with an opinion and a message
		String html = f.show("edittype", "0");
		assertTrue(html.contains("送审核") && html.contains("mg_Message"), html);
		// wf_task_Id carries the current node n+1 and wf_Transition_Name picks its outgoing
		// transition. mg_Message 3 and the recipient admin match the send type and recipient
		// checked at the end.
		MessageObject mo = f.post("action_Type", "0", "title", "请假" + n, "insid", "", "wf_Wf_Id", wf, "wf_Ins_Id", "", "wf_task_Id", "" + (n + 1),
				"wf_Transition_Name", "送审核", "wf_Recipients", "admin", "opinion", "拟同意", "mg_Message", "3", "mg_Recipients", "admin");
		assertEquals(0, mo.getCode(), mo.getMessage());
		String ins = FormDesign.queryString("select insid from " + f.table);
		// The open task of the second node for admin is found through the instance id the post
		// stored in the record.
		String task = FormDesign.queryString("select Id_ from jbpm_taskinstance where Procinst_=? and End_ is null and Name_='审核' and ActorId_='admin'", ins);
		assertNotNull(task, "the task of 审核 for admin");

		// the to-do link (task instance id) opens the record, with the next transition and the first signature
		html = f.show("insId", task);
		// The signature row shows the node name followed by the opinion given there.
		assertTrue(html.contains("submitWorkFlow(null,'同意'") && html.contains("<td>起草</td><td>拟同意</td>"), html);
		// This second post sends the saved row's id and the task found above, moving from node n+2
		// through the second transition.
		mo = f.post("action_Type", "1", "id", FormDesign.queryString("select id from " + f.table), "title", "请假" + n, "insid", ins,
				"wf_Wf_Id", wf, "wf_Ins_Id", task, "wf_task_Id", "" + (n + 2), "wf_Transition_Name", "同意", "opinion", "准予");
		assertEquals(0, mo.getCode(), mo.getMessage());
		assertNotNull(FormDesign.queryString("select End_ from Stub_WfInstance where Id=?", ins), "the process has ended");

		// both signatures listed, no transition left
		html = f.show("insId", task);
		// The same task link still opens the record after the process has ended.
		assertTrue(html.contains("拟同意") && html.contains("准予") && html.contains("审核"), html);
		assertFalse(html.contains("submitWorkFlow(null,'同意'"), html);

		// the message reached the stand-in (MessageQueue sends from its own thread)
		String sent = null;
		// Polls up to 30 times, half a second apart, because the message row is written from
		// another thread. The loop ends once a row is found.
		for (int i = 0; i < 30 && sent == null; i++, Thread.sleep(500))
			sent = FormDesign.queryString("select concat(SendType,'/',Sender,'/',Recipient) from Stub_SentMessage where Content=?", "请假" + n);
		// The format is send type, sender and recipient, joined by slashes.
		assertEquals("3/admin/admin", sent);
	}

	@Test
	void formWithoutSelectUserUrlShowsItsTransition() throws Exception {
		// Uses the same per-run numbering as the first test, with only two nodes and one
		// transition.
		long n = System.nanoTime() % 100000000L * 10;
		String wf = "wf" + n;
		FormDesign.update("insert into Stub_WfNode(Id,Wf_Id,Name) values(?,?,'起草'),(?,?,'审核')", n + 1, wf, n + 2, wf);
		FormDesign.update("insert into Stub_WfTransition(FromNode,Name,ToNode) values(?,'送审核',?)", n + 1, n + 2);
		// The workflow attributes here leave out selectUserUrl.
		FormDesign f = new FormDesign("t_wf", new String[] { "insid" }, "<%C_wf%>",
				"[流程]\r\nwflow\r\nwf\r\n{\"interfaceClass\":\"net.gartania.stub.SimpleWorkFlow\",\"instanceField\":\"insid\",\"wfId\":\"" + wf
						+ "\",\"instanceId\":\"insId\",\"workFlowId\":\"wfId\"}");
		f.compile();
		String html = f.show("edittype", "0");
		assertTrue(html.contains("送审核"), html);
	}
}
