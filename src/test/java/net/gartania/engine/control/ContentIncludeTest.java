package net.gartania.engine.control;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import net.sylaria.common.MapObject;

/** An include shown without a request of its own, from the request and context in its parameter values. */
class ContentIncludeTest {

	@Test
	void showsFromTheRequestInItsParameterValues() throws Exception {
		ContentInclude c = new ContentInclude();
		c.setAttribute("{\"includeUrl\":\"a.gif\"}", false);
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put(MapObject.SERVLETREQUEST, new MockHttpServletRequest());
		values.put(MapObject.SERVLETCONTEXT, FormDesign.APP);
		c.setParameterValues(values);
		assertEquals("<img src=\"a.gif\" border=\"0\">", c.doView(null, null, null));
	}
}
