/*
 * Checks that ConnectionManager takes its connections through EformDataBase, inside the Spring
 * context loaded from the web application's garvolor-context.xml. The DynamicPropertySource method
 * runs before that context starts. It supplies a free port, the org-test.json data file and, when
 * the db.url system property is set, the tenant JDBC URL. The test loads a two-setting
 * configuration (connection type 4 plus the driver class), asks the connection for its current
 * database name and calls Configuration.refresh() afterwards.
 */
package net.garvolor.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;

import net.sylaria.common.ConnectionManager;
import net.sylaria.util.Configuration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.junit.jupiter.SpringExtension;
import org.springframework.test.context.web.WebAppConfiguration;

/**
 * EformDataBase as the connection source of ConnectionManager (configuration.xml Connection-Type 4,
 * DataBase-Driver naming it): connections come from the bean jdbcTemplate4Tenant of
 * WEB-INF/garvolor-context.xml, i.e. the database of y9.tenant.jdbc.url (the project's MariaDB).
 */
@ExtendWith(SpringExtension.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration(locations = "file:src/main/webapp/WEB-INF/garvolor-context.xml")
class EformDataBaseTest {

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 lets the operating system choose a free port; the socket closes at the end of the
        // try block, before the context binds that port.
        try (ServerSocket s = new ServerSocket(0)) {
            int port = s.getLocalPort();
            registry.add("y9.org.motan.port", () -> port);
        }
        registry.add("y9.org.dataFile", () -> "classpath:net/garvolor/org-test.json");
        // Without db.url the tenant URL keeps whatever the context's own property sources give it.
        String url = System.getProperty("db.url");
        if (url != null) {
            registry.add("y9.tenant.jdbc.url", () -> url);
        }
    }

    @Test
    void connectionManagerTakesConnectionsFromTheTenantDataSource() throws Exception {
        String xml = "<Config><DataBase><Connection-Type>4</Connection-Type>"
                + "<DataBase-Driver>net.garvolor.service.EformDataBase</DataBase-Driver></DataBase></Config>";
        // Load is called on the process-wide Configuration instance, so the refresh in the finally
        // block runs whether the query or the assertion fails or not.
        Configuration.getInstance().Load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        try (Connection conn = ConnectionManager.getInstance().getConnection();
             ResultSet rs = conn.createStatement().executeQuery("select database()")) {
            // select database() returns one row; the result of next() is not checked, so an empty
            // result would fail at getString rather than here.
            rs.next();
            assertEquals("eform", rs.getString(1));
        } finally {
            Configuration.refresh();
        }
    }
}
