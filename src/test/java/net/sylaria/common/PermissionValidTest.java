/*
 * Exercises PermissionValid against a mock request, first with an empty session, where only
 * U[anonymous] matches. It then stores an Operator as user_Info and checks user (U), group (G) and
 * organisation (O) entries, || alternatives, surrounding spaces, and blank, null or malformed
 * input.
 */
package net.sylaria.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class PermissionValidTest {

	@Test
	void checksEachEntryOfTheExpression() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		PermissionValid anonymous = new PermissionValid(request, null);
		assertTrue(anonymous.isValidAccess("U[anonymous]"));
		assertFalse(anonymous.isValidAccess("G[r1]"));

		Operator opt = new Operator();
		opt.setUserId("u1");
		// Roles are one comma-separated string; G[r2] passing shows that every listed role counts,
		// not only the first.
		opt.setRoleID("r1,r2");
		opt.setUserOrgId("o1");
		request.getSession().setAttribute("user_Info", opt);
		PermissionValid valid = new PermissionValid(request, null);
		assertTrue(valid.isValidAccess("G[r9]||U[u1]"));
		assertTrue(valid.isValidAccess(" O[o1] "));
		assertTrue(valid.isValidAccess("G[r2]"));
		assertFalse(valid.isValidAccess("O[o2]||G[x]"));
		// blank and malformed expressions grant nothing
		assertFalse(valid.isValidAccess(""));
		assertFalse(valid.isValidAccess(null));
		assertFalse(valid.isValidAccess("Gr1"));
	}
}
