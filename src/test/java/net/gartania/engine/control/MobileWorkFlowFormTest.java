package net.gartania.engine.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * A workflow form (stand-in engine net.gartania.stub.SimpleWorkFlow, seeded process "sample") of a mobile
 * template: its page loads its stylesheet and script from the web app, and every function its buttons,
 * panels and input checks call is defined there.
 */
class MobileWorkFlowFormTest {

	@Test
	void mobilePageLoadsTheScriptOfItsButtons() throws Exception {
		FormDesign f = new FormDesign("t_mwf", new String[] { "insid" }, "<%C_wf%>",
				"[流程]\r\nwflow\r\nwf\r\n{\"interfaceClass\":\"net.gartania.stub.SimpleWorkFlow\",\"instanceField\":\"insid\",\"wfId\":\"sample\","
						+ "\"instanceId\":\"insId\",\"workFlowId\":\"wfId\",\"selectUserUrl\":\"#\"}");
		assertEquals("/sysadmin/Message.jsp", f.console.post("ModifyTemplate.pfm", "temp_Id", "" + f.tempId, "classId", "1",
				"templateName", f.table, "accessMethod", "e", "cacheTime", "0", "mobileTemplate", "1"));
		String html = f.compile().show("edittype", "0");
		assertTrue(html.contains("submitWorkFlow(null,'送审核','wf',true)") && html.contains("showAlert("), html);

		Path engine = Paths.get("src/main/webapp/engine");
		StringBuilder scripts = new StringBuilder(html);
		Matcher m = Pattern.compile("<(?:script|link)[^>]* (?:src|href)=\"([^\"]+)\"").matcher(html);
		while (m.find()) {
			assertTrue(Files.exists(engine.resolve(m.group(1))), m.group(1));
			scripts.append(new String(Files.readAllBytes(engine.resolve(m.group(1))), "UTF-8"));
		}
		m = Pattern.compile("on\\w+=\"(\\w+)\\(|(showAlert)\\(").matcher(html);
		while (m.find()) {
			String name = m.group(1) != null ? m.group(1) : m.group(2);
			assertTrue(scripts.indexOf("function " + name + "(") != -1, name);
		}
	}
}
