package net.gartania.engine.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import net.gartania.engine.TableObject;
import net.gartania.engine.common.I_TemplatePara;
import net.sylaria.common.upload.FileUpLoad;

/** The change-password form goes back to the page that sent it, which the client names in url. */
class ChangePasswordTest {

	@Test
	void doesNotForwardIntoWebInf() throws Exception {
		ChangePassword c = new ChangePassword() {
			public void setFileUpload(FileUpLoad fileUpload) {}
			public void setTemplatePara(I_TemplatePara templatePara, TableObject[] tables) {}
			public void setCnName(String cnName) {}
			public void setAttribute(String attrs, boolean buffer) {}
			public void setParameterValues(HashMap parameterValues) {}
		};
		MockHttpServletRequest r = new MockHttpServletRequest("POST", "/engine/procedure.jsp");
		r.addParameter("url", "/WEB-INF/web.xml");
		MockHttpServletResponse res = new MockHttpServletResponse();
		c.doPost(null, r, res);
		assertNull(res.getForwardedUrl());
		assertEquals(400, res.getStatus());

		// the page that showed the form (no one signed in: back with the message)
		r.setParameter("url", "/engine/gettemplate.jsp?temp_Id=5");
		res = new MockHttpServletResponse();
		c.doPost(null, r, res);
		assertEquals("/engine/gettemplate.jsp?temp_Id=5", res.getForwardedUrl());
	}
}
