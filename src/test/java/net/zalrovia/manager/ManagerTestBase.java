/*
 * Gives each manager test the program's own pooled connection with auto-commit off, and points the
 * OrganizeManager and UserManager singletons at it. After the test it rolls back and turns
 * auto-commit back on. Subclasses hand the same connection to the other managers they use and
 * build their data with addOrg and addUser, which assert the managers' success code 0. superAdmin
 * supplies an operator with user type -1 for listings that depend on the caller.
 */
package net.zalrovia.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.zalrovia.eo.Organize;
import net.zalrovia.eo.User;

/**
 * Runs each test in one transaction on the program's own connection and rolls it back, so the
 * organisations, users and role members a test makes are gone afterwards.
 */
abstract class ManagerTestBase {

    protected Connection conn;
    protected OrganizeManager om;
    protected UserManager um;

    @BeforeEach
    void openTransaction() throws Exception {
        conn = ConnectionManager.getInstance().getConnection();
        // With auto-commit off, every manager write stays in the one transaction that rollBack
        // undoes.
        conn.setAutoCommit(false);
        om = OrganizeManager.getInstance();
        // The managers are singletons, so the connection set here is the one their later calls in
        // the test use.
        om.setConnection(conn);
        um = UserManager.getInstance();
        um.setConnection(conn);
    }

    @AfterEach
    void rollBack() throws Exception {
        // The rollback must come before auto-commit is turned on again, because JDBC commits
        // pending work when auto-commit is switched on mid-transaction.
        conn.rollback();
        conn.setAutoCommit(true);
        ConnectionManager.close(conn);
    }

    /** Adds an organisation through OrganizeManager and reads it back by its new hierarchy code. */
    protected Organize addOrg(int parentId, String name) throws Exception {
        Organize org = new Organize();
        org.setParentId(parentId);
        org.setName(name);
        assertEquals(0, om.addOrganize(org));
        // addOrganize leaves the new hierarchy code on org, and the row's id is found by that code
        // because getOrganize takes the id.
        PreparedStatement ps = conn.prepareStatement("select OrganizeId from Organization where Hierarchy=?");
        ps.setString(1, org.getHierarchy());
        ResultSet rs = ps.executeQuery();
        rs.next();
        Organize added = om.getOrganize(rs.getInt(1));
        ps.close();
        return added;
    }

    protected void addUser(String loginId, int orgId, int userType, String adminRange) {
        User u = new User();
        u.setLoginid(loginId);
        u.setName(loginId);
        u.setPassword("pw");
        u.setOrganizeid(orgId);
        u.setUserType(userType);
        // Only admin users (type 1) get right bit 2, the user-administration bit; every other type
        // gets 0.
        u.setAdminRightBit(userType == 1 ? 2 : 0);
        u.setAdminRange(adminRange);
        assertEquals(0, um.addUser(u));
    }

    protected static Operator superAdmin() {
        Operator op = new Operator();
        op.setUserId("admin");
        // Login admin with user type -1 and no range set, used by the tests wherever a listing
        // must not be narrowed to a range.
        op.setUserType(-1);
        return op;
    }
}
