/*
 * Sends /authority/ requests through the application's two Spring contexts with MockMvc. It checks
 * the role picker page, the role tree as JSON, and the authority check for a person held in the
 * session. The organisation data file, service port and system name are registered as dynamic
 * properties before the contexts start. A new MockMvc is built for each test. Each JSON response
 * is read into a list of maps and reduced to one summary string, so a single assertion checks
 * order and every field.
 */
package net.garvolor.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import net.garvolor.model.Person;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.junit.jupiter.SpringExtension;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The /authority/ URLs through the application's Spring contexts (WEB-INF/garvolor-context.xml and
 * garvolor-servlet.xml), Role4EformService reaching the stand-in organisation service over Motan on a free
 * port of this machine, with the organisation data of org-test.json.
 */
@ExtendWith(SpringExtension.class)
@WebAppConfiguration("src/main/webapp")
@ContextHierarchy({
    // In a hierarchy the first context is the parent, and the servlet context below it sees the
    // parent's beans.
    @ContextConfiguration(locations = "file:src/main/webapp/WEB-INF/garvolor-context.xml"),
    @ContextConfiguration(locations = "file:src/main/webapp/WEB-INF/garvolor-servlet.xml") })
class AuthorityControllerTest {

    // The port is chosen once, when the class loads, so the registered property and the running
    // service agree.
    private static final int PORT = freePort();

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) {
        registry.add("y9.org.dataFile", () -> "classpath:net/garvolor/org-test.json");
        registry.add("y9.org.motan.port", () -> PORT);
        // The system name becomes the root of every dn, as in cn=testSys.
        registry.add("y9.app.itemAdmin.systemName", () -> "testSys");
    }

    private static int freePort() {
        // Port 0 lets the system pick a free port, and closing the socket leaves that port free to
        // be bound again.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    private WebApplicationContext wac;

    private MockMvc mvc;

    @BeforeEach
    void setUp() {
        // Built for each test from the injected web context.
        mvc = MockMvcBuilders.webAppContextSetup(wac).build();
    }

    /** A request as the container hands it on: to the servlet mapped to /authority/*. */
    private static MockHttpServletRequestBuilder get(String url) {
        // With /authority as the servlet path, the rest of the URL becomes the path within the
        // servlet.
        return MockMvcRequestBuilders.get(url).servletPath("/authority");
    }

    private List<Map<String, Object>> json(String url) throws Exception {
        String body = mvc.perform(get(url)).andReturn().getResponse().getContentAsString();
        // The anonymous TypeReference keeps the generic list type for Jackson.
        return new ObjectMapper().readValue(body, new TypeReference<List<Map<String, Object>>>() { });
    }

    private static String summary(List<Map<String, Object>> nodes) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> n : nodes) {
            // Fields are joined by | and each node ends with ;, so an empty list gives an empty
            // string.
            sb.append(n.get("id")).append('|').append(n.get("name")).append('|').append(n.get("isParent")).append('|')
              .append(n.get("parentID")).append('|').append(n.get("type")).append('|').append(n.get("dn")).append(';');
        }
        return sb.toString();
    }

    @Test
    void roleshowShowsTheRolePickerPage() throws Exception {
        // method=1 forwards to the role index page.
        mvc.perform(get("/authority/roleshow").param("method", "1")).andExpect(forwardedUrl("/WEB-INF/garvolor/role/index.jsp"));
    }

    @Test
    void rolelistListsTheChildrenOfTheSystemsRootRole() throws Exception {
        // The testSys root has two children of type node: a folder with children and an empty one.
        assertEquals("folder|表单(forms)|true|root|node|cn=forms,cn=testSys;"
                + "empty|empty|false|root|node|cn=empty,cn=testSys;", summary(json("/authority/rolelist")));
    }

    @Test
    void roleTreeListsTheChildrenOfTheGivenNode() throws Exception {
        // Roles are leaves; the name is description(name) unless the description is empty or the same.
        assertEquals("r-person|byPerson|false|folder|role|cn=byPerson,cn=forms,cn=testSys;"
                + "r-dept|按部门(byDept)|false|folder|role|cn=byDept,cn=forms,cn=testSys;"
                + "r-group|byGroup|false|folder|role|cn=byGroup,cn=forms,cn=testSys;"
                + "r-pos|byPosition|false|folder|role|cn=byPosition,cn=forms,cn=testSys;",
                summary(json("/authority/roleTree?roleNodeID=folder")));
        // A node without children yields an empty array, which summarises to an empty string.
        assertEquals("", summary(json("/authority/roleTree?roleNodeID=empty")));
    }

    private String judge(String personId, String tenantId, String rolelist) throws Exception {
        // The person and tenant go in the loginPerson session attribute, and the response body is
        // the text true or false.
        return mvc.perform(get("/authority/judgeAuthority").param("rolelist", rolelist)
                .sessionAttr("loginPerson", new Person(personId, tenantId)))
                .andReturn().getResponse().getContentAsString();
    }

    @Test
    void judgeAuthorityFindsThePersonThroughAnyMemberKindOfAnyListedRole() throws Exception {
        // One matching role is enough, whatever its place in the list.
        assertEquals("true", judge("p-direct", "t1", "r-dept,r-person"));
        assertEquals("true", judge("p-sub", "t1", "r-person,r-dept"));   // department below the role's one
        assertEquals("true", judge("p-group", "t1", "r-group"));
        assertEquals("true", judge("p-pos", "t1", "r-pos"));
        assertEquals("false", judge("p-direct", "t1", "r-group,r-pos,r-dept"));
        assertEquals("false", judge("p-disabled", "t1", "r-dept"));       // disabled persons do not count
        // Tenant t2 holds its own members of r-person.
        assertEquals("true", judge("p-other-tenant", "t2", "r-person"));
        assertEquals("false", judge("p-direct", "t2", "r-person"));        // the role's members are per tenant
        // An unknown role grants nothing.
        assertEquals("false", judge("p-direct", "t1", "no-such-role"));
    }
}
