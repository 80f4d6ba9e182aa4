/*
 * Checks that PermissionValid evaluates group expressions through EformPermission once
 * Configuration names that class as RoleClass. It runs inside the Spring context of
 * garvolor-context.xml, with organisation data read from org-test.json. valid() builds a request
 * whose session holds a Person under loginPerson, then asks a new PermissionValid about an
 * expression. The test runs the same two-entry expression for two person ids, expecting access for
 * one and refusal for the other. Configuration.refresh() runs in a finally block whatever the
 * assertions give.
 */
package net.garvolor.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import net.garvolor.model.Person;
import net.sylaria.common.PermissionValid;
import net.sylaria.util.Configuration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.junit.jupiter.SpringExtension;
import org.springframework.test.context.web.WebAppConfiguration;

/**
 * EformPermission as the engine's permission class (configuration.xml RoleClass), checked through
 * PermissionValid: Role4EformService is the Spring bean of WEB-INF/garvolor-context.xml, reaching the
 * stand-in organisation service (data org-test.json) over Motan.
 */
@ExtendWith(SpringExtension.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration(locations = "file:src/main/webapp/WEB-INF/garvolor-context.xml")
class EformPermissionTest {

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) throws IOException {
        // The port comes from a socket bound to port 0 and closed again before the context starts,
        // so y9.org.motan.port gets a port that was free a moment earlier.
        try (ServerSocket s = new ServerSocket(0)) {
            int port = s.getLocalPort();
            registry.add("y9.org.motan.port", () -> port);
        }
        registry.add("y9.org.dataFile", () -> "classpath:net/garvolor/org-test.json");
    }

    /**
     * Each call builds a new request and session, so no login state carries from one check to the
     * next; the second PermissionValid argument is passed as null.
     */
    private static boolean valid(String personId, String expression) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.getSession().setAttribute("loginPerson", new Person(personId, "t1"));
        return new PermissionValid(request, null).isValidAccess(expression);
    }

    @Test
    void permissionValidAsksTheRoleServiceThroughEformPermission() {
        String xml = "<Config><RoleClass>net.garvolor.service.EformPermission</RoleClass></Config>";
        Configuration.getInstance().Load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        try {
            // Access is granted when any ||-separated entry matches, so p-group must hold
            // r-person, r-dept or r-group in the organisation data, and p-pos none of them.
            assertTrue(valid("p-group", "G[r-person]||G[r-dept,r-group]"));
            assertFalse(valid("p-pos", "G[r-person]||G[r-dept,r-group]"));
        } finally {
            Configuration.refresh();
        }
    }
}
